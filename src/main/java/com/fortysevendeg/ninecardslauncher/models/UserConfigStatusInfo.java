/*
 * Keeps the user's status as a list of product strings, four int counters and two boolean flags,
 * with no logic beyond plain accessors. The counters start at 0 and the flags at false until set,
 * so a value never filled in cannot be told apart from a real zero or false.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

/**
 * Status counters and flags of the user. It is stored with UserConfigLocal, so it must stay
 * Serializable.
 */
public class UserConfigStatusInfo implements Serializable {

    /**
     * Because this object is stored through Java serialization, the list set here must be of a
     * Serializable implementation such as ArrayList.
     */
    private List<String> products;

    private int friendsReferred;

    private int themesShared;

    private int collectionsShared;

    private int customCollections;

    private boolean earlyAdopter;

    private boolean tester;

    public List<String> getProducts() {
        return products;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }

    public int getFriendsReferred() {
        return friendsReferred;
    }

    public void setFriendsReferred(int friendsReferred) {
        this.friendsReferred = friendsReferred;
    }

    public int getThemesShared() {
        return themesShared;
    }

    public void setThemesShared(int themesShared) {
        this.themesShared = themesShared;
    }

    public int getCollectionsShared() {
        return collectionsShared;
    }

    public void setCollectionsShared(int collectionsShared) {
        this.collectionsShared = collectionsShared;
    }

    public int getCustomCollections() {
        return customCollections;
    }

    public void setCustomCollections(int customCollections) {
        this.customCollections = customCollections;
    }

    public boolean isEarlyAdopter() {
        return earlyAdopter;
    }

    public void setEarlyAdopter(boolean earlyAdopter) {
        this.earlyAdopter = earlyAdopter;
    }

    public boolean getTester() {
        return tester;
    }

    public void setTester(boolean tester) {
        this.tester = tester;
    }
}
