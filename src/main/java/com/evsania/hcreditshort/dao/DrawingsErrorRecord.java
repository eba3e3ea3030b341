/*
 * Only the empty constructor exists, so callers fill accountid, day and errorCount themselves.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 提现密码当日错误次数(day 为 yyyyMMdd)
 */
public class DrawingsErrorRecord extends SugarRecord {

    public String accountid;
    public String day;
    public int errorCount;

    public DrawingsErrorRecord() {
    }
}
