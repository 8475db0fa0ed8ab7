/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ly.apps.android.rest.cache.CacheAwareHttpClient;
import ly.apps.android.rest.cache.CacheInfo;
import ly.apps.android.rest.cache.CachePolicy;
import ly.apps.android.rest.converters.impl.DelegatingConverterService;
import ly.apps.android.rest.converters.impl.JacksonQueryParamsConverter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

/**
 * Sends calls through loopj's AsyncHttpClient. A body goes out through the converter service
 * (JSON unless the callback's headers ask for another Content-Type); on a GET or DELETE it goes out
 * as query parameters. With a CacheInfo of policy ENABLED on the callback, a fresh cached body
 * answers the call and a 2xx body is stored.
 */
public class DefaultRestClientImpl implements RestClient {

    private final CacheAwareHttpClient client;
    private final JacksonQueryParamsConverter queryParamsConverter;
    private final DelegatingConverterService converterService;

    /**
     * loopj's handler reaches its own callbacks only through a weak reference, so a handler whose
     * answer waits in the main queue could be collected and the answer lost: each handler is held
     * here until it has answered.
     */
    private static final Set<AsyncHttpResponseHandler> waitingHandlers =
            Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

    public DefaultRestClientImpl(CacheAwareHttpClient client, JacksonQueryParamsConverter queryParamsConverter,
            DelegatingConverterService converterService) {
        this.client = client;
        this.queryParamsConverter = queryParamsConverter;
        this.converterService = converterService;
    }

    /**
     * Headers sent with every call.
     */
    public void setDefaultHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            client.addHeader(header.getKey(), header.getValue());
        }
    }

    @Override
    public <T> void execute(String method, String url, Object body, final Callback<T> callback) {
        final CacheInfo cacheInfo = callback.getCacheInfo() != null && callback.getCacheInfo().getPolicy() == CachePolicy.ENABLED
                ? callback.getCacheInfo() : null;
        if (cacheInfo != null) {
            Object cached = null;
            try {
                cached = client.getCacheManager().get(cacheInfo.getKey(), cacheInfo);
            } catch (Exception e) {
                // An unreadable entry counts as a miss.
            }
            if (cached instanceof String) {
                final String cachedBody = (String) cached;
                Runnable answer = new Runnable() {
                    @Override
                    public void run() {
                        deliver(callback, 200, cachedBody);
                    }
                };
                if (Looper.myLooper() != null) {
                    new Handler().post(answer);
                } else {
                    answer.run();
                }
                return;
            }
        }

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                waitingHandlers.remove(this);
                String text = toText(responseBody);
                if (cacheInfo != null) {
                    try {
                        client.getCacheManager().put(cacheInfo.getKey(), text, cacheInfo);
                    } catch (IOException e) {
                        // The answer is still delivered; only the cache entry is lost.
                    }
                }
                deliver(callback, statusCode, text);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                waitingHandlers.remove(this);
                String text = toText(responseBody);
                if (statusCode != 0 && text != null && text.length() > 0) {
                    error = new HttpResponseException(statusCode, text);
                }
                callback.onResponse(new Response<T>(statusCode, null, error));
            }
        };

        waitingHandlers.add(handler);
        Context context = callback.getContext();
        Header[] headers = callback.getAdditionalHeaders();
        try {
            if ("GET".equals(method) || "DELETE".equals(method)) {
                RequestParams params = body == null ? null : queryParamsConverter.toParams(body);
                if ("GET".equals(method)) {
                    client.get(context, url, headers, params, handler);
                } else {
                    client.delete(context, url, headers, params, handler);
                }
            } else {
                HttpEntity entity = body == null ? null : converterService.toEntity(body, contentType(headers));
                if ("POST".equals(method)) {
                    client.post(context, url, headers, entity, null, handler);
                } else {
                    client.put(context, url, headers, entity, null, handler);
                }
            }
        } catch (IOException e) {
            waitingHandlers.remove(handler);
            callback.onResponse(new Response<T>(0, null, e));
        }
    }

    @Override
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        client.cancelRequests(context, mayInterruptIfRunning);
    }

    private static String contentType(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    private static String toText(byte[] body) {
        try {
            return body == null ? null : new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> void deliver(Callback<T> callback, int statusCode, String body) {
        T result;
        try {
            result = callback.parseResponse(body);
        } catch (Throwable t) {
            callback.onResponse(new Response<T>(statusCode, null, t));
            return;
        }
        callback.onResponse(new Response<T>(statusCode, result, null));
    }
}
