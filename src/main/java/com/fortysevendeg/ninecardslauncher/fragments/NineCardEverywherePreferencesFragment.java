/*
 * Shows the "everywhere" settings screen. Three radio-style preferences choose SIDEBAR,
 * THREE_BUTTONS or NONE. Each choice is stored in TouchDetectorPreferences, and a
 * touch_detector_active broadcast carries the new state to its receivers. THREE_BUTTONS needs
 * billingManager.isPro() to be true, or a click opens BillingActivity. The home-launcher checkbox
 * is active only on devices that report a permanent menu key, and it broadcasts on change, as does
 * the haptic feedback checkbox. A separate preference opens EverywherePositionDialogFragment, and
 * after billing connects the three-buttons option is flagged with setPro(true) when isPro() is
 * false.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewConfiguration;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.components.RadioButtonPreferencePro;
import com.fortysevendeg.ninecardslauncher.dialogs.EverywherePositionDialogFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorPreferences;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsEverywhereType;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class NineCardEverywherePreferencesFragment
        extends PreferenceFragment {

    private RadioButtonPreferencePro awesomeWakeUp3ButtonsPreference;

    private RadioButtonPreferencePro awesomeWakeUpPreference;

    private RadioButtonPreferencePro awesomeWakeUpNoUsePreference;

    /**
     * Built from the activity in onCreate. It supplies the initial type for reloadChecks and
     * receives every new type from setEverywhere.
     */
    private TouchDetectorPreferences touchDetectorPreferences;

    @Inject
    BillingManager billingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first, because billingManager is read by the three-buttons listener
        // and the billing callback.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        addPreferencesFromResource(R.xml.preferences_nine_everywhere);

        // Has to exist before reloadChecks runs below and before any radio click calls
        // setEverywhere.
        touchDetectorPreferences = new TouchDetectorPreferences(getActivity());

        Preference awesomeWakeUpPosition = findPreference("awesomeWakeUpPosition");
        awesomeWakeUpPosition.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click builds a new dialog and shows it under the tag "dialog".
                EverywherePositionDialogFragment everywherePositionDialogFragment =
                        new EverywherePositionDialogFragment(getActivity());
                everywherePositionDialogFragment.show(getFragmentManager(), "dialog");
                return true;
            }
        });

        awesomeWakeUpPreference = (RadioButtonPreferencePro) findPreference("awesomeWakeUp");
        awesomeWakeUpPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is stored and the checks updated before the broadcast goes out. The
                // intent carries awesomeWakeUp true and the type name "SIDEBAR".
                setEverywhere(NineCardsEverywhereType.SIDEBAR);
                Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.touch_detector_active");
                intent.putExtra("awesomeWakeUp", true);
                intent.putExtra("awesomeWakeUpType",
                        NineCardsEverywhereType.SIDEBAR.name());
                getActivity().sendBroadcast(intent);
            }
        });

        awesomeWakeUp3ButtonsPreference =
                (RadioButtonPreferencePro) findPreference("awesomeWakeUp3Buttons");
        awesomeWakeUp3ButtonsPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPro() is read on each click. Only this option of the three is gated by
                // billing.
                if (billingManager.isPro()) {
                    setEverywhere(NineCardsEverywhereType.THREE_BUTTONS);
                    Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.touch_detector_active");
                    intent.putExtra("awesomeWakeUp", true);
                    intent.putExtra("awesomeWakeUpType",
                            NineCardsEverywhereType.THREE_BUTTONS.name());
                    getActivity().sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(getActivity(), BillingActivity.class);
                    // The billing type value 0 is passed to BillingActivity as it stands.
                    intent.putExtra("__billing_type__", 0);
                    startActivity(intent);
                }
            }
        });

        awesomeWakeUpNoUsePreference = (RadioButtonPreferencePro) findPreference("awesomeWakeUpNoUse");
        awesomeWakeUpNoUsePreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two choices, the intent for NONE carries awesomeWakeUp false
                // and no awesomeWakeUpType extra.
                setEverywhere(NineCardsEverywhereType.NONE);
                Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.touch_detector_active");
                intent.putExtra("awesomeWakeUp", false);
                getActivity().sendBroadcast(intent);
            }
        });

        // Sets the initial radio state from the stored type without writing it back. It must come
        // after all three lookups, because reloadChecks touches each field.
        reloadChecks(touchDetectorPreferences.getEverywhereType());

        CheckBoxPreference homeLauncherWakeUpPreference = (CheckBoxPreference) findPreference("homeLauncherWakeUp");
        // Starts true, so below ICE_CREAM_SANDWICH the checkbox is always disabled. On later
        // versions it is true when there is no permanent menu key. For example, a device with a
        // hardware menu key gives hasPermanentMenuKey() true, so hasHomeIntegration is false and
        // the listener is attached.
        boolean hasHomeIntegration = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hasHomeIntegration = !ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
        }
        if (hasHomeIntegration) {
            homeLauncherWakeUpPreference.setEnabled(false);
            homeLauncherWakeUpPreference.setSummary(R.string.homeLauncherSummaryNoAvailable);
        } else {
            homeLauncherWakeUpPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference passes a Boolean as newValue. The intent carries only
                    // the homeLauncherWakeUp extra.
                    boolean state = (Boolean) newValue;
                    Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.touch_detector_active");
                    intent.putExtra("homeLauncherWakeUp", state);
                    getActivity().sendBroadcast(intent);
                    return true;
                }
            });
        }

        CheckBoxPreference hapticFeedbackPreference = (CheckBoxPreference) findPreference("hapticFeedback");
        hapticFeedbackPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same pattern as the home-launcher checkbox; only the hapticFeedback extra is
                // sent, and returning true lets the value be saved.
                boolean state = (Boolean) newValue;
                Intent intent = new Intent("com.fortysevendeg.ninecardslauncher.touch_detector_active");
                intent.putExtra("hapticFeedback", state);
                getActivity().sendBroadcast(intent);
                return true;
            }
        });

        // isPro() is read inside the callback handed to waitToConnect, so the flag reflects the
        // billing state at that point.
        billingManager.waitToConnect(new Callback() {
            @Override
            public void onCallback(Object extra) {
                if (!billingManager.isPro()) {
                    awesomeWakeUp3ButtonsPreference.setPro(true);
                }
            }
        });
    }

    /**
     * Stores the type before refreshing the radios, so the checked option always matches what was
     * saved.
     */
    private void setEverywhere(NineCardsEverywhereType type) {
        touchDetectorPreferences.setEverywhereType(type);
        reloadChecks(type);
    }

    /**
     * Clears all three, then checks the match. For example, NONE ends with only the no-use option
     * checked. Any other type leaves all three unchecked.
     */
    private void reloadChecks(NineCardsEverywhereType type) {
        awesomeWakeUpNoUsePreference.setChecked(false);
        awesomeWakeUp3ButtonsPreference.setChecked(false);
        awesomeWakeUpPreference.setChecked(false);
        if (type.equals(NineCardsEverywhereType.NONE)) {
            awesomeWakeUpNoUsePreference.setChecked(true);
        } else if (type.equals(NineCardsEverywhereType.SIDEBAR)) {
            awesomeWakeUpPreference.setChecked(true);
        } else if (type.equals(NineCardsEverywhereType.THREE_BUTTONS)) {
            awesomeWakeUp3ButtonsPreference.setChecked(true);
        }

    }

}
