package com.fortysevendeg.ninecardslauncher.extensions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.fortysevendeg.ninecardslauncher.api.extensions.ExtensionData;
import com.fortysevendeg.ninecardslauncher.api.extensions.NineCardsExtension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the extensions that have a card (the active ones, saved in preferences so they survive a
 * restart) with the latest data each one published, and tells the listeners when that data
 * changes. The data itself is kept in memory only: after a restart it comes back with the next
 * refresh.
 */
public class ExtensionManager {

    private static final String PREFERENCES_NAME = "nine_cards_extensions";

    private static final String KEY_ACTIVE_EXTENSIONS = "active_extensions";

    private static ExtensionManager instance;

    private Context context;

    /**
     * LinkedHashMap keeps insertion order, which getActiveExtensions returns. After a restart the
     * order follows the iteration of the saved set.
     */
    private Map<ComponentName, ExtensionWithData> activeExtensions = new LinkedHashMap<ComponentName, ExtensionWithData>();

    /**
     * Each listener is held at most once, until it is removed.
     */
    private List<OnChangeListener> onChangeListeners = new ArrayList<OnChangeListener>();

    public static synchronized ExtensionManager getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the single instance never keeps an activity alive.
            instance = new ExtensionManager(context.getApplicationContext());
        }
        return instance;
    }

    private ExtensionManager(Context context) {
        this.context = context;
        // With no saved key, the set is empty and nothing starts active.
        Set<String> saved = getPreferences().getStringSet(KEY_ACTIVE_EXTENSIONS, new HashSet<String>());
        for (String flattened : saved) {
            // A malformed string gives null, which matches no listing and is skipped.
            ComponentName componentName = ComponentName.unflattenFromString(flattened);
            // An extension whose app was removed is not found any more and is left out
            ExtensionListing listing = findAvailableExtension(componentName);
            if (listing != null) {
                activeExtensions.put(componentName, new ExtensionWithData(listing));
            }
        }
    }

    /**
     * The services that answer ACTION_EXTENSION, with their label and icon.
     */
    public List<ExtensionListing> getAvailableExtensions() {
        List<ExtensionListing> listings = new ArrayList<ExtensionListing>();
        PackageManager packageManager = context.getPackageManager();
        // Queried on every call, so the result follows apps installed or removed since.
        // findAvailableExtension runs this query for each lookup.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(new Intent(NineCardsExtension.ACTION_EXTENSION), 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            ExtensionListing listing = new ExtensionListing();
            // serviceInfo is set because the query asks for services.
            listing.componentName = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
            listing.title = resolveInfo.loadLabel(packageManager).toString();
            listing.icon = resolveInfo.loadIcon(packageManager);
            listings.add(listing);
        }
        return listings;
    }

    /**
     * Makes the extension active. Its data starts empty until the extension publishes.
     */
    public void addExtension(ComponentName componentName) {
        // Adding an extension that is already active does nothing. An extension that is not
        // installed is ignored.
        if (!activeExtensions.containsKey(componentName)) {
            ExtensionListing listing = findAvailableExtension(componentName);
            if (listing != null) {
                activeExtensions.put(componentName, new ExtensionWithData(listing));
                // The whole active set is saved again, so the stored key always matches the map.
                Set<String> saved = new HashSet<String>();
                for (ComponentName active : activeExtensions.keySet()) {
                    saved.add(active.flattenToString());
                }
                // commit writes before returning, so the set is stored even if the process dies
                // next.
                getPreferences().edit().putStringSet(KEY_ACTIVE_EXTENSIONS, saved).commit();
            }
        }
    }

    /**
     * The active extension with its latest data, or null if the extension is not active.
     */
    public ExtensionWithData getActiveExtensionData(ComponentName componentName) {
        return activeExtensions.get(componentName);
    }

    public List<ComponentName> getActiveExtensions() {
        // A copy, so the caller can iterate it while extensions are added.
        return new ArrayList<ComponentName>(activeExtensions.keySet());
    }

    /**
     * Called by ExtensionHost with the data an extension published; data of an extension that is
     * not active is dropped.
     */
    public void updateExtensionData(ComponentName componentName, ExtensionData data) {
        ExtensionWithData extensionWithData = activeExtensions.get(componentName);
        // Null data is ignored, so latestData stays non-null.
        if (extensionWithData != null && data != null) {
            extensionWithData.latestData = data;
            // Iterates a copy so a listener can add or remove listeners from its callback without
            // a ConcurrentModificationException.
            for (OnChangeListener onChangeListener : new ArrayList<OnChangeListener>(onChangeListeners)) {
                onChangeListener.onExtensionsChanged(componentName);
            }
        }
    }

    public void addOnChangeListener(OnChangeListener onChangeListener) {
        // contains compares with equals, so an equal listener is not added twice.
        if (!onChangeListeners.contains(onChangeListener)) {
            onChangeListeners.add(onChangeListener);
        }
    }

    public void removeOnChangeListener(OnChangeListener onChangeListener) {
        onChangeListeners.remove(onChangeListener);
    }

    private ExtensionListing findAvailableExtension(ComponentName componentName) {
        for (ExtensionListing listing : getAvailableExtensions()) {
            if (listing.componentName.equals(componentName)) {
                return listing;
            }
        }
        return null;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public interface OnChangeListener {
        /**
         * The extension sourceExtension published new data.
         */
        void onExtensionsChanged(ComponentName sourceExtension);
    }

    public static class ExtensionListing {
        public ComponentName componentName;
        public String title;
        public Drawable icon;
    }

    public static class ExtensionWithData {
        public ExtensionListing listing;
        /**
         * Never null: an empty ExtensionData until the extension publishes.
         */
        public ExtensionData latestData;

        /**
         * Starts with an empty ExtensionData so readers need no null check.
         */
        ExtensionWithData(ExtensionListing listing) {
            this.listing = listing;
            this.latestData = new ExtensionData();
        }
    }
}
