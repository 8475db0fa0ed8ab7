/*
 * Lets the user bind one of the device's saved Wi-Fi networks to the home and work geo-info
 * records, and pushes the result to the server. onCreate loads the three GeoInfoEntity rows by
 * constrain key and lists the configured networks by descending priority. It fills both list
 * preferences with the same entries, led by a "no selection" item. Choosing a home network writes
 * the SSID into both home_morning and home_night, while choosing a work network writes only work.
 * Each change refreshes that preference's summary, then syncGeoInfo re-reads every stored row and
 * sends them to the persistence service behind a progress dialog.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigGeoInfo;
import com.fortysevendeg.ninecardslauncher.providers.GeoInfoEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ly.apps.android.rest.client.Response;

import roboguice.RoboGuice;

public class NineMomentsPreferencesFragment
        extends PreferenceFragment {

    /**
     * Not marked for injection; onCreate resolves it by hand from the RoboGuice injector, before
     * any listener can call syncGeoInfo.
     */
    PersistenceNineCardServiceImpl persistenceNineCardService;

    private ProgressDialog progressDialog;

    /**
     * Only this row's wifi feeds the home summary, because this screen always gives home_night the
     * same value.
     */
    private GeoInfoEntity homeMorning;

    private GeoInfoEntity homeNight;

    private GeoInfoEntity work;

    private ListPreference homePreference;

    private ListPreference workPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_moments);

        persistenceNineCardService = RoboGuice.getInjector(getActivity()).getInstance(PersistenceNineCardServiceImpl.class);
        // The three rows are loaded before reloadHome and reloadWork run, since both read them
        // directly.
        homeMorning = GeoInfoEntity.getByConstrain(getActivity().getContentResolver(), "home_morning");
        homeNight = GeoInfoEntity.getByConstrain(getActivity().getContentResolver(), "home_night");
        work = GeoInfoEntity.getByConstrain(getActivity().getContentResolver(), "work");
        WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks;
        // Both a missing WifiManager and a null list from getConfiguredNetworks fall back to an
        // empty list, so the sort and the loop below still run and only the "no selection" entry
        // is offered.
        if (wifiManager != null) {
            networks = wifiManager.getConfiguredNetworks();
        }
        else {
            networks = new ArrayList<>();
        }
        if (networks == null) {
            networks = new ArrayList<>();
        }
        // Sorts in place with the comparator below; priorities 3, 7, 0 come out as 7, 3, 0.
        Collections.sort(networks, new HighestWifiPriorityFirst());
        List<CharSequence> wifis = new ArrayList<>();
        List<CharSequence> wifisValues = new ArrayList<>();
        // The first choice maps to an empty value, which reloadHome and reloadWork report as "no
        // network added" through TextUtils.isEmpty.
        wifis.add(getString(R.string.wifiNoSelection));
        wifisValues.add("");
        for (int i = 0, count = networks.size(); i < count; i++) {
            // Null entries and entries without an SSID are skipped from both lists together, so
            // entries and values stay aligned index by index.
            if (networks.get(i) == null || networks.get(i).SSID == null) continue;
            // Quote characters are removed from the shown name and the stored value alike, so
            // "\"Office\"" becomes Office in both.
            wifis.add(networks.get(i).SSID.replace("\"", ""));
            wifisValues.add(networks.get(i).SSID.replace("\"", ""));
        }

        homePreference = (ListPreference) findPreference("home");
        homePreference.setEntries(wifis.toArray(new CharSequence[0]));
        homePreference.setEntryValues(wifisValues.toArray(new CharSequence[0]));
        reloadHome();
        homePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The same SSID goes into both home rows and is written through update before the
                // summary and sync read it back.
                String wifi = newValue.toString();
                homeMorning.setWifi(wifi);
                homeMorning.update(getActivity());
                homeNight.setWifi(wifi);
                homeNight.update(getActivity());
                reloadHome();
                syncGeoInfo();
                // Returning true lets the ListPreference also persist the chosen value.
                return true;
            }
        });

        workPreference = (ListPreference) findPreference("work");
        workPreference.setEntries(wifis.toArray(new CharSequence[0]));
        workPreference.setEntryValues(wifisValues.toArray(new CharSequence[0]));
        reloadWork();
        workPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                work.setWifi(newValue.toString());
                work.update(getActivity());
                reloadWork();
                syncGeoInfo();
                return true;
            }
        });
    }

    private void syncGeoInfo() {
        // Indeterminate and not cancelable, so it stays up until the save callback dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.synchronizing), true, false);
        UserConfigGeoInfo userConfigGeoInfo = new UserConfigGeoInfo();
        // Reads back every row; only the three known constrain keys are copied, and if two rows
        // share a key the later one wins.
        List<GeoInfoEntity> list = GeoInfoEntity.list(getActivity().getContentResolver(), "", "");
        for (GeoInfoEntity geoInfoEntity : list) {
            if (geoInfoEntity.getConstrain().equals("home_morning")) {
                userConfigGeoInfo.setHomeMorning(geoInfoEntity.getUserConfigUserLocation());
            }
            if (geoInfoEntity.getConstrain().equals("home_night")) {
                userConfigGeoInfo.setHomeNight(geoInfoEntity.getUserConfigUserLocation());
            }
            if (geoInfoEntity.getConstrain().equals("work")) {
                userConfigGeoInfo.setWork(geoInfoEntity.getUserConfigUserLocation());
            }
        }
        persistenceNineCardService.saveGeoInfo(userConfigGeoInfo, new UserAuthenticatedCallback<UserConfig>(getActivity()){
            @Override
            public void onResponse(Response<UserConfig> userConfigResponse) {
                super.onResponse(userConfigResponse);
                // The dialog is only dismissed while the fragment is still attached; nulling the
                // field afterwards stops a later response from dismissing it again.
                if (isAdded() && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    private void reloadHome() {
        // The home summary reads home_morning only.
        String wifiHome = homeMorning.getWifi();
        if (TextUtils.isEmpty(wifiHome)) {
            homePreference.setSummary(getString(R.string.wifiNoAdded));
        }
        else {
            homePreference.setSummary(getString(R.string.wifiSelected, wifiHome));
        }
    }

    private void reloadWork() {
        String wifiWork = work.getWifi();
        if (TextUtils.isEmpty(wifiWork)) {
            workPreference.setSummary(getString(R.string.wifiNoAdded));
        }
        else {
            workPreference.setSummary(getString(R.string.wifiSelected, wifiWork));
        }
    }

    /**
     * Orders networks from highest to lowest priority; a null configuration counts as priority 0.
     */
    private static class HighestWifiPriorityFirst implements Comparator<WifiConfiguration> {
        @Override
        public int compare(WifiConfiguration wifiConfiguration, WifiConfiguration otherWifiConfiguration) {
            Integer priority = wifiConfiguration != null ? wifiConfiguration.priority : 0;
            Integer other = otherWifiConfiguration != null ? otherWifiConfiguration.priority : 0;
            // Arguments are swapped to reverse the order: for priorities 2 and 5, compare gives
            // 5.compareTo(2) > 0, so 5 sorts first.
            return other.compareTo(priority);
        }
    }
}
