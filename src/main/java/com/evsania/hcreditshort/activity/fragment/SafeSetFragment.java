/*
 * Security settings screen that builds its view once and reuses it on later onCreateView calls,
 * and routes each item click either to SecurityActivity with a numeric mode or to the logout flow.
 * Each time the fragment resumes, it rebuilds the use-password item from the "cashpass_flag" and
 * "home_status" preferences. Logout asks for confirmation and calls the account service. After a
 * fixed two-second delay it clears the local user, finishes the activity and opens the login
 * screen.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.ItemEnterView;

public class SafeSetFragment extends BasicFragment implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    /**
     * Reassigned in initViews, so afterwards it holds the use-password item, which
     * updateCashPassItem then updates.
     */
    private ItemEnterView enterItemView;
    private AccountService logoutService;

    @Override
    public void onBackPressed() {
        activity.finish();
    }

    @Override
    protected void initServices() {
        logoutService = ServiceManager.getService(AccountService.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back:// 返回
                onBackPressed();
                break;
            case R.id.iev_safe_fragment_change_login_pass:// 修改登录密码
                ActivityNavigator.start(activity, SecurityActivity.class, 4);
                break;
            case R.id.iev_safe_fragment_change_use_pass:// 设置/修改使用密码
                // Logged in with flag 1 opens mode 20. Otherwise mode 21 opens only when
                // home_status is 6, and for any other status the click does nothing.
                int cashPassFlag = SharedPrefs.getInt("cashpass_flag", 0);
                //已经设置过使用密码
                if (UserContext.isLoggedIn() && cashPassFlag == 1) {
                    //修改使用密码
                    ActivityNavigator.start(activity, SecurityActivity.class, 20);
                } else {//设置使用密码
                    int homeStatus = SharedPrefs.getInt("home_status");
                    if (homeStatus == 6) {
                        ActivityNavigator.start(activity, SecurityActivity.class, 21);
                    }
                }
                break;
            case R.id.iev_safe_fragment_change_mobile:// 修改手机号
                StatisticsUtils.addRecord("E00113", null);
                // A changephoneflag of 1 shows a tip instead of opening the phone-change screen.
                if (UserContext.getCurrentUser().getChangephoneflag() == 1) {
                    showToast(getString(R.string.safe_fragment_change_phone_tips));
                } else {
                    ActivityNavigator.start(activity, SecurityActivity.class, 5);
                }
                break;
            case R.id.tv_safe_fragment_login_out:// 安全退出
                StatisticsUtils.addRecord("E00112", null);
                showLogoutDialog();

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only on the first call. On later calls it is detached from its old
        // parent so the framework can attach it again, since adding a view that still has a parent
        // throws IllegalStateException.
        if (rootView == null) {
            activity = getActivity();
            // Inflated with a null parent, so it is not attached here. The captured activity is
            // used by the click, dialog and logout code.
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_safe, null);
            initViews();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.more_fragment_safe_title);
        // 登录密码内嵌
        enterItemView = (ItemEnterView) rootView.findViewById(R.id.iev_safe_fragment_change_login_pass);
        // The title changes to "set login password" only when logged in with passwordflag 0.
        // Otherwise the layout's own title stays.
        enterItemView.setOnClickListener(this);
        //未设置登录密码
        if (UserContext.isLoggedIn() && UserContext.getCurrentUser().getPasswordflag() == 0) {
            //修改title文案
            enterItemView.setTitleText(getString(R.string.safe_fragment_set_login_pass));
        }
        // 设置/修改使用密码
        enterItemView = (ItemEnterView) rootView.findViewById(R.id.iev_safe_fragment_change_use_pass);
        // From here enterItemView points at the use-password item, not the login-password item.
        enterItemView.setOnClickListener(this);
        // 修改手机号
        rootView.findViewById(R.id.iev_safe_fragment_change_mobile).setOnClickListener(this);
        // 安全退出

        rootView.findViewById(R.id.tv_safe_fragment_login_out).setOnClickListener(this);
    }

    /**
     * The item and its divider are shown or hidden together. For example, flag 0 with home_status
     * 3 hides both, while flag 0 with home_status 6 shows the item titled as the drawings-password
     * screen.
     */
    private void updateCashPassItem() {
        int cashPassFlag = SharedPrefs.getInt("cashpass_flag", 0);

        if (UserContext.isLoggedIn() && cashPassFlag == 1) {
            //已经设置过使用密码，修改title文案
            enterItemView.setTitleText(getString(R.string.safe_fragment_change_use_pass));
            enterItemView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
        } else {//设置使用密码
            int homeStatus = SharedPrefs.getInt("home_status");
            // Statuses 1 to 5 and 41 hide the item. Every other value lands in default and shows
            // it. For example, status 7 shows the item, but onClick acts only on status 6, so
            // tapping it opens nothing.
            switch (homeStatus) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 41:
                    enterItemView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.view_divider).setVisibility(View.GONE);
                    break;
                default:
                    //未设置使用密码，修改title文案
                    enterItemView.setTitleText(getString(R.string.drawings_password_fragment_title));
                    enterItemView.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void showLogoutDialog() {
        if (isAdded()) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setMessage(activity.getString(R.string.login_out_dialog_message));
            confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before logout starts, so it does not stay over the
                    // loading dialog.
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                    }
                    logout();
                }
            });
            confirmDialog.show();
        }
    }

    private void logout() {
        // The service call is not awaited. The loading dialog stays up for the fixed 2000 ms delay
        // posted below, whatever the call's outcome.
        showLoadingDialog("正在安全退出...");
        logoutService.logout();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                // 移除登录用户的信息
                UserContext.logout();
                // The activity is finished first, then the login screen is started from the same
                // activity reference.
                onBackPressed();
                NavigationUtils.gotoLogin(activity, 2);
            }
        }, 2000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from SecurityActivity after setting a use password
        // updates the title and visibility.
        updateCashPassItem();
    }
}
