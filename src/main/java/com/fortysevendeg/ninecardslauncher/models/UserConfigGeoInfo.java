/*
 * Groups four UserConfigUserLocation values named homeMorning, homeNight, work and current, each
 * an independent field that is null until set. The first three share their names with the slots of
 * PreferredMomentsConfig, which hold MomentConfig values instead of locations.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

public class UserConfigGeoInfo implements Serializable {

    private UserConfigUserLocation homeMorning;

    private UserConfigUserLocation homeNight;

    private UserConfigUserLocation work;

    private UserConfigUserLocation current;

    public UserConfigUserLocation getHomeMorning() {
        return homeMorning;
    }

    public void setHomeMorning(UserConfigUserLocation homeMorning) {
        this.homeMorning = homeMorning;
    }

    public UserConfigUserLocation getHomeNight() {
        return homeNight;
    }

    public void setHomeNight(UserConfigUserLocation homeNight) {
        this.homeNight = homeNight;
    }

    public UserConfigUserLocation getWork() {
        return work;
    }

    public void setWork(UserConfigUserLocation work) {
        this.work = work;
    }

    public UserConfigUserLocation getCurrent() {
        return current;
    }

    public void setCurrent(UserConfigUserLocation current) {
        this.current = current;
    }

}
