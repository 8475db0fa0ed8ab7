package ly.apps.api.request;

import java.io.Serializable;
import java.util.Map;

/**
 * The analytics event counts sent to the backend, keyed by event name.
 */
public class UserStatsRequest implements Serializable {

    /**
     * Event name to the number of times it was tracked since the counts were last cleared.
     */
    private Map<String, Long> events;

    public Map<String, Long> getEvents() {
        return events;
    }

    public void setEvents(Map<String, Long> events) {
        this.events = events;
    }

}
