package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

/**
 * One recommended app, with the ad served with it (null when the app comes without an ad).
 */
public class GooglePlayRecommendationItems implements Serializable {

    private GooglePlayApp app;

    /**
     * Null for an app without an ad. Check it before reading clickProxyURL.
     */
    private Ad ad;

    public GooglePlayApp getApp() {
        return app;
    }

    public void setApp(GooglePlayApp app) {
        this.app = app;
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    /**
     * Ad attached to a recommended app; clickProxyURL is opened to report the click.
     */
    public static class Ad implements Serializable {

        /**
         * Opened to report the click on the ad.
         */
        private String clickProxyURL;

        public String getClickProxyURL() {
            return clickProxyURL;
        }

        public void setClickProxyURL(String clickProxyURL) {
            this.clickProxyURL = clickProxyURL;
        }
    }
}
