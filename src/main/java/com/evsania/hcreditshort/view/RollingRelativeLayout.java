/*
 * Shows stored notices one at a time in a single-line strip, advancing every INTERVAL milliseconds
 * by posting itself as a Runnable on this view. startRolling reloads the notices and restarts the
 * cycle, run advances index and reposts, and onClick opens the current notice's url in
 * WebActivity. The close button stores is_show_notice_view as false, so later startRolling calls
 * keep the strip hidden.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.dao.NoticeRecord;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;

import java.util.List;

/**
 * 公告条:轮流显示公告,点击打开公告链接,"×" 关闭到下次启动(is_show_notice_view)
 */
public class RollingRelativeLayout extends RelativeLayout implements Runnable, View.OnClickListener {

    private static final long INTERVAL = 3000L;

    private TextView textView;
    private List<NoticeRecord> notices;
    /**
     * Position in notices of the text being shown; both run and onClick read it.
     */
    private int index;

    public RollingRelativeLayout(Context context) {
        this(context, null);
    }

    public RollingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        setBackgroundColor(getResources().getColor(R.color.view_notice_bg));
        TextView closeView = new TextView(context);
        // A generated id lets the text view's LEFT_OF rule refer to the close view, which keeps
        // long text from running under it.
        closeView.setId(View.generateViewId());
        closeView.setText(R.string.view_close);
        closeView.setTextColor(getResources().getColor(R.color.view_text_gray));
        closeView.setPadding(padding, padding, padding, padding);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefs.put("is_show_notice_view", false);
                // Removing the pending run stops the rotation, so a hidden view does not keep
                // rescheduling itself.
                removeCallbacks(RollingRelativeLayout.this);
                setVisibility(GONE);
            }
        });
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        closeParams.addRule(CENTER_VERTICAL);
        addView(closeView, closeParams);
        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.view_accent));
        textView.setPadding(padding, padding, 0, padding);
        textView.setOnClickListener(this);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(LEFT_OF, closeView.getId());
        textParams.addRule(CENTER_VERTICAL);
        addView(textView, textParams);
    }

    /**
     * 读取公告并开始轮播;没有公告或已关闭时隐藏
     */
    public void startRolling() {
        // Clears any pending run first, so repeated calls never leave two rotations posted.
        removeCallbacks(this);
        notices = NoticeRecord.listAll(NoticeRecord.class);
        index = 0;
        if (notices.isEmpty() || !SharedPrefs.getBoolean("is_show_notice_view", true)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        textView.setText(notices.get(0).content);
        // With one notice there is nothing to rotate, so nothing is posted.
        if (notices.size() > 1) {
            postDelayed(this, INTERVAL);
        }
    }

    @Override
    public void run() {
        // Wraps around: with three notices, index goes 1, 2, 0, 1 in 3000 ms steps.
        index = (index + 1) % notices.size();
        textView.setText(notices.get(index).content);
        postDelayed(this, INTERVAL);
    }

    @Override
    public void onClick(View v) {
        // Uses the notice currently shown; a notice with an empty url does nothing on click.
        NoticeRecord notice = notices.get(index);
        if (StringUtils.isNotEmpty(notice.url)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", notice.url);
            NavigationUtils.startActivity(getContext(), WebActivity.class, bundle, false);
        }
    }
}
