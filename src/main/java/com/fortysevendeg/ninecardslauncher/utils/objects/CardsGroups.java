/*
 * Top-level container of CardGroup entries in insertion order. getGroups hands out the backing
 * list itself, so changes made through it show up in getGroupsCount.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import java.util.ArrayList;
import java.util.List;

public class CardsGroups {

    private List<CardGroup> groups;

    public CardsGroups() {
        groups = new ArrayList<>();
    }

    public void addGroup(CardGroup group) {
        groups.add(group);
    }

    public List<CardGroup> getGroups() {
        return groups;
    }

    public int getGroupsCount() {
        return groups.size();
    }
}
