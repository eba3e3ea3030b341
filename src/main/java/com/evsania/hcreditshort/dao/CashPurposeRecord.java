/*
 * Caches loan purpose options as code, name and orderno rows; the constructor's short parameters
 * code and name map to purposecode and purposename.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 借款用途
 */
public class CashPurposeRecord extends SugarRecord {

    public String purposecode;
    public String purposename;
    public int orderno;

    public CashPurposeRecord() {
    }

    public CashPurposeRecord(String code, String name, int orderNo) {
        this.purposecode = code;
        this.purposename = name;
        this.orderno = orderNo;
    }
}
