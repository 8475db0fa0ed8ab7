/*
 * Gives every injection point the one PersistentCookieStore that the constructor creates, so all
 * requests share the same cookies.
 */
package com.fortysevendeg.ninecardslauncher.api;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.client.CookieStore;

public class CookieStoreProvider implements Provider<CookieStore> {
    private final CookieStore mCookieStore;

    @Inject
    public CookieStoreProvider(Context c) {
        // get application context.
        c = c.getApplicationContext();

        // Built on the application context so that the long-lived store keeps no Activity
        // referenced.
        mCookieStore = new PersistentCookieStore(c);
    }

    @Override
    public CookieStore get() {
        return mCookieStore;
    }
}
