/*
 * Shows the home tab, with a rolling notice view, an advertisement view and two buttons: one opens
 * a rate calculator web page, and the other starts borrowing. When the user is not logged in,
 * borrowing opens login or registration, chosen by a stored flag. When logged in, it builds
 * statusList, where each of five archive steps holds 0 (not done) or 2 (done), from the inherited
 * homeStatus. It then opens ArchivesActivity at the first unfinished step. From onResume on,
 * statusList may be the same list object as AppState.archiveStatusList. The inflated rootView is
 * kept and reused across onCreateView calls.
 */
package com.evsania.hcreditshort.activity.fragment.tab;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.activity.RegisterActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.AdvertisementRelativeLayout;
import com.evsania.hcreditshort.view.RollingRelativeLayout;

import java.util.ArrayList;

/**
 * 首页部分，滚动公告、广告，以及借款入口
 */

public class HomeFragment extends BaseHomeFragment implements View.OnClickListener {

    /**
     * 滚动公告view
     */
    private RollingRelativeLayout rollingView;


    /**
     * 广告区域view
     */
    private AdvertisementRelativeLayout adView;

    /**
     * Captured on the first onCreateView; every navigation call in this class passes it as the
     * context.
     */
    private Activity activity;

    /**
     * Inflated once; later onCreateView calls return this same view after detaching it from its
     * old parent.
     */
    private View rootView;

    /**
     * 传递状态信息的bundle
     */
    private Bundle extras = new Bundle();

    /**
     * 五个档案步骤的状态列表,0是身份证,1是银行卡,2是地址,3是联系人,4是媒体资料
     * 0表示未完成,2表示已完成
     */
    private ArrayList<Integer> statusList = new ArrayList<>();


    /**
     * Needs rootView to be inflated first; both buttons are routed to onClick.
     */
    private void bindClickListeners() {
        rootView.findViewById(R.id.tv_go_calculator).setOnClickListener(this);
        rootView.findViewById(R.id.tv_go_borrow).setOnClickListener(this);
    }

    /**
     * rollingView and adView are used in onResume and handleMessage, so those rely on onCreateView
     * having run first.
     */
    private void initViews() {
        rollingView = (RollingRelativeLayout) rootView.findViewById(R.id.rolling_view);
        adView = (AdvertisementRelativeLayout) rootView.findViewById(R.id.ad_rl_view);
    }

    //登录进档案页面
    private void goToBorrow() {
        // extras is one Bundle reused across clicks, so each putInt or putIntegerArrayList
        // overwrites the value left by an earlier click.
        if (UserContext.isLoggedIn()) {
            StatisticsUtils.addRecord("E00002", null);
            extras.putInt("from", 1);
            //没有homeStatus，按一项也没有填处理
            if (homeStatus == null) {
                // The list is rebuilt only when it is empty; a list left by an earlier click or
                // taken from AppState is reused as it stands.
                if (statusList.size() == 0) {
                    resetStatusList();
                }
                extras.putIntegerArrayList("statusList", statusList);
                navigateToArchives();
            } else {
                // Status 1 is handled like a missing homeStatus (all steps open). For a status
                // other than 1 or 2, no screen is opened.
                if (homeStatus.status == 1) {
                    if (statusList.size() == 0) {
                        resetStatusList();
                    }
                    //精简版第二项置为已完成
                    if (AppState.skipBank) {
                        statusList.set(1, 2);
                    }
                    extras.putIntegerArrayList("statusList", statusList);
                    navigateToArchives();

                } else if (homeStatus.status == 2) {
                    //如果全部填写了，则五项都是true，跳到档案首页
                    if (isAllFinished(homeStatus.dataing)) {
                        ActivityNavigator.start(activity, ArchivesActivity.class, 14);
                    } else {
                        //没全部填写完，填充流程状态
                        if (statusList.size() == 0) {
                            // Example: id card and address done, the other three not, skipBank
                            // false, gives [2,0,2,0,0], so navigateToArchives then takes its
                            // second branch.
                            fillStatusList(homeStatus.dataing, statusList);
                        }
                        //精简版第二项置为2
                        if (AppState.skipBank) {
                            statusList.set(1, 2);

                        }
                        extras.putIntegerArrayList("statusList", statusList);
                        navigateToArchives();
                    }
                }
            }
        } else {
            //没登录去注册登陆界面
            StatisticsUtils.addRecord("E00001", null);
            // Uses a fresh Bundle, not the shared extras, so no statusList is passed to login or
            // register.
            Bundle bundle = new Bundle();
            bundle.putInt("from", 1);
            if (SharedPrefs.getBoolean("key_register_success")) {
                NavigationUtils.startActivity(activity, LoginActivity.class, bundle, false);
            } else {
                NavigationUtils.startActivity(activity, RegisterActivity.class, bundle, false);
            }
        }
    }

