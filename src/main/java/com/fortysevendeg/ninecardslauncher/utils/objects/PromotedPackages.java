/*
 * Groups the promoted packages for one category and links them to a collection by its database id.
 * It also stores a nextPosition value that callers read and set. containsPackage lets callers test
 * whether a package name is already in the list.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import java.util.ArrayList;
import java.util.List;

public class PromotedPackages {

    private String category;

    private int collectionDatabaseId;

    private int nextPosition;

    /**
     * Starts as an empty list, so containsPackage returns false before setPackages is ever called.
     */
    private List<PromotedPackage> packages = new ArrayList<>();

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<PromotedPackage> getPackages() {
        return packages;
    }

    public void setPackages(List<PromotedPackage> packages) {
        this.packages = packages;
    }

    public int getCollectionDatabaseId() {
        return collectionDatabaseId;
    }

    public void setCollectionDatabaseId(int collectionDatabaseId) {
        this.collectionDatabaseId = collectionDatabaseId;
    }

    public int getNextPosition() {
        return nextPosition;
    }

    public void setNextPosition(int nextPosition) {
        this.nextPosition = nextPosition;
    }

    /**
     * A linear scan that stops at the first entry whose package name equals the argument. It
     * returns false for an empty list or when nothing matches.
     */
    public boolean containsPackage(String packageName) {
        for (PromotedPackage promotedPackage : packages) {
            if (promotedPackage.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
