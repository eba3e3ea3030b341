/*
 * Keeps the signed-in user in static memory and mirrors it to the file UserInfoCenter.dat, with
 * its token and expiry copied into public static fields. init must run first because every file
 * read and write goes through the stored context. saveUser and getCurrentUser fill memory and the
 * token fields. logout and clearCachedState reset them along with cached app state.
 */
package com.evsania.hcreditshort.net;

import android.content.Context;

import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.model.UserInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * 用户上下文
 * <p/>
 */
public class UserContext {
    private static Context appContext;
    private static UserInfo currentUser;
    //征信用户token和过期时间
    public static String token;
    public static long tokenExpire;


    public static void init(Context context) {
        appContext = context;
        // Loading here means isLoggedIn, which checks only memory, reflects a user saved in an
        // earlier run.
        getCurrentUser();
    }

    /**
     * 保存登录用户
     */
    public static void saveUser(UserInfo user) {
        // The user must not be null, because the next lines read its token. The file write comes
        // last, after memory, token and preferences are updated.
        currentUser = user;
        //征信
        token = currentUser.getToken();
        tokenExpire = currentUser.getTokenExpire();

        //保存现金密码设置标记
        SharedPrefs.put("cashpass_flag", user.getCashpassflag());
        //保存头像链接
        SharedPrefs.put("user_icon_url", user.getHeadimgThumbnailUrl());

        Logger.debug("UserContext", "--> tokenExpire format time：" + tokenExpire);
        NavigationUtils.saveObject(appContext, "UserInfoCenter.dat", user);
    }

    /**
     * 是否已经登录
     */
    public static boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * 获取当前登录用户,未登录时返回null
     */
    public static UserInfo getCurrentUser() {
        // Reads the file only while no user is in memory. Until the file holds a UserInfo, each
        // call reads it again and returns null.
        if (currentUser == null) {
            synchronized (UserInfo.class) {
                if (currentUser == null) {
                    //获取用户信息
                    Object userObj = NavigationUtils.loadObject(appContext, "UserInfoCenter.dat");
                    //用户信息不为空
                    if (userObj != null && userObj instanceof UserInfo) {
                        currentUser = (UserInfo) userObj;

                        //征信
                        token = currentUser.getToken();
                        tokenExpire = currentUser.getTokenExpire();

                        Logger.debug("UserContext", "--> tokenExpire format time：" + tokenExpire);
                    }

                }
            }
        }
        return currentUser;
    }

    public static void persistUser(UserInfo userInfo) {
        // Only the file changes. The in-memory user and the token fields keep their old values, so
        // getCurrentUser returns the earlier object until memory is cleared.
        NavigationUtils.saveObject(appContext, "UserInfoCenter.dat", userInfo);
    }

    /**
     * 退出登录,清除内存中和文件中的用户信息
     */
    public static void logout() {
        // A non-empty mobile is first kept under "login_mobile". Memory, file, token and cached
        // state are cleared in every case.
        if (appContext != null && currentUser != null) {
            if (!StringUtils.isEmpty(currentUser.getMobile())) {
                SharedPrefs.put("login_mobile", currentUser.getMobile());
            }
            // An empty string is written instead of deleting the file. It fails the instanceof
            // check on the next load, so no user is reported.
            NavigationUtils.saveObject(appContext, "UserInfoCenter.dat", "");
            currentUser = null;
            AppConstants.loggedIn = false;
        }
        token = null;
        tokenExpire = 0;
        clearCachedState();

    }

    /**
     * Null checks let this run more than once, and it is public, so cached state can be reset
     * without logging out. Preferences go back to their start values: home_status 1, flags false
     * and image paths empty.
     */
    public static void clearCachedState() {
        if (AppState.pendingItems != null) {
            AppState.pendingItems.clear();
            AppState.pendingItems = null;
        }
        AppState.isReady = false;
        AppState.isSubmitted = false;
        AppState.pendingToken = null;
        if (AppState.uploadState != null) {
            // The flags are cleared on the old object before the reference is dropped, so any code
            // still holding that object sees it as stopped.
            AppState.uploadState.isRunning = false;
            AppState.uploadState.pendingPath = null;
            AppState.uploadState = null;
        }

        // 清空错误提示信息
        ErrorInfoManager.getInstance().reset();

        //清除首页征信状态
        SharedPrefs.put("home_status", 1);

        //清除身份信息
        SharedPrefs.put("id_card_finish", false);
        SharedPrefs.put("live_body_finish", false);

        //绑卡开户页是否被修改过
        SharedPrefs.put("open_account_is_modify", false);
        SharedPrefs.put("is_modify_for_no_reason", false);

        SharedPrefs.put("is_show_computer_audit_fragment", false);

        //证件图片路径
        SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", "");
        SharedPrefs.put("ID_CARD_BACK_FILE_PATH", "");

        //首页征信信息对象
        NavigationUtils.saveObject(appContext, "HomeStatusInfo.dat", "");

        //清除是否显示过提现显示条
        SharedPrefs.put("is_show_withdraw_fail", false);
        AppState.withdrawFailShown = false;
    }

}
