/*
 * Robolectric tests that drive the launcher's settings activity and check what its screens store
 * locally, send to the backend, show in dialogs and toasts, or start. Each test begins with a
 * backend started by setUp and a user signed in with Host.EMAIL, and tearDown stops that backend.
 * A test calls open() first, which starts the activity, fills the activity field and returns the
 * chosen screen's fragment. tap() then clicks rows of that fragment by preference key. Fixed
 * Host.rest waits give asynchronous work and dialogs time to settle before each assertion.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.activities.NinePreferencesActivity;
import com.fortysevendeg.ninecardslauncher.activities.WizardActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.providers.GeoInfoEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorPreferences;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ly.apps.android.connectors.googleplay.billing.BillingService;
import ly.apps.android.rest.client.Response;
import ly.apps.api.services.UserService;

import org.ocpsoft.pretty.time.PrettyTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The backend for the current test; testerCountersAreSetOnlyWhenTheBackendAgrees also changes
     * its tester list partway through the test.
     */
    private BackendServer backend;

    /**
     * Set by open(); tests read it for started activities, resource strings, finishing state and
     * recreate(), so it is only valid after open() has run.
     */
    private NinePreferencesActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a freshly started backend, with one Google account added and
        // signed in, in that order.
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
    }

    @After
    public void tearDown() {
        // Stops the backend that this test's setUp started.
        backend.stop();
    }

    /**
     * Opens the settings as the launcher's options popup does and taps the header of the screen.
     */
    private PreferenceFragment open(String screen, boolean tester) {
        Intent intent = new Intent(Host.context(), NinePreferencesActivity.class);
        // The tester extra decides whether the tester header is listed; eachHeaderOpensItsScreen
        // expects 8 headers with it and 7 without.
        intent.putExtra(NinePreferencesActivity.KEY_TESTER, tester);
        activity = Host.start(NinePreferencesActivity.class, intent);
        Host.rest(2000);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The leading dot makes the match cover the whole simple class name, so a screen name
            // that is only the tail of another fragment's name does not match it.
            if (((PreferenceActivity.Header) adapter.getItem(i)).fragment.endsWith("." + screen)) {
                list.performItemClick(list, i, adapter.getItemId(i));
                Host.rest(3000);
                // The first fragment in the manager is taken to be the screen the click just
                // opened.
                return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
            }
        }
        // Returned when no header names the screen, for example the tester screen opened with
        // tester false; callers then fail on the null fragment.
        return null;
    }

    /**
     * Taps the row of the preference in the screen's list and gives back the row's view.
     */
    private View tap(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity, so the adapter must hold the same Preference instance
            // that findPreference returned.
            if (adapter.getItem(i) == preference) {
                // A fresh row is built with no convertView, so it exists even if the list never
                // laid it out; callers click child views such as R.id.root inside it.
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                Host.rest(2000);
                return row;
            }
        }
        // Reached when the key has no row in the list, including a key that findPreference cannot
        // find.
        throw new AssertionError("no row " + key);
    }

    private static <T> T inject(Class<T> type) {
        // Resolves the instance from the injector tied to the application context, which is the
        // context the app's own code runs in.
        return RoboGuice.getInjector(Host.context()).getInstance(type);
    }

    @Test
    public void eachHeaderOpensItsScreen() {
        // Runs the whole check twice, once as a normal user and once with the tester extra.
        for (boolean tester : new boolean[]{false, true}) {
            Intent intent = new Intent(Host.context(), NinePreferencesActivity.class);
            intent.putExtra(NinePreferencesActivity.KEY_TESTER, tester);
            NinePreferencesActivity activity = Host.start(NinePreferencesActivity.class, intent);
            Host.rest(2000);
            ListView list = activity.getListView();
            ListAdapter adapter = list.getAdapter();
            List<String> opened = new ArrayList<String>();
            for (int i = 0; i < adapter.getCount(); i++) {
                PreferenceActivity.Header header = (PreferenceActivity.Header) adapter.getItem(i);
                // Each header is clicked in turn on the same activity, and the screen it opened is
                // read before the next click.
                list.performItemClick(list, i, adapter.getItemId(i));
                Host.rest(2000);
                Fragment fragment = activity.getFragmentManager().getFragments().get(0);
                // The header's fragment name must equal the class that actually opened, and that
                // screen must hold at least one preference.
                assertEquals(header.fragment, fragment.getClass().getName());
                assertTrue(header.fragment, ((PreferenceFragment) fragment).getPreferenceScreen().getPreferenceCount() > 0);
                opened.add(fragment.getClass().getSimpleName());
            }
            // The tester run shows one more screen than the normal run, and that extra screen is
            // the tester fragment.
            assertEquals(tester ? 8 : 7, opened.size());
            assertEquals(tester, opened.contains("NineTesterPreferencesFragment"));
        }
    }

    @Test
    public void slideAnimationSendsNonProToBilling() {
        NineCardPreferences preferences = inject(NineCardPreferences.class);
        // The animation is read before the tap so the test can show that the paid choice left it
        // unchanged.
        AnimationType before = preferences.getAnimationType();
        PreferenceFragment fragment = open("NineAnimationsPreferencesFragment", false);
        // The slide row's root view is clicked, not the row itself, because the row's own click
        // only opens the screen's item.
        tap(fragment, "slideAnimation").findViewById(R.id.root).performClick();
        Host.rest(1000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        // Billing type 3 is the value expected for this purchase; -1 is the default returned when
        // the extra is missing.
        assertEquals(3, next.getIntExtra(BillingActivity.BILLING_TYPE, -1));
        assertEquals(before, preferences.getAnimationType());

        // a free animation is taken at once
        tap(fragment, "alphaAnimation").findViewById(R.id.root).performClick();
        assertEquals(AnimationType.ALPHA, preferences.getAnimationType());
        // The billing intent was already taken from the queue above, so null here means choosing
        // the free animation started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void homeWifiIsStoredAndSentToTheBackend() throws Exception {
        WifiConfiguration network = new WifiConfiguration();
        // The SSID is given in quotes, as Android stores Wi-Fi names, while the assertions below
        // expect HomeNet without them.
        network.SSID = "\"HomeNet\"";
        ((WifiManager) Host.context().getSystemService(Context.WIFI_SERVICE)).addNetwork(network);
        // the work moment's stored time slots don't parse
        GeoInfoEntity work = GeoInfoEntity.getByConstrain(Host.context().getContentResolver(), "work");
        // Emptying the work moment's occurrence lets the test show that saving the home Wi-Fi
        // still works, and that the backend keeps that occurrence empty.
        work.setOccurrence("");
        work.update(Host.context());
        PreferenceFragment fragment = open("NineMomentsPreferencesFragment", false);
        tap(fragment, "home");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the Wi-Fi list dialog; the assertions show that this entry is
        // HomeNet.
        shadowOf(dialog).clickOnItem(1);
        Host.rest(3000);

        // Both home moments, morning and night, take the chosen network.
        assertEquals("HomeNet", GeoInfoEntity.getByConstrain(Host.context().getContentResolver(), "home_morning").getWifi());
        assertEquals("HomeNet", GeoInfoEntity.getByConstrain(Host.context().getContentResolver(), "home_night").getWifi());
        // A one-element array lets the anonymous callback hand its result back to the test body.
        final UserConfig[] config = new UserConfig[1];
        inject(PersistenceNineCardServiceImpl.class).userConfig(new UserAuthenticatedCallback<UserConfig>(Host.context()) {
            @Override
            public void onResponse(Response<UserConfig> response) {
                config[0] = response.getResult();
            }
        });
        Host.rest(3000);
        // Reading the user config back from the backend shows the Wi-Fi was sent there, not only
        // stored on the device.
        assertEquals("HomeNet", config[0].getGeoInfo().getHomeMorning().getWifi());
        assertEquals("HomeNet", config[0].getGeoInfo().getHomeNight().getWifi());
        assertTrue(config[0].getGeoInfo().getWork().getOccurrence().isEmpty());
    }

    @Test
    public void logoutEmptiesCollectionsAndStartsTheWizard() {
        // One collection holding one card is stored first, so the zero counts after logout show
        // that both tables were emptied.
        CollectionEntity collection = new CollectionEntity();
        collection.setName("Social");
        collection.setType("APPS");
        collection.setIcon("social");
        collection.insert(Host.context());
        CardEntity card = new CardEntity();
        card.setCollectionId(collection.getId());
        card.setTerm("Mail");
        card.setType("APP");
        card.insert(Host.context());

        PreferenceFragment fragment = open("NineAccountPreferencesFragment", false);
        tap(fragment, "logout");
        // Confirms the logout dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.rest(2000);

        assertEquals(0, CollectionEntity.list(Host.context().getContentResolver(), null, null).size());
        assertEquals(0, CardEntity.list(Host.context().getContentResolver(), null, null, null).size());
        assertEquals(WizardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout both starts the wizard and finishes the settings activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountScreenMarksThisPhoneAsTheCurrentDevice() {
        // The wizard's account step signs in with this phone as a device
        WizardActivity wizard = Host.start(WizardActivity.class, null);
        Host.rest(2000);
        wizard.getWindow().getDecorView().findViewWithTag("button_selector").performClick();
        UserService userService = inject(UserService.class);
        // Polls every 300 ms, up to 50 times (about 15 s), until the user's Google auth data lists
        // devices.
        for (int i = 0; i < 50 && userService.getUserEntity().getAuthData().getGoogle().getDevices() == null; i++) {
            Host.rest(300);
        }
        PreferenceFragment fragment = open("NineAccountPreferencesFragment", false);
        // The first entry of the devices category is expected to be this phone, named by
        // Build.MODEL and marked as the current device.
        Preference device = ((PreferenceCategory) fragment.findPreference("devices")).getPreference(0);
        assertEquals(Build.MODEL, device.getTitle());
        assertEquals(activity.getString(R.string.currentDevice), device.getSummary());
    }

    @Test
    public void everywherePositionDialogShowsAndStoresThePosition() {
        TouchDetectorPreferences preferences = new TouchDetectorPreferences(Host.context());
        // Position 3 is stored before the screen opens, so the dialog's side spinner must start on
        // index 3.
        preferences.setPosition(3);
        PreferenceFragment fragment = open("NineCardEverywherePreferencesFragment", false);
        tap(fragment, "awesomeWakeUpPosition");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        Spinner side = (Spinner) view.findViewById(R.id.side_position);
        SeekBar verticalPosition = (SeekBar) view.findViewById(R.id.vertical_position);
        assertEquals(3, side.getSelectedItemPosition());
        assertTrue(verticalPosition.isEnabled());
        // a corner has no vertical position
        side.setSelection(1);
        Host.rest(1000);
        assertFalse(verticalPosition.isEnabled());
        // Side 2 brings the vertical position back; size and vertical position are then set before
        // confirming.
        side.setSelection(2);
        ((SeekBar) view.findViewById(R.id.size)).setProgress(60);
        verticalPosition.setProgress(300);
        Host.rest(1000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.rest(1000);
        // The positive button writes side, size and vertical position to TouchDetectorPreferences.
        assertEquals(2, preferences.getPosition());
        assertEquals(60, preferences.getSize());
        assertEquals(300, preferences.getVerticalPosition());

        // shown again, the dialog that the system recreates closes
        tap(fragment, "awesomeWakeUpPosition");
        // Recreating the activity while the position dialog is open must not leave a visible
        // dialog behind.
        activity.recreate();
        Host.rest(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void couponIsRefused() {
        PreferenceFragment fragment = open("NineAccountPreferencesFragment", false);
        tap(fragment, "coupon");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" FREEPRO ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.rest(3000);

        assertEquals(Host.context().getString(R.string.couponNoExist), ShadowToast.getTextOfLatestToast());
        // A refused coupon starts nothing, and the coupon entry stays on the screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(fragment.findPreference("content_coupon"));
    }

    @Test
    public void testerCountersAreSetOnlyWhenTheBackendAgrees() {
        // The tester screen is only listed when the tester extra is true.
        PreferenceFragment fragment = open("NineTesterPreferencesFragment", true);
        Preference friends = fragment.findPreference("changeFriendReferrer");
        assertEquals(activity.getString(R.string.changeFriendReferrerMessage, 0), friends.getSummary());
        // Two identical attempts are made: the first while the backend does not know the user as a
        // tester, the second after setTester.
        for (int attempt = 0; attempt < 2; attempt++) {
            tap(fragment, "changeFriendReferrer");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((NumberPicker) shadowOf(dialog).getView()).setValue(5);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.rest(3000);
            // The dialog closes on every attempt, whether or not the backend accepts the value.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // the backend refuses a user that it does not know as a tester; the screen stays
            if (attempt == 0) {
                assertEquals(activity.getString(R.string.changeFriendReferrerMessage, 0), friends.getSummary());
                backend.setTester(Host.EMAIL);
            }
        }
        assertEquals(activity.getString(R.string.changeFriendReferrerMessage, 5), friends.getSummary());

        // shown again, the dialog that the system recreates closes
        tap(fragment, "changeFriendReferrer");
        activity.recreate();
        Host.rest(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aProUserSynchronizesNow() {
        // Owning the Play product makes the user Pro for this test.
        inject(BillingService.class).addOwnedProduct(Host.context().getString(R.string.google_play_product));
        PreferenceFragment fragment = open("NineAccountPreferencesFragment", false);
        // Pro users have no coupon to redeem
        assertNull(fragment.findPreference("content_coupon"));
        tap(fragment, "synchronize");
        Host.rest(3000);
        assertEquals(activity.getString(R.string.synchronizedMessage), ShadowToast.getTextOfLatestToast());
        // The backend stamps the saved device's sync time
        assertEquals(activity.getString(R.string.lastSynced, new PrettyTime().format(new Date(System.currentTimeMillis() - 1000))), fragment.findPreference("synchronize").getSummary());
        // Synchronizing as a Pro user starts nothing, so there is no billing screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
