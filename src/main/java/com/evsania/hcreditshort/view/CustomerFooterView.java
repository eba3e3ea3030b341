/*
 * Full-width, centered footer holding one gray text label taken from view_refresh_footer.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 消息列表上拉加载更多的底部
 */
public class CustomerFooterView extends LinearLayout {

    public CustomerFooterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converts 12dp of vertical padding to pixels, for example 36 px at density 3; the cast
        // drops any fraction.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(context);
        textView.setText(R.string.view_refresh_footer);
        textView.setTextColor(getResources().getColor(R.color.view_text_gray));
        textView.setPadding(0, padding, 0, padding);
        addView(textView);
    }
}
