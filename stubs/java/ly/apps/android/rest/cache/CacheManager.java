/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.cache;

import java.io.IOException;

/**
 * Stores serializable values under a key and hands them back while they are younger than the
 * time to live of the CacheInfo given to get.
 */
public interface CacheManager {

    void put(String key, Object value, CacheInfo cacheInfo) throws IOException;

    /**
     * Returns null when nothing is stored under the key or the stored value has expired.
     */
    Object get(String key, CacheInfo cacheInfo) throws IOException, ClassNotFoundException;
}
