/*
 * Holds two sub-category key strings; the fields are static but not final, so any code can
 * reassign them.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

public class GooglePlaySubCategory {

    public static String TOPSELLING_PAID = "apps_topselling_paid";

    public static String TOPSELLING_FREE  = "apps_topselling_free";

}
