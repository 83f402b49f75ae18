package com.gartevo.player3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AppSettings;
import unnamed.DatabaseManager;
import youtube.YouTubeStandIn;

/** The app's host for tests and the start command: the YouTube stand-in, the settings and proxy that point the app at it, and the main looper. */
public final class Host {
    private static YouTubeStandIn server;

    private Host() {
    }

    /** Starts the stand-in once per JVM and points this test's settings and the JVM's HTTP proxy at it; the database starts empty. */
    public static YouTubeStandIn youtube() throws java.io.IOException {
        // The database is held in a static field that outlives each test's application, so it is
        // cleared here and the next use opens a new, empty one.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "database", null);
        if (server == null) {
            server = YouTubeStandIn.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        new AppSettings(RuntimeEnvironment.getApplication()).setApiRootUrl(server.url() + "/");
        return server;
    }

    /** Runs the main looper, as the device would, until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled before the check, so work that is already posted counts toward
            // the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline uses wall time, not looper time. A condition that holds at the deadline
            // still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass moves looper time 100 ms but sleeps only 50 ms of real time, so delayed
            // posts run while background threads get time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * The condition never holds, so this always runs the full time.
     */
    public static void settle(long millis) {
        await(() -> false, millis);
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view also hides its whole subtree, and empty texts are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
