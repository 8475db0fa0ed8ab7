/*
 * Shows the device's installed apps in a three-column grid and lets the user add them to a
 * launcher collection through the hosting activity. The grid can be filtered by a category picked
 * from a popup menu, or by a text search. onCreate records which apps the target collection
 * already holds. onViewCreated wires the views, fills the grid from preloaded apps, and refreshes
 * it when the preload manager reports a changed list. Category mode builds rows with getData and
 * may append server recommendations, while search mode builds rows with getSearchData from local
 * matches plus a delayed Google Play search. Both modes feed one shared adapter, and the searching
 * flag records which builder is current.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.LauncherItemData;
import com.fortysevendeg.ninecardslauncher.api.RestClientProvider;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.ListItemAppView;
import com.fortysevendeg.ninecardslauncher.components.SearchNineView;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendation;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendationItems;
import com.fortysevendeg.ninecardslauncher.models.GooglePlaySearch;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsCategory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ly.apps.android.rest.client.Response;
import ly.apps.api.adapters.GroupItem;
import ly.apps.api.adapters.MultiColumnsAdapter;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.context.AbstractFragment;
import ly.apps.api.request.PerformListItemRequest;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.images.ImageService;

import roboguice.inject.InjectView;

public class ListAppFragment extends AbstractFragment {

    @InjectView(tag="list")
    private ListView listView;

    @InjectView(tag="progressbar")
    private ProgressBar progressBar;

    @InjectView(tag = "simple_content_search")
    private SearchNineView searchView;

    @InjectView(tag = "simple_content_search_icon")
    private ImageView searchIcon;

    @Inject
    PersistenceNineCardServiceImpl persistenceNineCardService;

    @Inject
    PreloadManager preloadManager;

    @Inject
    LauncherManager launcherManager;

    @Inject
    RestClientProvider restClientProvider;

    @Inject
    ImageService imageService;

    @InjectView(tag = "simple_content_title_button")
    private LinearLayout titleButton;

    @InjectView(tag = "simple_content_spinner")
    private TextView spinner;

    @Inject
    ContextUtils contextUtils;

    @Inject
    AnalyticService analyticService;

    /**
     * Selected category key. "ALL_APPS" disables filtering; any other value is compared to each
     * app's getCategory and sent as the recommendation request parameter.
     */
    private String appCategory = "ALL_APPS";

    /**
     * Entries from the target collection whose string contains a "/", i.e. full component names.
     * They mark grid rows as already added and hide search matches. The list grows when a tapped
     * app is added.
     */
    private List<String> componentNamesInCollection = new ArrayList<>();

    /**
     * Collection entries without a "/" are kept as bare package names; only getData checks them,
     * against each app's getPackageName.
     */
    private List<String> packagesInCollection = new ArrayList<>();
    /**
     * Stays null until preloaded apps arrive; until then getData produces no local rows.
     */
    private List<LauncherItem> apps;
    private List<LauncherItem> foundApps = new ArrayList<>();
    /**
     * Google Play results for the current query; every keystroke empties it before a new request
     * can refill it.
     */
    private List<GooglePlayApp> googlePlayPackages = new ArrayList<>();

    private MultiColumnsAdapter<ListItemAppView, LauncherItemData> listItemsAdapter;

    /**
     * Recommendations for the current category; reloadCategory resets it to null so rows from a
     * previous category are not shown while the new request is pending.
     */
    private List<GooglePlayRecommendationItems> googlePlayRecommendationItems;

    /**
     * Delays the remote search: each qualifying keystroke removes the pending runnable and reposts
     * it with the latest text. Typing "ma" then "map" within 400 ms sends a single request, for
     * "map".
     */
    private Handler handler = new Handler();
    private RunnableText runnable = new RunnableText() {

        @Override
        public void run() {
            googlePlaySearch(text);
        }

    };

    /**
     * True while the grid shows search rows, so a tap rebuilds the same kind of data it is
     * currently showing.
     */
    private boolean searching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The category replaces the default only when present and non-empty; the collection index
        // stays -1, meaning no collection, when absent.
        Bundle extras = getArguments();
        int currentCollection = -1;
        if (extras.containsKey("__app_category__") && !TextUtils.isEmpty(extras.getString("__app_category__"))) {
            appCategory = extras.getString("__app_category__");
        }
        if (extras.containsKey("__current_collection__")) {
            currentCollection = extras.getInt("__current_collection__");
        }
        // Only app and recommended-app cards are recorded; other card types never affect the
        // in-collection marks.
        if (currentCollection >= 0) {
            Collection collection = launcherManager.getCollection(currentCollection);
            int count = collection.size();
            for (int i = 0; i < count; i++) {
                LauncherItem launcherItem = collection.get(i);
                if (launcherItem.getType().equals(CardType.APP) || launcherItem.getType().equals(CardType.RECOMMENDED_APP)) {
                    String stringComponentName = launcherItem.getStringComponentName();
                    // "com.example.app" has no "/" and goes to packagesInCollection;
                    // "com.example.app/com.example.app.Main" goes to componentNamesInCollection.
                    boolean oldVersion = stringComponentName.contains("/") == false;
                    if (oldVersion) {
                        packagesInCollection.add(stringComponentName);
                    } else {
                        componentNamesInCollection.add(stringComponentName);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.Miscellaneous.Events.AppsListShown.track(analyticService);
        View view = inflater.inflate(R.layout.list_app_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title button and the later tap handling cast the host to NineCardsLauncherActivity,
        // so the fragment must be attached to that activity.
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NineCardsLauncherActivity) getActivity()).openDrawer();
            }
        });

        searchView.setVisibility(View.GONE);
        // Every edit, including clearing the field when search is closed, runs search() and
        // switches the grid into search mode.
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });
        searchView.setOnClickCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text first fires search() with empty text, which sends no request;
                // reloadCategory afterwards puts the grid back into category mode.
                searchView.getEditText().setText("");
                reloadCategory();
                searchView.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                titleButton.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getEditText().getWindowToken(), 0);
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.GONE);
                titleButton.setVisibility(View.GONE);
                searchView.getEditText().requestFocus();
                InputMethodManager mgr = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(searchView.getEditText(), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMenu();
            }
        });

        // Adds bottom padding of the navigation bar height so the last row is not hidden behind a
        // translucent navigation bar.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }
        listItemsAdapter = new MultiColumnsAdapter<>(getActivity(), ListItemAppView.class, componentId, this);
        // Three launcher items per list row.
        listItemsAdapter.setColumns(3);
        listView.setAdapter(listItemsAdapter);
        // If the preload manager already holds apps, they are shown at once; reloadApps still runs
        // below to pick up any changes.
        List<LauncherItem> appsPreloaded = preloadManager.getApps();
        if (appsPreloaded != null) {
            apps = appsPreloaded;
            Collections.sort(apps, new NamesComparator());
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            reloadCategory();
        }
        preloadManager.reloadApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(List<LauncherItem> listLauncher, boolean finalLoad) {
                // isAdded stops work after the fragment is detached. The list is replaced only on
                // first arrival or when the package sets differ, which avoids a rebuild for an
                // identical list. The received list is sorted in place.
                if (isAdded() && (apps == null || AppUtils.hasDifferentPackages(apps, listLauncher))) {
                    apps = listLauncher;
                    Collections.sort(apps, new NamesComparator());
                    listView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    reloadCategory();
                }
            }
        });
    }

    /**
     * Section headers ignore taps. A recommended app takes its icon from the image cache, memory
     * first and then disk, saves it through launcherManager, and stores the saved path on the
     * item; if the icon is not cached, the item keeps its original path. Other apps are added only
     * once: a null or already recorded component name ignores the tap. Otherwise the name is
     * recorded, the grid is rebuilt so the row shows as added (or drops out of search results),
     * and the item goes to the activity.
     */
    public void onPerformListItemRequest(PerformListItemRequest performListItemRequest) {
        GroupItem<LauncherItemData> data = listItemsAdapter.getItem(performListItemRequest.getPosition());
        if (!data.isSection()) {
            LauncherItem launcherItem = data.getData().getLauncherItem();
            if (launcherItem.getType().equals(CardType.RECOMMENDED_APP)) {
                Bitmap bitmap = null;
                if (imageService.isCached(launcherItem.getImagePath())) {
                    bitmap = imageService.getBitmapCacheFromMemory(launcherItem.getImagePath());
                    if (bitmap == null) {
                        bitmap = imageService.getBitmapCacheFromDisc(launcherItem.getImagePath());
                    }
                }
                if (bitmap != null) {
                    String imagePath = launcherManager.saveBitmapDensity(launcherItem.getPackageName(), bitmap);
                    launcherItem.setImagePath(imagePath);
                }
                change(launcherItem, false);
            } else {
                String stringComponentName = launcherItem.getStringComponentName();
                if (stringComponentName != null && !componentNamesInCollection.contains(stringComponentName)) {
                    componentNamesInCollection.add(stringComponentName);
                    listItemsAdapter.setGroupData(searching ? getSearchData() : getData());
                    listItemsAdapter.notifyDataSetChanged();
                    change(launcherItem, false);
                }
            }
        }
    }

    /**
     * Menu item ids are indexes into list: id 0 is "ALL_APPS", followed by localized categories
     * that contain at least one preloaded app. With list ["ALL_APPS", c1, c2], the item with id 2
     * sets appCategory to c2. Labels are looked up by the lower-cased key.
     */
    private void loadMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), spinner);
        final List<String> list = new ArrayList<>();
        list.add("ALL_APPS");
        List<String> filteredCategories = new ArrayList<>();
        List<String> categories = NineCardsCategory.getOrderedLocalizedCategories(contextUtils);
        for (String category : categories) {
            if (preloadManager.categoryContainsApps(category)) {
                filteredCategories.add(category);
            }
        }
        list.addAll(filteredCategories);
        for (int i = 0; i < list.size(); i++) {
            popupMenu.getMenu().add(0, i, i, contextUtils.getString(list.get(i).toLowerCase(Locale.ENGLISH)));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                appCategory = list.get(menuItem.getItemId());
                reloadCategory();
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The grid is rebuilt at once with local apps only. For a specific category it is rebuilt
     * again once a 200 response with a non-empty recommendation list arrives while the fragment is
     * still attached.
     */
    private void reloadCategory() {
        spinner.setText(contextUtils.getString(appCategory.toLowerCase(Locale.ENGLISH)));
        googlePlayRecommendationItems = null;
        reloadData();
        if (!TextUtils.isEmpty(appCategory) && !appCategory.equals("ALL_APPS")) {
            persistenceNineCardService.recommendationApps(appCategory, new UserAuthenticatedCallback<GooglePlayRecommendation>(getActivity()) {
                @Override
                public void onResponse(Response<GooglePlayRecommendation> googlePlayRecommendationResponse) {
                    super.onResponse(googlePlayRecommendationResponse);
                    if (isAdded() && googlePlayRecommendationResponse.getStatusCode() == 200 && googlePlayRecommendationResponse.getResult() != null &&
                            googlePlayRecommendationResponse.getResult().getItems() != null && googlePlayRecommendationResponse.getResult().getItems().size() > 0) {
                        googlePlayRecommendationItems = googlePlayRecommendationResponse.getResult().getItems();
                        reloadData();
                    }
                }
            });
        }

    }

    /**
     * Setting the adapter again scrolls the list to the top, so the first visible position is
     * captured before and restored after.
     */
    private void reloadData() {
        searching = false;
        int position = listView.getFirstVisiblePosition();
        listItemsAdapter.setGroupData(getData());
        listView.setAdapter(listItemsAdapter);
        listView.setSelection(position);
    }

    private void change(LauncherItem launcherItem, boolean byLauncher) {
        ((NineCardsLauncherActivity) getActivity()).addItemInCollection(launcherItem, byLauncher);
    }

    /**
     * Example: with appCategory "X" and ten apps, three of them in category X, this yields three
     * rows. If recommendations exist, a header row follows with one row per recommendation, each
     * marked as not in the collection.
     */
    private List<GroupItem<LauncherItemData>> getData() {
        List<LauncherItem> items = new ArrayList<>();
        if (apps != null) {
            if (appCategory.equals("ALL_APPS")) {
                items.addAll(apps);
            } else {
                int count = apps.size();
                for (int i = 0; i < count; i++) {
                    if (appCategory.equals(apps.get(i).getCategory())) {
                        items.add(apps.get(i));
                    }
                }
            }
        }
        List<GroupItem<LauncherItemData>> data = new ArrayList<>();
        for (LauncherItem app : items) {
            LauncherItemData launcherItemData = new LauncherItemData();
            launcherItemData.setLauncherItem(app);
            String stringComponentName = app.getStringComponentName();
            // An app counts as added when its full component name matches, or when its package
            // name matches an entry stored without a component.
            launcherItemData.setInCollection(componentNamesInCollection.contains(stringComponentName) || packagesInCollection.contains(app.getPackageName()));
            data.add(new GroupItem<LauncherItemData>(launcherItemData));
        }
        if (googlePlayRecommendationItems != null && googlePlayRecommendationItems.size() > 0) {
            data.add(new GroupItem<LauncherItemData>(getString(R.string.recommendations)));
            for (GooglePlayRecommendationItems recommendationItem : googlePlayRecommendationItems) {
                LauncherItemData launcherItemData = new LauncherItemData();
                LauncherItem launcherItem = launcherManager.toLauncherItem(recommendationItem, recommendationItem.getApp().getIcon());
                launcherItemData.setLauncherItem(launcherItem);
                launcherItemData.setInCollection(false);
                data.add(new GroupItem<LauncherItemData>(launcherItemData));
            }
        }
        return data;
    }

    /**
     * Local matches come from preloadManager.getApps(text) for any non-empty trimmed text. The
     * Google Play search is scheduled only for two or more characters, so a single character
     * leaves only local results.
     */
    private void search() {
        if (isAdded()) {
            foundApps.clear();
            googlePlayPackages.clear();
            String text = searchView.getEditText().getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                foundApps = preloadManager.getApps(text);
            }
            reloadListInSearch();
            if (text.length() > 1 && isAdded()) {
                handler.removeCallbacks(runnable);
                runnable.setText(text);
                handler.postDelayed(runnable, 400);
            }
        }
    }

    private void reloadListInSearch() {
        if (isAdded()) {
            searching = true;
            int position = listView.getFirstVisiblePosition();
            listItemsAdapter.setGroupData(getSearchData());
            listView.setAdapter(listItemsAdapter);
            listView.setSelection(position);
        }
    }

    private void googlePlaySearch(final String text) {
        if (isAdded()) {
            // The rest client is asked to cancel requests tied to this activity before the new
            // search is issued.
            restClientProvider.get().cancelRequests(getActivity(), true);
            Log.d("9Cards", "Search: '" + text + "'");
            persistenceNineCardService.googlePlaySearch(text, new UserAuthenticatedCallback<GooglePlaySearch>(getActivity()) {
                @Override
                public void onResponse(Response<GooglePlaySearch> googlePlayPackagesResponse) {
                    super.onResponse(googlePlayPackagesResponse);
                    // Results are applied only if the query still matches the field's current
                    // (trimmed) text.
                    if (googlePlayPackagesResponse.getStatusCode() == 200 && text.equals(searchView.getEditText().getText().toString().trim()) && googlePlayPackagesResponse.getResult() != null &&
                            googlePlayPackagesResponse.getResult().getDoc() != null && googlePlayPackagesResponse.getResult().getDoc().size() > 0 && googlePlayPackagesResponse.getResult().getDoc().get(0).getApps() != null &&
                            googlePlayPackagesResponse.getResult().getDoc().get(0).getApps().size() > 0) {
                        googlePlayPackages = googlePlayPackagesResponse.getResult().getDoc().get(0).getApps();
                        reloadListInSearch();
                    }
                }

                @Override
                protected GooglePlaySearch parseResponse(String json) throws Throwable {
                    return super.parseResponse(json);
                }
            });
        }
    }

    /**
     * Local matches whose component name is already in the collection are left out. The package
     * names of the remaining matches hide duplicates in the Google Play section. Example: local A
     * and B with A added, Play returning B and C, gives rows B, header, C.
     */
    private List<GroupItem<LauncherItemData>> getSearchData() {
        List<GroupItem<LauncherItemData>> data = new ArrayList<>();
        List<String> packageNameFound = new ArrayList<>();
        for (LauncherItem app : foundApps) {
            if (!componentNamesInCollection.contains(app.getStringComponentName())) {
                packageNameFound.add(app.getPackageName());
                LauncherItemData launcherItemData = new LauncherItemData();
                launcherItemData.setLauncherItem(app);
                data.add(new GroupItem<LauncherItemData>(launcherItemData));
            }
        }
        // The Google Play header is added only when remote results exist, even if every result is
        // then skipped as a local duplicate.
        if (googlePlayPackages.size() > 0) {
            data.add(new GroupItem<LauncherItemData>(getString(R.string.googlePlayTitle)));
            for (GooglePlayApp app : googlePlayPackages) {
                if (!packageNameFound.contains(app.getPackageName())) {
                    LauncherItemData launcherItemData = new LauncherItemData();
                    launcherItemData.setLauncherItem(launcherManager.toLauncherItem(app));
                    launcherItemData.setInCollection(false);
                    data.add(new GroupItem<LauncherItemData>(launcherItemData));
                }
            }
        }
        return data;
    }

    /**
     * Holds the query for the delayed search. The base run does nothing; the fragment's anonymous
     * subclass reads text in its own run.
     */
    private static class RunnableText implements Runnable {

        protected String text;

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public void run() {
        }

    }

    /**
     * Orders apps by title, case-insensitively, using the default-locale toLowerCase; a null title
     * would throw.
     */
    public static final class NamesComparator implements Comparator<LauncherItem> {

        @Override
        public int compare(LauncherItem one, LauncherItem two) {
            return one.getTitle().toLowerCase().compareTo(two.getTitle().toLowerCase());
        }

    }

}
