/*
 * Contract for the credit-file requests; each method starts one asynchronous call and returns at
 * once, and the outcome arrives later as a message.
 */
package com.evsania.hcreditshort.business.archive;

import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;

/**
 * 征信资料: 首页状态、资料状态、银行卡列表和提交申请. 结果通过 EventBus 发送
 */
public interface ArchiveModel {

    /**
     * @param from 调用方: 1 首页, 0 登录页和错误页
     */
    void requestHomeStatus(int from);

    void queryBankList();

    void saveExpectAmount(int amount);

    void submitApply(String type, String sendSyncCode, DeviceInfoRequest deviceInfo);

    void checkArchiveStatus();

    void requestAuthStatus();
}
