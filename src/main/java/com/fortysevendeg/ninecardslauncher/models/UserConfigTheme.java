/*
 * Describes a theme in two roles: the values exchanged with the backend, and the local fields that
 * only this device uses. Jackson skips the @JsonIgnore fields when reading and writing JSON, but
 * Java serialization still keeps them because they are not transient. The base colour and the
 * colour list both use UserConfigThemeColors, and screenshots are AssetResponse entries, so those
 * types must be Serializable for a theme to serialize. Every member is a plain accessor with no
 * checks.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

import ly.apps.api.response.AssetResponse;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A theme as the backend keeps it. localWallpaper, localDBId and system only describe the copy
 * stored on this device and are not sent.
 */
public class UserConfigTheme implements Serializable {

    private String themeId;

    private String userConfigId;

    private String name;

    private String description;

    private String author;

    private String wallpaper;

    /**
     * Filled only on the device; a theme built from JSON leaves it null until local code sets it.
     */
    @JsonIgnore
    private String localWallpaper;

    /**
     * alpha and collectionsAlpha are plain ints with no range check in this class; both are 0
     * until set.
     */
    private int alpha;

    private int collectionsAlpha;

    private UserConfigThemeColors baseColor;

    /**
     * Held apart from baseColor; null until set, and handed out as the same list object, not a
     * copy.
     */
    private List<UserConfigThemeColors> colors;

    private List<AssetResponse> screenshots;

    private boolean shared;

    private int installs;

    private String shareLink;

    /**
     * False for any theme read from JSON, since Jackson never fills it; only code on the device
     * sets it.
     */
    @JsonIgnore
    private boolean system;

    /**
     * 0 until set, which includes every theme freshly read from JSON.
     */
    @JsonIgnore
    private int localDBId;

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getUserConfigId() {
        return userConfigId;
    }

    public void setUserConfigId(String userConfigId) {
        this.userConfigId = userConfigId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    public String getLocalWallpaper() {
        return localWallpaper;
    }

    public void setLocalWallpaper(String localWallpaper) {
        this.localWallpaper = localWallpaper;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getCollectionsAlpha() {
        return collectionsAlpha;
    }

    public void setCollectionsAlpha(int collectionsAlpha) {
        this.collectionsAlpha = collectionsAlpha;
    }

    public UserConfigThemeColors getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(UserConfigThemeColors baseColor) {
        this.baseColor = baseColor;
    }

    public List<UserConfigThemeColors> getColors() {
        return colors;
    }

    public void setColors(List<UserConfigThemeColors> colors) {
        this.colors = colors;
    }

    public List<AssetResponse> getScreenshots() {
        return screenshots;
    }

    public void setScreenshots(List<AssetResponse> screenshots) {
        this.screenshots = screenshots;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public int getInstalls() {
        return installs;
    }

    public void setInstalls(int installs) {
        this.installs = installs;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public int getLocalDBId() {
        return localDBId;
    }

    public void setLocalDBId(int localDBId) {
        this.localDBId = localDBId;
    }
}
