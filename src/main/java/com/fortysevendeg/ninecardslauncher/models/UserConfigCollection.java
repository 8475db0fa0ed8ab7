/*
 * Carries one saved collection inside a device of the user configuration: its name, type, icon,
 * colour index, category, two shared-collection ids and its cards as UserConfigCollectionItem
 * entries. Each value is only stored and returned through plain accessors, with no checks.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

/**
 * A collection as saved in a device of the user configuration.
 */
public class UserConfigCollection implements Serializable {

    private String name;

    private String collectionType;

    private String icon;

    /**
     * Defaults to 0 when never set, so an unset index and index 0 read the same.
     */
    private int themedColorIndex;

    private String category;

    /**
     * Two ids are kept apart: the shared collection this one was created from, and the one it is
     * shared as; either may be null.
     */
    private String originalSharedCollectionId;

    private String sharedCollectionId;

    /**
     * Null until set; the accessors pass the list itself, not a copy, so changes made through
     * either side are seen by both.
     */
    private List<UserConfigCollectionItem> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getThemedColorIndex() {
        return themedColorIndex;
    }

    public void setThemedColorIndex(int themedColorIndex) {
        this.themedColorIndex = themedColorIndex;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getOriginalSharedCollectionId() {
        return originalSharedCollectionId;
    }

    public void setOriginalSharedCollectionId(String originalSharedCollectionId) {
        this.originalSharedCollectionId = originalSharedCollectionId;
    }

    public String getSharedCollectionId() {
        return sharedCollectionId;
    }

    public void setSharedCollectionId(String sharedCollectionId) {
        this.sharedCollectionId = sharedCollectionId;
    }

    public List<UserConfigCollectionItem> getItems() {
        return items;
    }

    public void setItems(List<UserConfigCollectionItem> items) {
        this.items = items;
    }
}
