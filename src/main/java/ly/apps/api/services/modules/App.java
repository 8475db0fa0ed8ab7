package ly.apps.api.services.modules;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app definition read from assets/app.json: its components by id and the time zone dates
 * are shown in.
 */
public class App {

    private String defaultTimeZone;

    /**
     * Filled by Gson from the definition; an id missing here makes getComponent throw.
     */
    private Map<String, Component> components = new HashMap<String, Component>();

    /**
     * Throws IllegalArgumentException for an id the definition does not have.
     */
    public Component getComponent(String id) {
        Component component = components.get(id);
        if (component == null) {
            // Fails loudly rather than returning null, so a wrong id is caught at the call.
            throw new IllegalArgumentException(String.format("no component '%s' in the app definition", id));
        }
        return component;
    }

    /**
     * The style name of the component's theme, or null when it sets none.
     */
    public String getTheme(String componentId) {
        return getComponent(componentId).getTheme();
    }

    /**
     * A time zone id; the device's own zone when the definition sets none.
     */
    public String getDefaultTimeZone() {
        // Read on every call when the definition sets none, so a change of device zone is picked
        // up.
        return defaultTimeZone != null ? defaultTimeZone : TimeZone.getDefault().getID();
    }

}
