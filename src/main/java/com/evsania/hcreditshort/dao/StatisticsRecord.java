/*
 * Stores one statistics event with its id, start time and result text, all strings, in the table
 * named Statistics that @Table sets instead of the class-derived name.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

/**
 * 统计事件
 */
@Table(name = "Statistics")
public class StatisticsRecord extends SugarRecord {

    public String eventid;
    public String starttime;
    public String result;

    public StatisticsRecord() {
    }

    public StatisticsRecord(String eventid, String starttime, String result) {
        this.eventid = eventid;
        this.starttime = starttime;
        this.result = result;
    }
}
