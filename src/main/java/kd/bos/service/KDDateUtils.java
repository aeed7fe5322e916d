/*
 * Static date helpers built on java.util.Date and Calendar, using the default time zone.
 */
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class KDDateUtils {

    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    /**
     * 日期加月数，月数为负数时向前推
     */
    public static Date addMonths(Date date, int months) {
        // Calendar.add keeps the day of month where possible and clamps it otherwise: 31 January
        // plus one month gives the last day of February, and months of -1 steps back instead.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
