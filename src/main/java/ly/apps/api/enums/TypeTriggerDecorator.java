package ly.apps.api.enums;

/**
 * When decorators are looked for: while an event is dispatched before its handler runs, or after it.
 */
public enum TypeTriggerDecorator {
    PREVIOUS_EVENT, POST_EVENT;

    /**
     * Takes the camel-case name used in the app definition, e.g. "postEvent" gives POST_EVENT; a null or
     * unknown name gives PREVIOUS_EVENT.
     */
    public static TypeTriggerDecorator convert(String name) {
        if (name != null) {
            // Splits camel case at each lower-to-upper step, then upper-cases, e.g. "postEvent"
            // becomes "POST_EVENT".
            String constant = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
            for (TypeTriggerDecorator value : values()) {
                if (value.name().equals(constant)) {
                    return value;
                }
            }
        }
        // A misspelled name silently means decorators are looked for before the handler runs.
        return PREVIOUS_EVENT;
    }
}
