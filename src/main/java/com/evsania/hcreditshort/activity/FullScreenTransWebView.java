package com.evsania.hcreditshort.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.UrlFormatter;
import com.evsania.hcreditshort.utils.WebUrlHandler;
import com.evsania.hcreditshort.view.LoadingDialog;
import com.evsania.hcreditshort.view.NoNetRefreshView;

public class FullScreenTransWebView extends BasicActivity implements View.OnClickListener {
    private String url, refreshFlag,tag;
    private WebView webView;
    private View loadRefreshView;
    private LoadingDialog loadingDialog;
    private NoNetRefreshView noNetView;
    /**
     * Set by showError and onReceivedError, and cleared when a load is requested or a page is
     * shown. onPageFinished and every retry path read it to choose between the error view and the
     * page.
     */
    private boolean loadFailed = false;
    /**
     * When true, the first load moves from onCreate to onResume, and every later resume loads the
     * URL again.
     */
    private boolean reloadOnResume = false;
    private WebUrlHandler jsBridge;

    /**
     * Only the extra value "true", in any letter case, turns reloadOnResume on. A missing, empty
     * or different value leaves it false.
     */
    private void readRefreshFlag(){
        if(StringUtils.isNotEmpty(refreshFlag)){
            if(refreshFlag.equalsIgnoreCase("true")){
                reloadOnResume=true;
            }
        }
    }

    /**
     * Does nothing when url is empty, and shows the error view instead of loading when there is no
     * network. loadFailed is cleared right after the request, so an error the WebViewClient
     * reports later sets it again.
     */
    private void loadUrl() {
        if (StringUtils.isNotEmpty(url)) {
            if (KeyboardUtils.isNetworkAvailable(FullScreenTransWebView.this)) {
                webView.loadUrl(url);
                loadFailed = false;
                Logger.info("WebActivity", url);
            } else {
                showError();
            }
        }
    }

    private void setFullScreen() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    private void initViews() {
        loadRefreshView = findViewById(R.id.rl_load_refresh);
        // The refresh area starts visible, so the screen is in the loading state rather than
        // showing a blank WebView before the first page arrives.
        loadRefreshView.setVisibility(View.VISIBLE);
        loadingDialog = createLoadingDialog(getString(R.string.base_dialog_text_loading));
        noNetView = (NoNetRefreshView) findViewById(R.id.load_error_view);
        // The reload button is the single retry entry point: handleMessage and onResume also go
        // through it with performClick, so they get the same network check and delay as a tap.
        noNetView.findViewById(R.id.click_to_reload).setOnClickListener(this);
        noNetView.setVisibility(View.GONE);
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.requestFocus();
        // The WebView starts with the transparent-background colour; showPage switches it to
        // color_transparent 300 ms after the page appears.
        webView.setBackgroundColor(getResources().getColor(R.color.color_transparent_background));

    }

    private void initJsBridge() {
        jsBridge = new WebUrlHandler(this, webView);
    }


    /**
     * The WebView is made INVISIBLE rather than GONE, so it keeps its layout while the dialog and
     * refresh area cover the screen.
     */
    public void showLoading() {
        noNetView.stopLoading();
        loadRefreshView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
        loadingDialog.show();
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Retries only when there is a URL and the last attempt failed.
        if (msg.what == 6666666) {
            if (StringUtils.isNotEmpty(url) && loadFailed) {
                noNetView.findViewById(R.id.click_to_reload).performClick();

            }
        }

    }

    /**
     * Dismisses the loading dialog, so only the retry control is left over an invisible WebView.
     */
    public void showError() {
        loadFailed = true;
        loadRefreshView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.VISIBLE);
        noNetView.stopLoading();
        webView.setVisibility(View.INVISIBLE);
        loadingDialog.dismiss();
    }

    @Override
    protected void initServices() {

    }

    public void showPage() {
        loadFailed = false;
        loadingDialog.dismiss();
        webView.setVisibility(View.VISIBLE);
        loadRefreshView.setVisibility(View.GONE);
        noNetView.stopLoading();
        // The Handler is created here, so the background change runs on the thread that called
        // showPage, 300 ms after the WebView becomes visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setBackgroundColor(getResources().getColor(R.color.color_transparent));
            }
        }, 300);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish so it replaces the default exit animation for
        // this close.
        overridePendingTransition(R.anim.fullscreen_enter, R.anim.dialog_exit);
    }

    @Override
    public void onClick(View v) {
        // Without network the error view comes back at once. Otherwise the loading state is shown
        // first and loadUrl runs 500 ms later from the WebView's queue.
        if (!KeyboardUtils.isNetworkAvailable(FullScreenTransWebView.this)) {
            showError();
        } else {
            noNetView.startLoading();
            showLoading();
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrl();
                }
            }, 500);
        }


    }

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            setTitle(title);

        }
    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (KeyboardUtils.isNetworkAvailable(FullScreenTransWebView.this)) {
                // The dialog is not shown once the activity is finishing, so a late page callback
                // cannot open it on a closing screen.
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.show();
                }
                Logger.debug(logTag,url);
            } else {
                showError();
                loadFailed = true;
            }

        }


        @Override
        public void onPageFinished(WebView view, String url) {

            // A failure reported during the load wins over the finish event, so a failed page is
            // never revealed.
            if (loadFailed) {
                showError();
            } else {
                // Compares the activity's url field, not the callback's url argument. If the
                // requested URL begins with the API base URL, the loading state stays in place
                // here; only other URLs are revealed.
                if (!FullScreenTransWebView.this.url.startsWith(ApiUrls.getInstance().getBaseUrl())) {
                    showPage();

                }
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean hadIntercepted = false;

            if (url.startsWith("hsinaif://")) {
                jsBridge.handleUrl(url);
                hadIntercepted = true;
            } else {
                hadIntercepted = super.shouldOverrideUrlLoading(view, url);
            }

            return hadIntercepted;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Sets loadFailed before showing the error, so an onPageFinished that arrives
            // afterwards keeps the error view.
            loadFailed = true;
            showError();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_web_layout);
        // The url extra goes through UrlFormatter before any use. The refresh extra decides
        // whether loading waits for onResume.
        this.url = UrlFormatter.format(getIntent().getStringExtra("url"));
        this.tag=getIntent().getStringExtra("tag");
        refreshFlag=getIntent().getStringExtra("refresh");
        setFullScreen();
        // initViews must run before loadUrl, because loading and the error path use the WebView
        // and the views it looks up.
        initViews();
        readRefreshFlag();
        // With reloadOnResume set, the load is skipped here because onResume, which always follows
        // onCreate, performs it.
        if(!reloadOnResume){
            loadUrl();
        }
        initJsBridge();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only when there is none does the activity handle
        // the key and close with the custom transition.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(reloadOnResume){
            loadUrl();
        }
        // Coming back to the screen after a failure retries automatically, but only once the
        // network is available again.
        if (StringUtils.isNotEmpty(url) && loadFailed&&KeyboardUtils.isNetworkAvailable(this)) {
            noNetView.findViewById(R.id.click_to_reload).performClick();

        }

    }

}
