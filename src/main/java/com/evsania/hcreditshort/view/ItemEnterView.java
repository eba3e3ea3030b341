/*
 * Settings-style row in a RelativeLayout. It has a title on the left from addTitle, an icon at the
 * right edge, and an optional description just left of the icon. The icon is added first and given
 * a generated id, because the description's LEFT_OF rule refers to that id.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 设置类的入口行:左边标题(布局里的 android:text),右边说明文字和图标
 */
public class ItemEnterView extends RelativeLayout {

    private TextView titleView;
    private TextView descView;
    private ImageView rightView;

    public ItemEnterView(Context context) {
        this(context, null);
    }

    public ItemEnterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 15dp in pixels. The description uses half of it, rounded down, as its right padding.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        titleView = addTitle(this, attrs);

        rightView = new ImageView(context);
        rightView.setId(View.generateViewId());
        rightView.setPadding(0, 0, padding, 0);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(rightView, rightParams);

        descView = new TextView(context);
        // Size is in sp, the TextView default unit.
        descView.setTextSize(14);
        descView.setTextColor(getResources().getColor(R.color.view_text_gray));
        descView.setPadding(0, 0, padding / 2, 0);
        // Stays hidden until setDescText receives a non-null value.
        descView.setVisibility(GONE);
        LayoutParams descParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descParams.addRule(LEFT_OF, rightView.getId());
        descParams.addRule(CENTER_VERTICAL);
        addView(descView, descParams);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * null 时隐藏说明文字
     */
    public void setDescText(String desc) {
        descView.setText(desc);
        // An empty string still leaves the description visible, just blank.
        descView.setVisibility(desc == null ? GONE : VISIBLE);
    }

    public void setRightView(int drawableRes) {
        rightView.setImageResource(drawableRes);
    }

    /** The row's title on the left, its text from the layout's android:text (shared with TemplateItemView). */
    static TextView addTitle(RelativeLayout row, AttributeSet attrs) {
        Context context = row.getContext();
        // The title gets this same 15dp padding on all four sides.
        int padding = (int) (15 * context.getResources().getDisplayMetrics().density);
        TextView titleView = new TextView(context);
        titleView.setTextSize(15);
        titleView.setTextColor(context.getResources().getColor(R.color.view_text));
        titleView.setPadding(padding, padding, padding, padding);
        // Reads android:text from the layout attributes. recycle must follow so the TypedArray is
        // returned.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(array.getText(0));
        array.recycle();
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(ALIGN_PARENT_LEFT);
        titleParams.addRule(CENTER_VERTICAL);
        row.addView(titleView, titleParams);
        return titleView;
    }
}
