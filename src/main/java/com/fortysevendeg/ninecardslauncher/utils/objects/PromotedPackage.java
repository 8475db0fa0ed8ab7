package com.fortysevendeg.ninecardslauncher.utils.objects;


/**
 * A package already shown as a card of a category collection, with the database id of that card.
 */
public class PromotedPackage {

    private String packageName;

    private int databaseId;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }
}
