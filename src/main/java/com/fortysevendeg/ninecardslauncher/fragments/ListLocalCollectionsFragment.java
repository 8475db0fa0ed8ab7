/*
 * Shows suggested collections that the user has not created yet, so one can be picked and created.
 * The order is: the morning, night and work moments, then contacts, then each app category in its
 * ordered sequence. When the view is created, the list is hidden behind a progress bar while the
 * preload manager fetches apps. Its callback builds one LocalCollection for each collection type
 * that launcherManager reports as missing, hands them to the adapter and then swaps the spinner
 * for the list. Every click casts getActivity() to NineCardsLauncherActivity, so the fragment only
 * works inside that activity.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListLocalCollectionsAdapter;
import com.fortysevendeg.ninecardslauncher.models.LocalCollection;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsCategory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ListLocalCollectionsFragment extends RoboFragment {

    @Inject
    LauncherManager launcherManager;

    @InjectView(tag = "simple_content_icon")
    private ImageView icon;

    @InjectView(tag = "simple_content_title")
    TextView title;

    @InjectView(tag = "simple_content_title_button")
    private LinearLayout titleButton;

    @InjectView(tag = "simple_content_add_collection")
    private ImageView addCollection;

    @InjectView(tag = "list")
    ListView list;

    @InjectView(tag = "progressbar")
    private ProgressBar progressBar;

    @Inject
    PreloadManager preloadManager;

    @Inject
    ContextUtils contextUtils;

    @Inject
    AnalyticService analyticService;

    /**
     * Stays null until the preload callback runs. The row click listener reads it, but no row can
     * be clicked until this adapter has been set on the list.
     */
    private ListLocalCollectionsAdapter listLocalCollectionsAdapter;

    public ListLocalCollectionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes attachToRoot as false because the fragment manager attaches the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.simple_list_local_collection_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tracked every time the view is created, so the event fires again whenever the fragment's
        // view is rebuilt.
        Analytics.Collections.Events.CollectionsListShown.track(analyticService);

        title.setText(R.string.localCollections);

        addCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NineCardsLauncherActivity) getActivity()).wizardFreeCollections();
            }
        });

        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NineCardsLauncherActivity) getActivity()).openDrawer();

            }
        });

        icon.setImageResource(R.drawable.sliding_menu_icon_local_collection);

        // With a translucent soft navigation bar, the list draws underneath it, so bottom padding
        // of the bar's height keeps the last rows reachable.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            list.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }

        // The spinner stays up until the preload callback reverses both visibilities once the
        // adapter is filled.
        list.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        preloadManager.getApps(new PreloadManager.PreloadAppsListener() {
            @Override
            public void onTaskFinished(List<LauncherItem> launcherItems, boolean isFromCache) {
                // The preload can finish after the user has left the screen.
                if (!isAdded()) {
                    return;
                }
                // A single listener serves every row. Each row view carries its position as an
                // Integer tag, which maps the click back to the LocalCollection at that index.
                listLocalCollectionsAdapter = new ListLocalCollectionsAdapter(getActivity(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = (Integer) v.getTag();
                                LocalCollection item = listLocalCollectionsAdapter
                                        .getItem(pos);
                                ((NineCardsLauncherActivity) getActivity())
                                        .closeAndCreateCollection(item.getType(),
                                                item.getCategory(), null
                                        );
                            }
                        }
                );
                // The order in which entries are added here is the order the list displays them.
                List<LocalCollection> localCollectionsToAdd = new ArrayList<>();

                // Non-app collection types are looked up with a null category. A suggestion is
                // built only when the user does not already have that collection.
                if (!launcherManager.hasCollection(CollectionType.HOME_MORNING, null)) {
                    LocalCollection localCollection = new LocalCollection();
                    localCollection.setType(CollectionType.HOME_MORNING);
                    localCollection.setName(
                            getString(R.string.homeMorning));
                    localCollection.setDescription(
                            getString(R.string.yourMoments));
                    localCollection.setIcon("home");
                    // The same moment app list feeds the total count, the icon URIs and the
                    // titles. Both lists are built in app order, so icon and name at the same
                    // index belong to the same app.
                    List<LauncherItem> homeMorningApps = preloadManager
                            .getAppsForMoment(CollectionType.HOME_MORNING);
                    localCollection.setTotalApps(homeMorningApps.size());

                    List<String> iconsUri = new ArrayList<>();
                    for (LauncherItem app : homeMorningApps) {
                        iconsUri.add(AppUtils.getPathContentUri(app.getImagePath()));
                    }
                    localCollection.setIconsUri(iconsUri);

                    List<String> names = new ArrayList<>();
                    for (LauncherItem app : homeMorningApps) {
                        names.add(app.getTitle());
                    }
                    localCollection.setNames(names);
                    localCollectionsToAdd.add(localCollection);
                }

                // Follows the same pattern as the morning moment: a count plus parallel icon and
                // title lists from the night moment apps.
                if (!launcherManager.hasCollection(CollectionType.HOME_NIGHT, null)) {
                    LocalCollection localCollection = new LocalCollection();
                    localCollection.setType(CollectionType.HOME_NIGHT);
                    localCollection.setName(
                            getString(R.string.homeNight));
                    localCollection.setDescription(
                            getString(R.string.yourMoments));
                    localCollection.setIcon("night");
                    List<LauncherItem> nightApps = preloadManager
                            .getAppsForMoment(CollectionType.HOME_NIGHT);
                    localCollection.setTotalApps(nightApps.size());

                    List<String> iconsUri = new ArrayList<>();
                    for (LauncherItem app : nightApps) {
                        iconsUri.add(AppUtils.getPathContentUri(app.getImagePath()));
                    }
                    localCollection.setIconsUri(iconsUri);

                    List<String> names = new ArrayList<>();
                    for (LauncherItem app : nightApps) {
                        names.add(app.getTitle());
                    }
                    localCollection.setNames(names);
                    localCollectionsToAdd.add(localCollection);
                }

                // Follows the same pattern again for the work moment, with its own string, icon
                // name and moment apps.
                if (!launcherManager.hasCollection(CollectionType.WORK, null)) {
                    LocalCollection localCollection = new LocalCollection();
                    localCollection.setType(CollectionType.WORK);
                    localCollection.setName(
                            getString(R.string.work));
                    localCollection.setDescription(
                            getString(R.string.yourMoments));
                    localCollection.setIcon("work");
                    List<LauncherItem> workApps = preloadManager
                            .getAppsForMoment(CollectionType.WORK);
                    localCollection.setTotalApps(workApps.size());

                    List<String> iconsUri = new ArrayList<>();
                    for (LauncherItem app : workApps) {
                        iconsUri.add(AppUtils.getPathContentUri(app.getImagePath()));
                    }
                    localCollection.setIconsUri(iconsUri);

                    List<String> names = new ArrayList<>();
                    for (LauncherItem app : workApps) {
                        names.add(app.getTitle());
                    }
                    localCollection.setNames(names);

                    localCollectionsToAdd.add(localCollection);
                }

                if (!launcherManager.hasCollection(CollectionType.CONTACTS, null)) {
                    LocalCollection localCollection = new LocalCollection();
                    localCollection.setType(CollectionType.CONTACTS);
                    localCollection.setName(getString(R.string.contacts));
                    localCollection.setDescription(getString(R.string.yourContacts));
                    localCollection.setIcon("contacts");
                    List<ContactLauncherItem> contacts = preloadManager.getFavoriteContacts();
                    // The count is capped at nine, so 14 favorites give 9 and 5 give 5. The icon
                    // and name lists below still take every contact, so they can be longer than
                    // the count.
                    localCollection.setTotalApps(contacts.size() > 9 ? 9 : contacts.size());

                    List<String> iconsUri = new ArrayList<>();
                    for (ContactLauncherItem contact : contacts) {
                        // Contacts supply their photo URI as is, while app icons pass their image
                        // path through AppUtils.getPathContentUri.
                        iconsUri.add(contact.getUriPhoto());
                    }
                    localCollection.setIconsUri(iconsUri);

                    List<String> names = new ArrayList<>();
                    for (ContactLauncherItem contact : contacts) {
                        names.add(contact.getTerm());
                    }
                    localCollection.setNames(names);

                    localCollectionsToAdd.add(localCollection);
                }

                // One suggestion is made for each category that has no APPS collection yet, in the
                // order the ordered category list returns.
                for (String category : NineCardsCategory.getOrderedLocalizedCategories(contextUtils)) {
                    if (!launcherManager.hasCollection(CollectionType.APPS, category)) {
                        LocalCollection localCollection = new LocalCollection();
                        localCollection.setType(CollectionType.APPS);
                        localCollection.setCategory(category);
                        // The category is lower-cased with Locale.ENGLISH so the result does not
                        // change with the device locale. That lowercase form is used both as the
                        // string resource name and as the icon name.
                        localCollection.setName(contextUtils.getString(category.toLowerCase(Locale.ENGLISH)));
                        localCollection.setDescription(getString(R.string.yourApps));
                        localCollection.setIcon(category.toLowerCase(Locale.ENGLISH));
                        // The count comes from the returned Collection, and the preview icons and
                        // titles come from its item list, again kept in matching order.
                        Collection items = preloadManager.addCollection(category, 0);
                        List<LauncherItem> collectionItems = items.getItems();
                        localCollection.setTotalApps(items.size());

                        List<String> iconsUri = new ArrayList<>();
                        for (LauncherItem collectionItem : collectionItems) {
                            iconsUri.add(AppUtils.getPathContentUri(collectionItem.getImagePath()));
                        }
                        localCollection.setIconsUri(iconsUri);

                        List<String> names = new ArrayList<>();
                        for (LauncherItem collectionItem : collectionItems) {
                            names.add(collectionItem.getTitle());
                        }
                        localCollection.setNames(names);

                        localCollectionsToAdd.add(localCollection);
                    }
                }

                // All suggestions are loaded in a single call only after every type has been
                // checked, then the list becomes visible.
                listLocalCollectionsAdapter.load(localCollectionsToAdd);
                list.setAdapter(listLocalCollectionsAdapter);

                list.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
