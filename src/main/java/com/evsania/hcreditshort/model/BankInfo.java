/*
 * Serializable bean for one bank card. banktype is the only numeric field; the days are Strings.
 */
package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 银行卡信息(banktype 1 借记卡, 2 信用卡)
 */
public class BankInfo implements Serializable {

    public String id;
    public String bankcode;
    public String bankname;
    public String banknumber;
    public String bankLogo;
    public String bankBackground;
    public String opencity;
    public String openprovince;
    public String repayday;
    public String validityday;
    public int banktype;
}
