/*
 * Lets the user edit a working copy of the launcher theme while AwesomeBackground previews every
 * change live. The editable parts are the wallpaper, the background alpha, the collections alpha,
 * and the base and per-collection colour triples. onCreate wires the views and listeners, and
 * load() fills the lists only after the first layout pass. Colour edits flow from a list item
 * through openEditColors, openColor and the HSV picker to closeColor, which writes them into
 * themeCopy; a picked image goes through a background JPEG write, an optional crop activity and
 * saveAuxWallpaper. Nothing reaches LauncherManager until saveTheme runs, and the result Intent
 * tells the caller whether to also save or publish the theme.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.components.AwesomeBackground;
import com.fortysevendeg.ninecardslauncher.components.AwesomeColors;
import com.fortysevendeg.ninecardslauncher.components.BackgroundColorDrawable;
import com.fortysevendeg.ninecardslauncher.components.ColorLayout;
import com.fortysevendeg.ninecardslauncher.components.HSVColorPickerDialog;
import com.fortysevendeg.ninecardslauncher.components.WallpaperView;
import com.fortysevendeg.ninecardslauncher.dialogs.AdobeKulerDialogFragment;
import com.fortysevendeg.ninecardslauncher.dialogs.ApplyEditThemeDialogFragment;
import com.fortysevendeg.ninecardslauncher.dialogs.ItemsDialogFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfigLocal;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.services.ContextUtils;

import roboguice.activity.RoboFragmentActivity;

public class EditThemeActivity
    extends RoboFragmentActivity
{

    /**
     * Result extra set to true by the "save in my themes" menu action; the caller gets it with
     * RESULT_OK after the theme has already been saved.
     */
    public static final String KEY_SAVE_THEME = "__key_save_theme__";

    /**
     * Result extra that marks a publish request; it is sent with KEY_USER_CONFIG_ID and KEY_AUTHOR
     * only when a user config with a non-empty id exists.
     */
    public static final String KEY_PUBLISH_THEME = "__key_publish_theme__";

    /**
     * Carries the user config id from preloadManager in the publish result.
     */
    public static final String KEY_USER_CONFIG_ID = "__key_user_config_id__";

    /**
     * Carries the profile display name in the publish result, or an empty string when there is no
     * profile or no name.
     */
    public static final String KEY_AUTHOR = "__key_author__";

    /**
     * Wallpaper key for the full-size JPEG written from a picked gallery image; that file is also
     * the fallback source when no crop activity answers.
     */
    public static final String KEY_AUX_WALLPAPER = "aux_wallpaper";

    /**
     * Wallpaper key for the file the crop activity writes to and onActivityResult reads back.
     */
    public static final String KEY_CROP_WALLPAPER = "crop_wallpaper";

    /**
     * Request code for the image chooser started from the wallpaper add menu.
     */
    private static final int REQUEST_CODE_WALLPAPER = 200;

    /**
     * Request code for the crop activity started by resize.
     */
    private static final int REQUEST_CODE_CROP = 201;

    /**
     * Pending reassignment of collection colours, applied only inside saveTheme. NONE does
     * nothing, ALL_INDEX reindexes every collection, and ONE_INDEX reindexes using
     * reindexOneCards.
     */
    private enum ReindexCards
    {
        NONE, ALL_INDEX, ONE_INDEX
    };

    /**
     * Any value other than NONE counts as an unsaved change in quit, even when no colour differs.
     * The last menu choice wins: choosing reindex on one colour after "all" replaces ALL_INDEX
     * with ONE_INDEX.
     */
    private ReindexCards reindexCards = ReindexCards.NONE;

    /**
     * Colour position chosen for ONE_INDEX; it is read only while reindexCards is ONE_INDEX.
     */
    private int reindexOneCards = 0;

    /**
     * True while the editor shows one solid colour instead of a three-colour gradient. In that
     * mode picker changes go to all three preview slots, and closeColor writes the same colour to
     * slots 0, 1 and 2.
     */
    private boolean singleColorEdition = false;

    /**
     * Working copy built from the launcher's current theme; every edit goes here, and quit
     * compares it with the launcher theme through equals to detect changes.
     */
    private ThemeEntity themeCopy;

    /**
     * Tag of the swatch whose picker is open ("color1", "color2" or "color3"); openColor sets it,
     * and closeColor and back read it to pick the slot to commit or restore.
     */
    private String editCurrentColor;

    private FrameLayout topBarEditTheme;

    private ScrollView contentEditTheme;

    private WallpaperView wallpaper;

    private LinearLayout listWallpapers;

    private AwesomeBackground awesomeBackground;

    private ImageView topBarOptions;

    private TextView singleColor;

    private TextView gradientColor;

    private TextView editThemeAlphaLabel;

    private SeekBar editThemeAlpha;

    private TextView editThemeAlphaCollectionsLabel;

    private SeekBar editThemeAlphaCollections;

    /**
     * Strip rebuilt by reloadColorsItems: an add button followed by one swatch per theme colour.
     */
    private LinearLayout listColors;

    /**
     * Hidden while the picker is open and shown again by closeColor.
     */
    private LinearLayout colorsButtons;

    /**
     * Picker embedded in the layout, not a separate window; its VISIBLE state is how openColor and
     * back tell that a colour is being edited.
     */
    private HSVColorPickerDialog colorPicker;

    /**
     * Full-screen colour editor panel, shown by moveEditColors and hidden by closeEditColors; back
     * treats it as the second layer to close.
     */
    private FrameLayout contentEditColors;

    /**
     * Swatch for the base colour triple; tapping it edits position -1.
     */
    private ImageView baseColors;

    /**
     * Swatches for slots 0, 1 and 2 of the triple under edit; their tags "color1" to "color3" are
     * the keys used by openColor, moveSimpleColor and the preview.
     */
    private ColorLayout themeColor1;

    private ColorLayout themeColor2;

    private ColorLayout themeColor3;

    /**
     * Duration in milliseconds for every ViewPropertyAnimator in this activity.
     */
    private int durationDefault;

    /**
     * Pixel sizes read once in onCreate; getDimension returns a float that is truncated to int.
     */
    private int marginDefault;

    private int paddingDefault;

    private int sizeThemeItem;

    private int sizeThemeAlpha;

    /**
     * Status bar, navigation bar and top bar heights, used only to offset views on KitKat and
     * later.
     */
    private int heightStatusBar;

    private int heightNavigationBar;

    private int heightTopBar;

    /**
     * Shown while a picked image is written in the background; onPostExecute dismisses it and
     * clears the field.
     */
    private ProgressDialog progressDialog;

    /**
     * Supplies the user config asynchronously for publishTheme.
     */
    @Inject
    PreloadManager preloadManager;

    @Inject
    ContextUtils contextUtils;

    @Inject
    LauncherManager launcherManager;

    @Inject
    PersistenceNineCardServiceImpl persistenceService;

    @Inject
    private NineCardPreferences nineCardPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run first so the injected fields, launcherManager among them, are set before
        // themeCopy is built below.
        super.onCreate(savedInstanceState);
        // Fades this screen in over the previous one, which is held in place; onPause sets the
        // matching fade out.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_theme_activity);

        // A copy, so the launcher theme stays untouched until saveTheme; quit relies on the two
        // being separate objects to spot edits.
        themeCopy = new ThemeEntity(launcherManager.getTheme());

        durationDefault = getResources().getInteger(R.integer.duration_default);
        marginDefault = (int) getResources().getDimension(R.dimen.margin_default);
        paddingDefault = (int) getResources().getDimension(R.dimen.padding_default);
        sizeThemeItem = (int) getResources().getDimension(R.dimen.size_theme_item);
        sizeThemeAlpha = (int) getResources().getDimension(R.dimen.size_theme_alpha);
        heightStatusBar = (int) getResources().getDimension(R.dimen.status_bar_height);
        heightNavigationBar = (int) getResources().getDimension(R.dimen.navigation_bar_height);
        heightTopBar = (int) getResources().getDimension(R.dimen.height_top_bar);

        wallpaper = (WallpaperView) findViewById(R.id.wallpaper);
        // Shows the theme's current wallpaper at once; the lists and alpha controls wait for
        // load().
        wallpaper.setCurrentWallpaper(themeCopy, contextUtils);

        topBarEditTheme = (FrameLayout) findViewById(R.id.top_bar_edit_theme);

        contentEditTheme = (ScrollView) findViewById(R.id.content_edit_theme);

        listWallpapers = (LinearLayout) findViewById(R.id.list_wallpapers);

        topBarOptions = (ImageView) findViewById(R.id.top_bar_collections_options);
        // The options menu decides how the screen ends. Apply saves and finishes without a result
        // Intent. Save-in-my-themes saves and returns KEY_SAVE_THEME. Publish goes through the
        // asynchronous user config lookup. Quit may ask before discarding.
        topBarOptions.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupMenu popupMenu = new PopupMenu(EditThemeActivity.this, view);
                popupMenu.inflate(R.menu.menu_edit_theme);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId())
                        {
                            case R.id.applyTheme:
                                // Saving comes before finish so the caller already sees the
                                // updated launcher theme.
                                saveTheme();
                                finish();
                                break;
                            case R.id.saveInMyThemes:
                                saveTheme();
                                Intent dataSave = new Intent();
                                dataSave.putExtra(KEY_SAVE_THEME, true);
                                setResult(RESULT_OK, dataSave);
                                finish();
                                break;
                            case R.id.publishCommunity:
                                publishTheme();
                                break;
                            case R.id.quit:
                                quit();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        listColors = (LinearLayout) findViewById(R.id.list_colors);

        colorsButtons = (LinearLayout) findViewById(R.id.content_edit_colors_buttons);

        singleColor = (TextView) findViewById(R.id.theme_single_color);
        // Switching to single colour copies the preview's middle colour (slot 1) into slots 0 and
        // 2, so all three slots hold one colour in both the preview and themeCopy. Example: a
        // preview of (red, green, blue) becomes (green, green, green).
        singleColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int position = awesomeBackground.getPreviewPosition();
                int currentColor = awesomeBackground.getPreviewColors().getColor2();

                awesomeBackground.previewColor1(currentColor);
                // Position -1 is the base colour triple; any other value is the index of a
                // collection colour in themeCopy.
                if (position == -1)
                {
                    themeCopy.setBaseColor(0, currentColor);
                }
                else
                {
                    themeCopy.setColor(position, 0, currentColor);
                }
                themeColor1.setColor(currentColor);

                awesomeBackground.previewColor3(currentColor);
                if (position == -1)
                {
                    themeCopy.setBaseColor(2, currentColor);
                }
                else
                {
                    themeCopy.setColor(position, 2, currentColor);
                }
                themeColor3.setColor(currentColor);

                // Animated: the outer swatches slide 100 px while fading out, then become
                // INVISIBLE.
                setSingleColor(true);
            }
        });
        gradientColor = (TextView) findViewById(R.id.theme_gradient_color);
        gradientColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Gradient mode leaves the stored colours as they are; it only brings back the
                // outer swatches so each slot can be edited on its own.
                setGradientColor(true);
            }
        });

        editThemeAlphaLabel = (TextView) findViewById(R.id.content_edit_theme_alpha_label);

        editThemeAlpha = (SeekBar) findViewById(R.id.content_edit_theme_alpha);
        // The background alpha label, the preview and themeCopy follow the bar on every change,
        // whether it comes from the user or from setProgress.
        editThemeAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                updateAlphaLabel(progress);
            }
        });

        editThemeAlphaCollectionsLabel = (TextView) findViewById(R.id.content_edit_theme_alpha_collection_label);

        editThemeAlphaCollections = (SeekBar) findViewById(R.id.content_edit_theme_alpha_collection);
        // Together with the +51 shift in updateAlphaCollectionProgress, this keeps collections
        // alpha at 51 or above; it is set before load moves the bar.
        editThemeAlphaCollections.setMax(204);
        editThemeAlphaCollections.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                updateAlphaCollectionProgress(progress);
            }
        });

        contentEditColors = (FrameLayout) findViewById(R.id.content_edit_colors);

        // One listener shared by the three swatches; the view's tag string names the slot to open
        // in the picker.
        View.OnClickListener click = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openColor(v.getTag().toString());
            }
        };

        themeColor1 = (ColorLayout) findViewById(R.id.theme_edit_color1);
        themeColor1.setTag("color1");
        themeColor1.setOnClickListener(click);

        themeColor2 = (ColorLayout) findViewById(R.id.theme_edit_color2);
        themeColor2.setTag("color2");
        themeColor2.setOnClickListener(click);

        themeColor3 = (ColorLayout) findViewById(R.id.theme_edit_color3);
        themeColor3.setTag("color3");
        themeColor3.setOnClickListener(click);

        baseColors = (ImageView) findViewById(R.id.base_colors);
        baseColors.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // -1 selects the base colours instead of a collection colour.
                openEditColors(-1);
            }
        });

        colorPicker = (HSVColorPickerDialog) findViewById(R.id.color_picker);
        // Live preview only: the picked colour reaches the preview but not themeCopy, which
        // closeColor updates. In gradient mode the slot comes from the tag openColor put on the
        // background view, and an empty tag changes nothing.
        colorPicker.setListener(new HSVColorPickerDialog.OnColorSelectedListener()
        {
            @Override
            public void colorSelected(Integer color)
            {
                if (singleColorEdition)
                {
                    awesomeBackground.changeColor("color1", color);
                    awesomeBackground.changeColor("color2", color);
                    awesomeBackground.changeColor("color3", color);
                }
                else
                {
                    String tag = (String) awesomeBackground.getTag();
                    if (!TextUtils.isEmpty(tag))
                    {
                        awesomeBackground.changeColor(tag, color);
                    }
                }
            }
        });

        awesomeBackground = (AwesomeBackground) findViewById(R.id.image_background);
        // Tapping the preview background acts like back and closes the picker or the colour editor
        // if either is open.
        awesomeBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                back();
            }
        });
        // load() needs the views laid out, so it waits for the first global layout and runs once;
        // the listener removes itself first. Below API 16 only the older
        // removeGlobalOnLayoutListener name exists.
        awesomeBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT < 16)
                {
                    awesomeBackground.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    awesomeBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                load();
            }
        });

        // From KitKat on, the views get offsets that make room for the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            adjustViewsSystemUIForKitKat();
        }
    }

    private void publishTheme()
    {
        // The lookup is asynchronous, so the result Intent is built in the callback. Without a
        // user config, or with an empty id, nothing is saved and an error toast is shown.
        preloadManager.getUserConfigLocal(new Callback()
        {
            @Override
            public void onCallback(Object object)
            {
                UserConfigLocal userConfigLocal = (UserConfigLocal) object;
                if (userConfigLocal != null && !TextUtils.isEmpty(userConfigLocal.getId()))
                {
                    saveTheme();

                    Intent dataPublish = new Intent();
                    // The author falls back to an empty string, so the publish result carries the
                    // extra in both branches.
                    if (userConfigLocal.getPlusProfile() != null && !TextUtils.isEmpty(userConfigLocal.getPlusProfile().getDisplayName()))
                    {
                        dataPublish.putExtra(KEY_AUTHOR, userConfigLocal.getPlusProfile().getDisplayName());
                    }
                    else
                    {
                        dataPublish.putExtra(KEY_AUTHOR, "");
                    }
                    dataPublish.putExtra(KEY_USER_CONFIG_ID, userConfigLocal.getId());
                    dataPublish.putExtra(KEY_PUBLISH_THEME, true);
                    setResult(RESULT_OK, dataPublish);
                    finish();

                }
                else
                {
                    Toast.makeText(EditThemeActivity.this, R.string.contactUsError, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void updateAlphaLabel(int progress)
    {
        // Shows the 0..255 alpha as a truncated percentage: 128 gives 12800 / 255 = 50, shown as
        // "50%".
        editThemeAlphaLabel.setText(progress * 100 / 255 + "%");
        // Changes the preview and the working copy together, so what is shown is what gets saved.
        awesomeBackground.changeAlpha(progress);
        themeCopy.setAlpha(progress);
    }

    private void updateAlphaCollectionProgress(int progress)
    {
        // SeekBar range 0..204 maps to alpha 51..255
        progress += 51;
        // The first collection colour triple serves as the label's sample. Example: the bar at 102
        // becomes alpha 153, each of the three colours gets that alpha, and the label shows 153 *
        // 100 / 255 = 60, that is "60%".
        int[] colors = themeCopy.getColors(0);
        colors[0] = AppUtils.applyAlpha(colors[0], progress);
        colors[1] = AppUtils.applyAlpha(colors[1], progress);
        colors[2] = AppUtils.applyAlpha(colors[2], progress);
        editThemeAlphaCollectionsLabel
            .setBackgroundDrawable(new BackgroundColorDrawable(sizeThemeAlpha, sizeThemeAlpha, colors));
        editThemeAlphaCollectionsLabel.setText(progress * 100 / 255 + "%");
        // load subtracts 51 from this stored value to put the bar back.
        themeCopy.setCollectionsAlpha(progress);
    }

    private void setGradientColor(boolean hasAnimation)
    {
        // Called both by the button handler (animated) and by openEditColors (instant); both paths
        // leave swatches 1 and 3 visible at alpha 1 and translation 0.
        singleColorEdition = false;
        gradientColor.setBackgroundResource(R.drawable.background_selector);
        singleColor.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        if (hasAnimation)
        {
            themeColor1.setVisibility(LinearLayout.VISIBLE);
            // The animated path starts the outer swatches 100 px away and slides them to 0 while
            // fading them to alpha 1.
            themeColor1.setTranslationY(-100);
            themeColor1.animate().translationY(0).alpha(1).setListener(new AnimatorListenerNineAdapter(themeColor1)).start();
            themeColor3.setVisibility(LinearLayout.VISIBLE);
            themeColor3.setTranslationY(100);
            themeColor3.animate().translationY(0).alpha(1).setListener(new AnimatorListenerNineAdapter(themeColor3)).start();
        }
        else
        {
            // The instant path resets translation and alpha explicitly, because an earlier
            // single-colour animation leaves them moved and transparent.
            themeColor1.setTranslationY(0);
            themeColor1.setAlpha(1);
            themeColor1.setVisibility(LinearLayout.VISIBLE);

            themeColor3.setTranslationY(0);
            themeColor3.setAlpha(1);
            themeColor3.setVisibility(LinearLayout.VISIBLE);
        }
    }

    private void setSingleColor(boolean hasAnimation)
    {
        // Only the mode flag and swatch visibility change here. The button handler does the colour
        // copy for single mode, and openEditColors calls this only when isSingle reports the
        // triple as single.
        singleColorEdition = true;
        singleColor.setBackgroundResource(R.drawable.background_selector);
        gradientColor.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        if (hasAnimation)
        {
            // INVISIBLE still reserves the outer swatches' space, unlike GONE, so swatch 2 does
            // not shift when they disappear.
            themeColor1.animate().translationY(-100).alpha(0)
                .setListener(new AnimatorListenerNineAdapter(themeColor1)
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        themeColor1.setVisibility(LinearLayout.INVISIBLE);
                    }
                }).start();
            themeColor3.animate().translationY(100).alpha(0)
                .setListener(new AnimatorListenerNineAdapter(themeColor3)
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        themeColor3.setVisibility(LinearLayout.INVISIBLE);
                    }
                }).start();
        }
        else
        {
            themeColor1.setVisibility(LinearLayout.INVISIBLE);
            themeColor3.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    private void adjustViewsSystemUIForKitKat()
    {
        ((FrameLayout.LayoutParams) topBarEditTheme.getLayoutParams()).topMargin = heightStatusBar;
        ((FrameLayout.LayoutParams) contentEditTheme.getLayoutParams()).topMargin = heightStatusBar + heightTopBar;
        // Bottom padding for the navigation bar is added only when AppUtils reports a translucent
        // soft navigation bar; the colour editor gets the top bar height as top padding in both
        // cases.
        if (AppUtils.hasSoftNavigationTranslucent(this))
        {
            contentEditTheme.setPadding(0, 0, 0, heightNavigationBar);
        }
        contentEditColors.setPadding(0, heightTopBar, 0, AppUtils.hasSoftNavigationTranslucent(this) ? heightNavigationBar : 0);
    }

    private void load()
    {
        // The preview is loaded with themeCopy and the collections before anything changes its
        // base, colours or alpha.
        List<Collection> collections = launcherManager.getCollections();
        awesomeBackground.load(themeCopy, collections);
        wallpaper.allImage();
        awesomeBackground.setBase();
        reloadWallpaperItems();
        reloadColorsItems();
        int alpha = themeCopy.getAlpha();
        awesomeBackground.setPreviousAlpha(alpha);
        // setProgress notifies the listener only when the value changes, so the update is also
        // called directly; that fills the label and state when the bar already holds this value.
        editThemeAlpha.setProgress(alpha);
        updateAlphaLabel(alpha);
        // Undoes the +51 shift: a stored 255 puts the bar at its maximum of 204, and a stored 51
        // puts it at 0.
        int alphaCollection = themeCopy.getCollectionsAlpha() - 51;
        editThemeAlphaCollections.setProgress(alphaCollection);
        updateAlphaCollectionProgress(alphaCollection);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Sets the exit transition, so leaving plays fade_out while the next screen is held in
        // place.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Two-step wallpaper flow. REQUEST_CODE_WALLPAPER returns the picked image, which is
        // copied to the aux file and sent to the crop activity. REQUEST_CODE_CROP returns once the
        // cropped file exists, and that file is decoded and saved. Results other than RESULT_OK
        // are ignored.
        if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK)
        {
            try
            {
                // resize passed this path as EXTRA_OUTPUT with return-data false, so the image is
                // read from the file, not from data.
                File file = new File(launcherManager.getWallpaperPath(KEY_CROP_WALLPAPER));
                FileInputStream fis = new FileInputStream(file);

                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                saveAuxWallpaper(bitmap);
            }
            catch (FileNotFoundException e)
            {
                Crashlytics.logException(e);
                // A missing crop file is logged to Crashlytics and shown as a toast; the wallpaper
                // list stays as it was.
                Toast.makeText(EditThemeActivity.this, R.string.wallpaperLoadError, Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUEST_CODE_WALLPAPER && resultCode == RESULT_OK)
        {
            final Uri uri = data.getData();
            // Non-cancelable, indeterminate progress dialog while the image is decoded and written
            // off the main thread.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
            ExecutionUtils.execute(new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... params)
                {
                    try
                    {
                        // Decoding a full gallery image can exhaust memory, so OutOfMemoryError is
                        // caught apart from other failures; both paths end by returning null.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        if (bitmap != null)
                        {
                            String filePath = launcherManager.getWallpaperPath(KEY_AUX_WALLPAPER);
                            FileOutputStream out = new FileOutputStream(filePath);
                            // Re-encoded as JPEG at quality 90 into the aux wallpaper path, which
                            // is returned for the crop step.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            return filePath;
                        }
                    }
                    catch (OutOfMemoryError e)
                    {
                        Crashlytics.logException(e);
                    }
                    catch (Exception e)
                    {
                        Crashlytics.logException(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result)
                {
                    super.onPostExecute(result);
                    // The dialog is dismissed before the crop step or the error toast, and the
                    // field is cleared.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (!TextUtils.isEmpty(result))
                    {
                        resize(Uri.parse("file://" + result));
                    }
                    else
                    {
                        Toast.makeText(EditThemeActivity.this, R.string.wallpaperLoadError, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Void[0]);
        }
    }

    private void saveAuxWallpaper(Bitmap bitmap)
    {
        // LauncherManager stores the bitmap asynchronously. The list rebuild touches views, so it
        // is posted to the UI thread whatever thread runs the callback.
        launcherManager.saveWallpaperAsync(this, bitmap, new Callback()
        {
            @Override
            public void onCallback(Object object)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reloadWallpaperItems();
                    }
                });
            }
        });
    }

    private void resize(Uri imageUri)
    {
        try
        {
            // Asks whichever activity handles the crop action to scale the image to the default
            // wallpaper width and height and write a JPEG to the crop path; its result arrives as
            // REQUEST_CODE_CROP.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", Constants.DEFAULT_WALLPAPER_WIDTH);
            intent.putExtra("aspectY", Constants.DEFAULT_WALLPAPER_HEIGHT);
            intent.putExtra("scale", true);
            intent.putExtra("outputX", Constants.DEFAULT_WALLPAPER_WIDTH);
            intent.putExtra("outputY", Constants.DEFAULT_WALLPAPER_HEIGHT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.parse("file://" + launcherManager.getWallpaperPath(KEY_CROP_WALLPAPER)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("return-data", false);
            startActivityForResult(intent, REQUEST_CODE_CROP);
        }
        catch (ActivityNotFoundException e)
        {
            // When no activity handles the crop action, the uncropped aux JPEG written earlier is
            // saved directly.
            try
            {
                File file = new File(launcherManager.getWallpaperPath(KEY_AUX_WALLPAPER));
                FileInputStream fis = new FileInputStream(file);

                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                saveAuxWallpaper(bitmap);
            }
            catch (FileNotFoundException ex)
            {
                Crashlytics.logException(ex);
                Toast.makeText(EditThemeActivity.this, R.string.wallpaperLoadError, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void hideContent()
    {
        // Fades the settings content out and sets GONE only at the end, so the content stays
        // visible during the fade.
        contentEditTheme.animate().setListener(new AnimatorListenerNineAdapter(contentEditTheme)
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    contentEditTheme.setVisibility(View.GONE);
                }
            })
            .alpha(0)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private void showContent()
    {
        // VISIBLE is set when the fade starts, because a GONE view would not show the fade in.
        contentEditTheme.animate().setListener(new AnimatorListenerNineAdapter(contentEditTheme)
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    contentEditTheme.setVisibility(View.VISIBLE);
                }
            })
            .alpha(1)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private void hideTopBarEditTheme()
    {
        // Hides the top bar while the colour editor covers the screen; GONE is applied when the
        // fade ends.
        topBarEditTheme.animate().setListener(new AnimatorListenerNineAdapter(topBarEditTheme)
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    topBarEditTheme.setVisibility(View.GONE);
                }
            })
            .alpha(0)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private void showTopBarEditTheme()
    {
        // Brings the top bar back with the settings content, made visible as the fade in starts.
        topBarEditTheme.animate().setListener(new AnimatorListenerNineAdapter(topBarEditTheme)
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    topBarEditTheme.setVisibility(View.VISIBLE);
                }
            })
            .alpha(1)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private void saveTheme()
    {
        // A pending reindex is applied before the theme is written; then update stores themeCopy
        // and the launcher reloads the theme. Every caller finishes the activity right after this.
        if (reindexCards.equals(ReindexCards.ALL_INDEX))
        {
            launcherManager.reindexColorsCollections();
        }
        else if (reindexCards.equals(ReindexCards.ONE_INDEX))
        {
            launcherManager.reindexColorsCollections(reindexOneCards);
        }
        themeCopy.update(this);
        launcherManager.reloadTheme();
    }

    private void openEditColors(int position)
    {
        // Copies the selected triple (base for -1, a collection colour otherwise) into a fresh
        // AwesomeColors for the preview. It then picks single or gradient mode without animation
        // and swaps the settings and top bar out for the colour editor.
        int[] colors;
        if (position == -1)
        {
            colors = themeCopy.getBaseColor();
        }
        else
        {
            colors = themeCopy.getColors(position);
        }
        AwesomeColors awesomeColors = new AwesomeColors();
        awesomeColors.setColor1(colors[0]);
        awesomeColors.setColor2(colors[1]);
        awesomeColors.setColor3(colors[2]);
        awesomeBackground.preview(position, awesomeColors);
        // The starting mode follows what isSingle reports for the previewed triple, not the mode
        // last used in the editor.
        if (awesomeColors.isSingle())
        {
            setSingleColor(false);
        }
        else
        {
            setGradientColor(false);
        }
        hideContent();
        hideTopBarEditTheme();
        moveEditColors();
    }

    private void moveEditColors()
    {
        // Fills the three swatches from the preview, not from themeCopy, so they show exactly what
        // openEditColors passed in.
        AwesomeColors awesomeColors = awesomeBackground.getPreviewColors();
        themeColor1.setColor(awesomeColors.getColor1());
        themeColor2.setColor(awesomeColors.getColor2());
        themeColor3.setColor(awesomeColors.getColor3());
        // VISIBLE comes before the fade, so the animation up from the alpha left by
        // closeEditColors can be seen.
        contentEditColors.setVisibility(View.VISIBLE);
        contentEditColors.animate()
            .setListener(new AnimatorListenerNineAdapter(contentEditColors))
            .alpha(1)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private void closeEditColors()
    {
        // closeColor has already written the colour edits into themeCopy; here the list swatches
        // and the preview's base colours are rebuilt from it before the preview leaves preview
        // mode.
        reloadColorsItems();
        awesomeBackground.reloadBaseColors(themeCopy);
        awesomeBackground.setBase();
        awesomeBackground.finishPreview();
        showTopBarEditTheme();
        showContent();
        // Fades the editor out and sets GONE at the end; from then on back skips this layer.
        contentEditColors.animate()
            .setListener(new AnimatorListenerNineAdapter(contentEditColors)
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    contentEditColors.setVisibility(View.GONE);
                }
            })
            .alpha(0)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private void moveSimpleColor(String colorName, boolean hiddenTop)
    {
        // Maps the tag to its swatch, and any tag other than "color1" or "color2" selects swatch
        // 3. The swatch slides by its own height, up when hiddenTop is true and down otherwise, to
        // clear room around the opening picker.
        ColorLayout themeColor;
        if (colorName.equals("color1"))
        {
            themeColor = themeColor1;
        }
        else if (colorName.equals("color2"))
        {
            themeColor = themeColor2;
        }
        else
        {
            themeColor = themeColor3;
        }
        themeColor.animate().setListener(new AnimatorListenerNineAdapter(themeColor))
            .translationY(hiddenTop ? -themeColor.getHeight() : themeColor.getHeight())
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private void openColor(String color)
    {
        // Tapping a swatch while the picker is open commits the current colour first; closeColor
        // reopens the picker for the tapped swatch when its close animation ends.
        if (colorPicker.getVisibility() == View.VISIBLE)
        {
            closeColor(color);
        }
        else
        {
            colorsButtons.setVisibility(LinearLayout.GONE);
            // closeColor and back pick the slot from this field, not from the background tag.
            editCurrentColor = color;
            AwesomeColors awesomeColors = awesomeBackground.getPreviewColors();
            ColorLayout themeColor = themeColor3;
            // The background tag routes the picker's live changes to this slot, and back undoes
            // the slot it names.
            awesomeBackground.setTag(color);
            if (color.equals("color1"))
            {
                themeColor = themeColor1;
                colorPicker.setColor(awesomeColors.getColor1());
                // The slot's current preview colour seeds the picker and is handed to the preview
                // through setPreviousColor.
                awesomeBackground.setPreviousColor(awesomeColors.getColor1());
                themeColor1.setVisibility(LinearLayout.INVISIBLE);
                themeColor2.setVisibility(LinearLayout.VISIBLE);
                themeColor3.setVisibility(LinearLayout.VISIBLE);
                // With color1 open, swatches 2 and 3 slide up by their heights; color2 sends 1
                // down and 3 up; color3 sends 1 and 2 down.
                moveSimpleColor("color2", true);
                moveSimpleColor("color3", true);
            }
            else if (color.equals("color2"))
            {
                themeColor = themeColor2;
                colorPicker.setColor(awesomeColors.getColor2());
                awesomeBackground.setPreviousColor(awesomeColors.getColor2());
                themeColor2.setVisibility(LinearLayout.INVISIBLE);
                // In single mode swatches 1 and 3 stay hidden; INVISIBLE views take no clicks, so
                // swatch 2 is the only one that can be opened then.
                if (!singleColorEdition)
                {
                    themeColor1.setVisibility(LinearLayout.VISIBLE);
                    themeColor3.setVisibility(LinearLayout.VISIBLE);
                }
                moveSimpleColor("color1", false);
                moveSimpleColor("color3", true);
            }
            else if (color.equals("color3"))
            {
                themeColor = themeColor3;
                colorPicker.setColor(awesomeColors.getColor3());
                awesomeBackground.setPreviousColor(awesomeColors.getColor3());
                themeColor1.setVisibility(LinearLayout.VISIBLE);
                themeColor2.setVisibility(LinearLayout.VISIBLE);
                themeColor3.setVisibility(LinearLayout.INVISIBLE);
                moveSimpleColor("color1", false);
                moveSimpleColor("color2", false);
            }
            // Centres the picker on the chosen swatch. Example: a swatch at y 300 with height 100
            // gives pos 350, so a 400 px picker gets translationY 350 - 200 = 150. The picker then
            // grows from 30% to full size.
            int pos = (int) (themeColor.getY() + themeColor.getHeight() / 2);
            colorPicker.setTranslationY(pos - colorPicker.getHeight() / 2);
            colorPicker.setScaleX(0.3F);
            colorPicker.setScaleY(0.3F);
            colorPicker.setVisibility(View.VISIBLE);
            colorPicker.animate().setListener(new AnimatorListenerNineAdapter(colorPicker))
                .scaleX(1F)
                .scaleY(1F)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
        }
    }

    private void closeColor(final String colorBack)
    {
        // Commits the picker's colour into themeCopy and the preview, returns the swatches to rest
        // and shrinks the picker away; a non-empty colorBack names a swatch to open next.
        colorsButtons.setVisibility(LinearLayout.VISIBLE);
        int position = awesomeBackground.getPreviewPosition();
        int currentColor = colorPicker.getCurrentColor();
        // Single mode writes one colour to all three slots of the triple, but only previewColor2
        // is called on the preview. Only swatch 2 is animated back, since the other two are
        // invisible.
        if (singleColorEdition)
        {
            awesomeBackground.previewColor2(currentColor);
            if (position == -1)
            {
                themeCopy.setBaseColor(0, currentColor);
                themeCopy.setBaseColor(1, currentColor);
                themeCopy.setBaseColor(2, currentColor);
            }
            else
            {
                themeCopy.setColor(position, 0, currentColor);
                themeCopy.setColor(position, 1, currentColor);
                themeCopy.setColor(position, 2, currentColor);
            }
            themeColor1.setColor(currentColor);
            themeColor2.setColor(currentColor);
            themeColor3.setColor(currentColor);
            themeColor2.animate().setListener(new AnimatorListenerNineAdapter(themeColor2))
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
        }
        else
        {
            // Gradient mode writes only the slot named by editCurrentColor: "color1" maps to index
            // 0, "color2" to 1 and "color3" to 2.
            if (editCurrentColor.equals("color1"))
            {
                awesomeBackground.previewColor1(currentColor);
                if (position == -1)
                {
                    themeCopy.setBaseColor(0, currentColor);
                }
                else
                {
                    themeCopy.setColor(position, 0, currentColor);
                }
                themeColor1.setColor(currentColor);
            }
            else if (editCurrentColor.equals("color2"))
            {
                awesomeBackground.previewColor2(currentColor);
                if (position == -1)
                {
                    themeCopy.setBaseColor(1, currentColor);
                }
                else
                {
                    themeCopy.setColor(position, 1, currentColor);
                }
                themeColor2.setColor(currentColor);
            }
            else if (editCurrentColor.equals("color3"))
            {
                awesomeBackground.previewColor3(currentColor);
                if (position == -1)
                {
                    themeCopy.setBaseColor(2, currentColor);
                }
                else
                {
                    themeCopy.setColor(position, 2, currentColor);
                }
                themeColor3.setColor(currentColor);
            }
            // All three swatches return to translation 0, undoing the moves from moveSimpleColor.
            themeColor1.animate().setListener(new AnimatorListenerNineAdapter(themeColor1))
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
            themeColor2.animate().setListener(new AnimatorListenerNineAdapter(themeColor2))
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
            themeColor3.animate().setListener(new AnimatorListenerNineAdapter(themeColor3))
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
        }
        // Visibility is settled only when the shrink ends, to match the mode. Reopening for
        // colorBack also waits for this, so a new picker opens after the old one has gone.
        colorPicker.animate().setListener(new AnimatorListenerNineAdapter(colorPicker)
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    colorPicker.setVisibility(View.GONE);
                    if (singleColorEdition)
                    {
                        themeColor1.setVisibility(LinearLayout.INVISIBLE);
                        themeColor2.setVisibility(LinearLayout.VISIBLE);
                        themeColor3.setVisibility(LinearLayout.INVISIBLE);
                    }
                    else
                    {
                        themeColor1.setVisibility(LinearLayout.VISIBLE);
                        themeColor2.setVisibility(LinearLayout.VISIBLE);
                        themeColor3.setVisibility(LinearLayout.VISIBLE);
                    }
                    // back passes null, so nothing reopens; openColor passes the tapped tag.
                    if (!TextUtils.isEmpty(colorBack))
                    {
                        openColor(colorBack);
                    }
                }
            })
            .scaleX(0.3f)
            .scaleY(0.3f)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .setDuration(durationDefault)
            .start();
    }

    private FrameLayout createWallpaperItem(final String wallpaperItem, final String wallpaperThumb, final String key)
    {
        // Builds one wallpaper thumbnail. Tapping it, or choosing menu item 0, makes it the
        // theme's wallpaper and local wallpaper and refreshes the preview.
        FrameLayout layout = new FrameLayout(this);

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(AppUtils.getBitmapWallpaper(contextUtils, wallpaperThumb));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                themeCopy.setWallpaper(wallpaperItem);
                themeCopy.setLocalWallpaper(wallpaperItem);
                wallpaper.setCurrentWallpaper(themeCopy, contextUtils);
            }
        });
        layout.addView(imageView);

        // Only saved wallpapers pass a key; the four built-in drawables pass null and get no
        // options button.
        if (key != null)
        {
            ImageView options = new ImageView(this);
            options.setBackgroundResource(contextUtils.getDrawableResourceFromTheme("background_button_selector"));
            options.setPadding(marginDefault, marginDefault, marginDefault, marginDefault);
            options.setImageResource(contextUtils.getDrawableResourceFromTheme("card_icon_options"));
            options.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ItemsDialogFragment itemsDialogFragment = new ItemsDialogFragment(
                        R.array.settingsWallpaperEditTheme, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case 0:
                                    themeCopy.setWallpaper(wallpaperItem);
                                    themeCopy.setLocalWallpaper(wallpaperItem);
                                    wallpaper.setCurrentWallpaper(themeCopy, contextUtils);
                                    break;
                                case 1:
                                    // An empty key blocks deletion with a toast.
                                    if (TextUtils.isEmpty(key))
                                    {
                                        Toast.makeText(EditThemeActivity.this, R.string.noRemoveWallpaper, Toast.LENGTH_SHORT)
                                            .show();
                                    }
                                    else
                                    {
                                        // Deletes the image and its thumbnail if they exist, drops
                                        // the key from preferences and rebuilds the list.
                                        File fileWallpaper = new File(wallpaperItem);
                                        File fileWallpaperThumb = new File(wallpaperThumb);
                                        if (fileWallpaper != null && fileWallpaper.exists())
                                        {
                                            fileWallpaper.delete();
                                        }
                                        if (fileWallpaperThumb != null && fileWallpaperThumb.exists())
                                        {
                                            fileWallpaperThumb.delete();
                                        }
                                        nineCardPreferences.removeWallpaper(key);
                                        reloadWallpaperItems();
                                    }
                                    break;
                            }
                        }
                    });
                    itemsDialogFragment.show(getSupportFragmentManager(), "dialog");
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT;
            layout.addView(options, params);
        }
        return layout;
    }

    private FrameLayout createColorItem(final int position)
    {
        FrameLayout layout = new FrameLayout(this);

        // Swatch for the collection colour at position, painted from themeCopy's triple; tapping
        // it opens the colour editor for that position.
        ImageView imageView = new ImageView(this);
        imageView.setPadding(paddingDefault, paddingDefault, paddingDefault, paddingDefault);
        imageView.setBackgroundDrawable(new BackgroundColorDrawable(sizeThemeItem, sizeThemeItem,
            themeCopy.getColors(position)));
        imageView.setTag(position);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEditColors(position);
            }
        });
        layout.addView(imageView);

        ImageView options = new ImageView(this);
        options.setBackgroundResource(contextUtils.getDrawableResourceFromTheme("background_button_selector"));
        options.setPadding(marginDefault, marginDefault, marginDefault, marginDefault);
        options.setImageResource(contextUtils.getDrawableResourceFromTheme("card_icon_options"));
        options.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Menu: 0 edits this colour, 1 schedules a reindex for this one position on save,
                // and 2 removes it as long as more than one colour is left.
                ItemsDialogFragment itemsDialogFragment = new ItemsDialogFragment(R.array.settingsColorEditTheme,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case 0:
                                    openEditColors(position);
                                    break;
                                case 1:
                                    reindexCards = ReindexCards.ONE_INDEX;
                                    reindexOneCards = position;
                                    Toast.makeText(EditThemeActivity.this, R.string.reindexColorsCollections, Toast.LENGTH_SHORT)
                                        .show();
                                    break;
                                case 2:
                                    if (themeCopy.getCountColors() > 1)
                                    {
                                        themeCopy.removeColor(position);
                                        // Positions after the removed one shift down, so the whole
                                        // list is rebuilt and each item's captured position
                                        // matches its new index.
                                        reloadColorsItems();
                                    }
                                    else
                                    {
                                        Toast.makeText(EditThemeActivity.this, R.string.removeLastColor, Toast.LENGTH_SHORT)
                                            .show();
                                    }
                                    break;
                            }
                        }
                    });
                itemsDialogFragment.show(getSupportFragmentManager(), "dialog");
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        layout.addView(options, params);

        return layout;
    }

    private void reloadColorsItems()
    {
        // Rebuilds the strip from themeCopy: the base swatch, the add button, then one item per
        // colour index from 0 to getCountColors() - 1. With three colours the strip holds four
        // views.
        baseColors.setBackgroundDrawable(new BackgroundColorDrawable(sizeThemeItem, sizeThemeItem,
            themeCopy.getBaseColor()));

        listColors.removeAllViews();

        ImageView settingColors = new ImageView(this);
        settingColors.setImageResource(R.drawable.light_card_add_new);
        settingColors.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        settingColors.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Menu: 0 adds a colour up to ThemeEntity.MAX_COLORS, 1 schedules a reindex of all
                // collections on save, and 2 replaces every colour with a palette picked in a
                // dialog.
                ItemsDialogFragment itemsDialogFragment = new ItemsDialogFragment(R.array.settingsColorsEditTheme,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case 0:
                                    if (themeCopy.getCountColors() < ThemeEntity.MAX_COLORS)
                                    {
                                        themeCopy.addColor();
                                        reloadColorsItems();
                                    }
                                    else
                                    {
                                        Toast.makeText(EditThemeActivity.this, R.string.only9Colors, Toast.LENGTH_SHORT)
                                            .show();
                                    }
                                    break;
                                case 1:
                                    reindexCards = ReindexCards.ALL_INDEX;
                                    Toast.makeText(EditThemeActivity.this, R.string.reindexColorsCollections, Toast.LENGTH_SHORT)
                                        .show();
                                    break;
                                case 2:
                                    AdobeKulerDialogFragment.launch(EditThemeActivity.this, new AdobeKulerDialogFragment.OnSelectColorsListener()
                                    {
                                        @Override
                                        public void onSelectColors(AdobeKulerDialogFragment.ColorKuler colors)
                                        {
                                            // Each palette entry is hex text without '#' and
                                            // becomes a solid triple, with the same value in slots
                                            // 0, 1 and 2. Color.parseColor throws
                                            // IllegalArgumentException for text it cannot read.
                                            themeCopy.removeAllColors();
                                            for (int i = 0; i < colors.colors.size(); i++)
                                            {
                                                int color = Color.parseColor("#" + colors.colors.get(i));
                                                themeCopy.setColor(i, 0, color);
                                                themeCopy.setColor(i, 1, color);
                                                themeCopy.setColor(i, 2, color);
                                            }
                                            reloadColorsItems();
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                itemsDialogFragment.show(getSupportFragmentManager(), "dialog");
            }
        });
        // One LayoutParams object is shared by every child: square items of sizeThemeItem with
        // left, top and bottom margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeThemeItem, sizeThemeItem);
        params.setMargins(paddingDefault, paddingDefault, 0, paddingDefault);
        listColors.addView(settingColors, params);
        int count = themeCopy.getCountColors();
        for (int i = 0; i < count; i++)
        {
            listColors.addView(createColorItem(i), params);
        }
    }

    private void reloadWallpaperItems()
    {
        // Rebuilds the strip: the add button, then the saved wallpapers from the preference list
        // in reverse order (the last key shows first), then the four built-in drawables without
        // options.
        listWallpapers.removeAllViews();
        ImageView addWallpaper = new ImageView(this);
        addWallpaper.setImageResource(R.drawable.light_card_add_new);
        addWallpaper.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addWallpaper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ItemsDialogFragment itemsDialogFragment = new ItemsDialogFragment(R.array.settingsWallpapersEditTheme,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Menu: 0 moves the background alpha bar to 255, and its listener
                            // updates the label, preview and themeCopy. 1 opens a chooser for any
                            // image, and onActivityResult continues the flow.
                            switch (which)
                            {
                                case 0:
                                    editThemeAlpha.setProgress(255);
                                    break;
                                case 1:
                                    Intent intentWallpaper = new Intent();
                                    intentWallpaper.setAction(Intent.ACTION_GET_CONTENT);
                                    intentWallpaper.setType("image/*");

                                    startActivityForResult(Intent.createChooser(intentWallpaper, "Select Wallpaper"),
                                        REQUEST_CODE_WALLPAPER);
                                    break;
                            }
                        }
                    });
                itemsDialogFragment.show(getSupportFragmentManager(), "dialog");
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeThemeItem, sizeThemeItem);
        params.setMargins(paddingDefault, paddingDefault, 0, paddingDefault);
        listWallpapers.addView(addWallpaper, params);
        List<String> keys = nineCardPreferences.getWallpapers();
        // A null key list counts as empty.
        int count = keys != null ? keys.size() : 0;
        for (int i = count - 1; i >= 0; i--)
        {
            String key = keys.get(i);
            listWallpapers.addView(createWallpaperItem(launcherManager.getWallpaperPath(key), launcherManager.getWallpaperThumb(key), key),
                params);
        }
        listWallpapers.addView(createWallpaperItem("drawable://wallpaper_00", "drawable://wallpaper_00_thumb", null), params);
        listWallpapers.addView(createWallpaperItem("drawable://wallpaper_01", "drawable://wallpaper_01_thumb", null), params);
        listWallpapers.addView(createWallpaperItem("drawable://wallpaper_02", "drawable://wallpaper_02_thumb", null), params);
        listWallpapers.addView(createWallpaperItem("drawable://wallpaper_03", "drawable://wallpaper_03_thumb", null), params);
    }

    public Uri newImageFile()
    {
        // Returns a Uri for a fresh, empty "wallpaper_aux.jpg" in the app's external files
        // directory.
        File file = createFile("wallpaper_aux.jpg");
        return Uri.fromFile(file);
    }

    private File createFile(String filename)
    {
        // Works only when external storage is mounted; otherwise null is returned. An existing
        // file is deleted first, so createNewFile starts from an empty file.
        File file = null;
        if (isSDCARDMounted())
        {
            file = new File(getExternalFilesDir(null), filename);
            try
            {
                if (file.exists())
                {
                    file.delete();
                }
                file.createNewFile();
            }
            catch (IOException e)
            {

            }
        }
        return file;

    }

    private boolean isSDCARDMounted()
    {
        // True only for MEDIA_MOUNTED; read-only, removed or unmounted storage gives false.
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back closes layers in order: a fragment on the back stack first, then the picker or the
        // colour editor through back(), and quit only when none of them is open.
        if (!getSupportFragmentManager().popBackStackImmediate())
        {
            if (!back())
            {
                quit();
            }
        }
    }

    private void quit()
    {
        // Asks before leaving when a reindex is pending or themeCopy no longer equals the launcher
        // theme. The first button saves then finishes, and the second finishes without saving;
        // with no changes the activity finishes at once.
        if (!reindexCards.equals(ReindexCards.NONE) || !launcherManager.getTheme().equals(themeCopy))
        {
            ApplyEditThemeDialogFragment applyEditThemeDialogFragment = new ApplyEditThemeDialogFragment(
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        saveTheme();
                        finish();
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        finish();
                    }
                });
            applyEditThemeDialogFragment.show(getSupportFragmentManager(), "dialog");
        }
        else
        {
            finish();
        }
    }

    /**
     * Returns true when it closed an inner panel. The picker is closed first, discarding its
     * unsaved colour: the tagged slot is undone and the picker is set back to the slot's colour
     * before closeColor(null) commits the picker's value.
     */
    private boolean back()
    {
        if (colorPicker.getVisibility() == View.VISIBLE)
        {
            awesomeBackground.undo((String) awesomeBackground.getTag());
            AwesomeColors awesomeColors = awesomeBackground.getPreviewColors();
            colorPicker.setColor(editCurrentColor.equals("color1") ? awesomeColors.getColor1()
                : editCurrentColor.equals("color2") ? awesomeColors.getColor2() : awesomeColors.getColor3());
            closeColor(null);
            return true;
        }
        else if (contentEditColors.getVisibility() == View.VISIBLE)
        {
            // Second layer: with the picker already closed, an open colour editor is closed and
            // the settings return.
            closeEditColors();
            return true;
        }
        // false tells onBackPressed that no panel was open, so it moves on to quit.
        return false;
    }
}
