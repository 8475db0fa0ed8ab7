/*
 * Holds one community collection as a plain bean: its identity, owner, display data, the package
 * names it lists and, apart from them, the Play entries resolved for those packages. Each field is
 * set and read through its accessors with no checks, so any of them may be null, false or zero
 * until filled. delta is the only logic: it compares the listed packages with a caller's list and
 * returns the ones that list lacks, keeping this collection's order.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection published to the community: its packages, and, as the backend resolves them, the
 * Play entries of those packages.
 */
public class SharedCollection implements Serializable {

    private String sharedCollectionId;

    private String userConfigId;

    private String name;

    private String description;

    private String author;

    private String icon;

    private String category;

    private String collectionType;

    private boolean community;

    /**
     * Package names as the collection lists them; delta treats null here as an empty list and then
     * returns an empty result.
     */
    private List<String> packages;

    /**
     * Kept apart from packages and never checked against it here, so nothing forces its size or
     * order to follow packages.
     */
    private List<GooglePlayApp> resolvedPackages;

    private int installs;

    private String shareLink;

    public String getSharedCollectionId() {
        return sharedCollectionId;
    }

    public void setSharedCollectionId(String sharedCollectionId) {
        this.sharedCollectionId = sharedCollectionId;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public boolean isCommunity() {
        return community;
    }

    public void setCommunity(boolean community) {
        this.community = community;
    }

    public List<String> getPackages() {
        return packages;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public List<GooglePlayApp> getResolvedPackages() {
        return resolvedPackages;
    }

    public void setResolvedPackages(List<GooglePlayApp> resolvedPackages) {
        this.resolvedPackages = resolvedPackages;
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

    /**
     * The packages of this shared collection that are not in the given list, in their order here.
     */
    public List<String> delta(List<String> localPackages) {
        // A new list is returned on every call, even when nothing is missing, so adding to it
        // never touches packages.
        List<String> result = new ArrayList<>();
        if (packages != null) {
            // Order and duplicates of packages are kept: with packages [a, b, a, c] and
            // localPackages [b], the result is [a, a, c]. localPackages must not be null, since
            // contains is called on it once per package, which also makes the loop cost the
            // product of the two sizes.
            for (String packageName : packages) {
                if (!localPackages.contains(packageName)) {
                    result.add(packageName);
                }
            }
        }
        return result;
    }
}
