/*
 * Assembles the single RestClient that the API provider is given. It combines an HTTP client with
 * a persistent response cache, a timeout of 15000 and the injected cookie store, Jackson
 * converters for query parameters and bodies, and default headers carrying the app id and API key
 * from string resources. get returns that one instance.
 */
package com.fortysevendeg.ninecardslauncher.api;

import android.content.Context;

import com.fortysevendeg.ninecardslauncher.R;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.LinkedHashMap;

import ly.apps.android.rest.cache.CacheAwareHttpClient;
import ly.apps.android.rest.cache.ContextPersistentCacheManager;
import ly.apps.android.rest.client.DefaultRestClientImpl;
import ly.apps.android.rest.client.RestClient;
import ly.apps.android.rest.converters.impl.DelegatingConverterService;
import ly.apps.android.rest.converters.impl.JacksonBodyConverter;
import ly.apps.android.rest.converters.impl.JacksonHttpFormValuesConverter;
import ly.apps.android.rest.converters.impl.JacksonQueryParamsConverter;

import org.apache.http.client.CookieStore;

public class RestClientProvider implements Provider<RestClient> {

  private final RestClient restClient;

  @Inject
  public RestClientProvider(final Context context, final CookieStore cookieStore) {
    // Each anonymous subclass's initializer block runs right after its superclass constructor, so
    // these settings are in place before the client is handed out.
    restClient = new DefaultRestClientImpl(
      new CacheAwareHttpClient(new ContextPersistentCacheManager(context)) {
        {
          setTimeout(15000);
          setCookieStore(cookieStore);
        }
      }, new JacksonQueryParamsConverter(), new DelegatingConverterService() {
      {
        // The delegating service is given both a JSON body converter and a form-values converter.
        addConverter(new JacksonBodyConverter());
        addConverter(new JacksonHttpFormValuesConverter());
      }
    }) {
      {
        setDefaultHeaders(new LinkedHashMap<String, String>() {
          {
            put("X-Appsly-Application-Id", context.getString(R.string.appsly_api_appid));
            put("X-Appsly-REST-API-Key", context.getString(R.string.appsly_api_key));
          }
        });
      }
    };
  }

  @Override
  public RestClient get() {
    return restClient;
  }

}
