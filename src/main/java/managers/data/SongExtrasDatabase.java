/*
 * Keeps per-song extras, art and genre, in one SQLite table keyed by an audio id string, through a
 * single shared helper. Callers get the helper from getInstance, and from then on every query and
 * write goes through the static instance field rather than the receiver. createSongExtra checks
 * songExists, inserts an audio id and title row if needed, then passes art and genre to the two
 * update methods, which only change rows already present. getExtraFromId and songExtraExists read
 * back the first row matching an audio id. A version change and dropDB both drop and recreate the
 * table, discarding every stored row.
 */
package managers.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class SongExtrasDatabase extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "songs_db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
         * deletes all stored extras.
         */
        public static final int DATABASE_VERSION = 1;

        private static final String TABLE1_NAME = "songs";

        public static final String UID = "_id";
        public static final String AUDIO_ID = "audio_id";
        public static final String TITLE = "title";
        public static final String ART = "art";
        public static final String PATH = "path";
        public static final String GENRE = "genre";

        /**
         * The column order _id, audio_id, title, art, genre fixes the positions read by index
         * elsewhere, since title is read as column 2. There is no unique constraint on audio_id,
         * so lookups read only the first matching row.
         */
        private static final String CREATE_TABLE1 =
                "CREATE TABLE " + TABLE1_NAME + " ("
                        + UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AUDIO_ID + " TEXT, "
                        + TITLE + " TEXT, "
                        + ART + " TEXT, "
                        + GENRE + " TEXT);";

        private static final String DROP_TABLE1 = "DROP TABLE IF EXISTS " + TABLE1_NAME;
        /**
         * Set by getInstance and never cleared; every query method reaches the database through
         * this field, so getInstance must run before any of them.
         */
        public static SongExtrasDatabase instance;

         private static final String SELECT1 = "SELECT * FROM songs";

        /**
         * Writes only audio_id and title; art and genre are filled in afterwards by separate
         * UPDATE statements.
         */
        private static final String SQLINSERT1 =
                "INSERT INTO songs (audio_id, title) VALUES (?, ?)";

        private static final String SQLINSERT2 =
                "INSERT INTO songs (audio_id, title, art) VALUES (?, ?, ?)";

        private static final String SQLINSERT3 =
                "INSERT INTO songs (audio_id, title, genre) VALUES (?, ?, ?)";

        private static final String SQLINSERT4 =
                "INSERT INTO songs (audio_id, title) VALUES (?, ?)";


        private static final String TAG = SongExtrasDatabase.class.getName();


    private SongExtrasDatabase(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the helper on the first call and returns that same object afterwards; the Context
     * passed to later calls is ignored.
     */
    public static SongExtrasDatabase getInstance(Context c) {
        if (instance == null)
            instance = new SongExtrasDatabase(c);
        return instance;
    }


    @Override
        public void onCreate(SQLiteDatabase db) {

            db.compileStatement(CREATE_TABLE1).execute();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every row is lost on upgrade, because the table is dropped and rebuilt with no data
            // copied across.
            db.compileStatement(DROP_TABLE1).execute();
            onCreate(db);
        }

    /**
     * Empties the table by dropping and recreating it inside one transaction, so readers see
     * either the old table or the new empty one.
     */
    public void dropDB() {
        SQLiteDatabase db = SongExtrasDatabase.this.getReadableDatabase();
        db.beginTransaction();
        SQLiteStatement st;
        st = db.compileStatement(DROP_TABLE1);
        st.execute();
        st.clearBindings();
        db.compileStatement(CREATE_TABLE1).execute();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


        /**
         * Returns {art, genre} for the first row whose audio_id equals uid. Both entries stay null
         * when no row matches or the query throws. For example, a row with art "cover" and genre
         * null yields {"cover", null}.
         */
        public String[] getExtraFromId(String uid) {
            String ex[] = new String[2];
            String art = null;
            String genre = null;
            Cursor c = null;
            try {
                String[] args = {uid};
                c = instance.getReadableDatabase().query
                        (TABLE1_NAME, null, "audio_id" + "=? ", args,
                                null, null, null);
                if (c != null && c.moveToFirst()) {

                   art  = c.getString(c.getColumnIndex(ART));
                    genre = c.getString(c.getColumnIndex(GENRE));
                    ex[0] = art;
                    ex[1] = genre;

                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after an exception too, so the cursor opened before the failure still gets
            // closed.
            if (c != null) {
                c.close();
            }
            return ex;
        }


        /**
         * For an id already stored, only art and genre are updated and the title is left as it
         * was. For a new id "7" with title "Song", art null and genre "Rock", a row is inserted,
         * the art update is skipped because art is null, and the genre is set to "Rock".
         */
        public void createSongExtra(String audioId, String title, String art, String genre) {

        try {
            SQLiteDatabase db;
            SQLiteStatement st;

            // A row whose title is null does not count as existing here, so such an id takes the
            // insert path below.
            if(songExists(audioId))
            {
                //update song art and genre
                insertSongArt(audioId, art);
                insertSongGenre(audioId, genre);

                return;
            }

            Log.d(TAG, "createSongExtra:" + title);
            db = instance.getWritableDatabase();
            db.beginTransaction();
            // bindString does not accept null, so audioId and title must be non-null on this path.
            st = db.compileStatement(SQLINSERT1);
            st.bindString(1, audioId);
            st.bindString(2, title);
            st.execute();
            st.clearBindings();
            db.setTransactionSuccessful();
            db.endTransaction();

            // These updates run after the insert has committed, each in its own transaction, so
            // they can find the new row.
            insertSongArt(audioId, art);
            insertSongGenre(audioId, genre);

        }catch (SQLException ae){
            ae.printStackTrace();
        }
    }



    /**
     * Does nothing when either argument is null, so passing null never clears stored art. The
     * update changes every row carrying this audio_id, and up is the number of rows changed.
     */
    public void insertSongArt(String audioId, String art) {
        if(audioId != null && art != null)
        {
            try {
                    Log.d(TAG, "insertSongArt:" + audioId);
                    Log.d(TAG, "insertSongArt:" + art);
                    SQLiteDatabase db = instance.getWritableDatabase();
                    db.beginTransaction();
                    ContentValues cv = new ContentValues();
                    cv.put(ART, art);
                    int up = db.update(TABLE1_NAME, cv, AUDIO_ID + " = ?", new String[]{audioId});
                    Log.d(TAG, "insertSongArt:" + (up > 0));
                    db.setTransactionSuccessful();
                    db.endTransaction();
            }catch (Exception e){
                e.printStackTrace();
            }
       }
    }


    /**
     * Same rules as insertSongArt, applied to the genre column; tag is matched against audio_id.
     */
    public void insertSongGenre(String tag, String genre) {
        if(tag != null && genre != null) {
            try {
                    Log.d(TAG, "insertSongGenre:" + tag);
                    Log.d(TAG, "insertSongGenre:" + genre);
                    SQLiteDatabase db = instance.getWritableDatabase();
                    db.beginTransaction();
                    ContentValues cv = new ContentValues();
                    cv.put(GENRE, genre);
                    db.update(TABLE1_NAME, cv, AUDIO_ID + " = ?", new String[]{tag});
                    db.setTransactionSuccessful();
                    db.endTransaction();
            }catch (Exception e){
                e.printStackTrace();
            }
            }
    }


    /**
     * The argument is compared with audio_id, not with the title column.
     */
    public boolean songExists(String title) {
        Log.d(TAG, "songExists? " + title);
        boolean b = false;
        Cursor c = null;
        try {
            String[] args = {title};
            c = instance.getReadableDatabase().query
                    (TABLE1_NAME, null, AUDIO_ID + "=? ", args,
                            null, null, null);
            if (c != null && c.moveToFirst()) {

                // a row counts as existing only if its title column is set
                b = c.getString(2) != null;

                Log.d(TAG, "songExists:" + b);

                c.close();
                return b;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) {
            c.close();
        }

        return b;
    }


    /**
     * True when the first row for this audio id has art or genre set. False when both are null,
     * when no row matches, or when the query throws. The argument is matched against audio_id.
     */
    public boolean songExtraExists(String title) {
        Log.d(TAG, "songExtraExists? " + title);
        boolean b = false;
        Cursor c = null;
        try {
            String[] args = {title};
            c = instance.getReadableDatabase().query
                    (TABLE1_NAME, null, AUDIO_ID + "=? ", args,
                            null, null, null);
            if (c != null && c.moveToFirst()) {

                Log.d(TAG, "songExtraExists title:" + c.getString(2));
                String art = c.getString(c.getColumnIndex(ART));
                Log.d(TAG, "songExtraExists art:" + art);
                String genre = c.getString(c.getColumnIndex(GENRE));
                Log.d(TAG, "songExtraExists genre:" + genre);
                b = (art != null || genre != null);

                Log.d(TAG, "songExtraExists:" + b);

                if (c != null) {
                    c.close();
                }
                return b;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) {
            c.close();
        }

        return b;
    }


    /**
     * Only reports whether getInstance has created the helper; it does not open the database or
     * check its file.
     */
    public boolean dbValid() {
       return (instance != null);
    }

}
