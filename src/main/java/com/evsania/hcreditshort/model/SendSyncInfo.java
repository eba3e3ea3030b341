package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 开户同步协议
 */
public class SendSyncInfo implements Serializable {

    public String code;
    public String name;
    public String desc;
}
