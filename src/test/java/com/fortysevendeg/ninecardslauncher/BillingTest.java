package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fortysevendeg.ninecardslauncher.activities.BillingActivity;
import com.fortysevendeg.ninecardslauncher.activities.PopupActivity;
import com.fortysevendeg.ninecardslauncher.utils.billing.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ly.apps.android.connectors.googleplay.billing.BillingService;
import roboguice.RoboGuice;
import stubs.backend.BackendServer;

/**
 * The Pro purchase screen against the billing stand-in, which never completes a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
        Host.signIn(Host.EMAIL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Tapping purchase does not make the user Pro; only a product that billing reports owned does,
     * and then the purchase button goes straight to the Pro popup.
     */
    @Test
    public void purchaseDoesNotMakeProUntilBillingOwnsTheProduct() {
        BillingActivity activity = Host.start(BillingActivity.class, null);
        Host.rest(1000);
        BillingManager billingManager = RoboGuice.getInjector(activity).getInstance(BillingManager.class);

        activity.getWindow().getDecorView().findViewWithTag("purchase_button").performClick();
        Host.rest(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(billingManager.isPro());

        RoboGuice.getInjector(activity).getInstance(BillingService.class)
                .addOwnedProduct(activity.getString(R.string.google_play_product));
        assertTrue(billingManager.isPro());
        activity.getWindow().getDecorView().findViewWithTag("purchase_button").performClick();
        Host.rest(1000);
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(4, popup.getIntExtra("__popup_type__", 0));
    }
}
