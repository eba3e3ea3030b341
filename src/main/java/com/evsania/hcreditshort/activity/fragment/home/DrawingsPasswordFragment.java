/*
 * Collects a new six-character withdrawal password, its confirmation and an ID-card number, and
 * checks them in that order. If all pass, it submits them through AccountService.setCashPassword
 * with an empty bank card id. The service is looked up in initServices, and the reply arrives
 * later in handleMessage; on success it shows a toast, writes cashpass_flag = 1 to SharedPrefs and
 * finishes the host activity. Three eye icons toggle masking on the password, confirmation and
 * login-password fields, and each field's tag records whether it is currently masked. Losing focus
 * on a password field records a statistics event.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.BasicFragment;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ClearEditText;

/**
 * description: 提现-->设置密码页面
 */
public class DrawingsPasswordFragment extends BasicFragment implements View.OnClickListener {

    private Activity activity;
    private View rootView;
    private AccountService passwordService;
    private ClearEditText passwordEdit;
    private ClearEditText affirmPasswordEdit;
    private ClearEditText loginPasswordEdit;
    private ClearEditText idCardEdit;
    private ImageView passwordVisibilityView;
    private ImageView affirmVisibilityView;
    private ImageView loginVisibilityView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated view keeps the same widgets and any typed
        // text. The else branch first detaches it from its previous parent, because a view can
        // have only one parent.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_drawings_password, null);
            logEvent("P00019");
            initViews();
        } else {
            ViewGroup mParent = (ViewGroup) rootView.getParent();
            if (mParent != null) {
                mParent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.drawings_dialog_set);
        passwordEdit = (ClearEditText) rootView.findViewById(R.id.et_drawings_password_fragment_password);
        affirmPasswordEdit = (ClearEditText) rootView.findViewById(R.id.et_drawings_password_fragment_affirm_password);
        passwordEdit.setClearEditTextFocusListener(new EditFocusListener());
        affirmPasswordEdit.setClearEditTextFocusListener(new EditFocusListener());
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The tag holds the masking state that onClick reads back, where true means masked. It
        // must be set here, because onClick unboxes it and a missing tag would throw.
        passwordEdit.setTag(true);
        affirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        affirmPasswordEdit.setTag(true);
        passwordVisibilityView = (ImageView) rootView.findViewById(R.id.et_drawings_password_fragment_password_visibility);
        passwordVisibilityView.setOnClickListener(this);
        affirmVisibilityView = (ImageView) rootView.findViewById(R.id.iv_drawings_password_fragment_affirm_password_visibility);
        affirmVisibilityView.setOnClickListener(this);
        loginPasswordEdit = (ClearEditText) rootView.findViewById(R.id.et_drawings_password_fragment_login_password);
        loginPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        loginPasswordEdit.setTag(true);
        loginVisibilityView = (ImageView) rootView.findViewById(R.id.iv_drawings_password_fragment_login_password_visibility);
        loginVisibilityView.setOnClickListener(this);
        idCardEdit = (ClearEditText) rootView.findViewById(R.id.et_drawings_password_fragment_idcard_number);
        rootView.findViewById(R.id.tv_drawings_password_fragment_save).setOnClickListener(this);
    }

    /**
     * 提交并检查密码信息
     */
    @SuppressWarnings("ConstantConditions")
    private void submitPassword() {
        // Checks run in the order password, confirmation, ID card; the first failure shows its
        // toast, focuses its field and stops. Input is trimmed first, so " 123456 " counts as six
        // characters. Example: "12345" fails the length test; "123456" confirmed as "123465" fails
        // the match test; a matching "123456" with an empty ID card fails last.
        String password = passwordEdit.getText().toString().trim();
        // The length must be exactly 6, so both 5 and 7 characters fail. Only the length is
        // checked, not whether the characters are digits.
        if (!StringUtils.isEmpty(password) && password.length() == 6) {
            String affirmPassword = affirmPasswordEdit.getText().toString().trim();
            if (StringUtils.isEmpty(affirmPassword)) {
                showError(affirmPasswordEdit, getString(R.string.drawings_password_fragment_password_affirm_hint));
            } else if (!affirmPassword.equals(password)) {
                showError(affirmPasswordEdit, getString(R.string.drawings_password_fragment_password_affirm_error));
            } else {
                String idCard = idCardEdit.getText().toString().trim();
                if (StringUtils.isEmpty(idCard)) {
                    showError(idCardEdit, getString(R.string.drawings_password_fragment_id_card_error));
                } else {
                    // The request is asynchronous: its result arrives later in handleMessage, not
                    // as a return value.
                    showLoadingDialog(R.string.base_dialog_text_submit);
                    // 设置交易密码
                    String bankCardId = "";
                    passwordService.setCashPassword(password, bankCardId, idCard);
                }
            }
        } else {
            showError(passwordEdit, getString(R.string.drawings_password_fragment_password_error));
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Message 536870925 carries a DynaCommonResult in obj, and its retcode decides the
        // outcome: 200 is success, and any other value shows the server's msg and logs it with
        // R00014.
        if (msg.what == 536870925) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode != 200) {
                showToast(result.msg);
                logEvent("R00014", result.msg);
            } else {
                logEvent("R00013");
                showToast(R.string.drawings_password_fragment_set_success);
                // 设置交易密码成功后，写本地
                SharedPrefs.put("cashpass_flag", 1);
                activity.finish();
            }
        } else if (msg.what == 536870926) {
            showToast(R.string.base_server_error_tip);
            logEvent("R00014");
        }
    }

    /**
     * 显示错误信息
     *
     * @param editText View对象
     * @param errorTip 错误信息/文字
     */
    void showError(EditText editText, String errorTip) {
        showToast(errorTip);
        editText.requestFocus();
    }

    /**
     * The header back arrow calls this too. It finishes the whole host activity rather than
     * returning to an earlier fragment.
     */
    @Override
    public void onBackPressed() {
        activity.finish();
    }

    @Override
    protected void initServices() {
        passwordService = ServiceManager.getService(AccountService.class);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.header_back) {
            onBackPressed();
        } else if (id == R.id.et_drawings_password_fragment_password_visibility) {
            // Each eye icon flips its field. A masked field (tag true) becomes plain text and its
            // icon is selected; a plain field becomes masked again. The cursor is then placed at
            // the end of the text.
            boolean tag = (boolean) passwordEdit.getTag();
            if (tag) {
                passwordEdit.setTag(false);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordVisibilityView.setSelected(true);
            } else {
                passwordEdit.setTag(true);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordVisibilityView.setSelected(false);
            }
            NavigationUtils.moveCursorToEnd(passwordEdit);
        } else if (id == R.id.iv_drawings_password_fragment_affirm_password_visibility) {
            boolean tag = (boolean) affirmPasswordEdit.getTag();
            if (tag) {
                affirmPasswordEdit.setTag(false);
                affirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                affirmVisibilityView.setSelected(true);
            } else {
                affirmPasswordEdit.setTag(true);
                affirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                affirmVisibilityView.setSelected(false);
            }
            NavigationUtils.moveCursorToEnd(affirmPasswordEdit);
        } else if (id == R.id.iv_drawings_password_fragment_login_password_visibility) {
            boolean tag = (boolean) loginPasswordEdit.getTag();
            if (tag) {
                loginPasswordEdit.setTag(false);
                loginPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                loginVisibilityView.setSelected(true);
            } else {
                loginPasswordEdit.setTag(true);
                loginPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                loginVisibilityView.setSelected(false);
            }
            NavigationUtils.moveCursorToEnd(loginPasswordEdit);
        } else if (id == R.id.tv_drawings_password_fragment_save) {
            // The click is recorded with E00087 before validation, so it is counted even when the
            // input fails.
            StatisticsUtils.addRecord("E00087", null);
            // 保存
            submitPassword();
        }
    }

    /**
     * 输入框焦点变化统计监听
     */
    private class EditFocusListener implements ClearEditText.FocusListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // An event fires each time a field loses focus, not on each keystroke.
            if (!hasFocus) {
                // 失去焦点
                if (view.getId() == R.id.et_drawings_password_fragment_password) {
                    StatisticsUtils.addRecord("E00084", null);
                } else if (view.getId() == R.id.et_drawings_password_fragment_affirm_password) {
                    StatisticsUtils.addRecord("E00085", null);
                } else {
                    // This branch records the trimmed ID-card text as the event value; the two
                    // password branches record no value.
                    StatisticsUtils.addRecord("E00086", idCardEdit.getText().toString().trim());
                }
            }
        }
    }

}
