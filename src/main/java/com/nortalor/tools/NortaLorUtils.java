/*
 * Formats millisecond timestamps as text in the JVM's current default time zone.
 */
package com.nortalor.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NortaLorUtils {

    //毫秒时间戳按默认时区格式化，format 为 null 时用 yyyy-MM-dd HH:mm:ss.SSS
    public static String getTimeFormate(long time, String format){
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(format == null ? "yyyy-MM-dd HH:mm:ss.SSS" : format).format(new Date(time));
    }
}
