/*
 * Holds three independent MomentConfig slots named homeMorning, homeNight and work, each null
 * until its setter runs. Unlike most neighbouring models, it does not implement Serializable.
 */
package com.fortysevendeg.ninecardslauncher.models;

public class PreferredMomentsConfig {

    private MomentConfig homeMorning;

    private MomentConfig homeNight;

    private MomentConfig work;

    public MomentConfig getHomeMorning() {
        return homeMorning;
    }

    public void setHomeMorning(MomentConfig homeMorning) {
        this.homeMorning = homeMorning;
    }

    public MomentConfig getHomeNight() {
        return homeNight;
    }

    public void setHomeNight(MomentConfig homeNight) {
        this.homeNight = homeNight;
    }

    public MomentConfig getWork() {
        return work;
    }

    public void setWork(MomentConfig work) {
        this.work = work;
    }
}
