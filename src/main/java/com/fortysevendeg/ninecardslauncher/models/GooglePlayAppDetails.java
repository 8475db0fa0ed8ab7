package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

/**
 * Play details of an app: its categories (the first one is the main one), the download count as
 * Play shows it (for example "1,000,000+") and the version code, sent as a string.
 */
public class GooglePlayAppDetails implements Serializable {

    private List<String> appCategory;

    /**
     * Text as Play shows it, such as "1,000,000+", so it cannot be parsed as an int directly.
     */
    private String numDownloads;

    /**
     * A string. Parse it before comparing it with an installed version code.
     */
    private String versionCode;

    public List<String> getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(List<String> appCategory) {
        this.appCategory = appCategory;
    }

    public String getNumDownloads() {
        return numDownloads;
    }

    public void setNumDownloads(String numDownloads) {
        this.numDownloads = numDownloads;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }
}
