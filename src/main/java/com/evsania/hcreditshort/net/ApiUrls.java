/*
 * Builds each server endpoint URL by appending a fixed path to one of three base addresses held by
 * one shared instance. Getters concatenate at call time, so a base changed through a setter
 * affects every later call but not strings a caller already holds. Login, account, message and
 * update endpoints use the user-centre base. Credit, bank, withdraw and repayment endpoints use
 * the main base, and only the upload endpoint uses the file base.
 */
package com.evsania.hcreditshort.net;

public class ApiUrls {
    /**
     * Created by the first getInstance call and reused after that. Every getter reads the base
     * fields of this one object.
     */
    private static ApiUrls instance;

    private String baseUrl = "https://app.acme.example/api";
    private String userCenterUrl = "https://app.acme.example/usercenter";
    private String fileUrl = "https://app.acme.example/file";

    private ApiUrls() {

    }

    public static ApiUrls getInstance() {
        if (instance == null) {
            instance = new ApiUrls();
        }
        return instance;
    }

    /**
     * Built from userCenterUrl like the other user centre URLs, so it follows setUserCenterUrl.
     */
    public String getInitUrl() {
        return userCenterUrl.concat("/sys/init");
    }

    public String getBatchInsertStatisticsUrl() {
        return userCenterUrl.concat("/sys/batchInsertStatistics");
    }

    public String getLogoutUrl() {
        return userCenterUrl.concat("/sys/logout");
    }

    public String getRegisterByCodeUrl() {
        return userCenterUrl.concat("/sys/registerByCode");
    }

    public String getSendPhoneCodeUrl() {
        return userCenterUrl.concat("/sys/sendPhoneCode");
    }

    public String getCheckSmsCodeUrl() {
        return userCenterUrl.concat("/sys/checkSmscode");
    }

    public String getLoginByPassUrl() {
        return userCenterUrl.concat("/sys/loginByPass");
    }

    public String getLoginByCodeUrl() {
        return userCenterUrl.concat("/sys/loginByCode");
    }

    public String getModifyPassByCodeUrl() {
        // Path text is sent exactly as written, so editing its spelling changes which endpoint is
        // called. The same holds for every other path in this class.
        return userCenterUrl.concat("/user/mofidyPassByCode");
    }

    public String getUserInfoUrl() {
        return userCenterUrl.concat("/sys/getUserInfo");
    }

    public String getFindPassByCodeUrl() {
        return userCenterUrl.concat("/sys/findPassByCode");
    }

    public String getModifyMobileStep1Url() {
        return userCenterUrl.concat("/user/mofidyModileOnStep1");
    }

    public String getModifyMobileUrl() {
        return userCenterUrl.concat("/user/mofidyModile");
    }

    public String getRefreshTokenUrl() {
        return userCenterUrl.concat("/sys/refershToken");
    }

    public String getPushCallBackUrl() {
        return userCenterUrl.concat("/sys/pushCallBack");
    }

    public String getCheckUpdateUrl() {
        return userCenterUrl.concat("/sys/checkUpdate");
    }

    public String getSuggestUrl() {
        return userCenterUrl.concat("/user/suggest");
    }

    public String getUpdateHeadImgUrl() {
        return userCenterUrl.concat("/user/updateHeadimgId");
    }

    public String getSetCashPassUrl() {
        return userCenterUrl.concat("/user/setCashPass");
    }

    public String getModifyCashPassByCodeUrl() {
        return userCenterUrl.concat("/user/mofidyCashPassByCode");
    }

    public String getSaveCardUrl() { return baseUrl.concat("/credit/saveCard"); }

    public String getIdCardUrl() {
        return baseUrl.concat("/third/face/idcard");
    }

    public String getSaveBankUrl() {
        return baseUrl.concat("/credit/saveBank");
    }

    public String getBankInfoUrl() {
        return baseUrl.concat("/third/getBankInfo");
    }

