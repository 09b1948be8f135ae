/*
 * Keeps user playlists in one SQLite table, one row per playlist, with the playlist's song ids
 * packed into a single text column joined by the "__,__" separator. The static converters turn
 * lists of ids or Songs into that text and back; on the way back they keep only ids that
 * ArrayHelper.getSongFromId resolves. Lookups by title or _id map a row into a PlayList by column
 * position. Every song edit is a read-modify-write: the current ids are read by title, changed in
 * memory, then written back with their count to the row matching the playlist's _id. Callers get
 * the shared helper through getInstance.
 */
package managers.data.playlists;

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

import objects.PlayList;
import objects.Song;

public class AltPlaylistDatabase extends SQLiteOpenHelper {

    private static final String TAG = AltPlaylistDatabase.class.getName();

    public static final String DATABASE_NAME = "playlists_db";
    public static final int DATABASE_VERSION = 1;

    private static final String TABLE1_NAME = "playlists";
    public static final String UID = "_id";
    public static final String TITLE = "title";
    public static final String COUNT = "count";
    public static final String SONGS = "songs";
    public static final String PATH = "path";
    /**
     * The column order here fixes the positions the cursor reads below rely on: 0 _id, 1 title, 2
     * count, 3 songs, 4 path. count is declared TEXT, but it is written as the decimal string of
     * the list size and read back with getInt.
     */
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, count TEXT, songs TEXT, path TEXT);";

    private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;

    private static final String SELECT1 = "SELECT * FROM " + TABLE1_NAME;

    /**
     * Created by the first getInstance call, using that call's context; contexts passed on later
     * calls are ignored.
     */
    public static AltPlaylistDatabase instance;
    private static final String SQLCOUNT1 = "SELECT COUNT(*) FROM " + TABLE1_NAME + " WHERE " + TITLE + "=?";
    /**
     * Leaves path unset, so rows created through this statement hold NULL in that column.
     */
    private static final String SQLINSERT1 = "INSERT INTO " + TABLE1_NAME + " (title, count, songs) VALUES (?, ?, ?)";


    private AltPlaylistDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lazily creates the single helper on first use and returns the same object afterwards.
     */
    public static AltPlaylistDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AltPlaylistDatabase(context);
        }
        return instance;
    }


    /**
     * Turns Song objects into their ids, skipping null entries, and joins them with
     * convertListToString. An empty list gives the empty string. A null list throws inside the
     * try, and the method also returns the empty string.
     */
    public static String convertSongsListToString(LinkedList<Song> songsInPlaylist) {
        try {
            Log.d(TAG, "convertSongsListToString: " + songsInPlaylist.size());

            List<String> idsInPlaylist = new ArrayList<>();

            for (Song song : songsInPlaylist) {
                if (song == null) continue;

                Log.d(TAG, "convertSongsListToString: " + song.getId());

                idsInPlaylist.add(song.getId());

            }

            Log.d(TAG, "convertSongsListToString: " + idsInPlaylist.size());

            return convertListToString(idsInPlaylist);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Copies the non-null ids in order, keeping duplicates, and joins them. A null list falls into
     * the catch and yields the empty string.
     */
    public static String convertSongIdListToString(LinkedList<String> songsInPlaylist) {
        try {

            List<String> songsIds = new ArrayList<>();

            for (String id : songsInPlaylist) {
                if (id == null) continue;

                songsIds.add(id);

            }

            return convertListToString(songsIds);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Appends each item followed by the five-character separator, then cuts the last five
     * characters off. Example: ["a", "b"] builds "a__,__b__,__" and returns "a__,__b". A null or
     * empty list takes the else branch, which appends only a separator, so the cut leaves the
     * empty string instead of a negative length. Items are written unchanged, so an item that
     * itself contains the separator would be read back as two ids.
     */
    public static String convertListToString(List<String> list) {
        try {
            StringBuilder songsBuilder = new StringBuilder();

            if (list != null && !list.isEmpty()) {

                for (String item : list) {
                    songsBuilder.append(item);
                    songsBuilder.append("__,__");
                }

            } else {

                songsBuilder.append("");
                songsBuilder.append("__,__");


            }



            // drop the trailing "__,__" separator
            songsBuilder.setLength(songsBuilder.length() - 5);

            String test = songsBuilder.toString();

            Log.d(TAG, "songsInPlaylist: " + test);

            return songsBuilder.toString();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";

    }

    /**
     * Splits on the separator and keeps the Song for each non-empty id that ArrayHelper resolves,
     * in stored order. The empty string splits into one empty piece, which the length check drops,
     * so it yields an empty list. A null string throws inside the try and also yields an empty
     * list. Ids with no matching song are silently left out.
     */
    public static LinkedList<Song> convertStringToSongList(String string) {

        try {

            Log.d(TAG, "convertStringToSongList: " + string);

            // String.split treats its argument as a regular expression. The separator has no
            // special characters, so it matches literally, and trailing empty pieces are
            // discarded.
            List<String> songsIds = Arrays.asList(string.split("__,__"));

            LinkedList<Song> songs = new LinkedList<>();

            Log.d(TAG, "Song Ids - " + songsIds.size());

            for (int i = 0; i < songsIds.size(); i++
            ) {

                if (songsIds.get(i) != null && songsIds.get(i).length() > 0)
                    if (ArrayHelper.getSongFromId(songsIds.get(i)) != null)
                        songs.add(ArrayHelper.getSongFromId(songsIds.get(i)));
            }

            return songs;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new LinkedList<>();
    }

    /**
     * Applies the same filtering as convertStringToSongList but returns the id strings themselves.
     * The edit methods read ids through this path, so any id ArrayHelper cannot resolve at that
     * moment is dropped from the row on the next write.
     */
    public static LinkedList<String> convertStringToSongIdList(String string) {
        try {

            Log.d(TAG, "convertStringToSongIdList: " + string);

            List<String> songsIds = Arrays.asList(string.split("__,__"));

            LinkedList<String> newSongsIds = new LinkedList<>();

            Log.d(TAG, "Song Ids - " + songsIds.size());

            for (int i = 0; i < songsIds.size(); i++
            ) {

                if (songsIds.get(i) != null && songsIds.get(i).length() > 0)
                    if (ArrayHelper.getSongFromId(songsIds.get(i)) != null)
                        newSongsIds.add(songsIds.get(i));
            }

            return newSongsIds;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new LinkedList<>();
    }

    /**
     * Unlike the converters above, this applies no filter and no try. The empty string gives a
     * one-element list holding an empty string, and null throws. The list from Arrays.asList is
     * fixed-size, so add or remove on it throws UnsupportedOperationException.
     */
    public static List<String> convertStringToList(String string) {

        List<String> stringList = Arrays.asList(string.split("__,__"));

        return stringList;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.compileStatement(CREATE_TABLE1).execute();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change discards every stored playlist, because the table is dropped and
        // recreated empty.
        db.compileStatement(DROP_TABLE1).execute();
        onCreate(db);

    }

    /**
     * Drops and recreates the table in one transaction, leaving an empty playlists table with the
     * same schema.
     */
    public void dropDB() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement stm = db.compileStatement(DROP_TABLE1);
        stm.execute();
        stm.clearBindings();
        db.compileStatement(CREATE_TABLE1).execute();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public LinkedList<PlayList> getAllPlayLists() {
        LinkedList<PlayList> playLists = new LinkedList<>();

        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            // A null column list returns every column in table order, which the index-based reads
            // below depend on.
            c = db.query(TABLE1_NAME, null, null, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Query Playlists:" + c.getCount());
                do {
                    // Builds the PlayList from title (index 1), count (index 2) read as an int
                    // from its text form, and _id (index 0) turned back into a string. The songs
                    // column is not loaded here, and the fourth argument is null.
                    PlayList playList = new PlayList(c.getString(1), c.getInt(2), String.valueOf(c.getInt(0)), null);
                    playList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
                    playLists.add(playList);
                } while (c.moveToNext());

            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }

        Log.d(TAG, "Query Return Playlists:" + playLists.size());

        return playLists;
    }

    /**
     * Reads the first row with this exact title. The schema does not make titles unique, so when
     * titles repeat, the first row returned wins.
     */
    public PlayList getPlayListFromName(String name) {

        Log.d(TAG, "getPlayListFromName:" + name);

        PlayList playList = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;

        try {
            c = db.query(TABLE1_NAME, null, "title =? ", new String[]{name}, null, null, null);

            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Name:" + name);

                playList = new PlayList(c.getString(1), c.getInt(2), String.valueOf(c.getInt(0)), null);
                playList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());

            }

            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }

        if (playList == null) {
            // A missing favorites playlist is created here, but this call still returns null; only
            // the next lookup by the same name finds the new row.
            if (name.equals("PITCHER_FAVORITES_PLAYLIST")) {
                /**
                 * if there are no pitcher favorites add
                 */
                createEmptyPlaylist(name);
            }
        }

        Log.d(TAG, "Query Return Playlist by Name: " + (playList != null ? playList.getId() : "failed"));

        return playList;
    }

    /**
     * Maps the row the same way as the title lookup but matches on _id, and never creates a row.
     * Returns null when no row matches or any exception occurs.
     */
    public PlayList getPlayListFromId(String id) {

        Log.d(TAG, "getPlayListFromId:" + id);

        PlayList playList = null;
        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.query(TABLE1_NAME, null, "_id =? ", new String[]{id}, null, null, null);

            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Id:" + id);

                playList = new PlayList(c.getString(1), c.getInt(2), String.valueOf(c.getInt(0)), null);
                playList.setType(PlayList.TYPE_PLAYLIST.REGULAR.getValue());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }
        Log.d(TAG, "Query Return Playlist by Id: " + ((playList != null) ? playList.getId() : "failed"));
        return playList;
    }

    /**
     * Returns how many songs in the first row with this title ArrayHelper can resolve, not the
     * stored count column, so the two values can differ. An absent title gives 0.
     */
    public int getPlayListCount(String name) {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = getReadableDatabase();

            Log.d(TAG, "Query Playlist Count by Name:" + name);

            c = db.query(TABLE1_NAME, null, "title =? ", new String[]{name}, null, null, null);

            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Name:" + name);
                LinkedList<Song> playListSongs = convertStringToSongList(c.getString(3));
                count = playListSongs.size();
            }

            Log.d(TAG, "Query Playlist Count by Name result:" + count);

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }
        Log.d(TAG, "Query Return Playlist by Name:" + count);
        return count;
    }

    public int getPlayListIdByName(String name) {

        int id = -1;

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = getReadableDatabase();
            Log.d(TAG, "Query Playlist by Name:" + name);

            c = db.query(TABLE1_NAME, null, "title =? ", new String[]{name}, null, null, null);

            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Name:" + name);
                // _id is read as a double and truncated to int. The result stays -1 when no row
                // matches or the query fails.
                id = (int) c.getDouble(0);
                Log.d(TAG, "id:" + id);

            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Returns the resolvable song ids of the first row with this title, in stored order, or an
     * empty list when there is no such row.
     */
    public LinkedList<String> getAllPlaylistSongs(String name) {

        Log.d(TAG, "Query Playlist Songs:" + name);

        LinkedList<String> playlistSongs = new LinkedList<>();

        SQLiteDatabase db;
        Cursor c = null;

        try {
            db = getReadableDatabase();

            c = db.query(TABLE1_NAME, null, "title =? ", new String[]{name}, null, null, null);

            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Query Playlist by Name:" + name);
                playlistSongs.addAll(convertStringToSongIdList(c.getString(3)));
            }

            Log.d(TAG, "Query Playlist by Name playlistSongs:" + playlistSongs.size());

            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }
        Log.d(TAG, "Query Return Playlist Songs:" + playlistSongs.size());

        return playlistSongs;
    }

    /**
     * Inserts a row with the given title, count "0" and an empty songs string. It does not look
     * for an existing row with that title, so calling it twice makes two rows.
     */
    public void createEmptyPlaylist(String playlistName) {
        try {
            Log.d(TAG, "createEmptyPlaylist:" + playlistName);

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement stm = db.compileStatement(SQLINSERT1);

            stm.bindString(1, playlistName);
            stm.bindString(2, String.valueOf(0));
            stm.bindString(3, "");
            stm.execute();
            stm.clearBindings();
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by title when a name is given, removing every row with that title; otherwise deletes
     * by _id. The id is ignored whenever the name is non-null.
     */
    public void deletePlaylist(String playlistName, String playlistId) {
        try {
            Log.d(TAG, "deletePlaylist:" + playlistName);

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            String selection;
            String[] selectionArgs;

            if (playlistName != null) {
                selection = "title = ?";
                selectionArgs = new String[]{playlistName};
            } else {
                selection = "_id = ?";
                selectionArgs = new String[]{playlistId};
            }

            db.delete(TABLE1_NAME, selection, selectionArgs);
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean checkIfPlaylistExists(String name) {

        boolean exists = getPlayListFromName(name) != null;

        Log.d(TAG, "checkIfPlaylistExists:" + exists);

        return exists;
    }

    /**
     * If the first lookup misses for the favorites name, that lookup creates the row, so the
     * second lookup finds it. For any other missing name both lookups return null. The overload
     * below then fails on the null inside its try and writes nothing.
     */
    public void insertSongToPlayList(String playListName, String song) {

        PlayList playList = getPlayListFromName(playListName);

        if (playList == null) {
            playList = getPlayListFromName(playListName);
        }

        insertSongToPlayList(playList, song);

    }

    /**
     * Appends one id without checking whether it is already present or resolvable. The current ids
     * are read by name while the update matches by _id, so both must refer to the same row.
     * Example: a row holding "a__,__b" plus song "c" is written back as count "3" and songs
     * "a__,__b__,__c".
     */
    public void insertSongToPlayList(PlayList playlist, String song) {
        try {

            Log.d(TAG, "insertSongToPlayList:" + playlist.getName());
            Log.d(TAG, "insertSongToPlayList:" + song);

            SQLiteDatabase db = getWritableDatabase();
            // The read through getAllPlaylistSongs starts after the transaction begins, so the
            // read and the update both run inside it.
            db.beginTransaction();

            LinkedList<String> playlistSongs = new LinkedList<>();
            playlistSongs.addAll(getAllPlaylistSongs(playlist.getName()));

            Log.d(TAG, "insertSongToPlayList songs already in playlist:" + playlistSongs.size());

            playlistSongs.add(song);

            Log.d(TAG, "insertSongToPlayList songs now in playlist:" + playlistSongs.size());

            ContentValues updatePlaylist = new ContentValues();

            updatePlaylist.put(COUNT, String.valueOf(playlistSongs.size()));
            updatePlaylist.put(SONGS, convertSongIdListToString(playlistSongs));

            db.update(TABLE1_NAME, updatePlaylist, UID + " = ?", new String[]{playlist.getId()});

            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures the row exists before writing. Names other than the favorites name are created here;
     * the favorites row is created as a side effect of getPlayListFromName. The second lookup then
     * fetches the row that now exists.
     */
    public void insertSongsToPlayList(String name, LinkedList<String> songIds) {

        PlayList playList = getPlayListFromName(name);

        if (playList == null && !name.equals("PITCHER_FAVORITES_PLAYLIST")) {
            createEmptyPlaylist(name);
        } else if (playList != null) {

            Log.d(TAG, "insertSongsToPlayList (existing): " + playList.getId());

        }

        playList = getPlayListFromName(name);

        insertSongsToPlayList(playList, songIds);

    }

    /**
     * Replaces the row's songs with exactly songIds and sets count to its size, rather than
     * appending. A null or empty songIds leaves the row untouched, so this cannot empty a
     * playlist; clearPlaylist does that.
     */
    public void insertSongsToPlayList(PlayList playlist, LinkedList<String> songIds) {
        try {

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            String playlistId = playlist.getId();

            Log.d(TAG, "insertSongsToPlayList name: " + playlist.getName());
            Log.d(TAG, "insertSongsToPlayList id: " + playlistId);


            if (songIds != null && songIds.size() > 0) {

                Log.d(TAG, "insertSongsToPlayList: " + songIds.size());

                ContentValues updatePlaylist = new ContentValues();

                updatePlaylist.put(COUNT, String.valueOf(songIds.size()));
                updatePlaylist.put(SONGS, convertSongIdListToString(songIds));


                db.update(TABLE1_NAME, updatePlaylist, UID + " = ?", new String[]{playlistId});

            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeSongFromPlaylist(String playListName, String song) {

        PlayList playList = getPlayListFromName(playListName);

        removeSongFromPlaylist(playList, song);

    }

    /**
     * Rewrites the row without the first occurrence of song, because LinkedList.remove drops only
     * one match; other copies of that id stay. A null song commits an empty transaction and
     * changes nothing.
     */
    public void removeSongFromPlaylist(PlayList playlist, String song) {
        if (playlist == null) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            if (song != null) {
                Log.d(TAG, "removeSongFromPlaylist: " + song);

                LinkedList<String> playlistSongs = new LinkedList<>();

                playlistSongs.addAll(getAllPlaylistSongs(playlist.getName()));

                playlistSongs.remove(song);

                ContentValues updatePlaylist = new ContentValues();

                updatePlaylist.put(COUNT, String.valueOf(playlistSongs.size()));
                updatePlaylist.put(SONGS, convertSongIdListToString(playlistSongs));

                db.update(TABLE1_NAME, updatePlaylist, UID + " = ?", new String[]{playlist.getId()});

            }
            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeSongsFromPlaylist(String playListName, LinkedList<String> songIds) {

        PlayList playList = getPlayListFromName(playListName);

        removeSongsFromPlaylist(playList, songIds);

    }

    /**
     * removeAll drops every occurrence of each selected id, unlike the single-id overload.
     * Example: stored a, b, a with selection [a] leaves b, written with count "1". A null
     * selection commits without changes.
     */
    public void removeSongsFromPlaylist(PlayList playlist, LinkedList<String> selectedOptions) {
        if (playlist == null) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            if (selectedOptions != null) {
                Log.d(TAG, "removeSongsFromPlaylist: " + selectedOptions.size());

                LinkedList<String> playlistSongs = new LinkedList<>();

                playlistSongs.addAll(getAllPlaylistSongs(playlist.getName()));

                playlistSongs.removeAll(selectedOptions);

                ContentValues updatePlaylist = new ContentValues();

                updatePlaylist.put(COUNT, String.valueOf(playlistSongs.size()));
                updatePlaylist.put(SONGS, convertSongIdListToString(playlistSongs));


                db.update(TABLE1_NAME, updatePlaylist, UID + " = ?", new String[]{playlist.getId()});


            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets count to "0" and songs to the empty string, which is what convertSongsListToString
     * returns for an empty list. A null playlist fails on its id inside the try, and nothing is
     * written.
     */
    public void clearPlaylist(PlayList playList) {
        try {
            Log.d(TAG, "clearPlaylist: " + playList.getId());

            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            ContentValues updatePlaylist = new ContentValues();

            updatePlaylist.put(COUNT, String.valueOf(0));
            updatePlaylist.put(SONGS, convertSongsListToString(new LinkedList<>()));

            db.update(TABLE1_NAME, updatePlaylist, UID + " = ?", new String[]{playList.getId()});

            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the playlist up by title first. An unknown title passes null to the overload above,
     * except that the favorites name gets its row created during the lookup.
     */
    public void clearPlaylist(String playListName) {

        PlayList playList = getPlayListFromName(playListName);

        clearPlaylist(playList);

    }


    /**
     * Returns an open cursor over every row and column, which the caller owns and must close.
     * Calling getCount here forces the query to run before the cursor is returned.
     */
    public Cursor getLocalDataQuery() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE1_NAME, null, null, null, null, null, null);
        Log.d(TAG, "DB Values - " + cursor.getCount());

        return cursor;
    }

}
