/*
 * Shows app recommendations for one category and lets the user add a recommended app to a launcher
 * collection, either to install now or to keep for later. onCreate reads the fragment arguments
 * and records which app packages the target collection already holds. onViewCreated wires up the
 * views and the adapter, then reload fetches the recommendations and switches between loading,
 * list and message states. A row click goes through change, which finds the app icon in the image
 * cache or downloads it on a background task, builds a LauncherItem and hands it to the host
 * activity. Both click handlers read packagesInCollection, and only the later handler adds to it.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListAppsRecommendationsAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendation;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendationItems;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.images.ImageService;
import ly.apps.api.services.persistence.PersistenceService;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ListAppsRecommendationsFragment extends RoboFragment {

    @Inject
    PersistenceService persistenceService;

    @InjectView(tag = "simple_content_message_button")
    private Button messageButton;

    @InjectView(tag = "simple_content_title_button")
    private LinearLayout titleButton;

    @InjectView(tag = "simple_content_message_title")
    private TextView messageTitle;

    @InjectView(tag = "simple_content_message_content")
    private LinearLayout messageContent;

    @InjectView(tag = "list")
    ListView listView;

    @InjectView(tag = "progressbar")
    private ProgressBar progressBar;

    @InjectView(tag = "simple_content_title")
    private TextView title;

    private ListAppsRecommendationsAdapter listAppsRecommendationsAdapter;

    @Inject
    LauncherManager launcherManager;

    @Inject
    ImageService imageService;

    @Inject
    AnalyticService analyticService;

    @Inject
    ContextUtils contextUtils;

    /**
     * Default category, used when the arguments carry no "__app_category__" key.
     */
    private String appCategory = "ALL_APPS";

    /**
     * Index of the target collection in the LauncherManager; -1 means no collection was passed, so
     * no packages are preloaded.
     */
    private int currentCollection;

    // Packages already in the collection
    private List<String> packagesInCollection = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check arguments
        Bundle extras = getArguments();
        // Set to -1 before the key lookup so a missing "__current_collection__" reads as no
        // collection; getArguments must return a Bundle here or containsKey throws.
        currentCollection = -1;
        if (extras.containsKey("__app_category__")) {
            appCategory = extras.getString("__app_category__");
        }
        if (extras.containsKey("__current_collection__")) {
            currentCollection = extras.getInt("__current_collection__");
        }

        // Obtain the app already added to the collection
        if (currentCollection >= 0) {
            Collection collection = launcherManager.getCollection(currentCollection);
            int count = collection.size();
            for (int i = 0; i < count; i++) {
                LauncherItem launcherItem = collection.get(i);
                if (launcherItem.getType().equals(CardType.APP) || launcherItem.getType()
                        .equals(CardType.RECOMMENDED_APP)) {
                    packagesInCollection.add(launcherItem.getPackageName());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tracked on every view creation, so recreating the view records the event again.
        Analytics.Recommendations.Events.AppRecommendationsListShown.track(analyticService);
        View view = inflater.inflate(R.layout.simple_list_app_recommendation_fragment, container,
                false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The retry label is set once here; showMessage decides whether the button is visible.
        messageButton.setText(R.string.retry);
        // The title tap casts the host to NineCardsLauncherActivity, so the fragment must live
        // inside that activity.
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NineCardsLauncherActivity) getActivity()).openDrawer();
            }
        });
        title.setText(R.string.recommendations);

        // Scroll listener
        listView.setOnScrollListener(
                new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        // Bottom padding keeps the last rows clear of a translucent soft navigation bar.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }

        // The first listener handles install now and the second handles install later; both take
        // the row position from the clicked view's tag.
        listAppsRecommendationsAdapter = new ListAppsRecommendationsAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is parsed as text, so a tag of "3" selects adapter item 3; a tag that is
                // not a number throws NumberFormatException.
                int position = Integer.parseInt(view.getTag().toString());
                GooglePlayRecommendationItems item = listAppsRecommendationsAdapter.getItem(position);
                String packageName = item.getApp().getPackageName();
                Analytics.Recommendations.Events.PackagedInstalledNowClicked.track(analyticService, packageName);
                Analytics.Recommendations.Events.InstallNowClicked.track(analyticService, "Position_" + position);
                // A null package, or one already in the collection, skips building a card and
                // passes only the collection index and package name to the activity.
                if (packageName == null
                        || packagesInCollection.contains(packageName)) {
                    ((NineCardsLauncherActivity) getActivity()).closeAddItemInCollectionAndInstall(currentCollection, packageName);
                } else {
                    // Otherwise a full card is built with install set to true; the package is not
                    // added to packagesInCollection on this path.
                    change(item, true);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = Integer.parseInt(view.getTag().toString());
                GooglePlayRecommendationItems item = listAppsRecommendationsAdapter.getItem(position);
                String packageName = item.getApp().getPackageName();
                Analytics.Recommendations.Events.PackagedInstalledLaterClicked.track(analyticService, packageName);
                Analytics.Recommendations.Events.InstallLaterClicked.track(analyticService, "Position_" + position);
                // A package already present, or a null one, makes the later tap a no-op.
                if (packageName == null
                        || packagesInCollection.contains(packageName)) {
                    return;
                } else {
                    // Recording the package before change means a repeated later tap on this row
                    // returns early instead of adding a duplicate card.
                    packagesInCollection.add(item.getApp().getPackageName());
                }
                change(item, false);
            }
        });
        listView.setAdapter(listAppsRecommendationsAdapter);
        // Loads the first page of results as soon as the views and adapter exist.
        reload();
    }

    private void reload() {
        // The spinner stays up until the callback picks a list or message state.
        showLoading();
        ((PersistenceNineCardServiceImpl) persistenceService).
                recommendationApps(appCategory,
                        new UserAuthenticatedCallback<GooglePlayRecommendation>(contextUtils.getContext()) {
                            @Override
                            public void onResponse(Response<GooglePlayRecommendation> response) {
                                super.onResponse(response);
                                // The response can arrive after the fragment is detached, and then
                                // the views and activity cannot be used, so the result is dropped.
                                if (isAdded()) {
                                    // Only a 200 status with a non-null body counts as success;
                                    // any other status, or a missing body, shows the server error
                                    // with a retry button.
                                    if (response.getStatusCode() == 200 && response.getResult() != null) {
                                        List<GooglePlayRecommendationItems> items = response.getResult().getItems();
                                        // The adapter is loaded even with an empty list, so a
                                        // retry that returns no items also clears earlier rows.
                                        listAppsRecommendationsAdapter.load(items);
                                        if (items.size() > 0) {
                                            showList();
                                        } else {
                                            // A null listener hides the retry button, so an empty
                                            // result offers no retry.
                                            showMessage(R.string.noItems, null);
                                        }
                                    } else {
                                        showMessage(R.string.errorConnectingServer, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Retry runs the whole request again, starting with
                                                // the loading state.
                                                reload();
                                            }
                                        });
                                    }
                                }
                            }
                        });
    }

    /**
     * The three show methods set all three visibilities, so exactly one of spinner, list or
     * message is shown.
     */
    private void showLoading() {
        messageContent.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showList() {
        messageContent.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The message text comes from a string resource id, and the button appears only when a
     * listener is given.
     */
    private void showMessage(int res, View.OnClickListener onClickListener) {
        messageTitle.setText(res);
        messageContent.setVisibility(View.VISIBLE);
        if (onClickListener != null) {
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setOnClickListener(onClickListener);
        } else {
            messageButton.setVisibility(View.GONE);
        }
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Looks in memory first and then on disk, and only when the service reports the icon as
     * cached; a hit is saved and turned into a card on the calling thread.
     */
    private void change(final GooglePlayRecommendationItems item, final boolean install) {
        String icon = item.getApp().getIcon();
        Bitmap bitmap = null;
        if (imageService.isCached(icon)) {
            bitmap = imageService.getBitmapCacheFromMemory(icon);
            if (bitmap == null) {
                bitmap = imageService.getBitmapCacheFromDisc(icon);
            }
        }
        if (bitmap != null) {
            String imagePath = launcherManager.saveBitmapDensity(item.getApp().getPackageName(), bitmap);
            LauncherItem launcherItem = launcherManager.toLauncherItem(item, imagePath);
            change(launcherItem, install);
        } else {
            // On a cache miss the icon is fetched from its URL and saved on a background task,
            // because that work is too slow for the UI thread.
            ExecutionUtils.execute(new AsyncTask<Void, Void, LauncherItem>() {

                @Override
                protected LauncherItem doInBackground(Void... voids) {
                    GooglePlayApp app = item.getApp();
                    // The icon is stored under the app's package name, and the returned path goes
                    // into the LauncherItem.
                    String imagePath = launcherManager.saveUrlToBitmap(app.getPackageName(), app.getIcon());
                    LauncherItem launcherItem = launcherManager.toLauncherItem(item, imagePath);
                    return launcherItem;
                }

                @Override
                protected void onPostExecute(LauncherItem launcherItem) {
                    super.onPostExecute(launcherItem);
                    // The task can finish after the fragment has left its activity, so the card is
                    // handed over only while the fragment is still added.
                    if (isAdded()) {
                        change(launcherItem, install);
                    }
                }
            }, new Void[0]);
        }
    }

    /**
     * Both the cached and downloaded paths end here, passing the install flag through unchanged to
     * the activity, which adds the card.
     */
    private void change(LauncherItem launcherItem, boolean install) {
        // Delegate in the activity
        ((NineCardsLauncherActivity) getActivity()).addItemInCollection(launcherItem, install);
    }
}
