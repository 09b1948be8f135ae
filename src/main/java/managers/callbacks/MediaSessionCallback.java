/*
 * Turns media-session commands (transport controls, hardware media buttons, a custom favorite
 * action, play-from-id and voice search) into calls on the music service's managers. Play, pause
 * and toggle first ask isCurrentlyPlaying and TransportCommandPolicy, then reach startPlayback or
 * stopPlayback, which pick between radio, the local player, a cast session or restoring the last
 * session. Browse ids and voice-search matches both end in playFromParsedId, which loads the
 * queue; stations go through playStationFromAuto and playStationItem. Slow lookups run on the
 * ThreadPoolManager pool, and every path reads and writes shared static state such as
 * Constants.selectedSongToPlay, MusicService.player and RadioPage.currentStreamingPlaylistItem.
 */
package managers.callbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.audioFx.MediaActionHelper;
import managers.audioFx.QueueWindowPolicy;
import managers.auto.AutoBrowseTree;
import managers.auto.AutoFavorites;
import managers.auto.AutoStationCache;
import managers.auto.AutoStationDirectory;
import managers.background.ThreadPoolManager;
import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.ResumptionPolicy;
import managers.data.SongsQueryManager;
import managers.data.StorageHelper;
import managers.data.TransportCommandPolicy;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;

import objects.AutoStationSource;
import objects.Constants;
import objects.HeadsetButton;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.custom.CastTransportDecision;
import view.pages.RadioPage;

/**
 * Session callback bound to one MusicService; the service is held through a WeakReference, so each
 * get() may return null and that null is passed on to the managers unless a method checks for it.
 */
public class MediaSessionCallback extends MediaSessionCompat.Callback {

    public static String TAG = MediaSessionCallback.class.getName();

    private WeakReference<MusicService> musicServiceWeakReference;
    /**
     * Kept as a field rather than a local, so when extracting the key event throws, the event from
     * the previous call stays in place and is used.
     */
    private KeyEvent event;

