/*
 * Declares the two money-moving requests, repaying and drawing, each answered through EventBus
 * rather than a return value.
 */
package com.evsania.hcreditshort.business.loan;

/**
 * 提现和还款. 结果通过 EventBus 发送
 */
public interface RepayService {

    /**
     * @param amount "0" 表示还当期应还
     */
    void repay(String amount, String bankId);

    void applyDrawings(int amount, String tradePassword, String purposeCode, String smsCode, String periods,
                       String creditCardId, String bankId);
}
