/*
 * Defines a key-value cache of serializable values with expiry per entry, plus hooks for loading
 * from and saving to storage.
 */
package ly.apps.api.services.modules.cache;

import java.io.Serializable;

/**
 * Cache manager interface
 */
public interface CacheManager {

    /**
     * A time to live of -1 makes a container with no expiry date.
     */
    public static final long TIME_TO_LIVE_INFINITE = -1;
    public static final String CACHE_EXTENSION = "__appsly_cache__";
    /**
     * Shared marker with a null value and no expiry, so it always reports itself alive.
     */
    public static final CacheContainer EMPTY = new CacheContainer(TIME_TO_LIVE_INFINITE, null);

    public void onCacheLoad();

    public void onCacheShouldPersist();

    public CacheContainer get(String key);

    public String getKeyForArgs(Object... params);

    public void put(String key, Serializable argValue, long timeToLive);

    public boolean remove(String key);

}
