/*
 * Draws a rounded 8dp bar along the bottom of the view, filled from the left in proportion to
 * value over mMax, with the number printed above the end of the fill. setExtractiveValueWithAnim
 * steps value from 0 to the target over one second and redraws on each frame.
 */
package com.evsania.hcreditshort.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evsania.hcreditshort.R;

/**
 * 额度进度条:灰色底条上画出已得额度占 mMax 的比例,数值动画增长
 */
public class LimitProgressView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private int mMax = 100;
    private int value;

    public LimitProgressView(Context context) {
        this(context, null);
    }

    public LimitProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmMax(int max) {
        mMax = max;
        // Redraws right away, so the fill ratio changes with the current value.
        invalidate();
    }

    public void setExtractiveValueWithAnim(int target) {
        // Always starts from 0, so a second call restarts the growth instead of continuing from
        // the current value.
        ValueAnimator animator = ValueAnimator.ofInt(0, target);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40dp of height, which resolveSize lowers if the parent's spec is smaller; the
        // width follows the spec.
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float barHeight = 8 * density;
        float top = getHeight() - barHeight;
        // Capped at 1, and 0 when mMax is not positive. For example, mMax 200 and value 50 give
        // 0.25, which fills 200 px of an 800 px bar.
        float ratio = mMax > 0 ? Math.min(1f, (float) value / mMax) : 0f;
        paint.setColor(getResources().getColor(R.color.view_divider));
        rect.set(0, top, getWidth(), getHeight());
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, paint);
        paint.setColor(getResources().getColor(R.color.view_accent));
        rect.set(0, top, getWidth() * ratio, getHeight());
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, paint);
        paint.setTextSize(14 * density);
        String text = String.valueOf(value);
        // Centers the number on the end of the fill but keeps it inside the view. With width 800,
        // ratio 0.25 and a 40 px wide text, x = 200 - 20 = 180.
        float x = Math.max(0, Math.min(getWidth() * ratio - paint.measureText(text) / 2, getWidth() - paint.measureText(text)));
        // Drawn in the accent color still set on the paint, with its baseline 4dp above the bar.
        canvas.drawText(text, x, top - 4 * density, paint);
    }
}
