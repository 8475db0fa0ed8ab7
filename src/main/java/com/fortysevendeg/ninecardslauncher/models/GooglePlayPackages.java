package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

/**
 * Detailed Play entries of a list of packages. It travels in Intents, so it is Serializable.
 */
public class GooglePlayPackages implements Serializable {

    /**
     * Null when the JSON has no items key.
     */
    private List<GooglePlayPackage> items;

    public List<GooglePlayPackage> getItems() {
        return items;
    }

    public void setItems(List<GooglePlayPackage> items) {
        this.items = items;
    }
}
