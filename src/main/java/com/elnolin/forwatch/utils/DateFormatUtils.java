/*
 * Formats and parses dates with SimpleDateFormat in the device's default locale. A new formatter
 * is built on each call, so no formatter instance is shared between threads.
 */
package com.elnolin.forwatch.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    /**
     * 把日期按照指定格式转化成字符串
     *
     * @param format
     * @param time
     */
    public static String formatDate(String format, Object time) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        // DateFormat.format(Object) accepts a Date or a Number of epoch milliseconds; any other
        // type throws IllegalArgumentException.
        return sdf.format(time);
    }

    /**
     * 把字符串按照指定格式转化成日期
     *
     * @param format 日期字符串格式
     * @param time   日期字符串
     */
    public static Date parseDate(String format, String time) {
        Date d;
        try {
            // Null or empty input and unparsable text both yield null instead of an exception.
            if (!TextUtils.isEmpty(time)) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                d = sdf.parse(time);
            } else {
                d = null;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            d = null;
        }
        return d;
    }
}
