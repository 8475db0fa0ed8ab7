/*
 * Builds the theme settings screen: two fixed entries under the icon pack category, one restoring
 * the default app icons and one opening an icon pack search, followed by one entry per installed
 * package that carries icon pack resources. onResume rebuilds those package entries. Clicking an
 * icon entry runs a background task that empties the image loader caches and asks LauncherManager
 * to load the chosen icons while a horizontal progress dialog tracks them. The task then shows a
 * toast if the fragment is still attached.
 */
package com.fortysevendeg.ninecardslauncher.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.LoadIconsListener;
import com.fortysevendeg.ninecardslauncher.utils.Analytics;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ly.apps.android.rest.utils.ExecutionUtils;
import ly.apps.api.analytics.AnalyticService;

import roboguice.RoboGuice;

public class NineThemePreferencesFragment extends PreferenceFragment {

    /**
     * Looked up from the host activity's RoboGuice injector in onCreate, as is analyticService
     * below.
     */
    LauncherManager launcherManager;

    private AnalyticService analyticService;

    private PackageManager packageManager;

    /**
     * Holds both the fixed entries and the per-package theme entries; the theme entries are told
     * apart by a "theme" flag in their extras.
     */
    private PreferenceCategory iconsPack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must declare the "iconsPack" category, because findPreference below is cast and
        // used without a null check.
        addPreferencesFromResource(R.xml.preferences_theme);

        analyticService = RoboGuice.getInjector(getActivity()).getInstance(AnalyticService.class);

        launcherManager = RoboGuice.getInjector(getActivity()).getInstance(LauncherManager.class);

        iconsPack = (PreferenceCategory) findPreference("iconsPack");
        // Set here because isTheme and refreshIconPacks read it, and they are reached from
        // onResume, which runs after onCreate.
        packageManager = getActivity().getPackageManager();

        Preference preferenceLoadDefaultIcons = new Preference(getActivity());
        preferenceLoadDefaultIcons.setTitle(R.string.loadDefaultIconsTitle);
        preferenceLoadDefaultIcons.setSummary(R.string.loadDefaultIconsSummary);
        preferenceLoadDefaultIcons.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadDefaultIcons();
                // Returning false leaves the click to default handling; the icon work itself runs
                // asynchronously in loadDefaultIcons.
                return false;
            }
        });
        iconsPack.addPreference(preferenceLoadDefaultIcons);

        Preference preferenceSearchIconsPack = new Preference(getActivity());
        preferenceSearchIconsPack.setTitle(R.string.searchIconsTitle);
        preferenceSearchIconsPack.setSummary(R.string.searchIconsSummary);
        preferenceSearchIconsPack
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        String searchQuery = getString(R.string.google_play_icon_packs_search_url);
                        Analytics.Themes.Events.OpenSearchIconPacks.track(analyticService);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("" + searchQuery)));
                        return false;
                    }
                });
        iconsPack.addPreference(preferenceSearchIconsPack);
    }

    /**
     * Decides whether an installed package is an icon pack by probing its resources by name,
     * without loading any icons.
     */
    public boolean isTheme(String packagename) {
        try {
            Resources resources = packageManager.getResourcesForApplication(packagename);
            // getIdentifier returns 0 when no such resource exists, so any positive id means the
            // package ships an icon_pack array or an appfilter XML, and either one is enough.
            int id_array = resources.getIdentifier("icon_pack", "array", packagename);
            int id_xml = resources.getIdentifier("appfilter", "xml", packagename);
            if (id_array > 0 || id_xml > 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be resolved is logged and counted as not a theme.
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Runs the icon swap for one pack on the background executor, with a progress dialog shown for
     * its whole duration.
     */
    private void loadTheme(final String packageName) {
        ExecutionUtils.execute(new AsyncTask<Void, Integer, Void>() {

            ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... params) {
                // Both caches are emptied first so images cached for the previous icon set aren't
                // served once the new icons load.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiscCache();
                // The listener writes to the dialog built in onPreExecute, which runs before
                // doInBackground, so the reference is already set.
                launcherManager.loadThemeIcons(packageName, new LoadIconsListener() {
                    @Override
                    public void onProgress(int max, int progress) {
                        progressDialog.setMax(max);
                        progressDialog.setProgress(progress);
                    }
                });
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("");
                progressDialog.setMessage(getString(R.string.loadingIcons));
                progressDialog.setIndeterminate(false);
                // Max starts at 0 and takes the real total from the first progress callback.
                progressDialog.setMax(0);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The task can finish after the fragment is detached; getActivity would then be
                // null, so the dialog and toast are skipped.
                if (isAdded()) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (IllegalArgumentException e) {
                        Crashlytics.logException(e);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    Toast.makeText(getActivity(), R.string.iconsChanged, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadDefaultIcons() {
        ExecutionUtils.execute(new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... params) {
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiscCache();
                launcherManager.loadDefaultAppIcons(new LoadIconsListener() {
                    @Override
                    public void onProgress(int max, int progress) {
                        progressDialog.setMax(max);
                        progressDialog.setProgress(progress);
                    }
                });
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("");
                progressDialog.setMessage(getString(R.string.loadingIcons));
                progressDialog.setIndeterminate(false);
                // Unlike loadTheme, max starts at 100 until the listener reports the real total.
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isAdded()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    Toast.makeText(getActivity(), R.string.iconsChanged, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces the theme entries in the category with a fresh list built from the installed
     * applications.
     */
    private void refreshIconPacks() {

        Log.d(getClass().getSimpleName(), "refreshIconPacks() invoked");

        // Flag 0 requests the plain list of installed applications with no extra metadata.
        List<ApplicationInfo> listInfo = packageManager.getInstalledApplications(0);

        List<Preference> removeThemes = new ArrayList<Preference>();
        // Matching entries are gathered here and removed in a second loop, since removing inside
        // this indexed loop would shift later entries and skip some. The fixed entries have no
        // "theme" extra, so getBoolean gives false and they stay.
        for (int i = 0; i < iconsPack.getPreferenceCount(); i++) {
            Preference preference = iconsPack.getPreference(i);
            if (preference.getExtras().getBoolean("theme")) {
                removeThemes.add(preference);
            }
        }

        for (Preference theme : removeThemes) {
            iconsPack.removePreference(theme);
        }

        int count = listInfo.size();
        for (int i = 0; i < count; i++) {
            final ApplicationInfo app = listInfo.get(i);
            if (isTheme(app.packageName)) {
                try {
                    Preference preferenceTheme = new Preference(getActivity());
                    // Marks the entry so the next refresh removes it before rebuilding.
                    preferenceTheme.getExtras().putBoolean("theme", true);
                    preferenceTheme.setIcon(app.loadIcon(packageManager));
                    preferenceTheme.setTitle(app.loadLabel(packageManager));
                    preferenceTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // app is final so each listener keeps its own package name.
                            loadTheme(app.packageName);
                            return false;
                        }
                    });
                    iconsPack.addPreference(preferenceTheme);
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up packs installed or removed while the screen was in
        // the background.
        refreshIconPacks();
    }
}
