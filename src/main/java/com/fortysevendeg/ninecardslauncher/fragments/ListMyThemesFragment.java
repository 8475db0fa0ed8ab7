/*
 * Lists the user's stored themes from the local content provider, showing each theme id once, and
 * offers apply, publish, and a popup menu to share or delete. After the local list is loaded, the
 * user config is requested from the server. If it holds any themes, launcherManager synchronizes
 * them, and the list is reloaded when that callback reports true. Applying a theme first checks
 * with persistenceService whether this is the latest version; otherwise it offers a download
 * dialog. Every asynchronous callback checks isAdded before touching the activity, which is cast
 * to ThemeGalleryActivity.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.fortysevendeg.ninecardslauncher.adapters.ListMyThemesAdapter;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.dialogs.DownloadLastVersionGooglePlayDialogFragment;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.providers.NineContentProvider;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.client.Response;
import ly.apps.api.analytics.AnalyticService;

import roboguice.fragment.RoboFragment;

public class ListMyThemesFragment extends RoboFragment {

    /**
     * Unlike injected views, this and the progress bar are looked up by id in onCreateView, so
     * they are ready before onViewCreated runs.
     */
    private ListView listView;

    private ListMyThemesAdapter listMyThemesAdapter;

    @Inject
    PersistenceNineCardServiceImpl persistenceService;

    @Inject
    LauncherManager launcherManager;

    @Inject
    AnalyticService analyticService;

    private ProgressBar progressBar;

    public ListMyThemesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs every time the view is inflated, so rebuilding the view tracks another open event.
        Analytics.Themes.Events.Open.track(analyticService);
        View view = inflater.inflate(R.layout.my_themes_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        // Universal Image Loader keeps loading images during a normal scroll (pauseOnScroll false)
        // and pauses only during a fling (pauseOnFling true).
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        if (AppUtils.hasSoftNavigationTranslucent(getActivity())) {
            listView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.navigation_bar_height));
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The three listeners are, in order, apply, publish and the options menu. Each gets the
        // row position from the clicked view's Integer tag.
        listMyThemesAdapter = new ListMyThemesAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserConfigTheme theme = listMyThemesAdapter.getItem((Integer) v.getTag());
                // This mutates the adapter's theme in place. When there is no local wallpaper, the
                // wallpaper value is copied in, so later steps always have one set.
                if (TextUtils.isEmpty(theme.getLocalWallpaper())) {
                    theme.setLocalWallpaper(theme.getWallpaper());
                }
                // The version answer arrives asynchronously as a Boolean. By then the fragment may
                // be detached, hence the isAdded checks in both branches.
                persistenceService.isLastVersion(new Callback() {
                    @Override
                    public void onCallback(Object params) {
                        boolean isLastVersion = (Boolean) params;
                        if (isLastVersion) {
                            if (isAdded()) {
                                ((ThemeGalleryActivity) getActivity()).applyTheme(theme);
                            }
                        } else {
                            if (isAdded()) {
                                // Showing a dialog after the activity has saved its state throws
                                // IllegalStateException. In that case a long toast carries the
                                // same message instead.
                                try {
                                    DownloadLastVersionGooglePlayDialogFragment dialog = new DownloadLastVersionGooglePlayDialogFragment();
                                    dialog.show(getFragmentManager(), "dialog");
                                } catch (IllegalStateException ise) {
                                    Toast.makeText(getActivity(), R.string.downloadLastVersionGooglePlay, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The publish action uses the same wallpaper fallback as apply, but it goes
                // straight to the activity without a version check.
                final UserConfigTheme theme = listMyThemesAdapter.getItem((Integer) v.getTag());
                if (TextUtils.isEmpty(theme.getLocalWallpaper())) {
                    theme.setLocalWallpaper(theme.getWallpaper());
                }
                ((ThemeGalleryActivity) getActivity()).publishThemeDialog(theme);
            }
        },
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserConfigTheme theme = listMyThemesAdapter.getItem((Integer) v.getTag());
                loadOptions(v, theme);
            }
        });

        // The local data is shown at once. The server sync below may later refresh the list with
        // newly synchronized themes.
        loadThemes();

        persistenceService.userConfig(new UserAuthenticatedCallback<UserConfig>(getActivity()) {
            @Override
            public void onResponse(Response<UserConfig> userConfigResponse) {
                super.onResponse(userConfigResponse);
                // Synchronization is attempted only when the fragment is attached and the response
                // carries a non-empty theme list.
                if (isAdded() && userConfigResponse.getResult() != null
                        && userConfigResponse.getResult().getThemes() != null
                        && userConfigResponse.getResult().getThemes().size() > 0) {
                    launcherManager.synchronizeThemes(userConfigResponse.getResult(), new Callback() {
                        @Override
                        public void onCallback(Object params) {
                            // A true result means themes changed. The toast and reload happen only
                            // then, and only while the fragment is still attached.
                            if ((Boolean) params && isAdded()) {
                                Toast.makeText(getActivity(), R.string.newThemesSynchronized, Toast.LENGTH_SHORT).show();
                                loadThemes();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads every theme row whose type is not 'current' and keeps the first row for each theme id.
     * For example, rows A, B, A give the list A, B. It does nothing when the fragment is detached,
     * so it can be called safely from late callbacks. Each call rebinds the adapter to the list.
     */
    public void loadThemes() {
        if (isAdded()) {
            List<UserConfigTheme> themes = new ArrayList<>();
            List<String> themesId = new ArrayList<>();
            List<ThemeEntity> themeEntities = ThemeEntity.list(getActivity().getContentResolver(),
                    "type is not 'current'", "");
            for (ThemeEntity themeEntity : themeEntities) {
                if (!themesId.contains(themeEntity.getThemeId())) {
                    themesId.add(themeEntity.getThemeId());
                    themes.add(themeEntity.getUserConfigTheme());
                }
            }
            listMyThemesAdapter.load(themes);
            listView.setAdapter(listMyThemesAdapter);
        }
    }

    /**
     * Builds a fresh popup anchored on the tapped row view. The theme is captured as final, so the
     * nested server callbacks act on the same object.
     */
    private void loadOptions(View anchor, final UserConfigTheme theme) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(R.menu.menu_my_themes_options);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share:
                        // Only published themes have a share link; unpublished ones get a toast
                        // instead of a share sheet. A stored theme keeps no share link, so it is
                        // read from the published theme first.
                        if (theme.isShared() && TextUtils.isEmpty(theme.getShareLink())) {
                            // Fetches the published copy of the theme to obtain its share link. On
                            // success, the link is stored on the theme and onMenuItemClick is
                            // re-entered with the same item. Because the link is now non-empty,
                            // the second pass takes the sharing branch. The re-entry happens only
                            // when the fetched link is non-empty, so it cannot repeat.
                            persistenceService.getTheme(theme.getThemeId(), new UserAuthenticatedCallback<UserConfigTheme>(getActivity()) {
                                @Override
                                public void onResponse(Response<UserConfigTheme> userConfigThemeResponse) {
                                    super.onResponse(userConfigThemeResponse);
                                    if (isAdded() && userConfigThemeResponse.getResult() != null
                                            && !TextUtils.isEmpty(userConfigThemeResponse.getResult().getShareLink())) {
                                        theme.setShareLink(userConfigThemeResponse.getResult().getShareLink());
                                        onMenuItemClick(item);
                                    } else if (isAdded()) {
                                        Toast.makeText(getActivity(), R.string.contactUsError, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else if (theme.isShared()) {
                            // Shares the theme as plain text through a chooser, using the name in
                            // the subject and the name plus link in the body.
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    getString(R.string.shareThemeSubject, theme.getName()
                                    )
                            );
                            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.shareThemeBody, theme.getName(),
                                            theme.getShareLink()
                                    )
                            );
                            startActivity(Intent.createChooser(sharingIntent,
                                    getResources().getString(R.string.share)));
                        } else {
                            Toast.makeText(getActivity(), R.string.themeIsNoPublished, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case R.id.delete:
                        // Deletion happens on the server first. The local row, addressed by the
                        // theme's local database id appended to the theme content URI, is removed
                        // only after a 200 status with a non-null result, followed by a reload.
                        // Any other reply leaves local data untouched and shows an error toast.
                        persistenceService.deleteTheme(theme.getThemeId(), new UserAuthenticatedCallback<UserConfig>(getActivity()) {
                            @Override
                            public void onResponse(Response<UserConfig> userConfigResponse) {
                                super.onResponse(userConfigResponse);
                                if (isAdded()) {
                                    if (userConfigResponse.getStatusCode() == 200 &&
                                            userConfigResponse.getResult() != null) {
                                        getActivity().getContentResolver()
                                                .delete(
                                                        Uri.withAppendedPath(
                                                                NineContentProvider.CONTENT_URI_THEME,
                                                                String.valueOf(
                                                                        theme.getLocalDBId()
                                                                )
                                                        ), null, null
                                                );
                                        loadThemes();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.contactUsError, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        break;
                }
                // Returns true for every item, including ids not handled above, so the menu always
                // treats the click as consumed.
                return true;
            }
        });
        popupMenu.show();
    }

}
