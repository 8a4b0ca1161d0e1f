/*
 * Picks a display pattern for a message date by comparing its calendar day and year with the
 * current time in the default time zone. The chat row and conversation list versions share
 * isSameDay and isSameYear, and the format wrappers only delegate. isCloseEnough checks, in either
 * argument order, whether two millisecond times fall within the 30 second window.
 */
package com.cyridor.app.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 消息时间的显示格式，以及两条消息是否近到可以共用一个时间标签。
 */
public class DateUtils {
    // 两条消息相差不到 30 秒时只显示前一条的时间
    private static final long INTERVAL_IN_MILLISECONDS = 30 * 1000;

    /**
     * 聊天行的时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "M月d日 HH:mm"，更早 "yyyy年M月d日 HH:mm"。
     */
    public static String getTimestampString(Date messageDate) {
        String pattern;
        // The checks run from nearest to furthest, so today wins over this year. A future date on
        // another day falls through to the same-year or full-date pattern.
        if (isSameDay(messageDate, 0)) {
            pattern = "HH:mm";
        } else if (isSameDay(messageDate, -1)) {
            pattern = "昨天 HH:mm";
        } else if (isSameYear(messageDate)) {
            pattern = "M月d日 HH:mm";
        } else {
            pattern = "yyyy年M月d日 HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(messageDate);
    }

    /**
     * 会话列表的时间：今天 "HH:mm"，昨天 "昨天"，今年 "M月d日"，更早 "yyyy年M月d日"。
     */
    public static String getTimestampString2(Date messageDate) {
        String pattern;
        if (isSameDay(messageDate, 0)) {
            pattern = "HH:mm";
        } else if (isSameDay(messageDate, -1)) {
            // Returns the fixed word directly, with no time of day.
            return "昨天";
        } else if (isSameYear(messageDate)) {
            pattern = "M月d日";
        } else {
            pattern = "yyyy年M月d日";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(messageDate);
    }

    /** 聊天行的时间，同 getTimestampString。 */
    public static String formatTimestamp(Date messageDate) {
        return getTimestampString(messageDate);
    }

    /** 列表中最新消息的时间，同 getTimestampString2。 */
    public static String formatTime(Date messageDate) {
        return getTimestampString2(messageDate);
    }

    public static boolean isCloseEnough(long time1, long time2) {
        long delta = time1 - time2;
        if (delta < 0) {
            delta = -delta;
        }
        // The comparison is strict: times exactly 30,000 ms apart are not close, while times
        // 29,999 ms apart are.
        return delta < INTERVAL_IN_MILLISECONDS;
    }

    public static boolean isCloseTime(long time1, long time2) {
        return isCloseEnough(time1, time2);
    }

    // dayOffset 0 为今天，-1 为昨天
    private static boolean isSameDay(Date date, int dayOffset) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so on 1 January an offset of -1 gives 31
        // December of the previous year. That is why both YEAR and DAY_OF_YEAR must match.
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        return day.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSameYear(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        return now.get(Calendar.YEAR) == target.get(Calendar.YEAR);
    }
}
