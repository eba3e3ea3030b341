/*
 * Turns each AccountService call into one ApiClient request. Each method builds the form
 * parameters, takes the URL from ApiUrls and chooses the message codes that carry the reply to the
 * screens. The object keeps no state beyond the context passed to every call, so its methods can
 * be called in any order. Only requestInitData attaches an ApiClient.Call, which stores the app
 * configuration taken from the reply. Optional strings pass through orEmpty so those parameter
 * values are never null.
 */
package com.evsania.hcreditshort.business.account;

import android.content.Context;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;
import com.evsania.hcreditshort.business.upload.DataUploaderImpl;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ParseUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class AccountServiceImpl implements AccountService {

    /**
     * The only field; every request passes it on to ApiClient.
     */
    private final Context context;

    public AccountServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void requestInitData(String bankListTime, String areaListTime, String cashPurposeListTime,
                                String appListTime, DeviceInfoRequest deviceInfo) {
        // putAll runs after the list timestamps are added, so a device parameter with the same key
        // would replace one of them.
        Map<String, String> params = ApiClient.params("banklistTime", orEmpty(bankListTime),
                "arealistTime", orEmpty(areaListTime), "cashpurposeTime", orEmpty(cashPurposeListTime),
                "applistTime", orEmpty(appListTime));
        params.putAll(DataUploaderImpl.deviceParams(deviceInfo));
        ApiClient.post(context, ApiUrls.getInstance().getInitUrl(), params, false, 268435473, 268435474,
                new ApiClient.Call() {
                    @Override
                    public Object onResult(DynaCommonResult result) {
                        // Any reply but 200 falls back to the bundled asset
                        ParseUtils.saveAppConfig(result.retcode == 200 ? result : null);
                        // The reply is returned unchanged, whatever its retcode.
                        return result;
                    }

                    @Override
                    public void onFailure() {
                        // A transport failure stores the same null as a non-200 reply, so both
                        // paths end in the fallback configuration.
                        ParseUtils.saveAppConfig(null);
                    }
                });
    }

    @Override
    public void bindPush() {
        // The client id is the one PushReceiveService saved in the prefs
        String clientId = SharedPrefs.getString("getui_client_id");
        // Nothing is sent until a client id has been saved.
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        updatePushId(clientId);
    }

    @Override
    public void updatePushId(String clientId) {
        ApiClient.post(context, ApiUrls.getInstance().getUpdateDeviceTokenUrl(),
                ApiClient.params("clientid", clientId, "devicetype", 1), true, 268435477, 268435478);
    }

    @Override
    public void checkVersion(int from) {
        int okWhat = 268435467;
        int failWhat = 268435468;
        // Any from other than 1 or 2, including 0, keeps the first pair; for example, from 2 posts
        // with 268435579 and 268435580.
        if (from == 1) {
            okWhat = 268435567;
            failWhat = 268435578;
        } else if (from == 2) {
            okWhat = 268435579;
            failWhat = 268435580;
        }
        ApiClient.post(context, ApiUrls.getInstance().getCheckUpdateUrl(),
                ApiClient.params("versioncode", KeyboardUtils.getVersionCode(context), "devicetype", 1),
                false, okWhat, failWhat);
    }

    @Override
    public void uploadFiles(List<File> files, int mode, int type) {
        // ID front, back and face from IdentityAuthFragment get 0x10000051-0x10000053
        int okWhat = (mode == 0 || type == 3) ? 0x10000050 + type : 0x10000008;
        ApiClient.upload(context, ApiUrls.getInstance().getUploadUrl(), ApiClient.params("type", type, "mode", mode),
                files, okWhat, 0x10000009, 0x1000000A);
    }

    @Override
    public void login(String mobile, String passwordOrCode, int loginType, String deviceId) {
        // Only loginType 1 uses the password URL and key; any other value goes to the code URL,
        // with the value sent as code. Both paths share one code pair, so the reply does not show
        // which path ran.
        if (loginType == 1) {
            ApiClient.post(context, ApiUrls.getInstance().getLoginByPassUrl(), ApiClient.params("mobile", mobile,
                    "password", passwordOrCode, "logintype", loginType, "blackbox", deviceId), false, 536870913, 536870914);
        } else {
            ApiClient.post(context, ApiUrls.getInstance().getLoginByCodeUrl(), ApiClient.params("mobile", mobile,
                    "code", passwordOrCode, "logintype", loginType, "blackbox", deviceId), false, 536870913, 536870914);
        }
    }

    @Override
    public void sendSmsCode(String mobile, int type) {
        // RegisterActivity (type 1) runs over a live LoginActivity, so it has its own codes
        int okWhat = type == 1 ? 268435562 : 268435462;
        // For example, type 4 posts with 268435462 and 268435463, the pair that every type other
        // than 1 shares.
        int failWhat = type == 1 ? 268435564 : 268435463;
        ApiClient.post(context, ApiUrls.getInstance().getSendPhoneCodeUrl(),
                ApiClient.params("mobile", mobile, "type", type), false, okWhat, failWhat);
    }

    @Override
    public void checkSmsCode(String mobile, int type, String code) {
        ApiClient.post(context, ApiUrls.getInstance().getCheckSmsCodeUrl(),
                ApiClient.params("mobile", mobile, "type", type, "code", code), false, 268435475, 268435476);
    }

    @Override
    public void checkMobile(String mobile, int type) {
        ApiClient.post(context, ApiUrls.getInstance().getImageCodeCheckUrl(),
                ApiClient.params("mobile", mobile, "type", type), false, 268435480, 268435481);
    }

    @Override
    public void verifyImageCode(String mobile, String imageCode) {
        ApiClient.post(context, ApiUrls.getInstance().getCheckImageCodeUrl(),
                ApiClient.params("mobile", mobile, "imagecode", imageCode), false, 536870937, 536870938);
    }

    @Override
    public void register(String mobile, String password, String smsCode, String fmToken) {
        ApiClient.post(context, ApiUrls.getInstance().getRegisterByCodeUrl(), ApiClient.params("mobile", mobile,
                "password", password, "code", smsCode, "blackbox", fmToken), false, 536870921, 536870922);
    }

    @Override
    public void resetPassword(String mobile, String password, String smsCode, String idcard) {
        // A null idcard is sent as an empty string.
        ApiClient.post(context, ApiUrls.getInstance().getModifyPassByCodeUrl(), ApiClient.params("mobile", mobile,
                "password", password, "code", smsCode, "idcard", orEmpty(idcard)), true, 536870915, 536870916);
    }

    @Override
    public void recoverPassword(String mobile, String password, String smsCode, int needIdcard, String idcard) {
        // needIdcard goes out as the given int, and idcard is emptied when null, as in
        // resetPassword.
        ApiClient.post(context, ApiUrls.getInstance().getFindPassByCodeUrl(), ApiClient.params("mobile", mobile,
                "password", password, "code", smsCode, "needIdcard", needIdcard, "idcard", orEmpty(idcard)),
                false, 536870917, 536870918);
    }

    @Override
    public void setCashPassword(String password, String bankCardId, String idCard) {
        // bankCardId may be null and is then sent empty.
        ApiClient.post(context, ApiUrls.getInstance().getSetCashPassUrl(), ApiClient.params("password", password,
                "bankcardid", orEmpty(bankCardId), "idcard", idCard), true, 536870925, 536870926);
    }

    @Override
    public void logout() {
        // The callers clear the user themselves, so nothing is posted
        ApiClient.post(context, ApiUrls.getInstance().getLogoutUrl(), ApiClient.params(), true,
                ApiClient.SILENT, ApiClient.SILENT);
    }

    @Override
    public void modifyMobileStep1(String smsCode) {
        // Step one sends only the code; the new mobile goes in modifyMobile afterwards.
        ApiClient.post(context, ApiUrls.getInstance().getModifyMobileStep1Url(), ApiClient.params("code", smsCode),
                true, 0x20000007, 0x20000008);
    }

    @Override
    public void modifyMobile(String mobile, String smsCode) {
        // type 5 is fixed here and matches the SMS code type that the new mobile must have been
        // sent.
        ApiClient.post(context, ApiUrls.getInstance().getModifyMobileUrl(), ApiClient.params("mobile", mobile,
                "code", smsCode, "type", 5), true, 0x2000000F, 0x20000010);
    }

    @Override
    public void modifyCashPassword(String password, String smsCode) {
        ApiClient.post(context, ApiUrls.getInstance().getModifyCashPassByCodeUrl(), ApiClient.params("password",
                password, "code", smsCode), true, 0x20000011, 0x20000012);
    }

    @Override
    public void requestUserInfo() {
        ApiClient.post(context, ApiUrls.getInstance().getUserInfoUrl(), ApiClient.params(), true, 536870939, 536870940);
    }

    @Override
    public void updateHeadImage(String imageId) {
        ApiClient.post(context, ApiUrls.getInstance().getUpdateHeadImgUrl(),
                ApiClient.params("headimgid", imageId), true, 536870923, 536870924);
    }

    /**
     * Maps null to an empty string and returns every other value, including an empty one,
     * unchanged.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
