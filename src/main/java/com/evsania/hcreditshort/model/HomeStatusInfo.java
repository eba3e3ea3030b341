/*
 * Serializable tree behind the home screen: a top-level status, askStatus and money, plus one
 * nested object per phase (data entry, refusal, review, withdrawal ready, withdrawal in progress
 * and repayment). Every class in the tree is Serializable, so the whole tree can travel as one
 * Intent extra. A nested object that is never assigned stays null, so code reading a phase object
 * must allow for null.
 */
package com.evsania.hcreditshort.model;

import java.io.Serializable;
import java.util.List;

/**
 * 首页状态信息
 */
public class HomeStatusInfo implements Serializable {

    public int status;
    public String askStatus;
    // 首页显示金额
    public double money;
    public Dataing dataing;
    public Fefuse fefuse;
    public Prep prep;
    public WithDrawal withDrawal;
    public WithDrawalIng withDrawalIng;
    public Repayment repayment;

    /**
     * 资料填写中
     */
    public static class Dataing implements Serializable {
        public double applyamount;
        public boolean isContactFinish;
        public boolean isMediaFinish;
        public boolean isBankFinish;
        public boolean isAddressFinish;
        public boolean isIdCardFinish;
    }

    /**
     * 拒绝(也用于资料错误)
     */
    public static class Fefuse implements Serializable {
        public boolean isModify;
        public boolean isDataing;
        public boolean destroyflag;
        public boolean needAskInLoan;
        public String diversionUrl;
        public String askIndexUrl;
        public String servicetime;
        public String expecttime;
        public String apkFileUrl;
        /**
         * Uses the same ErrorInfo type that ErrorInfoManager stores per slot.
         */
        public List<ErrorInfo> errorList;
    }

    /**
     * 审核中
     */
    public static class Prep implements Serializable {
        public String committime;
        public String pretime;
        /**
         * Unlike committime and pretime, which are text, the countdown is a long.
         */
        public long countdowntime;
    }

    /**
     * 可提现
     */
    public static class WithDrawal implements Serializable {
        /**
         * The field is spelled bankkNumber in WithDrawal, WithDrawalIng and Repayment, so any
         * reader or mapping must use that exact spelling.
         */
        public String bankkNumber;
        public String bankName;
        public String bankLogo;
        public String bankBackground;
        public String bankid;
        public String content;
        public String errormsg;
        public String withdrawfailtip;
        public double creditline;
        public boolean showSuccess;
        public boolean showWithdrawFail;
        public boolean isDayWithdraw;
        public boolean showRepaymentAllSuccess;
        public int openmode;
    }

    /**
     * 提现中
     */
    public static class WithDrawalIng implements Serializable {
        public String bankid;
        public String bankkNumber;
        public String bankName;
        public String bankLogo;
        public String bankBackground;
        public String repaytime;
        public String expecttime;
        public String periodnumber;
        public double applyamount;
        public double factamount;
        public double installAmount;
        public double creditline;
    }

    /**
     * 还款
     */
    public static class Repayment implements Serializable {
        public String bankid;
        public String bankkNumber;
        public String bankName;
        public String bankLogo;
        public String bankBackground;
        public String content;
        public String repaytime;
        public String expecttime;
        /**
         * Period counts (periodnumber, repayperiod, totalperiod) are Strings, so arithmetic on
         * them needs parsing first.
         */
        public String periodnumber;
        public String repaymentID;
        /**
         * interestamount and latefeeamount are Strings while the other amounts are doubles, so
         * they must be parsed before they can be summed with the rest.
         */
        public String interestamount;
        public String latefeeamount;
        public String loantime;
        public String nextbilltime;
        public String nextrepaytime;
        public String repayperiod;
        public String totalperiod;
        public String repaystatus;
        public String errormsgA;
        public String errormsgB;
        public String errormsgC;
        public String errormsgAll;
        public boolean isDayRepayment;
        public boolean showSuccess;
        public boolean showOverdueOneSuccess;
        public boolean showOverdueSuccess;
        public boolean showRepaymentFail;
        public boolean showRepaymentSuccess;
        public int openmode;
        public int diffcount;
        public double applyamount;
        public double factamount;
        public double installAmount;
        public double totalamount;
        public double nowrepayamount;
        public double capitalamount;
        public double applyrepaymentamount;
        public double nowcapitalamount;
        public double nowhandfeeamount;
        public double nowlatefeeamount;
        public double returnedamount;
        public double feeamount;
        public double creditline;
        public double surplusAmount;
    }
}
