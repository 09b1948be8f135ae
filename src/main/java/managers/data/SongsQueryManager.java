/*
 * Reads audio rows from MediaStore through one filtered query (querySongs, with optional extra
 * clauses and their arguments appended) and turns each row into a Song with assembleSong.
 * getAllMusicInDevice publishes the result into MusicService's static fields. Stored edits from
 * SongExtrasDatabase are cached in MusicService.songsExtrasMap and laid over the MediaStore values
 * by applyExtras, both at load time and when getSongsExtraData later fills in art and genre. Until
 * getAllMusicInDevice has run, the methods that read MusicService.songsList give an empty list or
 * null. Folder listing and single-row lookups query MediaStore directly, while the next-song
 * preview only reads the playback lists.
 */
package managers.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import managers.UI.FileNotInLibraryPopup;
import managers.data.database.SongExtrasDatabase;

import objects.Constants;
import objects.LibraryFileCheck;
import objects.MediaFolder;
import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.Tag;

/**
 * The MediaStore queries of the library: all songs, the songs and sub-folders of one folder, single
 * rows by path or id, the recent tracks, the next song and the radio Song. Songs are audio rows
 * whose MIME type is one of the supported extensions (Constants.mediaExtensionsMimeArgs), larger
 * than the small-file filter, whose file exists and which lie in the folders chosen to scan
 * ("folders_to_scan", all folders when empty).
 */
public class SongsQueryManager {

    private static final String TAG = SongsQueryManager.class.getName();

    /**
     * How many of the newest songs make the "recently added" list.
     */
    private static final int RECENTLY_ADDED_COUNT = 15;

