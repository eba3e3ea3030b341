/*
 * Stores one campaign's url and prompting settings for one user, keyed by userid and
 * operationsAdId. The field is named operationsAdId here but operationsadid in
 * OperationsAdTipsRecord.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 运营广告配置(promptrate -1 不提示, 0 每次启动, 1 每天 times 次, 2 只提示一次)
 */
public class OperationsAdRecord extends SugarRecord {

    public String userid;
    public String operationsAdId;
    public String url;
    public int promptrate;
    public int times;

    public OperationsAdRecord() {
    }

    public OperationsAdRecord(String userId, String operationsAdId, String url, int promptRate, int times) {
        this.userid = userId;
        this.operationsAdId = operationsAdId;
        this.url = url;
        this.promptrate = promptRate;
        this.times = times;
    }
}
