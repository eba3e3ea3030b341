/*
 * Shows the overdue status, read from the inherited homeStatus: days overdue, outstanding amount,
 * repayment card, period count and optional error lines. onCreateView inflates the layout once and
 * runs initViews before bindData, which fills the views. The repay button either stashes
 * homeStatus in AppState.pendingHomeStatus and opens SecurityActivity, or shows a server-provided
 * message. The progress button opens VerifyActivity with the repayment id.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.StatisticsUtils;

/**
 * 客户逾期状态
 */
public class OverdueFragment extends BaseHomeFragment implements View.OnClickListener {

    private Activity activity;
    private View mRootView;

    private TextView statusTV;
    private TextView replayTV;//逾期应还款金额
    private TextView moneyTV;
    private TextView bankTV;//还款银行卡
    private TextView periodsNumTV;//总共几期
    private TextView errorTV;

    /**
     * Copied from homeStatus in bindData. When true, the header shows the returned amount instead
     * of the day count, and the tips area appears even when there is no error text.
     */
    private boolean overdueOneSuccess;

    @Override
    protected void initServices() {

    }

    private void initViews() {
        statusTV = (TextView) mRootView.findViewById(R.id.tv_top_status);
        mRootView.findViewById(R.id.tv_view_progress).setOnClickListener(this);
        moneyTV = (TextView) mRootView.findViewById(R.id.tv_account_money);
        replayTV = (TextView) mRootView.findViewById(R.id.tv_replay_money);
        periodsNumTV = (TextView) mRootView.findViewById(R.id.tv_overdue_periods_num);
        bankTV = (TextView) mRootView.findViewById(R.id.tv_repayment_bank_card);
        errorTV = (TextView) mRootView.findViewById(R.id.tv_overdue_error_tips);
        mRootView.findViewById(R.id.tv_repayment).setOnClickListener(this);
    }

    private void bindData() {
        overdueOneSuccess = homeStatus.repayment.showOverdueOneSuccess;
        // Only the sign is removed here, so a diffcount of 0 shows as 0 and -7 shows as 7.
        int dateSpan = homeStatus.repayment.diffcount;
        if(dateSpan<0){
            dateSpan=-dateSpan;
        }
        String status_layble = getString(R.string.overdue_status_lable);
        String day_border = String.format(status_layble, "<font color='#f04141'>" +dateSpan + "</font>");
        statusTV.setText(Html.fromHtml(day_border));

        // The day-count header set just above is overwritten with the returned amount in red.
        if (overdueOneSuccess) {
            String tips = getString(R.string.overdue_status_money_lable);
            String money_border = String.format(tips, "<font color='#f04141'>" + StringUtils.formatAmount(homeStatus.repayment.returnedamount) + "</font>");
            statusTV.setText(Html.fromHtml(money_border));
            replayTV.setText(getString(R.string.overdue_due_time_money_lable));
        } else {
            replayTV.setText(getString(R.string.overdue_due_time_money_lable));
        }

        moneyTV.setText(StringUtils.formatMoney(homeStatus.repayment.surplusAmount));
        //银行卡
        String bankkNumber = homeStatus.repayment.bankkNumber;
        if (!StringUtils.isEmpty(bankkNumber)) {
            String tailNumber = StringUtils.substringFrom(bankkNumber, bankkNumber.length() - 4);
            // The trailing br tag becomes a line break after Html.fromHtml, and the label string
            // wraps this card text.
            String cardDetail = homeStatus.repayment.bankName+"\uFF08尾号 "+tailNumber+"\uFF09"+"<br/>";
            String replay_card = getString(R.string.repayment_bank_tips_lable);
            String transfer_border = String.format(replay_card,cardDetail);
            bankTV.setText(Html.fromHtml(transfer_border));
        }

        //底部可能有异常信息
        if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgAll)) {
            StringBuilder errorMsg = new StringBuilder("");
            if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgA)) {
                errorMsg = errorMsg.append("<font color='#ababab'>").append(homeStatus.repayment.errormsgA).append("</font>");
            }
            if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgB)) {
                errorMsg = errorMsg.append("<font color='#f04141'>").append(homeStatus.repayment.errormsgB).append("</font>");
            }
            if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgC)) {
                errorMsg = errorMsg.append("<font color='#ababab'>").append(homeStatus.repayment.errormsgC).append("</font>");
            }
            errorTV.setText(Html.fromHtml(errorMsg.toString()));
            mRootView.findViewById(R.id.tv_overdue_error_rl).setVisibility(View.VISIBLE);
            errorTV.setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
        } else {
            // With no error text, a fixed tip appears only when showOverdueOneSuccess is set;
            // otherwise the tips row, the text and the divider are all hidden.
            if(overdueOneSuccess){
                errorTV.setText("还有以下逾期待还账单");
                mRootView.findViewById(R.id.tv_overdue_error_rl).setVisibility(View.VISIBLE);
                errorTV.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
            }else{
                errorTV.setVisibility(View.GONE);
                mRootView.findViewById(R.id.tv_overdue_error_rl).setVisibility(View.GONE);
                mRootView.findViewById(R.id.view_divider).setVisibility(View.GONE);
            }
        }
        // A totalperiod of 6 shows as 共6期.
        periodsNumTV.setText("共" + homeStatus.repayment.totalperiod + "期");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and bound once; a reused root is detached from its old parent
        // first.
        if (mRootView == null) {
            activity = getActivity();
            mRootView = activity.getLayoutInflater().inflate(R.layout.fragment_overdue, null);
            logEvent("P00022");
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
                StatisticsUtils.addRecord("E00092", null);
                // Repayment continues only when isDayRepayment is true, and the stash is what
                // OverdueAffirmFragment.bindRepayInfo reads when it has no homeStatus of its own.
                // Otherwise content is shown as a toast if present, and empty content does
                // nothing.
                if (homeStatus.repayment.isDayRepayment) {
                    AppState.pendingHomeStatus = homeStatus;
                    ActivityNavigator.start(activity, SecurityActivity.class, 30);
                } else if (StringUtils.isNotEmpty(homeStatus.repayment.content)) {
                    showToast(homeStatus.repayment.content);
                }
                break;
            case R.id.tv_view_progress:
                //查看进度
                Bundle params = new Bundle();
                // VerifyActivity receives the repayment id and the numeric home status.
                params.putString("repaymentID", homeStatus.repayment.repaymentID);
                params.putInt("homeStatus", homeStatus.status);
                ActivityNavigator.start(activity, VerifyActivity.class, 22, params);
                break;
        }
    }
}
