/*
 * Runs startup: it checks storage and phone-state permissions, loads stored configuration and
 * device details, requests init data and system messages, shows a cached advert image, and finally
 * opens GuideActivity or MainActivity. The private handler decides when to leave. On message 0 it
 * finishes at once if the "show" extra was set, moves on when initReady is true, and otherwise
 * polls again every 500 ms. Returning users (guideShown) leave after a 3 s timer or the skip bar.
 * First-time users leave when the system-message request answers or fails. A refused permission
 * leads to a dialog that opens app settings and re-checks permissions when it is dismissed.
 */
package com.evsania.hcreditshort.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;
import com.evsania.hcreditshort.api.system.data.SystemMsgResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.message.MessageService;
import com.evsania.hcreditshort.dao.AdvertRecord;
import com.evsania.hcreditshort.dao.SystemMsgRecord;
import com.evsania.hcreditshort.helper.ClientInfoBuilder;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.ImageUtil;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.service.CommonService;
import com.evsania.hcreditshort.utils.DensityUtil;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.RoundProgressBar;

import java.util.List;

/**
 * 系统初始化流程
 */

public class InitActivity extends BasicActivity implements View.OnClickListener {
    private AccountService initApi;
    private MessageService messageService;
    private RoundProgressBar skipBar;
    /**
     * Read by the handler: while it is false, message 0 is re-sent every 500 ms instead of
     * leaving.
     */
    private boolean initReady = true;
    /**
     * Comes from the "show" extra. When true, the init and message requests are skipped and
     * message 0 only finishes this activity.
     */
    private boolean showRequested;
    /**
     * Set when the user goes to app settings from the permission dialog. onResume uses it to
     * dismiss the dialog on return.
     */
    private boolean awaitingPermissionSettings=false;
    /**
     * Copied from KEY_SHOW_GUIDER in startInit. True selects MainActivity as the target and
     * enables the skip bar and the 3 s timer.
     */
    private boolean guideShown=false;
    /**
     * Non-null only when the cached advert file decoded. Banner taps do nothing while it is null.
     */
    private Bitmap adBitmap;
    private ConfirmDialog permissionDialog;

    /**
     * Only for a VIEW intent that carries a data URI: logs its data query parameter and does
     * nothing else with it.
     */
    private void logIncomingData() {
        Intent intentIn = getIntent();
        if (Intent.ACTION_VIEW.equals(intentIn.getAction())) {
            Uri uri = intentIn.getData();
            if (uri != null) {
                String accesstoken = uri.getQueryParameter("data");
                Logger.debug("dev", "收到的参数为" + accesstoken);

            }
        }
    }

    private void initAdBanner() {
        skipBar = (RoundProgressBar) findViewById(R.id.skip_round_bar);
        // Only returning users get the countdown skip bar. First-time users leave once loading
        // ends, so it stays hidden for them.
        if(guideShown){
            skipBar.setVisibility(View.VISIBLE);
            skipBar.startCountdown();
            skipBar.setOnClickListener(this);
        }else{
            skipBar.setVisibility(View.GONE);
        }
        ImageView ad_banner = (ImageView) findViewById(R.id.iv_init_ad_banner);
        ad_banner.setOnClickListener(this);
        // Uses the bundled init_img when the cached welcome_credit_adv file is missing or
        // decodeFile returns null.
        adBitmap = ImageUtil.decodeFile(AppConstants.StoragePaths.imageCacheDir + "welcome_credit_adv");
        if (adBitmap == null) {
            ad_banner.setImageResource(R.mipmap.init_img);
        } else {
            ad_banner.setImageBitmap(adBitmap);

        }
    }

    /**
     * Starts CommonService with the main action and DO_TYPE 1. It runs on every startup, even when
     * showRequested skips the message request.
     */
    private void startCommonService() {
        Intent intent=new Intent(this, CommonService.class);
        intent.setAction("com.evsania.hcreditshort.action.main.SERVICE_TYPE");
        intent.putExtra("DO_TYPE", 1);
        startService(intent);
    }

