/*
 * Horizontal row of round dots. The dot at the current index is tinted with the accent color and
 * the rest with the divider color.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evsania.hcreditshort.R;

/**
 * 引导页的圆点指示器
 */
public class DotGroup extends LinearLayout {

    public DotGroup(Context context) {
        this(context, null);
    }

    public DotGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotCount(int count) {
        removeAllViews();
        // Each dot is 8dp square with a 4dp margin on each side, which leaves 8dp between
        // neighbors. Earlier dots are removed first, so repeated calls don't stack.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        setCurrentDot(0);
    }

    public void setCurrentDot(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            // A new oval drawable is made for each dot on every call. An index outside 0 to count
            // minus 1 leaves every dot in the divider color.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(getResources().getColor(i == index ? R.color.view_accent : R.color.view_divider));
            getChildAt(i).setBackground(drawable);
        }
    }
}
