/*
 * Parses a stored name into one of three modes, ignoring case, and defaults to SIDEBAR.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

import android.util.Log;

public enum  NineCardsEverywhereType {
    NONE,
    SIDEBAR,
    THREE_BUTTONS;

    public static NineCardsEverywhereType convert(String type) {
        NineCardsEverywhereType nineCardsEverywhereType;
        try {
            nineCardsEverywhereType = NineCardsEverywhereType.valueOf(type.toUpperCase());
        } catch (Exception e) {
            // Null or unknown input is logged at debug level with its raw value, then mapped to
            // SIDEBAR rather than NONE.
            Log.d("9CardsEverywhere", "Error converting: " + type);
            nineCardsEverywhereType = SIDEBAR;
        }
        return nineCardsEverywhereType;
    }
}
