/*
 * Routes analytics callbacks to the Flurry SDK, opening a session on container start and closing
 * it on stop, and logging regions and events by name.
 */
package ly.apps.api.analytics;

import com.flurry.android.FlurryAgent;

import ly.apps.api.services.ContextUtils;

public class FlurryAnalyticProvider implements AnalyticProvider {

  /**
   * Filled by init, which throws if the resource is missing; onStartContainer needs it set, so
   * init must run first.
   */
  private String key;

  public void init(ContextUtils contextUtils) {
    key = contextUtils.getStringResource("flurry_application_key");

    // Check if we are not able to read the key
    if (key == null) {
      throw new IllegalArgumentException("You need to add 'flurry_application_key' key in your configuration");
    }
  }

  public void onStartContainer(ContextUtils contextUtils) {
    FlurryAgent.onStartSession(contextUtils.getContext(), key);
  }

  public void onStopContainer(ContextUtils contextUtils) {
    FlurryAgent.onEndSession(contextUtils.getContext());
  }

  public void onStartRegion(ContextUtils contextUtils, String title) {
    FlurryAgent.logEvent(title);
  }

  /**
   * The extras are not passed on; only the event name is logged.
   */
  public void trackEvent(ContextUtils contextUtils, String event, Object... extras) {
    FlurryAgent.logEvent(event);
  }

}
