/*
 * Keeps one art string per playlist name in a single SQLite table, reached through one shared
 * helper instance. Writes overwrite any existing row for the same playlist, because that column is
 * unique. Reads return null when no row matches or the query fails. All three access methods do
 * nothing or return null for a null playlist, and they print database exceptions instead of
 * throwing them.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PlaylistsInfoDatabase extends SQLiteOpenHelper {

    private static final String TAG = PlaylistsInfoDatabase.class.getName();

    private static final String TABLE_NAME = "playlists";

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "playlist_info_db";

    public static final String UID = "_id";
    public static final String PLAYLIST = "playlist";
    public static final String ART = "art";

    /**
     * Shared helper, created lazily by getInstance while holding the class lock, so concurrent
     * first calls still build only one.
     */
    private static PlaylistsInfoDatabase instance;

    private PlaylistsInfoDatabase(Context context) {
        // Uses the application context, so the long-lived instance keeps no reference to the
        // caller's context.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized PlaylistsInfoDatabase getInstance(Context context) {
        if (instance == null) instance = new PlaylistsInfoDatabase(context);
        return instance;
    }

    /**
     * The UNIQUE constraint on playlist lets putArt's replace-on-conflict overwrite a row instead
     * of adding a second one.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PLAYLIST + " TEXT UNIQUE, "
                    + ART  + " TEXT);";

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
    }

    public void putArt(String playlist, String art){

        if(playlist == null) return;

        try{
            ContentValues values = new ContentValues();
            values.put(PLAYLIST, playlist);
            // A null art is stored as an empty string, so getArt later returns that empty value
            // rather than null.
            values.put(ART, art == null ? "" : art);
            // On a duplicate playlist, SQLite deletes the old row and inserts a new one, so the
            // _id changes on every update.
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getArt(String playlist){
        if(playlist == null) return null;

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ART}, PLAYLIST + " =?", new String[]{playlist}, null, null, null);
            // The unique playlist column means at most one row can match, so only the first row is
            // read.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(ART));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the cursor on every path, including the early returns inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void removeArt(String playlist){
        if(playlist == null) return;
        try{
            // Deleting a playlist that has no row matches nothing and leaves the table unchanged.
            getWritableDatabase().delete(TABLE_NAME, PLAYLIST + " =?", new String[]{playlist});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
