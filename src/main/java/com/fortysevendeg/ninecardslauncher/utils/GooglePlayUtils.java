/*
 * Shortens download-count labels that use dots as thousands separators to K or M form. For
 * example, "50.000+" becomes "50K+" and "1.000.000+" becomes "1M+".
 */
package com.fortysevendeg.ninecardslauncher.utils;

public class GooglePlayUtils {

    public static String getNumDownloadsReduced(String numDownloads) {

        String numDownloadsReduced = "";
        // Labels of four characters or fewer, such as "500+", return the empty string. So does any
        // longer label that is not one of the eleven listed below.
        if (numDownloads.length() > 4) {
            if (numDownloads.equals("1.000+")) {
                numDownloadsReduced = "1K+";
            } else if (numDownloads.equals("5.000+")) {
                numDownloadsReduced = "5K+";
            } else if (numDownloads.equals("10.000+")) {
                numDownloadsReduced = "10K+";
            } else if (numDownloads.equals("50.000+")) {
                numDownloadsReduced = "50K+";
            } else if (numDownloads.equals("100.000+")) {
                numDownloadsReduced = "100K+";
            } else if (numDownloads.equals("500.000+")) {
                numDownloadsReduced = "500K+";
            } else if (numDownloads.equals("1.000.000+")) {
                numDownloadsReduced = "1M+";
            } else if (numDownloads.equals("5.000.000+")) {
                numDownloadsReduced = "5M+";
            } else if (numDownloads.equals("10.000.000+")) {
                numDownloadsReduced = "10M+";
            } else if (numDownloads.equals("50.000.000+")) {
                numDownloadsReduced = "50M+";
            } else if (numDownloads.equals("100.000.000+")) {
                numDownloadsReduced = "100M+";
            }
        }
        return numDownloadsReduced;
    }
}
