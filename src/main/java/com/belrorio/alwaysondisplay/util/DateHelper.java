/*
 * Returns the current time in epoch milliseconds, cut to the start of its minute, e.g.
 * 10:42:37.512 becomes 10:42:00.000.
 */
package com.belrorio.alwaysondisplay.util;

import java.util.Calendar;

public class DateHelper {

    public static long getCurrentDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

}
