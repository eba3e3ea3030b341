package com.evsania.hcreditshort.activity.fragment.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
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
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.UrlFormatter;
import com.evsania.hcreditshort.utils.WebUrlHandler;
import com.evsania.hcreditshort.view.NoNetRefreshView;

public class LimitFragment extends BaseHomeFragment implements View.OnClickListener {

    /**
     * Created in initWebView with the activity's title view. It receives the custom-scheme URLs
     * and every message passed to handleMessage.
     */
    private WebUrlHandler webBridge;

    private WebView webView;

    private View loadingView;

    private ImageView loadingAnimView;

    /**
     * Taken from loadingAnimView's drawable at the end of initWebView; the null checks cover calls
     * made before that point.
     */
    private AnimationDrawable loadingAnimation;
    private NoNetRefreshView errorView;

    private View rootView;

    private Activity activity;

    /**
     * Set by showError and by onPageStarted when there is no network. Cleared right after loadUrl
     * is issued, and by showWebView.
     */
    private boolean loadFailed = false;

    /**
     * The formatted address of the last load attempt. When it is empty, the automatic retries in
     * handleMessage and onResume do nothing.
     */
    private String currentUrl;

    /**
     * 提升额度页面地址
     */
    private String baseUrl;


    /**
     * Both overrides only call super, so they change no behaviour.
     */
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

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Keeps the error view up when onPageStarted or onReceivedError marked this load as
            // failed; a successful finish changes no view here.
            if (loadFailed) {
                showError();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Network is checked at the start of each navigation, so a page started while offline
            // is marked failed before any content arrives.
            if (!KeyboardUtils.isNetworkAvailable(activity)) {
                showError();
                loadFailed = true;
            } else {
                loadingAnimation.start();
                Logger.debug(TAG, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed = true;
            showError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true stops the WebView from loading the custom scheme itself.
            if (url.startsWith("hsinaif://")) {
                webBridge.handleUrl(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }
    };

    //初始化webView
    private void initWebView() {
        // Starts in the loading state. The web view is made INVISIBLE rather than GONE, so it
        // keeps its place in the layout.
        loadingView = rootView.findViewById(R.id.rl_load_refresh);
        loadingView.setVisibility(View.VISIBLE);
        loadingAnimView = (ImageView) rootView.findViewById(R.id.iv_load_animation);
        loadingAnimView.setVisibility(View.VISIBLE);
        errorView = (NoNetRefreshView) rootView.findViewById(R.id.load_error_view);
        errorView.setVisibility(View.GONE);
        errorView.findViewById(R.id.click_to_reload).setOnClickListener(this);

        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.setVisibility(View.INVISIBLE);
        WebSettings webSettings = webView.getSettings();
        //设置webview的一些属性
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);//开启DOM storage
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        // setMixedContentMode exists only from API 21 (Lollipop).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setDownloadListener(new ExternalDownloadListener());
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.requestFocus();

        // The title view is looked up in the activity, not in rootView, so it must be part of the
        // hosting screen's layout.
        TextView titleView = (TextView) activity.findViewById(R.id.tv_title);
        webBridge = new WebUrlHandler(activity, this, webView, titleView);
        webBridge.setJumpFrom(7);

        // The image view's drawable must be an AnimationDrawable, otherwise this cast throws
        // ClassCastException.
        loadingAnimation = (AnimationDrawable) loadingAnimView.getDrawable();
    }

    /**
     * Built afresh on each call, so a login, a logout or a new credit line since the last load
     * shows in the address.
     */
    private String buildCreditLineUrl() {
        // The three sources are checked in order and the last non-zero value wins. Example:
        // withDrawal 3000 and repayment 5000 give "?creditline=5000.0", because a double
        // concatenated with a string keeps ".0". Each call also overwrites the baseUrl field.
        baseUrl = SharedPrefs.getString("creditline_up_url");

        //登录后在url上附加额度
        if (UserContext.isLoggedIn() && homeStatus != null) {
            double creditline = 0;
            if (homeStatus.withDrawal != null && homeStatus.withDrawal.creditline != 0) {
                creditline = homeStatus.withDrawal.creditline;
            }
            if (homeStatus.withDrawalIng != null && homeStatus.withDrawalIng.creditline != 0) {
                creditline = homeStatus.withDrawalIng.creditline;
            }
            if (homeStatus.repayment != null && homeStatus.repayment.creditline != 0) {
                creditline = homeStatus.repayment.creditline;
            }
            if (creditline != 0) {
                baseUrl = baseUrl.concat("?creditline=").concat(creditline + "");
            }
        }
        return baseUrl;
    }

    public void loadPage() {
        // loadFailed is cleared as soon as the load is requested, before any result; the error
        // callbacks set it again if the load fails.
        currentUrl = UrlFormatter.format(buildCreditLineUrl());
        if (StringUtils.isNotEmpty(currentUrl)) {
            if (KeyboardUtils.isNetworkAvailable(activity)) {
                webView.loadUrl(currentUrl);
                loadFailed = false;
            } else {
                showError();
            }
        } else {
            showError();
        }
    }


    //处理通知过来的消息
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        webBridge.handleMessage(msg);
        if (msg.what == 6666666) {
            // Retries only when an address exists and the last load failed. It goes through the
            // reload button so that the network check and the delay apply.
            if (StringUtils.isNotEmpty(currentUrl) && loadFailed) {
                errorView.findViewById(R.id.click_to_reload).performClick();
            }

        }
    }

    public void showLoading() {

        // Each show method sets the loading, error and web views together, so no state from a
        // previous method is left behind.
        errorView.stopLoading();
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadingAnimView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);


    }

    public void showError() {
        // Setting the flag here is what lets the onResume and message retries fire later.
        loadFailed = true;

        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.stopLoading();
        webView.setVisibility(View.INVISIBLE);
        loadingAnimView.setVisibility(View.GONE);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }

    public void showWebView() {
        loadFailed = false;
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }

        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        errorView.stopLoading();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.click_to_reload) {
            // Without network it only shows a toast and the error view. With network it shows the
            // spinner and calls loadPage 500 ms later, posted on the web view so it runs on the
            // main thread.
            if (!KeyboardUtils.isNetworkAvailable(activity)) {
                showToast(R.string.base_no_network);
                showError();
            } else {
                errorView.startLoading();
                showLoading();
                //延迟执行，提高显示效果
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPage();
                    }
                }, 500);
            }

        }
    }

    private class ExternalDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String
                mimetype, long contentLength) {
            try {
                // Any exception, such as no app being able to handle the URI, is logged and
                // dropped, so the download is silently skipped.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception ex) {
                Logger.debug("czw", "下载失败");
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation the page is loaded right away; onResume then calls loadPage again.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_open_box, null);
            logEvent("P00028");
            initWebView();
            loadPage();

        } else {
            // As in the home tab, the kept view is detached from its old parent so the container
            // can add it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A tab left for another comes back as this same instance with its view, so only a closed
        // screen releases the page.
        if (webView != null && activity.isFinishing()) {
            webView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that login state and credit-line changes show. The reload
        // button is then clicked only when an address exists, the last attempt failed and the
        // network is available.
        loadPage();
        if (StringUtils.isNotEmpty(currentUrl) && loadFailed && KeyboardUtils.isNetworkAvailable(activity)) {
            errorView.findViewById(R.id.click_to_reload).performClick();
        }
    }
}
