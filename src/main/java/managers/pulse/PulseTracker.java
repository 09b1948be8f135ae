package managers.pulse;

import android.os.SystemClock;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.background.ThreadPoolManager;

import objects.Song;
import objects.StreamingPlaylistItem;

import view.pages.RadioPage;

/**
 * Collects local per-device usage (sessions, plays, listening time, pitch and
 * equalizer changes) into a {@link PulseUsage} delta kept in prefs, and pushes
 * it through {@link PulseSync}.
 *
 * Listening time pushes on volume (>= PUSH_AFTER_SECONDS) or age
 * (>= PUSH_AFTER_MS pending), throttled by MIN_PUSH_GAP_MS.
 *
 * Every access to the usage runs on the shared thread pool under LOCK. A push
 * moves the usage into an in-flight snapshot only after claiming the push
 * gate; the snapshot is kept in prefs until the push finishes, and a failed
 * push folds it back into the pending usage.
 */
public final class PulseTracker {

    private static final String TAG = "PulseTracker";

    static final String KEY_DELTA = "pulse_delta";
    static final String KEY_INFLIGHT = "pulse_inflight";
    static final String KEY_OPT_OUT = "pulse_opt_out";

    /** Listening gaps are credited only while a tick burst stays this tight. */
    static final long MAX_TICK_GAP_MS = 2500L;

    /** Age of pending usage after which it pushes on its own, ms. */
    static final long PUSH_AFTER_MS = 30L * 60L * 1000L;

    /** Listening volume that pushes on its own, seconds. */
    static final int PUSH_AFTER_SECONDS = 15 * 60;

    /** Minimum spacing between background pushes. */
    static final long MIN_PUSH_GAP_MS = 60L * 1000L;

    private static PulseUsage usage;
    private static boolean loaded = false;

    /** Serializes every PulseUsage access and the push handoff below. */
    private static final Object LOCK = new Object();

    /** True while a worker pushes the in-flight snapshot; races claim via CAS. */
    private static final AtomicBoolean pushing = new AtomicBoolean(false);

    /** elapsedRealtime of the last push attempt; 0 = none this process. */
    private static long lastPushAt = 0L;

    /** elapsedRealtime when the current pending window first gained usage. */
    private static long firstPendingAt = 0L;

    /** Listening seconds accumulated since the last push attempt. */
    private static int secondsSincePush = 0;

    private static long lastTickAt = 0L;
    private static String lastTickKey = null;

    /** A session is counted at most once per process. */
    private static boolean sessionCounted = false;

    /** Id of the track prepared but not yet counted as started. */
    private static volatile String preparedUncounted;

    /** The server still needs an identity or opt-out update. */
    private static boolean identityDirty = false;

    private PulseTracker() {
    }

    // ------------------------------------------------------------------
    //  Capture hooks
    // ------------------------------------------------------------------

    /** Counts one session per process. */
    public static void sessionStarted() {
        // Unlocked fast path only. The flag is checked again under LOCK below, because two calls
        // can both pass this check before either task runs.
        if (sessionCounted) return;
        collect(new Runnable() {
            @Override
            public void run() {
                if (sessionCounted) return;
                sessionCounted = true;
                usage().sessionStarted(System.currentTimeMillis());
                persist();
            }
        });
    }

    /**
     * A local track was prepared and not yet confirmed playing. It counts only
     * once {@link #startedIfPrepared} matches it.
     */
    public static void songPrepared(Song song) {
        // Volatile because it is written and read from threads other than the pool, outside LOCK.
        // A later prepare replaces an earlier uncounted one.
        preparedUncounted = song == null ? null : song.getId();
    }

    /**
     * The readiness gate for local tracks: commit now iff this song is exactly
     * the one reported prepared.
     */
    public static void startedIfPrepared(Song song) {
        final String prepared = preparedUncounted;
        if (song == null || prepared == null || !prepared.equals(song.getId())) return;
        songStarted(song);
    }

