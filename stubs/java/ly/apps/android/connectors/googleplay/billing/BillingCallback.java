// Stand-in for the Google Play billing connector (ly.apps.android.connectors.googleplay.billing),
// which is not available here: the callback that receives a billing answer.
package ly.apps.android.connectors.googleplay.billing;

public interface BillingCallback<T> {

    void onResult(T result);
}
