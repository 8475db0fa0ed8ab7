/*
 * Shows the action settings screen and its single checkbox for automatic promoted cards. Changing
 * the checkbox needs billingManager.isPro() to be true; otherwise a click opens BillingActivity
 * instead. Turning the setting on starts SynchronizeService. Turning it off deletes promoted-app
 * card rows through the content provider and broadcasts a reload. The checkbox's checked state
 * always comes from NineCardPreferences, and once billing is reachable the checkbox is flagged
 * with setPro(true) when isPro() is false.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.components.CheckBoxPreferencePro;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.services.SynchronizeService;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class NineActionsPreferencesFragment
        extends PreferenceFragment {

    /**
     * Found by the key "automaticCardsPromoted" in onCreate; both the click listener and the
     * billing callback update this same instance.
     */
    private CheckBoxPreferencePro automaticCardsPromoted;

    @Inject
    BillingManager billingManager;

    @Inject
    NineCardPreferences nineCardPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen here, before billingManager and nineCardPreferences are read
        // below; skipping it leaves both fields null.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        addPreferencesFromResource(R.xml.preferences_actions);

        // The cast relies on the XML declaring this key as a CheckBoxPreferencePro; another type
        // throws ClassCastException, and a missing key returns null and fails on the next line.
        automaticCardsPromoted = (CheckBoxPreferencePro) findPreference("automaticCardsPromoted");
        automaticCardsPromoted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (billingManager.isPro()) {
                    // Flips the stored value, then reads it back for the checkbox so the view
                    // always mirrors what was stored.
                    nineCardPreferences.setAutomaticCardsPromoted(!nineCardPreferences.getAutomaticCardsPromoted());
                    automaticCardsPromoted.setChecked(nineCardPreferences.getAutomaticCardsPromoted());
                    if (nineCardPreferences.getAutomaticCardsPromoted()) {
                        Intent intent = new Intent(getActivity(), SynchronizeService.class);
                        intent.putExtra("__key_synchronize__", false);
                        getActivity().startService(intent);
                    } else {
                        // The selection is built from the enum name, so it removes only card rows
                        // whose type column equals "PROMOTED_APP".
                        getActivity().getContentResolver().delete(NineContentProvider.CONTENT_URI_CARD,
                                "type = '" + CardType.PROMOTED_APP.name() + "'", null);
                        // Sent after the delete so receivers reload cards that no longer include
                        // the removed rows.
                        getActivity().sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.reload_cards"));
                    }
                } else {
                    Intent intent = new Intent(getActivity(), BillingActivity.class);
                    // The billing type value 1 is passed to BillingActivity as it stands.
                    intent.putExtra("__billing_type__", 1);
                    startActivity(intent);
                }
            }
        });
        // Sets the initial state from storage, whatever the billing state, so a non-pro user still
        // sees the saved value.
        automaticCardsPromoted.setChecked(nineCardPreferences.getAutomaticCardsPromoted());

        // isPro() is read inside the callback handed to waitToConnect, so the pro flag reflects
        // the billing state at that point rather than at creation.
        billingManager.waitToConnect(new Callback() {
            @Override
            public void onCallback(Object extra) {
                if (!billingManager.isPro()) {
                    automaticCardsPromoted.setPro(true);
                }
            }
        });
    }

}
