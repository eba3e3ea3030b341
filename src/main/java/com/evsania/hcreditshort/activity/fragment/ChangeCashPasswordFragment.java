/*
 * Sets a new cash password with two requests to AccountService: one sends an SMS code to the
 * current user's mobile, the other submits the password with that code. All clicks go through one
 * onClick, which checks the code length, a six-digit password and the matching confirmation before
 * submitting. Replies come back through handleMessage and are told apart by message code. A
 * successful SMS reply starts a countdown on the get-code button; a successful change stores
 * cashpass_flag and closes the activity.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.CountDownManager;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * SecurityActivity type 20: a new cash (withdrawal) password by the SMS code (type 4) of the
 * user's own mobile.
 */
public class ChangeCashPasswordFragment extends BasicFragment implements View.OnClickListener {
    /**
     * Key under which CountDownManager keeps the get-code timer. The same key is used to attach,
     * start and clear it.
     */
    private static final String TIMER = "sms_modify_cash_password";
    private TextView getCodeView;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText affirmInput;
    private AccountService accountService;

    @Override
    protected void initServices() {
        accountService = ServiceManager.getService(AccountService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_cash_password, container, false);
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.safe_fragment_change_use_pass);
        ((TextView) rootView.findViewById(R.id.tv_change_cash_pass_mobile))
                .setText(NavigationUtils.maskText(UserContext.getCurrentUser().getMobile(), 2));
        codeInput = (EditText) rootView.findViewById(R.id.et_change_cash_pass_code);
        passwordInput = (EditText) rootView.findViewById(R.id.et_change_cash_pass_password);
        affirmInput = (EditText) rootView.findViewById(R.id.et_change_cash_pass_affirm);
        getCodeView = (TextView) rootView.findViewById(R.id.tv_change_cash_pass_get_code);
        getCodeView.setOnClickListener(this);
        rootView.findViewById(R.id.tv_change_cash_pass_btn).setOnClickListener(this);
        // Binds the button to the timer stored under TIMER without starting it. The countdown
        // starts only after a successful SMS reply.
        CountDownManager.getTimer(getCodeView, TIMER);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        String password = passwordInput.getText().toString().trim();
        if (v.getId() == R.id.header_back) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_change_cash_pass_get_code) {
            showLoadingDialog(R.string.base_dialog_text_request);
            accountService.sendSmsCode(UserContext.getCurrentUser().getMobile(), 4);
        } else if (codeInput.getText().toString().trim().length() < 6) {
            showToast(getString(R.string.login_code_limit_six_number_tip));
        } else if (!password.matches("\\d{6}")) {
            showToast(getString(R.string.drawings_password_fragment_password_error));
        } else if (!password.equals(affirmInput.getText().toString().trim())) {
            showToast(getString(R.string.drawings_password_fragment_password_affirm_error));
        } else {
            showLoadingDialog(R.string.base_dialog_text_submit);
            accountService.modifyCashPassword(password, codeInput.getText().toString().trim());
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Both reply codes share the retcode check, and the code then tells which request
        // answered. A non-200 retcode only shows the server's message.
        if (msg.what == 268435462 || msg.what == 0x20000011) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode != 200) {
                showToast(result.msg);
            } else if (msg.what == 268435462) {
                CountDownManager.clear(TIMER);
                CountDownManager.getTimer(getCodeView, TIMER).start();
                showToast(NavigationUtils.getSmsSentTip(getActivity(), UserContext.getCurrentUser().getMobile()));
            } else {
                CountDownManager.clear(TIMER);
                // Stores 1 under cashpass_flag to record locally that a cash password is set, then
                // closes the screen.
                SharedPrefs.put("cashpass_flag", 1);
                showToast(getString(R.string.change_cash_pass_success));
                getActivity().finish();
            }
        } else if (msg.what == 268435463 || msg.what == 0x20000012) {
            showToast(R.string.base_server_error_tip);
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }
}
