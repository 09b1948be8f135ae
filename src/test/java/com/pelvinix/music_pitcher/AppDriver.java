/*
 * Drives the app through its views as a user would. startMain brings Main up from the launcher
 * intent and lays it out at 720x1280. find and findText search the view tree depth first, and
 * tapText clicks the nearest ancestor with a listener, then settles. settle runs the queued work
 * with Host.runAll and lays the whole window out again, so the next lookup sees the updated
 * screen. waitUntil repeats settle while it idles the main looper and sleeps real time, until a
 * condition holds. get returns a URL's body as UTF-8 text.
 */
package com.pelvinix.music_pitcher;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests do as a user: start the launcher as the device does (see {@link Host}), find a view
 * by what it shows, tap it, let the app work until the screen shows something, and read the web
 * stand-ins' own answers (the test JVM reaches them through the build's hosts file and trust store).
 */
final class AppDriver {

    private AppDriver() {}

    /** Starts Main from the launcher intent after the songs are on the device, and lays its screen out. */
    static Main startMain() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // Runs the work queued during setup before the first layout.
        Host.runAll();
        layout(main.getWindow().getDecorView());
        return main;
    }

    /** Measures and lays out a window's views at the phone size the start uses (720x1280). */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** The first view under root (depth first) that matches. */
    static View find(View root, Predicate<View> match) {
        // The root itself is tested first, so a matching group wins over its children; null comes
        // back only when nothing in the tree matches.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown text view under root whose text is exactly text. */
    static TextView findText(View root, String text) {
        // contentEquals compares characters, so styled text matches its plain string; views that
        // are not shown, for example under a hidden parent, never match.
        return (TextView) find(root, v -> v instanceof TextView && v.isShown()
                && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the view showing text: the nearest view from it up that takes clicks. */
    static void tapText(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("nothing on screen shows \"" + text + "\"");
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(root);
    }

    /** The view itself or, when it takes no clicks, the nearest view up from it that does. */
    static View clickable(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    /** A finger put down and lifted on the slider at the given fraction of its track. */
    static void tap(SeekBar bar, float fraction) {
        // The fraction is taken across the track inside the padding: for width 300 with 15 px
        // padding on each side, 0.5 gives x = 15 + 270 × 0.5 = 150.
        int available = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + available * fraction;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The lift comes 50 ms later at the same point, so the bar sees a tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper and the work the app handed to the host, then lays the window out again. */
    static void settle(View root) {
        try {
            Host.runAll();
        } catch (Exception e) {
            // Wraps the checked exception, so callers of settle need no throws clause.
            throw new RuntimeException(e);
        }
        // Lays out the window's root view, so the whole window is measured again even when root is
        // a view inside it.
        layout(root.getRootView());
    }

    /** Lets the app work (main looper, background threads, host work) until done holds, or fails after timeoutMs. */
    static void waitUntil(View root, long timeoutMs, String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            settle(root);
            if (done.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that first holds on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Moves the looper's clock on 50 ms so delayed messages run; the real sleep gives
            // background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The body of a GET to a web stand-in, as the app's own URL names it. */
    static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops once read returns 0 or -1, the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
