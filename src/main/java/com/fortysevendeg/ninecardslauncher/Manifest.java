/*
 * Keeps permission name strings as constants so callers use them instead of repeating the
 * literals.
 */
package com.fortysevendeg.ninecardslauncher;

/**
 * Manifest class to provide xml direct access
 */

public final class Manifest {
    /**
     * Each value is a compile-time constant, so the compiler copies it into every class that uses
     * it.
     */
    public static final class permission {

        //Default Permissions
        public static final String C2D_MESSAGE = "com.fortysevendeg.ninecardslauncher.permission.C2D_MESSAGE";
        public static final String READ_9CARDS_EXTENSION_DATA = "com.fortysevendeg.ninecardslauncher.extensions.permission.READ_9CARDS_EXTENSION_DATA";
        public static final String OPEN_CARDS = "com.fortysevendeg.ninecardslauncher.permission.OPEN_CARDS";
    }
}
