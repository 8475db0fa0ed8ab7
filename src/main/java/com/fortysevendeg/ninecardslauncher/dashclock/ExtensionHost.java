/*
 * Keeps one service binding per chosen DashClock extension and routes what each binding reports.
 * setConnections compares the wanted components with the bound ones, unbinding the removed ones
 * and binding the new ones. Each Connection hands the extension its own IExtensionHost stub, then
 * asks it for an update whenever needed. The stub moves incoming data and URI watch requests to
 * the main thread before touching ExtensionManager or the content resolver. A shared screen-on
 * receiver walks all connections and asks for an update from those that asked for one.
 */
package com.fortysevendeg.ninecardslauncher.dashclock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Binds to the active DashClock extensions (their service is protected by DashClock's
 * READ_EXTENSION_DATA permission, which this app must hold), asks them for updates through
 * IExtension and takes what they publish through IExtensionHost into ExtensionManager. Updates are
 * asked again when a content URI the extension watches changes, or when the screen turns on if the
 * extension asked for it.
 */
public class ExtensionHost {

    private static final String TAG = ExtensionHost.class.getSimpleName();

    private Context context;

    /**
     * Main-thread handler: binder callbacks are posted here, and the content observers deliver
     * their changes on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds only the components whose bindService call succeeded.
     */
    private Map<ComponentName, Connection> connections = new HashMap<ComponentName, Connection>();

    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (Connection connection : connections.values()) {
                if (connection.updateWhenScreenOn) {
                    connection.update(DashClockExtension.UPDATE_REASON_SCREEN_ON);
                }
            }
        }
    };

    public ExtensionHost(Context context) {
        // The application context carries the receiver and the bindings, so they do not depend on
        // the caller's lifetime.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * Connects to the given extensions that are not connected yet and leaves the others.
     */
    public void setConnections(List<ComponentName> componentNames) {
        // Removing through the iterator is needed because the map is changed while it is walked.
        Iterator<Map.Entry<ComponentName, Connection>> iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ComponentName, Connection> entry = iterator.next();
            if (!componentNames.contains(entry.getKey())) {
                entry.getValue().destroy();
                iterator.remove();
            }
        }
        for (ComponentName componentName : componentNames) {
            if (!connections.containsKey(componentName)) {
                Connection connection = new Connection(componentName);
                Intent intent = new Intent(DashClockExtension.ACTION_EXTENSION);
                intent.setComponent(componentName);
                // A failed bind is not stored, so the next setConnections call with the same
                // component tries again.
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    connections.put(componentName, connection);
                }
            }
        }
    }

    private class Connection implements ServiceConnection {

        private ComponentName componentName;

        private IExtension extension;

        private List<ContentObserver> contentObservers = new ArrayList<ContentObserver>();

        /**
         * Set by the extension through the host stub and read by the screen-on receiver.
         */
        private boolean updateWhenScreenOn = false;

        /**
         * Called by the extension, from a binder thread when it runs in another process: the
         * work is moved to the main thread.
         */
        private IExtensionHost.Stub extensionHost = new IExtensionHost.Stub() {
            @Override
            public void publishUpdate(final ExtensionData data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ExtensionManager.getInstance(context).updateExtensionData(componentName, data);
                    }
                });
            }

            @Override
            public void addWatchContentUris(final String[] contentUris) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (String contentUri : contentUris) {
                            // One observer per URI, registered with descendants included; any
                            // change asks this extension for an update.
                            ContentObserver contentObserver = new ContentObserver(handler) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    update(DashClockExtension.UPDATE_REASON_CONTENT_CHANGED);
                                }
                            };
                            context.getContentResolver().registerContentObserver(Uri.parse(contentUri), true, contentObserver);
                            contentObservers.add(contentObserver);
                        }
                    }
                });
            }

            @Override
            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
                Connection.this.updateWhenScreenOn = updateWhenScreenOn;
            }

            @Override
            public void removeAllWatchContentUris() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        unregisterContentObservers();
                    }
                });
            }
        };

        Connection(ComponentName componentName) {
            this.componentName = componentName;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            extension = IExtension.Stub.asInterface(service);
            if (extension != null) {
                try {
                    // The extension gets this connection's own stub, so whatever it publishes is
                    // tagged with this component. The initial update is asked even if this call
                    // fails.
                    extension.onInitialize(extensionHost, true);
                } catch (RemoteException e) {
                    Log.e(TAG, "Couldn't initialize extension " + componentName, e);
                }
                update(DashClockExtension.UPDATE_REASON_INITIAL);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so update does nothing until the service connects again. The connection
            // stays in the map and stays bound.
            extension = null;
        }

        void update(int reason) {
            if (extension != null) {
                try {
                    extension.onUpdate(reason);
                } catch (RemoteException e) {
                    Log.e(TAG, "Couldn't update extension " + componentName, e);
                }
            }
        }

        void destroy() {
            // Observers are removed first so no change can ask for another update, then the
            // binding is released.
            unregisterContentObservers();
            extension = null;
            context.unbindService(this);
        }

        private void unregisterContentObservers() {
            for (ContentObserver contentObserver : contentObservers) {
                context.getContentResolver().unregisterContentObserver(contentObserver);
            }
            // Clearing the list keeps a later call from unregistering the same observers again.
            contentObservers.clear();
        }
    }
}
