/*
 * Millisecond constants for time spans; one minute is 60000.
 */
package com.fortysevendeg.ninecardslauncher.extensions;

public class Utils {

    public static final int SECONDS_MILLIS = 1000;
    public static final int MINUTES_MILLIS = 60 * SECONDS_MILLIS;
}
