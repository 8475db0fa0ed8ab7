/*
 * Shows launcher items in a three-column list, sorted by title and split by section headers on the
 * first letter. A progress bar stays up until reload first runs. onPostCreate builds the adapter
 * and shows any apps preloadManager already has. It then asks preloadManager for a fresh load and
 * redraws only when nothing was shown yet or the package set changed. Tapping an item shows its
 * title in a toast.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.components.MultiColumnsListAdapter;
import com.fortysevendeg.ninecardslauncher.components.PinnedSectionListView;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.PreloadManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.views.AppDrawerItemView;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ly.apps.api.adapters.GroupItem;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class AppDrawerActivity extends RoboFragmentActivity {

	@InjectView(tag = "app_drawer_top_bar") private FrameLayout topBar;

	@InjectView(tag = "app_drawer_list") private PinnedSectionListView list;

	@InjectView(tag = "progressbar") private ProgressBar progressBar;

	@InjectView(tag = "app_drawer_title") private TextView title;

	@Inject PreloadManager preloadManager;

	/**
	 * Sorted in place by reload; comes from the preload cache or from the reload callback.
	 */
	private List<LauncherItem> apps;

	protected MultiColumnsListAdapter<AppDrawerItemView, LauncherItem> adapter;

	private int heightStatusBar;

	private int heightNavigationBar;

	private int heightTopBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
		setContentView(R.layout.app_drawer_activity);
		this.heightStatusBar = (int) getResources().getDimension(R.dimen.status_bar_height);
		this.heightNavigationBar = (int) getResources().getDimension(R.dimen.navigation_bar_height);
		this.heightTopBar = (int) getResources().getDimension(R.dimen.height_top_bar);
		// Hidden until reload has data to show; the progress bar fills the gap.
		list.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		title.setText(R.string.apps);
		adapter = new MultiColumnsListAdapter<AppDrawerItemView, LauncherItem>(AppDrawerActivity.this, AppDrawerItemView.class,
				new MultiColumnsListAdapter.MultiColumnListAdapterListener<LauncherItem>() {
					@Override
					public void onClick(GroupItem<LauncherItem> result) {
						// Section headers are ignored; only item rows show a toast.
						if (!result.isSection()) {
							Toast.makeText(AppDrawerActivity.this, result.getData().getTitle(), Toast.LENGTH_SHORT).show();
						}
					}
				});
		adapter.setColumns(3);

		List<LauncherItem> appsPreloaded = preloadManager.getApps();
		if (appsPreloaded != null) {
			apps = appsPreloaded;
			reload();
		}

		preloadManager.reloadApps(new PreloadManager.PreloadAppsListener() {
			@Override
			public void onTaskFinished(List<LauncherItem> items, boolean isExcuting) {
				// Skips a redraw when the fresh list has the same packages as the one already
				// shown; a null apps means nothing was shown yet.
				if ((apps == null) || (AppUtils.hasDifferentPackages(apps, items))) {
					apps = items;
					reload();
				}

			}
		});

		// Attached here too so the list has an adapter before any data arrives; reload attaches it
		// again.
		list.setAdapter(adapter);

		if (Build.VERSION.SDK_INT >= 19) {
			adjustViewsSystemUIForKitKat();
		}

	}

	private void reload() {
		Collections.sort(apps, new NamesComparator());
		list.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		// Read before the adapter is reattached, since setAdapter scrolls the list back to the
		// top; setSelection then restores the first visible row.
		int position = list.getFirstVisiblePosition();
		this.adapter.setGroupData(getData());
		list.setAdapter(this.adapter);
		list.setSelection(position);
	}

	/**
	 * Inserts a section header wherever the upper-cased first character changes, as the sort
	 * ignores case. For example, "Alpha", "apex", "Beta" gives A, Alpha, apex, B, Beta. An empty
	 * title throws on substring.
	 */
	private List<GroupItem<LauncherItem>> getData() {
		List<GroupItem<LauncherItem>> data = new ArrayList<GroupItem<LauncherItem>>();
		String category = "";
		for (LauncherItem app : apps) {
			String firstLetter = app.getTitle().substring(0, 1).toUpperCase();
			if (!firstLetter.equals(category)) {
				data.add(new GroupItem<LauncherItem>(firstLetter));
				category = firstLetter;
			}
			data.add(new GroupItem<LauncherItem>(app));
		}
		return data;
	}

	/**
	 * Lets content sit below the status bar: the top bar moves down by the status bar height and
	 * the list by that plus the top bar, e.g. 25 + 48 = 73 pixels. Bottom padding for the
	 * navigation bar is added only when that bar is translucent.
	 */
	private void adjustViewsSystemUIForKitKat() {
		((FrameLayout.LayoutParams) topBar.getLayoutParams()).topMargin = this.heightStatusBar;
		((FrameLayout.LayoutParams) list.getLayoutParams()).topMargin = this.heightStatusBar + this.heightTopBar;
		if (AppUtils.hasSoftNavigationTranslucent(this)) this.list.setPadding(0, 0, 0, this.heightNavigationBar);
	}

	public static final class NamesComparator implements Comparator<LauncherItem> {
		/**
		 * Compares lower-cased titles so letter case does not change the order, which lets getData
		 * group mixed-case titles under one upper-case header.
		 */
		public int compare(LauncherItem object1, LauncherItem object2) {
			return object1.getTitle().toLowerCase().compareTo(object2.getTitle().toLowerCase());
		}
	}

}
