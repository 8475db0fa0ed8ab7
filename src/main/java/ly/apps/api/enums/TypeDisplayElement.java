package ly.apps.api.enums;

/**
 * When a themed view is shown, from the theme's display attribute values 0 to 3 in this order.
 */
public enum TypeDisplayElement {
    /**
     * Reordering these changes what each theme attribute value selects.
     */
    NEVER, ALWAYS, ALWAYS_WITH_NOT_FOUND_DRAWABLE, ONLY_IF_EXIST
}
