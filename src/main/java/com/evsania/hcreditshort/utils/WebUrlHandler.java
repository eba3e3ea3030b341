/*
 * Turns in-page links whose host names an action (for example loadingShow, openWin, share,
 * checkVersion, login) into native behaviour for the hosting Activity or Fragment. The host page
 * triggers handleUrl, which reads query parameters and either toggles loading and error states on
 * the concrete host type, opens new screens or external apps, shows dialogs, or loads a new
 * address into the held WebView. Two flows span calls. checkVersion sets checkingVersion, and the
 * outcome is later fed to handleMessage. followWechat posts a delayed 170817 message, which
 * handleMessage turns into openWeChat.
 */
package com.evsania.hcreditshort.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.FullScreenTransWebView;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.activity.MainActivity;
import com.evsania.hcreditshort.activity.RegisterActivity;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.fragment.home.UnapprovedFragment;
import com.evsania.hcreditshort.activity.fragment.tab.LimitFragment;
import com.evsania.hcreditshort.activity.fragment.tab.OpenBoxFragment;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.dao.VersionRecord;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.util.ToastUtil;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.view.ConfirmDialog2;
import com.evsania.hcreditshort.view.ImageDialog;
import com.evsania.hcreditshort.view.LoadingDialog;
import com.evsania.hcreditshort.view.ShareDialog;

/**
 * H5协议的处理类
 */
public class WebUrlHandler {

    /**
     * Host screen used for every dialog, toast, navigation, result and finish call made by this
     * handler.
     */
    private Activity activity;

    /**
     * Only touched by openItem, which loads a new address into this view.
     */
    private WebView webView;

    /**
     * Only the four-argument constructor sets this; with the other constructors it stays null, so
     * the fragment-specific branches of loadingShow, loadingClose, openError and setTitle do
     * nothing.
     */
    private Fragment fragment;

    /**
     * May be null; openItem and setTitle check for null before writing the title.
     */
    private TextView titleView;

    /** 区分协议的来源 默认为-1不做标识 */
    private int jumpFrom = -1;

    /**
     * Used by tab fragments inside MainActivity so that loading, error and title actions can reach
     * the fragment's own views.
     */
    public WebUrlHandler(
            Activity activity,
            Fragment fragment,
            WebView webView,
            TextView titleView) {
        this.activity = activity;
        this.webView = webView;
        this.titleView = titleView;
        this.fragment = fragment;
    }

    /**
     * Delegates with a null title view, so title actions are ignored for this handler.
     */
    public WebUrlHandler(Activity activity, WebView view) {
        this(activity, view, null);
    }

    /**
     * Leaves fragment null, so only Activity-level branches of the loading and error actions can
     * take effect.
     */
    public WebUrlHandler(Activity activity, WebView view,
            TextView textView) {
        this.activity = activity;
        this.webView = view;
        this.titleView = textView;
    }

    private String extractUrlParam(Uri uri) {
        String str = uri.getEncodedQuery();
        // Adding 1 skips past the first '=' so the value starts right after it.
        int location = str.indexOf("=") + 1;
        int start = location == -1 ? 0 : location;
        int firstAndLocation = str.indexOf("&");
        // With no '&' the value runs to the end of the query; an '&' inside the target must
        // therefore arrive encoded as %26 to stay part of it.
        int end = firstAndLocation == -1 ? str.length() : firstAndLocation;
        // Decoding happens only after cutting, so encoded separators inside the value do not split
        // it.
        return Uri.decode(str.substring(start, end));
    }

    /**
     * Any value other than -1 is forwarded as the "jumpFrom" extra by the login action.
     */
    public void setJumpFrom(int jumpFrom) {
        this.jumpFrom = jumpFrom;
    }

