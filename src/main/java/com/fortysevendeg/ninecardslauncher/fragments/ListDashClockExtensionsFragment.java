/*
 * Lists the DashClock extensions that ExtensionManager reports as available. Tapping one makes it
 * the only active extension and, if that extension already has data, shows its expanded title in a
 * toast. onCreateView finds the views and takes the manager singleton, and onViewCreated then
 * loads the adapter from it. The list is filled right away, so the progress bar is never shown.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.ComponentName;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.adapters.ListDashClockExtensionsAdapter;
import com.fortysevendeg.ninecardslauncher.dashclock.ExtensionHost;
import com.fortysevendeg.ninecardslauncher.dashclock.ExtensionManager;
import com.fortysevendeg.ninecardslauncher.dashclock.ExtensionManager.ExtensionListing;
import com.fortysevendeg.ninecardslauncher.dashclock.ExtensionManager.ExtensionWithData;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.analytics.AnalyticService;

import roboguice.fragment.RoboFragment;

public class ListDashClockExtensionsFragment
		extends RoboFragment {

	private TextView title;

	private TextView spinner;

	@Inject
	AnalyticService analyticService;

	private ListView listView;

	private ProgressBar progressBar;

	private ListDashClockExtensionsAdapter listDashClockExtensionsAdapter;

	private ExtensionManager extensionManager;

	private ExtensionHost extensionHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title is fixed and the spinner is hidden, because this screen has no filter.
		View view = inflater.inflate(R.layout.simple_list_fragment, container, false);
		title = (TextView) view.findViewById(R.id.simple_content_title);
		title.setText(R.string.nineCardsExtensions);
		spinner = (TextView) view.findViewById(R.id.simple_content_spinner);
		spinner.setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setVisibility(View.VISIBLE);
		if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
			listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
		}
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					change(listDashClockExtensionsAdapter.getItem(position));
				}
			});
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		progressBar.setVisibility(View.GONE);
		// The manager is taken here because onViewCreated, which runs after this method, reads
		// from it.
		extensionManager = ExtensionManager.getInstance(getActivity());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Analytics.Collections.Events.CollectionsRecommendationsListShown.track(analyticService);
		listDashClockExtensionsAdapter = new ListDashClockExtensionsAdapter(getActivity());
		// The available extensions are loaded once; the list is not refreshed later.
		listDashClockExtensionsAdapter.load(extensionManager.getAvailableExtensions());
		listView.setAdapter(listDashClockExtensionsAdapter);
	}

	/**
	 * The double-brace ArrayList is an anonymous subclass holding just the tapped component, so
	 * this replaces the whole active set with that one extension.
	 */
	private void change(final ExtensionListing extensionListing) {
		extensionManager.setActiveExtensions(new ArrayList<ComponentName>() {
			{
				add(extensionListing.componentName);
			}
		});
		List<ExtensionWithData> data = extensionManager.getActiveExtensionsWithData();
		for (ExtensionWithData extensionWithData : data) {
			// Only the tapped extension gives a toast, and only when latestData is already there;
			// if its data has not arrived yet, nothing is shown.
			if (extensionWithData.listing.componentName.equals(extensionListing.componentName) && extensionWithData.latestData != null) {
				Toast.makeText(getActivity(), extensionWithData.latestData.expandedTitle(), Toast.LENGTH_LONG).show();
			}
		}
	}


}
