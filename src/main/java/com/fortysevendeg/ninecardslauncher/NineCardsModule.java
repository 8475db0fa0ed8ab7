/*
 * Guice module that maps the interfaces the app injects to their implementations or providers.
 * Persistence, image and cache services are bound without a scope here, so each injection point
 * gets a new instance unless the class declares a scope itself. App, CookieStore,
 * RestClientProvider and the backend API are singletons, so every injection within one injector
 * shares the same instance.
 */
package com.fortysevendeg.ninecardslauncher;

import com.fortysevendeg.ninecardslauncher.api.CookieStoreProvider;
import com.fortysevendeg.ninecardslauncher.api.NineCardBackendAPI;
import com.fortysevendeg.ninecardslauncher.api.NineCardBackendAPIProvider;
import com.fortysevendeg.ninecardslauncher.api.RestClientProvider;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import org.apache.http.client.CookieStore;

import ly.apps.android.rest.client.RestClient;
import ly.apps.api.services.images.ImageService;
import ly.apps.api.services.images.impl.ImageServiceImpl;
import ly.apps.api.services.modules.App;
import ly.apps.api.services.modules.AppProvider;
import ly.apps.api.services.modules.cache.CacheManager;
import ly.apps.api.services.modules.cache.MemoryCacheManagerImpl;
import ly.apps.api.services.persistence.PersistenceService;

/**
 * The app's bindings, listed in res/values roboguice_modules.
 */
public class NineCardsModule extends AbstractModule {

    @Override
    protected void configure() {
        // No scope here: Guice builds a new implementation for each injection unless the
        // implementation class carries its own scope annotation.
        bind(PersistenceService.class).to(PersistenceNineCardServiceImpl.class);
        bind(ImageService.class).to(ImageServiceImpl.class);
        bind(CacheManager.class).to(MemoryCacheManagerImpl.class);
        // AppProvider is asked only once per injector; every later injection of App gets that
        // first result.
        bind(App.class).toProvider(AppProvider.class).in(Singleton.class);
        bind(CookieStore.class).toProvider(CookieStoreProvider.class).in(Singleton.class);
        // The provider itself is a singleton, so any state it keeps lives for the whole injector.
        bind(RestClientProvider.class).in(Singleton.class);
        // This binding has no scope, so each injected RestClient calls get again on that one
        // shared provider.
        bind(RestClient.class).toProvider(RestClientProvider.class);
        bind(NineCardBackendAPI.class).toProvider(NineCardBackendAPIProvider.class).in(Singleton.class);
    }

}
