/*
 * Plays local audio files and live radio streams through the BASS engine, routing each through a
 * tempo channel that carries the pitch shift, equalizer, gain and quality options. getInstance
 * keeps one instance. Its init path either adopts a track the transition engine already prepared,
 * rebuilds a paused handover without playing, or rebuilds BASS and opens a file or network
 * channel. The current handle lives in the static channel field, and the engineAlive flag tells
 * the position, seek and pause paths whether that handle may still be used. Play, pause and stop
 * end in notifyPlay, notifyPause and notifyStop, which drive the listeners, a once-a-second
 * progress ticker on the main looper, the wakelock and the saved position. The duration is read
 * lazily, cached for the selected song and invalidated by a generation counter.
 */
package com.pelvinix.music_pitcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSALAC;
import com.un4seen.bass.BASS_FX;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.AudioEngineConfig;
import managers.audioFx.CustomEqualizer;
import managers.audioFx.GainStage;
import managers.audioFx.MediaActionHelper;
import managers.audioFx.StudioEngine;
import managers.audioFx.TrackTransition;
import managers.audioFx.WakeLockPolicy;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnPlayerChangedListener;
import managers.callbacks.OnPlayerUIChangedListener;
import managers.cast.engine.CastEngine;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlaybackPersistencePolicy;
import managers.pulse.PulseTracker;
import managers.stream.StreamingHelper;

import objects.AudioQualityOptions;
import objects.Constants;
import objects.DurationCache;
import objects.ProgressTickerPolicy;
import objects.RadioBufferConfig;
import objects.Song;

import view.custom.ListeningStatsView;

/**
 * Almost all state is static, so every instance returned by getInstance shares one channel, one
 * listener pair and one fade state; only the ticker, its handler and the end-sync holder are per
 * instance.
 */
public class AudioPlayer432 {

    /**
     * Counts consecutive ticks that found the channel not playing. It is reset to 0 when the
     * ticker starts and whenever a tick reports, and ProgressTickerPolicy uses it to decide when
     * polling stops.
     */
    private int tickerMissCount = 0;
    private static String TAG = AudioPlayer432.class.getName();
    /**
     * Set true only while init opens a live radio path; cleared when that open fails, when a file
     * player or adopted track starts, and on every stop path.
     */
    public static boolean isLoading = false;
    private static AudioPlayer432 instance;
    /**
     * Last context passed to createPlayer or adoptPrepared; the end sync and the progress ticker
     * use it later from other threads.
     */
    public static Context context;
    private Runnable runnable;
    private Handler playerHandler;
    /**
     * Deferred task that pauses the channel at the end of a fade-out; cancelFadePause removes it
     * and clears the field.
     */
    private static ScheduledFuture<?> fadePauseFuture;
    /**
     * True from the start of a fade-out pause until its deferred pause runs or a play/stop cancels
     * it; while set, isPlayerPaused reports true and isPlayerPlaying reports false.
     */
    private static boolean pausedFadeOn;
    /**
     * Sync handles set on netSourceChannel by registerNetMetaSyncs; 0 means none, and
     * removeNetMetaSyncs skips a 0 handle.
     */
    private static int netMetaSyncHandle;
    private static int netOggSyncHandle;

