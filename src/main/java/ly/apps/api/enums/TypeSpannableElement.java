package ly.apps.api.enums;

/**
 * Whether themed text gets its link spans, from the theme's spannable attribute values 0 to 2 in this order.
 */
public enum TypeSpannableElement {
    /**
     * Reordering these changes what each theme attribute value selects.
     */
    YES, NO, REMOVE_LISTENERS
}
