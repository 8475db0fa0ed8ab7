/*
 * Preference screen that loads one of two header lists and limits which fragments a header may
 * open. When the __tester__ boolean extra is true, the tester headers replace the regular ones;
 * otherwise the regular set is used.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.fragments.NineAboutPreferencesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.NineAccountPreferencesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.NineActionsPreferencesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.NineAnimationsPreferencesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.NineCardEverywherePreferencesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.NineMomentsPreferencesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.NineTesterPreferencesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.NineThemePreferencesFragment;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;

import java.util.List;

import roboguice.activity.RoboPreferenceActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NinePreferencesActivity extends RoboPreferenceActivity {

    public final static String KEY_TESTER = "__tester__";

    @Override
    public void onBuildHeaders(List<Header> target) {
        AppUtils.startCrashlytics(this);
        boolean tester = false;
        Bundle extras = getIntent().getExtras();
        // A missing extra and a false value both give the regular headers.
        if (extras != null && extras.containsKey(KEY_TESTER)) {
            tester = extras.getBoolean(KEY_TESTER);
        }
        if (tester) {
            this.loadHeadersFromResource(R.xml.preferences_tester_headers, target);
        } else {
            this.loadHeadersFromResource(R.xml.preferences_headers, target);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return NineAboutPreferencesFragment.class.getName().equals(fragmentName) ||
                NineActionsPreferencesFragment.class.getName().equals(fragmentName) ||
                NineAccountPreferencesFragment.class.getName().equals(fragmentName) ||
                NineThemePreferencesFragment.class.getName().equals(fragmentName) ||
                NineMomentsPreferencesFragment.class.getName().equals(fragmentName) ||
                NineCardEverywherePreferencesFragment.class.getName().equals(fragmentName) ||
                NineAnimationsPreferencesFragment.class.getName().equals(fragmentName) ||
                NineTesterPreferencesFragment.class.getName().equals(fragmentName) ||
                super.isValidFragment(fragmentName);
    }
}
