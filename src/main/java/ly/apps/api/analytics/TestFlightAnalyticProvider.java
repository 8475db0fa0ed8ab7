/*
 * Routes analytics callbacks to the TestFlight SDK, starting it in init from the Application
 * behind the context and recording regions and events as checkpoints named by title or event;
 * container start and stop do nothing.
 */
package ly.apps.api.analytics;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.testflightapp.lib.TestFlight;

import ly.apps.api.services.ContextUtils;

public class TestFlightAnalyticProvider implements AnalyticProvider {

  public void init(ContextUtils contextUtils) {
    Application application = null;
    if (contextUtils.getContext() instanceof Application) {
      application = (Application) contextUtils.getContext();
    }
    // A FragmentActivity context yields its Application; any other non-Application context leaves
    // application null, so takeOff is skipped.
    if (contextUtils.getContext() instanceof FragmentActivity) {
      application = ((FragmentActivity) contextUtils.getContext()).getApplication();
    }
    if (application != null) {
      TestFlight.takeOff(application, contextUtils.getStringResource("testflight_key"));
    }
  }

  public void onStartContainer(ContextUtils contextUtils) {}

  public void onStopContainer(ContextUtils contextUtils) {}

  public void onStartRegion(ContextUtils contextUtils, String title) {
    TestFlight.passCheckpoint(title);
  }

  public void trackEvent(ContextUtils contextUtils, String event, Object... extras) {
    TestFlight.passCheckpoint(event);
  }

}
