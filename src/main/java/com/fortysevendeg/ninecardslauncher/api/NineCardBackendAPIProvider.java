/*
 * Builds the NineCardBackendAPI implementation once, from the appsly_api_endpoint string resource
 * and the injected RestClient, and get returns that same instance every time.
 */
package com.fortysevendeg.ninecardslauncher.api;

import android.content.Context;

import com.fortysevendeg.ninecardslauncher.R;
import com.google.inject.Inject;
import com.google.inject.Provider;

import ly.apps.android.rest.client.RestClient;
import ly.apps.android.rest.client.RestServiceFactory;

public class NineCardBackendAPIProvider implements Provider<NineCardBackendAPI> {

  private final NineCardBackendAPI api;

  @Inject
  public NineCardBackendAPIProvider(Context c, RestClient rest) {
    String baseUrl = c.getString(R.string.appsly_api_endpoint);
    api = RestServiceFactory.getService(baseUrl, NineCardBackendAPI.class, rest);
  }

  @Override
  public NineCardBackendAPI get() {
    return api;
  }

}
