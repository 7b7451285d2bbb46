/*
 * Maps error codes to messages from the exception.properties asset, loading it on the first getMsg
 * call and again whenever the table is empty, such as after a failed load; messages that are found
 * are trimmed and unknown codes return null.
 */
package com.seltarix.icm.csdlxy.util;

import com.seltarix.icm.csdlxy.HBApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * @description 异常信息工具类
 */
public class ExceptionMsgUtil {
	// 属性资源
	private static Properties properties;

	public static void loadAll() {
		properties = new Properties();
		try (InputStream inputStream = HBApplication.mContext.getAssets()
					.open("exception.properties");
			BufferedReader bf = new BufferedReader(new InputStreamReader(
					inputStream))) {
			properties.load(bf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getMsg(String code) {
		if (properties == null || properties.isEmpty()) {
			loadAll();
		}
		String msg = properties.getProperty(code);
		return msg == null ? msg : msg.trim();
	}

}
