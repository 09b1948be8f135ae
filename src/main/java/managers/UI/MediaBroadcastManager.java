/*
 * Turns playback, radio and scan events into notices for the rest of the app. Most methods log and
 * pass one int code from a Constants enum to a helper. The helper wraps that code in an Intent
 * with action Constants.BROADCAST_INTENT_ACTION and sends it through LocalBroadcastManager, so
 * only receivers in this process get it. Playback and session events go under the key
 * "inner_callback_action", and async load results go under "callback_async_callback_action"; a
 * receiver must read the extra key that matches the overload used. Widget and notification updates
 * instead go through IntentManager to the widget helper and the music service. Radio starts share
 * one static guard flag, so a start that overlaps another start returns at once.
 */
package managers.UI;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.audioFx.MediaActionHelper;
import managers.callbacks.MediaSessionCallback;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.MediaFolder;
import objects.Song;

// Manages all the UI Broadcast through the Local Broadcast Manager and widget/service intents
public class MediaBroadcastManager {

    /**
     * Uses the package-qualified class name as the log tag for every message here.
     */
    private static final String TAG = MediaBroadcastManager.class.getName();

    // Blocks the startRadio dispatch while one is already in flight (see startRadio).
    private static final AtomicBoolean RADIO_START_IN_FLIGHT = new AtomicBoolean( false );



    /* ---------------------------------------------------------------- */
    // MULTI WINDOW UI ASSIST
    /* ---------------------------------------------------------------- */

    public static void continuePlayerUI(Context ctx){
        // newPlayerUI sends its widget updates only when MusicService.player exists, but this
        // album cover widget update is sent in every case, even with no player.
        newPlayerUI( ctx );
        IntentManager.startWidgetUiHelper( ctx, Constants.TYPE_CALLBACK.ALBUM_COVER.getValue() );
    }


    /* ---------------------------------------------------------------- */
    // ASYNC LOAD broadcasts
    /* ---------------------------------------------------------------- */


    public static void songScanUIBroadcast(Context context){
        Log.i(TAG,
                "songScanUIBroadcast");
        try {
            // The broadcast is sent only while the app is open. Any exception from the check or
            // the send is printed and swallowed, so the scan that called this never fails because
            // of it.
            if (MusicPlayingHelper.checkIfAppOpened( context )) {
                MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.SONG_SCAN.getValue() );
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public static void filesSongScanUIBroadcast(Context context,  LinkedList<String> tempLocalSongsList,LinkedList<MediaFolder> tempDirectoryList) {
        Log.d(TAG,"filesSongScanUIBroadcast");

        // The list overload copies both lists into new ArrayLists. A null list would throw inside
        // it and be swallowed, and then no broadcast would go out, so nulls become empty lists
        // here and a FILES_SCAN notice is always sent.
        if(tempLocalSongsList == null){
            tempLocalSongsList = new LinkedList<>();
        }

        if(tempDirectoryList == null){
            tempDirectoryList = new LinkedList<>();
        }

        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.FILES_SCAN.getValue() , tempLocalSongsList , tempDirectoryList );
    }

    public static void selectSongUIBroadcast(Context context, int songIndex){
        Log.d(TAG,"selectSongUIBroadcast");
        // The index rides under "inner_async_callback_int". The receiver decides what it indexes
        // into.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.SONG_SELECT.getValue(), songIndex );
    }

    public static void startRadioBroadcast(Context context){
        Log.d(TAG,"startRadioBroadcast");
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.START_PLAYING_RADIO.getValue() );
    }

