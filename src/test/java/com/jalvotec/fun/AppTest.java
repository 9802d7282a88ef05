/*
 * Base for the app's Robolectric tests, with shared state and helpers. The static initializer
 * starts one FunServer on a free port and publishes its address as the fun.url system property
 * before any test runs. Helpers cover registering and caching a user over that server, starting
 * activities, following the intent one activity started, typing, clicking, and waiting. Waits idle
 * the paused main looper while also sleeping briefly in real time.
 */
package com.jalvotec.fun;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalvotec.fun.app.HttpClientApplication;

import funserver.FunServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the stub server, started once in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared by every test in the JVM; subclasses may reconfigure it, as UserCentreTest does with
     * its release file.
     */
    static final FunServer SERVER;
    /**
     * Counter behind newName, so names within one run never repeat.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    static {
        try {
            // Port 0 asks the system for a free port; start returns the port actually bound, which
            // goes into the URL.
            SERVER = new FunServer(0, Paths.get("stubs/server/data"));
            System.setProperty("fun.url", "http://127.0.0.1:" + SERVER.start() + FunServer.BASE);
        } catch (Exception e) {
            // Failing class initialization makes every test in a subclass error out instead of
            // running without a server.
            throw new ExceptionInInitializerError(e);
        }
    }

    static String newName() {
        return "user" + NAMES.incrementAndGet() + "x" + System.identityHashCode(NAMES) + "@test.com";
    }

    static HttpClientApplication app() {
        return (HttpClientApplication) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper, with time passing, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 50 ms looper time give 30 s of simulated time, plus about 6 s of real
        // sleep for network threads, before the test fails.
        for (int i = 0; i < 600; i++) {
            // idleFor advances the paused looper's clock and runs every task that falls due,
            // including delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The real sleep lets background request threads make progress, since the looper clock
            // alone does not move them.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static void idle() {
        // Runs only the tasks due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForToast(String text) throws Exception {
        // Only the most recent toast is compared.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers a user on the server and caches it as a login does; returns the user JSON. */
    static String loginNewUser(String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("user_name", newName());
        params.put("password", password);
        params.put("age_grades", "1");
        // post returns a pair: index 0 is the result code the tests compare with values such as
        // "0", and index 1 is the response body, parsed as JSON elsewhere.
        String[] result = app().post(app(), "userLogin/register", params);
        // Caching the user makes later pages start as signed in; SignInTest shows a cached user
        // sends the login page straight on.
        app().cacheUser(app(), result[1]);
        return result[1];
    }

    static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(app(), cls)).setup().get();
    }

    /** Opens the activity that the given one started last, as Android would. */
    static Activity next(Activity from) {
        // This call removes the intent from the shadow's queue, so a second call sees the next one
        // or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a message here rather than a NullPointerException on the next line.
        assertTrue("no activity started", intent != null);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // performClick returns false when the view has no click listener, so the assertion proves
        // the click was handled.
        assertTrue(v.performClick());
    }
}
