/*
 * Declares message requests, namely system messages by type, paged user messages and feedback, all
 * delivering results through EventBus.
 */
package com.evsania.hcreditshort.business.message;

/**
 * 系统消息和用户消息. 结果通过 EventBus 发送
 */
public interface MessageService {

    void requestSystemMessages(int type);

    void loadMessages(String type, int pageIndex, int pageSize);

    /**
     * 意见反馈 (user/suggest): -1879048187 (0x90000005) / -1879048186 (0x90000006), codes no
     * other call uses.
     */
    void sendFeedback(String content);
}
