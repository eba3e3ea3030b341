/*
 * Marks accounts whose location upload succeeded; whether a row exists is the whole signal.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

import java.util.List;

/**
 * 定位信息上传状态
 */
public class GpsStatusRecord extends SugarRecord {

    public String accountid;

    public GpsStatusRecord() {
    }

    /**
     * Returns true when any row matches accountId; a null query result counts as none.
     */
    public static boolean isUpload(String accountId) {
        List<GpsStatusRecord> list = find(GpsStatusRecord.class, "accountid = ?", accountId);
        return list != null && list.size() > 0;
    }
}
