/*
 * Writes a byte array to a file in the app's private storage, replacing any earlier content, and
 * returns true on success; a write failure is printed and returns false.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具：保存到应用的私有目录
 */
public class FileUtil {

	public static boolean saveFile(String fileName, byte[] data, Context context) {
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
