/*
 * Formats the current date with Locale.US, so the digits stay ASCII whatever the device locale is.
 */
package com.jalrodex.business.service.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

    /**
     * Today's date as "yyyy-MM-dd", local time.
     */
    public static String getDateByYMD() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
