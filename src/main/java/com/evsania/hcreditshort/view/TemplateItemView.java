/*
 * Adds a title through ItemEnterView.addTitle and a right-aligned status text, then lets setStatus
 * map a status code to that text and its colour.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.util.StringUtils;

/**
 * 资料确认页的一项:左边标题(布局里的 android:text),右边状态。
 * 状态: 0 未填写, 1 已完成, 2 需修改(显示服务端给的原因)
 */
public class TemplateItemView extends RelativeLayout {

    private TextView statusView;

    public TemplateItemView(Context context) {
        this(context, null);
    }

    public TemplateItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 15 dp in pixels, for example 30 px at density 2, used as right padding for the status
        // text.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        ItemEnterView.addTitle(this, attrs);

        statusView = new TextView(context);
        statusView.setTextSize(14);
        statusView.setPadding(0, 0, padding, 0);
        LayoutParams statusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusParams.addRule(ALIGN_PARENT_RIGHT);
        statusParams.addRule(CENTER_VERTICAL);
        addView(statusView, statusParams);
        // Starts in the unfilled state until the caller sets a status.
        setStatus(0, null, false);
    }

    /**
     * 第三个参数所有调用都传 false,不影响显示
     */
    public void setStatus(int status, String errorMsg, boolean flag) {
        // These defaults cover status 0 and any code other than 1 or 2, which all show the
        // unfilled text in gray.
        int text = R.string.view_status_empty;
        int color = R.color.view_text_gray;
        if (status == 1) {
            text = R.string.view_status_done;
            color = R.color.view_done;
        } else if (status == 2) {
            text = R.string.view_status_error;
            color = R.color.view_error;
        }
        statusView.setTextColor(getResources().getColor(color));
        // For status 2, a non-empty errorMsg replaces the stock text but keeps the error colour; a
        // null or empty errorMsg falls back to the stock text.
        if (status == 2 && StringUtils.isNotEmpty(errorMsg)) {
            statusView.setText(errorMsg);
        } else {
            statusView.setText(text);
        }
    }
}
