/*
 * Lists recommended collections fetched from the server, and starts a background service to build
 * the one the user taps. onViewCreated attaches an empty adapter and asks
 * PersistenceNineCardServiceImpl for the recommendations. The callback fills the adapter when the
 * reply arrives. A tap puts the chosen item into an Intent for
 * CreateCollectionRecommendationService and then closes the add-collection screen through the
 * launcher activity.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListCollectionsRecommendationsAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.CollectionRecommendations;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionRecommendationService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.google.inject.Inject;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.persistence.PersistenceService;

import roboguice.fragment.RoboFragment;

public class ListCollectionsRecommendationsFragment extends RoboFragment {

    private ListCollectionsRecommendationsAdapter listCollectionsRecommendationsAdapter;

    private ListView listView;

    private TextView title;

    /**
     * The spinner is hidden in onCreateView, because this screen has no filter choice.
     */
    private TextView spinner;

    private ProgressBar progressBar;

    @Inject
    PersistenceService persistenceService;


    @Inject
    ContextUtils contextUtils;

    @Inject
    AnalyticService analyticService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list_fragment, container, false);

        title = (TextView) view.findViewById(R.id.simple_content_title);
        title.setText(R.string.recommendations);
        spinner = (TextView) view.findViewById(R.id.simple_content_spinner);
        spinner.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.list);

        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                    long l) {
                Intent intent = new Intent(getActivity(), CreateCollectionRecommendationService.class);
                // The adapter item is sent as an Intent extra, so the service gets its own copy of
                // the recommendation and not this fragment's object.
                intent.putExtra(CreateCollectionRecommendationService.KEY_COLLECTION_RECOMMENDATION,
                                listCollectionsRecommendationsAdapter.getItem(position));
                // The service is started before the screen closes, so the creation work continues
                // after this fragment goes away.
                getActivity().startService(intent);
                ((NineCardsLauncherActivity) getActivity()).closeAddCollection();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Analytics.Collections.Events.CollectionsRecommendationsListShown.track(analyticService);

        listCollectionsRecommendationsAdapter = new ListCollectionsRecommendationsAdapter(getActivity());
        // The adapter is attached before the request, so the list starts empty until the callback
        // loads it.
        listView.setAdapter(listCollectionsRecommendationsAdapter);

        ((PersistenceNineCardServiceImpl) persistenceService).recommendationCollections(new UserAuthenticatedCallback<CollectionRecommendations>(contextUtils.getContext()) {

            @Override
            public void onResponse(Response<CollectionRecommendations> collectionRecommendationsResponse) {
                // The superclass onResponse runs first, before the status code is checked here.
                super.onResponse(collectionRecommendationsResponse);
                // Items are loaded only on status 200; any other status leaves the adapter empty.
                if (collectionRecommendationsResponse.getStatusCode() == 200) {
                    listCollectionsRecommendationsAdapter.load(collectionRecommendationsResponse.getResult().getItems());
                }

                // These two steps run whatever the status, so a failed request ends with an empty
                // list and no progress bar instead of a spinner that never stops.
                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

        });

    }

}
