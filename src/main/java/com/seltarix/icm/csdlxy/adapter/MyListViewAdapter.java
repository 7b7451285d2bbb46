/*
 * Holds a Glide transformation that center-crops a bitmap to the target size and hands it to
 * ViewUtils.getCircleBitmap for a round picture.
 */
package com.seltarix.icm.csdlxy.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.seltarix.icm.csdlxy.util.ViewUtils;

/**
 * 列表适配器的图片工具
 */
public class MyListViewAdapter {

	/**
	 * Glide 圆形头像
	 */
	public static class CircleTransform extends BitmapTransformation {

		public CircleTransform(Context context) {
			super(context);
		}

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			// The pool goes unused; null is passed as centerCrop's reusable bitmap.
			return ViewUtils.getCircleBitmap(TransformationUtils.centerCrop(null, toTransform, outWidth, outHeight));
		}

		@Override
		public String getId() {
			// Glide keys cached results by this id, so changing it stops earlier cached circles
			// from matching.
			return "CircleTransform2";
		}
	}
}
