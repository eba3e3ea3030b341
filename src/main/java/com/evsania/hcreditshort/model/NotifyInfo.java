package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 推送通知
 */
public class NotifyInfo implements Serializable {

    public String status;
    public String desc;
    public String url;
    // "0" 用浏览器打开 url, 其它在应用内打开
    public String jumpInner;
}
