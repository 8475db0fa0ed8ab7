/*
 * Holds an ordered list of Collection objects for one group, with positional access. getItems
 * returns the live backing list. get throws for an out-of-range position.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import java.util.ArrayList;
import java.util.List;

public class CollectionGroup {

    private List<Collection> items;

    public CollectionGroup() {
        items = new ArrayList<>();
    }

    public List<Collection> getItems() {
        return items;
    }

    public void addItem(Collection item) {
        items.add(item);
    }

    public Collection get(int position) {
        return items.get(position);
    }

    public int size() {
        return items.size();
    }
}
