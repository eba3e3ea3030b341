package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.UrlFormatter;
import com.evsania.hcreditshort.utils.WebUrlHandler;
import com.evsania.hcreditshort.view.NoNetRefreshView;

/**
 * 审核未通过的首页卡片: 在 WebView 中打开服务端给出的导流页面 (fefuse.diversionUrl)
 */
public class UnapprovedFragment extends BaseHomeFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;

    private View loadingView;
    private ImageView loadAnimView;
    private NoNetRefreshView errorView;

    private WebView webView;
    private WebUrlHandler webHelper;

    private String url;
    private boolean loadFailed = false;

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadFailed) {
                showError();
            } else {
                showWebView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed = true;
            showError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled, so it does not navigate; every
            // other URL gets the default behaviour.
            if (url.startsWith("hsinaif://")) {
                webHelper.handleUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private void initViews() {
        loadingView = rootView.findViewById(R.id.rl_load_refresh);
        loadAnimView = (ImageView) rootView.findViewById(R.id.iv_load_animation);
        errorView = (NoNetRefreshView) rootView.findViewById(R.id.load_error_view);
        errorView.findViewById(R.id.click_to_reload).setOnClickListener(this);

        webView = (WebView) rootView.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(webViewClient);

        webHelper = new WebUrlHandler(activity, this, webView, null);
        // Starts in the loading state; loadPage then either starts the load or switches to the
        // error view.
        showLoading();
    }

    private void loadPage() {
        // Both homeStatus and its fefuse are null-checked, so a missing home status reaches the
        // formatter as null; an empty formatted URL or an offline device shows the error view
        // instead of loading.
        url = UrlFormatter.format(homeStatus != null && homeStatus.fefuse != null ? homeStatus.fefuse.diversionUrl : null);
        if (StringUtils.isNotEmpty(url) && KeyboardUtils.isNetworkAvailable(activity)) {
            // Cleared before each load so an earlier failure does not make onPageFinished show the
            // error view again.
            loadFailed = false;
            webView.loadUrl(url);
        } else {
            showError();
        }
    }

    private void setAnimationRunning(boolean running) {
        Drawable drawable = loadAnimView.getDrawable();
        // The animation runs only when the image's drawable is an AnimationDrawable; any other
        // drawable is left alone.
        if (drawable instanceof AnimationDrawable) {
            if (running) {
                ((AnimationDrawable) drawable).start();
            } else {
                ((AnimationDrawable) drawable).stop();
            }
        }
    }

    /**
     * 显示加载页面
     */
    public void showLoading() {
        errorView.stopLoading();
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadAnimView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        setAnimationRunning(true);
    }

    /**
     * 显示错误页面
     */
    public void showError() {
        // Setting the flag here means an error shown from loadPage or onClick also lets a later
        // network-restore message retry.
        loadFailed = true;
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.stopLoading();
        loadAnimView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        setAnimationRunning(false);
    }

    /**
     * 显示web页面
     */
    public void showWebView() {
        loadFailed = false;
        setAnimationRunning(false);
        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        errorView.stopLoading();
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Every message is also offered to WebUrlHandler, which was given this fragment and the
        // WebView in initViews.
        webHelper.handleMessage(msg);
        // 网络恢复后重新加载
        if (msg.what == 6666666 && loadFailed) {
            // Simulates a tap on the reload view so the same path as a manual retry runs: the
            // network check, then showLoading and loadPage.
            errorView.findViewById(R.id.click_to_reload).performClick();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.click_to_reload) {
            if (!KeyboardUtils.isNetworkAvailable(activity)) {
                showToast(R.string.base_no_network);
                showError();
            } else {
                showLoading();
                loadPage();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built only on the first call; later calls reuse the view, which keeps the WebView and
        // its loaded page.
        if (rootView == null) {
            activity = getActivity();
            rootView = inflater.inflate(R.layout.fragment_unapproved, container, false);
            initViews();
            loadPage();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // A view can have only one parent, so the cached root is detached from its last
            // container before it is returned.
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
