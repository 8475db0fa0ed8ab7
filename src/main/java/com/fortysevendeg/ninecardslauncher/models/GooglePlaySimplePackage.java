/*
 * A flat bean that Jackson fills from a Play response, one per package, Serializable so it can be
 * stored or passed on. It holds no logic, so each getter returns exactly what the response
 * carried, with null or 0 where a key was absent.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Short Play entry of a package, enough to categorise an installed app.
 */
public class GooglePlaySimplePackage implements Serializable {

    private String packageName;

    private String appType;

    /**
     * A single category string here, unlike the category list in GooglePlayAppDetails.
     */
    private String appCategory;

    /**
     * Kept as the text label Play shows, so it cannot be compared numerically without parsing.
     */
    private String numDownloads;

    private double starRating;

    /**
     * The annotation binds the JSON key "ratingsCount" to this differently named field. Without
     * it, the count would no longer be bound.
     */
    @JsonProperty("ratingsCount")
    private int ratingCount;

    private int commentCount;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(String appCategory) {
        this.appCategory = appCategory;
    }

    public String getNumDownloads() {
        return numDownloads;
    }

    public void setNumDownloads(String numDownloads) {
        this.numDownloads = numDownloads;
    }

    public double getStarRating() {
        return starRating;
    }

    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
