/*
 * Shows the screen for a period that is already paid: the next bill time, the next due date with
 * days left, paid and total periods, and the card on file. onCreateView inflates the layout once.
 * initViews then binds the views, and fillRepaymentInfo writes the repayment fields of the
 * inherited homeStatus into them as HTML. A tap on the progress link or the repay button starts
 * VerifyActivity. A result delivered to handleMessage either shows an error toast or goes back
 * home.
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
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * 当期已还款完成
 *
 */
public class RepayFragmentCurrentFinish extends BaseHomeFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;

    private TextView topStatusText;
    private TextView overdueDueTimeText;
    private TextView overduePeriodsText;
    private TextView bankCardText;

    private TextView repayButton;

    private RepayService repayService;

    @Override
    protected void initServices() {
        repayService = ServiceManager.getService(RepayService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built, logged and filled only on the first call and kept in rootView, so
        // later calls reuse it.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_repay_current_finish, null);

            logEvent("P00024");

            // 填充控件
            initViews();
            // 填充数据
            fillRepaymentInfo();
        } else {
            // A reused view may still be attached to its old container, and Android refuses to add
            // a view that already has a parent, so it is detached before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initViews() {
        topStatusText = (TextView) rootView.findViewById(R.id.tv_top_status);
        rootView.findViewById(R.id.tv_view_progress).setOnClickListener(this);
        overdueDueTimeText = (TextView) rootView.findViewById(R.id.tv_overdue_due_time);
        overduePeriodsText = (TextView) rootView.findViewById(R.id.tv_overdue_periods_num);
        bankCardText = (TextView) rootView.findViewById(R.id.tv_repayment_bank_card);
        repayButton = (TextView) rootView.findViewById(R.id.tv_repayment);
        repayButton.setOnClickListener(this);
        // The button starts disabled, and a disabled view receives no clicks, so the tv_repayment
        // branch of onClick runs only once something enables it.
        repayButton.setEnabled(false);
    }

    private void fillRepaymentInfo() {
        // 顶部信息
        String nexttime = DateUtils.formatDate(homeStatus.repayment.nextbilltime, "yyyy-MM-dd HH:mm:ss");
        // The resource string's %s is filled with the formatted next bill time, wrapped in red
        // font markup for Html.fromHtml.
        String topText = String.format(getString(R.string.repayment_current_finish_top_lable), "<font color='#ED0202'>(" + nexttime + ")</font>");
        topStatusText.setText(Html.fromHtml(topText));

        // 下一次还款日期
        String nextrepaytime = DateUtils.formatDate(homeStatus.repayment.nextrepaytime, "yyyy-MM-dd HH:mm:ss");
        // diffcount is printed as is between red font tags, e.g. 5 gives "还有5天" after the date.
        overdueDueTimeText.setText(Html.fromHtml(nextrepaytime + " 还有<font color='#ED0202'>" + homeStatus.repayment.diffcount + "</font>天"));

        // 还款期数/总期数
        String stagesText = String.format(activity.getString(R.string.repayment_periods_ratio_lable), "<font color='#ED0202'>" + homeStatus.repayment.repayperiod + "</font>", homeStatus.repayment.totalperiod);
        // The ratio string takes the paid period, wrapped in red markup, and the total period as
        // its two arguments.
        overduePeriodsText.setText(Html.fromHtml(stagesText));

        // 银行卡信息
        String bankKard = homeStatus.repayment.bankkNumber;
        // The card line is written only when a number is present; otherwise the layout's own text
        // stays.
        if (!StringUtils.isEmpty(bankKard)) {
            // The start index is the length minus four, e.g. 12 for a 16-character number.
            bankKard = StringUtils.substringFrom(bankKard, bankKard.length() - 4);
            String tips = homeStatus.repayment.bankName + "（尾号 " + bankKard + "）" + "<br/>";

            tips = String.format(getString(R.string.repayment_bank_tips_lable), tips);
            bankCardText.setText(Html.fromHtml(tips));
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.tv_repayment) {
            // The status is parked in AppState.pendingHomeStatus for the next screen; the fillData
            // methods in this package adopt that slot and clear it.
            AppState.pendingHomeStatus = homeStatus;
            ActivityNavigator.start(activity, VerifyActivity.class, 29);
        } else if (vid == R.id.tv_view_progress) {// 查看进度
            Bundle bundle = new Bundle();
            // The progress view gets the repayment ID and status code as extras rather than
            // through AppState.
            bundle.putString("repaymentID", homeStatus.repayment.repaymentID);
            bundle.putInt("homeStatus", homeStatus.status);
            ActivityNavigator.start(activity, VerifyActivity.class, 22, bundle);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A 1048579 message carries a DynaCommonResult: any retcode other than 200 shows the
        // server's message, and 200 navigates home with 3.
        if (msg.what == 1048579) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode != 200) {
                showToast(result.msg);
            } else {
                NavigationUtils.navigateHome(activity, 3);
            }
        } else if (msg.what == 1048580) {
            // A 1048580 message carries no result, so only the generic server error text is shown.
            showToast(R.string.base_server_error_tip);
        }
    }

}
