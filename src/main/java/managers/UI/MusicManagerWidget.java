/*
 * Turns home-screen widget broadcasts into playback commands and keeps the widget's display in
 * step with the player. Update and resize callbacks go through refresh, which draws the widget at
 * once and then asks the UI helper for a fuller update. A broadcast carrying the
 * "music_service_action" extra is matched against the TYPE_CALLBACK values and acted on. All these
 * actions work on static state shared through MusicService and Constants: the song lists, the
 * selected song, the player, the media session and the shuffle and repeat flags. After any handled
 * action the widget UI is refreshed again, and broadcasts without that extra go to the standard
 * provider handling.
 */
package managers.UI;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.database.LocalDataBase;
import managers.other.IntentManager;

import objects.Constants;

public class MusicManagerWidget extends AppWidgetProvider {

    /**
     * Used both as the log tag and as the caller tag passed to each MusicPlayingHelper check.
     */
    private static String TAG = "managers.UI.MusicManagerWidget";

    public static final String ACTION_CLICK = "com.pelvinix.music_pitcher.widget.CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        refresh(context);
    }

    private static void refresh(Context context) {
        // Draws the widget straight away from the current state, and the helper intent then asks
        // for a follow-up UPDATE_ACTION pass.
        WidgetUiHelper.render(context, false);
        IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        if(intent == null){
            return;
        }

        // The receiver can run before the service has set this up, and the shuffle and repeat
        // reads further down need it. The application context is used because it outlives this
        // broadcast.
        if(MusicService.localDataBase == null){
            MusicService.localDataBase = new LocalDataBase(context.getApplicationContext());
        }

        // Only intents carrying this extra are widget button presses; every other broadcast,
        // including the system widget update, falls through to the superclass at the end.
        if (intent.hasExtra("music_service_action")) {
            // The value is a TYPE_CALLBACK code, and each branch below compares it with one
            // action's getValue().
            final int intentAction = intent.getIntExtra("music_service_action", -1);

            Log.d(TAG, "intentAction - " + intentAction);

            if (intentAction == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {
                // Each action has its own try block, so a failure inside it is logged and the UI
                // refresh after the dispatch still runs.
                try {
                    if (MusicService.songsList == null) {
                        // Songs not loaded: start the service if it is gone, otherwise drive the live media session
                        if (!MusicService.isServiceActive) {
                            Log.d(TAG, "Widget Play - Service was completely closed");
                            IntentManager.startMusicServiceForWidgetPlay(context);
                        } else if (toggleThroughSession()) {
                            Log.d(TAG, "Widget Play - through the media session");
                        }
                    } else {
                        // With no queue, the whole loaded library becomes the queue as a list of
                        // song ids; for example, five loaded songs give five ids.
                        if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty()) {
                            Log.d(TAG, "Widget Play - currentSongsList was empty");
                            MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                        }

                        if (MusicService.currentSongsList.size() > 0) {
                            Log.d(TAG, "Widget Play - Normal Play");
                            // Shuffle and repeat are read again from storage so that the play and
                            // shuffle calls below use the saved settings.
                            Constants.isShuffle = MusicService.localDataBase.getBoolean("shuffle");
                            Constants.isRepeat = MusicService.localDataBase.getInt("repeat");

                            // Radio is checked before the local player. A radio that is playing
                            // gets paused, and a paused radio gets resumed, so the same button
                            // toggles both kinds of playback.
                            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                                MusicEventsManager.pauseRadioEvent(context);
                            } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                                MusicEventsManager.playRadioEvent(context);
                            } else if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                                Log.d(TAG, "Widget Play - Pause");
                                MusicEventsManager.pauseEvent(context, true, false);
                            } else if (Constants.selectedSongToPlay == null) {
                                MusicService.playingSongsList = MusicService.currentSongsList;
                                ArrayHelper.handleShuffleArray(context);
                                MusicEventsManager.playEvent(context, true);
                            } else {
                                MusicEventsManager.playEvent(context, true);
                            }
                        } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) || !MusicService.currentSongsList.isEmpty()) { //user might listen to radio / playing local song
                            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                                MusicEventsManager.pauseRadioEvent(context);
                            } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                                // A paused radio resumes through a play event while a cast session
                                // is active; otherwise the radio is started again through the
                                // media broadcast path.
                                final CastEngine castEngine = CastEngine.peekInstance();
                                if (castEngine != null && castEngine.isSessionActive()) {
                                    MusicEventsManager.playRadioEvent(context);
                                } else {
                                    MediaBroadcastManager.startedRadio(context);
                                }
                            }
                        } else {
                            // No songs could be queued, so the app is opened in place of playing
                            // anything.
                            Log.d(TAG, "Widget Play - currentSongsList still empty");
                            startMainActivity(context);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.NEXT_ACTION.getValue()) {
                try {
                    // Next and previous step between stations while radio is active. For songs
                    // they need canStep to confirm there is something to move through.
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        Log.d(TAG, "Widget Next station");
                        MusicEventsManager.nextEvent(context);
                    } else if (canStep()) {
                        Log.d(TAG, "Widget Next");
                        MusicEventsManager.nextEvent(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.PREV_ACTION.getValue()) {
                try {
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        Log.d(TAG, "Widget Previous station");
                        MusicEventsManager.previousEvent(context);
                    } else if (canStep()) {
                        Log.d(TAG, "Widget Previous");
                        MusicEventsManager.previousEvent(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {
                try {
                    // Shuffle, repeat and bypass apply only to song playback, so they are ignored
                    // during radio and when canStep finds nothing queued.
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && canStep()) {
                        Log.d(TAG, "Widget Shuffle");
                        MusicEventsManager.shuffleEvent(context, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.REPEAT.getValue()) {
                try {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && canStep()) {
                        Log.d(TAG, "Widget Repeat");
                        MusicEventsManager.repeatEvent(context, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.BYPASS.getValue()) {
                try {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && canStep()) {
                        Log.d(TAG, "Widget Bypass");
                        MusicEventsManager.bypassEvent(context, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intentAction == Constants.TYPE_CALLBACK.MAIN_ACTION.getValue()) {
                startMainActivity(context);
            }

            // Runs after every handled action, MAIN_ACTION and unknown codes included, so the
            // widget reflects whatever state the action left.
            IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Sends pause when something is playing and play otherwise, through the live media session's
     * transport controls. It returns true only when the session and its controller exist and the
     * command was sent. It returns false when either is missing or an exception is thrown, and the
     * caller uses the result only for logging.
     */
    private static boolean toggleThroughSession() {
        try {
            final MediaSessionCompat session = Constants.mediaSessionCompat;
            if (session != null && session.getController() != null) {
                final boolean isPlaying = MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG);
                if (isPlaying) {
                    session.getController().getTransportControls().pause();
                } else {
                    session.getController().getTransportControls().play();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void startMainActivity(Context context) {
        final Intent newIntent = new Intent(context, Main.class);
        // NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP reuses
        // an existing Main instance by closing any activities above it.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(newIntent);
    }

    // True when songs are loaded and there is a selected song or a non-empty queue to step through
    private static boolean canStep() {
        // Example: songsList holds 3 songs, nothing is selected, playingSongsList is null and
        // currentSongsList holds one id, so the result is true. An empty or null songsList gives
        // false whatever the queues hold.
        return MusicService.songsList != null
                && !MusicService.songsList.isEmpty()
                && (Constants.selectedSongToPlay != null
                || (MusicService.playingSongsList != null && !MusicService.playingSongsList.isEmpty())
                || (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty()));
    }
}
