/*
 * Serializable container for a list of GooglePlayApp entries.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class GooglePlayDoc implements Serializable {

    /**
     * Jackson maps the JSON key "child" onto this field, so the input key differs from the Java
     * name.
     */
    @JsonProperty("child")
    private List<GooglePlayApp> apps;


    public List<GooglePlayApp> getApps() {
        return apps;
    }

    public void setApps(List<GooglePlayApp> apps) {
        this.apps = apps;
    }
}
