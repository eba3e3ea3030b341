/*
 * Static process-wide holder for the amount limits, the rate table, screen metrics, list
 * timestamps and client fields. Nothing here is final or synchronized: any code may overwrite a
 * field at any time, and readers see whatever was stored last, or 0 and null before the first
 * assignment. setClientInfo replaces eight client values in one call.
 */
package com.evsania.hcreditshort.net;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 额度、费率与客户端信息
 */
public final class AmountLimits {

    /** 月费率: 1, 2, 3 对应 3, 6, 12 期 */
    public static Map<Integer, BigDecimal> rates = new HashMap<>();
    public static double minAmount;
    public static double maxAmount;

    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;

    /**
     * These timestamps are plain Strings; this class neither compares nor parses them.
     */
    public static String bankListTime;
    public static String areaListTime;
    public static String cashPurposeListTime;
    public static String appListTime;
    public static String clientToken;
    public static String openBoxTitle;
    public static String limitTitle;
    public static int maxLoginErrorNum;

    //请求时携带的客户端信息
    public static String simCardNum;
    public static String simOperator;
    public static String imei;
    public static String client;
    public static String millisecondTime;
    public static String productId;
    public static String channel;

    /**
     * Overwrites all eight fields, clientToken included, so passing null for one of them clears
     * it.
     */
    public static void setClientInfo(String simCardNum, String simOperator, String imei, String client,
                                     String millisecondTime, String productId, String channel, String clientToken) {
        AmountLimits.simCardNum = simCardNum;
        AmountLimits.simOperator = simOperator;
        AmountLimits.imei = imei;
        AmountLimits.client = client;
        AmountLimits.millisecondTime = millisecondTime;
        AmountLimits.productId = productId;
        AmountLimits.channel = channel;
        AmountLimits.clientToken = clientToken;
    }
}
