/*
 * Holds the fields of an app recommendation request as plain properties. The three lists and the
 * nested AdsRequest start as empty objects, so a caller can add to them without setting them
 * first. The setters store whatever they are given, null included.
 */
package com.fortysevendeg.ninecardslauncher.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the app recommendation calls. Without setters it asks for up to 20 apps of any
 * category, with no share of ads; adsRequest is never null.
 */
public class RecommendationRequest {

    private List<String> categories = new ArrayList<>();

    private List<String> likePackages = new ArrayList<>();

    private List<String> excludePackages = new ArrayList<>();

    private String collectionId;

    /**
     * This default applies unless setLimit replaces it.
     */
    private int limit = 20;

    /**
     * Left unset, it is the double default 0.0.
     */
    private double adPresenceRatio;

    private AdsRequest adsRequest = new AdsRequest();

    public List<String> getCategories() {
        return categories;
    }

    /**
     * The list is stored as given, not copied, so later changes to the caller's list show in the
     * request; the other list setters do the same.
     */
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getLikePackages() {
        return likePackages;
    }

    public void setLikePackages(List<String> likePackages) {
        this.likePackages = likePackages;
    }

    public List<String> getExcludePackages() {
        return excludePackages;
    }

    public void setExcludePackages(List<String> excludePackages) {
        this.excludePackages = excludePackages;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public double getAdPresenceRatio() {
        return adPresenceRatio;
    }

    public void setAdPresenceRatio(double adPresenceRatio) {
        this.adPresenceRatio = adPresenceRatio;
    }

    public AdsRequest getAdsRequest() {
        return adsRequest;
    }

    /**
     * The setter replaces the default object with the one given, null included.
     */
    public void setAdsRequest(AdsRequest adsRequest) {
        this.adsRequest = adsRequest;
    }

    /**
     * Who asks for the ads: the session id and the device, by its Android id or, preferably, by the
     * MD5 of it.
     */
    public static class AdsRequest {

        private String sessionId;

        private String androidId;

        /**
         * The MD5 is kept as a string as given; nothing here computes it from androidId.
         */
        private String aIdMD5;

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getAndroidId() {
            return androidId;
        }

        public void setAndroidId(String androidId) {
            this.androidId = androidId;
        }

        public String getaIdMD5() {
            return aIdMD5;
        }

        public void setaIdMD5(String aIdMD5) {
            this.aIdMD5 = aIdMD5;
        }
    }
}
