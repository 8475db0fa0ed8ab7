package ly.apps.api.analytics;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import ly.apps.api.services.ContextUtils;

/**
 * Counts events by name in memory, one count map for the whole app, until UserStatsService has
 * sent them and clears them. Regions are counted like events, by their title.
 */
@Singleton
public class AppslyAnalyticsProvider implements AnalyticProvider {

    private Map<String, Long> events = new HashMap<String, Long>();

    @Override
    public void onStartRegion(ContextUtils contextUtils, String title) {
        count(title);
    }

    /**
     * The extras are not counted; only the event name is.
     */
    @Override
    public void trackEvent(ContextUtils contextUtils, String event, Object... extras) {
        count(event);
    }

    /**
     * Synchronized with getEvents and clearEvents, so counts are not lost when events arrive on
     * several threads.
     */
    private synchronized void count(String event) {
        Long count = events.get(event);
        // A first event starts at 1; e.g. three events named "open" leave open=3.
        events.put(event, count == null ? 1L : count + 1);
    }

    /**
     * A copy of the counts, so events tracked while it is being sent do not change it.
     */
    public synchronized Map<String, Long> getEvents() {
        return new HashMap<String, Long>(events);
    }

    /**
     * Counts tracked between getEvents and this call are dropped as well.
     */
    public synchronized void clearEvents() {
        events.clear();
    }

}
