/*
 * Shows the withdrawal home card: the credit line from homeStatus.withDrawal, a rolling banner, an
 * advertisement view, and buttons for a rate calculator and for withdrawing. The view is built
 * only once. On that build it logs a page event and fills in the amount. For a logged-in user
 * whose withdrawal data sets showSuccess, it also opens a full-screen web page whose stored URL
 * has the applied amount appended. Tapping withdraw either publishes homeStatus to AppState and
 * opens SecurityActivity, or shows the message the server sent.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.AdvertisementRelativeLayout;
import com.evsania.hcreditshort.view.RollingRelativeLayout;

/**
 * description: 提现首页
 */
public class DrawingsFragment extends BaseHomeFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;
    private String bankNumber;          // 银行卡号
    private String bankName;            // 银行名称
    private double creditline = 0.0;       // 额度
    private TextView creditlineText;      // 额度文字
    private TextView bankCardText;        // 银行卡文字
    private RollingRelativeLayout rollingView;
    private boolean firstResume = true;
    private AdvertisementRelativeLayout adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onResume dereferences rollingView and adView, which are assigned only in this branch, so
        // this first build must already have run when onResume is called; the fragment lifecycle
        // calls onCreateView before onResume.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_drawings, null);
            logEvent("P00015");
            initViews();
            showWithdrawInfo();
            showSuccessPage();
            initRollingAndAd();
        } else {
            ViewGroup vp = (ViewGroup) rootView.getParent();
            if (vp != null) {
                vp.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view is released only when the fragment itself is destroyed, not when its view is
        // detached, because the same view is reused afterwards.
        if (adView != null) {
            adView.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        rollingView.startRolling();
        adView.resume();
        if (firstResume) {
            firstResume = false;
        }
    }

    private void initViews() {
        // 额度
        creditlineText = (TextView) rootView.findViewById(R.id.tv_borrow_amount);
        // 去提现
        rootView.findViewById(R.id.tv_drawings).setOnClickListener(this);
        // 计算器
        rootView.findViewById(R.id.tv_go_calculator).setOnClickListener(this);
        // 银行卡
        bankCardText = (TextView) rootView.findViewById(R.id.tv_bank_card);
    }

    /**
     * 跑马灯和广告初始化
     */
    private void initRollingAndAd() {

        rollingView = (RollingRelativeLayout) rootView.findViewById(R.id.rolling_view);
        adView = (AdvertisementRelativeLayout) rootView.findViewById(R.id.ad_rl_view);

    }

    /**
     * 显示提现信息
     */
    private void showWithdrawInfo() {
        // With no status or no withdrawal block, the amount reads as zero and bankNumber and
        // bankName stay null.
        if (homeStatus == null || homeStatus.withDrawal == null) {
            // 没有提现信息时显示0额度
            creditlineText.setText(StringUtils.formatMoney(0.0));
            return;
        }

        // 显示额度
        creditlineText.setText(StringUtils.formatMoney(homeStatus.withDrawal.creditline));
        bankNumber = homeStatus.withDrawal.bankkNumber;
        bankName = homeStatus.withDrawal.bankName;

        checkWithdrawFail();
    }

    /**
     * 检查提现失败的信息
     */
    private void checkWithdrawFail() {
        if (homeStatus.status == 91) {
            // 特殊状态，允许提现，放款失败
            if (!StringUtils.isEmpty(homeStatus.withDrawal.errormsg) && homeStatus.withDrawal.showWithdrawFail) {
            }
        }
    }

    /**
     * 如果是开户成功，显示开户成功H5页面
     */
    private void showSuccessPage() {
        if (!UserContext.isLoggedIn() || homeStatus == null || homeStatus.withDrawal == null) {
            return;
        }
        boolean showSuccess = homeStatus.withDrawal.showSuccess;
        Logger.info(TAG, "显示开户成功H5页面" + showSuccess);
        if (showSuccess) {
            Bundle bundle = new Bundle();
            // The amount is appended as ?applyamount=<money>, so the stored URL must not already
            // carry a query string, or the result holds two question marks.
            String applySuccessUrl = SharedPrefs.getString("apply_success_url");
            String money = StringUtils.toMoneyString(homeStatus.money);
            String applyMoneyUrl = applySuccessUrl.concat("?applyamount=").concat(money);
            bundle.putString("url", applyMoneyUrl);
            bundle.putBoolean("isfull", true);
            // This runs only from the one-time view build, so the page opens once per fragment
            // instance, not on every resume.
            NavigationUtils.startActivity(this.getContext(), WebActivity.class, bundle, false);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The calculator page opens in WebActivity, with its title taken from resources and its
        // URL from the value stored under rate_calculate_url.
        if (id == R.id.tv_go_calculator) {
            // 计算器
            StatisticsUtils.addRecord("E00067", null);
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.h5_rate_calculate_title));
            bundle.putString("url", SharedPrefs.getString("rate_calculate_url"));
            NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
        } else if (id == R.id.tv_drawings) {
            // 去提现
            StatisticsUtils.addRecord("E00066", null);
            // Missing withdrawal data is treated as a server error. When isDayWithdraw is false
            // and content is empty, the tap does nothing beyond the recorded event.
            if (homeStatus != null && homeStatus.withDrawal != null) {
                if (homeStatus.withDrawal.isDayWithdraw) {
                    goToWithdrawPassword();
                } else if (StringUtils.isNotEmpty(homeStatus.withDrawal.content)) {
                    showToast(homeStatus.withDrawal.content);
                }

            } else {
                showToast(R.string.base_server_error_tip);
            }
        }

    }

    /**
     * 去输入密码提现
     */
    void goToWithdrawPassword() {
        // The status travels through the shared AppState.homeStatus rather than through the empty
        // bundle, so it is written before the activity starts with code 27.
        AppState.homeStatus = homeStatus;
        //去输入提现密码
        Bundle bundle = new Bundle();
        ActivityNavigator.start(activity, SecurityActivity.class, 27, bundle);
    }
}
