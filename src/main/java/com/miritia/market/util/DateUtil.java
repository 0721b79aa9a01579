package com.miritia.market.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the comments carry them.
 */
public class DateUtil {

    private DateUtil() {
    }

    /** Now, as "yyyy-MM-dd HH:mm" (the form of a comment's creat_at). */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }
}