    /**
     * Reached from the openWeChat action and from handleMessage's delayed 170817 message. A
     * missing package yields no launch intent; the resulting failure is caught and shown as an
     * install prompt.
     */
    private void openWeChat() {
        try {
            Intent openwechat = activity.getPackageManager()
                    .getLaunchIntentForPackage("com.tencent.mm");
            activity.startActivity(openwechat);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(activity,
                    activity.getString(R.string.install_wechat_first));
        }
    }

    /**
     * A force value of 1 uses the three-argument dialog with false; every other value uses the
     * two-argument form.
     */
    private void showVersionUpdate(VersionRecord record) {
        if (record.force == 1) {
            // 强制升级
            NavigationUtils.showUpdateDialog(activity, record, false);
        } else {
            NavigationUtils.showUpdateDialog(activity, record);
        }
    }

    /**
     * Single-button dialog that can be cancelled and whose button only dismisses it; title,
     * message and button text come straight from the link.
     */
    private void showAlertDialog(String message, String title, String button) {
        ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setMessage(message);
        dialog.setTitleText(title);
        dialog.setMessageGravity(Gravity.CENTER);
        dialog.setCancelable(true);
        dialog.setButton(button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Passes the link's url, title, message and error values as the image, success, failure and
     * already-exists texts of the save dialog.
     */
    private void showImageDialog(String imgurl, String succ, String fail,
            String exis) {
        ImageDialog imgDialog = new ImageDialog(activity, imgurl);
        imgDialog.setSuccessText(succ);
        imgDialog.setFailText(fail);
        imgDialog.setExistText(exis);
        imgDialog.show();
    }

    /**
     * morebtn is false for the share action and true for shareMore; the target path is also
     * logged.
     */
    private void showShareDialog(String content, String title, String path,
            String imgurl, boolean morebtn) {
        // ShareSDK is initialised on every share request, before the dialog is built.
        ShareSDK.initSDK(activity);
        ShareDialog shareDialog = new ShareDialog(activity, content, title,
                path, imgurl, morebtn);
        shareDialog.show();
        Logger.info("webutils>>>>>", path);
    }

    /**
     * Set by checkVersion and checked by handleMessage so that version replies are only handled
     * while a check started here is pending.
     */
    private boolean checkingVersion;

    /**
     * Created lazily once and reused for later checks; handleMessage dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Order matters: the flag and service are set before the request so that the reply reaching
     * handleMessage is recognised. The checkVersion action always passes true, so the progress
     * dialog exists whenever handleMessage dismisses it.
     */
    private void checkVersion(boolean showToast) {
        checkingVersion = true;
        initVersionService();
        if (showToast) {
            // Reusing the existing dialog avoids building a new one for each check.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(
                        activity.getString(R.string.base_dialog_text_check_version));
            }
            progressDialog.show();
        }
        // The argument 2 is passed through unchanged to the account service.
        versionService.checkVersion(2);
    }

    /**
     * A stored registration-success flag sends the user to login with "from" set to 4; otherwise
     * registration opens with no extras.
     */
    private void openRegisterOrLogin() {
        if (SharedPrefs.getBoolean("key_register_success")) {
            Bundle bundle = new Bundle();
            bundle.putInt("from", 4);
            NavigationUtils.startActivity(activity, LoginActivity.class,
                    bundle, false);// 已经注册成功就去登录界面
        } else {
            NavigationUtils.startActivity(activity, RegisterActivity.class,
                    null, false);
        }
    }

    /**
     * Null or empty means in-app; otherwise only a case-insensitive "true" does. Example:
     * open_inner=false or open_inner=0 opens the address outside the app.
     */
    private boolean isInnerOpen(String openWindow) {
        if (!StringUtils.isNotEmpty(openWindow)) {
            return true;
        }
        return openWindow.equalsIgnoreCase("true");
    }

