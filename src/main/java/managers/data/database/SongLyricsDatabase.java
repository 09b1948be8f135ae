/*
 * Stores lyrics for audio items in a single SQLite table keyed by an audio id string, through one
 * shared helper object. getInstance creates that helper once and later calls return the same one;
 * the constructor is private, so getInstance is the only way to obtain it. createSongExtra is the
 * write path: it asks songExists whether a row with lyrics already exists and then either updates
 * that row through insertSongLyrics and insertSongColumn, or inserts a new row. getAllLyrics and
 * getExtraFromId read the table back, and dropDB empties it by recreating the table.
 */
package managers.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.LinkedHashMap;

public class SongLyricsDatabase extends SQLiteOpenHelper{
    private static final String TAG = managers.data.database.SongLyricsDatabase.class.getCanonicalName();
    public static final String DATABASE_NAME = "songs_lyrics_db";
    public static final int DATABASE_VERSION = 1;
    private static final String TABLE1_NAME = "songs";
    public static final String UID = "_id";
    public static final String AUDIO_ID = "audio_id";
    public static final String LYRICS = "lyrics";


    /**
     * The schema has three columns: _id, audio_id and lyrics, so a cursor from SELECT * holds
     * lyrics at index 2, which songExists relies on. audio_id has no UNIQUE constraint, so the
     * same id can appear on several rows.
     */
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1_NAME +
            " (" + SongLyricsDatabase.UID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SongLyricsDatabase.AUDIO_ID
            + " TEXT, " + SongLyricsDatabase.LYRICS
            + " TEXT);";
    private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;
    private static final String SELECT1 = "SELECT * FROM " + TABLE1_NAME;
    private static final String SQLINSERT1 = "INSERT INTO " + TABLE1_NAME + " (" + SongLyricsDatabase.AUDIO_ID
            + ", " + SongLyricsDatabase.LYRICS + ") "
            + "VALUES (?,?)";
    // "column" is a placeholder replaced by the real column name before compiling
    private static final String SQLUPDATE1 = "UPDATE " + TABLE1_NAME + " SET " + "column" + "=?" + " WHERE " + SongLyricsDatabase.AUDIO_ID + "=?";

    public static managers.data.database.SongLyricsDatabase instance = null;

