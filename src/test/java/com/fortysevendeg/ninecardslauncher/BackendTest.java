/*
 * Each test gets its own backend server through Host and a Google account added for Host.EMAIL,
 * and the server is stopped afterwards. The single test signs in, invalidates every session on the
 * server, and makes the same kind of authenticated call twice: first through
 * PersistenceNineCardServiceImpl from a running WizardActivity, then from SynchronizeService. It
 * checks that the activity's call ends with a new session token, and that the service only reports
 * through a broadcast.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fortysevendeg.ninecardslauncher.activities.WizardActivity;
import com.fortysevendeg.ninecardslauncher.api.UserAuthenticatedCallback;
import com.fortysevendeg.ninecardslauncher.models.UserConfig;
import com.fortysevendeg.ninecardslauncher.services.PersistenceNineCardServiceImpl;
import com.fortysevendeg.ninecardslauncher.services.SynchronizeService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ly.apps.android.connectors.google.GoogleAuthPreferences;
import ly.apps.android.rest.client.Response;
import ly.apps.api.services.UserService;
import roboguice.RoboGuice;
import stubs.backend.BackendServer;

/**
 * Backend round trips through the app's own calls, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        Host.addGoogleAccount(Host.EMAIL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A 401 (the session expired) makes UserAuthenticatedCallback sign in again and repeat the
     * call when it runs in an activity; elsewhere (a service) it broadcasts that it could not.
     */
    @Test
    public void expiredSessionIsRenewedInActivityAndReportedElsewhere() {
        UserService userService = Host.signIn(Host.EMAIL);
        new GoogleAuthPreferences(Host.context()).setUser(Host.EMAIL);
        // Kept so the end of the first half can prove that the token really changed.
        String oldSession = userService.getUserEntity().getSessionToken();
        // From here the stored token is refused, so the next authenticated call answers 401.
        backend.invalidateSessions();

        WizardActivity activity = Host.start(WizardActivity.class, null);
        // Lets the activity finish starting before a call is made in its name.
        Host.rest(1000);
        // Each response passed to the callback adds its status code, both the refused call and the
        // repeated one.
        final List<Integer> statuses = new ArrayList<Integer>();
        PersistenceNineCardServiceImpl persistence = RoboGuice.getInjector(activity).getInstance(PersistenceNineCardServiceImpl.class);
        persistence.userConfig(new UserAuthenticatedCallback<UserConfig>(activity) {
            @Override
            public void onResponse(Response<UserConfig> response) {
                // super handles the 401 by signing in again and repeating the call, whose answer
                // comes back through this same method.
                super.onResponse(response);
                statuses.add(response.getStatusCode());
            }
        });
        // Polls at most 50 times 300 ms, about 15 seconds, and stops as soon as two responses have
        // arrived.
        for (int i = 0; i < 50 && statuses.size() < 2; i++) {
            Host.rest(300);
        }
        // Comparing the string checks the order too: the 401 first, then the 200 of the repeat.
        assertEquals("[401, 200]", statuses.toString());
        assertNotEquals(oldSession, userService.getUserEntity().getSessionToken());

        // Invalidated again, since the renewal above left a valid session.
        backend.invalidateSessions();
        // Runs one start command of the service directly, with no activity around it.
        Robolectric.buildService(SynchronizeService.class, new Intent()).create().startCommand(0, 1);
        Host.rest(3000);
        boolean reported = false;
        // Any broadcast sent by the application with this action makes the check pass.
        for (Intent broadcast : shadowOf((Application) Host.context()).getBroadcastIntents()) {
            reported |= "com.fortysevendeg.ninecardslauncher.context_is_not_activity".equals(broadcast.getAction());
        }
        assertTrue(reported);
    }
}