    private void initDeviceInfo() {
        //初始化设备信息
        AmountLimits.screenWidth = DensityUtil.getScreenWidth(this);
        AmountLimits.screenHeight = DensityUtil.getScreenHeight(this);
        AmountLimits.screenDensity = DensityUtil.getDensity(this);
    }

    /**
     * Sends the list update times that initConfig loaded, so initConfig must run first, as
     * startInit ensures.
     */
    private void requestListData() {
        DeviceInfoRequest deviceInfoReq = new ClientInfoBuilder(this).build();
        if(!showRequested){
            initApi.requestInitData(AmountLimits.bankListTime, AmountLimits.areaListTime, AmountLimits.cashPurposeListTime, AmountLimits.appListTime, deviceInfoReq);
        }
    }

    /**
     * Both the success code and the failure code of the init request lead here. The message
     * request and the service start therefore happen whether init succeeded or not.
     */
    private void startUpdateAndService(){
        if(!showRequested){
            messageService.requestSystemMessages(1);
        }

        startCommonService();
    }

    /**
     * Builds the client identity from the SIM, the IMEI, two manifest meta-data values, a
     * yyyyMMddHHmmss timestamp and a fixed client type "1". It then loads the cached list times
     * and the login error limit. Each stored API address replaces the one in ApiUrls only when it
     * is non-empty; an unset preference defaults to "" and leaves ApiUrls unchanged.
     */
    private void initConfig() {
        SharedPrefs.put("is_show_notice_view", true);
        String simCardNum;
        //初始化设备信息
        simCardNum = KeyboardUtils.getSimSerialNumber(this);
        String simOperator = String.valueOf(KeyboardUtils.getSimOperator(this));
        String imei = KeyboardUtils.getImei(this);
        String client = "1";
        String millisecondTime = DateUtils.formatNow("yyyyMMddHHmmss");
        String productId = KeyboardUtils.getMetaData(this, "SINA_IF_PRODUCT_ID");
        String channel = KeyboardUtils.getMetaData(this, "UMENG_CHANNEL");
        AmountLimits.setClientInfo(simCardNum, simOperator, imei, client, millisecondTime, productId, channel, AmountLimits.clientToken);
        AmountLimits.bankListTime = SharedPrefs.getString("bank_list_time");
        AmountLimits.areaListTime = SharedPrefs.getString("area_list_time");
        AmountLimits.cashPurposeListTime = SharedPrefs.getString("cashpurpose_list_time");
        AmountLimits.appListTime = SharedPrefs.getString("ios_app_list_time");
        AmountLimits.maxLoginErrorNum = SharedPrefs.getInt("max_login_error_num");
        String fileUrl = SharedPrefs.getStringOrDefault("api_file_url", "");
        if (StringUtils.isNotEmpty(fileUrl)) {
            ApiUrls.getInstance().setFileUrl(fileUrl);
        }
        String userCenterUrl = SharedPrefs.getStringOrDefault("api_usercenter_url", "");
        if (StringUtils.isNotEmpty(userCenterUrl)) {
            ApiUrls.getInstance().setUserCenterUrl(userCenterUrl);
        }
        String apiUrl = SharedPrefs.getStringOrDefault("api_api_url", "");
        if (StringUtils.isNotEmpty(apiUrl)) {
            ApiUrls.getInstance().setBaseUrl(apiUrl);
        }

    }