    private SongLyricsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized, so two threads calling at once cannot both see null and build two helpers.
     * Only the first caller's Context is used.
     */
    public static synchronized managers.data.database.SongLyricsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new managers.data.database.SongLyricsDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        SQLiteStatement statement = sqLiteDatabase.compileStatement(CREATE_TABLE1);
        statement.execute();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        SQLiteStatement statement = sqLiteDatabase.compileStatement(DROP_TABLE1);
        statement.execute();
        onCreate(sqLiteDatabase);
    }

    /**
     * The drop and the recreate run in one transaction, which commits at endTransaction because
     * setTransactionSuccessful was called first. The result is an empty table with the same
     * schema.
     */
    public void dropDB(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(DROP_TABLE1);
        statement.execute();
        statement.clearBindings();
        onCreate(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns audio id to lyrics in table row order. If an id repeats, the later row's lyrics
     * replace the value but the key keeps its first position. Any error is printed and yields
     * whatever entries were gathered so far.
     */
    public LinkedHashMap<String, String> getAllLyrics() {
        LinkedHashMap<String, String> audio_ids = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = instance.getReadableDatabase().rawQuery(SELECT1, null);
            int audioIdIndex = cursor.getColumnIndexOrThrow(AUDIO_ID);
            int lyricsIndex = cursor.getColumnIndexOrThrow(LYRICS);
            while (cursor.moveToNext()) {
                String lyrics = cursor.getString(lyricsIndex);
                // Rows whose lyrics are null or only whitespace, such as "  ", are left out of the
                // map.
                if(lyrics != null && lyrics.trim().length() > 0){
                    String audioId = cursor.getString(audioIdIndex);
                    audio_ids.put(audioId, lyrics);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return audio_ids;
    }

    /**
     * Only index 0 is ever filled, with the lyrics of the first matching row. Index 1 stays null,
     * and both stay null when no row matches.
     */
    public String[] getExtraFromId(String id) {
        String[] values = new String[2];
        Cursor cursor = null;
        try {
            String selection = AUDIO_ID + " =? ";
            String[] selectionArgs = {id};
            cursor = instance.getReadableDatabase().query(TABLE1_NAME, null, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            int cursorIndex = cursor.getColumnIndexOrThrow(LYRICS);
                            String lyrics = cursor.getString(cursorIndex);
                            values[0] = lyrics;
                            // Stops after the first row read without error. Only a failed column
                            // lookup moves on to the next row.
                            break;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return values;
    }

    public void createSongExtra(String audioId, String lyrics) {
        try {
            // When a row for this id already holds lyrics, its lyrics are overwritten in place.
            // Otherwise a new row is inserted, which can also happen when a row exists with null
            // lyrics.
            if (songExists(audioId))
                insertSongLyrics(audioId, lyrics);
            else {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.beginTransaction();
                try {
                SQLiteStatement statement = db.compileStatement(SQLINSERT1);
                statement.bindString(1, audioId);
                statement.bindString(2, lyrics);
                statement.execute();
                statement.clearBindings();
                // setTransactionSuccessful must precede endTransaction, or the insert is rolled
                // back. If execute throws, endTransaction still runs and the insert is rolled back.
                db.setTransactionSuccessful();
                } finally {
                db.endTransaction();
                }
                Log.d(TAG, "createSongExtra endTransaction");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    private void insertSongLyrics(String audioId, String lyrics) {
        // bindString rejects null, so null inputs return early and nothing is written.
        if (audioId == null || lyrics == null) return;
        try {
            Log.d(TAG, "insertSongLyrics:"+audioId);
            Log.d(TAG, "insertSongLyrics:"+lyrics);
            SQLiteDatabase db = instance.getWritableDatabase();
            db.beginTransaction();
            // Runs inside this method's transaction, so the update commits at endTransaction.
            insertSongColumn(audioId, LYRICS, lyrics, db);
            db.setTransactionSuccessful();
            db.endTransaction();
            Log.d(TAG, "createSongExtra endTransaction");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The caller supplies the database and controls any transaction around it. Null arguments
     * return without doing anything.
     */
    public void insertSongColumn(String id, String column, String value, SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase == null) return;
        if (id == null || column == null || value == null) return;
        try {
            Log.d(TAG, "insertSongColumn:"+id);
            Log.d(TAG, "insertSongColumn column:"+column);
            Log.d(TAG, "insertSongColumn value:"+value);
            Log.d(TAG, "insertSongColumn localDB:"+false);
            // Fills the column name into the template. With LYRICS this gives "UPDATE songs SET
            // lyrics=? WHERE audio_id=?", where parameter 1 is the value and parameter 2 is the
            // id.
            SQLiteStatement statement = sqLiteDatabase.compileStatement(SQLUPDATE1.replace("column", column));
            statement.bindString(1, value);
            statement.bindString(2, id);
            // executeUpdateDelete returns the number of rows changed, so false means no row has
            // this audio id.
            boolean success = statement.executeUpdateDelete() > 0;
            Log.d(TAG, "insertSongColumn:"+success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean songExists(String id) {
        boolean songExists = false;
        Cursor cursor = null;
        try {
            String selection = AUDIO_ID + " =? ";
            String[] selectionArgs = {id};
            cursor = instance.getReadableDatabase().query(TABLE1_NAME, null, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Every matching row is visited, so the result reflects the last matching
                        // row. For example, with rows (id, "text") then (id, null), the result is
                        // false.
                        songExists = cursor.getString(2) != null;
                        Log.d(TAG, "songExists:"+songExists);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query counts as not existing, which sends createSongExtra down the insert
            // path.
            songExists = false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return songExists;
    }
}
