/*
 * Holds the liveness check media of one account, at most one row per unique accountId.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

/**
 * 活体检测信息
 */
public class LivingBodyUserRecord extends SugarRecord {

    // update() 以 @Unique 字段作为条件
    @Unique
    @Column(name = "accountId")
    public String accountId;
    public String mediaid;
    public String thumurl;
    public String url;
    @Ignore
    public String id;

    public LivingBodyUserRecord() {
    }

    /**
     * Takes mediaid first and accountId second; thumurl and url stay null.
     */
    public LivingBodyUserRecord(String mediaid, String accountId) {
        this.mediaid = mediaid;
        this.accountId = accountId;
    }
}
