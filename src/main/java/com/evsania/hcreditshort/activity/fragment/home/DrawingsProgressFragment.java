/*
 * Shows either a withdrawal in progress or a finished repayment, chosen once from
 * homeStatus.status when the view is first built. Status 9 fills the card from withDrawalIng.
 * Status 10 fills it from repayment only while the is_show_apply_drawings_fragment flag is true;
 * otherwise it publishes homeStatus to AppState and navigates home with code 3. The user can open
 * VerifyActivity to view progress, or tap the acknowledge button, which clears that flag and also
 * navigates home with code 3. The top icon's frame animation starts on resume and stops on
 * destroy.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * description: 提现进度
 */
public class DrawingsProgressFragment extends BaseHomeFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;

    // 控件
    private ImageView topStatusIcon;
    private TextView topStatusText;
    private TextView viewProgressText;
    private TextView accountMoneyText;
    private TextView creditBankText;
    private TextView byStagesText;
    private TextView repayNumberText;
    private AnimationDrawable statusAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_drawings_progress, null);
            initViews();
            // homeStatus is read without a null check, so setHomeStatus must be called before the
            // view is created. Any status other than 9 or 10 leaves the widgets as the layout
            // defines them.
            if (9 == homeStatus.status) {
                //提现进度
                showWithdrawProgress();
            } else if (10 == homeStatus.status) {
                //还款完成
                if (SharedPrefs.getBoolean("is_show_apply_drawings_fragment", false)) {
                    showRepaymentDone();
                } else {
                    //还款完成：注意需要和提现进度和还款完成状态区分
                    AppState.homeStatus = this.homeStatus;
                    NavigationUtils.navigateHome(activity, 3);
                }
            }
        } else {
            ViewGroup mParent = (ViewGroup) rootView.getParent();
            if (mParent != null) {
                mParent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The animation is stopped only here; onResume restarts it each time the fragment comes
        // back.
        if (statusAnimation != null) {
            statusAnimation.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != statusAnimation) {
            statusAnimation.start();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // 顶部状态相关
        topStatusIcon = (ImageView) rootView.findViewById(R.id.iv_top_status);
        topStatusText = (TextView) rootView.findViewById(R.id.tv_top_status);
        viewProgressText = (TextView) rootView.findViewById(R.id.tv_view_progress);
        viewProgressText.setOnClickListener(this);

        // 还款详情
        accountMoneyText = (TextView) rootView.findViewById(R.id.tv_account_money);
        creditBankText = (TextView) rootView.findViewById(R.id.tv_credit_bank);
        byStagesText = (TextView) rootView.findViewById(R.id.tv_by_stages);
        repayNumberText = (TextView) rootView.findViewById(R.id.tv_should_repay_number);
        rootView.findViewById(R.id.tv_drawings_i_know).setOnClickListener(this);

        // The cast assumes the top icon's drawable is an AnimationDrawable. For a repayment the
        // icon is later swapped for a static image, but statusAnimation still refers to the
        // earlier drawable.
        statusAnimation = (AnimationDrawable) topStatusIcon.getDrawable();
    }

    /**
     * 显示提现中的信息
     */
    void showWithdrawProgress() {
        if (null != homeStatus.withDrawalIng) {
            // A null withDrawalIng leaves the whole card unfilled, with no message.
            showExpectTime(homeStatus.withDrawalIng.expecttime, R.string.drawings_progress_account_time);

            accountMoneyText.setText(StringUtils.formatAmount(homeStatus.withDrawalIng.factamount));
            // 隐藏我知道了
            rootView.findViewById(R.id.tv_drawings_i_know).setVisibility(View.GONE);
            repayNumberText.setText(StringUtils.formatAmount(homeStatus.withDrawalIng.installAmount));
            // periodnumber is joined as a string, so 12 shows as 共12期.
            byStagesText.setText("共".concat(homeStatus.withDrawalIng.periodnumber).concat("期"));
            showBankInfo(homeStatus.withDrawalIng.bankkNumber, homeStatus.withDrawalIng.bankName);
        }
    }

    /**
     * 显示预计到账时间
     */
    void showExpectTime(String expectTime, int expectTimeText) {
        if (!StringUtils.isEmpty(expectTime)) {
            // The last three characters are cut from expectTime; the rest is wrapped in an orange
            // font tag and put into the string resource's placeholder. Example: a value 19
            // characters long keeps its first 16 characters, indexes 0 to 15.
            String time = "<font color='#ff8200'>&nbsp;" + StringUtils.substring(expectTime, 0, expectTime.length() - 3) + "&nbsp;</font>";
            String statusTitleText = String.format(getString(expectTimeText), time);
            topStatusText.setText(Html.fromHtml(statusTitleText));
        }
    }

    /**
     * 显示银行卡信息
     */
    void showBankInfo(String bankNumber, String bankName) {
        if (!StringUtils.isEmpty(bankNumber)) {
            // Example: bankNumber "1234567890" with bankName X gives "X(尾号7890)".
            String bankCard = bankName + "(尾号" + StringUtils.substringFrom(bankNumber, bankNumber.length() - 4) + ")";
            creditBankText.setText(bankCard);
        }
    }

    /**
     * 显示还款完成
     */
    void showRepaymentDone() {
        if (null != homeStatus.repayment) {
            topStatusIcon.setImageResource(R.mipmap.ic_dur_happy);
            showExpectTime(homeStatus.repayment.expecttime, R.string.drawings_progress_account_time_finish);

            accountMoneyText.setText(StringUtils.formatAmount(homeStatus.repayment.factamount));
            // 显示我知道了
            rootView.findViewById(R.id.tv_drawings_i_know).setVisibility(View.VISIBLE);
            // Unlike the in-progress view, the completed view shows the acknowledge button and
            // hides the warm-prompt text.
            rootView.findViewById(R.id.tv_drawings_warm_prompt).setVisibility(View.GONE);
            repayNumberText.setText(StringUtils.formatAmount(homeStatus.repayment.installAmount));
            byStagesText.setText("共".concat(homeStatus.repayment.periodnumber).concat("期"));
            showBankInfo(homeStatus.repayment.bankkNumber, homeStatus.repayment.bankName);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_view_progress) {
            // 查看审核
            ActivityNavigator.start(activity, VerifyActivity.class, 22);

        } else if (id == R.id.tv_drawings_i_know) {
            // 我知道了，（还款完成，点击直接跳转到申请提现首页）
            SharedPrefs.put("is_show_apply_drawings_fragment", false);
            NavigationUtils.navigateHome(activity, 3);
        }
    }
}
