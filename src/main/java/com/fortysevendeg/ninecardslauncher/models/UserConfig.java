/*
 * Models the user's configuration as one serializable tree: account email and profile, an
 * email-campaign flag, status info, saved devices, geo info and themes. It holds values only
 * through plain accessors, with no checks or defaults beyond Java's. For Java serialization of the
 * whole tree to succeed, each nested object it holds must be Serializable too.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The user configuration kept by the backend: account data, saved devices, moment locations and
 * themes.
 */
public class UserConfig implements Serializable {

    /**
     * The JSON key is "_id", not "id", so renaming this field does not change the key Jackson
     * reads and writes for it.
     */
    @JsonProperty("_id")
    private String id;

    private String email;

    private UserConfigPlusProfile plusProfile;

    private boolean emailCampaigns;

    private UserConfigStatusInfo status;

    /**
     * Null until set; nothing in this class creates an empty list, and the accessors hand over the
     * list itself rather than a copy.
     */
    private List<UserConfigDevice> devices;

    private UserConfigGeoInfo geoInfo;

    private List<UserConfigTheme> themes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public UserConfigStatusInfo getStatus() {
        return status;
    }

    public void setStatus(UserConfigStatusInfo status) {
        this.status = status;
    }

    public List<UserConfigDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<UserConfigDevice> devices) {
        this.devices = devices;
    }

    public UserConfigGeoInfo getGeoInfo() {
        return geoInfo;
    }

    public void setGeoInfo(UserConfigGeoInfo geoInfo) {
        this.geoInfo = geoInfo;
    }

    public List<UserConfigTheme> getThemes() {
        return themes;
    }

    public void setThemes(List<UserConfigTheme> themes) {
        this.themes = themes;
    }
}
