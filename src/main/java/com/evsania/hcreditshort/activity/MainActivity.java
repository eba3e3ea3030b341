/*
 * Hosts the main screen: a title fragment, a tab bar fragment, and a content area that shows one
 * of four pages held in the fragments list (slot 0 is the status-dependent home page, then
 * OpenBoxFragment, LimitFragment and MeFragment). Home status arrives from a broadcast, handler
 * messages, notifications or a cached file. It passes through queryHomeStatus and
 * handleHomeStatus, which rebuild slot 0 and use pendingAction to pick the tab to land on. Tab
 * numbers from TabFragment are 1-based, while indexes into fragments are 0-based. At startup it
 * also checks location permission, stored version records, forced messages, welcome adverts and
 * operations adverts, keeping counters in SharedPrefs and database records.
 */
package com.evsania.hcreditshort.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.activity.fragment.tab.LimitFragment;
import com.evsania.hcreditshort.activity.fragment.tab.MeFragment;
import com.evsania.hcreditshort.activity.fragment.tab.OpenBoxFragment;
import com.evsania.hcreditshort.activity.fragment.tab.TabFragment;
import com.evsania.hcreditshort.activity.fragment.tab.TitleFragment;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.dao.AdvertRecord;
import com.evsania.hcreditshort.dao.ForceMsg;
import com.evsania.hcreditshort.dao.OperationsAdRecord;
import com.evsania.hcreditshort.dao.OperationsAdTipsRecord;
import com.evsania.hcreditshort.dao.VersionRecord;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.model.NotifyInfo;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.platform.net.base.ProtocolType;
import com.evsania.hcreditshort.platform.net.base.ResponseInfo;
import com.evsania.hcreditshort.platform.net.base.ResponseListener;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.net.http.download.DownloadTask;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.util.ToastUtil;
import com.evsania.hcreditshort.service.DeviceService;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.DensityUtil;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.ConfirmDialog2;
import com.evsania.hcreditshort.view.TwoButtonDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the tab and title callbacks so TabFragment and TitleFragment can report taps back
 * here; handler messages sent via sendMessage and from the looked-up services are processed in
 * handleMessage.
 */
public class MainActivity extends BasicFragmentActivity implements TabFragment.TabSelectCallback, TitleFragment.TitleCallback {
    /**
     * Current home page instance; it is replaced rather than changed when status changes, then
     * written into fragments slot 0 so that tab 1 shows it.
     */
    private BaseHomeFragment homeFragment;
    /**
     * Last fragment passed to switchHomeFragment, recorded before the transaction; onKeyDown reads
     * it to decide whether OpenBoxFragment gets the back key first.
     */
    private Fragment currentFragment;
    /**
     * Fixed four-slot page list; code elsewhere indexes slots 1, 2 and 3 directly and casts them
     * to OpenBoxFragment and MeFragment, so the order set in initFragments must not change.
     */
    private ArrayList<BaseHomeFragment> fragments;

    private TitleFragment titleFragment;
    private TabFragment tabFragment;
    private ConfirmDialog locationPermissionDialog;
    private TwoButtonDialog locationServiceDialog;
    private ConfirmDialog2 forceMsgDialog;
    private ConfirmDialog2 maintainDialog;

    /**
     * Obtained in initServices; used here for bindPush, updatePushId and the delayed checkVersion
     * call.
     */
    private AccountService pushService;
    /**
     * queryHomeStatus calls its requestHomeStatus(1); the status then reaches handleMessage as a
     * HomeStatusInfo in msg.obj.
     */
    private ArchiveModel homeStatusService;
    /**
     * Simple class name of the home page last settled on by tab 1; onTabSelected compares it with
     * the fragment in frame_home to skip reloading the same home page.
     */
    private String currentFragmentName = "";
    /**
     * Type passed to ActivityNavigator.getHomeFragment for the default home page; message 20000
     * and goLoginAndReset reset it to 1, and message 10000 sets it to 4.
     */
    private int homeType = 1;
    /**
     * Stops a second version check from starting while one is running; set in handleNotify for
     * SYSUPDATE and cleared when either version-check result message arrives.
     */
    private boolean checkingUpdate = false;
    /**
     * Shared by handleBackPress and the force dialog key listener: a second back press within 2000
     * ms of this timestamp finishes the activity.
     */
    private long lastBackPressTime = 0;
    /**
     * 0-based index into fragments of the page last chosen; showTitle passes it to TitleFragment,
     * and message 1610612739 shows the operations advert only when it is 0.
     */
    private int currentTabIndex;
    /**
     * Values used: 2, 3 and 4 are 1-based tab numbers, 5 and 7 force the home tab, and 9 runs the
     * AppState jump-flag logic in handleHomeStatus.
     */
    private int pendingAction = -1; // 首页状态刷新后要切换的目标，-1 表示默认首页
    /**
     * Cleared before any early return, so the cache fallback runs at most once per activity
     * instance.
     */
    private boolean needStartupCheck = true; // 首次获得焦点时只检查一次

