/*
 * Reply holding a retcode, a message and the list of system message records.
 */
package com.evsania.hcreditshort.api.system.data;

import com.evsania.hcreditshort.dao.SystemMsgRecord;

import java.io.Serializable;
import java.util.List;

/**
 * 系统消息列表
 */
public class SystemMsgResult implements Serializable {

    public int retcode;
    public String msg;
    public List<SystemMsgRecord> msgList;
}
