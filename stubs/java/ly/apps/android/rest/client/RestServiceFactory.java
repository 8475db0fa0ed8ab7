/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.client;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;

import ly.apps.android.rest.cache.CacheInfo;
import ly.apps.android.rest.client.annotations.Body;
import ly.apps.android.rest.client.annotations.Cached;
import ly.apps.android.rest.client.annotations.DELETE;
import ly.apps.android.rest.client.annotations.GET;
import ly.apps.android.rest.client.annotations.POST;
import ly.apps.android.rest.client.annotations.PUT;
import ly.apps.android.rest.client.annotations.Path;

/**
 * Builds an implementation of a @RestService interface. Each method names its verb and path with
 * @GET, @POST, @PUT or @DELETE, fills the path's {name} segments from its @Path arguments, sends
 * its @Body argument, and hands the answer to its Callback argument. @Cached sets, on a callback
 * that has none, a CacheInfo keyed by the full URL.
 */
public class RestServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(final String baseUrl, Class<T> serviceClass, final RestClient restClient) {
        return (T) Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        call(baseUrl, restClient, method, args);
                        return null;
                    }
                });
    }

    private static void call(String baseUrl, RestClient restClient, Method method, Object[] args)
            throws UnsupportedEncodingException {
        String verb;
        String path;
        if (method.isAnnotationPresent(GET.class)) {
            verb = "GET";
            path = method.getAnnotation(GET.class).value();
        } else if (method.isAnnotationPresent(POST.class)) {
            verb = "POST";
            path = method.getAnnotation(POST.class).value();
        } else if (method.isAnnotationPresent(PUT.class)) {
            verb = "PUT";
            path = method.getAnnotation(PUT.class).value();
        } else if (method.isAnnotationPresent(DELETE.class)) {
            verb = "DELETE";
            path = method.getAnnotation(DELETE.class).value();
        } else {
            throw new IllegalArgumentException(method + " has no HTTP verb annotation");
        }

        Object body = null;
        Callback<?> callback = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            if (args[i] instanceof Callback) {
                callback = (Callback<?>) args[i];
            }
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Path) {
                    String value = URLEncoder.encode(String.valueOf(args[i]), "UTF-8").replace("+", "%20");
                    path = path.replace("{" + ((Path) annotation).value() + "}", value);
                } else if (annotation instanceof Body) {
                    body = args[i];
                }
            }
        }

        String url = baseUrl + path;
        Cached cached = method.getAnnotation(Cached.class);
        if (cached != null && callback.getCacheInfo() == null) {
            callback.setCacheInfo(new CacheInfo(url, cached.policy(), cached.timeToLive()));
        }
        restClient.execute(verb, url, body, callback);
    }
}
