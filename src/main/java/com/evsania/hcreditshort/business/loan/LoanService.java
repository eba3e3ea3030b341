package com.evsania.hcreditshort.business.loan;

/**
 * 借款进度和账单. 结果通过 EventBus 发送 (obj 为 DynaCommonResult)
 */
public interface LoanService {
    /** 申请和借款进度: 1048581 / 1048582 */
    void queryProgress(String loanId);

    /** 账单列表(从 0 开始的页): 1048583 / 1048584 */
    void queryBills(int pageIndex);

    /** 一笔借款的分期: 1048585 / 1048586 */
    void queryBillPeriods(String loanId);

    /** 一笔借款的详情: 1048587 / 1048588 */
    void queryBillInfo(String loanId);
}
