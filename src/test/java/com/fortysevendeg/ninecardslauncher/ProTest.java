/*
 * Robolectric checks of the Pro upgrade and the gamification screen. Before each test the server
 * starts and two apps are installed. A Communication collection is stored with an ordinary card
 * and a promoted one, the account is registered and the user signs in; the server is stopped
 * after. Tests drive the billing, launcher and gamification activities by tag or id lookups and
 * drain the main looper with settle(). They then inspect the next started activity, the stored
 * cards, or BillingManager and BillingService to tell Pro from non-Pro.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.activities.GamificationActivity;
import com.fortysevendeg.ninecardslauncher.activities.NineCardsLauncherActivity;
import com.fortysevendeg.ninecardslauncher.activities.PopupActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.components.CardGalleryLayout;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.providers.CardEntity;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ly.apps.android.connectors.googleplay.billing.BillingService;
import ly.apps.android.rest.client.Response;
import ly.apps.api.utils.QueryUpdateBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProTest {

    private BackendServer backend;

    /**
     * Id of the collection stored in setUp; both cards are attached to it.
     */
    private int collection;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.installApp("com.example.mail", "Quick Mail");
        Host.installApp("com.example.chat", "Chat Now");
        // Stored at position 0, which the launcher opens when START_COLLECTION is 0.
        collection = Host.collection(0, "Communication", "APPS", "COMMUNICATION", "communication");
        Host.card(collection, 0, "Quick Mail", "com.example.mail", "APP");
        // The promoted card sits at position 1, the one the delete step later targets.
        Host.card(collection, 1, "Chat Now", "com.example.chat", "PROMOTED_APP");
        Host.addGoogleAccount(Host.EMAIL);
        // Signing in comes last, after the account it uses has been registered.
        Host.signIn(Host.EMAIL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void purchaseLeavesANonProUserNonPro() {
        // setup() runs create, start, postCreate, resume and visible in one call, without
        // Host.start's check for an activity that finished in onCreate.
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class,
                new Intent(Host.context(), BillingActivity.class)).setup();
        BillingActivity billing = controller.get();
        View screen = billing.getWindow().getDecorView();
        // the chosen feature stays on screen when the user comes back
        screen.findViewWithTag("pro_text4").performClick();
        controller.pause().resume();
        assertEquals(billing.getString(R.string.pro4Description), ((TextView) screen.findViewWithTag("pro_description")).getText().toString());

        screen.findViewWithTag("purchase_button").performClick();
        // No product was added as owned, so the purchase click leaves BillingManager without Pro
        // and starts no activity.
        settle();
        assertFalse(inject(BillingManager.class).isPro());
        assertNull(shadowOf(billing).getNextStartedActivity());

        // removing a promoted card from its options still asks for Pro
        Intent intent = new Intent(Host.context(), NineCardsLauncherActivity.class);
        intent.putExtra(NineCardsLauncherActivity.START_COLLECTION, 0);
        NineCardsLauncherActivity launcher = Host.start(NineCardsLauncherActivity.class, intent);
        settle();
        // Index 1 of the gallery is the promoted card stored at position 1.
        View card = ((CardGalleryLayout) launcher.findViewById(R.id.cards_layout)).getView(1);
        card.findViewById(R.id.card_options).performClick();
        settle();
        card.findViewById(R.id.card_option_delete).performClick();
        settle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The delete is diverted to billing with RECOMMENDED_OUT as its type, and both cards stay
        // stored.
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BillingActivity.RECOMMENDED_OUT, next.getIntExtra(BillingActivity.BILLING_TYPE, -1));
        assertEquals(2, CardEntity.list(Host.context().getContentResolver(), null, null, null).size());
    }

    @Test
    public void anOwnedProductMakesProAndHidesGoPro() {
        // A plain intent with no START_COLLECTION extra.
        NineCardsLauncherActivity launcher = Host.start(NineCardsLauncherActivity.class, new Intent(Host.context(), NineCardsLauncherActivity.class));
        settle();
        ListView options = options(launcher);
        // For a non-Pro user the fourth options entry, index 3, is Go Pro, and clicking it starts
        // BillingActivity.
        assertEquals(Host.context().getString(R.string.goPro), text(options, 3));
        options.performItemClick(options, 3, 0);
        settle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());

        // Adding the configured product id to BillingService's owned products is enough for
        // BillingManager to report Pro at once.
        inject(BillingService.class).addOwnedProduct(Host.context().getString(R.string.google_play_product));
        assertTrue(inject(BillingManager.class).isPro());
        // The popup is reopened because the earlier list was built before the purchase. Three
        // entries remain and none is Go Pro.
        options = options(launcher);
        assertEquals(3, options.getAdapter().getCount());
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            items.add(text(options, i));
        }
        assertFalse(items.contains(Host.context().getString(R.string.goPro)));
    }

    @Test
    public void gamificationShowsTheStepsOfTheStatus() {
        // Sets the signed-in email as the tester on the server before the tester update is sent.
        backend.setTester(Host.EMAIL);
        PersistenceNineCardServiceImpl service = inject(PersistenceNineCardServiceImpl.class);
        HashMap<String, Object> counters = new HashMap<String, Object>();
        // Counters set through the tester update: one shared collection and four referred friends,
        // the 4 that later shows as 4/9.
        counters.put("status.collectionsShared", 1);
        counters.put("status.friendsReferred", 4);
        // Both callbacks append to one list, so waiting for two entries waits for both answers,
        // for up to 15 seconds. super.onResponse still runs each callback's own handling first.
        final List<Response<UserConfig>> answers = new ArrayList<Response<UserConfig>>();
        service.tester(new QueryUpdateBuilder().set(counters).get(), new UserAuthenticatedCallback<UserConfig>(Host.context()) {
            @Override
            public void onResponse(Response<UserConfig> response) {
                super.onResponse(response);
                answers.add(response);
            }
        });
        service.checkpointCustomCollection(new UserAuthenticatedCallback<UserConfig>(Host.context()) {
            @Override
            public void onResponse(Response<UserConfig> response) {
                super.onResponse(response);
                answers.add(response);
            }
        });
        for (long end = System.currentTimeMillis() + 15000; answers.size() < 2 && System.currentTimeMillis() < end; ) {
            Host.rest(200);
        }

        GamificationActivity activity = Host.start(GamificationActivity.class, new Intent(Host.context(), GamificationActivity.class));
        View root = activity.getWindow().getDecorView();
        // the screen shows the cached status at once, and the backend's once it answers
        TextView invited = (TextView) root.findViewWithTag("gamification_number_invited");
        // Loops until the invited counter reads 4/9 or 15 seconds pass; the assertion below then
        // fails if it never did.
        for (long end = System.currentTimeMillis() + 15000; !"4/9".equals(invited.getText().toString()) && System.currentTimeMillis() < end; ) {
            settle();
        }
        // Steps 2 and 3 are no longer clickable while 4 and 5 are. Step 3's text is struck through
        // and step 4's is not, with the bar reading 60%.
        assertFalse(root.findViewWithTag("gamification_content2").isClickable());
        assertFalse(root.findViewWithTag("gamification_content3").isClickable());
        assertTrue(root.findViewWithTag("gamification_content4").isClickable());
        assertTrue(root.findViewWithTag("gamification_content5").isClickable());
        assertEquals("4/9", invited.getText().toString());
        assertTrue((((TextView) root.findViewWithTag("gamification_text3")).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(0, ((TextView) root.findViewWithTag("gamification_text4")).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("60%", ((TextView) root.findViewWithTag("gamification_bar_text")).getText().toString());

        // Clicking the first open step starts PopupActivity with the create-custom-theme popup
        // type, and the user is still not Pro.
        root.findViewWithTag("gamification_content4").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PopupActivity.POPUP_CREATE_CUSTOM_THEME, next.getIntExtra(PopupActivity.POPUP_TYPE, -1));
        assertFalse(inject(BillingManager.class).isPro());
    }

    /**
     * Opens the launcher's options popup and gives back its list.
     */
    private static ListView options(NineCardsLauncherActivity launcher) {
        launcher.findViewById(R.id.top_bar_collections_options).performClick();
        settle();
        // The most recent popup the application showed, the one this click opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView());
    }

    /**
     * Depth-first in child order; returns the first ListView found, or null when there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the row's view from the adapter with no view to recycle and returns its first visible
     * non-empty text. get(0) throws if the row has none.
     */
    private static String text(ListView list, int position) {
        List<String> texts = new ArrayList<String>();
        Host.texts(list.getAdapter().getView(position, null, list), texts);
        return texts.get(0);
    }

    private static <T> T inject(Class<T> type) {
        // Uses the application-context injector, so it returns the same bindings the app's own
        // code gets.
        return RoboGuice.getInjector(Host.context()).getInstance(type);
    }

    /**
     * Three rounds, each moving the main looper's clock ahead by a second to fire delayed posts
     * and then resting up to two seconds for background work; about nine seconds at most.
     */
    private static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.rest(2000);
        }
    }

}
