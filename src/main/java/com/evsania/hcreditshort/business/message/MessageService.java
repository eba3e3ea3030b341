package com.evsania.hcreditshort.business.message;

/**
 * 系统消息和用户消息. 结果通过 EventBus 发送
 */
public interface MessageService {

    void requestSystemMessages(int type);

    void loadMessages(String type, int pageIndex, int pageSize);
}
