/*
 * Drives playback for local files and radio streams, and publishes what is playing to the
 * MediaSessionCompat held in Constants. A list tap goes through playSongFromUiClick to a
 * background worker and playSong, which either switches an active cast session or asks the music
 * service to handle the player; local loading runs through startPlaying under PLAYER_INIT_LOCK, as
 * do the rewrite hold and reload. nextCommand and previousCommand pick the neighbouring song from
 * the queue, shuffle order or one of the lists, and pause at a list's end. Metadata flows from
 * initMediaSessionMetadata through a delayed task into setSongMetadataAfterBitmapLoading, which
 * then republishes the queue and the playback state. Most state is static and shared:
 * Constants.selectedSongToPlay, MusicService.player, the load tokens, the rewrite fields and the
 * radio push cache.
 */
package managers.audioFx;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.media.session.MediaButtonReceiver;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.un4seen.bass.BASS;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.auto.AutoBrowseTree;
import managers.auto.AutoFavorites;
import managers.background.AnalyticsHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MediaSessionCallback;
import managers.callbacks.OnPlayerChangedListener;
import managers.cast.MusicServiceGate;
import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.StorageHelper;
import managers.other.IntentManager;
import managers.pulse.PulseTracker;
import managers.stream.RadioApiHelper;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.RadioApiMetadata;
import objects.RadioArtRules;
import objects.RadioDisplayRules;
import objects.Song;

import view.custom.CastSheetDiagnostics;

/**
 * Instances only wire the long-press seek on the next and previous buttons; every other member is
 * static and works on shared Constants and MusicService state.
 */
public class MediaActionHelper {

    private static final String TAG = MediaActionHelper.class.getName();
    private final int seekForwardTime = 10000;
    private final int seekBackwardTime = 10000;

    // Re-entrancy guard for setMediaPlaybackState / setMediaPlaybackError.
    private static final ThreadLocal<Boolean> SET_PLAYBACK_STATE_REENTRY =
            new ThreadLocal<Boolean>() {
                @Override
                protected Boolean initialValue() {
                    // Each thread starts with the guard cleared, so the first call to
                    // setMediaPlaybackState or setMediaPlaybackError on any thread is allowed
                    // through.
                    return Boolean.FALSE;
                }
            };

    // Bumped every time a stream load is started, so callers can tell whether
    // a given load is still the latest one.
    private static final AtomicLong streamLoadToken = new AtomicLong(0);

    /**
     * Returns the new counter value, so the first load gets 1, the next 2, and so on; the caller
     * keeps this number and checks it later with isLatestStreamLoad.
     */
    public static long beginStreamLoad() {
        return streamLoadToken.incrementAndGet();
    }
    /**
     * Reads the counter without moving it; it equals the token handed to the most recent
     * beginStreamLoad call, or 0 before any.
     */
    public static long currentStreamLoadToken() {
        return streamLoadToken.get();
    }
    /**
     * Example: load A gets token 5, then load B gets 6; A's check now compares 6 with 5 and
     * returns false, while B's check returns true.
     */
    public static boolean isLatestStreamLoad(long token) {
        return streamLoadToken.get() == token;
    }

    // Serializes player initialization (startPlaying) and the rewrite hold / reload.
    private static final Object PLAYER_INIT_LOCK = new Object();

    // Serializes the background work started by playSongFromUiClick.
    private static final Object PLAY_FROM_UI_CLICK_LOCK = new Object();

    // Last UI play-from request. Each call invalidates earlier queued inits so rapid
    // row taps start only the latest song.
    private static final java.util.concurrent.atomic.AtomicLong UI_CLICK_TOKEN =
            new java.util.concurrent.atomic.AtomicLong(0);

