/*
 * Base fragment that adds shared message handling, one reusable loading dialog, event logging and
 * page timing. handleMessage first dismisses the loading dialog unless a subclass has turned that
 * off. It then turns a fixed set of codes into toasts, a forced logout to the login screen, or
 * opening the main screen with a notification. Subclasses call super and then handle their own
 * codes. onPause stores a shared session time, and onResume compares against it to reopen the
 * start screen after 15 minutes away.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.InitActivity;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.activity.MainActivity;
import com.evsania.hcreditshort.model.NotifyInfo;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.ui.BaseFragment;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class BasicFragment extends BaseFragment {

    /**
     * Created on the first showLoadingDialog call and reused after that; it stays null until then.
     */
    private LoadingDialog loadingDialog;
    // 公共事件处理部分，每次send都会隐藏dialog
    private boolean dismissLoadingOnMessage = true;
    /**
     * Applies to dialogs created later and, through setLoadingCancelable, to one that already
     * exists.
     */
    private boolean loadingCancelable = true;

    /**
     * Empty default; subclasses override it to obtain their services.
     */
    @Override
    protected void initServices() {

    }

    /**
     * Does nothing by default; subclasses override it to handle the back action.
     */
    public void onBackPressed() {

    }

    protected void setDismissLoadingOnMessage(boolean dismissLoadingOnMessage) {
        this.dismissLoadingOnMessage = dismissLoadingOnMessage;
    }

    protected void setLoadingCancelable(boolean loadingCancelable) {
        this.loadingCancelable = loadingCancelable;
        // Also updates a dialog that already exists, so the setting works whether it is made
        // before or after the first showing.
        if (loadingDialog != null) {
            loadingDialog.setCancelable(loadingCancelable);
        }
    }

    @Override
    protected void handleMessage(Message msg) {

        // With the default true, the dialog is closed for every message before the switch, so the
        // per-case dismiss calls only matter when a subclass has turned this off.
        if (dismissLoadingOnMessage) {
            dismissLoadingDialog();
        }

        switch (msg.what) {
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
                dismissLoadingDialog();
                showToast("登录信息已过期，请重新登录");
                logoutToLogin();
                break;
            case 1000006:
                dismissLoadingDialog();
                showToast("登录信息已过期，请重新登录");
                // Codes 1000005 and 1000006 are handled the same way: toast, then forced logout.
                logoutToLogin();
                break;
            case ApiClient.NO_NETWORK:
                // Skipped while the fragment is not attached, because getString needs attached
                // resources.
                if (isAdded()) {
                    dismissLoadingDialog();
                    showToast(getString(R.string.base_no_network));
                }
                break;
            case ApiClient.NOT_LOGGED_IN:// 未登录
                dismissLoadingDialog();
                showToast("用户未登陆");
                logoutToLogin();
                break;
            case 1111111:
                dismissLoadingDialog();
                // Codes 1111111 and 2222222 both expect a NotifyInfo in msg.obj and open the main
                // screen with it.
                openMainWithNotify((NotifyInfo) msg.obj);

                break;
            case 2222222:
                dismissLoadingDialog();
                openMainWithNotify((NotifyInfo) msg.obj);
                break;
        }

    }

    /**
     * 消息通知带来的打开事件
     */
    private void openMainWithNotify(NotifyInfo notifyInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("notifyInfo", notifyInfo);
        NavigationUtils.startActivity(getActivity(), MainActivity.class, bundle, false);
    }

    /**
     * 用户未登陆或登陆过期，转跳到登陆页面
     */
    private void logoutToLogin() {
        // Clears the user session, opens the login screen with "from" 5, and finishes the host
        // activity.
        UserContext.logout();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("from", 5);
        startActivity(intent);
        getActivity().finish();
    }

    public LoadingDialog createLoadingDialog(final String message) {
        // Touches outside never close the dialog; whether Back closes it follows
        // loadingCancelable.
        LoadingDialog loadingDialog = new LoadingDialog(getHostActivity());
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(loadingCancelable);
        loadingDialog.setTitle(message);
        return loadingDialog;
    }

    public void showLoadingDialog(final int text) {
        showLoadingDialog(getString(text));
    }

    public void showLoadingDialog(final String text) {
        // The dialog is created once; each call shows it with that call's text.
        if (null == loadingDialog) {
            loadingDialog = createLoadingDialog(text);
        }
        loadingDialog.setTitle(text);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        // Does nothing when no dialog exists yet or it is already hidden, so it can be called
        // after any message.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void logEvent(String event, String value) {
        StatisticsUtils.addRecord(event, value);
    }

    protected void logEvent(String event) {
        logEvent(event, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        Logger.debug(TAG, getClass().getName() + ">>pause");
        // Each pause stores the time in a shared static field, which every BasicFragment's
        // onResume reads.
        AppConstants.sessionTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        Logger.debug(TAG, getClass().getName() + ">>resume");
        // A zero time is skipped. Example: pausing at 1,000,000 ms and resuming at 1,900,000 ms
        // gives 900,000 / 60,000 = 15, which reopens InitActivity. A resume at 1,899,999 ms
        // divides to 14 and does nothing.
        if (AppConstants.sessionTime != 0L && ((System.currentTimeMillis() - AppConstants.sessionTime) / 60000L >= 15L)) {
            // 离开超过 15 分钟，重新打开 InitActivity
            Bundle bundle = new Bundle();
            bundle.putBoolean("show", true);
            NavigationUtils.startActivity(getActivity(), InitActivity.class, bundle, false);
        }
    }
}
