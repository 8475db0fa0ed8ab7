/*
 * Shows a one-screen popup whose title, description, icon and single button are picked by an
 * integer type passed in the launching intent's extras. onCreate reads that type, plus an optional
 * image URL, a text extra and a link, then calls load to fill the views and set the button's click
 * action for that type. The welcome-pro types and the redeem-code type build the title and icon
 * from the user's profile through displayUserProfile. That profile comes from preloadManager,
 * either already held or delivered later through a callback. A missing or negative type finishes
 * the activity at once.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfigLocal;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.RoundedCenterBitmapDisplayer;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class PopupActivity
        extends RoboFragmentActivity {

    /**
     * Values for the POPUP_TYPE extra, 0 to 9; load compares the received type against each of
     * them in turn.
     */
    public static final int POPUP_CREATE_CUSTOM_COLLECTION = 0;

    public static final int POPUP_SHARE_CUSTOM_COLLECTION = 1;

    public static final int POPUP_CREATE_CUSTOM_THEME = 2;

    public static final int POPUP_INVITE_9_FRIENDS = 3;

    public static final int POPUP_WELCOME_PRO_DEFAULT = 4;

    public static final int POPUP_REDEEM_CODE_PRO = 5;

    public static final int POPUP_CODES_FINISHED = 6;

    public static final int POPUP_WELCOME_PRO_BETATESTER = 7;

    public static final int POPUP_WELCOME_PRO_GAMIFICATION = 8;

    public static final int POPUP_WHAT_NEW = 9;

    /**
     * Intent extra keys read in onCreate: POPUP_TYPE holds an int and the other three hold
     * Strings.
     */
    public static final String POPUP_TYPE = "__popup_type__";

    public static final String POPUP_IMAGE = "__popup_image__";

    /**
     * When this string is non-empty, the redeem and codes-finished popups format it into their
     * "WithName" string resources instead of the plain ones.
     */
    public static final String POPUP_EXTRA1 = "__popup_extra1__";

    public static final String POPUP_LINK = "__popup_link__";

    @InjectView(tag = "popup_title")
    private TextView   title;

    @InjectView(tag = "popup_description")
    private TextView   description;

    @InjectView(tag = "popup_icon")
    private ImageView  icon;

    @InjectView(tag = "popup_icon2")
    private ImageView  icon2;

    @InjectView(tag = "popup_button")
    private Button     button;

    /**
     * Built in onCreate before load runs, and shared by every remote image displayed in this
     * popup.
     */
    private DisplayImageOptions displayImageOptions;

    /**
     * Stays -1 when the type extra is absent, which makes onCreate finish instead of loading.
     */
    private int        type = -1;

    private String     image;

    private String     link;

    private String     extra1;

    /**
     * Supplies the user's local config, either synchronously (possibly null) or through an
     * asynchronous Callback.
     */
    @Inject
    PreloadManager preloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before any view work, so failures during setup are also
        // reported.
        AppUtils.startCrashlytics(this);

        // Fade this popup in while holding the screen beneath; onPause applies the reverse pair on
        // exit.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        setContentView(R.layout.popup_activity);

        // Images are cached in memory and on disk and stay transparent while loading. RGB_565 uses
        // 2 bytes per pixel instead of 4, and IN_SAMPLE_INT downsamples by a whole-number factor;
        // the displayer draws them rounded.
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnLoading(android.R.color.transparent)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedCenterBitmapDisplayer(this, 1000))
                .build();

        // getExtras returns null when the intent carries no extras; in that case every field keeps
        // its default and type stays -1.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // Each containsKey check keeps the field's default when that key is absent, rather
            // than overwriting it with the getter's fallback.
            if (extras.containsKey(POPUP_TYPE)) {
                type = extras.getInt(POPUP_TYPE);
            }

            if (extras.containsKey(POPUP_IMAGE)) {
                image = extras.getString(POPUP_IMAGE);
            }

            if (extras.containsKey(POPUP_EXTRA1)) {
                extra1 = extras.getString(POPUP_EXTRA1);
            }

            if (extras.containsKey(POPUP_LINK)) {
                link = extras.getString(POPUP_LINK);
            }

        }

        // Only non-negative types are loaded. A type above 9 also passes this check, but it
        // matches no branch in load, so the views keep their layout defaults.
        if (type >= 0) {
            load(type);
        }
        else {
            // finish does not return from onCreate, so the button setup below still runs for a
            // rejected type.
            finish();
        }

        // Keep the button disabled briefly so the popup isn't dismissed by an accidental tap
        button.setEnabled(false);

        // The Handler binds to the main thread's looper, so the re-enable runs on the UI thread
        // 1000 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
            }
        }, 1000);
    }

    /**
     * Picks at most one branch of the if-else chain by type. Each branch sets the button's text
     * and a listener that ends with finish. Some branches leave the title or icon to
     * displayUserProfile, which may fill them later once the profile arrives.
     */
    private void load(int type) {
        if (type == POPUP_CREATE_CUSTOM_COLLECTION) {
            title.setText(getString(R.string.popupCreateCustomCollectionTitle));
            description.setText(getString(R.string.popupCreateCustomCollectionDescription));
            button.setText(getString(R.string.gotIt));
            icon.setImageResource(R.drawable.popup_icon_create_collection);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        else if (type == POPUP_SHARE_CUSTOM_COLLECTION) {
            title.setText(getString(R.string.popupShareCustomCollectionTitle));
            description.setText(getString(R.string.popupShareCustomCollectionDescription));
            button.setText(getString(R.string.gotIt));
            icon.setImageResource(R.drawable.popup_icon_share_collection);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        else if (type == POPUP_CREATE_CUSTOM_THEME) {
            title.setText(getString(R.string.popupCreateCustomThemeTitle));
            description.setText(getString(R.string.popupCreateCustomThemeDescription));
            button.setText(getString(R.string.gotIt));
            icon.setImageResource(R.drawable.popup_icon_create_theme);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        else if (type == POPUP_INVITE_9_FRIENDS) {
            title.setText(getString(R.string.popupInvite9FriendsTitle));
            description.setText(getString(R.string.popupInvite9FriendsDescription));
            button.setText(getString(R.string.shareNineCards));
            icon.setImageResource(R.drawable.popup_icon_invite_friends);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share and finish wait for the asynchronous config, because the share
                    // link needs the user's id. The cast assumes the callback delivers a
                    // UserConfigLocal.
                    preloadManager.getUserConfigLocal(new Callback() {

                        @Override
                        public void onCallback(Object extra) {
                            UserConfigLocal userConfigLocal = (UserConfigLocal) extra;
                            AppUtils.shareLink9Cards(PopupActivity.this, userConfigLocal.getId());
                            finish();
                        }
                    });
                }
            });
        }
        else if (type == POPUP_WELCOME_PRO_DEFAULT) {
            description.setText(getString(R.string.welcomeProDefaultDescription));
            button.setText(getString(R.string.welcomeProDefaultButton));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The plain-text ACTION_SEND goes through createChooser, so the user gets an
                    // app picker with the share title instead of a default handler.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = getString(R.string.shareProAppWithFriendsMessage);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                    finish();
                }
            });

            // The synchronous getter returns null when the config is not loaded yet. The else
            // branch then asks for it asynchronously and sets the same title once it arrives, so
            // the title and icon may appear after the popup is already visible.
            UserConfigLocal userConfigLocal = preloadManager.getUserConfigLocal();
            if (userConfigLocal != null) {
                displayUserProfile(R.string.welcomeProDefaultTitle, userConfigLocal);
            }
            else {
                preloadManager.getUserConfigLocal(new Callback() {

                    @Override
                    public void onCallback(Object extra) {
                        UserConfigLocal userConfigLocal = (UserConfigLocal) extra;
                        displayUserProfile(R.string.welcomeProDefaultTitle, userConfigLocal);
                    }
                });
            }
        }
        else if (type == POPUP_WELCOME_PRO_BETATESTER) {
            description.setText(getString(R.string.welcomeProBetatesterDescription));
            button.setText(getString(R.string.welcomeProBetatesterButton));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_9cards))));
                    finish();
                }
            });

            // Same pattern as the default welcome: direct display when the config is present,
            // otherwise the callback displays it with the beta-tester title.
            UserConfigLocal userConfigLocal = preloadManager.getUserConfigLocal();
            if (userConfigLocal != null) {
                displayUserProfile(R.string.welcomeProBetatesterTitle, userConfigLocal);
            }
            else {
                preloadManager.getUserConfigLocal(new Callback() {

                    @Override
                    public void onCallback(Object extra) {
                        UserConfigLocal userConfigLocal = (UserConfigLocal) extra;
                        displayUserProfile(R.string.welcomeProBetatesterTitle, userConfigLocal);
                    }
                });
            }
        }
        else if (type == POPUP_WELCOME_PRO_GAMIFICATION) {
            description.setText(getString(R.string.welcomeProGamificationDescription));
            button.setText(getString(R.string.welcomeProGamificationButton));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = getString(R.string.shareProGamificationWithFriendsMessage);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                    finish();
                }
            });

            // Same pattern again, using the gamification title resource.
            UserConfigLocal userConfigLocal = preloadManager.getUserConfigLocal();
            if (userConfigLocal != null) {
                displayUserProfile(R.string.welcomeProGamificationTitle, userConfigLocal);
            }
            else {
                preloadManager.getUserConfigLocal(new Callback() {

                    @Override
                    public void onCallback(Object extra) {
                        UserConfigLocal userConfigLocal = (UserConfigLocal) extra;
                        displayUserProfile(R.string.welcomeProGamificationTitle, userConfigLocal);
                    }
                });
            }
        }
        else if (type == POPUP_REDEEM_CODE_PRO) {

            // Only this type uses icon2, and it is made visible only when an image URL was passed.
            if (!TextUtils.isEmpty(image)) {
                icon2.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(image, icon2, displayImageOptions);
            }

            // Without extra1 the button opens the store page. With extra1 the button shares a
            // message built from extra1.
            if (TextUtils.isEmpty(extra1)) {
                description.setText(getString(R.string.codeRedeemProDescription));
                button.setText(getString(R.string.ratingGooglePlay));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_9cards))));
                        finish();
                    }
                });
            }
            else {
                // getString with a format argument substitutes extra1 into the resource's
                // placeholder.
                description.setText(getString(R.string.codeRedeemProDescriptionWithName, extra1));
                button.setText(getString(R.string.codeRedeemProButton));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody = getString(R.string.shareProWithFriendsMessage, extra1);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                        finish();
                    }
                });
            }

            // The title resource follows the same extra1 test as the description above, both in
            // the direct path and in the callback path.
            UserConfigLocal userConfigLocal = preloadManager.getUserConfigLocal();
            if (userConfigLocal != null) {
                if (TextUtils.isEmpty(extra1)) {
                    displayUserProfile(R.string.welcomeProDefaultTitle, userConfigLocal);
                }
                else {
                    displayUserProfile(R.string.codeRedeemProTitle, userConfigLocal);
                }
            }
            else {
                preloadManager.getUserConfigLocal(new Callback() {

                    @Override
                    public void onCallback(Object extra) {
                        UserConfigLocal userConfigLocal = (UserConfigLocal) extra;
                        if (TextUtils.isEmpty(extra1)) {
                            displayUserProfile(R.string.welcomeProDefaultTitle, userConfigLocal);
                        }
                        else {
                            displayUserProfile(R.string.codeRedeemProTitle, userConfigLocal);
                        }
                    }
                });
            }
        }
        else if (type == POPUP_CODES_FINISHED) {
            if (!TextUtils.isEmpty(image)) {
                ImageLoader.getInstance().displayImage(image, icon, displayImageOptions);
            }
            else {
                ImageLoader.getInstance().displayImage("drawable://2130837954", icon, displayImageOptions);
            }
            button.setText(getString(R.string.getItFree));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens GamificationActivity and closes the popup.
                    Intent intent = new Intent(PopupActivity.this, GamificationActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            if (TextUtils.isEmpty(extra1)) {
                description.setText(getString(R.string.codeProFinishedDescription));
                title.setText(getString(R.string.codeProFinishedTitle));
            }
            else {
                description.setText(getString(R.string.codeProFinishedDescriptionWithName, extra1));
                title.setText(getString(R.string.codeProFinishedWithNameTitle, extra1));
            }
        }
        else if (type == POPUP_WHAT_NEW) {
            // This is the only type whose description is parsed as HTML.
            icon.setImageResource(R.drawable.popup_icon_invite_new);
            button.setText(getString(R.string.ok));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            title.setText(getString(R.string.popupWhatNewTitle));
            // Html.fromHtml turns the markup in the string resource into styled text for the
            // TextView.
            description.setText(Html.fromHtml(getString(R.string.popupWhatNewDescription)));
        }
    }

    /**
     * Formats the profile's display name into the given title resource and loads the profile image
     * URL into icon with the shared rounded options. It is called either directly from load or
     * from a preloadManager callback.
     */
    private void displayUserProfile(int resTitle, UserConfigLocal userConfigLocal) {
        title.setText(getString(resTitle, userConfigLocal.getPlusProfile().getDisplayName()));
        ImageLoader.getInstance().displayImage(userConfigLocal.getPlusProfile().getProfileImage().getImageUrl(), icon, displayImageOptions);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the transition in onCreate: the screen beneath holds while this popup fades
        // out.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }
}
