/*
 * Shows the collections a user can still add, as a grid, and turns a tap into a call on the
 * launcher activity. onCreateView inflates the layout and wires the click listener. onViewCreated
 * then builds the list of keys from LauncherManager and loads it into a ListCollectionsAdapter.
 * The listener reads from that adapter, so it depends on onViewCreated having run before any tap.
 * The "FREE" and "RECOMMENDATIONS" keys open wizards, and every other key creates a collection
 * directly.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListCollectionsAdapter;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsCategory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.fragment.RoboFragment;

public class ListCollectionsFragment extends RoboFragment {

    /**
     * Created in onViewCreated, not in onCreateView where the listener using it is registered.
     */
    private ListCollectionsAdapter listCollectionsAdapter;

    private GridView grid;

    private TextView title;

    private ProgressBar progressBar;

    @Inject
    ContextUtils contextUtils;

    @Inject
    AnalyticService analyticService;

    @Inject
    LauncherManager launcherManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_grid_collection_fragment, container, false);

        title = (TextView) view.findViewById(R.id.simple_content_title);
        title.setText(R.string.newCollection);
        grid = (GridView) view.findViewById(R.id.grid);

        // Pads the bottom by the navigation bar height so the last row is not hidden under a
        // translucent soft navigation bar.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            grid.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The tapped key is read back from the adapter, so it matches the list built in
                // onViewCreated.
                String collectionType = listCollectionsAdapter.getItem(position);
                CollectionType type;
                // The name stays empty only for "CONTACTS"; every other branch passes the key
                // itself as the name.
                String name = "";
                if (collectionType.equals("CONTACTS")) {
                    type = CollectionType.CONTACTS;
                } else if (collectionType.equals("home_morning")) {
                    type = CollectionType.HOME_MORNING;
                    name = collectionType;
                } else if (collectionType.equals("home_night")) {
                    type = CollectionType.HOME_NIGHT;
                    name = collectionType;
                } else if (collectionType.equals("work")) {
                    type = CollectionType.WORK;
                    name = collectionType;
                } else if (collectionType.equals("transit")) {
                    type = CollectionType.TRANSIT;
                    name = collectionType;
                } else {
                    type = CollectionType.APPS;
                    name = collectionType;
                }
                // The type and name worked out above are used only on the last branch; "FREE" and
                // "RECOMMENDATIONS" go to their wizards and ignore them.
                if(collectionType.equals("FREE")){
                    ((NineCardsLauncherActivity) getActivity()).wizardFreeCollections();
                }else if(collectionType.equals("RECOMMENDATIONS")){
                    ((NineCardsLauncherActivity) getActivity()).wizardRecommendationsCollections();
                }else{
                    ((NineCardsLauncherActivity)getActivity()).closeAndCreateCollection(type, name, null);
                }


            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list-shown event is tracked each time the view is created.
        Analytics.Collections.Events.CollectionsListShown.track(analyticService);

        listCollectionsAdapter = new ListCollectionsAdapter(getActivity());
        List<String> typeCollections = new ArrayList<String>();
        // "FREE" always comes first, whatever collections already exist.
        typeCollections.add("FREE");
        // Each fixed type is offered only while LauncherManager reports no collection of that
        // type; the null second argument means no category is given.
        if (!launcherManager.hasCollection(CollectionType.HOME_MORNING, null)) {
            typeCollections.add("home_morning");
        }
        if (!launcherManager.hasCollection(CollectionType.HOME_NIGHT, null)) {
            typeCollections.add("home_night");
        }
        if (!launcherManager.hasCollection(CollectionType.WORK, null)) {
            typeCollections.add("work");
        }
        if (!launcherManager.hasCollection(CollectionType.CONTACTS, null)) {
            typeCollections.add("CONTACTS");
        }
        // Categories keep the order from NineCardsCategory, and each is dropped once an APPS
        // collection for it exists.
        for (String appCategory : NineCardsCategory.getOrderedLocalizedCategories(contextUtils)) {
            if (!launcherManager.hasCollection(CollectionType.APPS, appCategory)) {
                typeCollections.add(appCategory);
            }
        }
        listCollectionsAdapter.load(typeCollections);
        grid.setAdapter(listCollectionsAdapter);
        // The list is built synchronously, so the grid is shown and the progress bar hidden as
        // soon as the adapter is set.
        grid.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }

}
