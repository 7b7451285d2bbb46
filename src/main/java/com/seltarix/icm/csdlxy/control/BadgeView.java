package com.seltarix.icm.csdlxy.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * 角标：贴在 TabWidget 的某个标签上，创建即显示
 */
public class BadgeView extends TextView {

	private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);

	public BadgeView(Context context, TabWidget target, int tabIndex) {
		super(context);
		ShapeDrawable background = new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(Color.RED);
		setBackgroundDrawable(background);
		setGravity(Gravity.CENTER);
		setPadding(8, 2, 8, 2);
		View tab = target.getChildTabViewAt(tabIndex);
		FrameLayout container;
		if (tab instanceof FrameLayout) {
			container = (FrameLayout) tab;
		} else {
			ViewGroup parent = (ViewGroup) tab.getParent();
			int index = parent.indexOfChild(tab);
			ViewGroup.LayoutParams lp = tab.getLayoutParams();
			parent.removeView(tab);
			container = new FrameLayout(context);
			parent.addView(container, index, lp);
			container.addView(tab);
		}
		container.addView(this, params);
		show();
	}

	/** 1 左上，2 右上，3 左下，4 右下，5 居中 */
	public void setBadgePosition(int position) {
		int[] gravity = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
				Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};
		params.gravity = gravity[Math.max(0, Math.min(4, position - 1))];
		setLayoutParams(params);
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		params.setMargins(horizontal, vertical, horizontal, vertical);
		setLayoutParams(params);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
