/*
 * A serializable model of one launcher collection: metadata plus an ordered list of LauncherItems.
 * Items are addressed as 9-slot pages of a 3×3 grid, at index page*9 + row*3 + column. equals and
 * hashCode use only databaseId, name, type, icon and appsCategory, so items, shared-collection ids
 * and the colour index do not affect identity. Changing one of those five fields while the object
 * sits in a hash-based collection changes its hash.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Collection implements Serializable {

    private String icon;

    private String name;

    private CollectionType type;

    private List<LauncherItem> items;

    private int themedColorIndex;

    private int databaseId;

    private String appsCategory;

    private List<String> constrains;

    private String originalSharedCollectionId;

    private String sharedCollectionId;

    private boolean sharedCollectionSubscribed;

    public String getAppsCategory() {
        return appsCategory;
    }

    public void setAppsCategory(String appsCategory) {
        this.appsCategory = appsCategory;
    }

    /**
     * New collections start with an empty item list and type FREE.
     */
    public Collection() {
        this.items = new ArrayList<>();
        this.type = CollectionType.FREE;
    }

    public void add(LauncherItem launcherItem) {
        items.add(launcherItem);
    }

    public void add(int position, LauncherItem launcherItem) {
        items.add(position, launcherItem);
    }

    /**
     * Removes the item at the grid slot, if one exists, then inserts at that slot. For example,
     * page 1, column 2, row 0 maps to 1*9 + 0*3 + 2 = 11. If 11 is beyond the list's size,
     * List.add throws IndexOutOfBoundsException.
     */
    public void update(LauncherItem launcherItem, int page, int column, int row) {
        remove(page, column, row);
        items.add(page * 9 + row * 3 + column, launcherItem);
    }

    /**
     * Replaces the item in place by removing and reinserting it; an out-of-range position throws.
     */
    public void update(int position, LauncherItem launcherItem) {
        items.remove(position);
        items.add(position, launcherItem);
    }

    /**
     * A slot at or past the end of the list is ignored silently, unlike remove(int).
     */
    public void remove(int page, int column, int row) {
        int position = page * 9 + row * 3 + column;
        if (position < items.size()) items.remove(position);
    }

    public LauncherItem remove(int position) {
        return items.remove(position);
    }

    /**
     * Removes every element equal to one in the argument; LauncherItem equality compares
     * databaseId and title.
     */
    public boolean removeAll(List<LauncherItem> items) {
        return this.items.removeAll(items);
    }

    public boolean contains(LauncherItem launcherItem) {
        return items.contains(launcherItem);
    }

    /**
     * Returns null instead of throwing when position >= size(); a negative position still throws.
     */
    public LauncherItem get(int position) {
        return items.size() > position ? items.get(position) : null;
    }

    public int size() {
        return items.size();
    }

    public int getThemedColorIndex() {
        return themedColorIndex;
    }

    /**
     * Clamps the stored index to the last valid one. For example, index 7 with 5 colours gives 4.
     * A size of 0 gives -1, and a negative stored index is returned as it is.
     */
    public int getThemedColorIndex(int themedColorsSize) {
        return themedColorIndex < themedColorsSize ? themedColorIndex : themedColorsSize - 1;
    }

    public void setThemedColorIndex(int themedColorIndex) {
        this.themedColorIndex = themedColorIndex;
    }

    /**
     * Returns the live list, so outside edits change this collection's grid positions.
     */
    public List<LauncherItem> getItems() {
        return items;
    }

    /**
     * Replaces the list reference itself; later add, remove and size calls work on the new list.
     */
    public void setItems(List<LauncherItem> items) {
        this.items = items;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CollectionType getType() {
        return type;
    }

    public void setType(CollectionType type) {
        this.type = type;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public List<String> getConstrains() {
        return constrains;
    }

    public void setConstrains(List<String> constrains) {
        this.constrains = constrains;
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

    public boolean isSharedCollectionSubscribed() {
        return sharedCollectionSubscribed;
    }

    public void setSharedCollectionSubscribed(boolean sharedCollectionSubscribed) {
        this.sharedCollectionSubscribed = sharedCollectionSubscribed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Collection that = (Collection) o;

        if (databaseId != that.databaseId) return false;
        if (appsCategory != null ? !appsCategory.equals(that.appsCategory) : that.appsCategory != null)
            return false;
        if (icon != null ? !icon.equals(that.icon) : that.icon != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = databaseId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (appsCategory != null ? appsCategory.hashCode() : 0);
        return result;
    }
}
