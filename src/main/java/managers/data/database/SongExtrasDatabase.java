/*
 * Stores extra metadata for songs (art, genre, title, artist, album, track) in one SQLite table,
 * keyed by an audio id string. A single shared helper comes from getInstance, but every data
 * method works on an SQLiteDatabase that the caller passes in, and returns quietly when it is
 * null. createSongExtra checks whether a row exists first, then either inserts a full row or
 * updates it column by column through insertSongColumn. The readers return positional String
 * arrays, one id at a time or as maps over the whole table. Art equal to the "default_image"
 * setting of MusicService.localDataBase, and genre equal to Constants.songAlbumDefaultValue, are
 * skipped on update and turned into null on read.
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

import java.util.LinkedHashMap;

import objects.Constants;

public class SongExtrasDatabase extends SQLiteOpenHelper {
    private static final String TAG = SongExtrasDatabase.class.getName();
    /**
     * Shared singleton, set only by the getInstance methods; dbValid reports whether it exists.
     */
    public  static SongExtrasDatabase      instance;
    public  final static String    DATABASE_NAME = "songs_db";
    /**
     * Changed by the constructor to the version it was given, so it always holds the version of
     * the most recently built instance.
     */
    public static int DATABASE_VERSION = 4;

    /**
     * These names serve both in the SQL strings and in getColumnIndexOrThrow lookups, so renaming
     * one changes both the schema and every reader.
     */
    public  final static String    AUDIO_ID = "audio_id";
    public  final static String    TITLE = "title";
    public  final static String    ARTIST = "artist";
    public  final static String    ALBUM = "album";
    public  final static String    TRACK = "track";
    public  final static String    GENRE = "genre";
    public  final static String    PATH = "path";
    public  final static String    ART = "art";
    public  final static String    UID = "_id"; // unique id
    private static final String    TABLE1_NAME = "songs";

    /**
     * Every metadata column is TEXT, and audio_id carries no UNIQUE constraint, so one row per id
     * holds only because createSongExtra checks songExists before inserting.
     */
    private static final String    CREATE_TABLE1 =       "CREATE TABLE " + TABLE1_NAME +
                                                         " (" + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                         + AUDIO_ID + " TEXT, "
                                                         + TITLE + " TEXT, "
                                                         + ARTIST + " TEXT, "
                                                         + ALBUM + " TEXT, "
                                                         + TRACK + " TEXT, "
                                                         + ART + " TEXT, "
                                                         + GENRE + " TEXT"
                                                          + ");";
    private static final String    DROP_TABLE1 = "DROP TABLE IF EXISTS " +  TABLE1_NAME;
    private static final String    SELECT1 = "SELECT * FROM " +  TABLE1_NAME;
    private static final String    SQLINSERT1 = "INSERT INTO " + TABLE1_NAME +
                                                " (" + AUDIO_ID + ", "
                                                + TITLE + ", "
                                                + ARTIST + ", "
                                                + ALBUM + ", "
                                                + TRACK + ", "
                                                + ART + ", "
                                                + GENRE + ")"
                                                + " VALUES (?,?,?,?,?,?,?)";
    /**
     * The literal word "column" is a placeholder that insertSongColumn replaces with a real column
     * name before compiling; it is the only occurrence of that word in the string.
     */
    private static final String    SQLUPDATE1 = "UPDATE " + TABLE1_NAME + " SET column=? WHERE " +  AUDIO_ID + "=?";

    private SongExtrasDatabase(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
        DATABASE_VERSION = version;
    }

    /**
     * The first call builds the helper with the current DATABASE_VERSION (4 unless a versioned
     * call changed it), and later calls return that same object whatever context they pass.
     */
    public static synchronized SongExtrasDatabase getInstance(Context context) {
        if(instance == null){
            instance = new SongExtrasDatabase(context, DATABASE_VERSION);
        }
        return instance;
    }

    /**
     * Builds a new helper when none exists or when the version differs from the last one built.
     * For example, after a call with 5 the constructor sets DATABASE_VERSION to 5, so a second
     * call with 5, or a call to getInstance(context), returns that same object.
     */
    public static synchronized SongExtrasDatabase getInstance(Context context, int version) {
        if(instance == null || (version != DATABASE_VERSION)){
            instance = new SongExtrasDatabase(context, version);
        }
        return instance;
    }

    /**
     * Runs only when the database file has no schema yet, creating the songs table with every
     * column at once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SQLiteStatement stmt = db.compileStatement(CREATE_TABLE1);
        stmt.execute();
    }

    /**
     * Added columns go to the end of the table, so in an upgraded database the column positions
     * differ from a fresh one; the readers look columns up by name for that reason.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        Log.d(TAG, "oldVersion: " + oldVersion);
        Log.d(TAG, "newVersion: " + newVersion);
        // Each ALTER runs only when the column is missing, so upgrading a table that already has
        // artist, album or track leaves it unchanged. Going from 4 to any higher version does
        // nothing here.
        if(oldVersion < 4){
            if(!existsColumnInTable(db, TABLE1_NAME, ARTIST)) {
                Log.d(TAG, "ADD ARTIST");
                String sql = "ALTER TABLE " + TABLE1_NAME + " ADD COLUMN " + ARTIST + " TEXT";
                db.execSQL(sql);
            }
            if(!existsColumnInTable(db, TABLE1_NAME, ALBUM)) {
                Log.d(TAG, "ADD ALBUM");
                String sql = "ALTER TABLE " + TABLE1_NAME + " ADD COLUMN " + ALBUM + " TEXT";
                db.execSQL(sql);
            }
            if(!existsColumnInTable(db, TABLE1_NAME, TRACK)) {
                Log.d(TAG, "ADD TRACK");
                String sql = "ALTER TABLE " + TABLE1_NAME + " ADD COLUMN " + TRACK + " TEXT";
                db.execSQL(sql);
            }
        }
    }

    /**
     * Inserts or refreshes the metadata row for one audio id; SQLException is caught and printed,
     * so callers get no sign of failure.
     */
    public void createSongExtra(String audioId, String name, String artist, String album, String track, String art, String genre, SQLiteDatabase db){
        if(db == null){
            return;
        }
        try {
            // Without this check a second insert would add a duplicate row for the same id. On the
            // update path a null argument leaves the stored value as it is, because
            // insertSongColumn ignores null values.
            if (songExists(audioId, db)) {
                insertSongTitle(audioId, name, db);
                insertSongArtist(audioId, artist, db);
                insertSongAlbum(audioId, album, db);
                insertSongTrack(audioId, track, db);
                insertSongGenre(audioId, genre, db);
                insertSongArt(audioId, art, db);
            } else {

                // The insert path writes art and genre as given, with no default-image or
                // default-genre filter; the readers null those values out later.
                SQLiteStatement stmt = db.compileStatement(SQLINSERT1);
                stmt.bindString(1, audioId);
                stmt.bindString(2, (name == null)? "" : name);
                stmt.bindString(3, (artist == null)? "" : artist);
                stmt.bindString(4, (album == null)? "" : album);
                stmt.bindString(5, (track == null)? "" : track);
                // bindString does not accept null, so title, artist, album, track, art and genre
                // fall back to an empty string on insert. The audio id is bound exactly as given.
                stmt.bindString(6, (art == null)? "" : art);
                stmt.bindString(7, (genre == null)? "" : genre);
                stmt.execute();
                stmt.clearBindings();
            }
        }catch (SQLException e){
            e.printStackTrace();
        }

    }

    /**
     * Sets one column on every row whose audio_id matches; if no row matches, the update changes
     * zero rows and nothing is inserted. A null id, column or value makes the call do nothing.
     */
    public void insertSongColumn(String itemId, String column, String value, SQLiteDatabase db){
        if(db == null){
            return;
        }
        try {
            if (itemId != null && column != null && value != null) {

                // Art equal to the stored default image is never written, so an existing real art
                // path is not overwritten by the placeholder. The check applies only while that
                // setting is non-empty.
                if(column.equals(ART) && MusicService.localDataBase.getString("default_image") != null && MusicService.localDataBase.getString("default_image").length() > 0 && value.equals(MusicService.localDataBase.getString("default_image"))){
                    return;
                }

                // A genre equal to the default value is dropped for the same reason, keeping any
                // genre already stored.
                if(column.equals(GENRE) && value.equals(Constants.songAlbumDefaultValue)){
                    return;
                }

                // For example, column "genre" yields "UPDATE songs SET genre=? WHERE audio_id=?".
                // The column name is spliced into the SQL text rather than bound, so it must be
                // one of the column constants.
                String sql = SQLUPDATE1.replace("column", column);
                SQLiteStatement stmt = db.compileStatement(sql);
                stmt.bindString(1, value);
                stmt.bindString(2, itemId);
                stmt.executeUpdateDelete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Thin wrapper that adds its own null-database guard and exception catch around
     * insertSongColumn; the title, artist, album and track wrappers below follow the same pattern.
     */
    public void insertSongArt(String itemId, String art, SQLiteDatabase db){
        if(db == null){
            return;
        }
        try {
            insertSongColumn(itemId, ART, art, db);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Public wrapper for genre; insertSongColumn still drops a value equal to
     * Constants.songAlbumDefaultValue.
     */
    public void insertSongGenre(String itemId, String genre, SQLiteDatabase db){
        if(db == null){
            return;
        }
        try {
            insertSongColumn(itemId, GENRE, genre, db);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void insertSongTitle(String itemId, String title, SQLiteDatabase db){
        if(db == null){
            return;
        }

        try {
            insertSongColumn(itemId, TITLE, title, db);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void insertSongArtist(String itemId, String artist, SQLiteDatabase db){
        if(db == null){
            return;
        }

        try {
            insertSongColumn(itemId, ARTIST, artist, db);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void insertSongAlbum(String itemId, String album, SQLiteDatabase db){
        if(db == null){
            return;
        }

        try {
            insertSongColumn(itemId, ALBUM, album, db);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void insertSongTrack(String itemId, String track, SQLiteDatabase db){
        if(db == null){
            return;
        }

        try {
            insertSongColumn(itemId, TRACK, track, db);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when a row with this audio id exists and its value at result index 2 is non-null. In
     * the schema from onCreate, that index is title, which the insert path never leaves null. Any
     * query error gives false.
     */
    public boolean songExists(String itemId, SQLiteDatabase db){
        if(db == null){
            return false;
        }
        boolean isValid = false;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", new String[]{itemId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do{
                    // Each matching row overwrites the flag, so when there are duplicates the last
                    // row decides the result.
                    isValid = (cursor.getString(2) != null);
                }while(cursor.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
            isValid = false;
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return isValid;
    }

    /**
     * Returns {art, genre} for one id. Both entries stay null when the database is null, no row
     * matches, or every matching row fails to read. Genre is returned unfiltered here.
     */
    public String[] getMinimalExtraFromId(String itemId, SQLiteDatabase db){
        String[] extras = new String[2];
        if(db == null){
            return extras;
        }
        Cursor cursor = null;
        try{
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", new String[]{itemId}, null, null, null);
            if(cursor != null && cursor.moveToFirst()){
                do{
                    // A failure on one row is caught inside the loop, so the next matching row is
                    // tried; the break after a successful read means the first readable row wins.
                    try {
                        int iart = cursor.getColumnIndexOrThrow(ART);
                        int igenre = cursor.getColumnIndexOrThrow(GENRE);
                        String art, genre;
                        art = cursor.getString(iart);
                        genre = cursor.getString(igenre);

                        extras[0] = art;
                        if(MusicService.localDataBase.getString("default_image") != null && art != null && art.equals(MusicService.localDataBase.getString("default_image"))){
                            extras[0] = null;
                        }

                        extras[1] = genre;
                        break;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }while(cursor.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return extras;
    }

    /**
     * Returns {art, genre, title, artist, album, track} in that fixed order, with nulls where
     * nothing could be read. Unlike getMinimalExtraFromId, both art and genre are filtered against
     * their defaults.
     */
    public String[] getAllExtrasFromId(String itemId, SQLiteDatabase db){
        String[] extras = new String[6];
        if(db == null){
            return extras;
        }
        Cursor cursor = null;
        try{
            cursor = db.query(TABLE1_NAME, null, AUDIO_ID + " =? ", new String[]{itemId}, null, null, null);
            if(cursor != null && cursor.moveToFirst()){
                do{
                    try {
                        int iart = cursor.getColumnIndexOrThrow(ART);
                        int igenre = cursor.getColumnIndexOrThrow(GENRE);
                        int ititle = cursor.getColumnIndexOrThrow(TITLE);
                        int iartist = cursor.getColumnIndexOrThrow(ARTIST);
                        int ialbum = cursor.getColumnIndexOrThrow(ALBUM);
                        int itrack = cursor.getColumnIndexOrThrow(TRACK);
                        String art, genre, title, artist, album, track;
                        art = cursor.getString(iart);
                        genre = cursor.getString(igenre);
                        title = cursor.getString(ititle);
                        artist = cursor.getString(iartist);
                        album = cursor.getString(ialbum);
                        track = cursor.getString(itrack);

                        extras[0] = art;
                        if(MusicService.localDataBase.getString("default_image") != null && art != null && art.equals(MusicService.localDataBase.getString("default_image"))){
                            extras[0] = null;
                        }

                        extras[1] = genre;
                        // Turns the default genre back into null, so callers see "no genre" rather
                        // than the default value.
                        if(genre != null && genre.equals(Constants.songAlbumDefaultValue)){
                            extras[1] = null;
                        }
                        extras[2] = title;
                        extras[3] = artist;
                        extras[4] = album;
                        extras[5] = track;
                        break;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }while(cursor.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return extras;
    }

    /**
     * Maps each audio id to {art, genre} over the whole table, in cursor order. With duplicate ids
     * a later row replaces the earlier value, while the key keeps its first position in the
     * LinkedHashMap.
     */
    public LinkedHashMap<String, String[]> getMinimalExtras(SQLiteDatabase db){
        LinkedHashMap<String, String[]> extras = new LinkedHashMap<>();
        if(db == null){
            return extras;
        }
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(SELECT1, null);
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    try {
                        String[] tempExtras = new String[2];
                        int iid = cursor.getColumnIndexOrThrow(AUDIO_ID);
                        int iart = cursor.getColumnIndexOrThrow(ART);
                        int igenre = cursor.getColumnIndexOrThrow(GENRE);

                        String id, art, genre;
                        id = cursor.getString(iid);
                        art = cursor.getString(iart);
                        genre = cursor.getString(igenre);

                        tempExtras[0] = art;
                        if(MusicService.localDataBase.getString("default_image") != null && art != null && art.equals(MusicService.localDataBase.getString("default_image"))){
                            tempExtras[0] = null;
                        }
                        tempExtras[1] = genre;

                        // A null audio_id becomes a null key, which LinkedHashMap accepts.
                        extras.put(id, tempExtras);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The cursor advances outside the per-row try, so a row that throws is skipped
                    // and the loop still ends.
                    cursor.moveToNext();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return extras;
    }

    /**
     * Same walk as getMinimalExtras, but each value is the six-element array used by
     * getAllExtrasFromId, with both art and genre filtered. Rows that fail to read are left out of
     * the map, and the final log line reports how many ids were collected.
     */
    public LinkedHashMap<String, String[]> getAllExtras(SQLiteDatabase db){
        LinkedHashMap<String, String[]> extras = new LinkedHashMap<>();
        if(db == null){
            return extras;
        }
        Cursor cursor = null;
        try{
            Log.d(TAG, "getAllExtras");
            cursor = db.rawQuery(SELECT1, null);
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    try {
                        String[] tempExtras = new String[6];
                        int iid = cursor.getColumnIndexOrThrow(AUDIO_ID);
                        int iart = cursor.getColumnIndexOrThrow(ART);
                        int igenre = cursor.getColumnIndexOrThrow(GENRE);

                        int ititle = cursor.getColumnIndexOrThrow(TITLE);
                        int iartist = cursor.getColumnIndexOrThrow(ARTIST);
                        int ialbum = cursor.getColumnIndexOrThrow(ALBUM);
                        int itrack = cursor.getColumnIndexOrThrow(TRACK);

                        String id, art, genre, title, artist, album, track;
                        id = cursor.getString(iid);
                        art = cursor.getString(iart);
                        genre = cursor.getString(igenre);

                        title = cursor.getString(ititle);
                        artist = cursor.getString(iartist);
                        album = cursor.getString(ialbum);
                        track = cursor.getString(itrack);

                        tempExtras[0] = art;
                        if(MusicService.localDataBase.getString("default_image") != null && art != null && art.equals(MusicService.localDataBase.getString("default_image"))){
                            tempExtras[0] = null;
                        }
                        tempExtras[1] = genre;
                        if(genre != null && genre.equals(Constants.songAlbumDefaultValue)){
                            tempExtras[1] = null;
                        }

                        tempExtras[2] = title;
                        tempExtras[3] = artist;
                        tempExtras[4] = album;
                        tempExtras[5] = track;

                        extras.put(id, tempExtras);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "getAllExtras: " + extras.size());
        return extras;
    }

    /**
     * Only reports whether the static singleton has been built; it does not open or check the
     * database.
     */
    public boolean dbValid(){
        return instance != null;
    }

    /**
     * Any exception, such as a missing table, makes this report the column as absent.
     */
    private boolean existsColumnInTable(SQLiteDatabase db, String inTable, String columnToCheck) {
        if(db == null){
            return false;
        }
        Cursor cursor = null;
        try {
            // query no rows, only the column names
            cursor = db.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
