/*
 * Draws an animated success mark: a green circle swept clockwise from the top, then a check mark
 * traced inside it. One progress value from 0 to 1 drives both; startAnim animates it over 800 ms
 * and onDraw derives each stroke from it.
 */
package com.seltarix.icm.csdlxy.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 成功对勾: startAnim() draws a circle, then the check mark inside it.
 */
public class HookIcon extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 1, so the view shows the finished mark until startAnim is called.
     */
    private float progress = 1f;

    public HookIcon(Context context) {
        this(context, null);
    }

    public HookIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x2E, 0xAD, 0x5B));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void startAnim() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // Stroke width scales with the view: a 160 px view draws 10 px lines.
        float stroke = size / 16f;
        paint.setStrokeWidth(stroke);
        // Insetting the oval by the stroke width keeps the thick arc inside the view bounds.
        RectF oval = new RectF(stroke, stroke, size - stroke, size - stroke);
        // The first half of the animation draws the circle, the second half the hook.
        canvas.drawArc(oval, -90, 360 * Math.min(progress * 2, 1f), false, paint);
        if (progress > 0.5f) {
            Path hook = new Path();
            // Hook points are fractions of the size, so the mark scales with the view.
            hook.moveTo(size * 0.28f, size * 0.52f);
            hook.lineTo(size * 0.44f, size * 0.68f);
            hook.lineTo(size * 0.74f, size * 0.36f);
            PathMeasure measure = new PathMeasure(hook, false);
            Path part = new Path();
            // At progress 0.75 the hook is drawn half way, since (0.75 - 0.5) * 2 = 0.5 of its
            // length.
            measure.getSegment(0, measure.getLength() * (progress - 0.5f) * 2, part, true);
            canvas.drawPath(part, paint);
        }
    }
}
