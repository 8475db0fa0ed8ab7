/*
 * A Serializable holder filled through setters and read through getters, with no checks tying one
 * field to another. type and category say what kind of collection it is. totalApps gives the full
 * size, while iconsUri and names carry only the items used for the preview.
 */
package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;
import java.util.List;

import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

/**
 * A collection that can be built from what is on the device (a moment, the contacts or an app
 * category), with the icons and names of its first items for the preview.
 */
public class LocalCollection implements Serializable {

    private CollectionType type;

    /**
     * Stored as free text alongside type. This class does not check that the two agree.
     */
    private String category;

    private String name;

    private String description;

    private String icon;

    /**
     * Counts every item of the collection, whereas iconsUri and names hold only the previewed
     * ones, so their sizes can be smaller than this value.
     */
    private int totalApps;

    /**
     * Read alongside names, entry by entry. Nothing here keeps the two lists the same length, so a
     * caller pairing them should bound the index by the shorter one.
     */
    private List<String> iconsUri;

    private List<String> names;

    public CollectionType getType() {
        return type;
    }

    public void setType(CollectionType type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTotalApps() {
        return totalApps;
    }

    public void setTotalApps(int totalApps) {
        this.totalApps = totalApps;
    }

    public List<String> getIconsUri() {
        return iconsUri;
    }

    public void setIconsUri(List<String> iconsUri) {
        this.iconsUri = iconsUri;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }
}
