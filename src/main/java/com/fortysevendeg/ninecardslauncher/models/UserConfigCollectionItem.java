package com.fortysevendeg.ninecardslauncher.models;

import java.io.Serializable;

import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;

/**
 * One card of a saved collection: its title, its card type name and the intent it opens.
 */
public class UserConfigCollectionItem implements Serializable {

    private String title;

    /**
     * A plain type name, not a CardType, and nothing here checks it.
     */
    private String itemType;

    /**
     * Java serialization of this item also writes the intent, so NineCardIntent must be
     * serializable too.
     */
    private NineCardIntent metadata;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public NineCardIntent getMetadata() {
        return metadata;
    }

    public void setMetadata(NineCardIntent metadata) {
        this.metadata = metadata;
    }
}
