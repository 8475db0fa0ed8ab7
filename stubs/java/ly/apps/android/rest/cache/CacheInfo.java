/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.cache;

/**
 * Where a cached answer is stored (key), whether the cache is used (policy), and how long, in
 * milliseconds, a stored answer stays valid when read (timeToLive; negative means no limit).
 */
public class CacheInfo {

    private final String key;
    private final CachePolicy policy;
    private final long timeToLive;

    public CacheInfo(String key, CachePolicy policy, long timeToLive) {
        this.key = key;
        this.policy = policy;
        this.timeToLive = timeToLive;
    }

    public String getKey() {
        return key;
    }

    public CachePolicy getPolicy() {
        return policy;
    }

    public long getTimeToLive() {
        return timeToLive;
    }
}
