/*
 * Contract for account requests. Every method starts one asynchronous request and returns nothing,
 * so callers wait for the matching success or failure message code that AccountServiceImpl
 * chooses.
 */
package com.evsania.hcreditshort.business.account;

import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;

import java.io.File;
import java.util.List;

/**
 * 账户: 初始化、登录注册、验证码、密码、版本、推送和文件上传. 结果通过 EventBus 发送
 */
public interface AccountService {

    /**
     * Each time value is the caller's last timestamp for that list; a null value is sent as an
     * empty string.
     */
    void requestInitData(String bankListTime, String areaListTime, String cashPurposeListTime,
                         String appListTime, DeviceInfoRequest deviceInfo);

    void bindPush();

    void updatePushId(String clientId);

    /**
     * @param from 调用方: 0 首页, 1 更多信息, 2 网页
     */
    void checkVersion(int from);

    /**
     * mode 0 or type 3 gives a success code that depends on type; every other combination shares
     * one code.
     */
    void uploadFiles(List<File> files, int mode, int type);

    /**
     * @param loginType 1 密码登录, 2 验证码登录
     */
    void login(String mobile, String passwordOrCode, int loginType, String deviceId);

    /**
     * type 1 gets its own success and failure codes; all other types share one pair.
     */
    void sendSmsCode(String mobile, int type);

    void checkSmsCode(String mobile, int type, String code);

    void checkMobile(String mobile, int type);

    void verifyImageCode(String mobile, String imageCode);

    void register(String mobile, String password, String smsCode, String fmToken);

    void resetPassword(String mobile, String password, String smsCode, String idcard);

    /**
     * needIdcard is sent as given; a null idcard is sent as an empty string.
     */
    void recoverPassword(String mobile, String password, String smsCode, int needIdcard, String idcard);

    void setCashPassword(String password, String bankCardId, String idCard);

    void logout();

    /** Step 1 of the mobile change: the SMS code (type 4) sent to the current mobile. 0x20000007 / 0x20000008 */
    void modifyMobileStep1(String smsCode);

    /** Step 2: the new mobile and its SMS code (type 5); answers like login. 0x2000000F / 0x20000010 */
    void modifyMobile(String mobile, String smsCode);

    /** A new cash password by the SMS code (type 4) of the current mobile. 0x20000011 / 0x20000012 */
    void modifyCashPassword(String password, String smsCode);

    void requestUserInfo();

    void updateHeadImage(String imageId);
}
