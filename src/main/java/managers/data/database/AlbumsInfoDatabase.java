/*
 * Keeps a per-album name and art path in a local SQLite table keyed by a unique album string,
 * behind the one shared helper that getInstance hands out. putName and putArt both go through
 * putColumn, which updates one column of an existing row or else inserts a new row, so each setter
 * leaves the other column as it was. getInfo reads both columns back as a two-slot array, and
 * removeInfo deletes the album's row. All of these ignore a null album and print database errors
 * instead of throwing.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AlbumsInfoDatabase extends SQLiteOpenHelper {

  private static final String TAG = AlbumsInfoDatabase.class.getCanonicalName();
  // database
  public static final String DATABASE_NAME = "album_info_db";
  public static final int DATABASE_VERSION = 1;
  // table
  private static final String TABLE_NAME = "albums";
  // columns
  public static final String UID = "_id";
  public static final String ALBUM = "album";
  public static final String NAME = "name";
  public static final String ART = "art";
  /**
   * The UNIQUE constraint on album lets the CONFLICT_REPLACE insert in putColumn replace a row for
   * the same album instead of adding a second one.
   */
  private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + UID
      + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ALBUM + " TEXT UNIQUE, " + NAME 
      + " TEXT, " + ART + " TEXT);";
  // Singleton instance
  private static AlbumsInfoDatabase instance = null;

  // singleton constructor
  private AlbumsInfoDatabase(Context context) {
    // The application context is passed so that the long-lived singleton does not hold on to the
    // caller's Activity.
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
  }

  // singleton accessor method
  public static synchronized AlbumsInfoDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new AlbumsInfoDatabase(context);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only logs, so raising DATABASE_VERSION on its own leaves the existing table unchanged.
    Log.v(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
  }

  private void putColumn(String album, String column, String data) {
    if (album == null) {
      return;
    }
    try {
      // A null value is stored as an empty string, so getInfo returns "" for a value cleared this
      // way and null only when there is no row or the column was never set.
      if (data == null) {
        data = "";
      }
      ContentValues values = new ContentValues();
      values.put(column, data);
      // Update comes first so that the other column survives: putName("x","A") on a new album
      // updates 0 rows and inserts {album=x, name=A}; a later putArt("x","p") then updates 1 row
      // and the name A is kept.
      int count = getWritableDatabase().update(TABLE_NAME, values, ALBUM + " =?",
          new String[]{album});
      if (count == 0) {
        values = new ContentValues();
        values.put(ALBUM, album);
        values.put(column, data);
        getWritableDatabase().insertWithOnConflict(TABLE_NAME, null,
            values, SQLiteDatabase.CONFLICT_REPLACE);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void putName(String album, String name) {
    putColumn(album, NAME, name);
  }

  public void putArt(String album, String art) {
    putColumn(album, ART, art);
  }

  /**
   * Get the album's name and art path.
   *
   * @param album The album key
   * @return array of name and art path
   */
  public String[] getInfo(String album) {
    String name = null;
    String art = null;
    String columns[] = {NAME, ART};
    Cursor cursor = null;
    if (album == null) {
      return new String[]{name, art};
    }
    try {
      cursor = getReadableDatabase().query(TABLE_NAME, columns,
          ALBUM + " =?", new String[]{album}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        // The indexes follow the order of the columns array, NAME then ART.
        int nameColumn = 0;
        int artColumn = 1;
        name = cursor.getString(nameColumn);
        art = cursor.getString(artColumn);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // Both slots are null when the key is null, no row matches, or the query fails.
    return new String[]{name, art};
  }

  public void removeInfo(String album) {
    if (album == null) {
      return;
    }
    try {
      getWritableDatabase().delete(TABLE_NAME, ALBUM + " =?", new String[]{album});
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
