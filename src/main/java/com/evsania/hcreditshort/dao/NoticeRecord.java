/*
 * Caches notices as url, content and an integer type per row, all set by the three-argument
 * constructor.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 公告
 */
public class NoticeRecord extends SugarRecord {

    public String url;
    public String content;
    public int type;

    public NoticeRecord() {
    }

    public NoticeRecord(String url, String content, int type) {
        this.url = url;
        this.content = content;
        this.type = type;
    }
}
