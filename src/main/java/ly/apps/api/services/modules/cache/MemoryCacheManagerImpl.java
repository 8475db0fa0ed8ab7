/*
 * Keeps cache entries in a concurrent map, one instance per Android context. Expired entries are
 * dropped lazily as they are read, and the whole map is written to and read back from a single
 * file in the context's cache directory. onCacheLoad replaces the map wholesale with the loaded
 * one, so entries put before loading are lost, while onCacheShouldPersist prunes expired entries
 * and then saves. Only these two methods are synchronized; get, put and remove rely on the map's
 * own thread safety.
 */
package ly.apps.api.services.modules.cache;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ly.apps.api.services.ContextUtils;
import ly.apps.api.utils.FileUtils;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class MemoryCacheManagerImpl implements CacheManager {

    @Inject protected FileUtils fileUtils;
    @Inject protected ContextUtils contextUtils;

    private ConcurrentHashMap<String, CacheContainer> cacheMap = new ConcurrentHashMap<String, CacheContainer>();

    @Override
    public synchronized void onCacheLoad() {
        long start = System.currentTimeMillis();
        Object obj = fileUtils.loadSerializableObjectFromDisk(getCacheFile(contextUtils.getContext()));
        // A null result starts an empty map, and any other object is cast to the map type without
        // a check.
        cacheMap = obj != null ? (ConcurrentHashMap<String, CacheContainer>) obj : new ConcurrentHashMap<String, CacheContainer>();
        long end = System.currentTimeMillis();
        long time = end - start;
        Log.w(toString(), "LOAD FROM DISK(" + time + " millis): : " + cacheMap.size() + " context: " + contextUtils.getContext() + " instance : " + cacheMap.hashCode());
    }

    @Override
    public synchronized void onCacheShouldPersist() {
        long start = System.currentTimeMillis();
        // drop expired values before save
        Set<Map.Entry<String, CacheContainer>> entries = cacheMap.entrySet();
        // get removes each dead entry as a side effect, and the map's weakly consistent iterator
        // tolerates removals during this loop.
        for (Map.Entry<String, CacheContainer> entry : entries) {
            get(entry.getKey());
        }
        // persist
        fileUtils.saveSerializableObjectToDisk(cacheMap, getCacheFile(contextUtils.getContext()));
        long end = System.currentTimeMillis();
        long time = end - start;
        Log.w(getClass().getName(), "PERSIST TO DISK (" + time + " millis): " + cacheMap.size() + " context: " + contextUtils.getContext() + " instance : " + cacheMap.hashCode());
    }

    @Override
    public CacheContainer get(String key) {
        // A missing key yields EMPTY, which is alive, so callers receive EMPTY and never null. A
        // dead entry is removed and EMPTY is returned for it too.
        CacheContainer result = EMPTY;
        CacheContainer container = getContainerForKey(key);
        if (container.isAlive()) {
            result = container;
        } else {
            remove(key);
        }
        return result;
    }

    private static String cacheKey(Object... params) {
        // The key is just the decimal deep hash of the arguments, so equal argument lists share a
        // key. With no arguments the hash is 1, giving "1".
        return String.valueOf(Arrays.deepHashCode(params));
    }

    @Override
    public String getKeyForArgs(Object... params) {
        return cacheKey(params);
    }

    @Override
    public void put(String key, Serializable response, long timeToLive) {
        CacheContainer container = new CacheContainer(timeToLive, response);
        cacheMap.put(key, container);
        Log.w(toString(), String.format("Put [%s, %s, %d]", key, response, timeToLive));
    }

    @Override
    public boolean remove(String key) {
        cacheMap.remove(key);
        // Returns true once the key is absent, including when it was never present.
        return !cacheMap.containsKey(key);
    }

    private CacheContainer getContainerForKey(String key) {
        return cacheMap.containsKey(key) ? cacheMap.get(key) : EMPTY;
    }

    private static File getCacheFile(Context context){
        // The file name is the extension constant written twice, placed directly under the cache
        // directory.
        return new File(String.format("%s/%s%s", context.getCacheDir(), CACHE_EXTENSION, CACHE_EXTENSION));
    }
}
