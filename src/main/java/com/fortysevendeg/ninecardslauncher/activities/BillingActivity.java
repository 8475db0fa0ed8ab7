/*
 * Shows the pro upgrade screen: five feature tabs, each with a description and either a video or
 * an image, plus a purchase button and a link to GamificationActivity. The first tab shown comes
 * from the BILLING_TYPE extra and defaults to the first. load records the chosen tab in type, so
 * onResume can show it again. A purchase tap tracks an analytics event, waits for billingManager
 * to connect, then runs the pro purchase flow with a step that opens PopupActivity.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.google.inject.Inject;

import ly.apps.api.analytics.AnalyticService;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class BillingActivity extends RoboFragmentActivity {

    /**
     * Intent extra key holding the tab to open first, as one of the five ids below.
     */
    public static final String BILLING_TYPE = "__billing_type__";

    /**
     * Tab ids compared in load; any other value leaves every tab in its default look and the
     * description unchanged.
     */
    public static final int NINE_CARDS_EVERYWHERE = 0;

    public static final int RECOMMENDED_OUT = 1;

    public static final int SYNCHRONIZE = 2;

    public static final int ANIMATIONS = 3;

    public static final int FREE_UPDATED = 4;

    @InjectView(tag = "pro_title")
    private TextView title;

    @InjectView(tag = "pro_text1")
    private TextView text1;

    @InjectView(tag = "pro_text2")
    private TextView text2;

    @InjectView(tag = "pro_text3")
    private TextView text3;

    @InjectView(tag = "pro_text4")
    private TextView text4;

    @InjectView(tag = "pro_text5")
    private TextView text5;

    @InjectView(tag = "pro_image")
    private ImageView image;

    @InjectView(tag = "background_image")
    private ImageView backgroundImage;

    @InjectView(tag = "pro_get_it_free")
    private TextView textGetItFree;

    @InjectView(tag = "pro_description")
    private TextView description;

    @InjectView(tag = "purchase_button")
    private Button purchaseButton;

    /**
     * Stays null on devices given the layout without video; each use checks for null first.
     */
    private VideoView video;

    @Inject
    BillingManager billingManager;

    @Inject
    AnalyticService analyticService;

    private int heightStatusBar;

    private int heightNavigationBar;

    /**
     * Current tab id; replaced on every load call and reapplied in onResume.
     */
    private int type = NINE_CARDS_EVERYWHERE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in, R.anim.hold);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey(BILLING_TYPE)) {
                type = bundle.getInt(BILLING_TYPE);
            }
        }

        heightStatusBar = (int) getResources().getDimension(R.dimen.status_bar_height);
        heightNavigationBar = (int) getResources().getDimension(R.dimen.navigation_bar_height);
        String manufacturer = Build.MANUFACTURER;
        // MANUFACTURER is checked for null or empty before toUpperCase; only a match gets the
        // layout with no VideoView, so video stays null.
        if (!TextUtils.isEmpty(manufacturer) && "MICROMAX".equals(manufacturer.toUpperCase())) {
            // The @InjectView fields are filled once the content view is set, which is why every
            // listener below comes after this branch.
            setContentView(R.layout.billing_no_video_activity);
        } else {
            setContentView(R.layout.billing_activity);
            // Fetched by id rather than injected, since only this layout contains it.
            video = (VideoView) findViewById(R.id.pro_video);
        }

        // The button only calls purchase; waiting for the connection and the flow itself happen
        // there.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });

        // Decoding this image can throw OutOfMemoryError; it is logged and the screen carries on
        // without the background.
        try {
            backgroundImage.setImageResource(R.drawable.pay_background_image);
        } catch (java.lang.OutOfMemoryError e) {
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Each label switches to its own tab by calling load with the matching id.
        text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(NINE_CARDS_EVERYWHERE);
            }
        });
        text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(RECOMMENDED_OUT);
            }
        });
        text3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(SYNCHRONIZE);
            }
        });
        text4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(ANIMATIONS);
            }
        });
        text5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(FREE_UPDATED);
            }
        });

        // Underline and italic each cover the whole text, from index 0 to its length.
        SpannableString spanString = new SpannableString(getString(R.string.getItFree));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
        textGetItFree.setText(spanString);

        textGetItFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GamificationActivity on top; this screen is not finished and stays in the
                // back stack.
                Intent intent = new Intent(BillingActivity.this, GamificationActivity.class);
                startActivity(intent);
            }
        });

        // Shows the chosen tab now; onResume, which follows onCreate, calls load again with the
        // same type.
        load(type);
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            adjustViewsSystemUIForKitKat();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Tracked in onPostCreate, so it fires once per creation and not on each resume.
        Analytics.Billing.Events.OpenGoPro.track(analyticService);
    }

    /**
     * Moves the title below the status bar; the get-it-free link gains a bottom margin for the
     * navigation bar only when that bar is translucent.
     */
    private void adjustViewsSystemUIForKitKat() {
        ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = this.heightStatusBar;
        if (AppUtils.hasSoftNavigationTranslucent(this))
            ((LinearLayout.LayoutParams) textGetItFree.getLayoutParams()).bottomMargin = this.heightNavigationBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the saved tab, which restarts playback when that tab has a video.
        load(type);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fades this screen out while the next one holds, the reverse of the fade-in set in
        // onCreate.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * Keeps the selected tab in type, so onResume shows it again. Resets all five tabs to their
     * default look first, then highlights the one selected. Image tabs hide the video; video tabs
     * hide the image.
     */
    private void load(final int text) {
        type = text;

        // Every tab is reset first, so after a valid id exactly one tab shows the selected icon
        // and title color.
        text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_default, 0, 0, 0);
        text2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_default, 0, 0, 0);
        text3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_default, 0, 0, 0);
        text4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_default, 0, 0, 0);
        text5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_default, 0, 0, 0);

        text1.setTextColor(getResources().getColor(R.color.pro_text));
        text2.setTextColor(getResources().getColor(R.color.pro_text));
        text3.setTextColor(getResources().getColor(R.color.pro_text));
        text4.setTextColor(getResources().getColor(R.color.pro_text));
        text5.setTextColor(getResources().getColor(R.color.pro_text));

        if (text == NINE_CARDS_EVERYWHERE) {
            text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_selected, 0, 0, 0);
            description.setText(R.string.pro1Description);
            text1.setTextColor(getResources().getColor(R.color.pro_title));
            if (video != null) {
                video.setVisibility(View.VISIBLE);
            }
            image.setVisibility(View.GONE);

            // Points at the raw video by package name and resource id, in the android.resource URI
            // scheme.
            String path = "android.resource://" + this.getPackageName() + "/" + R.raw.movie_everywhere;
            loadVideo(path);

        } else if (text == RECOMMENDED_OUT) {
            text2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_selected, 0, 0, 0);
            description.setText(R.string.pro2Description);
            text2.setTextColor(getResources().getColor(R.color.pro_title));
            if (video != null) {
                video.setVisibility(View.GONE);
            }
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.pay_icon_toggle);
        } else if (text == SYNCHRONIZE) {
            text3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_selected, 0, 0, 0);
            description.setText(R.string.pro3Description);
            text3.setTextColor(getResources().getColor(R.color.pro_title));
            if (video != null) {
                video.setVisibility(View.GONE);
            }
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.pay_icon_synchronize);
        } else if (text == ANIMATIONS) {
            text4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_selected, 0, 0, 0);
            description.setText(R.string.pro4Description);
            text4.setTextColor(getResources().getColor(R.color.pro_title));
            if (video != null) {
                video.setVisibility(View.VISIBLE);
            }
            image.setVisibility(View.GONE);

            String path = "android.resource://" + this.getPackageName() + "/" + R.raw.movie_animations;
            loadVideo(path);

        } else if (text == FREE_UPDATED) {
            text5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be_productive_pager_selected, 0, 0, 0);
            description.setText(R.string.pro5Description);
            text5.setTextColor(getResources().getColor(R.color.pro_title));
            if (video != null) {
                video.setVisibility(View.GONE);
            }
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.pay_icon_free_update);
        }
    }

    /**
     * Hides the view while the new path is set and started, then shows it; with no VideoView
     * nothing happens. Any exception is logged to Crashlytics rather than thrown, so a bad video
     * leaves the tab without playback.
     */
    public void loadVideo(String video) {
        try {
            if (this.video != null) {
                this.video.setVisibility(View.GONE);
                this.video.setVideoPath(video);
                this.video.start();
                this.video.setVisibility(View.VISIBLE);
            }
        } catch (StringIndexOutOfBoundsException e) {
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Tracks the purchase tap before waiting for billingManager to connect; only after its
     * callback does the pro purchase flow start, and the runnable given to it opens PopupActivity
     * with popup type 4.
     */
    public void purchase() {
        Analytics.Billing.Events.OpenGoProFromProWizard.track(analyticService);
        billingManager.waitToConnect(new Callback(){

            @Override
            public void onCallback(Object object) {
                billingManager.runWithProPurchaseFlow(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BillingActivity.this, PopupActivity.class);
                        intent.putExtra("__popup_type__", 4);
                        startActivity(intent);
                    }
                });
            }
        });
    }

}
