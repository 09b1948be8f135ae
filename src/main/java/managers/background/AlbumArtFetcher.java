/*
 * Receives queued intents and runs album-art work from them. An album-art search command either
 * looks up art for one song id or starts a scan of every cover. A get-from-URL command passes
 * three string extras to SongsMetaDataHelper to save art. For one song, the album-id cache in
 * SongsMetaDataHelper is checked first. On a miss, art is looked up by album id and then by track
 * id, saved to storage, and the result is broadcast to the UI. Every exception is caught and
 * printed, so a failed work item ends quietly.
 */
package managers.background;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import java.util.HashMap;

import managers.UI.MediaBroadcastManager;
import managers.data.ArrayHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;

import objects.Constants;
import objects.Song;

public class AlbumArtFetcher extends MyServiceImpl2 {
    private static String TAG = "managers.background.AlbumArtFetcher";
    /**
     * Job id passed to the inherited enqueueWork on every call from this class.
     */
    public static final int JOB_ID = 369;

    /**
     * Wraps the inherited four-argument enqueueWork. Any exception it throws is printed and
     * swallowed, so the caller gets no sign that the work was not queued.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, AlbumArtFetcher.class, JOB_ID, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try{
            if (intent.hasExtra("inner_album_art_callback_action")) {
                Log.d(TAG, "AlbumArtFetcher intent has extra: "+ "inner_album_art_callback_action");
                // Falls back to -1 when the extra holds no int value.
                int intentExtraCommand = intent.getIntExtra("inner_album_art_callback_action", -1);
                Log.d(TAG, "AlbumArtFetcher intentExtraCommand: "+ intentExtraCommand);
                String[] extraStrings = intent.getStringArrayExtra("inner_async_callback_strings");
                if(intentExtraCommand == Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue()){
                    // Only the full scan, which has no song id, reports to ArtFillMonitor that a
                    // cover job started; single-song searches do not.
                    if(extraStrings == null || extraStrings.length == 0) {
                        ArtFillMonitor.coverJobStarted();
                    }
                    // search one song, or scan all album covers
                    if(extraStrings != null && extraStrings.length > 0) {
                        // we passed a song id here...
                        searchSongAlbumArtTask(extraStrings[0]);
                    }else{
                        // A null song id selects the full cover scan branch in
                        // searchSongAlbumArtTask.
                        searchSongAlbumArtTask(null);
                    }
                }else if(intentExtraCommand == Constants.ASYNC_TYPE.ALBUM_ART_GET_FROM_URL.getValue()){
                    // save album
                    if(extraStrings != null && extraStrings.length > 0) {
                        // Passes the first three strings, in order, as the arguments.
                        SongsMetaDataHelper.saveSongAlbumArtFromURLTask(this,
                                extraStrings[0], extraStrings[1], extraStrings[2]);
                    }
                }

            }
        }catch (Exception e){
            // A failure from any lookup, save or broadcast called above ends this work item here
            // after printing.
            e.printStackTrace();
        }
    }
    /**
     * A null songId scans every album cover. Otherwise it searches one song and always answers
     * with a broadcast.
     */
    public void searchSongAlbumArtTask(String songId) {
        Log.d(TAG, "searchAlbumArtTask");
        try {
            // A fresh per-song map is made when none exists, or when Constants.searchingAlbums is
            // false. While a search is flagged as running, the existing map and its entries are
            // kept.
            if (null == SongsMetaDataHelper.albumArtPerSong || !Constants.searchingAlbums) {
                SongsMetaDataHelper.albumArtPerSong = new HashMap<>();
            }
            if(songId != null) {
                Log.d(TAG, "searchAlbumArtTask: " + songId);
                Song song = ArrayHelper.getSongFromId(songId);
                // first check for artist and album
                if (song.getArtist() == null ||
                        (song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue)) ||
                        (song.getAlbum() == null ||
                                (song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)))) {
                    // A null artist or album, or one equal to Constants.songArtistDefaultValue
                    // ignoring case, broadcasts null and returns without any lookup.
                    MediaBroadcastManager.artSearchUIBroadcast(this, null);
                    return;
                }
                // run the search
                if (song.getAlbumId() > 0 && SongsMetaDataHelper.albumArtPerAlbumId != null && SongsMetaDataHelper.albumArtPerAlbumId.size() > 0
                        && SongsMetaDataHelper.albumArtPerAlbumId.containsKey(song.getAlbumId())) {
                    // find a value
                    Log.d(TAG, "retrieveAlbumArtByAlbumId: by existing album id?");
                    // The album-id cache holds this album here, so its cached art is
                    // broadcast; otherwise the online search below runs.
                    if (SongsMetaDataHelper.albumArtPerAlbumId.containsKey(song.getAlbumId())) {
                        // Album ids of zero or less never reach this cache branch, so those songs
                        // always go to the lookup branch below.
                        MediaBroadcastManager.artSearchUIBroadcast(this, SongsMetaDataHelper.albumArtPerAlbumId.get(song.getAlbumId()));
                    }
                } else {
                    // save album art cover here
                    String albumArtFileName = SongsMetaDataHelper.generateAlbumArtFileName(song, false);
                    // first search by album id
                    String playingAlbumArt = SongsMetaDataHelper.retrieveAlbumArtByAlbumId(this, song, albumArtFileName);
                    // if still null here? search by track
                    if (playingAlbumArt == null) {
                        // The track-id lookup runs only when the album-id lookup returned null;
                        // both lookups receive the same generated file name.
                        playingAlbumArt = SongsMetaDataHelper.retrieveAlbumArtByTrackId(this, song, albumArtFileName);
                    }
                    // playingAlbumArt can still be null here when both lookups found nothing. It
                    // is passed on as is, and whatever the save returns, null included, is
                    // broadcast.
                    String artSaved = StorageHelper.saveOnlineImageToStorage(this, playingAlbumArt, albumArtFileName);
                    MediaBroadcastManager.artSearchUIBroadcast(this, artSaved);
                }
            }else{
                Log.d(TAG, "searchAlbumArtTask");
                // The scan path sends no broadcast from this method.
                SongsMetaDataHelper.startAlbumCoverScan(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
