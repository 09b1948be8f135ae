/*
 * Static helpers here list playlists, find them by name or id, count and read their songs, add or
 * remove members, and then ask the player UI to redraw. Every public operation reads the
 * alt_playlists flag when it runs and routes to one of the two stores, so a change to the flag
 * applies from the next call on. Name-based operations get their ids from the cached
 * MusicService.playLists, so getAllPlayLists must have filled it first, and id lookups try that
 * cache before any store. Most edits end by calling PlayerUiHelper.setPlayLists or enterPlaylist,
 * chosen by Constants.whichFragment and Constants.currentlySelectedPlayList. Errors are mostly
 * caught and printed, and methods then fall back to null, 0, an empty list or no change.
 */
package managers.data.playlists;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import managers.UI.PlayerUiHelper;
import managers.data.ArrayHelper;
import managers.data.FoldersHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsQueryManager;
import managers.data.StorageHelper;
import managers.stream.StreamingHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

/**
 * Loads, edits and reads playlists from one of two stores: the app's AltPlaylistDatabase when the
 * "alt_playlists" flag is set, or the MediaStore playlist tables otherwise. The favorites playlist
 * is always kept in AltPlaylistDatabase under FAVORITES_TAG, whichever store is active. Results
 * are written into the shared MusicService.playLists list.
 */
public class PlayListsManager {

    /**
     * Log tag for every message in this class; it is the fully qualified class name, not the
     * simple name.
     */
    private static final String TAG = PlayListsManager.class.getName();

    /**
     * Name under which favorites are stored in AltPlaylistDatabase. It is also used as the
     * favorites playlist name in MusicService.playLists, and name lookups against it ignore case.
     */
    public static final String FAVORITES_TAG = "PITCHER_FAVORITES_PLAYLIST";

