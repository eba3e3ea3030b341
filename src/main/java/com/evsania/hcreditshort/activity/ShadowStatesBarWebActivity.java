/*
 * Shows the page from the "url" extra in a JavaScript-enabled WebView, under a title bar that
 * fades in as the page scrolls. Loading, error and content states are switched by showLoading,
 * showError and showContent, driven by the WebViewClient callbacks through the loadFailed flag.
 * Links with the app's own scheme go to a WebUrlHandler, web links stay in the view, and other
 * schemes are sent out as intents. Back navigation walks page history first and, when a "from"
 * extra was given, reopens MainActivity on leaving. A "refresh" extra of true moves loading from
 * onCreate to every onResume.
 */
package com.evsania.hcreditshort.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.WebUrlHandler;
import com.evsania.hcreditshort.view.NoNetRefreshView;
import com.evsania.hcreditshort.view.ScrollListenerWebView;

import java.net.URISyntaxException;

public class ShadowStatesBarWebActivity extends BasicActivity implements View.OnClickListener,ScrollListenerWebView.OnScrollChangedCallback
{
    private ScrollListenerWebView webView;
    private View loadingView;
    private NoNetRefreshView errorView;
    private ImageView loadingImage;

    private TextView titleView,stepView;
    private String pageUrl, pageTitle,fromPage, tag, refreshFlag;
    /**
     * Set by onReceivedError or by an offline onPageStarted, and read in onPageFinished to choose
     * between the error and content views. loadPage resets it right after loadUrl, which returns
     * before the page callbacks run.
     */
    private boolean loadFailed = false;
    private int lastState = -1;
    private boolean refreshOnResume = false;

    private AnimationDrawable loadingAnimation;
    private WebUrlHandler jsBridge;

    private View titleRootView;
    private Drawable titleBackground;
    private View statusBarView;

    private void parseRefreshFlag()
    {
        // Only a case-insensitive "true" turns it on; null, empty or any other text keeps loading
        // in onCreate.
        if (StringUtils.isNotEmpty(refreshFlag) && refreshFlag.equalsIgnoreCase("true"))
            refreshOnResume = true;
    }

    private void initJsBridge()
    {
        jsBridge = new WebUrlHandler(this, webView, titleView);
    }

    private void initStatusBar()
    {
        // Gives the placeholder view the status bar's height, so the title bar starts below the
        // status bar.
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setVisibility(View.VISIBLE);
        Log.e("ShadowWeb","statusBarHeight"+statusBarHeight);

    }

    private void initViews()
    {
        // White drawable reused as the title background; onScrollChanged changes its alpha and
        // sets it again.
        titleBackground = new ColorDrawable(getResources().getColor(R.color.white));
        titleRootView = findViewById(R.id.layout_shadow_title_root);
        statusBarView = findViewById(R.id.view_statsbar);
        loadingView = findViewById(R.id.rl_load_refresh);
        // Starts in the loading state: the loading layer and animation are visible, the error view
        // is gone, and the WebView stays invisible until showContent.
        loadingView.setVisibility(View.VISIBLE);

        loadingImage = (ImageView) findViewById(R.id.iv_load_animation);
        loadingImage.setVisibility(View.VISIBLE);

        errorView = (NoNetRefreshView) findViewById(R.id.load_error_view);
        errorView.findViewById(R.id.click_to_reload).setOnClickListener(this);
        errorView.setVisibility(View.GONE);

        findViewById(R.id.header_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.header_title);

        if (StringUtils.isEmpty(pageTitle))
            titleView.setText(R.string.app_name);
        else
            titleView.setText(pageTitle);

        stepView = (TextView) findViewById(R.id.header_step);
        stepView.setOnClickListener(this);

        webView = (ScrollListenerWebView) findViewById(R.id.web_view);
        webView.setVisibility(View.INVISIBLE);
        webView.setOnScrollChangedCallback(this);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setSupportZoom(false);

        webSettings.setBuiltInZoomControls(false);

        webSettings.setSaveFormData(false);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //不支持多窗口，原生的window.open和target="_blank"会在当前webView打开
        webSettings.setSupportMultipleWindows(false);

        // Both clients are field initializers, so they already exist when initViews runs from
        // onCreate.
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        //获得焦点
        webView.requestFocus();
        setupWebView();

        // The loading image's drawable has to be an AnimationDrawable for this cast to succeed.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();

    }

    private void loadPage()
    {
        // An empty URL loads nothing; when offline, the error view is shown instead of loading.
        if(StringUtils.isNotEmpty(pageUrl))
        {
            if (KeyboardUtils.isNetworkAvailable(this))
            {
                webView.loadUrl(pageUrl);
                loadFailed = false;
                Logger.info(logTag,pageUrl);
            }
            else
                showError();
        }
    }

