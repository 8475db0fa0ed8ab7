/*
 * Holds a launcher item together with a flag that says whether it is already in a collection; the
 * flag starts false until setInCollection changes it.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;

public class LauncherItemData {

    private LauncherItem launcherItem;
    private boolean inCollection = false;

    public LauncherItem getLauncherItem() {
        return launcherItem;
    }

    public void setLauncherItem(LauncherItem launcherItem) {
        this.launcherItem = launcherItem;
    }

    public boolean isInCollection() {
        return inCollection;
    }

    public void setInCollection(boolean inCollection) {
        this.inCollection = inCollection;
    }
}
