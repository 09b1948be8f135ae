/*
 * Stores user playlists in one SQLite table, one row per playlist, with the playlist's song IDs
 * joined into a single text column by the "__,__" separator. All callers share one instance
 * obtained from getInstance. The static convert helpers turn ID lists into that joined text and
 * back; on the way back they keep only IDs for which ArrayHelper.getSongFromId returns a song.
 * Song edits read the current IDs by title, change the list in memory, then rewrite the count and
 * songs columns of the row matched by _id inside a transaction. Each successful write then asks
 * Android's BackupManager to schedule a backup.
 */
package managers.data.database;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import managers.data.ArrayHelper;

import objects.Constants;
import objects.PlayList;
import objects.Song;

public class PlaylistsDatabase extends SQLiteOpenHelper {
    /**
     * Held only so requestBackup can build a BackupManager; the constructor prefers the
     * application context, which outlives any single activity.
     */
    private final Context context;

    /**
     * Filled lazily by getInstance and never reset, so every caller after the first shares one
     * helper and one underlying database connection.
     */
    public static PlaylistsDatabase instance;

    /**
     * Synchronized so two threads making the first call cannot both see null and create two
     * helpers; the context passed after the first call is ignored.
     */
    public synchronized static PlaylistsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistsDatabase(context);
        }

        return instance;
    }

    private static final String TAG = PlaylistsDatabase.class.getName();

    //Constants
    public static final String DATABASE_NAME = "playlists_db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which replaces
     * the table and loses every stored playlist.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TITLE = "title";
    public static final String UID = "_id";
    /**
     * Declared TEXT, and writers store the size as a decimal string; readers use cursor.getInt,
     * which relies on SQLite converting the numeric text.
     */
    public static final String COUNT = "count";
    public static final String PATH = "path";
    /**
     * Holds the "__,__"-joined song IDs produced by convertListToString; an empty playlist stores
     * the empty string.
     */
    public static final String SONGS = "songs";

    private static final String TABLE1_NAME = "playlists";

    /**
     * Column order here fixes the cursor indexes used throughout: 0 is _id, 1 title, 2 count, 3
     * songs, 4 path. Queries pass null columns, so they return this full order. Title has no
     * UNIQUE constraint, so the same title can appear on several rows.
     */
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1_NAME + " (" +
            UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TITLE + " TEXT, "
            + COUNT + " TEXT, "
            + SONGS + " TEXT, "
            + PATH + " TEXT);";

    private static final String SELECT1 = "SELECT * FROM " + TABLE1_NAME;
    private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;
    /**
     * Sets only title, count and songs, so path stays NULL for every row created here.
     */
    private static final String SQLINSERT1 = "INSERT INTO " + TABLE1_NAME + " ("
            + TITLE + ", "
            + COUNT + ", "
            + SONGS + ") VALUES (?, ?, ?)";
    private static final String SQLCOUNT1 = "SELECT COUNT(*) FROM " + TABLE1_NAME
            + " WHERE " + TITLE + "=?";


    /**
     * Private so instances come only from getInstance.
     */
    private PlaylistsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }


    /**
     * Collects the non-null songs' IDs and delegates joining to convertListToString. A null list
     * throws inside the try and yields the empty string.
     */
    public static String convertSongsListToString(LinkedList<Song> songsList) {
        try {
            Log.d(TAG, "convertSongsListToString: " + songsList.size());
            List<String> songIdsList = new ArrayList<>();
            for (Song song : songsList) {
                if (song == null) {
                    continue;
                }

                Log.d(TAG, "convertSongsListToString: " + song.getId());
                songIdsList.add(song.getId());
            }
            Log.d(TAG, "convertSongsListToString: " + songIdsList.size());

            // Per-song logging runs once for every entry, so large lists produce one log line per
            // song.
            return convertListToString(songIdsList);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same as convertSongsListToString but for raw IDs; null entries are skipped so they never
     * appear in the joined text as "null".
     */
    public static String convertSongIdListToString(LinkedList<String> songIdsList) {
        try {
            List<String> songIds = new ArrayList<>();
            for (String songId : songIdsList) {
                if (songId == null) {
                    continue;
                }

                songIds.add(songId);
            }

            return convertListToString(songIds);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Joins IDs with a five-character separator, then trims the last one. For ["a","b"], the
     * builder holds "a__,__b__,__", and trimming five characters gives "a__,__b". A null or empty
     * list appends just one separator, so the trim leaves "". Null entries are not filtered here
     * and would be written as "null".
     */
    public static String convertListToString(List<String> songIdsList) {
        try {
            StringBuilder data = new StringBuilder();

            // The separator is appended even for the empty case so that the unconditional
            // five-character trim below never cuts into real data or goes negative.
            if (songIdsList == null || songIdsList.isEmpty()) {
                data.append("");
                data.append("__,__");

            } else {
                for (String songId : songIdsList) {
                    data.append(songId);
                    data.append("__,__");
                }
            }

            // drop the trailing separator
            data.setLength(data.length() - 5);
            String s = data.toString();
            Log.d(TAG, "songsInPlaylist: " + s);
            return data.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Splits the stored text back into IDs and resolves each through ArrayHelper.getSongFromId.
     * Empty pieces and IDs with no resolved song are dropped, so "" and stale IDs give an empty or
     * shorter list. A null argument throws inside the try and returns an empty list.
     */
    public static LinkedList<Song> convertStringToSongList(String songsString) {
        try {
            Log.d(TAG, "convertStringToSongList: " + songsString);
            // String.split takes a regular expression, but "__,__" contains no special characters,
            // so it splits on the literal separator; trailing empty pieces are discarded by split.
            List<String> song_ids = Arrays.asList(songsString.split("__,__"));
            LinkedList<Song> songsList = new LinkedList<>();
            Log.d(TAG, "Song Ids - " + song_ids.size());

            for (int i = 0; i < song_ids.size(); i++) {
                // The lookup runs twice per kept ID, once in this check and again when adding.
                if (song_ids.get(i) != null && song_ids.get(i).length() > 0 && ArrayHelper.getSongFromId(song_ids.get(i)) != null) {
                    songsList.add(ArrayHelper.getSongFromId(song_ids.get(i)));
                }
            }

            return songsList;

        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
    }


    /**
     * Like convertStringToSongList but keeps the ID strings. The result still holds only IDs that
     * currently resolve to a song, so unresolvable IDs are dropped whenever this list is written
     * back.
     */
    public static LinkedList<String> convertStringToSongIdList(String songsString) {
        try {
            Log.d(TAG, "convertStringToSongIdList: " + songsString);
            List<String> song_ids = Arrays.asList(songsString.split("__,__"));
            LinkedList<String> songIdsList = new LinkedList<>();
            Log.d(TAG, "Song Ids - " + song_ids.size());

            for (int i = 0; i < song_ids.size(); i++) {
                if (song_ids.get(i) != null && song_ids.get(i).length() > 0 && ArrayHelper.getSongFromId(song_ids.get(i)) != null) {
                    songIdsList.add(song_ids.get(i));
                }
            }

            return songIdsList;

        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
    }

    /**
     * Unlike the other converters, this one neither catches exceptions nor filters: a null
     * argument throws, and "" yields a one-element list holding "".
     */
    public static List<String> convertStringToList(String songsString) {
        final String[] strings = songsString.split("__,__");
        return Arrays.asList(strings);
    }


    /**
     * Called by SQLiteOpenHelper only when the database file is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SQLiteStatement statement = db.compileStatement(CREATE_TABLE1);
        statement.execute();

    }

    /**
     * Drops and recreates the table when DATABASE_VERSION increases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SQLiteStatement statement =
                db.compileStatement(DROP_TABLE1);
        statement.execute();
        onCreate(db);
    }


    /**
     * Drops the table without recreating it; onCreate runs only when the database file is new, so
     * the table is absent until that happens again or onUpgrade runs.
     */
    public void dropDB() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(DROP_TABLE1);
        statement.execute();
        statement.clearBindings();
        db.setTransactionSuccessful();
        db.endTransaction();

        requestBackup();
    }


    /**
     * Builds a PlayList for every row except the two reserved titles, marking each as REGULAR. The
     * songs column is not read, so the returned objects carry the title, the count column and the
     * _id only. On a SQLiteException the rows built so far are returned.
     */
    public LinkedList<PlayList> getAllPlayLists() {

        Cursor cursor = null;
        LinkedList<PlayList> playlists = new LinkedList<PlayList>();
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.query(TABLE1_NAME, null, null, null, null,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "Query Playlists:" + cursor.getCount());
                do {
                    // The reserved titles are matched ignoring case, so a user playlist titled
                    // with any casing of them is hidden too.
                    if (cursor.getString(1).equalsIgnoreCase("PITCHER_FAVORITES_PLAYLIST") || cursor.getString(1).equalsIgnoreCase("PITCHER_RECENTLY_PLAYLIST")) {
                        // In a do-while, continue jumps to the loop condition, so moveToNext still
                        // runs and skipped rows do not stall the loop.
                        continue;
                    } else {
                        PlayList playlistTemp = new PlayList(
                                cursor.getString(1),
                                cursor.getInt(2),
                                String.valueOf(cursor.getInt(0)),
                                null
                        );
                        playlistTemp.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                        playlists.add(playlistTemp);
                    }


                } while (cursor.moveToNext());
            }


        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlists:" + playlists.size());
        return playlists;
    }

    /**
     * Returns the first row whose title matches exactly, or null. The database is obtained outside
     * the try, so a failure to open it propagates to the caller instead of returning null.
     */
    public PlayList getPlayListFromName(String name) {

        Log.d(TAG, "getPlayListFromName:" + name);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        PlayList result = null;
        try {

            cursor = db.query(TABLE1_NAME, null, TITLE + " =? ", new String[]{name}, null,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Name:" + name);
                result = new PlayList(
                        cursor.getString(1),
                        cursor.getInt(2),
                        String.valueOf(cursor.getInt(0)),
                        null
                );

                // Case-sensitive match here, unlike the case-insensitive filter in
                // getAllPlayLists.
                if (name.equals("PITCHER_FAVORITES_PLAYLIST")) {
                    result.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                } else {
                    result.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //Check if first time creation
        if (result == null && name.equals("PITCHER_FAVORITES_PLAYLIST")) {
            //Try creating a playlist
            createEmptyPlaylist(name);

            // Reset so the finally block below cannot close the already closed first cursor if the
            // second query throws.
            cursor = null;
            try {

                cursor = db.query(TABLE1_NAME, null, TITLE + " =? ", new String[]{name}, null,
                        null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    Log.d(TAG, "Query Playlist by Name:" + name);
                    result = new PlayList(
                            cursor.getString(1),
                            cursor.getInt(2),
                            String.valueOf(cursor.getInt(0)),
                            null
                    );

                    if (name.equals("PITCHER_FAVORITES_PLAYLIST")) {
                        result.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                    } else {
                        result.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }


        }

        Log.d(TAG, "Query Return Playlist by Name: " + (result == null ? "failed" : result.getId()));
        return result;
    }

    /**
     * Looks up by primary key; id must be the decimal string form of _id, as produced by the other
     * lookups.
     */
    public PlayList getPlayListFromId(String id) {

        Log.d(TAG, "getPlayListFromId:" + id);

        Cursor cursor = null;
        PlayList result = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.query(TABLE1_NAME, null, UID + " =? ", new String[]{id}, null,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Id:" + id);
                result = new PlayList(
                        cursor.getString(1),
                        cursor.getInt(2),
                        String.valueOf(cursor.getInt(0)),
                        null
                );


                // Favorites are recognised here by comparing the ID with the configured favorites
                // ID, not by title as in getPlayListFromName.
                if (id.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                    result.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                } else {
                    result.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlist by Id: " + (result == null ? "failed" : result.getId()));

        return result;
    }


    /**
     * Counts songs by resolving the songs column, not by reading the count column, so IDs whose
     * songs no longer resolve are not counted. Returns 0 when no row matches or on any error.
     */
    public int getPlayListCount(String name) {
        int result = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Log.d(TAG, "Query Playlist Count by Name:" + name);

            cursor = readableDatabase.query(TABLE1_NAME, null,
                    TITLE + " =? ", new String[]{name}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Name:" + name);
                // A NULL songs value makes convertStringToSongList return an empty list, giving 0.
                result = convertStringToSongList(cursor.getString(3)).size();
            }


            Log.d(TAG, "Query Playlist Count by Name result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlist by Name:" + result);
        return result;
    }


    /**
     * Returns the _id of the first row with this title, or -1 when none matches or on any error.
     */
    public int getPlayListIdByName(String name) {
        int result = -1;
        Cursor cursor = null;
        try {

            SQLiteDatabase readableDatabase = getReadableDatabase();

            Log.d(TAG, "Query Playlist by Name:" + name);

            cursor = readableDatabase.query(TABLE1_NAME, null,
                    TITLE + " =? ", new String[]{name}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = (int) cursor.getDouble(0);
                Log.d(TAG, "id:" + result);
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Returns the resolvable song IDs of the first row with this title; an unknown title or an
     * error gives an empty list, never null.
     */
    public LinkedList<String> getAllPlaylistSongs(String playListTitle) {
        Log.d(TAG, "Query Playlist Songs:" + playListTitle);
        LinkedList<String> playlistSongs = new LinkedList<>();
        Cursor cursor = null;
        try {

            SQLiteDatabase readableDatabase = getReadableDatabase();
            cursor = readableDatabase.query(TABLE1_NAME, null,
                    TITLE + " =? ", new String[]{playListTitle}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Name:" + playListTitle);
                LinkedList<String> list = convertStringToSongIdList(cursor.getString(3));
                playlistSongs.addAll(list);
            }

            Log.d(TAG, "Query Playlist by Name playlistSongs:" + playlistSongs.size());


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "Query Return Playlist Songs:" + playlistSongs.size());
        return playlistSongs;
    }

    /**
     * Always inserts a new row, even when the title already exists, so calling it twice creates
     * two rows and title lookups return only the first.
     */
    public void createEmptyPlaylist(String playListTitle) {

        try {
            Log.d(TAG, "createEmptyPlaylist:" + playListTitle);
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement statement = db
                    .compileStatement(SQLINSERT1);

            statement.bindString(1, playListTitle); // title
            // The count is stored as the string "0", matching how the update methods write it.
            statement.bindString(2, String.valueOf(0)); // count
            statement.bindString(3, ""); // songs
            statement.execute();

            statement.clearBindings();
            db.setTransactionSuccessful();
            db.endTransaction();

            requestBackup();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null title wins and removes every row with that title; playListId is used only when
     * the title is null.
     */
    public void deletePlaylist(String playListTitle, String playListId) {
        try {

            Log.d(TAG, "deletePlaylist:" + playListTitle);
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            String selection;
            String[] selectionArgs;

            if (playListTitle != null) {
                selection = TITLE + " = ?";
                selectionArgs = new String[]{playListTitle};
            } else {
                selection = UID + " = ?";
                selectionArgs = new String[]{playListId};
            }

            db.delete(TABLE1_NAME, selection, selectionArgs);

            db.setTransactionSuccessful();
            db.endTransaction();

            requestBackup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because getPlayListFromName creates the favorites row when it is missing, this returns true
     * for the favorites title whenever that insert succeeds.
     */
    public boolean checkIfPlaylistExists(String title) {
        boolean status = false;
        if (getPlayListFromName(title) != null) {
            status = true;
        } else {
            status = false;
        }

        Log.d(TAG, "checkIfPlaylistExists:" + status);
        return status;
    }

    /**
     * An unknown title gives a null playlist, and the NullPointerException that follows is caught
     * and printed inside the overload, so nothing is written.
     */
    public void insertSongToPlayList(String title, String songId) {
        PlayList playList = getPlayListFromName(title);
        insertSongToPlayList(playList, songId);
    }


    /**
     * Appends songId to the end without checking for duplicates. Existing IDs are read by the
     * playlist's name but the row is updated by its ID, so both must refer to the same row. Stale
     * IDs are dropped by the read and so vanish from the stored list.
     */
    public void insertSongToPlayList(PlayList playList, String songId) {

        try {
            Log.d(TAG, "insertSongToPlayList:" + playList.getName());
            Log.d(TAG, "insertSongToPlayList:" + songId);
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            LinkedList<String> songsTemp = new LinkedList<>();
            songsTemp.addAll(getAllPlaylistSongs(playList.getName()));
            Log.d(TAG, "insertSongToPlayList songs already in playlist:" + songsTemp.size());
            songsTemp.add(songId);
            Log.d(TAG, "insertSongToPlayList songs now in playlist:" + songsTemp.size());

            ContentValues values = new ContentValues();
            // Count and songs are written together so the stored count matches the new list size.
            values.put(COUNT, String.valueOf(songsTemp.size()));
            values.put(SONGS, convertSongIdListToString(songsTemp));
            db.update(TABLE1_NAME, values, UID + " = ?",
                    new String[]{playList.getId()});

            db.setTransactionSuccessful();
            db.endTransaction();

            requestBackup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the row first when the title is new; the favorites title is excluded here because
     * getPlayListFromName already created it. The playlist is then looked up again to get the new
     * row's _id.
     */
    public void insertSongsToPlayList(String title, LinkedList<String> songsTemp) {
        PlayList playListFromName = getPlayListFromName(title);

        if (playListFromName == null && !title.equals("PITCHER_FAVORITES_PLAYLIST")) {
            createEmptyPlaylist(title);
        } else if (playListFromName != null) {
            Log.d(TAG, "insertSongsToPlayList (existing): " + playListFromName.getId());
        }


        PlayList playList = getPlayListFromName(title);

        insertSongsToPlayList(playList, songsTemp);

    }

    /**
     * Replaces the stored list with songsTemp instead of appending to it. A null or empty list
     * leaves the row unchanged, but the transaction still commits and a backup is still requested.
     */
    public void insertSongsToPlayList(PlayList playList, LinkedList<String> songsTemp) {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            String playList_id = playList.getId();

            Log.d(TAG, "insertSongsToPlayList name: " + playList.getName());
            Log.d(TAG, "insertSongsToPlayList id: " + playList_id);

            if (songsTemp != null && songsTemp.size() > 0) {
                Log.d(TAG, "insertSongsToPlayList: " + songsTemp.size());

                ContentValues values = new ContentValues();
                values.put(COUNT, String.valueOf(songsTemp.size()));
                values.put(SONGS, convertSongIdListToString(songsTemp));
                db.update(TABLE1_NAME, values, UID + " = ?",
                        new String[]{playList_id});
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            requestBackup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * As with insertSongToPlayList, an unknown title leads to a null playlist whose exception is
     * caught and printed in the overload.
     */
    public void removeSongFromPlaylist(String title, String songId) {
        PlayList playListFromName = getPlayListFromName(title);
        removeSongFromPlaylist(playListFromName, songId);
    }

    /**
     * LinkedList.remove(Object) drops only the first occurrence, so a song added twice stays once.
     * A null songId changes nothing but still commits and requests a backup.
     */
    public void removeSongFromPlaylist(PlayList playList, String songId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            // The inner try/finally ends the transaction even when the read or update throws, so
            // the connection is not left inside an open transaction.
            try {
            if (songId != null) {
                Log.d(TAG, "removeSongFromPlaylist: " + songId);


                LinkedList<String> songsTemp = new LinkedList<>();
                songsTemp.addAll(getAllPlaylistSongs(playList.getName()));
                songsTemp.remove(songId);

                ContentValues values = new ContentValues();
                values.put(COUNT, String.valueOf(songsTemp.size()));
                values.put(SONGS, convertSongIdListToString(songsTemp));
                db.update(TABLE1_NAME, values, UID + " = ?",
                        new String[]{playList.getId()});
            }


            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            requestBackup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void removeSongsFromPlaylist(String title, LinkedList<String> songs) {
        PlayList playList = getPlayListFromName(title);
        removeSongsFromPlaylist(playList, songs);
    }


    /**
     * removeAll drops every occurrence of each given ID, unlike the single-song overload. A null
     * list leaves the row unchanged.
     */
    public void removeSongsFromPlaylist(PlayList playList, LinkedList<String> songIds) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {

            if (songIds != null) {
                Log.d(TAG, "removeSongsFromPlaylist: " + songIds.size());
                LinkedList<String> songsTemp = new LinkedList<>();
                songsTemp.addAll(getAllPlaylistSongs(playList.getName()));
                songsTemp.removeAll(songIds);

                ContentValues values = new ContentValues();
                values.put(COUNT, String.valueOf(songsTemp.size()));
                values.put(SONGS, convertSongIdListToString(songsTemp));
                db.update(TABLE1_NAME, values, UID + " = ?",
                        new String[]{playList.getId()});
            }


            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            requestBackup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets count to "0" and songs to the empty string, since converting an empty song list
     * yields "". A null playlist throws before the transaction starts and is only printed.
     */
    public void clearPlaylist(PlayList playList) {
        try {
            Log.d(TAG, "clearPlaylist: " + playList.getId());
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(COUNT, String.valueOf(0));
            values.put(SONGS, convertSongsListToString(new LinkedList<Song>()));
            db.update(TABLE1_NAME, values, UID + " = ?",
                    new String[]{playList.getId()});

            db.setTransactionSuccessful();
            db.endTransaction();
            requestBackup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void clearPlaylist(String title) {
        PlayList playList = getPlayListFromName(title);
        clearPlaylist(playList);
    }


    /**
     * Returns an open cursor over every row, reserved playlists included; the caller must close
     * it. Unlike the other readers, errors are not caught here.
     */
    public Cursor getLocalDataQuery() {
        Cursor cursor;
        SQLiteDatabase database = getReadableDatabase();
        cursor = database.query(TABLE1_NAME, null, null, null, null, null, null);
        Log.d(TAG, "DB Values - " + cursor.getCount());
        return cursor;
    }

    /**
     * Tells Android's backup service that app data changed so a backup can be scheduled; any
     * failure is printed and ignored, so writes never fail because of backup.
     */
    private void requestBackup() {
        try {
            BackupManager bm = new BackupManager(context);
            bm.dataChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
