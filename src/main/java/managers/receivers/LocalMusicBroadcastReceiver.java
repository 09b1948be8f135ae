/*
 * Routes the app's internal broadcasts to UI work on the Main activity. Each intent carries an int
 * code under one of two keys: "inner_callback_action" for player, radio and exit events, or
 * "callback_async_callback_action" for results of background work such as scans, lyrics, artwork
 * and radio lists. Any payload rides in companion extras. Several branches choose between radio
 * and local-track handling from the shared Constants.selectedSongToPlay, and some read
 * MusicService.player or MusicService.localDataBase. Main is held only weakly, and one outer catch
 * prints any exception, so a failing branch ends handling of that intent without crashing the
 * receiver.
 */
package managers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.ImagesHelper;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;

import objects.Constants;

import view.containers.SlidingUpPanelLayout;
import view.custom.ArtFillSheet;
import view.custom.ListeningStatsView;
import view.custom.menu.MenuSectionType;

/**
 * Keeps only a weak reference to Main, so registering this receiver does not by itself keep the
 * activity alive. Each branch calls get() again rather than caching the result.
 */
@SuppressWarnings("unused")
public class LocalMusicBroadcastReceiver extends BroadcastReceiver {

    /**
     * Tag for every Log.d call in onReceive; being public and static, it is shared by all
     * instances.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static String TAG = BroadcastReceiver.class.getName();

    /**
     * Supplied once by the constructor and never reassigned. It is read by every branch that
     * touches the UI.
     */
    private WeakReference<Main> mainWeakReference;

