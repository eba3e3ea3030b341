/*
 * Lets a user set a new login password from a phone number, an SMS code and, when asked for, an ID
 * card number, both signed in and signed out. initViews and initData bind the form and choose the
 * title, the ID card row and an SMS countdown keyed by login state. onClick sends taps to the code
 * button, the visibility toggle or submit. sendCode and submit check the input and call
 * AccountService, and each reply comes back through handleMessage, which starts the countdown,
 * records a blocking error or moves on to LoginActivity. When signed in, the field shows a masked
 * number, so requests read mobile instead.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.helper.PermissionCallback;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.CountDownManager;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.SmsCodeTimer;
import com.evsania.hcreditshort.view.ClearEditText;

/**
 * 找回密码页面
 */
public class ForgetPasswordFragment extends BasicFragment implements View.OnClickListener {

    /**
     * Host activity, captured once in onCreateView and used for intents, permission requests and
     * navigation.
     */
    private Activity activity;
    private View rootView;

    /**
     * initServices fills both fields from the same ServiceManager lookup of AccountService;
     * accountService sends codes and passwordService submits the new password.
     */
    private AccountService accountService;
    private AccountService passwordService;

    private ClearEditText mobileInput;
    private ClearEditText idcardInput;
    private ClearEditText codeInput;
    private ClearEditText passwordInput;

    private TextView getCodeView;
    /**
     * Countdown shown on the get-code button; handleMessage replaces it after each successful
     * reply so that it runs under the current key.
     */
    private SmsCodeTimer smsTimer;
    // 2: 密码隐藏, 1: 密码可见
    private int passwordVisibility = 2;
    private ImageView passwordToggle;

    /**
     * The "from" intent extra; onBackPressed compares it with LoginActivity's class name.
     */
    private String fromPage;

    /**
     * Set by handleNeedIdcard from each successful code send, so the ID card is required only for
     * the number the last code was sent to. It is also passed to recoverPassword.
     */
    private int needIdcard = 0;

    /**
     * Unmasked number of the signed-in user, set in initData; when signed out it stays null and
     * the typed field is read instead.
     */
    private String mobile;
    /**
     * hasLastError, lastError and lastMobile together hold the last reply with retcode 1100001 and
     * the number it was for. Until a later successful reply clears hasLastError, submit refuses
     * that number with the stored message.
     */
    private boolean hasLastError = false;
    private String lastError = "";
    private String lastMobile;

    /**
     * Title: signed-in users with passwordflag 0 get the set-password title, other signed-in users
     * the login-password title, and signed-out users the forgot-password title.
     */
    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        TextView header_title = (TextView) rootView.findViewById(R.id.header_title);
        if (UserContext.isLoggedIn()) {
            if (UserContext.getCurrentUser().getPasswordflag() == 0) {
                header_title.setText(R.string.safe_fragment_set_login_pass);
            } else {
                header_title.setText(R.string.forget_pass_fragment_login_title);
            }
        } else {
            header_title.setText(R.string.reset_pwd_forget_pass);
        }
        mobileInput = (ClearEditText) rootView.findViewById(R.id.et_reset_fragment_mobile);
        codeInput = (ClearEditText) rootView.findViewById(R.id.et_reset_fragment_code);
        passwordInput = (ClearEditText) rootView.findViewById(R.id.et_reset_fragment_password);
        // The password starts hidden, matching passwordVisibility = 2.
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        passwordToggle = (ImageView) rootView.findViewById(R.id.iv_reset_fragment_password_visibility);
        passwordToggle.setOnClickListener(this);

        rootView.findViewById(R.id.tv_reset_fragment_btn).setOnClickListener(this);
        getCodeView = (TextView) rootView.findViewById(R.id.tv_reset_fragment_get_code);
        getCodeView.setOnClickListener(this);

        idcardInput = (ClearEditText) rootView.findViewById(R.id.et_reset_fragment_idcard_number);

