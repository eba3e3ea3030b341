/*
 * Static input checks (mobile format, password length) and amount formatting. Every format uses
 * Locale.US, so separators and the decimal point stay the same whatever the device locale is.
 */
package com.evsania.hcreditshort.platform.util;

import java.util.Locale;

/**
 * String checks and money formatting. Every method accepts null.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** 11 digits starting with 1. */
    public static boolean isMobile(String s) {
        // matches() tests the whole string, so "13812345678" passes while "+8613812345678" or a
        // 12-digit string fails.
        return s != null && s.matches("1\\d{10}");
    }

    public static boolean isLengthBetween(String s, int min, int max) {
        return s != null && s.length() >= min && s.length() <= max;
    }

    /** A password has 6 to 12 characters. */
    public static boolean isValidPassword(String s) {
        return isLengthBetween(s, 6, 12);
    }

    /** For display, e.g. 12,345.60. */
    public static String formatMoney(double amount) {
        // Adds grouping and rounds to two decimals, so 12345.6 gives "12,345.60".
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** A plain decimal that parses back, e.g. 12345.60. */
    public static String formatAmount(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** The amount as a URL parameter value. */
    public static String toMoneyString(double amount) {
        return formatAmount(amount);
    }

    /** The amount at the end of an input hint, e.g. 5,000.00元. */
    public static String formatHintAmount(double amount) {
        return formatMoney(amount) + "元";
    }

    /** The monthly instalment line. */
    public static String formatPayment(double amount) {
        return "每月等额" + formatMoney(amount) + "元";
    }

    /** Like String.substring, with the indexes clamped to the string; "" for null. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return "";
        }
        // Start is clamped into [0, length] first and end then into [start, length], so the range
        // can never be reversed: ("hello", -2, 10) gives "hello" and ("hello", 4, 2) gives "".
        start = Math.max(0, Math.min(start, s.length()));
        end = Math.max(start, Math.min(end, s.length()));
        return s.substring(start, end);
    }

    public static String substringFrom(String s, int start) {
        return s == null ? "" : substring(s, start, s.length());
    }
}
