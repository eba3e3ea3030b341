/*
 * Holds one system message; MessageServiceImpl fills it field by field, and its @Ignore id is
 * never stored.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * 系统消息
 */
public class SystemMsgRecord extends SugarRecord {

    @Ignore
    public String id;
    public String title;
    public String content;
    public String url;
    public String createtime;

    public SystemMsgRecord() {
    }
}
