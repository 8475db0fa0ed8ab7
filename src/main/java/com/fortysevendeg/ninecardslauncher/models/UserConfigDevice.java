/*
 * Describes one device in a user configuration: an id and name, its list of UserConfigCollection
 * entries, the selected UserConfigTheme and the time of the last sync.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * With NON_NULL inclusion, Jackson omits every field that is null when writing JSON, so a partly
 * filled device serializes only the fields that were set.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserConfigDevice implements Serializable {

    private String deviceId;

    private String deviceName;

    private List<UserConfigCollection> collections;

    private UserConfigTheme selectedTheme;

    /**
     * Date is mutable and both accessors pass the same instance through unchanged, so changing a
     * returned Date changes this object too.
     */
    private Date lastSynced;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public List<UserConfigCollection> getCollections() {
        return collections;
    }

    public void setCollections(List<UserConfigCollection> collections) {
        this.collections = collections;
    }

    public UserConfigTheme getSelectedTheme() {
        return selectedTheme;
    }

    public void setSelectedTheme(UserConfigTheme selectedTheme) {
        this.selectedTheme = selectedTheme;
    }

    public Date getLastSynced() {
        return lastSynced;
    }

    public void setLastSynced(Date lastSynced) {
        this.lastSynced = lastSynced;
    }

}
