/*
 * Caches one app version offer with its download url, description and the force, devicetype and
 * promptRate integers.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 版本更新信息(force 1 强制更新; promptRate -1 不提示)
 */
public class VersionRecord extends SugarRecord {

    public String versionno;
    public String versionname;
    public String downurl;
    public String desc;
    public String updatetime;
    public int force;
    public int devicetype;
    public int promptRate;

    public VersionRecord() {
    }

    /**
     * updatetime is not a parameter and stays null; promptRate keeps camelCase while the other
     * fields are lowercase.
     */
    public VersionRecord(String versionNo, String versionName, String downUrl, String desc, int force,
                         int deviceType, int promptRate) {
        this.versionno = versionNo;
        this.versionname = versionName;
        this.downurl = downUrl;
        this.desc = desc;
        this.force = force;
        this.devicetype = deviceType;
        this.promptRate = promptRate;
    }
}
