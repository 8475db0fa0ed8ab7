/*
 * Robolectric tests of the first-run wizard. Before each test the server starts, the account is
 * registered and four apps are installed; the server is stopped after. openWizard starts the
 * launcher, which finishes and hands over to the wizard, and each test then presses the selector
 * button and follows one path. The paths are a new user whose collections CreateCollectionsService
 * builds from app categories, a saved device restored only once Pro is owned, a build that fails
 * on an expired session, and a refused account permission from a shadow account manager.
 * Robolectric only records started services, so each test takes the recorded intent, runs the
 * service itself and polls the views with await.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.activities.WizardActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.providers.CacheCategoryEntity;
import com.fortysevendeg.ninecardslauncher.services.CreateCollectionsService;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ly.apps.android.connectors.googleplay.billing.BillingService;
import ly.apps.android.rest.client.Response;
import ly.apps.api.services.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import stubs.backend.BackendServer;

/**
 * The first-run wizard: a new user signs in with the device's Google account, the collections are
 * built from the installed apps' categories and the launcher then shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * Created in setUp and stopped in tearDown, one server per test.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
        // Apps that the backend's catalogue knows: two COMMUNICATION, one PHOTOGRAPHY, one MUSIC_AND_AUDIO
        Host.installApp("com.example.mail", "Mail");
        Host.installApp("com.example.chat", "Chat");
        Host.installApp("com.example.camera", "Camera");
        Host.installApp("com.example.music", "Music");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Calls the condition, resting up to 300 ms between calls, for at most 30 seconds, then
     * asserts the last result, so a timeout fails the test. A condition with a side effect, such
     * as saving an intent, keeps the value from its final call.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        boolean met;
        while (!(met = condition.call()) && System.currentTimeMillis() < end) {
            Host.rest(300);
        }
        assertTrue(met);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        Host.texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Tag lookup from the decor view, so it reaches any view in the window; null when no view has
     * the tag.
     */
    private static View view(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Presses at 80% of the width, moves left in five steps of 12% 10 ms apart, then lifts at 20%
     * after 60 ms. For a 1000 px view that is down at 800, moves to 680, 560, 440, 320 and 200,
     * and up at 200.
     */
    private static void swipeLeft(View view) {
        long time = SystemClock.uptimeMillis();
        // Mid-height, so the gesture stays inside the view vertically.
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, from - i * view.getWidth() * 0.12f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, from - view.getWidth() * 0.6f, y, 0));
        // The pages settle in an animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The launcher sends the new user to the wizard, which shows the account step. */
    private static WizardActivity openWizard() {
        // A bare intent is enough, since Robolectric builds the activity from the class given.
        NineCardsLauncherActivity launcher = Host.start(NineCardsLauncherActivity.class, new Intent());
        // With no configuration the launcher finishes in onCreate, so Host.start destroys it
        // instead of resuming it.
        assertTrue(launcher.isFinishing());
        // Nothing of the home screen runs for a user who has none, such as its alarms
        assertTrue(shadowOf((AlarmManager) launcher.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        // The wizard is started with the very intent the launcher sent, so any extras it set reach
        // the wizard.
        WizardActivity wizard = Host.start(WizardActivity.class, intent);
        Host.rest(3000);
        // The account step lists the registered email.
        assertTrue(texts(wizard).contains(Host.EMAIL));
        return wizard;
    }

    @Test
    public void newUserGetsCollectionsFromInstalledApps() throws Exception {
        final WizardActivity wizard = openWizard();
        // button_selector moves the wizard on from whichever step shows; here it confirms the
        // account.
        view(wizard, "button_selector").performClick();

        // Signed in, no saved devices: a new configuration is built by the service
        final Intent[] service = new Intent[1];
        // The lambda stores the intent as a side effect, so the service can be run here
        // afterwards.
        await(() -> (service[0] = shadowOf(wizard).getNextStartedService()) != null);
        assertEquals(CreateCollectionsService.class.getName(), service[0].getComponent().getClassName());
        assertEquals(View.VISIBLE, view(wizard, "content_wizard").getVisibility());
        assertEquals(View.GONE, view(wizard, "content_selector").getVisibility());

        // Meanwhile the tutorial: its first page and video, a swipe to the second
        VideoView video = (VideoView) wizard.findViewById(R.id.wizard_card_video);
        assertTrue(texts(wizard).contains(wizard.getString(R.string.wizardMessage1)));
        // The video path ends in the raw resource id, so its suffix tells which page's video is
        // loaded.
        assertTrue(shadowOf(video).getVideoPath().endsWith("/" + R.raw.wizard_video_1));
        swipeLeft(view(wizard, "gallery_wizard"));
        assertTrue(shadowOf(video).getVideoPath().endsWith("/" + R.raw.wizard_video_2));

        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        CreateCollectionsService running = Robolectric.buildService(CreateCollectionsService.class, service[0])
                .create().startCommand(0, 1).get();
        // The build runs as a foreground service with a notification, and the service later stops
        // itself.
        assertNotNull(shadowOf(running).getLastForegroundNotification());
        await(() -> view(wizard, "finish_working_wizard").getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertEquals(wizard.getString(R.string.loadingForMyDeviceMessage),
                ((TextView) view(wizard, "text_working_wizard")).getText().toString());
        // The category cache now holds the server's category for each installed package.
        assertEquals("COMMUNICATION", CacheCategoryEntity.getByPackage(wizard.getContentResolver(), "com.example.mail").getCategory());

        for (Collection collection : inject(LauncherManager.class).getCollections()) {
            if ("Communication".equals(collection.getName())) {
                // Both COMMUNICATION apps, mail and chat, land in the Communication collection.
                assertEquals(2, collection.size());
                for (LauncherItem item : collection.getItems()) {
                    // The card keeps the intent that opens its app
                    assertEquals(item.getPackageName(), item.getIntent().extractPackageAndClassName()[0]);
                }
            } else if ("Work".equals(collection.getName())) {
                // The work moment takes one COMMUNICATION app (preferred_moments.json), not two
                assertEquals(1, collection.size());
            }
        }

        // Finishing the wizard sends the user home with a START_COLLECTION extra.
        view(wizard, "finish_working_wizard").performClick();
        assertTrue(wizard.isFinishing());
        Intent home = shadowOf(wizard).getNextStartedActivity();
        assertEquals(10000, home.getIntExtra(NineCardsLauncherActivity.START_COLLECTION, -1));
        NineCardsLauncherActivity launcher = Host.start(NineCardsLauncherActivity.class, home);
        Host.rest(5000);
        // With collections now stored, the launcher stays open instead of finishing as it did for
        // the new user.
        assertFalse(launcher.isFinishing());
        List<String> texts = texts(launcher);
        // Three category collections and three moments, each found among the screen's texts; the
        // message lists all texts on failure.
        for (String name : new String[]{"Communication", "Photography", "Music and audio", "Home (morning)", "Work", "Home (night)"}) {
            assertTrue(name + " in " + texts, texts.contains(name));
        }
    }

    private static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(Host.context()).getInstance(type);
    }

    /** The wizard's current choices on the selector step. */
    private static List<RadioButton> choices(Activity activity) {
        // Reads the RadioButtons of the first child of content_items_selector in display order;
        // the casts fail if that child is not a RadioGroup.
        List<RadioButton> choices = new ArrayList<RadioButton>();
        RadioGroup group = (RadioGroup) ((ViewGroup) view(activity, "content_items_selector")).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            choices.add((RadioButton) group.getChildAt(i));
        }
        return choices;
    }

    @Test
    public void savedDeviceIsRestoredForProUsersOnly() throws Exception {
        // This phone was saved before with a "Friends" collection, then its collections went away
        Host.signIn(Host.EMAIL);
        LauncherManager launcherManager = inject(LauncherManager.class);
        PackageManager packageManager = Host.context().getPackageManager();
        Collection friends = new Collection();
        friends.setName("Friends");
        friends.setIcon("social");
        friends.setType(CollectionType.APPS);
        for (String pkg : new String[]{"com.example.chat", "com.example.camera"}) {
            friends.add(launcherManager.createApp(packageManager.resolveActivity(packageManager.getLaunchIntentForPackage(pkg), 0)));
        }
        // At position 0 this is the only stored collection when saveDevice sends the device's
        // configuration.
        launcherManager.addCollection(friends, 0);
        final int[] saved = new int[1];
        inject(PersistenceNineCardServiceImpl.class).saveDevice(new UserAuthenticatedCallback<UserConfig>(Host.context()) {
            @Override
            public void onResponse(Response<UserConfig> response) {
                saved[0] = response.getStatusCode();
            }
        });
        // Waits for a 200 answer; any other status keeps polling until the 30-second limit fails
        // the test.
        await(() -> saved[0] == 200);
        // After removal the server's saved copy is the only source the restore can take Friends
        // from.
        launcherManager.removeCollection(friends);

        final WizardActivity wizard = openWizard();
        view(wizard, "button_selector").performClick();
        await(() -> view(wizard, "content_selector").getVisibility() == View.VISIBLE);
        // Not Pro: the upgrade is offered first, and the unpaid purchase restores nothing
        assertEquals(wizard.getString(R.string.convertProUserNow), choices(wizard).get(0).getText().toString());
        assertTrue(choices(wizard).get(0).isChecked());
        view(wizard, "button_selector").performClick();
        Host.rest(2000);
        // No purchase went through, so no build service is started and the offer is shown again.
        assertNull(shadowOf(wizard).getNextStartedService());
        assertEquals(wizard.getString(R.string.convertProUserNow), choices(wizard).get(0).getText().toString());

        // Pro: the saved devices are listed, this phone's one checked
        RoboGuice.getInjector(wizard).getInstance(BillingService.class).addOwnedProduct(wizard.getString(R.string.google_play_product));
        view(wizard, "button_selector").performClick();
        List<RadioButton> devices = choices(wizard);
        assertEquals(2, devices.size());
        // Build.MODEL is the name this phone's saved device is shown under.
        assertEquals(Build.MODEL, devices.get(0).getText().toString());
        assertTrue(devices.get(0).isChecked());
        view(wizard, "button_selector").performClick();
        Intent service = shadowOf(wizard).getNextStartedService();
        // The service is told which device to restore through KEY_DEVICE, set to this phone's
        // android id.
        assertEquals(AppUtils.getAndroidId(wizard), service.getStringExtra(CreateCollectionsService.KEY_DEVICE));

        Robolectric.buildService(CreateCollectionsService.class, service).create().startCommand(0, 1);
        await(() -> view(wizard, "finish_working_wizard").getVisibility() == View.VISIBLE);
        List<String> restored = new ArrayList<String>();
        for (Collection collection : launcherManager.getCollections()) {
            restored.add(collection.getName() + " " + collection.size());
        }
        // Exactly one collection, Friends with both its apps; no collections are built from
        // categories on this path.
        assertEquals("[Friends 2]", restored.toString());
    }

    @Test
    public void failedBuildReturnsToTheAccountStep() throws Exception {
        final WizardActivity wizard = openWizard();
        view(wizard, "button_selector").performClick();
        final Intent[] service = new Intent[1];
        await(() -> (service[0] = shadowOf(wizard).getNextStartedService()) != null);

        // The session expires before the service asks for the user's configuration
        backend.invalidateSessions();
        // The service runs after the invalidation, so its request for the configuration is
        // refused.
        Robolectric.buildService(CreateCollectionsService.class, service[0]).create().startCommand(0, 1);
        // The failure returns the wizard to the account step, with the email listed again.
        await(() -> view(wizard, "content_selector").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(wizard, "content_wizard").getVisibility());
        assertTrue(texts(wizard).contains(Host.EMAIL));
        // The service records STATUS_STOPPED, no collection is stored and a failure notification
        // is posted.
        assertTrue(CreateCollectionsService.isStatus(wizard, CreateCollectionsService.STATUS_STOPPED));
        assertEquals(0, inject(LauncherManager.class).getCollectionsCount());
        List<String> titles = new ArrayList<String>();
        // Collects the titles of every posted notification, so the check does not depend on their
        // order or ids.
        for (Notification notification : shadowOf((NotificationManager) wizard.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.contains(wizard.getString(R.string.notificationCollectionFailedTitle)));
    }

    /** The account manager answers that the user refused the account's permission. */
    @Implements(AccountManager.class)
    public static class RefusingAccountManager extends ShadowAccountManager {
        /**
         * Ignores the account, type, options and handler. The callback is posted to the main
         * looper, so it runs only when the test runs the looper, as Host.rest does.
         */
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                            Activity activity, final AccountManagerCallback<Bundle> callback, Handler handler) {
            final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                public boolean isCancelled() {
                    return true;
                }

                public boolean isDone() {
                    return true;
                }

                // Both getResult forms throw OperationCanceledException, so a callback reading the
                // result sees the refusal.
                public Bundle getResult() throws OperationCanceledException {
                    throw new OperationCanceledException();
                }

                public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
                    throw new OperationCanceledException();
                }
            };
            new Handler(Looper.getMainLooper()).post(() -> callback.run(future));
            return future;
        }
    }

    @Test
    @Config(shadows = RefusingAccountManager.class)
    public void refusedAccountKeepsTheAccountStep() throws Exception {
        WizardActivity wizard = openWizard();
        view(wizard, "button_selector").performClick();
        // The rest lets the posted callback run and the wizard react to it.
        Host.rest(3000);

        assertEquals(wizard.getString(R.string.canceledGooglePermission), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(wizard, "content_selector").getVisibility());
        // The progress view is hidden again, no service starts and no user is signed in.
        assertEquals(View.GONE, view(wizard, "progress_wizard").getVisibility());
        assertTrue(texts(wizard).contains(Host.EMAIL));
        assertNull(shadowOf(wizard).getNextStartedService());
        assertNull(inject(UserService.class).getUserEntity());
    }
}