    /**
     * The caller keeps ownership of the reference; this receiver never clears it.
     */
    public LocalMusicBroadcastReceiver(WeakReference<Main> mainWeakReference) {
        this.mainWeakReference = mainWeakReference;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // The action string gates everything below, and the extras are read only once it
            // matches.
            final String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);
            // Intents with a null action or any action other than
            // Constants.BROADCAST_INTENT_ACTION fall through and are ignored.
            if (intent != null && action != null) {
                if (action.equals(Constants.BROADCAST_INTENT_ACTION)) {
                    // The callback key is checked before the async key, so an intent carrying both
                    // is handled only as a callback.
                    if (intent.hasExtra("inner_callback_action")) {
                        // The code is compared with each TYPE_CALLBACK value in turn, and only the
                        // first equal branch runs.
                        final int actionType = intent.getIntExtra("inner_callback_action", -1);
                        @SuppressWarnings("UnusedAssignment") int[] extraInts = intent.getIntArrayExtra("extra_ints");
                        // Either array is null when the sender attached none; of the callback
                        // branches only RADIO_VOTED reads extraStrings.
                        final String[] extraStrings = intent.getStringArrayExtra("extra_strings");
                        // EXIT closes the activity if it is still reachable.
                        if (actionType == Constants.TYPE_CALLBACK.EXIT.getValue()) {
                            Log.d(TAG, "onReceive - EXIT");
                            Main main = mainWeakReference.get();
                            if (main != null) {
                                // If finishAndRemoveTask throws, the trace is printed and plain
                                // finish() is used instead, so the activity still closes.
                                try {
                                    main.finishAndRemoveTask();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    main.finish();
                                }
                            }
                        } else if (actionType == Constants.TYPE_CALLBACK.NEW_PLAYER.getValue()) {
                            Log.d(TAG, "onReceive - NEW_PLAYER");
                            // In live-radio mode NEW_PLAYER does nothing; otherwise Main is
                            // re-registered only when a service player exists.
                            if(!MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                                //we only refresh if we are not in radio mode
                                if(MusicService.player != null) {
                                    // Makes Main the UI-change listener of AudioPlayer432, so
                                    // player state changes reach the activity.
                                    AudioPlayer432.setOnPlayerUIChangedListener(mainWeakReference.get());
                                }
                            }
                        } else if (actionType == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {
                            Log.d(TAG, "onReceive - PLAY_ACTION");
                            // PLAY_ACTION starts the radio UI for a radio selection. For a local
                            // track it re-attaches the listener and toggles play, but only when a
                            // player exists.
                            if(MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                                mainWeakReference.get().radioPage.startRadioUI(true);
                            } else {
                                if(MusicService.player != null) {
                                    AudioPlayer432.setOnPlayerUIChangedListener(mainWeakReference.get());
                                    mainWeakReference.get().playToggle();
                                }
                            }
                            // This runs after both radio and local handling, so scroll suppression
                            // is released whichever path was taken.
                            MediaActionHelper.clearScrollSuppression();
                        } else if (actionType == Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue()) {
                            Log.d(TAG, "onReceive - PAUSE_ACTION");
                            if(MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                                // PAUSE_ACTION affects only the radio UI; a local track's paused
                                // state is applied by TRACK_PAUSED instead.
                                mainWeakReference.get().radioPage.stopRadioUI();
                            }
                        } else if (actionType == Constants.TYPE_CALLBACK.BYPASS.getValue()) {
                            // BYPASS is only logged.
                            Log.d(TAG, "onReceive - BYPASS");
                        } else if (actionType == Constants.TYPE_CALLBACK.REPEAT.getValue()) {
                            Log.d(TAG, "onReceive - REPEAT");
                            mainWeakReference.get().bigPlayerView.handleSmallPlayerRepeatButtonUi();
                        } else if (actionType == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {
                            Log.d(TAG, "onReceive - SHUFFLE");
                            mainWeakReference.get().bigPlayerView.handleSmallPlayerShuffleUi();
                        } else if (actionType == Constants.TYPE_CALLBACK.TRACK_STARTED.getValue()) {
                            Log.d(TAG, "onReceive - TRACK_STARTED");
                            // TRACK_STARTED updates the play state, releases scroll suppression,
                            // then hides the radio now-playing banner.
                            mainWeakReference.get().playToggle();
                            MediaActionHelper.clearScrollSuppression();
                            // The banner step has its own catch, so its failure is printed here
                            // and never reaches the outer handler.
                            try {
                                if (mainWeakReference.get().radioPage != null) {
                                    mainWeakReference.get().radioPage.updateNowPlayingBannerVisibility(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (actionType == Constants.TYPE_CALLBACK.TRACK_END.getValue()) {
                            Log.d(TAG, "onReceive - TRACK_END");
                            // Listen time is recorded in its own try, so a failure there cannot
                            // stop the advance to the next track below.
                            try {
                                ListeningStatsView.recordListenTime(mainWeakReference.get(), 3);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // At the end of a track the next one is requested through
                            // MediaActionHelper.nextCommand with the flags true and false.
                            MediaActionHelper.nextCommand(mainWeakReference.get(), true, false);
                        } else if (actionType == Constants.TYPE_CALLBACK.TRACK_PAUSED.getValue()) {
                            Log.d(TAG, "onReceive - TRACK_PAUSED");
                            // TRACK_PAUSED mirrors TRACK_STARTED: it updates the pause state and
                            // releases scroll suppression.
                            mainWeakReference.get().pauseToggle();
                            MediaActionHelper.clearScrollSuppression();
                        } else if (actionType == Constants.TYPE_CALLBACK.TRACK_PITCH.getValue()) {
                            Log.d(TAG, "onReceive - TRACK_PITCH");
                            // Track pitch changes refresh the bypass UI with false and false. The
                            // radio branches below pass true together with the current selection's
                            // isOverride432() value.
                            mainWeakReference.get().bigPlayerView.handleSmallPlayerSongBypassUi(false, false);
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_START.getValue()) {
                            Log.d(TAG, "onReceive - RADIO_START");
                            // RADIO_START passes false here, while the async START_PLAYING_RADIO
                            // passes true to the same method.
                            mainWeakReference.get().radioPage.startRadioByService(false);
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_STOP.getValue()) {
                            Log.d(TAG, "onReceive - RADIO_STOP");
                            mainWeakReference.get().radioPage.stopRadioByService();
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_NEXT_STATION.getValue()) {
                            Log.d(TAG, "onReceive - RADIO_NEXT_STATION");
                            // Station skipping is guarded against a null radioPage.
                            // Previous-station below uses the same call with false instead of
                            // true.
                            if (mainWeakReference.get().radioPage != null) {
                                mainWeakReference.get().radioPage.playAdjacentStation(true);
                            }
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_PREVIOUS_STATION.getValue()) {
                            Log.d(TAG, "onReceive - RADIO_PREVIOUS_STATION");
                            if (mainWeakReference.get().radioPage != null) {
                                mainWeakReference.get().radioPage.playAdjacentStation(false);
                            }
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_PITCH.getValue()) {
                            Log.d(TAG, "onReceive - RADIO_PITCH");
                            mainWeakReference.get().bigPlayerView.handleSmallPlayerSongBypassUi(true, Constants.selectedSongToPlay.isOverride432());
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_STARTED.getValue()) {
                            // Order on RADIO_STARTED: show the radio UI, stop any progress
                            // indicator, then sync the pitch-bypass controls with the selected
                            // station.
                            Log.d(TAG, "onReceive - RADIO_STARTED");
                            mainWeakReference.get().radioPage.startRadioUI(true);
                            mainWeakReference.get().radioPage.stopProgressIfNeeded();
                            mainWeakReference.get().bigPlayerView.handleSmallPlayerSongBypassUi(true, Constants.selectedSongToPlay.isOverride432());
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_STOPPED.getValue()) {
                            // The radio UI is stopped only if the current selection is a radio
                            // object; otherwise only the now-playing banner is hidden.
                            if(MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                                Log.d(TAG, "onReceive - RADIO_STOPPED");
                                mainWeakReference.get().radioPage.stopRadioUI();
                            } else {
                                try {
                                    if (mainWeakReference.get().radioPage != null) {
                                        mainWeakReference.get().radioPage.updateNowPlayingBannerVisibility(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (actionType == Constants.TYPE_CALLBACK.RADIO_VOTED.getValue()) {
                            // This branch expects a non-null extra_strings array with at least one
                            // element. Otherwise the index throws and the outer catch ends
                            // handling.
                            Log.d(TAG, "onReceive - RADIO_VOTED: " + extraStrings[0]);
                            // The whole string array is handed to radioPage.continueLoad, tagged
                            // with the RADIO_VOTED code.
                            mainWeakReference.get().radioPage.continueLoad(Constants.TYPE_CALLBACK.RADIO_VOTED.getValue(), extraStrings);
                        } else if (actionType == Constants.TYPE_CALLBACK.RE_SCAN.getValue()) {
                            Log.d(TAG, "onReceive - RE_SCAN");
                            // RE_SCAN asks Main to reload the song list through its delayed
                            // reload.
                            mainWeakReference.get().reloadSongsDelay();
                        } else if(actionType == Constants.TYPE_CALLBACK.CAST_DEVICE_SELECTED.getValue()) {
                            Log.d(TAG, "onReceive - CAST_DEVICE_SELECTED");
                            // After a cast device is chosen, only the CAST section of the menu is
                            // refreshed.
                            mainWeakReference.get().menuView.updateSection(MenuSectionType.CAST);
                        }
                    } else if (intent.hasExtra("callback_async_callback_action")) {
                        // Async result codes are matched against ASYNC_TYPE values, and their
                        // payloads arrive under the inner_async_callback_* keys.
                        final int actionType = intent.getIntExtra("callback_async_callback_action", -1);
                        if (actionType == Constants.ASYNC_TYPE.SONG_SCAN.getValue()) {
                            Log.d(TAG, "onReceive - SONG_SCAN");
                            // The scanning-finished UI work is delegated to PlayerUiHelper with
                            // the weak reference itself, not the resolved activity.
                            PlayerUiHelper.finishScanningMedia(mainWeakReference);
                        } else if (actionType == Constants.ASYNC_TYPE.RADIO_SCAN.getValue()) {
                            // RADIO_SCAN results are only logged.
                            Log.d(TAG, "onReceive - RADIO_SCAN");

                        } else if (actionType == Constants.ASYNC_TYPE.LYRICS_LOAD.getValue()) {
                            Log.d(TAG, "onReceive - LYRICS_LOAD");
                            String songLyrics = intent.getStringExtra("inner_async_callback_string");
                            // Loaded lyrics are applied only while the big player panel is
                            // expanded or anchored, or while a metadata view exists. Otherwise the
                            // result is dropped.
                            if(mainWeakReference.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                                    mainWeakReference.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                                mainWeakReference.get().bigPlayerView.songLyricsView.lyricsText = songLyrics;
                                mainWeakReference.get().bigPlayerView.songLyricsView.finishUpdatingLyrics(songLyrics);
                            } else if(mainWeakReference.get().extraViewContainer.getMetaDataView() != null) {
                                mainWeakReference.get().bigPlayerView.songLyricsView.lyricsText = songLyrics;
                                mainWeakReference.get().bigPlayerView.songLyricsView.finishUpdatingLyrics(songLyrics);
                            }
                        } else if (actionType == Constants.ASYNC_TYPE.LYRICS_SEARCH.getValue()) {
                            Log.d(TAG, "onReceive - LYRICS_SEARCH");
                            String searchedLyric = intent.getStringExtra("inner_async_callback_string");
                            // Searched lyrics are stored and shown with no panel-state check,
                            // unlike LYRICS_LOAD above.
                            mainWeakReference.get().bigPlayerView.songLyricsView.lyricsText = searchedLyric;
                            mainWeakReference.get().bigPlayerView.songLyricsView.finishLookingForLyricsOnline();
                        } else if (actionType == Constants.ASYNC_TYPE.LYRICS_UPDATE.getValue()) {
                            Log.d(TAG, "onReceive - LYRICS_UPDATE");
                            String newLyrics = intent.getStringExtra("inner_async_callback_string");
                            // LYRICS_UPDATE hands the text straight to finishUpdatingLyrics
                            // without first storing it in lyricsText.
                            mainWeakReference.get().bigPlayerView.songLyricsView.finishUpdatingLyrics(newLyrics);
                        } else if (actionType == Constants.ASYNC_TYPE.SONG_SELECT.getValue()) {
                            Log.d(TAG, "onReceive - SONG_SELECT");
                            int selectedSongPosition = intent.getIntExtra("inner_async_callback_int", -1);
                        } else if (actionType == Constants.ASYNC_TYPE.FILES_SCAN.getValue()) {
                            Log.d(TAG, "onReceive - FILES_SCAN");
                            // The whole intent is forwarded, so the folders page reads its own
                            // extras.
                            mainWeakReference.get().foldersPage.finishDirectoryLoading(intent);
                        } else if (actionType == Constants.ASYNC_TYPE.LOAD_NEXT_SONG.getValue()) {
                            Log.d(TAG, "onReceive - LOAD_NEXT_SONG");
                            String nextSong = intent.getStringExtra("inner_async_callback_string");
                            // The next-song decision is applied only while the next-song view is
                            // visible; otherwise the result is discarded.
                            if (mainWeakReference.get().bigPlayerView.nextSongView.getVisibility() == View.VISIBLE) {
                                mainWeakReference.get().bigPlayerView.nextSongView.finishDecidingNextSong(mainWeakReference, nextSong);
                            }
                        } else if (actionType == Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue()) {
                            try {
                                Log.d(TAG, "onReceive - ALBUM_ART_SEARCH");
                                // The string is either the literal marker "FINISHED", which ends
                                // the search, or an artwork location passed to the metadata view.
                                String url = intent.getStringExtra("inner_async_callback_string");
                                if (url != null) {
                                    Log.d(TAG, "onReceive - ALBUM_ART_SEARCH: " + url);
                                }
                                if (url != null && url.equals("FINISHED")) {
                                    if (url != null && url.equals("FINISHED")) {
                                        AlertHelper.albumArtSearchFinished(mainWeakReference);
                                    }
                                } else {
                                    // Any other value, including null, goes to the metadata view.
                                    // Failures there are caught by this branch's own handler.
                                    mainWeakReference.get().extraViewContainer.getMetaDataView().newArtworkFromLocalOrNetwork(url);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (actionType == Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH.getValue()) {
                            try {
                                Log.d(TAG, "onReceive - ARTIST_ALBUM_ART_SEARCH");
                                // The boolean payload, false by default, decides whether artist
                                // views are refreshed at all.
                                boolean refreshPage = intent.getBooleanExtra("inner_async_callback_boolean", false);
                                Log.d(TAG, "refresh artists? - " + refreshPage);
                                if (refreshPage) {
                                    try {
                                        // Outside the inner artist screen, the artists grid list
                                        // is replaced with an empty list and the page is rebuilt.
                                        // Inside it, only the header cover is refreshed.
                                        if (Constants.whichFragment != Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                                            mainWeakReference.get().artistsPage.localSongsGrid = new LinkedList<>();
                                            mainWeakReference.get().artistsPage.restartViews();
                                        } else {
                                            mainWeakReference.get().innerContainerView.recycler.listHeaderView.setViewAlbumCoverFromArtist();
                                        }
                                        // Clears the stored "artist_art_search" flag, which the
                                        // SONGS_EXTRA_SCAN branch reads to choose how to start
                                        // artist art fetching.
                                        MusicService.localDataBase.putBoolean("artist_art_search", false);
                                        // Notifies the art-fill sheet that the pass has been
                                        // saved, passing false.
                                        ArtFillSheet.onPassSaved(mainWeakReference.get(), false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (actionType == Constants.ASYNC_TYPE.GENRE_ART_FILL.getValue()) {
                            try {
                                boolean refreshPage = intent.getBooleanExtra("inner_async_callback_boolean", false);
                                if (refreshPage) {
                                    // Glide's memory cache is cleared before the adapters are
                                    // notified, so the rebinding adapters cannot reuse cached
                                    // bitmaps.
                                    ImagesHelper.clearGlideMemory(mainWeakReference.get().getApplicationContext());
                                    PlayerUiHelper.notifyAllAdapters(mainWeakReference);
                                }
                                // This runs whether or not a refresh happened, so the art-fill
                                // sheet is always notified of the finished pass.
                                ArtFillSheet.onPassSaved(mainWeakReference.get(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (actionType == Constants.ASYNC_TYPE.RADIO_FAV_INSERT.getValue()) {
                            Log.d(TAG, "onReceive - RADIO_FAV_INSERT");
                            // After a favourite is inserted, both the radio page's favourites row
                            // and the big player's favourites are refreshed.
                            StreamingHelper.initFavouritesIfNeeded(mainWeakReference.get().radioPage.favoritesHorizontalRecyclerView, mainWeakReference.get().radioPage);
                            mainWeakReference.get().bigPlayerView.initFavorites();
                        } else if (actionType == Constants.ASYNC_TYPE.RADIO_RECENT_INSERT.getValue()) {
                            Log.d(TAG, "onReceive - RADIO_RECENT_INSERT");
                            // After a recent station is inserted, only the radio page's recents
                            // row is refreshed.
                            StreamingHelper.initRecentsIfNeeded(mainWeakReference.get().radioPage.recentsHorizontalRecyclerView, mainWeakReference.get().radioPage);
                        } else if (actionType == Constants.ASYNC_TYPE.SONG_LIST_PITCH.getValue()) {
                            Log.d(TAG, "onReceive - SONG_LIST_PITCH");
                            boolean pitched = intent.getBooleanExtra("inner_async_callback_boolean", false);
                            // The pitched flag, false by default, is applied to every song list
                            // through PlayerUiHelper.
                            PlayerUiHelper.handleSongListBypasses(mainWeakReference, pitched);
                        } else if (actionType == Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue()) {
                            Log.d(TAG, "onReceive - COMBINE_ALBUM_ART");
                            byte[] encoded = intent.getByteArrayExtra("inner_async_callback_bytes");
                            // The combined cover arrives as a byte array and is handed as-is to
                            // the playlist page.
                            mainWeakReference.get().playListPage.setViewAlbumCoverFromBitmap(encoded);
                        } else if (actionType == Constants.ASYNC_TYPE.START_PLAYING_RADIO.getValue()) {
                            Log.d(TAG, "onReceive - START_PLAYING_RADIO");
                            mainWeakReference.get().radioPage.startRadioByService(true);
                        } else if (actionType == Constants.ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue()) {
                            Log.d(TAG, "onReceive - SONGS_EXTRA_SCAN");
                            boolean needsRefresh = intent.getBooleanExtra("inner_async_callback_boolean", false);
                            // Adapters are refreshed only when the scan reports changes and no
                            // main scan is running. In every other case, including a refresh
                            // request during scanning, no refresh happens.
                            if (!Constants.isScanning && needsRefresh) {
                                Log.d(TAG, "SONGS_EXTRA_SCAN needsRefresh");
                                PlayerUiHelper.notifyAllAdaptersAlbumRefresh(mainWeakReference);
                            } else {
                                Log.d(TAG, "SONGS_EXTRA_SCAN no need to Refresh");
                            }
                            // When the flag is true, artist art fetching is started through an
                            // intent. Otherwise the loader runs directly on the shared thread
                            // pool.
                            Boolean triedToGetArtists = MusicService.localDataBase.getBoolean("artist_art_search");
                            if (triedToGetArtists) {
                                Log.d(TAG, "SONGS_EXTRA_SCAN try get artists");
                                IntentManager.startArtistArtFetcher(context);
                            } else {

                                // The application context is captured for the background task, so
                                // it does not keep the receiver's context after onReceive returns.
                                final Context appContext = context.getApplicationContext();
                                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Exceptions inside the pooled task are printed there,
                                            // because the outer catch does not cover work on other
                                            // threads.
                                            ArtistArtFetcher.loadArtistAlbumArtTask(appContext);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // An intent with neither callback key is passed on only if it carries the
                        // external-intent extra; otherwise it is ignored.
                        if (intent.hasExtra(Constants.EXTERNAL_INTENT_ACTION)) {
                            ExternalIntentReceiver.handleExternalIntent(mainWeakReference, intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
