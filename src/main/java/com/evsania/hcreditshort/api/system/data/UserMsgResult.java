/*
 * Reply holding a retcode, a message and the user's own message list.
 */
package com.evsania.hcreditshort.api.system.data;

import com.evsania.hcreditshort.model.MessageInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 用户消息列表
 */
public class UserMsgResult implements Serializable {

    public int retcode;
    public String msg;
    public List<MessageInfo> msgList;
}
