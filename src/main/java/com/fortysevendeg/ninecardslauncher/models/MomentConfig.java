package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Apps proposed for a moment: preferred packages first, then, for each app category, how many
 * apps of that category to add.
 */
public class MomentConfig implements Serializable {

    /**
     * Packages added first, before any category is used.
     */
    private List<String> preferred;

    /**
     * Key is an app category. The value is how many apps of that category to add after the
     * preferred ones.
     */
    private Map<String, Integer> categories;

    public List<String> getPreferred() {
        return preferred;
    }

    public void setPreferred(List<String> preferred) {
        this.preferred = preferred;
    }

    public Map<String, Integer> getCategories() {
        return categories;
    }

    public void setCategories(Map<String, Integer> categories) {
        this.categories = categories;
    }
}