    //跳转到第一个未完成的档案步骤
    private void navigateToArchives() {
        // Checks indexes 0 to 4 in order and opens the first entry that is not 2. For example,
        // [2,2,0,0,2] takes the third branch. statusList must hold at least five entries.
        if (statusList.get(0) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 12,
                    extras);
        } else if (statusList.get(1) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 9,
                    extras);
        } else if (statusList.get(2) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 13,
                    extras);
        } else if (statusList.get(3) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 15, extras);
        } else if (statusList.get(4) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 16, extras);
        } else {
            ActivityNavigator.start(activity, ArchivesActivity.class, 14);
        }
    }

    //五个状态全部都填充成未完成状态，再按版本修改
    void resetStatusList() {
        // Clearing first makes the list end with exactly five entries. With skipBank set the
        // result is [0,2,0,0,0].
        statusList.clear();
        for (int i = 0; i < 5; i++) {
            statusList.add(i, 0);
        }
        if (AppState.skipBank) {
            statusList.set(1, 2);
        }
    }

    //处理通知过来的消息
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Only a message with this what value reloads the ads; any other message is left to the
        // base class.
        if (msg.what == 6666666) {
            adView.reload();
        }
    }

    //根据返回的档案信息填充状态流程
    void fillStatusList(HomeStatusInfo.Dataing dataingStatus, ArrayList<Integer> statusList) {
        // The add order must match the statusList indexes: 0 id card, 1 bank, 2 address, 3
        // contact, 4 media.
        ArrayList<Boolean> tempList = new ArrayList<>();
        tempList.add(dataingStatus.isIdCardFinish);
        tempList.add(dataingStatus.isBankFinish);
        tempList.add(dataingStatus.isAddressFinish);
        tempList.add(dataingStatus.isContactFinish);
        tempList.add(dataingStatus.isMediaFinish);
        //精简版第二项视为已完成
        if (AppState.skipBank) {
            tempList.set(1, true);
        }
        // true becomes 2 and false becomes 0. On the empty list the callers pass, add(i, …)
        // appends in order.
        for (int i = 0; i < tempList.size(); i++) {
            if (tempList.get(i)) {
                statusList.add(i, 2);
            } else {
                statusList.add(i, 0);
            }
        }
    }

    //判断是否全部填写完成
    boolean isAllFinished(HomeStatusInfo.Dataing dataingStatus) {
        // Uses the same five flags in the same order as fillStatusList. With skipBank set, the
        // bank flag alone can never make this false.
        ArrayList<Boolean> tempList = new ArrayList<>();
        tempList.add(dataingStatus.isIdCardFinish);
        tempList.add(dataingStatus.isBankFinish);
        tempList.add(dataingStatus.isAddressFinish);
        tempList.add(dataingStatus.isContactFinish);
        tempList.add(dataingStatus.isMediaFinish);
        //精简版第二项视为已完成
        if (AppState.skipBank) {
            tempList.set(1, true);
        }

        for (boolean status : tempList) {
            if (!status) {
                return false;
            }
        }
        return true;

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The calculator page URL is read from SharedPrefs on each click, so a stored value
        // changed later takes effect without recreating the view.
        if (id == R.id.tv_go_calculator) {
            StatisticsUtils.addRecord("E00041", null);
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.h5_rate_calculate_title));
            bundle.putBoolean("twice", true);
            bundle.putString("url", SharedPrefs.getString("rate_calculate_url"));
            NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
        } else if (id == R.id.tv_go_borrow) {
            goToBorrow();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates, logs the page event and wires the views. Later calls skip that
        // work and reuse the kept view.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_home, null);
            logEvent("P00003");
            bindClickListeners();
            initViews();
        } else {
            // A View can have only one parent, so it is detached here before the container adds it
            // again. Otherwise the add would throw IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is still null if onCreateView never ran.
        if (adView != null) {
            adView.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Restarts the rolling notice and the ads each time the tab is resumed.
        rollingView.startRolling();
        adView.resume();
        if (AppState.archiveStatusList != null) {
            // Takes over the shared list by reference. The set() calls in goToBorrow then change
            // AppState.archiveStatusList too.
            statusList = AppState.archiveStatusList;
        }

    }
}
