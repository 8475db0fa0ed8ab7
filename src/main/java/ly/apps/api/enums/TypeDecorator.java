package ly.apps.api.enums;

/**
 * Whether a view decorator runs for the event before or after the one it decorates.
 */
public enum TypeDecorator {
    /**
     * BEFORE runs ahead of the decorated event, AFTER once it is done.
     */
    BEFORE, AFTER
}
