/*
 * A bean that Jackson fills from a Play response, Serializable so it can be passed around whole.
 * Values come in through setters with no validation, so absent keys leave nulls, zeros and false.
 * toSimpleAmount is the only logic: it turns the offer list into one price label. AggregateRating
 * is a nested bean of the same kind holding the rating figures.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

import android.content.Context;
import com.fortysevendeg.ninecardslauncher.R;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Play app entry. The JSON key "docid" is the package name.
 */
public class GooglePlayApp implements Serializable {

    @JsonProperty("docid")
    private String packageName;

    private String title;

    private String descriptionHtml;

    private String icon;

    /**
     * The spelling stays as it is: Jackson derives the property name from setScreenShoots, so
     * renaming the accessors would change the JSON key this field is read from.
     */
    private List<String> screenShoots;

    /**
     * toSimpleAmount reads only the first element of this list.
     */
    private List<GooglePlayOffer> offer;

    private GooglePlayDetails details;

    private AggregateRating aggregateRating;

    private boolean blackList;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The getters hand out the stored lists themselves, not copies, so a caller's changes show up
     * in this object.
     */
    public List<String> getScreenShoots() {
        return screenShoots;
    }

    public void setScreenShoots(List<String> screenShoots) {
        this.screenShoots = screenShoots;
    }

    public List<GooglePlayOffer> getOffer() {
        return offer;
    }

    public void setOffer(List<GooglePlayOffer> offer) {
        this.offer = offer;
    }

    public GooglePlayDetails getDetails() {
        return details;
    }

    public void setDetails(GooglePlayDetails details) {
        this.details = details;
    }

    public AggregateRating getAggregateRating() {
        return aggregateRating;
    }

    public void setAggregateRating(AggregateRating aggregateRating) {
        this.aggregateRating = aggregateRating;
    }

    public boolean isBlackList() {
        return blackList;
    }

    public void setBlackList(boolean blackList) {
        this.blackList = blackList;
    }

    /**
     * The price to show: the formatted amount of the first offer, or the "free" label when there is
     * no offer or it costs nothing.
     */
    public String toSimpleAmount(Context context) {
        // The checks run left to right, so get(0) is reached only for a non-null, non-empty list.
        // For example, null or [] gives the free label, and a first offer that is free gives it
        // too. A paid first offer returns its getFormattedAmount text even if later offers are
        // free.
        if (offer == null || offer.isEmpty() || offer.get(0).isFree()) {
            return context.getString(R.string.freeApp);
        }
        return offer.get(0).getFormattedAmount();
    }

    /**
     * Play rating of an app: the average stars and the number of ratings and of comments.
     */
    public static class AggregateRating implements Serializable {

        /**
         * A double average. Unlike the two counts below, it is not a whole number.
         */
        private double starRating;

        private int ratingsCount;

        private int commentCount;

        public double getStarRating() {
            return starRating;
        }

        public void setStarRating(double starRating) {
            this.starRating = starRating;
        }

        public int getRatingsCount() {
            return ratingsCount;
        }

        public void setRatingsCount(int ratingsCount) {
            this.ratingsCount = ratingsCount;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }
    }
}
