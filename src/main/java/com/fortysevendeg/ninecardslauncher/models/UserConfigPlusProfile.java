/*
 * Serializable profile fragment holding a display name and a UserConfigProfileImage; both fields
 * are null until set, and the class adds no behaviour beyond its getters and setters.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

public class UserConfigPlusProfile implements Serializable {

    private String displayName;

    private UserConfigProfileImage profileImage;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public UserConfigProfileImage getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(UserConfigProfileImage profileImage) {
        this.profileImage = profileImage;
    }

}
