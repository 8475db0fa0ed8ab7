package com.fortysevendeg.ninecardslauncher.api.extensions;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.fortysevendeg.ninecardslauncher.Manifest;

/**
 * Base class of an extension. The launcher finds extensions by the service action ACTION_EXTENSION
 * and asks one for data by starting it with that action and an update reason; the extension answers
 * with publishUpdate, a broadcast that only holders of READ_9CARDS_EXTENSION_DATA receive.
 * <p/>
 * Manifest of an extension:
 * <pre>
 * &lt;service android:name=".MyExtension" android:exported="true"
 *     android:permission="com.fortysevendeg.ninecardslauncher.extensions.permission.READ_9CARDS_EXTENSION_DATA"&gt;
 *     &lt;intent-filter&gt;&lt;action android:name="com.fortysevendeg.ninecardslauncher.extensions.action.EXTENSION"/&gt;&lt;/intent-filter&gt;
 * &lt;/service&gt;
 * </pre>
 */
public abstract class NineCardsExtension extends Service {

    public static final String ACTION_EXTENSION = "com.fortysevendeg.ninecardslauncher.extensions.action.EXTENSION";

    public static final String ACTION_PUBLISH_UPDATE = "com.fortysevendeg.ninecardslauncher.extensions.action.PUBLISH_UPDATE";

    public static final String EXTRA_UPDATE_REASON = "com.fortysevendeg.ninecardslauncher.extensions.extra.UPDATE_REASON";

    public static final String EXTRA_COMPONENT_NAME = "com.fortysevendeg.ninecardslauncher.extensions.extra.COMPONENT_NAME";

    public static final String EXTRA_DATA = "com.fortysevendeg.ninecardslauncher.extensions.extra.DATA";

    public static final int UPDATE_REASON_UNKNOWN = 0;

    /**
     * The launcher refreshes now: it started, the device booted or the extension was just added.
     */
    public static final int UPDATE_REASON_INITIAL = 1;

    /**
     * The periodic alarm fired.
     */
    public static final int UPDATE_REASON_PERIODIC = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or a missing extra both give UPDATE_REASON_UNKNOWN.
        onUpdateData(intent != null ? intent.getIntExtra(EXTRA_UPDATE_REASON, UPDATE_REASON_UNKNOWN) : UPDATE_REASON_UNKNOWN);
        // Each request is one call; the service does not stay running between requests.
        stopSelf(startId);
        // If the process is killed, the system does not restart the service for this request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    /**
     * Runs on the main thread for each request of the launcher; the extension answers by calling
     * publishUpdate, now or later.
     */
    protected abstract void onUpdateData(int reason);

    protected final void publishUpdate(ExtensionData data) {
        Intent intent = new Intent(ACTION_PUBLISH_UPDATE);
        // Built from the running subclass, so it names the extension's own service entry and the
        // launcher can tell which extension sent the data.
        intent.putExtra(EXTRA_COMPONENT_NAME, new ComponentName(this, getClass()));
        intent.putExtra(EXTRA_DATA, data);
        // Only apps holding this permission receive the broadcast, so other apps do not get the
        // extension's data.
        sendBroadcast(intent, Manifest.permission.READ_9CARDS_EXTENSION_DATA);
    }
}
