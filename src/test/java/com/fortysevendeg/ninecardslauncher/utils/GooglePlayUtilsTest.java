/*
 * Checks GooglePlayUtils.getNumDownloadsReduced: dot-grouped labels shorten, so 10.000+ becomes
 * 10K+ and 1.000.000+ becomes 1M+, while 500+ and the comma-grouped 10,000+ give an empty string.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GooglePlayUtilsTest {

    @Test
    public void shortensDottedDownloadLabelsAndBlanksTheRest() {
        assertEquals("10K+", GooglePlayUtils.getNumDownloadsReduced("10.000+"));
        assertEquals("1M+", GooglePlayUtils.getNumDownloadsReduced("1.000.000+"));
        assertEquals("", GooglePlayUtils.getNumDownloadsReduced("500+"));
        assertEquals("", GooglePlayUtils.getNumDownloadsReduced("10,000+"));
    }
}
