/*
 * Shows the credit line and available credit, then the current loan's figures when the reply has a
 * loan, followed by one text line per progress step. The request is sent once from onCreateView
 * with the repaymentID extra of the host activity's intent. Its reply fills the summary text and
 * rebuilds the step lines in handleMessage. An optional title extra replaces the default header
 * title.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.loan.LoanService;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;

/**
 * 借款进度 (VerifyActivity 类型 22): 申请和最近一笔借款的各步及其时间
 */
public class LoanProgressFragment extends BasicFragment {

    private LoanService loanService;
    private View rootView;

    @Override
    protected void initServices() {
        loanService = ServiceManager.getService(LoanService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_loan_progress, container, false);
        // Extras may be absent. In that case the default title is used and an empty id is sent.
        Bundle args = getActivity().getIntent().getExtras();
        String title = args == null ? null : args.getString("title");
        ((TextView) rootView.findViewById(R.id.header_title)).setText(title == null ? getString(R.string.progress_title) : title);
        rootView.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        showLoadingDialog(R.string.unapproved_loading);
        // The default argument gives an empty id when the extras exist but have no repaymentID.
        loanService.queryProgress(args == null ? "" : args.getString("repaymentID", ""));
        return rootView;
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1048582) {
            showToast(R.string.base_server_error_tip);
        } else if (msg.what == 1048581) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode != 200) {
                showToast(result.msg);
                return;
            }
            ResultItem data = (ResultItem) result.data.get("data");
            String summary = getString(R.string.progress_summary, data.getString("creditline"), data.getString("availablecredit"));
            ResultItem loan = (ResultItem) data.get("loan");
            // Without a loan object only the credit line is shown. With one, a newline and the
            // progress_loan line follow, filled with applyamount, totalperiod, repayperiod and
            // surplusAmount in that order.
            if (loan != null) {
                summary += "\n" + getString(R.string.progress_loan, loan.getString("applyamount"), loan.getInt("totalperiod"),
                        loan.getInt("repayperiod"), loan.getString("surplusAmount"));
            }
            ((TextView) rootView.findViewById(R.id.tv_progress_summary)).setText(summary);
            LinearLayout steps = (LinearLayout) rootView.findViewById(R.id.ll_progress_steps);
            // Cleared first, so a repeated reply replaces the steps instead of appending to them.
            steps.removeAllViews();
            for (ResultItem step : data.getItems("steps")) {
                TextView line = new TextView(getActivity());
                line.setPadding(0, 16, 0, 16);
                // Steps marked done show their title and time; steps not yet done show only the
                // title.
                line.setText(step.getBoolean("done") ? getString(R.string.progress_step_done, step.getString("title"), step.getString("time"))
                        : getString(R.string.progress_step_todo, step.getString("title")));
                steps.addView(line);
            }
        }
    }
}
