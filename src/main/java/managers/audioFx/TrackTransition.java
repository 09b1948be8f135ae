package managers.audioFx;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import managers.background.ThreadPoolManager;
import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsQueryManager;

import objects.Constants;
import objects.Song;
import objects.TransitionPlan;

/**
 * Orchestrates the changeover between songs: the next song's stream is
 * prepared while the current one still plays, and is then either started when
 * the current one ends (gapless) or crossfaded in with volume slides.
 *
 * <p>Every {@code prepared}/{@code outgoing} change is guarded by
 * {@code TrackTransition.class}; opening the next stream runs off the UI thread
 * under {@link AudioPlayer432}'s monitor, and a generation counter lets a slow
 * open notice that a concurrent {@link #release} or {@link #take} won - the
 * loser frees its own stream.</p>
 */
public final class TrackTransition {

    private static final String TAG = "TrackTransition";

    /** A started change that is never taken must not leak its channel. */
    private static final long ADOPT_TIMEOUT_MS = 8000;

    /**
     * How long after a mid-handover pause a Play press still counts as
     * resuming that handover.
     */
    private static final long HANDOVER_PAUSE_MS = 5000;

    /**
     * Time of the last pause that happened during a started handover; read
     * and cleared by {@link #takePausedInHandover}.
     */
    private static volatile long pausedInHandoverAt;

    /** The next song's stream, prepared behind the current channel. */
    public static final class Prepared {
        /** The prepared stream - paused until the hand-over. */
        public final int channel;
        /** Path of the prepared song; only this exact path is adopted. */
        public final String path;
        /**
         * Fade length in seconds; zero means a gapless start at full volume.
         */
        public final double crossfadeS;
        public final CustomEqualizer.Handles eq;
        /** The channel this was prepared behind; only its end callback starts it. */
        final int after;
        /**
         * Volatile because the watch reads it without the lock; it is only set while holding
         * TrackTransition.class.
         */
        volatile boolean started;

        Prepared(int channel, String path, double crossfadeS, CustomEqualizer.Handles eq, int after) {
            this.channel = channel;
            this.path = path;
            this.crossfadeS = crossfadeS;
            this.eq = eq;
            this.after = after;
        }
    }

    private static Prepared prepared;   // guarded by TrackTransition.class
    private static int outgoing;        // guarded by TrackTransition.class
    /**
     * Bumped whenever prepared is cleared or replaced, so an open() that captured an older value
     * discards its stream.
     */
    private static volatile int generation;
    /**
     * The channel for which preparing the next song failed, so the watch does
     * not open the same file again on every tick.
     */
    private static volatile int failedFor;
    /** Single-flight: at most one open in flight. */
    private static volatile boolean opening;

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps opens serialized, which backs the single-flight flag.
     */
    private static final ExecutorService opener = Executors.newSingleThreadExecutor();

    private TrackTransition() {
    }

    // -------------------------------------------------------------------
    // State / settings
    // -------------------------------------------------------------------

    public static TransitionPlan.Mode mode() {
        try {
            if (MusicService.localDataBase == null) {
                return TransitionPlan.Mode.OFF;
            }
            // Without quality entitlement the crossfade is forced to 0, which leaves at most
            // gapless mode.
            int crossfade = AudioPlayer432.qualityEntitled()
                    ? TransitionPlan.clampCrossfade(
                    MusicService.localDataBase.getInt("audio_crossfade_s"))
                    : 0;
            return TransitionPlan.mode(
                    MusicService.localDataBase.getBoolean("audio_gapless"), crossfade);
        } catch (Exception ignored) {
            return TransitionPlan.Mode.OFF;
        }
    }

    private static int crossfadeSetting() {
        return MusicService.localDataBase == null ? 0
                : TransitionPlan.clampCrossfade(
                MusicService.localDataBase.getInt("audio_crossfade_s"));
    }

    private static boolean casting() {
        try {
            CastEngine engine = CastEngine.peekInstance();
            return engine != null && engine.isSessionActive();
        } catch (Exception ignored) {
            // Unknown cast state counts as casting.
            return true;
        }
    }

    private static boolean local(Song s) {
        return s != null && s.getPath() != null
                && !MusicPlayingHelper.isLiveRadioObject(s)
                && !MusicPlayingHelper.isLiveRadioPath(s.getPath());
    }

