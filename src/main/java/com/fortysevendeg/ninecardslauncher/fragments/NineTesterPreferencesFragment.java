/*
 * Tester screen that edits fields of the user's server-side status and flags stored in local
 * preferences. onCreate injects the persistence service and preload manager and wires each
 * preference to open a NumberDialogFragment, send a single field change, or act locally. It then
 * takes the cached UserConfigLocal or waits for it to load. changeProperty turns one dotted field
 * name and value into a QueryUpdateBuilder update and sends it through the tester call. On a 200
 * response with a body it stores the returned config, and reload refreshes every summary and the
 * early adopter checkbox from it. Handlers that read userConfigLocal do nothing until it has
 * loaded.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.espian.showcaseview.ShowcaseView;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.dialogs.NumberDialogFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigLocal;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

import ly.apps.android.rest.client.Response;
import ly.apps.api.utils.QueryUpdateBuilder;

import roboguice.RoboGuice;

public class NineTesterPreferencesFragment
        extends PreferenceFragment {

    /**
     * Both injected fields are filled by injectMembersWithoutViews at the start of onCreate, so
     * nothing may use them before that call.
     */
    @Inject
    PersistenceNineCardServiceImpl persistenceNineCardService;

    @Inject
    PreloadManager preloadManager;

    private ProgressDialog progressDialog;

    private CheckBoxPreference fakePro;

    private CheckBoxPreference activeFakePro;

    private PreferenceScreen changeFriendReferrer;

    private PreferenceScreen themesShared;

    private PreferenceScreen collectionsShared;

    private PreferenceScreen customCollections;

    private PreferenceScreen products;

    private CheckBoxPreference earlyAdopter;

    private PreferenceScreen clearShowCase;

    /**
     * Null until the preload manager delivers it, either at once in onCreate or later in its
     * callback.
     */
    private UserConfigLocal userConfigLocal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        addPreferencesFromResource(R.xml.preferences_tester);

        fakePro = (CheckBoxPreference) findPreference("fakePro");
        fakePro.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the proposed checkbox state; returning true persists it, and the
                // dependent checkbox is switched to match.
                enableActiveFakePro((Boolean) newValue);
                return true;
            }
        });
        activeFakePro = (CheckBoxPreference) findPreference("activeFakePro");
        // Applies the saved fakePro state on open, since the change listener only fires on user
        // edits.
        enableActiveFakePro(fakePro.isChecked());

        changeFriendReferrer = (PreferenceScreen) findPreference("changeFriendReferrer");
        changeFriendReferrer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (userConfigLocal != null) {
                    // The dialog gets the current count and the larger of that count and 10, so a
                    // count of 4 passes 10 and a count of 15 passes 15.
                    NumberDialogFragment numberDialogFragment = new NumberDialogFragment(getString(R.string.changeFriendReferrer), userConfigLocal.getStatus().getFriendsReferred(), Math.max(userConfigLocal.getStatus().getFriendsReferred(), 10), new NumberDialogFragment.NumberListener() {
                        @Override
                        public void onNumber(int number) {
                            // The chosen number is sent as a set on the status.friendsReferred
                            // field.
                            changeProperty("status.friendsReferred", number);
                        }
                    });
                    numberDialogFragment.show(getFragmentManager(), "dialog");
                }
                return false;
            }
        });

        themesShared = (PreferenceScreen) findPreference("themesShared");
        themesShared.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (userConfigLocal != null) {
                    // Same dialog pattern as above, for the status.themesShared field.
                    NumberDialogFragment numberDialogFragment = new NumberDialogFragment(getString(R.string.themesShared), userConfigLocal.getStatus().getThemesShared(), Math.max(userConfigLocal.getStatus().getThemesShared(), 10), new NumberDialogFragment.NumberListener() {
                        @Override
                        public void onNumber(int number) {
                            changeProperty("status.themesShared", number);
                        }
                    });
                    numberDialogFragment.show(getFragmentManager(), "dialog");
                }
                return false;
            }
        });

        collectionsShared = (PreferenceScreen) findPreference("collectionsShared");
        collectionsShared.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (userConfigLocal != null) {
                    // Same dialog pattern, for the status.collectionsShared field.
                    NumberDialogFragment numberDialogFragment = new NumberDialogFragment(getString(R.string.collectionsShared), userConfigLocal.getStatus().getCollectionsShared(), Math.max(userConfigLocal.getStatus().getCollectionsShared(), 10), new NumberDialogFragment.NumberListener() {
                        @Override
                        public void onNumber(int number) {
                            changeProperty("status.collectionsShared", number);
                        }
                    });
                    numberDialogFragment.show(getFragmentManager(), "dialog");
                }
                return false;
            }
        });

        customCollections = (PreferenceScreen) findPreference("customCollections");
        customCollections.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (userConfigLocal != null) {
                    // Same dialog pattern, for the status.customCollections field.
                    NumberDialogFragment numberDialogFragment = new NumberDialogFragment(getString(R.string.customCollections), userConfigLocal.getStatus().getCustomCollections(), Math.max(userConfigLocal.getStatus().getCustomCollections(), 10), new NumberDialogFragment.NumberListener() {
                        @Override
                        public void onNumber(int number) {
                            changeProperty("status.customCollections", number);
                        }
                    });
                    numberDialogFragment.show(getFragmentManager(), "dialog");
                }
                return false;
            }
        });

        products = (PreferenceScreen) findPreference("products");
        products.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (userConfigLocal != null) {
                    // Sends an empty list, clearing every entry of status.products on the server.
                    changeProperty("status.products", new ArrayList<String>());
                }
                return false;
            }
        });

        earlyAdopter = (CheckBoxPreference) findPreference("earlyAdopter");
        // Stays disabled until reload fills it from loaded data.
        earlyAdopter.setEnabled(false);
        earlyAdopter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                // Disabled for the duration of the request; only a successful response re-enables
                // it, through reload.
                earlyAdopter.setEnabled(false);
                changeProperty("status.earlyAdopter", checked);
                // Returning false leaves the checkbox as it was; its checked state is later taken
                // from the server result in reload.
                return false;
            }
        });

        clearShowCase = (PreferenceScreen) findPreference("clearShowCase");
        clearShowCase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the marks ShowcaseView keeps through this activity, so showcases already
                // marked as seen can appear again.
                ShowcaseView.clearMarks(getActivity());
                return false;
            }
        });

        // Uses the cached config when present; otherwise the callback assigns it and calls reload,
        // which checks that the fragment is still attached.
        userConfigLocal = preloadManager.getUserConfigLocal();
        if (userConfigLocal != null) {
            reload();
        }
        else {
            preloadManager.getUserConfigLocal(new Callback() {
                @Override
                public void onCallback(Object extra) {
                    userConfigLocal = (UserConfigLocal) extra;
                    reload();
                }
            });
        }
    }

    /**
     * All server edits go through here; the progress dialog blocks the screen until the response
     * arrives.
     */
    private void changeProperty(String name, Object value) {
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, false);
        // A single-entry map such as {"status.themesShared": 3} becomes the set part of the update
        // query.
        HashMap<String, Object> q = new HashMap<>();
        q.put(name, value);
        QueryUpdateBuilder queryUpdateBuilder = new QueryUpdateBuilder();
        queryUpdateBuilder.set(q);
        persistenceNineCardService.tester(queryUpdateBuilder.get(), new UserAuthenticatedCallback<UserConfig>(getActivity()){
            @Override
            public void onResponse(Response<UserConfig> userConfigResponse) {
                super.onResponse(userConfigResponse);
                // The dialog is closed on every response, failures included, before the status is
                // checked.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Only a 200 status with a body changes local state; on any other response the
                // summaries stay as they were and earlyAdopter stays disabled if a change to it
                // was in flight.
                if (userConfigResponse.getStatusCode() == 200 && userConfigResponse.getResult() != null) {
                    preloadManager.saveUserConfigLocal(userConfigResponse.getResult());
                    // Reads the config back from the preload manager after saving, rather than
                    // using the response object, since the screen works with the UserConfigLocal
                    // form.
                    userConfigLocal = preloadManager.getUserConfigLocal();
                    reload();
                }
            }
        });
    }

    /**
     * Unchecking on disable means activeFakePro can never remain checked while fakePro is off.
     */
    private void enableActiveFakePro(boolean active) {
        if (!active) activeFakePro.setChecked(false);
        activeFakePro.setEnabled(active);
    }

    private void reload() {
        // reload can run from async callbacks after the fragment is detached, and getString needs
        // it attached; callers must have set userConfigLocal first.
        if (isAdded()) {
            changeFriendReferrer.setSummary(getString(R.string.changeFriendReferrerMessage, userConfigLocal.getStatus().getFriendsReferred()));
            themesShared.setSummary(getString(R.string.themesSharedMessage, userConfigLocal.getStatus().getThemesShared()));
            collectionsShared.setSummary(getString(R.string.collectionsSharedMessage, userConfigLocal.getStatus().getCollectionsShared()));
            customCollections.setSummary(getString(R.string.customCollectionsMessage, userConfigLocal.getStatus().getCustomCollections()));
            // Joins the product names with commas, so an empty list gives an empty summary.
            products.setSummary(TextUtils.join(", ", userConfigLocal.getStatus().getProducts()));
            // Re-enabled here only, once real status data is shown.
            earlyAdopter.setEnabled(true);
            earlyAdopter.setChecked(userConfigLocal.getStatus().isEarlyAdopter());
        }
    }
}
