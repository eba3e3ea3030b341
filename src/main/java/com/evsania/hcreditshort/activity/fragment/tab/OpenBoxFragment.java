/*
 * Shows a web page in a WebView and switches between three overlays: a loading layer with an
 * animation, an error layer with a reload button, and the page itself. The page URL comes from the
 * shared-preferences key get_money_url, is cached, and is formatted by UrlFormatter. The
 * WebViewClient callbacks and loadPage share the loadFailed flag. That flag decides whether
 * onPageFinished shows the error layer or the page. A retry always goes through the reload
 * button's click handler, which shows the loading layer and calls loadPage 500 ms later; onResume
 * and handleMessage reach it by calling performClick. initViews must run before loadPage because
 * loadPage uses the WebView and the overlay views.
 */
package com.evsania.hcreditshort.activity.fragment.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.UrlFormatter;
import com.evsania.hcreditshort.utils.WebUrlHandler;
import com.evsania.hcreditshort.view.NoNetRefreshView;

public class OpenBoxFragment extends BaseHomeFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;

    private View loadingView;
    private ImageView loadAnimView;
    private AnimationDrawable loadAnimation;
    private NoNetRefreshView errorView;

    private WebView webView;
    private WebUrlHandler webHelper;

    private String url;
    /**
     * showError and onReceivedError set this flag. showWebView clears it, and loadPage clears it
     * right after starting loadUrl. onPageFinished, handleMessage and onResume read it to choose
     * between the error layer and a retry.
     */
    private boolean loadFailed = false;

    private String moneyUrl;


    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            // 页面加载完成显示web图层, 隐藏启动分映图
            if (loadFailed) {
                showError();
            } else {
                // This tests the fragment's url field, not the callback's url argument, so every
                // page finishing in this WebView is judged by the URL first requested. When that
                // URL is under the API base URL, nothing here reveals the web layer, and the
                // loading layer stays up.
                if (!OpenBoxFragment.this.url.startsWith(ApiUrls.getInstance().getBaseUrl())) {
                    showWebView();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // This is checked at the start of each navigation. With no network the error layer is
            // shown and loadFailed stays true, so the following onPageFinished shows the error
            // layer again instead of the page.
            if (!KeyboardUtils.isNetworkAvailable(activity)) {
                showError();
                loadFailed = true;
            } else {
                // loadAnimation is assigned at the end of initViews, which runs before the first
                // loadUrl, so it is set by the time this callback fires.
                loadAnimation.start();
                // 输出要加载的页面, 方便测试
                Logger.debug(TAG, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed = true;
            showError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean block = false;
            // 管理直接跳转等url
            if (url.startsWith("hsinaif://")) {
                webHelper.handleUrl(url);
                block = true;
            } else {
                block = super.shouldOverrideUrlLoading(view, url);
            }

            return block;
        }
    };

    // WebChromeClient 主要辅助WebView处理Javascript的对话框、网站图标、网站标题、加载进度等等
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };


    /**
     * Assigns every view field that loadPage, the show methods and the callbacks use. The loading
     * layer starts visible and the WebView INVISIBLE, so no part of the page appears until
     * showWebView runs.
     */
    private void initViews() {
        // 显示加载页面图层
        loadingView = rootView.findViewById(R.id.rl_load_refresh);
        loadingView.setVisibility(View.VISIBLE);
        loadAnimView = (ImageView) rootView.findViewById(R.id.iv_load_animation);
        loadAnimView.setVisibility(View.VISIBLE);
        errorView = (NoNetRefreshView) rootView.findViewById(R.id.load_error_view);
        errorView.setVisibility(View.GONE);
        errorView.findViewById(R.id.click_to_reload).setOnClickListener(this);

        // 初始化web图层
        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.setVisibility(View.INVISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // 支持Js
        settings.setDomStorageEnabled(true);// 允许DOM 存储, 存储数据方式, 不是cookie

        settings.setSupportZoom(false); // 不支持缩放
        settings.setBuiltInZoomControls(false);// 设置内置的缩放控件. 若为false, 则该WebView不可缩放

        settings.setSaveFormData(false); // 是否保存表单数据
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, compatibility mode lets an HTTPS page load some HTTP
            // subresources. Older versions do not have this setting, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setDownloadListener(new DownloadStarter());// 开始下载
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.requestFocus();

        // The title TextView is looked up in the host activity's layout, not in this fragment's
        // rootView, so the handler works on the activity's title.
        TextView titleView = (TextView) activity.findViewById(R.id.tv_title);
        webHelper = new WebUrlHandler(activity, this, webView, titleView);
        webHelper.setJumpFrom(6);

        // This cast requires the layout to give this ImageView an AnimationDrawable. Navigation
        // starts then start it, and showError and showWebView stop it.
        loadAnimation = (AnimationDrawable) loadAnimView.getDrawable();
    }

    /**
     * Passes each download URL to the system as an ACTION_VIEW intent instead of downloading
     * inside the app. If no activity can take the intent or startActivity throws, the exception is
     * caught and only a debug line is logged.
     */
    private class DownloadStarter implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                Logger.debug("dev", "下载失败");
            }
        }
    }


    /**
     * Reads shared preferences only while the cached value is empty. After the first non-empty
     * read, later calls return the cached string even if the stored value changes.
     */
    private String getMoneyUrl() {
        if (StringUtils.isEmpty(moneyUrl)) {
            moneyUrl = SharedPrefs.getString("get_money_url");
        }
        return moneyUrl;
    }


    /**
     * Recomputes url on every call. An empty formatted URL, or no network, shows the error layer
     * without touching the WebView. loadUrl only starts the load, so loadFailed is cleared here
     * and set again by the client callbacks if the load then fails.
     */
    public void loadPage() {
        url = UrlFormatter.format(getMoneyUrl());
        if (StringUtils.isNotEmpty(url)) {
            if (KeyboardUtils.isNetworkAvailable(activity)) {
                webView.loadUrl(url);
                loadFailed = false;
            } else {
                showError();
            }
        } else {
            showError();
        }
    }


    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        webHelper.handleMessage(msg);
        // For this message code, a retry is triggered through the reload button's click path. That
        // happens only when a URL exists and the last load failed, so a page that loaded fine is
        // not reloaded.
        if (msg.what == 6666666) {
            if (StringUtils.isNotEmpty(url) && loadFailed) {
                errorView.findViewById(R.id.click_to_reload).performClick();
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
    }

    /**
     * 显示错误页面
     */
    public void showError() {
        loadFailed = true;
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.stopLoading();
        webView.setVisibility(View.INVISIBLE);
        loadAnimView.setVisibility(View.GONE);
        if (loadAnimation != null) {
            loadAnimation.stop();
        }
    }

    /**
     * 显示web页面
     */
    public void showWebView() {
        loadFailed = false;
        if (loadAnimation != null) {
            loadAnimation.stop();
        }
        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        errorView.stopLoading();
    }

    /**
     * 供Activity调用, 响应系统返回键的事件
     *
     * @return true返回Activity, false停留在Fragment.
     */
    public boolean goBackIfPossible() {
        // Returns true only when the WebView has no history. Otherwise it steps back one page and
        // returns false, which tells the caller to stay on this fragment.
        boolean goBack = false;
        if (webView.canGoBack()) {
            webView.goBack();
            goBack = false;
        } else {
            goBack = true;
        }
        return goBack;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.click_to_reload://重试
                // With no network, the reload click only shows a toast and keeps the error layer.
                // Otherwise the loading layer replaces the error layer, and loadPage is posted to
                // run 500 ms later on the WebView's queue.
                if (!KeyboardUtils.isNetworkAvailable(activity)) {
                    showToast(R.string.base_no_network);
                    showError();
                } else {
                    errorView.startLoading();
                    showLoading();
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadPage();
                        }
                    }, 500);
                }

                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations. The first call builds it and starts
        // loading. Later calls reuse it and first detach it from its old parent, because a View
        // can belong to only one parent.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_open_box, null);
            initViews();
            loadPage();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }

        }
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // A non-empty URL that differs, ignoring case, from the current one replaces it and is
        // loaded, or the error layer is shown when there is no network. Because getMoneyUrl
        // caches, this can differ only if the cache was empty at the last call.
        String url = UrlFormatter.format(getMoneyUrl());
        if (StringUtils.isNotEmpty(url) && !this.url.equalsIgnoreCase(url)) {
            this.url = url;
            if (KeyboardUtils.isNetworkAvailable(activity)) {
                webView.loadUrl(url);
            } else {
                showError();
            }
        }
        // Separately, an earlier failed load is retried once the network is back. The retry goes
        // through the reload button's click handler, so it shows the loading layer and reloads
        // after the delay.
        if (StringUtils.isNotEmpty(this.url) && loadFailed && KeyboardUtils.isNetworkAvailable(activity)) {
            errorView.findViewById(R.id.click_to_reload).performClick();
        }
    }

}
