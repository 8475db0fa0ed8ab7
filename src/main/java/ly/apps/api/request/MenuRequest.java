/*
 * Carries a list of menu items together with an anchor view and an arbitrary extra object. The
 * anchor and the extra are marked PrototypeIgnore.
 */
package ly.apps.api.request;

import android.view.View;

import java.util.List;

public class MenuRequest {

    @PrototypeIgnore
    private View viewAnchor;

    @PrototypeIgnore
    private Object extra;

    /**
     * Package-private, unlike the other fields, so classes in this package can reach it without
     * the accessors.
     */
    List<MenuItemRequest> items;

    public List<MenuItemRequest> getItems() {
        return items;
    }

    public void setItems(List<MenuItemRequest> items) {
        this.items = items;
    }

    public View getViewAnchor() {
        return viewAnchor;
    }

    public void setViewAnchor(View viewAnchor) {
        this.viewAnchor = viewAnchor;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

}
