/*
 * Form data for saving a bank card, read field by field by BankApiImpl.submitBankInfo; there an
 * operateType of 0 is treated as a debit card and left out of the request.
 */
package com.evsania.hcreditshort.api.bank.data;

import java.io.Serializable;

/**
 * 保存银行卡请求(operateType 2 添加信用卡, 3 修改还款日)
 */
public class BankInfoResult implements Serializable {

    public String id;
    // 卡号
    public String bankcode;
    public String bankname;
    // 银行编码
    public String bankno;
    public String repayday;
    public String validityday;
    public String starttime;
    public String endtime;
    public String openprovince;
    public String opencity;
    public int banktype;
    public int operateType;

    public BankInfoResult() {
    }

    /**
     * Sets only the bank and area fields; the rest stay null, and banktype and operateType stay 0.
     */
    public BankInfoResult(String bankCode, String bankNumber, String province, String cityCode) {
        // 与信用卡页面一致: bankcode 存卡号, bankno 存银行编码
        this.bankno = bankCode;
        this.bankcode = bankNumber;
        this.openprovince = province;
        this.opencity = cityCode;
    }
}
