package ly.apps.api.analytics;

import ly.apps.api.services.ContextUtils;

/**
 * One analytics backend; AnalyticService forwards every region start and event to each provider.
 */
public interface AnalyticProvider {

    void onStartRegion(ContextUtils contextUtils, String title);

    /**
     * Extras are passed as given; a provider may ignore them.
     */
    void trackEvent(ContextUtils contextUtils, String event, Object... extras);

}
