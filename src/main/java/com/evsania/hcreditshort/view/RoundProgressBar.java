/*
 * Draws a translucent circle with a skip label and an accent arc that grows clockwise from twelve
 * o'clock. startCountdown runs a ValueAnimator from 0 to 360 degrees over DURATION, and each
 * update stores the angle in sweep and invalidates so onDraw repaints. stopCountdown cancels and
 * drops the animator; startCountdown calls it first, so only one animator runs at a time.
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
 * 启动页右上角的"跳过"圆圈,外圈在三秒内走完
 */
public class RoundProgressBar extends View {

    private static final long DURATION = 3000L;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private float sweep;
    private ValueAnimator animator;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void startCountdown() {
        stopCountdown();
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweep = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopCountdown() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes scale with density. For example, a 100x100 px view at density 2 gives a stroke of
        // 6, a radius of 44 (inset by the stroke so the arc stays inside the view) and a text size
        // of 26.4.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.view_accent));
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // A start angle of -90 puts the start of the arc at the top, and sweep is the animated
        // angle.
        canvas.drawArc(rect, -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.view_white));
        paint.setTextSize(radius * 0.6f);
        // ascent is negative, so subtracting the average of ascent and descent from cy moves the
        // baseline down just enough to centre the text vertically.
        canvas.drawText(getResources().getString(R.string.view_skip), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
