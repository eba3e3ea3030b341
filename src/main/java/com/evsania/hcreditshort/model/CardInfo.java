/*
 * Serializable bean for an identity card submission. The constructor fills the name, number, both
 * image ids and infoSource, while starttime and endtime stay null until assigned directly.
 */
package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 提交的身份证信息(infoSource 1 手动输入, 2 识别)
 */
public class CardInfo implements Serializable {

    public String realName;
    public String idCardNo;
    public String frontImageId;
    public String backImageId;
    public int infoSource;
    public String starttime;
    public String endtime;

    public CardInfo(String realName, String idCardNo, String frontImageId, String backImageId, int infoSource) {
        this.realName = realName;
        this.idCardNo = idCardNo;
        this.frontImageId = frontImageId;
        this.backImageId = backImageId;
        this.infoSource = infoSource;
    }
}
