/*
 * Replaces the user's mobile in two steps driven by the step field. In step 1 the masked current
 * mobile is shown read-only and the SMS code goes to the real current number; a successful step-1
 * reply moves to step 2 and clears and enables the field for the new number. In step 2 the code
 * goes to the typed mobile, and submitting sends that mobile with its code. The final success
 * reply is parsed with ParseUtils.parseUserInfo before the activity closes. timerKey and mobile
 * both read step, so each step has its own countdown and target number.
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
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.CountDownManager;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.SmsCodeTimer;

/**
 * SecurityActivity type 5: step 1 proves the current mobile by its SMS code (type 4), step 2 takes
 * the new mobile and its SMS code (type 5). The reply logs the user in under the new mobile.
 */
public class ChangeMobileFragment extends BasicFragment implements View.OnClickListener {
    private View rootView;
    private EditText mobileInput;
    private EditText codeInput;
    private TextView getCodeView;
    private TextView button;
    private AccountService accountService;
    /**
     * 1 until the step-1 reply succeeds, then 2. Nothing sets it back.
     */
    private int step = 1;

    @Override
    protected void initServices() {
        accountService = ServiceManager.getService(AccountService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_change_mobile, container, false);
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.change_mobile_title);
        mobileInput = (EditText) rootView.findViewById(R.id.et_change_mobile_mobile);
        codeInput = (EditText) rootView.findViewById(R.id.et_change_mobile_code);
        getCodeView = (TextView) rootView.findViewById(R.id.tv_change_mobile_get_code);
        getCodeView.setOnClickListener(this);
        button = (TextView) rootView.findViewById(R.id.tv_change_mobile_btn);
        button.setOnClickListener(this);
        // The field holds masked text during step 1, which is why mobile() reads the user's real
        // number in that step instead of the field.
        mobileInput.setText(NavigationUtils.maskText(UserContext.getCurrentUser().getMobile(), 2));
        mobileInput.setEnabled(false);
        CountDownManager.getTimer(getCodeView, timerKey());
        return rootView;
    }

    /**
     * Separate keys keep the step-1 countdown from blocking a code request for the new number.
     */
    private String timerKey() {
        return step == 1 ? "sms_modify_mobile" : "sms_new_mobile";
    }

    /**
     * In step 1 the typed field is ignored because it holds the masked text. In step 2 the user's
     * input is the new number.
     */
    private String mobile() {
        return step == 1 ? UserContext.getCurrentUser().getMobile() : mobileInput.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        String code = codeInput.getText().toString().trim();
        if (v.getId() == R.id.header_back) {
            onBackPressed();
        } else if (!StringUtils.isMobile(mobile())) {
            showToast(getString(R.string.register_activity_mobile_error));
        } else if (v.getId() == R.id.tv_change_mobile_get_code) {
            showLoadingDialog(R.string.base_dialog_text_request);
            // SMS type 4 goes to the current mobile in step 1, and type 5 goes to the new one in
            // step 2.
            accountService.sendSmsCode(mobile(), step == 1 ? 4 : 5);
        } else if (code.length() < 6) {
            showToast(getString(R.string.login_code_limit_six_number_tip));
        } else {
            showLoadingDialog(R.string.base_dialog_text_submit);
            if (step == 1) {
                accountService.modifyMobileStep1(code);
            } else {
                accountService.modifyMobile(mobile(), code);
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Three reply codes share the retcode check. The SMS reply restarts the timer, the step-1
        // reply moves to step 2, and the remaining one completes the change.
        if (msg.what == 268435462 || msg.what == 0x20000007 || msg.what == 0x2000000F) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode != 200) {
                showToast(result.msg);
            } else if (msg.what == 268435462) {
                CountDownManager.clear(timerKey());
                SmsCodeTimer timer = CountDownManager.getTimer(getCodeView, timerKey());
                timer.start();
                showToast(NavigationUtils.getSmsSentTip(getActivity(), mobile()));
            } else if (msg.what == 0x20000007) {
                // Ends the step-1 countdown by clearing it and calling onFinish directly. This
                // must happen while step is still 1, because timerKey switches to the step-2 key
                // as soon as step changes.
                CountDownManager.clear(timerKey());
                CountDownManager.getTimer(getCodeView, timerKey()).onFinish();
                // From here on, timerKey and mobile() use the step-2 key and the typed mobile.
                step = 2;
                mobileInput.setEnabled(true);
                mobileInput.setText("");
                codeInput.setText("");
                button.setText(R.string.account_submit);
                mobileInput.requestFocus();
            } else {
                CountDownManager.clear(timerKey());
                // The user info in the success reply is parsed before the toast and before the
                // activity closes.
                ParseUtils.parseUserInfo(result);
                showToast(getString(R.string.change_mobile_success));
                getActivity().finish();
            }
        } else if (msg.what == 268435463 || msg.what == 0x20000008 || msg.what == 0x20000010) {
            showToast(R.string.base_server_error_tip);
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }
}