    /**
     * Rebuilds MusicService.playLists from scratch. When it finishes, indexes 0, 1 and 2 hold the
     * favorites, play-next and create entries, and the stored playlists follow. enterPlaylist
     * reads index 1 as play-next, so that order must not change. Any exception is only printed,
     * which can leave the list partly built.
     */
    public static void getAllPlayLists(Context context) {
        try {
            Log.d(TAG, "getAllPlayLists");
            // The list is replaced, not cleared, so code still holding the old reference keeps the
            // old entries while the new list is built.
            MusicService.playLists = new LinkedList<>();
            // A null localDataBase counts as the flag being off, so MediaStore is used.
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                getPlayListsFromDb(context);
            } else {
                getPlayListsFromDevice(context);
            }
            // Walks backwards so that removing an entry does not shift the next unchecked entry
            // into the index just checked. Stored entries whose names match one of the three fixed
            // entries, ignoring case, are dropped so they do not appear twice once the fixed
            // entries are added below.
            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                if (MusicService.playLists.get(i).getName().equalsIgnoreCase(FAVORITES_TAG) ||
                        MusicService.playLists.get(i).getName().equalsIgnoreCase(getStringByVersion(context, R.string.create_playlist)) ||
                        MusicService.playLists.get(i).getName().equalsIgnoreCase(getStringByVersion(context, R.string.play_next_playlist))) {
                    MusicService.playLists.remove(i);
                }
            }
            // The sort by type runs after the sort by title, so type sets the final order. Titles
            // only stay in order within one type if ArrayHelper keeps ties in place.
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TITLE_ASCENDING);
            MusicService.playLists = ArrayHelper.sortPlayLists(MusicService.playLists, PlayList.SortParameter.TYPE);

            // The favorites count comes from getPlayListCount with FAVORITES_TAG as the id. In
            // MediaStore mode that takes its FAVORITES_TAG branch, and in alt mode it asks
            // AltPlaylistDatabase by that id. The null location means no streaming fallback is
            // tried.
            PlayList temp = new PlayList(FAVORITES_TAG, getPlayListCount(context, FAVORITES_TAG, null),
                    String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()), null);
            temp.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());

            // The names are upper-cased here. Because the filter above compares ignoring case, the
            // next rebuild still strips them. Play-next and create are built with a count of 0.
            PlayList tempPlayNext = new PlayList(getStringByVersion(context, R.string.play_next_playlist).toUpperCase(), 0,
                    String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()), null);

            tempPlayNext.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());


            PlayList tempCreate = new PlayList(getStringByVersion(context, R.string.create_playlist).toUpperCase(), 0,
                    String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()), null);

            tempCreate.setType(PlayList.TYPE_PLAYLIST.CREATE.getValue());

            // Inserting at 0, 1 and 2 after sorting puts the fixed entries ahead of every stored
            // playlist, whatever their sort keys.
            MusicService.playLists.add(0, temp);
            MusicService.playLists.add(1, tempPlayNext);
            MusicService.playLists.add(2, tempCreate);

            Log.d(TAG, "playlists: " + MusicService.playLists.size());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every MediaStore playlist row, sorted by name, and appends one REGULAR PlayList for
     * each usable row to MusicService.playLists. Each appended playlist costs a second query
     * through getPlayListCount to fill in its song count.
     */
    private static void getPlayListsFromDevice(Context context) {
        Cursor cursor = null;
        try {
            cursor = SongsQueryManager.getSimplePlayListsCursor(context, StorageHelper.PLAYLIST_URI, new String[]{
                    "name", "_id", "_data"
            }, "name");
            // A null cursor and an empty result both leave the list untouched and only log.
            if (cursor == null) {
                // PlayLists are null
                Log.d(TAG, "getPlayListsFromDevice: Found no playlists.");
            } else if (cursor.getCount() == 0) {
                // PlayLists are Empty
                Log.d(TAG, "getPlayListsFromDevice: Found no playlists.");
                cursor.close();
            } else {
                boolean more = cursor.moveToFirst();
                while (more) {
                    try {
                        String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                        // Rows are skipped when the name is null, empty or the literal text
                        // "null". Rows with such a _data value are skipped too, because that path
                        // becomes the playlist location.
                        if (playlistName != null &&
                                !playlistName.equals("null") && playlistName.length() != 0) {
                            String playListId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns._ID));
                            String playlistLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.DATA));
                            if (playlistLocation != null &&
                                    !playlistLocation.equals("null") && playlistLocation.length() != 0) {
                                Log.d(TAG, "Playlist in Device: " + playlistLocation);
                                PlayList tempPlaylist = new PlayList(playlistName, 0, playListId, playlistLocation);
                                int count = getPlayListCount(context, playListId, playlistLocation);
                                tempPlaylist.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                                tempPlaylist.setNumber(count);
                                MusicService.playLists.add(tempPlaylist);
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one row only skips that row, and the loop still moves on to
                        // the next.
                        e.printStackTrace();
                    }
                    more = cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Copies every playlist that AltPlaylistDatabase returns, without filtering. getAllPlayLists
     * then strips favorites and the fixed entries and adds its own versions.
     */
    private static void getPlayListsFromDb(Context context) {
        try {
            AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
            MusicService.playLists.addAll(altPlaylistDatabase.getAllPlayLists());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a PlayList from the playlist row behind a uri, such as the one a MediaStore insert
     * returns. If the query yields several rows, each one overwrites tempPlaylist, so the last row
     * read is the one returned.
     */
    public static PlayList getPlaylistFromUri(Context context, Uri uri) {
        PlayList tempPlaylist = null;
        Cursor cursor = null;
        try {
            cursor = SongsQueryManager.getSimplePlayListsCursor(context, uri, new String[]{
                    "name", "_id", "_data"
            }, "name");
            // A null or empty cursor returns null before any playlist is built.
            if (cursor == null) {
                // PlayLists are null
                Log.d(TAG, "Found no playlists with uri: " + uri);
                return null;
            } else if (cursor.getCount() == 0) {
                // PlayLists are Empty
                Log.d(TAG, "Found no playlists with uri: " + uri);
                return null;
            } else {
                boolean more = cursor.moveToFirst();
                while (more) {
                    try {
                        String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                        String playListId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns._ID));
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.DATA));
                        // Unlike getPlayListsFromDevice, this applies no null or "null" checks, so
                        // whatever the row holds becomes the name, id and location.
                        tempPlaylist = new PlayList(playlistName, 0, playListId, data);
                        int count = getPlayListCount(context, playListId, data);
                        tempPlaylist.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                        tempPlaylist.setNumber(count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    more = cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            Log.d(TAG, "Found Playlist? " + tempPlaylist.getId());
            return tempPlaylist;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Scans the cached list and compares names ignoring case. It skips the create entry and
     * returns the first match's id, or "" when nothing matches. A null playListName, or an entry
     * whose name is null, counts as a match. Callers that parse "" with Long.parseLong or
     * Integer.parseInt get a NumberFormatException, and the two insert methods use that to detect
     * a playlist that does not exist yet.
     */
    public static String getPlayListIdFromName(String playListName) {
        for (PlayList temp : MusicService.playLists) {
            if (playListName == null || temp.getName() == null || temp.getName().equalsIgnoreCase(playListName)) {
                if (!(temp.getPlaylistType() == PlayList.TYPE_PLAYLIST.CREATE.getValue())) {
                    return temp.getId();
                }
            }
        }
        return "";
    }

    /**
     * Looks in the cached MusicService.playLists first, comparing ids exactly. A store is queried
     * only when the cache is null or has no match. This lets cache-only entries such as play-next
     * and create resolve by id.
     */
    public static PlayList getPlayListFromId(Context context, String playListId) {
        Log.d(TAG, "getPlayListFromId: " + playListId);
        if (MusicService.playLists == null) {
            Log.d(TAG, "playLists are null");
            return getPlaylistByIdInner(context, playListId);
        }
        for (PlayList temp : MusicService.playLists) {
            if (temp.getId().equals(playListId)) {
                return temp;
            }
        }
        return getPlaylistByIdInner(context, playListId);
    }

    /**
     * Store lookup behind getPlayListFromId. In alt mode it returns whatever AltPlaylistDatabase
     * finds, which may be null. Otherwise the id must parse as a positive long before MediaStore
     * is queried. A non-numeric id throws inside the try and ends in null, and an id of 0 or less
     * returns null without any query.
     */
    private static PlayList getPlaylistByIdInner(Context context, String playListId) {
        Cursor cursor = null;
        try {
            Log.d(TAG, "getPlaylistByIdInner: " + playListId);
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                PlayList playList = altPlaylistDatabase.getPlayListFromId(playListId);
                if (playList != null) {
                    Log.d(TAG, "getPlaylistByIdInner: " + playList.getId());
                }
                return playList;
            } else if (playListId.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES))) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                return altPlaylistDatabase.getPlayListFromName(FAVORITES_TAG);
            } else {
                long pid = Long.parseLong(playListId);
                if (pid > 0) {
                    Uri playListUri = MediaStore.Audio.Playlists.Members.getContentUri("external", pid);
                    cursor = SongsQueryManager.getSimplePlayListsCursor(context, playListUri, null, null);
                    try {
                        String playListName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                        String playListIdInner = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns._ID));
                        String playlistLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.DATA));
                        PlayList tempPlaylist = new PlayList(playListName, 0, playListIdInner, playlistLocation);
                        int count = getPlayListCount(context, playListIdInner, playlistLocation);
                        tempPlaylist.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                        tempPlaylist.setNumber(count);
                        Log.d(TAG, "getPlaylistByIdInner: " + tempPlaylist.getId());
                        if (cursor != null) {
                            cursor.close();
                        }
                        return tempPlaylist;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "getPlaylistByIdInner also null");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns how many songs a playlist holds and picks the store the same way the other methods
     * do. For MediaStore it counts the member rows for the playlist id. Any id that is not a
     * positive number, and any exception, gives 0.
     */
    public static int getPlayListCount(Context context, String playListId, String playListLocation) {
        Cursor cursor = null;
        try {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                return altPlaylistDatabase.getPlayListCount(playListId);
            } else if (playListId.equals(FAVORITES_TAG)) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                return altPlaylistDatabase.getPlayListCount(FAVORITES_TAG);
            } else {
                long pid = Long.parseLong(playListId);
                if (pid > 0) {
                    Uri playListUri = MediaStore.Audio.Playlists.Members.getContentUri("external", pid);
                    cursor = SongsQueryManager.getSimplePlayListsCursor(context, playListUri, null, null);
                    // With no member rows, a live radio location is parsed as a streaming playlist
                    // file and its items are counted. For example, a radio file listing 5 items
                    // and having no member rows returns 5, while a non-radio location returns 0.
                    if (cursor == null || cursor.getCount() == 0) {
                        // PlayLists are null or Empty
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (MusicPlayingHelper.isLiveRadioPath(playListLocation)) {
                            StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(context);
                            StreamingPlaylist streamingPlaylist = streamingPlaylistsManager.parseStreamingFile(new File(playListLocation));
                            if (cursor != null) {
                                cursor.close();
                            }
                            // A parsed file whose item list is null counts as 0.
                            return streamingPlaylist.getPlaylistItems() != null ?
                                    streamingPlaylist.getPlaylistItems().size() : 0;
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            return 0;
                        }
                    } else {
                        if (cursor != null) {
                            int size = cursor.getCount();
                            if (cursor != null) {
                                cursor.close();
                            }
                            return size;
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Loads the whole de-duplicated favorites list and checks it with a linear contains, so the
     * cost grows with the number of favorites. In both modes the lookup goes through
     * AltPlaylistDatabase.
     */
    public static boolean isSongInFavorites(Context context, String songId) {
        LinkedList<String> tempPlayListSongs = getAllPlaylistSongs(context, FAVORITES_TAG);
        return tempPlayListSongs.contains(songId);
    }

    /**
     * Returns song ids in playlist order, with duplicates removed and the first occurrence kept:
     * [a, b, a] gives [a, b]. The method is synchronized across all playlists. In MediaStore mode
     * the playlist is found by name through MusicService.playLists, so that list must already be
     * loaded.
     */
    public static synchronized LinkedList<String> getAllPlaylistSongs(Context context, String playListName) {
        Cursor cursor = null;
        try {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                LinkedList<String> songs = new LinkedList<>(altPlaylistDatabase.getAllPlaylistSongs(playListName));
                // LinkedHashSet keeps the first occurrence of each id in insertion order. Copying
                // it back into a new LinkedList gives the caller a list of its own.
                Set<String> uniqueElements = new LinkedHashSet<>(songs);
                return new LinkedList<>(uniqueElements);
            } else if (playListName.equals(FAVORITES_TAG)) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                LinkedList<String> songs = new LinkedList<>(altPlaylistDatabase.getAllPlaylistSongs(FAVORITES_TAG));
                Set<String> uniqueElements = new LinkedHashSet<>(songs);
                return new LinkedList<>(uniqueElements);
            } else {
                // MediaStore path. It reads member rows in play_order and keeps only songs whose
                // file exists, whose size passes the storage size filter and whose path passes the
                // folder filter. It returns their ids.
                LinkedList<String> tempPlayListSongs = new LinkedList<>();
                // When folders_to_scan is missing or empty, an empty filter list is passed on, and
                // FoldersHelper.decideIfSongIsInSelectedFoldersPaths decides what that means.
                ArrayList<String> folderListLocationFilter = new ArrayList<>();
                if (MusicService.localDataBase.getList("folders_to_scan") != null &&
                        MusicService.localDataBase.getList("folders_to_scan").size() > 0) {
                    folderListLocationFilter = MusicService.localDataBase.getList("folders_to_scan");
                    Log.d(TAG, "Filter Playlists ON");
                }
                try {
                    Log.d(TAG, "Load Songs From PlayList, Look For ID - " + getPlayListIdFromName(playListName));
                    // For an unknown name, getPlayListIdFromName returns "". Long.parseLong then
                    // throws, and the inner catch returns an empty list.
                    Uri playListUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                            Long.parseLong(getPlayListIdFromName(playListName)));
                    cursor = SongsQueryManager.getPlayListsCursor(context, playListUri, null, "play_order");
                    if (cursor != null) {
                        Log.d(TAG, "Load Songs From PlayList, Songs Count - " + cursor.getCount());
                        boolean more = cursor.moveToFirst();
                        while (more) {
                            String location = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                            long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                            // The file check leaves out songs that MediaStore still lists but that
                            // are no longer in storage. A row whose size is at or below
                            // StorageHelper.getFileSizeFilter() is skipped as well, so it is
                            // neither counted nor returned.
                            if (new File(location).exists() && fileSize > StorageHelper.getFileSizeFilter()) {
                                Song tempSong = SongsQueryManager.assembleSong(context, cursor, location, true);
                                // When assembleSong gives back null, the row is skipped.
                                if (tempSong != null) {
                                    if (FoldersHelper.decideIfSongIsInSelectedFoldersPaths(location, folderListLocationFilter)) {
                                        tempSong.setSortIndex(tempPlayListSongs.size() - 1);
                                        tempPlayListSongs.add(tempSong.getId());
                                    }
                                }
                            }
                            more = cursor.moveToNext();
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    // Any failure while reading members throws away the songs collected so far and
                    // returns an empty list rather than a partial one.
                    e.printStackTrace();
                    if (cursor != null) {
                        cursor.close();
                    }
                    return new LinkedList<>();
                }
                Log.d(TAG, "Loaded Songs From PlayList - " + tempPlayListSongs.size());
                Set<String> uniqueElements = new LinkedHashSet<>(tempPlayListSongs);
                return new LinkedList<>(uniqueElements);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkedList<>();
    }

    /**
     * Finds the playlist by id, parses the file at its location as a streaming playlist and
     * returns each item's URL in file order. If StreamingHelper.isStreamingPossible rejects the
     * parsed playlist, the list is empty. A missing playlist or an unreadable file throws, and
     * that also gives an empty list. Being static synchronized, it shares the class lock with
     * getAllPlaylistSongs.
     */
    public static synchronized LinkedList<String> getAllStreamingPlaylistSongsPaths(Context context, String playListId) {
        LinkedList<String> tempPlayListSongs = new LinkedList<>();
        try {
            Log.d(TAG, "Load Songs From Streaming PlayList, Look For ID - " + playListId);
            StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(context);
            PlayList tempPlaylist = getPlayListFromId(context, playListId);
            File file = new File(tempPlaylist.getLocation());
            StreamingPlaylist streamingPlaylist = streamingPlaylistsManager.parseStreamingFile(file);
            if (StreamingHelper.isStreamingPossible(null, streamingPlaylist)) {
                for (int i = 0; i < streamingPlaylist.getPlaylistItems().size(); i++) {
                    tempPlayListSongs.add(((StreamingPlaylistItem) streamingPlaylist.getPlaylistItems().get(i)).getItemUrl());
                }
            }
            Log.d(TAG, "Load Songs From Streaming PlayList, Found: " + tempPlayListSongs.size());
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
        return tempPlayListSongs;
    }

    /**
     * Walks the streaming playlist with the given id. For each item that is not a song path on the
     * device, it builds a radio Song from the playlist file and fills in the item's name, icon and
     * URL.
     */
    public static Song getStreamingPlaylistSong(Context context, String playListId) {
        try {
            Log.d(TAG, "Load Songs From Streaming PlayList, Look For ID - " + playListId);
            StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(context);
            PlayList tempPlaylist = getPlayListFromId(context, playListId);
            File file = new File(tempPlaylist.getLocation());
            StreamingPlaylist streamingPlaylist = streamingPlaylistsManager.parseStreamingFile(file);
            if (StreamingHelper.isStreamingPossible(null, streamingPlaylist)) {
                for (int i = 0; i < streamingPlaylist.getPlaylistItems().size(); i++) {
                    StreamingPlaylistItem item = (StreamingPlaylistItem) streamingPlaylist.getPlaylistItems().get(i);
                    // An item whose URL matches a song already on the device is looked up by path
                    // instead of being built as a radio song.
                    if (SongsQueryManager.checkIfSongPathExistsInDevice(context, item.getItemUrl())) {
                        SongsQueryManager.getDetailsForSongFromPath(context, item.getItemUrl());
                    } else {
                        String albumArtUri = Uri.parse("android.resource://" +
                                context.getPackageName() + File.separator + "2131165413").getPath();
                        Song tempSong = SongsQueryManager.createRadioSong(context, file.getPath());
                        tempSong.setSubItemPath(item.getItemUrl());
                        // An item without a name gets the title "Live Media". Artist and album
                        // both take the song path that createRadioSong set.
                        String artistName = item.getItemName() != null ?
                                item.getItemName() : "Live Media";
                        tempSong.setTitle(artistName);
                        tempSong.setArtist(tempSong.getPath());
                        tempSong.setAlbum(tempSong.getPath());
                        // An item without an icon falls back to an android.resource path built
                        // from the package name and a fixed resource number.
                        String icon = item.getItemIcon() != null ?
                                item.getItemIcon() : albumArtUri;
                        tempSong.setAlbumArtLink(context, icon);
                        // Each radio song carries the playlist id as its id and the item's index
                        // in the file as its number, so the first item gets number 0.
                        tempSong.setId(playListId);
                        tempSong.setNumber(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hands off to insertSongsToPlayList with refresh and toast both on. A null or empty name is
     * ignored without any message. The songIds list passed in can grow during that call, because
     * in alt and favorites mode the playlist's existing songs are appended to it.
     */
    public static void savePlayList(Context context, String playListName, LinkedList<String> songIds) {
        if (playListName != null && playListName.length() > 0) {
            Log.d(TAG, "Send Song To Save to playlist - " + playListName);
            insertSongsToPlayList(context, playListName, songIds, true, true);
        }
    }

    /**
     * The playlist is found by name through MusicService.playLists. In MediaStore mode its member
     * rows are deleted first and then the playlist row. An unknown name gives an id of "" and
     * makes Long.parseLong throw, and that exception is not caught here.
     */
    public static void deletePlaylist(Context context, String playList, boolean refresh) {
        // The id is looked up by name in the cached list. In alt mode both the name and that id,
        // which can be "", go to AltPlaylistDatabase.
        String playListId = getPlayListIdFromName(playList);
        if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
            altPlaylistDatabase.deletePlaylist(playList, playListId);
        } else {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    Long.parseLong(playListId));
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(uri, null, null);
            // The id is passed as a selection argument rather than being joined into the where
            // clause.
            contentResolver.delete(StorageHelper.PLAYLIST_URI, BaseColumns._ID +
                    "=?", new String[]{playListId});
        }
        if (refresh) {
            // The selection is cleared before the list is redrawn, so the UI no longer treats the
            // deleted playlist as open.
            Constants.currentlySelectedPlayList = null;
            PlayerUiHelper.setPlayLists(context, false);
        }
    }

    /**
     * Creates a playlist with no members and returns it as stored. In alt mode it is read back by
     * name. In MediaStore mode a row holding only the name is inserted and then read back through
     * the uri that the insert returned. A null name returns null without touching either store.
     */
    public static PlayList createEmptyPlaylist(Context context, String playListName) {
        if (playListName != null) {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                altPlaylistDatabase.createEmptyPlaylist(playListName);
                return altPlaylistDatabase.getPlayListFromName(playListName);
            } else {
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Playlists.NAME, playListName);
                Uri uri = context.getContentResolver().insert(StorageHelper.PLAYLIST_URI, values);
                Log.d(TAG, "Creating Empty playlist - " + playListName);
                Log.d(TAG, "Creating Empty playlist - " + uri.toString());
                return getPlaylistFromUri(context, uri);
            }
        }
        return null;
    }

    /**
     * Checks by name, ignoring case. In MediaStore mode it scans the playlist rows and stops at
     * the first match. A row whose name is null throws inside the per-row try and is skipped.
     */
    public static boolean checkIfPlaylistExists(Context context, String playListName) {
        if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
            AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
            return altPlaylistDatabase.checkIfPlaylistExists(playListName);
        } else {
            Cursor cursor = SongsQueryManager.getSimplePlayListsCursor(context, StorageHelper.PLAYLIST_URI, new String[]{
                    "name", "_id", "_data"
            }, "name");
            if (cursor == null) {
                // PlayLists are null
                Log.d(TAG, "Found no playlists with that name: " + playListName);
            } else if (cursor.getCount() == 0) {
                // PlayLists are Empty
                Log.d(TAG, "Found no playlists with that name: " + playListName);
                cursor.close();
            } else {
                boolean more = cursor.moveToFirst();
                while (more) {
                    try {
                        String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns._ID));
                        if (playlistName.equalsIgnoreCase(playListName)) {
                            cursor.close();
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    more = cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Adds songIds to the named playlist and then refreshes the UI if asked. Nothing is written
     * when the name is null or the list is empty. In MediaStore mode each id becomes one member
     * row, and a name with no playlist behind it creates that playlist first.
     */
    public static void insertSongsToPlayList(Context context, String playListName, LinkedList<String> songIds, boolean refresh, boolean showToast) {
        Log.d(TAG, "insertSongsToPlayList " + playListName);
        Log.d(TAG, "insertSongsToPlayList " + songIds.size());
        if (playListName != null && songIds != null && !songIds.isEmpty()) {
            int playlistId = -1;
            Cursor c = null;
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                // The existing ids are appended to the caller's list, and the combined list goes
                // to AltPlaylistDatabase with the new ids first. For example, adding [9] to a
                // playlist holding [4, 5] sends [9, 4, 5].
                songIds.addAll(getAllPlaylistSongs(context, playListName));
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                altPlaylistDatabase.insertSongsToPlayList(playListName, songIds);
            } else {
                if (playListName.equals(FAVORITES_TAG)) {
                    songIds.addAll(getAllPlaylistSongs(context, FAVORITES_TAG));
                    AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                    altPlaylistDatabase.insertSongsToPlayList(FAVORITES_TAG, songIds);
                } else {
                    // Write permission is checked only for MediaStore playlists. When it is
                    // denied, the permission is requested with code 45678 on Android M and later,
                    // which needs an Activity as context. The method then returns with nothing
                    // saved, no toast and no refresh.
                    if (ContextCompat.checkSelfPermission(context.getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_DENIED)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    45678);
                        }
                        return;
                    }
                    try {
                        // For an unknown name, getPlayListIdFromName returns "". parseInt throws,
                        // and playlistId stays -1, which selects the create branch below.
                        playlistId = Integer.parseInt(getPlayListIdFromName(playListName)); //get the id of the playlist
                    } catch (Exception e) {
                    }
                    if (playlistId == -1) {
                        Log.d(TAG, "insertSongsToPlayList create");
                        // The new playlist's id must parse as an int. If createEmptyPlaylist
                        // returns null, the exception is not caught here and reaches the caller.
                        playlistId = Integer.parseInt(createEmptyPlaylist(context, playListName).getId()); //get the id of the playlist
                    }
                    Log.d(TAG, "insertSongsToPlayList existing: " + playlistId);
                    if (playlistId != -1) {
                        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId); //use the playlist id to get thru the contentresolver
                        int playOrder = 1;
                        // The members are sorted by play_order descending and the first row is
                        // read. The next order becomes that largest value plus 1. With an empty
                        // playlist it starts at 1.
                        c = SongsQueryManager.getSimplePlayListsCursor(context, uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
                        if (c != null) {
                            if (c.moveToFirst()) {
                                playOrder = c.getInt(0);
                                playOrder += 1;
                            }
                            c.close();
                        }
                        Log.d(TAG, "Writing playlist - " + playListName);
                        Log.d(TAG, "Writing playlist with id - " + playlistId);
                        Log.d(TAG, "insertSongsToPlayList uri " + uri);
                        if (uri != null) {
                            try {
                                int numTracks = songIds.size();
                                ContentValues[] values = new ContentValues[numTracks];
                                for (int i = 0; i < numTracks; i++) {
                                    Log.d(TAG, "Writing trackID - " + songIds.get(i));
                                    values[i] = new ContentValues();
                                    // The post-increment gives the first song the computed order
                                    // and each later song the next one. With a highest existing
                                    // order of 7, three songs get 8, 9 and 10.
                                    values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder++);
                                    values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds.get(i)); //song id
                                    // Rows are inserted one at a time. If one insert throws, the
                                    // songs after it are not written, but those already inserted
                                    // stay.
                                    context.getApplicationContext().getContentResolver().insert(uri, values[i]);
                                }
                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            // The toast text is the playlist_playing string, adjusted by getStringByVersion,
            // followed by the name and "Was Saved".
            if (showToast) {
                PlayerUiHelper.showSpecialToast(context,
                        getStringByVersion(context, R.string.playlist_playing) + " " + playListName + " Was Saved");
            }

            // When a playlist is selected and the inner playlist fragment is shown, that selected
            // playlist is reloaded, whichever playlist was written. When a playlist is selected
            // but another fragment is shown, nothing is redrawn. When nothing is selected and
            // refresh is set, the playlist list is redrawn.
            if (Constants.currentlySelectedPlayList != null && refresh) {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                    enterPlaylist(context, Constants.currentlySelectedPlayList.getId(),
                            false, refresh);
                }
            } else {
                if (refresh) {
                    PlayerUiHelper.setPlayLists(context, false);
                }
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Adds a single song without checking whether it is already in the playlist. When the playlist
     * is new in MediaStore, it is created first and the song is inserted through the new
     * playlist's members uri. Unlike insertSongsToPlayList, this does no permission check and
     * no UI refresh.
     */
    public static void insertSongToPlayList(Context context, String playListName, String songId) {
        if (playListName != null && songId != null) {
            Log.d(TAG, "insertSongToPlayList: " + songId);
            Cursor c = null;
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                altPlaylistDatabase.insertSongToPlayList(playListName, songId);
            } else {
                if (playListName.equals(FAVORITES_TAG)) {
                    AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                    altPlaylistDatabase.insertSongToPlayList(FAVORITES_TAG, songId);
                } else {
                    // Uses the same "" to -1 path as insertSongsToPlayList to decide whether the
                    // playlist is new.
                    int playlistId = -1;
                    try {
                        playlistId = Integer.parseInt(getPlayListIdFromName(playListName)); //get the id of the playlist
                    } catch (Exception e) {
                    }
                    int playOrder = 1;
                    Uri uri;
                    if (playlistId == -1) {
                        ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Audio.Playlists.NAME, playListName);
                        // The members uri is built from the id at the end of the uri that the
                        // insert returned. A null uri skips the write, and a new playlist keeps
                        // play order 1.
                        uri = context.getContentResolver().insert(StorageHelper.PLAYLIST_URI, values);
                        if (uri != null) {
                            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(uri));
                        }
                    } else {
                        uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId); //use the playlist id to get thru the contentresolver
                        // Uses the same descending play_order query as insertSongsToPlayList. An
                        // existing playlist whose highest order is 3 gets the new song at 4.
                        c = SongsQueryManager.getSimplePlayListsCursor(context, uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
                        if (c != null) {
                            if (c.moveToFirst()) {
                                playOrder = c.getInt(0);
                                playOrder += 1;
                            }
                            c.close();
                        }
                        Log.d(TAG, "Writing playlist - " + playListName);
                        Log.d(TAG, "Writing playlist with id - " + playlistId);
                    }
                    if (uri != null) {
                        try {
                            int numTracks = 1;
                            ContentValues[] values = new ContentValues[numTracks];
                            // The loop runs exactly once, for the single songId.
                            for (int i = 0; i < numTracks; i++) {
                                Log.d(TAG, "Writing trackID - " + songId);
                                values[i] = new ContentValues();
                                values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder++);
                                values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId); //song id
                                context.getApplicationContext().getContentResolver().insert(uri, values[i]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Removes a song from the named playlist and returns the number of MediaStore member rows
     * deleted. Alt mode and favorites always return 0. Afterwards it redraws the playlist list
     * when nothing is selected and that fragment is shown. When a playlist is selected and the
     * inner fragment is shown, it reloads the named playlist instead.
     */
    public static int removeSongFromPlaylist(Context context, String playListName, String songToBeDeletedId) {
        int returnValue = 0;
        try {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                // Alt mode passes the name straight to AltPlaylistDatabase, without any id lookup.
                altPlaylistDatabase.removeSongFromPlaylist(playListName, songToBeDeletedId);
            } else {
                // Favorites stay in AltPlaylistDatabase in MediaStore mode too, so only other
                // names go to the members table.
                if (!playListName.equals(FAVORITES_TAG)) {
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                            Long.parseLong(getPlayListIdFromName(playListName)));
                    String whereClause = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
                    String[] whereArgs = new String[]{songToBeDeletedId};
                    // The delete matches on audio id, so every member row for that song is
                    // removed, even if the song is listed twice.
                    int numRowsAffected = context.getContentResolver().delete(uri, whereClause, whereArgs);
                    Log.d(TAG, "removeSongFromPlaylist, whichFragment - " + Constants.whichFragment);
                    returnValue = numRowsAffected;
                } else {
                    AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                    altPlaylistDatabase.removeSongFromPlaylist(FAVORITES_TAG, songToBeDeletedId);
                }
            }
            if (Constants.currentlySelectedPlayList == null) {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                    PlayerUiHelper.setPlayLists(context, false);
                }
            } else {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                    // The playlist that is reloaded is the one named here, found again by name in
                    // the cache.
                    enterPlaylist(context, getPlayListIdFromName(playListName),
                            false, true);
                }
            }
            Log.d(TAG, "tracks deleted=" + returnValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public static int removeSongsFromPlaylist(Context context, String playListName, LinkedList<String> songIds, boolean insertFromList) {
        int returnValue = 0;
        try {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("alt_playlists")) {
                AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                // AltPlaylistDatabase gets a copy, so songIds is left as it was for the re-insert
                // below.
                altPlaylistDatabase.removeSongsFromPlaylist(playListName, new LinkedList<>(songIds));
            } else {
                if (!playListName.equals(FAVORITES_TAG)) {
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                            Long.parseLong(getPlayListIdFromName(playListName)));
                    String whereClause = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
                    for (int i = 0; i < songIds.size(); i++) {
                        String[] whereArgs = new String[]{songIds.get(i)};
                        int numRowsAffected = context.getContentResolver().delete(uri, whereClause, whereArgs);
                        // Each id gets its own delete, and returnValue is overwritten on each
                        // pass, so it ends as the count for the last id only. For example,
                        // deleting [1, 2] where 1 matches two rows and 2 matches none returns 0.
                        returnValue = numRowsAffected;
                    }
                } else {
                    AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
                    altPlaylistDatabase.removeSongsFromPlaylist(FAVORITES_TAG, new LinkedList<>(songIds));
                }
            }

            Log.d(TAG, "tracks deleted=" + returnValue);
            // With insertFromList set, the same ids are written again into the currently selected
            // playlist, with no refresh or toast, so Constants.currentlySelectedPlayList must be
            // non-null here. In MediaStore mode they are appended after that playlist's highest
            // play order.
            if (insertFromList) {
                insertSongsToPlayList(context, Constants.currentlySelectedPlayList.getName(), songIds, false, false);
            }

            // The list is redrawn only when nothing is selected and the playlist list is shown.
            // Otherwise the named playlist is reloaded if the inner fragment is shown.
            if (Constants.currentlySelectedPlayList == null
                    && Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                Constants.currentlySelectedPlayList = null;
                PlayerUiHelper.setPlayLists(context, false);
            } else {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                    enterPlaylist(context, getPlayListIdFromName(playListName),
                            false, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Empties favorites in AltPlaylistDatabase, which holds them in both modes, and sets the
     * cached count to zero so the list shows 0 without a full rebuild. The return value is always
     * 0.
     */
    public static int clearFavorites(Context context) {
        try {
            AltPlaylistDatabase altPlaylistDatabase = AltPlaylistDatabase.getInstance(context);
            altPlaylistDatabase.clearPlaylist(FAVORITES_TAG);
            for (int i = MusicService.playLists.size() - 1; i >= 0; i--) {
                if (MusicService.playLists.get(i).getName().equalsIgnoreCase(FAVORITES_TAG)) {
                    MusicService.playLists.get(i).setNumber(0);
                }
            }
            if (Constants.currentlySelectedPlayList == null
                    && Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                PlayerUiHelper.setPlayLists(context, false);
            } else {
                if (Constants.whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                    // The favorites id is found by FAVORITES_TAG in the cache, which matches the
                    // fixed favorites entry added by getAllPlayLists.
                    enterPlaylist(context, getPlayListIdFromName(FAVORITES_TAG),
                            false, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Play-next uses index 1 of MusicService.playLists, which is set up by getAllPlayLists. Any
     * failure while loading songs stops the method before the UI is changed. Playlists that are
     * not REGULAR, not FAVORITES and not created here open with an empty song list.
     */
    public static void enterPlaylist(Context context, String playListId, boolean create, boolean refresh) {
        Log.d(TAG, "enterPlaylist: " + playListId);
        Log.d(TAG, "enterPlaylist create: " + create);
        try {
            // Play-next has no stored songs to load. It only becomes the selected playlist, and
            // then the list is redrawn.
            if (playListId.equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                Constants.currentlySelectedPlayList = MusicService.playLists.get(1);
                PlayerUiHelper.setPlayLists(context, false);
                return;
            }
            LinkedList<String> playListSongs = null;
            try {
                playListSongs = new LinkedList<>();
                PlayList currentPlaylist = getPlayListFromId(context, playListId);
                // When create is true, songs are loaded by name whatever the playlist's type.
                if (create || currentPlaylist.getPlaylistType().equals(PlayList.TYPE_PLAYLIST.REGULAR.getValue()) ||
                        currentPlaylist.getPlaylistType().equals(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                    if (currentPlaylist.equals(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                        Log.d(TAG, "get Favorites Playlist Inner Songs");
                        playListSongs.addAll(getAllPlaylistSongs(context, FAVORITES_TAG));
                        Log.d(TAG, "Favorites Playlist Inner Songs: " + playListSongs.size());
                    } else {
                        // Songs are read by the playlist's name, so in MediaStore mode that name
                        // must lead back to this id through the cached list.
                        playListSongs.addAll(getAllPlaylistSongs(context, currentPlaylist.getName()));
                    }
                } else {
                    Log.d(TAG, "Streaming Playlist Inner Songs");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Refreshing casts context to Main. Any other context throws, the outer handler
            // catches it, and the playlist is not opened.
            if (refresh) {
                Log.d(TAG, "Refresh before entering playlist");
                ((Main) context).getInnerContainerView().hide();
            }
            Log.d(TAG, "Entering playlist");
            PlayerUiHelper.setInnerPlayList(context, playListId, playListSongs, create);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the resource string with every "432" replaced by "528" when Constants.whichPitch is
     * LOVE. For NONE or any other pitch, the string comes back unchanged. getAllPlayLists builds
     * and filters the fixed entry names through this same helper, so its comparisons match the
     * names it creates.
     */
    private static String getStringByVersion(Context context, int resId) {
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                return context.getString(resId).replaceAll("432", "528");
            }
        }
        return context.getString(resId);
    }

}
