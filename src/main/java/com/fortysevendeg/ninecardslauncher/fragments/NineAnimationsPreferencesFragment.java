/*
 * Shows the animation settings screen: five radio-style preferences pick the card animation type,
 * and one checkbox toggles the background animation. Alpha and flip can always be chosen. Slide,
 * cube-in and cube-out need billingManager.isPro() to be true, or a click opens BillingActivity
 * instead. A choice that goes through runs setAnimation, which stores the type and checks only the
 * matching option, then broadcasts change_animation_cards. The background checkbox broadcasts
 * change_background_animation. After the billing manager connects, the three gated options are
 * flagged with setPro(true) when isPro() is false.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.components.RadioButtonPreferencePro;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class NineAnimationsPreferencesFragment
        extends PreferenceFragment {

    /**
     * The five radio preferences below are not grouped by the framework; setAnimation keeps them
     * mutually exclusive by hand.
     */
    private RadioButtonPreferencePro alpha;

    private RadioButtonPreferencePro flip;

    private RadioButtonPreferencePro slide;

    private RadioButtonPreferencePro cubeIn;

    private RadioButtonPreferencePro cubeOut;

    @Inject
    BillingManager billingManager;

    @Inject
    NineCardPreferences nineCardPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any injected field is used, including inside setAnimation and the
        // billing callback.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        addPreferencesFromResource(R.xml.preferences_animations);

        alpha = (RadioButtonPreferencePro) findPreference("alphaAnimation");
        alpha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not gated by billing: the type is stored and the broadcast is sent on every
                // click.
                setAnimation(AnimationType.ALPHA);
                changeAnimationsCards();
            }
        });

        flip = (RadioButtonPreferencePro) findPreference("flipAnimation");
        flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAnimation(AnimationType.FLIP);
                changeAnimationsCards();
            }
        });

        slide = (RadioButtonPreferencePro) findPreference("slideAnimation");
        slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPro() is checked on each click rather than cached, so a later change in
                // billing state takes effect without rebuilding the screen.
                if (billingManager.isPro()) {
                    setAnimation(AnimationType.SLIDE);
                    changeAnimationsCards();
                } else {
                    Intent intent = new Intent(getActivity(), BillingActivity.class);
                    // The same billing type value 3 is passed for all three gated animations.
                    intent.putExtra("__billing_type__", 3);
                    startActivity(intent);
                }
            }
        });

        cubeIn = (RadioButtonPreferencePro) findPreference("cubeInAnimation");
        cubeIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (billingManager.isPro()) {
                    setAnimation(AnimationType.CUBE_IN);
                    changeAnimationsCards();
                } else {
                    Intent intent = new Intent(getActivity(), BillingActivity.class);
                    intent.putExtra("__billing_type__", 3);
                    startActivity(intent);
                }
            }
        });

        cubeOut = (RadioButtonPreferencePro) findPreference("cubeOutAnimation");
        cubeOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (billingManager.isPro()) {
                    setAnimation(AnimationType.CUBE_OUT);
                    changeAnimationsCards();
                } else {
                    Intent intent = new Intent(getActivity(), BillingActivity.class);
                    intent.putExtra("__billing_type__", 3);
                    startActivity(intent);
                }
            }
        });

        // Must come after all five lookups, because setAnimation touches every field. It also
        // writes the already stored type back to preferences.
        setAnimation(nineCardPreferences.getAnimationType());

        CheckBoxPreference backgroundAnimation = (CheckBoxPreference) findPreference("backgroundAnimation");
        backgroundAnimation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The framework calls this before it saves newValue; returning true lets the new
                // checkbox value be saved.
                changeBackgroundAnimation();
                return true;
            }
        });

        // Only slide, cubeIn and cubeOut are flagged; alpha and flip stay unflagged whatever the
        // billing state.
        billingManager.waitToConnect(new Callback() {
            @Override
            public void onCallback(Object extra) {
                if (!billingManager.isPro()) {
                    slide.setPro(true);
                    cubeIn.setPro(true);
                    cubeOut.setPro(true);
                }
            }
        });
    }

    /**
     * Stores the type first, then clears all five and checks the one that matches. For example,
     * FLIP unchecks everything, then checks flip. A type outside these five leaves all of them
     * unchecked.
     */
    private void setAnimation(AnimationType type) {
        nineCardPreferences.setAnimationType(type);
        slide.setChecked(false);
        alpha.setChecked(false);
        flip.setChecked(false);
        cubeIn.setChecked(false);
        cubeOut.setChecked(false);
        if (type.equals(AnimationType.ALPHA)) {
            alpha.setChecked(true);
        } else if (type.equals(AnimationType.FLIP)) {
            flip.setChecked(true);
        } else if (type.equals(AnimationType.SLIDE)) {
            slide.setChecked(true);
        } else if (type.equals(AnimationType.CUBE_IN)) {
            cubeIn.setChecked(true);
        } else if (type.equals(AnimationType.CUBE_OUT)) {
            cubeOut.setChecked(true);
        }
    }

    /**
     * Carries no extras; receivers have to read the new type from the stored preferences.
     */
    private void changeAnimationsCards() {
        getActivity().sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.change_animation_cards"));
    }

    /**
     * Carries no extras either; the new checkbox value is not included in the intent.
     */
    private void changeBackgroundAnimation() {
        getActivity().sendBroadcast(new Intent("com.fortysevendeg.ninecardslauncher.change_background_animation"));
    }


}
