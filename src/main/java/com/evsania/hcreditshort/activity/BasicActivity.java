/*
 * Shared base that registers each activity with NavigationUtils, runs the initServices and
 * initListeners hooks during onCreate and owns one reusable loading dialog. Replies arrive on a
 * single main-looper Handler, which is registered with the EventBus only between onResume and
 * onPause. handleMessage closes the dialog and turns known error codes into toasts. For expired or
 * missing login it logs out and moves to LoginActivity. Subclasses override it for their own codes
 * and call super.
 */
package com.evsania.hcreditshort.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.platform.util.ToastUtil;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.LoadingDialog;

/**
 * Base for activities. While resumed it receives the EventBus replies in handleMessage, closes the
 * loading dialog on each of them and handles the shared response codes.
 */
public class BasicActivity extends FragmentActivity {

    protected String logTag = getClass().getSimpleName();
    protected int statusBarHeight;

    private Handler handler;
    private LoadingDialog loadingDialog;
    private boolean dismissLoadingOnMessage = true;
    private boolean loadingCancelable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // statusBarHeight stays 0 when the platform has no status_bar_height dimension.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        }
        NavigationUtils.addActivity(this);
        // Both hooks run inside super.onCreate, so in a subclass that calls super first they run
        // before its own setContentView.
        initServices();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getHandler returns the same lazily built Handler each time, so the object unregistered
        // in onPause is the one registered here.
        EventBus.getInstance().register(getHandler());
    }

    @Override
    protected void onPause() {
        EventBus.getInstance().unregister(getHandler());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        NavigationUtils.removeActivity(this);
        // Closes a dialog still on screen so its window does not outlive the activity.
        dismissLoadingDialog();
        super.onDestroy();
    }

    protected void initServices() {
    }

    protected void initListeners() {
    }

    protected void handleMessage(Message msg) {
        // On by default; a subclass that keeps the dialog open across several replies can turn it
        // off with setDismissLoadingOnMessage.
        if (dismissLoadingOnMessage) {
            dismissLoadingDialog();
        }

        switch (msg.what) {
            // The known error codes close the dialog whether or not dismissLoadingOnMessage is
            // set; any other code falls through with nothing more done here.
            case 1000000:
                dismissLoadingDialog();
                showToast("服务器繁忙，请稍后再试");
                break;
            case 1000002:
                dismissLoadingDialog();
                showToast("参数错误，或者参数不全，请检查！");
                break;
            case 1000003:
                dismissLoadingDialog();
                showToast("没有签名！");
                break;
            case 1000004:
                dismissLoadingDialog();
                showToast("记录没有找到，数据不存在！");
                break;
            case 1000005:
            case 1000006:
                dismissLoadingDialog();
                showToast("登录信息已过期，请重新登录");
                logoutToLogin();
                break;
            case ApiClient.NO_NETWORK:
                dismissLoadingDialog();
                showToast(R.string.base_no_network);
                break;
            case ApiClient.NOT_LOGGED_IN:// 未登录
                dismissLoadingDialog();
                showToast("用户未登陆");
                logoutToLogin();
                break;
        }
    }

    /**
     * 用户未登陆或登陆过期，转跳到登陆页面
     */
    private void logoutToLogin() {
        // Logs out first, starts LoginActivity with "from" set to 5 and finishes this activity so
        // Back does not return to a screen that needs a login.
        UserContext.logout();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("from", 5);
        startActivity(intent);
        finish();
    }

    /**
     * A main-looper Handler that hands every message to handleMessage.
     */
    public Handler getHandler() {
        if (handler == null) {
            // Built on the main looper, so handleMessage runs on the UI thread even for messages
            // sent from other threads; returning true marks each message handled.
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    BasicActivity.this.handleMessage(msg);
                    return true;
                }
            });
        }
        return handler;
    }

    protected void sendMessage(int what) {
        getHandler().sendEmptyMessage(what);
    }

    public void showToast(String text) {
        ToastUtil.showToast(this, text);
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public LoadingDialog createLoadingDialog(String title) {
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(title);
        return dialog;
    }

    public void showLoadingDialog(int resId) {
        // Only the first call creates the dialog; later calls reuse it, so the title is set again
        // on every show and the current loadingCancelable is applied each time.
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(getString(resId));
        }
        loadingDialog.setTitle(getString(resId));
        loadingDialog.setCancelable(loadingCancelable);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void setDismissLoadingOnMessage(boolean dismissLoadingOnMessage) {
        this.dismissLoadingOnMessage = dismissLoadingOnMessage;
    }

    protected void setLoadingCancelable(boolean cancelable) {
        // Stored for later shows and applied at once to a dialog that already exists.
        loadingCancelable = cancelable;
        if (loadingDialog != null) {
            loadingDialog.setCancelable(cancelable);
        }
    }

    protected void trackEvent(String event) {
        StatisticsUtils.addRecord(event, "");
    }

    protected void logError(String event, String msg) {
        StatisticsUtils.addRecord(event, msg);
    }
}
