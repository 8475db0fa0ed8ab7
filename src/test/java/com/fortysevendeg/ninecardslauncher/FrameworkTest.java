/*
 * Runs two Robolectric checks on the app's dependency injection, with the backend server started
 * and the account registered before each and the server stopped after. The first starts the wizard
 * and sends its fragment an event the fragment's component has no route for, then expects the
 * wrapped IllegalStateException. The second walks the compiled class directory and collects every
 * Guice dependency declared by field, method or constructor injection points. It then asks a
 * RoboGuice injector, built for a plain activity, to produce each one.
 */
package com.fortysevendeg.ninecardslauncher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;

import com.fortysevendeg.ninecardslauncher.activities.WizardActivity;
import com.fortysevendeg.ninecardslauncher.fragments.WizardFragment;
import com.google.inject.spi.Dependency;
import com.google.inject.spi.InjectionPoint;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ly.apps.api.request.PerformListItemRequest;
import roboguice.RoboGuice;
import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.RoboInjector;
import stubs.backend.BackendServer;

/**
 * The injector and the app definition (assets/app.json) as the wizard uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server on the configured
     * port.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend();
        // Host.EMAIL is the address the wizard's account step is expected to list.
        Host.addGoogleAccount(Host.EMAIL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * An event that the fragment's component does not configure is refused by ModuleManager.
     */
    @Test
    public void eventWithoutTargetInComponentIsRefused() {
        WizardActivity activity = Host.start(WizardActivity.class, null);
        // Lets the wizard's startup work and queued main-looper tasks run for up to one second, so
        // its fragment is attached before it is looked up.
        Host.rest(1000);
        try {
            // The refusal surfaces as a RuntimeException whose cause is the IllegalStateException,
            // and the message of that cause names the missing 'auth' target.
            wizard(activity).send(new PerformListItemRequest());
            // Reached only if send returns normally, which counts as a failure.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
            assertTrue(e.getCause().getMessage().contains("'auth'"));
        }
    }

    /**
     * Every type that a class of the app asks the injector for can be built in an activity.
     */
    @Test
    public void everyInjectedTypeIsBuilt() throws Exception {
        // A bare RoboFragmentActivity is enough to get an activity-scoped injector, so types that
        // need an activity context can be resolved.
        RoboFragmentActivity activity = Robolectric.buildActivity(RoboFragmentActivity.class).create().get();
        RoboInjector injector = RoboGuice.getInjector(activity);
        // Climbs from NineCardsModule.class in com/fortysevendeg/ninecardslauncher four levels up
        // to the classpath root, so the walk covers every package compiled there.
        File classes = new File(getClass().getClassLoader().getResource("com/fortysevendeg/ninecardslauncher/NineCardsModule.class")
                .toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
        Set<Dependency<?>> dependencies = new HashSet<Dependency<?>>();
        // The prefix is the root path plus one for the separator. Stripping it leaves relative
        // paths such as com/fortysevendeg/ninecardslauncher/Host.class.
        collect(classes, classes.getPath().length() + 1, dependencies);
        // A floor on the count makes a walk that found almost nothing, for instance from a wrong
        // root, fail instead of passing the loop with no work.
        assertTrue(dependencies.size() > 20);
        for (Dependency<?> dependency : dependencies) {
            // Any dependency the injector cannot satisfy throws here and fails the test; the
            // instance itself is discarded.
            injector.getInstance(dependency.getKey());
        }
    }

    /**
     * Depth-first walk: directories recurse, and class files become class names that are scanned
     * for injection points. Class.forName with initialize false loads each class without running
     * its static initializers.
     */
    private void collect(File file, int prefix, Set<Dependency<?>> out) throws Exception {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                collect(child, prefix, out);
            }
            return;
        }
        String path = file.getPath().substring(prefix);
        // Skips non-class files and every class under the android package.
        if (!path.endsWith(".class") || path.startsWith("android/")) {
            return;
        }
        Class<?> type = Class.forName(path.replace(".class", "").replace('/', '.'), false, getClass().getClassLoader());
        // Interfaces and annotations are not constructed by the injector, and neither are local or
        // anonymous classes.
        if (type.isInterface() || type.isAnnotation() || type.isLocalClass() || type.isAnonymousClass()) {
            return;
        }
        for (InjectionPoint point : InjectionPoint.forInstanceMethodsAndFields(type)) {
            out.addAll(point.getDependencies());
        }
        // Abstract classes are never constructed, so only concrete ones add constructor
        // dependencies. Guice's forConstructorOf throws for a class with neither an @Inject
        // constructor nor a usable no-argument one, and such classes are skipped.
        if (!Modifier.isAbstract(type.getModifiers())) {
            try {
                out.addAll(InjectionPoint.forConstructorOf(type).getDependencies());
            } catch (RuntimeException noInjectableConstructor) {
                // built by hand, not by the injector
            }
        }
    }

    /**
     * The fragment is found by a tag equal to its class name; the cast yields null if no fragment
     * carries that tag.
     */
    private static WizardFragment wizard(WizardActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(WizardFragment.class.getName());
        return (WizardFragment) fragment;
    }
}
