/*
 * Stand-in for the device's media provider (the `media` authority behind android.provider.MediaStore).
 * Robolectric has none; the starter and the tests register this one with
 * Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY). The app's manifest does not
 * declare it: a device has the real one.
 *
 * It scans the device's external storage for audio files when it is created (and on rescan()), reads their
 * tags with jaudiotagger, and keeps them with playlists, genres and album art in an in-memory SQLite
 * database, answering the MediaStore.Audio / MediaStore.Files URIs the app queries and writes, and opening the
 * files of audio rows. A new playlist gets its file path (Music/<name>.m3u) as on a device. Its `call` answers
 * MediaStore.createDeleteRequest with the consent screen of PermissionActivity, which deletes the rows on "Allow".
 */
package com.android.providers.media;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "flac", "ogg", "m4a", "aac", "opus", "wma", "aiff"};

    private static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER,"
            + " album TEXT, album_id INTEGER, album_artist TEXT, composer TEXT, genre TEXT, duration INTEGER, track INTEGER,"
            + " year INTEGER, _size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER, bookmark INTEGER,"
            + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
            + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0,"
            + " relative_path TEXT, bucket_display_name TEXT";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so each provider instance starts empty and rescans
        // and nothing survives a restart; the device's provider keeps its database on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genre_members (audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
                + " m.play_order AS play_order, a._data, a._display_name, a.title, a.artist, a.artist_id, a.album, a.album_id,"
                + " a.album_artist, a.genre, a.duration, a.track, a.year, a._size, a.mime_type, a.date_added, a.date_modified,"
                + " a.is_music FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE VIEW genre_audio AS SELECT a.*, g.genre_id AS genre_id, g.audio_id AS audio_id"
                + " FROM genre_members g JOIN audio a ON a._id = g.audio_id");
        db.execSQL("CREATE VIEW audio_genres AS SELECT g._id AS _id, g.name AS name, m.audio_id AS audio_id"
                + " FROM genres g JOIN genre_members m ON m.genre_id = g._id");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id,"
                + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        rescan();
        return true;
    }

    /** Adds the audio files of the external storage that the table does not hold yet. */
    public synchronized void rescan() {
        // Rows whose files were removed stay in the table in this stub, whereas the device's
        // scanner drops entries for media that no longer exist.
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else if (isAudio(f.getName())) {
                try (Cursor c = db.rawQuery("SELECT _id FROM audio WHERE _data = ?", new String[]{f.getAbsolutePath()})) {
                    if (c.getCount() == 0) addFile(f);
                }
            }
        }
    }

    private static boolean isAudio(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String e : AUDIO_EXTENSIONS) if (e.equals(ext)) return true;
        return false;
    }

    private void addFile(File f) {
        String name = f.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String title = name.substring(0, name.lastIndexOf('.'));
        String artist = "<unknown>", album = f.getParentFile().getName(), albumArtist = null, genre = null, composer = null;
        long duration = 0;
        int track = 0, year = 0;
        try {
            AudioFile audio = AudioFileIO.read(f);
            duration = audio.getAudioHeader().getPreciseTrackLength() > 0
                    ? Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000) : 0;
            Tag tag = audio.getTag();
            if (tag != null) {
                title = orElse(tag.getFirst(FieldKey.TITLE), title);
                artist = orElse(tag.getFirst(FieldKey.ARTIST), artist);
                album = orElse(tag.getFirst(FieldKey.ALBUM), album);
                albumArtist = orElse(tag.getFirst(FieldKey.ALBUM_ARTIST), null);
                genre = orElse(tag.getFirst(FieldKey.GENRE), null);
                composer = orElse(tag.getFirst(FieldKey.COMPOSER), null);
                track = parseLeadingInt(tag.getFirst(FieldKey.TRACK));
                year = parseLeadingInt(tag.getFirst(FieldKey.YEAR));
            }
        } catch (Exception | LinkageError e) {
            // unreadable tags: the file is still listed under its name, as the device's scanner does
        }
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", title);
        v.put("artist", artist);
        v.put("artist_id", idOf("artist", artist));
        v.put("album", album);
        v.put("album_id", idOf("album", album));
        v.put("album_artist", albumArtist);
        v.put("composer", composer);
        v.put("genre", genre);
        v.put("duration", duration);
        v.put("track", track);
        v.put("year", year);
        v.put("_size", f.length());
        v.put("mime_type", mimeOf(ext));
        v.put("date_added", f.lastModified() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("relative_path", relativePath(f));
        v.put("bucket_display_name", f.getParentFile().getName());
        long audioId = db.insert("audio", null, v);
        if (genre != null) {
            ContentValues g = new ContentValues();
            g.put("name", genre);
            db.insertWithOnConflict("genres", null, g, SQLiteDatabase.CONFLICT_IGNORE);
            db.execSQL("INSERT INTO genre_members (audio_id, genre_id) SELECT ?, _id FROM genres WHERE name = ?",
                    new Object[]{audioId, genre});
        }
    }

    /** The same id for the same album or artist name, as the device's provider keys them. */
    private long idOf(String column, String value) {
        try (Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " = ? LIMIT 1", new String[]{value})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static String orElse(String s, String fallback) {
        return s == null || s.trim().isEmpty() ? fallback : s.trim();
    }

    private static int parseLeadingInt(String s) {
        if (s == null) return 0;
        int n = 0, i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) n = n * 10 + (s.charAt(i++) - '0');
        return n;
    }

    private static String mimeOf(String ext) {
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "wav": return "audio/x-wav";
            default: return "audio/" + ext;
        }
    }

    private static String relativePath(File f) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String parent = f.getParentFile().getAbsolutePath();
        return parent.startsWith(root) ? parent.substring(Math.min(parent.length(), root.length() + 1)) + "/" : parent + "/";
    }

    /** The table (or view) a URI names, and the row or parent id it carries. */
    private static final class Target {
        String table;
        String idColumn;
        String id;
        String parentColumn;
        String parentId;
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        Target t = new Target();
        // external/audio/<kind>[/<id>[/members|genres[/<id>]]] or external/file[/<id>]
        if (s.size() >= 2 && (s.get(1).equals("file") || s.get(1).equals("files"))) {
            t.table = "audio";
            t.idColumn = "_id";
            if (s.size() > 2) t.id = s.get(2);
            return t;
        }
        // The first segment, the volume name, is never read, so internal and external URIs reach
        // the same tables, while a device keeps a separate internal volume.
        if (s.size() < 3 || !s.get(1).equals("audio")) return null;
        String kind = s.get(2);
        String id = s.size() > 3 ? s.get(3) : null;
        String sub = s.size() > 4 ? s.get(4) : null;
        String subId = s.size() > 5 ? s.get(5) : null;
        switch (kind) {
            case "media":
                if ("genres".equals(sub)) {
                    t.table = "audio_genres";
                    t.parentColumn = "audio_id";
                    t.parentId = id;
                    return t;
                }
                t.table = "audio";
                break;
            case "playlists":
            case "genres":
                if ("members".equals(sub)) {
                    boolean playlist = kind.equals("playlists");
                    t.table = playlist ? "members" : "genre_audio";
                    t.parentColumn = playlist ? "playlist_id" : "genre_id";
                    t.parentId = id;
                    id = subId;
                } else {
                    t.table = kind;
                }
                break;
            case "albums": t.table = "albums"; break;
            case "artists": t.table = "artists"; break;
            case "albumart": t.table = "album_art"; t.idColumn = "album_id"; break;
            default: return null;
        }
        if (t.idColumn == null) t.idColumn = "_id";
        t.id = id;
        return t;
    }

    private static String where(Target t, String selection, List<String> args) {
        StringBuilder w = new StringBuilder(selection == null || selection.isEmpty() ? "1" : "(" + selection + ")");
        if (t.parentColumn != null) {
            w.append(" AND ").append(t.parentColumn).append(" = ?");
            args.add(t.parentId);
        }
        if (t.id != null) {
            w.append(" AND ").append(t.idColumn).append(" = ?");
            args.add(t.id);
        }
        return w.toString();
    }

    private static List<String> argList(String[] selectionArgs) {
        List<String> args = new java.util.ArrayList<>();
        if (selectionArgs != null) java.util.Collections.addAll(args, selectionArgs);
        return args;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        // An unmatched URI gives a null cursor in this stub, where the device's provider throws
        // for an unknown URI.
        if (t == null) return null;
        List<String> args = argList(selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t.table);
        Cursor c = qb.query(db, projection, where(t, selection, args), args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t == null || t.id != null) return null;
        ContentValues v = new ContentValues(values == null ? new ContentValues() : values);
        String table = t.table;
        if (table.equals("members")) {
            table = "playlist_members";
            v.put("playlist_id", t.parentId);
        } else if (table.equals("genre_audio")) {
            table = "genre_members";
            v.put("genre_id", t.parentId);
        } else if (!table.equals("audio") && !table.equals("playlists") && !table.equals("genres") && !table.equals("album_art")) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        if (table.equals("playlists") || table.equals("audio")) {
            if (!v.containsKey("date_added")) v.put("date_added", now);
            if (!v.containsKey("date_modified")) v.put("date_modified", now);
        }
        if (table.equals("playlists") && v.getAsString("_data") == null && v.getAsString("name") != null) {
            // as the device's provider does, a new playlist is given its file: Music/<name>.m3u
            v.put("_data", new File(new File(Environment.getExternalStorageDirectory(), "Music"),
                    v.getAsString("name") + ".m3u").getAbsolutePath());
        }
        long id = db.insertWithOnConflict(table, null, v,
                table.equals("album_art") ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        if (id < 0) return null;
        if (table.equals("album_art")) id = v.getAsLong("album_id");
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null) return 0;
        String table = writableTable(t);
        if (table == null) return 0;
        List<String> args = argList(selectionArgs);
        // Deleting an audio row here removes only the row, while on a device deleting a media row
        // also deletes its file.
        int n = db.delete(table, where(writable(t), selection, args), args.toArray(new String[0]));
        if (table.equals("playlists") && n > 0) {
            db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
        }
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null) return 0;
        String table = writableTable(t);
        if (table == null) return 0;
        List<String> args = argList(selectionArgs);
        // No ownership check is made, so any row can be updated, while from Android 10 the
        // device's provider refuses writes to other apps' media with RecoverableSecurityException.
        int n = db.update(table, values, where(writable(t), selection, args), args.toArray(new String[0]));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    private static String writableTable(Target t) {
        switch (t.table) {
            case "members": return "playlist_members";
            case "genre_audio": return "genre_members";
            case "audio": case "playlists": case "genres": case "album_art": return t.table;
            default: return null;
        }
    }

    /** The member tables key their rows by their own columns; the views' names differ. */
    private static Target writable(Target t) {
        if (t.table.equals("genre_audio")) {
            Target w = new Target();
            w.parentColumn = "genre_id";
            w.parentId = t.parentId;
            w.idColumn = "audio_id";
            w.id = t.id;
            return w;
        }
        return t;
    }

    /** MediaStore.createDeleteRequest: the uris (extra "clip_data") go to the consent screen the app starts. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only create_delete_request is answered and every other method gives null, while the
        // device's provider serves further MediaStore calls, such as the version query.
        if (!"create_delete_request".equals(method)) return null;
        Intent consent = new Intent(getContext(), PermissionActivity.class).putExtras(extras);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, consent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** The file of an audio row, opened in the mode asked for (the app reads and rewrites tags through it). */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (t == null || !t.table.equals("audio") || t.id == null) throw new FileNotFoundException(String.valueOf(uri));
        try (Cursor c = db.rawQuery("SELECT _data FROM audio WHERE _id = ?", new String[]{t.id})) {
            if (!c.moveToFirst()) throw new FileNotFoundException(String.valueOf(uri));
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        if (t == null) return null;
        return t.table.equals("audio") && t.id != null ? "audio/*" : "vnd.android.cursor.dir/" + t.table;
    }
}
