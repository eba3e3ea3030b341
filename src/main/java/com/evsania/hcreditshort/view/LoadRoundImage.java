/*
 * ImageView that clips its drawing to a rectangle with 6dp rounded corners.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角 ImageView
 */
public class LoadRoundImage extends ImageView {

    private Path path = new Path();
    private RectF rect = new RectF();

    public LoadRoundImage(Context context) {
        super(context);
    }

    public LoadRoundImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 6 * getResources().getDisplayMetrics().density;
        rect.set(0, 0, getWidth(), getHeight());
        // The path is rebuilt on every draw from the current size, so the corners stay correct
        // after a resize.
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // save and restore keep the clip limited to the image drawn by super.onDraw.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
