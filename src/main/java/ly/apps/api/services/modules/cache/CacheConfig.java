/*
 * Carries the cache settings read for an event target: an optional explicit key, a time to live
 * that defaults to never expiring, a storage type name that defaults to memory, and a flag for
 * putting arguments in the key. The storage name stays a plain string and becomes the enum only
 * when read through getType.
 */
package ly.apps.api.services.modules.cache;

/**
 * Values for the "cache" key in the json file
 */
public class CacheConfig {

    /**
     * Null unless set; RequestContext generates a key whenever this is null or empty.
     */
    private String key;
    private long timeToLive = CacheManager.TIME_TO_LIVE_INFINITE;
    private String storageType = "memory";
    private boolean includeArgsInKey = false;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * Matching ignores case, so "memory" or "Memory" both give MEMORY, and any name without a
     * matching constant also falls back to MEMORY.
     */
    public CacheStorageType getType() {
        CacheStorageType type = CacheStorageType.MEMORY;
        try{
            type = CacheStorageType.valueOf(storageType.toUpperCase());
        }catch (IllegalArgumentException ex){
            return CacheStorageType.MEMORY;
        }
        return type;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public boolean isIncludeArgsInKey() {
        return includeArgsInKey;
    }

    public void setIncludeArgsInKey(boolean includeArgsInKey) {
        this.includeArgsInKey = includeArgsInKey;
    }
}