    /**
     * The reference is cleared only when the dialog was still showing.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Clearing the field lets the next showLoading build a fresh dialog with its own text.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Does nothing while a dialog is already held, so a second loadingDialogShow cannot change the
     * text of one already on screen.
     */
    private void showLoading(String text) {
        // The dialog cannot be dismissed by touching outside; only loadingDialogClose or the
        // external open paths close it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCanceledOnTouchOutside(false);
            if (StringUtils.isNotEmpty(text)) {
                loadingDialog.setTitle(text);
            } else {
                loadingDialog
                        .setTitle(R.string.base_dialog_text_loading);
            }
            loadingDialog.show();
        }
    }

    /**
     * Shared by showLoading, hideLoading and the external-open branches of openWin and
     * openBackWin.
     */
    private LoadingDialog loadingDialog;

    /**
     * Fetched again from ServiceManager on every checkVersion call.
     */
    private AccountService versionService;

    private void initVersionService() {
        versionService = ServiceManager
                .getService(AccountService.class);
    }

    /**
     * Handles two groups of messages: version-check replies while checkingVersion is set, and the
     * delayed 170817 message posted by followWechat, which opens WeChat whether or not a check is
     * pending.
     */
    public void handleMessage(Message message) {
        if (checkingVersion) {
            // The progress dialog is dismissed for any message that arrives during a check, even
            // one that does not clear the flag.
            progressDialog.dismiss();
            // Only the two reply codes checked here end the pending check; a non-200 retcode shows
            // the server message instead.
            if (message.what == 268435579) {
                checkingVersion = false;
                DynaCommonResult res = (DynaCommonResult) message.obj;
                if (200 == res.retcode) {
                    ResultItem resultItem = (ResultItem) res.data.get("data");
                    VersionRecord record = ParseUtils.parseVersion(resultItem);
                    // A null parsed record means no update. promptRate 0 and any value other than
                    // -1 show the dialog, and -1 suppresses it.
                    if (record == null) {
                        ToastUtil.showToast(activity,
                                "您已是最新版本，无需升级");
                    } else if (record.promptRate == 0) {
                        // 更新提示率为0的情况 显示提示更新
                        showVersionUpdate(record);
                    } else if (record.promptRate == -1) {
                        // 更新提示率为-1表示为不更新 不操作
                    } else {
                        showVersionUpdate(record);

                    }
                } else {
                    ToastUtil.showToast(activity, res.msg);
                }
            } else if (message.what == 268435580) {
                checkingVersion = false;
                ToastUtil.showToast(activity,
                        activity.getString(R.string.base_server_error_tip));

            }
        }
        // Matches the value followWechat posts with a 3000 ms delay, so the copy-ID toast stays
        // readable before WeChat opens.
        if (message.what == 170817) {
            openWeChat();
        }
    }

    /**
     * The URI host selects the action, compared case-insensitively, and parameters come from the
     * query. Unknown hosts fall through all branches and are ignored.
     */
    public void handleUrl(String event) {
        Uri uri = Uri.parse(event);
        if (uri != null) {
            Logger.debug("WebUtils", uri.toString());
            String action = uri.getHost();
            // Each host type exposes its own loading view: WebActivity and FullScreenTransWebView
            // directly, and MainActivity through whichever supported tab fragment was passed in.
            if (action.equalsIgnoreCase("loadingShow")) {
                if (activity instanceof WebActivity) {
                    ((WebActivity) activity).showLoading();
                } else if (activity instanceof MainActivity) {
                    // 显示顶部loading的逻辑
                    if (fragment != null
                            && fragment instanceof OpenBoxFragment)
                    ((OpenBoxFragment) fragment).showLoading();
                    if (fragment != null
                            && fragment instanceof LimitFragment)
                        ((LimitFragment) fragment).showLoading();
                    if (fragment != null
                            && fragment instanceof UnapprovedFragment)
                        ((UnapprovedFragment) fragment).showLoading();
                } else if (activity instanceof FullScreenTransWebView) {
                    ((FullScreenTransWebView) activity).showLoading();
                }
                //关闭顶部loading的逻辑
            } else if (action.equalsIgnoreCase("loadingClose")) {
                if (activity instanceof WebActivity) {
                    ((WebActivity) activity).closeLoading();
                } else if (activity instanceof MainActivity) {
                    if (fragment != null
                            && fragment instanceof OpenBoxFragment)
                        ((OpenBoxFragment) fragment).showWebView();
                    if (fragment != null
                            && fragment instanceof LimitFragment)
                        ((LimitFragment) fragment).showWebView();
                    if (fragment != null
                            && fragment instanceof UnapprovedFragment)
                        ((UnapprovedFragment) fragment).showWebView();
                } else if (activity instanceof FullScreenTransWebView) {
                    ((FullScreenTransWebView) activity).showPage();
                }
            } else if (action.equalsIgnoreCase("loadingDialogShow")) {
                // Missing or empty txt falls back to the default loading text inside showLoading.
                String text = uri.getQueryParameter("txt");
                showLoading(text);
            } else if (action.equalsIgnoreCase("loadingDialogClose")) {
                hideLoading();
            } else if (action.equalsIgnoreCase("openWin")) {
                //新开界面
                Bundle bundle = new Bundle();
                bundle.putString("title", uri.getQueryParameter("title"));
                // Read before the address is extracted; isInnerOpen treats a missing value as
                // in-app.
                String param = uri.getQueryParameter("open_inner");
                // The url must be the first query parameter, since extractUrlParam ignores names.
                String url = extractUrlParam(uri);
                bundle.putString("url", url);
                Uri queryUri = Uri.parse(uri.getQuery());
                bundle.putString("tag",
                        queryUri.getQueryParameter("tag"));
                bundle.putString("refresh",
                        queryUri.getQueryParameter("refresh"));
                Logger.info("WebUtils》》onpenWin", url);
                // The in-app path keeps the current screen (false); openBackWin passes true to the
                // same helper.
                if (isInnerOpen(param)) {
                    NavigationUtils.startActivity(activity,
                            WebActivity.class, bundle, false);
                } else {
                    // External opening needs a non-empty address; otherwise nothing happens and
                    // the loading dialog stays.
                    if (StringUtils.isNotEmpty(url)) {
                        try {
                            // The loading dialog is closed first because the user leaves the app,
                            // and a failure to resolve a viewer is caught and only logged.
                            hideLoading();
                            Intent outside = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            activity.startActivity(outside);
                            Logger.info("WebUtils》》onpenOutSide", url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (action.equalsIgnoreCase("openBackWin")) {
                //新开界面并关闭当前界面
                Bundle bundle = new Bundle();
                bundle.putString("title", uri.getQueryParameter("title"));
                String param = uri.getQueryParameter("open_inner");
                String url = extractUrlParam(uri);
                bundle.putString("url", url);
                Uri queryUri = Uri.parse(uri.getQuery());
                bundle.putString("tag",
                        queryUri.getQueryParameter("tag"));
                bundle.putString("refresh",
                        queryUri.getQueryParameter("refresh"));
                Logger.info("WebUtils》》openBackwin", url);
                // Same parsing as openWin, but the navigation helper receives true so the current
                // screen is replaced.
                if (isInnerOpen(param)) {
                    NavigationUtils.startActivity(activity,
                            WebActivity.class, bundle, true);
                } else {
                    if (StringUtils.isNotEmpty(url)) {
                        try {
                            hideLoading();
                            Intent outside = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            activity.startActivity(outside);
                            // The current screen finishes only after the external view started; a
                            // launch failure skips the finish.
                            activity.finish();
                            Logger.info("WebUtils》》onpenOutSide", url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (action.equalsIgnoreCase("openFullWin")) {
                //打开全屏透明界面
                String url = extractUrlParam(uri);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                Uri queryUri = Uri.parse(uri.getQuery());
                bundle.putString("tag",
                        queryUri.getQueryParameter("tag"));
                bundle.putString("refresh",
                        queryUri.getQueryParameter("refresh"));
                Logger.info("WebUtils》》onpenFullNew", url);
                // Started with request code 9923 so that this screen receives the result set by
                // closeBackItem.
                NavigationUtils.startActivity(activity,
                        FullScreenTransWebView.class, bundle,
                        9923);
                // The custom enter and exit animations replace the default transition for the
                // full-screen page.
                activity.overridePendingTransition(R.anim.fullscreen_enter,
                        R.anim.dialog_exit);
            } else if (action.equalsIgnoreCase("openDailog")) {
                //打开提示框
                String message = uri.getQueryParameter("message");
                String title = uri.getQueryParameter("title");
                String button = uri.getQueryParameter("btn");
                showAlertDialog(message, title, button);
            } else if (action.equalsIgnoreCase("share")) {
                //分享
                String conent = uri.getQueryParameter("message");
                String title = uri.getQueryParameter("title");
                String url = uri.getQueryParameter("url");
                String image = uri.getQueryParameter("image");
                // share and shareMore differ only in the final morebtn flag.
                showShareDialog(conent, title, url, image, false);
            } else if (action.equalsIgnoreCase("shareMore")) {
                String conent = uri.getQueryParameter("message");
                String title = uri.getQueryParameter("title");
                String url = uri.getQueryParameter("url");
                String image = uri.getQueryParameter("image");
                showShareDialog(conent, title, url, image, true);
            } else if (action.equalsIgnoreCase("openItem")) {
                //加载URL
                if (titleView != null) {
                    titleView.setText(uri.getQueryParameter("title"));
                }
                // Loads the url parameter into the held WebView in place, after updating the title
                // if a title view exists.
                webView.loadUrl(uri.getQueryParameter("url"));
            } else if (action.equalsIgnoreCase("checkVersion")) {
                //app版本更新
                checkVersion(true);
            } else if (action.equalsIgnoreCase("closeItem")) {
                //关闭当前界面
                activity.finish();
            } else if (action.equalsIgnoreCase("setTitle")) {
                //设置title
                String title = uri.getQueryParameter("title");
                if (StringUtils.isNotEmpty(title)) {
                    if (titleView != null) {
                        titleView.setText(title);
                    }
                    // Besides the visible title, tab fragments store it in AmountLimits static
                    // fields, so the last title set survives outside this handler; an empty title
                    // changes nothing.
                    if ((fragment instanceof OpenBoxFragment)) {
                        AmountLimits.openBoxTitle = title;
                    }
                    if ((fragment instanceof LimitFragment)) {
                        AmountLimits.limitTitle = title;
                    }
                }
            } else if (action.equalsIgnoreCase("login")) {
                // -1 is the default meaning no source was set; any other value travels as the
                // "jumpFrom" extra to login or registration.
                if (jumpFrom != -1) {
                    //登录==注册
                    Bundle extras = new Bundle();
                    extras.putInt("jumpFrom", jumpFrom);
                    // The stored registration-success flag chooses login; without it the user
                    // registers first.
                    if (SharedPrefs.getBoolean("key_register_success")) {
                        NavigationUtils.startActivity(activity,
                                LoginActivity.class, extras, false);
                    } else {
                        NavigationUtils.startActivity(activity,
                                RegisterActivity.class, extras, false);
                    }
                } else {
                    //登录==注册
                    if (SharedPrefs.getBoolean("key_register_success")) {
                        NavigationUtils.startActivity(activity,
                                LoginActivity.class, null, false);
                    } else {
                        NavigationUtils.startActivity(activity,
                                RegisterActivity.class, null, false);
                    }
                }
            } else if (action.equalsIgnoreCase("closeBackItem")) {
                //全屏界面关闭
                if (activity instanceof FullScreenTransWebView) {
                    // Only the full-screen page reacts. It returns its own launch intent with
                    // exit=true as an OK result to the screen that opened it through openFullWin.
                    Intent intent = activity.getIntent();
                    intent.putExtra("exit", true);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            } else if (action.equalsIgnoreCase("openError")) {
                //打开错误
                if (activity instanceof WebActivity) {
                    ((WebActivity) activity).showError();
                } else if (activity instanceof FullScreenTransWebView) {
                    ((FullScreenTransWebView) activity).showError();

                } else if (activity instanceof MainActivity) {
                    if (fragment != null
                            && fragment instanceof OpenBoxFragment)
                        ((OpenBoxFragment) fragment).showError();
                    if (fragment != null
                            && fragment instanceof LimitFragment)
                        ((LimitFragment) fragment).showError();
                    if (fragment != null
                            && fragment instanceof UnapprovedFragment)
                        ((UnapprovedFragment) fragment).showError();
                }
            } else if (action.equalsIgnoreCase("openWeChat")) {
                //打开微信 微信启动页
                openWeChat();
            } else if (action.equalsIgnoreCase("downPic")) {
                //保存图片 相册
                String imgurl = uri.getQueryParameter("url");
                String succ = uri.getQueryParameter("title");
                String fail = uri.getQueryParameter("message");
                String exis = uri.getQueryParameter("error");
                showImageDialog(imgurl, succ, fail, exis);
            } else if (action.equalsIgnoreCase("toFeedback")) {
                // Logged-in users go to VerifyActivity with 19; others are routed through
                // openRegisterOrLogin.
                if (UserContext.isLoggedIn()) {
                    ActivityNavigator.start(activity,
                            VerifyActivity.class, 19);
                } else {
                    // 已经注册成功就去登录界面
                    openRegisterOrLogin();
                }
            } else if (action.equalsIgnoreCase("followWechat")) {
                // 安装微信提示
                if (!KeyboardUtils.isAppInstalled(activity,
                        "com.tencent.mm")) {
                    // Stops early with an install prompt, so nothing is copied and no delayed open
                    // is scheduled.
                    ToastUtil.showToast(activity,
                            activity.getString(R.string.install_wechat_first));
                    return;
                }
                // The ID is copied to the clipboard so the user can paste it after WeChat opens.
                String wechatId = "demoaccount";
                if (StringUtils.isNotEmpty(wechatId)) {
                    ClipboardManager cmb = (ClipboardManager) activity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData
                            .newPlainText("wechat", wechatId));
                    // The clip is read back and compared, so the toast and delayed open happen
                    // only when the copy actually stuck.
                    ClipData clip = cmb.getPrimaryClip();
                    if (clip.getItemCount() > 0) {
                        String copied = clip.getItemAt(0).getText()
                                .toString();
                        if (copied.equals("demoaccount")) {
                            ToastUtil.showToast(activity,
                                    activity
                                            .getString(R.string.follow_on_wechat_tip),
                                    Gravity.CENTER);
                            // The posted value is the one handleMessage matches before calling
                            // openWeChat after the delay.
                            EventBus.getInstance()
                                    .postDelayed(170817, 3000L);
                        }
                    }

                }

            } else if (action.equalsIgnoreCase("downFile")) {
                // 启动 com.iask.finance 客户端
                try {
                    // Same launch pattern as openWeChat: a missing package gives no launch intent,
                    // and the failure drops into the catch.
                    Intent intent = activity.getPackageManager()
                            .getLaunchIntentForPackage("com.iask.finance");
                    activity.startActivity(intent);

                } catch (Exception e) {
                    // 启动失败就去下载
                    String url = SharedPrefs
                            .getString("refuse_down_apk_url");
                    // The fallback address is read from SharedPrefs and saved under the file name
                    // "partner.apk".
                    NavigationUtils.downloadApk(activity, url,
                            "partner.apk");
                }
            } else if (action.equalsIgnoreCase("timeFinish")) {
                // Finishes the current screen through NavigationUtils with the argument 3 instead
                // of finishing immediately.
                NavigationUtils.finishWithDelay(activity, 3);

            }

        }
    }
}
