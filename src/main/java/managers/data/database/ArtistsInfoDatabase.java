/*
 * Stores an art path and a biography per artist in a SQLite table, but runs every query and
 * statement on the static ArtistArtFetcher.artistsSqLiteDatabase handle rather than on this
 * helper's own databases, so that handle has to be open before any method here is called.
 * createArtistExtra is the write entry point: it inserts a new row, or, if the artist already has
 * one, goes through insertArtistArt and insertArtistBio to insertArtistColumn, which updates a
 * single column. artistExists and getAllExtrasFromId do the reads. insertArtistColumn refuses to
 * store the default_image value from MusicService.localDataBase as art, and getAllExtrasFromId
 * returns null in its place.
 */
package managers.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import managers.background.ArtistArtFetcher;

public class ArtistsInfoDatabase extends SQLiteOpenHelper {

  private static final String TAG = ArtistsInfoDatabase.class.getCanonicalName();
  // columns
  public static final String UID = "_id";
  public static final String ARTIST = "artist";
  public static final String ART = "art";
  public static final String BIO = "bio";
  // database
  public static final String DATABASE_NAME = "artist_info_db";
  private static final String TABLE1_NAME = "artists";
  public static final int DATABASE_VERSION = 1;
  /**
   * The artist column has no UNIQUE constraint, so createArtistExtra checks artistExists first to
   * avoid adding a second row for the same artist.
   */
  private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1_NAME + " (" + UID
          + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ARTIST + " TEXT, " + ART + " TEXT, " + BIO
          + " TEXT);";
  private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;
  private static final String SQLINSERT1 = "INSERT INTO " + TABLE1_NAME
          + " (artist, art, bio) VALUES ("
          + "?,?,?)";
  /**
   * The literal word "column" is a placeholder that insertArtistColumn replaces with a real column
   * name; only the value and the artist are bound.
   */
  private static final String SQLUPDATE1 = "UPDATE " + TABLE1_NAME + " SET column=? WHERE artist=?";
  private static final String SELECT1 = "SELECT * FROM " + TABLE1_NAME;
  // Singleton instance
  public static ArtistsInfoDatabase instance = null;

  // singleton constructor
  private ArtistsInfoDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  // singleton accessor method
  public static synchronized ArtistsInfoDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new ArtistsInfoDatabase(context);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Compiling and executing the CREATE statement has the same effect as execSQL here.
    db.compileStatement(CREATE_TABLE1).execute();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.v(TAG, "onUpgrade");
    Log.v(TAG, "oldVersion: " + oldVersion);
    Log.v(TAG, "newVersion: " + newVersion);
  }

  public void createArtistExtra(final String artist, final String art, final String bio) {
    try {
      Log.v(TAG, "try createArtistExtra:" + artist);
      // For an existing artist, both columns are overwritten, and a null becomes "". For example,
      // createArtistExtra(a, "p", null) on a row with bio "X" leaves art "p" and bio "".
      if (artistExists(artist)) {
        insertArtistArt(artist, art);
        insertArtistBio(artist, bio);
        return;
      }
      Log.v(TAG, "createArtistExtra:" + artist);
      SQLiteStatement statement = ArtistArtFetcher.artistsSqLiteDatabase
              .compileStatement(SQLINSERT1);
      statement.bindString(1, artist);
      // bindString rejects null, so a missing art or bio is bound as an empty string.
      if (art == null) {
        statement.bindString(2, "");
      } else {
        statement.bindString(2, art);
      }
      if (bio == null) {
        statement.bindString(3, "");
      } else {
        statement.bindString(3, bio);
      }
      statement.execute();
      statement.clearBindings();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  public void insertArtistColumn(String artist, String column, String insertValue) {
    // insertArtistArt and insertArtistBio turn a null value into "" before calling here, so from
    // those paths only a null artist returns early.
    if (artist == null || column == null || insertValue == null) {
      return;
    }
    try {
      // never store the default image as an artist's art
      if (column.equals(ART)
              && MusicService.localDataBase.getString("default_image") != null
              && MusicService.localDataBase.getString("default_image").length() > 0
              && insertValue.equals(MusicService.localDataBase.getString("default_image"))) {
        return;
      }
      Log.v(TAG, "insertArtistColumn:" + artist);
      Log.v(TAG, "insertArtistColumn column:" + column);
      Log.v(TAG, "insertArtistColumn value:" + insertValue);
      String sql = SQLUPDATE1;
      // Column names cannot be bound as parameters, so the name is spliced into the SQL text;
      // inside this file it is only ever ART or BIO.
      sql = sql.replace("column", column);
      SQLiteStatement statement = ArtistArtFetcher.artistsSqLiteDatabase
              .compileStatement(sql);
      statement.bindString(1, insertValue);
      statement.bindString(2, artist);
      // The count is the number of rows updated. It is 0 when the artist has no row, and in that
      // case nothing is inserted.
      int count = statement.executeUpdateDelete();
      Log.v(TAG, "insertArtistColumn:" + (count > 0));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void insertArtistArt(final String artist, final String art) {
    try {
      if (art == null) {
        insertArtistColumn(artist, ART, "");
      } else {
        insertArtistColumn(artist, ART, art);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void insertArtistBio(final String artist, final String bio) {
    try {
      if (bio == null) {
        insertArtistColumn(artist, BIO, "");
      } else {
        insertArtistColumn(artist, BIO, bio);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean artistExists(final String artist) {
    boolean result = false;
    Cursor cursor = null;
    try {
      cursor = ArtistArtFetcher.artistsSqLiteDatabase.query(TABLE1_NAME, null,
              ARTIST + " =? ", new String[]{artist}, null, null, null);
      if (cursor == null) {
        Log.v(TAG, "artistExists:No cursor");
        return false;
      } else {
        // moveToFirst is true only if at least one row matches the artist.
        result = cursor.moveToFirst();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return result;
  }

  public String[] getAllExtrasFromId(String artist) {
    String art = null;
    String bio = null;
    // Only slot 0 (art) and slot 1 (bio) are filled; the other slots stay null, and all of them
    // stay null when no row is found.
    String[] result = new String[6];
    Cursor cursor = null;
    try {
      cursor = ArtistArtFetcher.artistsSqLiteDatabase.query(TABLE1_NAME, null,
              ARTIST + " =? ", new String[]{artist}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        final int artColumn = cursor.getColumnIndexOrThrow(ART);
        final int bioColumn = cursor.getColumnIndexOrThrow(BIO);
        art = cursor.getString(artColumn);
        bio = cursor.getString(bioColumn);
        result[0] = art;
        // Art equal to the default image is reported as null, so callers treat it as no art.
        if (MusicService.localDataBase.getString("default_image") != null && art != null
                && art.equals(MusicService.localDataBase.getString("default_image"))) {
          result[0] = null;
        }
        result[1] = bio;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

}
