/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ly.apps.android.rest.cache.CachePolicy;

/**
 * Answers the call from the device cache, keyed by its URL, while the stored answer is younger than
 * timeToLive milliseconds. A CacheInfo set on the callback takes precedence.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cached {
    CachePolicy policy();

    long timeToLive();
}