    /**
     * Message 0 is the exit signal. It is sent by the 3 s timer, the skip bar, proceedToNext and
     * this handler's own 500 ms retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(showRequested){
                finish();
            }else {
                if (initReady) {  //初始化完成跳转到首页并销毁当前Activity
                    // Returning users go to MainActivity with the slide transition; first-time
                    // users see GuideActivity first. Either way this screen finishes.
                    if(guideShown){
                    startActivity(new Intent(InitActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    }else{
                        startActivity(new Intent(InitActivity.this, GuideActivity.class));
                    }
                    finish();

                } else {
                    // Re-sends message 0 every 500 ms until initReady is true. onDestroy clears
                    // these pending posts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                            Logger.info(logTag, "请求关闭>>>>延时500毫秒");

                        }
                    }, 500L);
                }
            }

        }
    };

    /**
     * Called only once checkPermissions reports both permissions held. For returning users it
     * schedules message 0 after 3000 ms. initConfig runs before requestListData because the
     * request reads the list times it loads.
     */
    void startInit(){
        // 在此处初始化App所有的初始信息
        guideShown = SharedPrefs.getBoolean("KEY_SHOW_GUIDER");
        if (guideShown) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }, 3000L);
        }
        initConfig();
        requestListData();
        initDeviceInfo();
        initAdBanner();
    }

    /**
     * Dispatches service results by message code. 268435473 and 268435474 both go on to the
     * message request; the second also shows a network-error toast.
     */
    @Override
    protected void handleMessage(Message msg) {
        if(msg.what==268435473){
            startUpdateAndService();

        }else if (msg.what == 268435474) { //获取系统信息
            //初始化失败
            Logger.warn(logTag, "--> 获取系统初始化 错误!");
            startUpdateAndService();
            showToast(R.string.base_network_error);
        }else if (msg.what == 268435477) {
            Logger.warn(logTag, "--> 个推更新成功");//个推更新成功失败
        } else if (msg.what == 268435478) {
            Logger.warn(logTag, "--> 个推更新失败");
        }

        // For -1879048191, the stored system messages are replaced only when retcode is 200 and
        // the list is non-empty: all old rows are deleted, then the new list is saved with
        // saveInTx. An empty or failed result keeps the previous messages. In every case, as with
        // -1879048190 and NO_NETWORK, startup continues.
        if (msg.what == -1879048191) {
            SystemMsgResult result = (SystemMsgResult) msg.obj;
            if(result.retcode== 200&&result.msgList!=null&&result.msgList.size()>0){
                    SystemMsgRecord.deleteAll(SystemMsgRecord.class);
                    SystemMsgRecord.saveInTx(result.msgList);

             }
          proceedToNext();
        }else if(msg.what==-1879048190){
            proceedToNext();
        }else if (msg.what == ApiClient.NO_NETWORK) {
            showToast(getString(R.string.base_no_network));
            proceedToNext();
        }else if(msg.what==268435479){
            initApi.bindPush();
        }
    }

    /**
     * Only first-time users leave on this path. Returning users are left to the 3 s timer or the
     * skip bar.
     */
    void proceedToNext(){
        if(!guideShown){
            initReady = true;
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void initServices() {
        initApi = ServiceManager.getService(AccountService.class);
        messageService = ServiceManager.getService(MessageService.class);
    }

    /**
     * Storage has its own text. Any other permission gets the phone-state text, which is inserted
     * into the permission_dialog format string.
     */
    void showPermissionRationale(String deniedPermission){
        String dialogStr = null;
        if(deniedPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            dialogStr = getString(R.string.permission_storage_dialog);
        }else{
            dialogStr = getString(R.string.permission_phone_state_dialog);
        }
        showPermissionDialog(String.format(getString(R.string.permission_dialog), dialogStr));
    }

    void showPermissionDialog(String message){
        // The dialog and its settings button are built once and reused; later calls only change
        // the message and show it again.
        if (permissionDialog==null) {
            permissionDialog = new ConfirmDialog(this);
            permissionDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentNav = NavigationUtils.getAppSettingsIntent(InitActivity.this);
                    startActivity(intentNav);
                    awaitingPermissionSettings = true;
                }
            });
        }
        permissionDialog.setMessage(message);
        permissionDialog.show();
        // The dismiss listener is set again on every call. On dismissal it re-checks both
        // permissions with code 33333 and starts init when the check returns true.
        permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(PermissionHelper.checkPermissions(InitActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 33333)){
                    startInit();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_init_ad_banner:
                if (adBitmap != null) {
                    // Uses the first advert record with appPlace 1. Mode 1 opens openContent in
                    // WebActivity only if the image name stored under welcome_credit_adv equals
                    // the record's adverturl, so the cached picture and the link belong to the
                    // same advert. Mode 3 opens openContent as a VIEW intent in a new task; any
                    // launch failure is printed and ignored.
                    List<AdvertRecord> queryImg = AdvertRecord.find(AdvertRecord.class, "appPlace = ?", String.valueOf(1));
                    if (queryImg != null && queryImg.size() > 0) {
                        int openMode = queryImg.get(0).openmode;
                        String openContent = queryImg.get(0).opencontent;
                        String image_name = queryImg.get(0).adverturl;
                        if (openMode == 1) {
                            String local_url = SharedPrefs.getString("welcome_credit_adv");
                            if(local_url.equalsIgnoreCase(image_name)){
                                if (StringUtils.isNotEmpty(openContent)) {
                                    // Stops the countdown and drops any queued message 0 before
                                    // the advert page opens.
                                    skipBar.stopCountdown();
                                    handler.removeMessages(0);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", openContent);
                                    bundle.putString("from", "init");
                                    NavigationUtils.startActivity(this, WebActivity.class, bundle, true);
                                }
                            }

                        } else if (openMode == 3) {
                            if (StringUtils.isNotEmpty(openContent)) {
                                try {
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(openContent));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }

                break;
            case R.id.skip_round_bar:
                //------------------------事件统计封装------------------------
                StatisticsUtils.addRecord("E00034",null);
                // Stops the countdown, drops any queued message 0 and sends a fresh one, so the
                // exit happens right away.
                if(v instanceof  RoundProgressBar){
                    ((RoundProgressBar)v).stopCountdown();
                }
                skipBar.stopCountdown();
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
                break;
            default:
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.trackEvent("P00001");
        setContentView(R.layout.activity_init);
        NavigationUtils.clearStack();
        if(getIntent()!=null){
            // Read before init, so requestListData and startUpdateAndService see it when they
            // decide whether to send requests.
            showRequested  = getIntent().getBooleanExtra("show", false);
            Logger.info(logTag, ">>>>" + showRequested);
        }

        // Init starts here only when the check returns true. Otherwise it waits for the permission
        // result or the settings dialog.
        if(PermissionHelper.checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 33333)){
            startInit();
        }
        logIncomingData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending 3 s timer and the 500 ms retries, so no GuideActivity or MainActivity
        // starts after this screen is gone.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode){
            case 33333:
                // An empty result array is ignored. Index 0 is storage and index 1 is phone state,
                // following the request order. A permanent denial shows the settings dialog and
                // returns; a plain denial runs the check again; when both are granted, init
                // starts.
                if (grantResult.length != 0) {
                    boolean storagePermitted = true, phonePermitted = true;
                    if (grantResult[0] == PackageManager.PERMISSION_DENIED) {
                        storagePermitted = false;
                        if(PermissionHelper.isPermanentlyDenied(this, permissions[0])){
                            showPermissionRationale(permissions[0]);
                            return;
                        }
                    }
                    if (grantResult.length>1&&grantResult[1] == PackageManager.PERMISSION_DENIED) {
                        phonePermitted=false;
                        if(PermissionHelper.isPermanentlyDenied(this, permissions[1])){
                            showPermissionRationale(permissions[1]);
                            return;
                        }
                    }
                    if(storagePermitted&&phonePermitted){
                        startInit();
                    }else{
                        PermissionHelper.checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 33333);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from settings the dialog is dismissed, and its listener re-checks the
        // permissions. The flag stops an ordinary resume from closing a dialog the user has not
        // acted on.
        if(permissionDialog!=null&&permissionDialog.isShowing() && awaitingPermissionSettings){
            awaitingPermissionSettings = false;
            permissionDialog.dismiss();
        }
    }

}
