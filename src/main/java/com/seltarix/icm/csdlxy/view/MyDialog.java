/*
 * Dialog that shows a given view with a given theme and sizes its window to the requested pixels,
 * using WRAP_CONTENT for any dimension that is zero or negative.
 */
package com.seltarix.icm.csdlxy.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 自定义内容的对话框；宽、高为 0 时按内容大小
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int width, int height, View layout, int style) {
		super(context, style);
		setContentView(layout);
		Window window = getWindow();
		window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
