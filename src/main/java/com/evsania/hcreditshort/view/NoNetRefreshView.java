/*
 * Inflates the network-error layout into this FrameLayout and lets callers show or hide its
 * progress view, calling startLoading when a reload begins and stopLoading when it ends.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evsania.hcreditshort.R;

/**
 * 网络错误页:提示文字、重新加载按钮(R.id.click_to_reload)和加载中的转圈
 */
public class NoNetRefreshView extends FrameLayout {

    private View progressView;

    public NoNetRefreshView(Context context) {
        this(context, null);
    }

    public NoNetRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the inflated views directly under this frame, which is why
        // findViewById on this view finds the progress view on the next line.
        LayoutInflater.from(context).inflate(R.layout.view_no_net_refresh, this, true);
        progressView = findViewById(R.id.view_no_net_progress);
    }

    public void startLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        progressView.setVisibility(View.GONE);
    }
}
