/*
 * Persists and restores storage roots, the last-played selection, the last UI position, playlist
 * and settings backups, radio favourites and recents, and album-art files, through static methods
 * that share static state in Constants and MusicService. initStorageParams runs first: it resolves
 * storage roots, makes sure MusicService.localDataBase exists and builds the app folders that most
 * other methods rely on. saveLastSongState and saveLastUIState write keys such as song_id,
 * song_path and playlist_id. loadLastSongState, loadLastUIState and restoreLastSelectionForSession
 * read those keys back, and the clear methods reset them. Backups sit under
 * Documents/<app_name>/Backups, each written by a save method and read by its paired load. Most
 * methods catch and log their own exceptions.
 */
package managers.data;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.art.colorparser.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import managers.UI.ImageCompression;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.auto.AutoStationCache;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.data.database.LocalDataBase;
import managers.other.IntentManager;
import managers.pulse.PulseTracker;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.LibraryFileCheck;
import objects.PlayList;
import objects.RadioAccess;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

import view.custom.RadioHorizontalRecyclerView;

public class StorageHelper {


    public static final Uri MEDIA_CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final android.net.Uri PLAYLIST_URI = MediaStore.Audio.Playlists.getContentUri("external");

    private static final String TAG = StorageHelper.class.getName();

    // Guard flags that keep loadLastUIState from restoring the inner UI more than once.
    // Reset by allowInnerRestore().
    private static boolean innerRestoreDone = false;
    /**
     * firstUiRestoreDone is set only when Main already has its localSongsList, so an early call
     * made before that list exists does not use up the all-songs restore.
     */
    private static boolean firstUiRestoreDone = false;

    /** Reset the guard flags so a fresh queue can restore its inner UI. */
    public static void allowInnerRestore()
    {
        innerRestoreDone = false;
        firstUiRestoreDone = false;
    }

