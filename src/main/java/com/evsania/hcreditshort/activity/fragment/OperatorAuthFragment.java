/*
 * Shows the signed-in user's mobile number, checks the typed carrier service password locally and
 * posts both to the more-info submission URL. onCreateView must run first, because it stores the
 * mobile and the password field that onClick reads. The reply comes back through handleMessage
 * under the two private codes given to ApiClient.post. Only a 200 retcode closes the screen with a
 * result.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

/**
 * 运营商授权 (SecurityActivity type 25, opened from the limit tab with "authstatus" and "limitstatu"):
 * the user authorizes the account's own number with the carrier's service password; on success the
 * screen returns RESULT_OK with "isSuccess" true to the limit tab (request code 100).
 */
public class OperatorAuthFragment extends BasicFragment implements View.OnClickListener {

    /**
     * Message codes handed to ApiClient.post and matched against msg.what in handleMessage;
     * changing one side without the other means the reply is never acted on.
     */
    private static final int AUTH_OK = 1610612784, AUTH_FAIL = 1610612785;

    private EditText passwordView;
    private String mobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_operator_auth, container, false);
        // Read once per view creation; the same value is shown on screen and later posted, so the
        // user cannot enter a different number.
        mobile = UserContext.getCurrentUser().getMobile();
        ((TextView) rootView.findViewById(R.id.tv_operator_mobile)).setText(getString(R.string.operator_auth_mobile, mobile));
        passwordView = (EditText) rootView.findViewById(R.id.et_operator_password);
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_operator_submit).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_back) {
            onBackPressed();
            return;
        }
        String password = passwordView.getText().toString().trim();
        // matches() requires the whole trimmed string to be exactly six digits: " 123456 " passes
        // after trim, while "12345" or "12a456" is rejected with a toast and nothing is sent.
        if (!password.matches("\\d{6}")) {
            showToast(R.string.operator_auth_password_error);
            return;
        }
        showLoadingDialog(R.string.base_dialog_text_loading);
        ApiClient.post(getActivity(), ApiUrls.getInstance().getSubmitMoreInfoUrl(),
                ApiClient.params("type", "1", "mobile", mobile, "servicepwd", password), true, AUTH_OK, AUTH_FAIL);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == AUTH_OK) {
            // The cast assumes the success message carries a DynaCommonResult, since no
            // ApiClient.Call was given to turn it into anything else.
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            // Any other retcode keeps the screen open and shows the server's msg; the transport
            // failure code shows a generic tip instead.
            if (result.retcode == 200) {
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("isSuccess", true));
                getActivity().finish();
            } else {
                showToast(result.msg);
            }
        } else if (msg.what == AUTH_FAIL) {
            showToast(R.string.base_server_error_tip);
        }
    }

    @Override
    public void onBackPressed() {
        // No setResult is made here, so the caller receives RESULT_CANCELED.
        getActivity().finish();
    }
}
