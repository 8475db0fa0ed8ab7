/*
 * Runs the launcher home screen. It shows a paged grid of collections and, for the selected
 * collection, a paged grid of cards, plus a slide-up panel (a DrawerLayout hosting fragments) for
 * adding, editing or sharing, and an overlay for drag-to-reorder. onCreate either hands off to the
 * wizard or wires the views, then waits until the card gallery has been measured before calling
 * load(). After that, touch callbacks from the gallery layouts, broadcast intents, activity
 * results and public methods called back by fragments move the screen between the grids, the panel
 * and the overlay. Edit-state fields (row, column, collection, collection type) are set when an
 * edit opens, read by later callbacks, and reset when the card panel closes, so these calls must
 * happen in that order.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.espian.showcaseview.OnShowcaseEventListener;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.PointTarget;
import com.espian.showcaseview.targets.Target;
import com.espian.showcaseview.targets.ViewTarget;
import com.fortysevendeg.ninecardslauncher.Manifest;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.adapters.PopupMenuAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.async.CreateBitmapsForPackages;
import com.fortysevendeg.ninecardslauncher.components.AbstractCardGridLayout;
import com.fortysevendeg.ninecardslauncher.components.AwesomeBackground;
import com.fortysevendeg.ninecardslauncher.components.BackgroundColorDrawable;
import com.fortysevendeg.ninecardslauncher.components.CardGalleryLayout;
import com.fortysevendeg.ninecardslauncher.components.CardItemView;
import com.fortysevendeg.ninecardslauncher.components.CloseIndicatorView;
import com.fortysevendeg.ninecardslauncher.components.CollectionGalleryLayout;
import com.fortysevendeg.ninecardslauncher.components.CollectionItemView;
import com.fortysevendeg.ninecardslauncher.components.IconAnimationView;
import com.fortysevendeg.ninecardslauncher.components.IcsListPopupWindow;
import com.fortysevendeg.ninecardslauncher.components.LineCollectionView;
import com.fortysevendeg.ninecardslauncher.components.LinePaginationView;
import com.fortysevendeg.ninecardslauncher.components.ReorderGridCardLayout;
import com.fortysevendeg.ninecardslauncher.components.TitleAnimationView;
import com.fortysevendeg.ninecardslauncher.components.WallpaperView;
import com.fortysevendeg.ninecardslauncher.dialogs.ContactItemsDialogFragment;
import com.fortysevendeg.ninecardslauncher.dialogs.MoveToCollectionDialogFragment;
import com.fortysevendeg.ninecardslauncher.dialogs.SaveThemeDialogFragment;
import com.fortysevendeg.ninecardslauncher.extensions.ExtensionManager;
import com.fortysevendeg.ninecardslauncher.extensions.PeriodicExtensionRefreshReceiver;
import com.fortysevendeg.ninecardslauncher.fragments.EditCardFragment;
import com.fortysevendeg.ninecardslauncher.fragments.FreeCollectionWizardFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListAppFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListAppsRecommendationsFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListCollectionsRecommendationsFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListCommunityCollectionsFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListContactsFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListLocalCollectionsFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListShortCutFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ShareCollectionFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.CardItemListener;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendation;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendationItems;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionsService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.services.SaveThemeService;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorService;
import com.fortysevendeg.ninecardslauncher.utils.AlarmPreferences;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.ContactsUtils;
import com.fortysevendeg.ninecardslauncher.utils.DBUtils;
import com.fortysevendeg.ninecardslauncher.utils.GooglePlayUtils;
import com.fortysevendeg.ninecardslauncher.utils.GridUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.LoadFragmentManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.VersionManager;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.PositionGrid;
import com.fortysevendeg.ninecardslauncher.utils.objects.PromotedPackages;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.UserService;

import roboguice.activity.RoboFragmentActivity;

/**
 * Registers itself with ExtensionManager in registerAllBroadcast and unregisters in onDestroy.
 * Each change notification reloads the visible card page.
 */
