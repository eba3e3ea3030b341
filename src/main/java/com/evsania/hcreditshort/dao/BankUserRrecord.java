/*
 * Stores the bank card bound to an account. The unique accountId allows at most one row per
 * account, and the fields keep camelCase names, unlike most other records here.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

/**
 * 用户绑定的银行卡
 */
public class BankUserRrecord extends SugarRecord {

    // update() 以 @Unique 字段作为条件
    @Unique
    @Column(name = "accountId")
    public String accountId;
    public String bankCode;
    public String bankName;
    public String bankNumber;
    @Column(name = "bankType")
    public int bankType;
    public String openProvince;
    public String openCity;
    public String bankLogo;
    public String bankBackground;
    @Ignore
    public String id;

    public BankUserRrecord() {
    }

    /**
     * bankNumber comes before bankName in the parameters, the reverse of the field order; bankLogo
     * and bankBackground stay null.
     */
    public BankUserRrecord(String accountId, String bankCode, String bankNumber, String bankName,
                           int bankType, String openProvince, String openCity) {
        this.accountId = accountId;
        this.bankCode = bankCode;
        this.bankNumber = bankNumber;
        this.bankName = bankName;
        this.bankType = bankType;
        this.openProvince = openProvince;
        this.openCity = openCity;
    }
}