    /** External media collection URI for queries and inserts; Files table on API 28 and below. */
    public static Uri getAudioMediaUri()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
    }


    /**
     * Resolves the internal storage root and an SD card root into Constants, then opens the
     * settings database and creates the app folders. The order matters because
     * createFoldersIfNeeded, and the tone copy it schedules, read MusicService.localDataBase. Any
     * exception stops the remaining steps and is only printed, so fields set later in the sequence
     * may stay null.
     */
    public static void initStorageParams(Context context)
    {
        try {

            // 1. Get the app-specific external files directory
            Constants.mostParentPath = context.getExternalFilesDir(null);

            // 2. Cut off the 'Android/...' part to reach the storage root
            Constants.mostParentPath = new File(ExternalStorageHelper.getSubStringBeforeLastMark(Constants.mostParentPath.getPath(), "/Android/"));

            Log.e(TAG, "mostParentPath:" + Constants.mostParentPath.getPath());

            ExternalStorageHelper.prepareStorage(context);

            // The SD root is chosen in a fixed order: EXTERNAL_SD_PATH1, then EXTERNAL_SD_PATH2 if
            // the first left it null, then decideSdCardPath. These fields are read only after
            // prepareStorage has run.
            if (ExternalStorageHelper.EXTERNAL_SD_PATH1 != null) {

                Constants.mostParentSDPath = new File(ExternalStorageHelper.EXTERNAL_SD_PATH1);
            }

            if (Constants.mostParentSDPath == null) {
                //weird phones bug
                if (ExternalStorageHelper.EXTERNAL_SD_PATH2 != null) {
                    Constants.mostParentSDPath = new File(ExternalStorageHelper.EXTERNAL_SD_PATH2);
                }
            }


            if (Constants.mostParentSDPath != null) {
                Log.e(TAG, "mostParentSDPath:" + Constants.mostParentSDPath.getPath());
            }

            // Fall back to a detected SD card path.
            if (Constants.mostParentSDPath == null) {
                Constants.mostParentSDPath = ExternalStorageHelper.decideSdCardPath(context);
            }

            // Keep the original SD card root.
            Constants.sdCardRootOriginal = Constants.mostParentSDPath;

            // Refresh removable volumes off the main thread.
            if (RemovableVolumesHelper.applies()) {
                // The application context is captured for the worker thread so the refresh does
                // not keep the passed-in context, which may be an activity. The thread is started
                // and never joined; nothing here waits for it.
                final Context appContext = context.getApplicationContext();
                new Thread(() -> RemovableVolumesHelper.refresh(appContext),
                        "removable-volumes").start();
            }

            // The database is created here when missing because is_in_sd is read on the next line,
            // and createFoldersIfNeeded reads deleted_tune_check_on_purpose from it through
            // loadExtraMusicFromRaw.
            if (MusicService.localDataBase == null) {
                MusicService.localDataBase = new LocalDataBase(context);
            }
            Constants.isInSD = MusicService.localDataBase.getBoolean("is_in_sd");
            StorageHelper.createFoldersIfNeeded(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the text before the last separator, ignoring one trailing separator: "/a/b/c" and
     * "/a/b/c/" both give "/a/b", while "/a" gives "". A path with no separator, or just "/",
     * makes lastIndexOf return -1. The substring call then throws, so null is returned; a null
     * path also ends in null.
     */
    public static String getParentDirPath(String path) {
        try {
            boolean endsWithSlash = path.endsWith(File.separator);
            return path.substring(0, path.lastIndexOf(File.separatorChar, endsWithSlash
                    ? path.length() - 2
                    : path.length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the temp folder under mainFolderFile when it is absent, so createFoldersIfNeeded
     * must have set mainFolderFile first. When the folder already exists and no player is running,
     * the method only calls MusicPlayingHelper.isRadioActive on the current selection and ignores
     * the result.
     */
    public static void manageTempFolder() {

        Constants.tempFolderFile = new File(Constants.mainFolderFile + File.separator + Constants.tempFolder);
        if (!Constants.tempFolderFile.exists()) {
            Constants.tempFolderFile.mkdirs();
        } else {
            if (MusicService.player == null) {

                MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);

            }
        }
    }

    /**
     * Builds the main folder from the app-specific external files directory plus the app name,
     * then the art, extra, m3u, pls and temp subfolders. Each Constants field is created only
     * while it is null, so repeated calls keep the first paths. Without the media permission the
     * method returns before doing anything, including the tone copy. An exception during folder
     * creation still lets loadExtraMusicFromRaw run.
     */
    public static void createFoldersIfNeeded(Context context) {
        try {

            if (permissionsNeeded(context)) {
                Log.e(TAG, "No Write Permission");
                return;
            }

            //Creating the main and sub folders
            if (Constants.mainFolderFile == null) {
                Constants.mainFolderFile = new File(context.getExternalFilesDir(null) + File.separator + context.getString(R.string.app_name));
                Constants.mainFolderFile.mkdirs();
                Log.d(TAG, "Constants.mainFolderFile: " + Constants.mainFolderFile.getPath() );
            }else{
                Log.d(TAG, "Constants.mainFolderFile: " + Constants.mainFolderFile.getPath() );
            }

            if (Constants.artFolderFile == null) {
                Constants.artFolderFile = new File(Constants.mainFolderFile + File.separator + Constants.artFolder);
                Constants.artFolderFile.mkdirs();
            }
            Log.d(TAG, "Constants.artFolderFile: " + Constants.artFolderFile.getPath() );

            if (Constants.extraFolderFile == null) {

                Constants.extraFolderFile = new File(Constants.mainFolderFile + File.separator + Constants.extraFolder);
                Constants.extraFolderFile.mkdirs();
            }

            if (Constants.m3uFolderFile == null) {
                Constants.m3uFolderFile = new File(Constants.mainFolderFile + File.separator + Constants.m3uFolder);
                Constants.m3uFolderFile.mkdirs();
            }

            if (Constants.plsFolderFile == null) {
                Constants.plsFolderFile = new File(Constants.mainFolderFile + File.separator + Constants.plsFolder);
                Constants.plsFolderFile.mkdirs();
            }

            StorageHelper.manageTempFolder();

        } catch (Exception e) {
            e.printStackTrace();
        }

        loadExtraMusicFromRaw(context);

    }


    /**
     * Sets the song as ringtone at once when the app may already write system settings. Otherwise
     * it opens the system write-settings screen for this package with request code
     * APP_PERMISSION_REQUEST; the ringtone is not set in that case, so the activity result for
     * that code has to do it.
     */
    public static void requestSettingsPermissionCode(Song selectedSongToPlay, Activity context) {
        if (Settings.System.canWrite(context)) {
            SongsQueryManager.setSongAsRingtone(selectedSongToPlay, context);
        } else {//request permission to change settings
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivityForResult(intent, Constants.APP_PERMISSION_REQUEST);
        }
    }

    /**
     * Resolves a name relative to artFolderFile without checking that the file exists. A null name
     * returns null, and an exception such as an unset artFolderFile is swallowed and also gives
     * null.
     */
    public static File loadArtFromInternal(String songArtFullPath) {
        if(songArtFullPath == null)
            return  null;
        try {
            return new File(Constants.artFolderFile.getPath(), songArtFullPath);
        } catch (Exception e) {
        }
        return null;
    }


    //restores the last UI position saved by saveLastUIState
    public static void loadLastUIState(final WeakReference<Main> weakReference) {
        // The saved which_fragment value picks the branch: -1 and 0 mean all songs, 1/10 album,
        // 2/20/200 artist, 3/30 genre, 4/40 playlist, 5 folders and 6 radio. The album, artist,
        // genre and playlist branches set innerRestoreDone before navigating, so a second call
        // returns early until allowInnerRestore runs; folders and radio have no guard. An
        // exception outside the branches' own handlers clears the saved UI state.
        try {
            Log.i(TAG, "load LastUIState:");
            Log.i(TAG, "which_fragment - " + MusicService.localDataBase.getInt("which_fragment"));
            // fills MAIN UI songs list
            boolean alreadySet = firstUiRestoreDone;
            Main activity = weakReference.get();
            if (activity != null && activity.mainPage != null && activity.mainPage.localSongsList != null) {
                firstUiRestoreDone = true;
            }
            switch (MusicService.localDataBase.getInt("which_fragment")) {
                case -1://not started the app
                case 0:
                    if(alreadySet)
                        return;
                    try {
                        Main main = weakReference.get();
                        if (main == null || main.mainPage == null || main.mainPage.localSongsList == null) {
                            return;
                        }
                        // Clears the stored UI keys, writing ALL_SONGS' value as which_fragment,
                        // then copies Main's list into a new LinkedList so
                        // MusicService.currentSongsList is not the same object the page holds.
                        clearLastUIState(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue());
                        MusicService.currentSongsList = new LinkedList<>(main.mainPage.localSongsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 1:
                case 10:
                    if (innerRestoreDone) {
                        return;
                    }
                    Log.i(TAG, "album - " + MusicService.localDataBase.getLong("album_name"));
                    try {
                        // Album ids are stored as longs and clearLastUIState writes 0, so only a
                        // positive id counts as a saved album. innerRestoreDone is set only when
                        // navigation actually starts.
                        if(MusicService.localDataBase.getLong("album_name") > 0) {
                            Constants.currentlySelectedAlbum = MusicService.localDataBase.getLong("album_name");
                            //song is from album
                            innerRestoreDone = true;
                            PlayerUiHelper.goSelectedSongAlbum(weakReference, Constants.currentlySelectedAlbum, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                case 20:
                case 200:
                    if (innerRestoreDone) {
                        return;
                    }
                    try {
                        Log.i(TAG, "artist album - " + MusicService.localDataBase.getLong("artist_album_name"));
                        // Unlike the album branch, this one has no emptiness check: the saved
                        // artist name and artist album id are used even when they are the "" and 0
                        // left by clearLastUIState. currentlySelectedAlbum is reset to -1 before
                        // navigating.
                        Constants.currentlySelectedAlbum = -1;
                        Constants.currentlySelectedArtist = MusicService.localDataBase.getString("artist_name");
                        Constants.currentlySelectedAlbumInArtist = MusicService.localDataBase.getLong("artist_album_name");
                        //song is from artist album
                        innerRestoreDone = true;
                        PlayerUiHelper.goSelectedSongArtist(weakReference, Constants.currentlySelectedArtist, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                case 30:
                    if (innerRestoreDone) {
                        return;
                    }
                    Log.i(TAG, "genre - " + MusicService.localDataBase.getString("genre"));
                    try {
                        if(MusicService.localDataBase.getString("genre") != null) {
                            Constants.currentlySelectedGenre = MusicService.localDataBase.getString("genre");
                            //song is from genre
                            innerRestoreDone = true;
                            PlayerUiHelper.goSelectedSongGenre(weakReference, Constants.currentlySelectedGenre, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 4:
                case 40:
                    if (innerRestoreDone) {
                        return;
                    }
                    try {
                        String playlistId = MusicService.localDataBase.getString("playlist_id");
                        Log.i(TAG, "playlist id - " + playlistId);
                        // When the saved id is the play-next list and the queue is empty, the
                        // branch only logs and leaves the regular list in place. Otherwise the
                        // saved id is compared with each MusicService.playLists entry by id.
                        if (playlistId.equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())) && (MusicService.queueList == null || MusicService.queueList.isEmpty())) {
                            Log.i(TAG, "playlist id - " + playlistId);
                            Log.i(TAG, "Load Regular All Songs");
                        } else if (MusicService.playLists != null && !MusicService.playLists.isEmpty() && playlistId != null && playlistId.length() > 0) {
                            for (PlayList playlist : MusicService.playLists) {
                                if (playlist.getId().equals(playlistId)) {
                                    Constants.currentlySelectedPlayList = playlist;
                                    //song is from playlist
                                    innerRestoreDone = true;
                                    // The tab index comes from TabsManager for the stored tab
                                    // layout rather than a fixed number. The break below leaves
                                    // only the for loop, and the case then ends with its own
                                    // break.
                                    weakReference.get().viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()), false);
                                    PlayListsManager.enterPlaylist(weakReference.get(), Constants.currentlySelectedPlayList.getId(), true);
                                    Log.i(TAG, "song found in playlistFragment");
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 5:
                    try {
                        Log.i(TAG, "last folder path - " + MusicService.localDataBase.getString("last_folder_path"));
                        // The folder restore only switches the pager to the folders tab and does
                        // not reopen a folder. whichFragment is set to FOLDERS even when no
                        // last_folder_path is saved.
                        Constants.whichFragment = Constants.TYPE_FRAGMENT.FOLDERS.getValue();
                        if (MusicService.localDataBase.getString("last_folder_path") != null && MusicService.localDataBase.getString("last_folder_path").length() > 0) {
                            Log.i(TAG, "song found in folder - " + MusicService.localDataBase.getString("last_folder_path"));
                            weakReference.get().viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, Constants.TYPE_FRAGMENT.FOLDERS.getValue()), false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        Log.i(TAG, "last_radio_station_id - " + MusicService.localDataBase.getString("last_radio_station_id"));
                        // Radio is restored only when nothing is selected yet and a station id was
                        // saved; the station is then fetched asynchronously by that single UUID.
                        // In every other case onlyPrepareRadio is reset to false.
                        if (Constants.selectedSongToPlay == null && MusicService.localDataBase.getString("last_radio_station_id") != null && MusicService.localDataBase.getString("last_radio_station_id").length() > 0) {
                            Log.i(TAG, "song is radio - " + MusicService.localDataBase.getString("last_radio_station_id"));
                            //load online radio
                            List<String> radioStationsIds = new ArrayList<>();
                            radioStationsIds.add(MusicService.localDataBase.getString("last_radio_station_id"));
                            StreamingHelper.loadRadioStationsByUUIDs(weakReference.get(), radioStationsIds, Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(), new MusicCallback() {
                                @Override
                                public void continueLoad(int callBackType, final Object callBackObject) {
                                    try {
                                        Log.d(TAG, "loadRadioStationsByUUIDs continueLoad");

                                        if (callBackObject != null) {

                                            // A selection made while the stations were loading
                                            // takes precedence over this restore.
                                            if (Constants.selectedSongToPlay != null) {
                                                Log.d(TAG, "radio restore skipped: a selection appeared meanwhile");
                                                return;
                                            }

                                            // Only the first result item is used because a single
                                            // UUID was requested. A null item list, a null item, a
                                            // collected activity or a missing radio page each end
                                            // the restore without touching the UI.
                                            StreamingPlaylist radioStations = (StreamingPlaylist) callBackObject;
                                            //activate only preparing of player for radio
                                            if(radioStations.getPlaylistItems() == null) {
                                                return;
                                            }
                                            final StreamingPlaylistItem itemToPlay = radioStations.getPlaylistItems().get(0);
                                            if (itemToPlay == null) {
                                                return;
                                            }
                                            final Main main = weakReference.get();
                                            if (main == null) {
                                                Log.d(TAG, "loadRadioStationsByUUIDs weakReference null");
                                                return;
                                            }
                                            if (main.radioPage == null) {
                                                Log.d(TAG, "loadRadioStationsByUUIDs radioPage null");
                                                return;
                                            }
                                            // View.post runs the Runnable on the UI thread, where
                                            // continueLoad and the pager change must run.
                                            // onlyPrepareRadio is set immediately before
                                            // continueLoad handles this item.
                                            main.radioPage.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Constants.onlyPrepareRadio = true;
                                                        main.radioPage.continueLoad(Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(), itemToPlay);
                                                        main.viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, Constants.TYPE_FRAGMENT.RADIO.getValue()), false);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Constants.onlyPrepareRadio = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearLastUIState();
        }
    }

    /**
     * Used when no saved song can be matched and currentSongsList is not ready. It builds an id
     * list from all library songs, sorts it by the sort_by setting, selects the first id and
     * assigns that same list object to both currentSongsList and playingSongsList. An empty
     * library makes get(0) throw to the caller.
     */
    static void pickDefaultSongWhileListNotReady(Context context) {
        Log.d(TAG,"default song fallback because currentSongsList is not ready yet");
        LinkedList<String> defaultLinkedSongList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
        defaultLinkedSongList = ArrayHelper.sortList(defaultLinkedSongList, MusicService.localDataBase.getString("sort_by"));//MusicService.songsList wasn't sorted before
        Constants.selectedSongToPlay = ArrayHelper.getSongFromId(defaultLinkedSongList.get(0));
        MusicService.currentSongsList = defaultLinkedSongList;
        MusicService.playingSongsList = defaultLinkedSongList;

        refreshNotificationForPick(context);
    }

    /**
     * Updates the media session metadata and asks the music service for an UPDATE_ACTION refresh,
     * but only when both a context and a picked song exist. A metadata failure is logged and the
     * service update is still sent.
     */
    static void refreshNotificationForPick(Context context) {
        if(context != null && Constants.selectedSongToPlay != null){
            try {
                MediaActionHelper.initMediaSessionMetadata(context, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            IntentManager.startMusicServiceWithSpecificUpdate(context,Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue(),TAG);
        }
    }

    /**
     * Restores the song saved by saveLastSongState and starts the service in prepare-only mode; it
     * does nothing when a selection already exists. With no saved path it falls back to the first
     * entry of currentSongsList, or to pickDefaultSongWhileListNotReady when that list is empty. A
     * miss on the saved id leaves no selection and onlyPreparePlayer false. Any exception clears
     * the saved song state.
     */
    public static void loadLastSongState(final WeakReference<Main> weakReference, boolean clearLastSong) {
        Log.d(TAG, "try LastSongState");
        try {
            if (Constants.selectedSongToPlay != null) {
                return;
            }
            String song_id = MusicService.localDataBase.getString("song_id");
            Log.d(TAG, "songId: " + song_id);
            String song_path = MusicService.localDataBase.getString("song_path");
            Log.d(TAG, "songPath: " + song_path);
            if (song_path == null || song_path.length() == 0) {
                try {
                    if (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty()) {
                        // onlyPreparePlayer is set before the service is started, so the flag is
                        // already true when the HANDLE_PLAYER request is handled.
                        Constants.onlyPreparePlayer = true;
                        Log.d(TAG, "LastSongState - play default song");
                        Constants.selectedSongToPlay = ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0));
                        PulseTracker.songPrepared(Constants.selectedSongToPlay);
                        IntentManager.startMusicServiceWithExtra(weakReference.get(), Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue());
                    } else if (MusicService.songsList != null) {
                        pickDefaultSongWhileListNotReady(weakReference.get());
                    }
                } catch (Exception ignore) {
                }

                return;
            }

            // The saved id and path are already held in locals, so clearing the stored keys here
            // does not affect the lookup below. A later call made without a new save finds an
            // empty path and takes the default-song branch.
            if (clearLastSong) {
                Log.d(TAG, "clearState");
                clearLastSongState();//because the UI now will be cleared and reset from the previous products of app exit
            }
            if (song_path == null) {
                return;
            }

            Log.i(TAG, "LastSongState");
            Log.i(TAG, "song id - " + song_id);
            Log.i(TAG, "song path - " + song_path);
            int indexOfLastSong = -1;
            if (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty()) {
                indexOfLastSong = MusicService.currentSongsList.indexOf(song_id);
            } else if (MusicService.songsList != null) {
                Log.d(TAG, "indexOfLastSong fallback because currentSongsList is not ready yet");
                indexOfLastSong = ArrayHelper.indexOfSongById(MusicService.songsList, song_id);
            }
            Log.d(TAG, "indexOfLastSong - " + indexOfLastSong);
            Song selectedSongToPlay = null;
            // currentSongsList holds ids while songsList holds Song objects, and the index is read
            // back from the same list it came from. For example, an id found at index 3 of
            // currentSongsList is resolved as currentSongsList.get(3).
            if (indexOfLastSong >= 0 ) {
                if (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty()) {
                    selectedSongToPlay = ArrayHelper.getSongFromId(MusicService.currentSongsList.get(indexOfLastSong));
                } else if (MusicService.songsList != null) {
                    Log.d(TAG, "selectedSongToPlay fallback because currentSongsList is not ready yet");
                    selectedSongToPlay = MusicService.songsList.get(indexOfLastSong);
                }
            }
            if (selectedSongToPlay == null) {
                Constants.onlyPreparePlayer = false;
                Log.d(TAG, "LastSongState - selectedSongToPlay is null");
                Constants.selectedSongToPlay = null;
            } else {
                Constants.onlyPreparePlayer = true;
                Log.d(TAG, "LastSongState - play song");
                Constants.selectedSongToPlay = selectedSongToPlay;
                PulseTracker.songPrepared(selectedSongToPlay);
                Log.d(TAG, "try to start service from last song state");
                IntentManager.startMusicServiceWithExtra(weakReference.get(), Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearLastSongState();
        }
    }


    /**
     * Runs on the shared thread pool and copies one bundled tone into extraFolderFile. The
     * resource and file name follow Constants.whichPitch, and NONE and PURE use the same tone. The
     * data is copied in 1 KB chunks, the finally block closes both streams, and the file path is
     * then passed to SongsMetaDataHelper.notifyMediaScanner.
     */
    private static void loadExtraMusicFromRaw(final Context context) {

        ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
            @Override
            public void run() {
                try {

                    // The copy is skipped when the user deleted the tone on purpose. It also runs
                    // only when extraFolderFile lists no files; a null listing, as for a missing
                    // or unreadable folder, counts as empty.
                    if (MusicService.localDataBase.getBoolean("deleted_tune_check_on_purpose")) {
                        Log.d(TAG, "cancel pure440hztone Saving...");
                    } else if (Constants.extraFolderFile.listFiles() == null || Constants.extraFolderFile.listFiles().length == 0) {
                        InputStream in = null;

                        String fileName = "";
                        if (Constants.whichPitch ==  Constants.SWITCH_PITCH.NONE.getValue()) {
                            Log.d(TAG, "pure440hztone is Saving...");
                            fileName = "pure440hztone.mp3";
                            in = context.getResources().openRawResource(com.pelvinix.music_pitcher.R.raw.pure440hztone);
                        } else if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                            Log.d(TAG, "pure523hztone is Saving...");
                            fileName = "pure523hztone.mp3";
                            in = context.getResources().openRawResource(com.pelvinix.music_pitcher.R.raw.pure523hztone);
                        } else if (Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue()) {
                            Log.d(TAG, "pure440hztone is Saving...");
                            fileName = "pure440hztone.mp3";
                            in = context.getResources().openRawResource(com.pelvinix.music_pitcher.R.raw.pure440hztone);
                        }

                        FileOutputStream out = new FileOutputStream(Constants.extraFolderFile.getPath() + File.separator + fileName);

                        byte[] buff = new byte[1024];
                        int read = 0;
                        try {
                            while ((read = in.read(buff)) > 0) {
                                out.write(buff, 0, read);
                            }
                        } finally {
                            in.close();
                            out.close();

                            Log.d(TAG, fileName + " is Saved...");
                            try {
                                SongsMetaDataHelper.notifyMediaScanner(context, Constants.extraFolderFile.getPath() + File.separator + fileName, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }


    /**
     * Reads Documents/<app_name>/Backups/Playlists/<package>_playlist.json, the file
     * savePlaylistsToFile writes, and merges it into MusicService.playLists. Each entry with a
     * usable name is added unless its id is already present or is the favorites id. Its song ids
     * are then inserted into the playlist with that name. Without media permission the method
     * returns at once; a missing file only logs, and a bad entry is skipped on its own.
     */
    public static void loadPlaylistsFromFile(Context context) {

        if (permissionsNeeded(context)) {

            Log.d(TAG, "No Write Permissions");//update Main UI with no write permission info
            return;
        }
        if (MusicService.playLists == null) {
            Log.e(TAG, "playLists are null");
        }
        try {
            File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), context.getString(R.string.app_name));

            File backupsDocuments = new File(documents + File.separator + "Backups");

            File playlistDocuments = new File(backupsDocuments + File.separator + "Playlists");

            // new File(dir + separator) names the same directory as dir, because java.io.File
            // drops a trailing separator.
            File playlistFile = new File(playlistDocuments + File.separator);

            File file = new File(playlistFile, context.getPackageName() + "_playlist.json");

            //Read text from file
            if (file.exists()) {
                FileInputStream fin = new FileInputStream(file.getAbsoluteFile());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // Expected shape: {"playlists":[{"id","name","path","number","songs":[song ids]},
                // ...]}, matching createPlaylistJSON. A missing "playlists" key throws into the
                // outer handler, and nothing is loaded.
                JSONObject jsonObject = new JSONObject(sb.toString());
                JSONArray playlistsJsonArray = jsonObject.getJSONArray("playlists");
                Log.e(TAG, "playlistsJsonArray: " + playlistsJsonArray.length());


            for (int i = 0; i < playlistsJsonArray.length(); i++) {
                try {
                    if (playlistsJsonArray.getJSONObject(i) != null) {
                        try {//playlist item

                            JSONObject playlistJSONItem = playlistsJsonArray.getJSONObject(i);
                            JSONArray curJsonArray = playlistJSONItem.getJSONArray("songs");
                            String playlistName = playlistJSONItem.optString("name");
                            // optString gives "" for a missing name and the text "null" for a JSON
                            // null, so both of those, like an empty name, skip the entry.
                            if (playlistName == null || playlistName.equals("null") || playlistName.length() == 0)
                                continue;
                            String playlistId = playlistJSONItem.optString("id");
                            String playlistPath = playlistJSONItem.optString("path");

                            // Favorites never become a list entry, but their songs still reach
                            // insertSongsToPlayList below by name, as do the songs of playlists
                            // that already exist.
                            if (!playlistId.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())) && !ArrayHelper.containsPlaylistById(MusicService.playLists, playlistId)) {
                                //FAVORITES PLAYLIST_IDS never gets added
                                Log.d(TAG, "Playlist not already in: " + playlistName);

                                PlayList curPlaylist = new PlayList(playlistName, 0, playlistId, playlistPath);

                                // number is read with getInt, so an entry whose number is missing
                                // or not numeric throws here and is skipped entirely, songs
                                // included.
                                curPlaylist.setNumber(playlistJSONItem.getInt("number"));

                                Log.d(TAG, "Playlist from Device Backup: " + curPlaylist.getName());
                                MusicService.playLists.add(curPlaylist);

                            }
                            LinkedList<String> localPlaylistIdsList = new LinkedList<>();
                            for (int j = 0; j < curJsonArray.length(); j++) {

                                localPlaylistIdsList.add(curJsonArray.optString(j));
                                //songs in playlist without cross checking with songsList for now
                                //each device maybe has different songs in songsList
                            }
                            Log.d(TAG, "Playlist songs: " + curJsonArray.length());
                            PlayListsManager.insertSongsToPlayList(context, playlistName, localPlaylistIdsList, true, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "Playlist from Device Json is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // The list is sorted by title and then by type, so the type sort, applied last, sets
            // the primary order.
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TITLE_ASCENDING);
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TYPE);
            Log.e(TAG, "playLists loaded");
        } else {
            Log.e(TAG, "playLists error");
        }

    } catch (Exception e) {
        e.printStackTrace();
    }

}


    /**
     * Overwrites the app's default shared-preferences XML under the data directory with the copy
     * saved by saveSharedPreferencesToFile. The backup folders are created one level at a time
     * because mkdir makes only the last level. The copy uses FileChannel.transferFrom for the
     * backup's full size. A missing backup throws FileNotFoundException, an IOException, which is
     * logged before the method returns.
     */
    public static void loadSharedPreferencesFromFile(Context context) {
        if (permissionsNeeded(context)) {

            Log.d(TAG, "No Write Permissions");//update Main UI with no write permission info
            return;
        }
        File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), context.getString(R.string.app_name));
        documents.mkdir();

        File backupsDocuments = new File(documents + File.separator + "Backups");
        backupsDocuments.mkdir();

        File settingsDocuments = new File(backupsDocuments + File.separator + "Settings");
        settingsDocuments.mkdir();

        File settingsFile = new File(settingsDocuments + File.separator);
        settingsFile.mkdir();

        File data = Environment.getDataDirectory();

        settingsFile.mkdir();

        if (settingsFile.exists()) {
            String backupDBPath = context.getPackageName() + "_preferences.xml";
            File backupDB = new File(settingsFile, backupDBPath);

            // Environment.getDataDirectory plus "/data/<package>/shared_prefs/" names the app's
            // private preferences folder. When the data directory is /data, the file is
            // /data/data/<package>/shared_prefs/<package>_preferences.xml.
            String originalDBPath = "/data/" + context.getPackageName() + "/shared_prefs/" + backupDBPath;
            File currentDB = new File(data, originalDBPath);
            try {
                FileChannel src = new FileInputStream(backupDB).getChannel();
                FileChannel dst = new FileOutputStream(currentDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Log.e(TAG, "Done");
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error");
                return;
            }
        }

        Log.e(TAG, "Failed");
    }

    /**
     * Copies everything under Backups/Data back into mainFolderFile, the reverse of backupFolders,
     * so mainFolderFile must already be set by createFoldersIfNeeded. Names ending in Backups,
     * AlbumArt or hztone.mp3 are not copied.
     */
    public static void restoreFolders(Context context) {
        if (permissionsNeeded(context)) {
            Log.d(TAG, "No Write Permissions");//update Main UI with no write permission info
            return;
        }
        File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), context.getString(R.string.app_name));
        documents.mkdir();

        File backupsDocuments = new File(documents + File.separator + "Backups");
        backupsDocuments.mkdir();

        File dataDocuments = new File(backupsDocuments + File.separator + "Data");
        dataDocuments.mkdir();

        File dataFile = new File(dataDocuments + File.separator);
        dataFile.mkdir();

        File dataFolder = Constants.mainFolderFile;
        if (dataFile.exists()) {
            try {
                copyDirectoryOneLocationToAnotherLocation(dataFile, dataFolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles a file opened from another app. For a content URI it resolves a file path, starts a
     * radio song when that path is a live-radio path and otherwise selects by path, returning
     * true. For a file URI it selects by the URI path and then reaches the final return false. A
     * null URI or any exception also returns false.
     */
    public static  boolean initSpecificFileFromDevice(Context context, Uri mUri) {
        try {
            Log.e(TAG, "Try Play From Files Browser(scheme)");
            if (mUri == null) {
                Log.e(TAG, "Try Play From Files Browser - mUri = null");
            } else {
                String scheme = mUri.getScheme();
                String data = mUri.getPath();
                Log.e(TAG, "Play From Files Browser(scheme):" + scheme);
                if (scheme.equals("content")) {
                    Log.e(TAG, "Play From Files Browser: " + data);

                    // The document id is split at ":", so an id such as "x:12" gives pickType "x"
                    // and parsedFileId "12". The id is tried as a library song id first, then as a
                    // MediaStore Files row. If neither gives a path, the raw URI path is kept.
                    if (data.contains("msf:")) {//file browser from different apps

                        String fileWithId = DocumentsContract.getDocumentId(mUri);
                        String[] splittedPick = fileWithId.split(":");
                        String pickType = splittedPick[0];
                        String parsedFileId = splittedPick[1];


                        Song pickedFileSong = ArrayHelper.getSongFromId(parsedFileId);

                        if(pickedFileSong != null){
                            data = pickedFileSong.getPath();
                        }else{
                            String resolvedPath = mediaStorePath(context, MediaStore.Files.getContentUri("external", Long.parseLong(parsedFileId)));
                            if (resolvedPath != null) {
                                data = resolvedPath;
                            }
                        }
                    } else {
                        String resolvedPath = resolveFilePath(context, mUri);
                        if (resolvedPath != null) {
                            data = resolvedPath;
                        }
                    }

                    // The live-radio check runs on whatever path was resolved, so a stream link
                    // handed over as a document becomes a radio song instead of going to a library
                    // lookup.
                    if (MusicPlayingHelper.isLiveRadioPath(data)) {
                        forceStopPlayerBeforeNewSong(context, SongsQueryManager.createRadioSong(context, data));
                        return true;
                    }

                    selectSongByPath(context, data);
                    return true;
                } else if (scheme.equals("file")) {
                    Log.e(TAG, "Play From Files Browser:" + data);
                    selectSongByPath(context, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always returns true. With no library loaded it does nothing. Otherwise it plays the matching
     * library song through forceStopPlayerBeforeNewSong, or on no match asks SongsQueryManager to
     * load that single file without a media scan.
     */
    public static boolean selectSongByPath(Context context, String fileToPlayPath) {
        Log.d(TAG, "selectSongByPath: " + fileToPlayPath);
        if (MusicService.songsList == null || MusicService.songsList.isEmpty()) {
            // The library list is not loaded yet; there is nothing to match against.
            return true;
        }

        Song librarySong = findLibrarySong(fileToPlayPath);
        if (librarySong != null) {
            forceStopPlayerBeforeNewSong(context, librarySong);
            return true;
        } else {
            // No path match in the library; resolve the path through the media store.
            SongsQueryManager.loadSingleSongFromFoldersNoMediaScan(context, fileToPlayPath);
            return true;
        }
    }

    /**
     * Matches in two passes over a copy of songsList, so changes to the shared list during the
     * scan do not affect iteration. The first pass needs an exact, case-insensitive match on the
     * path or absolute path; the second matches the file name alone. Either pass accepts a song
     * only if getSongFromId still resolves its id. For "/storage/x/Song.MP3", the second pass
     * looks for paths ending in "/song.mp3".
     */
    public static Song findLibrarySong(String fileToPlayPath) {
        try {
            if (fileToPlayPath == null || MusicService.songsList == null) {
                return null;
            }

            File fileToPlay = new File(fileToPlayPath);
            LinkedList<Song> contentSnapshot = new LinkedList<>(MusicService.songsList);
            for (Song song : contentSnapshot) {
                String path = song.getPath();
                if (path != null && (path.equalsIgnoreCase(fileToPlay.getPath()) || path.equalsIgnoreCase(fileToPlay.getAbsolutePath())) && ArrayHelper.getSongFromId(song.getId()) != null) {
                    return song;
                }
            }

            String fileName = "/" + fileToPlay.getName().toLowerCase();
            // An empty file name leaves fileName as "/", and that case returns null rather than
            // matching every path that ends in a separator.
            if (fileName.length() <= 1) {
                return null;
            }
            for (Song song : contentSnapshot) {
                String path = song.getPath();
                if (path == null || !path.toLowerCase().endsWith(fileName)) {
                    continue;
                }
                if (ArrayHelper.getSongFromId(song.getId()) != null) {
                    return song;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Resolves a content URI to a file path: the MediaStore _data column first,
    // then the document id, then a path embedded in the URI path.
    static String resolveFilePath(Context context, Uri uri) {
        String path = mediaStorePath(context, uri);
        if (path != null) {
            return path;
        }

        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // The document id is interpreted against mostParentPath when that is known, and
                // against null otherwise. Failures here are logged, and the path embedded in the
                // URI is tried last.
                String contentParentPath = Constants.mostParentPath == null ? null : Constants.mostParentPath.getPath();
                path = LibraryFileCheck.pathFromDocumentId(DocumentsContract.getDocumentId(uri), contentParentPath);
                if (path != null) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "resolveFilePath document: " + e);
        }

        return LibraryFileCheck.pathInsideUriPath(uri.getPath());
    }

    // MediaStore content URI's _data, when the provider has an absolute one; null otherwise.
    private static String mediaStorePath(Context context, Uri uri) {
        // Try-with-resources closes the cursor. Only the first row is read, a null or non-absolute
        // DATA value gives null, and any query exception is logged and also gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && path.startsWith("/")) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "mediaStorePath: " + e.getMessage());
        }
        return null;
    }

    /**
     * Stops the current stream or local playback, clears the selection and both saved states, and
     * rebuilds currentSongsList from the library when it is empty, then plays the given song.
     * selectedSongToPlay is nulled before playSong is called. songFromPick must be non-null
     * because its id is logged first.
     */
    public static void forceStopPlayerBeforeNewSong(Context context, Song songFromPick){
        Log.d(TAG,"forceStopPlayerBeforeNewSong" + songFromPick.getId() );
        if(MusicService.player != null){
            if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,StorageHelper.class.getName())){
                MediaActionHelper.stopStreaming(context,true);
            }else{
                MediaActionHelper.stopPlaying(TAG);
            }
        }
        Constants.selectedSongToPlay = null;//necessary
        clearLastUIState();
        clearLastSongState();
        if(MusicService.songsList != null) {
            if(MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty()) {
                Log.d(TAG,"recreate currentSongsList");
                MusicService.currentSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
            }
        }
        MediaActionHelper.playSong(context,songFromPick,false);
    }


    public static void addSongPlays(){
        try {
            //count the songs played by the user
            MusicService.localDataBase.putInt("songs_played", MusicService.localDataBase.getInt("songs_played") + 1);
            Log.d(TAG,"User listened to - "+(MusicService.localDataBase.getInt("songs_played")  + 1)+" songs");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores only the selected song's id and path. With no selection the previous keys stay as
     * they are, and song_played_duration is not written here.
     */
    public static void saveLastSongState() {//save the id and path of the selected song
        try {
            Log.i(TAG, "saveLastSongState");
            if (Constants.selectedSongToPlay != null) {
                Log.i(TAG, "song id - " + Constants.selectedSongToPlay.getId());
                Log.i(TAG, "song title - " + Constants.selectedSongToPlay.getTitle());
                MusicService.localDataBase.putString("song_id", Constants.selectedSongToPlay.getId());
                MusicService.localDataBase.putString("song_path", Constants.selectedSongToPlay.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Facts about what would be restored, read from storage only. Null-safe.
    public static ResumptionPolicy.Restore decideSessionRestore() {
        try {
            if (MusicService.localDataBase == null) return ResumptionPolicy.Restore.NOTHING;
            // The decision is delegated to ResumptionPolicy.decideRestore. It receives whether a
            // selection already exists in memory, plus the saved station id, song id and song
            // path; a missing database or any exception gives NOTHING.
            return ResumptionPolicy.decideRestore(
                    false,
                    Constants.selectedSongToPlay != null,
                    MusicService.localDataBase.getString("last_radio_station_id"),
                    MusicService.localDataBase.getString("song_id"),
                    MusicService.localDataBase.getString("song_path"));
        } catch (Exception e) {
            e.printStackTrace();
            return ResumptionPolicy.Restore.NOTHING;
        }
    }

    // Restores the last persisted selection (song or station) without starting playback.
    // Returns whether anything was restored.
    public static boolean restoreLastSelectionForSession(Context context) {
        try {
            ResumptionPolicy.Restore decision = decideSessionRestore();

            // A saved song not found in the library is rebuilt as a new Song from the saved path
            // with the saved id attached, so a SONG decision always ends with a selection and
            // true.
            if (decision == ResumptionPolicy.Restore.SONG) {
                String songId = MusicService.localDataBase.getString("song_id");
                String songPath = MusicService.localDataBase.getString("song_path");

                Song song = ArrayHelper.getSongFromId(songId);
                if (song == null) {
                    song = new Song(songPath);
                    song.setId(songId);
                }
                Constants.selectedSongToPlay = song;
                PulseTracker.songPrepared(song);
                Log.d(TAG, "restoreLastSelectionForSession - song " + songId);
                return true;
            }

            if (decision == ResumptionPolicy.Restore.STATION) {
                String stationId = MusicService.localDataBase.getString("last_radio_station_id");

                // Resolve the station from the in-memory cache so there is a real stream URL.
                StreamingPlaylistItem station = AutoStationCache.get(stationId);
                if (station == null || station.getItemUrl() == null || station.getItemUrl().length() == 0) {
                    return false;
                }

                Song song = SongsQueryManager.createRadioSong(context, station.getItemUrl());
                song.setId(station.getId());
                song.setTitle(station.getItemName());
                if (station.getItemIcon() != null) {
                    song.setAlbumArtLink(station.getItemIcon().replace("http:", "https:"));
                }
                Constants.selectedSongToPlay = song;
                Log.d(TAG, "restoreLastSelectionForSession - station " + stationId);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // The persisted resume position for the currently restored selection, as decided by ResumptionPolicy.
    public static long persistedPositionForSelection() {
        try {
            if (MusicService.localDataBase == null) return 0L;
            // ResumptionPolicy.restorePositionMs receives the saved song id, the current
            // selection's id and the saved song_played_duration. A missing database or any
            // exception gives 0.
            return ResumptionPolicy.restorePositionMs(
                    MusicService.localDataBase.getString("song_id"),
                    Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getId() : null,
                    MusicService.localDataBase.getLong("song_played_duration"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Writes the current browsing selection from Constants into localDataBase for loadLastUIState,
     * but does not write which_fragment itself. While radio is active it only resets the selection
     * constants and returns without writing any key. Each key is written in its own try block, so
     * one failure does not stop the rest.
     */
    public static void saveLastUIState() {
        try {
            Log.i(TAG, "Save Last App State:");
            try {
                // Check for radio first and return immediately if playing radio.
                boolean isRadio = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, null);
                if (isRadio) {
                    Constants.whichFragment = Constants.TYPE_FRAGMENT.RADIO.getValue();
                    Constants.currentlySelectedAlbum = -1;
                    Constants.currentlySelectedAlbumInArtist = -1;
                    Constants.currentlySelectedPlayList = null;
                    Constants.currentlySelectedArtist = null;
                    Constants.currentlySelectedGenre = null;
                    return;
                }

                Log.i(TAG, "which_fragment - " + Constants.whichFragment);
                Log.i(TAG, "Constants.currentlySelectedAlbum: " + Constants.currentlySelectedAlbum);
                Log.i(TAG, "Constants.currentlySelectedPlayList: " + Constants.currentlySelectedPlayList);
                Log.i(TAG, "Constants.currentlySelectedArtist: " + Constants.currentlySelectedArtist);
                Log.i(TAG, "Constants.currentlySelectedAlbumInArtist: " + Constants.currentlySelectedAlbumInArtist);
                Log.i(TAG, "Constants.currentlySelectedGenre: " + Constants.currentlySelectedGenre);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The playlist id is saved only for a playlist that is not play-next and was
                // opened from the playlists tab or its inner view. Otherwise "" is stored, and
                // loadLastUIState's playlist branch matches "" to no playlist.
                if (Constants.currentlySelectedPlayList != null && !Constants.currentlySelectedPlayList.getPlaylistType().equals(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue()) && (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue() || Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue())) {
                    MusicService.localDataBase.putString("playlist_id", Constants.currentlySelectedPlayList.getId());
                    Log.i(TAG, "last playlist - " + MusicService.localDataBase.getString("playlist_id"));
                } else {
                    MusicService.localDataBase.putString("playlist_id", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Album and artist are written only when set, so the previous value stays in the
                // database when the current one is -1 or empty. The artist album id and genre are
                // written every time, genre possibly as null.
                if (Constants.currentlySelectedAlbum > 0) {
                    MusicService.localDataBase.putLong("album_name", Constants.currentlySelectedAlbum);
                    Log.i(TAG, "last album - " + MusicService.localDataBase.getLong("album_name"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (Constants.currentlySelectedArtist != null && Constants.currentlySelectedArtist.length() > 0) {
                    MusicService.localDataBase.putString("artist_name", Constants.currentlySelectedArtist);
                    Log.i(TAG, "last artist - " + MusicService.localDataBase.getString("artist_name"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                MusicService.localDataBase.putLong("artist_album_name", Constants.currentlySelectedAlbumInArtist);
                Log.i(TAG, "last artist album - " + MusicService.localDataBase.getLong("artist_album_name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                MusicService.localDataBase.putString("genre", Constants.currentlySelectedGenre);
                Log.i(TAG, "last genre - " + MusicService.localDataBase.getString("genre"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (MusicService.localDataBase.getString("last_folder_path") != null) {
                    Log.i(TAG, "last folder path - " + MusicService.localDataBase.getString("last_folder_path"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the art-folder file for the name and deletes an existing non-empty file first, so
     * callers write into a fresh file. An existing empty file is kept, and the caller's
     * FileOutputStream truncates it anyway.
     */
    public static File prepareInternalFile(String artNAme) {
        Log.d(TAG, "prepareInternalFile Constants.artFolderFile: " +  Constants.artFolderFile.getPath());
        File art_file = loadArtFromStorage(artNAme);
        Log.d(TAG, "prepareInternalFile: " +  art_file.getPath());
        if (art_file.exists() && art_file.length() > 0) {
            Log.d(TAG, "Delete internal file first?");
            boolean deleted = art_file.delete();
            Log.d(TAG,"" + deleted);
        }
        return art_file;
    }

    //In case of album Art input the saved ArtName
    public static File loadArtFromStorage(String art_file_name) {
        if(art_file_name == null)
            return  null;
        try {
            return new File(Constants.artFolderFile, art_file_name);
        } catch (Exception e) {
            return  null;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 88 to the art-folder file for the name and returns its
     * path, or "" on failure. A bitmap whose getConfig() is null is first copied as RGB_565, and a
     * failed copy returns "".
     */
    public static String saveLocalImageToStorage(String artNamePath, Bitmap imgToSave) {

        try {

            File file = loadArtFromStorage(artNamePath);
            Log.d(ExternalStorageHelper.TAG, "saveLocalImageToStorage: " + file);
            if (file.exists()) {
                Log.d(ExternalStorageHelper.TAG, "Delete external file first");
                boolean deleted = file.delete();
                Log.d(ExternalStorageHelper.TAG, "" + deleted);
            }
            OutputStream fOut = new FileOutputStream(file.getPath());
            if(imgToSave.getConfig() == null){
                imgToSave =imgToSave.copy(Bitmap.Config.RGB_565,false);
                if (imgToSave == null) {
                    return "";
                }
            }
            imgToSave.compress(Bitmap.CompressFormat.JPEG, 88, fOut);
            fOut.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Copies the picked image from a content URI into the art folder in 1 KB chunks through an 8
     * KB buffered stream. It then runs ImageCompression.compressFile on the result and returns the
     * path. A failure after the descriptor is opened returns "". A FileNotFoundException from
     * openFileDescriptor reaches the caller because that call sits before the try.
     */
    public static String saveLocalImageToStorage(Context context, Uri uri, String imagePath) throws FileNotFoundException {

        ParcelFileDescriptor parcelFileDescriptor =
                context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
        try {

            InputStream in = new BufferedInputStream(fileInputStream, 1024 * 8);

            File file = prepareInternalFile(imagePath);

            FileOutputStream out = new FileOutputStream(file);

            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }

            try {
                out.flush();
                fileInputStream.close();
                in.close();
                out.close();
                Log.d("saveArtToExternalFromGalleryForRead", "imageFile name - " + imagePath);
                Log.d("saveArtToExternalFromGalleryForRead", "imageFile Path - " + file.getPath());
                Log.d("saveArtToExternalFromGalleryForRead", "imageFile Size - " + file.length());

                ImageCompression.compressFile(file);
                return file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Downloads the image at albumArtLink into the art-folder file for artNAme, which
     * prepareInternalFile clears first, then compresses it and returns its path. A null link or
     * any failure returns null, whereas the local variants return "".
     */
    public static String saveOnlineImageToStorage(Context context, String albumArtLink, String artNAme) {
        if(albumArtLink == null)
            return  null;
        try {

            Log.d("Downloading Album Art", "From:" + albumArtLink);
            Log.d("Downloading Album Art", "Named:" + artNAme);

            URL url = new URL(albumArtLink);

            File file = prepareInternalFile(artNAme);

            FileOutputStream out = new FileOutputStream(file);

            url.openConnection().connect();

            // input stream to read file - with 8k buffer
            InputStream in = new BufferedInputStream(url.openStream(), 1024 * 8);

            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }

            try {
                in.close();
                out.flush();
                out.close();
                ImageCompression.compressFile(file);
                return file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Hands the song id to IntentManager.startAsyncManager as a RECENT_INSERT job rather than
     * writing it here. Songs without an id are ignored.
     */
    public static void putRecentMusicTrack(Context context, Song songToRecent) {
        if (songToRecent == null || songToRecent.getId() == null)
            return;
        IntentManager.startAsyncManager(context, Constants.ASYNC_TYPE.RECENT_INSERT.getValue(), new String[]{songToRecent.getId()}, null);

    }

    /**
     * Returns true when the station, keyed by its stationuuid, is already a favourite or was
     * added. It returns false for a missing item, a refused limit or an error. New ids go to the
     * front, so ["b","c"] plus "a" becomes ["a","b","c"], and the LinkedHashSet pass keeps only
     * the first occurrence of any repeat. With a Main context, the favourites row is loaded for
     * the first time, or gets the item appended and the callback notified with RADIO_FAV_CHANGE.
     */
    public static boolean putFavouriteRadioStation(Context context, StreamingPlaylistItem streamingPlaylistItemToRecent, MusicCallback musicCallback) {
        try {
            if (streamingPlaylistItemToRecent == null || streamingPlaylistItemToRecent.getItemJson() == null) {
                return false;
            }

            String stationUuid = streamingPlaylistItemToRecent.getItemJson().optString("stationuuid");
            LinkedList<String> favouritesList = new LinkedList<>();
            if (MusicService.localDataBase.getList("favourite_radio_stations") != null) {
                favouritesList = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));
            }
            if (favouritesList.contains(stationUuid)) {
                return true;
            }
            // RadioAccess.canAddFavourite receives the current count and whether favourites are
            // unlimited. When it refuses, Main's subscription view is opened with
            // "radio_favourites" as its argument, and nothing is stored.
            if (!RadioAccess.canAddFavourite(favouritesList.size(), radioFavouritesUnlimited())) {
                Log.d(TAG, "Radio favourites: free limit reached, offering Pro");
                try {
                    if (context instanceof Main && ((Main) context).extraViewContainer != null) {
                        ((Main) context).extraViewContainer.initSubscriptionView("radio_favourites");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            Log.d(TAG, "Add Radio Favourite - " + stationUuid);
            favouritesList.add(0, stationUuid);
            LinkedHashSet linkedHashSet = new LinkedHashSet(favouritesList);
            favouritesList = new LinkedList(linkedHashSet);

            MusicService.localDataBase.putList("favourite_radio_stations", new ArrayList<>(favouritesList));

            try {
                if (context instanceof Main) {
                    RadioHorizontalRecyclerView favoritesHorizontalRecyclerView = ((Main) context).radioPage.favoritesHorizontalRecyclerView;
                    if (favoritesHorizontalRecyclerView.getRadioStations() == null) {
                        //it is null because it still hasn't been initialized on start despite the fact there are already favourites
                        //so need to load them
                        StreamingHelper.initFavouritesIfNeeded(favoritesHorizontalRecyclerView, ((Main) context).radioPage);
                    } else {
                        favoritesHorizontalRecyclerView.getRadioStations().getPlaylistItems().add(streamingPlaylistItemToRecent);
                        musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_FAV_CHANGE.getValue(), favoritesHorizontalRecyclerView.getRadioStations());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean radioFavouritesUnlimited() {
        return Constants.isProEntitled();
    }

    /**
     * Records the station's stationuuid in recent_radio_stations. A non-empty stored list is
     * rebuilt by RadioAccess.pushRecent with 11 as its last argument; an empty or missing list
     * just gets the id appended. The recents row on Main is then initialised if needed, the item
     * is appended and the callback is notified with RADIO_REC_CHANGE. A non-Main context throws at
     * the cast after storage was updated, and the exception is only logged.
     */
    public static void putRecentRadioStation(Context context, StreamingPlaylistItem streamingPlaylistItemToRecent, MusicCallback musicCallback) {
        try {
            if (streamingPlaylistItemToRecent == null || streamingPlaylistItemToRecent.getItemJson() == null) {
                return;
            }
            LinkedList<String> recentsList = new LinkedList<>();
            if (MusicService.localDataBase.getList("recent_radio_stations") != null) {
                recentsList = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
            }
            Log.d("putRecentRadioStation (broadcast)", "" + streamingPlaylistItemToRecent.getItemJson().toString());
            if (MusicService.localDataBase.getList("recent_radio_stations") != null && !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()) {
                try {
                    LinkedList<String> recentRadiosList = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
                    Log.d(TAG, "Add Radio Recent - " + streamingPlaylistItemToRecent.getItemJson().optString("stationuuid"));
                    recentRadiosList = new LinkedList<>(RadioAccess.pushRecent(recentRadiosList, streamingPlaylistItemToRecent.getItemJson().optString("stationuuid"), 11));
                    Log.d(TAG, "Radio Recents: " + recentRadiosList.size());

                    MusicService.localDataBase.putList("recent_radio_stations", new ArrayList<>(recentRadiosList));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    recentsList.add(streamingPlaylistItemToRecent.getItemJson().optString("stationuuid"));
                    MusicService.localDataBase.putList("recent_radio_stations", new ArrayList<>(recentsList));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (((Main) context).radioPage.recentsHorizontalRecyclerView.getRadioStations() == null) {
                //it is null because it still hasn't been initialized on start despite the fact there are already recents
                //so need to load them

                StreamingHelper.initRecentsIfNeeded(((Main) context).radioPage.recentsHorizontalRecyclerView, ((Main) context).radioPage);
            }
            ((Main) context).radioPage.recentsHorizontalRecyclerView.getRadioStations().getPlaylistItems().add(streamingPlaylistItemToRecent);
            musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_REC_CHANGE.getValue(), ((Main) context).radioPage.recentsHorizontalRecyclerView.getRadioStations());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes all playlists as {"playlists":[...]} to
     * Documents/<app_name>/Backups/Playlists/<package>_playlist.json, replacing the earlier
     * contents, for loadPlaylistsFromFile to read back. Returns false when there are no playlists,
     * when the JSON holds only an empty favorites slot, or on any exception.
     */
    public static boolean savePlaylistsToFile(Context context) {
        try {

            if (MusicService.playLists == null || MusicService.playLists.isEmpty()) {
                Log.e(TAG, "playLists are empty");
                return false;
            }


            File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + context.getString(R.string.app_name));
            documents.mkdir();
            File backupsDocuments = new File(documents + File.separator + "Backups");
            backupsDocuments.mkdir();
            File playlistDocuments = new File(backupsDocuments + File.separator + "Playlists");
            playlistDocuments.mkdir();
            File playlistFile = new File(playlistDocuments + File.separator);
            playlistFile.mkdir();


            // Find the dir to save playlist in
            if (playlistFile.exists()) {

                JSONArray playlistsJSONArray = createPlaylistsJSON(context);

                // Index 0 always holds the favorites entry, which is null when favorites are
                // empty, so in that case the array needs more than one element. [null] has length
                // 1 and is not written, while [favorites] or [null, list] is written.
                if (playlistsJSONArray.length() > (playlistsJSONArray.isNull(0) ? 1 : 0)) {
                    // Write the playlists to the file
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("playlists", playlistsJSONArray);

                    File file = new File(playlistFile, context.getPackageName() + "_playlist.json");
                    file.createNewFile();
                    Log.e(TAG, "playList save: " + file.getPath());
                    BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                    bw.write(jsonData.toString());
                    bw.close();
                } else {
                    Log.e(TAG, "playLists error");
                    return false;
                }

                Log.e(TAG, "playLists saved");



            } else {
                Log.e(TAG, "playLists error");
                return false;
            }


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Creates a JSONArray using the JSONObjects of each playlist
     * This array will be used to write to the file and restore the
     * playlists if a backup file exists
     */
    public static JSONArray createPlaylistsJSON(Context context) {
        JSONArray playListsArray = new JSONArray();

        JSONObject curJSONPlaylist;

        // Favorites go first even when createFavoritesJSON returns null, which is what
        // savePlaylistsToFile checks at index 0. Other playlists that fail to convert are left
        // out.
        playListsArray.put(createFavoritesJSON(context));

        for (PlayList currentPlaylist : MusicService.playLists) {
            curJSONPlaylist = createPlaylistJSON(context, currentPlaylist);
            if (curJSONPlaylist != null) {
                playListsArray.put(curJSONPlaylist);
            }
        }
        return playListsArray;
    }

    /**
     * Creates a JSONObject in the format needed for the playlist backup file
     *
     * @param playListId The id of the playlist that is to be converted to a JSONObject
     * @return A new JSONObject representing the playlist or null if failed
     */
    public static JSONObject createPlaylistJSON(Context context, String playListId) {
        PlayList playList = PlayListsManager.getPlayListFromId(context, playListId);
        return createPlaylistJSON(context,playList);
    }

    /**
     * Builds {id, name, path, number, songs} for one playlist, reading song ids by playlist name.
     * Returns null when the song list cannot be read or on any error, and createPlaylistsJSON then
     * drops that playlist.
     */
    public static JSONObject createPlaylistJSON(Context context, PlayList playList) {

        try {
            JSONObject curJSONPlaylist = new JSONObject();
            curJSONPlaylist.put("id", playList.getId());
            curJSONPlaylist.put("name", playList.getName());
            curJSONPlaylist.put("path", playList.getLocation());

            LinkedList<String> songs = PlayListsManager.getAllPlaylistSongs(context, playList.getName());
            if (songs == null)
                return null;
            Log.d(TAG, "id: " + playList.getId());
            Log.d(TAG, "path: " + playList.getLocation());
            Log.d(TAG, "number: " + songs.size());

            // Add an array of the songs in the playlist to
            // the JSON object
            curJSONPlaylist.put("number", songs.size());
            curJSONPlaylist.put("songs", new JSONArray(songs));

            Log.d(TAG, "createPlaylistJSON " + curJSONPlaylist.toString());

            return curJSONPlaylist;

        } catch (Exception error) {
            Log.e(TAG, error.getMessage());
            return null;
        }
    }

    /**
     * Creates a JSONObject in the format needed for the playlist backup file
     *
     * @return A new JSONObject representing the favorites playlist, or null if it is empty
     */
    public static JSONObject createFavoritesJSON(Context context) {
        // Builds a temporary PlayList with the fixed favorites name, the FAVORITES id and no
        // location, and exports its songs under that id. loadPlaylistsFromFile never adds that id
        // as a new playlist but still restores its songs by name. An empty favorites list returns
        // null.
        try {
            PlayList playList = new PlayList("PITCHER_FAVORITES_PLAYLIST", PlayListsManager.getPlayListCount(context, "PITCHER_FAVORITES_PLAYLIST", null), String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), null);

            LinkedList<String> songs = PlayListsManager.getAllPlaylistSongs(context, playList.getName());
            if(songs == null || songs.size() <= 0)
                return null;
            Log.d(TAG, "id: " + playList.getId());
            Log.d(TAG, "path: " + playList.getLocation());
            Log.d(TAG, "number: " + songs.size());

            JSONObject curJSONPlaylist = new JSONObject();
            curJSONPlaylist.put("id", playList.getId());
            curJSONPlaylist.put("name", playList.getName());
            curJSONPlaylist.put("path", playList.getLocation());

            // Add an array of the songs in the playlist to
            // the JSON object
            curJSONPlaylist.put("number", songs.size());
            curJSONPlaylist.put("songs", new JSONArray(songs));

            Log.d(TAG, "createFavoritesJSON " + curJSONPlaylist.toString());

            return curJSONPlaylist;

        } catch (Exception error) {
            Log.e(TAG, error.getMessage());
            return null;
        }
    }


    /**
     * Copies the app's default shared-preferences XML from the data directory into
     * Documents/<app_name>/Backups/Settings under the same file name. It returns true only when
     * the channel copy completes. The target is created first and then truncated when its
     * FileOutputStream opens.
     */
    public static boolean saveSharedPreferencesToFile(Context context) {

        File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator +  context.getString(R.string.app_name));
        documents.mkdir();

        File backupsDocuments = new File(documents + File.separator + "Backups");
        backupsDocuments.mkdir();

        File settingsDocuments = new File(backupsDocuments + File.separator + "Settings");
        settingsDocuments.mkdir();

        File settingsFile = new File(settingsDocuments + File.separator);
        settingsFile.mkdir();

        File data = Environment.getDataDirectory();

        if (settingsFile.exists()) {

            String backupDBPath = context.getPackageName() + "_preferences.xml";
            String originalDBPath = "/data/" + context.getPackageName()
                    + "/shared_prefs/" + backupDBPath;
            File backupDB = new File(settingsFile, backupDBPath);
            try {
                backupDB.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            File currentDB = new File(data, originalDBPath);
            try {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Log.e(TAG, "Done");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error");
                return false;
            }
        }

        Log.e(TAG, "Failed");
        return  false;
    }

    /**
     * Copies mainFolderFile into Backups/Data, skipping entries whose names end in Backups,
     * AlbumArt or hztone.mp3. restoreFolders copies the same tree back.
     */
    public static void backupFolders(Context context) {
        File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator +  context.getString(R.string.app_name));
        documents.mkdir();

        File backupsDocuments = new File(documents + File.separator + "Backups");
        backupsDocuments.mkdir();

        File dataDocuments = new File(backupsDocuments + File.separator + "Data");
        dataDocuments.mkdir();

        File dataFile = new File(dataDocuments + File.separator);
        dataFile.mkdir();

        File dataFolder = Constants.mainFolderFile;

        if (dataFile.exists()) {
            try {
                copyDirectoryOneLocationToAnotherLocation(dataFolder, dataFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies src to dst with one FileChannel.transferTo call, then registers dst in MediaStore as
     * a ringtone and makes it the default. Any row with the same DATA path is deleted first so the
     * insert does not add a second row for that file. The inserted URI is passed to
     * RingtoneManager, and a toast naming the song follows only if all of that succeeds.
     */
    public static void copyFileForRingtone(Context context, File src, String songTitle, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();//create file and set chanel
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inChannel != null)
                        inChannel.close();
                    if (outChannel != null)
                        outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // register the copied file as the ringtone even when the copy failed
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, dst.getPath());
                values.put(MediaStore.MediaColumns.TITLE, songTitle);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.MediaColumns.SIZE, dst.length());
                values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
                values.put(MediaStore.Audio.Media.DURATION, 230);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                Uri uriForPath = MediaStore.Audio.Media.getContentUriForPath(dst.getAbsolutePath());
                context.getContentResolver().delete(uriForPath, MediaStore.MediaColumns.DATA + "=?", new String[]{dst.getAbsolutePath()});
                Uri uri = context.getContentResolver().insert(uriForPath, values);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                PlayerUiHelper.showSpecialToast(context, songTitle+" "+context.getString(com.pelvinix.music_pitcher.R.string.song_as_ringtone), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Recursively copies a file or a directory tree, creating each missing target directory with
     * mkdir and copying files in 1 KB chunks over any existing target. Children are named by
     * list() while the loop bound comes from listFiles(). A failing child is logged without
     * stopping its siblings.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) {
        if (sourceLocation.isDirectory()) {
            try {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir();
                }
                String[] children = sourceLocation.list();
                for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                    try {
                        // The name filter applies at every depth, so for example a folder named
                        // MyBackups or a file named pure440hztone.mp3 is skipped wherever it
                        // appears.
                        if(!children[i].endsWith("Backups") && !children[i].endsWith("AlbumArt") && !children[i].endsWith("AlbumArt") && !children[i].endsWith("hztone.mp3")){
                            copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                                    new File(targetLocation, children[i]));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream in = new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the bytes of oldLocation into newLocation through 8 KB buffers, truncating any
     * existing target, and leaves the source file in place. A missing source or a read or write
     * failure becomes an IOException naming both paths. An error while closing is only logged.
     */
    public static void moveFile(File oldLocation, File newLocation)
            throws IOException {

        if (oldLocation.exists()) {
            BufferedInputStream reader = new BufferedInputStream(
                    new FileInputStream(oldLocation));
            BufferedOutputStream writer = new BufferedOutputStream(
                    new FileOutputStream(newLocation, false));
            try {
                byte[] buff = new byte[8192];
                int numChars;
                while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                    writer.write(buff, 0, numChars);
                }
            } catch (IOException ex) {
                throw new IOException("IOException when transferring "
                        + oldLocation.getPath() + " to "
                        + newLocation.getPath());
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    reader.close();
                } catch (IOException ex) {
                    Log.e(TAG,
                            "Error closing files when transferring "
                                    + oldLocation.getPath() + " to "
                                    + newLocation.getPath());
                }
            }
        } else {
            throw new IOException("Old location does not exist when transferring "
                    + oldLocation.getPath() + " to "
                    + newLocation.getPath());
        }
    }

    public static boolean isLegitImageFile(String albumArtLink) {
        return  albumArtLink != null && (albumArtLink.length() > 10 && albumArtLink.startsWith("http") || albumArtLink.toLowerCase().endsWith("png") || albumArtLink.toLowerCase().endsWith("jpg") || albumArtLink.toLowerCase().endsWith("jpeg") || albumArtLink.toLowerCase().endsWith("gif"));
    }

    /**
     * Treats album art as present when a file descriptor opens for Constants.albumArtInAndroid
     * with the album id appended. A URI whose path is shorter than 5 characters is skipped, and
     * any exception, including FileNotFoundException when the provider has no art, returns false.
     */
    public static boolean albumArtExistsForId(Context context, long albumId) {
        try {
            Uri sArtworkUri = Uri.parse(Constants.albumArtInAndroid);
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            if (albumArtUri != null && albumArtUri.getPath().length() >= 5) {
                ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(albumArtUri, "r");
                if(fd != null){
                    try {
                        fd.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } else {
                Log.d(TAG, "album art not found");
            }
        } catch (Exception e) {
            return  false;
        }
        return false;
    }

    /**
     * Stricter than albumArtExistsForId: non-positive ids are rejected, and the opened stream must
     * also decode as an image with positive bounds.
     */
    public static boolean albumArtLoadsForId(Context context, long albumId) {
        if (albumId <= 0) {
            return false;
        }
        try {
            Uri albumArtUri = ContentUris.withAppendedId(Uri.parse(Constants.albumArtInAndroid), albumId);
            try (InputStream inputStream = context.getContentResolver().openInputStream(albumArtUri)) {
                return isPicture(inputStream);
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * inJustDecodeBounds reads only the image header, so no pixel memory is allocated. Data that
     * is not an image leaves outWidth or outHeight not above 0, giving false.
     */
    public static boolean isPicture(InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Minimum file size in bytes: 1048576 when filter_small_files is on, 10240 otherwise.
     */
    public static int getFileSizeFilter() {
        return MusicService.localDataBase.getBoolean("filter_small_files") ? 1024 * 1024 : 10 * 1024;
    }

    /**
     * Scans backwards for the last dot but never checks index 0. "song.mp3" gives "mp3", "a.b.c"
     * gives "c", while ".mp3", a name without a dot, or null (after the caught exception) gives
     * "".
     */
    public static String getExtension(String fileName) {
        try {
            char[] chars = fileName.toCharArray();
            for (int i = chars.length - 1; i > 0; i--) {
                if (chars[i] == '.') {
                    return fileName.substring(i + 1, fileName.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getMimeType(File file) {
        String mimeType = "audio/*";
        try {
            mimeType = getMimeTypeFromExtension(getExtension(file.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mimeType;
    }

    public static String getMimeTypeFromExtension(String extension) {
        String mime_type = "audio/*";
        try {
            mime_type = "";
            if (extension.startsWith(".")) extension = extension.substring(1);
            //Hack unknown extensions, else trying to get them as singleton get NullPointerException
            if (MimeTypeMap.getSingleton().hasExtension(extension)) {
                mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else if (MimeTypeMap.getFileExtensionFromUrl(extension) != null) {
                mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
            if (mime_type == null) {
                mime_type = "audio/" + extension;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "audio/*";
        }
        return mime_type != null ? mime_type : "audio/*";
    }

    /**
     * Resets the selection constants and the stored UI keys, storing -1 as which_fragment.
     * loadLastUIState treats -1 like 0, its all-songs branch.
     */
    public static void clearLastUIState() {
        clearLastUIState(-1);
    }

    private static void clearLastUIState(int which_fragment) {
        try {
            Log.i(TAG, "clear LastUIState");
            Constants.whichFragment = Constants.TYPE_FRAGMENT.ALL_SONGS.getValue();
            Constants.currentlySelectedAlbum = -1;
            Constants.currentlySelectedPlayList = null;
            Constants.currentlySelectedArtist = null;
            Constants.currentlySelectedGenre = null;
            MusicService.localDataBase.putInt("which_fragment", which_fragment);
            MusicService.localDataBase.putString("playlist_id", "");
            MusicService.localDataBase.putLong("album_name", 0);
            MusicService.localDataBase.putString("artist_name", "");
            MusicService.localDataBase.putLong("artist_album_name", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emptying song_id and song_path makes the next loadLastSongState take its default-song
     * branch. The saved play position is reset to 0.
     */
    public static void clearLastSongState() {
        try {
            Log.i(TAG, "clear LastSongState");
            MusicService.localDataBase.putString("song_id", "");
            MusicService.localDataBase.putString("song_path", "");
            MusicService.localDataBase.putLong("song_played_duration",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the station's stationuuid from favourite_radio_stations, then drops the first item
     * on Main's favourites row with the same stream URL and notifies the callback with
     * RADIO_FAV_CHANGE. Storage is matched by UUID but the on-screen row by URL. A non-Main
     * context throws at the cast after storage has changed, and the exception is only logged.
     */
    public static void removeFavouriteRadioStation(Context context, StreamingPlaylistItem streamingPlaylistItemToRecent, MusicCallback musicCallback) {
        try {
            if (streamingPlaylistItemToRecent == null || streamingPlaylistItemToRecent.getItemJson() == null) {
                return;
            }

            LinkedList<String> favouritesList = new LinkedList<>();
            if (MusicService.localDataBase.getList("favourite_radio_stations") != null) {
                favouritesList = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));
            }
            if (favouritesList.contains(streamingPlaylistItemToRecent.getItemJson().optString("stationuuid"))) {
                Log.d("removeFavouriteRadioStation (remove)", "" + streamingPlaylistItemToRecent.getItemJson().toString());

                LinkedList<String> recentRadiosList = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));
                recentRadiosList.remove(streamingPlaylistItemToRecent.getItemJson().optString("stationuuid"));
                MusicService.localDataBase.putList("favourite_radio_stations", new ArrayList<>(recentRadiosList));
            }

            StreamingPlaylist streamingPlaylist = ((Main) context).radioPage.favoritesHorizontalRecyclerView.getRadioStations();
            List<StreamingPlaylistItem> streamingPlaylistItemList = streamingPlaylist.getPlaylistItems();
            for (int i = 0; i < streamingPlaylistItemList.size(); i++) {
                if (streamingPlaylistItemList.get(i).getItemUrl().equals(streamingPlaylistItemToRecent.getItemUrl())) {
                    streamingPlaylistItemList.remove(i);
                    break;
                }
            }

            musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_FAV_CHANGE.getValue(), streamingPlaylist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors removeFavouriteRadioStation for recent_radio_stations and the recents row. It
     * notifies with RADIO_REC_CHANGE and removes only the first on-screen item whose stream URL
     * matches.
     */
    public static void removeRecentRadioStation(Context context, StreamingPlaylistItem streamingPlaylistItemToRecent, MusicCallback musicCallback) {
        try {
            if (streamingPlaylistItemToRecent == null || streamingPlaylistItemToRecent.getItemJson() == null) {
                return;
            }

            LinkedList<String> recentsList = new LinkedList<>();
            if (MusicService.localDataBase.getList("recent_radio_stations") != null) {
                recentsList = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
            }
            if (recentsList.contains(streamingPlaylistItemToRecent.getItemJson().optString("stationuuid"))) {
                Log.d("putRecentRadioStation (remove)", "" + streamingPlaylistItemToRecent.getItemJson().toString());

                LinkedList<String> recentRadiosList = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations"));
                recentRadiosList.remove(streamingPlaylistItemToRecent.getItemJson().optString("stationuuid"));
                MusicService.localDataBase.putList("recent_radio_stations", new ArrayList<>(recentRadiosList));
            }

            StreamingPlaylist streamingPlaylist = ((Main) context).radioPage.recentsHorizontalRecyclerView.getRadioStations();
            List<StreamingPlaylistItem> streamingPlaylistItemList = streamingPlaylist.getPlaylistItems();
            for (int i = 0; i < streamingPlaylistItemList.size(); i++) {
                if (streamingPlaylistItemList.get(i).getItemUrl().equals(streamingPlaylistItemToRecent.getItemUrl())) {
                    streamingPlaylistItemList.remove(i);
                    break;
                }
            }

            musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_REC_CHANGE.getValue(), streamingPlaylist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteCache(Context context) {
        try {
            StorageHelper.deleteDir(context.getCacheDir());
            Log.d(TAG, "Cleared Cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest in place. A directory itself is deleted only after all its children. null,
     * or a path that is neither a directory nor a file, returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


    /**
     * Deletes depth-first like deleteDir but ignores every delete result and carries on, so the
     * caller cannot tell whether anything remained.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns true when the needed permission is missing: READ_MEDIA_AUDIO on API 33 and above,
     * WRITE_EXTERNAL_STORAGE below. Callers treat true as the signal to skip their work.
     */
    public static boolean permissionsNeeded(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {//Android 13.0 (T - TIRAMISU  API 33)
            Log.d(TAG, "Is Tiramisu? - true");
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED;
        } else {
            Log.d(TAG, "Is Marshmallow? - true");
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * When no check time is stored, or at least 259200000 ms have passed since last_pro_check,
     * stores the current time and sets pro_activated to false; otherwise nothing changes. For
     * example, a stored 1000 with a current time of 259201000 gives a difference of exactly
     * 259200000 and triggers the reset.
     */
    public static void saveOrUpdateLastProCheckDate() {
        try {
            Log.d(TAG, "saveOrUpdateLastProCheckDate");

            long lastProCheck = MusicService.localDataBase.getLong("last_pro_check");
            long timeLeft = new Date().getTime();

            if (lastProCheck <= 0 || (timeLeft - lastProCheck) >= 259200000) {
                MusicService.localDataBase.putLong("last_pro_check", timeLeft);
                MusicService.localDataBase.putBoolean("pro_activated", false);
            }

            Log.d(TAG, "last_pro_check - " + MusicService.localDataBase.getLong("last_pro_check"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
