/*
 * Serializable search result pairing the query string with a list of GooglePlayDoc entries, each
 * of which in turn holds a list of GooglePlayApp items.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

public class GooglePlaySearch implements Serializable {

    private String originalQuery;

    private List<GooglePlayDoc> doc;

    public String getOriginalQuery() {
        return originalQuery;
    }

    public void setOriginalQuery(String originalQuery) {
        this.originalQuery = originalQuery;
    }

    public List<GooglePlayDoc> getDoc() {
        return doc;
    }

    public void setDoc(List<GooglePlayDoc> doc) {
        this.doc = doc;
    }

}