        // The ID card row is first shown or hidden from login state and the stored home_status
        // value.
        if (!UserContext.isLoggedIn()) {
            rootView.findViewById(R.id.ll_reset_fragment_idcard).setVisibility(View.GONE);
        } else {
            int status = SharedPrefs.getInt("home_status");
            switch (status) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 41:
                    rootView.findViewById(R.id.ll_reset_fragment_idcard).setVisibility(View.GONE);
                    break;
                default:
                    rootView.findViewById(R.id.ll_reset_fragment_idcard).setVisibility(View.VISIBLE);
                    break;
            }
        }

        // This check runs last, so AppConstants.loggedIn, which handleNeedIdcard writes, decides
        // the row's visibility each time the view is built.
        if (AppConstants.loggedIn) {
            rootView.findViewById(R.id.ll_reset_fragment_idcard).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.ll_reset_fragment_idcard).setVisibility(View.GONE);
        }

    }

    /**
     * Shows the message and moves focus to the field at fault, so the user lands on what to
     * correct.
     */
    private void showErrorAndFocus(EditText editText, String msg) {
        this.showToast(msg);
        editText.requestFocus();
    }

    /**
     * Reads needIdcard from the reply data, defaulting to 0. Only the value 1 shows the row. The
     * same choice goes into the static AppConstants.loggedIn, which initViews reads the next time
     * the view is built.
     */
    private void handleNeedIdcard(DynaCommonResult result) {
        int needIdcardFromSms = result.data.getInt("needIdcard", 0);
        if (needIdcardFromSms == 1) {
            needIdcard = needIdcardFromSms;
            AppConstants.loggedIn = true;
            rootView.findViewById(R.id.ll_reset_fragment_idcard).setVisibility(View.VISIBLE);
        } else {
            needIdcard = 0;
            AppConstants.loggedIn = false;
            rootView.findViewById(R.id.ll_reset_fragment_idcard).setVisibility(View.GONE);
        }
    }

    /**
     * The countdown key depends on login state. handleMessage clears these same two keys, so each
     * flow keeps its own countdown.
     */
    private void initData() {
        fromPage = activity.getIntent().getStringExtra("from");
        if (UserContext.isLoggedIn()) {
            smsTimer = CountDownManager.getTimer(getCodeView, "sms_modify_password");
        } else {
            smsTimer = CountDownManager.getTimer(getCodeView, "sms_find_password");
        }

        if (UserContext.isLoggedIn()) {
            // The field shows a masked, locked number, while the real number is kept in mobile for
            // sendCode and submit.
            mobileInput.setText(NavigationUtils.maskText(UserContext.getCurrentUser().getMobile(), 2));
            mobileInput.setClearIconVisible(false);
            mobileInput.setEnabled(false);
            mobile = UserContext.getCurrentUser().getMobile();
            codeInput.requestFocus();
        }
    }

    /**
     * Checks run in order and stop at the first failure: the phone number, a number blocked by an
     * earlier error, an empty code, a code shorter than six characters, the password rule, then
     * the ID card. For example, a code of "12345" has length 5 and is rejected before the password
     * is looked at.
     */
    private void submit() {
        String msisdn = "";
        String idcard = "";
        if (UserContext.isLoggedIn()) {
            msisdn = mobile;
        } else {
            msisdn = mobileInput.getText().toString().trim();
        }
        if (!StringUtils.isMobile(msisdn)) {
            showErrorAndFocus(mobileInput, getString(R.string.register_activity_mobile_error));
        } else if (msisdn.equals(lastMobile) && hasLastError) {
            showToast(lastError);
        } else if (StringUtils.isEmpty(codeInput.getText().toString().trim())) {
            showErrorAndFocus(codeInput, getString(R.string.modify_activity_code_hint));
        } else if (codeInput.getText().toString().trim().length() < 6) {
            showErrorAndFocus(codeInput, getString(R.string.login_code_limit_six_number_tip));
        } else if (!StringUtils.isValidPassword(passwordInput.getText().toString().trim())) {
            showErrorAndFocus(passwordInput, getString(R.string.register_activity_password_hint));
        } else {
            // The ID card is required when the last reply asked for it or when its row is on
            // screen; otherwise idcard stays empty and is sent empty.
            if (needIdcard == 1 || rootView.findViewById(R.id.ll_reset_fragment_idcard).getVisibility() == View.VISIBLE) {
                idcard = idcardInput.getText().toString().trim();
                if (StringUtils.isEmpty(idcard)) {
                    showErrorAndFocus(idcardInput, getString(R.string.reset_pwd_idcard_number_hint));
                    return;
                }
            }
            showLoadingDialog(R.string.base_dialog_text_submit);
            // Signed-in users go through resetPassword, which takes no needIdcard flag; signed-out
            // users go through recoverPassword, which also gets needIdcard.
            if (UserContext.isLoggedIn()) {
                passwordService.resetPassword(msisdn,
                        passwordInput.getText().toString().trim(),
                        codeInput.getText().toString().trim(), idcard);
            } else {
                passwordService.recoverPassword(msisdn,
                        passwordInput.getText().toString().trim(),
                        codeInput.getText().toString().trim(),
                        needIdcard,
                        idcard);
            }
        }

    }

    /**
     * Checks the number the same way submit does, then asks for a code with a different type
     * argument for signed-in and signed-out users; the reply arrives in handleMessage.
     */
    private void sendCode() {
        String msisdn = "";
        if (UserContext.isLoggedIn()) {
            msisdn = mobile;
        } else {
            msisdn = mobileInput.getText().toString().trim();
        }
        if (!StringUtils.isMobile(msisdn)) {
            showErrorAndFocus(mobileInput, getString(R.string.register_activity_mobile_error));
        } else {
            showLoadingDialog(R.string.base_dialog_text_request);
            if (UserContext.isLoggedIn()) {
                accountService.sendSmsCode(msisdn, 4);
            } else {
                accountService.sendSmsCode(msisdn, 3);
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Both sendCode and submit show a loading dialog, so it is dismissed for every reply
        // before any branch runs.
        this.dismissLoadingDialog();
        // On a non-200 retcode this branch shows the server message. On 200 it restarts the
        // countdown, applies needIdcard and shows the sent tip.
        if (msg.what == 268435462) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (200 != result.retcode) {
                String error = result.msg;
                this.showToast(error);
                // Only retcode 1100001 is remembered. Its number is chosen the same way submit
                // chooses msisdn, so the later equals check matches.
                if (result.retcode == 1100001) {
                    lastError = error;
                    hasLastError = true;
                    lastMobile = UserContext.isLoggedIn() ? mobile : mobileInput.getText().toString().trim();
                }
            } else {
                // A successful reply lifts any block left by an earlier 1100001 error.
                hasLastError = false;
                if (UserContext.isLoggedIn()) {
                    CountDownManager.clear("sms_modify_password");
                } else {
                    CountDownManager.clear("sms_find_password");
                }
                smsTimer = CountDownManager.getTimer(getCodeView, UserContext.isLoggedIn() ? "sms_modify_password" : "sms_find_password");
                smsTimer.start();
                handleNeedIdcard(result);
                String msisdn = "";
                if (UserContext.isLoggedIn()) {
                    msisdn = mobile;
                } else {
                    msisdn = mobileInput.getText().toString().trim();
                }
                this.showToast(NavigationUtils.getSmsSentTip(activity, msisdn));
            }
        } else if (msg.what == 268435463) {
            this.showToast(R.string.base_server_error_tip);
        } else if (msg.what == 536870915) {
            // On success this branch logs the user out, clears the sms_modify_password countdown,
            // stores mobile as the login number and opens LoginActivity after navigateHome. On
            // failure it shows and logs the server message.
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (200 != result.retcode) {
                String error = result.msg;
                this.showToast(error);
                logEvent("R00032", error);
            } else {
                this.showToast(R.string.reset_pwd_success);
                logEvent("R00031", "重置密码修改成功");
                UserContext.logout();
                CountDownManager.clear("sms_modify_password");
                // mobile was filled in initData, so the number is still there after
                // UserContext.logout above.
                SharedPrefs.put("login_mobile", mobile);
                Bundle bundle = new Bundle();
                bundle.putInt("from", 2);
                SharedPrefs.put("remember_login_type", 1);
                NavigationUtils.navigateHome(activity, 2);
                NavigationUtils.startActivity(activity, LoginActivity.class, bundle, true);
            }
        } else if (msg.what == 536870916) {
            this.showToast(R.string.base_server_error_tip);
            logEvent("R00032", "重置密码修改错误");
        } else if (msg.what == 536870917) {
            // Here retcode 1100001 shows a local string resource instead of the server message;
            // any other failure shows result.msg. On success the login number is taken from the
            // input field.
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (200 != result.retcode) {
                if (result.retcode == 1100001) {
                    this.showToast(R.string.code_1100001);
                    logEvent("R00032", getString(R.string.code_1100001));
                } else {
                    String error = result.msg;
                    this.showToast(error);
                    logEvent("R00032", error);
                }
            } else {
                this.showToast(R.string.reset_pwd_find_success);
                logEvent("R00031", "找回密码修改成功");
                SharedPrefs.put("remember_login_type", 1);
                CountDownManager.clear("sms_find_password");
                SharedPrefs.put("login_mobile", mobileInput.getText().toString().trim());
                NavigationUtils.startActivity(activity, LoginActivity.class, null, true);
            }
        } else if (msg.what == 536870918) {
            this.showToast(R.string.base_server_error_tip);
            logEvent("R00032", "找回密码修改错误");
        }
    }

    /**
     * Goes back to LoginActivity when the page was opened from it; otherwise closes the host
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (LoginActivity.class.getName().equals(fromPage)) {
            NavigationUtils.startActivity(activity, LoginActivity.class, null, true);
        } else {
            activity.finish();
        }
    }

    @Override
    protected void initServices() {
        accountService = ServiceManager.getService(AccountService.class);
        passwordService = ServiceManager.getService(AccountService.class);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.header_back:
                onBackPressed();
                break;
            // Without READ_SMS the code is sent only after the permission reply, which
            // onRequestPermissionsResult matches by request code 3.
            case R.id.tv_reset_fragment_get_code:
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new
                            String[]{Manifest.permission.READ_SMS}, 3);
                } else {
                    sendCode();
                    PermissionHelper.handlePermissionGranted(activity, 1);
                }
                break;
            case R.id.iv_reset_fragment_password_visibility:
                // Flips between the two values of passwordVisibility. setSelected keeps the icon
                // in step, and the cursor goes back to the end after each switch.
                if (passwordVisibility == 2) {
                    passwordVisibility = 1;
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    NavigationUtils.moveCursorToEnd(passwordInput);
                    passwordToggle.setSelected(true);
                } else {
                    passwordVisibility = 2;
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    NavigationUtils.moveCursorToEnd(passwordInput);
                    passwordToggle.setSelected(false);
                }
                break;
            case R.id.tv_reset_fragment_btn:
                submit();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused. When the fragment's view is created again, the
        // cached view is first detached from its old parent, because a view that has a parent
        // cannot be added to another.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_forget_password, null);
            logEvent("P00006");
            // Order matters: initData uses the views bound in initViews.
            initViews();
            initData();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result is ignored. For request code 3 the code is sent whether or not READ_SMS
        // was granted. After a denial that can no longer be asked again, a dialog comes up first, and
        // its retry sends the code.
        if (!(grantResults.length == 0)) {
            if (requestCode == 3) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (PermissionHelper.isPermanentlyDenied(activity, permissions[0])) {
                        NavigationUtils.showPermissionDialog(activity, new PermissionCallback() {
                            @Override
                            public void onRetry() {
                                sendCode();
                            }
                        });
                    } else {
                        sendCode();
                    }
                } else {
                    sendCode();
                    PermissionHelper.handlePermissionGranted(activity, 1);
                }
            }

        }

    }
}
