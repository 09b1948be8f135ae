/*
 * Static, synchronized entry points that drive the one shared player held in MusicService.player,
 * so a start, stop or teardown can't interleave with another. Starting a track stops the previous
 * player, builds its replacement through AudioPlayer432.getInstance and then broadcasts either a
 * new-player or a radio-started UI update, chosen by whether Constants.selectedSongToPlay is a
 * radio. Streaming start and stop, plain stopping and final teardown all act on that same static
 * reference. Play-state codes from Constants are translated into PlaybackStateCompat values for
 * the media session.
 */
package com.pelvinix.music_pitcher;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import managers.UI.MediaBroadcastManager;
import managers.callbacks.OnPlayerChangedListener;
import managers.data.MusicPlayingHelper;
import managers.stream.StreamingHelper;

import objects.Constants;

public class MediaHandler {
    public static String TAG = "com.pelvinix.music_pitcher.MediaHandler";

    private static Runnable playerRunnable;

    /**
     * Only hands the URL to StreamingHelper; MusicService.player is not touched here.
     */
    public static synchronized void initStreaming(Context context, String audioUrl) {
        Log.d(TAG, "Start Streaming");
        StreamingHelper.startStreaming(context, audioUrl);// pass the streaming
    }

    /**
     * seek, changeFreq and the listener go unchanged to AudioPlayer432.getInstance; every
     * exception is caught and printed, so callers can't tell whether playback started.
     */
    public static synchronized void startPlaying(final Context context, final String path, long seek, boolean changeFreq, OnPlayerChangedListener onPlayerChangedListener) {
        try {
            Log.d(TAG, "startPlaying");
            Log.d(TAG, path + "");
            // The previous instance is halted before its reference is overwritten below.
            if (MusicService.player != null) {

                MusicService.player.stopImmediate();//stop the last playing with metadata
            }

            // The new player replaces the shared reference; any exception here leaves the old,
            // already stopped player in MusicService.player.
            MusicService.player = AudioPlayer432.getInstance(context, path, seek, changeFreq, onPlayerChangedListener);//play again and set frequency

            // The radio check reads the global selection, not path, so
            // Constants.selectedSongToPlay has to be set before this call for the right broadcast
            // to go out.
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                MediaBroadcastManager.newPlayerBroadcast(context);// update ui
            } else {
                MediaBroadcastManager.startedRadio(context);// update ui
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static synchronized void startActualStreamPlaying(Context context, String path) {
        try {

            Log.d(TAG, "startActualStreamPlaying");
            Log.d(TAG, path + "");

            // Starts from position 0 with no frequency change and no listener.
            startPlaying(context, path, 0, false, null);// play and call back when mediaplayer is ready or loaded

        } catch (Exception e) {
            e.printStackTrace();
            initStreaming(context, path);
        }

    }


    /**
     * The parameter shadows the static TAG, so these log lines go under the caller's tag; this
     * uses stopPlaying rather than the stopImmediate used when a player is replaced.
     */
    public static synchronized void stopPlaying(String TAG) {
        try {
            Log.d(TAG, "Stop Playing - " + TAG);

            if (MusicService.player != null) {
                MusicService.player.stopPlaying();
                Log.d(TAG, "Stopped Playing");

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static synchronized void stopStreaming(Context context, boolean setUI) {
        Log.d(TAG, "Stop Streaming");

        // The player is stopped only when the selected song is a radio; the UI broadcast below
        // depends solely on setUI.
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {//check if radio should be playing
            Log.d(TAG, "Stop Streaming - also stop playing..");

            if (MusicService.player != null) {
                MusicService.player.stopImmediate();
                Log.d(TAG, "Stopped Playing");
            }
        }

        if (setUI) {
            MediaBroadcastManager.stoppedRadio(context);// the ui listener
        }
    }

    public static synchronized void handlePlayState(int playState) {
        Log.d(TAG, "mediaSessionCompat handlePlayState: " + playState);
        try {

            // Starts as PLAYING, so a code matching none of the branches below is reported as
            // playing.
            int newState = PlaybackStateCompat.STATE_PLAYING;

            if (playState == Constants.PLAY_STATE.PLAY.getValue()) {
                newState = PlaybackStateCompat.STATE_PLAYING;
            } else if (playState == Constants.PLAY_STATE.PAUSE.getValue()) {
                newState = PlaybackStateCompat.STATE_PAUSED;
            } else if (playState == Constants.PLAY_STATE.NEXT.getValue()) {
                newState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
            } else if (playState == Constants.PLAY_STATE.PREVIOUS.getValue()) {
                newState = PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
            } else if (playState == Constants.PLAY_STATE.STOPPED.getValue()) {
                newState = PlaybackStateCompat.STATE_STOPPED;
            }

            MusicPlayingHelper.setMediaPlaybackState(newState);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static synchronized void finish() {
        try {
            Log.d(TAG, "stopPlayingCompletely");
            AudioPlayer432.stopPlayingCompletely();
            // Cleared only after stopPlayingCompletely returns; if that call throws, the reference
            // is kept.
            MusicService.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
