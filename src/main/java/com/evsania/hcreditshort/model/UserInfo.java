/*
 * Serializable account snapshot whose private fields are filled through UserInfoBuilder, which
 * writes straight into one UserInfo instance. After build, only the head image id and thumbnail
 * URL, zmxyAuthUrl, the change-phone and password flags, messageCount and timeChangeBankNum can
 * still change, through setters. Many fields have no getter, so other code cannot read them
 * directly.
 */
package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class UserInfo implements Serializable {

    private String accountId;
    private String city;
    private String createTime;
    private String headImgId;
    private String headImgOriginalUrl;
    private String headImgThumbnailUrl;
    private String id;
    private String idCard;
    private String mobile;
    private String nickname;
    private String realname;
    private String remark;
    private String username;
    private String token;
    private String videoId;
    private String carrierCode;
    private String zmxyAuthUrl;
    private int userType;
    private int sex;
    private int status;
    private int passwordFlag;
    private int cashPassFlag;
    private int messageCount;
    private int invitedCount;
    private int changePhoneFlag;
    private long tokenExpire;
    private double totalIncome;
    // 最近一次更换银行卡的时间
    private long timeChangeBankNum;

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }

    public long getTokenExpire() {
        return tokenExpire;
    }

    /**
     * Getter names lowercase the inner words, for example cashPassFlag is read through
     * getCashpassflag, so search by these spellings.
     */
    public int getCashpassflag() {
        return cashPassFlag;
    }

    // 头像使用缩略图地址
    public String getHeadimgUrl() {
        return headImgThumbnailUrl;
    }

    /**
     * Writes headImgThumbnailUrl, so getHeadimgThumbnailUrl then returns the same new value;
     * headImgOriginalUrl is left unchanged.
     */
    public void setHeadimgUrl(String url) {
        this.headImgThumbnailUrl = url;
    }

    public String getHeadimgThumbnailUrl() {
        return headImgThumbnailUrl;
    }

    /**
     * Changes only the id; the image URLs keep their old values until set separately.
     */
    public void setHeadimgId(String headImgId) {
        this.headImgId = headImgId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRealname() {
        return realname;
    }

    public String getZmxyAuthUrl() {
        return zmxyAuthUrl;
    }

    public void setZmxyAuthUrl(String zmxyAuthUrl) {
        this.zmxyAuthUrl = zmxyAuthUrl;
    }

    public int getChangephoneflag() {
        return changePhoneFlag;
    }

    /**
     * This setter, and the ones for passwordFlag and messageCount below, update an already built
     * object in place.
     */
    public void setChangephoneflag(int changePhoneFlag) {
        this.changePhoneFlag = changePhoneFlag;
    }

    public int getPasswordflag() {
        return passwordFlag;
    }

    public void setPasswordflag(int passwordFlag) {
        this.passwordFlag = passwordFlag;
    }

    public int getMessagecount() {
        return messageCount;
    }

    public void setMessagecount(int messageCount) {
        this.messageCount = messageCount;
    }

    public double getTotalincome() {
        return totalIncome;
    }

    public int getInvitedcount() {
        return invitedCount;
    }

    public void setTimeChangeBankNum(long timeChangeBankNum) {
        this.timeChangeBankNum = timeChangeBankNum;
    }

    /**
     * Each method writes into one shared UserInfo and returns this, so calls chain. Because build
     * returns that instance and not a copy, a builder call made after build changes the object
     * already handed out, and two build calls return the same object.
     */
    public static class UserInfoBuilder {

        /**
         * Created together with the builder and never replaced, so one builder always yields one
         * UserInfo.
         */
        private final UserInfo info = new UserInfo();

        public UserInfoBuilder accountId(String accountId) {
            info.accountId = accountId;
            return this;
        }

        public UserInfoBuilder city(String city) {
            info.city = city;
            return this;
        }

        public UserInfoBuilder createTime(String createTime) {
            info.createTime = createTime;
            return this;
        }

        public UserInfoBuilder headImgId(String headImgId) {
            info.headImgId = headImgId;
            return this;
        }

        public UserInfoBuilder headImgOriginalUrl(String headImgOriginalUrl) {
            info.headImgOriginalUrl = headImgOriginalUrl;
            return this;
        }

        public UserInfoBuilder headImgThumbnailUrl(String headImgThumbnailUrl) {
            info.headImgThumbnailUrl = headImgThumbnailUrl;
            return this;
        }

        public UserInfoBuilder id(String id) {
            info.id = id;
            return this;
        }

        public UserInfoBuilder idCard(String idCard) {
            info.idCard = idCard;
            return this;
        }

        public UserInfoBuilder mobile(String mobile) {
            info.mobile = mobile;
            return this;
        }

        public UserInfoBuilder nickname(String nickname) {
            info.nickname = nickname;
            return this;
        }

        public UserInfoBuilder realname(String realname) {
            info.realname = realname;
            return this;
        }

        public UserInfoBuilder remark(String remark) {
            info.remark = remark;
            return this;
        }

        public UserInfoBuilder username(String username) {
            info.username = username;
            return this;
        }

        public UserInfoBuilder token(String token) {
            info.token = token;
            return this;
        }

        public UserInfoBuilder videoId(String videoId) {
            info.videoId = videoId;
            return this;
        }

        public UserInfoBuilder carrierCode(String carrierCode) {
            info.carrierCode = carrierCode;
            return this;
        }

        public UserInfoBuilder zmxyAuthUrl(String zmxyAuthUrl) {
            info.zmxyAuthUrl = zmxyAuthUrl;
            return this;
        }

        public UserInfoBuilder userType(int userType) {
            info.userType = userType;
            return this;
        }

        public UserInfoBuilder sex(int sex) {
            info.sex = sex;
            return this;
        }

        public UserInfoBuilder status(int status) {
            info.status = status;
            return this;
        }

        public UserInfoBuilder passwordFlag(int passwordFlag) {
            info.passwordFlag = passwordFlag;
            return this;
        }

        public UserInfoBuilder cashPassFlag(int cashPassFlag) {
            info.cashPassFlag = cashPassFlag;
            return this;
        }

        public UserInfoBuilder messageCount(int messageCount) {
            info.messageCount = messageCount;
            return this;
        }

        public UserInfoBuilder invitedCount(int invitedCount) {
            info.invitedCount = invitedCount;
            return this;
        }

        public UserInfoBuilder changePhoneFlag(int changePhoneFlag) {
            info.changePhoneFlag = changePhoneFlag;
            return this;
        }

        public UserInfoBuilder tokenExpire(long tokenExpire) {
            info.tokenExpire = tokenExpire;
            return this;
        }

        public UserInfoBuilder totalIncome(double totalIncome) {
            info.totalIncome = totalIncome;
            return this;
        }

        /**
         * Fields never set keep Java defaults: null for Strings and 0 for ints, longs and doubles.
         */
        public UserInfo build() {
            return info;
        }
    }
}
