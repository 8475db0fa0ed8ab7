/*
 * Declares the backend's HTTP endpoints for RestServiceFactory, which turns each annotated method
 * into a request. {name} path segments are filled from @Path arguments, and a @Body argument is
 * sent as the request body. Each method returns void and hands its parsed result to its Callback
 * argument. The endpoints cover Google Play lookups, the user's config, themes, recommendations,
 * shared collections and coupons.
 */
package com.fortysevendeg.ninecardslauncher.api;

import com.fortysevendeg.ninecardslauncher.models.CollectionRecommendations;
import com.fortysevendeg.ninecardslauncher.models.CouponRedeemResult;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackages;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendation;
import com.fortysevendeg.ninecardslauncher.models.GooglePlaySearch;
import com.fortysevendeg.ninecardslauncher.models.GooglePlaySimplePackages;
import com.fortysevendeg.ninecardslauncher.models.SharedCollection;
import com.fortysevendeg.ninecardslauncher.models.SharedCollectionList;
import com.fortysevendeg.ninecardslauncher.models.SharedCollectionSubscription;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigDevice;
import com.fortysevendeg.ninecardslauncher.models.UserConfigGeoInfo;
import com.fortysevendeg.ninecardslauncher.models.UserConfigListThemes;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.request.PackagesRequest;
import com.fortysevendeg.ninecardslauncher.request.RecommendationRequest;

import java.util.HashMap;

import ly.apps.android.rest.cache.CachePolicy;
import ly.apps.android.rest.client.Callback;
import ly.apps.android.rest.client.annotations.Body;
import ly.apps.android.rest.client.annotations.Cached;
import ly.apps.android.rest.client.annotations.DELETE;
import ly.apps.android.rest.client.annotations.GET;
import ly.apps.android.rest.client.annotations.POST;
import ly.apps.android.rest.client.annotations.PUT;
import ly.apps.android.rest.client.annotations.Path;
import ly.apps.android.rest.client.annotations.RestService;

@RestService
public interface NineCardBackendAPI {

  /**
   * offset and limit page the results; offset 20 with limit 10, for example, ends the path in
   * /20/10.
   */
  @GET("/googleplay/search/{query}/{offset}/{limit}")
  void googlePlaySearch(@Path("query") String query, @Path("offset") int offset, @Path("limit") int limit, Callback<GooglePlaySearch> c);

  @GET("/googleplay/package/{packageName}")
  void googlePlayPackage(@Path("packageName") String packageName, Callback<GooglePlayPackage> c);

  /**
   * Both package lookups post the same PackagesRequest; the detailed and simple paths differ only
   * in the response type they parse.
   */
  @POST("/googleplay/packages/detailed")
  void googlePlayPackages(@Body PackagesRequest request, Callback<GooglePlayPackages> c);

  @POST("/googleplay/packages/simple")
  void googlePlaySimplePackages(@Body PackagesRequest request, Callback<GooglePlaySimplePackages> c);

  /**
   * This call and the device, geo info, theme, tester and checkpoint calls below all parse the
   * reply as a full UserConfig.
   */
  @GET("/ninecards/userconfig")
  void userConfig(Callback<UserConfig> c);

  @PUT("/ninecards/userconfig/device")
  void saveDevice(@Body UserConfigDevice device, Callback<UserConfig> c);

  @PUT("/ninecards/userconfig/geoInfo")
  void saveGeoInfo(@Body UserConfigGeoInfo geoInfo, Callback<UserConfig> c);

  @PUT("/ninecards/userconfig/theme")
  void saveTheme(@Body UserConfigTheme theme, Callback<UserConfig> c);

  /**
   * Takes a free-form map as the body rather than a model class.
   */
  @PUT("/ninecards/userconfig/tester")
    void tester(@Body HashMap<String, Object> tester, Callback<UserConfig> c);

  /**
   * Deleting a theme parses a UserConfig, not a theme.
   */
  @DELETE("/ninecards/themes/{themeId}")
  void deleteTheme(@Path("themeId") String themeId, Callback<UserConfig> c);

  /**
   * type fills the first path segment, and offset and limit page the list.
   */
  @GET("/ninecards/themes/{type}/{offset}/{limit}")
  void getThemes(@Path("type") String type, @Path("offset") int offset, @Path("limit") int limit, Callback<UserConfigListThemes> c);

  @GET("/ninecards/themes/{themeId}")
  void getTheme(@Path("themeId") String themeId, Callback<UserConfigTheme> c);

  /**
   * The install and view notifications carry only the theme id in the path and parse a theme back.
   */
  @POST("/ninecards/themes/{themeId}/notifyInstall")
  void notifyInstallTheme(@Path("themeId") String themeId, Callback<UserConfigTheme> c);

