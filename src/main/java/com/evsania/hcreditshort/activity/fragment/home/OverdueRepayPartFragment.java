/*
 * Shows a partly repaid overdue loan, read from the inherited homeStatus: the due time with days
 * left, repaid periods over total periods, and the repayment card. onCreateView inflates the
 * layout once and runs initViews before bindData. The repay button goes home, and the progress
 * button opens VerifyActivity.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * 逾期部分还款
 */
public class OverdueRepayPartFragment extends BaseHomeFragment implements View.OnClickListener {

    private Activity activity;
    private View mRootView;

    private TextView dueTimeTV;
    private TextView periodsTV;
    private TextView bankCardTV;

    /**
     * Messages are ignored here, and the base handler is not called.
     */
    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void initServices() {

    }

    private void initViews() {
        mRootView.findViewById(R.id.tv_view_progress).setOnClickListener(this);
        dueTimeTV = (TextView) mRootView.findViewById(R.id.tv_overdue_due_time);
        periodsTV = (TextView) mRootView.findViewById(R.id.tv_overdue_periods_num);
        bankCardTV = (TextView) mRootView.findViewById(R.id.tv_repayment_bank_card);
        mRootView.findViewById(R.id.tv_repayment).setOnClickListener(this);
    }

    private void bindData() {
        if (!StringUtils.isEmpty(homeStatus.repayment.repaytime)) {
            StringBuilder builder = new StringBuilder(DateUtils.formatDate(homeStatus.repayment.repaytime, "yyyy-MM-dd HH:mm:ss"));
            // A diffcount of 0 appends a red 截至今天. Any other value, such as 3, appends 还有, then 3
            // in red, then 天; a negative value is printed with its sign.
            if (homeStatus.repayment.diffcount == 0) {
                builder.append("<font color='#f04141'>");
                builder.append("截至今天");
                builder.append("</font>");
            } else {
                builder.append("还有");
                builder.append("<font color='#f04141'>");
                builder.append(homeStatus.repayment.diffcount);
                builder.append("</font>");
                builder.append("天");
            }
            dueTimeTV.setText(Html.fromHtml(builder.toString()));
        }
        // The label is filled with repayperiod first, then totalperiod.
        String amountText = String.format(activity.getString(R.string.repayment_periods_ratio_lable), homeStatus.repayment.repayperiod, homeStatus.repayment.totalperiod);
        periodsTV.setText(amountText);
        if (!StringUtils.isEmpty(homeStatus.repayment.bankkNumber)) {
            String bankkNumber = homeStatus.repayment.bankkNumber;
            if (!StringUtils.isEmpty(bankkNumber)) {
                String tailNumber = StringUtils.substringFrom(bankkNumber, bankkNumber.length() - 4);
                // Same card line as in OverdueFragment: the bank name, full-width parentheses
                // around the substring from length minus 4, then a line break.
                String cardDetail = homeStatus.repayment.bankName+"\uFF08尾号 "+tailNumber+"\uFF09"+"<br/>";
                String replay_card = getString(R.string.repayment_bank_tips_lable);
                String transfer_border = String.format(replay_card,cardDetail);
                bankCardTV.setText(Html.fromHtml(transfer_border));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            activity = getActivity();
            mRootView = activity.getLayoutInflater().inflate(R.layout.fragment_overdue_repay_part, null);
            initViews();
            bindData();
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_repayment:
                // Repay returns to home with 3 instead of opening a repay screen from here.
                NavigationUtils.navigateHome(activity, 3);
                break;
            case R.id.tv_view_progress:
                Bundle params = new Bundle();
                params.putString("repaymentID", homeStatus.repayment.repaymentID);
                params.putInt("homeStatus", homeStatus.status);
                ActivityNavigator.start(activity, VerifyActivity.class, 22, params);
                break;
        }
    }

}
