/*
 * Android service that, on each start, uploads the event counts collected by the app's
 * AppslyAnalyticsProvider to the server through PersistenceService. onCreate must run before
 * onStartCommand, because it fills the two injected fields that onStartCommand uses. The provider
 * is looked up again on every start among those registered with AnalyticService. The service stops
 * itself when the upload succeeds, when it fails, or when there are no events to send.
 */
package ly.apps.api.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.cyvonor.rest.marshalling.response.EmptyResponse;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ly.apps.api.analytics.AnalyticProvider;
import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.analytics.AppslyAnalyticsProvider;
import ly.apps.api.request.UserStatsRequest;
import ly.apps.api.services.persistence.PersistenceCallback;
import ly.apps.api.services.persistence.PersistenceService;

import roboguice.RoboGuice;

public class UserStatsService extends Service {

    AppslyAnalyticsProvider appslyAnalyticsProvider;
    PersistenceService persistenceService;
    AnalyticService analyticService;

    public UserStatsService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        // A Service is not built by RoboGuice, so its dependencies are pulled from the
        // application-wide injector here instead of being injected.
        persistenceService = RoboGuice.getInjector(getApplicationContext()).getInstance(PersistenceService.class);
        analyticService = RoboGuice.getInjector(getApplicationContext()).getInstance(AnalyticService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset on every start so a provider found by an earlier start is never reused.
        appslyAnalyticsProvider = null;
        List<AnalyticProvider> analyticProviders = analyticService.getProviders();
        Iterator<AnalyticProvider> iterator = analyticProviders.iterator();
        while (iterator.hasNext()) {
            AnalyticProvider p = iterator.next();
            // isAssignableFrom also accepts subclasses; if several providers match, the last one
            // in the list is kept.
            if (AppslyAnalyticsProvider.class.isAssignableFrom(p.getClass())) {
                appslyAnalyticsProvider = (AppslyAnalyticsProvider) p;
            }
        }

        if (appslyAnalyticsProvider != null) {
            UserStatsRequest request = new UserStatsRequest();

            Map<String, Long> events = appslyAnalyticsProvider.getEvents();
            // With no events nothing is sent and the service stops at once.
            if (events != null && events.size() > 0) {
                request.setEvents(events);

                // Events are only cleared once the server has accepted them
                persistenceService.usersStats(request, new PersistenceCallback<EmptyResponse>() {
                    @Override
                    public void onResults(EmptyResponse response) {
                        appslyAnalyticsProvider.clearEvents();
                        UserStatsService.this.stopSelf();
                    }

                    @Override
                    public void onError(Throwable error) {
                        UserStatsService.this.stopSelf();
                    }
                });
            } else {
                stopSelf();
            }
        }

        // The restart mode is whatever the base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
