/*
 * Shows a list of community themes fetched from the persistence service, using the "latest" or
 * "top" listing picked by a fragment argument. onCreate reads that argument. onCreateView builds
 * the list and hides it behind a progress bar. onViewCreated wires the adapter's three row buttons
 * and asks for page 0 of the listing; the response swaps the progress bar for the list and fills
 * the adapter when items exist. The apply and add buttons share clickButton, which checks the app
 * version, tells the server about the install and then hands the theme to ThemeGalleryActivity;
 * the options button opens a share popup.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.activities.ThemeGalleryActivity;
import com.fortysevendeg.ninecardslauncher.adapters.ListCommunityThemesAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.dialogs.DownloadLastVersionGooglePlayDialogFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfigListThemes;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;

import roboguice.fragment.RoboFragment;

public class ListCommunityThemesFragment
		extends RoboFragment {

	/**
	 * Bundle key whose string value replaces the default listing type; KEY_LATEST and KEY_TOP are
	 * the two values declared here.
	 */
	public static String KEY_TYPE = "community_type";

	public static String KEY_LATEST = "latest";

	public static String KEY_TOP = "top";

	@Inject
	LauncherManager launcherManager;

	@Inject
	PersistenceNineCardServiceImpl persistenceService;

	@Inject
	AnalyticService analyticService;

	private ListCommunityThemesAdapter listCommunityThemesAdapter;

	private ListView listView;

	private ProgressBar progressBar;

	/**
	 * Listing type sent to getThemes; stays KEY_LATEST unless the arguments carry KEY_TYPE.
	 */
	private String type = KEY_LATEST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey(KEY_TYPE)) {
			type = getArguments().getString(KEY_TYPE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Analytics.Themes.Events.CommunityVisited.track(analyticService);
		View view = inflater.inflate(R.layout.my_themes_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.list);
		// With pauseOnScroll false and pauseOnFling true, image loading keeps going during a
		// finger scroll and stops only while the list is flinging.
		listView.setOnScrollListener(
			new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		// Bottom padding keeps the last row from sitting under a translucent navigation bar.
		if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
			listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
		}
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		// The list stays hidden until the themes response arrives in onViewCreated.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Each listener reads the row position from the clicked view's tag, which must be an
		// Integer or the cast fails. The first button only applies the theme, the second adds it
		// to the gallery, and the third opens the options popup.
		listCommunityThemesAdapter = new ListCommunityThemesAdapter(
			getActivity(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickButton((Integer) v.getTag(), true);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickButton((Integer) v.getTag(), false);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserConfigTheme theme = listCommunityThemesAdapter.getItem((Integer) v.getTag());
					loadOptions(v, theme);
				}
			});

		// Asks for page 0 only. super.onResponse runs first so the authenticated callback can do
		// its own handling before the views change.
		persistenceService.getThemes(type, 0, new UserAuthenticatedCallback<UserConfigListThemes>(getActivity()) {
			@Override
			public void onResponse(Response<UserConfigListThemes> userConfigResponse) {
				super.onResponse(userConfigResponse);
				// The visibility swap happens even when the result is empty or the fragment is
				// detached, so an empty listing shows an empty list with no adapter set.
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// The adapter is set only once there is at least one item. The isAdded check
				// avoids touching an activity the fragment has left.
				if (isAdded() && userConfigResponse.getResult() != null && userConfigResponse.getResult().getItems() != null &&
					userConfigResponse.getResult().getItems().size() > 0) {
					listCommunityThemesAdapter.load(userConfigResponse.getResult().getItems());
					listView.setAdapter(listCommunityThemesAdapter);
				}
			}
		});
	}

	/**
	 * position indexes the adapter's loaded items. onlyApply true ends in applyTheme, false in
	 * addTheme, once the server accepts the install.
	 */
	private void clickButton(int position, final boolean onlyApply) {
		final UserConfigTheme theme = listCommunityThemesAdapter.getItem(position);
		// Copies the remote wallpaper into the theme's local wallpaper field before any server
		// call, so the theme object passed on later already carries it.
		theme.setLocalWallpaper(theme.getWallpaper());
		persistenceService.isLastVersion(
			new Callback() {
				@Override
				public void onCallback(Object extra) {
					// isLastVersion reports its answer as a Boolean in extra.
					boolean lastVersion = (Boolean) extra;
					if (lastVersion) {
						persistenceService.notifyInstallTheme(
							theme.getThemeId(),
							new UserAuthenticatedCallback<UserConfigTheme>(getActivity()) {
								@Override
								public void onResponse(Response<UserConfigTheme> userConfigThemeResponse) {
									super.onResponse(userConfigThemeResponse);
									if (isAdded()) {
										// Only status 200 leads on to the activity, and the cast
										// requires the host to be ThemeGalleryActivity. Any other
										// status shows an error toast instead.
										if (userConfigThemeResponse.getStatusCode() == 200) {
											if (onlyApply) {
												((ThemeGalleryActivity) getActivity()).applyTheme(theme);
											}
											else {
												((ThemeGalleryActivity) getActivity()).addTheme(theme);
											}
										}
										else {
											Toast.makeText(getActivity(), R.string.contactUsError, Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
					}
					else {
						if (isAdded()) {
							try {
								// Asks the user to update. If show throws IllegalStateException,
								// for example after the activity has saved its state, a long toast
								// carries the same message instead.
								DownloadLastVersionGooglePlayDialogFragment dialog = new DownloadLastVersionGooglePlayDialogFragment();
								dialog.show(getFragmentManager(), "dialog");
							}
							catch (IllegalStateException e) {
								Toast.makeText(getActivity(), R.string.downloadLastVersionGooglePlay, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code PLUS_ONE_REQUEST_CODE refreshes the rows; other results are ignored.
		if (isAdded() && requestCode == Constants.PLUS_ONE_REQUEST_CODE) {
			// Redraws the existing rows without fetching the themes again.
			listCommunityThemesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The popup is anchored to the row's options view. Only the share item does anything, but
	 * every click is reported as handled by returning true.
	 */
	private void loadOptions(View view, final UserConfigTheme theme) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		popupMenu.inflate(R.menu.menu_community_theme_options);
		popupMenu.setOnMenuItemClickListener(
			new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.share:
							// Builds a plain text send with a subject from the theme name and a
							// body from the name and share link, shown through a chooser.
							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							String shareBodyText =
								getString(R.string.shareThemeBody, theme.getName(), theme.getShareLink());
							sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareThemeSubject, theme.getName()));
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
							startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
							break;
					}
					return true;
				}
			});
		popupMenu.show();
	}

}
