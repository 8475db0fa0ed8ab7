package ly.apps.api.analytics;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.inject.ContextSingleton;

/**
 * Forwards region starts and events to every analytics provider. The providers are app-wide,
 * so counts made in one context are seen from any other.
 */
@ContextSingleton
public class AnalyticService {

    private ContextUtils contextUtils;

    /**
     * Starts with only the injected Appsly provider; getProviders returns this list itself, so a
     * caller can add more.
     */
    private List<AnalyticProvider> providers = new ArrayList<AnalyticProvider>();

    @Inject
    public AnalyticService(ContextUtils contextUtils, AppslyAnalyticsProvider appslyAnalyticsProvider) {
        this.contextUtils = contextUtils;
        providers.add(appslyAnalyticsProvider);
    }

    public List<AnalyticProvider> getProviders() {
        return providers;
    }

    public void onStartRegion(String title) {
        // Providers are called in list order, on the caller's thread.
        for (AnalyticProvider provider : providers) {
            provider.onStartRegion(contextUtils, title);
        }
    }

    /**
     * Extras such as category, label and value go to each provider after the event name.
     */
    public void trackEvent(String event, Object... extras) {
        for (AnalyticProvider provider : providers) {
            provider.trackEvent(contextUtils, event, extras);
        }
    }

}
