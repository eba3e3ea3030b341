package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 用户消息
 */
public class MessageInfo implements Serializable {

    public String id;
    public String title;
    public String content;
    public String createtime;
    public String msgopenurl;
    public int isread;
}
