/*
 * Static date helpers. They test for morning and format a time in milliseconds as a 12-hour
 * string, using the default calendar. They parse strings with a given or a default pattern,
 * returning null on bad input, and turn the default pattern into epoch milliseconds.
 */
package com.jd.mrd.common.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * 判断是上午还是下午
     * 
     * @param lngTime
     * @return
     */
    public static boolean isAM(long lngTime) {
        Calendar cld = Calendar.getInstance();
        cld.setTimeInMillis(lngTime);
        int hours = cld.get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 11 count as morning.
        if (hours >= 0 && hours < 12)
            return true;
        else
            return false;
    }

    public static String getHourBase12(long lngTime) {
        String[] source = new String[] { "上午[0]:[1]", "下午[0]:[1]" };
        Calendar cld = Calendar.getInstance();
        cld.setTimeInMillis(lngTime);
        int hours = cld.get(Calendar.HOUR_OF_DAY);
        int minute = cld.get(Calendar.MINUTE);
        String strMin = String.valueOf(minute);
        if (minute < 10)
            strMin = "0" + strMin;
        // Example: 13:05 gives hours 1 and minute 5, formatted as "01" and "05" in the afternoon
        // template.
        hours = hours % 12;
        String ret = null;
        if (DateUtil.isAM(lngTime)) {
            ret = source[0];
        } else {
            ret = source[1];
        }
        String strHours = null;
        if (hours < 10) {
            strHours = "0" + String.valueOf(hours);
        } else {
            strHours = String.valueOf(hours);
        }
        // replaceAll takes a regular expression, so the brackets of the placeholder must be
        // escaped.
        ret = ret.replaceAll("\\[0\\]", strHours);
        ret = ret.replaceAll("\\[1\\]", strMin);

        return ret;
    }

    /**
     * 
     * 将输入的字符串按默认格式（yyyy-MM-dd HH:mm:ss）解析成date
     * 
     * @param dateStr
     *            给定日期
     * @return 将给定日期字符串，按照默认格式转换成日期。 转换不成功则返回null
     */
    public static Date parseDefaultDate(String dateStr) {
        String formatterStr = "yyyy-MM-dd HH:mm:ss";
        return parseDate(dateStr, formatterStr);
    }

    /**
     * 
     * 将输入的字符串解析成date
     * 
     * @param dateStr
     *            给定日期
     * @param formatterStr
     *            日期格式
     * @return 将给定日期字符串，按照给定格式转换成日期。 转换不成功则返回null
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String dateStr, String formatterStr) {
        Date date = null;
        if (dateStr == null || "".equals(dateStr))
            return date;
        if (formatterStr == null || "".equals(formatterStr))
            return date;

        // A new formatter is made on each call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(formatterStr);
        try {
            date = formatter.parse(dateStr);
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    /**
     * 将日期（yyyy-MM-dd HH:mm:ss）转换为lng
     * 
     * @param strDate
     * @return
     */
    public static long parseStrDateToLng(String strDate) {
        // strDate must parse in the default pattern; otherwise date is null here and getTime()
        // throws NullPointerException.
        Date date = DateUtil.parseDefaultDate(strDate);
        return date.getTime();
    }
}
