// Stand-in for the Google Play billing connector (ly.apps.android.connectors.googleplay.billing),
// which is not available here: the SKUs the user owns.
package ly.apps.android.connectors.googleplay.billing;

import java.util.List;

public class OwnedProducts {

    private List<String> ownedSkus;

    public OwnedProducts(List<String> ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    public List<String> getOwnedSkus() {
        return ownedSkus;
    }
}