  @POST("/ninecards/themes/{themeId}/notifyViews")
  void notifyViewsTheme(@Path("themeId") String themeId, Callback<UserConfigTheme> c);

  /**
   * Checkpoint calls send no body; any data they carry sits in the path.
   */
  @PUT("/ninecards/userconfig/checkpoint/collection")
  void checkpointCustomCollection(Callback<UserConfig> c);

  @PUT("/ninecards/userconfig/checkpoint/joined/{otherConfigId}")
  void checkpointJoinedBy(@Path("otherConfigId") String otherConfigId, Callback<UserConfig> c);

  @PUT("/ninecards/userconfig/checkpoint/purchase/{product}")
  void checkpointPurchaseProduct(@Path("product") String product, Callback<UserConfig> c);

  /**
   * Posts the whole theme to the themes root and parses a UserConfigTheme back.
   */
  @POST("/ninecards/themes")
  void publishTheme(@Body UserConfigTheme theme, Callback<UserConfigTheme> c);

  /**
   * Cached through the library with a timeToLive of 10800000, the same value used on every cached
   * endpoint below.
   */
  @Cached(policy = CachePolicy.ENABLED, timeToLive = 10800000L)
  @GET("/collections")
  void recommendationCollections(Callback<CollectionRecommendations> c);

  /**
   * Both recommendation calls post a RecommendationRequest and parse a GooglePlayRecommendation;
   * they differ only in path.
   */
  @POST("/collections/recommendations/apps")
  void recommendationApps(@Body RecommendationRequest request, Callback<GooglePlayRecommendation> c);

  @POST("/collections/recommendations")
  void recommendationCollectionsApps(@Body RecommendationRequest request, Callback<GooglePlayRecommendation> c);

  @Cached(policy = CachePolicy.ENABLED, timeToLive = 10800000L)
  @GET("/ninecards/collections/{sharedCollectionId}")
  void getSharedCollection(@Path("sharedCollectionId") String sharedCollectionId, Callback<SharedCollection> c);

  @Cached(policy = CachePolicy.ENABLED, timeToLive = 10800000L)
  @GET("/ninecards/collections/{type}/{offset}/{limit}")
  void getSharedCollections(@Path("type") String type, @Path("offset") int offset, @Path("limit") int limit, Callback<SharedCollectionList> c);

  /**
   * The same listing as getSharedCollections, with a category segment between type and paging.
   */
  @Cached(policy = CachePolicy.ENABLED, timeToLive = 10800000L)
  @GET("/ninecards/collections/{type}/{category}/{offset}/{limit}")
  void getSharedCollectionsByCategory(@Path("type") String type, @Path("category") String category, @Path("offset") int offset, @Path("limit") int limit, Callback<SharedCollectionList> c);

  @Cached(policy = CachePolicy.ENABLED, timeToLive = 10800000L)
  @GET("/ninecards/collections/search/{keywords}/{offset}/{limit}")
  void searchSharedCollections(@Path("keywords") String keywords, @Path("offset") int offset, @Path("limit") int limit, Callback<SharedCollectionList> c);

  /**
   * Subscribe and unsubscribe share one path and are told apart by PUT versus DELETE; unsubscribe
   * parses no result, hence Callback<Void>.
   */
  @PUT("/ninecards/collections/{sharedCollectionId}/subscribe")
  void subscribeCollection(@Path("sharedCollectionId") String sharedCollectionId, Callback<SharedCollectionSubscription> c);

  @DELETE("/ninecards/collections/{sharedCollectionId}/subscribe")
  void unsubscribeCollection(@Path("sharedCollectionId") String sharedCollectionId, Callback<Void> c);

  @POST("/ninecards/collections/{sharedCollectionId}/notifyInstall")
  void notifyInstallCollections(@Path("sharedCollectionId") String sharedCollectionId, Callback<SharedCollection> c);

  @POST("/ninecards/collections/{sharedCollectionId}/notifyViews")
  void notifyViewsCollections(@Path("sharedCollectionId") String sharedCollectionId, Callback<SharedCollection> c);

  /**
   * rate travels as a path segment, so a rate of 4 ends the path in /rate/4.
   */
  @POST("/ninecards/collections/{sharedCollectionId}/rate/{rate}")
  void rateSharedCollection(@Path("sharedCollectionId") String sharedCollectionId, @Path("rate") int rate, Callback<SharedCollection> c);

  @POST("/ninecards/collections")
  void shareCollection(@Body SharedCollection sharedCollection, Callback<SharedCollection> c);

  /**
   * The coupon token goes in the path, and the outcome is parsed as a CouponRedeemResult.
   */
  @POST("/ninecards/coupons/{token}")
  void redeemCoupon(@Path("token") String token, Callback<CouponRedeemResult> c);
}
