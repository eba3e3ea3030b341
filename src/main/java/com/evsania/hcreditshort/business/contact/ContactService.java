package com.evsania.hcreditshort.business.contact;

/**
 * 联系人提交. 结果通过 EventBus 发送
 */
public interface ContactService {

    /**
     * 每个参数为 "姓名&电话"
     */
    void submitContacts(String family, String friend, String colleague);
}
