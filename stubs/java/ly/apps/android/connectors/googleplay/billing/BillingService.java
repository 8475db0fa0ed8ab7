// Stand-in for the Google Play billing connector (ly.apps.android.connectors.googleplay.billing),
// which is not available here. Google Play billing is not rebuilt: the service is connected, the
// user owns nothing, product details are unknown, and a purchase flow never completes (its
// Runnable never runs). Only addOwnedProduct, which no app code calls (tests do), marks a product
// as owned.
package ly.apps.android.connectors.googleplay.billing;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class BillingService {

    private static final String TAG = "BillingService";

    private final List<String> ownedSkus = new ArrayList<String>();

    public boolean isConnected() {
        return true;
    }

    public synchronized OwnedProducts fetchOwnedProducts() {
        return new OwnedProducts(new ArrayList<String>(ownedSkus));
    }

    public void fetchProductDetails(String sku, BillingCallback<AvailableProduct> callback) {
        callback.onResult(null);
    }

    public void runWithPurchaseFlow(String sku, Runnable onPurchased) {
        Log.i(TAG, "purchase of " + sku + " requested; billing is not available, so it never completes");
    }

    public void runInBillingContext(String sku, Runnable proAction, Runnable nonProAction) {
        if (fetchOwnedProducts().getOwnedSkus().contains(sku)) {
            proAction.run();
        } else {
            nonProAction.run();
        }
    }

    /**
     * Marks a product as owned, as a completed purchase would. Only tests call it.
     */
    public synchronized void addOwnedProduct(String sku) {
        ownedSkus.add(sku);
    }
}
