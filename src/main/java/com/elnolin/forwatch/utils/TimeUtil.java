package com.elnolin.forwatch.utils;

import java.util.Date;

public class TimeUtil {

    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentTime() {
        return DateFormatUtils.formatDate(FORMAT, new Date());
    }

    // null when the text is not in FORMAT
    public static Date parseDate(String time) {
        return DateFormatUtils.parseDate(FORMAT, time);
    }
}
