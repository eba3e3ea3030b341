/*
 * Stores an account's uploaded media, any number of rows per accountId, with mediatype telling the
 * kinds apart.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

/**
 * 用户媒体资料(mediatype 2 视频)
 */
public class MediaRecord extends SugarRecord {

    @Column(name = "accountId")
    public String accountId;
    public String mediaid;
    public int mediatype;
    public String mediaurl;
    public String mediathumurl;
    @Ignore
    public String id;

    public MediaRecord() {
    }

    /**
     * mediathumurl is not set here and stays null until it is assigned.
     */
    public MediaRecord(String accountId, String mediaid, int mediatype, String mediaurl) {
        this.accountId = accountId;
        this.mediaid = mediaid;
        this.mediatype = mediatype;
        this.mediaurl = mediaurl;
    }
}
