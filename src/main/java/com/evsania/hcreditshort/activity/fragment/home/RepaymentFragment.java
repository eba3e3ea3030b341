/*
 * Shows the main repayment screen: the amount now due, the due date with days left, paid and total
 * periods, the card, and an optional error block. fillData takes the status from AppState when
 * none is set and writes it into the views. When error text is present, it also swaps the header
 * and due label for alternate wording. The repay button goes on to verification only for a
 * day-repayment status, and the progress link opens VerifyActivity with the repayment ID.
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
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.StatisticsUtils;

/**
 * 还款首页
 */
public class RepaymentFragment extends BaseHomeFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;

    private TextView topStatusText; // 顶部文本
    private TextView repayLabelText;
    private TextView dueTimeText;
    private TextView periodNumberText;
    private TextView bankCardText;
    private TextView errorTipsText;//错误提示

    @Override
    protected void initServices() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated, logged and filled only on the first call; later calls return the
        // same rootView.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_repayment, null);

            logEvent("P00020");

            initViews();

            fillData();
        }

        return rootView;
    }

    private void initViews() {
        rootView.findViewById(R.id.tv_view_progress).setOnClickListener(this);
        topStatusText = (TextView) rootView.findViewById(R.id.tv_top_status);
        repayLabelText = (TextView) rootView.findViewById(R.id.tv_repayment_repay_lable);
        dueTimeText = (TextView) rootView.findViewById(R.id.tv_due_time);
        periodNumberText = (TextView) rootView.findViewById(R.id.tv_periodnumber);
        bankCardText = (TextView) rootView.findViewById(R.id.tv_repayment_bank_card);
        errorTipsText = (TextView) rootView.findViewById(R.id.tv_repayment_error_tips);
        rootView.findViewById(R.id.tv_repayment).setOnClickListener(this);
    }

    private void fillData() {
        // A status handed over through AppState is adopted only when none is set, and the slot is
        // cleared so it is used once.
        if (homeStatus == null && AppState.pendingHomeStatus != null) {

            homeStatus = AppState.pendingHomeStatus;
            AppState.pendingHomeStatus = null;
        }
        if (homeStatus != null) {
            // nowrepayamount goes through formatMoney and sits in red font markup inside the
            // resource string's %s.
            String topMoney = "<font color='#ED0202'>" + StringUtils.formatMoney(homeStatus.repayment.nowrepayamount) + "</font>";
            String topText = String.format(getString(R.string.repayment_status_money_lable), topMoney);
            topStatusText.setText(Html.fromHtml(topText));
            repayLabelText.setText(getString(R.string.overdue_due_current_time));
            // The due line is written only when repaytime is non-empty; otherwise the layout's
            // text stays.
            if (!StringUtils.isEmpty(homeStatus.repayment.repaytime)) {
                StringBuilder builder = new StringBuilder(DateUtils.formatDate(homeStatus.repayment.repaytime, "yyyy-MM-dd HH:mm:ss"));
                // A diffcount of 0 shows "截至今天" after the date; any other value is printed, e.g. 3
                // gives "还有3天".
                if (homeStatus.repayment.diffcount == 0) {
                    builder.append("  <font color='#f04141'>截至今天</font>");
                } else {
                    builder.append("  还有<font color='#f04141'>").append(homeStatus.repayment.diffcount).append("</font>天");
                }

                dueTimeText.setText(Html.fromHtml(builder.toString()));
            }

            // Both periods go in as plain arguments, and the text is set without HTML.
            String stagesText = String.format(activity.getString(R.string.repayment_periods_ratio_lable), homeStatus.repayment.repayperiod, homeStatus.repayment.totalperiod);
            periodNumberText.setText(stagesText);

            if (!StringUtils.isEmpty(homeStatus.repayment.bankkNumber)) {
                String bankNo = homeStatus.repayment.bankkNumber;
                if (!StringUtils.isEmpty(bankNo)) {

                    // The start index is the length minus four, e.g. 12 for a 16-character number,
                    // and a line break follows inside the tips string.
                    bankNo = StringUtils.substringFrom(bankNo, bankNo.length() - 4);
                    String tips = homeStatus.repayment.bankName + "（尾号 " + bankNo + "）" + "<br/>";
                    tips = String.format(getString(R.string.repayment_bank_tips_lable), tips);
                    bankCardText.setText(Html.fromHtml(tips));
                }
            }

            //错的提示
            if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgAll)) {
                // errormsgAll only decides whether the error row and divider show; the text itself
                // is built from errormsgA, errormsgB and errormsgC.
                rootView.findViewById(R.id.tv_repayment_error_rl).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder("");
                // Each part is added only if non-empty, A and C in grey and B in red, in that
                // order; with all three empty the row shows empty text.
                if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgA)) {
                    builder = builder.append("<font color='#ababab'>").append(homeStatus.repayment.errormsgA).append("</font>");
                }
                if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgB)) {
                    builder = builder.append("<font color='#f04141'>").append(homeStatus.repayment.errormsgB).append("</font>");
                }
                if (StringUtils.isNotEmpty(homeStatus.repayment.errormsgC)) {
                    builder = builder.append("<font color='#ababab'>").append(homeStatus.repayment.errormsgC).append("</font>");
                }
                errorTipsText.setText(Html.fromHtml(builder.toString()));

                // These run after the normal header and label were set above, so in the error case
                // they override them with the alternate resources.
                String topMoney2 = "<font color='#ED0202'>" + StringUtils.formatMoney(homeStatus.repayment.nowrepayamount) + "</font>";
                String topText2 = String.format(getString(R.string.repayment_status_money_lable2), topMoney2);
                topStatusText.setText(Html.fromHtml(topText2));
                repayLabelText.setText(getString(R.string.repayment_the_current_day_lable));
            } else {
                // Without error text both views are hidden, so no empty error row or divider
                // shows.
                rootView.findViewById(R.id.tv_repayment_error_rl).setVisibility(View.GONE);
                rootView.findViewById(R.id.view_divider).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // With no status handed over, as in fillData, there is nothing to repay or follow.
        if (homeStatus == null) {
            return;
        }
        if (vid == R.id.tv_repayment) {
            StatisticsUtils.addRecord("E00089", null);
            // Only a day-repayment status goes on to verification. Otherwise the server's content
            // message is shown, or nothing happens if it is empty.
            if (homeStatus.repayment.isDayRepayment) {
                AppState.pendingHomeStatus = homeStatus;
                ActivityNavigator.start(activity, VerifyActivity.class, 29);
            } else {
                if (StringUtils.isNotEmpty(homeStatus.repayment.content)) {
                    showToast(homeStatus.repayment.content);
                }
            }
        } else if (vid == R.id.tv_view_progress) {
            Bundle bundle = new Bundle();
            bundle.putString("repaymentID", homeStatus.repayment.repaymentID);
            bundle.putInt("homeStatus", homeStatus.status);
            ActivityNavigator.start(activity, VerifyActivity.class, 22, bundle);
        }
    }
}
