/*
 * Gives the library tests the user's side of the app. It starts the app, runs the main looper, the
 * thread pool and background work until things go quiet, reads the visible texts in screen order,
 * and taps rows, texts, views and dialog items. Every tap and choice ends in settle, so a caller
 * can read the screen straight away. Texts are found by exact match, and only views that are
 * visible, along with their visible ancestors, are searched.
 */
package com.pelvinix.music_pitcher;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import managers.background.ThreadPoolManager;

import static org.robolectric.Shadows.shadowOf;

/** What the library tests do as the user: start the app, let it settle, find what the screen shows and tap it. */
final class LibraryUi {

    /**
     * A holder of static helpers only, so it is never instantiated.
     */
    private LibraryUi() {}

    /** Starts the launcher activity on the songs already put on the device, as ShowScreen does. */
    static Main start() throws Exception {
        Main main = AppDriver.startMain();
        settle();
        return main;
    }

    /**
     * Lets the app finish what it started: posted and delayed main-thread work (a second on), the work of its
     * thread pool, started services and enqueued jobs.
     */
    static void settle() throws Exception {
        ThreadPoolExecutor pool = ThreadPoolManager.getThreadPool();
        // Three rounds let work done in one stage queue more work for another stage; for example,
        // a pool task can post to the main thread, and that post can start a job.
        for (int i = 0; i < 3; i++) {
            Host.runAll();
            // Waits up to five wall-clock seconds for the pool's threads to go idle.
            // getActiveCount counts only running tasks, so a task still sitting in the queue does
            // not hold the loop.
            long end = System.currentTimeMillis() + 5000;
            do {
                Thread.sleep(20);
            } while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end);
            // Moves the main looper's clock forward 1.1 s and runs the messages due in that
            // window, so work posted with a delay of up to a second also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Host.runAll();
        }
    }

    /**
     * Writes an MP3 file of silent frames (MPEG-1 layer III, 128 kb/s, 32 kHz mono) tagged with jaudiotagger into
     * the Music folder (call it after Host.putSong, which sets up the device's storage).
     */
    static File putMp3(String fileName, String title, String artist, String album, int seconds) throws Exception {
        // FileOutputStream creates no folders, so Music must already exist when this runs.
        File file = new File(music(), fileName);
        // 576 bytes is the length of one frame at 128 kb/s and 32 kHz (144 × 128000 / 32000). Only
        // the four header bytes are set, and the rest of the frame stays zero.
        byte[] frame = new byte[576];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x98;
        frame[3] = (byte) 0xC4;
        try (OutputStream out = new FileOutputStream(file)) {
            // Each frame holds 1152 samples. For 2 seconds this gives 64000 / 1152 = 55 frames
            // after integer division, which is a little under two seconds of audio.
            for (int i = 0; i < seconds * 32000 / 1152; i++) out.write(frame);
        }
        Host.tag(file, title, artist, album);
        return file;
    }

    /** The visible text views under a view whose id is the given one, in screen order (e.g. R.id.songTitle). */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // A view that is GONE or INVISIBLE is skipped together with everything under it.
        if (v.getVisibility() != View.VISIBLE) return;
        // A match is added before its children are searched, so a parent comes before its
        // descendants.
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof RecyclerView) {
            // a list's rows in the order of their places in it (its child views are in no such order)
            RecyclerView list = (RecyclerView) v;
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Children that have no layout position, such as rows being removed, are left out.
                if (list.getChildLayoutPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION) rows.add(list.getChildAt(i));
            }
            rows.sort(Comparator.comparingInt(list::getChildLayoutPosition));
            // Only the rows the list has laid out are seen. Rows scrolled out of view are not in
            // the result.
            for (View row : rows) collect(row, id, out);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
        }
    }

    /** The visible text view showing exactly this text, or null. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters exactly and is case-sensitive. The search is
        // depth-first, and the first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView r = find(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The row (the ancestor with the given id) that shows the text. */
    static View row(View in, String text, int rowId) {
        View v = find(in, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (v != null && v.getId() != rowId) v = (View) v.getParent();
        if (v == null) throw new AssertionError("\"" + text + "\" is in no row");
        return v;
    }

    /** Taps the row that shows the text. */
    static void tap(View in, String text, int rowId) throws Exception {
        tap(row(in, text, rowId));
    }

    /** Taps the text: the nearest view from it upwards that answers clicks. */
    static void tapText(View in, String text) throws Exception {
        View v = find(in, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("\"" + text + "\" answers no tap");
        tap(v);
    }

    /** Taps a view and lets the app settle. */
    static void tap(View v) throws Exception {
        // performClick runs the listener synchronously; settle then runs whatever the listener
        // scheduled.
        v.performClick();
        settle();
    }

    /** Picks an item of the list in the dialog showing now (a choice dialog). */
    static void choose(String item) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first ListView in the window of the most recent dialog.
        ListView list = (ListView) AppDriver.find(dialog.getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their String.valueOf text, so an adapter item must render
            // exactly as the given label.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Passes no row view, with the position used as the id as well.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("the menu has no \"" + item + "\"");
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The device's Music folder. */
    static File music() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }
}
