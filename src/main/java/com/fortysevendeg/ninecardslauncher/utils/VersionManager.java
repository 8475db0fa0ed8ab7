/*
 * Records the app's version code in private preferences and runs one-time upgrade steps for each
 * version code passed since the last launch. The wizard check only stores the current code, so
 * those steps are skipped. The launcher check also runs versionTask for every code after the
 * stored one up to the current one or, when a forced version is set, for just that one.
 * versionTask acts only for codes 49 and 52.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fortysevendeg.ninecardslauncher.activities.PopupActivity;
import com.fortysevendeg.ninecardslauncher.services.UpdateVersion49Service;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class VersionManager {

    public static final String VERSION_PREFERENCES = "__version_preferences__";

    public static final String KEY_VERSION = "__version_app__";

    public static final String KEY_FORCE_VERSION = "__force_version_app__";

    private SharedPreferences preferences;

    private Context context;

    @Inject
    public VersionManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(VERSION_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setForceVersion(int version) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_FORCE_VERSION, version);
        editor.commit();
    }

    /**
     * Returns 0 when never set, which the launcher check treats as no forced version.
     */
    private int getForceVersion() {
        return preferences.getInt(KEY_FORCE_VERSION, 0);
    }

    private void setVersion(int version) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_VERSION, version);
        editor.commit();
    }

    private int getVersion() {
        // With nothing stored, 48 is assumed: a first launcher check on version code 52 runs tasks
        // 49 through 52, and of those only 49 and 52 act.
        return preferences.getInt(KEY_VERSION, 48);
    }

    public void checkVersionTaskFromWizard() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            int lastVersion = getVersion();
            // Stored whenever it differs, lower codes included, and no task runs, so a later
            // launcher check sees no gap.
            if (currentVersion != lastVersion) {
                setVersion(currentVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stored version is left as it was.
            e.printStackTrace();
        }
    }

    public void checkVersionTaskFromLauncher() {
        try {

            // A positive forced version runs only that single task, on every call until the task
            // clears it, without touching the stored version; 0 disables it.
            if (getForceVersion() > 0) {
                versionTask(getForceVersion());
            } else {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int currentVersion = pInfo.versionCode;
                int lastVersion = getVersion();
                if (currentVersion != lastVersion) {
                    // Stored before the tasks run. The loop covers every code after the old one up
                    // to the current one; on a downgrade, say from 52 to 50, it runs no times.
                    setVersion(currentVersion);
                    for (int i = lastVersion + 1; i <= currentVersion; i++) {
                        versionTask(i);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void versionTask(int version) {
        if (version == 49) {
            context.startService(new Intent(context, UpdateVersion49Service.class));
        }
        if (version == 52) {
            Intent intent = new Intent(context, PopupActivity.class);
            intent.putExtra("__popup_type__", PopupActivity.POPUP_WHAT_NEW);
            context.startActivity(intent);
        }
    }
}
