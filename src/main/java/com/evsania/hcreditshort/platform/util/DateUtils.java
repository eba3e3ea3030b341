package com.evsania.hcreditshort.platform.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting helpers.
 */
public class DateUtils {

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Parses date with pattern and returns it as yyyy-MM-dd; returns the input when it does not parse ("" for null). */
    public static String formatDate(String date, String pattern) {
        if (date == null) {
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(pattern, Locale.US).parse(date);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /** The current value of a Calendar field; Calendar.MONTH is 1-based (January = 1). */
    public static int getCurrentField(int calendarField) {
        int value = Calendar.getInstance().get(calendarField);
        return calendarField == Calendar.MONTH ? value + 1 : value;
    }
}
