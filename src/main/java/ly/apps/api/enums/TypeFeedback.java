package ly.apps.api.enums;

/**
 * How a feedback decorator shows its message; replacing the content is the only kind.
 */
public enum TypeFeedback {
    REPLACE_CONTENT;

    /**
     * Takes the camel-case name used in the app definition, e.g. "replaceContent" gives REPLACE_CONTENT; a null or
     * unknown name gives REPLACE_CONTENT.
     */
    public static TypeFeedback convert(String name) {
        if (name != null) {
            // Splits camel case at each lower-to-upper step, then upper-cases, e.g.
            // "replaceContent" becomes "REPLACE_CONTENT".
            String constant = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
            for (TypeFeedback value : values()) {
                if (value.name().equals(constant)) {
                    return value;
                }
            }
        }
        // A name matching no constant falls back rather than failing.
        return REPLACE_CONTENT;
    }
}
