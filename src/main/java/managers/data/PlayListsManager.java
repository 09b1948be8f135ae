/*
 * Keeps the shared playlist list in MusicService and reads and changes playlist contents, sending
 * each call to one of three stores. The play-next playlist lives in the in-memory
 * MusicService.queueList. Favorites always live in the app's PlaylistsDatabase, and every other
 * playlist does too when the "alt_playlists" flag in localDataBase is set. Otherwise playlists are
 * rows in the Android media store, reached through the content resolver. Most operations first
 * turn a playlist name into an id with getPlayListIdFromName, which searches the cached
 * MusicService.playLists, so getAllPlayLists must have filled that list. Writes then refresh the
 * UI through PlayerUiHelper, or by re-entering the open playlist through enterPlaylist, which
 * loads songs on a pool thread and shows them on the main thread.
 */
package managers.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.data.database.PlaylistsDatabase;
import managers.stream.StreamingHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

public class PlayListsManager {

    private static final String TAG = PlayListsManager.class.getName();

    /**
     * Name under which favorites are stored in PlaylistsDatabase. getPlayListFromId and
     * getPlayListIdFromName also accept it in place of the reserved favorites id.
     */
    public static final String FAVORITES_TAG = "PITCHER_FAVORITES_PLAYLIST";
    /**
     * Name given to the recents playlist object. getAllPlaylistSongs and getPlayListCount answer
     * for this name from MusicService.recentSongsList instead of from any store.
     */
    public static final String RECENTLY_TAG = "PITCHER_RECENTLY_PLAYLIST";
    public static final String REGULAR_TAG = "REGULAR";

    /**
     * enterPlaylist reads this counter once when it starts and again when its main-thread
     * completion runs. If the two values differ, the completion does nothing. The field is
     * volatile so that the pool thread and the main thread both see the latest value.
     */
    public static volatile int playlistCloseGeneration;

    /**
     * Rebuilds MusicService.playLists from scratch, from PlaylistsDatabase when alt_playlists is
     * set and from the media store otherwise, then removes the special entries and sorts the
     * result. Exceptions are printed and swallowed, so on failure the list holds whatever was
     * loaded before the error.
     */
    public static void getAllPlayLists(Context context) {
        try {
            Log.d(TAG, "getAllPlayLists");
            // The list is replaced before loading, so the loaders append to an empty list and no
            // entry from an earlier load survives.
            MusicService.playLists = new LinkedList<>();
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                getPlayListsFromDb(context);
            } else {
                getPlayListsFromDevice(context);
            }
            // Walks backwards so that remove(i) never shifts an entry that has not been checked
            // yet. It drops the entry with the reserved favorites id, and any entry whose name
            // matches the localized "create playlist" or "play next" titles, ignoring case.
            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                if (MusicService.playLists.get(i).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                    MusicService.playLists.remove(i);
                } else if (MusicService.playLists.get(i).getName().equalsIgnoreCase(getStringByVersion(context, R.string.create_playlist))) {
                    MusicService.playLists.remove(i);
                } else if (MusicService.playLists.get(i).getName().equalsIgnoreCase(getStringByVersion(context, R.string.play_next_playlist))) {
                    MusicService.playLists.remove(i);
                }
            }

