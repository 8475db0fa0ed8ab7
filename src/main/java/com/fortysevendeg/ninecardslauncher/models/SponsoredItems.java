/*
 * Serializable holder for a list of collection items, with a plain getter and setter and no checks
 * on the list.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

public class SponsoredItems implements Serializable {

    private List<UserConfigCollectionItem> items;

    public List<UserConfigCollectionItem> getItems() {
        return items;
    }

    public void setItems(List<UserConfigCollectionItem> items) {
        this.items = items;
    }
}