    /** A local file began playing: one play keyed by its path, else its id. */
    public static void songStarted(final Song song) {
        if (song == null) return;
        // Cleared before counting so a repeated startedIfPrepared for the same song cannot count a
        // second play.
        preparedUncounted = null;
        sessionStarted();
        final String key = (song.getPath() == null || song.getPath().isEmpty())
                ? song.getId() : song.getPath();
        final String title = song.getTitle();
        final String artist = song.getArtist();
        final String album = song.getAlbum();
        final String genre = song.getGenre();
        collect(new Runnable() {
            @Override
            public void run() {
                usage().songPlayed(key, title, artist, album, genre, System.currentTimeMillis());
                persist();
            }
        });
    }

    /**
     * A radio station started from the player's current song. Uses
     * {@link RadioPage#currentStreamingPlaylistItem} when its URL matches the
     * song's path, otherwise a plain item keyed by the URL.
     */
    public static void radioStarted(final Song station) {
        if (station == null) return;
        sessionStarted();
        StreamingPlaylistItem item = null;
        try {
            StreamingPlaylistItem current = RadioPage.currentStreamingPlaylistItem;
            if (current != null && current.getItemUrl() != null
                    && current.getItemUrl().equals(station.getPath())
                    && current.getId() != null && !current.getId().trim().isEmpty()) {
                item = current;
            }
        } catch (Throwable ignored) {
        }

        if (item == null) {
            item = new StreamingPlaylistItem();
            item.setId("url:" + station.getPath());
            item.setItemName(station.getTitle());
            item.setItemUrl(station.getPath());
        }

        // A station with no matching playlist item is identified as "url:" plus its path, so plays
        // of the same URL share one key.
        radioStarted(item);
    }

    /**
     * A radio/stream item started playing. The country is read from the item's
     * source JSON, the tags from its comma-separated tag field.
     */
    public static void radioStarted(final StreamingPlaylistItem station) {
        if (station == null) return;
        final String id = station.getId();
        final String name = station.getItemName();
        String country = null;
        try {
            if (station.getItemJson() != null) {
                // optString with a null fallback leaves the country null when the JSON has no such
                // field.
                country = station.getItemJson().optString("country", null);
            }
        } catch (Exception ignored) {
        }
        final List<String> tags = splitTags(station.getItemTags());
        final String isoCountry = country;
        collect(new Runnable() {
            @Override
            public void run() {
                usage().radioPlayed(id, name, isoCountry, tags, System.currentTimeMillis());
                persist();
            }
        });
    }

