/*
 * Shows the available extensions as a tappable list and hands the chosen one to the hosting
 * launcher activity. onCreateView inflates the shared simple-list layout, titles it, hides the
 * spinner and progress bar, and fetches the ExtensionManager. onViewCreated then fills a
 * ListNineCardsExtensionsAdapter from that manager's available extensions. It relies on listView
 * and extensionManager having been set in onCreateView, so the two callbacks must run in that
 * order.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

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
import com.fortysevendeg.ninecardslauncher.adapters.ListNineCardsExtensionsAdapter;
import com.fortysevendeg.ninecardslauncher.extensions.ExtensionHost;
import com.fortysevendeg.ninecardslauncher.extensions.ExtensionManager;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.google.inject.Inject;

import ly.apps.api.analytics.AnalyticService;

import roboguice.fragment.RoboFragment;

public class ListNineCardsExtensionsFragment
        extends RoboFragment {

    private static final String TAG = ListNineCardsExtensionsFragment.class.getSimpleName();

    private TextView title;

    private TextView spinner;

    private ListView listView;

    private ProgressBar progressBar;

    @Inject
    AnalyticService analyticService;

    @Inject
    LauncherManager launcherManager;

    private ListNineCardsExtensionsAdapter listNineCardsExtensionsAdapter;

    private ExtensionHost extensionHost;

    private ExtensionManager extensionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list_fragment, container, false);
        title = (TextView) view.findViewById(R.id.simple_content_title);
        title.setText(R.string.nineCardsExtensions);
        spinner = (TextView) view.findViewById(R.id.simple_content_spinner);
        spinner.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);
        // With a translucent soft navigation bar the list would draw under it, so bottom padding
        // equal to the bar's height keeps the last rows reachable.
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The adapter field is read at click time rather than captured here; it is assigned in
            // onViewCreated, before any row can be tapped.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                change(listNineCardsExtensionsAdapter.getItem(position));
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        // Held in a field because the list is filled from it later, in onViewCreated.
        extensionManager = ExtensionManager.getInstance(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.Collections.Events.CollectionsRecommendationsListShown.track(analyticService);
        listNineCardsExtensionsAdapter = new ListNineCardsExtensionsAdapter(getActivity());
        // The adapter is loaded before it is attached, so the list shows its full contents on
        // first layout.
        listNineCardsExtensionsAdapter.load(extensionManager.getAvailableExtensions());
        listView.setAdapter(listNineCardsExtensionsAdapter);
    }

    /**
     * The cast ties this fragment to NineCardsLauncherActivity; in any other host activity the
     * click ends in a ClassCastException.
     */
    private void change(ExtensionManager.ExtensionListing extensionListing){
        ((NineCardsLauncherActivity) getActivity()).updateExtension(extensionListing);
    }

}
