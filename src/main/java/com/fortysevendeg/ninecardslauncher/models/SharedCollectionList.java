/*
 * Serializable wrapper exposing a list of SharedCollection items; the list stays null until
 * setItems is called.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

public class SharedCollectionList implements Serializable {

    private List<SharedCollection> items;

    public List<SharedCollection> getItems() {
        return items;
    }

    public void setItems(List<SharedCollection> items) {
        this.items = items;
    }

}
