package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

/**
 * Recommended apps, each with the ad that comes with it, if any.
 */
public class GooglePlayRecommendation implements Serializable {

    /**
     * Null when the JSON has no items key.
     */
    private List<GooglePlayRecommendationItems> items;

    public List<GooglePlayRecommendationItems> getItems() {
        return items;
    }

    public void setItems(List<GooglePlayRecommendationItems> items) {
        this.items = items;
    }
}
