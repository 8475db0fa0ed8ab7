/*
 * Decides whether the current user counts as pro, and runs actions behind the Google Play purchase
 * flow. Pro status comes from three sources in turn: a tester override in the default shared
 * preferences, the SKUs the billing service reports as owned, and the product list in the locally
 * preloaded user config. The product SKU is read once from a string resource in the constructor
 * and used for every lookup. Callers that need billing connected can use waitToConnect first,
 * because isPro and the purchase methods call the billing service directly.
 */
package com.fortysevendeg.ninecardslauncher.utils.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigStatusInfo;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.google.inject.Inject;

import ly.apps.android.connectors.googleplay.billing.AvailableProduct;
import ly.apps.android.connectors.googleplay.billing.BillingCallback;
import ly.apps.android.connectors.googleplay.billing.BillingService;
import ly.apps.android.connectors.googleplay.billing.OwnedProducts;
import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per Context. The injected fields are filled only after the
 * constructor returns, so the constructor may touch only the Context.
 */
@ContextSingleton
public class BillingManager {

    @Inject
    AnalyticService analyticService;

    @Inject
    BillingService billingService;

    @Inject
    PersistenceNineCardServiceImpl persistenceNineCardService;

    @Inject
    PreloadManager preloadManager;

    private static final String TAG = BillingManager.class.getSimpleName();

    private String proProductSku;

    private Context context;

    @Inject
    public BillingManager(Context context) {
        this.context = context;
        this.proProductSku = this.context.getString(R.string.google_play_product);
    }

    public boolean isConnected() {
        return billingService.isConnected();
    }

    /**
     * Polls every 200 ms until the billing service connects, then calls the callback with null.
     * There is no timeout, so it keeps reposting while the service stays disconnected. new
     * Handler() binds to the calling thread's Looper, so the calling thread must have one.
     */
    public void waitToConnect(final Callback callback) {
        if (!isConnected()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitToConnect(callback);
                }
            }, 200l);
        } else {
            callback.onCallback(null);
        }
    }

    @SuppressWarnings("all")
    public boolean isPro() {
        // Tester override: if the user config marks the user as a tester and the "fakePro"
        // preference is on, "activeFakePro" alone decides the answer and billing is never asked.
        if (preloadManager.getUserConfigLocal() != null && preloadManager.getUserConfigLocal().getStatus() != null
                && preloadManager.getUserConfigLocal().getStatus().getTester()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.getBoolean("fakePro", false)) {
                return sharedPreferences.getBoolean("activeFakePro", false);
            }
        }
        // If billing does not list the SKU, the server-side product list in the user config
        // decides instead. For example, an empty owned list plus a status whose products contain
        // the SKU gives true. A missing status gives false.
        boolean proUser = billingService.fetchOwnedProducts().getOwnedSkus().contains(proProductSku);
        if (!proUser && preloadManager != null && preloadManager.getUserConfigLocal() != null) {
            UserConfigStatusInfo statusInfo = preloadManager.getUserConfigLocal().getStatus();
            if (statusInfo != null && statusInfo.getProducts().contains(proProductSku)) {
                proUser = true;
            } else {
                proUser = false;
            }
        }
        return proUser;
    }

    /**
     * True only for a non-pro user whose status meets every ProRequirements minimum. It is false
     * when no local user config exists. For example, 1 custom collection, 1 shared collection, 8
     * friends referred and 1 theme shared gives false, because 8 < 9. It calls isPro, so it also
     * queries billing.
     */
    @SuppressWarnings("all")
    public boolean isProCandidate() {
        boolean proCandidate = false;
        if (preloadManager != null && preloadManager.getUserConfigLocal() != null) {
            UserConfigStatusInfo statusInfo = preloadManager.getUserConfigLocal().getStatus();
            if (!isPro() && statusInfo != null &&
                    statusInfo.getCustomCollections() >= ProRequirements.MIN_CUSTOM_CREATED_COLLECTIONS &&
                    statusInfo.getCollectionsShared() >= ProRequirements.MIN_SHARED_COLLECTIONS &&
                    statusInfo.getFriendsReferred() >= ProRequirements.MIN_FRIENDS_REFERRED &&
                    statusInfo.getThemesShared() >= ProRequirements.MIN_THEMES_SHARED) {
                proCandidate = true;
            } else {
                proCandidate = false;
            }
        }
        return proCandidate;
    }

    public OwnedProducts fetchOwnedProducts() {
        return billingService.fetchOwnedProducts();
    }

    /**
     * Passes the billing service's result to the callback unchanged, whenever the service delivers
     * it.
     */
    public void fetchProProductDetails(final Callback<AvailableProduct> callback) {
        billingService.fetchProductDetails(proProductSku, new BillingCallback<AvailableProduct>() {
            @Override
            public void onResult(AvailableProduct availableProduct) {
                callback.onCallback(availableProduct);
            }
        });
    }

    /**
     * Pro users run the action at once and no analytics are tracked. Everyone else gets the
     * purchase dialog event tracked, and the runnable handed to the billing service tracks the
     * purchase, sends the pro-upgrade checkpoint, then runs proAction.
     */
    public void runWithProPurchaseFlow(final Runnable proAction) {
        if (isPro()) {
            proAction.run();
        } else {
            Analytics.Billing.Events.PurchaseDialogShown.track(analyticService);
            billingService.runWithPurchaseFlow(proProductSku, new Runnable() {
                @Override
                public void run() {
                    Analytics.Billing.Events.PurchasedPro.track(analyticService);
                    persistenceNineCardService.checkpointProUpgrade(new UserAuthenticatedCallback<UserConfig>(context) {
                        @Override
                        public void onResponse(Response<UserConfig> userConfigResponse) {
                            super.onResponse(userConfigResponse);
                        }
                    });
                    // proAction runs here rather than inside onResponse, so it does not depend on
                    // the checkpoint's response.
                    proAction.run();
                }
            });
        }
    }

    /**
     * Pro users run proAction directly. Otherwise the billing service chooses between proAction
     * and nonProAction for the pro SKU.
     */
    public void runInProContext(Runnable proAction, Runnable nonProAction) {
        if (isPro()) {
            proAction.run();
        } else {
            billingService.runInBillingContext(proProductSku, proAction, nonProAction);
        }
    }

    /**
     * Minimums for isProCandidate; each status counter must be greater than or equal to its value.
     */
    public interface ProRequirements {
        public static final int MIN_CUSTOM_CREATED_COLLECTIONS = 1;
        public static final int MIN_SHARED_COLLECTIONS = 1;
        public static final int MIN_FRIENDS_REFERRED = 9;
        public static final int MIN_THEMES_SHARED = 1;
    }
}
