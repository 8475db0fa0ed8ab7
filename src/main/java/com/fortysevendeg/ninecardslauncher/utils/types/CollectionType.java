/*
 * Parses a collection kind from a string, ignoring case: "home_morning" from NineCardsMoments
 * becomes HOME_MORNING, and null or unknown input becomes FREE.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

public enum CollectionType {
    APPS,
    CONTACTS,
    HOME_MORNING,
    HOME_NIGHT,
    WORK,
    TRANSIT,
    FREE,
    EMPTY,
    DISCARD;

    public static CollectionType convert(String type) {
        CollectionType collectionType;
        try {
            collectionType = CollectionType.valueOf(type.toUpperCase());
        } catch (Exception e) {
            collectionType = FREE;
        }
        return collectionType;
    }
}
