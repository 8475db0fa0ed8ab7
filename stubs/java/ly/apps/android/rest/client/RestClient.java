/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.client;

import android.content.Context;

/**
 * Sends the calls built by RestServiceFactory.
 */
public interface RestClient {

    /**
     * Sends one call; method is GET, POST, PUT or DELETE, body may be null. The answer reaches
     * callback.onResponse on the thread that made the call, when it has a Looper.
     */
    <T> void execute(String method, String url, Object body, Callback<T> callback);

    /**
     * Cancels the calls made with the given context (the callback's context).
     */
    void cancelRequests(Context context, boolean mayInterruptIfRunning);
}
