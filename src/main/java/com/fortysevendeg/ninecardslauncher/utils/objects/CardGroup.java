/*
 * Holds an ordered list of PagesGroup pages; CardsGroups in turn holds several of these. getPages
 * returns the live backing list, so edits made through it change size().
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import java.util.ArrayList;
import java.util.List;

public class CardGroup {

    private List<PagesGroup> pages;

    public CardGroup() {
        pages = new ArrayList<>();
    }

    public List<PagesGroup> getPages() {
        return pages;
    }

    public void addPage(PagesGroup pagesGroup) {
        pages.add(pagesGroup);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size()-1.
     */
    public PagesGroup get(int position) {
        return pages.get(position);
    }

    public int size() {
        return pages.size();
    }
}