    private WebChromeClient chromeClient = new WebChromeClient()
    {
        @Override
        public void onProgressChanged(WebView webView, int newProgress)
        {
            super.onProgressChanged(webView,newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title)
        {
            super.onReceivedTitle(webView,title);
            // The page's own title is passed to the activity's setTitle.
            setTitle(title);
        }
    };

    private WebViewClient webClient = new WebViewClient()
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // onPageFinished also fires after failed loads, so loadFailed decides which view to
            // show.
            if (loadFailed)
                showError();
            else
                showContent();
            Logger.info(logTag,"webView>>load>>finish");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Checked again at page start because navigation inside the page can begin while
            // offline; loadFailed then keeps the error view when onPageFinished follows.
            if (!KeyboardUtils.isNetworkAvailable(ShadowStatesBarWebActivity.this))
            {
                showError();
                loadFailed = true;
            }
            else
                loadingAnimation.start();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            loadFailed = true;
            showError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.startsWith("hsinaif://"))
                jsBridge.handleUrl(url);
            else
            {
                if (url.startsWith("http://") || url.startsWith("https://"))
                    return super.shouldOverrideUrlLoading(view, url);
                else if (url.startsWith("intent://"))
                {
                    try
                    {
                        // The BROWSABLE category is added and the explicit component and selector
                        // are removed, so only apps that accept browser links can receive the
                        // intent. A parse error or a missing app is only logged.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivityIfNeeded(intent, -1);
                    }
                    catch (URISyntaxException e)
                    {
                        Logger.info(logTag,"Intent::参数获取错误");
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Logger.info(logTag,"Intent::没有可打开的应用");
                    }
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Logger.info(logTag,"没有可打开的应用: " + url);
                    }
                }
            }

            return true;
        }
    };


    private void setupWebView()
    {
    }

    /**
     * Used by reload: shows the loading layer and spinner and hides both the error view and the
     * WebView.
     */
    void showLoading()
    {
        errorView.stopLoading();

        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadingImage.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        // Fades the title bar in over the first titleRootView-height pixels of scroll. scrollY is
        // clamped to 0..height and divided by height, giving 0..1 for the view alpha and 0..255
        // for the background. With a 200 px bar and scrollY 50, that is alpha 0.25 and background
        // alpha 63.
        final float maxHeight = titleRootView.getHeight();
        final float visibleHeight = Math.min(Math.max(scrollY, 0), maxHeight);
        final float alpha = visibleHeight / maxHeight;
        final int newAlpha = (int) (alpha * 255);
        titleBackground.setAlpha(newAlpha);
        titleRootView.setBackgroundDrawable(titleBackground);
        Logger.info("ShadowWeb","newAlpha"+newAlpha);
        titleRootView.setAlpha(alpha);
        Logger.debug("ShadowWeb", "alpha的值" + newAlpha+">>>>"+newAlpha+">>ratio>>"+alpha);


        // scrollY is not clamped here, so the percent can pass 100. A scroll of 50 over 200 gives
        // 25 and the general title colour; 300 gives 150 and black.
        int scrollPercent = (int)(scrollY / maxHeight*100);
        if (scrollPercent<100) {
            titleView.setTextColor(getResources().getColor(R.color.black_general_title));
            Logger.debug("ShadowWeb", "alpha的值" + scrollPercent);
        }else if (scrollPercent>=100){
            titleView.setTextColor(getResources().getColor(R.color.black));
            Logger.debug("ShadowWeb", "alpha为1的时候的值" + scrollPercent);

        }
        Logger.debug("ShadowWeb", "滑动的距离" + (scrollY- oldScrollY));

    }

    @Override
    protected void handleMessage(Message message)
    {
        // Every message goes to the bridge; this class handles none itself.
        jsBridge.handleMessage(message);
    }
    public void showError()
    {
        // The error layer is shown inside the loading state with the spinner image hidden and its
        // animation stopped, and the page is hidden.
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.stopLoading();

        webView.setVisibility(View.INVISIBLE);
        loadingImage.setVisibility(View.GONE);

        if (loadingAnimation != null)
            loadingAnimation.stop();
    }

    @Override
    protected void initServices()
    {

    }

    void showContent()
    {
        // Stops the animation, hides the loading layer and reveals the page.
        if (loadingAnimation != null)
            loadingAnimation.stop();

        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        errorView.stopLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        // Only request code 9923 is handled: a result carrying exit=true closes this page as well.
        if (requestCode == 9923 && data !=null)
            if (data.getBooleanExtra("exit", false))
                finish();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.header_back:
                // The header back button steps back through page history first. With no history
                // left, it reopens MainActivity when a "from" extra was given, then finishes.
                if (webView.canGoBack())
                    webView.goBack();
                else
                {
                    if (fromPage != null)
                        NavigationUtils.startActivity(this, MainActivity.class, null, true);
                    finish();
                }
                break;
            case R.id.click_to_reload:
                // Reload is refused when offline. Otherwise the loading state is shown and
                // loadPage runs 500 ms later, posted on the WebView.
                if (!KeyboardUtils.isNetworkAvailable(this))
                {
                    showToast(R.string.base_no_network);
                    showError();
                    return;
                }
                else
                {
                    errorView.startLoading();
                    showLoading();
                    webView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            loadPage();
                        }
                    }, 500);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shadow_web_view);

        // All extras are read before initViews, which needs pageTitle for the header.
        pageUrl = getIntent().getStringExtra("url");
        pageTitle = getIntent().getStringExtra("title");
        fromPage = getIntent().getStringExtra("from");
        tag = getIntent().getStringExtra("tag");
        refreshFlag = getIntent().getStringExtra("refresh");

        initViews();
        initStatusBar();
        parseRefreshFlag();

        // With refresh on, onResume, which follows onCreate, does the first load; loading here as
        // well would load the page twice.
        if (!refreshOnResume)
            loadPage();

        initJsBridge();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Same rule for the hardware back key: history first, with the key consumed. Otherwise
        // MainActivity is reopened when "from" was given, and the key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
            webView.goBack();
        else
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack() && fromPage != null)
                NavigationUtils.startActivity(this, MainActivity.class, null, true);
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, including a return from another screen, when refresh was
        // requested.
        if (refreshOnResume)
        {
            loadPage();
        }
    }
}
