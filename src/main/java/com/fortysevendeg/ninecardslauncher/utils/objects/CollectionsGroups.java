/*
 * Holds an ordered list of CollectionGroup pages in insertion order. getPages returns the live
 * backing list, and get throws IndexOutOfBoundsException for a bad position.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import java.util.ArrayList;
import java.util.List;

public class CollectionsGroups {

    private List<CollectionGroup> pages;

    public CollectionsGroups() {
        pages = new ArrayList<>();
    }

    public List<CollectionGroup> getPages() {
        return pages;
    }

    public void addPage(CollectionGroup item) {
        pages.add(item);
    }

    public CollectionGroup get(int position) {
        return pages.get(position);
    }

    public int size() {
        return pages.size();
    }

}
