/*
 * Static helpers shared by the Robolectric tests. freshProcessWithPortal runs before each test: it
 * starts and resets PortalServer, then clears the static state that would otherwise carry over
 * from the test before. waitFor and settle take turns running the main looper on Robolectric's
 * clock and sleeping in real time, because API responses come from real worker threads that post
 * back to the main thread. visibleTexts and nextStarted read what the app shows or starts, for
 * assertions.
 */
package tv.renvalio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.portal.PortalServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the portal stand-in started in-process with fresh data, a fresh
 * "process" per test (Robolectric keeps static fields between tests of one JVM, and BaseActivity
 * sets its managers up once per process), and the main looper run while API calls finish on
 * their worker threads.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the portal stand-in with its data file reloaded, and forgets the app's managers. */
    public static void freshProcessWithPortal() throws Exception {
        PortalServer.start();
        // Reset before every test, so data one test changes, such as votes or follows, does not
        // reach the next.
        PortalServer.reset();
        // The field names are read by reflection: renaming managersInitialized or either instance
        // field breaks this at run time with NoSuchFieldException, not at compile time.
        setStatic(BaseActivity.class, "managersInitialized", false);
        setStatic(NetworkMgr.class, "instance", null);
        setStatic(DataMgr.class, "instance", null);
    }

    private static void setStatic(Class<?> clz, String name, Object value) throws Exception {
        Field field = clz.getDeclaredField(name);
        // setAccessible lets private fields be written, and the null target in set is how
        // reflection writes a static field.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The device is on Wi-Fi (Robolectric's default network is a mobile one). */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected Wi-Fi one, so InfoQuery.checkIs3Gand2G
        // answers false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The next activity that the given one started, once it has. */
    public static Intent nextStarted(Activity a) {
        // peek does not consume the intent; the get that follows takes that same intent off the
        // queue, so the next call returns the one after it.
        waitFor("an activity started", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Runs the main looper (and real time, for the worker threads) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds of wall time, because the worker threads run in real time whatever the
        // looper's clock says.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Each round moves the looper clock 50 ms, which runs posted and delayed tasks, then
            // sleeps 20 ms of real time so the worker threads can progress.
            idle(50);
            sleep(20);
        }
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real time pass (worker threads) and runs what they posted to the main looper. */
    public static void settle(long millis) {
        // Unlike waitFor, there is no condition: it always spends the full time, and idle() runs
        // only the tasks already due, without moving the clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, so the caller's thread still
            // sees it.
            Thread.currentThread().interrupt();
        }
    }

    /** Texts of the visible, non-empty TextViews (buttons included), top to bottom. */
    public static List<String> visibleTexts(View root) {
        List<View> views = new ArrayList<View>();
        collect(root, views);
        // Sorted by screen y only; since List.sort is stable, views on the same row keep the order
        // in which they were collected.
        views.sort((a, b) -> top(a) - top(b));
        List<String> texts = new ArrayList<String>();
        for (View view : views) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static void collect(View view, List<View> out) {
        // A hidden or wholly clipped view is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
}
