/*
 * Runs background jobs for the music app, one queued Intent at a time, and reports each result
 * through MediaBroadcastManager. onHandleWork reads an integer command from the extras and
 * dispatches it to a task method. These tasks cover library and folder scans, extra-metadata
 * scans, reading, searching and writing lyrics, the next-song lookup, the recent and favourite
 * lists, and combined playlist art. Tasks work on shared static state in Constants and
 * MusicService, such as the selected song, the current song-id list, the isScanning flags and the
 * localDataBase key/value store. Almost every step catches and prints its own exceptions, so one
 * failing job does not stop later queued work.
 */
package managers.background;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import com.pelvinix.music_pitcher.MusicService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import managers.UI.ImagesHelper;
import managers.UI.MediaBroadcastManager;
import managers.UI.WidgetUiHelper;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.SongsQueryManager;

import objects.Constants;
import objects.LookupText;
import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class AsyncManager extends MyServiceImpl2 {

    /**
     * Fixed job id passed with every enqueue from this class, so all work goes to the same queue.
     */
    public static final int JOB_ID = 528;
    /**
     * Log tag, also passed to MusicPlayingHelper.isRadioActive when deciding whether to load the
     * next song.
     */
    private static String TAG = "managers.background.AsyncManager";

    /**
     * Entry point for callers. Any exception from the inherited enqueueWork overload is printed
     * and swallowed, so callers never learn that queueing failed.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            enqueueWork(context, AsyncManager.class, JOB_ID, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Override of the base class's work hook. "inner_async_callback_action" takes priority over
     * "inner_widget_callback_action". A missing command reads as -1. String-taking tasks get the
     * first element of "inner_async_callback_strings", or null when that array is absent or empty.
     */
    @Override
    protected void onHandleWork(Intent inputIntent) {
        try {
            if (inputIntent.hasExtra("inner_async_callback_action")) {
                Log.d(TAG, "intent has extra: " + "inner_async_callback_action");
                int intentExtraCommand = inputIntent.getIntExtra("inner_async_callback_action", -1);
                Log.d(TAG, "intentExtraCommand: " + intentExtraCommand);
                String[] intentExtraStrings = inputIntent.getStringArrayExtra("inner_async_callback_strings");
                boolean[] intentExtraBooleans = inputIntent.getBooleanArrayExtra("inner_async_callback_booleans");
                inputIntent.getExtras().getParcelable("inner_async_callback_paracelable");
                // Skips the scan while Constants.isScanning is set. songsScanTask checks the flag
                // again, because it is public and can be called directly.
                if ((intentExtraCommand == Constants.ASYNC_TYPE.SONG_SCAN.getValue()) && !Constants.isScanning) {
                    songsScanTask();
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.FILES_SCAN.getValue()) {
                    loadMusicInFoldersTask();
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.RADIO_SCAN.getValue()) {
                    // nothing to do
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.SONG_SELECT.getValue()) {
                    listItemSelectedTask();
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.LYRICS_LOAD.getValue()) {
                    lyricsLoadTask();
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.LYRICS_SEARCH.getValue()) {
                    lyricsSearchTask();
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.LYRICS_UPDATE.getValue()) {
                    if ((intentExtraStrings != null) && (intentExtraStrings.length > 0)) {
                        lyricsUpdateTask(intentExtraStrings[0]);
                    } else {
                        lyricsUpdateTask(null);
                    }
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.LOAD_NEXT_SONG.getValue()) {
                    // The next song is only looked up when the selected song has an id and is not
                    // a radio stream.
                    if ((Constants.selectedSongToPlay != null) && (Constants.selectedSongToPlay.getId() != null) &&
                            !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        nextSongTask();
                    }
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.RECENT_INSERT.getValue()) {
                    if ((intentExtraStrings != null) && (intentExtraStrings.length > 0)) {
                        recentInsertTask(intentExtraStrings[0]);
                    } else {
                        recentInsertTask(null);
                    }
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.RADIO_FAV_INSERT.getValue()) {
                    if ((intentExtraStrings != null) && (intentExtraStrings.length > 0)) {
                        radioFavouritesInsertTask(intentExtraStrings[0]);
                    } else {
                        radioFavouritesInsertTask(null);
                    }
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.RADIO_RECENT_INSERT.getValue()) {
                    if ((intentExtraStrings != null) && (intentExtraStrings.length > 0)) {
                        radioRecentInsertTask(intentExtraStrings[0]);
                    } else {
                        radioRecentInsertTask(null);
                    }
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.SONG_LIST_PITCH.getValue()) {
                    // The first boolean is the pitch flag, and the same value goes to both the
                    // data update and the UI broadcast. When the array is absent, false is used.
                    // An empty array throws, and the outer catch swallows it.
                    if (intentExtraBooleans != null) {
                        ArrayHelper.updateSongsListDataTask(this, MusicService.currentSongsList, intentExtraBooleans[0]);
                        MediaBroadcastManager.updateSongListPitchUIBroadcast(this, intentExtraBooleans[0]);
                    } else {
                        ArrayHelper.updateSongsListDataTask(this, MusicService.currentSongsList, false);
                        MediaBroadcastManager.updateSongListPitchUIBroadcast(this, false);
                    }

                } else if (intentExtraCommand == Constants.ASYNC_TYPE.SONG_LIST_SHUFFLE.getValue()) {
                    ArrayHelper.songsShuffleTask();
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.SONG_LOCK_SCREEN_SHOW.getValue()) {
                    // nothing to do
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue()) {
                    tryCreatePlayListHeader();
                } else if (intentExtraCommand == Constants.ASYNC_TYPE.SONGS_EXTRA_SCAN.getValue()) {
                    getSongsExtras();

                }
            } else if (inputIntent.hasExtra("inner_widget_callback_action")) {
                int intentExtraCommand = inputIntent.getIntExtra("inner_widget_callback_action", -1);
                // Widget commands bypass the async dispatch and go straight to WidgetUiHelper with
                // the raw command value.
                WidgetUiHelper.updateWidget(this, intentExtraCommand);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets isScanning before querying the device, so concurrent SONG_SCAN requests are refused.
     * This method does not clear the flag.
     */
    public void songsScanTask() {

        try {
            if (Constants.isScanning) {
                Log.d(TAG, "songsScanTask - already scanning");
                return;
            }

            // scan all of the songs in the phone again
            Log.d(TAG, "Start Songs Scan");
            Log.d(TAG, "isScanning " + Constants.isScanning);
            Constants.isScanning = true;
            SongsQueryManager.getAllMusicInDevice(this, true);
            Log.d(TAG, "Finish Songs Scan");


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // finishing scan
        MediaBroadcastManager.songScanUIBroadcast(this);

    }

    public void loadMusicInFoldersTask() {
        try {
            // Rescans only Constants.currentFolder, using Constants.isInSD to choose the storage
            // location.
            SongsQueryManager.getAllSongsInSpecificFolder(this, Constants.currentFolder, false, Constants.isInSD);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads extra song data in chunks. It runs only when no library scan or extras scan is running
     * and MusicService.songsList exists.
     */
    private void getSongsExtras() {
        try {
            if (!Constants.isScanning) {
                if (!Constants.isScanningExtras) {
                    if (MusicService.songsList != null) {
                        Constants.isScanningExtras = true;
                        // The chunks below are subList views of this copy, so later changes to
                        // MusicService.songsList do not affect them.
                        List<Song> originalList = new ArrayList<>(MusicService.songsList);
                        List<List<Song>> results = new ArrayList<List<Song>>();
                        int perChunk = 100;
                        // Splits into chunks of 100. For example, 250 songs give [0,100),
                        // [100,200) and [200,250). An empty list gives no chunks.
                        for (int i = 0; i < originalList.size(); i += perChunk) {
                            results.add(originalList.subList(i, Math.min(i + perChunk, originalList.size())));
                        }
                        boolean isFinished = false;
                        // isFinished latches to true after the first chunk that returns true.
                        // Later chunks still run, but their results are ignored. A chunk that
                        // throws is skipped and the loop goes on.
                        for (int i = 0; i < results.size(); i++) {
                            try {
                                if (!isFinished) {
                                    isFinished = SongsQueryManager.getSongsExtraData(this, results.get(i));
                                } else {
                                    SongsQueryManager.getSongsExtraData(this, results.get(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Records in the store that extras were loaded and frees the scan flag.
                        // The finish broadcast is sent only if at least one chunk reported true.
                        MusicService.localDataBase.putBoolean("loading_extras_again", true);
                        Constants.isScanningExtras = false;
                        if (isFinished) {
                            MediaBroadcastManager.finisSongsExtrasUIBroadcast(this, isFinished);
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the selected song's id in the current id list and broadcasts its index.
     */
    public void listItemSelectedTask() {
        try {
            int position = -1;
            if (MusicService.currentSongsList != null) {
                try {
                    // A null selected song throws here and is caught, leaving position at -1, so
                    // nothing is broadcast.
                    position = MusicService.currentSongsList.indexOf(Constants.selectedSongToPlay.getId());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (position >= 0) {
                MediaBroadcastManager.selectSongUIBroadcast(this, position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // LYRICS METHODS
    public void lyricsLoadTask() {
        // Starts with the LYRICS field from the file's tag. On Android Q and later, that value is
        // replaced by Song.getLyrics even when the call returns null.
        String lyricsText = null;
        try {
            AudioFile audioFile = AudioFileIO.read(new File(Constants.selectedSongToPlay.getPath()));
            Tag tag = SongsMetaDataHelper.getAudioTag(audioFile, Constants.selectedSongToPlay.getPath());
            lyricsText = tag.getFirst(FieldKey.LYRICS);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                lyricsText = Constants.selectedSongToPlay.getLyrics(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("lyricsLoadTask", "lyricsText: " + lyricsText);
        // Broadcasts even when both reads failed, so the UI may receive null.
        MediaBroadcastManager.lyricsScanUIBroadcast(this, lyricsText);
    }

    /**
     * Looks up lyrics online for the selected song. returnedText starts as an empty string and
     * stays empty on any failure, so the broadcast always fires.
     */
    public void lyricsSearchTask() {
        String returnedText = "";
        try {
            String songSearchName = Constants.selectedSongToPlay.getArtist();
            // The artist and title are cleaned by LookupText before use. The raw artist is also
            // passed when cleaning the title.
            songSearchName = LookupText.cleanArtist(songSearchName);
            String titleSearchName = Constants.selectedSongToPlay.getTitle();
            titleSearchName = LookupText.cleanLibraryTitle(titleSearchName, Constants.selectedSongToPlay.getArtist());

            String requestString;
            // Both query values are URL-encoded as UTF-8 so spaces and symbols survive in the GET
            // URL.
            requestString = "http://api.chartlyrics.com/apiv1.asmx/SearchLyricDirect?artist=" + URLEncoder.encode(songSearchName, "UTF-8") + "&song=" + URLEncoder.encode(titleSearchName, "UTF-8");
            Log.d("checkForMissingLyricsTask", "URL - " + requestString);
            String[] networkResponse = NetworkHelper.createGETRequest(this, requestString, null);

            // The response array holds a status in [0] and the body in [1]. An "error" status (any
            // case) or a null response leaves the empty result.
            if ((networkResponse != null) && !networkResponse[0].equalsIgnoreCase("error")) {
                try {
                    Log.d("Response From Server On Existing Detilas", networkResponse[1]);
                    returnedText = SongsMetaDataHelper.parseLyricsAnswer(networkResponse[1]);
                    Log.d(TAG, "lyrics: " + returnedText);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MediaBroadcastManager.lyricsSearchUIBroadcast(this, returnedText);

    }

    /**
     * Writes lyricsText into the selected song's tag, then persists it with commit followed by
     * AudioFileIO.write.
     */
    public void lyricsUpdateTask(final String lyricsText) {
        try {
            AudioFile audioFile = AudioFileIO.read(new File(Constants.selectedSongToPlay.getPath()));
            Log.d(TAG, lyricsText);
            Tag tag = SongsMetaDataHelper.getAudioTag(audioFile, Constants.selectedSongToPlay.getPath());
            tag.setField(FieldKey.LYRICS, lyricsText);
            audioFile.commit();
            AudioFileIO.write(audioFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Broadcasts the requested text even if the write failed, so the UI shows what was asked
        // for rather than what was saved.
        MediaBroadcastManager.lyricsUpdateUIBroadcast(this, lyricsText);
    }

    /**
     * Asks SongsQueryManager for the next song and broadcasts its id, or null when there is none.
     */
    public void nextSongTask() {
        try {
            Song nextSong = SongsQueryManager.decideNextSongIfExists(this);
            String id_to_send = null;
            if (nextSong != null) {
                id_to_send = nextSong.getId();
            }
            MediaBroadcastManager.nextSongUIBroadcast(this, id_to_send);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a song to the recent list stored under "recent_songs_ids". An id that resolves to no
     * song returns with no change.
     */
    public void recentInsertTask(String songID) {
        List<String> tempArray = new LinkedList<>();
        List<String> tempArray1;
        Song songToCheck = ArrayHelper.getSongFromId(songID);
        if (songToCheck == null) {
            return;
        }
        try {
            // A missing or empty stored list skips the album check and stores a one-entry list, in
            // the else branch.
            if ((MusicService.localDataBase.getList("recent_songs_ids") != null) && !MusicService.localDataBase.getList("recent_songs_ids").isEmpty()) {
                try {
                    tempArray = new LinkedList<String>(SongsQueryManager.getRecentMusicTracks(this));
                    // Removes repeated ids from the recent tracks while keeping the first
                    // occurrence and order.
                    Set<String> hs = new LinkedHashSet<>();
                    hs.addAll(tempArray);
                    tempArray1 = new LinkedList<>(hs);
                    try {
                        for (int i = 0; i < tempArray1.size(); i++) {
                            try {
                                Song tempSong = ArrayHelper.getSongFromId(tempArray1.get(i));
                                Log.d(TAG, "Previous Recent - " + tempSong.getAlbum());
                                Log.d(TAG, "Check New Recent - " + songToCheck.getAlbum());
                                // If any recent entry shares the new song's album id, the method
                                // returns without changes. An entry that fails to resolve throws,
                                // is caught, and the loop continues.
                                if (tempSong.getAlbumId() == songToCheck.getAlbumId()) {
                                    Log.d(TAG, "New Recent Already in List - " + songToCheck.getAlbum());
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Trimming works on the stored list itself, not on the de-duplicated one
                        // checked above.
                        tempArray = MusicService.localDataBase.getList("recent_songs_ids");
                        // Keeps only indices 0 to 2 when there are more than 3. Walking backwards
                        // keeps those indices stable while removing. For example, 5 entries become
                        // 3, and the insert makes 4.
                        if (tempArray.size() > 3) {
                            for (int i = tempArray.size() - 1; i >= 0; i--) {
                                if (i > 2) {
                                    tempArray.remove(i);
                                }
                            }

                        }
                        Log.d(TAG, "Add Recent - " + songToCheck.getAlbum());
                        // The newest song goes to the front, so the list is most recent first.
                        tempArray.add(0, songToCheck.getId());
                        MusicService.localDataBase.putList("recent_songs_ids", new ArrayList<>(tempArray));

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    tempArray.add(songToCheck.getId());
                    MusicService.localDataBase.putList("recent_songs_ids", new ArrayList<>(tempArray));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the recent radio stations as JSON strings under "recent_radio_stations" and then
     * broadcasts the change.
     */
    public void radioRecentInsertTask(String radioStationJson) {
        try {
            Log.d("radioRecentInsertTask", radioStationJson + "");
            if ((MusicService.localDataBase.getList("recent_radio_stations") != null) && !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()) {
                try {
                    List<String> tempArray = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
                    // Duplicates are found by exact string match. The early return also skips the
                    // broadcast at the end.
                    if (tempArray.contains(radioStationJson)) {
                        Log.d(TAG, "Radio Already in Recent - " + radioStationJson);
                        return;
                    }
                    // Keeps indices 0 to 9 when there are more than 10. For example, 12 entries
                    // become 10, and the insert makes 11. A list of exactly 10 also becomes 11.
                    if (tempArray.size() > 10) {
                        for (int i = tempArray.size() - 1; i >= 0; i--) {
                            if (i > 9) {
                                tempArray.remove(i);
                            }
                        }

                    }
                    Log.d(TAG, "Add Radio Recent - " + radioStationJson);
                    tempArray.add(0, radioStationJson);

                    // LinkedHashSet keeps the first occurrence, so the new entry at the front
                    // survives de-duplication and order is kept.
                    Set<String> hs = new LinkedHashSet<>();
                    hs.addAll(tempArray);
                    List<String> tempArray1 = new LinkedList<>(hs);
                    MusicService.localDataBase.putList("recent_radio_stations", new ArrayList<>(tempArray1));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    List<String> tempArray = new LinkedList<>();
                    tempArray.add(radioStationJson);
                    MusicService.localDataBase.putList("recent_radio_stations", new ArrayList<>(tempArray));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MediaBroadcastManager.radioRecentsUIBroadcast(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same insert, trim and de-duplicate logic as the recent stations, stored separately under
     * "favourite_radio_stations". A duplicate returns without broadcasting.
     */
    public void radioFavouritesInsertTask(String radioStationJson) {
        try {

            Log.d("radioFavouritesInsertTask", radioStationJson + "");
            if ((MusicService.localDataBase.getList("favourite_radio_stations") != null) && !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()) {
                try {
                    List<String> tempArray = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));

                    if (tempArray.contains(radioStationJson)) {
                        Log.d(TAG, "Radio Already in Favourites - " + radioStationJson);
                        return;
                    }
                    if (tempArray.size() > 10) {
                        for (int i = tempArray.size() - 1; i >= 0; i--) {
                            if (i > 9) {
                                tempArray.remove(i);
                            }
                        }

                    }
                    Log.d(TAG, "Add Radio Favourite - " + radioStationJson);
                    tempArray.add(0, radioStationJson);

                    Set<String> hs = new LinkedHashSet<>();
                    hs.addAll(tempArray);
                    List<String> tempArray1 = new LinkedList<>(hs);
                    MusicService.localDataBase.putList("favourite_radio_stations", new ArrayList<>(tempArray1));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    List<String> tempArray = new LinkedList<>();
                    tempArray.add(radioStationJson);
                    MusicService.localDataBase.putList("favourite_radio_stations", new ArrayList<>(tempArray));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MediaBroadcastManager.radioFavouritesUIBroadcast(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one header image from the thumbnails of up to the first four songs in the current
     * list, then broadcasts it as JPEG bytes or null.
     */
    private void tryCreatePlayListHeader() {
        try {
            Bitmap finalCombinedArt = null;
            ArrayList<Bitmap> bitmapsToCobine = new ArrayList<>(MusicService.currentSongsList.size());
            // Caps at 4. A list of 2 ids checks just those 2, and an empty list checks none.
            int sizeToCheck = 4;
            if (MusicService.currentSongsList.size() < 4) {
                sizeToCheck = MusicService.currentSongsList.size();
            }

            for (int i = 0; i < sizeToCheck; i++) {
                try {
                    Bitmap tempArt = null;
                    Song tempSong = ArrayHelper.getSongFromId(MusicService.currentSongsList.get(i));
                    if (tempSong != null) {
                        tempArt = tempSong.getThumbAlbumArtBitmap(this);
                        // Thumbnails that are null, zero-sized or recycled are left out, so fewer
                        // than four images can reach combineAlbumArt.
                        if ((tempArt != null) && (tempArt.getByteCount() > 0) && !tempArt.isRecycled()) {
                            tempArt = ImagesHelper.rescaleBitmap(true, tempArt);
                            bitmapsToCobine.add(tempArt);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finalCombinedArt = ImagesHelper.combineAlbumArt(bitmapsToCobine);

            // The combined image is rescaled again and compressed at JPEG quality 100. A null or
            // empty result sends null instead.
            if ((finalCombinedArt != null) && (finalCombinedArt.getByteCount() > 0)) {
                finalCombinedArt = ImagesHelper.rescaleBitmap(true, finalCombinedArt);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                finalCombinedArt.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                MediaBroadcastManager.combinedPlaylistAlbumsUIBroadcast(this, stream.toByteArray());
            } else {
                MediaBroadcastManager.combinedPlaylistAlbumsUIBroadcast(this, null);

            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Any failure, such as a null current list, still sends null so the UI is not left
                // waiting. A second failure here is printed.
                MediaBroadcastManager.combinedPlaylistAlbumsUIBroadcast(this, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

}
