/*
 * Serializable wrapper holding one GooglePlayApp.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class GooglePlayPackage implements Serializable {

    /**
     * Jackson binds the JSON key "docV2" to this field rather than "app".
     */
    @JsonProperty("docV2")
    private GooglePlayApp app;

    public GooglePlayApp getApp() {
        return app;
    }

    public void setApp(GooglePlayApp app) {
        this.app = app;
    }
}
