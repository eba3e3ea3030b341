/*
 * Contract for bank card requests; each is asynchronous, and its outcome is delivered later as a
 * message.
 */
package com.evsania.hcreditshort.business.bank;

import com.evsania.hcreditshort.api.bank.data.BankInfoResult;

/**
 * 银行卡: 绑卡、查询银行和解绑. 结果通过 EventBus 发送
 */
public interface BankApi {

    void submitBankInfo(BankInfoResult bankInfo);

    /**
     * @param expectType 1 借记卡, 2 信用卡
     */
    void queryBankName(String cardNumber, int expectType);

    void unbindCard(String id);
}