    /**
     * Listening credit: the gap since the previous tick on the same key is what
     * was just listened, bounded by MAX_TICK_GAP_MS so a long pause between
     * ticks is not counted.
     */
    public static void playbackTick(Song song, boolean isRadio) {
        try {
            final long now = SystemClock.elapsedRealtime();
            final String key = song == null ? null
                    : (isRadio || song.getPath() != null) ? song.getPath() : song.getId();
            if (key == null) {
                // A tick with no key still moves the tick clock and breaks continuity, so the next
                // keyed tick is not credited for the gap.
                lastTickAt = now;
                lastTickKey = null;
                return;
            }
            final boolean continuous = key.equals(lastTickKey);
            final long gapMs = now - lastTickAt;
            // The tick clock moves before the continuity and gap checks, so a rejected tick still
            // starts a fresh measurement for the next one.
            lastTickAt = now;
            lastTickKey = key;
            if (!continuous || gapMs <= 0L || gapMs > MAX_TICK_GAP_MS) return;
            // Rounded to whole seconds. Gaps of 1000 and 1400 ms give 1, 1600 ms gives 2, and 400
            // ms gives 0 and is dropped below, so very tight ticks never credit anything.
            final int seconds = (int) Math.round(gapMs / 1000.0);
            if (seconds <= 0) return;
            collect(new Runnable() {
                @Override
                public void run() {
                    usage().listened(seconds, isRadio, System.currentTimeMillis());
                    // Updated only inside the locked task, like every other push counter.
                    secondsSincePush += seconds;
                    maybePersistAndPush();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The main pitch control was committed: its target and base frequency + the song it applied to. */
    public static void pitchCommitted(final double targetHz, final double baseHz,
                                      final Song current, final boolean radio) {
        final String key;
        final String title;
        final String artist;
        final String album;
        if (current != null) {
            key = (radio || current.getPath() != null) ? current.getPath() : current.getId();
            title = current.getTitle();
            artist = current.getArtist();
            album = current.getAlbum();
        } else {
            key = null;
            title = null;
            artist = null;
            album = null;
        }
        collect(new Runnable() {
            @Override
            public void run() {
                usage().pitchCommitted(targetHz, baseHz, key, radio,
                        title, artist, album, null, System.currentTimeMillis());
                persist();
            }
        });
    }

    /** An equalizer preset applied. */
    public static void equalizerPreset(final String preset, final boolean enabled) {
        collect(new Runnable() {
            @Override
            public void run() {
                usage().equalizerPreset(preset, enabled);
                persist();
            }
        });
    }

    // ------------------------------------------------------------------
    //  Account + lifecycle
    // ------------------------------------------------------------------

    /**
     * An email was linked to the account. Remembers it and, unless the device
     * is opted out, pushes the identity.
     */
    public static void emailLinked(final String email) {
        run(new Runnable() {
            @Override
            public void run() {
                PulseIdentity.rememberEmail(email);
                if (optedOut()) return; // opted-out devices stay opted out
                identityDirty = true;   // a relinked id must learn its identity
                pushNow();
            }
        });
    }

    /** Returns the locally stored opt-out flag. */
    public static boolean communityOptOut() {
        return optedOut();
    }

    /**
     * Stores the opt-out flag. Opting out clears buffered usage locally; either
     * way the change is pushed.
     */
    public static void setCommunityOptOut(final boolean optOut) {
        // Written straight away rather than on the pool, so capture calls made right after this
        // see the new flag in collect and drop their events.
        try {
            if (MusicService.localDataBase != null) {
                MusicService.localDataBase.putBoolean(KEY_OPT_OUT, optOut);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        run(new Runnable() {
            @Override
            public void run() {
                // Only an existing usage is cleared. Calling usage() here would load the parked
                // delta just to discard it.
                if (optOut && usage != null) {
                    usage.clear();
                    persistQuiet();
                }

                identityDirty = true; // the send right below is best-effort
                pushNow();
            }
        });
    }

    /**
     * Persists anything buffered and pushes unless a push happened within
     * MIN_PUSH_GAP_MS. Takes the same lock as every capture, so a tick already
     * being applied finishes before the push reads.
     */
    public static void flush() {
        run(new Runnable() {
            @Override
            public void run() {
                persist();
                // lastPushAt of 0 means no push yet in this process, so the first flush always
                // pushes.
                if (lastPushAt <= 0L || SystemClock.elapsedRealtime() - lastPushAt >= MIN_PUSH_GAP_MS) {
                    pushNow();
                }
            }
        });
    }

    // ------------------------------------------------------------------
    //  Internals
    // ------------------------------------------------------------------

    private static void collect(Runnable task) {
        // Opted-out devices drop capture events before they are scheduled. Account and lifecycle
        // calls use run directly so that they still execute.
        if (optedOut()) return;
        run(task);
    }

    /** Runs one synchronized unit on the single shared pool. */
    private static void run(final Runnable task) {
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (LOCK) {
                            task.run();
                        }
                    } catch (Throwable failure) {
                        // A failing task is logged and swallowed, so one bad event cannot stop the
                        // pool or leave LOCK held.
                        Log.d(TAG, "pulse task failed: " + failure);
                    }
                }
            });
        } catch (Throwable e) {
            Log.d(TAG, "pulse task not scheduled: " + e);
        }
    }

    /** Lazily creates the usage and, once, folds in the delta and in-flight snapshot from prefs. */
    private static PulseUsage usage() {
        if (usage == null) usage = new PulseUsage(TimeZone.getDefault());
        if (!loaded && MusicService.localDataBase != null) {
            loaded = true;
            try {
                Map<String, Object> parked = PulseStore.fromJson(
                        MusicService.localDataBase.getString(KEY_DELTA));

                // A leftover in-flight snapshot is a push that never finished;
                // fold it back into the pending delta.
                Map<String, Object> inflight = PulseStore.fromJson(
                        MusicService.localDataBase.getString(KEY_INFLIGHT));
                if (!inflight.isEmpty()) {
                    parked = PulseMerge.merge(parked, inflight);
                    // Cleared only after it has been merged, so a load that throws first leaves
                    // the snapshot in prefs.
                    MusicService.localDataBase.putString(KEY_INFLIGHT, "");
                }

                if (!parked.isEmpty()) {
                    // Parked usage is merged with whatever was captured in memory before prefs
                    // became available, so early events are kept.
                    usage.load(PulseMerge.merge(parked, usage.asMap()));
                    // elapsedRealtime is not comparable across processes, so the age of reloaded
                    // usage restarts from the moment it is loaded.
                    firstPendingAt = SystemClock.elapsedRealtime();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (firstPendingAt == 0L && !usage.isEmpty()) {
            firstPendingAt = SystemClock.elapsedRealtime();
        }

        return usage;
    }

    private static boolean optedOut() {
        try {
            return MusicService.localDataBase != null
                && MusicService.localDataBase.getBoolean(KEY_OPT_OUT);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends the opt-out to the server. {@link #identityDirty} stays set on
     * failure, so a later push carries it.
     */
    private static void stampOptOut() {
        // Uses the same gate as pushNow, so an opt-out stamp and a usage push never run at the
        // same time.
        if (!pushing.compareAndSet(false, true)) return;
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    boolean more;
                    try {
                        boolean ok = PulseSync.stampOptOut();

                        synchronized (LOCK) {

                            if (ok && optedOut()) {
                                identityDirty = false;
                            }

                            more = !optedOut() && identityDirty;
                        }
                    } catch (Throwable crash) {
                        Log.d(TAG, "opt-out stamp crashed: " + crash);
                        synchronized (LOCK) {
                            more = !optedOut() && identityDirty;
                        }
                    } finally {
                        // The gate is released before the follow-up push so that pushNow can claim
                        // it again.
                        pushing.set(false);
                    }

                    if (more) {
                        // pushNow touches usage and the counters, so it must run under LOCK even
                        // from this worker.
                        synchronized (LOCK) {
                            pushNow();
                        }
                    }
                }
            });
        } catch (Throwable e) {
            pushing.set(false);
        }
    }

    /** Persists the delta to prefs and re-checks push thresholds. */
    private static void persist() {
        try {
            if (MusicService.localDataBase == null || usage == null) return;
            MusicService.localDataBase.putString(KEY_DELTA,
                usage.isEmpty() ? "" : PulseStore.toJson(usage.asMap()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every capture that persists also gets a chance to trigger a push by volume or age.
        maybePersistAndPush();
    }

    /**
     * Pushes pending usage once enough listening seconds or a long enough
     * pending age has built up, throttled by MIN_PUSH_GAP_MS.
     */
    private static void maybePersistAndPush() {
        PulseUsage counted = usage;
        if (counted == null || counted.isEmpty()) return;

        long now = SystemClock.elapsedRealtime();
        boolean triggered =
            secondsSincePush >= PUSH_AFTER_SECONDS
                || (firstPendingAt > 0L && now - firstPendingAt >= PUSH_AFTER_MS);
        if (!triggered) return;

        // With lastPushAt at 0 the difference is the time since boot, so only a push within the
        // first minute after boot is held back.
        if (now - lastPushAt >= MIN_PUSH_GAP_MS) pushNow();
    }

    /**
     * Schedules the push if the gate is free and no retry wave is waiting.
     * When opted out, clears the usage and sends the opt-out instead.
     *
     * The snapshot is written to prefs as the in-flight entry before the send
     * is scheduled and cleared once the worker finishes.
     */
    private static void pushNow() {
        // usage() also folds in parked and in-flight data from prefs before anything is measured
        // or cleared.
        if (usage == null) usage();

        if (optedOut()) {
            usage.clear();
            persistQuiet();
            if (identityDirty) stampOptOut();
            return;
        }

        if (usage.isEmpty() && !identityDirty) return;

        // Claim the gate before moving the delta out, so a busy gate leaves the
        // delta in place for the next attempt.
        if (PulseRetry.CALLS.waiting()) return;
        if (!pushing.compareAndSet(false, true)) return;

        // A deep copy, because the live usage is cleared and keeps collecting while the worker
        // sends.
        final Map<String, Object> snapshot = PulseMerge.deepCopy(usage.asMap());
        usage.clear();

        // The push carries identity. The flag is set again if the push cannot be scheduled.
        identityDirty = false;
        secondsSincePush = 0;
        firstPendingAt = 0L;
        lastPushAt = SystemClock.elapsedRealtime();
        persistQuiet(); // the cleared delta is persisted before the send
        // Written before the send, so if the process dies mid-push the next usage() call folds the
        // snapshot back into the delta.
        putQuiet(KEY_INFLIGHT, snapshot.isEmpty() ? "" : PulseStore.toJson(snapshot));

        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    boolean ok;
                    try {
                        ok = PulseSync.push(snapshot);
                    } catch (Throwable crash) {
                        Log.d(TAG, "push crashed: " + crash);
                        ok = false;
                    }

                    // Only failures the sync layer marks as wait-out arm the retry wave.
                    if (ok) {
                        PulseRetry.CALLS.succeeded();
                    } else if (PulseSync.lastFailureWaitsOut()) {
                        PulseRetry.CALLS.failed();
                    }

                    boolean recheck;
                    synchronized (LOCK) {
                        // A failed push folds the snapshot back into the pending usage.
                        putQuiet(KEY_INFLIGHT, "");

                        // When opted out during the send, a failed snapshot is dropped instead of
                        // restored.
                        if (!ok && !optedOut()) {
                            // The snapshot is merged with usage gathered while the send was
                            // running, so neither side is lost.
                            usage().load(PulseMerge.merge(snapshot, usage().asMap()));
                            // Restored usage counts as newly pending, so the age trigger waits a
                            // full PUSH_AFTER_MS before retrying it.
                            firstPendingAt = SystemClock.elapsedRealtime();

                            persistQuiet();
                        }

                        // Read under the lock. It is true when an identity or opt-out change
                        // arrived during the send, which needs another push.
                        recheck = identityDirty;
                    }

                    // Released outside the lock and before the recheck, so the recheck's pushNow
                    // can claim the gate.
                    pushing.set(false);
                    if (recheck) {
                        synchronized (LOCK) { pushNow(); }
                    }
                }
            });
        } catch (Throwable e) {
            // Nothing was sent, so the gate, in-flight entry, delta and identity flag all go back
            // to their pre-push state.
            pushing.set(false);
            putQuiet(KEY_INFLIGHT, "");
            usage().load(PulseMerge.merge(snapshot, usage().asMap()));
            identityDirty = true;
            persistQuiet();
        }
    }

    private static void putQuiet(String key, String value) {
        try {
            if (MusicService.localDataBase != null) {
                MusicService.localDataBase.putString(key, value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Persists the pending delta synchronously under the lock. */
    public static void persistForExit() {
        // Runs on the calling thread instead of the pool, so the delta is in prefs before this
        // returns.
        synchronized (LOCK) {
            persistQuiet();
        }
    }

    /** Persist-only (no re-entrant maybePersistAndPush) for the push milestones. */
    private static void persistQuiet() {
        try {
            if (MusicService.localDataBase == null || usage == null) return;
            MusicService.localDataBase.putString(KEY_DELTA,
                usage.isEmpty() ? "" : PulseStore.toJson(usage.asMap()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Comma-separated tag field -> list of trimmed, non-empty tags. */
    static List<String> splitTags(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        // For example " rock, ,jazz " gives ["rock", "jazz"]. Blank pieces are dropped and a null
        // field gives an empty list.
        for (String t : raw.split(",")) {
            String trimmed = t.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }
}
