/*
 * Drives a login screen with two modes, password (type 1) and SMS code (type 2), switched by tabs
 * under a sliding indicator. onCreate builds the views, then handleIntent reads the caller's
 * "from" and "jumpFrom" extras and prefills the saved mobile, and the first window focus restores
 * the remembered login type. Login and code requests go out through AccountService, and their
 * replies are handled by msg.what in handleMessage. A successful login parses the user, requests
 * home status through ArchiveModel, and only navigates on once a HomeStatusInfo message arrives. A
 * global layout listener on the root tracks the visible window height and slides the header up
 * while the keyboard covers more than a quarter of the screen.
 */
package com.evsania.hcreditshort.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tongdun.android.shell.FMAgent;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.helper.PermissionCallback;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.CountDownManager;
import com.evsania.hcreditshort.utils.DensityUtil;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.SmsCodeTimer;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ClearEditText;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Provides UI for the login screen with login type tabs, sliding indicator, and header animation.
 */
public class LoginActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Caller kind from the "from" extra, 3 when absent. 1 sets the home-tab flag after login, 4
     * makes a successful login just finish, and 2 or 5 make back open MainActivity.
     */
    private int fromType;
    /**
     * From the "jumpFrom" extra, 3 when absent. After login, 7 sets the limit-tab flag and 6 sets
     * the open-box-tab flag.
     */
    private int jumpFromType;

    private View rootLayout;

    private ImageView passwordVisibilityIcon;
    private TextView loginButton;
    private TextView getCodeButton;
    private ClearEditText mobileInput;
    private ClearEditText passwordInput;
    private ClearEditText mobileCodeMobileInput;
    private ClearEditText codeInput;
    private View slidingView;

    /**
     * 2 means the password is masked and 1 means it is shown as plain text. It starts at 2 to
     * match the masking set in initViews.
     */
    private int passwordVisibleState = 2;
    /**
     * 1 is password login and any other value is SMS-code login. It is also passed to login() and
     * saved under "remember_login_type" after a successful login.
     */
    private int loginType = 1;
    /**
     * Timer bound to getCodeButton under the key "sms_login". It is replaced with a fresh one each
     * time a code is sent.
     */
    private SmsCodeTimer smsCountdown;
    /**
     * Both AccountService fields are fetched separately from ServiceManager for the same class.
     * This one sends codes and binds push, and loginService performs the logins.
     */
    private AccountService smsRequestHelper;
    private AccountService loginService;
    private ArchiveModel homeStatusService;
    private CircleImageView userIcon;
    private TextView passwordTypeTab;
    private TextView mobileCodeTypeTab;
    private LinearLayout slideRoot;

    /**
     * Indicator targets in parent coordinates, measured once in the first layout pass. Until that
     * pass runs they are 0.
     */
    private int mobileIndicatorX;
    private int passwordIndicatorX;
    private int mobileIndicatorWidth;
    private int passwordIndicatorWidth;

    /**
     * Keyboard state and the last visible frame height let the header animate only when the state
     * changes, not on every layout pass.
     */
    private boolean keyboardShown = false;
    private int lastVisibleHeight;
    /**
     * Ensures the remembered login type is applied only on the first window focus.
     */
    private boolean firstFocus = true;

    /**
     * Resizes the indicator to width at once, then animates translationX from its current value to
     * position. The animation takes 250 ms, or zero duration when animate is false, so both cases
     * end in the same place through the same animator.
     */
    private void updateIndicatorPosition(int position, int width, boolean animate) {
        float cur = slidingView.getTranslationX();
        ObjectAnimator oa = ObjectAnimator.ofFloat(slidingView, "translationX", cur, position);
        ViewGroup.LayoutParams lp = slidingView.getLayoutParams();
        lp.width = width;
        slidingView.setLayoutParams(lp);
        if (animate) {
            oa.setDuration(250L);
            oa.start();
        } else {
            oa.setDuration(0);
            oa.start();
        }
    }

    /**
     * Binds views and click handlers, and masks the password field to match passwordVisibleState
     * 2. Must run before handleIntent, which writes into these fields and reads getCodeButton.
     */
    private void initViews() {
        findViewById(R.id.header_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(R.string.login_activity_title);

        rootLayout = findViewById(R.id.rl_root);
        slideRoot = (LinearLayout) findViewById(R.id.ll_slide_root);
        userIcon = (CircleImageView) findViewById(R.id.iv_user_icon);

        findViewById(R.id.ll_login_type_password).setOnClickListener(this);
        passwordTypeTab = (TextView) findViewById(R.id.tv_login_type_password);
        passwordTypeTab.setOnClickListener(this);
        findViewById(R.id.ll_login_type_mobile_code).setOnClickListener(this);
        mobileCodeTypeTab = (TextView) findViewById(R.id.tv_login_type_mobile_code);
        mobileCodeTypeTab.setOnClickListener(this);
        slidingView = findViewById(R.id.sliding_view);

        mobileInput = (ClearEditText) findViewById(R.id.et_login_mobile);
        passwordInput = (ClearEditText) findViewById(R.id.et_login_password);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisibilityIcon = (ImageView) findViewById(R.id.iv_login_password_visibility);
        passwordVisibilityIcon.setOnClickListener(this);

        mobileCodeMobileInput = (ClearEditText) findViewById(R.id.et_login_for_mobile);
        codeInput = (ClearEditText) findViewById(R.id.et_login_code);

        getCodeButton = (TextView) findViewById(R.id.tv_login_get_code);
        getCodeButton.setOnClickListener(this);

        loginButton = (TextView) findViewById(R.id.tv_login_btn);
        loginButton.setOnClickListener(this);

        findViewById(R.id.tv_login_register).setOnClickListener(this);
        findViewById(R.id.tv_login_forget_pass).setOnClickListener(this);

        // Registered only after the tabs, the indicator and the root are bound, because both
        // listeners read them.
        setupLayoutListeners();
    }

    /**
     * Sets loginType, colours the chosen tab, shows its input block, hides the other block and
     * moves the indicator to the measured position and width.
     */
    private void switchLoginType(final int type, final boolean animate) {
        loginType = type;
        if (loginType == 1) {
            passwordTypeTab.setTextColor(getResources().getColor(R.color.blue_general_lable));
            findViewById(R.id.ll_login_password_item).setVisibility(View.VISIBLE);

            mobileCodeTypeTab.setTextColor(getResources().getColor(R.color.black_general_label));
            findViewById(R.id.ll_login_mobile_code_item).setVisibility(View.GONE);
            NavigationUtils.moveCursorToEnd(mobileInput);

            updateIndicatorPosition(passwordIndicatorX, passwordIndicatorWidth, animate);
        } else {
            mobileCodeTypeTab.setTextColor(getResources().getColor(R.color.blue_general_lable));
            findViewById(R.id.ll_login_mobile_code_item).setVisibility(View.VISIBLE);

            passwordTypeTab.setTextColor(getResources().getColor(R.color.black_general_label));
            findViewById(R.id.ll_login_password_item).setVisibility(View.GONE);

            // Carries the mobile typed in password mode into the SMS form. An empty field leaves
            // the SMS form's mobile as it was.
            String temp = mobileInput.getText().toString();
            if (!StringUtils.isEmpty(temp)) {
                mobileCodeMobileInput.setText(temp);
            }

            NavigationUtils.moveCursorToEnd(mobileCodeMobileInput);

            updateIndicatorPosition(mobileIndicatorX, mobileIndicatorWidth, animate);
        }
    }

    /**
     * Called from onCreate and onNewIntent. With a null intent the earlier fromType and
     * jumpFromType are kept; extras missing from the intent give 3.
     */
    private void handleIntent(Intent intent) {
        String userIconUrl = SharedPrefs.getString("user_icon_url");
        if (!StringUtils.isEmpty(userIconUrl)) {
            ImageLoader.getInstance().display(this, userIconUrl, userIcon);
        }

        if (null != intent) {
            fromType = intent.getIntExtra("from", 3);
            jumpFromType = intent.getIntExtra("jumpFrom", 3);
        }

        // Looked up under the shared "sms_login" key, the same key that is cleared after a code is
        // sent or a login succeeds.
        smsCountdown = CountDownManager.getTimer(getCodeButton, "sms_login");

        String mobile = SharedPrefs.getStringOrDefault("login_mobile", "");
        // With no saved mobile, both mobile fields and the focus are left untouched.
        if (StringUtils.isEmpty(mobile)) {
            return;
        }

        mobileInput.setText(mobile);
        // With the mobile already filled in, focus goes straight to the password.
        passwordInput.requestFocus();

        mobileCodeMobileInput.setText(mobile);
    }

    private void setupLayoutListeners() {
        passwordTypeTab.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            public void onGlobalLayout() {
                                // The indicator is 10 dp wider than each tab, with half of that
                                // extra on each side.
                                int extra = DensityUtil.dp2px(LoginActivity.this, 10.0F);
                                int passwordTabWidth = passwordTypeTab.getWidth();
                                int mobileCodeTabWidth = mobileCodeTypeTab.getWidth();
                                passwordIndicatorWidth = passwordTabWidth + extra;

                                int[] passwordLoc = new int[2];
                                int[] mobileLoc = new int[2];
                                passwordTypeTab.getLocationInWindow(passwordLoc);
                                mobileCodeTypeTab.getLocationInWindow(mobileLoc);

                                ViewGroup.LayoutParams lp = slidingView.getLayoutParams();
                                lp.width = passwordIndicatorWidth;

                                mobileIndicatorWidth = mobileCodeTabWidth + extra;
                                // The password x is the tab's left edge in its parent, less half
                                // the extra. Example: left 40 px and extra 30 px give 25.
                                passwordIndicatorX = passwordTypeTab.getLeft() - extra / 2;
                                // Converts the mobile tab's window x into the same parent space by
                                // subtracting the password tab's window-to-parent offset. Example:
                                // password window x 56, left 40 (offset 16), mobile window x 316,
                                // extra 30 give 316 - 15 - 16 = 285.
                                mobileIndicatorX = mobileLoc[0] - extra / 2 - (passwordLoc[0] - passwordTypeTab.getLeft());

                                slidingView.setTranslationX(passwordIndicatorX);
                                slidingView.setLayoutParams(lp);

                                // Removed after the first call so the values are measured once.
                                // Otherwise every later layout would reset translationX to the
                                // password tab.
                                passwordTypeTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

        // Fires on every layout of the root, including when the window resizes for the keyboard.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onGlobalLayout() {
                        onKeyboardVisibilityChanged();
                    }
                }
        );
    }

    /**
     * Counts the keyboard as shown when the visible frame is shorter than the root view by more
     * than a quarter of the root's height. Example: a root of 1920 and a visible height of 1000
     * differ by 920, which is more than 480, so the header collapses. A visible height of 1850
     * differs by 70, so the header expands if it was collapsed.
     */
    private void onKeyboardVisibilityChanged() {
        int visibleHeight = getVisibleFrameHeight();
        // Skips passes where the height has not changed. This also stops the requestLayout below
        // from retriggering itself without end.
        if (visibleHeight == lastVisibleHeight) {
            return;
        }

        int rootViewHeight = rootLayout.getRootView().getHeight();
        int heightDiff = rootViewHeight - visibleHeight;

        if (heightDiff > rootViewHeight / 4) {
            if (!keyboardShown) {
                keyboardShown = true;
                collapseHeader();
            }
        } else {
            if (keyboardShown) {
                keyboardShown = false;
                expandHeader();
            }
        }

        rootLayout.requestLayout();
        lastVisibleHeight = visibleHeight;
    }

    /**
     * Height of the window area left visible, for example with the soft keyboard open.
     */
    private int getVisibleFrameHeight() {
        Rect rect = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    /**
     * Slides slideRoot up by the avatar height plus 20 dp over 250 ms and hides the avatar once it
     * has moved halfway. Example: a 200 px avatar plus a 60 px margin gives 260 px, and the avatar
     * hides from 130 px on.
     */
    private void collapseHeader() {
        final float slideDistance = DensityUtil.dp2px(this, 20.0F) + userIcon.getHeight();

        ObjectAnimator oa = ObjectAnimator.ofFloat(slideRoot, "translationY", 0, -slideDistance);
        oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Animated values run from 0 to -slideDistance, so negating one gives the distance
                // moved so far.
                float curValue = -(float) animation.getAnimatedValue();
                if (curValue >= slideDistance / 2) {
                    userIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
        oa.setDuration(250);
        oa.start();
    }

    /**
     * Reverse of collapseHeader: slides slideRoot back to 0 and shows the avatar again once less
     * than half the distance remains.
     */
    private void expandHeader() {
        final float slideDistance = DensityUtil.dp2px(this, 20.0F) + userIcon.getHeight();

        ObjectAnimator oa = ObjectAnimator.ofFloat(slideRoot, "translationY", -slideDistance, 0);
        oa.setDuration(250);
        oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curValue = -(float) animation.getAnimatedValue();
                if (curValue <= slideDistance / 2) {
                    userIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        oa.start();
    }

    @Override
    protected void initServices() {
        smsRequestHelper = ServiceManager.getService(AccountService.class);
        loginService = ServiceManager.getService(AccountService.class);
        homeStatusService = ServiceManager.getService(ArchiveModel.class);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. The layout must be set before initViews binds its views, and
        // initViews must run before handleIntent fills them.
        trackEvent("P00005");
        setContentView(R.layout.activity_login);
        initViews();
        handleIntent(getIntent());
    }

    /**
     * Each branch that ends a request dismisses the loading dialog itself. A successful login
     * reply leaves the dialog open until the HomeStatusInfo branch closes it.
     */
    @Override
    protected void handleMessage(final Message msg) {
        super.handleMessage(msg);

        if (msg.what == 268435462) {
            dismissLoadingDialog();

            DynaCommonResult body = (DynaCommonResult) msg.obj;

            // A retcode other than 200 shows the server's message. A retcode of 200 restarts the
            // countdown on a fresh timer and shows a sent tip for the entered mobile.
            if (200 != body.retcode) {
                showToast(body.msg);
            } else {
                // Clearing first makes getTimer hand back a new timer rather than the previous
                // one.
                CountDownManager.clear("sms_login");
                smsCountdown = CountDownManager.getTimer(getCodeButton, "sms_login");
                smsCountdown.start();
                showToast(NavigationUtils.getSmsSentTip(this, mobileCodeMobileInput.getText().toString().trim()));
            }

        } else if (msg.what == 268435463) {
            dismissLoadingDialog();
            showToast(R.string.base_server_error_tip);
        } else if (msg.what == 536870913) {
            // On a failed login reply the dialog is closed and the message is shown and logged as
            // R00030.
            DynaCommonResult body = (DynaCommonResult) msg.obj;
            if (200 != body.retcode) {
                dismissLoadingDialog();
                String toastMsg = body.msg;
                showToast(toastMsg);
                logError("R00030", toastMsg);
            } else {
                // On success the timer is dropped, a success flag is saved and cached user state
                // is cleared. AppState tab flags are then set from fromType and jumpFromType
                // before the user info is parsed.
                CountDownManager.clear("sms_login");
                SharedPrefs.put("key_register_success", true);
                UserContext.clearCachedState();

                if (fromType == 1) {
                    AppState.jumpToHomeTab = true;
                }

                if (jumpFromType == 7) {
                    AppState.jumpToLimitTab = true;
                } else if (jumpFromType == 6) {
                    AppState.jumpToOpenBoxTab = true;
                }
                handleLoginResult(body);
                // Login completes only when the HomeStatusInfo branch runs, so the loading dialog
                // stays open meanwhile.
                homeStatusService.requestHomeStatus(0);
            }
        } else if (msg.what == 536870914) {
            dismissLoadingDialog();
            showToast(R.string.base_server_error_tip);
            logError("R00030", getString(R.string.base_server_error_tip));
        } else if (msg.what == 1610612767) {
            // A null status counts as a failed login: the user is logged out, an error tip is
            // shown and the failure is logged.
            if (msg.obj == null) {
                dismissLoadingDialog();
                UserContext.logout();
                showToast(R.string.base_server_error_tip);
                // 退出登录
                UserContext.logout();
                logError("R00030", "首页状态数据为空");
            } else {
                // A status is kept in AppState, the login type is remembered, and the screen then
                // navigates on and marks the login as done.
                HomeStatusInfo statusInfo = (HomeStatusInfo) msg.obj;
                if (statusInfo != null) {
                    AppState.pendingHomeStatus = statusInfo;
                }
                trackEvent("R00029");
                // Read back in onWindowFocusChanged so the next visit reopens the same tab.
                SharedPrefs.put("remember_login_type", loginType);

                dismissLoadingDialog();
                showToast(R.string.login_activity_login_success);
                navigateAfterLogin();
                AppState.loginDone = true;
            }
        } else if (msg.what == 1610612777) {
            dismissLoadingDialog();
            showToast(R.string.base_server_error_tip);
            UserContext.logout();
            logError("R00030", getString(R.string.base_server_error_tip));
        } else if (msg.what == 268435479) {
            smsRequestHelper.bindPush();
        } else if (msg.what == 268435477) {
            Logger.debug(logTag, "--> 个推更新成功");
        } else if (msg.what == 268435478) {
            Logger.debug(logTag, "--> 个推更新失败");
        }
    }

    @Override
    public void onClick(View v) {
        // Both the tab container and its label switch mode, so a tap anywhere on a tab works.
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.ll_login_type_password:
            case R.id.tv_login_type_password:
                switchLoginType(1, true);
                break;
            case R.id.ll_login_type_mobile_code:
            case R.id.tv_login_type_mobile_code:
                switchLoginType(2, true);
                break;
            case R.id.iv_login_password_visibility:
                // Toggles between state 2 (masked) and state 1 (plain text). The cursor is kept at
                // the end and the icon's selected state mirrors the visibility.
                if (passwordVisibleState == 2) {
                    passwordVisibleState = 1;
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    NavigationUtils.moveCursorToEnd(passwordInput);
                    passwordVisibilityIcon.setSelected(true);
                } else {
                    passwordVisibleState = 2;
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    NavigationUtils.moveCursorToEnd(passwordInput);
                    passwordVisibilityIcon.setSelected(false);
                }
                break;
            case R.id.tv_login_get_code:
                // 查看有没有 读取短信权限 (READ_SMS)
                int readSmsPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_SMS);
                // 如果没有授予该权限,就去提示用户请求
                if (readSmsPermission != PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 is matched in onRequestPermissionsResult, which requests the
                    // code once the user answers.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS},
                            3);
                } else {
                    // 如果已经授予权限,走相应逻辑
                    requestSmsCode();
                    PermissionHelper.handlePermissionGranted(this, 1);
                }
                break;
            case R.id.tv_login_btn:
                StatisticsUtils.addRecord("E00116", null);
                KeyboardUtils.hideKeyboard(this);
                // loginType decides which form is validated and sent.
                if (loginType == 1) {
                    loginWithPassword();
                } else {
                    loginWithSmsCode();
                }
                break;
            case R.id.tv_login_register:
                StatisticsUtils.addRecord("E00114", null);
                NavigationUtils.startActivity(this, RegisterActivity.class, null, false);
                break;
            case R.id.tv_login_forget_pass:
                StatisticsUtils.addRecord("E00115", null);
                Bundle bundle = new Bundle();
                bundle.putString("from", LoginActivity.class.getName());
                // Passes this class name under "from" to SecurityActivity and then closes the
                // login screen.
                ActivityNavigator.start(this, SecurityActivity.class,
                        4, bundle);
                finish();
                break;
        }
    }

    /**
     * Checks that the mobile is non-empty and passes isMobile, and that the trimmed password is 6
     * to 12 long by isLengthBetween. The first failure shows a tip and focuses that field. When
     * all checks pass, it shows the loading dialog and sends the mobile, password, loginType and
     * the FMAgent.onEvent value as the device id.
     */
    private void loginWithPassword() {
        String mobile = mobileInput.getText().toString().trim();
        if (StringUtils.isEmpty(mobile)) {
            showErrorAndFocus(mobileInput, getString(R.string.register_activity_mobile_error));
            return;
        }

        if (!StringUtils.isMobile(mobile)) {
            showErrorAndFocus(mobileInput, getString(R.string.register_activity_mobile_error));
            return;
        }

        String password = passwordInput.getText().toString().trim();
        if (StringUtils.isEmpty(password)) {
            showErrorAndFocus(passwordInput, getString(R.string.register_activity_password_hint));
            return;
        }

        if (!StringUtils.isLengthBetween(password, 6, 12)) {
            showErrorAndFocus(passwordInput, getString(R.string.register_activity_password_hint));
            return;
        }

        setDismissLoadingOnMessage(false);
        showLoadingDialog(R.string.login_activity_dialot_text);
        String deviceId = FMAgent.onEvent(this);
        loginService.login(mobile, password, loginType, deviceId);
    }

    /**
     * Same flow as password login, using the SMS form. The code only has to be at least 6
     * characters, and it goes to login in the password's place, with loginType telling the two
     * apart.
     */
    private void loginWithSmsCode() {
        String mobile = mobileCodeMobileInput.getText().toString().trim();
        if (StringUtils.isEmpty(mobile)) {
            showErrorAndFocus(mobileCodeMobileInput, getString(R.string.register_activity_mobile_error));
            return;
        }

        if (!StringUtils.isMobile(mobile)) {
            showErrorAndFocus(mobileCodeMobileInput, getString(R.string.register_activity_mobile_error));
            return;
        }

        String code = codeInput.getText().toString().trim();
        if (StringUtils.isEmpty(code)) {
            showErrorAndFocus(codeInput, getString(R.string.modify_activity_code_hint));
            return;
        }

        if (code.length() < 6) {
            showErrorAndFocus(codeInput, getString(R.string.login_code_limit_six_number_tip));
            return;
        }

        setDismissLoadingOnMessage(false);
        showLoadingDialog(R.string.login_activity_dialot_text);
        String deviceId = FMAgent.onEvent(this);
        loginService.login(mobile, code, loginType, deviceId);
    }

    private void showErrorAndFocus(EditText editText, String msg) {
        showToast(msg);
        editText.requestFocus();
    }

    private void handleLoginResult(DynaCommonResult result) {
        ParseUtils.parseUserInfo(result);
    }

    /**
     * Validates the SMS form's mobile the same way the login methods do, then asks the account
     * service to send a code with type 2.
     */
    private void requestSmsCode() {
        String mobile = mobileCodeMobileInput.getText().toString().trim();
        if (StringUtils.isEmpty(mobile)) {
            showErrorAndFocus(mobileCodeMobileInput, getString(R.string.register_activity_mobile_error));
            return;
        }

        if (!StringUtils.isMobile(mobile)) {
            showErrorAndFocus(mobileCodeMobileInput, getString(R.string.register_activity_mobile_error));
            return;
        }

        showLoadingDialog(R.string.base_dialog_text_request);
        setDismissLoadingOnMessage(false);
        smsRequestHelper.sendSmsCode(mobile, 2);
    }

    /**
     * fromType 4 returns to the caller by finishing; any other fromType opens MainActivity.
     */
    private void navigateAfterLogin() {
        if (fromType == 4) {
            finish();
        } else {
            NavigationUtils.startActivity(this, MainActivity.class, null, true);
        }
    }

    /**
     * Reapplies the new extras and prefills. The login type is not restored again because
     * firstFocus is already false.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * On first focus the saved login type is applied without animation. When nothing was saved,
     * the current loginType (1 by default) is used.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                if (firstFocus) {
                    firstFocus = false;
                    switchLoginType(SharedPrefs.getInt("remember_login_type", loginType), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty result means the request was interrupted and is ignored. For request code 3 the SMS
     * code is requested whether READ_SMS is granted or denied. A permanent denial
     * goes through the permission dialog first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }

        if (requestCode == 3) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (PermissionHelper.isPermanentlyDenied(this, permissions[0])) {
                    NavigationUtils.showPermissionDialog(this, new PermissionCallback() {
                        @Override
                        public void onRetry() {
                            requestSmsCode();
                        }
                    });
                } else {
                    requestSmsCode();
                }
            } else {
                requestSmsCode();
                PermissionHelper.handlePermissionGranted(LoginActivity.this, 1);
            }
        }
    }

    /**
     * fromType 5 or 2 opens MainActivity instead of just closing this screen.
     */
    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this);
        if (fromType == 5 || fromType == 2) {
            NavigationUtils.startActivity(this, MainActivity.class, null, true);
        } else {
            finish();
        }
    }
}
