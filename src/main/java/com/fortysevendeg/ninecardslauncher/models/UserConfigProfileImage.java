package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

/**
 * Profile picture of the user, given by its URL.
 */
public class UserConfigProfileImage implements Serializable {

    /**
     * Kept as a plain string; nothing here checks that it is a valid URL.
     */
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
