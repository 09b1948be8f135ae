/*
 * Turns play, next and previous commands into changes of the global selection in
 * Constants.selectedSongToPlay and of the lists held in MusicService. playSong either toggles
 * pause and resume when the requested song is already selected, or selects it, asks MusicService
 * to handle the player and records it as recent. nextCommand tries repeat, the queue, shuffle, the
 * selected list, the current list and then the whole library in that order; previousCommand tries
 * shuffle, the selected list and the whole library. A negative index from ArrayHelper, an empty
 * library or an exception ends in a pause.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import managers.audioFx.MediaActionHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Song;

public class MusicCommandsManager {


    private static String TAG = "managers.data.MusicCommandsManager";


    /**
     * Returns false on every path; the radio is paused before any song is chosen.
     */
    public static boolean playSong(Context context, Song song) {
        try {
            Log.d(TAG, "playSong: " + song.getPath());
            //pause the radio if it is playing
            MusicEventsManager.pauseRadioEvent(context);

            try {
                Log.d(TAG, "playSong selectedSong - " + song.getTitle());
                Log.d(TAG, "playSong selectedSong - " + song.getId());

                ArrayHelper.removeSongFromQueue(song);//remove if exists
                // Songs are matched by id, so a request for the already selected song toggles it
                // instead of restarting it.
                if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getId().equals(song.getId())) {// if exists
                    if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                        Log.d(TAG, "pause - " + Constants.selectedSongToPlay.getTitle());
                        MusicEventsManager.pauseEvent(context, true, false);
                    } else {
                        Log.d(TAG, "resume - " + Constants.selectedSongToPlay.getTitle());
                        MusicEventsManager.playEvent(context, true);
                    }
                } else {

                    // The global selection changes before the service is asked to handle the
                    // player.
                    Constants.selectedSongToPlay = song;
                    Log.d(TAG, "playSong selectedSongToPlay - " + Constants.selectedSongToPlay.getTitle());
                    Log.d(TAG, "playSong selectedSongToPlay - " + Constants.selectedSongToPlay.getId());

                    IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue());
                    StorageHelper.putRecentMusicTrack(context, Constants.selectedSongToPlay);// save as recent track
                    StorageHelper.saveLastUIState();//save the last general state
                    StorageHelper.addSongPlays();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void nextCommand(Context context, boolean hasFreqChanged) {
        Log.d(TAG, "nextCommand");
        try {
            // With repeat mode 1 and a changed frequency, clearing the selection makes playSong
            // take its new-song branch; otherwise the matching id would only toggle pause.
            if (Constants.isRepeat == 1 && hasFreqChanged) {// cause song reset for repeat
                Song current = Constants.selectedSongToPlay;
                Constants.selectedSongToPlay = null;
                playSong(context, current);
                return;
            } else if (MusicService.songsList != null
                    && MusicService.songsList.size() > 0) {//all inclusive list
                // A queued song takes priority over shuffle and every list; the first entry of
                // queueList is played.
                if (ArrayHelper.checkIfQueue()) {
                    Log.d(TAG, "nextCommand queue");
                    Song queueTrack = ArrayHelper.getSongFromId(MusicService.queueList.get(0));
                    playSong(context, queueTrack);//play the defined queueTrack and dont add to playing
                    return;
                } else {

                    if (ArrayHelper.checkIfShuffle() && MusicService.songsShuffle != null) {//shuffle or repeat list
                        Log.d(TAG, "nextCommand shuffle");
                        // The returned index is used directly on songsShuffle; with false it moves
                        // backwards.
                        int id = ArrayHelper.checkShuffleContains(true);//check and move selectedSong
                        playSong(context, ArrayHelper.getSongFromId(MusicService.songsShuffle.get(id)));//playing shuffle list

                        return;
                    } else if (ArrayHelper.checkIfSelectedList()) {//if played selected start fromlistpos

                        Log.d(TAG, "nextCommand selected");
                        Log.d(TAG, "nextCommand which fragment - " + Constants.whichFragment);

                        int id = ArrayHelper.checkSelectedContains(true);//check and move selectedSong
                        // A negative index means no next song in this list, so the session is set
                        // to paused and playback is paused.
                        if (id >= 0)
                            playSong(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(id)));//playing selectedid list
                        else {
                            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                            MusicEventsManager.pauseEvent(context, true, false);
                        }
                        return;
                    } else if (ArrayHelper.checkIfCurrentList()) {//if played selected start fromlistpos
                        Log.d(TAG, "nextCommand current");
                        int id = ArrayHelper.checkCurrentContains(true);//check and move selectedSong
                        if (id >= 0)
                            playSong(context, ArrayHelper.getSongFromId(MusicService.currentSongsList.get(id)));//playing selectedid list
                        else {
                            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                            MusicEventsManager.pauseEvent(context, true, false);
                        }
                        return;
                    } else {// play allist
                        Log.d(TAG, "nextCommand all");
                        // The current list is filled with the ids of the whole library when it is
                        // empty; the index that follows is applied to songsList itself.
                        if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty()) {
                            Log.d(TAG, "nextCommand currentSongsList null");

                            MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                        }

                        int id = ArrayHelper.checkAllContains(true);
                        if (id >= 0)
                            playSong(context, MusicService.songsList.get(id));//playing all list
                        else {
                            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
                            MusicEventsManager.pauseEvent(context, true, false);
                        }

                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no branch returned, that is with an empty or null library or after an
        // exception.
        try {
            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
            MusicEventsManager.pauseEvent(context, true, false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Has no repeat, queue or current-list branch, and at the start of a list it pauses without
     * updating the media session state.
     */
    public static void previousCommand(Context context) {
        Log.d(TAG, "previousCommand");
        try {
            if (MusicService.songsList != null
                    && MusicService.songsList.size() > 0) {//all inclusive list
                if (ArrayHelper.checkIfShuffle() && MusicService.songsShuffle != null) {//shuffle or repeat list
                    Log.d(TAG, "previousCommand shuffle");
                    int id = ArrayHelper.checkShuffleContains(false);//check and move selectedSong
                    playSong(context, ArrayHelper.getSongFromId(MusicService.songsShuffle.get(id)));//playing shuffle list

                    return;
                } else {//if played selected start fromlistpos
                    if (ArrayHelper.checkIfSelectedList()) {
                        Log.d(TAG, "previousCommand selected");
                        Log.d(TAG, "previousCommand which fragment - " + Constants.whichFragment);

                        int id = ArrayHelper.checkSelectedContains(false);//check and move selectedSong
                        if (id >= 0)
                            playSong(context, ArrayHelper.getSongFromId(MusicService.playingSongsList.get(id)));//playing selectedid list
                        else
                            MusicEventsManager.pauseEvent(context, true, false);
                        return;
                    } else {// play allist
                        Log.d(TAG, "previousCommand all");

                        int id = ArrayHelper.checkAllContains(false);

                        if (id >= 0)
                            playSong(context, MusicService.songsList.get(id));//playing all list
                        else
                            MusicEventsManager.pauseEvent(context, true, false);

                        return;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for an empty or null library or after an exception above.
        try {
            MusicEventsManager.pauseEvent(context, true, false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }


}
