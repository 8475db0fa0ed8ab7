/*
 * Holds the conditions of one location: a wifi network name, a latitude and longitude, and a list
 * of time slots, all kept through plain accessors.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

/**
 * Where and when a moment happens: the wifi network name, a position and the time slots.
 */
public class UserConfigUserLocation implements Serializable {

    private String wifi;

    /**
     * lat and lng are 0.0 until set, so an unset position reads as 0, 0.
     */
    private double lat;

    private double lng;

    private List<UserConfigTimeSlot> occurrence;

    public String getWifi() {
        return wifi;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public List<UserConfigTimeSlot> getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(List<UserConfigTimeSlot> occurrence) {
        this.occurrence = occurrence;
    }
}