    public String getDeleteBankUrl() {
        return baseUrl.concat("/credit/deleteBank");
    }

    public String getSaveAddressUrl() {
        return baseUrl.concat("/credit/saveAddress");
    }

    public String getSaveContactUrl() {
        return baseUrl.concat("/credit/saveContact");
    }

    public String getSaveMediaUrl() {
        return baseUrl.concat("/credit/saveMedia");
    }

    public String getMainStatusUrl() {
        return baseUrl.concat("/credit/queryMainStatus");
    }

    public String getCreditStatusUrl() {
        return baseUrl.concat("/credit/queryCreditStatus");
    }

    public String getSubmitCreditUrl() {
        return baseUrl.concat("/credit/submitCredit");
    }

    public String getMoreInfoListUrl() {
        return baseUrl.concat("/credit/queryMoreinfoList");
    }

    public String getSubmitMoreInfoUrl() {
        return baseUrl.concat("/credit/submitMoreInfo");
    }

    public String getUploadRecordUrl() {
        return baseUrl.concat("/credit/uploadRecord");
    }

    public String getSaveGpsUrl() {
        return baseUrl.concat("/credit/saveGps");
    }

    public String getSaveDeviceInfoUrl() {
        return baseUrl.concat("/credit/saveDeviceinfo");
    }

    public String getSysMsgListUrl() {
        return userCenterUrl.concat("/sys/msglist");
    }

    public String getUserMsgListUrl() {
        return userCenterUrl.concat("/user/msglist");
    }

    /**
     * 格式参数依次为 time、username、sign、productId
     */
    public String getImageCodeUrl() {
        // The query string is already part of the result, so callers fill it with String.format
        // instead of appending their own. For example, String.format(url, t, u, s, p) puts t after
        // time= and p after productId=.
        return userCenterUrl.concat("/sys/getImagecode?time=%1$s&username=%2$s&sign=%3$s&productId=%4$s");
    }

    public String getCheckImageCodeUrl() {
        return userCenterUrl.concat("/sys/checkImagecode");
    }

    public String getUpdateDeviceTokenUrl() {
        return userCenterUrl.concat("/sys/updateDeviceToken");
    }

    public String getImageCodeCheckUrl() {
        return userCenterUrl.concat("/sys/getImagecodeCheck");
    }

    public String getUploadUrl() {
        return fileUrl.concat("/upload");
    }

    public String getApplyWithdrawUrl() {
        // Although its path starts with /user, this endpoint and the other /user paths below are
        // built on the main base, not the user-centre base. Moving one of them to the other base
        // changes the address it is sent to.
        return baseUrl.concat("/user/applyWithdrawYh");
    }

    public String getApplyRepaymentUrl() {
        return baseUrl.concat("/user/applyRepaymentYh");
    }

    public String getAskInfoUrl() {
        return baseUrl.concat("/user/getAskinfo");
    }

    public String getSubmitAskInfoUrl() {
        return baseUrl.concat("/user/submitAskinfo");
    }

    public String getRepaymentBasePageUrl() {
        return baseUrl.concat("/user/repaymentBasePage");
    }

    public String getRepaymentBaseSubListUrl() {
        return baseUrl.concat("/user/repaymentBaseSubList");
    }

    public String getRepaymentInfoUrl() {
        return baseUrl.concat("/user/repaymentInfo");
    }
    public String getBankListUrl() {
        return baseUrl.concat("/credit/queryBankList");
    }

    public String getProgressUrl() {
        return baseUrl.concat("/credit/queryProgress");
    }

    public String getSaveApplyAmountUrl() {
        return baseUrl.concat("/credit/saveApplyAmount");
    }

    /**
     * Only the main base has a getter. The user-centre and file bases can be set but not read
     * back.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Affects every user-centre getter from the next call on, including the init, message list and
     * image code URLs.
     */
    public void setUserCenterUrl(String userCenterUrl) {
        this.userCenterUrl = userCenterUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

}
