package ly.apps.api.request;

import java.util.List;

/**
 * A view-decorator request carrying a list of tab items and a display flag. The flag defaults to
 * false and the list to null.
 */
public class ActionBarTabsRequest extends ViewDecoratorRequest {

    private List<MenuItemRequest> tabs;

    private boolean display;

    public List<MenuItemRequest> getTabs() {
        return tabs;
    }

    public void setTabs(List<MenuItemRequest> tabs) {
        this.tabs = tabs;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }
}
