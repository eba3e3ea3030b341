/*
 * Caches help-centre categories as rows of helptypeid, a sort integer and typename, one Sugar ORM
 * row each.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 帮助中心分类
 */
public class HelpTypeRecord extends SugarRecord {

    public String helptypeid;
    public int sort;
    public String typename;

    public HelpTypeRecord() {
    }

    public HelpTypeRecord(String helptypeid, int sort, String typename) {
        this.helptypeid = helptypeid;
        this.sort = sort;
        this.typename = typename;
    }
}
