/*
 * Names the card animation styles and turns a stored string into one, falling back to FLIP.
 */
package com.fortysevendeg.ninecardslauncher.utils.types;

public enum AnimationType {
    FLIP,
    ALPHA,
    SLIDE,
    CUBE_IN,
    CUBE_OUT;

    public static AnimationType convert(String type) {
        AnimationType animationType;
        try {
            // Matching ignores case, so "cube_in" becomes CUBE_IN; null or an unknown name throws
            // inside the try and yields FLIP.
            animationType = AnimationType.valueOf(type.toUpperCase());
        } catch (Exception e) {
            animationType = FLIP;
        }
        return animationType;
    }
}
