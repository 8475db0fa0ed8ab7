/*
 * Serializable wrapper exposing a list of UserConfigTheme items; the list is null until setItems
 * runs.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

public class UserConfigListThemes implements Serializable {

    private List<UserConfigTheme> items;

    public List<UserConfigTheme> getItems() {
        return items;
    }

    public void setItems(List<UserConfigTheme> items) {
        this.items = items;
    }

}
