package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

/**
 * The three colours of one theme colour entry (or of the base colour), each as a colour string
 * such as "#FF3F51B5".
 */
public class UserConfigThemeColors implements Serializable {

    /**
     * The strings are not parsed here, so a malformed colour passes through until something
     * converts it.
     */
    private String primary;

    private String secondary;

    private String tertiary;

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getTertiary() {
        return tertiary;
    }

    public void setTertiary(String tertiary) {
        this.tertiary = tertiary;
    }
}