    /**
     * The columns read for a song. Built once, on first use.
     */
    private static String[] getSongProjection() {
        // The array lives in a shared static of Constants, so every caller gets the same instance
        // and must not change it; the SDK check runs once, when the array is first built.
        if (Constants.mediaWithPathExtensionsProjection == null) {
            List<String> columns = new ArrayList<>();
            columns.add(MediaStore.Audio.Media._ID);
            columns.add(MediaStore.Audio.Media.TITLE);
            columns.add(MediaStore.Audio.Media.ARTIST);
            columns.add(MediaStore.Audio.Media.ALBUM);
            columns.add(MediaStore.Audio.Media.ALBUM_ID);
            columns.add(MediaStore.Audio.Media.DATA);
            columns.add(MediaStore.Audio.Media.DURATION);
            columns.add(MediaStore.Audio.Media.TRACK);
            columns.add(MediaStore.Audio.Media.DATE_ADDED);
            columns.add(MediaStore.Audio.Media.SIZE);
            columns.add(MediaStore.Audio.Media.BOOKMARK);
            columns.add(MediaStore.Audio.Media.MIME_TYPE);
            // The genre column exists from Android 11 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                columns.add(MediaStore.Audio.Media.GENRE);
            }
            Constants.mediaWithPathExtensionsProjection = columns.toArray(new String[0]);
        }
        return Constants.mediaWithPathExtensionsProjection;
    }

    /**
     * The audio selection (supported MIME types, size above the small-file filter), with extra
     * clauses appended; the values of the extra clauses follow the filter's in extraArgs.
     */
    private static String getSongSelection(String extraSelection) {
        // The single ? binds to the size filter; because the MIME clause's placeholders come
        // first, getSongSelectionArgs must list the MIME values, then the size, then the extra
        // values, in that order.
        String selection = "(" + Constants.mediaExtensionsMimeSelection + ")"
                + Constants.AND + MediaStore.Audio.Media.SIZE + Constants.GREATER + "?";
        // With no extra clause the query covers the whole library.
        if (extraSelection != null) {
            selection = selection + Constants.AND + extraSelection;
        }
        return selection;
    }

    /**
     * Example: with two MIME values and extraArgs {"/music/%"}, the result is {mime1, mime2, size
     * filter, "/music/%"}, matching the placeholders left to right; no extraArgs adds nothing.
     */
    private static String[] getSongSelectionArgs(String... extraArgs) {
        List<String> args = new ArrayList<>();
        Collections.addAll(args, Constants.mediaExtensionsMimeArgs);
        args.add(String.valueOf(StorageHelper.getFileSizeFilter()));
        Collections.addAll(args, extraArgs);
        return args.toArray(new String[0]);
    }

    /**
     * Rows come sorted by title. The second query is not guarded, so if it throws, the exception
     * reaches the caller, and the callers in this class catch it.
     */
    private static Cursor querySongs(Context context, String extraSelection, String... extraArgs) {
        Uri uri = StorageHelper.getAudioMediaUri();
        Cursor cursor = null;
        try {
            // A failure here is only logged, so the fallback below still gets its chance.
            cursor = context.getContentResolver().query(uri, getSongProjection(),
                    getSongSelection(extraSelection), getSongSelectionArgs(extraArgs), MediaStore.Audio.Media.TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            // The standard external audio table, when the first one can't be read.
            cursor = context.getContentResolver().query(StorageHelper.MEDIA_CONTENT_URI, getSongProjection(),
                    getSongSelection(extraSelection), getSongSelectionArgs(extraArgs), MediaStore.Audio.Media.TITLE);
        }
        return cursor;
    }

    private static String columnString(Cursor cursor, String column) {
        // A column left out of the projection, such as GENRE before Android 11, has index -1 and
        // reads as null rather than throwing.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getString(index);
    }

    private static long columnLong(Cursor cursor, String column) {
        // Missing or null reads as 0; for ALBUM_ID and DATE_ADDED that gives album id 0 and a date
        // at the epoch.
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return 0;
        }
        return cursor.getLong(index);
    }

    private static boolean isBlank(String value) {
        // Trimmed-empty values and MediaStore's unknown marker both count as blank, so either one
        // gets the default title, artist or album.
        return value == null || value.trim().length() == 0 || value.equals(MediaStore.UNKNOWN_STRING);
    }

    /**
     * A Song from the cursor's current row, or null when its file is missing.
     */
    private static Song assembleSong(Cursor cursor) {
        String path = columnString(cursor, MediaStore.Audio.Media.DATA);
        // The file check touches the disk once per row; rows whose file was deleted since the last
        // media scan are dropped here for every caller.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        String title = columnString(cursor, MediaStore.Audio.Media.TITLE);
        String artist = columnString(cursor, MediaStore.Audio.Media.ARTIST);
        String album = columnString(cursor, MediaStore.Audio.Media.ALBUM);
        String duration = columnString(cursor, MediaStore.Audio.Media.DURATION);

        // Duration is passed on as the column's text, or "" when absent.
        Song song = new Song(duration == null ? "" : duration,
                isBlank(title) ? Constants.songTitleDefaultValue : title,
                isBlank(artist) ? Constants.songArtistDefaultValue : artist,
                path,
                isBlank(album) ? Constants.songAlbumDefaultValue : album);
        song.setId(columnString(cursor, MediaStore.Audio.Media._ID));
        song.setAlbumId(columnLong(cursor, MediaStore.Audio.Media.ALBUM_ID));
        String track = columnString(cursor, MediaStore.Audio.Media.TRACK);
        // A non-numeric track leaves the Song's number as the constructor set it.
        if (track != null) {
            try {
                song.setNumber(Integer.parseInt(track.trim()));
            } catch (NumberFormatException e) {
                Log.d(TAG, "track not a number: " + track);
            }
        }
        // DATE_ADDED is in seconds.
        song.setLastAdded(new Date(columnLong(cursor, MediaStore.Audio.Media.DATE_ADDED) * 1000L));
        // The 432 override of a song is kept in its BOOKMARK column.
        song.setOverride432("OVERRIDE_432".equals(columnString(cursor, MediaStore.Audio.Media.BOOKMARK)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            song.setGenre(columnString(cursor, MediaStore.Audio.Media.GENRE));
        }
        return song;
    }

    /**
     * Applies the app's stored edits of a song ([art, genre, title, artist, album, track], as
     * SongExtrasDatabase.getAllExtras gives them). Returns whether the song changed.
     */
    private static boolean applyExtras(Song song, String[] extras) {
        // Fewer than six entries, or none, means no edits are applied and false comes back.
        if (extras == null || extras.length < 6) {
            return false;
        }
        // Using |= rather than || makes every edit run even after an earlier one has reported a
        // change.
        boolean changed = applyEdit(extras[0], song::getAlbumArtLink, song::setAlbumArtLink);
        changed |= applyEdit(extras[1], song::getGenre, song::setGenre);
        changed |= applyEdit(extras[2], song::getTitle, song::setTitle);
        changed |= applyEdit(extras[3], song::getArtist, song::setArtist);
        changed |= applyEdit(extras[4], song::getAlbum, song::setAlbum);
        // An empty stored track means no edit. Example: a stored "7" over a song already numbered
        // 7 changes nothing and leaves changed as it was.
        if (extras[5] != null && extras[5].length() > 0) {
            try {
                int track = Integer.parseInt(extras[5].trim());
                if (track != song.getNumber()) {
                    song.setNumber(track);
                    changed = true;
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, "stored track not a number: " + extras[5]);
            }
        }
        return changed;
    }

    /**
     * Hands a stored edit to setter when there is one and it differs from the current value
     * (read only then). Returns whether it did.
     */
    private static boolean applyEdit(String stored, Supplier<String> current, Consumer<String> setter) {
        // The short-circuit keeps current.get() from running for an empty or null stored value.
        if (stored == null || stored.length() == 0 || stored.equals(current.get())) {
            return false;
        }
        setter.accept(stored);
        return true;
    }

    /**
     * Hands each row of the query's cursor to row and closes the cursor. A row that fails is
     * skipped; a query that fails reads as no rows.
     */
    private static void forEachRow(Supplier<Cursor> query, Consumer<Cursor> row) {
        Cursor cursor = null;
        try {
            cursor = query.get();
            // An empty cursor fails moveToFirst, so row is never called.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        row.accept(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally also covers a failure of moveToFirst or moveToNext.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the library: new MusicService.songsList and songsMap objects (so holders of the old
     * ones see the change), the recently added ids and the app's stored edits, applied to the
     * songs. isRescan re-reads the stored edits even when they are loaded already.
     */
    public static void getAllMusicInDevice(Context context, boolean isRescan) {
        Log.d(TAG, "getAllMusicInDevice isRescan: " + isRescan);
        // The new list and map are filled locally and assigned to MusicService only at the end, so
        // readers keep the old library until the new one is complete.
        LinkedList<Song> songs = new LinkedList<>();
        LinkedHashMap<String, Song> songsById = new LinkedHashMap<>();
        // The folder list is read once for the whole scan.
        ArrayList<String> foldersToScan = MusicService.localDataBase.getList("folders_to_scan");

        forEachRow(() -> querySongs(context, null), cursor -> {
            Song song = assembleSong(cursor);
            if (song == null) {
                return;
            }
            if (!FoldersHelper.decideIfSongIsInSelectedFoldersPaths(song.getPath(), foldersToScan)) {
                return;
            }
            // For duplicate ids the first row is kept, which, with the title order, is the one
            // whose title sorts first.
            if (songsById.containsKey(song.getId())) {
                return;
            }
            songs.add(song);
            songsById.put(song.getId(), song);
        });

        try {
            // Stored edits are read from the database only on a rescan or the first load;
            // otherwise the cached map is reused. If reading or applying fails, the songs are
            // still published, without the edits that were not yet applied.
            if (isRescan || MusicService.songsExtrasMap == null) {
                SongExtrasDatabase extrasDatabase = SongExtrasDatabase.getInstance(context, 3);
                MusicService.songsExtrasMap = extrasDatabase.getAllExtras(extrasDatabase.getReadableDatabase());
            }
            for (Song song : songs) {
                // Songs with no stored row get null, which applyExtras ignores.
                applyExtras(song, MusicService.songsExtrasMap.get(song.getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The newest songs, newest first.
        LinkedList<Song> byDateAdded = new LinkedList<>(songs);
        Collections.sort(byDateAdded, Song.getComparator(Song.SortParameter.DATE_DESCENDING));
        LinkedList<String> recentlyAdded = new LinkedList<>();
        // With fewer than 15 songs, all of them are listed.
        for (int i = 0; i < byDateAdded.size() && i < RECENTLY_ADDED_COUNT; i++) {
            recentlyAdded.add(byDateAdded.get(i).getId());
        }

        MusicService.songsMap = songsById;
        MusicService.songsList = songs;
        MusicService.recentSongsList = recentlyAdded;
        Log.d(TAG, "getAllMusicInDevice songs: " + songs.size());
    }

    /**
     * Fills in what the song rows lack: each song with stored edits gets them; each without gets
     * its genre (MediaStore genres) and album art (the app's art folder), which are then stored,
     * so the next load reads them back and later art and edits of the song have a row to go to. Returns whether any song changed, that is whether the
     * lists should be redrawn.
     */
    public static boolean getSongsExtraData(Context context, List<Song> songs) {
        boolean changed = false;
        SongExtrasDatabase extrasDatabase = SongExtrasDatabase.getInstance(context, 3);
        SQLiteDatabase db = extrasDatabase.getWritableDatabase();
        // The map is loaded once, then kept in step with each row written below.
        if (MusicService.songsExtrasMap == null) {
            MusicService.songsExtrasMap = extrasDatabase.getAllExtras(db);
        }
        // All inserts share one transaction. Per-song failures are caught inside it, so one bad
        // song neither rolls back the others nor stops the loop.
        db.beginTransaction();
        try {
            for (Song song : songs) {
                try {
                    String[] extras = MusicService.songsExtrasMap.get(song.getId());
                    if (extras != null) {
                        if (applyExtras(song, extras)) {
                            changed = true;
                        }
                    } else {
                        // The genre before loading is kept to tell whether loadGenre changed it.
                        String genre = song.getGenre();
                        song.loadGenre(context);
                        String art = song.loadAlbumArtLink(context);
                        if (art != null || (!song.getGenre().equals(genre) && !song.getGenre().equals(Constants.songAlbumDefaultValue))) {
                            changed = true;
                        }
                        // Only art and genre are stored; the blank title, artist, album and track
                        // are no edits, so the MediaStore values stay in force for them.
                        extrasDatabase.createSongExtra(song.getId(), "", "", "", "", art, song.getGenre(), db);
                        // The stored row is read back into the cache, so a later call for this
                        // song takes the stored-edits branch instead of loading and inserting
                        // again.
                        MusicService.songsExtrasMap.put(song.getId(), extrasDatabase.getAllExtrasFromId(song.getId(), db));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(TAG, "getSongsExtraData " + songs.size() + " changed: " + changed);
        return changed;
    }

    /**
     * The contents of one folder: [0] a LinkedList<MediaFolder> of its sub-folders holding audio,
     * each with its song count, [1] a LinkedList<String> of the ids of the songs right in it. With
     * "directory_folders" on, the sub-folders are its direct children (a tree); off, every folder
     * below it that holds songs itself (a flat list). forSelection lists every audio file, for
     * choosing the folders to scan; otherwise only what the folder filter lets into the library.
     */
    public static LinkedList<Object> getAllSongsInSpecificFolder(Context context, File folder, boolean forSelection, boolean isInSD) {
        LinkedList<Object> result = new LinkedList<>();
        LinkedList<MediaFolder> folders = new LinkedList<>();
        LinkedList<String> songIds = new LinkedList<>();
        // Maps each sub-folder path to the count FoldersHelper keeps for it; insertion order
        // becomes the folder order of the result.
        LinkedHashMap<String, Integer> foldersAdded = new LinkedHashMap<>();
        boolean directoryFolders = MusicService.localDataBase.getBoolean("directory_folders");
        ArrayList<String> foldersToScan = MusicService.localDataBase.getList("folders_to_scan");

        forEachRow(() -> {
            Log.d(TAG, "getAllSongsInSpecificFolder: " + folder.getPath());
            // Example: folder /sdcard/Music gives the pattern /sdcard/Music/%, which matches files
            // at any depth below it.
            return querySongs(context, MediaStore.Audio.Media.DATA + Constants.LIKE, folder.getPath() + "/%");
        }, cursor -> {
            // Example: for folder /sdcard/a_b the pattern also matches /sdcard/axb/x.mp3, which
            // the startsWith test below rejects.
            String path = columnString(cursor, MediaStore.Audio.Media.DATA);
            // LIKE also takes '_' and '%' of the path as wildcards.
            if (path == null || !path.startsWith(folder.getPath() + "/")) {
                return;
            }
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            // For selection every file is listed, so folders left out of the scan can still be
            // picked.
            if (!forSelection && !FoldersHelper.decideIfSongIsInSelectedFoldersPaths(path, foldersToScan)) {
                return;
            }
            // Example: for folder /m, /m/x.mp3 is a song of the folder itself, while /m/sub/x.mp3
            // only adds to a sub-folder.
            if (file.getParent().equals(folder.getPath())) {
                songIds.add(columnString(cursor, MediaStore.Audio.Media._ID));
            } else if (directoryFolders) {
                FoldersHelper.getParentFoldersOfFiles(context, folder, file, foldersAdded, isInSD);
            } else {
                FoldersHelper.getContainingFoldersOfFiles(context, folder, file, foldersAdded);
            }
        });

        // Folders come out in the order they were first added.
        for (String folderPath : foldersAdded.keySet()) {
            folders.add(new MediaFolder(new File(folderPath), foldersAdded.get(folderPath)));
        }
        result.add(folders);
        result.add(songIds);
        Log.d(TAG, "getAllSongsInSpecificFolder folders: " + folders.size() + " songs: " + songIds.size());
        return result;
    }

    /**
     * The ids of the library songs inside any of the given folders.
     */
    public static LinkedList<String> getAllSongsInSelectedFolders(Context context, LinkedList<MediaFolder> selectedFolders) {
        LinkedList<String> songIds = new LinkedList<>();
        // Before the library is loaded there is nothing to match, so the list is empty.
        if (MusicService.songsList == null) {
            return songIds;
        }
        // The loop walks a snapshot of the library list taken at its start.
        for (Song song : new LinkedList<>(MusicService.songsList)) {
            if (FoldersHelper.decideIfSongIsInSelectedFolders(song.getPath(), selectedFolders)) {
                songIds.add(song.getId());
            }
        }
        return songIds;
    }

    /**
     * The recently played ids ("recent_songs_ids"), without those no longer in the library.
     */
    public static LinkedList<String> getRecentMusicTracks(Context context) {
        LinkedList<String> recentIds = new LinkedList<>();
        // The stored order is kept. Ids the library no longer resolves are skipped here but stay
        // in the stored list.
        for (String id : MusicService.localDataBase.getList("recent_songs_ids")) {
            if (ArrayHelper.getSongFromId(id) != null) {
                recentIds.add(id);
            }
        }
        return recentIds;
    }

    /**
     * The song a tap on next would play (see MediaActionHelper.nextCommand), without playing it:
     * the queue head, else the next in the shuffle order, the playing list, the current list or
     * the whole library. Null for radio, with nothing selected, or at the end of a list that
     * doesn't repeat.
     */
    public static Song decideNextSongIfExists(Context context) {
        try {
            // Radio has no next song.
            if (Constants.selectedSongToPlay == null || MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                return null;
            }
            if (MusicService.songsList == null || MusicService.songsList.isEmpty()) {
                return null;
            }
            // The order of the checks is the priority: queue, shuffle order, the selected playing
            // list, the current list, then the whole library.
            if (ArrayHelper.checkIfQueue()) {
                // The queue head is the next song regardless of shuffle or lists.
                return ArrayHelper.getSongFromId(MusicService.queueList.get(0));
            }
            LinkedList<String> shuffleList = ArrayHelper.shuffleOrder();
            if (shuffleList != null) {
                return ArrayHelper.getSongFromId(shuffleList.get(ArrayHelper.checkShuffleContains(shuffleList, true)));
            }
            if (ArrayHelper.checkIfSelectedList()) {
                int nextIndex = ArrayHelper.checkSelectedContains(true);
                // A negative index means the list has no next song.
                return nextIndex >= 0 ? ArrayHelper.getSongFromId(MusicService.playingSongsList.get(nextIndex)) : null;
            }
            if (ArrayHelper.checkIfCurrentList()) {
                int nextIndex = ArrayHelper.checkCurrentContains(true);
                return nextIndex >= 0 ? ArrayHelper.getSongFromId(MusicService.currentSongsList.get(nextIndex)) : null;
            }
            int nextIndex = ArrayHelper.checkAllContains(true);
            return nextIndex >= 0 ? MusicService.songsList.get(nextIndex) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A Song for a stream or a playlist file of streams: its path is the url, which makes it live
     * radio (MusicPlayingHelper.isLiveRadioPath). The caller names it after the station.
     */
    public static Song createRadioSong(Context context, String url) {
        // The url serves as both title and path, and the duration is empty.
        Song song = new Song("", url, Constants.songArtistDefaultValue, url, Constants.songAlbumDefaultValue);
        // The url doubles as the id, so two Songs made for one url share an id.
        song.setId(url);
        // No MediaStore album, so no album art uri.
        song.setAlbumId(-1);
        return song;
    }

    /**
     * Whether MediaStore has a row for this file.
     */
    public static boolean checkIfSongPathExistsInDevice(Context context, String path) {
        Cursor cursor = null;
        try {
            // Only the id column is fetched, and no MIME or size filter is applied, so a row
            // counts even when the library would leave its file out. A query failure reads as
            // false.
            cursor = getSpecificSongCursor(context, StorageHelper.getAudioMediaUri(), new String[]{MediaStore.Audio.Media._ID}, path);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The rows of uri for this file path, already on the first row.
     */
    public static Cursor getSpecificSongCursor(Context context, Uri uri, String[] projection, String path) {
        // The caller owns the cursor and must close it; when nothing matches, the cursor is empty
        // and getCount is 0.
        return queryOnFirstRow(context, uri, projection, MediaStore.Audio.Media.DATA + " = ?", path);
    }

    /**
     * The rows of uri for this id, already on the first row.
     */
    public static Cursor getSpecificSongCursorById(Context context, Uri uri, String[] projection, String id) {
        // Constants.idSelection supplies the clause whose single ? takes id.
        return queryOnFirstRow(context, uri, projection, Constants.idSelection, id);
    }

    /**
     * No sort order is asked for. The result of moveToFirst is not checked, so callers must check
     * the row count before reading.
     */
    private static Cursor queryOnFirstRow(Context context, Uri uri, String[] projection, String selection, String arg) {
        Cursor cursor = context.getContentResolver().query(uri, projection,
                selection, new String[]{arg}, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Delegates to SongsMetaDataHelper unchanged.
     */
    public static Tag getAudioTag(AudioFile audioFile, String path) {
        return SongsMetaDataHelper.getAudioTag(audioFile, path);
    }

    /**
     * Copies the song into the app's Extras folder and makes the copy the default ringtone.
     */
    public static void setSongAsRingtone(Song song, Activity activity) {
        try {
            File source = new File(song.getPath());
            // The copy keeps the source file's name inside Constants.extraFolderFile.
            File destination = new File(Constants.extraFolderFile, source.getName());
            StorageHelper.copyFileForRingtone(activity, source, song.getTitle(), destination);
        } catch (Exception e) {
            // Failures are only logged, and the caller gets no result.
            e.printStackTrace();
        }
    }

    /**
     * Plays a file the library doesn't hold (yet), found without a media scan: when MediaStore
     * has it and the folder filter lets it in, the library is only behind and the song plays;
     * otherwise the popup tells why it isn't playable and offers the fix.
     */
    public static void loadSingleSongFromFoldersNoMediaScan(Context context, String path) {
        Song song = null;
        Cursor cursor = null;
        try {
            // The same filtered query as the library load is used, so a file below the size filter
            // or of an unsupported MIME type gives no row and ends at the popup.
            cursor = querySongs(context, MediaStore.Audio.Media.DATA + " = ?", path);
            if (cursor != null && cursor.moveToFirst()) {
                // assembleSong also gives null when the file is missing.
                song = assembleSong(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The cursor is already closed when playback starts. Playing needs both a row and a path
        // that LibraryFileCheck does not filter out by the scan folders.
        if (song != null && !LibraryFileCheck.isFiltered(path, MusicService.localDataBase.getList("folders_to_scan"))) {
            Log.d(TAG, "loadSingleSongFromFoldersNoMediaScan play: " + path);
            StorageHelper.forceStopPlayerBeforeNewSong(context, song);
        } else {
            Log.d(TAG, "loadSingleSongFromFoldersNoMediaScan not in library: " + path);
            FileNotInLibraryPopup.showLater(context, path);
        }
    }
}