public class NineCardsLauncherActivity
        extends RoboFragmentActivity
        implements ExtensionManager.OnChangeListener {

    private static final String TAG = NineCardsLauncherActivity.class.getSimpleName();

    /**
     * Extra key holding a collection index. It is read from the launch intent in onCreate and from
     * the app_installed and go_to_collection broadcasts.
     */
    public static final String START_COLLECTION = "__start_collection__";

    /**
     * Launch-intent flag. When true and the launcher opens on a collection, load() reloads that
     * collection's last card page so a card appended there shows at once.
     */
    public static final String NEW_APP_INSTALLED_IN_START_COLLECTION = "__new_app_installed_in_start_collection__";

    /**
     * Sentinel for forceStartCollection. When the launch extra carries this value, load() skips
     * every start-collection rule and opens on the collections grid.
     */
    public static final int FORCE_START_COLLECTION = 10000;

    /**
     * Request code for the theme gallery. onActivityResult reindexes colors and reloads the theme
     * only when this comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_THEMES = 101;

    /**
     * Request code for the theme editor. onActivityResult reloads the theme for any result code
     * and then checks the save and publish flags in the returned extras.
     */
    private static final int REQUEST_CODE_EDIT_THEME = 102;

    /**
     * Request code for the shortcut-creation activity started by launchShortCutIntent. Its result,
     * when it has extras, becomes a SHORTCUT card.
     */
    public static final int REQUEST_CODE_NEW_SHORTCUT_ADDED = 103;

    /**
     * webViewClient treats a resource with this host, or with GOOGLE_PLAY_SCHEME as its scheme, as
     * the resolved store link at the end of an ad redirect chain.
     */
    public static final String GOOGLE_PLAY_HOST = "play.google.com";

    public static final String GOOGLE_PLAY_SCHEME = "market";

    private WallpaperView wallpaper;

    private CardGalleryLayout cardGalleryLayout;

    private AwesomeBackground awesomeBackground;

    private TextView topBarAction1;

    private TextView topBarAction2;

    private LinearLayout topBarActions;

    private FrameLayout topBar;

    private FrameLayout topBarCollections;

    private LinePaginationView linePaginationView;

    private LineCollectionView linePageCollectionView;

    private LineCollectionView lineCollectionView;

    private ImageView topBarCollectionsOptions;

    private ImageView topBarCollectionsAdd;

    private ImageView topBarCardsAdd;

    private ImageView topBarCardsShare;

    private IconAnimationView iconCurrentCollection;

    private TitleAnimationView titleAnimationView;

    private CloseIndicatorView closeIndicatorView;

    /**
     * Slide-up panel shared by the add-collection, edit-collection, share, edit-card and
     * change-item flows. The side drawer lists sections, and R.id.fragment_content hosts the
     * chosen fragment. While idle the panel is GONE and the drawer is locked closed.
     */
    private DrawerLayout contentChangeItem;

    private LinearLayout menuSimpleContent;

    /**
     * Overlay that holds reorderGridCardLayout while collections or cards are drag-sorted. It is
     * visible only between a start*Sort call and the matching end*Sort call, and onBackPressed
     * uses that visibility to detect sorting mode.
     */
    private LinearLayout reorderContent;

    private ReorderGridCardLayout reorderGridCardLayout;

    private CollectionGalleryLayout collectionGalleryLayout;

    /**
     * Four pagination arrows for the reorder grid. Collection sorting uses left and right; card
     * sorting uses top and bottom. The unused pair is set INVISIBLE each time.
     */
    private ImageView reorderPaginationLeft;

    private ImageView reorderPaginationRight;

    private ImageView reorderPaginationTop;

    private ImageView reorderPaginationBottom;

    /**
     * Row of the grid cell being edited, -1 when none, paired with columnEditItem. The edit
     * openers and configureItem set it. addItemInCollection, closeAndUpdateCard and the shortcut
     * result read it. closeChangeItemInCollection resets it to -1, and a shortcut result is
     * applied only while both values are >= 0.
     */
    private int rowEditItem = -1;

    private int columnEditItem = -1;

    /**
     * Apps category of the collection whose card is being changed. It is sent to the section
     * fragments and used to look up already promoted packages.
     */
    private String appsCategoryEditItem;

    /**
     * Collection index passed to cardGalleryLayout.update as the target when a card is replaced
     * from the panel, a shortcut result or a promoted-app lookup.
     */
    private int collectionEditItem;

    /**
     * Type of the collection being edited. loadCardsSections picks its section list from this
     * value, so it must be assigned before that call.
     */
    private CollectionType collectionTypeEditItem;

    private WebView webView;

    /**
     * True from onPause until onResume. Badge broadcasts still update the data while paused but
     * skip reloadFront on the cards.
     */
    private boolean activityPaused = false;

    /**
     * Main-thread handler that holds the ad fallback. runnableAdUrl is the pending fallback, or
     * null once a store link has been resolved.
     */
    private Handler handlerAdUrl = new Handler();

    private Runnable runnableAdUrl;

    private HorizontalScrollView listColorsContent;

    private LinearLayout listColors;

    /**
     * Ends a jump from the collections grid into cards: when the grid's fade finishes, it hides
     * the grid and fades in the cards top bar.
     */
    private AnimatorListenerNineAdapter animatorCloseCollectionGridListener;

    /**
     * Ends the add-collection panel: after it slides away, the panel goes GONE and the collections
     * top bar returns.
     */
    private AnimatorListenerNineAdapter animatorCloseContentAddCollectionChangeListener;

    /**
     * Ends the change-item panel: after it slides away, the panel goes GONE and the cards top bar
     * returns.
     */
    private AnimatorListenerNineAdapter animatorCloseContentChangeListener;

    /**
     * Makes the panel VISIBLE when its slide-up starts, so it is on screen for the whole movement.
     */
    private AnimatorListenerNineAdapter animatorOpenContentChangeListener;

    /**
     * Plain adapter without overrides, used for the card gallery's vertical shifts while the
     * change panel is open.
     */
    private AnimatorListenerNineAdapter animatorOpenCloseCardLayoutListener;

    private int heightStatusBar;

    private int heightNavigationBar;

    private int heightTopBar;

    /**
     * Height of the slide-up panel, computed in load() from the measured card gallery. Every open
     * animation starts the panel at this translationY and moves it to 0.
     */
    private int heightSimpleContent;

    private int durationDefault;

    private int paddingDefault;

    private int sizeThemeItem;

    private int collectionBeforeGridCollection;

    private FrameLayout rootView;

    /**
     * Start collection requested by the launch intent. -1 means no extra was given;
     * FORCE_START_COLLECTION means open on the grid.
     */
    private int forceStartCollection = -1;

    private boolean newAppInstalledInStartCollection = false;

    /**
     * Loading dialog shown while a promoted-app request runs. Each callback path dismisses it and
     * sets it to null, so a later path does not dismiss it again.
     */
    private ProgressDialog progressDialog;

    /**
     * Component of the last shortcut-creation activity launched. Its package and class are written
     * into the resulting card's intent, which lets configureItem launch that activity again later.
     */
    private ComponentName componentNameEditItem;

    /**
     * True when the card being changed was EMPTY. addItemInCollection then keeps the panel open
     * and advances to the next cell after each pick instead of closing.
     */
    private boolean multipleEditItem;

    private SharedPreferences sharedPreferences;

    /**
     * Injected by RoboGuice while super.onCreate runs, so these fields are usable from the next
     * statement of onCreate onward.
     */
    @Inject
    UserService userService;

    @Inject
    LauncherManager launcherManager;

    @Inject
    PreloadManager preloadManager;

    @Inject
    PersistenceNineCardServiceImpl persistenceNineCardService;

    @Inject
    VersionManager versionManager;

    @Inject
    AnalyticService analyticService;

    @Inject
    ContextUtils contextUtils;

    @Inject
    NineCardPreferences nineCardPreferences;

    @Inject
    BillingManager billingManager;

    /**
     * Tutorial overlay shown most recently. Each displayShowCase call replaces it, and
     * onBackPressed dismisses it before handling any other state.
     */
    private ShowcaseView currentShowcaseView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts before any other setup that could fail.
        AppUtils.startCrashlytics(this);

        // Receivers are registered before the wizard check. That way, onDestroy's
        // unregisterReceiver has a matching registration even when the activity finishes at once.
        registerAllBroadcast();

        // Hands off to WizardActivity when the collection-creation service reports it is running,
        // when there are no collections, or when no user is stored. finish() plus return skip all
        // view setup.
        if (CreateCollectionsService.isStatus(this, "__status_running__") ||
                launcherManager.getCollectionsCount() == 0 ||
                userService.getUserEntity() == null) {
            Intent intent = new Intent(this, WizardActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        AlarmPreferences alarmPreferences = new AlarmPreferences(this);
        alarmPreferences.restartAlarmsIfIsNecessary(this);

        // Optional launch extras. A missing key leaves the defaults, -1 and false.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(START_COLLECTION)) {
                forceStartCollection = getIntent().getExtras().getInt(START_COLLECTION);
            }
            if (getIntent().getExtras().containsKey(NEW_APP_INSTALLED_IN_START_COLLECTION)) {
                newAppInstalledInStartCollection = getIntent().getExtras().getBoolean(NEW_APP_INSTALLED_IN_START_COLLECTION);
            }
        }

        // This must run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_activity);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Resource sizes are cached as ints, truncated from float dimensions, for the layout math
        // used later in translations and margins.
        durationDefault = getResources().getInteger(R.integer.duration_default);
        heightStatusBar = (int) getResources().getDimension(R.dimen.status_bar_height);
        heightNavigationBar = (int) getResources().getDimension(R.dimen.navigation_bar_height);
        heightTopBar = (int) getResources().getDimension(R.dimen.height_top_bar);
        paddingDefault = (int) getResources().getDimension(R.dimen.padding_default);
        sizeThemeItem = (int) getResources().getDimension(R.dimen.size_theme_item);

        rootView = (FrameLayout) findViewById(R.id.root);

        listColorsContent = (HorizontalScrollView) findViewById(R.id.list_colors_content);
        listColors = (LinearLayout) findViewById(R.id.list_colors);

        closeIndicatorView = (CloseIndicatorView) findViewById(R.id.close_indicator);
        // The close indicator appears only while the collections grid is dragged vertically.
        closeIndicatorView.setVisibility(View.GONE);

        topBarCollectionsAdd = (ImageView) findViewById(R.id.top_bar_collections_add);
        // While the collection options overlay is showing, the tap only dismisses it. Otherwise
        // the grid scrolls to its last page and, once there, opens the add panel at the cell
        // GridUtils maps from the collection count, which is the slot after the last collection.
        topBarCollectionsAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collectionGalleryLayout.isShowingOptions()) {
                    collectionGalleryLayout.hideOptions();
                } else {
                    collectionGalleryLayout.jumpToLastPage(new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                        @Override
                        public void onCallback(Object extra) {
                            PositionGrid positionGrid = GridUtils.getPositionGrid(launcherManager.getCollectionsCount());
                            openAddCollection(positionGrid.getRow(), positionGrid.getColumn());
                        }
                    });
                }
            }
        });

        topBarCollectionsOptions = (ImageView) findViewById(R.id.top_bar_collections_options);
        // Builds the options popup. Pro users get three entries and others get a fourth go-pro
        // entry, so the position 3 case in onItemClick can occur only for non-pro users.
        topBarCollectionsOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collectionGalleryLayout.isShowingOptions()) {
                    collectionGalleryLayout.hideOptions();
                } else {
                    PopupMenuAdapter.PopupMenuItem[] popupMenuItems;
                    if (billingManager.isPro()) {
                        popupMenuItems = new PopupMenuAdapter.PopupMenuItem[]{
                                new PopupMenuAdapter.PopupMenuItem(R.drawable.option_icon_theme, R.string.themes),
                                new PopupMenuAdapter.PopupMenuItem(R.drawable.option_icon_edit_theme, R.string.editTheme),
                                new PopupMenuAdapter.PopupMenuItem(R.drawable.option_icon_preferences, R.string.settings),
                        };
                    } else {
                        popupMenuItems = new PopupMenuAdapter.PopupMenuItem[]{
                                new PopupMenuAdapter.PopupMenuItem(R.drawable.option_icon_theme, R.string.themes),
                                new PopupMenuAdapter.PopupMenuItem(R.drawable.option_icon_edit_theme, R.string.editTheme),
                                new PopupMenuAdapter.PopupMenuItem(R.drawable.option_icon_preferences, R.string.settings),
                                new PopupMenuAdapter.PopupMenuItem(R.drawable.option_icon_go_pro, R.string.goPro),
                        };
                    }

                    final IcsListPopupWindow icsListPopupWindow = new IcsListPopupWindow(NineCardsLauncherActivity.this);
                    icsListPopupWindow.setAnchorView(v);
                    PopupMenuAdapter adapterPopup = new PopupMenuAdapter(NineCardsLauncherActivity.this, R.layout.popup_list_item, popupMenuItems);
                    icsListPopupWindow.setContentWidth((int) getResources().getDimension(R.dimen.popup_width));
                    icsListPopupWindow.setAdapter(adapterPopup);
                    icsListPopupWindow.setModal(true);
                    icsListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position equals the index in popupMenuItems: 0 is the theme gallery,
                            // 1 the theme editor (both started for a result), 2 settings and 3 go
                            // pro. The popup is dismissed after any choice.
                            switch (position) {
                                case 0:
                                    Analytics.Themes.Events.Open.track(analyticService);
                                    Intent intentThemeGallery = new Intent(NineCardsLauncherActivity.this, ThemeGalleryActivity.class);
                                    startActivityForResult(intentThemeGallery, REQUEST_CODE_THEMES);
                                    break;
                                case 1:
                                    Analytics.Themes.Events.Edit.track(analyticService);
                                    Intent intentEditTheme = new Intent(NineCardsLauncherActivity.this, EditThemeActivity.class);
                                    startActivityForResult(intentEditTheme, REQUEST_CODE_EDIT_THEME);
                                    break;
                                case 2:
                                    Analytics.Settings.Events.Open.track(analyticService);
                                    // The tester flag is true only when the local user config, its
                                    // status and the tester bit are all present. A missing part
                                    // yields false instead of a null dereference.
                                    boolean z = preloadManager.getUserConfigLocal() != null &&
                                            preloadManager.getUserConfigLocal().getStatus() != null &&
                                            preloadManager.getUserConfigLocal().getStatus().getTester();
                                    Intent intentPreferences = new Intent(NineCardsLauncherActivity.this, NinePreferencesActivity.class);
                                    intentPreferences.putExtra("__tester__", z);
                                    startActivity(intentPreferences);
                                    break;
                                case 3:
                                    goPro();
                                    break;
                            }
                            icsListPopupWindow.dismiss();
                        }
                    });
                    icsListPopupWindow.show();
                    // The preferences tutorial is requested right after the popup opens, so it
                    // appears over it.
                    showCasePreferences();
                }
            }
        });

        topBarCardsAdd = (ImageView) findViewById(R.id.top_bar_cards_add);
        // Adds a card: the card gallery scrolls to its last page, then the change panel opens with
        // a new blank LauncherItem at the cell after the collection's last item. The bounds check
        // skips this when the current collection index is not below the collection count.
        topBarCardsAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collectionGalleryLayout.isShowingOptions()) {
                    collectionGalleryLayout.hideOptions();
                } else {
                    cardGalleryLayout.jumpToLastPage(new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                        @Override
                        public void onCallback(Object extra) {
                            int currentCollection = cardGalleryLayout.getCurrentCollection();
                            if (currentCollection < launcherManager.getCollectionsCount()) {
                                PositionGrid positionGrid = GridUtils.getPositionGrid(launcherManager.getItemsInCollectionCount(currentCollection));
                                openChangeItemInCollection(new LauncherItem(), currentCollection, positionGrid.getRow(), positionGrid.getColumn());
                            }
                        }
                    });
                }
            }
        });

        topBarCardsShare = (ImageView) findViewById(R.id.top_bar_cards_share);
        // The goToCollection callback delivers the collection index as an Integer. That same index
        // is turned into the grid row and column of the collection's cell for shareCollection.
        topBarCardsShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collectionGalleryLayout.isShowingOptions()) {
                    collectionGalleryLayout.hideOptions();
                } else {
                    cardGalleryLayout.goToCollection(new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                        @Override
                        public void onCallback(Object extra) {
                            int collection = (Integer) extra;
                            PositionGrid positionGrid = GridUtils.getPositionGrid(collection);
                            shareCollection(collection, positionGrid.getRow(), positionGrid.getColumn());
                        }
                    });
                }
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        // This WebView only follows ad redirect chains for recommended apps; see webViewClient and
        // loadAdUrl.
        webView.setWebViewClient(webViewClient);

        wallpaper = (WallpaperView) findViewById(R.id.wallpaper);
        wallpaper.setCurrentWallpaper(launcherManager.getTheme(), contextUtils);

        awesomeBackground = (AwesomeBackground) findViewById(R.id.image_background);

        topBarActions = (LinearLayout) findViewById(R.id.top_bar_actions);
        topBarAction1 = (TextView) findViewById(R.id.top_bar_action_1);
        topBarAction2 = (TextView) findViewById(R.id.top_bar_action_2);

        topBar = (FrameLayout) findViewById(R.id.top_bar);
        topBarCollections = (FrameLayout) findViewById(R.id.top_bar_collections);

        linePaginationView = (LinePaginationView) findViewById(R.id.page_line);
        linePageCollectionView = (LineCollectionView) findViewById(R.id.page_collection_line);
        lineCollectionView = (LineCollectionView) findViewById(R.id.collection_line);

        iconCurrentCollection = (IconAnimationView) findViewById(R.id.icon_current_collection);
        titleAnimationView = (TitleAnimationView) findViewById(R.id.top_bar_title);

        contentChangeItem = (DrawerLayout) findViewById(R.id.content_change_item);
        contentChangeItem.setVisibility(View.GONE);
        // The panel starts hidden with its drawer locked closed, so a swipe cannot open the side
        // menu until an edit flow unlocks it.
        contentChangeItem.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        menuSimpleContent = (LinearLayout) findViewById(R.id.menu_simple_content);

        reorderPaginationLeft = (ImageView) findViewById(R.id.reorder_left_pagination);
        reorderPaginationRight = (ImageView) findViewById(R.id.reorder_right_pagination);
        reorderPaginationTop = (ImageView) findViewById(R.id.reorder_top_pagination);
        reorderPaginationBottom = (ImageView) findViewById(R.id.reorder_bottom_pagination);
        reorderContent = (LinearLayout) findViewById(R.id.reorder_content);
        reorderContent.setVisibility(View.GONE);

        reorderGridCardLayout = (ReorderGridCardLayout) findViewById(R.id.reorder_grid_layout);
        reorderGridCardLayout.setReorderGridListener(reorderGridListener);

        collectionGalleryLayout = (CollectionGalleryLayout) findViewById(R.id.collections_grid_layout);
        collectionGalleryLayout.setCollectionsGridListener(collectionsGridListener);

        cardGalleryLayout = (CardGalleryLayout) findViewById(R.id.cards_layout);
        cardGalleryLayout.setCardItemListener(cardItemListener);
        cardGalleryLayout.setTouchListener(cardTouchListener);

        animatorCloseCollectionGridListener = new AnimatorListenerNineAdapter(collectionGalleryLayout) {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                collectionGalleryLayout.setVisibility(View.GONE);
                showTopBarCards();
            }
        };

        animatorCloseContentAddCollectionChangeListener = new AnimatorListenerNineAdapter(contentChangeItem) {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentChangeItem.setVisibility(View.GONE);
                showTopBarCollection();
            }
        };

        animatorOpenCloseCardLayoutListener = new AnimatorListenerNineAdapter(cardGalleryLayout);

        animatorOpenContentChangeListener = new AnimatorListenerNineAdapter(contentChangeItem) {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                contentChangeItem.setVisibility(View.VISIBLE);
            }
        };

        animatorCloseContentChangeListener = new AnimatorListenerNineAdapter(contentChangeItem) {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentChangeItem.setVisibility(View.GONE);
                showTopBarCards();
            }
        };

        // load() needs the card gallery's measured height to size the panel, and this callback
        // fires only after layout. The listener removes itself first so load() runs once. Before
        // JELLY_BEAN only the older removeGlobalOnLayoutListener name exists.
        cardGalleryLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    cardGalleryLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    cardGalleryLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                load();
            }
        });

        // From KitKat on, the margins are adjusted so content sits below the status bar and, when
        // it is translucent, above the navigation bar.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            adjustViewsSystemUIForKitKat();
        }

    }

    /**
     * Both filters deliver to the same broadcastReceiver, whose onReceive branches on the action
     * string, so a new action needs an entry here and a branch there. The first filter takes app,
     * theme and collection events plus three external badge-counter formats with no permission
     * check. The second filter takes the card-opening actions.
     */
    private void registerAllBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.change_background_animation");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.change_animation_cards");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.recommended_app_installed");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.app_installed");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.app_removed");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.reload_cards");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.reload_themes");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.create_collection_recommendation");
        intentFilter.addAction("com.fortysevendeg.ninecardslauncher.go_to_collection");
        intentFilter.addAction("org.adw.launcher.counter.SEND");
        intentFilter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
        intentFilter.addAction("com.sonyericsson.home.action.UPDATE_BADGE");
        registerReceiver(broadcastReceiver, intentFilter);
        // Cards open through these, so only senders holding the launcher's own signature
        // permission reach them.
        IntentFilter openFilter = new IntentFilter();
        openFilter.addAction("com.fortysevendeg.ninecardslauncher.OPEN_APP");
        openFilter.addAction("com.fortysevendeg.ninecardslauncher.OPEN_PHONE");
        openFilter.addAction("com.fortysevendeg.ninecardslauncher.OPEN_SMS");
        openFilter.addAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
        openFilter.addAction("com.fortysevendeg.ninecardslauncher.OPEN_EMAIL");
        // This registration passes OPEN_CARDS as the broadcast permission, so Android delivers
        // these actions only from senders that hold it.
        registerReceiver(broadcastReceiver, openFilter, Manifest.permission.OPEN_CARDS, null);
        ExtensionManager.getInstance(this).addOnChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The theme gallery counts only on RESULT_OK. Collection colors are reindexed before
        // reloadTheme, so the background loads with the reindexed colors.
        if (requestCode == REQUEST_CODE_THEMES && resultCode == Activity.RESULT_OK) {
            launcherManager.reindexColorsCollections();
            reloadTheme();
        } else if (requestCode == REQUEST_CODE_EDIT_THEME) {
            reloadTheme();
            if (data != null && data.getExtras() != null) {
                Bundle extras = data.getExtras();
                if (extras.containsKey("__key_save_theme__") &&
                        extras.getBoolean("__key_save_theme__")) {
                    saveThemeInServer();
                }
                if (extras.containsKey("__key_publish_theme__") &&
                        extras.getBoolean("__key_publish_theme__") &&
                        extras.containsKey("__key_author__") &&
                        extras.containsKey("__key_user_config_id__")) {
                    saveAndPublishThemeInServer(extras.getString("__key_user_config_id__"), extras.getString("__key_author__"));
                }
            }
        } else if (requestCode == REQUEST_CODE_NEW_SHORTCUT_ADDED && data != null && data.getExtras() != null) {
            createShortCutAndCloseChangeItemInCollection(data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
        // A background service may have rewritten the database while the launcher was away. The
        // reload runs only once the grid has views, meaning load() has already run. The && chain
        // reloads the current card page only when both reloads report true and the cards are
        // visible.
        if (nineCardPreferences.isDatabaseUpdatedFromService() && collectionGalleryLayout.hasViews()) {
            nineCardPreferences.setDatabaseUpdatedFromService(false);
            launcherManager.load();
            if (collectionGalleryLayout.reload() && cardGalleryLayout.reload() && cardGalleryLayout.getVisibility() == View.VISIBLE) {
                cardGalleryLayout.reloadPage(cardGalleryLayout.getCurrentPage());
            }
        }

        // Runs once billing is connected. An early adopter without pro, and separately a pro
        // candidate, each trigger a server checkpoint. If the saved response turns isPro true, a
        // popup of type 7 or 8 is shown. Both branches can fire in the same pass.
        billingManager.waitToConnect(new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
            @Override
            public void onCallback(Object extra) {
                if (!billingManager.isPro() &&
                        preloadManager.getUserConfigLocal() != null &&
                        preloadManager.getUserConfigLocal().getStatus() != null &&
                        preloadManager.getUserConfigLocal().getStatus().isEarlyAdopter()) {
                    persistenceNineCardService.checkpointProUpgrade(new UserAuthenticatedCallback<UserConfig>(NineCardsLauncherActivity.this) {
                        @Override
                        public void onResponse(Response<UserConfig> userConfigResponse) {
                            super.onResponse(userConfigResponse);
                            if (userConfigResponse.getStatusCode() == 200 && userConfigResponse.getResult() != null) {
                                preloadManager.saveUserConfigLocal(userConfigResponse.getResult());
                                if (billingManager.isPro()) {
                                    Intent intent = new Intent(NineCardsLauncherActivity.this, PopupActivity.class);
                                    intent.putExtra("__popup_type__", 7);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
                if (billingManager.isProCandidate()) {
                    persistenceNineCardService.checkpointProUpgrade(new UserAuthenticatedCallback<UserConfig>(NineCardsLauncherActivity.this) {
                        @Override
                        public void onResponse(Response<UserConfig> userConfigResponse) {
                            super.onResponse(userConfigResponse);
                            if (userConfigResponse.getStatusCode() == 200 && userConfigResponse.getResult() != null) {
                                preloadManager.saveUserConfigLocal(userConfigResponse.getResult());
                                if (billingManager.isPro()) {
                                    Intent intent = new Intent(NineCardsLauncherActivity.this, PopupActivity.class);
                                    intent.putExtra("__popup_type__", 8);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            }
        });

        versionManager.checkVersionTaskFromLauncher();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        ExtensionManager.getInstance(this).removeOnChangeListener(this);
    }

    /**
     * Acts only when one of the two galleries is visible. If the slide-up panel is open, it is
     * closed with the method that matches the visible gallery before the jump, so the panel is not
     * left over the cards.
     */
    private void jumpToCollectionOnResume(int collection) {
        if (collectionGalleryLayout.getVisibility() == View.VISIBLE || cardGalleryLayout.getVisibility() == View.VISIBLE) {
            if (contentChangeItem.getVisibility() == View.VISIBLE) {
                if (collectionGalleryLayout.getVisibility() == View.VISIBLE) {
                    closeAddCollection();
                } else {
                    closeChangeItemInCollection();
                }
            }
            jumpToCollection(collection);
        }
    }

    /**
     * Resets the grid to page 0, then reloads the animated background and the wallpaper from the
     * current theme. It is used after the theme activities return and on the reload_themes
     * broadcast.
     */
    private void reloadTheme() {
        Analytics.Themes.Events.Reload.track(analyticService);
        collectionGalleryLayout.jumpToPage(0);
        ThemeEntity themeEntity = launcherManager.getTheme();
        awesomeBackground.load(themeEntity, launcherManager.getCollections());
        awesomeBackground.setBase();
        wallpaper.setCurrentWallpaper(launcherManager.getTheme(), contextUtils);
    }

    /**
     * Refreshes the data if a service changed it, then picks the start screen. A start collection
     * of -1 means the collections grid; any other value opens that collection's cards. Either way
     * both galleries are loaded, the title, icon and background observers are attached, and the
     * panel height is sized from the measured card gallery.
     */
    private void load() {
        if (nineCardPreferences.isDatabaseUpdatedFromService()) {
            nineCardPreferences.setDatabaseUpdatedFromService(false);
            launcherManager.load();
        }
        List<Collection> collections = launcherManager.getCollections();
        int startCollection = -1;
        // FORCE_START_COLLECTION keeps -1. A forced index >= 0 wins. Otherwise the
        // "goToMomentCollection" preference (default true) picks the current moment. Example: with
        // 3 collections, a forced 4 fails the size check and falls back to -1, the grid.
        if (forceStartCollection != FORCE_START_COLLECTION) {
            if (forceStartCollection >= 0) {
                startCollection = forceStartCollection;
            } else if (sharedPreferences.getBoolean("goToMomentCollection", true)) {
                startCollection = launcherManager.getCurrentMoment();
            } else {
                startCollection = -1;
            }
            if (startCollection >= collections.size()) {
                startCollection = -1;
            }
        }
        awesomeBackground.load(launcherManager.getTheme(), collections);
        // Grid start: the cards stay INVISIBLE and the cards top bar GONE. startCollection becomes
        // 0, so the card gallery is loaded with the first collection behind the grid and the
        // title, icon and lines below are reset to collection 0.
        if (startCollection == -1) {
            cardGalleryLayout.setVisibility(View.INVISIBLE);
            collectionGalleryLayout.setVisibility(View.VISIBLE);
            showTopBarCollection();
            topBar.setVisibility(View.GONE);

            startCollection = 0;

            cardGalleryLayout.load(startCollection);
            collectionGalleryLayout.load();
            collectionGalleryLayout.animateIn();

            wallpaper.allImage();
            awesomeBackground.setBase();
        } else {
            // Cards start: the grid is loaded but stays INVISIBLE, the background is reset to the
            // collection, and setCurrentCollection syncs the lines and wallpaper after the gallery
            // is loaded.
            collectionGalleryLayout.setVisibility(View.INVISIBLE);
            cardGalleryLayout.setVisibility(View.VISIBLE);
            showTopBarCards();

            awesomeBackground.reset(startCollection);

            cardGalleryLayout.load(startCollection);
            collectionGalleryLayout.load();

            cardGalleryLayout.animateIn();
            setCurrentCollection(startCollection);
            // The last page index is pages minus one. Example: 2 pages gives page 1, the page
            // where the newly installed app's card was appended.
            if (newAppInstalledInStartCollection) {
                int p = cardGalleryLayout.getCurrentPages() - 1;
                cardGalleryLayout.reloadPage(p);
            }
        }

        titleAnimationView.setData(collections);
        titleAnimationView.reset(startCollection);

        iconCurrentCollection.setData(collections);
        iconCurrentCollection.reset(startCollection);

        // These views are registered as observers of the card gallery, which lets them follow its
        // scrolling between collections.
        cardGalleryLayout.addObserve(titleAnimationView);
        cardGalleryLayout.addObserve(iconCurrentCollection);
        cardGalleryLayout.addObserve(awesomeBackground);

        // Integer math on the measured height, then the top bar added. Example: height 1000 gives
        // 1000/3 = 333, times 2 is 666, plus a 56 px top bar is 722. With a translucent soft
        // navigation bar, its height is added on top.
        heightSimpleContent = (int) (cardGalleryLayout.getHeight() / 3 * 2 + getResources().getDimension(R.dimen.height_top_bar));

        if (AppUtils.hasSoftNavigationTranslucent(this)) {
            heightSimpleContent = heightSimpleContent + heightNavigationBar;
        }

        contentChangeItem.getLayoutParams().height = heightSimpleContent;

        reloadLines();

        lineCollectionView.setCurrentCollection(startCollection);
        // The collection page line counts pages of nine. Example: start collection 11 gives page
        // 11/9 = 1.
        linePageCollectionView.setCurrentCollection(startCollection / 9);

        // Starts the touch detector service if needed and schedules the periodic extension
        // refresh, both after the first screen is set up.
        TouchDetectorService.launchIfIsNecessary(this);

        PeriodicExtensionRefreshReceiver.updateExtensionsAndEnsurePeriodicRefresh(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart opens the "Main" analytics region and the Apptentive session; onStop closes the
        // Apptentive session.
        analyticService.onStartRegion("Main");
        Apptentive.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Apptentive.onStop(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Apptentive's "init" event is engaged each time the window gains focus, not only at the
        // first start.
        if (hasFocus) {
            Apptentive.engage(this, "init");
        }
    }

    /**
     * Arguments are page, column, row, in that order. The card's flat position is sent as an
     * analytics extra: page 1, row 2, column 0 gives 9 + 6 + 0 = 15, "Card:15". A null item or
     * null intent counts as an unexpected card, tracked and shown as an error toast.
     */
    public void clickItem(LauncherItem item, int page, int column, int row) {
        String pos = String.format("Card:%d", (page * 9) + (row * 3) + column);
        boolean intentError = false;
        if (item != null) {
            NineCardIntent intent = item.getIntent();
            if (intent != null) {
                intent.putExtra("card_position", pos);
                intent.execute(this);
            } else {
                intentError = true;
            }
        } else {
            intentError = true;
        }
        if (intentError) {
            Analytics.Cards.Events.Unexpected.track(analyticService);
            Toast.makeText(this, R.string.contactUsError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows an ad click URL invisibly. Every loaded resource is checked, and the first one on
     * the store host or with the store scheme cancels the 5000 ms fallback from loadAdUrl and
     * opens that URI in a viewer activity.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri != null && (GOOGLE_PLAY_HOST.equals(uri.getHost()) || GOOGLE_PLAY_SCHEME.equals(uri.getScheme()))) {
                handlerAdUrl.removeCallbacks(runnableAdUrl);
                runnableAdUrl = null;
                Analytics.Recommendations.Events.OpenAdUrlResolved.track(analyticService);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each redirect is loaded again in this same WebView, so onLoadResource sees every hop
            // of the chain.
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // On an SSL error the load is cancelled. The fallback runnable is still pending, so
            // the store page still opens after the timeout.
            handler.cancel();
        }
    };

    /**
     * Receives the card gallery's gestures. Vertical page scrolling drives the pagination line
     * and, when pulled down past the first page, turns into a progressive return to the
     * collections grid. Horizontal scrolling between collections drives the collection line and
     * wallpaper parallax.
     */
    private CardGalleryLayout.CardTouchListener cardTouchListener = new CardGalleryLayout.CardTouchListener() {
        @Override
        public void startCollectionsMenu(int collection) {
            showCollectionsMenu(collection);
        }

        @Override
        public void restartCollectionsMenu() {
            collectionGalleryLayout.setVisibility(View.GONE);
            showTopBarCards();
        }

        @Override
        public void startPageScrolling(int pagesCount, int page, boolean fromTop, boolean hasTop) {
            // Pulling down from page 0 disables and hides the pagination line, because that
            // gesture opens the grid instead of changing page.
            if (page == 0 && fromTop) {
                linePaginationView.setEnabled(false);
                linePaginationView.hide();
            } else {
                linePaginationView.setEnabled(true);
                linePaginationView.show();
            }
        }

        @Override
        public void movePageScrolling(float percent, boolean fromTop, boolean hasTop) {
            linePaginationView.move(percent, fromTop);
            // When there is no page above and the user pulls from the top, the first movement
            // makes the grid visible and hides the cards bar. Each later percent scales the grid
            // in around the current collection and blends the background and wallpaper toward the
            // grid state.
            if (!hasTop && fromTop) {
                int position = cardGalleryLayout.getCurrentCollection();
                if (collectionGalleryLayout.getVisibility() == View.GONE || collectionGalleryLayout.getVisibility() == View.INVISIBLE) {
                    collectionGalleryLayout.startGoToCollection(position);
                    hideTopBarCards();
                }
                collectionGalleryLayout.transformIn(percent, position);
                awesomeBackground.moveToBaseColor(percent);
                wallpaper.transform(percent);
            }
            // Scrolling back down while the grid is visible ends that transition: the grid settles
            // on the current collection, goes GONE, and the cards bar returns.
            if (!hasTop && !fromTop && collectionGalleryLayout.getVisibility() == View.VISIBLE) {
                int position = cardGalleryLayout.getCurrentCollection();
                collectionGalleryLayout.endGoToCollection(position);
                collectionGalleryLayout.setVisibility(View.GONE);
                showTopBarCards();

            }
        }

        @Override
        public void endPageScrolling(int page) {
            linePaginationView.endMovement(page);
        }

        @Override
        public void startCollectionScrolling(int collection, boolean fromLeft) {
            linePaginationView.hide();
        }

        @Override
        public void moveCollectionScrolling(float percent, boolean fromLeft) {
            lineCollectionView.move(percent, fromLeft);
            wallpaper.move(percent, fromLeft, launcherManager.getCollectionsCount());
        }

        @Override
        public void endCollectionScrolling(int collection) {
            // A collection index is applied only if it lies within the gallery's size; anything
            // else leaves the indicators unchanged.
            if (collection >= 0 && collection < cardGalleryLayout.getSize()) {
                setCurrentCollection(collection);
            }
        }
    };

    /**
     * Shifts views below the status bar, and the galleries and pagination line below the top bar
     * too. Example: a 25 px status bar and a 56 px top bar give top margins of 25 and 81. Layout
     * params are mutated in place before the first layout pass.
     */
    private void adjustViewsSystemUIForKitKat() {
        ((FrameLayout.LayoutParams) closeIndicatorView.getLayoutParams()).topMargin = heightStatusBar;

        ((FrameLayout.LayoutParams) topBar.getLayoutParams()).topMargin = heightStatusBar;

        ((FrameLayout.LayoutParams) cardGalleryLayout.getLayoutParams()).topMargin = heightTopBar + heightStatusBar;

        ((FrameLayout.LayoutParams) collectionGalleryLayout.getLayoutParams()).topMargin = heightTopBar + heightStatusBar;

        ((FrameLayout.LayoutParams) topBarActions.getLayoutParams()).topMargin = heightStatusBar;

        ((FrameLayout.LayoutParams) topBarCollections.getLayoutParams()).topMargin = heightStatusBar;

        ((FrameLayout.LayoutParams) linePaginationView.getLayoutParams()).topMargin = heightTopBar + heightStatusBar;
        // With a translucent soft navigation bar, the galleries and pagination line also get a
        // bottom margin of its height so content is not drawn under it.
        if (AppUtils.hasSoftNavigationTranslucent(this)) {
            ((FrameLayout.LayoutParams) linePaginationView.getLayoutParams()).bottomMargin = heightNavigationBar;
            ((FrameLayout.LayoutParams) cardGalleryLayout.getLayoutParams()).bottomMargin = heightNavigationBar;
            ((FrameLayout.LayoutParams) collectionGalleryLayout.getLayoutParams()).bottomMargin = heightNavigationBar;
        }
    }

    /**
     * Fades the cards top bar out and marks it GONE only at the end, so it stays visible during
     * the fade. The listener is replaced on every call.
     */
    private void hideTopBarCards() {
        topBar.animate()
                .setListener(new AnimatorListenerNineAdapter(topBar) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        topBar.setVisibility(View.GONE);
                    }
                })
                .alpha(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Makes the cards top bar VISIBLE at the start of its fade-in so the alpha change can be seen.
     * Each call also requests the cards tutorial, which runs only while at least one collection
     * exists.
     */
    private void showTopBarCards() {
        topBar.animate()
                .setListener(new AnimatorListenerNineAdapter(topBar) {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        topBar.setVisibility(View.VISIBLE);
                        showCaseCards();
                    }
                })
                .alpha(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Fades out the reorder action bar and sets it GONE once hidden; end*Sort calls this.
     */
    private void hideTopBarActions() {
        topBarActions.animate()
                .setListener(new AnimatorListenerNineAdapter(topBarActions) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        topBarActions.setVisibility(View.GONE);
                    }
                })
                .alpha(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Shows the reorder action bar at animation start; start*Sort calls this before the overlay
     * zooms in.
     */
    private void showTopBarActions() {
        topBarActions.animate()
                .setListener(new AnimatorListenerNineAdapter(topBarActions) {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        topBarActions.setVisibility(View.VISIBLE);
                    }
                })
                .alpha(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Fades out the collections top bar and sets it GONE at the end.
     */
    private void hideTopBarCollection() {
        topBarCollections.animate()
                .setListener(new AnimatorListenerNineAdapter(topBarCollections) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        topBarCollections.setVisibility(View.GONE);
                    }
                })
                .alpha(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Fades in the collections top bar and requests the collection tutorial chain each time it
     * starts.
     */
    private void showTopBarCollection() {
        topBarCollections.animate()
                .setListener(new AnimatorListenerNineAdapter(topBarCollections) {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        topBarCollections.setVisibility(View.VISIBLE);
                        showCaseCollection();
                    }
                })
                .alpha(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Syncs every collection indicator after the card gallery has moved: page count and current
     * page for the pagination line, then the collection line, background and wallpaper position.
     */
    private void setCurrentCollection(int collection) {
        linePaginationView.resetPages(cardGalleryLayout.getCurrentPages(), cardGalleryLayout.getCurrentPage());
        lineCollectionView.setCurrentCollection(collection);
        awesomeBackground.setPage(collection);
        wallpaper.setPosition(collection);
    }

    /**
     * The collection line gets the collection count, while the page line gets the grid's page
     * count. The background reload picks up added or removed collections.
     */
    private void reloadLines() {
        int count = launcherManager.getCollectionsCount();
        lineCollectionView.setCollections(count);

        int pages = collectionGalleryLayout.getSize();
        linePageCollectionView.setCollections(pages);

        awesomeBackground.load(launcherManager.getTheme(), launcherManager.getCollections());
    }

    /**
     * Switches from cards to the grid on the page that contains the collection. Both branches
     * equal collection/9: 4 gives page 0 and 13 gives page 1. The wallpaper scales back to 1 for
     * the grid.
     */
    private void showCollectionsMenu(int collection) {
        collectionBeforeGridCollection = collection;
        cardGalleryLayout.setVisibility(View.GONE);
        if (collection < 9) {
            collectionGalleryLayout.jumpToPage(0);
        } else {
            collectionGalleryLayout.jumpToPage(collection / 9);
        }
        collectionGalleryLayout.endGoToCollection(collection);

        wallpaper.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(durationDefault)
                .setListener(new AnimatorListenerNineAdapter(wallpaper))
                .start();

        showTopBarCollection();
    }

    private void jumpToCollection(int collection) {
        jumpToCollection(collection, animatorCloseCollectionGridListener);
    }

    /**
     * Ignores indexes at or past the collection count. The cell on its page is collection % 9,
     * giving row and column. Example: 13 gives 4, which is row 1, column 1. The pivot places the
     * grid's fade around that cell: column 1 with 200 px cards gives 200 + 100 = 300. The cards
     * become visible and jump at once while the grid fades with the given listener.
     */
    private void jumpToCollection(int collection, AnimatorListenerNineAdapter animator) {
        if (collection < launcherManager.getCollectionsCount()) {
            int position = collection;
            if (position >= 9) {
                position = collection % 9;
            }
            int goToRow = position / 3;
            int goToColumn = position % 3;

            int widthCards = collectionGalleryLayout.getWidthCards();
            int heightCards = collectionGalleryLayout.getHeightCards();

            collectionGalleryLayout.setPivotX((float) (goToColumn * widthCards) + ((widthCards / 2) * goToColumn));
            collectionGalleryLayout.setPivotY((float) (goToRow * heightCards) + ((heightCards / 2) * goToRow));

            wallpaper.reset(collection);

            awesomeBackground.goToCollection(collection);

            collectionGalleryLayout.animate()
                    .alpha(0f)
                    .setListener(animator)
                    .setDuration(durationDefault)
                    .start();

            hideTopBarCollection();
            cardGalleryLayout.setVisibility(View.VISIBLE);
            cardGalleryLayout.jumpToCollection(collection);

            lineCollectionView.setCurrentCollection(collection);
        }
    }

    private void shareScreenshot() {
        Analytics.Miscellaneous.Events.ShareScreenshot.track(analyticService);
        collectionGalleryLayout.jumpToPage(0);
        Analytics.Themes.Events.Synced.track(analyticService);
        String path = AppUtils.saveScreenshotForShareToFile(this, rootView);
        if (!TextUtils.isEmpty(path)) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/jpeg");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareScreenshot)));
        } else {
            Toast.makeText(this, R.string.contactUsError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the grid to its first page before opening the billing screen.
     */
    private void goPro() {
        Analytics.Miscellaneous.Events.GoProClicked.track(analyticService);
        collectionGalleryLayout.jumpToPage(0);
        Intent intent = new Intent(this, BillingActivity.class);
        startActivity(intent);
    }

    /**
     * Two-shot capture for saving a theme. Shot 0 is taken on grid page 0. Then the launcher jumps
     * into collection 0 and, 600 ms after the grid fade ends, shot 1 is taken of the cards. Only
     * then does it return to the top and ask for title and description. A failed shot stops the
     * flow with an error toast.
     */
    private void saveThemeInServer() {
        collectionGalleryLayout.jumpToPage(0);
        Analytics.Themes.Events.Synced.track(analyticService);
        if (AppUtils.saveViewToFile(this, rootView, 0)) {
            jumpToCollection(0, new AnimatorListenerNineAdapter(collectionGalleryLayout) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.saveViewToFile(NineCardsLauncherActivity.this, rootView, 1)) {
                                cardGalleryLayout.goToTop();
                                saveThemeDialog();
                            } else {
                                Toast.makeText(NineCardsLauncherActivity.this, R.string.saveThemeErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 600);
                }
            });
        } else {
            Toast.makeText(this, R.string.saveThemeErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty title shows a toast and opens the dialog again until one is given. Only the title
     * and description go to SaveThemeService; the other callback values are not sent.
     */
    private void saveThemeDialog() {
        SaveThemeDialogFragment dialog = new SaveThemeDialogFragment(new SaveThemeDialogFragment.OnSaveTheme() {
            @Override
            public void onSaveTheme(String title, String description, boolean publish, String userConfigId, String authorName) {
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(NineCardsLauncherActivity.this, R.string.titleRequired, Toast.LENGTH_SHORT).show();
                    saveThemeDialog();
                } else {
                    Intent intent = new Intent(NineCardsLauncherActivity.this, SaveThemeService.class);
                    intent.putExtra("__key_title__", title);
                    intent.putExtra("__key_description__", description);
                    startService(intent);
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Same two-shot capture as saveThemeInServer, with a 200 ms settle delay. The author and user
     * config id from the theme editor are carried through to the publish dialog.
     */
    private void saveAndPublishThemeInServer(final String userConfigId, final String authorName) {
        collectionGalleryLayout.jumpToPage(0);
        Analytics.Themes.Events.Synced.track(analyticService);
        if (AppUtils.saveViewToFile(this, rootView, 0)) {
            jumpToCollection(0, new AnimatorListenerNineAdapter(collectionGalleryLayout) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.saveViewToFile(NineCardsLauncherActivity.this, rootView, 1)) {
                                cardGalleryLayout.goToTop();
                                saveAndPublishThemeDialog(userConfigId, authorName);
                            } else {
                                Toast.makeText(NineCardsLauncherActivity.this, R.string.saveThemeErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 200);
                }
            });
        } else {
            Toast.makeText(this, R.string.saveThemeErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Publishing requires both an author name and a title; otherwise the dialog reopens with the
     * values the callback received. The service intent adds the publish flag, author and config id
     * to the title and description.
     */
    private void saveAndPublishThemeDialog(String userConfigId, String authorName) {
        SaveThemeDialogFragment dialog = new SaveThemeDialogFragment(new SaveThemeDialogFragment.OnSaveTheme() {
            @Override
            public void onSaveTheme(String title, String description, boolean publish, String userConfigId, String authorName) {
                if (TextUtils.isEmpty(authorName) || TextUtils.isEmpty(title)) {
                    Toast.makeText(NineCardsLauncherActivity.this, R.string.fieldsRequiredForPublishTheme, Toast.LENGTH_SHORT).show();
                    saveAndPublishThemeDialog(userConfigId, authorName);
                } else {
                    Intent intent = new Intent(NineCardsLauncherActivity.this, SaveThemeService.class);
                    intent.putExtra("__key_title__", title);
                    intent.putExtra("__key_description__", description);
                    intent.putExtra("__key_publish__", true);
                    intent.putExtra("__key_author_name__", authorName);
                    intent.putExtra("__key_user_config_id__", userConfigId);
                    startService(intent);
                }
            }
        }, userConfigId, authorName);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Card gallery item callbacks. Grid coordinates arrive as screen, row, column, and the helpers
     * are called with their own argument orders.
     */
    private CardItemListener cardItemListener = new CardItemListener() {
        @Override
        public void onSortItem(View view, LauncherItem item, int screen, int row, int column) {
            // The sort item may be null, so analytics gets an empty package name instead. Sorting
            // starts from the current collection.
            Analytics.Cards.Events.Reorder.track(analyticService, item != null ? item.getPackageName() : "");
            startCardsSort(view, row, column, cardGalleryLayout.getCurrentCollection());
        }

        @Override
        public void onClickItem(LauncherItem item, int screen, int row, int column) {
            Analytics.Cards.Events.OpenCard.track(analyticService, item.getPackageName());
            clickItem(item, screen, column, row);
        }

        @Override
        public void onChangeItem(LauncherItem item, int screen, int row, int column) {
            // A promoted app card is swapped for another promoted app in place, after closing any
            // options overlay, instead of opening the change panel.
            if (CardType.PROMOTED_APP.equals(item.getType())) {
                if (cardGalleryLayout.isShowingOptions()) {
                    cardGalleryLayout.hideOptions();
                }
                changePromotedAppInCollection(item, screen, row, column);
            } else {
                Analytics.Cards.Events.ChangeItem.track(analyticService, item.getPackageName());
                openChangeItemInCollection(item, screen, row, column);
            }
        }

        @Override
        public void onEditItem(LauncherItem item, int screen, int row, int column) {
            editCard(item, row, column);
        }

        @Override
        public void onConfigureItem(LauncherItem item, int screen, int row, int column) {
            Analytics.Cards.Events.Configure.track(analyticService, item.getPackageName());
            configureItem(item, screen, column, row);
        }

        @Override
        public void onRemoveItem(LauncherItem item, int screen, int row, int column) {
            if (CardType.PROMOTED_APP.equals(item.getType())) {
                // Removing a promoted app card needs pro. Non-pro users get the options closed and
                // the billing screen with billing type 1; other card types are removed directly.
                if (billingManager.isPro()) {
                    Analytics.Cards.Events.Remove.track(analyticService, item.getPackageName());
                    removeItemInCollection(item, screen, column, row);
                } else {
                    cardGalleryLayout.hideOptions();
                    Intent intent = new Intent(NineCardsLauncherActivity.this, BillingActivity.class);
                    intent.putExtra("__billing_type__", 1);
                    startActivity(intent);
                }
            } else {
                Analytics.Cards.Events.Remove.track(analyticService, item.getPackageName());
                removeItemInCollection(item, screen, column, row);
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Badge format with a show flag. The count string is set only when show is true and
            // count > 0: show true, count 3 gives "3"; show false or count 0 gives "". The data
            // always updates, but the front cards redraw only while resumed with the cards
            // visible.
            if (action.equals("com.sonyericsson.home.action.UPDATE_BADGE")) {
                if (intent.hasExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME")) {
                    String packageName = intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
                    boolean show = intent.getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
                    int count = intent.getIntExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", 0);
                    if (!TextUtils.isEmpty(packageName)) {
                        launcherManager.updateNotification(packageName, show ? (count > 0) ? String.valueOf(count) : "" : "");
                        if (!activityPaused && cardGalleryLayout.getVisibility() == View.VISIBLE) {
                            cardGalleryLayout.reloadFront();
                        }
                    }
                }
            } else if (action.equals("android.intent.action.BADGE_COUNT_UPDATE")) {
                // Badge format with a package name and count. A count of 0 or less clears the
                // badge text.
                if (intent.hasExtra("badge_count_package_name")) {
                    String packageName = intent.getStringExtra("badge_count_package_name");
                    int count = intent.getIntExtra("badge_count", 0);
                    if (!TextUtils.isEmpty(packageName)) {
                        launcherManager.updateNotification(packageName, count > 0 ? String.valueOf(count) : "");
                        if (!activityPaused && cardGalleryLayout.getVisibility() == View.VISIBLE) {
                            cardGalleryLayout.reloadFront();
                        }
                    }
                }
            } else if (action.equals("org.adw.launcher.counter.SEND")) {
                // Badge format with package and count extras, using the same clearing rule and the
                // same redraw condition.
                if (intent.hasExtra("PNAME")) {
                    String packageName = intent.getStringExtra("PNAME");
                    int count = intent.getIntExtra("COUNT", 0);
                    if (!TextUtils.isEmpty(packageName)) {
                        launcherManager.updateNotification(packageName, count > 0 ? String.valueOf(count) : "");
                        if (!activityPaused && cardGalleryLayout.getVisibility() == View.VISIBLE) {
                            cardGalleryLayout.reloadFront();
                        }
                    }
                }
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.change_background_animation")) {
                wallpaper.setMoveBackground(NineCardsLauncherActivity.this);
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.change_animation_cards")) {
                // Both galleries take the same animation type from preferences, so they stay
                // consistent.
                cardGalleryLayout.setTypeAnimation(nineCardPreferences.getAnimationType());
                collectionGalleryLayout.setTypeAnimation(nineCardPreferences.getAnimationType());
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.recommended_app_installed")) {
                // An installed recommended app is dropped from the recommendation cards. The
                // current page reloads only when the cards are visible and their reload reports
                // true.
                String packageName = null;
                if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("__package_name__")) {
                    packageName = intent.getStringExtra("__package_name__");
                }
                if (!TextUtils.isEmpty(packageName)) {
                    launcherManager.removeRecommendedPackage(packageName);
                    if (cardGalleryLayout.getVisibility() == View.VISIBLE && cardGalleryLayout.reload()) {
                        cardGalleryLayout.reloadPage(cardGalleryLayout.getCurrentPage());
                    }
                }
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.app_installed")) {
                // The collection that received the new app comes in the START_COLLECTION extra,
                // and a missing or negative value is ignored. After reloading that collection, the
                // launcher jumps to it and reloads its last card page, where the card was
                // appended.
                int intExtra = -1;
                if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(START_COLLECTION)) {
                    intExtra = intent.getIntExtra(START_COLLECTION, -1);
                }
                if (intExtra >= 0) {
                    launcherManager.reloadCollection(intExtra);
                    if (cardGalleryLayout.getVisibility() == View.VISIBLE && cardGalleryLayout.reload()) {
                        jumpToCollectionOnResume(intExtra);
                        int p = cardGalleryLayout.getCurrentPages() - 1;
                        cardGalleryLayout.reloadPage(p);
                    }
                }
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.app_removed")) {
                String packageName = null;
                if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("__package_name__")) {
                    packageName = intent.getStringExtra("__package_name__");
                }
                if (!TextUtils.isEmpty(packageName)) {
                    launcherManager.removePackage(packageName);
                    if (cardGalleryLayout.getVisibility() == View.VISIBLE && cardGalleryLayout.reload()) {
                        cardGalleryLayout.reloadPage(cardGalleryLayout.getCurrentPage());
                    }
                }

            } else if (action.equals("com.fortysevendeg.ninecardslauncher.reload_cards")) {
                launcherManager.load();
                // The flag is cleared after the reload so onResume does not reload the same data
                // again.
                nineCardPreferences.setDatabaseUpdatedFromService(false);
                if (cardGalleryLayout.reload() && cardGalleryLayout.getVisibility() == View.VISIBLE) {
                    cardGalleryLayout.reloadPage(cardGalleryLayout.getCurrentPage());
                }
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.reload_themes")) {
                reloadTheme();
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.create_collection_recommendation")) {
                Analytics.Collections.Events.CreateRecommendationBroadcast.track(analyticService);
                // A collection created from a recommendation changes counts, so both galleries and
                // both indicator lines are refreshed.
                cardGalleryLayout.reload();
                collectionGalleryLayout.reload();
                reloadLines();
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.go_to_collection")) {
                Analytics.Collections.Events.GoToCollectionBroadcast.track(analyticService);
                // Jumps only when the extra is present; jumpToCollectionOnResume then checks
                // visibility and closes any open panel.
                if (intent.hasExtra(START_COLLECTION)) {
                    jumpToCollectionOnResume(intent.getIntExtra(START_COLLECTION, 0));
                }
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.OPEN_APP")) {
                String packageName = intent.getStringExtra("package_name");
                // A card pointing at this launcher's own package only shows a toast instead of
                // starting itself.
                if (packageName.equals(getPackageName())) {
                    Toast.makeText(NineCardsLauncherActivity.this, R.string.nineCardsInception, Toast.LENGTH_LONG).show();
                } else {
                    String pos = null;
                    if (intent.hasExtra("card_position")) {
                        pos = intent.getStringExtra("card_position");
                    }
                    Analytics.Cards.Events.OpenAppCardInPosition.track(analyticService, pos);
                    Analytics.Cards.Events.OpenApp.track(analyticService, packageName);
                    // When no launch intent can be built for the package, its store page opens
                    // instead. If the "close9CardsWhenOpenApp" preference (default false) is set,
                    // the launcher finishes after a successful start.
                    Intent intentOpenApp = NineCardIntent.getAppIntent(context, intent);
                    try {
                        if (intentOpenApp != null) {
                            context.startActivity(intentOpenApp);
                            if (sharedPreferences.getBoolean("close9CardsWhenOpenApp", false)) {
                                finish();
                            }
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_url, packageName))));
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(NineCardsLauncherActivity.this, R.string.contactUsError, Toast.LENGTH_LONG).show();
                        Crashlytics.setString("packageName", packageName);
                        Crashlytics.logException(e);
                    } catch (SecurityException e) {
                        Toast.makeText(NineCardsLauncherActivity.this, R.string.contactUsError, Toast.LENGTH_LONG).show();
                        Crashlytics.setString("packageName", packageName);
                        Crashlytics.logException(e);
                    }
                }
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.OPEN_SMS")) {
                String pos = null;
                if (intent.hasExtra("card_position")) {
                    pos = intent.getStringExtra("card_position");
                }
                Analytics.Cards.Events.OpenSMS.track(analyticService, pos);
                // The number from the "tel" extra becomes an sms: URI opened with ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", intent.getStringExtra("tel"), null)));
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.OPEN_PHONE")) {
                String pos = null;
                if (intent.hasExtra("card_position")) {
                    pos = intent.getStringExtra("card_position");
                }
                Analytics.Cards.Events.OpenPhone.track(analyticService, pos);
                String uri = "tel:" + intent.getStringExtra("tel");
                Intent intentOpenPhone;
                // With the "directCalls" preference (default true), ACTION_CALL places the call at
                // once; otherwise ACTION_DIAL only fills in the dialer.
                if (sharedPreferences.getBoolean("directCalls", true)) {
                    intentOpenPhone = new Intent(Intent.ACTION_CALL);
                } else {
                    intentOpenPhone = new Intent(Intent.ACTION_DIAL);
                }
                intentOpenPhone.setData(Uri.parse(uri));
                startActivity(intentOpenPhone);
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.OPEN_EMAIL")) {
                String pos = null;
                if (intent.hasExtra("card_position")) {
                    pos = intent.getStringExtra("card_position");
                }
                Analytics.Cards.Events.OpenEmail.track(analyticService, pos);
                String email = intent.getStringExtra("email");
                // The address goes into EXTRA_EMAIL as a one-element array, and a chooser lets the
                // user pick the mail app.
                Intent intentOpenEmail = new Intent(Intent.ACTION_SEND);
                intentOpenEmail.setType("message/rfc822");
                intentOpenEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                startActivity(Intent.createChooser(intentOpenEmail, "Send Email"));
            } else if (action.equals("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP")) {
                // An empty or missing ad URL opens the store page directly. Otherwise the ad URL
                // is resolved in the hidden WebView first, tracked as an ad open.
                String urlAd = "";
                if (intent.hasExtra("url_ad")) {
                    urlAd = intent.getStringExtra("url_ad");
                }
                String packageName = intent.getStringExtra("package_name");
                String pos = null;
                if (intent.hasExtra("card_position")) {
                    pos = intent.getStringExtra("card_position");
                }
                Analytics.Cards.Events.OpenAppCardInPosition.track(analyticService, pos);
                if (!TextUtils.isEmpty(urlAd)) {
                    Analytics.Recommendations.Events.OpenAd.track(analyticService, packageName);
                    loadAdUrl(urlAd, packageName);
                } else {
                    Analytics.Recommendations.Events.OpenNonAd.track(analyticService, packageName);
                    String url = getString(R.string.google_play_url, packageName);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }
    };

    /**
     * Replaces any pending fallback, then schedules a new one before loading the ad URL. If
     * webViewClient sees no store link within 5000 ms, the fallback logs the failure and opens the
     * package's store page anyway.
     */
    private void loadAdUrl(String adUrl, final String packageName) {
        if (runnableAdUrl != null) {
            handlerAdUrl.removeCallbacks(runnableAdUrl);
        }
        runnableAdUrl = new Runnable() {
            @Override
            public void run() {
                String url = getString(R.string.google_play_url, packageName);
                Analytics.Recommendations.Events.OpenAdUrlFailed.track(analyticService, packageName);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        };
        handlerAdUrl.postDelayed(runnableAdUrl, 5000);
        webView.loadUrl(adUrl);
    }

    /**
     * Enters collection drag-sort. The pressed cell becomes a flat position from the current page,
     * row and column. The grid shrinks to 0.6 and fades out around its centre while the reorder
     * overlay zooms in from 1.4. The drag starts as the overlay's animation starts, with the
     * pressed view as the shadow.
     */
    private void startCollectionSort(final View view, int row, int column) {
        int startPage = collectionGalleryLayout.getCurrentPage();
        final int position = GridUtils.getPosition(startPage, row, column);
        reorderPaginationTop.setVisibility(View.INVISIBLE);
        reorderPaginationBottom.setVisibility(View.INVISIBLE);
        reorderGridCardLayout.setViewPages(reorderPaginationLeft, reorderPaginationRight);

        reorderGridCardLayout.generateCollectionLayout(startPage, position);
        showTopBarActions();
        hideTopBarCollection();

        collectionGalleryLayout.setPivotX(collectionGalleryLayout.getWidth() / 2);
        collectionGalleryLayout.setPivotY(collectionGalleryLayout.getHeight() / 2);

        collectionGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(collectionGalleryLayout) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        collectionGalleryLayout.setVisibility(View.GONE);
                    }
                })
                .alpha(0f)
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        reorderContent.setVisibility(View.VISIBLE);

        reorderGridCardLayout.load(startPage, position);
        reorderGridCardLayout.setActions(topBarAction1, topBarAction2);
        reorderContent.setAlpha(0);
        reorderContent.setScaleX(1.4f);
        reorderContent.setScaleY(1.4f);
        reorderContent.animate()
                .setListener(
                        new AnimatorListenerNineAdapter(reorderContent) {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // The ClipData is empty text because the reorder layout reacts to
                                // the drag events, not to dropped data.
                                ClipData data = ClipData.newPlainText("", "");
                                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                                view.startDrag(data, shadowBuilder, null, 0);
                            }
                        })
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Leaves collection sorting. Equal positions mean nothing moved, which is how back and the
     * action handlers leave without a change. Otherwise the order is saved, both galleries reload,
     * and the grid jumps to the page of endPosition. The callback gets startPosition only after
     * the overlay has zoomed out and gone GONE, while the grid zooms back in from 0.6.
     */
    private void endCollectionSort(final int startPosition, final int endPosition, final com.fortysevendeg.ninecardslauncher.interfaces.Callback callback) {
        if (startPosition != endPosition) {
            launcherManager.reorderCollections(startPosition, endPosition);
            int page = GridUtils.getPage(endPosition);
            collectionGalleryLayout.reload();
            cardGalleryLayout.reload();
            collectionGalleryLayout.jumpToPage(page);
        }

        hideTopBarActions();
        showTopBarCollection();

        reorderContent.animate()
                .setListener(new AnimatorListenerNineAdapter(reorderContent) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        reorderContent.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onCallback(startPosition);
                        }
                    }
                })
                .alpha(0)
                .scaleX(1.4f)
                .scaleY(1.4f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        collectionGalleryLayout.setVisibility(View.VISIBLE);
        collectionGalleryLayout.setAlpha(0);
        collectionGalleryLayout.setScaleX(0.6f);
        collectionGalleryLayout.setScaleY(0.6f);
        collectionGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(collectionGalleryLayout))
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Card version of startCollectionSort. It uses the top and bottom arrows, hides the cards bar,
     * and the sort grid is generated for the given collection.
     */
    private void startCardsSort(final View view, int row, int column, int collection) {
        int startPage = cardGalleryLayout.getCurrentPage();
        final int position = GridUtils.getPosition(startPage, row, column);
        reorderPaginationLeft.setVisibility(View.INVISIBLE);
        reorderPaginationRight.setVisibility(View.INVISIBLE);
        reorderGridCardLayout.setViewPages(reorderPaginationTop, reorderPaginationBottom);

        reorderGridCardLayout.generateCardsLayout(startPage, position, collection);
        showTopBarActions();
        hideTopBarCards();

        cardGalleryLayout.setPivotX(collectionGalleryLayout.getWidth() / 2);
        cardGalleryLayout.setPivotY(collectionGalleryLayout.getHeight() / 2);

        cardGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(cardGalleryLayout) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        cardGalleryLayout.setVisibility(View.GONE);
                    }
                })
                .alpha(0f)
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        reorderContent.setVisibility(View.VISIBLE);

        reorderGridCardLayout.load(startPage, position);
        reorderGridCardLayout.setActions(topBarAction1, topBarAction2);
        reorderContent.setAlpha(0);
        reorderContent.setScaleX(1.4f);
        reorderContent.setScaleY(1.4f);
        reorderContent.animate()
                .setListener(
                        new AnimatorListenerNineAdapter(reorderContent) {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                ClipData data = ClipData.newPlainText("", "");
                                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                                view.startDrag(data, shadowBuilder, null, 0);
                            }
                        })
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Card version of endCollectionSort. A real move is saved for the current collection and the
     * page containing endPosition is reloaded before the overlay zooms out.
     */
    private void endCardsSort(final int startPosition, final int endPosition, final com.fortysevendeg.ninecardslauncher.interfaces.Callback callback) {
        if (startPosition != endPosition) {
            launcherManager.reorderCards(cardGalleryLayout.getCurrentCollection(), startPosition, endPosition);
            int page = GridUtils.getPage(endPosition);
            cardGalleryLayout.reload();
            cardGalleryLayout.reloadPage(page);
        }

        hideTopBarActions();
        showTopBarCards();

        reorderContent.animate()
                .setListener(new AnimatorListenerNineAdapter(reorderContent) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        reorderContent.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onCallback(startPosition);
                        }
                    }
                })
                .alpha(0)
                .scaleX(1.4f)
                .scaleY(1.4f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        cardGalleryLayout.setVisibility(View.VISIBLE);
        cardGalleryLayout.setAlpha(0);
        cardGalleryLayout.setScaleX(0.6f);
        cardGalleryLayout.setScaleY(0.6f);
        cardGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(cardGalleryLayout))
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Opens the share panel for a collection cell. The grid is locked in simple-content mode, and
     * when the layout releases that lock the panel is closed. The flat position is page*9 + row*3
     * + column: page 2, row 1, column 2 gives 23.
     */
    private void shareCollection(final int collection, final int row, final int column) {
        collectionGalleryLayout.setTypeLock(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT, new AbstractCardGridLayout.CardUnlockListener() {
            @Override
            public void unlock(AbstractCardGridLayout.TypeLock typeLock) {
                if (typeLock.equals(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT)) {
                    closeAddCollection();
                }
            }
        });

        clearFragmentPopStack();

        Bundle bundle = new Bundle();
        bundle.putInt("__position_share_collection__", collectionGalleryLayout.getCurrentPage() * 9 + row * 3 + column);
        new LoadFragmentManager(NineCardsLauncherActivity.this, R.id.fragment_content).loadFragment(ShareCollectionFragment.class, bundle, false);

        // The panel starts a full panel height below and slides to 0.
        contentChangeItem.setTranslationY(heightSimpleContent);
        contentChangeItem.animate()
                .setListener(animatorOpenContentChangeListener)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        hideTopBarCollection();

        // The grid shifts up by the row's share of its height plus the top bar and padding.
        // Example: row 2 of a 900 px grid moves by -600 - top bar - padding, bringing that row to
        // the top above the panel. The share tutorial appears when this shift ends.
        collectionGalleryLayout.highlight(row, column);
        collectionGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(collectionGalleryLayout) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showCaseShareCollections();
                    }
                })
                .translationY(-row * (collectionGalleryLayout.getHeight() / 3) - heightTopBar - paddingDefault)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Same panel sequence as shareCollection, but it hosts the collection editor for the cell and
     * shows no tutorial.
     */
    private void editCollection(final int row, final int column) {
        collectionGalleryLayout.setTypeLock(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT, new AbstractCardGridLayout.CardUnlockListener() {
            @Override
            public void unlock(AbstractCardGridLayout.TypeLock typeLock) {
                if (typeLock.equals(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT)) {
                    closeAddCollection();
                }
            }
        });

        clearFragmentPopStack();

        Bundle bundle = new Bundle();
        bundle.putInt("__position_edit_collection__", collectionGalleryLayout.getCurrentPage() * 9 + row * 3 + column);
        new LoadFragmentManager(NineCardsLauncherActivity.this, R.id.fragment_content).loadFragment(FreeCollectionWizardFragment.class, bundle, false);

        contentChangeItem.setTranslationY(heightSimpleContent);
        contentChangeItem.animate()
                .setListener(animatorOpenContentChangeListener)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        hideTopBarCollection();

        collectionGalleryLayout.highlight(row, column);
        collectionGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(collectionGalleryLayout))
                .translationY(-row * (collectionGalleryLayout.getHeight() / 3) - heightTopBar - paddingDefault)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Opens the card editor in the panel. The row and column are stored because closeAndUpdateCard
     * later writes the edited item back to that cell. The card grid shifts up by row thirds of its
     * height, like the collection flows.
     */
    private void editCard(LauncherItem item, final int row, final int column) {
        cardGalleryLayout.setTypeLock(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT, new AbstractCardGridLayout.CardUnlockListener() {
            @Override
            public void unlock(AbstractCardGridLayout.TypeLock typeLock) {
                if (typeLock.equals(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT)) {
                    closeChangeItemInCollection();
                }
            }
        });

        rowEditItem = row;
        columnEditItem = column;

        clearFragmentPopStack();

        Bundle bundle = new Bundle();
        bundle.putSerializable("__launcher_item__", item);
        new LoadFragmentManager(NineCardsLauncherActivity.this, R.id.fragment_content).loadFragment(EditCardFragment.class, bundle, false);

        contentChangeItem.setTranslationY(heightSimpleContent);
        contentChangeItem.animate()
                .setListener(animatorOpenContentChangeListener)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        hideTopBarCards();

        cardGalleryLayout.highlight(row, column);
        cardGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(cardGalleryLayout))
                .translationY(-row * (cardGalleryLayout.getHeight() / 3) - heightTopBar - paddingDefault)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Called back with the edited item. The update must happen before closeChangeItemInCollection,
     * because that call resets rowEditItem and columnEditItem to -1.
     */
    public void closeAndUpdateCard(LauncherItem item) {
        Analytics.Cards.Events.Updated.track(analyticService);
        showTopBarCards();
        cardGalleryLayout.update(item, cardGalleryLayout.getCurrentCollection(), columnEditItem, rowEditItem);
        cardGalleryLayout.reloadFront();
        closeChangeItemInCollection();
    }

    /**
     * Saves the new name and icon for the collection at the given flat position, redraws the grid,
     * then slides the panel away.
     */
    public void closeAndUpdateCollection(int position, String name, String icon) {
        Analytics.Collections.Events.Update.track(analyticService, name);
        launcherManager.updateCollection(position, name, icon);
        collectionGalleryLayout.reload();
        closeAddCollection();
    }

    /**
     * Loads a section fragment with an empty bundle, after popping entries from the fragment back
     * stack.
     */
    private void goToSectionCollectionPage(Class fragmentClass) {
        Bundle bundle = new Bundle();
        clearFragmentPopStack();
        new LoadFragmentManager(NineCardsLauncherActivity.this, R.id.fragment_content).loadFragment(fragmentClass, bundle, false);
    }

    /**
     * Rebuilds the drawer menu with the local and community collection sections. Each row stores
     * its fragment class as the view tag so one click listener serves all rows. The first section
     * loads right away.
     */
    private void loadCollectionSections() {
        menuSimpleContent.removeAllViews();

        List<Class> fragmentClasses = new ArrayList<Class>();
        List<String> fragmentTitles = new ArrayList<String>();
        List<Integer> fragmentIcons = new ArrayList<Integer>();

        fragmentClasses.add(ListLocalCollectionsFragment.class);
        fragmentClasses.add(ListCommunityCollectionsFragment.class);

        fragmentTitles.add(getString(R.string.localCollections));
        fragmentTitles.add(getString(R.string.communityCollection));

        fragmentIcons.add(R.drawable.sliding_menu_icon_local_collection);
        fragmentIcons.add(R.drawable.sliding_menu_icon_community);

        int count = fragmentClasses.size();

        for (int i = 0; i < count; i++) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.simple_content_menu_item, null);
            ((ImageView) view.findViewById(R.id.menu_item_icon)).setImageResource(fragmentIcons.get(i));
            ((TextView) view.findViewById(R.id.menu_item_text)).setText(fragmentTitles.get(i));
            view.setTag(fragmentClasses.get(i));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSectionCollectionPage((Class) v.getTag());
                    contentChangeItem.closeDrawer(Gravity.START);
                }
            });
            menuSimpleContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        goToSectionCollectionPage(fragmentClasses.get(0));
    }

    /**
     * Opens the add-collection panel at a grid cell. The cell is stored, the grid is locked, and
     * the drawer is unlocked. The drawer opens only if the preference asks for it and it is not
     * already open; otherwise an open drawer is closed. The rest follows the share panel
     * animation, with the add tutorial at the end.
     */
    private void openAddCollection(final int row, final int column) {
        rowEditItem = row;
        columnEditItem = column;

        collectionGalleryLayout.setTypeLock(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT, new AbstractCardGridLayout.CardUnlockListener() {
            @Override
            public void unlock(AbstractCardGridLayout.TypeLock typeLock) {
                if (typeLock.equals(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT)) {
                    closeAddCollection();
                }
            }
        });

        loadCollectionSections();
        contentChangeItem.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (nineCardPreferences.isOpenDrawerCollections() && !contentChangeItem.isDrawerOpen(Gravity.START)) {
            contentChangeItem.openDrawer(Gravity.START);
        } else if (contentChangeItem.isDrawerOpen(Gravity.START)) {
            contentChangeItem.closeDrawers();
        }

        contentChangeItem.setTranslationY(heightSimpleContent);
        contentChangeItem.animate()
                .setListener(animatorOpenContentChangeListener)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        hideTopBarCollection();

        collectionGalleryLayout.highlight(row, column);
        collectionGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(collectionGalleryLayout) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showCaseAddCollections();
                    }
                })
                .translationY(-row * (collectionGalleryLayout.getHeight() / 3) - heightTopBar - paddingDefault)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Replaces the panel's fragment with the free collection wizard and adds the change to the
     * back stack. Back then returns to the previous fragment, because onBackPressed tries
     * popBackStackImmediate first.
     */
    public void wizardFreeCollections() {
        Analytics.Collections.Events.OpenFreeWizard.track(analyticService);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        FreeCollectionWizardFragment fragment = new FreeCollectionWizardFragment();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same back-stack replacement for the recommended collections list.
     */
    public void wizardRecommendationsCollections() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        ListCollectionsRecommendationsFragment fragment = new ListCollectionsRecommendationsFragment();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void closeAndCreateCollection(CollectionType type, String name, String icon) {
        Analytics.Collections.Events.Add.track(analyticService, name);
        // Only an APPS collection is built here and added to launcherManager. Moment, contacts and
        // free types are created through preloadManager. A free collection with an empty name gets
        // the localized default name.
        if (type.equals(CollectionType.APPS)) {
            Collection collection = preloadManager.addCollection(name, 0);
            launcherManager.addCollection(collection);
        } else if (type.equals(CollectionType.HOME_MORNING)) {
            preloadManager.addMomentCollection(CollectionType.HOME_MORNING);
        } else if (type.equals(CollectionType.HOME_NIGHT)) {
            preloadManager.addMomentCollection(CollectionType.HOME_NIGHT);
        } else if (type.equals(CollectionType.WORK)) {
            preloadManager.addMomentCollection(CollectionType.WORK);
        } else if (type.equals(CollectionType.TRANSIT)) {
            preloadManager.addMomentCollection(CollectionType.TRANSIT);
        } else if (type.equals(CollectionType.CONTACTS)) {
            preloadManager.addFavoritesContactsCollection(0);
        } else if (type.equals(CollectionType.FREE)) {
            preloadManager.addFreeCollection(TextUtils.isEmpty(name) ? getString(R.string.free) : name, icon);
        }

        collectionGalleryLayout.load();
        int count = launcherManager.getCollectionsCount();

        reloadLines();

        cardGalleryLayout.reload();

        // Jumps to the page holding the newest collection. The count 10 gives page 1. The count 9
        // gives 9/9 = 1, and since 9 % 9 == 0 the page becomes 0, the last full page.
        int page = count / 9;

        if (count % 9 == 0) {
            page = page - 1;
        }

        collectionGalleryLayout.jumpToPage(page);

        // The server checkpoint runs without blocking the UI; only a 200 response with a body
        // replaces the local user config.
        persistenceNineCardService.checkpointCustomCollection(new UserAuthenticatedCallback<UserConfig>(this) {
            @Override
            public void onResponse(Response<UserConfig> userConfigResponse) {
                super.onResponse(userConfigResponse);
                if (userConfigResponse.getStatusCode() == 200 && userConfigResponse.getResult() != null) {
                    preloadManager.saveUserConfigLocal(userConfigResponse.getResult());
                }
            }
        });

        closeAddCollection();
    }

    /**
     * Releases the grid lock, slides the panel below the grid by the grid height plus the top bar,
     * and returns the grid to its resting position without the highlight.
     */
    public void closeAddCollection() {
        collectionGalleryLayout.unlock();
        contentChangeItem.animate()
                .setListener(animatorCloseContentAddCollectionChangeListener)
                .translationY(collectionGalleryLayout.getHeight() + heightTopBar)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        collectionGalleryLayout.unhighlight();
        collectionGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(collectionGalleryLayout))
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Refuses to remove the last collection. Otherwise the data is removed first, and the returned
     * index, reduced to a cell on its page, drives the animation. A negative index skips the
     * animation entirely.
     */
    private void removeCollection(Collection collection) {
        if (launcherManager.getCollectionsCount() <= 1) {
            Toast.makeText(this, R.string.removeLastCollection, Toast.LENGTH_SHORT).show();
        } else {
            final int position = launcherManager.removeCollection(collection);
            int positionInPage = position;
            if (position >= 9) {
                positionInPage = position % 9;
            }

            awesomeBackground.load(launcherManager.getTheme(), launcherManager.getCollections());

            if (positionInPage >= 0) {
                final CollectionItemView collectionItemView = collectionGalleryLayout.getView(positionInPage);

                collectionItemView.setPivotX(collectionGalleryLayout.getWidthCards() / 2);
                collectionItemView.setPivotY(collectionGalleryLayout.getHeightCards() / 2);

                final int positionCard = positionInPage;

                // The removed cell shrinks to nothing around its centre. Only when that ends are
                // the cell's scale and alpha restored, the later cells' translations cleared, and
                // the galleries and lines rebuilt from data, so the reloaded views start at rest.
                collectionItemView.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .alpha(0f)
                        .setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(collectionItemView) {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                collectionItemView.finishHideOptions();
                                collectionGalleryLayout.unlock();
                                collectionItemView.setAlpha(1);
                                collectionItemView.setScaleX(1);
                                collectionItemView.setScaleY(1);

                                for (int i = positionCard + 1; i < 9; i++) {
                                    collectionGalleryLayout.getView(i).setTranslationX(0);
                                    collectionGalleryLayout.getView(i).setTranslationY(0);
                                }

                                collectionGalleryLayout.reload();
                                cardGalleryLayout.reload();
                                reloadLines();

                                // Jumps back to the page that held the collection, clamped to the
                                // last page if that page no longer exists after the reload.
                                // Example: index 12 gives page 1, and if only one page is left,
                                // page 0.
                                int page = 0;
                                if (position >= 9) {
                                    page = position / 9;
                                }
                                if (page >= collectionGalleryLayout.getSize()) {
                                    page = collectionGalleryLayout.getSize() - 1;
                                }
                                collectionGalleryLayout.jumpToPage(page);
                            }
                        })
                        .start();

                // Each later cell slides one slot back, moving to the last column of the row above
                // when it was in the first column. Example: cell 3 (row 1, column 0) moves by +2
                // card widths and -1 card height to cell 2.
                for (int i = positionInPage + 1; i < 9; i++) {
                    int c = i % 3;
                    int r = i / 3;

                    int goToColumn = c - 1;
                    int goToRow = r;

                    if (goToColumn < 0) {
                        goToColumn = 2;
                        goToRow = goToRow - 1;
                    }

                    CollectionItemView view = collectionGalleryLayout.getView(i);
                    view.animate()
                            .translationXBy((goToColumn - c) * collectionGalleryLayout.getWidthCards())
                            .translationYBy((goToRow - r) * collectionGalleryLayout.getHeightCards())
                            .setDuration(durationDefault / 2)
                            .setListener(new AnimatorListenerNineAdapter(view))
                            .start();
                }
            }
        }
    }

    /**
     * Shows the color strip next to a collection cell. For rows 0 and 1 it sits below the row: 200
     * px cards, grid y 100 and padding 8 give 200*1 + 100 + 8 = 308 for row 0. For row 2 it sits
     * above the row, one item size plus padding higher. The grid opens a gap of item size plus
     * twice the padding at that row, and releasing the lock closes the strip.
     */
    private void openSelectColorCollection(int collection, int row, int column) {
        reloadColorsItems(row, column);

        int topPosition;
        if (row < 2) {
            topPosition = (int) (collectionGalleryLayout.getHeightCards() * (row + 1) + collectionGalleryLayout.getY() + paddingDefault);
        } else {
            topPosition = (int) (collectionGalleryLayout.getHeightCards() * row + collectionGalleryLayout.getY() - (sizeThemeItem + paddingDefault));
        }

        listColorsContent.setVisibility(View.VISIBLE);

        listColorsContent.setAlpha(0);
        listColorsContent.setY(topPosition);
        listColorsContent.animate()
                .setDuration(durationDefault)
                .alpha(1)
                .setListener(new AnimatorListenerNineAdapter(listColorsContent))
                .start();

        collectionGalleryLayout.openCollectionForColors(row, sizeThemeItem + paddingDefault * 2);
        collectionGalleryLayout.highlightOneCard(row, column);

        collectionGalleryLayout.setTypeLock(AbstractCardGridLayout.TypeLock.ITEM_SELECTION_COLORS, new AbstractCardGridLayout.CardUnlockListener() {
            @Override
            public void unlock(AbstractCardGridLayout.TypeLock typeLock) {
                if (typeLock.equals(AbstractCardGridLayout.TypeLock.ITEM_SELECTION_COLORS)) {
                    closeSelectColorCollection();
                }
            }
        });
    }

    /**
     * Reverses openSelectColorCollection: it removes the highlight and gap, unlocks the grid, and
     * fades the strip out, setting it GONE only when the fade ends.
     */
    private void closeSelectColorCollection() {
        collectionGalleryLayout.unhighlight();
        collectionGalleryLayout.closeCollectionForColors();
        collectionGalleryLayout.unlock();
        listColorsContent.animate()
                .alpha(0)
                .setDuration(durationDefault)
                .setListener(new AnimatorListenerNineAdapter(listColorsContent){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        listColorsContent.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * One swatch per theme color index. A tap stores that index for the cell on the current grid
     * page, redraws the grid and closes the strip.
     */
    private ImageView createColorItem(final int position, final int row, final int column) {
        ImageView imageView = new ImageView(this);
        imageView.setPadding(paddingDefault, paddingDefault, paddingDefault, paddingDefault);
        imageView.setBackgroundDrawable(new BackgroundColorDrawable(sizeThemeItem, sizeThemeItem, launcherManager.getTheme().getColors(position)));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launcherManager.updateColorCollection(collectionGalleryLayout.getCurrentPage(), row, column, position);
                collectionGalleryLayout.reload();
                closeSelectColorCollection();
            }
        });
        return imageView;
    }

    /**
     * Rebuilds the strip with one swatch per color in the current theme. Each swatch gets padding
     * on every side except the right.
     */
    private void reloadColorsItems(int row, int column) {
        listColors.removeAllViews();

        LinearLayout.LayoutParams starLayoutParams = new LinearLayout.LayoutParams(sizeThemeItem, sizeThemeItem);
        starLayoutParams.setMargins(paddingDefault, paddingDefault, 0, paddingDefault);

        int count = launcherManager.getTheme().getCountColors();

        for (int i = 0; i < count; i++) {
            listColors.addView(createColorItem(i, row, column), starLayoutParams);
        }
    }

    /**
     * Arguments arrive as collection, column, row. App and recommended app cards open the system
     * app-details screen. A shortcut card runs its creation activity again for the same cell.
     * Phone, SMS and email cards look up the contact and, if it is found, offer its other items;
     * the chosen one replaces the card.
     */
    public void configureItem(LauncherItem launcherItem, int collection, final int column, final int row) {
        if (CardType.APP.equals(launcherItem.getType()) || CardType.RECOMMENDED_APP.equals(launcherItem.getType())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", launcherItem.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (CardType.SHORTCUT.equals(launcherItem.getType())) {
            // The package and class were stored in the card's intent extras when the shortcut was
            // created, and they rebuild the component of the shortcut-creation activity.
            String packageNameExtra = null;
            String classNameExtra = null;
            Map<String, Object> extras = launcherItem.getIntent().getIntentExtras();
            for (String s : extras.keySet()) {
                if ("package_name".equals(s)) {
                    packageNameExtra = (String) extras.get(s);
                }
                if ("class_name".equals(s)) {
                    classNameExtra = (String) extras.get(s);
                }
            }
            ComponentName name = new ComponentName(packageNameExtra, classNameExtra);
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setComponent(name);
            // The cell is recorded before the launch so the shortcut result can be written back to
            // it.
            rowEditItem = row;
            columnEditItem = column;
            launchShortCutIntent(intent);
        } else if (CardType.PHONE.equals(launcherItem.getType()) || CardType.SMS.equals(launcherItem.getType())) {
            String phone = null;

            // The number comes from the card's "tel" extra. When it is absent, the lookup gets
            // null.
            if (launcherItem.getIntent().getIntentExtras() != null && launcherItem.getIntent().getIntentExtras().containsKey("tel")) {
                phone = (String) launcherItem.getIntent().getIntentExtras().get("tel");
            }

            ContactLauncherItem contactLauncherItem = ContactsUtils.getContactByPhone(this, phone);

            if (contactLauncherItem != null) {
                ContactItemsDialogFragment dialog = new ContactItemsDialogFragment(contactLauncherItem, new ContactItemsDialogFragment.ContactItemsDialogListener() {
                    @Override
                    public void onItem(LauncherItem launcherItem) {
                        rowEditItem = row;
                        columnEditItem = column;
                        addItemInCollection(launcherItem, false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
            }
        } else if (CardType.EMAIL.equals(launcherItem.getType())) {
            String email = null;

            if (launcherItem.getIntent().getIntentExtras() != null && launcherItem.getIntent().getIntentExtras().containsKey("email")) {
                email = (String) launcherItem.getIntent().getIntentExtras().get("email");
            }

            ContactLauncherItem contactLauncherItem = ContactsUtils.getContactByEmail(this, email);

            if (contactLauncherItem != null) {
                ContactItemsDialogFragment dialog = new ContactItemsDialogFragment(contactLauncherItem, new ContactItemsDialogFragment.ContactItemsDialogListener() {
                    @Override
                    public void onItem(LauncherItem launcherItem) {
                        rowEditItem = row;
                        columnEditItem = column;
                        addItemInCollection(launcherItem, false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Animates the removal of a card from the current page. The cell is row*3 + column, and the
     * database removal waits until the card has shrunk away. Meanwhile the later cells slide back
     * one slot at half the duration. At the end their translations are cleared before the
     * collection and page reload from data.
     */
    public void removeItemInCollection(final LauncherItem launcherItem, final int collection, final int column, final int row) {
        final int page = cardGalleryLayout.getCurrentPage();
        final int position = row * 3 + column;

        final CardItemView cardItemView = cardGalleryLayout.getView(position);

        cardItemView.setPivotX(cardGalleryLayout.getWidthCards() / 2);
        cardItemView.setPivotY(cardGalleryLayout.getHeightCards() / 2);

        cardItemView.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setDuration(durationDefault)
                .setListener(new AnimatorListenerNineAdapter(cardItemView) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        launcherManager.remove(launcherItem.getDatabaseId(), collection, page, column, row);
                        cardItemView.finishHideOptions();
                        cardGalleryLayout.unlock();
                        cardItemView.setAlpha(1);
                        cardItemView.setScaleX(1);
                        cardItemView.setScaleY(1);

                        for (int i = position + 1; i < 9; i++) {
                            View view = cardGalleryLayout.getView(i);
                            view.setTranslationX(0);
                            view.setTranslationY(0);
                        }

                        cardGalleryLayout.reload();
                        cardGalleryLayout.reloadPage(page);
                    }
                })
                .start();

        for (int i = position + 1; i < 9; i++) {
            int c = i % 3;
            int r = i / 3;

            int goToColumn = c - 1;
            int goToRow = r;

            if (goToColumn < 0) {
                goToColumn = 2;
                goToRow = goToRow - 1;
            }

            CardItemView view = cardGalleryLayout.getView(i);
            view.animate()
                    .translationXBy((goToColumn - c) * cardGalleryLayout.getWidthCards())
                    .translationYBy((goToRow - r) * cardGalleryLayout.getHeightCards())
                    .setDuration(durationDefault / 2)
                    .setListener(new AnimatorListenerNineAdapter(view))
                    .start();
        }
    }

    /**
     * Turns an extension into a card for the cell being edited. If the extension's latest data has
     * a click intent, the card uses its term, that intent and its icon URI. Otherwise it uses the
     * listing title and an empty intent. Both branches store the extension's package and class in
     * the intent. A missing icon gets a bitmap generated for the title.
     */
    public void updateExtension(ExtensionManager.ExtensionListing extensionListing) {
        ExtensionManager extensionManager = ExtensionManager.getInstance(this);
        extensionManager.addExtension(extensionListing.componentName);
        ExtensionManager.ExtensionWithData data = extensionManager.getActiveExtensionData(extensionListing.componentName);
        LauncherItem item = new LauncherItem();
        item.setType(CardType.NINE_CARDS_EXTENSION);

        if (data.latestData.clickIntent() != null) {
            item.setTitle(data.latestData.term());

            Intent aux = data.latestData.clickIntent();

            NineCardIntent nineCardIntent = new NineCardIntent(aux);

            if (extensionListing.componentName != null) {
                nineCardIntent.put("package_name", extensionListing.componentName.getPackageName());
                nineCardIntent.put("class_name", extensionListing.componentName.getClassName());
            }

            item.setIntent(nineCardIntent.toJson());

            boolean imageAdded = false;
            if (data.latestData.iconUri() != null) {
                Bitmap bitmap = null;
                try {
                    // An unreadable icon URI is logged and treated like a missing icon, so the
                    // generated bitmap is used.
                    bitmap = AppUtils.getBitmapFromUri(this, data.latestData.iconUri());
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "badge uri not found on extension " + extensionListing.componentName + " -> " + e.getLocalizedMessage());
                }
                if (bitmap != null) {
                    imageAdded = true;
                    item.setImagePath(launcherManager.createBitmap(data.latestData.term(), bitmap));
                }
            }
            if (!imageAdded) {
                item.setImagePath(launcherManager.createBitmap(data.latestData.term(), null));
            }
        } else {
            item.setTitle(data.listing.title);

            NineCardIntent nineCardIntent = new NineCardIntent();

            if (extensionListing.componentName != null) {
                nineCardIntent.put("package_name", extensionListing.componentName.getPackageName());
                nineCardIntent.put("class_name", extensionListing.componentName.getClassName());
            }

            item.setIntent(nineCardIntent.toJson());

            boolean imageAdded = false;
            if (data.listing.icon != null) {
                imageAdded = true;
                item.setImagePath(launcherManager.createBitmap(data.listing.title, AppUtils.drawableToBitmap(data.listing.icon)));
            }
            if (!imageAdded) {
                item.setImagePath(launcherManager.createBitmap(data.listing.title, null));
            }
        }

        // Inserted through the normal add path with install false, so a multi-fill edit keeps
        // advancing. Extensions are refreshed afterwards.
        addItemInCollection(item, false);

        PeriodicExtensionRefreshReceiver.updateExtensionsAndEnsurePeriodicRefresh(this);
    }

    /**
     * The component is stored before the activity starts because the result intent does not carry
     * it.
     */
    public void launchShortCutIntent(Intent intent) {
        componentNameEditItem = intent.getComponent();
        startActivityForResult(intent, REQUEST_CODE_NEW_SHORTCUT_ADDED);
    }

    /**
     * Turns a shortcut-creation result into a SHORTCUT card. It needs a name, an intent and an
     * edit cell that is still set; otherwise nothing happens. The icon is tried in order: bitmap
     * extra, then a resource from the shortcut's package, then a bitmap generated from the name.
     */
    private void createShortCutAndCloseChangeItemInCollection(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle.containsKey(Intent.EXTRA_SHORTCUT_NAME)
                && bundle.containsKey(Intent.EXTRA_SHORTCUT_INTENT)
                && rowEditItem >= 0
                && columnEditItem >= 0) {
            String name = bundle.getString(Intent.EXTRA_SHORTCUT_NAME);
            Analytics.Collections.Events.Add.track(analyticService, name);
            LauncherItem launcherItem = new LauncherItem();
            launcherItem.setType(CardType.SHORTCUT);
            launcherItem.setTitle(name);

            Intent aux = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            NineCardIntent nineCardIntent = new NineCardIntent(aux);
            // The creating component's package and class go into the card's intent so
            // configureItem can launch it again later.
            if (componentNameEditItem != null) {
                nineCardIntent.put("package_name", componentNameEditItem.getPackageName());
                nineCardIntent.put("class_name", componentNameEditItem.getClassName());
            }

            launcherItem.setIntent(nineCardIntent.toJson());

            boolean imageAdded = false;
            if (bundle.containsKey(Intent.EXTRA_SHORTCUT_ICON)) {
                Bitmap bitmap = (Bitmap) bundle.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
                if (bitmap != null) {
                    imageAdded = true;
                    launcherItem.setImagePath(launcherManager.createBitmap(name, bitmap));
                }
            }
            if (!imageAdded) {
                if (bundle.containsKey(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
                    Parcelable object = bundle.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                    if (object != null && object instanceof Intent.ShortcutIconResource) {
                        try {
                            Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) object;
                            Resources resources = getPackageManager().getResourcesForApplication(iconResource.packageName);
                            // The resource name is fully qualified, so the identifier is looked up
                            // with no default type or package; 0 means not found.
                            int id = resources.getIdentifier(iconResource.resourceName, null, null);
                            if (id != 0) {
                                Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
                                if (bitmap != null) {
                                    imageAdded = true;
                                    launcherItem.setImagePath(launcherManager.createBitmap(name, bitmap));
                                }
                            }
                        } catch (Exception ignore) {
                            // Falls back to the generated bitmap below
                        }
                    }
                }
            }
            if (!imageAdded) {
                launcherItem.setImagePath(launcherManager.createBitmap(name, null));
            }
            // The item is written into collectionEditItem at the stored cell, the current page is
            // redrawn, and the panel closes, which also clears the cell.
            int page = cardGalleryLayout.getCurrentPage();
            cardGalleryLayout.update(launcherItem, collectionEditItem, columnEditItem, rowEditItem);
            cardGalleryLayout.reload();
            cardGalleryLayout.reloadPage(page);
            closeChangeItemInCollection();
        }
    }

    /**
     * Public so hosted fragments can open the section menu.
     */
    public void openDrawer() {
        contentChangeItem.openDrawer(Gravity.START);
    }

    /**
     * Builds the section menu from the edited collection's type: contacts collections get two
     * sections, apps collections three, and free and moment collections four. The first entry
     * loads at once, and clicks load the tagged fragment class and close the drawer.
     */
    private void loadCardsSections() {
        menuSimpleContent.removeAllViews();

        List<Class> fragmentClasses = new ArrayList<Class>();
        List<String> fragmentTitles = new ArrayList<String>();
        List<Integer> fragmentIcons = new ArrayList<Integer>();

        if (collectionTypeEditItem.equals(CollectionType.CONTACTS)) {
            fragmentClasses.add(ListContactsFragment.class);
            fragmentClasses.add(ListShortCutFragment.class);

            fragmentTitles.add(getString(R.string.contacts));
            fragmentTitles.add(getString(R.string.shortCut));

            fragmentIcons.add(R.drawable.sliding_menu_icon_contacts);
            fragmentIcons.add(R.drawable.sliding_menu_icon_shortcut);
        } else if (collectionTypeEditItem.equals(CollectionType.APPS)) {
            fragmentClasses.add(ListAppFragment.class);
            fragmentClasses.add(ListAppsRecommendationsFragment.class);
            fragmentClasses.add(ListShortCutFragment.class);

            fragmentTitles.add(getString(R.string.applications));
            fragmentTitles.add(getString(R.string.recommendations));
            fragmentTitles.add(getString(R.string.shortCut));

            fragmentIcons.add(R.drawable.sliding_menu_icon_applications);
            fragmentIcons.add(R.drawable.sliding_menu_icon_recommended);
            fragmentIcons.add(R.drawable.sliding_menu_icon_shortcut);
        } else if (collectionTypeEditItem.equals(CollectionType.FREE)) {
            fragmentClasses.add(ListAppFragment.class);
            fragmentClasses.add(ListAppsRecommendationsFragment.class);
            fragmentClasses.add(ListContactsFragment.class);
            fragmentClasses.add(ListShortCutFragment.class);

            fragmentTitles.add(getString(R.string.applications));
            fragmentTitles.add(getString(R.string.recommendations));
            fragmentTitles.add(getString(R.string.contacts));
            fragmentTitles.add(getString(R.string.shortCut));

            fragmentIcons.add(R.drawable.sliding_menu_icon_applications);
            fragmentIcons.add(R.drawable.sliding_menu_icon_recommended);
            fragmentIcons.add(R.drawable.sliding_menu_icon_contacts);
            fragmentIcons.add(R.drawable.sliding_menu_icon_shortcut);
        } else if (collectionTypeEditItem.equals(CollectionType.HOME_MORNING) ||
                collectionTypeEditItem.equals(CollectionType.HOME_NIGHT) ||
                collectionTypeEditItem.equals(CollectionType.WORK) ||
                collectionTypeEditItem.equals(CollectionType.TRANSIT)) {
            fragmentClasses.add(ListAppFragment.class);
            fragmentClasses.add(ListAppsRecommendationsFragment.class);
            fragmentClasses.add(ListContactsFragment.class);
            fragmentClasses.add(ListShortCutFragment.class);

            fragmentTitles.add(getString(R.string.applications));
            fragmentTitles.add(getString(R.string.recommendations));
            fragmentTitles.add(getString(R.string.contacts));
            fragmentTitles.add(getString(R.string.shortCut));

            fragmentIcons.add(R.drawable.sliding_menu_icon_applications);
            fragmentIcons.add(R.drawable.sliding_menu_icon_recommended);
            fragmentIcons.add(R.drawable.sliding_menu_icon_contacts);
            fragmentIcons.add(R.drawable.sliding_menu_icon_shortcut);
        }

        int count = fragmentClasses.size();

        for (int i = 0; i < count; i++) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.simple_content_menu_item, null);
            ((ImageView) view.findViewById(R.id.menu_item_icon)).setImageResource(fragmentIcons.get(i));
            ((TextView) view.findViewById(R.id.menu_item_text)).setText(fragmentTitles.get(i));
            view.setTag(fragmentClasses.get(i));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSectionCardPage((Class) v.getTag());
                    contentChangeItem.closeDrawer(Gravity.START);
                }
            });
            menuSimpleContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        goToSectionCardPage(fragmentClasses.get(0));
    }

    /**
     * Every section receives the app category and the collection index. The app list also gets the
     * component id "apps".
     */
    private void goToSectionCardPage(Class fragmentClass) {
        Bundle bundle = new Bundle();
        bundle.putString("__app_category__", appsCategoryEditItem);
        bundle.putInt("__current_collection__", collectionEditItem);
        if (fragmentClass.equals(ListAppFragment.class)) {
            bundle.putString("__COMPONENT_ID_EXTRA__", "apps");
        }
        clearFragmentPopStack();
        new LoadFragmentManager(NineCardsLauncherActivity.this, R.id.fragment_content).loadFragment(fragmentClass, bundle, false);
    }

    /**
     * Replaces a promoted app card with another promoted app. Every package already used by a
     * PROMOTED_APP card is excluded from the server request. From the response, the first item
     * that has both app and ad and is not yet promoted for this category fills the card, and the
     * loop stops there. A collection without an apps category gets an error toast instead.
     */
    private void changePromotedAppInCollection(final LauncherItem launcherItem, final int collection, final int row, final int column) {
        Collection currentCollection = launcherManager.getCollection(collection);
        appsCategoryEditItem = currentCollection.getAppsCategory();
        rowEditItem = row;
        columnEditItem = column;
        collectionEditItem = collection;
        collectionTypeEditItem = currentCollection.getType();

        if (!TextUtils.isEmpty(currentCollection.getAppsCategory())) {
            final List<String> excludeCurrentPromotedApps = new ArrayList<String>();
            List<CardEntity> cardEntities = CardEntity.list(getContentResolver(), "type = ?", new String[]{CardType.PROMOTED_APP.name()}, "");
            for (CardEntity cardEntity : cardEntities) {
                excludeCurrentPromotedApps.add(cardEntity.getPackageName());
            }
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, false);
            persistenceNineCardService.promotionApp(currentCollection.getAppsCategory(), excludeCurrentPromotedApps, new UserAuthenticatedCallback<GooglePlayRecommendation>(this) {
                @Override
                public void onResponse(Response<GooglePlayRecommendation> response) {
                    super.onResponse(response);
                    if (response.getStatusCode() == 200 && response.getResult() != null && response.getResult().getItems() != null && response.getResult().getItems().size() > 0) {
                        List<GooglePlayApp> appsWithoutIcon;
                        boolean added = false;
                        appsWithoutIcon = new ArrayList<GooglePlayApp>();
                        for (GooglePlayRecommendationItems item : response.getResult().getItems()) {
                            // The category's promoted packages are read again for each candidate,
                            // right before the check.
                            PromotedPackages promotedPackage = DBUtils.getPromotedPackages(getContentResolver(), appsCategoryEditItem);
                            if (item.getApp() != null && item.getAd() != null && !promotedPackage.containsPackage(item.getApp().getPackageName())) {
                                String packageName = item.getApp().getPackageName();
                                String numDownloads = item.getApp().getDetails().getAppDetails().getNumDownloads();
                                // The price in micros comes from the first offer, or is 0 when
                                // there is none. The download count is shown in reduced form as
                                // the card's notification text.
                                launcherItem.setMicros(item.getApp().getOffer() != null && item.getApp().getOffer().size() > 0 ? (int) item.getApp().getOffer().get(0).getMicros() : 0);
                                launcherItem.setTitle(item.getApp().getTitle());
                                launcherItem.setPackageName(packageName);
                                launcherItem.setStarRating(item.getApp().getAggregateRating().getStarRating());
                                launcherItem.setNotification(GooglePlayUtils.getNumDownloadsReduced(numDownloads));
                                // The card opens through the OPEN_RECOMMENDED_APP broadcast with
                                // the package and ad click URL, so a tap goes through the ad
                                // resolution in loadAdUrl.
                                NineCardIntent nineCardIntent = new NineCardIntent();
                                nineCardIntent.setAction("com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP");
                                nineCardIntent.put("package_name", item.getApp().getPackageName());
                                nineCardIntent.put("url_ad", item.getAd().getClickProxyURL());
                                launcherItem.setIntent(nineCardIntent.toJson());
                                String path = launcherManager.getPath(packageName);
                                launcherItem.setImagePath(path);
                                // If the icon file does not exist yet, it is created off the main
                                // thread. The loading dialog is dismissed and the card updated
                                // only in that callback; otherwise both happen right away.
                                if (!new File(path).exists()) {
                                    appsWithoutIcon.add(item.getApp());
                                }
                                if (appsWithoutIcon.size() > 0) {
                                    CreateBitmapsForPackages asyncTask = new CreateBitmapsForPackages(launcherManager, appsWithoutIcon, new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                                        @Override
                                        public void onCallback(Object extra) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                            cardGalleryLayout.update(launcherItem, collectionEditItem, columnEditItem, rowEditItem);
                                            cardGalleryLayout.reload();
                                            cardGalleryLayout.reloadPage(cardGalleryLayout.getCurrentPage());
                                        }
                                    });
                                    ExecutionUtils.execute(asyncTask);
                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    cardGalleryLayout.update(launcherItem, collectionEditItem, columnEditItem, rowEditItem);
                                    cardGalleryLayout.reload();
                                    cardGalleryLayout.reloadPage(cardGalleryLayout.getCurrentPage());
                                }
                                added = true;
                                break;
                            }
                        }
                        // No usable candidate, or a failed or empty response, ends with the dialog
                        // dismissed and a no-promoted-apps toast.
                        if (!added) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Toast.makeText(NineCardsLauncherActivity.this, R.string.noPromotedApps, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Toast.makeText(NineCardsLauncherActivity.this, R.string.noPromotedApps, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, R.string.contactUsError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the change panel for a card cell. The edit state is recorded first, because
     * loadCardsSections and the later callbacks depend on it. An EMPTY card switches on
     * multi-fill. Drawer handling mirrors openAddCollection, using the cards preference.
     */
    private void openChangeItemInCollection(final LauncherItem launcherItem, final int collection, final int row, final int column) {
        Collection currentCollection = launcherManager.getCollection(collection);
        appsCategoryEditItem = currentCollection.getAppsCategory();
        rowEditItem = row;
        columnEditItem = column;
        collectionEditItem = collection;
        collectionTypeEditItem = currentCollection.getType();
        multipleEditItem = launcherItem.getType().equals(CardType.EMPTY);

        cardGalleryLayout.setTypeLock(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT, new AbstractCardGridLayout.CardUnlockListener() {
            @Override
            public void unlock(AbstractCardGridLayout.TypeLock typeLock) {
                if (typeLock.equals(AbstractCardGridLayout.TypeLock.SHOWING_SIMPLE_CONTENT)) {
                    closeChangeItemInCollection();
                }
            }
        });

        loadCardsSections();

        contentChangeItem.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (nineCardPreferences.isOpenDrawerCards() && !contentChangeItem.isDrawerOpen(Gravity.START)) {
            contentChangeItem.openDrawer(Gravity.START);
        } else if (contentChangeItem.isDrawerOpen(Gravity.START)) {
            contentChangeItem.closeDrawers();
        }

        contentChangeItem.setTranslationY(heightSimpleContent);
        contentChangeItem.animate()
                .setListener(animatorOpenContentChangeListener)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        hideTopBarCards();

        cardGalleryLayout.highlight(row, column);
        cardGalleryLayout.animate()
                .setListener(new AnimatorListenerNineAdapter(cardGalleryLayout) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showCaseAddContentToCollection();
                    }
                })
                .translationY(-row * cardGalleryLayout.getHeightCards() - heightTopBar - paddingDefault)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    public void addItemInCollection(LauncherItem newLauncherItem, boolean install) {
        // Multi-fill: the picked item goes into the current cell, then the cell moves right with
        // wrapping. Example: row 0, column 2 becomes row 1, column 0 and the grid shifts up one
        // third. Row 2, column 2 becomes row 0, column 0 of the next page, which is reloaded, and
        // the grid shifts down two thirds.
        if (multipleEditItem && !install) {
            int page = cardGalleryLayout.getCurrentPage();
            cardGalleryLayout.update(newLauncherItem, collectionEditItem, columnEditItem, rowEditItem);
            cardGalleryLayout.reload();
            cardGalleryLayout.reloadPage(page);

            boolean newRow = false;
            boolean newPage = false;

            columnEditItem++;

            if (columnEditItem >= 3) {
                newRow = true;
                columnEditItem = 0;
                rowEditItem++;
            }

            if (rowEditItem >= 3) {
                newPage = true;
                rowEditItem = 0;
            }

            cardGalleryLayout.highlight(rowEditItem, columnEditItem);

            if (newPage) {
                cardGalleryLayout.reloadPage(page + 1);
            }

            if (newRow) {
                int translate = -(cardGalleryLayout.getHeight() / 3);
                if (rowEditItem == 0) {
                    translate = cardGalleryLayout.getHeight() / 3 * 2;
                }
                cardGalleryLayout.animate()
                        .setListener(animatorOpenCloseCardLayoutListener)
                        .translationYBy(translate)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(durationDefault)
                        .start();
            }
        } else {
            // Single change: the cell is updated and the panel closes. With install true, the new
            // item is opened first through clickItem.
            int page = cardGalleryLayout.getCurrentPage();
            cardGalleryLayout.update(newLauncherItem, collectionEditItem, columnEditItem, rowEditItem);
            cardGalleryLayout.reload();
            cardGalleryLayout.reloadPage(page);
            if (install) {
                clickItem(newLauncherItem, page, columnEditItem, rowEditItem);
            }
            closeChangeItemInCollection();
        }
    }

    /**
     * Closes the panel, then opens the card for the package in the given collection. The loop does
     * not stop early, so the last matching card wins. A negative collection or no match only
     * closes the panel.
     */
    public void closeAddItemInCollectionAndInstall(int collection, String packageName) {
        Analytics.Collections.Events.Open.track(analyticService, packageName);
        closeChangeItemInCollection();
        if (collection >= 0) {
            Collection col = launcherManager.getCollection(collection);
            int size = col.size();
            LauncherItem launcherItem = null;
            int position = 0;
            for (int i = 0; i < size; i++) {
                if (packageName != null && packageName.equals(col.get(i).getPackageName())) {
                    launcherItem = col.get(i);
                    position = i;
                }
            }
            if (launcherItem != null) {
                PositionGrid positionGrid = GridUtils.getPositionGrid(position);
                clickItem(launcherItem, GridUtils.getPage(position), positionGrid.getColumn(), positionGrid.getRow());
            }
        }
    }

    /**
     * Clears the edit cell, unlocks the cards, relocks the drawer closed, slides the panel down by
     * its height and returns the card grid to 0.
     */
    public void closeChangeItemInCollection() {
        rowEditItem = -1;
        columnEditItem = -1;

        cardGalleryLayout.unlock();
        contentChangeItem.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        contentChangeItem.animate()
                .setListener(animatorCloseContentChangeListener)
                .translationY(heightSimpleContent)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();

        cardGalleryLayout.unhighlight();
        cardGalleryLayout.animate()
                .setListener(animatorOpenCloseCardLayoutListener)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(durationDefault)
                .start();
    }

    /**
     * Collections grid callbacks: removal, opening, panels, colors, paging and the vertical pull
     * that can close the launcher.
     */
    private CollectionGalleryLayout.CollectionsGridListener collectionsGridListener = new CollectionGalleryLayout.CollectionsGridListener() {
        @Override
        public void removeCollection(Collection collection) {
            Analytics.Collections.Events.Remove.track(analyticService, collection.getName());
            NineCardsLauncherActivity.this.removeCollection(collection);
        }

        @Override
        public void goToCollection(int collection) {
            Analytics.Collections.Events.Open.track(analyticService, Integer.toString(collection));
            jumpToCollection(collection);
        }

        @Override
        public void onChangeItem(int row, int column) {
            Analytics.Collections.Events.ChangeItem.track(analyticService);
            openAddCollection(row, column);
        }

        @Override
        public void share(int collection, int row, int column) {
            shareCollection(collection, row, column);
        }

        @Override
        public void edit(int collection, int row, int column) {
            Analytics.Collections.Events.EditCollection.track(analyticService);
            // Only row and column are used; editCollection adds the grid's current page to find
            // the collection.
            editCollection(row, column);
        }

        @Override
        public void editColors(int collection, int row, int column) {
            Analytics.Collections.Events.EditColors.track(analyticService, Integer.toString(collection));
            openSelectColorCollection(collection, row, column);
        }

        @Override
        public void reloadCollections() {
            awesomeBackground.load(launcherManager.getTheme(), launcherManager.getCollections());
            cardGalleryLayout.reload();
        }

        @Override
        public void startPageScrolling(int page, boolean fromLeft) {

        }

        @Override
        public void movePageScrolling(float percent, boolean fromLeft) {
            linePageCollectionView.move(percent, fromLeft);
        }

        @Override
        public void endPageScrolling(int page) {
            linePageCollectionView.setCurrentCollection(page);
        }

        @Override
        public void startVerticalScrolling(boolean fromTop) {
            // Only a pull from the top hides the bar and starts the close indicator; the other
            // direction resets the grid's animators as it moves.
            if (fromTop) {
                hideTopBarCollection();
                closeIndicatorView.startMove();
            }
        }

        @Override
        public void moveVerticalScrolling(float percent, boolean fromTop) {
            if (fromTop) {
                collectionGalleryLayout.transformOut(percent);
                closeIndicatorView.move(percent);
            } else {
                collectionGalleryLayout.resetAnimators();
            }
        }

        @Override
        public void endVerticalScrolling() {
            // When the drag ends with the indicator visible, its CLOSE state finishes the
            // activity. Any other state returns the grid to its start position and brings the bar
            // back.
            if (closeIndicatorView.getVisibility() == View.VISIBLE) {
                if (closeIndicatorView.getTypeClose().equals(CloseIndicatorView.TypeClose.CLOSE)) {
                    finish();
                } else {
                    collectionGalleryLayout.backToInitialPosition();
                    closeIndicatorView.endMove();
                    showTopBarCollection();
                }
            }
        }

        @Override
        public void startSort(View view, int row, int column) {
            startCollectionSort(view, row, column);
        }
    };

    /**
     * Back closes one layer at a time. In order: a fragment on the back stack, a visible tutorial
     * (marked as seen), the reorder overlay with no move, options overlays, the color strip, the
     * open drawer, the slide-up panel, and cards scrolled away from the top. Only when none
     * applies does it stop the pagination callbacks and fall through to the default.
     */
    @Override
    public void onBackPressed() {
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            if (currentShowcaseView != null && currentShowcaseView.getVisibility() == View.VISIBLE) {
                currentShowcaseView.markAsView();
                currentShowcaseView.hide();
            } else if (reorderContent.getVisibility() == View.VISIBLE) {
                if (reorderGridCardLayout.getTypeLayout().equals(ReorderGridCardLayout.TypeLayout.COLLECTIONS)) {
                    endCollectionSort(0, 0, null);
                } else {
                    endCardsSort(0, 0, null);
                }
            } else if (cardGalleryLayout.isShowingOptions()) {
                cardGalleryLayout.hideOptions();
            } else if (collectionGalleryLayout.isShowingOptions()) {
                collectionGalleryLayout.hideOptions();
            } else if (listColorsContent.getVisibility() == View.VISIBLE) {
                closeSelectColorCollection();
            } else if (contentChangeItem.isDrawerOpen(Gravity.START)) {
                contentChangeItem.closeDrawer(Gravity.START);
            } else if (contentChangeItem.getVisibility() == View.VISIBLE) {
                if (collectionGalleryLayout.getVisibility() == View.VISIBLE) {
                    closeAddCollection();
                } else {
                    closeChangeItemInCollection();
                }
            } else if (cardGalleryLayout.getVisibility() == View.VISIBLE) {
                cardGalleryLayout.goToTop();
            } else {
                linePaginationView.removeCallbacks();
                super.onBackPressed();
            }
        }
    }

    /**
     * Reorder results are posted to the main looper so they run after the layout's own callback
     * returns, not during it.
     */
    private ReorderGridCardLayout.ReorderGridListener reorderGridListener = new ReorderGridCardLayout.ReorderGridListener() {
        @Override
        public void onFinishReorder(final ReorderGridCardLayout.TypeLayout typeLayout, final int startPosition, final int endPosition) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (typeLayout.equals(ReorderGridCardLayout.TypeLayout.COLLECTIONS)) {
                        endCollectionSort(startPosition, endPosition, null);
                    } else if (typeLayout.equals(ReorderGridCardLayout.TypeLayout.CARDS)) {
                        endCardsSort(startPosition, endPosition, null);
                    }
                }
            });
        }

        @Override
        public void onAction1(final ReorderGridCardLayout.TypeLayout typeLayout, final int position) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The first action on a collection ends sorting without a move and shares that
                    // collection once the overlay is hidden. On a card, it offers to move the item
                    // to another collection, checking first that the current collection still
                    // exists.
                    if (typeLayout.equals(ReorderGridCardLayout.TypeLayout.COLLECTIONS)) {
                        endCollectionSort(0, 0, new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                            @Override
                            public void onCallback(Object extra) {
                                PositionGrid positionGrid = GridUtils.getPositionGrid(position);
                                shareCollection(position, positionGrid.getRow(), positionGrid.getColumn());
                            }
                        });
                    } else if (typeLayout.equals(ReorderGridCardLayout.TypeLayout.CARDS)) {
                        endCardsSort(0, 0, new com.fortysevendeg.ninecardslauncher.interfaces.Callback() {
                            @Override
                            public void onCallback(Object extra) {
                                int collection = cardGalleryLayout.getCurrentCollection();
                                if (collection < launcherManager.getCollectionsCount()) {
                                    final LauncherItem launcherItem = launcherManager.getCollection(collection).get(position);
                                    MoveToCollectionDialogFragment dialog = new MoveToCollectionDialogFragment(collection, launcherItem, new MoveToCollectionDialogFragment.MoveToCollectionListener() {
                                        @Override
                                        public void onMoveTo(int toDatabaseId) {
                                            launcherManager.moveItemToCollection(launcherItem.getDatabaseId(), toDatabaseId);
                                            cardGalleryLayout.reload();
                                            cardGalleryLayout.reloadPage(cardGalleryLayout.getCurrentPage());
                                        }
                                    });
                                    dialog.show(getSupportFragmentManager(), "dialog");
                                } else {
                                    Toast.makeText(NineCardsLauncherActivity.this, R.string.contactUsError, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onAction2(final ReorderGridCardLayout.TypeLayout typeLayout, final int position) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The second action removes the item. For collections, this is refused for the
                    // last one. For promoted app cards without pro, the billing screen opens
                    // instead. Either way sorting ends with no move.
                    if (typeLayout.equals(ReorderGridCardLayout.TypeLayout.COLLECTIONS)) {
                        if (launcherManager.getCollectionsCount() <= 1) {
                            Toast.makeText(NineCardsLauncherActivity.this, R.string.removeLastCollection, Toast.LENGTH_SHORT).show();
                        } else {
                            launcherManager.removeCollection(launcherManager.getCollection(position));
                            collectionGalleryLayout.reload();
                            cardGalleryLayout.reload();
                            reloadLines();
                        }
                        endCollectionSort(0, 0, null);
                    } else if (typeLayout.equals(ReorderGridCardLayout.TypeLayout.CARDS)) {
                        int collection = cardGalleryLayout.getCurrentCollection();
                        // The flat position gives both the page to reload and the row and column
                        // that launcherManager.remove expects.
                        int page = GridUtils.getPage(position);
                        PositionGrid positionGrid = GridUtils.getPositionGrid(position);
                        LauncherItem launcherItem = launcherManager.getCollection(collection).get(position);
                        if (launcherItem.getType().equals(CardType.PROMOTED_APP) && !billingManager.isPro()) {
                            Intent intent = new Intent(NineCardsLauncherActivity.this, BillingActivity.class);
                            intent.putExtra("__billing_type__", 1);
                            startActivity(intent);
                        } else {
                            launcherManager.remove(launcherItem.getDatabaseId(), collection, page, positionGrid.getColumn(), positionGrid.getRow());
                            cardGalleryLayout.reload();
                            cardGalleryLayout.reloadPage(page);
                        }
                        endCardsSort(0, 0, null);
                    }
                }
            });
        }
    };

    /**
     * Reloads only the current card page, and only when a page index is set.
     */
    @Override
    public void onExtensionsChanged(ComponentName sourceExtension) {
        int page = cardGalleryLayout.getCurrentPage();
        if (page >= 0) {
            cardGalleryLayout.reloadPage(page);
        }
    }

    /**
     * Pops entries from the support fragment back stack; the count is read again on every pass of
     * the loop.
     */
    private void clearFragmentPopStack() {
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * First of two chained tutorials. After the grid hint is hidden, the options-button hint
     * appears. Ids 200 and 201 are handed to displayShowCase.
     */
    private void showCaseCollection() {
        displayShowCase(collectionGalleryLayout, getString(R.string.showCaseCardsCollectionsTitle), getString(R.string.showCaseCardsCollectionsMessage), R.string.next, 200, true);
        currentShowcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {

            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                displayShowCase(topBarCollectionsOptions, getString(R.string.showCaseOptionsCollectionTitle),
                        getString(R.string.showCaseOptionsCollectionMessage), R.string.ok,
                        201, false);
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {

            }
        });
    }

    private void showCaseCards() {
        // Runs only when a collection exists, because the title needs the current collection's
        // name. After the cards hint hides, a second hint shows a swipe gesture.
        if (launcherManager.getCollectionsCount() > 0) {
            String name = launcherManager.getCollection(cardGalleryLayout.getCurrentCollection()).getName();
            displayShowCase(cardGalleryLayout, getString(R.string.showCaseCardsTitle, name),
                    getString(R.string.showCaseCardsMessage), R.string.next,
                    202, true);
            currentShowcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    displayShowCase(0, 100000, getString(R.string.showCaseOptionsCardsTitle),
                            getString(R.string.showCaseOptionsCardsMessage), R.string.ok,
                            203, false);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // The gesture runs horizontally at mid height, from x 50 to 70% of the width.
                    // Example: a 1080x1920 screen gives y 960 and an end x of 756.
                    int y = (int) ((float) metrics.heightPixels * 0.5f);
                    int x = (int) ((float) metrics.widthPixels * 0.7f);

                    currentShowcaseView.animateGesture(50f, y, x, y);
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }
            });
        }
    }

    private void showCaseAddContentToCollection() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Points at 30% of the width and 60% of the height. Example: 1080x1920 gives (324, 1152).
        int y = (int) ((float) metrics.heightPixels * 0.6f);
        int x = (int) ((float) metrics.widthPixels * 0.3f);
        displayShowCase(x, y, getString(R.string.showCaseAddContentToCollectionTitle),
                getString(R.string.showCaseAddContentToCollectionMessage), R.string.ok,
                204, false);
    }

    private void showCaseAddCollections() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int y = (int) ((float) metrics.heightPixels * 0.6f);
        int x = (int) ((float) metrics.widthPixels * 0.3f);
        displayShowCase(x, y, getString(R.string.showCaseAddCollectionsTitle),
                getString(R.string.showCaseAddCollectionsMessage), R.string.ok,
                205, false);
    }

    private void showCaseShareCollections() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int y = (int) ((float) metrics.heightPixels * 0.6f);
        int x = (int) ((float) metrics.widthPixels * 0.3f);
        displayShowCase(x, y, getString(R.string.showCaseShareCollectionsTitle),
                getString(R.string.showCaseShareCollectionsMessage), R.string.ok,
                206, false);
    }

    private void showCasePreferences() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Points at 70% of the width and a quarter of the height, near the popup just opened.
        int y = (int) ((float) metrics.heightPixels * 0.25f);
        int x = (int) ((float) metrics.widthPixels * 0.7f);
        displayShowCase(x, y, getString(R.string.showCasePreferencesTitle),
                getString(R.string.showCasePreferencesMessage), R.string.ok,
                207, false);
    }

    /**
     * Wraps a screen point as the tutorial target.
     */
    private void displayShowCase(int x, int y, String title, String message, int resButton, int showCaseId, boolean block) {
        PointTarget target = new PointTarget(x, y);
        displayShowCase(target, title, message, resButton, showCaseId, block);
    }

    /**
     * Wraps a view as the tutorial target.
     */
    private void displayShowCase(View targetView, String title, String message, int resButton, int showCaseId, boolean block) {
        ViewTarget target = new ViewTarget(targetView);
        displayShowCase(target, title, message, resButton, showCaseId, block);
    }

    /**
     * Creates the tutorial overlay and stores it in currentShowcaseView. A tap outside hides it,
     * and block sets blockAll. A nonzero id is passed to the library together with shotType 1. The
     * button sits at the bottom right, raised by AppUtils.getMarginBottom plus padding.
     */
    private void displayShowCase(Target target, String title, String message, int resButton, int showCaseId, boolean block) {
        ShowcaseView.ConfigOptions configOptions = new ShowcaseView.ConfigOptions();
        configOptions.hideOnClickOutside = true;
        configOptions.blockAll = block;
        if (showCaseId != 0) {
            configOptions.shotType = 1;
            configOptions.showcaseId = showCaseId;
        }
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lps.setMargins(paddingDefault, paddingDefault, paddingDefault, AppUtils.getMarginBottom(this) + paddingDefault);
        configOptions.buttonLayoutParams = lps;

        currentShowcaseView = ShowcaseView.insertShowcaseView(target, this, title, message, configOptions);
        currentShowcaseView.setButtonText(getString(resButton));
        currentShowcaseView.init();
    }

}
