/*
 * Downloads and stores an icon bitmap for each app in a list on a background thread, then reports
 * to an optional callback. Either constructor fills the app list. safeDoInBackground calls
 * saveUrlToBitmap with each package name and icon URL, and onPostExecute passes result.ok() to the
 * callback.
 */
package com.fortysevendeg.ninecardslauncher.async;

import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayApp;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayPackage;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTask;
import com.fortysevendeg.ninecardslauncher.utils.SafeAsyncTaskResult;

import java.util.ArrayList;
import java.util.List;

public class CreateBitmapsForPackages extends SafeAsyncTask<Void, Void, Void> {

    private LauncherManager launcherManager;

    private List<GooglePlayApp> apps;

    private Callback callback;

    /**
     * Unwraps each package into its app, so after either constructor the task holds a plain list
     * of apps.
     */
    public CreateBitmapsForPackages(List<GooglePlayPackage> packages, LauncherManager launcherManager, Callback callback) {
        this.apps = new ArrayList<GooglePlayApp>();
        for (GooglePlayPackage aPackage : packages) {
            this.apps.add(aPackage.getApp());
        }
        this.launcherManager = launcherManager;
        this.callback = callback;
    }

    public CreateBitmapsForPackages(LauncherManager launcherManager, List<GooglePlayApp> apps, Callback callback) {
        this.apps = apps;
        this.launcherManager = launcherManager;
        this.callback = callback;
    }

    @Override
    protected Void safeDoInBackground(Void... params) {
        for (GooglePlayApp googlePlayApp : apps) {
            launcherManager.saveUrlToBitmap(googlePlayApp.getPackageName(), googlePlayApp.getIcon());
        }
        return null;
    }

    @Override
    protected void onPostExecute(SafeAsyncTaskResult<Void, Exception> result) {
        super.onPostExecute(result);
        // The callback is optional; when it is null the result is simply dropped.
        if (callback != null) {
            callback.onCallback(result.ok());
        }
    }
}
