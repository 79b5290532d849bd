/*
 * Date helpers measured from local midnight today. isToday and isYesterday test one-day windows
 * offset from that start. getTimeStr turns a timestamp into a relative label in minutes, hours or
 * days, or into a plain date once it is a week or more before midnight.
 */
package com.elnenia.xd.user.util;

import android.text.format.DateFormat;

import java.util.Date;

public class TimeUtil
{
    private final static long  ONE_MINUTE  = 60 * 1000;
    private final static long  ONE_HOUR    = ONE_MINUTE * 60;
    private final static long  ONE_DAY     = ONE_HOUR * 24;
    public static long         ONE_DAY_MS  = ONE_DAY;
    private final static long  SEVEN_DAY   = ONE_DAY * 7;

    public static long getTodayStartTime()
    {
        Date curDate = new Date(System.currentTimeMillis());
        // Building a Date from year, month and day alone zeroes the time fields, giving today's
        // local midnight.
        return (new Date(curDate.getYear(), curDate.getMonth(), curDate.getDate())).getTime();
    }
    
    public static boolean isToday(long time){
        long diff = time - getTodayStartTime();
        return diff >= 0 && diff < ONE_DAY_MS;
    }
    
    public static boolean isYesterday(long time){
        long diff = time - getTodayStartTime() - ONE_DAY_MS;
        return diff >= 0 && diff < ONE_DAY_MS;
    }
    
    public static String getTimeStr(long targetTime)
    {
        long curTime = System.currentTimeMillis();
        long dif = curTime - targetTime;
        long difToday = getTodayStartTime() - targetTime;
        // A future targetTime makes dif negative and also ends up here.
        if (dif < ONE_MINUTE)
        {
            return "刚刚更新";
        }
        else if (dif < ONE_HOUR)
        {
            return ((int)Math.ceil(dif / ONE_MINUTE)) + "分钟前";
        }
        else if (dif < ONE_DAY)
        {
            return ((int)Math.ceil(dif / ONE_HOUR)) + "小时前";
        }
        else if(difToday < SEVEN_DAY){
            // Divides as a double, so part of a day rounds up: 30 hours before today's midnight
            // gives 2天前.
            return ((int)Math.ceil(difToday / (double) ONE_DAY)) + "天前";
        }
        
        // The date is written as full year, unpadded month and two-digit day.
        return DateFormat.format("yyyy-M-dd", targetTime).toString();
    }
}
