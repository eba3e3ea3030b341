package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 还款明细(一期)
 */
public class RepaymentItem implements Serializable {

    public double capitalAmount;
    public double feeAmount;
    public double repayAmount;
    public String period;
    public String repayTime;
}