    public MediaSessionCallback(WeakReference<MusicService> musicServiceWeakReference){
        this.musicServiceWeakReference = musicServiceWeakReference;

    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent){
        Log.i(TAG, "onReceive - MediaSessionCallback");
        try {
            event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        } catch (Exception e){
            e.printStackTrace();
        }

        String action = mediaButtonEvent.getAction();
        if (action != null && action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            Log.i(TAG, "onReceive - Intent.ACTION_MEDIA_BUTTON");
            try {
                // Only key-up is acted on, so one physical press produces one command instead of
                // one for down and one for up.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    int actionKey = event.getKeyCode();
                    Log.i(TAG, "actionKey: "+actionKey);
                    switch (actionKey) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            Log.i(TAG, "onReceive - KEYCODE_HEADSETHOOK");
                            // When countedHeadsetPress returns true the press is buffered and
                            // acted on later by resolveHeadsetPresses; otherwise the 800 ms
                            // detector runs. With presses at t=0 and t=500 the first toggles
                            // playback and the second, 500 ms later, skips to the next track.
                            if (!countedHeadsetPress()) {
                                if (detectDoubleClickOnMedia() && MusicService.isServiceActive) {
                                    Log.i(TAG, "onReceive - detectDoubleClickOnMedia");
                                    MusicEventsManager.nextEvent(musicServiceWeakReference.get());
                                } else if (MusicService.isServiceActive) {
                                    handleToggleCommand();
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_PLAY_PAUSE");
                            // Play/pause keys join the press counting only when
                            // HeadsetButton.countsPresses allows it for this key code; otherwise
                            // they go straight to the toggle at the end of the case, which does
                            // not check isServiceActive.
                            if (HeadsetButton.countsPresses(actionKey, false, false)) {
                                if (countedHeadsetPress()) {
                                    break;
                                }
                                if (detectDoubleClickOnMedia() && MusicService.isServiceActive) {
                                    Log.i(TAG, "onReceive - detectDoubleClickOnMedia");
                                    MusicEventsManager.nextEvent(musicServiceWeakReference.get());
                                    break;
                                }
                            }
                            handleToggleCommand();
                            break;
                        // Stop is handled exactly like pause, through stopPlayback.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_STOP");
                            handlePauseCommand();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_PLAY");
                            handlePlayCommand();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_PAUSE");
                            handlePauseCommand();
                            break;
                        // Fast-forward and rewind skip whole tracks; no seeking inside the track
                        // happens here.
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_FAST_FORWARD");
                            MusicEventsManager.nextEvent(musicServiceWeakReference.get());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_REWIND");
                            MusicEventsManager.previousEvent(musicServiceWeakReference.get());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_NEXT");
                            MusicEventsManager.nextEvent(musicServiceWeakReference.get());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_PREVIOUS");
                            MusicEventsManager.previousEvent(musicServiceWeakReference.get());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_CLOSE:
                            Log.i(TAG, "onReceive - KEYCODE_MEDIA_CLOSE");
                            handlePauseCommand();
                            break;
                        // Assistant keys act as play/pause, but only while the service is flagged
                        // active.
                        case KeyEvent.KEYCODE_ASSIST:
                        case KeyEvent.KEYCODE_VOICE_ASSIST:
                            Log.i(TAG, "onReceive - ASSIST");
                            if (MusicService.isServiceActive) {
                                handleToggleCommand();
                            }
                            break;
                        default:
                            Log.i(TAG, "onReceive - ignoring unhandled keycode " + actionKey);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Radio is paused by sending the PAUSE_ACTION extra to the music service through IntentManager
     * instead of calling the player directly.
     */
    private void pauseRadio(Context context){
        IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue());
    }

    // Whether anything is audible right now: cast, local radio or local library.
    private boolean isCurrentlyPlaying() {
        // peekInstance is used and may return null, so the cast engine is only queried after the
        // null check.
        CastEngine castEngine = CastEngine.peekInstance();
        boolean castActive = castEngine != null
                && castEngine.getState() == CastEngine.SessionState.CASTING;
        boolean localPlaying;
        // Radio and local library have separate "playing" tests: radio counts as playing when it
        // is not paused, a library song only when a player exists and reports playing.
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            localPlaying = !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
        } else {
            localPlaying = MusicService.player != null
                    && MusicService.player.isPlayerPlaying();
        }
        // The remote-playing flag is only read when casting, so with no engine the expression
        // short-circuits to false; the final verdict comes from CastTransportDecision.
        return CastTransportDecision.decideSomethingAudible(castActive,
                castActive && castEngine.isRemotePlaying(), localPlaying);
    }

    // PLAY command: mode-routed start of playback.
    private void startPlayback() {
        // Chooses how to start: with nothing selected it first tries to restore the saved station
        // or song, then a top station, and only then falls into the mode checks below.
        MusicService service = musicServiceWeakReference.get();
        if (Constants.selectedSongToPlay == null) {
            // nothing selected yet: resume the last station or the saved
            // song, otherwise fall back to the first top station
            ResumptionPolicy.Restore restore = StorageHelper.decideSessionRestore();
            if (restore == ResumptionPolicy.Restore.STATION) {
                // The saved station id comes from the local database; a missing database, missing
                // id or empty id drops through to the top-station decision below.
                String savedId = MusicService.localDataBase != null
                        ? MusicService.localDataBase.getString("last_radio_station_id")
                        : null;
                if (savedId != null && savedId.length() > 0) {
                    playStationFromAuto(service, savedId);
                    return;
                }
            } else if (restore == ResumptionPolicy.Restore.SONG) {
                // Restoring the song may set Constants.selectedSongToPlay, which the next call
                // reads as its second argument.
                StorageHelper.restoreLastSelectionForSession(service);
            }
            // AutoStationSource decides, from whether a selection now exists and whether a song
            // restore was chosen, if a top station should start instead.
            if (AutoStationSource.playFirstTopStation(false,
                    Constants.selectedSongToPlay != null,
                    restore == ResumptionPolicy.Restore.SONG)) {
                playFirstTopStation(service);
                return;
            }
        }
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            // Radio is selected but no local player exists, so the selection is cleared and the
            // station song is handed to playSong to start from scratch.
            if (MusicService.player == null) {
                // no local player yet: start the selected station again
                Song carSong = Constants.selectedSongToPlay;
                Constants.selectedSongToPlay = null;
                MediaActionHelper.playSong(service, carSong, false);
                return;
            }
            MusicEventsManager.playRadioEvent(service);
        } else if (MusicService.player != null) {
            MusicEventsManager.playEvent(service, true);
        } else if (Constants.selectedSongToPlay != null) {
            // player never existed: build up the audio graph and
            // prepare the saved song for playback
            CastEngine castEngine = CastEngine.peekInstance();
            // While a cast session is active the local audio manager is not set up; playSong
            // handles the selection instead.
            if (castEngine != null && castEngine.isSessionActive()) {
                // casting: don't re-initialize the local graph
                MediaActionHelper.playSong(service, Constants.selectedSongToPlay, false);
            } else {
                // With no player and no cast session, the audio manager is initialised before the
                // saved song starts at its persisted position.
                MusicPlayingHelper.initAudioManager(service);
                MediaActionHelper.startPlayingAt(service,
                        Constants.selectedSongToPlay.getPath(),
                        StorageHelper.persistedPositionForSelection());
            }
        } else {
            // Reached when nothing is selected, no player exists and no top station was started;
            // playEvent is still called so the managers decide the outcome.
            MusicEventsManager.playEvent(service, true);
        }
    }

    // PAUSE command: unconditional
    private void stopPlayback() {
        // Pause is sent without asking whether anything is playing, so repeated pause commands
        // each reach the managers.
        MusicService service = musicServiceWeakReference.get();
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            pauseRadio(service);
        } else {
            MusicEventsManager.pauseEvent(service, true, false);
        }
    }

    // Play is dropped when something is already playing — see TransportCommandPolicy.
    private void handlePlayCommand() {
        // TransportCommandPolicy maps the current audibility to an action; only PLAY starts
        // playback.
        if (TransportCommandPolicy.forPlay(isCurrentlyPlaying())
                == TransportCommandPolicy.Action.PLAY) {
            startPlayback();
        } else {
            Log.i(TAG, "PLAY ignored - already playing");
        }
    }

    /**
     * Shared by stop, pause, close and onStop, so all of them behave the same.
     */
    private void handlePauseCommand() {
        stopPlayback();
    }

    private void handleToggleCommand() {
        // Toggle pauses when the policy says PAUSE and otherwise calls startPlayback, which then
        // does its own routing.
        if (TransportCommandPolicy.forToggle(isCurrentlyPlaying())
                == TransportCommandPolicy.Action.PAUSE) {
            stopPlayback();
        } else {
            startPlayback();
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        super.onCustomAction(action, extras);
        Log.d(TAG, "onCustomAction: " + action);
        try {
            if ("432.toggle_favorite_station".equals(action)) {
                // After the toggle the current playback state is pushed again unchanged, and the
                // favorites browse node is marked changed so the list reloads.
                AutoFavorites.togglePlaying();
                // re-emit the current state so the toggle icon refreshes
                android.support.v4.media.session.PlaybackStateCompat playback =
                        Constants.mediaSessionCompat != null
                                && Constants.mediaSessionCompat.getController() != null
                                ? Constants.mediaSessionCompat.getController().getPlaybackState()
                                : null;
                // The state is only re-sent when a session, a controller and a playback state all
                // exist.
                if (playback != null) {
                    MediaActionHelper.setMediaPlaybackState(playback.getState());
                }
                MusicService service = musicServiceWeakReference.get();
                if (service != null) {
                    service.notifyChildrenChanged("tab/radio_favorites");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPlay() {
        super.onPlay();
        Log.d(TAG, "onPlay()");
        handlePlayCommand();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        handlePauseCommand();
    }

    @Override
    public void onFastForward() {
        super.onFastForward();
        Log.d(TAG, "onFastForward");
        MusicEventsManager.nextEvent(musicServiceWeakReference.get());
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        Log.d(TAG, "onSkipToNext");
        MusicEventsManager.nextEvent(musicServiceWeakReference.get());
    }

    @Override
    public void onRewind() {
        // Rewind is mapped to the previous track, not to seeking.
        super.onRewind();
        Log.d(TAG, "onRewind");
        MusicEventsManager.previousEvent(musicServiceWeakReference.get());
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        Log.d(TAG, "onSkipToPrevious");
        MusicEventsManager.previousEvent(musicServiceWeakReference.get());
    }

    @Override
    public void onSetRepeatMode(int repeatMode) {
        super.onSetRepeatMode(repeatMode);
        Log.d(TAG, "onSetRepeatMode");
        MusicEventsManager.repeatEvent(musicServiceWeakReference.get(), true);
    }

    @Override
    public void onSetShuffleMode(int shuffleMode) {
        // As with repeat, the requested shuffleMode value is dropped and shuffleEvent is called
        // the same way for every mode.
        super.onSetShuffleMode(shuffleMode);
        Log.d(TAG, "onSetShuffleMode");
        MusicEventsManager.shuffleEvent(musicServiceWeakReference.get(), true);
    }

    @Override
    public void onStop() {
        // A session stop is treated as a pause.
        super.onStop();
        Log.d(TAG, "onStop()");
        handlePauseCommand();
    }

    @Override
    public void onSeekTo(long pos) {
        // Live radio has no timeline, so seeks are only passed to super.
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            // Online radio is live — there is no seekable timeline.
            Log.d(TAG, "onSeekTo ignored - radio mode");
            super.onSeekTo(pos);
            return;
        }
        if (MusicService.player != null) {
            Log.d(TAG, "onProgressChanged: " + pos);
            // After the seek the session's play state is refreshed from the player's paused flag
            // so the reported state matches the player.
            MusicService.player.seekTo(pos, true);
            Constants.PLAY_STATE playState = MusicService.player != null && MusicService.player.isPlayerPaused()
                    ? Constants.PLAY_STATE.PAUSE
                    : Constants.PLAY_STATE.PLAY;
            MediaActionHelper.handlePlayState(playState.getValue());
        }
        super.onSeekTo(pos);
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        Log.d(TAG, "onPrepare");
        try {
            // surface the last selection, restored from storage when
            // nothing is selected, then report the prepared state
            MusicService service = musicServiceWeakReference.get();
            // Metadata is rebuilt only when nothing was selected and the restore from storage
            // succeeded; an existing selection keeps its metadata.
            if (Constants.selectedSongToPlay == null && service != null
                    && StorageHelper.restoreLastSelectionForSession(service)) {
                MediaActionHelper.initMediaSessionMetadata(service, null);
            }
            // PAUSED is reported on every prepare, whether or not anything was restored.
            MediaActionHelper.setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSkipToQueueItem(long id) {
        super.onSkipToQueueItem(id);
        Log.d(TAG, "onSkipToQueueItem: " + id);
        try {
            // queue id -> song id mapping lives in QueueWindowPolicy
            String songId = QueueWindowPolicy.songIdForQueueId(MusicService.playingSongsList, id);
            if (songId == null) return;
            MusicService service = musicServiceWeakReference.get();
            if (service == null) return;
            // The song lookup and playback run on the pool thread; the queue lists are left as
            // they are and only the selected song changes.
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Song selectedSong = ArrayHelper.getSongFromId(songId);
                        if (selectedSong == null) return;
                        // Selection is cleared before playSongFromUiClick, as in the other places
                        // that start a song from a click.
                        Constants.selectedSongToPlay = null;
                        MediaActionHelper.playSongFromUiClick(service, selectedSong);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
        Log.d(TAG, "onPlayFromMediaId: " + mediaId);
        try {
            AutoBrowseTree.ParsedId parsed = AutoBrowseTree.parseMediaId(mediaId);
            if (parsed == null) {
                Log.d(TAG, "onPlayFromMediaId - unparseable id, ignoring");
                return;
            }
            MusicService service = musicServiceWeakReference.get();
            if (service == null) return;
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        playFromParsedId(service, parsed);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Shared by tap-to-play and search-to-play so both build the queue the same way.
    static void playFromParsedId(MusicService service, AutoBrowseTree.ParsedId parsed) {
        try {
            // Stations never build a song queue; they go straight to the station resolver.
            if ("station".equals(parsed.type)) {
                playStationFromAuto(service, parsed.key);
                return;
            }
            LinkedList<String> list;
            if ("album".equals(parsed.type)) {
                // Album keys are parsed as a long; a non-numeric key throws, the outer catch logs
                // it and nothing plays.
                list = ArrayHelper.createAlbumList(Long.parseLong(parsed.key));
            } else if ("artist".equals(parsed.type)) {
                list = ArrayHelper.createArtistList(parsed.key, -1L);
            } else if ("playlist".equals(parsed.type)) {
                list = PlayListsManager.getPlaylistCreationViewSongs(service, parsed.key);
            } else if ("song".equals(parsed.type)) {
                // A song id uses the whole library as its queue, sorted by the saved sort_by
                // setting, or by an empty sort key when there is no local database.
                list = MusicService.songsList != null
                        ? ArrayHelper.sortList(ArrayHelper.getIdsFromSongs(MusicService.songsList),
                        MusicService.localDataBase != null ? MusicService.localDataBase.getString("sort_by") : "")
                        : null;
            } else {
                Log.d(TAG, "playFromParsedId - not a playable type: " + parsed.type);
                return;
            }
            // An empty or missing queue is replaced by a one-song queue only when the id names a
            // song; otherwise nothing plays.
            if (list == null || list.isEmpty()) {
                // fall back to a one-song queue when the id carries a song
                if (parsed.songId == null) {
                    Log.d(TAG, "playFromParsedId - empty queue for " + parsed.type + "/" + parsed.key);
                    return;
                }
                Log.d(TAG, "playFromParsedId - empty queue, trying song fallback for " + parsed.songId);
                list = new LinkedList<>();
                list.add(parsed.songId);
            }
            // The id's own song wins; otherwise the first queue entry starts. For an album id
            // without a song part, the album's first song plays.
            String selectedSongId = parsed.songId != null ? parsed.songId : list.get(0);
            Song selectedSong = ArrayHelper.getSongFromId(selectedSongId);
            // A song missing from the library can still play when its id equals the saved song_id,
            // built from the saved song_path.
            if (selectedSong == null && MusicService.localDataBase != null
                    && selectedSongId.equals(MusicService.localDataBase.getString("song_id"))) {
                // song not in the library: the local DB holds id + path
                String path = MusicService.localDataBase.getString("song_path");
                if (path != null && path.length() > 0) {
                    selectedSong = new Song(path);
                    selectedSong.setId(selectedSongId);
                }
            }
            if (selectedSong == null) {
                Log.d(TAG, "playFromParsedId - song not found: " + selectedSongId);
                return;
            }
            // load the selected scope as the queue
            MusicService.currentSongsList = list;
            MusicService.playingSongsList = list;
            Constants.selectedSongToPlay = null;
            MediaActionHelper.playSongFromUiClick(service, selectedSong);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Plays the first playable top station, loading the top stations if
    // none is cached yet; reports an error if none can be found.
    private static void playFirstTopStation(MusicService service) {
        if (service == null) return;
        MediaActionHelper.setMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Top stations are looked up with the top_100 string resource as the query
                        // type.
                        String queryType = service.getString(R.string.top_100);
                        StreamingPlaylistItem first =
                                AutoStationDirectory.firstPlayable(service, queryType);
                        // With no playable station the top list is loaded into the cache and the
                        // lookup runs once more; a second miss reports the directory as
                        // unreachable.
                        if (first == null) {
                            AutoStationCache.putAll(AutoStationDirectory.topStations(
                                    service, queryType).getPlaylistItems());
                            first = AutoStationDirectory.firstPlayable(service, queryType);
                        }
                        if (first != null) {
                            // The chosen station is cached so later lookups and station skipping
                            // can find it.
                            AutoStationCache.put(first);
                            playStationItem(service, first);
                        } else {
                            MediaActionHelper.setMediaPlaybackError(
                                    service.getString(R.string.auto_station_directory_unreachable));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            // Reached when the task cannot be handed to the pool; the error state replaces
            // CONNECTING.
            e.printStackTrace();
            MediaActionHelper.setMediaPlaybackError(
                    service.getString(R.string.auto_station_directory_unreachable));
        }
    }

    // Resolves a station id from the cache, the known stations or, last, the directory.
    private static void playStationFromAuto(MusicService service, String stationId) {
        // Looks in three places in turn: the station cache, then the known stations from
        // AutoStationDirectory, then an asynchronous load by UUID.
        try {
            final String stationUuid = stationId;
            StreamingPlaylistItem cached = AutoStationCache.get(stationUuid);
            if (cached == null) {
                java.util.List<StreamingPlaylistItem> known =
                        AutoStationDirectory.knownStations(service,
                                java.util.Collections.singletonList(stationUuid));
                if (!known.isEmpty()) {
                    cached = known.get(0);
                }
            }
            if (cached != null) {
                playStationItem(service, cached);
                return;
            }
            java.util.ArrayList<String> ids = new java.util.ArrayList<String>();
            ids.add(stationUuid);
            // The remote lookup answers through the callback; its whole result goes into the cache
            // and the first item plays.
            StreamingHelper.loadRadioStationsByUUIDsForResult(service, ids,
                    Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(),
                    new MusicCallback() {
                        @Override
                        public void continueLoad(int type, Object object) {
                            try {
                                if (object instanceof objects.StreamingPlaylist
                                        && ((objects.StreamingPlaylist) object).getPlaylistItems() != null
                                        && !((objects.StreamingPlaylist) object).getPlaylistItems().isEmpty()) {
                                    java.util.List<StreamingPlaylistItem> items =
                                            ((objects.StreamingPlaylist) object).getPlaylistItems();
                                    AutoStationCache.putAll(items);
                                    playStationItem(service, items.get(0));
                                } else {
                                    Log.w(TAG, "playStationFromAuto - could not resolve station " + stationUuid);
                                    MediaActionHelper.setMediaPlaybackError(
                                            service.getString(R.string.error_station_unavailable));
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Next/prev over the cached stations (AutoStationCache), stepping from
    // the station currently playing. Returns false on a cache miss.
    public static boolean skipStationServiceSide(Context context, boolean next) {
        try {
            if (!(context instanceof MusicService)) return false;
            MusicService service = (MusicService) context;
            java.util.List<StreamingPlaylistItem> known = AutoStationCache.snapshot();
            if (known.isEmpty()) return false;
            StreamingPlaylistItem current = RadioPage.currentStreamingPlaylistItem;
            int index = -1;
            // The current station is found by id, not by object identity, so a cached copy of the
            // same station matches.
            if (current != null && current.getId() != null) {
                for (int i = 0; i < known.size(); i++) {
                    if (known.get(i) != null && current.getId().equals(known.get(i).getId())) {
                        index = i;
                        break;
                    }
                }
            }
            // Wraps around both ends. With five cached stations, previous from index 0 gives
            // (0-1+5)%5 = 4 and next from index 4 gives 0; when the current station is not cached,
            // both directions start at index 0.
            int target = index >= 0
                    ? (index + (next ? 1 : -1) + known.size()) % known.size()
                    : 0;
            StreamingPlaylistItem item = known.get(target);
            if (item == null) return false;
            Log.d(TAG, "skipStationServiceSide " + (next ? "next" : "prev") + " -> " + item.getItemName());
            playStationItem(service, item);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Switches to a station: needs a non-empty stream URL, stops what is playing, builds a radio
     * Song from the station and starts it plus the metadata loop.
     */
    private static void playStationItem(MusicService service, StreamingPlaylistItem radioStation) {
        try {
            if (radioStation == null || radioStation.getItemUrl() == null || radioStation.getItemUrl().length() == 0) return;
            MediaActionHelper.beginStreamLoad();
            // a playing non-radio song is paused first
            if (Constants.selectedSongToPlay != null
                    && !MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                // Only a non-radio song is paused first; a playing radio is stopped by the next
                // call in either case.
                MusicEventsManager.pauseEvent(service, false, false);
            }
            MusicEventsManager.stopRadioLocally(service, false);
            Song radioPlaying = SongsQueryManager.createRadioSong(service, radioStation.getItemUrl());
            radioPlaying.setId(radioStation.getId());
            radioPlaying.setTitle(radioStation.getItemName());
            if (radioStation.getItemIcon() != null) {
                // Every "http:" in the icon link becomes "https:" before it is stored as album
                // art.
                radioPlaying.setAlbumArtLink(radioStation.getItemIcon().replace("http:", "https:"));
            }
            radioPlaying.setBitrate(radioStation.getItemBitRate());
            radioPlaying.setFormat(radioStation.getItemExtension());
            try {
                // Saving to recent stations has its own try, so a failure there still lets the
                // station start; the callback does nothing.
                StorageHelper.putRecentRadioStation(service, radioStation, new MusicCallback() {
                    @Override
                    public void continueLoad(int type, Object object) {
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }
            // The current station is set before playback so skipStationServiceSide can find its
            // position in the cache.
            RadioPage.currentStreamingPlaylistItem = radioStation;
            Constants.selectedSongToPlay = null;
            MediaActionHelper.playSong(service, radioPlaying, false);
            // The metadata loop starts after playSong returns, for the station just set.
            StreamingHelper.startServiceRadioMetaLoop(service);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayFromSearch(final String query, final Bundle extras) {
        super.onPlayFromSearch(query, extras);
        Log.d(TAG, "onPlayFromSearch: " + query);
        try {
            // A null or blank query is treated as a bare play command.
            if (query == null || query.trim().length() == 0) {
                // bare "play": resume
                handlePlayCommand();
                return;
            }
            final MusicService service = musicServiceWeakReference.get();
            if (service == null) return;
            // structured search extras, if any
            final String extraTitle = extras != null ? extras.getString(android.provider.MediaStore.EXTRA_MEDIA_TITLE) : null;
            final String extraAlbum = extras != null ? extras.getString(android.provider.MediaStore.EXTRA_MEDIA_ALBUM) : null;
            final String extraArtist = extras != null ? extras.getString(android.provider.MediaStore.EXTRA_MEDIA_ARTIST) : null;
            final String extraGenre = extras != null ? extras.getString(android.provider.MediaStore.EXTRA_MEDIA_GENRE) : null;
            final String extraPlaylist = extras != null ? extras.getString(android.provider.MediaStore.EXTRA_MEDIA_PLAYLIST) : null;
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        java.util.List<StreamingPlaylistItem> stations = AutoStationCache.snapshot();
                        boolean libraryLoaded = MusicService.songsList != null && !MusicService.songsList.isEmpty();
                        // With no cached stations and no library, top stations are requested;
                        // their callback caches only RADIO_TOP playlist results.
                        if (stations.isEmpty() && !libraryLoaded) {
                            // no library and no cached stations: load the top stations to search
                            try {
                                StreamingHelper.loadTopRadioStations(service, new MusicCallback() {
                                    @Override
                                    public void continueLoad(int callBackType, Object result) {
                                        try {
                                            if (callBackType == Constants.TYPE_CALLBACK.RADIO_TOP.getValue()
                                                    && result instanceof StreamingPlaylist) {
                                                AutoStationCache.putAll(
                                                        ((StreamingPlaylist) result).getPlaylistItems());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This second snapshot holds only stations the callback has already
                            // added by the time it runs.
                            stations = AutoStationCache.snapshot();
                        }
                        // With still nothing to search, the command falls back to plain play.
                        if (!libraryLoaded && stations.isEmpty()) {
                            Log.d(TAG, "onPlayFromSearch - no library and no stations, resuming instead");
                            handlePlayCommand();
                            return;
                        }
                        java.util.ArrayList<String> stationNames = new java.util.ArrayList<String>(stations.size());
                        for (StreamingPlaylistItem station : stations) {
                            // Null stations add an empty name so each name's index still equals
                            // its station's index.
                            stationNames.add(station != null ? station.getItemName() : "");
                        }
                        // The library is copied, so indices returned by the resolver refer to this
                        // copy even if songsList changes meanwhile; null songs add empty strings
                        // to keep all four lists aligned.
                        java.util.ArrayList<Song> library = MusicService.songsList != null
                                ? new java.util.ArrayList<Song>(MusicService.songsList)
                                : new java.util.ArrayList<Song>();
                        java.util.ArrayList<String> titles = new java.util.ArrayList<String>(library.size());
                        java.util.ArrayList<String> artists = new java.util.ArrayList<String>(library.size());
                        java.util.ArrayList<String> albums = new java.util.ArrayList<String>(library.size());
                        java.util.ArrayList<String> genres = new java.util.ArrayList<String>(library.size());
                        for (Song song : library) {
                            titles.add(song != null ? song.getTitle() : "");
                            artists.add(song != null ? song.getArtist() : "");
                            albums.add(song != null ? song.getAlbum() : "");
                            genres.add(song != null ? song.getGenre() : "");
                        }
                        // load the playlists first if they are not there yet
                        java.util.ArrayList<objects.PlayList> playLists = new java.util.ArrayList<objects.PlayList>();
                        java.util.ArrayList<String> playlistNames = new java.util.ArrayList<String>();
                        try {
                            // Playlists are only loaded when a library exists and none are in
                            // memory; null playlists and those without an id are skipped, keeping
                            // playLists and playlistNames aligned.
                            if (libraryLoaded && (MusicService.playLists == null || MusicService.playLists.isEmpty())) {
                                PlayListsManager.getAllPlayLists(service);
                            }
                            if (MusicService.playLists != null) {
                                for (objects.PlayList playList : MusicService.playLists) {
                                    if (playList != null && playList.getId() != null) {
                                        playLists.add(playList);
                                        playlistNames.add(playList.getName());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The resolver returns a type and an index into the list that type was
                        // matched against, or null when nothing matches.
                        AutoBrowseTree.VoiceSearchResult result = AutoBrowseTree.resolveVoiceSearch(
                                query, extraTitle, extraAlbum, extraArtist, extraGenre, extraPlaylist,
                                titles, artists, albums, genres, playlistNames, stationNames);
                        if (result == null) {
                            Log.d(TAG, "onPlayFromSearch - no match, resuming instead");
                            handlePlayCommand();
                            return;
                        }
                        String mediaId = null;
                        // Each index is bounds-checked against its own list; an out-of-range index
                        // leaves mediaId null and triggers the play fallback.
                        if ("station".equals(result.type)) {
                            if (result.index < stations.size() && stations.get(result.index) != null) {
                                mediaId = AutoBrowseTree.stationMediaId(stations.get(result.index).getId());
                            }
                        } else if ("playlist".equals(result.type)) {
                            if (result.index < playLists.size()) {
                                mediaId = AutoBrowseTree.playlistMediaId(playLists.get(result.index).getId());
                            }
                        } else if (result.index < library.size() && library.get(result.index) != null) {
                            Song match = library.get(result.index);
                            // Artist and album matches play the whole artist or album of the
                            // matched song, not just that song.
                            if ("artist".equals(result.type)) {
                                mediaId = AutoBrowseTree.artistMediaId(match.getArtist());
                            } else if ("album".equals(result.type)) {
                                mediaId = AutoBrowseTree.albumMediaId(match.getAlbumId());
                            } else {
                                mediaId = AutoBrowseTree.songMediaId(match.getId());
                            }
                        }
                        if (mediaId == null) {
                            Log.d(TAG, "onPlayFromSearch - unresolvable match, resuming instead");
                            handlePlayCommand();
                            return;
                        }
                        Log.d(TAG, "onPlayFromSearch - matched " + result.type + ": " + mediaId);
                        // The id is parsed again so search takes the exact path a browse tap
                        // takes.
                        playFromParsedId(service, AutoBrowseTree.parseMediaId(mediaId));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Static, so shared by every callback instance; starting at 0 makes the first press count as
     * single, since its delta is the whole current time.
     */
    private static long lastClickTime = 0;

    // The counter turns a burst of headset presses into one action.
    private final HeadsetButton.Counter headsetPresses = new HeadsetButton.Counter();
    /**
     * Bound to the main looper, so the delayed resolve runs on the main thread whichever thread
     * recorded the press.
     */
    private final Handler headsetHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending resolve.
     */
    private final Runnable headsetResolve = this::resolveHeadsetPresses;

    /**
     * Returns false, letting the caller use the 800 ms detector, when there is no database, when
     * the double and triple settings count as legacy, or when anything throws. Otherwise it
     * records the press and returns true.
     */
    private boolean countedHeadsetPress() {
        try {
            if (MusicService.localDataBase == null) return false;
            HeadsetButton.Action doublePress = HeadsetButton.parse(MusicService.localDataBase.getString("headset_double_press"), HeadsetButton.DEFAULT_DOUBLE);
            HeadsetButton.Action triplePress = HeadsetButton.parse(MusicService.localDataBase.getString("headset_triple_press"), HeadsetButton.DEFAULT_TRIPLE);
            if (HeadsetButton.legacy(doublePress, triplePress)) {
                return false;
            }
            headsetPresses.press(System.currentTimeMillis());
            // Each new press cancels the pending resolve, so the 450 ms wait counts from the
            // latest press. Two presses 300 ms apart resolve 450 ms after the second one.
            headsetHandler.removeCallbacks(headsetResolve);
            // When the counter reports the burst complete, resolution happens at once without
            // waiting.
            if (headsetPresses.complete()) {
                resolveHeadsetPresses();
            } else {
                headsetHandler.postDelayed(headsetResolve, 450L);
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private void resolveHeadsetPresses() {
        try {
            // Removes the pending callback, since this method is also called directly when a burst
            // completes early.
            headsetHandler.removeCallbacks(headsetResolve);
            int presses = headsetPresses.take();
            HeadsetButton.Action doublePress = HeadsetButton.parse(MusicService.localDataBase.getString("headset_double_press"), HeadsetButton.DEFAULT_DOUBLE);
            HeadsetButton.Action triplePress = HeadsetButton.parse(MusicService.localDataBase.getString("headset_triple_press"), HeadsetButton.DEFAULT_TRIPLE);

            // The press count is mapped to an action using the user's double- and triple-press
            // settings.
            HeadsetButton.Action action = HeadsetButton.resolve(presses, doublePress, triplePress);

            // Checked after the presses were taken, so a burst while the service is inactive is
            // used up without an action.
            if (!MusicService.isServiceActive) return;

            // Only TOGGLE, NEXT and PREVIOUS do anything; any other resolved action is ignored.
            switch (action) {
                case TOGGLE:
                    handleToggleCommand();
                    break;
                case NEXT:
                    MusicEventsManager.nextEvent(musicServiceWeakReference.get());
                    break;
                case PREVIOUS:
                    MusicEventsManager.previousEvent(musicServiceWeakReference.get());
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Counts a press as a double click when it comes at most 800 ms after the previous one,
     * inclusive.
     */
    private synchronized boolean detectDoubleClickOnMedia(){
        long clickTime = System.currentTimeMillis();
        Log.d(TAG, "clickTime - " + clickTime);
        Log.d(TAG, "lastClickTime - " + lastClickTime);
        Log.d(TAG, "delta - " + (clickTime - lastClickTime));
        if ((clickTime - lastClickTime) <= 800) {
            // The stamp is updated in both branches, so a run of fast presses keeps reporting
            // double clicks: at 1000, 1700 and 2400 ms both later presses have a delta of 700 and
            // return true.
            lastClickTime = clickTime;
            return true;
        } else {
            lastClickTime = clickTime;
            return false;
        }
    }

}
