/*
 * One page of LauncherItems kept in insertion order, with positional read and replace. getItems
 * returns the live list.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import java.util.ArrayList;
import java.util.List;

public class PagesGroup {

    private List<LauncherItem> items;

    public PagesGroup() {
        items = new ArrayList<>();
    }

    public List<LauncherItem> getItems() {
        return items;
    }

    public void addItem(LauncherItem item) {
        items.add(item);
    }

    public LauncherItem get(int position) {
        return items.get(position);
    }

    /**
     * Removes and reinserts at the same index, which amounts to a replacement; an out-of-range
     * position throws IndexOutOfBoundsException.
     */
    public void update(int position, LauncherItem launcherItem) {
        items.remove(position);
        items.add(position, launcherItem);
    }

    public int size() {
        return items.size();
    }

}
