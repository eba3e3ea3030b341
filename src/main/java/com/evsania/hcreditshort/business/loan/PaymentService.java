package com.evsania.hcreditshort.business.loan;

/**
 * 已注册, 暂无调用方
 */
public interface PaymentService {
}
