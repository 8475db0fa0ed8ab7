/*
 * Drives a full cold start as a single Robolectric test drawn with native graphics. It starts the
 * backend server, registers the account and installs three apps. It then starts the app's launch
 * activity and follows each activity that one starts, up to five hops, resting up to twenty
 * seconds after each. The last activity's visible texts go to standard output and its window is
 * saved as a PNG. The server is stopped in finally even when a step throws.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendServer;

/**
 * The start: the host's part, then the MAIN/LAUNCHER activity and whatever it starts, until the
 * program rests. Prints the texts on the screen and saves target/screen.png.
 * Run with: mvn -B test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = Host.startBackend();
        try {
            Host.addGoogleAccount(Host.EMAIL);
            Host.installApp("com.example.mail", "Mail");
            Host.installApp("com.example.camera", "Camera");
            Host.installApp("com.example.music", "Music");
            // The app's own MAIN/LAUNCHER activity; the loop then follows getNextStartedActivity
            // until it is null, lacks a component, or five hops are done.
            Intent intent = Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName());
            Activity activity = null;
            for (int i = 0; intent != null && intent.getComponent() != null && i < 5; i++) {
                // Loading the class by the intent's component name lets the chain follow whichever
                // activity was started.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Host.start(type, intent);
                Host.rest(20000);
                System.out.println("== " + type.getSimpleName());
                intent = shadowOf(activity).getNextStartedActivity();
            }
            List<String> texts = new ArrayList<String>();
            Host.texts(activity.getWindow().getDecorView(), texts);
            for (String text : texts) {
                System.out.println(text);
            }
            Host.screenshot(activity, "target/screen.png");
        } finally {
            backend.stop();
        }
    }
}