    private static boolean eligible(TransitionPlan.Mode mode, Song next) {
        return TransitionPlan.eligible(mode,
                local(Constants.selectedSongToPlay), local(next),
                casting(), Constants.onlyPreparePlayer, SleepEnding.waitingForSongEnd());
    }

    // -------------------------------------------------------------------
    // Watch loop (main thread)
    // -------------------------------------------------------------------

    private static final long WATCH_MS = 250;

    private static final Runnable watch = new Runnable() {
        @Override
        public void run() {
            try {
                int channel = AudioPlayer432.getChannel();
                AudioPlayer432 player = MusicService.player;
                if (!AudioPlayer432.isEngineAlive() || channel == 0 || channel == -1
                        || player == null || !player.isPlayerPlaying()) {
                    // No repost here, so the loop stops; onPlaying() starts it again.
                    return; // not playing: let it die (watch is restarted on the next play)
                }
                TransitionPlan.Mode mode = mode();
                if (mode == TransitionPlan.Mode.OFF) {
                    release("turned off");
                    return;
                }
                Prepared pre;
                synchronized (TrackTransition.class) {
                    pre = prepared;
                }
                // -1 when length or position is unknown; the prepare branch below then skips
                // opening.
                double remaining = remainingS(channel);
                // A change prepared for another channel (the user skipped mid-wait)
                // is dropped before anything is opened next to it.
                if (pre != null && pre.after != channel && !pre.started) {
                    release("stale");
                    pre = null;
                }
                if (pre == null) {
                    double currentLen = lengthS(channel);
                    // The incoming song's length is unknown until its stream is open,
                    // so the current length stands in for it; open() recomputes the fade.
                    double crossfade = TransitionPlan.crossfadeSeconds(
                            mode, crossfadeSetting(), currentLen, currentLen);
                    // failedFor stops the same channel from reopening a file that already failed
                    // or was too short on every 250 ms tick.
                    if (!opening && failedFor != channel && remaining >= 0
                            && TransitionPlan.shouldPrepare(remaining, crossfade)) {
                        startOpening(channel, mode, currentLen);
                    }
                } else if (!pre.started) {
                    // Checked on every tick so a change in settings, casting or sleep timer drops
                    // the prepared stream before it starts.
                    if (!eligible(mode, Constants.selectedSongToPlay)
                            || TransitionPlan.shouldDrop(remaining, pre.crossfadeS)) {
                        release("no longer due");
                    } else if (TransitionPlan.shouldStartCrossfade(remaining, pre.crossfadeS)) {
                        if (stillNext(pre)) {
                            startCrossfade(channel, pre);
                        } else {
                            // Shuffle re-rolled or the user queued something meanwhile: replan.
                            release("next song changed");
                        }
                    }
                }
                // Reposted only on success; an exception ends the loop until the next onPlaying().
                main.postDelayed(this, WATCH_MS);
            } catch (Exception e) {
                Log.d(TAG, "watch: " + e);
            }
        }
    };

    /**
     * Starts (or re-arms) the watch once playback has started. A pending watch
     * is cancelled first so only one loop runs.
     */
    public static void onPlaying() {
        if (mode() == TransitionPlan.Mode.OFF) {
            release("off");
            return;
        }
        // Removing first keeps repeated calls from stacking parallel watch loops.
        main.removeCallbacks(watch);
        main.post(watch);
    }

    /**
     * Settings changed: a playing player re-arms the watch, otherwise turning
     * transitions off releases what was prepared.
     */
    public static void settingsChanged() {
        AudioPlayer432 player = MusicService.player;
        if (player != null && player.isPlayerPlaying()) {
            onPlaying();
        } else if (mode() == TransitionPlan.Mode.OFF) {
            release("off"); // honoured immediately, not at the next play
        }
    }

    /** Pause / stop. Main thread only. */
    public static void onPause() {
        main.removeCallbacks(watch);
        // A pause during a started handover is remembered for takePausedInHandover.
        synchronized (TrackTransition.class) {
            if (prepared != null && prepared.started) {
                pausedInHandoverAt = SystemClock.elapsedRealtime();
            }
        }
        release("pause");
    }

    /**
     * True once if the last pause happened during a handover less than
     * {@link #HANDOVER_PAUSE_MS} ago; reads and clears the mark.
     */
    public static boolean takePausedInHandover() {
        long since = pausedInHandoverAt;
        // Cleared before the check, so a second call returns false even inside the window.
        pausedInHandoverAt = 0;
        return since > 0 && SystemClock.elapsedRealtime() - since < HANDOVER_PAUSE_MS;
    }

