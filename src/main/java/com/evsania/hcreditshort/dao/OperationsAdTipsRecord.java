/*
 * Counts how often a campaign was shown to a user on one date; count is stored as given, and
 * nothing here increments it.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 运营广告已提示次数(date 为 yyyyMMdd)
 */
public class OperationsAdTipsRecord extends SugarRecord {

    public String userid;
    public String operationsadid;
    public String date;
    public int count;

    public OperationsAdTipsRecord() {
    }

    public OperationsAdTipsRecord(String userId, String operationsAdId, String date, int count) {
        this.userid = userId;
        this.operationsadid = operationsAdId;
        this.date = date;
        this.count = count;
    }
}
