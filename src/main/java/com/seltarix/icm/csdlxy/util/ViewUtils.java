/*
 * View helpers: screen size in pixels from display metrics, a foreground-activity check delegated
 * to ConfigUtil, circular cropping and scaling of bitmaps, and sizing a TextView's left compound
 * drawable in dp.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * 界面工具
 */
public class ViewUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** cls 是否为当前前台的页面 */
	public static boolean isTopActivity(Context context, Class<?> cls) {
		return ConfigUtil.isMainActivityTop(context, cls);
	}

	/** 裁成圆形 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		// The circle uses the shorter side and the shader is not shifted, so a 200x100 bitmap
		// gives a 100x100 circle cut from its left part.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	public static Bitmap scaleImage(Bitmap bitmap, float scale) {
		// Each side is truncated and kept at least 1 pixel, since createScaledBitmap rejects zero
		// sizes; 100x30 at scale 0.02 gives 2x1.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}

	/** 把文字左边的图标设为 dp 大小 */
	public static void setDrawableLeft(Context context, TextView textView, int dp) {
		Drawable left = textView.getCompoundDrawables()[0];
		if (left != null) {
			// Pixels are dp times density, truncated: 20 dp at density 2.75 gives 55. Only the
			// left drawable is kept; top, right and bottom are cleared.
			int px = (int) (dp * context.getResources().getDisplayMetrics().density);
			left.setBounds(0, 0, px, px);
			textView.setCompoundDrawables(left, null, null, null);
		}
	}
}
