package ly.apps.api.enums;

/**
 * How a menu item is shown in the action bar; a normal button is the only kind.
 */
public enum TypeActionBarButton {
    NORMAL;

    /**
     * Takes the camel-case name used in the app definition, e.g. "normal" gives NORMAL; a null or
     * unknown name gives NORMAL.
     */
    public static TypeActionBarButton convert(String name) {
        if (name != null) {
            // Splits camel case at each lower-to-upper step, then upper-cases, e.g. "someKind"
            // becomes "SOME_KIND".
            String constant = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
            for (TypeActionBarButton value : values()) {
                if (value.name().equals(constant)) {
                    return value;
                }
            }
        }
        // A name matching no constant falls back rather than failing.
        return NORMAL;
    }
}
