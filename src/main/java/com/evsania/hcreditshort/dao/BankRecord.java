/*
 * Caches the bank list, one Sugar ORM row per bank, with the icon and background strings and the
 * orderno and commonflag integers stored exactly as given.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 银行列表(banktype 1 借记卡, 2 信用卡)
 */
public class BankRecord extends SugarRecord {

    public String bankcode;
    public String bankname;
    public int orderno;
    public int banktype;
    public String icon;
    public String background;
    public int commonflag;

    /**
     * Empty constructor that Sugar uses when loading rows.
     */
    public BankRecord() {
    }

    public BankRecord(String bankCode, String bankName, int orderNo, int bankType, String icon,
                      String background, int commonFlag) {
        this.bankcode = bankCode;
        this.bankname = bankName;
        this.orderno = orderNo;
        this.banktype = bankType;
        this.icon = icon;
        this.background = background;
        this.commonflag = commonFlag;
    }
}
