/*
 * Shows a progress screen of five steps and a purchase button, filling each step from the counters
 * in a UserConfigLocal status. onCreate wires the views, then waits for the first layout pass of
 * barContent before calling load. It calls load first with the config PreloadManager already
 * holds, and again with the one passed to the saveUserConfigLocal callback. load keeps the last
 * status in previousStatus, so a later call shows a toast when any counter has changed, and it
 * sizes the progress bar from barContent's measured width. The purchase button waits for the
 * billing connection before it starts the purchase flow.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfigLocal;
import com.fortysevendeg.ninecardslauncher.models.UserConfigStatusInfo;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.google.inject.Inject;

import ly.apps.api.analytics.AnalyticService;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class GamificationActivity extends RoboFragmentActivity {

    @InjectView(tag = "purchase_button")
    private Button purchaseButton;

    @InjectView(tag = "background_image")
    private ImageView backgroundImage;

    /**
     * Until load marks a step finished and makes its box unclickable, content2 to content5 each
     * open PopupActivity with their own popup type; content1 gets no listener here.
     */
    @InjectView(tag = "gamification_content1")
    private LinearLayout content1;

    @InjectView(tag = "gamification_content2")
    private LinearLayout content2;

    @InjectView(tag = "gamification_content3")
    private LinearLayout content3;

    @InjectView(tag = "gamification_content4")
    private LinearLayout content4;

    @InjectView(tag = "gamification_content5")
    private LinearLayout content5;

    @InjectView(tag = "gamification_bar_text")
    private TextView barText;

    @InjectView(tag = "gamification_bar_content")
    private LinearLayout barContent;

    /**
     * text1 is struck through in onCreate whatever the status; text2 to text5 are struck through
     * only by load.
     */
    @InjectView(tag = "gamification_text1")
    private TextView text1;

    @InjectView(tag = "gamification_text2")
    private TextView text2;

    @InjectView(tag = "gamification_text3")
    private TextView text3;

    @InjectView(tag = "gamification_text4")
    private TextView text4;

    @InjectView(tag = "gamification_text5")
    private TextView text5;

    @InjectView(tag = "gamification_number_invited")
    private TextView invited;

    @Inject
    BillingManager billingManager;

    @Inject
    PreloadManager preloadManager;

    @Inject
    AnalyticService analyticService;

    /**
     * Both heights are read once from dimension resources in onCreate and are used only by
     * adjustViewsSystemUIForKitKat, which adds them to margins.
     */
    private int heightStatusBar;

    private int heightNavigationBar;

    /**
     * This is null until the first load call, so the first load never shows the refreshed toast.
     */
    private UserConfigStatusInfo previousStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the transition set in onPause: this screen fades in while the previous one
        // holds.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        heightStatusBar = (int) getResources().getDimension(R.dimen.status_bar_height);
        heightNavigationBar = (int) getResources().getDimension(R.dimen.navigation_bar_height);
        setContentView(R.layout.gamification_activity);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });

        // Errors while setting the background, including OutOfMemoryError, are logged to
        // Crashlytics and the screen carries on without the image.
        try {
            backgroundImage.setImageResource(R.drawable.pay_background_image);
        } catch (OutOfMemoryError outOfMemory) {
            Crashlytics.logException(outOfMemory);
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }

        content2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GamificationActivity.this, PopupActivity.class);
                intent.putExtra("__popup_type__", PopupActivity.POPUP_CREATE_CUSTOM_COLLECTION);
                startActivity(intent);
            }
        });
        content3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GamificationActivity.this, PopupActivity.class);
                intent.putExtra("__popup_type__", PopupActivity.POPUP_SHARE_CUSTOM_COLLECTION);
                startActivity(intent);
            }
        });
        content4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GamificationActivity.this, PopupActivity.class);
                intent.putExtra("__popup_type__", PopupActivity.POPUP_CREATE_CUSTOM_THEME);
                startActivity(intent);
            }
        });
        content5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GamificationActivity.this, PopupActivity.class);
                intent.putExtra("__popup_type__", PopupActivity.POPUP_INVITE_9_FRIENDS);
                startActivity(intent);
            }
        });

        // The first step is drawn as done every time the screen opens, with the same
        // strike-through and color that load gives to finished steps.
        text1.setPaintFlags(text1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        text1.setTextColor(getResources().getColor(R.color.pro_text));

        // Margins are widened before the first layout: the status bar height is added above the
        // bar, and the navigation bar height is added below the button only where AppUtils reports
        // a translucent soft navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            adjustViewsSystemUIForKitKat();
        }

        // Loading waits for this listener because load uses barContent.getWidth(), which is zero
        // before layout. The listener removes itself on its first call, using the method name that
        // exists on the running API level, so it runs once.
        barContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    barContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    barContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Any cached config is shown straight away; the callback below may call load
                // again, and only that later call can raise the toast.
                if (preloadManager.getUserConfigLocal() != null) {
                    load(preloadManager.getUserConfigLocal());
                }

                preloadManager.saveUserConfigLocal(new Callback() {
                    @Override
                    public void onCallback(Object value) {
                        load((UserConfigLocal) value);
                    }
                });
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Analytics.Billing.Events.OpenGamification.track(analyticService);
    }

    /**
     * Margins grow with +=, so each call adds the heights again; onCreate calls this once.
     */
    private void adjustViewsSystemUIForKitKat() {
        LinearLayout.LayoutParams paramsBarContent = (LinearLayout.LayoutParams) barContent.getLayoutParams();
        paramsBarContent.topMargin += heightStatusBar;

        if (AppUtils.hasSoftNavigationTranslucent(this)) {
            LinearLayout.LayoutParams paramsPurchaseButton = (LinearLayout.LayoutParams) purchaseButton.getLayoutParams();
            paramsPurchaseButton.bottomMargin += heightNavigationBar;
        }
    }

    /**
     * Applies one status to the views. It only ever marks steps finished and never resets one, so
     * a later status with a lower count leaves the earlier marking in place.
     */
    private void load(UserConfigLocal userConfigLocal) {
        UserConfigStatusInfo status = userConfigLocal.getStatus();
        boolean refreshed = false;
        // From the second call on, a change in any of the four counters compared with the last
        // status sets refreshed.
        if (previousStatus != null) {
            if (previousStatus.getCustomCollections() != status.getCustomCollections()) {
                refreshed = true;
            }
            if (previousStatus.getCollectionsShared() != status.getCollectionsShared()) {
                refreshed = true;
            }
            if (previousStatus.getThemesShared() != status.getThemesShared()) {
                refreshed = true;
            }
            if (previousStatus.getFriendsReferred() != status.getFriendsReferred()) {
                refreshed = true;
            }
        }

        previousStatus = status;

        if (refreshed) {
            Toast.makeText(this, R.string.gamificationRefreshed, Toast.LENGTH_SHORT).show();
        }

        // part counts finished steps. It starts at 1 for the first step, which is always done, and
        // each of the four checks below adds one, so it runs from 1 to 5.
        int part = 1;
        if (status.getCustomCollections() > 0) {
            text2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pay_icon_validate, 0, 0, 0);
            content2.setClickable(false);
            content2.setBackgroundResource(R.drawable.gamification_box_finished);
            text2.setPaintFlags(text2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            text2.setTextColor(getResources().getColor(R.color.pro_text));
            part++;
        }

        if (status.getCollectionsShared() > 0) {
            text3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pay_icon_validate, 0, 0, 0);
            content3.setClickable(false);
            content3.setBackgroundResource(R.drawable.gamification_box_finished);
            text3.setPaintFlags(text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            text3.setTextColor(getResources().getColor(R.color.pro_text));
            part++;
        }

        if (status.getThemesShared() > 0) {
            text4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pay_icon_validate, 0, 0, 0);
            content4.setClickable(false);
            content4.setBackgroundResource(R.drawable.gamification_box_finished);
            text4.setPaintFlags(text4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            text4.setTextColor(getResources().getColor(R.color.pro_text));
            part++;
        }

        // The other steps need a count above zero, but this one needs at least 9 referrals,
        // matching the invited text below.
        if (status.getFriendsReferred() >= 9) {
            text5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pay_icon_validate, 0, 0, 0);
            content5.setClickable(false);
            content5.setBackgroundResource(R.drawable.gamification_box_finished);
            text5.setPaintFlags(text5.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            text5.setTextColor(getResources().getColor(R.color.pro_text));
            part++;
        }

        // Shows the raw count, so 12 referrals reads "12/9".
        invited.setText(status.getFriendsReferred() + "/9");

        // The width is divided by 5 before multiplying, so the remainder is dropped. With a width
        // of 1003 and part 3, each step is 200 pixels, the bar is 600 wide and the text reads 60%.
        int progress = barContent.getWidth() / 5 * part;
        String progressText = part * 20 + "%";
        barText.getLayoutParams().width = progress;
        barText.setText(progressText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reverses the entry animation: the next screen holds while this one fades out.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * Runs from the purchase button. Once billingManager reports its connection, the runnable
     * given to runWithProPurchaseFlow opens PopupActivity with popup type 4.
     */
    public void purchase() {
        Analytics.Billing.Events.OpenGoProFromProgress.track(analyticService);
        billingManager.waitToConnect(new Callback() {
            @Override
            public void onCallback(Object value) {
                billingManager.runWithProPurchaseFlow(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GamificationActivity.this, PopupActivity.class);
                        intent.putExtra("__popup_type__", 4);
                        startActivity(intent);
                    }
                });
            }
        });
    }
}
