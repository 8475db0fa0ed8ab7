package com.fortysevendeg.ninecardslauncher.dashclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import java.util.ArrayList;
import java.util.List;

/**
 * The DashClock extensions installed on the device and the ones chosen (active), with the latest
 * data each active one published through ExtensionHost.
 */
public class ExtensionManager {

    private static ExtensionManager instance;

    private Context context;

    private List<ExtensionWithData> activeExtensions = new ArrayList<ExtensionWithData>();

    private ExtensionHost extensionHost;

    /**
     * Synchronized so that concurrent callers get one instance. Only the application context is
     * kept.
     */
    public static synchronized ExtensionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExtensionManager(context.getApplicationContext());
        }
        return instance;
    }

    private ExtensionManager(Context context) {
        this.context = context;
    }

    /**
     * The services that answer DashClock's extension action. Only extensions that declare the
     * "worldReadable" meta-data are listed: the others only talk to DashClock itself.
     */
    public List<ExtensionListing> getAvailableExtensions() {
        List<ExtensionListing> listings = new ArrayList<ExtensionListing>();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(
                new Intent(DashClockExtension.ACTION_EXTENSION), PackageManager.GET_META_DATA);
        for (ResolveInfo resolveInfo : resolveInfos) {
            Bundle metaData = resolveInfo.serviceInfo.metaData;
            // Services with no meta-data, or with worldReadable missing or false, are skipped.
            if (metaData != null && metaData.getBoolean("worldReadable", false)) {
                ExtensionListing listing = new ExtensionListing();
                listing.componentName = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
                listing.title = resolveInfo.loadLabel(packageManager).toString();
                listing.description = metaData.getString("description");
                listing.icon = resolveInfo.loadIcon(packageManager);
                listings.add(listing);
            }
        }
        return listings;
    }

    /**
     * Replaces the active extensions: the ones kept keep their data, the new ones have none until
     * they publish. The host then connects to the new ones and leaves the others.
     */
    public void setActiveExtensions(List<ComponentName> componentNames) {
        List<ExtensionListing> available = getAvailableExtensions();
        List<ExtensionWithData> newActiveExtensions = new ArrayList<ExtensionWithData>();
        List<ComponentName> activeComponentNames = new ArrayList<ComponentName>();
        for (ComponentName componentName : componentNames) {
            // Reusing the existing entry keeps its latest data.
            ExtensionWithData extensionWithData = findActiveExtension(componentName);
            if (extensionWithData == null) {
                // No break: if several listings match, the last one wins.
                for (ExtensionListing listing : available) {
                    if (listing.componentName.equals(componentName)) {
                        extensionWithData = new ExtensionWithData();
                        extensionWithData.listing = listing;
                    }
                }
            }
            // Names that are neither active nor available are dropped, so the host never binds
            // them.
            if (extensionWithData != null) {
                newActiveExtensions.add(extensionWithData);
                activeComponentNames.add(componentName);
            }
        }
        activeExtensions = newActiveExtensions;
        if (extensionHost == null) {
            // Created on the first call, so the screen-on receiver is only registered once
            // extensions are set.
            extensionHost = new ExtensionHost(context);
        }
        extensionHost.setConnections(activeComponentNames);
    }

    public List<ExtensionWithData> getActiveExtensionsWithData() {
        // A copy, so callers cannot change the list; the entries themselves are shared.
        return new ArrayList<ExtensionWithData>(activeExtensions);
    }

    /**
     * Called by ExtensionHost on the main thread with the data an active extension published.
     */
    void updateExtensionData(ComponentName componentName, ExtensionData data) {
        ExtensionWithData extensionWithData = findActiveExtension(componentName);
        // Data from an extension that is no longer active is ignored.
        if (extensionWithData != null) {
            extensionWithData.latestData = data;
        }
    }

    private ExtensionWithData findActiveExtension(ComponentName componentName) {
        for (ExtensionWithData extensionWithData : activeExtensions) {
            if (extensionWithData.listing.componentName.equals(componentName)) {
                return extensionWithData;
            }
        }
        return null;
    }

    public static class ExtensionListing {
        public ComponentName componentName;
        public String title;
        public String description;
        public Drawable icon;
    }

    public static class ExtensionWithData {
        public ExtensionListing listing;
        /**
         * Null until the extension publishes.
         */
        public ExtensionData latestData;
    }
}
