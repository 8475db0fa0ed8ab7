// Stand-in for the Google Play billing connector (ly.apps.android.connectors.googleplay.billing),
// which is not available here: the details of a product on sale. The store is not reached, so no
// details are ever known (BillingService answers null).
package ly.apps.android.connectors.googleplay.billing;

public class AvailableProduct {
}
