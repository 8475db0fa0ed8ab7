/*
 * Application subclass whose onCreate runs once per process, before any activity, and sets up the
 * shared ImageLoader singleton with the library's default settings.
 */
package com.fortysevendeg.ninecardslauncher;

import android.app.Application;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts the image loader that every displayImage call needs.
 */
public class NineCardsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The default configuration is built from this application context, so it does not hold on
        // to any single activity.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

}
