/*
 * Forwards every scroll-position change of this WebView to one callback; setting a new callback
 * replaces the old one, and null stops the forwarding.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 把滚动位置的变化告诉页面
 */
public class ScrollListenerWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }

    private OnScrollChangedCallback callback;

    public ScrollListenerWebView(Context context) {
        super(context);
    }

    public ScrollListenerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // The super call runs first, so the WebView's own scroll handling is finished before the
        // callback runs.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (callback != null) {
            callback.onScrollChanged(left, top, oldLeft, oldTop);
        }
    }
}
