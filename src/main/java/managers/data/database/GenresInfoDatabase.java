/*
 * Keeps one art path per genre in a SQLite table whose genre column is UNIQUE, behind the single
 * helper that getInstance returns. putArt writes with insert-or-replace, getArt reads the path
 * back and removeArt deletes the row. Each ignores a null genre and prints database errors instead
 * of throwing.
 */
package managers.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GenresInfoDatabase extends SQLiteOpenHelper {

  private static final String TAG = GenresInfoDatabase.class.getCanonicalName();
  // database
  public static final String DATABASE_NAME = "genre_info_db";
  public static final int DATABASE_VERSION = 1;
  // table
  private static final String TABLE_NAME = "genres";
  // columns
  public static final String UID = "_id";
  public static final String GENRE = "genre";
  public static final String ART = "art";
  /**
   * The UNIQUE constraint on genre is what makes the CONFLICT_REPLACE insert in putArt overwrite a
   * genre's row instead of duplicating it.
   */
  private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + UID
      + " INTEGER PRIMARY KEY AUTOINCREMENT, " + GENRE + " TEXT UNIQUE, " + ART + " TEXT);";
  // Singleton instance
  private static GenresInfoDatabase instance = null;

  // singleton constructor
  private GenresInfoDatabase(Context context) {
    // The application context is passed so the singleton does not keep the caller's Activity
    // alive.
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
  }

  // singleton accessor method
  public static synchronized GenresInfoDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new GenresInfoDatabase(context);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only logs, so raising DATABASE_VERSION leaves the existing table as it is.
    Log.v(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);

  }

  public void putArt(String genre, String art) {
    if (genre == null) {
      return;
    }
    try {
      ContentValues values = new ContentValues();
      values.put(GENRE, genre);
      if (art == null) {
        // A null art is stored as "", so getArt returns "" for a genre cleared this way and null
        // only when the genre has no row.
        art = "";
      }
      values.put(ART, art);
      // REPLACE deletes the old row and inserts a new one, so a genre gets a new _id each time;
      // nothing is lost because art is its only data column.
      getWritableDatabase().insertWithOnConflict(TABLE_NAME, null,
          values, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Get the genre's art path.
   *
   * @param genre The genre key
   * @return the art path
   */
  public String getArt(String genre) {
    if (genre == null) {
      return null;
    }
    Cursor cursor = null;
    try {
      cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ART},
          GENRE + " =?", new String[]{genre}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        // getColumnIndexOrThrow throws if ART is missing, and that error is caught below, so it
        // ends as a null result.
        String art = cursor.getString(cursor.getColumnIndexOrThrow(ART));
        return art;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // Reached when no row matches or the query fails; both give null.
    return null;
  }

  public void removeArt(String genre) {
    if (genre == null) {
      return;
    }
    try {
      getWritableDatabase().delete(TABLE_NAME, GENRE + " =?", new String[]{genre});
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
