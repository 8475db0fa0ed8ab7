package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

/**
 * Short Play entries of a list of packages; errors holds the packages Play does not know.
 */
public class GooglePlaySimplePackages implements Serializable {

    private List<GooglePlaySimplePackage> items;

    /**
     * Packages Play does not know. They have no entry in items.
     */
    private List<String> errors;

    public List<GooglePlaySimplePackage> getItems() {
        return items;
    }

    public void setItems(List<GooglePlaySimplePackage> items) {
        this.items = items;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