    /**
     * Both buttons share one try, so an exception while wiring the next button leaves the previous
     * button without its listeners.
     */
    public MediaActionHelper (final View btnNext, final View btnPrevious) {

        try {
            initNextButton(btnNext);
            initPrevButton(btnPrevious);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no song is selected or its path is empty. A live radio object goes to the
     * streaming setup on the caller's thread; anything else is loaded by a worker holding
     * PLAYER_INIT_LOCK.
     */
    public static void handlePlayer (final Context context,
                                     final OnPlayerChangedListener onPlayerChangedListener) {
        try {
            Log.d ( TAG, "handlePlayer" );
            if ( Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getPath ().length () > 0 ) {
                // The path is captured now, so the worker loads this file even if the selection
                // changes before it runs.
                final String URI = Constants.selectedSongToPlay.getPath ();
                Log.d ( TAG, "Play from: " + URI );
                // The listener is registered before either branch, so radio and file playback both
                // report to it.
                AudioPlayer432.setOnPlayerChangedListener ( onPlayerChangedListener );
                if ( MusicPlayingHelper.isLiveRadioObject ( Constants.selectedSongToPlay ) ) {

                    initStreaming ( context, URI ); // This is start of when an radio channel is clicked
                } else {

                    // The player is bound to the application context, not to the caller's context.
                    final Context appCtx = (context != null && context.getApplicationContext () != null)
                            ? context.getApplicationContext () : context;
                    Runnable runnable = new Runnable () {
                        public void run () {
                            // The same lock guards holdForRewrite, reloadAfterRewrite and
                            // startPlayingAt, so a load can't interleave with a rewrite hold or
                            // another load.
                            synchronized (PLAYER_INIT_LOCK) {
                                try {
                                    startPlaying ( appCtx, URI );
                                } catch (Exception e) {
                                    e.printStackTrace ();
                                }
                            }
                        }
                    };
                    // Heavy player init off main thread; fall back to inline (still serialized).
                    try {
                        ThreadPoolManager.getThreadPool ().execute ( runnable );
                    } catch (Exception e) {
                        e.printStackTrace ();
                        try {
                            runnable.run ();
                        } catch (Exception e2) {
                            e2.printStackTrace ();
                        }
                    }
                }
            } else {
                Log.d ( TAG, "handlePlayer - no song" );
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Thin wrapper that logs and hands the stream URI to StreamingHelper; any exception is printed
     * and swallowed.
     */
    public static void initStreaming (final Context context, final String URI) {
        try {
            Log.d ( TAG, "Start Streaming" );
            StreamingHelper.startStreaming ( context, URI );
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Stops the current player first, then replaces MusicService.player with the instance
     * AudioPlayer432.getInstance returns for this uri, and announces it. It takes no lock itself;
     * handlePlayer, startPlayingAt and reloadAfterRewrite call it while holding PLAYER_INIT_LOCK.
     */
    public static void startPlaying(final Context context, final String uri) {
        try {
            Log.d (TAG, "startPlaying");

            Log.d (TAG, "path " + uri);
            if (MusicService.player != null) {
                MusicService.player.stopImmediate();
            }
            // The old reference is overwritten, so from here every reader of MusicService.player
            // sees the player for this uri.
            MusicService.player = AudioPlayer432.getInstance (context, uri);

            // When radio is active for the selected song the radio-started broadcast is sent;
            // otherwise the regular new-player broadcast.
            if (!MusicPlayingHelper.isRadioActive (Constants.selectedSongToPlay, TAG)) {
                MediaBroadcastManager.newPlayerBroadcast(context);
            } else {
                MediaBroadcastManager.startedRadio(context);
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    // Play/pause wish recorded while a file rewrite holds the player. null = no wish recorded.
    private static volatile Boolean rewriteIntent = null;
    // Path of the file currently held for a rewrite; null when nothing is held.
    private static volatile String rewritePath = null;

    /**
     * Records a play or pause request only while a file is held, that is between holdForRewrite
     * and reloadAfterRewrite; outside that window the call is ignored. The last call wins, so play
     * then pause leaves false.
     */
    public static void noteRewriteIntent (boolean play) {
        if (rewritePath != null) {
            rewriteIntent = play;
        }
    }

    // True when a cast session is active and the selected song is the file at path.
    public static boolean castingThis (String path) {
        try {
            CastEngine castEngine = CastEngine.peekInstance ();
            Song selected = Constants.selectedSongToPlay;
            return castEngine != null && castEngine.isSessionActive ()
                    && selected != null && path != null && path.equals ( selected.getPath () );
        } catch (Exception e) {
            // Any exception is treated as "casting", so holdForRewrite declines to stop the player
            // in that case.
            return true;
        }
    }

    // Stops the player so the file at path can be rewritten. Returns
    //   null                  -> nothing to hold (not the selected file, no channel, or being cast),
    //   long[2]{pos, playing} -> the position in ms and whether it was playing (1) or not (0).
    public static long[] holdForRewrite (String path) {
        // Waits for any running load under the same lock, so the position is read from a fully
        // set-up player.
        synchronized (PLAYER_INIT_LOCK) {
            try {
                Song selected = Constants.selectedSongToPlay;
                AudioPlayer432 player = MusicService.player;
                // Nothing is held unless a player exists and path names the currently selected
                // song's file.
                if (player == null || selected == null || path == null || !path.equals ( selected.getPath () )) {
                    return null;
                }
                // Without an open channel there is no position to read, so nothing is held.
                if (!AudioPlayer432.hasChannel ()) {
                    return null;
                }
                if (castingThis ( path )) {
                    return null;  // never strand a live cast
                }
                // Position is read from the channel itself; fall back to the player's
                // played duration when the channel reports no valid position.
                int holdChannel = AudioPlayer432.getChannel ();
                // BASS reports the channel position in bytes; it is converted to seconds for this
                // channel and then to milliseconds.
                long holdPositionBytes = BASS.BASS_ChannelGetPosition ( holdChannel, BASS.BASS_POS_BYTE );
                // Example: a position of 12.3456 s becomes 12345.6 and is truncated to 12345 ms; a
                // negative result takes the fallback below.
                long holdPlayedMs = (long) (1000d * BASS.BASS_ChannelBytes2Seconds ( holdChannel, holdPositionBytes ));
                if (holdPlayedMs < 0) {
                    holdPlayedMs = player.getPlayedDuration ();
                }
                boolean holdPlaying = player.isPlayerPlaying ();
                // Example: paused at one and a half minutes gives {90000, 0}; playing at the same
                // spot gives {90000, 1}.
                long[] hold = new long[] {holdPlayedMs, holdPlaying ? 1L : 0L};
                // The old wish is cleared before rewritePath is published, so a wish noted right
                // after the path is set is kept.
                rewriteIntent = null;
                rewritePath = path;
                // The player stops only after its position and playing flag are captured, and the
                // captured values are returned to the caller for reloadAfterRewrite.
                player.stopImmediate ();
                return hold;
            } catch (Exception e) {
                e.printStackTrace ();
                return null;
            }
        }
    }

    // Reloads the selected file after a rewrite at the held position, then plays or
    // pauses it. A play/pause wish noted during the hold overrides wasPlaying. When
    // the rewrite did not succeed, a playback error is reported instead.
    public static void reloadAfterRewrite (Context context, String lastCheckedPath, long holdPositionMs, boolean wasPlaying, boolean workflowSucceeded) {
        // Runs under the same lock as holdForRewrite and the loaders, so the reload can't race
        // another startPlaying.
        synchronized (PLAYER_INIT_LOCK) {
          try {
            // The wish is read first, then both rewrite fields are cleared on every path,
            // including the early return, so noteRewriteIntent stops recording from here on.
            Boolean duringRewrite = rewriteIntent;
            rewritePath = null;
            rewriteIntent = null;
            Song selected = Constants.selectedSongToPlay;
            // If the user picked another song during the rewrite, the held file is not reloaded
            // and the wish is discarded.
            if (selected == null || lastCheckedPath == null || !lastCheckedPath.equals ( selected.getPath () )) {
                return;  // a different song is selected now: not ours to relaunch
            }
            if (context.getApplicationContext () != null) {
                context = context.getApplicationContext ();
            }
            if (workflowSucceeded) {
                // Example: held while playing (wasPlaying true), the user pressed pause during the
                // rewrite, so duringRewrite is false and the file reloads paused.
                if (duringRewrite != null) {
                    wasPlaying = duringRewrite;
                }
                // Negative positions are clamped, so -1 is stored as 0 under song_played_duration
                // before the player is prepared.
                MusicService.localDataBase.putLong ( "song_played_duration", Math.max ( 0L, holdPositionMs ) );
                // Prepare the player without starting playback.
                Constants.onlyPreparePlayer = true;
                try {
                    startPlaying ( context, lastCheckedPath );
                } finally {
                    Constants.onlyPreparePlayer = false;
                }
                // If no player came out of startPlaying there is nothing to resume or pause.
                if (MusicService.player == null) {
                    return;
                }
                if (wasPlaying) {
                    MusicService.player.resumePlaying ( context );
                } else {
                    MusicService.player.pause ( context );
                }
            } else {
                // A failed rewrite is reported as a session error with the localized cannot-play
                // text; the player is not reloaded.
                setMediaPlaybackError ( context.getString ( R.string.error_cant_play_song ) );
            }
          } catch (Exception e) { e.printStackTrace (); }
        }
    }

    // Loads the file and seeks to positionMs.
    public static void startPlayingAt (final Context context, final String uri, final long positionMs) {
        // Loads on a worker under PLAYER_INIT_LOCK, then seeks; if the pool rejects the task it
        // runs on the caller's thread, still under the lock.
        try {
            Log.d ( TAG, "startPlayingAt " + positionMs + "ms " + uri );
            Context appCtx = (context != null && context.getApplicationContext () != null)
                    ? context.getApplicationContext () : context;
            Runnable runnable = new Runnable () {
                public void run () {
                    synchronized (PLAYER_INIT_LOCK) {
                        try {
                            startPlaying ( appCtx, uri );
                            // The seek happens only for a positive position and a non-null player;
                            // 0 or a negative value leaves the file at its start.
                            if (MusicService.player != null && positionMs > 0) {
                                MusicService.player.seekTo ( positionMs, false );
                            }
                        } catch (Exception e) { e.printStackTrace (); }
                    }
                }
            };
            try {
                ThreadPoolManager.getThreadPool ().execute ( runnable );
            } catch (Exception e) {
                e.printStackTrace ();
                try { runnable.run (); } catch (Exception e2) { e2.printStackTrace (); }
            }
        } catch (Exception e) { e.printStackTrace (); }
    }

    /**
     * Calls startPlaying directly on the caller's thread without PLAYER_INIT_LOCK; an exception
     * reaching this catch restarts the streaming setup for the same URI.
     */
    public static void startActualStreamPlaying (final Context context, final String URI) {
        try {
            Log.d ( TAG, "startActualStreamPlaying" );
            Log.d ( TAG, "" + URI );
            startPlaying ( context, URI );

        } catch (Exception e) {
            e.printStackTrace ();
            initStreaming ( context, URI );
        }
    }

    /**
     * The parameter shadows the class TAG, so both log lines go under the caller's tag.
     */
    public static void stopPlaying (final String TAG) {
        try {
            Log.d ( TAG, "Stop Playing - " + TAG );
            if (MusicService.player != null) {
                MusicService.player.stopPlaying ();
                Log.d ( TAG, "Stopped Playing" );
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * The player is stopped, the session set to paused and the wake lock released only when radio
     * is active for the selection. The stopped-radio broadcast depends only on isChanging.
     */
    public static void stopStreaming (Context context, boolean isChanging) {

        try {
            Log.d ( TAG, "Stop Streaming" );
            // Also stop playing the radio engine
            if ( MusicPlayingHelper.isRadioActive ( Constants.selectedSongToPlay, TAG ) ) {
                Log.d ( TAG, "Stop Streaming - also stop playing.." );

                if (MusicService.player != null) {
                    MusicService.player.stopImmediate ();
                    handlePlayState ( Constants.PLAY_STATE.PAUSE.getValue () );
                    AudioPlayer432.releaseWakeLock ();
                    Log.d ( TAG, "Stopped Playing" );
                }
            }
            if (isChanging) {
                MediaBroadcastManager.stoppedRadio ( context );
            }

        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Maps the app's PLAY_STATE values to PlaybackStateCompat states; a value that matches none of
     * the five keeps the STATE_PLAYING default.
     */
    public static void handlePlayState (int state) {

        Log.d ( TAG, "mediaSessionCompat handlePlayState: " + state );

        try {
            int MEDIA_SATE = PlaybackStateCompat.STATE_PLAYING;
            if (state == Constants.PLAY_STATE.PLAY.getValue ()) {
                MEDIA_SATE = PlaybackStateCompat.STATE_PLAYING;

            } else if (state == Constants.PLAY_STATE.PAUSE.getValue ()) {
                MEDIA_SATE = PlaybackStateCompat.STATE_PAUSED;

            } else if (state == Constants.PLAY_STATE.NEXT.getValue ()) {
                MEDIA_SATE = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;

            } else if (state == Constants.PLAY_STATE.PREVIOUS.getValue ()) {
                MEDIA_SATE = PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;

            } else if (state == Constants.PLAY_STATE.STOPPED.getValue ()) {
                MEDIA_SATE = PlaybackStateCompat.STATE_STOPPED;

            }
            // The mapped state goes to setMediaPlaybackState, which drops it when called
            // re-entrantly on the same thread.
            setMediaPlaybackState ( MEDIA_SATE );
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    // ---- Suppress auto-scroll to current song on play-from-list ----
    //
    // The song the user just tapped is tagged; for a while afterwards the
    // list's scroll-to-current-song is skipped while that tag still matches
    // the current selectedSongToPlay id. clearScrollSuppression drops the tag.
    private static volatile String scrollSuppressSongId = null;
    /**
     * Stamped with SystemClock.elapsedRealtime, which is monotonic, so wall-clock changes don't
     * shorten or extend the window.
     */
    private static volatile long   scrollSuppressAtMs   = 0L;

    /**
     * Whether the next song-list scroll-to-current-song should be suppressed.
     * Returns true for ~10s after the most recent play-from-click whose song
     * is still the current selectedSongToPlay.
     */
    public static boolean shouldSuppressScrollToSong () {
        // Each check reads the volatile id once into a local, so a concurrent clear can't make it
        // null between the checks.
        try {
            String tagged = scrollSuppressSongId;
            if ( tagged == null ) return false;
            if ( Constants.selectedSongToPlay == null || Constants.selectedSongToPlay.getId () == null ) return false;
            // Example: tap stamped at 100000, now 108000, so age 8000 is inside the window and the
            // ids are compared; at 110001 the age is 10001 and this returns false. An age of
            // exactly 10000 still counts.
            long ageMs = SystemClock.elapsedRealtime () - scrollSuppressAtMs;
            // 10s window, after which the list returns to its normal scroll behaviour.
            if ( ageMs > 10000L ) return false;
            // A different song selected later (for example by next) ends the suppression even
            // inside the window.
            return tagged.equals ( Constants.selectedSongToPlay.getId () );
        } catch (Exception ignore) { return false; }
    }

    /**
     * Clear the play-from-click suppression.
     */
    public static void clearScrollSuppression () {
        // Only the id is cleared; the stale timestamp no longer matters because a null id returns
        // false first.
        scrollSuppressSongId = null;
    }

    /**
     * Entry point for a user tap that picks a song from the list. On the main
     * thread of Main it arms the scroll suppression and repaints the selection;
     * playback itself starts in the background.
     */
    public static void playSongFromUiClick (final Context context, final Song selectedSong) {

        // Null input returns before the token moves, so an earlier pending tap is not invalidated.
        if ( context == null || selectedSong == null ) return;
        final Context appCtx = (context.getApplicationContext () != null) ? context.getApplicationContext () : context;

        boolean triggerScroll = false;
        try {

            Song currentlyPlaying = Constants.selectedSongToPlay;
            // Compared by id; a selection with a null id is never treated as already selected.
            boolean songAlreadySelected = currentlyPlaying != null
                    && currentlyPlaying.getId () != null
                    && currentlyPlaying.getId ().equals ( selectedSong.getId () );

            // Only valid on the main thread, i.e. when the call came from a view tap.
            if ( context instanceof Main && Looper.myLooper () == Looper.getMainLooper () ) {
                // The tag is refreshed even for a tap on the song already selected, re-arming the
                // 10 s window.
                scrollSuppressSongId = selectedSong.getId ();
                scrollSuppressAtMs   = SystemClock.elapsedRealtime ();
                if ( !songAlreadySelected ) {
                    // Selection is set on the main thread before the worker runs, so the immediate
                    // repaint already shows the tapped song.
                    Constants.selectedSongToPlay = selectedSong;
                    // Repaint the selection right away on the tap.
                    try {
                        PlayerUiHelper.handleSongSelected ( new WeakReference<> ((Main) context) );
                    } catch (Exception ignore) {}
                    // Set only for a newly selected song on the main thread. It becomes
                    // explicitStart, because selectedSongToPlay already equals this song and
                    // playSong would otherwise take the tap as a pause/resume toggle. A tap on the
                    // already-selected song leaves it false, so that tap toggles.
                    triggerScroll = true;
                }
            }

        } catch (Exception e) { e.printStackTrace (); }

        // Rapid taps move the token forward, so a worker whose token is no longer
        // current never starts a stale song.
        final long myToken = UI_CLICK_TOKEN.incrementAndGet ();
        // Captured as final so the worker sees the value computed on the tapping thread.
        final boolean forceStart = triggerScroll;
        Runnable runnable = new Runnable () {
            public void run () {
                // Workers run one at a time, and the token is checked inside the lock. Example:
                // taps produce tokens 7, 8 and 9; workers 7 and 8 find 9 current and skip, so only
                // 9 calls playSong. A worker that has already passed the check still finishes.
                synchronized (PLAY_FROM_UI_CLICK_LOCK) {
                    try {
                        if (UI_CLICK_TOKEN.get () != myToken) {
                            Log.d ( TAG, "playSongFromUiClick: stale token, skip" );
                            return;
                        }
                        // Shuffle state is updated before playSong selects the song.
                        ArrayHelper.handleShuffleArray ( appCtx );
                        playSong ( appCtx, selectedSong, false, forceStart );
                    } catch (Exception e) { e.printStackTrace (); }
                }
            }
        };
        try {
            // If the pool rejects the task it runs inline, still under the lock and still
            // token-checked.
            ThreadPoolManager.getThreadPool ().execute ( runnable );
        } catch (Exception e) {
            e.printStackTrace ();
            try { runnable.run (); } catch (Exception e2) { e2.printStackTrace (); }
        }
    }

    /**
     * Convenience overload: explicitStart is false, so a song that is already selected toggles
     * between pause and resume.
     */
    public static boolean playSong (Context context, Song selectedSong,
                                    boolean isQuickUpdateUI) {
        return playSong(context, selectedSong, isQuickUpdateUI, false);
    }

    /**
     * @param explicitStart when true, skips the pause/resume toggle for a song
     *        that is already selected and starts it anew.
     */
    public static boolean playSong (Context context, Song selectedSong,
                                    boolean isQuickUpdateUI, boolean explicitStart) {
        // Returns false on every path; callers learn the outcome from the session state, not from
        // this value. A null selectedSong fails in the log call and also returns false.
        try {
            Log.d (TAG, "playSong: " + selectedSong.getPath());
            // Local radio playback is stopped first for every song, radio or not, before the new
            // choice is processed.
            MusicEventsManager.stopRadioLocally(context);
            // Stores the station id for a radio object and an empty string for any other song, so
            // the last radio id always reflects the most recent pick.
            if (MusicService.localDataBase != null) {
                if ( MusicPlayingHelper.isLiveRadioObject ( selectedSong ) ) {
                    MusicService.localDataBase.putString( "last_radio_station_id", selectedSong.getId() );
                } else {
                    MusicService.localDataBase.putString("last_radio_station_id", "");
                }
            } else {
                Log.w ( TAG, "playSong - localDataBase not yet initialized, skipping persist" );
            }
            try {
                if (Constants.selectedSongToPlay != null) {
                    Log.d ( TAG, "playSong Constants.selectedSongToPlay - " + Constants.selectedSongToPlay.getTitle () );
                }
                Log.d ( TAG, "playSong selectedSong - " + selectedSong.getTitle () );
                Log.d ( TAG, "playSong selectedSong - " + selectedSong.getId () );

                // The song is taken out of the queue before the toggle check, so even a
                // pause/resume tap removes it from the queue.
                ArrayHelper.removeSongFromQueue(selectedSong);

                // Already-selected toggle. Skipped when explicitStart is true.
                if (!explicitStart && Constants.selectedSongToPlay != null &&
                        Constants.selectedSongToPlay.getId().equals(selectedSong.getId())) {
                    // Same id and no explicit start: a playing song is paused, anything else is
                    // resumed, and the method returns without changing the selection or starting
                    // the service.
                    if (MusicPlayingHelper.isSomethingPlaying (Constants.selectedSongToPlay, TAG)) {
                        Log.d (TAG, "pause - " + Constants.selectedSongToPlay.getTitle ());
                        MusicEventsManager.pauseEvent(context, true, false);
                        return false;
                    } else {
                        Log.d (TAG, "resume - " + Constants.selectedSongToPlay.getTitle ());
                        MusicEventsManager.playEvent(context, true);
                        return false;
                    }
                }
                // The selection changes only after the toggle check, so the check compares against
                // the previous song.
                Constants.selectedSongToPlay = selectedSong;

            } catch (Exception e) {
               e.printStackTrace ();
               return false;
            }

        } catch (Exception e) {
            e.printStackTrace ();
            return false;
        }

        // Anchor the playing list to the picked song when it belongs to that list.
        try {
            // The anchor moves only when the id is in playingSongsList; otherwise the previous
            // anchor is kept.
            if ( MusicService.playingSongsList != null
                    && MusicService.playingSongsList.contains ( selectedSong.getId () ) ) {
                Constants.playingListAnchorId = selectedSong.getId ();
            }
        } catch (Exception e) { e.printStackTrace (); }

        try {
            // Analytics + PULSE signal; a failure here must not break playback.
            try {
                // Radio picks log the station title to analytics and start a radio pulse; other
                // songs start a song pulse.
                if ( MusicPlayingHelper.isLiveRadioObject ( selectedSong ) ) {
                    AnalyticsHelper.logRadioStationPlayed(context, selectedSong.getTitle());
                    PulseTracker.radioStarted(selectedSong);
                } else {
                    PulseTracker.songStarted(selectedSong);
                }
            } catch (Exception e) { e.printStackTrace (); }

            // Reset before playback is requested; reloadAfterRewrite sets this flag to true only
            // around its own startPlaying call.
            Constants.onlyPreparePlayer = false;

            Log.d ( TAG, "playSong selectedSongToPlay - " + Constants.selectedSongToPlay.getTitle () );
            Log.d ( TAG, "playSong selectedSongToPlay - " + Constants.selectedSongToPlay.getId () );

            // While casting, the new track is switched on the cast session instead
            // of being loaded into the local player.
            boolean switchedCastMedia;
            try {
                CastEngine castEngine = CastEngine.peekInstance();
                if (castEngine != null && castEngine.isSessionActive()) {
                    Log.d (TAG, "playSong - new track while casting, switching cast media");
                    // A false result from the cast engine falls through to the local service start
                    // below.
                    switchedCastMedia = castEngine.switchToCurrentMedia();
                } else {
                    switchedCastMedia = false;
                }
            } catch (Exception e) {
                e.printStackTrace ();
                switchedCastMedia = false;
            }

            if (switchedCastMedia) {
                try {
                    // On a successful cast switch the local service path is skipped, so widgets,
                    // player UI, session metadata and the track-start broadcast are refreshed here
                    // instead.
                    MediaBroadcastManager.playWidgets (context, true);
                    MediaBroadcastManager.continuePlayerUI (context);
                    initMediaSessionMetadata (context, null);
                    MediaBroadcastManager.startTrack (context);
                } catch (Exception e) { e.printStackTrace (); }
            } else {
                //start this selected song in the service
                IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue());
            }
            // Runs on both the cast and the local path: the recent-track entry, the play count and
            // a fresh last-song state (cleared, then saved).
            StorageHelper.putRecentMusicTrack(context, Constants.selectedSongToPlay);
            StorageHelper.addSongPlays ();
            StorageHelper.clearLastSongState ();
            StorageHelper.saveLastSongState ();

        } catch (Exception e) {
            e.printStackTrace ();
        }
        return false;
    }

    /**
     * Decides the next song in a fixed order: a user skip on radio changes station, repeat-one
     * restarts an ended song, then the queue, shuffle order, the selected list, the current list,
     * and finally all songs. A list's end pauses; with no songs at all, radio stays playing and
     * anything else pauses.
     */
    public static void nextCommand (Context context, boolean endedSong, boolean isQuickUpdateUI) {
        Log.d ( TAG, "nextCommand" );

        // The if governs the whole try, so the radio skip applies only to user skips; an ended
        // song falls through to the list logic.
        if ( !endedSong )
        try {
            // A user skip on a live radio session changes the station.
            if ( MusicPlayingHelper.isRadioActive ( Constants.selectedSongToPlay, TAG ) ) {
                MediaBroadcastManager.skipRadioStation ( context, true );
                return;
            }
        } catch (Exception e) { e.printStackTrace (); }

        try {

            // The selection is set to null before replaying, so playSong's toggle check finds no
            // match and restarts the song instead of pausing it.
            if ( Constants.isRepeat == 1 && endedSong ) {

                Song selectedSong = Constants.selectedSongToPlay;
                Constants.selectedSongToPlay = null;
                playSong ( context, selectedSong, false );
                return;
            }

            // Every list strategy needs a non-empty songsList; otherwise control drops to the
            // fallback at the end.
            if (MusicService.songsList != null && MusicService.songsList.size () > 0) {

                // Queue takes priority over shuffle and lists.
                if ( ArrayHelper.checkIfQueue () ) {

                    Log.d ( TAG, "nextCommand queue" );
                    // The queue head is at index 0, and playSong removes the song it plays from
                    // the queue, so the next call takes the following entry.
                    playSong ( context, ArrayHelper.getSongFromId ( MusicService.queueList.get ( 0 ) ), false );
                    return;
                }

                if ( ArrayHelper.shuffleOrder () != null ) {

                    Log.d ( TAG, "nextCommand shuffle" );
                    // checkShuffleContains with true gives the index of the next entry in the
                    // shuffle order, which is then resolved to a song by id.
                    LinkedList<String> shuffleList = ArrayHelper.shuffleOrder ();
                    playSong ( context, ArrayHelper.getSongFromId ( shuffleList.get ( ArrayHelper.checkShuffleContains ( shuffleList, true ) ) ), false );
                    return;
                }

                if ( ArrayHelper.checkIfSelectedList () ) {

                    Log.d ( TAG, "nextCommand selected" );
                    Log.d ( TAG, "nextCommand which fragment - " + Constants.whichFragment );
                    // A negative index means the end of the selected list was reached without
                    // wrapping.
                    int nextIndex = ArrayHelper.checkSelectedContains ( true );
                    if ( nextIndex >= 0 ) {
                        playSong ( context, ArrayHelper.getSongFromId ( MusicService.playingSongsList.get ( nextIndex ) ), false );
                    } else {
                        // End of the selected list and no wrapping: pause.
                        handlePlayState ( Constants.PLAY_STATE.PAUSE.getValue () );
                        MusicEventsManager.pauseEvent ( context, true, false );
                    }
                    return;
                }

                if ( ArrayHelper.checkIfCurrentList () ) {

                    Log.d ( TAG, "nextCommand current" );
                    int nextIndex = ArrayHelper.checkCurrentContains ( true );
                    if ( nextIndex >= 0 ) {
                        playSong ( context, ArrayHelper.getSongFromId ( MusicService.currentSongsList.get ( nextIndex ) ), false );
                    } else {
                        // End of the list and no wrapping: pause.
                        handlePlayState ( Constants.PLAY_STATE.PAUSE.getValue () );
                        MusicEventsManager.pauseEvent ( context, true, false );
                    }
                    return;
                }

                Log.d ( TAG, "nextCommand all" );
                // An empty or missing current list is rebuilt from all song ids before
                // checkAllContains looks for the current position.
                if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty ()) {
                    Log.d ( TAG, "nextCommand currentSongsList null" );
                    MusicService.currentSongsList = ArrayHelper.getIdsFromSongs ( MusicService.songsList );
                }

                int nextIndex = ArrayHelper.checkAllContains ( true );
                if ( nextIndex >= 0 ) {
                    // Here the index points into songsList itself, so the Song is taken directly
                    // instead of being looked up by id.
                    playSong ( context, MusicService.songsList.get ( nextIndex ), false );
                } else {
                    // End of the list and no wrapping: pause.
                    handlePlayState ( Constants.PLAY_STATE.PAUSE.getValue () );
                    MusicEventsManager.pauseEvent ( context, true, false );
                }
                return;
            }
        } catch (Exception e) {
           e.printStackTrace ();
        }

        // No playlist to advance. A live radio session stays in the playing state;
        // anything else is paused.
        try {
            // Reached when songsList is empty or a list step threw; a live radio session is
            // reported as playing, anything else is paused.
            if ( MusicPlayingHelper.isRadioActive ( Constants.selectedSongToPlay, TAG ) ) {
                handlePlayState ( Constants.PLAY_STATE.PLAY.getValue () );
            } else {
                handlePlayState ( Constants.PLAY_STATE.PAUSE.getValue () );
                MusicEventsManager.pauseEvent ( context, true, false );
            }
        } catch (Exception e) {
           e.printStackTrace ();
        }
    }

    /**
     * Mirrors nextCommand without the repeat-one and queue steps. The radio check runs on every
     * call, and at a list's start it pauses through MusicEventsManager without first setting the
     * session state, unlike nextCommand's end branches.
     */
    public static void previousCommand (Context context, boolean isQuickUpdateUI) {

        Log.d ( TAG, "previousCommand" );

        // Mirror of nextCommand's radio branch: Skip Previous on a live radio
        // session changes to the previous station.
        try {
            if ( MusicPlayingHelper.isRadioActive ( Constants.selectedSongToPlay, TAG ) ) {
                MediaBroadcastManager.skipRadioStation ( context, false );
                return;
            }
        } catch (Exception e) { e.printStackTrace (); }

        try {

            if (MusicService.songsList != null && MusicService.songsList.size () > 0) {

                // Shuffle is checked first; checkShuffleContains with false gives the previous
                // entry in the shuffle order.
                if ( ArrayHelper.shuffleOrder () != null ) {

                    Log.d ( TAG, "previousCommand shuffle" );
                    LinkedList<String> shuffleList = ArrayHelper.shuffleOrder ();
                    playSong ( context, ArrayHelper.getSongFromId ( shuffleList.get ( ArrayHelper.checkShuffleContains ( shuffleList, false ) ) ), false );
                    return;
                }

                if ( ArrayHelper.checkIfSelectedList () ) {

                    Log.d ( TAG, "previousCommand selected" );
                    Log.d ( TAG, "previousCommand which fragment - " + Constants.whichFragment );
                    // A negative index means the current song is the first of the selected list.
                    int prevIndex = ArrayHelper.checkSelectedContains ( false );
                    if ( prevIndex >= 0 ) {
                        playSong ( context, ArrayHelper.getSongFromId ( MusicService.playingSongsList.get ( prevIndex ) ), false );
                    } else {
                        // Beginning of the list, nothing to go back to: pause.
                        MusicEventsManager.pauseEvent ( context, true, false );
                    }
                    return;
                }

                if ( ArrayHelper.checkIfCurrentList () ) {

                    Log.d ( TAG, "previousCommand current" );
                    int prevIndex = ArrayHelper.checkCurrentContains ( false );
                    if ( prevIndex >= 0 ) {
                        playSong ( context, ArrayHelper.getSongFromId ( MusicService.currentSongsList.get ( prevIndex ) ), false );
                    } else {
                        // Beginning of the list, nothing to go back to: pause.
                        MusicEventsManager.pauseEvent ( context, true, false );
                    }
                    return;
                }

                Log.d ( TAG, "previousCommand all" );
                // Same rule over all songs: a negative index means there is nothing before the
                // current song.
                int prevIndex = ArrayHelper.checkAllContains ( false );
                if ( prevIndex >= 0 ) {
                    playSong ( context, MusicService.songsList.get ( prevIndex ), false );
                } else {
                    // Beginning of the list, nothing to go back to: pause.
                    MusicEventsManager.pauseEvent ( context, true, false );
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }

        // Reached when songsList is empty or a list step threw.
        try {
            // No previous song: pause.
            MusicEventsManager.pauseEvent ( context, true, false );
        } catch (Exception e) {
            e.printStackTrace ();

        }
    }

    // Seek Forward and Backward
    private Runnable seekForwardRunnable;
    /**
     * Each seek runnable is created on the first long-press and reused; it reposts itself every
     * second until the finger lifts or a bound is reached.
     */
    private Runnable seekBackwardRunnable;

    /**
     * The touch listener returns false, so the view's own long-click detection still runs; lifting
     * the finger cancels any pending repeat.
     */
    public void initNextButton (final View btnNext) {

        try{

            // SEEK
            btnNext.setOnTouchListener ( new View.OnTouchListener () {
                @Override
                public boolean onTouch (View v, MotionEvent event) {
                    try{
                        // Only ACTION_UP stops the repeat; other touch events pass through
                        // untouched.
                        if ( event.getAction () == MotionEvent.ACTION_UP ) {
                            Log.d ( TAG, "Remove callback" );
                            btnNext.removeCallbacks ( seekForwardRunnable );
                            return false;
                        }
                    }catch (Exception e){
                        e.printStackTrace ();
                    }
                    return false;
                }
            } );
            // SEEK
            btnNext.setOnLongClickListener ( new View.OnLongClickListener () {

                @Override
                public boolean onLongClick (View v) {
                    try{
                        if ( MusicService.player != null ) {
                            // Any pending repeat is removed before posting again, so a second
                            // long-press doesn't start a second chain.
                            btnNext.removeCallbacks ( seekForwardRunnable );
                            if (seekForwardRunnable == null) {
                                seekForwardRunnable = new Runnable () {
                                    @Override
                                    public void run() {

                                        try{
                                            if ( MusicService.player != null ) {
                                                // Example: played 175000 ms of a 180000 ms track
                                                // gives 185000, which is past the end, so the player
                                                // jumps to 180000 and the repeat stops.
                                                long newPosition = MusicService.player.getPlayedDuration() + 10000;
                                                if ( newPosition <= AudioPlayer432.getDuration() ) {
                                                    MusicService.player.seekTo( newPosition, true );
                                                    PlayerUiHelper.showSpecialToast( btnNext.getContext(), "+10s", 500 );
                                                    // Reposting every 1000 ms gives one 10 s step per
                                                    // second while the button is held.
                                                    btnNext.postDelayed(seekForwardRunnable, 1000);
                                                } else {
                                                    btnNext.removeCallbacks(seekForwardRunnable);
                                                    MusicService.player.seekTo(AudioPlayer432.getDuration(), true);
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace ();
                                        }

                                    }
                                };
                            }
                            btnNext.post(seekForwardRunnable);
                        }
                        // Returning true consumes the long click, so no ordinary click, and with
                        // it no next-track command, follows on release.
                        return true;
                    }catch (Exception e){
                      e.printStackTrace ();
                    }
                    return false;
                }
            } );
        }catch (Exception e){
            e.printStackTrace ();
        }
    }

    /**
     * Same scheme as the next button, stepping back 10 s with a shorter 200 ms toast.
     */
    public void initPrevButton (final View btnPrevious) {

        try{
            // SEEK
            btnPrevious.setOnTouchListener ( new View.OnTouchListener () {
                @Override
                public boolean onTouch (View v, MotionEvent event) {
                    try{
                        if ( event.getAction () == MotionEvent.ACTION_UP ) {
                            Log.d ( TAG, "Remove callback" );
                            btnPrevious.removeCallbacks ( seekBackwardRunnable );
                            return false;
                        }
                    }catch (Exception e){
                        e.printStackTrace ();
                    }
                    return false;
                }
            } );

            // SEEK
            btnPrevious.setOnLongClickListener ( new View.OnLongClickListener () {

                @Override
                public boolean onLongClick (View v) {
                    try{
                        if ( MusicService.player != null ) {
                            btnPrevious.removeCallbacks ( seekBackwardRunnable );
                            if (seekBackwardRunnable == null) {
                                seekBackwardRunnable = new Runnable () {
                                    @Override
                                    public void run() {

                                        try{
                                            if ( MusicService.player != null ) {

                                                // Example: at 4000 ms the target is -6000, which is
                                                // below zero, so the player seeks to 0 and the
                                                // repeat stops.
                                                long newPosition = MusicService.player.getPlayedDuration() - 10000;
                                                if ( newPosition >= 0 ) {
                                                    MusicService.player.seekTo( newPosition, true );
                                                    PlayerUiHelper.showSpecialToast( btnPrevious.getContext(), "-10s", 200 );
                                                    btnPrevious.postDelayed(seekBackwardRunnable, 1000);
                                                } else {

                                                    btnPrevious.removeCallbacks(seekBackwardRunnable);
                                                    MusicService.player.seekTo(0, true);
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace ();
                                        }
                                    }
                                };
                            }
                            btnPrevious.post(seekBackwardRunnable);
                        }
                        return true;
                    }catch (Exception e){
                        e.printStackTrace ();
                    }
                    return false;
                }
            } );

        }catch (Exception e){
            e.printStackTrace ();
        }
    }

    // Creates the media session for the music service.
    public static MediaSessionCompat initMediaSession (final WeakReference<MusicService> musicServiceWeakReference) {
        try {
            Log.d ( TAG, "initMediaSession" );
            // The audio manager is set up for the service before the session is built.
            MusicPlayingHelper.initAudioManager ( musicServiceWeakReference.get () );
            MediaSessionCompat mediaSession = new MediaSessionCompat ( musicServiceWeakReference.get (), TAG,
                    new ComponentName ( musicServiceWeakReference.get (), MediaButtonReceiver.class ), null );
            // The session takes both hardware media buttons and transport controls; media buttons
            // are routed through MediaButtonReceiver.
            mediaSession.setFlags ( MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS );
            // The callback gets the weak reference, not the service itself.
            mediaSession.setCallback ( new MediaSessionCallback ( musicServiceWeakReference ) );
            mediaSession.setSessionActivity ( IntentManager.getActivityPendingIntent ( musicServiceWeakReference.get () ) );
            // This call acts on Constants.mediaSessionCompat, not on the session built above, and
            // returns early while that field is null.
            setMediaPlaybackState ( PlaybackStateCompat.STATE_PAUSED );
            Log.d ( TAG, "initMediaSession - " + mediaSession.getSessionToken ().toString () );
            return mediaSession;
        } catch (Exception e) {
            e.printStackTrace ();
            // Callers get null when any setup step throws.
            return null;
        }
    }

    /**
     * Builds a fresh PlaybackStateCompat each call. The allowed actions depend on nothing
     * selected, radio, or a local song; the position comes from the radio estimate, the player, or
     * the persisted position; then the session is activated.
     */
    public static void setMediaPlaybackState (int state) {
        if (Constants.mediaSessionCompat == null) {
            return;
        }
        // The guard is per thread: a nested call made from inside this method on the same thread
        // is dropped, while calls from other threads still go through.
        if (Boolean.TRUE.equals ( SET_PLAYBACK_STATE_REENTRY.get () )) {
            Log.w ( TAG, "setMediaPlaybackState - re-entrant call dropped, state=" + state );
            return;
        }
        SET_PLAYBACK_STATE_REENTRY.set ( Boolean.TRUE );
        try {
            Log.d ( TAG, "mediaSessionCompat setMediaPlaybackState: " + state );
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder ();
            boolean radioActive = MusicPlayingHelper.isRadioActive ( Constants.selectedSongToPlay, TAG );
            boolean nothingSelected = Constants.selectedSongToPlay == null;
            Log.d ( TAG, "setMediaPlaybackState branch: radioActive=" + radioActive
                    + " nothingSelected=" + nothingSelected + " actions="
                    + (nothingSelected ? "PLAY|PAUSE|PLAY_PAUSE|STOP"
                    : radioActive ? "PLAY|PAUSE|PLAY_PAUSE|STOP|SKIP_NEXT|SKIP_PREV"
                    : "PLAY|PAUSE|PLAY_PAUSE|STOP|SKIP_NEXT|SKIP_PREV|SEEK_TO") );

            // Every branch allows these seven actions; radio adds skipping, and a local song adds
            // skipping and seeking.
            long baseActions = PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_PREPARE;
            if (nothingSelected) {
                stateBuilder.setActions ( baseActions );
            } else if (radioActive) {
                stateBuilder.setActions ( baseActions
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS );
                // Only a radio session gets the favorite custom action, and only when
                // AutoFavorites supplies one.
                PlaybackStateCompat.CustomAction favoriteAction = AutoFavorites.customActionForPlaying ();
                if (favoriteAction != null) {
                    stateBuilder.addCustomAction ( favoriteAction );
                }
            } else {
                stateBuilder.setActions ( baseActions
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO );
            }

            long position;
            try {
                // Example: a radio estimate of -1 reports position 0. With no player for a local
                // song, the persisted position for the selection is used; any exception reports 0.
                if (radioActive) {
                    position = RadioApiHelper.getEstimatedElapsedMs ();
                    if (position < 0L) {
                        position = 0L;
                    }
                } else if (MusicService.player != null) {
                    position = MusicService.player.getPlayedDuration ();
                } else {
                    position = StorageHelper.persistedPositionForSelection ();
                }
            } catch (Exception e) {
                e.printStackTrace ();
                position = 0L;
            }
            // Speed is 1.0 only for playing or buffering, so clients extrapolate the position only
            // in those states.
            stateBuilder.setState ( state, position, speedForState ( state ) );
            long activeQueueId = activeQueueItemId;
            // The active queue item is set only for local songs with a published queue; radio and
            // the -1 default leave it unset.
            if (!radioActive && activeQueueId >= 0L) {
                stateBuilder.setActiveQueueItemId ( activeQueueId );
            }
            // For buffering radio, the buffered position equals the reported position.
            if (radioActive && state == PlaybackStateCompat.STATE_BUFFERING) {
                stateBuilder.setBufferedPosition ( position );
            }
            Constants.mediaSessionCompat.setPlaybackState ( stateBuilder.build () );
            // If activation throws, the session is deactivated, narrowed to transport controls
            // only, and activated again.
            try {
                Constants.mediaSessionCompat.setActive ( true );
            } catch (Exception e) {
                e.printStackTrace ();
                Constants.mediaSessionCompat.setActive ( false );
                Constants.mediaSessionCompat.setFlags ( MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS );
                Constants.mediaSessionCompat.setActive ( true );
            }
            Log.d ( TAG, "mediaSessionCompat is Active: " + Constants.mediaSessionCompat.isActive () );
        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            // Cleared in finally, so an exception never leaves this thread's guard stuck on true.
            SET_PLAYBACK_STATE_REENTRY.set ( Boolean.FALSE );
        }
    }

    /**
     * Publishes STATE_ERROR with an app-error code; the action set drops pause and skipping, and
     * it shares the re-entrancy guard with setMediaPlaybackState.
     */
    public static void setMediaPlaybackError (String errorMessage) {
        if (Constants.mediaSessionCompat == null) {
            return;
        }
        if (Boolean.TRUE.equals ( SET_PLAYBACK_STATE_REENTRY.get () )) {
            Log.w ( TAG, "setMediaPlaybackError - re-entrant call dropped" );
            return;
        }
        SET_PLAYBACK_STATE_REENTRY.set ( Boolean.TRUE );
        try {
            Log.w ( TAG, "mediaSessionCompat setMediaPlaybackError: " + errorMessage );
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder ();
            stateBuilder.setActions ( PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_PREPARE );
            // A null message is sent as an empty string rather than null.
            stateBuilder.setErrorMessage ( PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage == null ? "" : errorMessage );
            // Position -1 means the position is unknown, and speedForState gives 0 for
            // STATE_ERROR.
            stateBuilder.setState ( PlaybackStateCompat.STATE_ERROR, -1L, speedForState ( PlaybackStateCompat.STATE_ERROR ) );
            Constants.mediaSessionCompat.setPlaybackState ( stateBuilder.build () );
            try {
                Constants.mediaSessionCompat.setActive ( true );
            } catch (Exception e) {
                e.printStackTrace ();
            }
        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            SET_PLAYBACK_STATE_REENTRY.set ( Boolean.FALSE );
        }
    }

    // What was last pushed to the session for a radio stream, so
    // refreshRadioSessionProgress only re-applies metadata when something changed.
    private static volatile long   lastPushedRadioDurationMs = Long.MIN_VALUE;
    /**
     * An empty string means nothing has been recorded or no track was found at push time.
     */
    private static volatile String lastPushedRadioTrackKey   = "";
    private static volatile String lastPushedRadioIcyKey     = "";
    private static volatile String lastPushedRadioCover      = "";

    /**
     * Empty when nothing is selected or on error; otherwise RadioDisplayRules derives the key from
     * the selection's title and artist.
     */
    private static String currentRadioIcyKey () {
        try {
            if (Constants.selectedSongToPlay == null) {
                return "";
            }
            return RadioDisplayRules.icyKey ( Constants.selectedSongToPlay.getTitle (),
                    Constants.selectedSongToPlay.getArtist () );
        } catch (Exception e) {
            e.printStackTrace ();
            return "";
        }
    }

    /**
     * A null cover counts as unchanged; otherwise RadioArtRules decides against the last cover
     * pushed.
     */
    private static boolean radioCoverChangedSincePush () {
        try {
            String cover = Constants.selectedSongToPlay != null
                    ? Constants.selectedSongToPlay.getAlbumArtLink () : null;
            return cover != null && RadioArtRules.coverChanged ( lastPushedRadioCover, cover );
        } catch (Exception e) {
            e.printStackTrace ();
            return false;
        }
    }

    /**
     * Example: artist "A" and song "B" give "A|B"; without both found flags the key is empty.
     */
    private static String currentRadioTrackKey () {
        try {
            RadioApiMetadata metadata = RadioApiHelper.getCurrentMetadata ();
            if (metadata != null && metadata.metadataFound && metadata.songFound) {
                return metadata.artist + "|" + metadata.song;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace ();
            return "";
        }
    }

    /**
     * Meant to be called repeatedly while radio plays: it re-pushes metadata only when duration,
     * track, ICY key or cover changed, and re-sends the playback state on every call.
     */
    public static void refreshRadioSessionProgress (Context context) {
        try {
            if (Constants.mediaSessionCompat == null) {
                return;
            }
            if (!MusicPlayingHelper.isRadioActive ( Constants.selectedSongToPlay, TAG )) {
                // Leaving radio resets all four cached values, so the next station compares
                // against fresh starting values.
                lastPushedRadioDurationMs = Long.MIN_VALUE;
                lastPushedRadioTrackKey   = "";
                lastPushedRadioIcyKey     = "";
                lastPushedRadioCover      = "";
                return;
            }
            // The cached values are updated only when the delayed metadata task runs, so until
            // then later calls still see the old values.
            if (RadioApiHelper.getKnownDurationMs () != lastPushedRadioDurationMs
                    || !currentRadioTrackKey ().equals ( lastPushedRadioTrackKey )
                    || !currentRadioIcyKey ().equals ( lastPushedRadioIcyKey )
                    || radioCoverChangedSincePush ()) {
                initMediaSessionMetadata ( context, null );
                // Any change also asks the widget helper to refresh the album cover.
                IntentManager.startWidgetUiHelper ( context, Constants.TYPE_CALLBACK.ALBUM_COVER.getValue () );
            }
            // Paused radio transport is reported as paused; everything else as playing.
            setMediaPlaybackState ( MusicPlayingHelper.isRadioTransportPaused ( Constants.selectedSongToPlay )
                    ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING );
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Despite the name, the session is reported as STATE_STOPPED through handlePlayState.
     */
    public static void pauseMediaSession () {
        try {
            if (Constants.mediaSessionCompat != null) {
                handlePlayState ( Constants.PLAY_STATE.STOPPED.getValue () );
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    // Last active queue item id published to the session; -1 when there is none
    // (radio, or no queue window).
    private static volatile long activeQueueItemId = -1L;

    /**
     * Tear down the media session.
     */
    public static void stopMediaSession() {
        // The callback is removed before the session is deactivated and released, and the field is
        // nulled so later state and metadata calls return early.
        try {
            if (Constants.mediaSessionCompat != null) {
                Constants.mediaSessionCompat.setCallback(null);
                Constants.mediaSessionCompat.setActive(false);
                Constants.mediaSessionCompat.release();
                Constants.mediaSessionCompat = null;
            }
        } catch(Exception e){
            e.printStackTrace();

        }
    }


    // Loads the artwork in the background and then pushes the song metadata to the session.
    public static void initMediaSessionMetadata (final Context context, final Bitmap dummyBitmap) {
        try {
            Log.d ( TAG, "initMediaSessionMetadata" );
            // Runs 300 ms later on the pool; the selected song is read when the task runs, not
            // when it is scheduled.
            ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
                public void run() {
                    try {

                        // The placeholder icon is decoded on each push.
                        final Bitmap displayIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon_empty);
                        final Bitmap albumArt = Constants.selectedSongToPlay.getThumbAlbumArtBitmap(context);
                        try {
                            Log.d ( TAG, "initMediaSessionMetadata onResourceReady" );
                            MediaActionHelper.setSongMetadataAfterBitmapLoading(context, albumArt, displayIcon);
                            // The Bluetooth broadcast follows the metadata push, so both carry the
                            // same selection.
                            onBluetoothTrackChanged(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** Broadcasts the legacy metachanged intent for Bluetooth devices */
    private static void onBluetoothTrackChanged(Context context) {
        try {
            // Uses the legacy metachanged action with title, artist, album and album_id extras,
            // read from the current selection.
            Intent intent = new Intent("com.android.music.metachanged");
            intent.putExtra("title", Constants.selectedSongToPlay.getTitle());
            intent.putExtra("artist", Constants.selectedSongToPlay.getArtist());
            intent.putExtra("album", Constants.selectedSongToPlay.getAlbum());
            intent.putExtra("album_id", Constants.selectedSongToPlay.getAlbumId());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Builds the session metadata for the selected song, then republishes the
    // queue and the playback state.
    private static void setSongMetadataAfterBitmapLoading(final Context context, final Bitmap albumArt, final Bitmap displayIcon) {
        // Expects a non-null selection and session; failures are printed and the session keeps its
        // previous metadata.
        try {
            Log.d ( TAG, "setSongMetadataAfterBitmapLoading" );
            if(albumArt == null){
                Log.d ( TAG, "lock Screen bitmap is null" );
            }else{
                Log.d ( TAG, "lock Screen bitmap: " + albumArt.getByteCount() );
            }


            String title = Constants.selectedSongToPlay.getTitle();

            // With no cast session and Bluetooth A2DP on, the title is decorated
            // for the current pitch.
            try {
                boolean castSessionActive;
                CastEngine castEngine = CastEngine.peekInstance();
                castSessionActive = castEngine != null && castEngine.isSessionActive();
                // The pitch-decorated title is used only when no cast session is active and
                // Bluetooth A2DP is on.
                if (!castSessionActive && CastSheetDiagnostics.isBluetoothA2dpOn(context)) {
                    title = MusicServiceGate.displayTitleForCurrentPitch(
                            title, Constants.selectedSongToPlay.getId());
                }
            } catch (Exception e) { e.printStackTrace(); }

            String artistSubtitle = Constants.selectedSongToPlay.getArtist ();
            if (MusicPlayingHelper.isRadioActive (Constants.selectedSongToPlay, TAG)) {
                // For radio the artist text is passed through RadioDisplayRules before it becomes
                // both subtitle and artist.
                artistSubtitle = RadioDisplayRules.displayRadioArtist (artistSubtitle);
            }

            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            // The same title is used for the title and the display title so every client shows one
            // string.
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artistSubtitle);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistSubtitle);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, Constants.selectedSongToPlay.getAlbum());
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, Constants.selectedSongToPlay.getNumber());
            try {
                String songId = Constants.selectedSongToPlay.getId();
                if (songId != null && songId.length() > 0) {
                    // Radio selections get a station media id and songs get a song media id, both
                    // built by AutoBrowseTree.
                    String mediaId = MusicPlayingHelper.isRadioActive (Constants.selectedSongToPlay, TAG)
                            ? AutoBrowseTree.stationMediaId(songId)
                            : AutoBrowseTree.songMediaId(songId);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
                }
            } catch (Exception e) { e.printStackTrace(); }
            try {
                // Stays -1 when there is no player; for radio the known stream duration replaces
                // it.
                long duration = -1;
                if (MusicService.player != null) {
                    duration = AudioPlayer432.getDuration();
                }
                if (MusicPlayingHelper.isRadioActive (Constants.selectedSongToPlay, TAG)) {
                    // Record what was just pushed so refreshRadioSessionProgress can
                    // decide whether re-applying is needed.
                    duration = RadioApiHelper.getKnownDurationMs ();
                    // These four values are the cache that refreshRadioSessionProgress compares
                    // against on its next call.
                    lastPushedRadioDurationMs = duration;
                    lastPushedRadioTrackKey   = currentRadioTrackKey ();
                    lastPushedRadioIcyKey     = currentRadioIcyKey ();
                    String cover = Constants.selectedSongToPlay.getAlbumArtLink ();
                    // A null cover leaves the previously recorded cover in place.
                    if (cover != null) lastPushedRadioCover = cover;
                }
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            } catch (Exception e) { e.printStackTrace(); }

            // A radio stream counts as a single track.
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS,
                    ( !MusicPlayingHelper.isRadioActive (Constants.selectedSongToPlay, TAG)
                            && MusicService.playingSongsList != null )
                    ? MusicService.playingSongsList.size()
                    : 1 );
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, displayIcon);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt);

            // Album art content URI from MediaStore, when the album has art.
            try {
                // The album art URI is added only when MediaStore has art for the album id; lookup
                // failures are ignored.
                if (StorageHelper.albumArtExistsForId(context, Constants.selectedSongToPlay.getAlbumId())) {
                    Log.d ( TAG, "Load Song art uri" );
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                            ContentUris.withAppendedId(
                                    Uri.parse(Constants.albumArtInAndroid),
                                    Constants.selectedSongToPlay.getAlbumId()).toString());
                }
            } catch (Exception e) {}

            MediaMetadataCompat mediaMetadata = metadataBuilder.build();
            Constants.mediaSessionCompat.setMetadata(mediaMetadata);
            // The queue is published before the state so the state built next carries the fresh
            // activeQueueItemId.
            publishSessionQueue(context);
            // Playing is sent first, then replaced by paused when nothing is playing, so the last
            // state sent matches the player.
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            if (!MusicPlayingHelper.isSomethingPlaying (Constants.selectedSongToPlay, TAG)) {
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            }

            Log.d ( TAG, "setMetadata mediaSessionCompat" );

        } catch (Exception e) {
           e.printStackTrace ();
        }
    }

    // Publishes a window of playingSongsList around the current song as the
    // session queue; radio or an empty window clears it.
    private static void publishSessionQueue (Context context) {
        // Radio and a missing window clear the queue and reset the active id to -1; otherwise the
        // window's songs become queue items.
        try {
            if (Constants.mediaSessionCompat == null) {
                return;
            }
            if (MusicPlayingHelper.isRadioActive ( Constants.selectedSongToPlay, TAG )) {
                activeQueueItemId = -1L;
                Constants.mediaSessionCompat.setQueue ( null );
                return;
            }
            String currentId = Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getId () : null;
            // QueueWindowPolicy picks the slice of playingSongsList around the current id or the
            // anchor, and returns null when there is none.
            QueueWindowPolicy.Window window = QueueWindowPolicy.computeWindow ( MusicService.playingSongsList, currentId,
                    Constants.playingListAnchorId );
            if (window == null) {
                activeQueueItemId = -1L;
                Constants.mediaSessionCompat.setQueue ( null );
                return;
            }
            List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<> ( window.songIds.size () );
            for (int i = 0; i < window.songIds.size (); i++) {
                String songId = window.songIds.get ( i );
                Song song = ArrayHelper.getSongFromId ( songId );
                // Ids that no longer resolve to a song are skipped, but the remaining items keep
                // their startIndex + i ids, so the ids can have gaps.
                if (song != null) {
                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder ()
                            .setMediaId ( AutoBrowseTree.songMediaId ( songId ) )
                            .setTitle ( song.getTitle () )
                            .setSubtitle ( song.getArtist () )
                            .build ();
                    // Example: a window starting at index 40 gives queue ids 40, 41, 42, and so
                    // on.
                    queueItems.add ( new MediaSessionCompat.QueueItem ( description, window.startIndex + i ) );
                }
            }
            Constants.mediaSessionCompat.setQueue ( queueItems );
            // The queue title is the app name string from com.art.colorparser.R.
            Constants.mediaSessionCompat.setQueueTitle ( context.getString ( com.art.colorparser.R.string.app_name ) );
            // Stored for setMediaPlaybackState, which uses it as the active queue item id.
            activeQueueItemId = window.activeQueueId;
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public static void finish () {
        try {
            // Release the player completely.
            Log.d ( TAG, "stopPlayingCompletely");
            AudioPlayer432.stopPlayingCompletely();
            // The reference is cleared after the full stop, so later null checks on
            // MusicService.player skip the released player.
            MusicService.player = null;
        } catch (Exception e) {
           e.printStackTrace ();
        }
    }

    /**
     * Example: STATE_BUFFERING gives 1.0, while STATE_PAUSED or any unlisted state gives 0.
     */
    public static float speedForState(int sessionState) {
        // Position advances (speed 1.0) only while playing or buffering;
        // every other state reports 0.
        switch (sessionState) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                return 1.0f;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            default:
                return 0f;
        }
    }
}
