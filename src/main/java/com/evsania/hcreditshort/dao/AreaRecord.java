/*
 * Stores one region per Sugar ORM row with its code, name, level, sort number and parent code, all
 * set by the five-argument constructor.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 地区(datalevel 1 省, 2 市, 3 区)
 */
public class AreaRecord extends SugarRecord {

    public String areacode;
    public String areaname;
    public int datalevel;
    public int orderno;
    public String parentcode;

    public AreaRecord() {
    }

    public AreaRecord(String areaCode, String areaName, int dataLevel, int orderNo, String parentCode) {
        this.areacode = areaCode;
        this.areaname = areaName;
        this.datalevel = dataLevel;
        this.orderno = orderNo;
        this.parentcode = parentCode;
    }
}
