/*
 * Sends the launcher's user, theme, collection, store and recommendation requests to the backend
 * API, each with the current session token as an authentication header. Nearly every public method
 * follows one shape: read the token from the user service, add it to the callback, register a
 * reauthentication hook that repeats the same call with the same arguments and callback, then call
 * the matching API method. The theme save path first chains file uploads through the inherited
 * upload method, wallpaper then up to two screenshots with thumbnails, before it builds and sends
 * the theme. The recommendation paths wait for the preload manager's app list, turn it into liked
 * and excluded packages, and may attach a cache entry to the callback. The only mutable state is
 * the version-check result, kept for the life of this instance.
 */
package com.fortysevendeg.ninecardslauncher.services;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.NineCardBackendAPI;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.CollectionRecommendation;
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
import com.fortysevendeg.ninecardslauncher.models.UserConfigGeoInfo;
import com.fortysevendeg.ninecardslauncher.models.UserConfigListThemes;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.models.UserConfigThemeColors;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.request.PackagesRequest;
import com.fortysevendeg.ninecardslauncher.request.RecommendationRequest;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.google.inject.Inject;
import com.google.inject.Provider;

import it.cyvonor.rest.client.APIPostParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ly.apps.android.rest.cache.CacheInfo;
import ly.apps.android.rest.cache.CachePolicy;
import ly.apps.api.models.FileUpload;
import ly.apps.api.response.AssetResponse;
import ly.apps.api.response.AssetThumbResponse;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.UserService;
import ly.apps.api.services.persistence.PersistenceCallback;
import ly.apps.api.services.persistence.impl.PersistenceServiceImpl;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per context, so the cached version-check result in lastVersion is
 * reused by every call made through the same context's instance.
 */
@ContextSingleton
public class PersistenceNineCardServiceImpl extends PersistenceServiceImpl {

    /**
     * Three-state cache of the version check. It stays NO_CHECKED until a comparison succeeds,
     * then becomes YES or NO; every failure path leaves it at NO_CHECKED, so the next call asks
     * the backend again.
     */
    enum LastVersion {
        NO_CHECKED, YES, NO
    }

    /**
     * Every request method ends in a call on this client, passing the callback that receives the
     * response.
     */
    @Inject
    NineCardBackendAPI nineCardBackendAPI;

    // Providers: LauncherManager and PreloadManager inject this class through their constructors.
    @Inject
    Provider<LauncherManager> launcherManager;

    /**
     * Supplies the Android context used for string resources, the content resolver, the package
     * manager, the device id and screenshot file paths.
     */
    @Inject
    ContextUtils contextUtils;

    /**
     * Source of the installed-app list that both public recommendation methods read before they
     * build their request.
     */
    @Inject
    Provider<PreloadManager> preloadManager;

    /**
     * Gives the session token attached to each request and the object id sent as the ads session
     * id.
     */
    @Inject
    UserService userService;

    /**
     * Written only by the version-check response handler, and only after a successful comparison.
     */
    private LastVersion lastVersion = LastVersion.NO_CHECKED;

    /**
     * Sent as the content type of every upload from uploadFile and set on each screenshot asset,
     * so wallpapers and screenshots are all declared as JPEG.
     */
    private final String CONTENT_TYPE_IMAGE = "image/jpeg";

    /**
     * User Config
     */