    /**
     * The outgoing channel's end callback: if the prepared change is still due
     * and still the right one, start it and arm the adopt timeout; otherwise
     * free the prepared stream.
     */
    public static void onEnd(int ended) {
        Prepared p;
        synchronized (TrackTransition.class) {
            p = prepared;
            // An end callback from any channel other than the one this change was prepared behind
            // is ignored.
            if (p == null || p.started || p.after != ended) {
                return; // own callback after hand-over, or not the waiting channel
            }
            if (eligible(mode(), Constants.selectedSongToPlay) && stillNext(p)) {
                // Setting started inside the lock stops a concurrent take() or release from seeing
                // an unclaimed change.
                p.started = true; // claimed before leaving the lock
            } else {
                prepared = null;
                generation++;
            }
        }
        if (!p.started) {
            free(p.channel); // freed outside the lock
            return;
        }
        // Start the prepared stream; if it is never taken, adoptTimeout frees it.
        if (!BASS.BASS_ChannelPlay(p.channel, false)) {
            Log.d(TAG, "gapless start refused: " + BASS.BASS_ErrorGetCode());
            synchronized (TrackTransition.class) {
                if (prepared == p) {
                    prepared = null;
                }
            }
            free(p.channel);
            return;
        }
        Log.d(TAG, "gapless start " + p.path);
        // Started but not yet taken: if take() does not come within 8 s, adoptTimeout frees the
        // stream.
        main.postDelayed(adoptTimeout, ADOPT_TIMEOUT_MS);
    }

    private static final Runnable adoptTimeout = () -> {
        Prepared stale;
        synchronized (TrackTransition.class) {
            stale = prepared;
            if (stale == null || !stale.started) {
                return; // adopted in time
            }
            // Cleared under the lock so a late take() cannot get the stream freed below.
            prepared = null;
            generation++;
        }
        Log.w(TAG, "never adopted: stopping " + stale.path);
        free(stale.channel);
    };

    /**
     * Hands over the prepared stream if it was started and matches
     * {@code path}; otherwise frees it and returns null.
     */
    public static Prepared take(String path) {
        Prepared p;
        synchronized (TrackTransition.class) {
            p = prepared;
            if (p == null) {
                return null;
            }
            // Cleared before the adopt check, so a mismatched change is freed here and never
            // offered again.
            prepared = null;
            generation++; // tells a still-opening open() to free its own handles
        }
        main.removeCallbacks(adoptTimeout);
        // Only a started change for the requested song is adopted.
        if (!p.started || !TransitionPlan.adopts(p.path, path)) {
            Log.d(TAG, "not adopted (" + (p.started ? "another song asked" : "not started")
                    + "): old change");
            free(p.channel);
            return null;
        }
        return p;
    }

    /** Is {@code channel} the hand-over's outgoing (already fading) stream? */
    public static boolean isOutgoing(int channel) {
        synchronized (TrackTransition.class) {
            return channel != 0 && channel != -1 && channel == outgoing;
        }
    }

    /**
     * Drops the prepared and outgoing state without freeing their streams.
     */
    public static void forget() {
        synchronized (TrackTransition.class) {
            generation++;
            prepared = null;
            outgoing = 0;
        }
        main.removeCallbacks(adoptTimeout);
    }

    /** Free a stream handle (stop + studio detach + free). */
    public static void free(int channel) {
        if (channel == 0 || channel == -1) {
            return;
        }
        try {
            // Stop before detaching the studio engine and freeing, so nothing keeps playing
            // through a half-freed chain.
            BASS.BASS_ChannelStop(channel);
            StudioEngine.detach(channel);
            BASS.BASS_StreamFree(channel);
        } catch (Exception e) {
            Log.d(TAG, "free: " + e);
        }
    }

    /** Frees the prepared stream and any outgoing one that is no longer current. */
    private static void release(String why) {
        Prepared p;
        int out;
        synchronized (TrackTransition.class) {
            p = prepared;
            out = outgoing;
            if (p == null && out == 0) {
                return;
            }
            // Taken and cleared under the lock, then freed outside it so BASS calls never run
            // while holding the monitor.
            prepared = null;
            outgoing = 0;
            generation++;
        }
        main.removeCallbacks(adoptTimeout);
        Log.d(TAG, "release (" + why + ")");
        if (p != null) {
            free(p.channel);
        }
        // If the outgoing channel has already become the player's current channel, it is not freed
        // here.
        if (out != 0 && out != AudioPlayer432.getChannel()) {
            // Fading out and stopped mid-fade: it must stop NOW, not play on.
            free(out);
        }
    }

