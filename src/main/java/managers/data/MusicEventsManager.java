/*
 * Static handlers for playback transport and mode events, for both songs and radio: play, pause,
 * stop, next, previous, pitch override (bypass), shuffle and repeat. Play and pause handlers first
 * clear the pending focus resume, then offer the action to an existing cast session through
 * routeTransportToCast. Only when that returns false do they drive the local MusicService.player
 * or send radio broadcasts through MediaBroadcastManager and MediaActionHelper. The handlers share
 * state through static fields: Constants.selectedSongToPlay, Constants.isShuffle and isRepeat, and
 * MusicService's player, song lists and localDataBase.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.MediaActionHelper;
import managers.cast.engine.CastEngine;
import managers.other.IntentManager;
import managers.pulse.PulseTracker;

import objects.Constants;
import objects.Song;

public class MusicEventsManager {
    private static String TAG = MusicEventsManager.class.getName();

    /**
     * Routes a transport play/pause to the cast session: play while a session is active, pause while
     * casting. Returns true when handled by cast so the local engine is left alone.
     */
    private static boolean routeTransportToCast(boolean play) {
        try {
            // peekInstance may yield null when no cast engine exists; returning false then lets
            // the caller handle the action locally, and any exception below also ends in false.
            CastEngine engine = CastEngine.peekInstance();
            if (engine == null) return false;
            // Play is routed whenever a session is active in any state, while pause is routed only
            // when the state is CASTING, so a pause during a connected but not-casting session
            // falls through to the local player.
            if (play) {
                if (engine.isSessionActive()) {
                    Log.d(TAG, "play routed to cast session");
                    engine.play();
                    return true;
                }
            } else if (engine.getState() == CastEngine.SessionState.CASTING) {
                Log.d(TAG, "pause routed to cast session");
                engine.pause();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void stopEvent(Context context,boolean updateNotification,boolean closeNotification){
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG,"stopEvent");
        // Stop does not consult the cast session; it pauses and then stops the local engine, and
        // does nothing when no player exists.
        if (MusicService.player != null) {
            MusicService.player.pause(context);
            MusicService.player.stopPlaying();
        }
    }

    public static void pauseEvent(Context context,boolean updateNotification,boolean closeNotification){
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG,"pauseEvent");
        // When the cast session took the pause, the local player is left in its current state.
        if (routeTransportToCast(false)) return;
        if (MusicService.player != null) {
            MusicService.player.pause(context);
            Log.d(TAG, "pause player");
        }
    }

    public static void stopRadioLocally(Context context) {
        stopRadioLocally(context, true);
    }

    /**
     * Stops local radio playback. With {@code notifyUI=false} the stream is stopped directly
     * instead of going through the radio stop broadcast.
     */
    public static void stopRadioLocally(Context context, boolean notifyUI) {
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG, "stopRadioLocally notifyUI=" + notifyUI);
        try {
            CastEngine engine = CastEngine.peekInstance();
            // Returns early only when a radio selection is actually being cast; any other cast
            // state still stops local radio.
            if (engine != null && engine.getState() == CastEngine.SessionState.CASTING
                    && MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                Log.d(TAG, "stopRadioLocally: station is cast, nothing local to stop");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // notifyUI=true goes through the radio stop broadcast; false stops the stream directly
        // without that broadcast.
        if (notifyUI) {
            MediaBroadcastManager.stopRadio(context);
        } else {
            MediaActionHelper.stopStreaming(context, false);
        }
    }

    public static void pauseRadioEvent(Context context){
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG,"pauseRadioEvent");
        // While a station is casting, the pause goes to the cast session; otherwise the radio
        // is stopped.
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)
                && routeTransportToCast(false)) {
            return;
        }
        MediaBroadcastManager.stopRadio(context);
    }

    public static void stoppedRadioEvent(Context context){
        Log.d(TAG,"stoppedRadioEvent");

        // Stop and start notifications both push UPDATE_ACTION to the widget helper and to the
        // service so every surface redraws its state.
        IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
        IntentManager.startMusicServiceWithSpecificUpdate(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue(),TAG);
    }

    public static void playEvent(Context context,boolean updateNotification){
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG,"playEvent");
        if (routeTransportToCast(true)) return;
        try {
            // Radio goes to playRadioEvent; with no selection the first song is started; with a
            // selection and an engine it resumes; with a selection but no engine it fresh-starts.
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                if(Constants.selectedSongToPlay == null){
                    Log.d(TAG,"Play First Song");
                    playCompletelyNewSongAndPlayer(context);
                }else {
                    if (MusicService.player != null) {
                        Log.w(TAG, "play Event (resume): " + Constants.selectedSongToPlay.getPath());
                        MusicService.player.resumePlaying(context);
                        PulseTracker.startedIfPrepared(Constants.selectedSongToPlay);
                    } else {
                        //song is selected but there is no player engine: fresh-start the selection,
                        //at its persisted position when there is one
                        Log.w(TAG, "play Event with selection but no engine - fresh-start it");
                        final Song selection = Constants.selectedSongToPlay;
                        final long persistedPosition = StorageHelper.persistedPositionForSelection();
                        // A persisted position of, say, 42000 initialises the audio manager and
                        // starts the path at 42000; a value of 0 or less takes the branch below.
                        if (persistedPosition > 0) {
                            MusicPlayingHelper.initAudioManager(context);
                            MediaActionHelper.startPlayingAt(context, selection.getPath(), persistedPosition);
                        } else {
                            // No position to restore: clear the selection and play it as a new song.
                            Constants.selectedSongToPlay = null;
                            MediaActionHelper.playSong(context, selection, false);
                        }
                    }
                }
            } else {
                playRadioEvent(context);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void playCompletelyNewSongAndPlayer(Context context){
        // A non-empty songsList with an active service seeds currentSongsList with all song ids
        // when it is empty; otherwise the service is started and the lists keep whatever they
        // hold.
        if ((MusicService.songsList != null && !MusicService.songsList.isEmpty()) && MusicService.isServiceActive) {
            if(MusicService.currentSongsList == null ||MusicService.currentSongsList.isEmpty())MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
        } else {
            Log.d(TAG,"service is off");
            IntentManager.startMusicService(context,TAG);
        }

        if(MusicService.playingSongsList == null || MusicService.playingSongsList.isEmpty()){
            // playingSongsList is given the same list object as currentSongsList, so changes to
            // one are seen through the other.
            MusicService.playingSongsList = MusicService.currentSongsList;
        }

        // Both checks run after the fallback above, so a service that was only just started
        // usually ends the call here with nothing played.
        if (MusicService.currentSongsList == null) {
            Log.d(TAG,"currentSongsList is null");
            return;
        }

        if (MusicService.currentSongsList.isEmpty()) {
            Log.d(TAG,"currentSongsList is empty");
            return;
        }

        // The first id is played when a selection exists or the stored song_id is null or empty
        // (e.g. ""); a non-empty stored id leaves playback to be started elsewhere.
        if(Constants.selectedSongToPlay != null || MusicService.localDataBase.getString("song_id") == null || MusicService.localDataBase.getString("song_id").length() <= 0) {
            Log.d(TAG, "we dont have song from localDataBase - play first song possible");
            Constants.forceUpdateWidget = true;
            MediaActionHelper.playSong(context, ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0)), false);
        }else{
            Log.d(TAG,"we have song from localDataBase - "+MusicService.localDataBase.getString("song_id"));
        }
    }

    public static void playRadioEvent(Context context){
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG,"playRadioEvent");
        // With an active cast session, play goes to the cast device instead of the local radio.
        if (routeTransportToCast(true)) return;
        MediaBroadcastManager.startRadio(context);
    }

    public static void startedRadioEvent(Context context){
        Log.d(TAG,"startedRadioEvent");
        IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
        IntentManager.startMusicServiceWithSpecificUpdate(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue(),TAG);

        // The widgets are set to the playing and bypass state, the player UI continues, and the
        // media session metadata is rebuilt with null.
        MediaBroadcastManager.playWidgets(context,true);
        MediaBroadcastManager.bypassWidgets(context,true);
        MediaBroadcastManager.continuePlayerUI(context);
        MediaActionHelper.initMediaSessionMetadata(context,null);
    }

    public static void bypassEvent(Context context,boolean updateNotification){
        Log.d(TAG,"bypassEvent");
        try{
            // The toggle requires both a selection and a player; it flips override432 on the song,
            // then applies the new value to the player, and live radio also gets a pitch
            // broadcast.
            if(Constants.selectedSongToPlay != null){
                if(MusicService.player != null){
                    if(Constants.selectedSongToPlay.isOverride432()){
                        Constants.selectedSongToPlay.setOverride432(false);
                    }else{
                        Constants.selectedSongToPlay.setOverride432(true);
                    }

                    MusicService.player.setOverridePitch(Constants.selectedSongToPlay.isOverride432(), updateNotification);

                    if(MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)){
                        MediaBroadcastManager.pitchRadio(context);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void bypassRadioEvent(Context context){
        Log.d(TAG,"bypassRadioEvent");
        MediaBroadcastManager.bypassWidgets(context,true);
    }

    public static void shuffleEvent(Context context,boolean updateNotification){
        try {
            Log.d(TAG,"shuffleEvent");
            // Shuffle is flipped, persisted under "shuffle", and the shuffle arrays are rebuilt
            // before any UI is told, so listeners read the new order.
            Constants.isShuffle = !Constants.isShuffle;
            MusicService.localDataBase.putBoolean("shuffle", Constants.isShuffle);
            ArrayHelper.handleShuffleArray(context);

            // The in-app broadcast is sent only when the app is open; widgets are updated in every
            // case.
            if (MusicPlayingHelper.checkIfAppOpened(context))
                MediaBroadcastManager.shuffleBroadcast(context);

            MediaBroadcastManager.shuffleWidgets(context,updateNotification);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void repeatEvent(Context context,boolean updateNotification){
        Log.d(TAG,"repeatEvent");
        // Repeat cycles 0 -> 1 -> 2 -> 0, so a current value of 2 becomes 0.
        Constants.isRepeat = PlaybackStateLogic.nextRepeatMode(Constants.isRepeat);
        if (MusicService.localDataBase != null) {
            MusicService.localDataBase.putInt("repeat", Constants.isRepeat);
        } else {
            // localDataBase may not be assigned yet; skip persisting instead of failing
            Log.w(TAG, "repeatEvent - localDataBase not yet initialized, skipping persist");
        }
        // The new mode is broadcast to the app only when it is open, but widgets always receive
        // it.
        if (MusicPlayingHelper.checkIfAppOpened(context))
            MediaBroadcastManager.repeatBroadcast(context);

        MediaBroadcastManager.repeatWidgets(context,updateNotification);
    }

    public static void nextEvent(Context context){
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG,"nextEvent");
        // Next and previous clear the focus resume, then leave all list stepping to
        // MediaActionHelper without any cast routing here.
        MediaActionHelper.nextCommand(context, false, false);
    }

    public static void previousEvent(Context context){
        MusicPlayingHelper.clearFocusResume();
        Log.d(TAG,"previousEvent");
        MediaActionHelper.previousCommand(context,false);
    }
}
