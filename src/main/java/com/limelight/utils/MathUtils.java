package com.limelight.utils;

import java.util.Date;

public class MathUtils {
    /** The time from one date to the other, as days, hours and minutes; a null end is now. */
    public static String calculateTimeDifference(Date from, Date to) {
        long end = to != null ? to.getTime() : System.currentTimeMillis();
        long minutes = Math.max(0, end - from.getTime()) / 60000;
        long days = minutes / 1440;
        long hours = minutes % 1440 / 60;
        return (days > 0 ? days + "天" : "") + hours + "小时" + minutes % 60 + "分钟";
    }
}