    // -------------------------------------------------------------------
    // Channel math (lock-free channel reads only)
    // -------------------------------------------------------------------

    private static double lengthS(int channel) {
        long len = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE);
        return len < 0 ? -1 : BASS.BASS_ChannelBytes2Seconds(channel, len);
    }

    private static double remainingS(int channel) {
        long len = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE);
        long pos = BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE);
        return (len < 0 || pos < 0)
                ? -1L
                : BASS.BASS_ChannelBytes2Seconds(channel, Math.max(0, len - pos));
    }

    /**
     * Predicts the song that plays after the current one, or null when the
     * prediction cannot be trusted or would be the same song.
     */
    private static Song predictNext() {
        Song current = Constants.selectedSongToPlay;

        if (current == null) {
            return null;
        }

        if (Constants.isRepeat == 1) {
            // Repeat-one predicts the current song, which the id check below then rejects, so
            // repeat-one never prepares.
            return current; // repeat one: the same song again
        }

        // Position of the current song in the shuffle order and in the playing list.
        LinkedList<String> shuffleOrder = ArrayHelper.shuffleOrder();
        int inShuffleOrder = shuffleOrder == null ? -1 : shuffleOrder.indexOf(current.getId());
        int inPlayedFrom = MusicService.playingSongsList != null
                ? MusicService.playingSongsList.indexOf(current.getId())
                : -1;

        if (!TransitionPlan.trustPrediction(false, ArrayHelper.checkIfQueue(),
                ArrayHelper.checkIfShuffle(), inShuffleOrder, ArrayHelper.checkIfSelectedList(), inPlayedFrom)) {
            return null;
        }

        Song next = SongsQueryManager.decideNextSongIfExists(AudioPlayer432.context);

        // A prediction of the same song id counts as no next song, since there is nothing to hand
        // over.
        if (next == null || current.getId() == null || current.getId().equals(next.getId())) {
            return null;
        }

        return next;
    }

    private static boolean stillNext(Prepared p) {
        try {
            Song next = predictNext();

            return next != null && TransitionPlan.adopts(p.path, next.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    // -------------------------------------------------------------------
    // Opening the next stream off the UI thread
    // -------------------------------------------------------------------

    private static void startOpening(final int after, final TransitionPlan.Mode mode, final double currentLengthS) {
        final Song next = predictNext();

        if (next == null || !eligible(mode, next)) {
            // Also set when nothing is eligible, so the watch stops asking behind this channel
            // until it changes.
            failedFor = after; // no retry behind this channel
            return;
        }

        // Set on the main thread before submitting; the worker's finally clears it, and the catch
        // clears it if submission fails.
        opening = true;

        // Captured before the hop; open() compares it to detect a release or take that happened
        // while it was queued.
        final int generation0 = generation;
        final String path = next.getPath();
        final int setting = crossfadeSetting(); // read here, before leaving the main thread
        try {
            opener.execute(() -> {
                try {
                    open(generation0, after, next, path, mode, setting, currentLengthS);
                } finally {
                    opening = false;
                }
            });
        } catch (Exception e) {
            opening = false;
            Log.d(TAG, "startOpening: " + e);
        }
    }

    /** Opens and sets up the next stream off the UI thread, holding the player's monitor; it stays paused. */
    private static void open(int generation0, int after, Song next, String path,
                             TransitionPlan.Mode mode, int setting, double currentLengthS) {
        // Computed before taking the player's monitor so that work does not run under the lock.
        float gainDb = GainStage.gainDb(path, true);

        synchronized (AudioPlayer432.class) {
            int created = 0;
            try {
                // Re-checked after getting the monitor: the player may have moved to another
                // channel or shut down while this waited.
                if (generation0 != generation || AudioPlayer432.getChannel() != after
                        || !AudioPlayer432.isEngineAlive()) {
                    return; // lost the race: things changed while waiting for the monitor
                }

                created = AudioPlayer432.openFileChannel(path, 0);
                if (created == 0 || created == -1) {
                    Log.d(TAG, "open failed: " + path);
                    failedFor = after; // no retry behind this channel
                    return;
                }

                double incomingLengthS = lengthS(created);
                // When the incoming song is too short, failedFor records it so the same file is
                // not reopened on the next tick.
                if (!TransitionPlan.longEnough(currentLengthS, incomingLengthS)) {
                    failedFor = after; // same file, same answer - do not re-open next tick
                    return;
                }
                double crossfade = TransitionPlan.crossfadeSeconds(
                        mode, setting, currentLengthS, incomingLengthS);

                CustomEqualizer.Handles handles = CustomEqualizer.prepare(AudioPlayer432.context, created);
                GainStage.set(created, gainDb);
                AudioPlayer432.applyPitchShift(created,
                        AudioPlayer432.resolvePitch(next, next.isOverride432())[0]);
                AudioPlayer432.applyQualityOptions(created);
                // Muted when it is going to fade in, full volume for a gapless start.
                BASS.BASS_ChannelSetAttribute(created, BASS.BASS_ATTRIB_VOL, crossfade > 0 ? 0f : 1f);
                BASS.BASS_ChannelUpdate(created, 0);

                synchronized (TrackTransition.class) {
                    // A bumped generation or an existing prepared change means this open lost;
                    // created stays non-zero and finally frees it.
                    if (generation0 != generation || prepared != null) {
                        return; // lost the race to release()/take(): freed below
                    }
                    prepared = new Prepared(created, path, crossfade, handles, after);
                    // Zeroed once ownership passes to prepared, so the finally block does not free
                    // it.
                    created = 0;
                }
                Log.d(TAG, "prepared " + path + " crossfade " + crossfade + " s");
            } catch (Exception e) {
                Log.d(TAG, "open: " + e);
                failedFor = after;
            } finally {
                if (created != 0) {
                    free(created);
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // The changeover itself (main thread)
    // -------------------------------------------------------------------

    private static void startCrossfade(int fading, Prepared p) {
        synchronized (TrackTransition.class) {
            // Guards against a release, take or onEnd that already claimed or replaced p since the
            // watch read it.
            if (prepared != p || p.started) {
                return;
            }
            p.started = true;
            outgoing = fading;
        }
        // For example, a 6.0 s fade gives 6000 ms for both volume slides.
        int ms = (int) Math.round(p.crossfadeS * 1000);

        // The fading channel's end callback is no longer needed: the crossfade replaces it.
        AudioPlayer432.releaseEndSync(fading);

        // The prepared stream is muted, so starting it is inaudible until the fade.
        if (!BASS.BASS_ChannelPlay(p.channel, false)) {
            Log.d(TAG, "crossfade start refused: " + BASS.BASS_ErrorGetCode());
            synchronized (TrackTransition.class) {
                // Cleared first so release() leaves the still-current fading channel alone and
                // frees only the prepared stream.
                outgoing = 0;
            }
            release("start refused");
            // The player still advances, without a crossfade, because the end callback was already
            // removed.
            ThreadPoolManager.getThreadPool().execute(AudioPlayer432::advanceForTransition);
            return;
        }

        BASS.BASS_ChannelSlideAttribute(p.channel, BASS.BASS_ATTRIB_VOL, 1f, ms);
        BASS.BASS_ChannelSlideAttribute(fading, BASS.BASS_ATTRIB_VOL, 0f, ms);
        Log.d(TAG, "crossfade " + ms + " ms into " + p.path);

        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While the fading channel is still current, check again later;
                // afterwards free it if it is still ours.
                if (fading == AudioPlayer432.getChannel()) {
                    synchronized (TrackTransition.class) {
                        if (outgoing != fading) {
                            return; // released meanwhile
                        }
                    }
                    // While the player has not yet switched, check again every 500 ms rather than
                    // freeing the channel it still plays.
                    main.postDelayed(this, 500);
                    return;
                }
                boolean mine;
                synchronized (TrackTransition.class) {
                    mine = outgoing == fading;
                    if (mine) {
                        outgoing = 0;
                    }
                }
                if (mine) {
                    free(fading);
                }
            }
        }, ms + 300L);

        main.postDelayed(adoptTimeout, ADOPT_TIMEOUT_MS);
        ThreadPoolManager.getThreadPool().execute(AudioPlayer432::advanceForTransition);
    }
}