    // Source stream of the live radio channel (the tempo channel wraps it).
    private static volatile int netSourceChannel;
    /**
     * Shared by the metadata and OGG change syncs. BASS calls it on its own thread, so it only
     * posts to the main thread executor, where StreamingHelper reads the new tags; its arguments
     * are ignored.
     */
    private static final BASS.SYNCPROC netMetaSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            try {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            StreamingHelper.onStreamMetaSync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * True only between a successful init in initBASS and the next initBASS or
     * stopPlayingCompletely; readers treat false as every handle being freed and return 0, -1 or
     * false instead of calling BASS.
     */
    private static final AtomicBoolean engineAlive = new AtomicBoolean(false);

    /**
     * Handle of the current tempo channel: 0 means none (cleared by a rebuild or shutdown), -1
     * means stopped by stopPlaying/stopImmediate or a failed open. Callers copy it to a local
     * first because other threads can replace it between reads.
     */
    public static volatile int channel;

    /**
     * DURATION_LOCK lets only one slow file read in getDuration run at a time; DURATION_STATE
     * guards the short updates of duration, durationFailedPath and durationGen, so resetDuration
     * never waits on a read.
     */
    private static final Object DURATION_LOCK = new Object();
    private static final Object DURATION_STATE = new Object();
    private static final AtomicBoolean durationPrefetching = new AtomicBoolean(false);

    /**
     * Cached duration in ms: 0 unknown, -1 live radio, positive once read. durationFailedPath
     * remembers a path whose read failed so it is not reopened; resetDuration bumps durationGen so
     * that a read started before a song change cannot store its value.
     */
    private static volatile long duration;
    private static volatile String durationFailedPath;
    private static int durationGen;

    /**
     * Replaced by a fresh holder for every new channel; its endCallbackHandler is what
     * releaseEndSync removes.
     */
    private BASSCallback bassCallback;

    /**
     * Fade length in ms for fade-ins; the fade-out pause uses fadeLength - 1000, so the default
     * 3000 gives a 2000 ms fade-out.
     */
    public static int fadeLength = 3000;

    /**
     * Rounds input to the nearest multiple of X, but never down to 0 for a positive input. With X
     * = 8: 1003 gives round(125.375) = 125, so 1000; 3 gives round(0.375) = 0, raised to 1, so 8;
     * 0 stays 0.
     */
    static long getNearestWholeMultiple(long input, double X){
        long input_divided_by_X = Math.round(input / X);
        if(input_divided_by_X == 0L && input > 0) input_divided_by_X++;
        return (long) (X * input_divided_by_X);
    }

    /**
     * True only when the device declares the low-latency audio feature and runs API 28 or later;
     * both checks must pass.
     */
    public static boolean supportsAAudio(Context context){
        if (!context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_AUDIO_LOW_LATENCY))
            return false;
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * Holds the sync procedures for one channel. Only endCallback is registered, by play and
     * adoptPrepared, and its handle is kept in endCallbackHandler.
     */
    private class BASSCallback {
        /**
         * Runs on a BASS thread when the channel reaches its end. TrackTransition.onEnd goes first
         * so a gapless or crossfade transition sees the end before listeners hear of the stop and
         * the radio pause event fires.
         */
        BASS.SYNCPROC endCallback = new BASS.SYNCPROC() {
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                try {
                    Log.i(AudioPlayer432.TAG, "endCallback");
                    // Let the gapless/crossfade transition see the end first.
                    TrackTransition.onEnd(channel);
                    notifyStop();
                    MusicEventsManager.pauseRadioEvent(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        BASS.DOWNLOADPROC statusCallback = new BASS.DOWNLOADPROC() {
            public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            }
        };

        int endCallbackHandler;
        int statusCallbackHandler;
        int startCallbackHandler;
        int pauseCallbackHandler;
    }

    /**
     * Private so that only getInstance creates the object; init failures are logged and leave the
     * instance in place rather than throwing.
     */
    private AudioPlayer432(final Context context, final String objectPath) {
        try {
            init(context, objectPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the singleton on the first call; later calls re-run init on the same object with the
     * new path, so each call replaces the current channel. A null path only reinitialises BASS.
     * Synchronized so two callers cannot both create an instance.
     */
    public static synchronized AudioPlayer432 getInstance(final Context context, final String objectPath) {
        try {
            if (instance == null) {
                instance = new AudioPlayer432(context, objectPath);
            } else {
                instance.init(context, objectPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }


    /**
     * Tears down the old BASS session and builds a new one. The channel is cleared and engineAlive
     * dropped before anything is freed, so concurrent readers stop using the old handle; syncs,
     * prepared transitions and DSP attachments go before BASS_Free. Init tries the preferred
     * config, then the semi config, then a plain 44100 Hz init, and engineAlive takes the final
     * result.
     */
    public static synchronized void initBASS(Context context) {
        int old = channel;
        channel = 0;
        // New BASS session: anything prepared against the old handle is void.
        engineAlive.set(false);
        removeNetMetaSyncs();
        TrackTransition.forget();
        // Release the previous channel and its attachments before BASS is rebuilt.
        try {
            System.gc();
            // Only a real handle is stopped, detached from the studio engine and freed; 0 and -1
            // mean there is nothing to release.
            if (old != 0 && old != -1) {
                BASS.BASS_ChannelStop(old);
                StudioEngine.detach(old);
                BASS.BASS_MusicFree(old);
            }
            // Every DSP dies with the session, so the attachment table must not
            // survive either.
            StudioEngine.detachAll();
            BASS.BASS_Free();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // These settings come before BASS_Init below, so the new device is created with them.
            // The device period and buffer come from the stored realtime_buffer_ms value through
            // AudioEngineConfig.
            BASS.BASS_SetConfig(9, 32);
            AudioEngineConfig.EngineBufferConfig bufferConfig = AudioEngineConfig.resolveRealtimeBufferConfig(MusicService.localDataBase.getInt("realtime_buffer_ms"));
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_PERIOD, bufferConfig.devicePeriodMs);     // device buffer period
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_DEV_BUFFER, bufferConfig.deviceBufferMs);     // device buffer length
            BASS.BASS_SetConfig(67, MusicService.localDataBase.getBoolean("supported_device") ? 2 : 1);
            // Network reads give up after 30000 ms without data.
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_READTIMEOUT, 30000);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A fresh Android audio session id is generated for each BASS session and stored under
            // config 62; getSessionId reads the same id back.
            int sessionId = MusicPlayingHelper.mAudioManager.generateAudioSessionId();
            BASS.BASS_SetConfig(62, sessionId);
            Log.d(TAG, "sessionId " + sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // When the preferred init fails, hq_sample_rate is switched off in storage, so later
        // sessions also start from 44100 Hz; then the semi config and finally a plain 44100 Hz
        // init are tried.
        boolean result = tryBASSWithConfig();
        if (!result) {
            Log.d(TAG, "Cancel Sample Rate because not initiated");
            MusicService.localDataBase.putBoolean("hq_sample_rate", false);
            result = tryBASSWithSemiConfig();
            if (!result) {
                try {
                    result = BASS.BASS_Init(1, 44100, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        engineAlive.set(result);

        try {
            // Device 1 is selected even when init failed; the result is only logged.
            BASS.BASS_SetDevice(1);
            Log.d(TAG, "initiated " + result);

            ApplicationInfo app = context.getApplicationInfo();
            if (app != null) {
                try {
                    String pluginpath = app.nativeLibraryDir;
                    File dir = new File(pluginpath);
                    String[] list = dir.list();
                    // Each file in the native library directory is offered to BASS_PluginLoad and
                    // the result is not checked; if the listing is null, the loop throws and the
                    // inner catch skips plugin loading.
                    for (int a = 0; a < list.length; a++) {
                        BASS.BASS_PluginLoad(pluginpath + "/" + list[a], 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses 48000 Hz when hq_sample_rate is stored true, else 44100 Hz. Supported devices pass a
     * raw flag value; others pass BASS_DEVICE_FREQ. An exception clears hq_sample_rate and returns
     * false; a plain false return leaves clearing the setting to initBASS.
     */
    public static boolean tryBASSWithConfig() {
        boolean result = false;
        try {
            int sampleRate = MusicService.localDataBase.getBoolean("hq_sample_rate") ? 48000 : 44100;
            Log.d(TAG, "Try Sample Rate " + sampleRate);
            if (MusicService.localDataBase.getBoolean("supported_device")) {
                result = BASS.BASS_Init(1, sampleRate, 147456);
                Log.d(TAG, "tryBASSWithConfig supported " + result);
            } else {
                result = BASS.BASS_Init(1, sampleRate, BASS.BASS_DEVICE_FREQ);
                Log.d(TAG, "tryBASSWithConfig " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Cancel Sample Rate because error");
            MusicService.localDataBase.putBoolean("hq_sample_rate", false);
        }
        return result;
    }

    /**
     * Second attempt at a fixed 41000 Hz, with a raw flag value on supported devices and no flags
     * otherwise; an exception returns false.
     */
    public static boolean tryBASSWithSemiConfig() {
        boolean result = false;
        try {
            if (MusicService.localDataBase.getBoolean("supported_device")) {
                result = BASS.BASS_Init(1, 41000, 131072);
                Log.d(TAG, "tryBASSWithSemiConfig supported " + result);
            } else {
                result = BASS.BASS_Init(1, 41000, 0);
                Log.d(TAG, "tryBASSWithSemiConfig " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds the engine but keeps the selected song. Its path is captured first, then initBASS
     * frees everything, the duration cache is reset, and getInstance re-runs init with that path.
     * With no selected song the path stays null, so only BASS is rebuilt.
     */
    public static synchronized void restartBASS(Context context) {
        try {
            Log.d(TAG, "restartBASS");
            String currentPath = null;
            try {
                if (Constants.selectedSongToPlay != null) {
                    currentPath = Constants.selectedSongToPlay.getPath();
                    instance.getPlayedDuration();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            initBASS(context);
            channel = 0;
            resetDuration();
            getInstance(context, currentPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id stored under config 62. If that reads 0, a new Android id is generated and
     * returned but not stored; on an exception the absolute value of the channel handle is
     * returned.
     */
    public static synchronized int getSessionId() {
        try {
            int id = BASS.BASS_GetConfig(62);
            if (id == 0) id = MusicPlayingHelper.mAudioManager.generateAudioSessionId();
            Log.d(TAG, "sessionId " + id);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Math.abs(channel);
    }

    /**
     * Sets the global output volume and, when a channel exists, the channel's own volume
     * attribute, so a channel left at 0 by a fade comes back up. Does nothing while the engine is
     * down.
     */
    public static void setVolume(float volume) {
        if (!engineAlive.get()) return;
        int p = channel;
        try {
            BASS.BASS_SetVolume(volume);
            if (p != 0 && p != -1) BASS.BASS_ChannelSetAttribute(p, BASS.BASS_ATTRIB_VOL, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full shutdown. Unlike stopPlaying it also frees BASS itself, drops the singleton and clears
     * the selected song, so the next getInstance builds a new instance. notifyStop runs on the old
     * instance before it is dropped.
     */
    public static void stopPlayingCompletely() {
        Log.d(TAG, "stopPlayingCompletely");
        // Stopping is final: a pending fade-pause must not touch the dead channel.
        cancelFadePause();
        // channel and engineAlive are cleared before the free below, so other threads reading them
        // stop calling BASS on the dying handle.
        int p = channel;
        channel = 0;
        engineAlive.set(false);
        removeNetMetaSyncs();
        // Any prepared handle dies with the free below.
        TrackTransition.forget();
        try {
            if (p != 0 && p != -1) {
                BASS.BASS_ChannelStop(p);
                StudioEngine.detach(p);
                BASS.BASS_MusicFree(p);
            }
            StudioEngine.detachAll();
            BASS.BASS_Free();
            isLoading = false;
            resetDuration();
            stayAwake(false);

            try {
                // Pending listening stats are flushed here, and a failure is swallowed so it
                // cannot abort the shutdown.
                ListeningStatsView.flushPendingListening();
            } catch (Exception e) {
            }

            if (instance != null) instance.notifyStop();
            instance = null;
            Constants.selectedSongToPlay = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static OnPlayerUIChangedListener playerUIChangedListener;

    /**
     * Keeps a single UI listener. A null argument is ignored instead of clearing it; clearing goes
     * through clearOnPlayerUIChangedListener.
     */
    public static void setOnPlayerUIChangedListener(OnPlayerUIChangedListener newPlayerUIChangedListener) {
        if (newPlayerUIChangedListener == null) return;
        playerUIChangedListener = newPlayerUIChangedListener;
    }

    /**
     * Clears the field only if the given listener is the current one, so an old owner cannot
     * remove a newer listener.
     */
    public static void clearOnPlayerUIChangedListener(OnPlayerUIChangedListener newPlayerUIChangedListener) {
        if (newPlayerUIChangedListener == null) return;
        if (playerUIChangedListener == newPlayerUIChangedListener)
            playerUIChangedListener = null;
    }

    private static OnPlayerChangedListener playerChangedListener;

    /**
     * Single listener for track start, pause, end and pitch override events; null is ignored and
     * this class offers no way to clear it.
     */
    public static void setOnPlayerChangedListener(OnPlayerChangedListener newPlayerChangedListener) {
        if (newPlayerChangedListener == null) return;
        playerChangedListener = newPlayerChangedListener;
    }

    // The CPU wakelock times out after a span derived from the track's length
    // (see WakeLockPolicy); it is re-armed from the progress ticker.
    public static void setWakeMode(Context context, int wakeFlags) {
        try {
            // The timeout is recomputed from the current duration on every call; it takes effect
            // at the next acquire in stayAwake.
            wakeLockTimeoutMs = WakeLockPolicy.timeoutMsFor(getDuration());
            // The old lock is released and dropped before the new one replaces it. The new lock is
            // not reference counted, so one release call frees it however often it was acquired.
            if (MusicService.mWakeLock != null) {
                if (MusicService.mWakeLock.isHeld()) {
                    MusicService.mWakeLock.release();
                }
                MusicService.mWakeLock = null;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock mGammaWakeLock = pm.newWakeLock(wakeFlags, MusicService.class.getName());
            mGammaWakeLock.setReferenceCounted(false);
            MusicService.mWakeLock = mGammaWakeLock;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default of 600000 ms until setWakeMode derives a timeout from the track length.
     */
    private static volatile long wakeLockTimeoutMs = 600000L;
    /**
     * elapsedRealtime values of the last wakelock re-arm and the last saved position; the ticker
     * passes them to PlaybackPersistencePolicy, and notifyPause resets the position stamp.
     */
    private static long lastWakeReArmMs = 0;
    private static long lastPositionWriteMs = 0;
    private static final long WAKE_REARM_INTERVAL_MS = 60_000L;

    /**
     * Acquires with a timeout, so the lock expires on its own if re-arming stops; the ticker
     * re-acquires about every 60000 ms while playing. Release is skipped when the lock is not
     * held, and nothing happens before setWakeMode has created a lock.
     */
    protected static void stayAwake(boolean awake) {
        try {
            if (MusicService.mWakeLock != null) {
                if (awake) {
                    MusicService.mWakeLock.acquire(wakeLockTimeoutMs);
                } else if (MusicService.mWakeLock.isHeld()) {
                    MusicService.mWakeLock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bumping fadePauseGeneration voids a deferred pause even after its task has started, because
     * the task rechecks the generation; removing the future stops a task that has not run yet.
     * Clearing pausedFadeOn lets the player read as playing again.
     */
    private static void cancelFadePause() {
        try {
            // New play/stop request: this generation is no longer current.
            fadePauseGeneration++;
            pausedFadeOn = false;
            if (fadePauseFuture != null) {
                ThreadPoolManager.getThreadPoolManager().removeDelayedTask(fadePauseFuture);
                fadePauseFuture = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for callers outside this class; same as stayAwake(false).
     */
    public static void releaseWakeLock() {
        stayAwake(false);
    }

    /**
     * Takes one of three paths: adopt a prepared transition track for the same path, rebuild a
     * paused handover without playing, or rebuild BASS and open the path fresh. cancelFadePause
     * runs first so a pending pause cannot hit the new track. A null path skips adoption and the
     * handover check and only reinitialises BASS.
     */
    private void init(final Context context, final String objectPath) {
        try {
            Log.d(TAG, "init " + objectPath);
            cancelFadePause();
            // Only a track prepared for the same path may be adopted.
            TrackTransition.Prepared warm = objectPath == null ? null : TrackTransition.take(objectPath);
            // If adoption fails, adoptPrepared has already freed the prepared handle or given up,
            // and init goes on to a normal start.
            if (warm != null && adoptPrepared(context, warm)) {
                return;
            }
            if (objectPath != null && TrackTransition.takePausedInHandover()) {
                // Handed-over track was paused: rebuild it without starting playback.
                initSilently(context, objectPath);
                return;
            }
            initBASS(context);
            if (objectPath == null) {
                Log.d(TAG, "onlyInit, no play " + objectPath);
            } else {
                // The wakelock is created before the channel opens so that the stayAwake(true) in
                // play finds a lock to acquire.
                setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                // Live radio paths go to the network player with isLoading set; every other path
                // opens as a file.
                if (MusicPlayingHelper.isLiveRadioPath(objectPath)) {
                    isLoading = true;
                    createNetPlayer(context, objectPath);
                } else {
                    isLoading = false;
                    createPlayer(context, objectPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a paused handed-over track without starting playback: the saved
     * position is reset, the channel is prepared only and then left paused.
     */
    private void initSilently(final Context context, final String objectPath) {
        // The saved position is zeroed first, so the prepare-only branch of play seeks to 0 rather
        // than to an old position.
        MusicService.localDataBase.putLong("song_played_duration", 0);
        // onlyPreparePlayer makes play seek instead of starting; the finally resets it even if
        // createPlayer throws.
        Constants.onlyPreparePlayer = true;
        try {
            initBASS(context);
            setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            isLoading = false;
            createPlayer(context, objectPath);
        } finally {
            Constants.onlyPreparePlayer = false;
        }
        // Paused either way; a failed createPlayer already reported its error.
        pause(context);
    }

    /**
     * Opens the file channel, then sets up equalizer, gain, pitch and quality options, and finally
     * calls play. The equalizer and gain need the new handle, so they cannot move before the open.
     * A failed open reports an error and leaves channel at 0 or -1.
     */
    private void createPlayer(final Context context, final String objectPath) {
        Log.d(TAG, "createPlayer " + objectPath);
        try {
            AudioPlayer432.context = context;
            removeNetMetaSyncs();
            // A fresh holder for each channel, so the end-sync handle of the previous channel is
            // not reused.
            bassCallback = new BASSCallback();
            channel = getBASSChannelFromFile(objectPath, 0);
            if (channel == 0 || channel == -1) {
                // Tell the user instead of failing silently.
                Log.w(TAG, "createPlayer - could not create channel for " + objectPath);
                try {
                    MediaActionHelper.setMediaPlaybackError(
                            context.getString(R.string.error_cant_play_song));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            CustomEqualizer.initEqualizer(context, channel);

            // Gain is applied once the channel exists.
            GainStage.apply(channel, objectPath, true);

            initPlayerParams(Constants.selectedSongToPlay.isOverride432());
            play(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same chain as createPlayer for a URL: the stream opens inside a tempo wrapper, meta syncs go
     * on the source stream, then gain, pitch, quality options and play. On failure it reports the
     * station as unavailable and throws an IOException that its own catch logs, so the caller
     * never sees an exception.
     */
    public void createNetPlayer(final Context context, final String objectPath) {
        Log.d(TAG, "createNetPlayer " + objectPath);
        try {
            removeNetMetaSyncs();
            try {
                // Raw config 67840 is set to 1 before the stream opens; Throwable is caught so any
                // failure here is only logged.
                BASS.BASS_SetConfig(67840, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            bassCallback = new BASSCallback();
            try {
                channel = getBASSChannelFromStream(objectPath);
                CustomEqualizer.initEqualizer(context, channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (channel == 0 || channel == -1) {
                isLoading = false;
                int code = BASS.BASS_ErrorGetCode();
                Log.d(TAG, "createNetPlayer " + code);
                try {
                    MediaActionHelper.setMediaPlaybackError(
                            context.getString(R.string.error_station_unavailable));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                throw new IOException("prepare exception");
            }

            // Now-playing metadata arrives on the source stream.
            registerNetMetaSyncs();

            // Same rendering chain as local playback.
            GainStage.apply(channel, objectPath, false);
            initPlayerParams(Constants.selectedSongToPlay.isOverride432());
            play(context);

            // The channel's frequency attribute is read only for the log.
            BASS.FloatValue gainFreq = new BASS.FloatValue();
            if (BASS.BASS_ChannelGetAttribute(channel, BASS.BASS_ATTRIB_FREQ, gainFreq)) {
                float float_freq = gainFreq.value;
                Log.d(TAG, "float_freq " + float_freq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the radio buffer settings, opens the URL as a decoding stream with status and wraps
     * it in a tempo channel that frees the source with it. The URL-decoded path is tried first; if
     * that tempo handle is 0, the raw path is tried. The source handle is kept in netSourceChannel
     * only when a tempo channel exists. An exception returns -1 and clears netSourceChannel.
     */
    private int getBASSChannelFromStream(String objectPath) {
        try {
            Log.d(TAG, "getBASSChannelFromStream: " + objectPath);
            applyRadioBuffer();

            int source = BASS.BASS_StreamCreateURL(URLDecoder.decode(objectPath), 0, BASS.BASS_STREAM_DECODE | BASS.BASS_STREAM_STATUS, null, 0);
            channel = BASS_FX.BASS_FX_TempoCreate(source, BASS_FX.BASS_FX_FREESOURCE);

            Log.d(TAG, "channel: " + channel);

            if (channel == 0) {
                source = BASS.BASS_StreamCreateURL(objectPath, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_STREAM_STATUS, null, 0);
                channel = BASS_FX.BASS_FX_TempoCreate(source, BASS_FX.BASS_FX_FREESOURCE);

                Log.d(TAG, "channel: " + channel);
            }
            // Keep the source stream's handle for the metadata syncs.
            netSourceChannel = (channel == 0 || channel == -1) ? 0 : source;

            return channel;
        } catch (Exception e) {
            e.printStackTrace();
            netSourceChannel = 0;
        }
        Log.d(TAG, "channel: -1");
        return -1;
    }

    /**
     * Handle of the live radio's source stream, or 0 when none.
     */
    public static int getNetSourceChannel() {
        // Returns 0 once the engine is freed, even if the field still holds an old handle.
        if (!engineAlive.get()) return 0;
        return netSourceChannel;
    }

    /**
     * Registers syncs on the radio source stream that report metadata changes
     * on the main thread.
     */
    private static void registerNetMetaSyncs() {
        // Both syncs call the same procedure, so a change reported by either one ends in
        // StreamingHelper.onStreamMetaSync. A failed registration stores 0, which
        // removeNetMetaSyncs skips.
        try {
            if (netSourceChannel == 0 || netSourceChannel == -1) return;

            netMetaSyncHandle = BASS.BASS_ChannelSetSync(netSourceChannel,
                    BASS.BASS_SYNC_META, 0, netMetaSyncProc, 0);

            // OGG streams report title changes through their own sync.
            netOggSyncHandle = BASS.BASS_ChannelSetSync(netSourceChannel,
                    BASS.BASS_SYNC_OGG_CHANGE, 0, netMetaSyncProc, 0);

            Log.d(TAG, "net meta syncs: " + netMetaSyncHandle + ", " + netOggSyncHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Removes the meta syncs and drops the source channel reference. */
    private static void removeNetMetaSyncs() {
        // Runs before every new channel and on every stop, so syncs do not outlive their source.
        // The three fields are zeroed even if a removal throws.
        try {
            if (netSourceChannel != 0 && netSourceChannel != -1) {
                if (netMetaSyncHandle != 0) {
                    BASS.BASS_ChannelRemoveSync(netSourceChannel, netMetaSyncHandle);
                }
                if (netOggSyncHandle != 0) {
                    BASS.BASS_ChannelRemoveSync(netSourceChannel, netOggSyncHandle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        netMetaSyncHandle = 0;
        netOggSyncHandle = 0;
        netSourceChannel = 0;
    }


    /**
     * Stores the new handle in the static channel as well as returning it; the previous handle is
     * not freed here.
     */
    private int getBASSChannelFromFile(String objectPath, long position) {
        channel = openFileChannel(objectPath, position);
        return channel;
    }

    /**
     * Opens a playable channel at `position` without touching the current one,
     * with the ALAC fallback. Used for the gapless/crossfade transition too; the
     * caller owns the handle. Returns 0 when nothing could be opened and -1 on
     * an error.
     */
    public static int openFileChannel(String path, long position) {
        // Opens a float decoding stream; if that gives 0, the ALAC plugin is tried with the same
        // flags. The result is wrapped in a tempo channel with FREESOURCE, so freeing the tempo
        // handle frees the source too. An exception returns -1.
        try {
            int ch = BASS.BASS_StreamCreateFile(path, position, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT);
            if (ch == 0) {
                int error = BASS.BASS_ErrorGetCode();
                Log.d(TAG, "BASS_StreamCreateFile failed, error: " + error + " - trying ALAC fallback");
                try {
                    ch = BASSALAC.BASS_ALAC_StreamCreateFile(path, position, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT);
                    Log.d(TAG, "ALAC fallback handler: " + ch + (ch == 0 ? " error: " + BASS.BASS_ErrorGetCode() : ""));
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            int tempo = BASS_FX.BASS_FX_TempoCreate(ch, BASS_FX.BASS_FX_FREESOURCE);
            // FX creation failed yet the source handle is alive: nobody would
            // ever own it with FREESOURCE — close it here instead of leaking.
            if (tempo == 0 && ch != 0) BASS.BASS_StreamFree(ch);
            Log.d(TAG, "channel: " + tempo);
            return tempo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "channel: -1");
        return -1;
    }

    /**
     * Resolves semitones and base frequency for the selected song, stores the base as an A4 pitch
     * for currentBaseHz, applies the shift and quality options to channel, and notifies a cast
     * session. Only the first two log lines report real results.
     */
    private void initPlayerParams(boolean isOverride432) {
        float[] resolvedPitch = resolvePitch(Constants.selectedSongToPlay, isOverride432);
        float semiToneChange = resolvedPitch[0];
        lastBaseHz = AudioEngineConfig.toA4Pitch(resolvedPitch[1]);
        boolean fxChannel1 = applyPitchShift(channel, semiToneChange);
        boolean fxChannel2 = applyQualityOptions(channel);
        Log.d(TAG, "fxChannel1: " + fxChannel1);
        Log.d(TAG, "fxChannel2: " + fxChannel2);
        Log.d(TAG, "fxChannel3: " + false);
        Log.d(TAG, "fxChannel4: " + false);
        Log.d(TAG, "fxVolume: " + false);
        notifyCastPitchChanged();
    }

    /**
     * Returns {semitones, baseHz}. The base is the per-song calibration only when hasSongBaseHz
     * finds one at least 0.5 Hz away from the global custom base; otherwise it is the global base.
     * The semitones come from AudioEngineConfig, and targetHz is computed only for the log.
     */
    public static float[] resolvePitch(Song song, boolean isOverride432) {
        boolean hasSongBaseHz = hasSongBaseHz(song);
        float baseHz = hasSongBaseHz ? resolveSongBaseHz(song) : Constants.customBaseHz;
        float targetHz = AudioEngineConfig.resolveTargetFrequency(
                Constants.useCustomPitch,
                Constants.customTargetHz,
                Constants.whichPitch,
                false,
                Constants.SWITCH_PITCH.NONE.getValue(),
                Constants.SWITCH_PITCH.LOVE.getValue());
        float semiToneChange = AudioEngineConfig.resolvePitchSemitones(
                isOverride432,
                Constants.useCustomPitch,
                hasSongBaseHz,
                baseHz,
                Constants.customTargetHz,
                Constants.whichPitch,
                false,
                Constants.SWITCH_PITCH.NONE.getValue(),
                Constants.SWITCH_PITCH.PURE.getValue(),
                Constants.SWITCH_PITCH.LOVE.getValue(),
                Constants.pitch432Change,
                Constants.pitch528Change);

        Log.d(TAG, "pitch params: override=" + isOverride432
                + " base=" + baseHz
                + " target=" + targetHz
                + " customBase=" + hasSongBaseHz
                + " semitones=" + semiToneChange);
        return new float[]{semiToneChange, baseHz};
    }

    /**
     * Applies the stored radio start-buffer setting before a stream is opened.
     */
    public static void applyRadioBuffer() {
        // Tier 0 is used when storage is not ready yet. RadioBufferConfig maps the tier to the net
        // buffer length and the prebuffer percentage, which only affect streams opened after this
        // call.
        try {
            int tier = MusicService.localDataBase == null
                    ? 0
                    : MusicService.localDataBase.getInt("radio_start_buffer_ms");
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, RadioBufferConfig.netBufferMs(tier));
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, RadioBufferConfig.prebufferPercent(tier));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Volume fades are used when the preference is on and the device is not
     * flagged as supported. Start, resume and pause all go through this gate.
     */
    private static boolean fadeEnabled() {
        // Both keys are read on every call, so a settings change takes effect at the next start,
        // resume or pause.
        return MusicService.localDataBase.getBoolean("fade_on")
                && !MusicService.localDataBase.getBoolean("supported_device");
    }

    /** Quality options are available with Pro or an active subscription. */
    public static boolean qualityEntitled() {
        return Constants.proActivated || Constants.subscriptionActivated;
    }

    /**
     * Applies the user's audio-quality options to a tempo channel: the quick
     * algorithm switch, the studio anti-alias filter, the filter length and
     * the resampler quality. Returns whether the quick-algorithm attribute
     * was set.
     */
    public static boolean applyQualityOptions(int chan) {
        // Invalid handles return false without any BASS call; without storage, only the quick
        // algorithm is switched off.
        if (chan == 0 || chan == -1) return false;
        try {
            if (MusicService.localDataBase == null) {
                return BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_OPTION_USE_QUICKALGO, 0f);
            }
            // AudioQualityOptions derives each value from the hq setting, the entitlement and the
            // device flag. Only the result of the quick-algorithm call is returned; the other
            // attribute calls are not checked.
            boolean pro = qualityEntitled();
            boolean hq = MusicService.localDataBase.getBoolean("audio_hq_pitch");
            boolean device = MusicService.localDataBase.getBoolean("supported_device");
            boolean quick = AudioQualityOptions.quickAlgo(hq, pro, device);
            boolean result = BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_OPTION_USE_QUICKALGO, quick ? 1f : 0f);
            // When studio pitch does not apply, the anti-alias filter attribute is left as it was.
            if (AudioQualityOptions.studioPitch(hq, pro)) {
                // Studio pitch turns the anti-alias filter on.
                BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_OPTION_USE_AA_FILTER, 1f);
            }
            BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_OPTION_AA_FILTER_LENGTH,
                    AudioQualityOptions.aaFilterLength(hq, pro));
            // Resampler quality tier.
            BASS.BASS_ChannelSetAttribute(chan, BASS.BASS_ATTRIB_SRC,
                    AudioQualityOptions.resampleQuality(hq, pro));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Re-applies pitch and quality options to the playing channel so that a
     * settings change takes effect mid-song, and notifies an active cast session.
     */
    public static void applyQualityOptionsNow() {
        // With a player instance this goes through applyCurrentPitchParams, which also re-resolves
        // the pitch; without one, only the quality options are re-applied to the static channel
        // and the cast session is told.
        try {
            AudioPlayer432 player = MusicService.player;
            if (player != null) {
                player.applyCurrentPitchParams();
            } else {
                applyQualityOptions(channel);
                notifyCastPitchChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Base frequency resolved for the playing song, or the user's custom base
    // when none was resolved yet.
    public static float currentBaseHz() {
        // lastBaseHz stays 0 until initPlayerParams or adoptPrepared sets it, so the user's custom
        // base is reported until then.
        return lastBaseHz > 0 ? lastBaseHz : Constants.customBaseHz;
    }

    // Live pitch shift of the playing channel in semitones.
    public static float currentShiftSemitones() {
        // When the studio engine owns the pitch, the tempo attribute is held at 0, so the
        // remembered studio shift is returned instead; otherwise the live tempo pitch attribute is
        // read. Returns 0 with no channel or on any failure.
        try {
            int p = channel;
            if (p == 0 || p == -1) return 0f;
            if (StudioEngine.isAttached(p)) return lastStudioSemitones;
            BASS.FloatValue shift = new BASS.FloatValue();
            if (BASS.BASS_ChannelGetAttribute(p, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, shift))
                return shift.value;
        } catch (Exception e) {
        }
        return 0f;
    }

    // Whether the studio engine currently drives the channel's pitch.
    public static boolean studioEngineActive() {
        return StudioEngine.isAttached(channel);
    }

    public static boolean hasChannel() {
        return channel != 0 && channel != -1;
    }

    // Whether the studio engine was dropped for this session after an overload.
    public static boolean studioEngineFellBack() {
        return studioOverloaded;
    }

    // Whether the studio engine should handle the pitch shift.
    public static boolean studioEngineWanted() {
        // Wanted only with storage ready and AudioQualityOptions agreeing, given the hq setting,
        // the entitlement, engine availability and the overload flag; an exception counts as not
        // wanted.
        try {
            return MusicService.localDataBase != null
                    && AudioQualityOptions.studioEngine(
                    MusicService.localDataBase.getBoolean("audio_hq_pitch"),
                    qualityEntitled(),
                    StudioEngine.available(),
                    studioOverloaded);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * lastStudioSemitones is the shift last handed to the studio engine for the current channel.
     * studioOverloaded is never reset in this class, so once set, the SoundTouch fallback lasts
     * for the process.
     */
    private static volatile float lastStudioSemitones;
    private static volatile float lastBaseHz;
    private static volatile boolean studioOverloaded;

    // Overload watchdog: while the studio engine owns the channel's pitch,
    // check its load and fall back to SoundTouch for the rest of the session
    // once it is overloaded.
    private static final long STUDIO_WATCH_MS = 2000;
    /**
     * Main-looper handler that runs the overload watchdog below.
     */
    private static final Handler studioWatchHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs every 2000 ms while the studio engine is attached to the current channel. On overload
     * it sets studioOverloaded and re-applies the last shift, which then goes to SoundTouch
     * because studioEngineWanted turns false, and it stops rescheduling. It also stops when the
     * current channel has no studio attachment.
     */
    private static final Runnable studioWatch = new Runnable() {
        @Override
        public void run() {
            final int p = channel;
            if (!StudioEngine.isAttached(p)) return;
            float load = StudioEngine.load(p);
            if (AudioQualityOptions.overloaded(load)) {
                Log.w(TAG, "Studio engine overloaded (load " + load + "): back to SoundTouch for this session");
                studioOverloaded = true;
                applyPitchShift(p, lastStudioSemitones);
                return;
            }
            studioWatchHandler.postDelayed(this, STUDIO_WATCH_MS);
        }
    };

    // Applies the shift through the studio engine when wanted and attachable,
    // otherwise through SoundTouch.
    public static boolean applyPitchShift(final int p, float semiToneChange) {
        // On the studio path the tempo pitch is set to 0 so the shift is not applied twice, and
        // the shift is remembered and the watchdog restarted only when p is the current channel,
        // not a prepared one. Otherwise any studio DSP is detached and the tempo pitch attribute
        // carries the shift. Invalid handles return false.
        if (p == 0 || p == -1) return false;
        try {
            if (studioEngineWanted() && StudioEngine.attach(p, semiToneChange)) {
                boolean result = BASS.BASS_ChannelSetAttribute(p, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, 0f);
                if (p == channel) {
                    lastStudioSemitones = semiToneChange;
                    // removeCallbacks first, so repeated shifts keep only one pending check.
                    studioWatchHandler.removeCallbacks(studioWatch);
                    studioWatchHandler.postDelayed(studioWatch, STUDIO_WATCH_MS);
                }
                return result;
            }
            // Studio engine not used: SoundTouch shifts the pitch.
            StudioEngine.detach(p);
            return BASS.BASS_ChannelSetAttribute(p, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, semiToneChange);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Base Hz for the current song (per-song calibration if set, else global)
    private static float resolveSongBaseHz(Song song) {
        // The key is base_hz_ plus the song id. A missing or empty value or a parse error keeps
        // the global custom base.
        float baseHz = Constants.customBaseHz;
        try {
            if (song != null && MusicService.localDataBase != null) {
                String stored = MusicService.localDataBase.getString("base_hz_" + song.getId());
                if (stored != null && !stored.isEmpty()) {
                    baseHz = Float.parseFloat(stored);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading per-song base Hz", e);
        }
        return baseHz;
    }

    /**
     * True only for a stored per-song value at least 0.5 Hz away from the global base: with a
     * global 432, a stored 432.4 gives false and 431.5 gives true. Missing storage, a missing
     * value and parse errors give false.
     */
    private static boolean hasSongBaseHz(Song song) {
        try {
            if (song != null && MusicService.localDataBase != null) {
                String stored = MusicService.localDataBase.getString("base_hz_" + song.getId());
                if (stored != null && !stored.trim().isEmpty()) {
                    return Math.abs(Float.parseFloat(stored.trim()) - Constants.customBaseHz) >= 0.5f;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking per-song base Hz", e);
        }
        return false;
    }

    /**
     * Returns a positive ms value, -1 for live radio, 0 when no song or path is selected, or
     * Long.MIN_VALUE after a failed read. The fast path reads the volatile cache;
     * DurationCache.known can also answer from the cached value or a remembered failed path.
     * Otherwise the file is read under DURATION_LOCK after a recheck, so concurrent callers wait
     * and then see the settled value.
     */
    public static long getDuration() {
        // Cached value first; otherwise the file is read once under the lock.
        long known = duration;
        if (known > 0) return known;
        final String path;
        try {
            if (Constants.selectedSongToPlay == null) return 0;
            path = Constants.selectedSongToPlay.getPath();
            if (path == null) return 0;
        } catch (Exception e) {
            return 0;
        }

        if (MusicPlayingHelper.isLiveRadioPath(path)) {
            duration = -1;
            return -1;
        }
        Long cached = DurationCache.known(known, durationFailedPath, path);
        if (cached != null) return cached;
        synchronized (DURATION_LOCK) {
            Long settled = DurationCache.known(duration, durationFailedPath, path);
            if (settled != null) return settled;
            // The generation is captured before the read. mayKeep later compares it and the
            // selected path with their values after the read, so a value read for a replaced or
            // reloaded song is still returned but not cached.
            final int observedGen;
            synchronized (DURATION_STATE) {
                observedGen = durationGen;
            }
            long result = readDuration(path);
            String selectedPath = null;
            try {
                if (Constants.selectedSongToPlay != null) {
                    selectedPath = Constants.selectedSongToPlay.getPath();
                }
            } catch (Exception e) {
            }
            // Cache only when the song was not changed or reloaded mid-read.
            synchronized (DURATION_STATE) {
                if (DurationCache.mayKeep(path, observedGen, selectedPath, durationGen)) {
                    if (result > 0) {
                        duration = result;
                    } else {
                        durationFailedPath = path;
                    }
                }
            }
            // A failed read returns Long.MIN_VALUE rather than 0, which keeps it apart from the
            // no-song result.
            if (result <= 0) {
                result = Long.MIN_VALUE;
            }
            return result;
        }
    }

    // MediaExtractor first, MediaMetadataRetriever when the extractor fails or
    // reports no length. Returns 0 when the duration is unreadable.
    private static long readDuration(final String path) {
        // MediaExtractor reports microseconds, so 215000000 becomes 215000 ms; the duration is
        // taken from track 0. Each tool is released in a finally even when it throws.
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(path);
            long durationUS = mediaExtractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
            long d = durationUS / 1000L;
            Log.d(TAG, "duration " + d);
            if (d > 0) {
                return d;
            }
        } catch (Exception e) {
        } finally {
            try {
                mediaExtractor.release();
            } catch (Exception e) {
            }
        }
        // The retriever value is already in ms. Negative values clamp to 0, and a null or
        // non-numeric value throws into the catch and returns 0.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            long d = Long.parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            Log.d(TAG, "duration try " + d);
            return Math.max(d, 0);
        } catch (Exception e) {
            Log.d(TAG, "duration unreadable: " + path);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops the cached duration when the selected song changes, so a stale value
     * from the previous track can never be reported for the new one.
     */
    private static void resetDuration() {
        // Uses only DURATION_STATE, so it never waits on a slow read holding DURATION_LOCK; the
        // bumped generation makes that read skip caching.
        synchronized (DURATION_STATE) {
            durationGen++;
            duration = 0;
            durationFailedPath = null;
        }
    }

    /**
     * Primes the duration cache off the caller thread. Never blocks: if a read
     * is already in flight, the value is known or the path already failed, it
     * returns immediately.
     */
    private static void prefetchDuration() {
        // The checks before the compareAndSet are only quick exits. durationPrefetching allows a
        // single background read at a time and is cleared in the task's finally, or at once if the
        // pool refuses the task.
        if (duration > 0) return;
        try {
            String path = (Constants.selectedSongToPlay == null)
                    ? null : Constants.selectedSongToPlay.getPath();
            // A path that already failed is not reopened.
            if (path != null && path.equals(durationFailedPath)) return;
        } catch (Exception e) {
        }
        // At most one background read at a time.
        if (!durationPrefetching.compareAndSet(false, true)) return;
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDuration();
                    } catch (Exception e) {
                    } finally {
                        durationPrefetching.set(false);
                    }
                }
            });
        } catch (Exception e) {
            durationPrefetching.set(false);
        }
    }

    /**
     * Reads the length of any path through MediaMetadataRetriever, apart from the cache.
     * Unformatted, it returns raw ms; a negative value returns "0"; any failure, including a
     * missing value, returns an empty string.
     */
    public static String getAudioFileLength(Context context, String path, boolean formatted) {
        Log.d(TAG, "getAudioFileLength: " + path);
        StringBuilder sb = new StringBuilder();
        try {
            // Load data sources
            Uri uri = Uri.parse(path);
            // Use a media metadata retriever to extract the duration
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String duration;
            try {
                retriever.setDataSource(context, uri);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
            // Parse duration to an integer
            int mSeconds = Integer.parseInt(duration);
            if (mSeconds < 0) {
                return String.valueOf(0);
            }
            if (!formatted) {
                return String.valueOf(mSeconds);
            }
            // Formatted output is mm:ss, with hours only when above 0, and each field zero-padded
            // below 10. For example, 3723000 ms gives h 1, m 2, s 3, so 01:02:03, and 65000 ms
            // gives 01:05.
            int h = (mSeconds / 1000) / 3600;
            int m = ((mSeconds / 1000) / 60) % 60;
            int s = (mSeconds / 1000) % 60;

            if (h > 0 && h < 10) {
                sb.append("0").append(h).append(":");
            } else if (h > 0) {
                sb.append(h).append(":");
            }

            if (m < 10) {
                sb.append("0").append(m).append(":");
            } else {
                sb.append(m).append(":");
            }

            if (s < 10) {
                sb.append("0").append(s);
            } else {
                sb.append(s);
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * The seconds are cast to int before multiplying, so the result moves in whole seconds: 12.7 s
     * gives 12000 ms. Returns 0 while the engine is down or no channel exists; getPositionMs gives
     * the exact value.
     */
    public long getPlayedDuration() {
        int p = channel;
        // Never touch a released channel; 0 is a safe "no position".
        if (!engineAlive.get() || p == 0 || p == -1) return 0;
        return (int) BASS.BASS_ChannelBytes2Seconds(p, BASS.BASS_ChannelGetPosition(p, BASS.BASS_POS_BYTE)) * 1000;
    }

    /**
     * Exact playback position in milliseconds, or -1 when unavailable.
     */
    public long getPositionMs() {
        // Rounds to the nearest ms, so 12.3456 s gives 12346. A negative seconds value, which BASS
        // returns on error, maps to -1.
        int p = channel;
        if (!engineAlive.get() || p == 0 || p == -1) return -1;
        long bytes = BASS.BASS_ChannelGetPosition(p, BASS.BASS_POS_BYTE);
        double seconds = BASS.BASS_ChannelBytes2Seconds(p, bytes);
        if (seconds < 0) return -1;
        return Math.round(seconds * 1000d);
    }

    /**
     * Resumes without restarting the channel and re-acquires the wakelock. Cancelling the
     * fade-pause comes first so its deferred pause cannot stop the resumed channel.
     */
    public void resumePlaying(Context context) {
        Log.i(TAG, "resumePlaying");
        MediaActionHelper.noteRewriteIntent(true);
        // A pending deferred fade-pause must not undo this resume.
        cancelFadePause();
        // Make sure the equalizer is on for this channel.
        CustomEqualizer.ensureOn(context, channel);

        BASS.BASS_ChannelPlay(channel, false);
        stayAwake(true);
        try {
            // Resume always fades in from silence.
            if (fadeEnabled()) {
                // With fades on, the global volume goes to 1 and the channel starts at 0, then
                // slides to 1 over fadeLength ms. Without fades, setVolume(1) raises both volumes,
                // undoing a fade-out left at 0.
                BASS.BASS_SetVolume(1);
                BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, 0);
                BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 1, fadeLength);
                int error = BASS.BASS_ErrorGetCode();
                Log.d(TAG, "fade_on " + error);
            } else {
                AudioPlayer432.setVolume(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AudioPlayer432.setVolume(1);
        }
        notifyPlay(context);
    }


    /**
     * Registers the end sync and keeps its handle for releaseEndSync, sets the start volume, then
     * branches. Prepare-only radio just clears its flag; prepare-only player seeks to the saved
     * position without starting; otherwise the channel restarts from the beginning and the
     * wakelock is taken. notifyPlay runs in every case, which starts the ticker.
     */
    private void play(Context context) {
        Log.i(TAG, "play");
        Log.i(TAG, "onlyPreparePlayer " + Constants.onlyPreparePlayer);
        Log.i(TAG, "onlyPrepareRadio " + Constants.onlyPrepareRadio);

        // init bassCallback
        bassCallback.endCallbackHandler = BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, bassCallback.endCallback, 0);
        Log.d(TAG, "bassCallback");
        Log.d(TAG, "endCallbackHandler " + bassCallback.endCallbackHandler);

        try {
            // Fresh playback always fades in from silence.
            if (fadeEnabled()) {
                // Same fade-in as resumePlaying.
                BASS.BASS_SetVolume(1);
                BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, 0);
                BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 1, fadeLength);
                int error = BASS.BASS_ErrorGetCode();
                Log.d(TAG, "fade_on " + error);
            } else {
                AudioPlayer432.setVolume(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AudioPlayer432.setVolume(1);
        }

        if (Constants.onlyPrepareRadio) {
            Constants.onlyPrepareRadio = false;
            Log.d(TAG, "play radio, only prepare: ");
        } else if (Constants.onlyPreparePlayer) {
            long position = MusicService.localDataBase.getLong("song_played_duration");
            Log.d(TAG, "play position: " + position);
            // showControls is false so seekTo does not start the ticker; notifyPlay below does
            // that.
            seekTo(position, false);
        } else {
            BASS.BASS_ChannelPlay(channel, true);
            stayAwake(true);
        }

        notifyPlay(context);
    }

    /**
     * Pauses playback, fading out first when fades are enabled.
     */
    public void pause(Context context) {
        Log.d(TAG, "pause");
        MediaActionHelper.noteRewriteIntent(false);
        // A paused channel must not be adopted by gapless/crossfade.
        TrackTransition.onPause();
        // With fades: widgets and track state report paused at once, the volume slides to 0 over
        // fadeLength - 1000 ms, and a task after the same delay pauses the channel and calls
        // notifyPause; with fadeLength 3000 both take 2000 ms. Without fades, or if scheduling
        // throws, the channel pauses at once.
        if (fadeEnabled()) {
            Log.d(TAG, "pause fade_on");
            try {
                // Report paused right away while the fade runs out.
                pausedFadeOn = true;

                MediaBroadcastManager.pauseWidgets(context, true, false);
                MediaBroadcastManager.pauseTrack(context);

                final int p = channel;
                final boolean ok = engineAlive.get() && p != 0 && p != -1;
                if (ok) {
                    BASS.BASS_ChannelSlideAttribute(p, BASS.BASS_ATTRIB_VOL, 0, (fadeLength - 1000));
                }

                if (playerHandler == null) {
                    playerHandler = new Handler(Looper.getMainLooper());
                }
                // A newer play/stop request invalidates this deferred pause so
                // it can't cut a freshly resumed track.
                final int generation = ++fadePauseGeneration;
                fadePauseFuture = ThreadPoolManager.getThreadPoolManager().runDelayedTask(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The generation is checked on entry, again before pausing and
                                // again before notifying, so a play or stop that lands at any
                                // point of the task stops the rest of it.
                                if (generation != fadePauseGeneration) return;
                                pausedFadeOn = false;
                                int q = channel;
                                if (engineAlive.get() && q != 0 && q != -1
                                        && generation == fadePauseGeneration) {
                                    BASS.BASS_ChannelPause(q);
                                }
                                if (generation != fadePauseGeneration) return;
                                notifyPause();
                            }
                        }, fadeLength - 1000);
            } catch (Exception e) {
                e.printStackTrace();

                int q = channel;
                if (engineAlive.get() && q != 0 && q != -1) BASS.BASS_ChannelPause(q);
                notifyPause();
            }
        } else {
            int q = channel;
            if (engineAlive.get() && q != 0 && q != -1) BASS.BASS_ChannelPause(q);
            notifyPause();
        }
    }

    /**
     * Stops playback and releases channel resources.
     */
    public void stopPlaying() {
        Log.d(TAG, "stopPlaying");
        cancelFadePause();
        int p = channel;
        // channel becomes -1 before the free, so readers see a stopped player. Unlike
        // stopPlayingCompletely, BASS itself, the singleton and engineAlive stay as they are.
        channel = -1;
        removeNetMetaSyncs();
        try {
            // A handle handed over to a running transition is left to it.
            if (p != 0 && p != -1 && !TrackTransition.isOutgoing(p)) {
                BASS.BASS_ChannelStop(p);
                StudioEngine.detach(p);
                BASS.BASS_MusicFree(p);
                BASS.BASS_StreamFree(p);
            }
            isLoading = false;
            // The channel is gone: it must no longer read as fading out.
            pausedFadeOn = false;
            resetDuration();
            notifyStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback and releases channel resources without notifying playback
     * state changes.
     */
    public void stopImmediate() {
        Log.d(TAG, "stopImmediate");
        cancelFadePause();
        // Same teardown as stopPlaying minus notifyStop, so no listener hears of it and the ticker
        // is not removed here; the ticker stops by itself once its miss count runs out.
        int p = channel;
        channel = -1;
        removeNetMetaSyncs();
        try {
            // Same transition guard as stopPlaying.
            if (p != 0 && p != -1 && !TrackTransition.isOutgoing(p)) {
                BASS.BASS_ChannelStop(p);
                StudioEngine.detach(p);
                BASS.BASS_MusicFree(p);
                BASS.BASS_StreamFree(p);
            }
            Log.d(TAG, "stopped immediate");
            isLoading = false;
            pausedFadeOn = false;
            resetDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the ticker from the current position only while a non-radio track is playing.
     */
    public void ensureProgressUpdates() {
        try {
            if (isPlayerPlaying() && !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                Log.d(TAG, "ensureProgressUpdates: restarting ticker");
                sendProgressUpdate(getPlayedDuration());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the once-a-second progress ticker on the playerHandler.
     */
    private void sendProgressUpdate(long position) {
        Log.d(TAG, "sendProgressUpdate");
        Log.d(TAG, "sendProgressUpdate position: " + position);
        tickerMissCount = 0;
        // Radio playback gets no ticker at all.
        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            if (playerHandler == null) {
                playerHandler = new Handler(Looper.getMainLooper());
            }
            // Prime the duration in the background so the ticker reads the cache.
            AudioPlayer432.prefetchDuration();
            // Reposts itself every 1000 ms while playing. A playing tick may re-arm the wakelock
            // about once per 60000 ms, save the position when PlaybackPersistencePolicy allows it,
            // and record stats and pulse ticks. When not playing, ProgressTickerPolicy counts
            // misses and ends the ticker. In prepare-only mode one tick reports the restored
            // position and then ends, since it does not repost.
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            // Only the cache is read on this thread; a missing duration starts a
                            // background read, and this tick reports 0 progress.
                            long mDuration = duration;
                            if (mDuration <= 0) {
                                // No cached duration yet: read it in the background.
                                AudioPlayer432.prefetchDuration();
                            }
                            long mCurrentPosition;
                            if (isPlayerPlaying() && !Constants.onlyPreparePlayer) {
                                mCurrentPosition = getPlayedDuration();
                                // Re-arm the CPU wakelock periodically while playing.
                                long nowElapsed = SystemClock.elapsedRealtime();
                                if (PlaybackPersistencePolicy.shouldWrite(lastWakeReArmMs, nowElapsed, WAKE_REARM_INTERVAL_MS)) {
                                    stayAwake(true);
                                    lastWakeReArmMs = nowElapsed;
                                }
                                if (PlaybackPersistencePolicy.shouldWritePosition(lastPositionWriteMs, nowElapsed)) {
                                    MusicService.localDataBase.putLong("song_played_duration", mCurrentPosition);
                                    lastPositionWriteMs = nowElapsed;
                                }
                                ListeningStatsView.recordPlaybackProgress(context, Constants.selectedSongToPlay, mCurrentPosition);
                                PulseTracker.playbackTick(Constants.selectedSongToPlay,
                                        MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay));
                                playerHandler.postDelayed(runnable, 1000);
                            } else {
                                if (!Constants.onlyPreparePlayer) {
                                    // Not playing: keep polling for a while, then stop the ticker.
                                    tickerMissCount = ProgressTickerPolicy.nextMissCount(false, tickerMissCount);
                                    if (ProgressTickerPolicy.shouldKeepPolling(false, tickerMissCount)) {
                                        playerHandler.postDelayed(runnable, 1000);
                                        return;
                                    }
                                    stopProgressUpdate();
                                    return;
                                }
                                // Prepared only: report the restored position.
                                mCurrentPosition = position;
                            }
                            tickerMissCount = 0;
                            // Both prepare flags are cleared after the first reporting tick, so
                            // later ticks treat the track as normal playback.
                            Constants.onlyPreparePlayer = false;
                            Constants.onlyPrepareRadio = false;
                            // Progress is a fraction from 0 to 1: 30000 of 120000 ms gives 0.25; a
                            // zero position or an unknown duration gives 0.
                            double currentProgressPercentage = (mCurrentPosition != 0 && mDuration > 0) ? (((double) mCurrentPosition / (double) mDuration)) : 0;
                            if (playerUIChangedListener != null)
                                playerUIChangedListener.onTrackProgressChanged(mDuration, mCurrentPosition, currentProgressPercentage);
                        } else {
                            Constants.onlyPreparePlayer = false;
                            Constants.onlyPrepareRadio = false;

                            stopProgressUpdate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            stopProgressUpdate();
            playerHandler.postDelayed(runnable, 0);
        }
    }

    private void stopProgressUpdate() {
        try {
            Log.d(TAG, "stopProgressUpdate");
            if (playerHandler != null && runnable != null) {
                playerHandler.removeCallbacks(runnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An active cast session is seeked first, even for radio. Local seeking is skipped for radio,
     * negative times and a dead engine.
     */
    public void seekTo(long timeInMs, boolean showControls) {
        if (timeInMs < 0) return;
        try {
            CastEngine castEngine = CastEngine.peekInstance();
            if (castEngine != null && castEngine.isSessionActive()) {
                castEngine.seekMs(timeInMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) return;
        Log.i(TAG, "seekTo timeInMs " + timeInMs);
        int p = channel;
        if (!engineAlive.get() || p == 0 || p == -1) {
            Log.w(TAG, "seekTo - engine/channel unavailable, skipping");
            return;
        }
        // Positive times snap to a multiple of 8 ms before conversion to bytes, so 1003 becomes
        // 1000; a byte position of 0 or less aborts, while time 0 seeks to byte 0.
        if (timeInMs > 0) {
            timeInMs = getNearestWholeMultiple(timeInMs, 8) ; // whole milliseconds multiple of 8
        }
        long position = 0;
        if (timeInMs > 0) {
            position = BASS.BASS_ChannelSeconds2Bytes(p, timeInMs / 1000.0);
            if (position <= 0) return;
        }
        Log.d(TAG, "seekTo position " + position);
        BASS.BASS_ChannelSetPosition(p, position, 134217728);
        // The ticker restarts only when showControls is set, and it reports the snapped time.
        if (showControls) {
            sendProgressUpdate(timeInMs);
        }
    }

    /**
     * Re-applies pitch using the given override instead of the song's stored flag, then passes the
     * override and needToSavePitchState to the listener.
     */
    public void setOverridePitch(boolean override, boolean needToSavePitchState) {
        Log.d(TAG, "setOverridePitch " + override);
        initPlayerParams(override);
        if (AudioPlayer432.playerChangedListener != null)
            playerChangedListener.onTrackPitchOverride(override, needToSavePitchState);
    }

    /**
     * Re-applies the current pitch state on the playing channel and pushes it
     * to any active cast session, without changing the song's override flag.
     */
    public void applyCurrentPitchParams() {
        try {
            // The cast session is told before the channel check, so it is notified even when no
            // local channel exists.
            notifyCastPitchChanged();
            int p = channel;
            if (!engineAlive.get() || p == 0 || p == -1 || Constants.selectedSongToPlay == null) {
                return;
            }
            initPlayerParams(Constants.selectedSongToPlay.isOverride432());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tells an active cast session that the local pitch changed.
    private static void notifyCastPitchChanged() {
        try {
            CastEngine castEngine = CastEngine.peekInstance();
            if (castEngine != null) {
                castEngine.onLocalPitchChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a selected song, its override flag is returned. Otherwise it is true only when the
     * engine is alive, the pitch attribute can be read and currentShiftSemitones is 0; a
     * successful read overwrites the value set beforehand.
     */
    public boolean isBypassedPitch() {
        // The selected song's override flag is authoritative.
        if (Constants.selectedSongToPlay != null) {
            return Constants.selectedSongToPlay.isOverride432();
        }

        BASS.FloatValue pitchFloatValue = new BASS.FloatValue();
        pitchFloatValue.value = Constants.pitch432Change; // initial value is NONE
        if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue())
            pitchFloatValue.value = Constants.pitch432Change;
        else if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue())
            pitchFloatValue.value = Constants.pitch528Change;
        else if (Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue())
            pitchFloatValue.value = Constants.pitch432Change;

        int p = channel;
        if (engineAlive.get() && p != 0 && p != -1) {
            boolean result = BASS.BASS_ChannelGetAttribute(p, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitchFloatValue);
            Log.d(TAG, "isBypassedPitch " + result);
            // A bypassed channel carries no shift: the override resolves to 0 semitones.
            return result && currentShiftSemitones() == 0f;
        }
        return false;
    }

    public boolean isPlayerPaused() {
        // A running fade-out already counts as paused.
        if (pausedFadeOn) return true;

        return !isPlaying();
    }

    public boolean isPlayerPlaying() {
        // Symmetric with isPlayerPaused: a running fade-out is not playing.
        if (pausedFadeOn) return false;

        return isPlaying();
    }

    /**
     * Playing means an alive engine, a real handle and BASS reporting PLAYING; paused, stalled and
     * stopped states all count as not playing.
     */
    private boolean isPlaying() {
        try {
            int p = channel;
            return engineAlive.get() && p != 0 && p != -1
                    && BASS.BASS_ChannelIsActive(p) == BASS.BASS_ACTIVE_PLAYING;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Incremented by every cancelFadePause and every fade-out pause; a deferred pause acts only
     * while the value still matches the one it captured.
     */
    private static volatile int fadePauseGeneration = 0;

    /**
     * Handles the start (or resume) of media playback.
     */
    private void notifyPlay(Context context) {
        // With no listener, the widgets, media session metadata and track broadcast are updated
        // directly. The ticker starts from the saved position, clamped to 0 if negative, and
        // TrackTransition is told that playback started. Radio skips all of this.
        Log.i(TAG, "notifyPlay");

        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            if (playerChangedListener != null) {
                Log.i(TAG, "onTrackStarted");
                playerChangedListener.onTrackStarted(true, true);
            } else {
                MediaBroadcastManager.playWidgets(context, true);
                MediaActionHelper.initMediaSessionMetadata(context, null);
                MediaBroadcastManager.startTrack(context);
            }

            long position = MusicService.localDataBase.getLong("song_played_duration");

            sendProgressUpdate(position >= 0 ? position : 0);
            TrackTransition.onPlaying();
        }
    }

    /**
     * Handles pause requests.
     */
    private void notifyPause() {
        // Stops the ticker, saves the real position for non-radio tracks and stamps
        // lastPositionWriteMs, so the ticker's next periodic write waits a full interval. Stats
        // flush failures are ignored.
        Log.i(TAG, "notifyPause");

        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            if (playerChangedListener != null) {
                playerChangedListener.onTrackPaused();
            }
        }
        stopProgressUpdate();
        try {
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                MusicService.localDataBase.putLong("song_played_duration", getPlayedDuration());
                lastPositionWriteMs = SystemClock.elapsedRealtime();
            }
            ListeningStatsView.flushPendingListening();
        } catch (Exception e) {
        }
        // Paused is not playing: release the CPU lock; a resume re-acquires it.
        stayAwake(false);
    }

    /**
     * Notifies listeners that playback has stopped or reached the end of the track.
     */
    private void notifyStop() {
        // Reports the end with the current session id and stops the ticker; it neither frees the
        // channel nor releases the wakelock.
        Log.i(TAG, "notifyStop");

        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            if (playerChangedListener != null) {
                playerChangedListener.onTrackEnd(getSessionId());
            }
        }
        stopProgressUpdate();
    }

    public static int getChannel() {
        return channel;
    }

    /**
     * Takes over a track the transition engine already prepared (gapless or
     * crossfade). Returns false when the prepared handle is unusable, so the
     * caller can start the path normally.
     */
    private boolean adoptPrepared(Context context, TrackTransition.Prepared t) {
        // If the engine is dead or BASS reports the prepared handle inactive (0), the handle is
        // freed and false is returned. Otherwise the handle becomes the current channel. It keeps
        // its prepared equalizer when CustomEqualizer.adopt accepts it, gets a pitch resolved as
        // for a fresh track, and gets a new end sync. No play call is issued here.
        try {
            if (!engineAlive.get() || BASS.BASS_ChannelIsActive(t.channel) == 0) {
                // Dead engine or dead prepared handle: release it.
                TrackTransition.free(t.channel);
                return false;
            }
            Log.d(TAG, "adopting prepared " + t.path
                    + (t.crossfadeS > 0 ? " (crossfade)" : " (gapless)"));
            setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            AudioPlayer432.context = context;
            removeNetMetaSyncs();
            isLoading = false;
            bassCallback = new BASSCallback();
            channel = t.channel;
            if (!CustomEqualizer.adopt(t.eq)) {
                CustomEqualizer.initEqualizer(context, channel);
            }
            // Resolve through the same funnel as a fresh track (per-song
            // calibration and the current override flag included).
            float[] adoptedPitch = resolvePitch(Constants.selectedSongToPlay,
                    Constants.selectedSongToPlay != null
                            && Constants.selectedSongToPlay.isOverride432());
            lastBaseHz = AudioEngineConfig.toA4Pitch(adoptedPitch[1]);
            applyPitchShift(channel, adoptedPitch[0]);
            notifyCastPitchChanged();
            bassCallback.endCallbackHandler = BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, bassCallback.endCallback, 0);
            // A crossfaded track keeps its running volume slide; a gapless one
            // comes up at full volume.
            if (t.crossfadeS <= 0) setVolume(1f);
            stayAwake(true);
            notifyPlay(context);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Announces the end of the current track to listeners ahead of a transition.
     */
    public static void advanceForTransition() {
        // Uses the current instance only, so it does nothing before the first getInstance or after
        // stopPlayingCompletely.
        AudioPlayer432 current = instance;
        if (current != null) current.notifyStop();
    }

    /** The live engine's BASS handle is still valid (not yet freed). */
    public static boolean isEngineAlive() {
        return engineAlive.get();
    }

    // Removes the end sync of the current channel before its handle is freed.
    public static void releaseEndSync(int chan) {
        // Acts only when chan is the current valid channel and a callback holder exists; for any
        // other handle it does nothing, so syncs of older channels are left alone.
        try {
            AudioPlayer432 current = instance;
            if (current != null && current.bassCallback != null
                    && chan == channel && chan != 0 && chan != -1) {
                BASS.BASS_ChannelRemoveSync(chan, current.bassCallback.endCallbackHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
