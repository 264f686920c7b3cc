/*
 * Formats and parses calendar dates: the current date as dd/MM/yyyy, parsing that form back,
 * rendering a millisecond string as a Chinese or English date with weekday, comparing two
 * dd/MM/yyyy strings, and building a date-plus-milliseconds suffix. A static initializer fills
 * MONTH_SHORT_ENGLISH once at class load, and every other method creates its own SimpleDateFormat
 * per call.
 */
package com.nordevik.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {
    private static final String[] WEEKS_CHINESE = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private static final String[] WEEKS_ENGLISH = {"Sun", "Mon", "Tues", "Wed", "Thur", "Fri", "Sat"};
    public static String[] MONTH_SHORT_ENGLISH = new String[12];
    private final static String TAG = "TimeUtils";

    static {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // Day 1 is set first so that stepping through the months never overflows. With day 31 left
        // in place, setting February would roll the lenient Calendar into March and store March's
        // name at index 1.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            MONTH_SHORT_ENGLISH[i] = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        }
    }

    /**
     * 获取当前时间（格式为:dd/MM/yyyy）
     */
    public static String getDateStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String dateStr = sdf.format(new Date());  //获取系统时间，设定格式
        return dateStr;
    }

    /**
     * 获取当前的毫秒值
     */
    public static long getDateLong() {
        Date date = new Date(); //获取系统时间
        long time = date.getTime(); //获取当前时间的long值
        return time;
    }

    /**
     * 把时间转换为date
     */
    public static Date getDateByStr(String dateStr) {
        // Returns null when parsing fails, since the ParseException is only printed.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 毫秒值转换成日期
     */
    public static String getDateFromMillis(String millis, boolean b) {

        Date date;
        try {
            // Long.decode also accepts hex written with 0x or #, and treats a leading 0 as octal.
            // Only NumberFormatException is caught, which gives null.
            date = new Date(Long.decode(millis));
        } catch (NumberFormatException e) {
            Log.e(TAG, "get date error");
            e.printStackTrace();
            return null;
        }
        SimpleDateFormat sdf;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String week;
        if (b) {
            //如果是中文
            sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and both arrays start at
            // Sunday, so subtracting 1 gives the index; Wednesday is 4, giving index 3.
            week = WEEKS_CHINESE[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        } else {
            sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            week = WEEKS_ENGLISH[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        }
        String sd = sdf.format(calendar.getTime());
        return sd + " " + week;
    }

    /**
     * 比较时间的大小
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public static boolean timeCompare(String startTime, String endTime) {
        Pattern pattern = Pattern.compile("^[0-9]{2}/[0-9]{2}/[0-9]{4}$");
        Matcher matcher1 = pattern.matcher(startTime);
        Matcher matcher2 = pattern.matcher(endTime);
        // A string that is not two digits, slash, two digits, slash, four digits is treated as
        // acceptable: the method returns true and skips the comparison.
        if (!matcher1.matches() || !matcher2.matches()) {
            //时间格式不正确
            return true;
        }

        Date date1 = getDateByStr(startTime);
        Date date2 = getDateByStr(endTime);
        // true only when the start is strictly earlier; equal dates or a later start return false.
        if (date1.compareTo(date2) < 0) {
            //时间开始小于结束时间 正常
            return true;
        }

        return false;
    }

    /**
     * 获取"_日期_毫秒值后六位"格式的字符串
     */
    public static String getStringToday() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String time = simpleDateFormat.format(date);
        // The date and the milliseconds come from two separate clock reads. substring keeps the
        // last six digits of the millisecond count, so a count ending in 123456 gives
        // _yyyyMMdd_123456.
        String ms = String.valueOf(System.currentTimeMillis());
        StringBuilder stringBuilder = new StringBuilder().append("_").
                append(time).
                append("_").append(ms.substring(ms.length() - 6));
        return new String(stringBuilder);

    }
}
