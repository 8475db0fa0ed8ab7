/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.cache;

import com.loopj.android.http.AsyncHttpClient;

/**
 * loopj's AsyncHttpClient together with the cache its REST client reads and fills.
 */
public class CacheAwareHttpClient extends AsyncHttpClient {

    private final CacheManager cacheManager;

    public CacheAwareHttpClient(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }
}
