/*
 * One shared instance. The set methods store patterns, update formats the current moment with them
 * into strings, and the getters return those strings until the next update. The getters give null
 * before the first update. update needs every pattern set first, because SimpleDateFormat throws
 * NullPointerException on a null pattern.
 */
package util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the SimpleDateFormat patterns of the widget's texts and the texts of the last update.
 */
public class DateFormatHelper {

    private static DateFormatHelper instance;

    private String hourPattern, minutePattern, monthPattern, dayPattern, weekPattern;
    private Locale weekLocale;
    private String hour, minute, second, month, day, weekDay, amPm;

    public static synchronized DateFormatHelper getInstance() {
        if (instance == null) {
            instance = new DateFormatHelper();
        }
        return instance;
    }

    public void setTimeFormat(String hour, String minute) {
        hourPattern = hour;
        minutePattern = minute;
    }

    public void setDateFormat(String month, String day, String year) {
        monthPattern = month;
        dayPattern = day;
    }

    public void setWeekFormat(String pattern, Locale locale) {
        weekPattern = pattern;
        weekLocale = locale;
    }

    /**
     * Formats the current time with the patterns set, in the locale of the context's resources.
     */
    public void update(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // One Date serves every field, so hour and minute cannot straddle a minute change within a
        // single update.
        Date now = new Date();
        hour = format(hourPattern, locale, now);
        minute = format(minutePattern, locale, now);
        // Seconds and am/pm use the fixed patterns "ss" and "a". No setter changes them.
        second = format("ss", locale, now);
        month = format(monthPattern, locale, now);
        day = format(dayPattern, locale, now);
        amPm = format("a", locale, now);
        // The weekday uses the locale given to setWeekFormat, not the locale of the resources.
        weekDay = format(weekPattern, weekLocale, now);
    }

    private static String format(String pattern, Locale locale, Date date) {
        // A new formatter is built on each call, so no formatter state is shared between calls or
        // threads.
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    public String getHour() { return hour; }

    public String getMinute() { return minute; }

    public String getSecond() { return second; }

    public String getMonth() { return month; }

    public String getDay() { return day; }

    public String getWeekDay() { return weekDay; }

    public String getAmPm() { return amPm; }
}
