/*
 * Stores serializable values in a persistent cache under string keys and uses it to mark package
 * names that failed. put and get build a CacheInfo per call, so the timeout is chosen by each
 * reader. One instance is shared per context.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;

import java.io.IOException;

import ly.apps.android.rest.cache.CacheInfo;
import ly.apps.android.rest.cache.CacheManager;
import ly.apps.android.rest.cache.CachePolicy;
import ly.apps.android.rest.cache.ContextPersistentCacheManager;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class CacheService {

    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, used as the timeout when
     * reading error markers.
     */
    private static final int ONE_WEEK = 604800000;
    private static final String PREFIX_ERROR_PACKAGE_NAME = "error_package_name_";

    private CacheManager cacheManager;

    @Inject
    public CacheService(Context context) {
        this.cacheManager = new ContextPersistentCacheManager(context);
    }

    public <T> void put(String url, T o) throws IOException {
        // Writes pass -1L as the timeout; expiry is decided by the timeout of each later get.
        cacheManager.put(url, o, new CacheInfo(url, CachePolicy.ENABLED, -1L));
    }

    public <T> T get(String url, long timeOut) throws IOException, ClassNotFoundException {
        // Unchecked cast: a value of another type fails only where the caller assigns the result.
        return (T) cacheManager.get(url, new CacheInfo(url, CachePolicy.ENABLED, timeOut));
    }

    public void putErrorPackageName(String packageName) {
        try {
            // The stored true is never read back as a value; only the presence of the key matters.
            put(PREFIX_ERROR_PACKAGE_NAME + packageName, true);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns true only when the cache returns a value for the marker; I/O and class errors are
     * logged and count as no marker.
     */
    public boolean hasErrorPackageName(String packageName) {
        Object b = null;
        try {
            b = get(PREFIX_ERROR_PACKAGE_NAME + packageName, ONE_WEEK);
        } catch (IOException e) {
            Crashlytics.logException(e);
        } catch (ClassNotFoundException e) {
            Crashlytics.logException(e);
        }
        return b != null;
    }
}
