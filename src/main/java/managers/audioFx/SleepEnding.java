package managers.audioFx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.SleepTimerEnd;

/**
 * How the sleep timer ends playback: an optional fade-out slide on the playing
 * BASS channel, and an optional wait for the current song to finish before
 * pausing.
 */
public final class SleepEnding {
    private SleepEnding() {}

    private static final String TAG = "SleepEnding";

    private static volatile boolean waitingForSongEnd;
    private static volatile boolean fading;

    private static final long WATCH_MS = 1000L;
    /** Ticks of paused state before the wait is called over (avoids one-tick blips). */
    private static final int PAUSED_TICKS = 3;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static int notPlayingTicks;

    /**
     * Runs once a second while waiting for the song to end: starts the fade
     * toward the song's end, and ends the wait if playback stays paused.
     */
    private static final Runnable watch = new Runnable() {
        @Override
        public void run() {
            try {
                // Cancel or a song end clears the flag, and that stops this loop without it
                // posting again.
                if (!waitingForSongEnd) return;
                if (songPlaying()) {
                    notPlayingTicks = 0;
                    long duration = AudioPlayer432.getDuration();
                    long remaining;
                    if (duration > 0L && MusicService.player != null) {
                        remaining = duration - MusicService.player.getPositionMs();
                    } else {
                        // An unknown remaining time is passed as -1 to the fade decision.
                        remaining = -1L;   // no duration known
                    }
                    if (SleepTimerEnd.fadeNow(on("sleep_fade_out"), true,
                            remaining, fading)) {
                        startFade(remaining);
                    }
                } else if (++notPlayingTicks >= PAUSED_TICKS) {
                    // Something else paused playback: stop waiting for the song end.
                    Log.d(TAG, "paused while waiting: wait over");
                    cancel();
                    return;
                }
                // The watcher posts itself again only while it is still waiting.
                main.postDelayed(this, WATCH_MS);
            } catch (Exception e) {
                Log.d(TAG, "watch: " + e);
            }
        }
    };

    private static boolean on(String key) {
        return MusicService.localDataBase != null
                && SleepTimerEnd.effective(MusicService.localDataBase.getBoolean(key),
                AudioPlayer432.qualityEntitled());
    }

    private static boolean radio() {
        return MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
    }

    /** The local player's actual playing state. */
    private static boolean songPlaying() {
        return MusicService.player != null && MusicService.player.isPlayerPlaying();
    }

    public static boolean waitingForSongEnd() {
        return waitingForSongEnd;
    }

    /**
     * Timer tick with the remaining time: starts the fade toward zero when it is
     * due, unless the current song is to be finished first.
     */
    public static void onTick(long remainingMs) {
        try {
            // The watcher owns the fade once the wait starts, so timer ticks must not start a
            // second slide.
            if (waitingForSongEnd) return;   // the watcher owns the fade from here
            boolean radio = radio();
            // Radio counts as running whenever a channel exists; local songs use the player's
            // actual state.
            boolean running = radio ? AudioPlayer432.hasChannel() : songPlaying();
            // When finishing the song, the fade is left to the watcher near the song's end, but
            // radio never waits.
            if (on("sleep_finish_song") && !radio && running) return;
            if (SleepTimerEnd.fadeNow(on("sleep_fade_out"), running,
                    remainingMs, fading)) {
                startFade(remainingMs);
            }
        } catch (Exception e) {
            Log.d(TAG, "onTick: " + e);
        }
    }

    /**
     * The timer reached zero: either pause now, or start waiting for the song to
     * end ({@link SleepTimerEnd.AtZero#WAIT_FOR_SONG_END}).
     */
    public static SleepTimerEnd.AtZero atZero() {
        try {
            boolean radio = radio();
            boolean active = radio || songPlaying();
            SleepTimerEnd.AtZero action = SleepTimerEnd.atZero(
                    active, radio, on("sleep_finish_song"));
            if (action == SleepTimerEnd.AtZero.WAIT_FOR_SONG_END) {
                waitingForSongEnd = true;
                notPlayingTicks = 0;
                // Removing pending callbacks first keeps just one watcher loop running.
                main.removeCallbacks(watch);
                main.post(watch);
            } else {
                // The pause happens now, so the fading flag is cleared without restoring the
                // volume.
                fading = false;
            }
            return action;
        } catch (Exception e) {
            Log.d(TAG, "atZero: " + e);
            return SleepTimerEnd.AtZero.PAUSE_NOW;
        }
    }

    /**
     * Called when a song ends: true if the sleep timer was waiting for it, in
     * which case the wait and the fade state are cleared.
     */
    public static boolean takeSongEndPause() {
        if (!waitingForSongEnd) return false;
        waitingForSongEnd = false;
        fading = false;
        main.removeCallbacks(watch);
        Log.d(TAG, "song ended: sleep timer pause");
        return true;
    }

    /** Nothing waits any more, and a faded volume comes back. */
    public static void cancel() {
        try {
            waitingForSongEnd = false;
            main.removeCallbacks(watch);
            // Volume is restored only if a fade was started, sliding back to full over 1 s.
            if (fading) {
                fading = false;
                int ch = AudioPlayer432.getChannel();
                if (AudioPlayer432.isEngineAlive() && ch != 0 && ch != -1) {
                    BASS.BASS_ChannelSlideAttribute(ch, BASS.BASS_ATTRIB_VOL, 1f, 1000);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "cancel: " + e);
        }
    }

    /** Pause where the song ended. */
    public static void pauseAtSongEnd(Context context) {
        try {
            MusicEventsManager.pauseEvent(context, true, false);
        } catch (Exception e) {
            Log.d(TAG, "pauseAtSongEnd: " + e);
        }
    }

    private static void startFade(long remainingMs) {
        // Slide the channel volume toward 0 over the fade length.
        int ch = AudioPlayer432.getChannel();
        // The fading flag is set only once a slide is actually issued, so cancel does not restore
        // a volume that never dropped.
        if (!AudioPlayer432.isEngineAlive() || ch == 0 || ch == -1) return;
        long len = SleepTimerEnd.fadeLength(remainingMs);
        if (len <= 0) return;
        fading = true;
        BASS.BASS_ChannelSlideAttribute(ch, BASS.BASS_ATTRIB_VOL, 0f, (int) len);
        Log.d(TAG, "sleep fade over " + len + " ms");
    }
}
