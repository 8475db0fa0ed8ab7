/*
 * Builds the account settings screen: the user's registered Google devices with the current one
 * marked, coupon redemption, paid synchronization, and logout. onCreate injects members by hand
 * because this is a plain PreferenceFragment, loads the XML, wires each entry, and then waits on
 * the billing connection to set up the entries that depend on pro status. Coupon and sync requests
 * run asynchronously through persistenceNineCardService. Their callbacks share the progressDialog
 * field and touch the UI only while isAdded() is true. Logout wipes collections, cards and
 * launcher state, then restarts the wizard.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.activities.PopupActivity;
import com.fortysevendeg.ninecardslauncher.activities.WizardActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.PreferencePro;
import com.fortysevendeg.ninecardslauncher.dialogs.LogoutDialogFragment;
import com.fortysevendeg.ninecardslauncher.dialogs.TextDialogFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.CouponRedeemResult;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigDevice;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionsService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.google.inject.Inject;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.entities.AuthGoogleDevice;
import ly.apps.api.services.UserService;
import ly.apps.api.services.persistence.PersistenceService;

import org.ocpsoft.pretty.time.PrettyTime;

import roboguice.RoboGuice;

public class NineAccountPreferencesFragment
        extends PreferenceFragment {

    /**
     * Set in onCreate by casting the injector's PersistenceService binding to this implementation;
     * any other binding fails there with a ClassCastException.
     */
    PersistenceNineCardServiceImpl persistenceNineCardService;

    @Inject
    AnalyticService analyticService;

    @Inject
    BillingManager billingManager;

    @Inject
    PreloadManager preloadManager;

    private PreferenceCategory contentCoupon;

    private PreferenceScreen coupon;

    private PreferenceScreen root;

    private PreferencePro synchronize;

    /**
     * Shared by the coupon and sync flows: set when a request starts and cleared after its
     * response dismisses it.
     */
    private ProgressDialog progressDialog;

    LauncherManager launcherManager;

    UserService userService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @Inject fields (analytics, billing, preload). It must come before the
        // listeners and the billing wait below use them.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
        addPreferencesFromResource(R.xml.preferences_account);
        // These three fields carry no @Inject, so they are fetched from the injector explicitly.
        userService = RoboGuice.getInjector(getActivity()).getInstance(UserService.class);
        launcherManager = RoboGuice.getInjector(getActivity()).getInstance(LauncherManager.class);
        persistenceNineCardService = (PersistenceNineCardServiceImpl) RoboGuice.getInjector(getActivity()).getInstance(PersistenceService.class);

        PreferenceCategory devices = (PreferenceCategory) findPreference("devices");
        // Each registered device id is compared with this id to mark the current device.
        String androidId = AppUtils.getAndroidId(getActivity());
        try {
        // Any null along this chain throws, so the catches below log it and end the loop, keeping
        // the devices already added.
        for (AuthGoogleDevice authGoogleDevice : userService.getUserEntity().getAuthData().getGoogle().getDevices()) {
            Preference preference = new Preference(getActivity());
            preference.setTitle(authGoogleDevice.getName());
            // A device with a null id throws here, which also ends the loop through the catches.
            if (authGoogleDevice.getDeviceId().equals(androidId))      {
                preference.setSummary(R.string.currentDevice);
            }
            devices.addPreference(preference);
        }
        } catch (NullPointerException exception) {
            Crashlytics.logException(exception);
        } catch (RuntimeException exception) {
            Crashlytics.logException(exception);
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }

        // root and contentCoupon are kept so the coupon category can be removed later, once the
        // user turns out to be pro or a coupon is applied.
        root = (PreferenceScreen) findPreference("root");

        contentCoupon = (PreferenceCategory) findPreference("content_coupon");

        coupon = (PreferenceScreen) findPreference("coupon");
        coupon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.Coupon.Events.CouponOpen.track(analyticService);
                TextDialogFragment textDialogFragment = new TextDialogFragment(new TextDialogFragment.TextListener() {
                    @Override
                    public void onText(String text) {
                        // Indeterminate and not cancelable, so it stays up until the response
                        // dismisses it.
                        progressDialog = ProgressDialog.show(getActivity(), "",
                                getString(R.string.searchingCoupon), true, false);
                        persistenceNineCardService.redeemCoupon(text, new UserAuthenticatedCallback<CouponRedeemResult>(getActivity()) {
                            @Override
                            public void onResponse(Response<CouponRedeemResult> couponRedeemResultResponse) {
                                super.onResponse(couponRedeemResultResponse);
                                // dismiss can throw IllegalArgumentException once the dialog's
                                // window is gone; that is swallowed and the field is cleared
                                // either way.
                                if (progressDialog != null) {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                    progressDialog = null;
                                }
                                // Only a 200 with a result reaches redeemCoupon; any other
                                // response just closes the dialog.
                                if (couponRedeemResultResponse.getStatusCode() == 200 && couponRedeemResultResponse.getResult() != null) {
                                    redeemCoupon(couponRedeemResultResponse.getResult());
                                }
                            }
                        });

                    }
                });
                textDialogFragment.show(getFragmentManager(), "dialog");
                // Returning false tells the framework the listener did not consume the click.
                return false;
            }
        });

        synchronize = (PreferencePro) findPreference("synchronize");
        synchronize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Pro users sync at once; others are sent to BillingActivity with billing type 2.
                if (billingManager.isPro()) {
                    synchronizeNow();
                } else {
                    Intent intent = new Intent(getActivity(), BillingActivity.class);
                    intent.putExtra("__billing_type__", 2);
                    startActivity(intent);
                }
                return false;
            }
        });

        Preference logout = findPreference("logout");
        try {
            // If any part of the chain is null, the NullPointerException is swallowed and the
            // summary defined in the XML stays.
            logout.setSummary(getString(R.string.currentlyConnected, userService.getUserEntity().getAuthData().getGoogle().getEmail()));
        } catch (NullPointerException exception) {
        }
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LogoutDialogFragment logoutDialogFragment = new LogoutDialogFragment(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks collection creation as stopped, deletes all collection and card
                        // rows, clears the launcher manager, then opens the wizard and finishes
                        // this activity.
                        CreateCollectionsService.updateStatus(getActivity(), "__status_stopped__");
                        getActivity().getContentResolver().delete(NineContentProvider.CONTENT_URI_COLLECTION, null, null);
                        getActivity().getContentResolver().delete(NineContentProvider.CONTENT_URI_CARD, null, null);
                        launcherManager.clear();
                        Intent wizard = new Intent(getActivity(), WizardActivity.class);
                        startActivity(wizard);
                        getActivity().finish();
                    }
                });
                logoutDialogFragment.show(getFragmentManager(), "dialog");
                return false;
            }
        });

        // Until billing connects, neither branch has run. Non-pro users see synchronize flagged as
        // a pro feature; pro users lose the coupon category and get their last-synced time
        // fetched.
        billingManager.waitToConnect(new Callback() {
            @Override
            public void onCallback(Object object) {
                if (!billingManager.isPro()) {
                    synchronize.setPro(true);
                } else {
                    root.removePreference(contentCoupon);
                    reloadLastSynced();
                }
            }
        });
    }

    /**
     * Three outcomes: an applied coupon removes the coupon category, saves the returned user
     * config and opens popup type 5. A missing coupon shows a toast. A coupon that exists but was
     * not applied opens popup type 6. The isAdded guard covers responses that arrive after the
     * fragment is detached.
     */
    private void redeemCoupon(CouponRedeemResult result) {
        if (isAdded()) {
            if (result.isCouponApplied()) {
                root.removePreference(contentCoupon);
                Analytics.Coupon.Events.CouponApplied.track(analyticService, result.getCoupon().getName());
                preloadManager.saveUserConfigLocal(result.getUserConfig());
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                intent.putExtra("__popup_type__", 5);
                intent.putExtra("__popup_image__", result.getCoupon().getImage());
                intent.putExtra("__popup_extra1__", result.getCoupon().getName());
                intent.putExtra("__popup_link__", result.getCoupon().getShareLink());
                startActivity(intent);
            } else {
                if (result.getCoupon() == null) {
                    Analytics.Coupon.Events.CouponFailed.track(analyticService);
                    Toast.makeText(getActivity(), R.string.couponNoExist, Toast.LENGTH_LONG).show();
                } else {
                    Analytics.Coupon.Events.CouponFinished.track(analyticService, result.getCoupon().getName());
                    Intent intent = new Intent(getActivity(), PopupActivity.class);
                    intent.putExtra("__popup_type__", 6);
                    intent.putExtra("__popup_image__", result.getCoupon().getImage());
                    intent.putExtra("__popup_extra1__", result.getCoupon().getName());
                    intent.putExtra("__popup_link__", result.getCoupon().getShareLink());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Shows a blocking dialog, saves the device remotely, then reports success or failure and
     * refreshes the last-synced summary from the returned config.
     */
    private void synchronizeNow() {
        progressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.synchronizing), true, false);
        persistenceNineCardService.saveDevice(new UserAuthenticatedCallback<UserConfig>(getActivity()) {
            @Override
            public void onResponse(Response<UserConfig> userConfigResponse) {
                super.onResponse(userConfigResponse);
                // If dismiss throws, the line that nulls the field is skipped, so progressDialog
                // keeps its stale reference.
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                } catch (NullPointerException e) {
                } catch (Exception e) {
                }
                if (isAdded()) {
                    if (userConfigResponse.getStatusCode() == 200) {
                        Toast.makeText(getActivity(), R.string.synchronizedMessage, Toast.LENGTH_SHORT).show();
                        reloadLastSyncedSummary(userConfigResponse.getResult());
                    } else {
                        Toast.makeText(getActivity(), R.string.synchronizedError, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Fetches the user config and updates the summary only on a 200 while attached; any other
     * response leaves the summary as it is.
     */
    private void reloadLastSynced() {
        persistenceNineCardService.userConfig(new UserAuthenticatedCallback<UserConfig>(getActivity()) {
            @Override
            public void onResponse(Response<UserConfig> userConfigResponse) {
                super.onResponse(userConfigResponse);
                if (isAdded()) {
                    if (userConfigResponse.getStatusCode() == 200) {
                        reloadLastSyncedSummary(userConfigResponse.getResult());
                    }
                }
            }
        });
    }

    private void reloadLastSyncedSummary(UserConfig userConfig) {
        // Requires an attached fragment and a non-empty device list; otherwise the summary is left
        // unchanged.
        if (isAdded() && userConfig!= null && userConfig.getDevices() != null && userConfig.getDevices().size() > 0) {
            String androidId = AppUtils.getAndroidId(getActivity());
            for (UserConfigDevice userConfigDevice : userConfig.getDevices()) {
                // Only the entry whose id matches this device sets the summary; if several match,
                // the last one wins.
                if (userConfigDevice.getDeviceId() != null && userConfigDevice.getDeviceId().equals(androidId)) {
                    PrettyTime prettyTime = new PrettyTime();
                    // PrettyTime turns the sync time into a phrase relative to now.
                    String pretty = prettyTime.format(userConfigDevice.getLastSynced());
                    synchronize.setSummary(getString(R.string.lastSynced, pretty));
                }
            }
        }
    }

}