    public void userConfig(final UserAuthenticatedCallback<UserConfig> callback) {
        // getUserEntity() is dereferenced with no check here. If it returns null, the
        // NullPointerException reaches the caller before anything is sent, unlike saveDevice,
        // which catches it.
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        // The hook captures this same callback, so a retry adds the header again to that object
        // and reads the token as it stands at retry time, not the one read now.
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                userConfig(callback);
            }
        });
        nineCardBackendAPI.userConfig(callback);
    }

    public void saveDevice(final UserAuthenticatedCallback<UserConfig> callback) {
        // Any exception here, including a missing user entity, is logged and the request is not
        // sent; the callback hears a failed response (status 0) carrying the exception.
        try {
            String id = userService.getUserEntity().getSessionToken();
            callback.addAuthenticatedHeader(id);
            callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
                @Override
                public void onUserReauthenticated() {
                    saveDevice(callback);
                }
            });
            // The device payload is built by the launcher manager, resolved through its provider
            // at call time rather than at injection.
            nineCardBackendAPI.saveDevice(launcherManager.get().getUserConfigDevice(), callback);
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
            callback.onResponse(new ly.apps.android.rest.client.Response<UserConfig>(0, null, e));
        } catch (Exception e) {
            Crashlytics.logException(e);
            callback.onResponse(new ly.apps.android.rest.client.Response<UserConfig>(0, null, e));
        }
    }

    /**
     * The geo info object is captured by the hook, so a retry resends the same instance with
     * whatever it holds then.
     */
    public void saveGeoInfo(final UserConfigGeoInfo userConfigGeoInfo, final UserAuthenticatedCallback<UserConfig> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                saveGeoInfo(userConfigGeoInfo, callback);
            }
        });
        nineCardBackendAPI.saveGeoInfo(userConfigGeoInfo, callback);
    }

    /**
     * Only resolves the product id from a string resource and delegates. The retry hook is
     * therefore the one registered by checkpointPurchaseProduct, repeating that call with the
     * already resolved id.
     */
    public void checkpointProUpgrade(final UserAuthenticatedCallback<UserConfig> callback) {
        String productValue = contextUtils.getContext().getString(R.string.google_play_product);
        checkpointPurchaseProduct(productValue, callback);
    }

    public void checkpointPurchaseProduct(final String product, final UserAuthenticatedCallback<UserConfig> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                checkpointPurchaseProduct(product, callback);
            }
        });
        nineCardBackendAPI.checkpointPurchaseProduct(product, callback);
    }

    public void checkpointCustomCollection(final UserAuthenticatedCallback<UserConfig> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                checkpointCustomCollection(callback);
            }
        });
        nineCardBackendAPI.checkpointCustomCollection(callback);
    }

    public void checkpointJoinedBy(final String otherUserId, final UserAuthenticatedCallback<UserConfig> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                checkpointJoinedBy(otherUserId, callback);
            }
        });
        nineCardBackendAPI.checkpointJoinedBy(otherUserId, callback);
    }

    /**
     * Uploads
     */

    public void uploadFile(final File file, final PersistenceCallback persistenceCallback) {
        // Passes the file to the inherited upload as a single non-multipart JPEG body and ignores
        // progress reports. The persistence callback receives the upload result, whose URL the
        // theme save chain reads.
        upload(file, new APIPostParams() {
            @Override
            public void onProgress(long total, int progress) {
            }

            @Override
            public boolean isMultipart() {
                return false;
            }

            @Override
            public String getContentType() {
                return CONTENT_TYPE_IMAGE;
            }

        }, persistenceCallback);
    }

    /**
     * Themes
     */

    public void saveCurrentTheme(final String themeId, final String title, final String description, final String wallpaper,
            final List<AssetResponse> screenShoots, final UserAuthenticatedCallback<UserConfig> callback,
            final PersistenceCallback persistenceCallback) {
        // Works in stages by calling itself again. With no wallpaper it first turns the current
        // theme's wallpaper into a usable value. With a wallpaper it uploads one screenshot and
        // its thumbnail per pass until two are listed, then hands off to the private overload that
        // sends the theme. Any upload failure stops the chain and goes to persistenceCallback; the
        // backend reply goes to callback.
        if (TextUtils.isEmpty(wallpaper)) {
            // The wallpaper comes from the theme stored behind the content resolver. The private
            // overload reads alpha and colours from the launcher manager's theme instead.
            ThemeEntity themeEntity = ThemeEntity.getCurrentTheme(contextUtils.getContext().getContentResolver());
            // A bundled drawable or an http(s) URL needs no upload; only a local file is sent.
            if (!themeEntity.getWallpaper().startsWith("drawable://") && !themeEntity.getWallpaper().startsWith("http")) {
                // Local file path: after the upload the method re-enters with the returned URL, so
                // the empty-wallpaper branch is not taken a second time.
                File fileWallpaper = new File(themeEntity.getWallpaper());
                uploadFile(fileWallpaper, new PersistenceCallback<FileUpload>() {
                    @Override
                    public void onResults(FileUpload results) {
                        saveCurrentTheme(themeId, title, description, results.getUrl(), screenShoots, callback, persistenceCallback);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        persistenceCallback.onError(throwable);
                    }
                });
            } else {
                // Drawable or http values are passed on unchanged as the wallpaper string.
                saveCurrentTheme(themeId, title, description, themeEntity.getWallpaper(), screenShoots, callback, persistenceCallback);
            }
        } else {
            // The list size doubles as the index of the next screenshot file. With an empty list,
            // index 0 is uploaded and added, giving size 1. The next pass uploads index 1 and adds
            // it, giving size 2, and the theme is sent.
            if (screenShoots.size() < 2) {
                // Created before the upload and filled in by the callbacks; it joins the list only
                // after its thumbnail upload succeeds.
                final AssetResponse assetResponse = new AssetResponse();
                File file = new File(AppUtils.getPathScreenShoot(contextUtils.getContext(), screenShoots.size()));
                // If this screenshot file does not exist, the chain ends and the theme is sent
                // with the screenshots gathered so far, which may be none.
                if (file.exists()) {
                    uploadFile(file, new PersistenceCallback<FileUpload>() {
                        @Override
                        public void onResults(FileUpload results) {
                            assetResponse.setUri(results.getUrl());
                            assetResponse.setContentType(CONTENT_TYPE_IMAGE);
                            assetResponse.setThumbs(new ArrayList<AssetThumbResponse>());
                            // The size is read before the asset is added, so the thumbnail index
                            // matches the screenshot just uploaded, for example index 0 on the
                            // first pass.
                            File file = new File(AppUtils.getThumbPathScreenShoot(contextUtils.getContext(), screenShoots.size()));
                            if (file.exists()) {
                                uploadFile(file, new PersistenceCallback<FileUpload>() {
                                    @Override
                                    public void onResults(FileUpload results) {
                                        AssetThumbResponse assetThumbResponse = new AssetThumbResponse();
                                        assetThumbResponse.setUrl(results.getUrl());
                                        assetThumbResponse.setType("thumb");
                                        assetResponse.getThumbs().add(assetThumbResponse);
                                        // The asset is appended to the list object the caller
                                        // passed in, which is also the list every later pass and
                                        // the final send receive.
                                        screenShoots.add(assetResponse);
                                        if (screenShoots.size() < 2) {
                                            saveCurrentTheme(themeId, title, description, wallpaper, screenShoots, callback, persistenceCallback);
                                        } else {
                                            saveCurrentTheme(themeId, title, description, wallpaper, screenShoots, callback);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        persistenceCallback.onError(throwable);
                                    }
                                });
                            } else {
                                // With no thumbnail file, the theme is sent with the list as it
                                // stood before this screenshot.
                                saveCurrentTheme(themeId, title, description, wallpaper, screenShoots, callback);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            persistenceCallback.onError(throwable);
                        }
                    });
                } else {
                    saveCurrentTheme(themeId, title, description, wallpaper, screenShoots, callback);
                }
            } else {
                // Reached only when the caller's list already holds two or more items, because the
                // upload path sends directly once it reaches two; the theme then goes out with
                // null screenshots.
                saveCurrentTheme(themeId, title, description, wallpaper, null, callback);
            }
        }
    }

    /**
     * Builds the payload from two sources. Name, description, screenshots, wallpaper and id come
     * from the arguments; alpha values, base colours and the colour set come from the launcher
     * manager's current theme. The retry hook repeats this overload, so a retried payload is
     * rebuilt from the theme as it is at that moment.
     */
    private void saveCurrentTheme(final String themeId, final String title, final String description, final String wallpaper,
            final List<AssetResponse> screenShoots, final UserAuthenticatedCallback<UserConfig> callback) {
        ThemeEntity themeEntity = launcherManager.get().getTheme();
        UserConfigTheme userConfigTheme = new UserConfigTheme();
        userConfigTheme.setName(title);
        userConfigTheme.setDescription(description);
        userConfigTheme.setScreenshots(screenShoots);
        userConfigTheme.setCollectionsAlpha(themeEntity.getCollectionsAlpha());
        userConfigTheme.setAlpha(themeEntity.getAlpha());
        userConfigTheme.setThemeId(themeId);
        userConfigTheme.setWallpaper(wallpaper);
        UserConfigThemeColors userConfigThemeColors = new UserConfigThemeColors();
        // The theme's three base colours map in order to primary, secondary and tertiary.
        userConfigThemeColors.setPrimary(themeEntity.getColorBase1());
        userConfigThemeColors.setSecondary(themeEntity.getColorBase2());
        userConfigThemeColors.setTertiary(themeEntity.getColorBase3());
        userConfigTheme.setBaseColor(userConfigThemeColors);
        userConfigTheme.setColors(themeEntity.getUserConfigThemeColors());
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                saveCurrentTheme(themeId, title, description, wallpaper, screenShoots, callback);
            }
        });
        nineCardBackendAPI.saveTheme(userConfigTheme, callback);
    }

    /**
     * Sends a theme the caller has already built, with no uploads and no reading of the current
     * theme.
     */
    public void saveTheme(final UserConfigTheme theme, final UserAuthenticatedCallback<UserConfig> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                saveTheme(theme, callback);
            }
        });
        nineCardBackendAPI.saveTheme(theme, callback);
    }

    /**
     * Same request shape as saveTheme, but the reply is typed as a theme rather than a user
     * config.
     */
    public void publishTheme(final UserConfigTheme theme, final UserAuthenticatedCallback<UserConfigTheme> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                publishTheme(theme, callback);
            }
        });
        nineCardBackendAPI.publishTheme(theme, callback);
    }

    public void deleteTheme(final String themeId, final UserAuthenticatedCallback<UserConfig> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                deleteTheme(themeId, callback);
            }
        });
        nineCardBackendAPI.deleteTheme(themeId, callback);
    }

    public void getThemes(final String type, final int offset,
            final UserAuthenticatedCallback<UserConfigListThemes> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                getThemes(type, offset, callback);
            }
        });
        // The page size is fixed at 25 here; only type and offset come from the caller.
        nineCardBackendAPI.getThemes(type, offset, 25, callback);
    }

    public void getTheme(final String themeId, final UserAuthenticatedCallback<UserConfigTheme> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                getTheme(themeId, callback);
            }
        });
        nineCardBackendAPI.getTheme(themeId, callback);
    }

    public void notifyViewsTheme(final String themeId, final UserAuthenticatedCallback<UserConfigTheme> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                notifyViewsTheme(themeId, callback);
            }
        });
        nineCardBackendAPI.notifyViewsTheme(themeId, callback);
    }

    public void notifyInstallTheme(final String themeId, final UserAuthenticatedCallback<UserConfigTheme> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                notifyInstallTheme(themeId, callback);
            }
        });
        nineCardBackendAPI.notifyInstallTheme(themeId, callback);
    }

    /**
     * Collections
     */

    public void notifyViewsCollections(final String sharedCollectionId, final UserAuthenticatedCallback<SharedCollection> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                notifyViewsCollections(sharedCollectionId, callback);
            }
        });
        nineCardBackendAPI.notifyViewsCollections(sharedCollectionId, callback);
    }

    public void notifyInstallCollections(final String sharedCollectionId, final UserAuthenticatedCallback<SharedCollection> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                notifyInstallCollections(sharedCollectionId, callback);
            }
        });
        nineCardBackendAPI.notifyInstallCollections(sharedCollectionId, callback);
    }

    /**
     * Googles Play
     */

    public void isLastVersion(final com.fortysevendeg.ninecardslauncher.interfaces.Callback callback) {
        // After the first successful check it answers from the cache without a request. Otherwise
        // it asks for this app's own store entry and compares version codes. The callback gets
        // true when the installed code is at least the listed one: installed 40 against listed 40
        // gives true, 39 against 40 gives false.
        if (lastVersion.equals(LastVersion.NO_CHECKED)) {
            String packageName = contextUtils.getContext().getPackageName();
            // Goes through googlePlayPackage, so this request carries the session header and retry
            // hook like the others.
            googlePlayPackage(packageName,
                    new UserAuthenticatedCallback<GooglePlayPackage>(contextUtils.getContext()) {
                        @Override
                        public void onResponse(ly.apps.android.rest.client.Response<GooglePlayPackage> response) {
                            super.onResponse(response);
                            // On a non-200 status or an empty result, a toast is shown and the
                            // callback hears "not latest", as for the other failures below.
                            if (response.getStatusCode() != 200 || response.getResult() == null) {
                                Toast.makeText(getContext(), R.string.contactUsError, Toast.LENGTH_LONG).show();
                                callback.onCallback(false);
                            } else {
                                String appPackageName = contextUtils.getContext().getPackageName();
                                try {
                                    PackageManager manager = contextUtils.getContext().getPackageManager();
                                    PackageInfo info = manager.getPackageInfo(appPackageName, 0);
                                    int currentCodeVersion = info.versionCode;
                                    // The listed version code arrives as a string. A non-numeric
                                    // value, or a null anywhere in this chain of getters, throws
                                    // into the generic catch below, which answers false and leaves
                                    // the cache unset.
                                    int playCodeVersion = Integer.parseInt(response.getResult().getApp().getDetails().getAppDetails().getVersionCode());
                                    boolean lastVersion = !(currentCodeVersion < playCodeVersion);
                                    // Qualified with the outer class because the local boolean of
                                    // the same name shadows the field.
                                    PersistenceNineCardServiceImpl.this.lastVersion = lastVersion ? LastVersion.YES : LastVersion.NO;
                                    callback.onCallback(lastVersion);
                                } catch (PackageManager.NameNotFoundException e) {
                                    Crashlytics.logException(e);
                                    callback.onCallback(false);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    callback.onCallback(false);
                                }
                            }
                        }
                    });
        } else {
            // Only NO_CHECKED triggers a request, so a stored NO is answered from the cache just
            // like YES.
            callback.onCallback(lastVersion.equals(LastVersion.YES) ? true : false);
        }
    }


    /**
     * Also used by the version check, which passes the launcher's own package name.
     */
    public void googlePlayPackage(final String packageName, final UserAuthenticatedCallback<GooglePlayPackage> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                googlePlayPackage(packageName, callback);
            }
        });
        nineCardBackendAPI.googlePlayPackage(packageName, callback);
    }

    public void googlePlaySimplePackages(final List<String> packages, final UserAuthenticatedCallback<GooglePlaySimplePackages> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                googlePlaySimplePackages(packages, callback);
            }
        });
        // The package names are wrapped in a request body. The simple and full variants differ
        // only in the endpoint called and the result type.
        PackagesRequest packagesRequest = new PackagesRequest();
        packagesRequest.setItems(packages);
        nineCardBackendAPI.googlePlaySimplePackages(packagesRequest, callback);
    }

    public void googlePlayPackages(final List<String> packages, final UserAuthenticatedCallback<GooglePlayPackages> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                googlePlayPackages(packages, callback);
            }
        });
        PackagesRequest packagesRequest = new PackagesRequest();
        packagesRequest.setItems(packages);
        nineCardBackendAPI.googlePlayPackages(packagesRequest, callback);
    }

    public void googlePlaySearch(final String query, final UserAuthenticatedCallback<GooglePlaySearch> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                googlePlaySearch(query, callback);
            }
        });
        // Offset 0 and limit 25 are fixed, so every search returns at most the first 25 matches.
        nineCardBackendAPI.googlePlaySearch(query, 0, 25, callback);
    }

    /**
     * Recommendation
     */

    public void recommendationApps(final String category,
            final UserAuthenticatedCallback<GooglePlayRecommendation> callback) {
        // Nothing is sent until the preload manager reports its app list; the request is then
        // built and sent from inside the listener.
        preloadManager.get().getApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(List<LauncherItem> results, boolean successful) {
                // With a category, the reported list is replaced by the preload manager's apps in
                // that category; without one, the full list is used.
                results = TextUtils.isEmpty(category) ? results : preloadManager.get().getAppsByCategory(category);
                List<String> likePackages = new ArrayList<String>();
                List<String> excludePackages = new ArrayList<String>();
                // Every item is excluded from the results, but only the first nine of type APP
                // become liked packages. With 12 apps and 3 other cards, all 15 are excluded and 9
                // are liked.
                int sizeLikePackages = 0;
                for (LauncherItem launcherItem : results) {
                    excludePackages.add(launcherItem.getPackageName());
                    if (sizeLikePackages < 9 && launcherItem.getType().equals(CardType.APP)) {
                        sizeLikePackages++;
                        likePackages.add(launcherItem.getPackageName());
                    }
                }
                RecommendationRequest recommendationRequest = new RecommendationRequest();
                // Categories are set only when a category is given. Otherwise the request keeps
                // whatever it starts with, and that value also feeds the cache key built in the
                // private overload.
                if (!TextUtils.isEmpty(category)) {
                    recommendationRequest.setCategories(new ArrayList<String>() {{
                        add(category);
                    }});
                }
                recommendationRequest.setLikePackages(likePackages);
                recommendationRequest.setExcludePackages(excludePackages);
                // The user entity's object id is used as the ads session id.
                recommendationRequest.getAdsRequest().setSessionId(userService.getUserEntity().getObjectId());
                String androidId = AppUtils.getAndroidId(contextUtils.getContext());
                // The hashed id is preferred. md5 returns null only when MD5 or UTF-8 is
                // unavailable, and then the raw id is sent instead.
                String androidIdMD5 = md5(androidId);
                if (TextUtils.isEmpty(androidIdMD5)) {
                    recommendationRequest.getAdsRequest().setAndroidId(androidId);
                } else {
                    recommendationRequest.getAdsRequest().setaIdMD5(androidIdMD5);
                }
                // Passing true attaches a cache entry keyed on categories, ratio and limit.
                recommendationApps(recommendationRequest, true, callback);
            }
        });
    }


    /**
     * Differs from recommendationApps in four ways: it always names exactly one category, asks for
     * at most three results, uses an ad presence ratio of 1 and sends false for the cache flag.
     * The app list is not filtered by category, so likes and excludes come from every preloaded
     * item, added on top of the caller's excludes.
     */
    public void promotionApp(final String category, final List<String> excludePackages,
            final UserAuthenticatedCallback<GooglePlayRecommendation> callback) {
        preloadManager.get().getApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(List<LauncherItem> results, boolean successful) {
                List<String> likePackages = new ArrayList<String>();
                // A copy, so the caller's list, shared by the requests of every category, is left as it is.
                List<String> excludes = new ArrayList<String>(excludePackages);
                int sizeLikePackages = 0;
                for (LauncherItem launcherItem : results) {
                    excludes.add(launcherItem.getPackageName());
                    if (sizeLikePackages < 9 && launcherItem.getType().equals(CardType.APP)) {
                        sizeLikePackages++;
                        likePackages.add(launcherItem.getPackageName());
                    }
                }
                // A one-entry list, even when category is null or empty.
                List<String> categories = new ArrayList<String>() {{
                    add(category);
                }};
                RecommendationRequest recommendationRequest = new RecommendationRequest();
                recommendationRequest.setLikePackages(likePackages);
                recommendationRequest.setExcludePackages(excludes);
                recommendationRequest.setLimit(3);
                recommendationRequest.setAdPresenceRatio(1);
                recommendationRequest.setCategories(categories);
                recommendationRequest.getAdsRequest().setSessionId(userService.getUserEntity().getObjectId());
                String androidId = AppUtils.getAndroidId(contextUtils.getContext());
                String androidIdMD5 = md5(androidId);
                if (TextUtils.isEmpty(androidIdMD5)) {
                    recommendationRequest.getAdsRequest().setAndroidId(androidId);
                } else {
                    recommendationRequest.getAdsRequest().setaIdMD5(androidIdMD5);
                }
                recommendationApps(recommendationRequest, false, callback);
            }
        });

    }

    /**
     * Sender shared by both public recommendation methods. The cache flag decides only whether a
     * cache entry is attached before the request goes out.
     */
    private void recommendationApps(final RecommendationRequest recommendationRequest, final boolean cache,
            final UserAuthenticatedCallback<GooglePlayRecommendation> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                recommendationApps(recommendationRequest, cache, callback);
            }
        });
        if (cache) {
            // Cached for 12 hours
            CacheInfo cacheInfo =
                    new CacheInfo(TextUtils.join("_", recommendationRequest.getCategories()) + recommendationRequest.getAdPresenceRatio() + recommendationRequest.getLimit(), CachePolicy.ENABLED,
                            43200000L);
            callback.setCacheInfo(cacheInfo);
        }
        nineCardBackendAPI.recommendationApps(recommendationRequest, callback);
    }

    public void recommendationCollections(final UserAuthenticatedCallback<CollectionRecommendations> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                recommendationCollections(callback);
            }
        });
        nineCardBackendAPI.recommendationCollections(callback);
    }

    public void rateSharedCollection(final String sharedCollectionId, final int rate, final UserAuthenticatedCallback<SharedCollection> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                rateSharedCollection(sharedCollectionId, rate, callback);
            }
        });
        // The rate value is passed to the backend unchanged, with no range check here.
        nineCardBackendAPI.rateSharedCollection(sharedCollectionId, rate, callback);
    }

    public void getSharedCollections(final String type, final int offset, final int limit, final UserAuthenticatedCallback<SharedCollectionList> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                getSharedCollections(type, offset, limit, callback);
            }
        });
        // Unlike getThemes, offset and limit both come from the caller.
        nineCardBackendAPI.getSharedCollections(type, offset, limit, callback);
    }

    public void getSharedCollectionsByCategory(final String type, final String category, final int offset, final int limit,
            final UserAuthenticatedCallback<SharedCollectionList> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                getSharedCollectionsByCategory(type, category, offset, limit, callback);
            }
        });
        nineCardBackendAPI.getSharedCollectionsByCategory(type, category, offset, limit, callback);
    }

    public void searchSharedCollections(final String keywords, final int offset, final int limit, final UserAuthenticatedCallback<SharedCollectionList> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                searchSharedCollections(keywords, offset, limit, callback);
            }
        });
        nineCardBackendAPI.searchSharedCollections(keywords, offset, limit, callback);
    }

    public void getSharedCollection(final String sharedCollectionId, final UserAuthenticatedCallback<SharedCollection> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                getSharedCollection(sharedCollectionId, callback);
            }
        });
        nineCardBackendAPI.getSharedCollection(sharedCollectionId, callback);
    }

    public void shareCollection(final SharedCollection sharedCollection, final UserAuthenticatedCallback<SharedCollection> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                shareCollection(sharedCollection, callback);
            }
        });
        nineCardBackendAPI.shareCollection(sharedCollection, callback);
    }

    public void subscribeCollection(final String sharedCollectionId, final UserAuthenticatedCallback<SharedCollectionSubscription> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                subscribeCollection(sharedCollectionId, callback);
            }
        });
        nineCardBackendAPI.subscribeCollection(sharedCollectionId, callback);
    }

    /**
     * Typed Void, so the callback learns only the response status and no result body.
     */
    public void unsubscribeCollection(final String sharedCollectionId, final UserAuthenticatedCallback<Void> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                unsubscribeCollection(sharedCollectionId, callback);
            }
        });
        nineCardBackendAPI.unsubscribeCollection(sharedCollectionId, callback);
    }

    /**
     * Asks for nine apps for a recommended collection. The ad ratio falls as the collection
     * already holds more packages: ratio = 1 - size / 9. Three packages give about 0.67, nine give
     * 0, and more than nine give a negative ratio, which is sent as computed.
     */
    public void recommendationCollectionsApps(final CollectionRecommendation recommendation,
            final UserAuthenticatedCallback<GooglePlayRecommendation> callback) {
        int size = recommendation.getPackages().size();
        double format = ((double) size) / 9;
        RecommendationRequest recommendationRequest = new RecommendationRequest();
        recommendationRequest.setLimit(9);
        recommendationRequest.setAdPresenceRatio(1 - format);
        recommendationRequest.setCollectionId(recommendation.getId());
        recommendationRequest.getAdsRequest().setSessionId(userService.getUserEntity().getObjectId());
        String androidId = AppUtils.getAndroidId(contextUtils.getContext());
        String androidIdMD5 = md5(androidId);
        if (TextUtils.isEmpty(androidIdMD5)) {
            recommendationRequest.getAdsRequest().setAndroidId(androidId);
        } else {
            recommendationRequest.getAdsRequest().setaIdMD5(androidIdMD5);
        }
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                recommendationCollectionsApps(recommendation, callback);
            }
        });
        // Cached for 12 hours
        CacheInfo cacheInfo = new CacheInfo(recommendation.getId(), CachePolicy.ENABLED, 43200000L);
        callback.setCacheInfo(cacheInfo);
        nineCardBackendAPI.recommendationCollectionsApps(recommendationRequest, callback);
    }

    /**
     * Coupons
     */

    public void redeemCoupon(final String coupon, final UserAuthenticatedCallback<CouponRedeemResult> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                redeemCoupon(coupon, callback);
            }
        });
        // The coupon string is passed through unchanged; the result type carries the backend's
        // answer.
        nineCardBackendAPI.redeemCoupon(coupon, callback);
    }

    /**
     * Tester
     */

    public void tester(final HashMap<String, Object> update, final UserAuthenticatedCallback<UserConfig> callback) {
        String id = userService.getUserEntity().getSessionToken();
        callback.addAuthenticatedHeader(id);
        callback.setUserReauthenticatedCallback(new UserAuthenticatedCallback.UserReauthenticatedCallback() {
            @Override
            public void onUserReauthenticated() {
                tester(update, callback);
            }
        });
        // The map of fields is sent as given, with no checks on keys or values here.
        nineCardBackendAPI.tester(update, callback);
    }

    /**
     * Utils
     */

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and values below 16 get a
                // leading zero so each byte is two digits. Byte -1 becomes 255, written "ff"; byte
                // 5 is written "05".
                int h = aMessageDigest & 0xFF;
                if (h < 0x10)
                    hexString.append('0');
                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}
