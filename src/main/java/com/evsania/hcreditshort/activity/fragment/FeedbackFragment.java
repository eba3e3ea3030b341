/*
 * Sends free text typed by the user through MessageService and closes the screen once the server
 * accepts it. Blank or whitespace-only text is rejected before any request is made. The reply
 * arrives in handleMessage: one code carries the server result and another a request failure, and
 * both dismiss the loading dialog.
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
import com.evsania.hcreditshort.business.message.MessageService;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;

/**
 * 意见反馈 (VerifyActivity type 19): the text the user types goes to user/suggest.
 */
public class FeedbackFragment extends BasicFragment implements View.OnClickListener {

    private View rootView;
    private EditText contentView;
    private MessageService messageService;

    @Override
    protected void initServices() {
        messageService = ServiceManager.getService(MessageService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.lay_feedback);
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_submit).setOnClickListener(this);
        contentView = (EditText) rootView.findViewById(R.id.feedback_content);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_back) {
            getActivity().finish();
        } else if (v.getId() == R.id.feedback_submit) {
            String content = contentView.getText().toString().trim();
            // The text is trimmed first, so whitespace-only input counts as empty and nothing is
            // sent.
            if (content.isEmpty()) {
                showToast(getString(R.string.feedback_empty));
                return;
            }
            showLoadingDialog(R.string.base_dialog_text_loading);
            messageService.sendFeedback(content);
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The loading dialog shown on submit is dismissed explicitly in both reply branches.
        if (msg.what == -1879048187) {
            dismissLoadingDialog();
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode == 200) {
                showToast(getString(R.string.feedback_sent));
                // Only a 200 retcode closes the screen. Otherwise the server's message is shown
                // and the typed text stays for another try.
                getActivity().finish();
            } else {
                showToast(result.msg);
            }
        } else if (msg.what == -1879048186) {
            dismissLoadingDialog();
            showToast(getString(R.string.base_server_error_tip));
        }
    }
}
