/*
 * Holds a user's local profile: an id, an email address, a UserConfigPlusProfile, a boolean
 * emailCampaigns flag and a UserConfigStatusInfo.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

public class UserConfigLocal implements Serializable {

    private String id;

    private String email;

    private UserConfigPlusProfile plusProfile;

    /**
     * A primitive boolean, so it defaults to false and can never be null, unlike the object fields
     * around it.
     */
    private boolean emailCampaigns;

    private UserConfigStatusInfo status;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UserConfigPlusProfile getPlusProfile() {
        return plusProfile;
    }

    public void setPlusProfile(UserConfigPlusProfile plusProfile) {
        this.plusProfile = plusProfile;
    }

    public boolean isEmailCampaigns() {
        return emailCampaigns;
    }

    public void setEmailCampaigns(boolean emailCampaigns) {
        this.emailCampaigns = emailCampaigns;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserConfigStatusInfo getStatus() {
        return status;
    }

    public void setStatus(UserConfigStatusInfo status) {
        this.status = status;
    }

}
