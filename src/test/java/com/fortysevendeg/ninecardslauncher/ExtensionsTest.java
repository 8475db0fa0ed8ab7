/*
 * Robolectric tests of cards built from extensions: the app's bundled sample extension, and a
 * third-party DashClock extension. setUp starts the stub backend, makes one collection, and adds
 * and signs in a Google account; tearDown stops the backend. Each test opens
 * NineCardsLauncherActivity on collection 0, puts an extension list fragment into the content area
 * and clicks a row. The extension's work is then run by hand: the started sample service is built
 * with Robolectric, the refresh alarm's PendingIntent is fired, or an in-test IExtension stub
 * answers the DashClock binding. settle() runs between steps so that posted work can finish.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.extensions.ExtensionManager;
import com.fortysevendeg.ninecardslauncher.extensions.PeriodicExtensionRefreshReceiver;
import com.fortysevendeg.ninecardslauncher.extensions.bundled.sample.SampleExtension;
import com.fortysevendeg.ninecardslauncher.fragments.ListDashClockExtensionsFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListNineCardsExtensionsFragment;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtensionsTest {

    /**
     * Started before every test and stopped in tearDown, so each test gets its own backend.
     */
    private BackendServer backend;

    /**
     * The collection at position 0; cards added in the tests are looked up by this id.
     */
    private int collectionId;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        collectionId = Host.collection(0, "Mine", "FREE", null, "free");
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
        // The process starts with the user signed in: the installed apps are loaded
        Host.preloadApps();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The sample extension is listed; picking it adds an extension card, which shows the time the
     * extension published, and a later update changes the card.
     */
    @Test
    public void sampleExtensionCardShowsWhatItPublished() throws Exception {
        NineCardsLauncherActivity activity = startAt(0);
        // Presses the add-card button, then replaces the content area with the extension list
        // fragment directly.
        activity.findViewById(R.id.top_bar_cards_add).performClick();
        settle();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new ListNineCardsExtensionsFragment()).commit();
        settle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        ComponentName sample = new ComponentName(Host.context(), SampleExtension.class);
        int position = -1;
        // Looks through the adapter for the sample's component and keeps the last matching
        // position; -1 means it is not listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (sample.equals(((ExtensionManager.ExtensionListing) list.getAdapter().getItem(i)).componentName)) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
        // Only cards of this collection are read; picking the sample should have added exactly one
        // extension card.
        List<CardEntity> cards = CardEntity.list(Host.context().getContentResolver(), "collection_id = ?", new String[]{String.valueOf(collectionId)}, "");
        assertEquals(1, cards.size());
        assertEquals("NINE_CARDS_EXTENSION", cards.get(0).getType());

        // The sample publishes a time in milliseconds, so its first term must be no earlier than
        // this instant.
        long before = System.currentTimeMillis();
        String first = runStartedExtension(sample);
        assertTrue(Long.parseLong(first) >= before);
        assertTrue(texts(activity.findViewById(R.id.cards_layout)).contains(first));

        // The periodic refresh asks again
        Thread.sleep(5);
        // Only alarms whose PendingIntent targets the periodic refresh receiver are fired; other
        // scheduled alarms are left alone. The 5 ms sleep before this makes sure the next
        // published time differs from the first.
        AlarmManager alarmManager = (AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && intent.getComponent() != null
                    && PeriodicExtensionRefreshReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
        settle();
        String second = runStartedExtension(sample);
        // The card must show the new term and no longer show the old one.
        assertNotEquals(first, second);
        List<String> texts = texts(activity.findViewById(R.id.cards_layout));
        assertTrue(texts.contains(second));
        assertFalse(texts.contains(first));
    }

    /**
     * A DashClock extension: picked before it has published anything it shows no toast (and does
     * not fail); once the host has its data, picking it shows the data's title.
     */
    @Test
    public void dashClockExtensionShowsItsTitleOnceItHasData() throws Exception {
        // The weather extension lives in a separate package and is made discoverable. The service
        // is added with a label and worldReadable metadata, and it gets an intent filter for the
        // DashClock extension action.
        ComponentName weather = new ComponentName("com.example.weather", "com.example.weather.WeatherExtension");
        Host.installApp("com.example.weather", "Weather");
        ServiceInfo serviceInfo = shadowOf(Host.context().getPackageManager()).addServiceIfNotPresent(weather);
        serviceInfo.nonLocalizedLabel = "Weather";
        serviceInfo.metaData = new Bundle();
        serviceInfo.metaData.putBoolean("worldReadable", true);
        shadowOf(Host.context().getPackageManager()).addIntentFilterForService(weather, new IntentFilter(DashClockExtension.ACTION_EXTENSION));
        // The extension's side of the binding: it publishes when it is asked for an update
        IExtension.Stub extension = new IExtension.Stub() {
            // Set by onInitialize; onUpdate publishes through it, so the host must initialize
            // before it asks for updates.
            private IExtensionHost host;

            @Override
            public void onInitialize(IExtensionHost host, boolean isReconnect) {
                this.host = host;
            }

            // Each update request publishes the same data: a status of "21" and the expanded title
            // that the toast should show.
            @Override
            public void onUpdate(int reason) throws RemoteException {
                host.publishUpdate(new ExtensionData().visible(true).status("21").expandedTitle("Sunny, 21 degrees"));
            }
        };
        // Binding to the extension action for this component returns the stub above in place of a
        // real service.
        shadowOf((Application) Host.context()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DashClockExtension.ACTION_EXTENSION).setComponent(weather), weather, extension);

        NineCardsLauncherActivity activity = startAt(0);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new ListDashClockExtensionsFragment()).commit();
        settle();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView().findViewById(R.id.list);
        // The weather extension is the only DashClock extension installed, so the list has one
        // row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The first click comes before any settling, so no data has been published yet and no
        // toast is shown.
        assertNull(ShadowToast.getLatestToast());
        settle();
        // After settling, the binding and update have run, and a click shows the expanded title as
        // a toast.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Sunny, 21 degrees", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the launcher on the collection at the given position through the START_COLLECTION
     * extra, then settles.
     */
    private NineCardsLauncherActivity startAt(int collection) {
        Intent start = new Intent(Host.context(), NineCardsLauncherActivity.class);
        start.putExtra(NineCardsLauncherActivity.START_COLLECTION, collection);
        NineCardsLauncherActivity activity = Host.start(NineCardsLauncherActivity.class, start);
        settle();
        return activity;
    }

    /**
     * Runs the extension service that the launcher started, as the system would, and gives the
     * term that it published.
     */
    private String runStartedExtension(ComponentName sample) {
        Intent intent = shadowOf((Application) Host.context()).getNextStartedService();
        // The launcher starts its other services too
        while (intent != null && !sample.equals(intent.getComponent())) {
            // Started services are taken from the shadow's queue, and earlier entries for other
            // services are dropped until the sample's intent is reached.
            intent = shadowOf((Application) Host.context()).getNextStartedService();
        }
        Robolectric.buildService(SampleExtension.class, intent).create().startCommand(0, 1);
        settle();
        // Reads the term of the latest data that ExtensionManager holds for the sample, after the
        // service has run and settled.
        return ExtensionManager.getInstance(Host.context()).getActiveExtensionData(sample).latestData.term();
    }

    /**
     * Four rounds, each running one second of main-looper work and then Host.rest(2000), give
     * chained posts and background work several chances to finish.
     */
    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.rest(2000);
        }
    }

    /**
     * Gathers the texts under the view through Host.texts into a new list.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        Host.texts(view, texts);
        return texts;
    }
}
