/*
 * Loads the about preference hierarchy, then fills the summary of its "version" entry from the
 * PackageInfo of this app's own package, fetched with flags 0.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;

/**
 * About screen: the app's name with its installed version as the summary.
 */
public class NineAboutPreferencesFragment
        extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_about);

        // addPreferencesFromResource must run first, because findPreference looks the key up in
        // the hierarchy it built.
        Preference version = findPreference("version");
        // If the lookup of the running app's own package throws, the exception goes to Crashlytics
        // and the summary is left unchanged.
        try {
            version.setSummary(getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }
}
