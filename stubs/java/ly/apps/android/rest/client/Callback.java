/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.client;

import android.content.Context;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import ly.apps.android.rest.cache.CacheInfo;

import org.apache.http.Header;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

/**
 * Receives the answer of one call. The body is read, by Jackson, into the type given as T by the
 * subclass; extra headers and a cache entry can be set before the call is made.
 */
public abstract class Callback<T> {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Context context;
    private Header[] additionalHeaders;
    private CacheInfo cacheInfo;

    public Callback(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Header[] getAdditionalHeaders() {
        return additionalHeaders;
    }

    public void setAdditionalHeaders(Header[] additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }

    public CacheInfo getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(CacheInfo cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    public abstract void onResponse(Response<T> response);

    /**
     * Reads a response body into T; an empty body, or T being Void, gives null.
     */
    @SuppressWarnings("unchecked")
    protected T parseResponse(String body) throws Throwable {
        JavaType type = TypeFactory.defaultInstance().constructType(resultType());
        if (body == null || body.trim().length() == 0 || type.getRawClass() == Void.class) {
            return null;
        }
        return (T) MAPPER.readValue(body, type);
    }

    /**
     * Follows the subclass chain up to Callback, resolving type variables on the way, to find what
     * T stands for.
     */
    private Type resultType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<TypeVariable<?>, Type>();
        Class<?> c = getClass();
        while (c != Callback.class) {
            Type sup = c.getGenericSuperclass();
            Class<?> raw = c.getSuperclass();
            if (sup instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) sup).getActualTypeArguments();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                for (int i = 0; i < args.length; i++) {
                    Type arg = args[i];
                    bound.put(vars[i], bound.containsKey(arg) ? bound.get(arg) : arg);
                }
            }
            c = raw;
        }
        Type t = bound.get(Callback.class.getTypeParameters()[0]);
        return t == null ? Object.class : t;
    }
}
