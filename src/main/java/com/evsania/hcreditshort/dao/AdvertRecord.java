/*
 * Caches one advert per Sugar ORM row. The full constructor writes every column, mapping camelCase
 * parameters such as advertUrl onto the all-lowercase fields that name the columns.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;

/**
 * 广告(appplace 1 欢迎页, 2 首页顶部)
 */
public class AdvertRecord extends SugarRecord {

    public int adverttype;
    public String adverturl;
    public String content;
    public String opencontent;
    public int openmode;
    public int priority;
    public String publishtime;
    public int appplace;

    /**
     * Sugar needs this empty constructor to build the rows it loads.
     */
    public AdvertRecord() {
    }

    public AdvertRecord(int advertType, String advertUrl, String content, String openContent,
                        int openMode, int priority, String publishTime, int appPlace) {
        this.adverttype = advertType;
        this.adverturl = advertUrl;
        this.content = content;
        this.opencontent = openContent;
        this.openmode = openMode;
        this.priority = priority;
        this.publishtime = publishTime;
        this.appplace = appPlace;
    }
}
