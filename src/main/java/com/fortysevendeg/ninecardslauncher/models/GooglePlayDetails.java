/*
 * Serializable holder for one GooglePlayAppDetails object, exposed through a plain getter and
 * setter pair.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

public class GooglePlayDetails implements Serializable {

    private GooglePlayAppDetails appDetails;

    public GooglePlayAppDetails getAppDetails() {
        return appDetails;
    }

    public void setAppDetails(GooglePlayAppDetails appDetails) {
        this.appDetails = appDetails;
    }

}
