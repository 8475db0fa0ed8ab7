/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.cache;

/**
 * Whether a call may be answered from the device cache.
 */
public enum CachePolicy {
    ENABLED
}