            //sort playlists alphabetically, then by type
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TITLE_ASCENDING);
            // Sorting by title and then by type groups the playlists by type while keeping them
            // alphabetical inside each group, as long as the type sort keeps equal elements in
            // their current order.
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TYPE);

            Log.d(TAG, "playlists: " + MusicService.playLists.size());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every media store playlist row, sorted by name, and skips rows with no usable name or
     * no data path. With alt_playlists off, each row becomes a REGULAR PlayList with its member
     * count and is added to MusicService.playLists. With the flag on, a row is instead copied into
     * the app database, but only when its name is neither cached nor already in the database, and
     * only if it has at least one usable song. The copied entry is then added to the list.
     */
    public static void getPlayListsFromDevice(Context context) {
        Cursor cursor = null;

        try {
            cursor = getSimplePlayListsCursor(context, StorageHelper.PLAYLIST_URI, new String[]{MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.DATA}, MediaStore.Audio.Playlists.NAME);

            if (cursor == null) {
                Log.d(TAG, "getPlayListsFromDevice: Found no playlists.");
                cursor.close();
                return;//no media on the device

            } else if (cursor.getCount() == 0) {
                Log.d(TAG, "getPlayListsFromDevice: Found no playlists.");
                cursor.close();
                return;//no media on the device
            } else {
                // moveToFirst returns false on an empty cursor, and moveToNext returns false after
                // the last row, which ends the loop. Every branch inside must advance the cursor,
                // or the loop never ends.
                boolean goodToGo = cursor.moveToFirst();
                while (goodToGo) {
                    try {
                        String listName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                        // The literal text "null" is treated the same as a missing or empty name.
                        // The data path check below applies the same rule.
                        if (listName == null || listName.equals("null") || listName.length() == 0) {
                            goodToGo = cursor.moveToNext();
                        } else {
                            String listID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                            String listPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATA));
                            if (listPath != null && !listPath.equals("null") && listPath.length() != 0) {
                                Log.d(TAG, "Playlist in Device: " + listPath);

                                PlayList playList = new PlayList(listName, 0, listID, listPath, true);

                                // The count comes from the playlist's members uri. For a live
                                // radio path with no members, it comes from the items of the
                                // parsed streaming file instead; see getPlayListCount.
                                int numSongs = getPlayListCount(context, listID, listPath);
                                playList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                                playList.setNumber(numSongs);

                                // When alt_playlists is on, this branch migrates rows instead of
                                // listing them. checkIfPlaylistExists consults the database here
                                // because the flag is set, so a name that was already copied is
                                // skipped.
                                if (MusicService.localDataBase.getBoolean("alt_playlists")) {
                                    if (!ArrayHelper.containsPlaylistByName(MusicService.playLists, playList.getName())) {
                                        try {
                                            boolean playlistCreated = checkIfPlaylistExists(context, playList.getName());
                                            if (!playlistCreated) {
                                                Log.d(TAG, "getPlayListsFromDevice checkIfPlaylistExists (name) " + playList.getName());
                                                Log.d(TAG, "getPlayListsFromDevice checkIfPlaylistExists (id) " + playList.getId());
                                                // Reads member song ids from the media store using
                                                // this row's numeric id. Only members whose files
                                                // still exist, pass the size filter and are found in
                                                // the loaded library are kept.
                                                LinkedList<String> songIds = getAllOldPlaylistSongs(context, playList.getId());
                                                Log.d(TAG, "getPlayListsFromDevice getAllOldPlaylistSongs " + songIds.size());
                                                // A playlist with no usable songs is not migrated.
                                                // It is neither created in the database nor added to
                                                // the list.
                                                if (!songIds.isEmpty()) {
                                                    PlayListsManager.createEmptyPlaylist(context, playList.getName());
                                                    // reload and notify are false. refreshUi still
                                                    // defaults to true through the five-argument
                                                    // overload, so a main-thread refresh is posted for
                                                    // each migrated playlist.
                                                    PlayListsManager.insertSongsToPlayList(context, playList.getName(), songIds, false, false);
                                                    MusicService.playLists.add(playList);
                                                    Log.d(TAG, "getPlayListsFromDevice insertSongsToPlayList");
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    MusicService.playLists.add(playList);
                                }
                            }
                            goodToGo = cursor.moveToNext();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        goodToGo = cursor.moveToNext();
                    }
                }

				if(cursor != null){
					cursor.close();
				}
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
		
		if(cursor != null){
			cursor.close();
		}

        Log.d(TAG, "getPlayListsFromDevice finished");
        // This is reached after a full scan, or after an exception caught above. The early returns
        // for an empty result skip it.
        MusicService.localDataBase.putBoolean("copied_old_playlists", true);

    }

    /**
     * Appends every playlist the app database returns. On failure the list is left as it was.
     */
    private static void getPlayListsFromDb(Context context) {
        try {
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            MusicService.playLists.addAll(database.getAllPlayLists());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the given uri and builds a REGULAR PlayList with its member count. Every row is
     * read, so if there are several rows the last one wins, and a row that throws keeps the
     * previous result. Returns null when the query fails or finds nothing. createEmptyPlaylist
     * calls it with the uri returned by an insert, which names a single row.
     */
    public static PlayList getPlaylistFromUri(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            cursor = getSimplePlayListsCursor(context, uri, new String[]{MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.DATA}, MediaStore.Audio.Playlists.NAME);

            if (cursor == null) {
                Log.d(TAG, "Found no playlists with uri: " + uri);
                return null;//no media on the device
            }

            if (cursor.getCount() == 0) {
                Log.d(TAG, "Found no playlists with uri: " + uri);
                return null;//no media on the device
            } else {
                PlayList playList = null;
                boolean goodToGo = cursor.moveToFirst();
                while (goodToGo) {

                    try {
                        String listName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                        String listID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                        String listPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATA));
                        // Built with the four-argument constructor, unlike the device scan, which
                        // passes an extra true.
                        playList = new PlayList(listName, 0, listID, listPath);
                        int numSongs = getPlayListCount(context, listID, listPath);
                        playList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                        playList.setNumber(numSongs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    goodToGo = cursor.moveToNext();
                }
                if (cursor != null) {
                    cursor.close();
                }

                Log.d(TAG, "Found Playlist? " + playList.getId());
                return playList;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Special titles are resolved first, ignoring case: the localized create and play-next titles
     * map to their reserved ids, and the localized favourites title or FAVORITES_TAG maps to the
     * favorites id. Any other name returns the id of the first cached playlist whose name matches,
     * ignoring case, and whose type is not CREATE. Returns "" when nothing matches. Callers that
     * pass the result to Long.parseLong get a NumberFormatException, and callers that use
     * Integer.parseInt keep their -1 default.
     */
    public static String getPlayListIdFromName(Context context, String playListName) {
        if (playListName.equalsIgnoreCase(getStringByVersion(context, R.string.create_playlist))) {
            return String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue());
        } else if (playListName.equalsIgnoreCase(getStringByVersion(context, R.string.favourites)) || playListName.equalsIgnoreCase(FAVORITES_TAG)) {
            return String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue());
        } else if (playListName.equalsIgnoreCase(getStringByVersion(context, R.string.play_next_playlist))) {
            return String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue());
        }

        // Needs MusicService.playLists to be loaded. An entry with a null name matches any name
        // here.
        for (PlayList listItem : MusicService.playLists) {
            if (playListName == null || listItem.getName() == null || listItem.getName().equalsIgnoreCase(playListName)) {
                if (listItem.getPlaylistType() != PlayList.TYPE_PLAYLIST.CREATE.getValue()) {
                    return listItem.getId();
                }
            }
        }
        return "";
    }

    /**
     * Reserved ids get freshly built objects. Favorites also accepts FAVORITES_TAG as its id, and
     * recents also accepts RECENTLY_TAG. Only favorites gets a real count, read from the database;
     * create, recents and play next start at 0. Any other id is looked up in the cached list and
     * then through getPlaylistByIdInner.
     */
    public static PlayList getPlayListFromId(Context context, String id) {
        Log.d(TAG, "getPlayListFromId: " + id);
        if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()))) {
            // The create entry is named with the upper-cased localized title and has no location.
            PlayList playList = new PlayList(getStringByVersion(context, R.string.create_playlist).toUpperCase(), 0, String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.CREATE.getValue());
            return playList;

        } else if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())) || id.equals(PlayListsManager.FAVORITES_TAG)) {
            // getPlayListCount is given FAVORITES_TAG, so this count comes from the database
            // whatever the alt_playlists setting is.
            PlayList playList = new PlayList(PlayListsManager.FAVORITES_TAG, PlayListsManager.getPlayListCount(context, PlayListsManager.FAVORITES_TAG, null), String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
            return playList;

        } else if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())) || id.equals(PlayListsManager.RECENTLY_TAG)) {
            PlayList playList = new PlayList(PlayListsManager.RECENTLY_TAG, 0, String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
            return playList;

        } else if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
            PlayList playList = new PlayList(getStringByVersion(context, R.string.play_next_playlist).toUpperCase(), 0, String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()), null);
            playList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
            return playList;

        } else {
            if (MusicService.playLists == null) {
                Log.d(TAG, "playLists are null");
                return getPlaylistByIdInner(context, id);

            } else {
                // Matches ids exactly, with case. The cached instance itself is returned, so
                // changes made to it are seen by anyone holding MusicService.playLists.
                for (final PlayList playList : MusicService.playLists) {
                    if (playList.getId().equals(id)) {
                        return playList;
                    }
                }
                return getPlaylistByIdInner(context, id);
            }
        }
    }

    /**
     * Resolves an id that is not in the cached list. In alt_playlists mode it uses the app
     * database. Otherwise it queries the media store playlist row for a positive numeric id. A
     * non-numeric id throws from parseLong and ends up as null.
     */
    private static PlayList getPlaylistByIdInner(Context context, String id) {
        try {
            Log.d(TAG, "getPlaylistByIdInner: " + id);
            if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES))) {
                return PlaylistsDatabase.getInstance(context).getPlayListFromName(FAVORITES_TAG);

            } else if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS))) {
                PlayList playList = new PlayList(RECENTLY_TAG, 0, String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()), null);
                playList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
                return playList;

            } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlayList playList = PlaylistsDatabase.getInstance(context).getPlayListFromId(id);
                if (playList != null) {
                    Log.d(TAG, "getPlaylistByIdInner: " + playList.getId());
                }
                return playList;

            } else {
                long _id = Long.parseLong(id);
                Cursor cursor;

                if (_id > 0L) {
                    // A null projection asks for all columns, which makes NAME, _ID and DATA
                    // available to the reads below.
                    cursor = getSimplePlayListsCursor(context, android.content.ContentUris.withAppendedId(StorageHelper.PLAYLIST_URI, _id), null, null);
                    try {
                        cursor.moveToFirst();
                        String playlistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                        String playlistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                        String listPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATA));
                        PlayList playList = new PlayList(playlistName, 0, playlistId, listPath);
                        int numSongs = getPlayListCount(context, playlistId, listPath);
                        playList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                        playList.setNumber(numSongs);
                        Log.d(TAG, "getPlaylistByIdInner: " + playList.getId());

                        if (cursor != null) {
                            cursor.close();
                        }

                        return playList;
                    } catch (Exception e) {
                        // On failure, control falls through to the log line and the method returns
                        // null.
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "getPlaylistByIdInner also null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the source the same way getAllPlaylistSongs does. Favorites are counted in the
     * database, RECENTLY_TAG in the in-memory recents list, and any playlist in the database when
     * alt_playlists is set. Otherwise it counts the media store members of a positive numeric id.
     * Any failure or unmatched case returns 0.
     */
    public static int getPlayListCount(Context context, String id, String path) {

        try {
            // Accepts FAVORITES_TAG with exact case, or the favorites type value ignoring case.
            if (id.equals(PlayListsManager.FAVORITES_TAG) || id.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                return PlaylistsDatabase.getInstance(context).getPlayListCount(PlayListsManager.FAVORITES_TAG);

            } else if (id.equals(PlayListsManager.RECENTLY_TAG)) {
                PlayList playList = new PlayList(RECENTLY_TAG, MusicService.recentSongsList != null ? MusicService.recentSongsList.size() : 15, String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()), null);
                playList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
                // When MusicService.recentSongsList is null, the count is a fixed 15.
                return MusicService.recentSongsList != null ? MusicService.recentSongsList.size() : 15;

            } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                return PlaylistsDatabase.getInstance(context).getPlayListCount(id);

            } else {
                // A non-numeric id throws here and the method returns 0. An id of 0 or less skips
                // the query and also returns 0.
                long _id = Long.parseLong(id);
                Cursor cursor = null;
                if (_id > 0L) {
                    cursor = getSimplePlayListsCursor(context, MediaStore.Audio.Playlists.Members.getContentUri("external", _id), null, null);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (cursor != null) {
                            cursor.close();
                        }

                        //a streaming playlist file has no media store members, so its items are counted instead
                        if (MusicPlayingHelper.isLiveRadioPath(path)) {
                            StreamingPlaylistsManager playlistsManager = new StreamingPlaylistsManager(context);
                            File file = new File(path);

                            // The path is opened as a file and parsed as a streaming playlist. A
                            // playlist with null items counts as 0.
                            StreamingPlaylist streamingPlaylist = playlistsManager.parseStreamingFile(file);

                            return streamingPlaylist.getPlaylistItems() != null ? streamingPlaylist.getPlaylistItems().size() : 0;
                        }
                        return 0;
                    } else {
                        // This is the number of member rows, for example 12 rows give 12. Unlike
                        // getAllPlaylistSongs, it does not check whether the files still exist.
                        int result = cursor.getCount();
                        cursor.close();
                        return result;
                    }
                }
				if(cursor != null){
					cursor.close();
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Loads the whole favorites id list from the database and tests whether it contains the id, so
     * every call reads the database.
     */
    public static boolean isSongInFavorites(Context context, String id) {
        return getAllPlaylistSongs(context, PlayListsManager.FAVORITES_TAG).contains(id);
    }

    /**
     * Returns the song ids of a playlist given by name. The method is synchronized on the class,
     * so calls from pool threads and the UI run one at a time. Favorites, and every playlist in
     * alt_playlists mode, come from the database. Recents come from MusicService.recentSongsList.
     * Everything else comes from media store members. Duplicates are removed, keeping the first
     * occurrence, in every branch except recents, and failures return an empty list.
     */
    public synchronized static LinkedList<String> getAllPlaylistSongs(final Context context, final String playListName) {

        try {
            Log.d(TAG, "getAllPlaylistSongs - " + playListName);
            //check if favourites
            if (playListName.equals(FAVORITES_TAG) || playListName.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
                ArrayList<String> songIds = new ArrayList<>(database.getAllPlaylistSongs(PlayListsManager.FAVORITES_TAG));
                // A LinkedHashSet drops repeats while keeping the order in which ids were first
                // seen, so [a, b, a, c] becomes [a, b, c].
                LinkedHashSet<String> hashSet = new LinkedHashSet<>(songIds);
                return new LinkedList<>(hashSet);

            } else if (playListName.equals(RECENTLY_TAG)) {
                Log.d(TAG, "getAllPlaylistSongs for recents - " + MusicService.songsMap.keySet().size());

                // The field is replaced by the sorted list, and the field's value itself is
                // returned, so a caller that changes the result also changes
                // MusicService.recentSongsList.
                MusicService.recentSongsList = ArrayHelper.sortList(MusicService.recentSongsList, "date_added");
                return MusicService.recentSongsList;

            } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
                ArrayList<String> songIds = new ArrayList<>(database.getAllPlaylistSongs(playListName));
                LinkedHashSet<String> hashSet = new LinkedHashSet<>(songIds);
                return new LinkedList<>(hashSet);

            } else {
                LinkedList<String> songIds = new LinkedList<>();
                ArrayList<String> folderPaths = new ArrayList<>();

                // A non-empty "folders_to_scan" list is passed on as the folder filter. Otherwise
                // an empty list is passed.
                if (MusicService.localDataBase.getList("folders_to_scan") != null && MusicService.localDataBase.getList("folders_to_scan").size() > 0) {
                    folderPaths = MusicService.localDataBase.getList("folders_to_scan");
                    Log.d(TAG, "Filter Playlists ON");
                }

                Cursor musicFiles = null;
                try {
                    Log.d(TAG, "Load Songs From PlayList, Look For ID - " + PlayListsManager.getPlayListIdFromName(context, playListName));
                    // The name is turned into a media store id through the cached list. An unknown
                    // name gives "", parseLong throws, and the catch below returns an empty list.
                    musicFiles = getPlayListsCursor(context, MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(PlayListsManager.getPlayListIdFromName(context, playListName))), null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
                    if (musicFiles != null) {

                        Log.d(TAG, "Load Songs From PlayList, Songs Count - " + musicFiles.getCount());

                        boolean _hasSongs = musicFiles.moveToFirst();
                        while (_hasSongs) {
                            try {
                                String data = musicFiles.getString(musicFiles.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA));
                                long mediaSize = musicFiles.getLong(musicFiles.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                                // A member is kept only if its file still exists on disk and its
                                // size is above StorageHelper's filter.
                                if (new File(data).exists() && mediaSize > StorageHelper.getFileSizeFilter()) {
                                    Song song = null;
                                    String id = musicFiles.getString(musicFiles.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID));
                                    // A missing or "null" member id is replaced by "-1" before the
                                    // id lookup below can use it.
                                    if (id == null || id.equals("null") || id.length() == 0) {
                                        id = "-1";
                                    }
                                    // The song is looked up in the in-memory library by file path.
                                    // Only if that lookup throws is it looked up by the member
                                    // row's _ID instead. Members found by neither lookup are
                                    // dropped.
                                    try {
                                        song = ArrayHelper.getSongFromPath(data);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        song = ArrayHelper.getSongFromId(id);
                                    }

                                    if (song != null) {
                                        if (FoldersHelper.decideIfSongIsInSelectedFoldersPaths(data, folderPaths)) {
                                            song.setSortIndex(songIds.size() - 1);
                                            // The id stored is the library song's id, not the
                                            // member row's id.
                                            songIds.add(song.getId());
                                        }
                                    }
                                }
                                _hasSongs = musicFiles.moveToNext();

                            } catch (Exception e) {
                                _hasSongs = musicFiles.moveToNext();
                                e.printStackTrace();
                            }
                        }
                    }
                    if (musicFiles != null) {
                        musicFiles.close();
                    }

                    Log.d(TAG, "Loaded Songs From PlayList - " + songIds.size());

                    LinkedHashSet<String> hashSet = new LinkedHashSet<>(songIds);
                    return new LinkedList<>(hashSet);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (musicFiles != null) {
                        musicFiles.close();
                    }
                    return new LinkedList<>();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new LinkedList<>();
    }

    /**
     * Reads the song ids of a media store playlist by its numeric id, for migration into the
     * database. Songs are resolved by path, and only when MusicService.songsList is loaded, so an
     * empty library yields nothing. Only IllegalArgumentException is handled per row; any other
     * error ends the scan and returns an empty list.
     */
    private synchronized static LinkedList<String> getAllOldPlaylistSongs(final Context context, final String playListID) {

        try {
            Log.d(TAG, "getAllOldPlaylistSongs - " + playListID);
            LinkedList<String> songIds = new LinkedList<>();
            ArrayList<String> folderPaths;

            // folders_to_scan is not read here; an empty folder list is passed to the folder
            // check.
            folderPaths = new ArrayList<>();
			
            Cursor musicFiles = null;

            try {
                Log.d(TAG, "getAllOldPlaylistSongs Load Songs From PlayList, Look For ID - " + playListID);
                musicFiles = getPlayListsCursor(context, MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playListID)), null, null);

                if (musicFiles != null) {

                    Log.d(TAG, "getAllOldPlaylistSongs Load Songs From PlayList, Songs Count - " + musicFiles.getCount());

                    boolean _hasSongs = musicFiles.moveToFirst();
                    while (_hasSongs) {
                        try {
                            String data = musicFiles.getString(musicFiles.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA));
                            Song song = null;
                            long mediaSize = musicFiles.getLong(musicFiles.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                            if (new File(data).exists() && mediaSize > StorageHelper.getFileSizeFilter()) {
                                // With the library not loaded, song stays null and the member is
                                // skipped.
                                if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
                                    song = ArrayHelper.getSongFromPath(data);
                                }
                                if (song != null) {
                                    if (FoldersHelper.decideIfSongIsInSelectedFoldersPaths(data, folderPaths)) {
                                        song.setSortIndex(songIds.size() - 1);
                                        songIds.add(song.getId());
                                    }
                                }
                            }
                            _hasSongs = musicFiles.moveToNext();

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            _hasSongs = musicFiles.moveToNext();
                        }
                    }
                }
				
				if(musicFiles != null){
					musicFiles.close();
				}

                Log.d(TAG, "getAllOldPlaylistSongs Loaded Songs From PlayList - " + songIds.size());

                LinkedHashSet<String> hashSet = new LinkedHashSet<>(songIds);
                return new LinkedList<>(hashSet);
            } catch (Exception e) {
            }
			
			if(musicFiles != null){
				musicFiles.close();
			}

            return new LinkedList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new LinkedList<>();
    }

    /**
     * Looks up the playlist, parses the file at its location as a streaming playlist and, when
     * StreamingHelper says it can be streamed, returns every item URL in file order. Otherwise it
     * returns an empty list, and any exception, including a failed lookup or parse, also gives an
     * empty list. The method is synchronized with the other loaders.
     */
    public synchronized static LinkedList<String> getAllStreamingPlaylistSongsPaths(final Context context, final String playListId) {
		LinkedList<String> songPaths = new LinkedList<>();
		try {
			Log.d(TAG, "Load Songs From Streaming PlayList, Look For ID - " + playListId);
			StreamingPlaylistsManager playlistsManager = new StreamingPlaylistsManager(context);

			PlayList playList = PlayListsManager.getPlayListFromId(context, playListId);

			File file = new File(playList.getLocation());

			StreamingPlaylist streamingPlaylist = playlistsManager.parseStreamingFile(file);

			// The first argument is passed as null, so only the parsed playlist is checked.
			boolean stream = StreamingHelper.isStreamingPossible(null, streamingPlaylist);

			if(stream){
				for(int i = 0; i < streamingPlaylist.getPlaylistItems().size(); i++){
					songPaths.add(streamingPlaylist.getPlaylistItems().get(i).getItemUrl());
				}
			}

			Log.d(TAG, "Load Songs From Streaming PlayList, Found: " + songPaths.size());

			return songPaths;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new LinkedList<>();
    }

    /**
     * Builds one radio Song from a streaming playlist file. Every item whose URL is not a song
     * path on the device overwrites the result, so the returned Song describes the last such item.
     * Returns null when streaming is not possible, when no item qualifies, or when the lookup or
     * parse fails.
     */
    public static Song getStreamingPlaylistSong(final Context context, final String playListId) {
        try {
            Log.d(TAG, "Load Songs From Streaming PlayList, Look For ID - " + playListId);
            StreamingPlaylistsManager playlistsManager = new StreamingPlaylistsManager(context);

            PlayList playList = PlayListsManager.getPlayListFromId(context, playListId);

            File file = new File(playList.getLocation());

            StreamingPlaylist streamingPlaylist = playlistsManager.parseStreamingFile(file);

            final Song[] song = new Song[1];

            boolean stream = StreamingHelper.isStreamingPossible(null, streamingPlaylist);

            if(stream){
                for(int i = 0; i < streamingPlaylist.getPlaylistItems().size(); i++){
                    if(!SongsQueryManager.checkIfSongPathExistsInDevice(context, streamingPlaylist.getPlaylistItems().get(i).getItemUrl())) {
                        // The default artwork is the path part of an app resource uri for the
                        // logo. An item icon, when present, replaces it.
                        String artwork = Uri.parse("android.resource://" + context.getPackageName() + File.separator + R.mipmap.logo).getPath();
                        song[0] = SongsQueryManager.createRadioSong(context, file.getPath());
                        song[0].setSubItemPath(streamingPlaylist.getPlaylistItems().get(i).getItemUrl());
                        song[0].setTitle(streamingPlaylist.getPlaylistItems().get(i).getItemName() != null ? streamingPlaylist.getPlaylistItems().get(i).getItemName() : "Live Media");
                        // Artist and album are both set to the path that createRadioSong gave the
                        // song.
                        song[0].setArtist(song[0].getPath());
                        song[0].setAlbum(song[0].getPath());
                        if(streamingPlaylist.getPlaylistItems().get(i).getItemIcon() != null){
                            artwork = streamingPlaylist.getPlaylistItems().get(i).getItemIcon();
                            // Every occurrence of "http:" in the icon address becomes "https:".
                            artwork = artwork.replace("http:", "https:");
                        }
                        song[0].setAlbumArtLink(artwork);
                        // The song's id is the playlist id rather than an item id, and number
                        // holds the index of the item it was built from.
                        song[0].setId(playListId);
                        song[0].setNumber(i);
                    }
                }
            }

            return song[0];

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Ignores a null or empty title. Otherwise it inserts with reload and notify on, so a toast is
     * shown and the open playlist view can be refreshed.
     */
    public static void savePlayList(final Context context, final String title, final LinkedList<String> selectedSongs) {

        if (title == null || title.length() <= 0) {
            return;
        }

        Log.d(TAG, "Send Song To Save to playlist - " + title);

        PlayListsManager.insertSongsToPlayList(context, title, selectedSongs, true, true);

    }

    /**
     * The id is resolved from the cached list first, so the name must be in
     * MusicService.playLists. In alt_playlists mode the database deletes by name and id. Otherwise
     * the member rows are deleted, then the playlist row with that id; an unknown name throws from
     * parseLong to the caller. With resetVariable, the selection is cleared and the playlist
     * screen is rebuilt.
     */
    public static void deletePlaylist(final Context context, final String playListName, final boolean resetVariable) {

        String playlistId = PlayListsManager.getPlayListIdFromName(context, playListName);
        if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            database.deletePlaylist(playListName, playlistId);
        } else {
            // The members uri of the playlist is deleted without a selection, which removes all of
            // its member rows.
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId));
            context.getContentResolver().delete(uri, null, null);
            context.getContentResolver().delete(StorageHelper.PLAYLIST_URI, MediaStore.Audio.Media._ID + "=?", new String[]{playlistId});
        }
        if (resetVariable) {
            Constants.currentlySelectedPlayList = null;
            PlayerUiHelper.setPlayLists(context);
        }
    }

    /**
     * Creates a named playlist in the database, or inserts a media store playlist row that holds
     * only the name, and returns the new PlayList read back from its store. Returns null for a
     * null title. The new entry is not added to MusicService.playLists, so getPlayListIdFromName
     * finds it only after the list is reloaded.
     */
    public static PlayList createEmptyPlaylist(final Context context, final String title) {

        if (title != null) {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
                database.createEmptyPlaylist(title);
                return database.getPlayListFromName(title);

            } else {
                final ContentValues playlistMetadata = new ContentValues(1);
                playlistMetadata.put(MediaStore.Audio.Playlists.NAME, title);
                // The returned uri names the new row, so getPlaylistFromUri reads back exactly
                // that playlist.
                final Uri newPlaylistUri = context.getContentResolver().insert(StorageHelper.PLAYLIST_URI, playlistMetadata);
                Log.d(TAG, "Creating Empty playlist - " + title);
                Log.d(TAG, "Creating Empty playlist - " + newPlaylistUri.toString());
                return PlayListsManager.getPlaylistFromUri(context, newPlaylistUri);
            }
        }
        return null;
    }

    /**
     * In alt_playlists mode the database answers. Otherwise it scans every media store playlist
     * row for a name equal to title, ignoring case, and returns false when there are no rows or
     * the query fails. A row with a null name throws inside the loop, and that exception is
     * caught, so the scan goes on to the next row.
     */
    public static boolean checkIfPlaylistExists(Context context, String title) {

        if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            return database.checkIfPlaylistExists(title);

        } else {
            Cursor cursor = null;

            cursor = getSimplePlayListsCursor(context, StorageHelper.PLAYLIST_URI, new String[]{MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.DATA}, MediaStore.Audio.Playlists.NAME);

            if (cursor == null) {
                Log.d(TAG, "Found no playlists with that name: " + title);
                return false;

            } else if (cursor.getCount() == 0) {
                Log.d(TAG, "Found no playlists with that name: " + title);
                cursor.close();
                return false;

            } else {

                boolean goodToGo = cursor.moveToFirst();
                while (goodToGo) {
                    try {

                        String listName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                        String listID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));

                        // Returns on the first match, closing the cursor before returning.
                        if (listName.equalsIgnoreCase(title)) {
							if(cursor != null){
								cursor.close();
							}
                            return true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    goodToGo = cursor.moveToNext();
                }
				if(cursor != null){
					cursor.close();
				}

                return false;
            }
        }
    }


    /**
     * Five-argument form. It always asks for the UI refresh by passing refreshUi as true.
     */
    public static void insertSongsToPlayList(final Context context, final String title, final LinkedList<String> paths, final boolean reload, final boolean notify) {
        insertSongsToPlayList(context, title, paths, reload, notify, true);
    }

    /**
     * Chooses the target from the title: the play-next title appends to MusicService.queueList,
     * favorites and all alt_playlists playlists are written to the database, and anything else
     * becomes media store member rows, with the playlist created first when its name is not
     * cached. Afterwards it can post a toast and, unless refreshUi is false, a UI refresh, both to
     * the main thread after 200 ms. A null title or an empty list returns before anything is
     * written.
     */
    public static void insertSongsToPlayList(final Context context, final String title, final LinkedList<String> songIds, final boolean reload, final boolean notify, final boolean refreshUi) {
        Log.d(TAG, "insertSongsToPlayList " + title);
        Log.d(TAG, "insertSongsToPlayList " + songIds.size());

        if (title == null || songIds == null || songIds.isEmpty()) {
            return;
        }

        Cursor cursor = null;

        // The comparison is case-sensitive against the upper-cased localized title, so only the
        // upper-case form that getPlayListFromId uses for play next reaches the queue.
        if (title.equals(PlayListsManager.getStringByVersion(context, R.string.play_next_playlist).toUpperCase())) {
            if (MusicService.queueList == null) {
                MusicService.queueList = new LinkedList<>();
            }
            MusicService.queueList.addAll(songIds);

        } else if (title.equals(FAVORITES_TAG) || title.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
            LinkedList<String> favorites = getAllPlaylistSongs(context, FAVORITES_TAG);
            // The stored favorites are put in front of the new ids, which changes the caller's
            // list in place. With x and y stored and z new, the database receives [x, y, z].
            songIds.addAll(0, favorites);
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            database.insertSongsToPlayList(FAVORITES_TAG, songIds);

        } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            // Gives the same treatment to any playlist in alt_playlists mode; despite its name,
            // favorites here holds this playlist's current songs.
            LinkedList<String> favorites = getAllPlaylistSongs(context, title);
            songIds.addAll(0, favorites);
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            database.insertSongsToPlayList(title, songIds);

        } else {

            int playlistId = -1;

            try {
                String playListID = PlayListsManager.getPlayListIdFromName(context, title);
                // An empty or non-numeric id leaves playlistId at -1, which makes the code below
                // create the playlist.
                playlistId = Integer.parseInt(playListID);
            } catch (Exception e) {
            }

            if (playlistId == -1) {
                Log.d(TAG, "insertSongsToPlayList create");
                PlayList playList = PlayListsManager.createEmptyPlaylist(context, title);
                // The new id is read from the created row, so members are added to that row.
                playlistId = Integer.parseInt(playList.getId());

            }

            Log.d(TAG, "insertSongsToPlayList existing: " + playlistId);

            Uri uri = null;
            if (playlistId != -1) {

                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

                // New rows continue from the play order of the last row in default sort order (the
                // highest). If that row has 7, three new songs get 8, 9 and 10. An empty playlist
                // starts at 1.
                int base = 1;
                cursor = getSimplePlayListsCursor(context, uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
                if (cursor != null) {
                    if (cursor.moveToLast()) {
                        base = cursor.getInt(0) + 1;
                    }
                    cursor.close();
                }

                Log.d(TAG, "Writing playlist - " + title);
                Log.d(TAG, "Writing playlist with id - " + String.valueOf(playlistId));


                Log.d(TAG, "insertSongsToPlayList uri " + uri);


                if (uri != null) {
                    try {
                        final ContentValues[] contentValues = new ContentValues[songIds.size()];

                        for (int i = 0; i < contentValues.length; i++) {
                            try {
                                Log.d(TAG, "Writing trackID - " + songIds.get(i));
                                contentValues[i] = new ContentValues();
                                contentValues[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
                                contentValues[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds.get(i));
                                // Each row is inserted on its own through the application
                                // context's resolver; the array only holds the values.
                                context.getApplicationContext().getContentResolver().insert(uri, contentValues[i]);

                            } catch (SecurityException security) {
                                security.printStackTrace();
                                //writing to the media store is not allowed, fall back to the app's own playlists database
                                if (!MusicService.localDataBase.getBoolean("alt_playlists")) {
                                    Log.d(TAG, "Enforcing Alt Playlists - " + songIds.get(i));
                                    MusicService.localDataBase.putBoolean("alt_playlists", true);
                                    // The retry uses the five-argument overload with reload true
                                    // and notify false, and now takes the alt_playlists branch.
                                    // The return skips this call's toast and refresh, and the
                                    // retry posts its own refresh. Rows inserted before the
                                    // failure stay in the media store.
                                    insertSongsToPlayList(context, title, songIds, true, false);
                                    return;
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The toast runs after 200 ms on the main thread, and an exception while showing it is
        // printed and ignored.
        if (notify) {
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        PlayerUiHelper.showSpecialToast(context, PlayListsManager.getStringByVersion(context, R.string.playlist_playing) + " " + title + " Was Saved", Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (cursor != null) {
            cursor.close();
        }

        Log.d(TAG, "insertSongsToPlayList reload: " + reload);

        if (!refreshUi) {
            return;
        }

        // After 200 ms on the main thread: if a playlist is selected and reload is true, the code
        // re-enters that playlist when the inner playlists fragment is current or Main's inner
        // container reports it is showing. In every other case PlayerUiHelper finishes the update.
        // The playlist re-entered is the selected one, which is not necessarily the playlist that
        // was just written.
        ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Constants.currentlySelectedPlayList != null && reload) {
                        Log.d(TAG, "insertSongsToPlayList Inside a playlist");
                        // The fragment check comes first. The view check runs only when context is
                        // Main, and a failure there keeps the fragment result.
                        boolean tempFlag = Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue();
                        try {
                            if (!tempFlag && context instanceof Main) {
                                tempFlag = ((Main) context).getInnerContainerView().isShowingPlaylistInner();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (tempFlag) {
                            PlayListsManager.enterPlaylist(context, Constants.currentlySelectedPlayList.getId(), reload);

                        } else {
                            PlayerUiHelper.finishPlayListUpdateFromOutside(context);
                        }

                    } else {
                        PlayerUiHelper.finishPlayListUpdateFromOutside(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Single-id version that shows no toast and posts no refresh. Play next appends to the queue,
     * and the database paths add one id. In the media store path, an unknown name creates a
     * playlist row right here and the song gets play order 1. For a known name, the song continues
     * after the highest existing play order, so after 7 it gets 8.
     */
    public static void insertSongToPlayList(final Context context, final String title, final String trackID) {

        if (title == null || trackID == null) {
            return;
        }

        Log.d(TAG, "insertSongToPlayList: " + String.valueOf(trackID));

        Cursor cursor = null;

        if (title.equals(PlayListsManager.getStringByVersion(context, R.string.play_next_playlist).toUpperCase())) {
            if (MusicService.queueList == null) {
                MusicService.queueList = new LinkedList<>();
            }

            MusicService.queueList.add(trackID);

        } else if (title.equals(FAVORITES_TAG) || title.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            database.insertSongToPlayList(FAVORITES_TAG, trackID);

        } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            database.insertSongToPlayList(title, trackID);

        } else {
            int playlistId = -1;

            try {
                String playListID = PlayListsManager.getPlayListIdFromName(context, title);
                playlistId = Integer.parseInt(playListID);

            } catch (Exception e) {
            }

            // Stays 1 for a newly created playlist, which has no rows to continue from.
            int base = 1;
            Uri uri = null;
            // For an unknown name, a new playlist row is inserted, and the song row is then
            // inserted into the members uri of that new row.
            if (playlistId == -1) {

                ContentValues playlistMetadata = new ContentValues(1);
                playlistMetadata.put(MediaStore.Audio.Playlists.NAME, title);
                uri = context.getContentResolver().insert(StorageHelper.PLAYLIST_URI, playlistMetadata);
                if (uri != null) {
                    // parseId reads the trailing number of the returned row uri, so a new row
                    // ending in 42 leads to the members uri of playlist 42.
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", android.content.ContentUris.parseId(uri));
                }

            } else {
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                cursor = getSimplePlayListsCursor(context, uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
                if (cursor != null) {
                    if (cursor.moveToLast()) {
                        base = cursor.getInt(0) + 1;
                    }
                    cursor.close();
                }

                Log.d(TAG, "Writing playlist - " + title);
                Log.d(TAG, "Writing playlist with id - " + String.valueOf(playlistId));
            }

            if (uri != null) {
                try {
                    Log.d(TAG, "Writing trackID - " + String.valueOf(trackID));
                    ContentValues contentValues[] = new ContentValues[1];
                    contentValues[0] = new ContentValues();
                    contentValues[0].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
                    contentValues[0].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackID);

                    context.getApplicationContext().getContentResolver().insert(uri, contentValues[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Removes one id from the queue, from the database, or from the media store members whose
     * AUDIO_ID matches, deleting every matching row. Only the media store branch reports a deleted
     * count; the other branches return 0. The UI is then refreshed according to the selected
     * playlist and the current fragment.
     */
    public static int removeSongFromPlaylist(final Context context, final String title, final String trackID) {

        Log.d(TAG, "removeSongFromPlaylist, whichFragment - " + Constants.whichFragment);
        int tracksDeleted = 0;

        try {

            if (title.equals(PlayListsManager.getStringByVersion(context, R.string.play_next_playlist).toUpperCase())) {
                if (MusicService.queueList != null) {
                    // LinkedList.remove(Object) removes only the first occurrence of the id.
                    MusicService.queueList.remove(trackID);
                }

            } else if (title.equals(FAVORITES_TAG) || title.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
                database.removeSongFromPlaylist(FAVORITES_TAG, trackID);

            } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
                database.removeSongFromPlaylist(title, trackID);

            } else {
                final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(PlayListsManager.getPlayListIdFromName(context, title)));
                tracksDeleted = context.getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{trackID});
            }

            // With nothing selected, the playlist list is rebuilt only while the playlists
            // fragment is showing.
            if (Constants.currentlySelectedPlayList == null) {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                    PlayerUiHelper.setPlayLists(context);
                }
            } else {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {

                    String playListID = PlayListsManager.getPlayListIdFromName(context, title);
                    // Re-enters the inner view only when title resolves to the selected playlist's
                    // id. A favorites title resolves to the reserved favorites id, so it matches a
                    // selected favorites playlist.
                    if (playListID != null && playListID.equals(Constants.currentlySelectedPlayList.getId())) {
                        Log.d(TAG, "removeSongFromPlaylist, enterPlaylist - " + title);
                        PlayListsManager.enterPlaylist(context, playListID, true);

                    } else {
                        // Otherwise asks Main's playlist page to reload its playlists; this needs
                        // context to be Main.
                        try {
                            ((Main) context).playListPage.initPlayLists();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    PlayerUiHelper.finishPlayListUpdateFromOutside(context);
                }
            }

            Log.d(TAG, "tracks deleted=" + tracksDeleted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tracksDeleted;
    }


    /**
     * Removes several ids from one playlist. The database branches are given a copy of the id
     * list. With reInsert, the same ids are then inserted into the selected playlist by its name,
     * which needs a playlist to be selected; that insert shows no toast but still posts a refresh.
     */
    public static int removeSongsFromPlaylist(final Context context, final String title, final LinkedList<String> trackId, boolean reInsert) {

        int tracksDeleted = 0;

        try {
            if (title.equals(PlayListsManager.getStringByVersion(context, R.string.play_next_playlist).toUpperCase())) {
                if (MusicService.queueList != null) {
                    MusicService.queueList.removeAll(trackId);
                    // Reports the number of ids asked for rather than the number found. If 3 ids
                    // are given and 1 is queued, the result is 3. removeAll drops every occurrence
                    // of each id.
                    tracksDeleted = trackId.size();
                }

            } else if (title.equals(FAVORITES_TAG) || title.equalsIgnoreCase(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
                database.removeSongsFromPlaylist(FAVORITES_TAG, new LinkedList<>(trackId));


            } else if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
                database.removeSongsFromPlaylist(title, new LinkedList<>(trackId));

            } else {
                try {
                    // An unknown name fails in parseLong before any delete runs, so the count
                    // stays 0.
                    final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(PlayListsManager.getPlayListIdFromName(context, title)));


                    for (int i = 0; i < trackId.size(); i++) {
                        tracksDeleted += context.getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{trackId.get(i)});
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "tracks deleted=" + tracksDeleted);

            // The ids go back in through insertSongsToPlayList, so in the media store they get new
            // play orders after the current last one.
            if (reInsert) {
                PlayListsManager.insertSongsToPlayList(context, Constants.currentlySelectedPlayList.getName(), trackId, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tracksDeleted;
    }

    /**
     * Empties favorites in the database and sets the count of any cached favorites entry to 0.
     * Then it re-enters favorites when the inner playlist fragment is showing, or clears the
     * selection and rebuilds the list otherwise. It always returns 0.
     */
    public static int clearFavorites(Context context) {
        try {
            PlaylistsDatabase database = PlaylistsDatabase.getInstance(context);
            database.clearPlaylist(PlayListsManager.FAVORITES_TAG);

            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                if (MusicService.playLists.get(i).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                    MusicService.playLists.get(i).setNumber(0);
                }
            }

            Log.d(TAG, "clearFavorites");
            Log.d(TAG, "whichFragment: " + Constants.whichFragment);

            // Re-entering reloads favorites from the database, so the inner view shows the
            // now-empty list.
            if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                PlayListsManager.enterPlaylist(context, String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), true);
            } else {
                Constants.currentlySelectedPlayList = null;
                PlayerUiHelper.setPlayLists(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Resets the queue id of every queued song to 0, empties MusicService.queueList and sets the
     * count of any cached play-next entry to 0, then refreshes the view. It always returns 0.
     */
    public static int clearPlayNext(Context context) {
        try {
            if (MusicService.queueList != null) {
                for (String id : MusicService.queueList) {
                    try {
                        // A song that is missing or whose lookup fails is skipped, and clearing
                        // continues.
                        Song song = ArrayHelper.getSongFromId(id);
                        if (song != null) {
                            song.setQueueId(0);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            MusicService.queueList.clear();

            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                if (MusicService.playLists.get(i).getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                    MusicService.playLists.get(i).setNumber(0);
                }
            }
            if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                PlayListsManager.enterPlaylist(context, String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()), true);

            } else {
                Constants.currentlySelectedPlayList = null;
                PlayerUiHelper.setPlayLists(context);
                // Outside the inner view the current songs list is reset to a copy of Main's local
                // songs list, so context must be Main here.
                MusicService.currentSongsList = new LinkedList<>(((Main) context).mainPage.localSongsList);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Loads the playlist's song ids on a pool thread, then on the main thread stores the playlist
     * as currentlySelectedPlayList, refreshes Main's inner container and shows the ids through
     * setInnerPlayList. The main-thread step does nothing while the activity is not running, or if
     * playlistCloseGeneration has changed since the call.
     */
    public static void enterPlaylist(final Context context, final String id, final boolean refresh) {
        Log.d(TAG, "enterPlaylist: " + id);
        //the completion is dropped if the inner view was closed in the meantime
        final int myGeneration = playlistCloseGeneration;
        try {
            // Both the lookup and the song loading run on the pool thread, so getPlayListFromId
            // may query the database or the media store without blocking the UI.
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinkedList<String> songsList = new LinkedList<>();
                        final PlayList playList = getPlayListFromId(context, id);

                        Log.d(TAG, "PlayList id: " + playList.getId());
                        Log.d(TAG, "PlayList type: " + playList.getPlaylistType());
                        // Only regular playlists and the favorites, recents and play-next ids load
                        // songs. Any other type, such as a streaming playlist, is shown with an
                        // empty list.
                        if (playList.getPlaylistType().equals(PlayList.TYPE_PLAYLIST.REGULAR.getValue()) || playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())) || playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())) || playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                            if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                                Log.d(TAG, "get Next Playlist Inner Songs");
                                if (MusicService.queueList == null) {
                                    MusicService.queueList = new LinkedList<>();
                                }
                                songsList.addAll(MusicService.queueList);

                            } else if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                                Log.d(TAG, "get Favorites Playlist Inner Songs");
                                songsList.addAll(PlayListsManager.getAllPlaylistSongs(context, FAVORITES_TAG));
                                Log.d(TAG, "Favorites Playlist Inner Songs: " + songsList.size());

                            } else if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                                Log.d(TAG, "get Recently Added Playlist Inner Songs");
                                songsList.addAll(PlayListsManager.getAllPlaylistSongs(context, PlayListsManager.RECENTLY_TAG));
                                Log.d(TAG, "Recently Added Playlist Inner Songs: " + songsList.size());

                            } else {
                                songsList.addAll(PlayListsManager.getAllPlaylistSongs(context, playList.getName()));
                            }
                        } else {
                            Log.d(TAG, "Streaming Playlist Inner Songs");
                        }

                        LinkedList<String> songs = songsList;
                        // The list is handed to the main thread only after loading is complete,
                        // and it is not changed after that.
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (myGeneration != playlistCloseGeneration) {
                                        Log.d(TAG, "enterPlaylist completion dropped - inner view closed since");
                                        return;
                                    }
                                    if (Constants.isActivityRunning) {
                                        try {
                                            if (Constants.isActivityRunning) {
                                                // currentlySelectedPlayList is set before the
                                                // refresh, so the inner container already sees the
                                                // new playlist.
                                                if (playList != null) {
                                                    Constants.currentlySelectedPlayList = playList;
                                                }
                                                Log.d(TAG, "Refresh before entering playlist");
                                                ((Main) context).getInnerContainerView().refresh();
                                                Log.d(TAG, "Entering playlist");
                                                PlayerUiHelper.setInnerPlayList(context, id, songs);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same loading as enterPlaylist, but it runs on the caller's thread and returns the ids. For
     * play next it also marks the selected playlist's type as PLAY_NEXT. Unlike enterPlaylist it
     * does not check the type, so every other playlist, streaming ones included, is read by name
     * through getAllPlaylistSongs. On failure it returns whatever was collected so far.
     */
    public static LinkedList<String> getPlaylistCreationViewSongs(final Context context, final String id) {
        Log.d(TAG, "getPlaylistCreationViewSongs: " + id);
        LinkedList<String> songsList = new LinkedList<>();

        try {
            final PlayList playList = getPlayListFromId(context, id);
            Log.d(TAG, "PlayList id: " + playList.getId());
            Log.d(TAG, "PlayList type: " + playList.getPlaylistType());

            // Play next is decided from the id argument, while favorites and recents are decided
            // from the id of the resolved playlist.
            if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                Log.d(TAG, "get Next Playlist Inner Songs");
                if (Constants.currentlySelectedPlayList != null) {
                    Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
                }
                songsList.addAll(MusicService.queueList);

            } else if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                Log.d(TAG, "get Favorites Playlist Inner Songs");
                songsList.addAll(PlayListsManager.getAllPlaylistSongs(context, FAVORITES_TAG));
                Log.d(TAG, "Favorites Playlist Inner Songs: " + songsList.size());

            } else if (playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                Log.d(TAG, "get Recently Added Playlist Inner Songs");
                songsList.addAll(PlayListsManager.getAllPlaylistSongs(context, PlayListsManager.RECENTLY_TAG));
                Log.d(TAG, "Recently Added Playlist Inner Songs: " + songsList.size());

            } else {
                songsList.addAll(PlayListsManager.getAllPlaylistSongs(context, playList.getName()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return songsList;
    }


    /**
     * Returns the resolver's cursor, or null when the query throws. The caller must close the
     * cursor.
     */
    public static Cursor getPlayListsCursor(Context context, Uri uri, String[] projection, String sortOrder) {
        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same query as getPlayListsCursor: null on failure, and the caller closes the cursor.
     */
    public static Cursor getSimplePlayListsCursor(Context context, Uri uri, String[] projection, String sortOrder) {
        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the localized string. When the selected pitch is LOVE, every "432" in it is replaced
     * by "528", so "x432y" becomes "x528y". Every special-title check in this class compares
     * against this output, so whether a title matches depends on the current pitch setting.
     */
    private static String getStringByVersion(Context context, int stringID) {
        String output = context.getString(stringID);
        int pitch = Constants.SWITCH_PITCH.NONE.getValue();
        //the 528 variant shows its own frequency in texts
        if (Constants.whichPitch != pitch && Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
            output = output.replaceAll("432", "528");
        }
        return output;
    }
}
