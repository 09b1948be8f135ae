package managers.background;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import objects.ArtFill;
import objects.Constants;

/**
 * App-wide state of background artwork filling. Observers get the shared
 * {@link ArtFill.Progress} snapshot through the listener API below.
 */
public final class ArtFillMonitor {
    private ArtFillMonitor() {}

    private static final long THROTTLE_MS = 150;
    private static final ArtFill.Progress PROGRESS = new ArtFill.Progress();
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean posted;
    private static long lastPost;
    private static volatile boolean stopRequested;
    // start-scan count: the any-cover watchdog ignores deferred starts that
    // another scan has since superseded
    private static volatile int coverJobs;
    // fill the current covers/ cache was last written for; -1 until the first scan
    private static volatile int coversSavedFill = -1;

    public static ArtFill.Progress progress() {
        return PROGRESS;
    }

    public static void addListener(Listener l) {
        // Null and duplicate listeners are ignored, so each is called at most once per delivery.
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    /** Asks the running fill jobs to stop; safe to call when none is running. */
    public static void requestStop() {
        stopRequested = true;
        // Also clears the shared searching flag so the UI stops showing a scan at once, before the
        // jobs notice the request.
        Constants.searchingAlbums = false;
    }

    /** Drops a pending stop request. */
    public static void clearStop() {
        stopRequested = false;
    }

    /** Records that the covers/ cache was just written for the current fill. */
    public static void markCoversSaved() {
        synchronized (PROGRESS) {
            // Read under the lock so the recorded fill matches the snapshot the writers update
            // under the same lock.
            coversSavedFill = PROGRESS.fill;
        }
    }

    /** The fill the covers/ cache was last written for; -1 until the first scan. */
    public static int coversSavedFill() {
        return coversSavedFill;
    }

    /** Whether a stop has been requested. */
    public static boolean stopRequested() {
        return stopRequested;
    }

    /** Marks the finished scan or error as seen. */
    public static void consume() {
        synchronized (PROGRESS) {
            PROGRESS.consume();
        }
    }

    /** Re-delivers the current snapshot. */
    public static void refresh() {
        notifyNow();
    }

    /** Counts a started cover job. */
    public static void coverJobStarted() {
        coverJobs++;
    }

    /**
     * Detects a start scan that never covers ANY album, so "searching" does not
     * stick forever. A start other than the current one is ignored
     * ({@link #coverJobs} dedup).
     *
     * @param delayMs  how long to wait before the scan is judged stuck
     */
    public static void watchCoverStart(long delayMs) {
        // Snapshot of the start count; if another scan starts before the delay ends, the count
        // moves on and this check does nothing.
        final int jobs = coverJobs;
        MAIN.postDelayed(() -> {
            // Clears "searching" only when this is still the latest start and no cover job has
            // begun running.
            if (coverJobs == jobs && Constants.searchingAlbums
                    && !PROGRESS.covers.running) {
                Constants.searchingAlbums = false;
                notifyNow();
            }
        }, delayMs);
    }

    public static void begin(boolean includeArtists, int total) {
        synchronized (PROGRESS) {
            // a stop left over from an earlier, already seen fill must not cancel this one
            if (!PROGRESS.anyRunning() && PROGRESS.consumed()) clearStop();
            PROGRESS.begin(includeArtists, total);
        }
        // Start and end events are delivered without throttling so observers never miss a state
        // change.
        notifyNow();
    }

    public static void cover(String album, String artist, String art, boolean done) {
        synchronized (PROGRESS) {
            PROGRESS.cover(album, artist, art, done);
        }
        // Per-item updates are throttled, since they can come in bursts from the fill jobs.
        notifySoon();
    }

    public static void artist(String artist, String art, String summary,
                              boolean photoDone, boolean summaryDone) {
        synchronized (PROGRESS) {
            PROGRESS.artist(artist, art, summary, photoDone, summaryDone);
        }
        notifySoon();
    }

    public static void skip(boolean artist) {
        synchronized (PROGRESS) {
            PROGRESS.skip(artist);
        }
        notifySoon();
    }

    public static void beginGenres(int total) {
        synchronized (PROGRESS) {
            // Same rule as in begin: an old stop is dropped only when nothing runs and the last
            // result was seen.
            if (!PROGRESS.anyRunning() && PROGRESS.consumed()) clearStop();
            PROGRESS.beginGenres(total);
        }
        notifyNow();
    }

    public static void genre(String genre, String art, boolean done) {
        synchronized (PROGRESS) {
            PROGRESS.genre(genre, art, done);
        }
        notifySoon();
    }

    public static void skipGenre() {
        synchronized (PROGRESS) {
            PROGRESS.skipGenre();
        }
        notifySoon();
    }

    public static void endGenres() {
        synchronized (PROGRESS) {
            PROGRESS.endGenres();
        }
        notifyNow();
    }

    public static void end(boolean includeArtists) {
        synchronized (PROGRESS) {
            PROGRESS.end(includeArtists);
        }
        notifyNow();
    }

    /** Delivers on the next main-loop pass, without throttling. */
    private static void notifyNow() {
        MAIN.post(ArtFillMonitor::deliver);
    }

    /** Counters are sampled at delivery time, so one delivery covers a burst. */
    private static void notifySoon() {
        // The posted flag is read and written only inside main-thread runnables, so it needs no
        // lock even though callers run on background threads.
        MAIN.post(() -> {
            // A delayed delivery is already queued and will read the latest counters, so further
            // updates in the burst add nothing.
            if (posted) return;
            // Waits only what remains of the throttle window since the last delivery: with 150 ms
            // and a delivery 40 ms ago, the wait is 110 ms; after 200 ms it clamps to 0.
            long delay = Math.max(0, THROTTLE_MS - (System.currentTimeMillis() - lastPost));
            posted = true;
            MAIN.postDelayed(() -> {
                posted = false;
                deliver();
            }, delay);
        });
    }

    // Runs on the main thread; listeners read the snapshot under the same lock
    // the background writers mutate it under.
    private static void deliver() {
        // Stamped at delivery start, which is what notifySoon measures its throttle window from.
        lastPost = System.currentTimeMillis();
        // The copy-on-write list lets listeners add or remove themselves during delivery without
        // breaking this loop.
        for (Listener listener : LISTENERS) {
            try {
                // The lock is held during each callback, so a slow listener delays background
                // writers; one listener throwing does not stop the others.
                synchronized (PROGRESS) {
                    listener.onArtFill(PROGRESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks get the one shared snapshot, not a copy.
     */
    public interface Listener {
        /** On the main thread; never mutate the snapshot — it is shared. */
        void onArtFill(ArtFill.Progress progress);
    }
}
