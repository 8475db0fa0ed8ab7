package com.fortysevendeg.ninecardslauncher.request;

import java.util.List;

/**
 * Body of the Play package look-ups: the package names to look up.
 */
public class PackagesRequest {

    /**
     * Null until set.
     */
    private List<String> items;

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
}
