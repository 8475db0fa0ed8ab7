/*
 * Shows the onboarding wizard fragment in a single container, tints the navigation bar where it is
 * translucent, and asks for a second back press before leaving and broadcasting a quit action.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.fragments.WizardFragment;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.SystemBarTintManager;
import com.google.inject.Inject;

import ly.apps.api.analytics.AnalyticService;

import roboguice.activity.RoboFragmentActivity;

public class WizardActivity extends RoboFragmentActivity {

    /**
     * Counts back presses; it is never reset, so after the first press any later back press
     * leaves, however much later it comes.
     */
    private int back = 0;

    @Inject
    AnalyticService analyticService;

    @Inject
    LauncherManager launcherManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.startCrashlytics(this);
        setContentView(R.layout.simple_container);
        Analytics.Onboarding.Events.WizardShown.track(analyticService);
        // Only when the soft navigation bar is translucent is it tinted with the light card
        // background colour.
        if (AppUtils.hasSoftNavigationTranslucent(this)) {
            SystemBarTintManager mSystemBarTintManager = new SystemBarTintManager(this);
            mSystemBarTintManager.setNavigationBarTintEnabled(true);
            mSystemBarTintManager.setNavigationBarTintColor(
                    getResources().getColor(R.color.light_card_background_default));
        }

        WizardFragment wizardFragment = new WizardFragment();
        Bundle extras = new Bundle();
        // The wizard fragment is started with "auth" under this extra key and is tagged with its
        // class name, so it can be found again through the fragment manager.
        extras.putString("__COMPONENT_ID_EXTRA__", "auth");
        wizardFragment.setArguments(extras);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.region_content, wizardFragment, WizardFragment.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // A second press sends the quit_process broadcast before the default back handling closes
        // the activity.
        if (back > 0) {
            Intent intentStart = new Intent("com.fortysevendeg.ninecardslauncher.quit_process");
            sendBroadcast(intentStart);
            super.onBackPressed();
        } else {
            back++;
            Toast.makeText(this, R.string.pushBackAgain, Toast.LENGTH_LONG).show();
        }
    }

}
