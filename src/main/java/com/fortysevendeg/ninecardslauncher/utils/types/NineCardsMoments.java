/*
 * Lowercase moment keys: NineCardsCategory appends them to its sortable list, and
 * CollectionType.convert maps each one to the constant of the same name.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

public class NineCardsMoments {

    public static final String HOME_MORNING = "home_morning";

    public static final String HOME_NIGHT = "home_night";

    public static final String WORK = "work";

    public static final String TRANSIT = "transit";
}