    public static void radioScanUIBroadcast(Context context){
        Log.d(TAG,"radioScanUIBroadcast");
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.RADIO_SCAN.getValue() );
    }

    public static void nextSongUIBroadcast(Context context, String nextSong){
        Log.d(TAG,"nextSongUIBroadcast");
        // The next song string is sent under "inner_async_callback_string".
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.LOAD_NEXT_SONG.getValue() , nextSong);
    }

    public static void updateSongListPitchUIBroadcast(Context context, boolean pitch){
        Log.d(TAG,"updateSongListPitchUIBroadcast");
        // The pitch flag goes under "inner_async_callback_boolean", so the receiver can redraw
        // song rows for the new pitch state.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.SONG_LIST_PITCH.getValue() , pitch);
    }

    public static void lyricsScanUIBroadcast(Context context, String lyricsContent) {
        Log.d(TAG,"lyricsScanUIBroadcast");
        // The full lyrics text is carried as the string extra of a LYRICS_LOAD notice.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.LYRICS_LOAD.getValue() , lyricsContent );
    }

    public static void lyricsUpdateUIBroadcast(Context context, String lyricsContent){
        Log.d(TAG,"lyricsUpdateUIBroadcast");
        // Uses the same string key as lyricsScanUIBroadcast. Only the async code (LYRICS_UPDATE)
        // tells the receiver that this is an update rather than a first load.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.LYRICS_UPDATE.getValue() , lyricsContent );
    }

    public static void lyricsSearchUIBroadcast(Context context, String artistName){
        Log.d(TAG,"lyricsSearchUIBroadcast");
        // The artist name is passed as the string extra for LYRICS_SEARCH.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.LYRICS_SEARCH.getValue() , artistName );
    }

    public static void artSearchUIBroadcast(Context context, String songName){
        Log.d(TAG,"artSearchUIBroadcast");
        // The song name is passed as the string extra for ALBUM_ART_SEARCH.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue() , songName);
    }

    public static void artistArtSearchUIBroadcast(Context context, boolean onStartScan){
        Log.d(TAG,"artistArtSearchUIBroadcast");
        // onStartScan lets the receiver tell a search started by the startup scan from one started
        // later.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH.getValue() , onStartScan );
    }

    public static void genreArtUIBroadcast(Context context, boolean onStartScan){
        Log.d(TAG,"genreArtUIBroadcast");
        // This uses the same boolean key as the other scan notices. Only the GENRE_ART_FILL code
        // separates it.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.GENRE_ART_FILL.getValue() , onStartScan );
    }

    public static void  radioFavouritesUIBroadcast(Context context){
        Log.d(TAG,"radioFavouritesUIBroadcast");
        // No payload is sent. The receiver must reload the radio favourites itself.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.RADIO_FAV_INSERT.getValue() );
    }

    public static void  radioRecentsUIBroadcast(Context context){
        Log.d(TAG,"radioRecentsUIBroadcast");
        // No payload is sent. The receiver reloads the recent stations on RADIO_RECENT_INSERT.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.RADIO_RECENT_INSERT.getValue() );
    }

    public static void combinedPlaylistAlbumsUIBroadcast(Context context, byte[] playlistCombinedAlbum){
        Log.d(TAG,"combinedPlaylistAlbumsUIBroadcast");
        // The combined album image bytes go under "inner_async_callback_bytes" with the
        // COMBINE_ALBUM_ART code.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue() , playlistCombinedAlbum );
    }

    public static void finisSongsExtrasUIBroadcast(Context context, boolean onStartScan){
        Log.d(TAG,"finisSongsExtrasUIBroadcast");
        // Marks the end of the songs extra scan. The boolean says whether the startup scan ran it.
        MediaBroadcastManager.sendAsyncInnerBroadcast(context, Constants.ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue() , onStartScan );
    }




    /* ---------------------------------------------------------------- */
    // MEDIA SESSION broadcasts
    /* ---------------------------------------------------------------- */

    public static void newPlayerUI(Context context){
        // If no player exists, nothing is sent. A null selectedSongToPlay is logged as null and
        // the widget updates are still sent.
        try {
            // With no player, nothing at all is sent, not even the log line.
            if(MusicService.player != null){
                // A null selection is logged as "null" instead of throwing, so the widget updates
                // below still run.
                Log.i(TAG,"Play Song in Service - " + (Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getTitle() : null));
                // The widgets get PLAY_ACTION first and then BYPASS, so both play state and pitch
                // state refresh. Neither one touches the notification.
                IntentManager.startWidgetUiHelper( context, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue() );
                IntentManager.startWidgetUiHelper( context, Constants.TYPE_CALLBACK.BYPASS.getValue() );

                // ignores updating notification
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void newPlayerBroadcast(Context context) {
        Log.d(TAG,"newPlayerBroadcast");
        // NEW_PLAYER, like the other playback codes below, travels under "inner_callback_action"
        // with no payload.
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.NEW_PLAYER.getValue() );
    }

    public static void exitBroadcast(Context context){
        Log.d(TAG,"exitBroadcast");
        // EXIT carries no extra. Receivers act on the code alone.
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.EXIT.getValue() );
    }

    public static void playBroadcast(Context context){
        Log.d(TAG,"playBroadcast");
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue() );
    }

    public static void pauseBroadcast(Context context){
        Log.d(TAG,"pauseBroadcast");
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue() );
    }

    public static void bypassBroadcast(Context context){
        Log.d(TAG,"bypassBroadcast");
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.BYPASS.getValue() );
    }

    public static void repeatBroadcast(Context context){
        Log.d(TAG,"repeatBroadcast");
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.REPEAT.getValue() );
    }

    public static void shuffleBroadcast(Context context){
        Log.d(TAG,"shuffleBroadcast");
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.SHUFFLE.getValue() );
    }

    public static void startTrack(Context context){
        Log.d(TAG,"startTrack");
        // TRACK_STARTED, TRACK_END and TRACK_PAUSED report player events. PLAY_ACTION and
        // PAUSE_ACTION above report user commands.
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.TRACK_STARTED.getValue() );
    }

    public static void endedTrack(Context context){
        Log.d(TAG,"endedTrack");
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.TRACK_END.getValue() );
    }

    public static void pauseTrack(Context context){
        Log.d(TAG,"pauseTrack");
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.TRACK_PAUSED.getValue() );
    }

    public static void pitchTrack(Context context){
        Log.d(TAG,"pitchTrack");
        // TRACK_PITCH tells listeners that the pitch of the current track changed.
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.TRACK_PITCH.getValue() );
    }

    public static void startRadio(Context context) {
        Log.d(TAG, "startRadio");

        // If another start is already in flight, drop this re-entrant call.
        if (!RADIO_START_IN_FLIGHT.compareAndSet( false, true )) {
            // Only calls that overlap a running start are dropped. A call made after the previous
            // one returns goes ahead normally.
            Log.w(TAG, "startRadio already in flight - ignoring re-entrant call");
            return;
        }

        try {
            // The finally block clears the flag even if the body throws, so one failed start
            // cannot block every later start.
            startRadioUnsafe( context );
        } finally {
            RADIO_START_IN_FLIGHT.set( false );
        }
    }

    /** The real radio-start body; only ever reached while holding RADIO_START_IN_FLIGHT. */
    private static void startRadioUnsafe(Context context) {

        // With the activity open, the start is handed to it through a RADIO_START broadcast, and
        // no playback is started here.
        if (MusicPlayingHelper.checkIfAppOpened( context )) {
            Log.d(TAG, "activity active");
            MediaBroadcastManager.sendInnerBroadcast( context, Constants.TYPE_CALLBACK.RADIO_START.getValue() );
        } else if (MusicPlayingHelper.isLiveRadioObject( Constants.selectedSongToPlay )) {
            Log.d(TAG, "activity not active");

            // The station is kept in a local variable because the fresh-start branch below nulls
            // the shared selection before it plays the station.
            Song lastPlayedSong = Constants.selectedSongToPlay;

            // A paused station with no active channel is cleared first so it is started fresh
            if (MusicPlayingHelper.isRadioPaused( lastPlayedSong )
                    && MusicService.player != null
                    && AudioPlayer432.getChannel() <= 0) {
                Log.d(TAG, "startRadio: paused station, fresh start");
                // Clearing the shared selection first means playSong no longer finds the paused
                // station as the current one. The local copy is still passed in.
                Constants.selectedSongToPlay = null;
                MediaActionHelper.playSong( context, lastPlayedSong, false );
                // This return stops the plain playSong call below from playing the same station a
                // second time.
                return;
            }

            // A station that is not paused, or that still has a channel, is replayed with the
            // shared selection left as it is.
            MediaActionHelper.playSong( context, lastPlayedSong, false );
        }
    }

    public static void stopRadio(Context context) {
        Log.d(TAG, "stopRadio");
        // A deliberate stop must not be undone by a later audio-focus return.
        MusicPlayingHelper.clearFocusResume();
        // Focus resume was cleared above, so streaming is stopped only after the stop can no
        // longer be undone by an audio-focus return.
        MediaActionHelper.stopStreaming( context, true );
    }

    /**
     * Skip the radio station.
     * <p>
     * activity active  -> broadcast to the running activity.
     * activity dead    -> handled service-side by MediaSessionCallback.
     *                     skipStationServiceSide(); dropped if that fails.
     */
    public static void skipRadioStation(Context context, boolean next) {
        Log.d(TAG, "skipRadioStation next=" + next);
        try {
            if (MusicPlayingHelper.checkIfAppOpened( context )) {
                // next=true maps to RADIO_NEXT_STATION and false maps to RADIO_PREVIOUS_STATION.
                // The activity then moves through its own station list.
                sendInnerBroadcast( context,
                        next ? Constants.TYPE_CALLBACK.RADIO_NEXT_STATION.getValue()
                             : Constants.TYPE_CALLBACK.RADIO_PREVIOUS_STATION.getValue() );
            } else if (MediaSessionCallback.skipStationServiceSide( context, next )) {
                Log.d(TAG, "skipRadioStation handled service-side");
            } else {
                Log.w(TAG, "skipRadioStation dropped - activity not alive, no station list");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startedRadio(Context context) {
        Log.d(TAG, "startedRadio");
        // The radio event is recorded before the broadcast, so receivers that react to
        // RADIO_STARTED see the event already handled.
        MusicEventsManager.startedRadioEvent( context );
        MediaBroadcastManager.sendInnerBroadcast( context, Constants.TYPE_CALLBACK.RADIO_STARTED.getValue() );
    }

    public static void stoppedRadio(Context context) {
        Log.d(TAG, "stoppedRadio");
        // Same order as startedRadio: first the event, then RADIO_STOPPED.
        MusicEventsManager.stoppedRadioEvent( context );
        MediaBroadcastManager.sendInnerBroadcast( context, Constants.TYPE_CALLBACK.RADIO_STOPPED.getValue() );
    }

    public static void pitchRadio(Context context) {
        Log.d(TAG, "pitchRadio");
        // A pitch change on radio is recorded as a bypass event, then announced as RADIO_PITCH.
        MusicEventsManager.bypassRadioEvent( context );
        MediaBroadcastManager.sendInnerBroadcast( context, Constants.TYPE_CALLBACK.RADIO_PITCH.getValue() );
    }

    // to send to self
    public static void votedRadio(Context context, String station, int vote) {
        Log.d(TAG, "votedRadio");
        // The pair is packed as a String array: index 0 is the station and index 1 is the vote as
        // decimal text. For example, vote 1 for station S becomes {S, "1"}, and the receiver must
        // parse index 1 back to an int.
        MediaBroadcastManager.sendInnerBroadcast( context, Constants.TYPE_CALLBACK.RADIO_VOTED.getValue(),
                new String[] {station, String.valueOf( vote )} );
    }


    /* ---------------------------------------------------------------- */
    // BROADCAST SENDERS
    /* ---------------------------------------------------------------- */

    public static void restartBroadcast(Context context){
        Log.d(TAG,"restartBroadcast");
        // RE_SCAN asks receivers to start the library scan again. It is sent like every other
        // inner callback.
        MediaBroadcastManager.sendInnerBroadcast(context, Constants.TYPE_CALLBACK.RE_SCAN.getValue() );
    }

    // MANAGER
    // local inner broadcast updater
    public static void sendInnerBroadcast(Context context, int customCallbackAction) {
        try {
            Log.d(TAG,"sendInnerBroadcast - " + customCallbackAction);
            // Every sender uses this same action. Receivers tell notices apart only by which extra
            // keys are present and by the code in them.
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("inner_callback_action", customCallbackAction);
            // Delivery stays inside the app process. A failure here is printed, and the caller
            // continues.
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendInnerBroadcast(Context context, int customCallbackAction, int[] songList) {
        try {
            Log.d(TAG,"sendInnerBroadcast (with ints) - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("inner_callback_action", customCallbackAction);
            // The int array rides under "extra_ints" next to the code. A receiver reading it must
            // check the code first.
            intentInner.putExtra("extra_ints", songList);
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intentInner );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendInnerBroadcast(Context context, int customCallbackAction, String[] parameters) {
        try {
            Log.d(TAG,"sendInnerBroadcast (with str) - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("inner_callback_action", customCallbackAction);
            // The string array is stored under "extra_strings", which is the key votedRadio's
            // station and vote pair uses.
            intentInner.putExtra("extra_strings", parameters);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void sendAsyncInnerBroadcast(Context context, int customCallbackAction) {
        try {
            Log.d(TAG,"sendAsyncInnerBroadcast - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            // Async results use their own key, so a receiver can tell a load result from a
            // playback callback on the shared action.
            intentInner.putExtra("callback_async_callback_action", customCallbackAction);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void sendAsyncInnerBroadcast(Context context, int customCallbackAction, int idx) {
        try {
            Log.d(TAG,"sendAsyncInnerBroadcast - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("callback_async_callback_action", customCallbackAction);
            // The int payload is stored under "inner_async_callback_int".
            intentInner.putExtra("inner_async_callback_int", idx);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context context, int customCallbackAction, String extraString) {
        try {
            Log.d(TAG,"sendAsyncInnerBroadcast - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("callback_async_callback_action", customCallbackAction);
            // A null string is stored as it is. The receiver must cope with a missing value.
            intentInner.putExtra("inner_async_callback_string", extraString);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context context, int customCallbackAction, boolean extraBoolean) {
        try {
            Log.d(TAG,"sendAsyncInnerBroadcast - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("callback_async_callback_action", customCallbackAction);
            // The boolean goes under its own key, separate from the int and string payloads.
            intentInner.putExtra("inner_async_callback_boolean", extraBoolean);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context context, int customCallbackAction, byte[] extraByteArray) {
        try {
            Log.d(TAG,"sendAsyncInnerBroadcast - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("callback_async_callback_action", customCallbackAction);
            // The array is attached directly under "inner_async_callback_bytes".
            intentInner.putExtra("inner_async_callback_bytes", extraByteArray);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAsyncInnerBroadcast(Context context, int customCallbackAction, List<String> extraStringArray, LinkedList<MediaFolder> extraDirsArray) {
        try {
            Log.d(TAG,"sendAsyncInnerBroadcast - " + customCallbackAction);
            Intent intentInner = new Intent(Constants.BROADCAST_INTENT_ACTION);
            intentInner.putExtra("callback_async_callback_action", customCallbackAction);
            // The string list is copied into an ArrayList, as putStringArrayListExtra requires. A
            // null list throws here; the exception is caught below, and nothing is sent.
            intentInner.putStringArrayListExtra("inner_async_callback_array", new ArrayList<>(extraStringArray) );
            // The folders go out as a Parcelable ArrayList under the second key. The receiver
            // reads both lists together for one FILES_SCAN.
            intentInner.putParcelableArrayListExtra("inner_async_callback_second_array",new ArrayList<>(extraDirsArray));
            LocalBroadcastManager.getInstance( context ).sendBroadcast(intentInner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /* ---------------------------------------------------------------- */
    // NOTIFICATION BROADCASTS
    /* ---------------------------------------------------------------- */

    public static void playWidgets(Context context, boolean updateNotification){
        Log.d(TAG,"playWidgets");
        // The widgets are always told about play. The notification is updated only on request.
        IntentManager.startWidgetUiHelper( context,
                Constants.TYPE_CALLBACK.PLAY_ACTION.getValue() );
        // The service gets the notification-update code for PLAY_ACTION, not the widget code used
        // above.
        if(updateNotification) {
            IntentManager.startMusicServiceWithExtra( context,
                    Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue() );
        }
    }

    public static void pauseWidgets(Context context, boolean updateNotification, boolean closeNotification){
        Log.d(TAG,"pauseWidgets");
        IntentManager.startWidgetUiHelper( context,
                Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue() );

        // An update takes priority over a close. For example, (true, true) updates the
        // notification to paused, (false, true) closes it, and (false, false) leaves it alone.
        if (updateNotification) {
            IntentManager.startMusicServiceWithExtra(context,
                    Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PAUSE_ACTION.getValue());
        } else if (closeNotification) {
            // Service
            IntentManager.startMusicServiceWithExtra(context,
                    Constants.TYPE_CALLBACK.CLOSE_NOTIFICATION.getValue());
        }
    }

    public static void bypassWidgets(Context context, boolean updateNotification){
        Log.d(TAG,"bypassWidgets");
        // The widgets always get BYPASS. The service is told only when updateNotification is true.
        IntentManager.startWidgetUiHelper( context,
                Constants.TYPE_CALLBACK.BYPASS.getValue() );

        if(updateNotification) {
            IntentManager.startMusicServiceWithExtra(context,
                    Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.BYPASS.getValue() );
        }
    }

    public static void shuffleWidgets(Context context, boolean updateNotification){
        Log.d(TAG,"shuffleWidgets");
        // The shuffle state is pushed to the widgets first, and then to the notification if
        // requested.
        IntentManager.startWidgetUiHelper( context,
                Constants.TYPE_CALLBACK.SHUFFLE.getValue() );

        if(updateNotification){
            IntentManager.startMusicServiceWithExtra( context,
                    Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.SHUFFLE.getValue());
        }
    }

    public static void repeatWidgets(Context context, boolean updateNotification){
        Log.d(TAG,"repeatWidgets");
        // Same pattern for repeat: the widgets are always updated, and the notification only when
        // updateNotification is true.
        IntentManager.startWidgetUiHelper( context,
                Constants.TYPE_CALLBACK.REPEAT.getValue() );

        if(updateNotification) {
            IntentManager.startMusicServiceWithExtra( context,
                    Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.REPEAT.getValue() );
        }
    }


}
