package ly.apps.api.services.modules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A component of the app definition: an optional theme (a style name) and the events it handles.
 * Each event names its event class in "args"; that class is the key the event is found by.
 */
public class Component {

    private String theme;

    private List<EventTarget<Object>> events = new ArrayList<EventTarget<Object>>();

    /**
     * Transient, so Gson neither reads nor writes it; it is rebuilt from events on first use.
     */
    private transient Map<Class<Object>, EventTarget<Object>> eventsByClass;

    public String getTheme() {
        return theme;
    }

    /**
     * Built on first use from the configured events; a later event for the same class replaces an
     * earlier one.
     */
    public synchronized Map<Class<Object>, EventTarget<Object>> getEvents() {
        // Synchronized, so two threads cannot both build the map.
        if (eventsByClass == null) {
            eventsByClass = new HashMap<Class<Object>, EventTarget<Object>>();
            for (EventTarget<Object> event : events) {
                // Keyed by the exact class, so an event of a subclass is not found.
                eventsByClass.put(event.getParameterType(), event);
            }
        }
        return eventsByClass;
    }

    /**
     * Null when no event of exactly that class is configured.
     */
    public EventTarget getEvent(Class eventClass) {
        return getEvents().get(eventClass);
    }

}
