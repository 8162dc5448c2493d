package com.elnolin.forwatch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String DAY_FORMAT = "yyyy-M-d";
    private static final String[] WEEK_NAMES = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

    private static Date parseDay(String day) throws ParseException {
        return new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(day);
    }

    // whole days from day1 to day2, both "yyyy-M-d" (zero padding optional); an unreadable day
    // counts as far apart
    public static long getDays(String day1, String day2) {
        try {
            long diff = parseDay(day2).getTime() - parseDay(day1).getTime();
            // rounding absorbs a daylight-saving hour
            return Math.round(diff / (24 * 60 * 60 * 1000.0));
        } catch (ParseException e) {
            e.printStackTrace();
            return Long.MAX_VALUE;
        }
    }

    // Calendar.DAY_OF_WEEK of a "yyyy-M-d" day: 1 Sunday ... 7 Saturday; 0 if unreadable
    public static int getWeek(String day) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(parseDay(day));
            return c.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // label for a chat time "yyyyMMddHHmmss" (the chat_time its callers keep): "HH:mm" today,
    // "昨天" yesterday, the weekday within a week, else "yyyy-MM-dd"; unreadable text is shown as is
    public static String getShowTimeFormat(String time) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time);
        } catch (ParseException e) {
            return time;
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat(DAY_FORMAT, Locale.US);
        String day = dayFormat.format(date);
        long days = getDays(day, dayFormat.format(new Date()));
        if (days == 0) {
            return DateFormatUtils.formatDate("HH:mm", date);
        } else if (days == 1) {
            return "昨天";
        } else if (days > 1 && days <= 7) {
            return WEEK_NAMES[getWeek(day) - 1];
        }
        return DateFormatUtils.formatDate("yyyy-MM-dd", date);
    }
}
