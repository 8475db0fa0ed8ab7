/*
 * Describes one menu or action-bar item: its icon, title, event target, selected flag,
 * show-as-action text, action provider class name and button type. The button type is kept as a
 * string and converted to TypeActionBarButton each time it is read, while the other values are
 * returned exactly as stored.
 */
package ly.apps.api.request;

import ly.apps.api.enums.TypeActionBarButton;
import ly.apps.api.services.modules.EventTarget;

public class MenuItemRequest {

    private String icon;

    /**
     * Defaults to "normal" and is stored as a raw string until getTypeActionBarButton converts it.
     */
    private String typeActionBarButton = "normal";

    /**
     * A class name kept as text; nothing here loads or instantiates it.
     */
    private String actionProviderClass;

    private String title;

    private EventTarget event;

    /**
     * Defaults to false.
     */
    private boolean selected;

    /**
     * Kept as free text with no conversion, unlike the button type.
     */
    private String showAsAction;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public EventTarget getEvent() {
        return event;
    }

    public void setEvent(EventTarget event) {
        this.event = event;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShowAsAction() {
        return showAsAction;
    }

    public void setShowAsAction(String showAsAction) {
        this.showAsAction = showAsAction;
    }

    /**
     * Converts the stored string on each call, so repeated calls convert it again rather than
     * caching the result.
     */
    public TypeActionBarButton getTypeActionBarButton() {
        return TypeActionBarButton.convert(typeActionBarButton);
    }

    public void setTypeActionBarButton(String typeActionBarButton) {
        this.typeActionBarButton = typeActionBarButton;
    }

    public String getActionProviderClass() {
        return actionProviderClass;
    }

    public void setActionProviderClass(String actionProviderClass) {
        this.actionProviderClass = actionProviderClass;
    }
}