    /**
     * Reacts to the HOME_UPDATE_STATUS broadcast by reading the int extra home_type (default -1);
     * most types become handler messages so the work runs in handleMessage, and the others refresh
     * status directly.
     */
    private BroadcastReceiver homeStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.evsania.hcreditshort.HOME_UPDATE_STATUS".equals(intent.getAction())) {
                // A broadcast without home_type yields -1, which falls to the final else and only
                // refreshes status.
                int type = intent.getIntExtra("home_type", -1);
                if (type == 9) {
                    // Setting pendingAction before the query makes the next handleHomeStatus
                    // rebuild the limit page and jump according to the AppState jump flags.
                    pendingAction = 9;
                    queryHomeStatus();
                } else if (type == 3) {
                    queryHomeStatus();
                    // selectTab takes 1-based tab numbers, so 1 is the home tab.
                    tabFragment.selectTab(1);
                    titleFragment.refreshRightButton();
                    showTitle(2, getString(R.string.home_title_new));
                } else if (type == 2) {
                    // Message 20000 only resets the default home page to type 1; the visible
                    // fragment is not switched.
                    sendMessage(20000);
                    titleFragment.hideRightButton();
                } else if (type == 4) {
                    sendMessage(10000);
                } else if (type == 5) {
                    sendMessage(30000);
                } else if (type == 7) {
                    sendMessage(4444444);
                } else if (type == 8) {
                    sendMessage(5555555);
                } else {
                    queryHomeStatus();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before anything that touches fragments, titleFragment or tabFragment, because
        // handleNotify and handleHomeStatus index into them.
        initFragments();
        checkLocationPermission();

        // Registered before any status query so broadcasts sent during startup are received;
        // onDestroy unregisters it.
        registerHomeReceiver();

        // A notification stored in AppState before launch takes precedence. It is handled with
        // refresh set to true and then cleared so it is not handled twice; only without one do the
        // normal startup query, version check and device data service run.
        if (AppState.pendingNotify != null) {
            handleNotify(AppState.pendingNotify, true);
            AppState.pendingNotify = null;
        } else {
            queryHomeStatus();
            checkVersionUpdate();
            startDeviceDataService();
        }

        Logger.info("MainActivity", " -->ScreenDensity：" + DensityUtil.getDensity(this) + "，-->ScreenWidth：" +
                AmountLimits.screenWidth + "，-->ScreenHeight：" + AmountLimits.screenHeight);

        // These two checks run on every creation, whichever branch above was taken.
        checkWelcomeAdv();
        checkForceMsg();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && needStartupCheck) {
            needStartupCheck = false;
            if (KeyboardUtils.isNetworkAvailable(this)) {
                return;
            }
            // 读取缓存的首页状态
            Object cached = NavigationUtils.loadObject(MainActivity.this, "HomeStatusInfo.dat");
            // A missing cache, or one holding another type, leaves the page unchanged.
            if (cached != null && cached instanceof HomeStatusInfo) {
                handleHomeStatus((HomeStatusInfo) cached);
                return;
            }
        }
    }

    /**
     * Builds the four pages in the order the rest of the class relies on, creates the title
     * fragment through showTitle, shows slot 0 and attaches the tab bar.
     */
    void initFragments() {
        fragments = new ArrayList<BaseHomeFragment>();
        homeFragment = ActivityNavigator.getHomeFragment(homeType);
        currentFragmentName = homeFragment.getClass().getSimpleName();
        fragments.add(homeFragment);
        fragments.add(new OpenBoxFragment());
        fragments.add(new LimitFragment());
        fragments.add(new MeFragment());

        // This first call only creates and attaches TitleFragment; the title text is applied only
        // by later calls, once titleFragment exists.
        showTitle(2, getString(R.string.home_title_new));

        switchHomeFragment(fragments.get(0));
        initTabFragment();
    }

    @Override
    protected void initServices() {
        // Both services are looked up from ServiceManager by class and must be set before
        // queryHomeStatus or push-related messages use them.
        homeStatusService = ServiceManager.getService(ArchiveModel.class);
        pushService = ServiceManager.getService(AccountService.class);
    }

    public void initTabFragment() {
        // The instance is reused across calls so the tab bar keeps its state;
        // commitAllowingStateLoss lets the replace go through even after state has been saved.
        if (tabFragment == null) {
            tabFragment = new TabFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_tab, tabFragment).commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(int tab) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_home);
        String title = "";
        // Any tab value outside 1 to 4 keeps index 0 and an empty title, so the home page is shown
        // with a blank title.
        currentTabIndex = 0;
        if (tab == 1) {
            StatisticsUtils.addRecord("E00122", null);
            checkNotification();
            currentTabIndex = 0;
            // For the home tab the comparison uses currentFragmentName rather than a fixed class
            // name, because the home page class varies with status.
            if (fragment != null && currentFragmentName.equals(fragment.getClass().getSimpleName())) {
                return;
            }
            // Updated only on the home tab, so it remembers the last home page class shown there.
            currentFragmentName = fragments.get(currentTabIndex).getClass().getSimpleName();
            title = getString(R.string.home_title_new);
            titleFragment.refreshRightButton();

            // One-shot flag: the advert is tried once for each time showAdOnHomeTab is set, and
            // the flag is cleared afterwards.
            if (AppState.showAdOnHomeTab) {
                showOperationsAd();
                AppState.showAdOnHomeTab = false;
            }
        } else if (tab == 2) {
            StatisticsUtils.addRecord("E00123", null);
            currentTabIndex = 1;
            if (fragment != null && fragment.getClass().getSimpleName().equals("OpenBoxFragment")) {
                return;
            }
            // A server-provided title in AmountLimits wins when non-empty; otherwise the string
            // resource is used.
            title = StringUtils.isNotEmpty(AmountLimits.openBoxTitle) ? AmountLimits.openBoxTitle : getString(R.string.tab_mh_head_lable);
            titleFragment.hideRightButton();
        } else if (tab == 3) {
            StatisticsUtils.addRecord("E00124", null);
            currentTabIndex = 2;
            if (fragment != null && fragment.getClass().getSimpleName().equals("LimitFragment")) {
                return;
            }
            title = StringUtils.isNotEmpty(AmountLimits.limitTitle) ? AmountLimits.limitTitle : getString(R.string.tab_limit_lable);
            titleFragment.hideRightButton();
        } else if (tab == 4) {
            StatisticsUtils.addRecord("E00125", null);
            currentTabIndex = 3;
            if (fragment != null && fragment.getClass().getSimpleName().equals("MeFragment")) {
                return;
            }
            title = getString(R.string.tab_me_label);
            titleFragment.hideRightButton();
        }

        showTitle(2, title);
        switchHomeFragment(fragments.get(currentTabIndex));
    }

    /**
     * mode and title are ignored on the call that creates the fragment. Later calls forward them
     * with currentTabIndex, so callers must update currentTabIndex before calling this.
     */
    public void showTitle(int mode, String title) {
        if (titleFragment == null) {
            titleFragment = new TitleFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_title, titleFragment).commitAllowingStateLoss();
        } else {
            titleFragment.setTitleMode(mode, title, currentTabIndex);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 20000) {
            // Only swaps slot 0; the visible fragment changes the next time tab 1 is selected or
            // switchHomeFragment runs.
            homeType = 1;
            homeFragment = ActivityNavigator.getHomeFragment(homeType);
            if (homeFragment != null) {
                fragments.set(0, homeFragment);
            }
        } else if (msg.what == 10000) {
            // Persists 4 under home_status, the same key handleHomeStatus writes, before loading
            // home page type 41.
            SharedPrefs.put("home_status", 4);
            homeType = 4;
            loadHomeFragment(41);
        } else if (msg.what == 30000) {
            pendingAction = 5;
            queryHomeStatus();
        } else if (msg.what == 4444444) {
            pendingAction = 7;
            queryHomeStatus();
        } else if (msg.what == 1610612739) {
            // obj carries the HomeStatusInfo; a null payload skips the rebuild, but the advert
            // check below still runs.
            HomeStatusInfo homeStatus = (HomeStatusInfo)msg.obj;
            if(homeStatus != null) {
                handleHomeStatus(homeStatus);
            }

           // The operations advert is shown at once only when the home tab is selected and this
           // activity is at the top of the task; otherwise pendingOperationsAd defers it to the
           // next onResume.
           if(currentTabIndex == 0){
               if(isAppOnTop()){
                   showOperationsAd();
               } else{
                   AppState.pendingOperationsAd = true;
               }
           }

        } else if (msg.what == 1610612740) {
            Logger.error("MainActivity", "--> 查询首页状态码错误");
            // When the status query fails, the home page falls back to type 14.
            loadHomeFragment(14);
        } else if (msg.what == 5555555) {
            loadHomeFragment(4);
            queryHomeStatus();
        }

        // Version-check result: a null parsed record means nothing newer exists, and -1 suppresses
        // the dialog; promptRate 0 or any other value shows it, and unlike checkVersionUpdate no
        // prompt count is consulted here.
        if (msg.what == 268435467) {
            DynaCommonResult result = (DynaCommonResult)msg.obj;
            if (200 == result.retcode) {
                VersionRecord versionInfo = ParseUtils.parseVersion((ResultItem) result.data.get("data"));
                if (versionInfo == null) {
                    showToast("您已是最新版本，无需升级");
                } else if (versionInfo.promptRate == 0) {
                    showUpdateDialog(versionInfo);
                } else if (versionInfo.promptRate != -1) {
                    showUpdateDialog(versionInfo);
                }
            } else {
                showToast(result.msg);
            }

            // Cleared on both result codes so a later SYSUPDATE notification can start another
            // check.
            checkingUpdate = false;
        } else if (msg.what == 268435468) {
            showToast(R.string.base_server_error_tip);
            checkingUpdate = false;
        } else if (msg.what == 268435479) {
            pushService.bindPush();
        } else if (msg.what == 268435477) {
            Logger.info("MainActivity", "--> 个推更新成功");
        } else if (msg.what == 268435478) {
            Logger.info("MainActivity", "--> 个推更新失败");
        } else if (msg.what == 3333333) {
            NotifyInfo notify = (NotifyInfo)msg.obj;
            if (notify != null) {
                handleNotify(notify, false);
            }
        } else if (msg.what == 1111111) {
            NotifyInfo notify = (NotifyInfo)msg.obj;
            if (notify != null) {
                handleNotify(notify, false);
            }
        } else if (msg.what == ApiClient.NO_NETWORK) {
            // 不处理
        } else if (msg.what == 6666666) {
            // getCurrentIndex is 0-based, so adding 1 gives the 1-based pendingAction values 2, 3
            // and 4 that handleHomeStatus maps back to tabs; index 0 gives 1, which falls to the
            // default home tab.
            pendingAction = tabFragment.getCurrentIndex() + 1;
            queryHomeStatus();
        } else if (msg.what == 1000008) {
            // Same branch as the location-enabled path of checkLocationPermission; request code 1
            // is handled in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                startDeviceService();
            }
        } else if (msg.what == 8888888) {
            Object obj = msg.obj;
            // Only String payloads are forwarded as the new push id.
            if (obj != null && obj instanceof String) {
                pushService.updatePushId(obj.toString());
            }
        } else if (msg.what == 268435482) {
            Logger.info("MainActivity", "push 回掉服务器正常");
        } else if (msg.what == 268435483) {
            Logger.info("MainActivity", "push 回掉服务器错误");
        }
    }

    // 更新首页
    public void switchHomeFragment(Fragment fr) {
        // currentFragment is recorded even when the activity is finishing, but the transaction is
        // skipped in that case.
        currentFragment = fr;
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_home, fr).commitAllowingStateLoss();
        }
    }

    /**
     * Chooses the home page type from the status. Status 2 with a non-null fefuse error list uses
     * 5, status 4 with askStatus EXPIRED uses 15, and anything else uses the status itself, with
     * 17 also getting isOverdue true. For example, status 4 with any other askStatus loads type 4.
     */
    public void handleHomeStatus(HomeStatusInfo homeStatus) {
        // Saved before the page is chosen, so home_status always matches the last status handled,
        // including a cached one.
        SharedPrefs.put("home_status", homeStatus.status); // 保存 home status
        if (homeStatus.status == 2 && homeStatus.fefuse != null && homeStatus.fefuse.errorList != null) {
            homeFragment = ActivityNavigator.getHomeFragment(5);
        } else {
            if(homeStatus.status == 4 && !StringUtils.isEmpty(homeStatus.askStatus) && homeStatus.askStatus.equals("EXPIRED")){
                homeFragment = ActivityNavigator.getHomeFragment(15);
            } else {
                homeFragment = ActivityNavigator.getHomeFragment(homeStatus.status);
                if(homeStatus.status == 17){
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isOverdue",true);
                    homeFragment.setArguments(bundle);
                }
            }
        }
        // The status goes into the new slot 0 page and the limit page in slot 2; one of the
        // switchTab calls below then shows the chosen slot.
        homeFragment.setHomeStatus(homeStatus);
        fragments.set(0, homeFragment);
        fragments.get(2).setHomeStatus(homeStatus);

        // pendingAction 9 replaces the limit page with a fresh instance and follows the first
        // AppState jump flag that is set, clearing it; with no flag set it lands on the me tab.
        if (pendingAction == 9) {
            pendingAction = -1;
            LimitFragment limitFragment = new LimitFragment();
            limitFragment.setHomeStatus(homeStatus);
            fragments.set(2, limitFragment);
            if(AppState.jumpToHomeTab){
                AppState.jumpToHomeTab = false;
                switchTab(0, 1, true);
                showTitle(2, getString(R.string.home_title_new));
            } else if(AppState.jumpToOpenBoxTab){
                AppState.jumpToOpenBoxTab = false;
                switchTab(1, 2, false);
                showTitle(2, getString(R.string.tab_mh_head_lable));
            } else if(AppState.jumpToLimitTab){
                AppState.jumpToLimitTab = false;
                switchTab(2, 3, false);
                showTitle(2, getString(R.string.tab_limit_lable));
            } else {
                switchTab(3, 4, false);
                showTitle(2, getString(R.string.tab_me_label));
            }
        } else if (pendingAction == 5) {
            pendingAction = -1;
            switchTab(0, 1, true);
        } else if (pendingAction == 7) {
            switchTab(0, 1, true);
        } else {
            // 2, 3 and 4 are 1-based tab numbers and map to the slot one lower; any other value,
            // including -1, lands on the home tab.
            if (pendingAction == 4) {
                switchTab(3, 4, false);
            } else if (pendingAction == 2) {
                switchTab(1, 2, false);
            } else if (pendingAction == 3) {
                switchTab(2, 3, false);
            } else {
                switchTab(0, 1, true);
            }

            pendingAction = -1;
        }
    }

    /**
     * index is the 0-based slot and position the 1-based tab number, and callers keep them one
     * apart. Titles here always come from string resources, never from the AmountLimits overrides
     * that onTabSelected uses.
     */
    private void switchTab(int index, int position, boolean showRightButton) {
        String title = "";
        switchHomeFragment(fragments.get(index));
        tabFragment.selectTab(position);

        if(showRightButton){
            titleFragment.refreshRightButton();
        }else {
            titleFragment.hideRightButton();
        }

        if(position == 1){
            title = getString(R.string.home_title_new);
        } else if (position == 2) {
            title = getString(R.string.tab_mh_head_lable);
        } else if (position == 3) {
            title = getString(R.string.tab_limit_lable);
        } else if (position == 4) {
            title = getString(R.string.tab_me_label);
        }
        showTitle(2, title);
    }

    /**
     * Routes a notification by its status string. Among the calls in this class only onCreate
     * passes refresh as true, so only a launch notification makes the cash and goods statuses
     * query home status and set pendingAction.
     */
    void handleNotify(NotifyInfo notifyInfo, boolean refresh) {
        // status must be non-null, because equals is called on it directly.
        if (notifyInfo.status.equals("OFFLINE")) {
            showOfflineDialog(notifyInfo.desc);
        } else if (notifyInfo.status.equals("MAINTAIN")) {
            showMaintainDialog(notifyInfo.desc);
        } else if (notifyInfo.status.equals("SYSUPDATE")) {
            Logger.info("MainActivity", "--> update");
            // The 500 ms delay posts the check on the handler; checkingUpdate stays true until a
            // version result message clears it.
            if (!checkingUpdate) {
                checkingUpdate = true;
                Logger.info("MainActivity", "--> search");
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pushService.checkVersion(0);
                    }
                }, 500);
            }

        } else if (notifyInfo.status.equals("CASHSUCCESS") || notifyInfo.status.equals("CASHFAIL")) {
            // Index 3 is the me tab in 0-based terms; the page is refreshed only when it is the
            // one visible.
            if (tabFragment.getCurrentIndex() == 3) {
                Logger.debug("MainActivity", "-->提现成功，刷新我的tab界面");
                ((MeFragment)fragments.get(3)).refreshLoginState();
            }

            if (refresh) {
                queryHomeStatus();
                // Set after requestHomeStatus is called and read when a status result reaches
                // handleHomeStatus, which then lands on the me tab.
                pendingAction = 4;
            }

        } else if (notifyInfo.status.equals("GETGOOD") || notifyInfo.status.equals("GOODUSABLE")) {

            if (tabFragment.getCurrentIndex() == 1) {
                Logger.debug("MainActivity", "-->提现成功，刷新有钱拿界面");
                ((OpenBoxFragment)fragments.get(1)).loadPage();
            }
            if (refresh) {
                queryHomeStatus();
                pendingAction = 2;
            }
        } else if (notifyInfo.status.equals("CREDITPASSED")) {
            // Message 4444444 sets pendingAction 7 and refreshes status, so the result lands on
            // the home tab.
            sendMessage(4444444); // 授信成功
            NavigationUtils.onCreditPassed();
        } else if (notifyInfo.status.equals("OPT")) {
        } else if (notifyInfo.status.equals("OFFLINEALL")) {
            // The session is cleared before going to login; goLoginAndReset then resets the home
            // page behind the login screen.
            UserContext.logout();
            goLoginAndReset();
        } else if (notifyInfo.status.equals("PUSH_MASS")) { //内容推送
            if (StringUtils.isNotEmpty(notifyInfo.url)) {
                String isInner = notifyInfo.jumpInner;
                // jumpInner "0" opens the external browser; any other value, including null, opens
                // the url in WebActivity.
                if ("0".equals(isInner)) {
                    NavigationUtils.openBrowser(this, notifyInfo.url);
                } else {
                    Bundle arguments = new Bundle();
                    arguments.putString("url", notifyInfo.url);
                    NavigationUtils.startActivity(this, WebActivity.class, arguments, false);
                }
            }
        } else {
            // Statuses not listed above only refresh home status.
            queryHomeStatus();
        }
    }

    /**
     * Does nothing when no user is logged in, so status-driven page changes happen only for
     * logged-in users.
     */
    void queryHomeStatus() {
        if (UserContext.isLoggedIn()) {
            homeStatusService.requestHomeStatus(1);
        }
    }

    /**
     * Replaces slot 0 with the given home page type, shows it and selects tab 1; if
     * ActivityNavigator returns null, nothing changes.
     */
    public void loadHomeFragment(int type) {
        homeFragment = ActivityNavigator.getHomeFragment(type);
        if (homeFragment != null) {
            fragments.set(0, homeFragment);
            switchHomeFragment(homeFragment);
            showTitle(2, getString(R.string.home_title_new));
            tabFragment.selectTab(1);
        }
    }

    @Override
    public void onTitleRightClick() {
        // The event is recorded even when logged out, but only a logged-in user opens
        // MessageActivity.
        StatisticsUtils.addRecord("E00102", null);
        if (UserContext.isLoggedIn()) {
            ActivityNavigator.start(this, MessageActivity.class, 2);
        }
    }

    void showOfflineDialog(String msg) {
        // The dialog is built once and reused, so its text and the logout happen only on creation;
        // the button nulls the field so a later notice builds a new dialog. It cannot be
        // cancelled, so the button, which leads to login, is the only way out.
        if (forceMsgDialog == null) {
            UserContext.logout();
            forceMsgDialog = new ConfirmDialog2(this);
            forceMsgDialog.setCancelable(false);
            forceMsgDialog.setCanceledOnTouchOutside(false);
            forceMsgDialog.setMessage(msg);
            forceMsgDialog.setButton(getString(R.string.operator_dialog_i_know_btn), new View.OnClickListener() { // i know
                @Override
                public void onClick(View v) {
                    forceMsgDialog.dismiss();
                    forceMsgDialog = null;
                    goLoginAndReset();
                }
            });
        }

        // Repeated notices do not show the same dialog twice.
        if (!forceMsgDialog.isShowing()) {
            forceMsgDialog.show();
        }
    }

    void showMaintainDialog(String msg) {
        // Same reuse pattern as showOfflineDialog but without logout: a notice arriving while the
        // dialog exists keeps the old message.
        if (maintainDialog == null) {
            maintainDialog = new ConfirmDialog2(this);
            maintainDialog.setCancelable(false);
            maintainDialog.setCanceledOnTouchOutside(false);
            maintainDialog.setMessage(msg);
            maintainDialog.setButton(getString(R.string.operator_dialog_i_know_btn), new View.OnClickListener() { // i know
                @Override
                public void onClick(View v) {
                    maintainDialog.dismiss();
                    maintainDialog = null;
                }
            });
        }

        if (!maintainDialog.isShowing()) {
            maintainDialog.show();
        }
    }

    /**
     * Applies a status stored in AppState with pendingAction 9, so the AppState jump flags decide
     * the tab. It is called from onNewIntent and onResume and clears the stored value so it is
     * applied once.
     */
    void handlePendingHomeStatus() {
        if (AppState.pendingHomeStatus != null) {
            pendingAction = 9;
            handleHomeStatus(AppState.pendingHomeStatus);
            AppState.pendingHomeStatus = null;
            startDeviceDataService();
        }
    }

    void openFullScreenAd(String url) {
        // Waits 300 ms before launching FullScreenTransWebView, and marks operationsAdShown only
        // once launched; showOperationsAd checks that flag.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, FullScreenTransWebView.class);
                intent.putExtra("url",url);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.fullscreen_enter, R.anim.dialog_exit);

                AppState.operationsAdShown = true;
            }
        }, 300);
    }

    /**
     * Login opens at once; the reset 500 ms later returns slot 0 to home type 1, drops any pending
     * status and selects tab 1.
     */
    void goLoginAndReset() {
        startActivity(new Intent(this, LoginActivity.class));
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                homeType = 1;
                homeFragment = ActivityNavigator.getHomeFragment(homeType);
                fragments.set(0, homeFragment);
                AppState.pendingHomeStatus = null;
                switchHomeFragment(homeFragment);
                tabFragment.selectTab(1);
            }
        }, 500);
    }

    void checkLocationPermission() {
        // With location services off, this shows a two-button dialog whose right button opens
        // location settings, falling back to general settings when no activity handles that
        // action. onResume later closes the dialog and continues through message 1000008. With
        // location on, it requests ACCESS_FINE_LOCATION, or starts the device service if
        // permission is already granted.
        if (!KeyboardUtils.isLocationEnabled(this)) {
            if (locationServiceDialog == null) {
                locationServiceDialog = new TwoButtonDialog(this);
                String leftTxt = null;
                String rightTxt = null;

                locationServiceDialog.setLeftButton(leftTxt, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        locationServiceDialog.dismiss();
                    }
                });
                locationServiceDialog.setRightButton(rightTxt, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent settingIntent = new Intent();
                        settingIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivityForResult(settingIntent, 111);
                        } catch (ActivityNotFoundException ex) {
                            settingIntent.setAction(Settings.ACTION_SETTINGS);
                            startActivityForResult(settingIntent, 111);
                        }
                    }
                });
            }

            locationServiceDialog.show();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                startDeviceService();
            }
        }
    }

    private void checkNotification() {
        // Only when the flag is set and tab index 0 is current does it refresh status and clear
        // the flag; on other tabs the flag stays set for a later call.
        if (SharedPrefs.getBoolean("is_has_notification", false)) {
            if (tabFragment.getCurrentIndex() == 0) {
                queryHomeStatus();
                SharedPrefs.put("is_has_notification", false);
            }
        }
    }

    private void checkVersionUpdate() {
        // Only the first stored VersionRecord is used; versionno must be numeric, as it is parsed
        // with Integer.parseInt and compared with the installed version code.
        List<VersionRecord> list = VersionRecord.listAll(VersionRecord.class);
        if (list != null && list.size() > 0) {
            VersionRecord versionInfo = list.get(0);
            if (versionInfo != null) {
                int currentVersion = Integer.parseInt(versionInfo.versionno);
                int localVersion = KeyboardUtils.getVersionCode(this);
                if (currentVersion > localVersion) {
                    // promptRate 0 prompts every launch, -1 never, and any other N prompts until
                    // app_update_tip_count reaches N; with N equal to 3, the dialog appears on
                    // three launches and the count stops at 3.
                    if (versionInfo.promptRate == 0) {
                        showUpdateDialog(versionInfo);
                    } else if (versionInfo.promptRate != -1) {
                        int showCount = SharedPrefs.getInt("app_update_tip_count", 0);
                        if (showCount < versionInfo.promptRate) {
                            showUpdateDialog(versionInfo);
                            SharedPrefs.put("app_update_tip_count", showCount + 1);
                        }
                    }
                }
            }
        }
    }

    private void checkWelcomeAdv() {
        // Only the first advert for appPlace 1 with adverttype 0 is considered. Its image is
        // downloaded when its url differs, ignoring case, from the one saved after the last
        // successful download, or when the cached file is missing.
        String welcomeAdvUrl = SharedPrefs.getString("welcome_credit_adv");
        List<AdvertRecord> advertList = AdvertRecord.find(AdvertRecord.class, "appPlace = ?", String.valueOf(1));
        if (advertList != null && advertList.size() > 0) {
            if (advertList.get(0).adverttype == 0) {
                String url = advertList.get(0).adverturl;
                if (!url.equalsIgnoreCase(welcomeAdvUrl) || !(new File(AppConstants.StoragePaths.imageCacheDir + "welcome_credit_adv").exists())) {
                    downloadWelcomeAdv(url);
                }
            }
        }
    }

    private void showUpdateDialog(VersionRecord info) {
        // Skipped while AppState.forceDialogShowing is set, so a forced message blocks update
        // prompts; force 1 selects the overload with the extra false argument.
        if (!AppState.forceDialogShowing ) {
            if (info.force == 1) {
                NavigationUtils.showUpdateDialog(MainActivity.this, info, false);
            } else {
                NavigationUtils.showUpdateDialog(MainActivity.this, info);
            }
        }
    }

    private void checkForceMsg() {
        // Only the first ForceMsg record is considered, and only promptrate 0 with non-empty
        // content shows the blocking dialog.
        List<ForceMsg> list = ForceMsg.listAll(ForceMsg.class);
        if (list != null && list.size() > 0) {
            ForceMsg forceMsg = list.get(0);
            if (forceMsg.promptrate == 0) {
                if (StringUtils.isNotEmpty(forceMsg.content)) {
                    showForceDialog(forceMsg.content, forceMsg.title);
                }
            }
        }
    }

    /**
     * Sets forceDialogShowing, which suppresses update dialogs and operations adverts; both the
     * button and a double back press finish the activity.
     */
    private void showForceDialog(String content,String title) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setMessage(content);
        dialog.setTitleText(title);
        dialog.setMessageGravity(Gravity.CENTER);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == event.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back presses inside the dialog are consumed: presses at 0 and 1500 ms exit,
                    // while presses at 0 and 2500 ms only show the tip again.
                    if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                        ToastUtil.showToast(MainActivity.this, getString(R.string.exit_app_tips));
                        lastBackPressTime = System.currentTimeMillis();
                        return true;
                    } else {
                        lastBackPressTime = 0l;
                        finish();
                        return true;
                    }
                }
                return false;
            }
        });
        dialog.setButton(getString(R.string.system_update_lable), new View.OnClickListener() { //关闭更新
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AppState.forceDialogShowing = true;
        dialog.show();
    }

    private void downloadWelcomeAdv(String url) {
        // Makes sure the image cache directory exists, recreates an existing target file empty,
        // then starts a DownloadTask. The url is saved only on success and the file is deleted on
        // error or cancel, so checkWelcomeAdv retries on the next launch.
        File imgDir = new File(AppConstants.StoragePaths.imageCacheDir);
        if (!imgDir.exists()) { // 确保目录存在
            imgDir.mkdirs();
        }

        final File advFile = new File(imgDir, "welcome_credit_adv");
        try {
            if(advFile.exists()){
                advFile.delete();
                advFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponse(ProtocolType.ResponseEvent cause, ResponseInfo info) {
                if (ProtocolType.ResponseEvent.isFinish(cause)) {
                    if (ProtocolType.ResponseEvent.SUCCESS == cause) {
                        Logger.debug("MainActivity", "welcome广告下载成功");
                        SharedPrefs.put("welcome_credit_adv", url);
                    } else if (ProtocolType.ResponseEvent.ERROR == cause || ProtocolType.ResponseEvent.CANCEL == cause) {
                        advFile.delete();
                    }
                }
            }
        };

        DownloadTask task = new DownloadTask(url, advFile.getPath(), listener);
        task.start();
    }

    private void registerHomeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evsania.hcreditshort.HOME_UPDATE_STATUS");
        registerReceiver(homeStatusReceiver, filter);
    }

    /**
     * First press shows the exit tip and records the time; a second press within 2000 ms cancels
     * the toast and finishes.
     */
    private void handleBackPress() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            showToast(R.string.exit_app_tips);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            ToastUtil.cancel();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only when MeFragment is the page in frame_home; results arriving
        // on other tabs, including request code 111 from location settings, are not forwarded.
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.frame_home);
        if (fr != null && fr.getClass().getSimpleName().equals("MeFragment")) {
            fr.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (homeStatusReceiver != null) {
            unregisterReceiver(homeStatusReceiver);
        }
        // Reset so a new MainActivity instance can show the full-screen advert again.
        AppState.operationsAdShown = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 物理返回键
            // OpenBoxFragment decides first; the exit logic runs only when goBackIfPossible
            // returns true.
            if (currentFragment instanceof OpenBoxFragment) {
                // 返回键先交给OpenBoxFragment处理
                if (((OpenBoxFragment)fragments.get(1)).goBackIfPossible()) {
                    handleBackPress();
                }
            } else {
                handleBackPress();
            }
            // The back key is consumed in every case here, so the default back handling never
            // runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    boolean isAppOnTop()
    {
        // Compares the top activity of the first task returned by getRunningTasks(1) with this
        // class name.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ComponentName currentActivity = tasks.get(0).topActivity;
        String name =  MainActivity.class.getName();
        if (currentActivity.getClassName().equals(name)){
            return true;
        }

        return false;
    }

    /**
     * Uses the first advert record for the current account and decides by promptrate: -1 never, 0
     * once per activity lifetime via operationsAdShown, 1 up to times per day in a dated tip
     * record, 2 once in total via an undated record. Any exception during the lookup is caught and
     * printed.
     */
    private void showOperationsAd() {

        if(AppState.forceDialogShowing){ //强制提示弹窗显示时不弹运营广告
            return;
        }

        try{
            String userId = UserContext.getCurrentUser().getAccountId();
            List<OperationsAdRecord> adRecords = OperationsAdRecord.find(OperationsAdRecord.class,"userId = ?",userId);
            OperationsAdRecord adRecord = null;
            if(adRecords != null && adRecords.size() > 0){
                    adRecord = adRecords.get(0);
            }
            if(adRecord != null){
                String operationAdId = adRecord.operationsAdId;
                List<OperationsAdTipsRecord> adTipsRecords = OperationsAdTipsRecord.find(OperationsAdTipsRecord.class,"operationsAdId = ? and userId = ?",operationAdId,userId);
                // Proceeds when no advert was shown in this activity lifetime or no tip record yet
                // exists for this advert and user.
                if(!AppState.operationsAdShown || adTipsRecords == null || adTipsRecords.size() <= 0) {
                    if(adRecord.promptrate != -1){
                        if(adRecord.promptrate == 0){
                            if(!AppState.operationsAdShown) {
                                openFullScreenAd(adRecord.url);
                            }
                        }else if(adRecord.promptrate == 1){
                            // Dates are yyyyMMdd strings, so each day gets its own record. With
                            // times 2, the first showing today saves count 1 and a showing in a
                            // later activity lifetime raises it to 2; nothing more shows until the
                            // date changes.
                            String currentTime = DateUtils.formatNow("yyyyMMdd");
                            List<OperationsAdTipsRecord> todayTipsRecords = OperationsAdTipsRecord.find(OperationsAdTipsRecord.class,"date = ? and operationsAdId = ? and userId = ?", currentTime,operationAdId,userId);

                            if(todayTipsRecords == null || todayTipsRecords.size() == 0){
                                openFullScreenAd(adRecord.url);
                                OperationsAdTipsRecord tipsRecord = new OperationsAdTipsRecord(userId,operationAdId,currentTime,1);
                                OperationsAdTipsRecord.save(tipsRecord);
                            }else{
                                OperationsAdTipsRecord todayTipsRecord = todayTipsRecords.get(0);
                                if(todayTipsRecord.count < adRecord.times){
                                    openFullScreenAd(adRecord.url);
                                    todayTipsRecord.count++;
                                    OperationsAdTipsRecord.save(todayTipsRecord);
                                }
                            }
                        }else if(adRecord.promptrate == 2){
                            adTipsRecords = OperationsAdTipsRecord.find(OperationsAdTipsRecord.class, "operationsAdId = ? and userId = ?",operationAdId,userId);
                            if(adTipsRecords == null || adTipsRecords.size() == 0){
                                openFullScreenAd(adRecord.url);
                                // An empty date with count 0 marks the advert as shown for good.
                                OperationsAdTipsRecord tipsRecord = new OperationsAdTipsRecord(userId,operationAdId,"",0);
                                OperationsAdTipsRecord.save(tipsRecord);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every non-empty result is first forwarded to the me page in slot 3; request code 1 is
        // the location request made in this class.
        if (grantResults.length != 0) {
            fragments.get(3).onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) { //拒绝时，视情况弹出前往设置的对话框或再次申请
                    trackEvent("E00040");
                    // Permanent denial leads to the settings dialog; otherwise the request is
                    // repeated at once, so the prompt returns until the user grants it or denies
                    // it permanently.
                    if (PermissionHelper.isPermanentlyDenied(MainActivity.this, permissions[0])) {
                        showLocationSettingDialog();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else { //同意
                    trackEvent("E00039");
                    startDeviceService();
                }
            }
        }
    }

    void showLocationSettingDialog() {
        // One dialog is reused; the field is cleared after the settings button so a later denial
        // builds a new one.
        if (locationPermissionDialog == null) {
            locationPermissionDialog = new ConfirmDialog(this);
            locationPermissionDialog.setMessage(getString(R.string.permission_location_dialog));
            locationPermissionDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    locationPermissionDialog.dismiss();
                    locationPermissionDialog = null;
                    Intent intent = NavigationUtils.getAppSettingsIntent(MainActivity.this);
                    startActivity(intent);
                }
            });
        }
        locationPermissionDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the latest launch; a serialised notifyInfo extra
        // is handled without refresh, then any pending status is applied.
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent != null) {
            NotifyInfo notify = (NotifyInfo)intent.getSerializableExtra("notifyInfo");
            if (notify != null) {
                handleNotify(notify, false);
            }
        }

        handlePendingHomeStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the user comes back from settings with location on, the service dialog is closed
        // and message 1000008 continues with the permission step.
        if(KeyboardUtils.isLocationEnabled(this) && locationServiceDialog != null && locationServiceDialog.isShowing()){
            locationServiceDialog.dismiss();
            sendMessage(1000008);
        }

        // onTabSelected takes the 1-based 3 for the limit tab but does not move the tab bar, so
        // selectTab(3) follows it.
        if(AppState.selectLimitTabOnResume){
            AppState.selectLimitTabOnResume = false;
            onTabSelected(3);
            tabFragment.selectTab(3);
        }

        handlePendingHomeStatus();

        checkNotification();

        // Shows an advert that message 1610612739 deferred because this activity was not on top.
        if(AppState.pendingOperationsAd){
            AppState.pendingOperationsAd = false;
            showOperationsAd();
        }
    }

    /**
     * Starts DeviceService with do_type 5; it is called only on paths where location permission is
     * already granted.
     */
    private void startDeviceService() {
        Intent intent = new Intent(this, DeviceService.class);
        intent.setAction("com.evsania.hcreditshort.action.device.SERVICE_TYPE");
        intent.putExtra("do_type", 5);
        startService(intent);
    }

    /**
     * Same service with do_type 7, started only for a logged-in user, from onCreate when no
     * notification is pending and from handlePendingHomeStatus.
     */
    private void startDeviceDataService() {
        if(UserContext.isLoggedIn()){
            Intent intent = new Intent(this, DeviceService.class);
            intent.setAction("com.evsania.hcreditshort.action.device.SERVICE_TYPE");
            intent.putExtra("do_type", 7);
            startService(intent);
        }
    }
}
