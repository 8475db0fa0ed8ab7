/*
 * Serializable wrapper around a list of CollectionRecommendation items, with value equality based
 * only on that list.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

public class CollectionRecommendations implements Serializable {

    private List<CollectionRecommendation> items;

    public List<CollectionRecommendation> getItems() {
        return items;
    }

    public void setItems(List<CollectionRecommendation> items) {
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollectionRecommendations that = (CollectionRecommendations) o;

        // Two wrappers are equal when both lists are null, or when the lists hold equal elements
        // in the same order.
        if (items != null ? !items.equals(that.items) : that.items != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null list hashes to 0, which keeps this consistent with equals treating two null lists
        // as equal.
        return items != null ? items.hashCode() : 0;
    }

}
