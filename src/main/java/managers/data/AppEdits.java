package managers.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import managers.data.database.SongExtrasDatabase;
import managers.data.database.SongLyricsDatabase;

import objects.Constants;
import objects.MetaGuess;
import objects.Song;
import objects.TagWritePlan;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Scans the library and works out what's left to write into each song's FILE.
 * It opens files and asks MediaStore, and returns plain numbers/lists plus the
 * write jobs for each song.
 *
 * The app-vs-file comparison itself lives in {@link TagWritePlan}; this class
 * just feeds it each side's values.
 */
public final class AppEdits {

  private static final String TAG = "AppEdits";

  /** A song with something to write, plus both sides for the comparison view. */
  public static final class Item {
    public final Song song;
    public final TagWritePlan.Side app;
    public final TagWritePlan.Side file;
    public final TagWritePlan.Pending pending;
    public final String coverPath;   // app cover path captured at scan time

    public Item(Song song, TagWritePlan.Side app, TagWritePlan.Side file,
         TagWritePlan.Pending pending, String coverPath) {
      this.song = song;
      this.app = app;
      this.file = file;
      this.pending = pending;
      this.coverPath = coverPath;
    }
  }

  /** Progress callback, called from the thread running the scan. */
  public interface Progress {
    void checked(int done, int total);
  }

  /** A song with app edits whose file isn't ready to be written. */
  public static final class Kept {
    public final Song song;
    public final String format;
    public Kept(Song song, String format) { this.song = song; this.format = format; }
  }

  public static final class Found {
    public final List<Item> items = new ArrayList<>();
    public final List<Kept> kept = new ArrayList<>();
    public final List<TagWriter.Job> jobs = new ArrayList<>();
    public final TreeSet<String> skippedFormats = new TreeSet<>();
    public int skipped, inFiles, details, covers, lyrics;
  }

  /** Builds an edit holding only the chosen parts of the item's app side. */
  public static TagWriter.Edit editFor(Item it, Set<String> parts) {
    TagWriter.Edit edit = new TagWriter.Edit();
    if (parts.contains("title")) edit.title = it.app.title;
    if (parts.contains("artist")) edit.artist = it.app.artist;
    if (parts.contains("album")) edit.album = it.app.album;
    if (parts.contains("genre")) edit.genre = it.app.genre;
    if (parts.contains("track")) edit.track = it.app.track;
    if (parts.contains("cover")) edit.coverPath = it.coverPath;
    if (parts.contains("lyrics")) edit.lyrics = it.app.lyrics;
    return edit;
  }

  private AppEdits() {}

  /** `ids` null = the whole library. */
  public static Found scan(Context context, Collection<String> ids, Progress progress) {
    Found found = new Found();

    List<Song> songs = new ArrayList<>();
    try {
      if (ids == null) {
        // Snapshot off the live list (the service may be adding/removing songs as we read)
        for (int attempt = 0; attempt < 3; attempt++) {
          try {
            if (MusicService.songsList == null) break;
            // Copying into a fresh list first means a concurrent change surfaces here as an
            // exception, not as a half-filled result; after three failures the scan goes on with
            // no songs.
            songs.addAll(new ArrayList<>(MusicService.songsList));
            break;
          } catch (ConcurrentModificationException retry) {
            // Clear any partial copy so a retry does not add duplicates.
            songs.clear();
          }
        }
      } else {
        for (String id : ids) {
          Song song = ArrayHelper.getSongFromId(id);
          if (song != null) songs.add(song);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "songs", e);
    }

    Map<String, String[]> appExtras = extras(context);
    Map<String, String> lyricsById = SongLyricsDatabase.getInstance(context).getAllLyrics();
    Map<String, TagWritePlan.Side> mediaStore = mediaStore(context);

    for (int i = 0; i < songs.size(); i++) {
      // Progress is reported every 20 songs and always for the last one, so the total is reached;
      // for 45 songs the calls are 1, 21, 41 and 45.
      if (progress != null && (i % 20 == 0 || i == songs.size() - 1)) {
        progress.checked(i + 1, songs.size());
      }
      Song song = songs.get(i);
      if (song == null || song.getId() == null || song.getPath() == null) continue;
      String[] info = appExtras.get(song.getId());
      String lyrics = lyricsById.get(song.getId());
      if (info == null && lyrics == null) continue;   // nothing written in the app

      // The app side is merged with what MediaStore reports, so values the library already shows
      // are weighed along with those stored by the app.
      TagWritePlan.Side app = TagWritePlan.edited(
          appSide(song.getPath(), info, lyrics), mediaStore.get(song.getId()));

      TagWritePlan.State state = TagWritePlan.state(song.getPath(), false);
      if (state != TagWritePlan.State.READY) {
        // Comparing against a null file side counts any app value as pending, so only songs that
        // actually carry app edits are reported as kept.
        if (TagWritePlan.pending(app, null).any()) {
          found.skipped++;
          String format = TagWritePlan.extension(song.getPath()).toUpperCase(Locale.ROOT);
          if (!format.isEmpty()) found.skippedFormats.add(format);
          found.kept.add(new Kept(song, format.isEmpty() ? "?" : format));
        }
        continue;
      }

      TagWritePlan.Side file = fileSide(song.getPath());
      if (file == null) continue;
      TagWritePlan.Pending pending = TagWritePlan.pending(app, file);
      if (!pending.any()) {
        // App edits that the file already holds.
        if (TagWritePlan.pending(app, null).any()) found.inFiles++;
        continue;
      }

      // The cover path is taken only when pending.cover is set, which requires info to be
      // non-null, since appSide sets cover only from x[0] when extras exist.
      found.items.add(new Item(song, app, file, pending,
          pending.cover ? info[0] : null));

      TagWriter.Edit edit = new TagWriter.Edit();
      // Only fields the plan marks as differing are set, so unchanged tags are left as they are in
      // the file.
      for (String field : pending.fields) {
        if (field.equals("title")) edit.title = app.title;
        else if (field.equals("artist")) edit.artist = app.artist;
        else if (field.equals("album")) edit.album = app.album;
        else if (field.equals("genre")) edit.genre = app.genre;
        else if (field.equals("track")) edit.track = app.track;
      }
      if (pending.cover) edit.coverPath = info[0];
      if (pending.lyrics) edit.lyrics = lyrics;
      // Each counter counts songs, not fields: a song with three differing fields adds one to
      // details.
      if (!pending.fields.isEmpty()) found.details++;
      if (pending.cover) found.covers++;
      if (pending.lyrics) found.lyrics++;
      found.jobs.add(new TagWriter.Job(song.getPath(), edit));
    }
    return found;
  }

  /** What is still pending to write for a single song; empty if its file can't be read. */
  public static TagWritePlan.Pending forSong(Context context, Song song) {
    try {
      String[] info = extras(context).get(song.getId());
      // The lyrics come from element 0 of the returned array.
      String lyrics = SongLyricsDatabase.getInstance(context).getExtraFromId(song.getId())[0];
      TagWritePlan.Side file = fileSide(song.getPath());
      if (file == null) return new TagWritePlan.Pending();
      TagWritePlan.Side app = TagWritePlan.edited(
          appSide(song.getPath(), info, lyrics), mediaStore(context, song.getId()).get(song.getId()));
      return TagWritePlan.pending(app, file);
    } catch (Exception e) {
      Log.e(TAG, "forSong", e);
      return new TagWritePlan.Pending();
    }
  }

  /**
   * The app side of the comparison. Album art counts only when a local file
   * exists behind it.
   */
  static TagWritePlan.Side appSide(String path, String[] x, String lyrics) {
    TagWritePlan.Side side = new TagWritePlan.Side();
    if (x != null) {
      // Only an absolute path to an existing regular file counts as a cover; any other value, such
      // as a URL, does not.
      side.cover = x[0] != null && x[0].startsWith("/") && new File(x[0]).isFile();
      side.genre = x[1];
      // A title equal to the song's file name is treated as no title.
      side.title = x[2] != null && x[2].trim().equalsIgnoreCase(
          MetaGuess.fileName(path)) ? null : x[2];
      side.artist = x[3];
      side.album = x[4];
      side.track = x[5];
      // The app's placeholder album and artist values mean unset, so they never count as edits.
      if (Constants.songAlbumDefaultValue.equals(side.album)) side.album = null;
      if (Constants.songArtistDefaultValue.equals(side.artist)) side.artist = null;
    }
    side.lyrics = lyrics;
    return side;
  }

  /** What the FILE's tag holds now; null if the file can't be read. */
  private static TagWritePlan.Side fileSide(String path) {
    try {
      Tag tag = AudioFileIO.read(new File(path)).getTag();
      TagWritePlan.Side side = new TagWritePlan.Side();
      // A file without a tag yields an empty side, so every app value is treated as pending,
      // whereas null means the file could not be read.
      if (tag == null) return side;
      side.title = first(tag, FieldKey.TITLE);
      side.artist = first(tag, FieldKey.ARTIST);
      side.album = first(tag, FieldKey.ALBUM);
      side.genre = first(tag, FieldKey.GENRE);
      side.track = first(tag, FieldKey.TRACK);
      side.lyrics = first(tag, FieldKey.LYRICS);
      // Artwork lookup can throw on some formats; the cover then stays false.
      try { side.cover = tag.getFirstArtwork() != null; } catch (Exception ignored) {}
      return side;
    } catch (Throwable t) {
      // Catch everything so one unreadable file doesn't abort the whole scan.
      Log.w(TAG, "read " + path + ": " + t);
      return null;
    }
  }

  private static String first(Tag tag, FieldKey field) {
    // A field the tag format doesn't support reads as null, not as an error.
    try { String value = tag.getFirst(field); return value; }
    catch (Exception ignored) { return null; }
  }

  private static Map<String, TagWritePlan.Side> mediaStore(Context context) {
    return mediaStore(context, null);
  }

  /**
   * What the library itself reports for each song (or only for `onlyId`),
   * keyed by MediaStore id.
   */
  private static Map<String, TagWritePlan.Side> mediaStore(Context context, String onlyId) {
    Map<String, TagWritePlan.Side> map = new HashMap<>();
    // The GENRE column is only queried from API level 30 (R) up.
    boolean hasGenre = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    List<String> cols = new ArrayList<>(Arrays.asList(
        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.TRACK));
    // GENRE is added last so its index is 5, after the fixed columns 0 to 4 read below.
    if (hasGenre) cols.add(MediaStore.Audio.Media.GENRE);
    try (Cursor cursor = context.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols.toArray(new String[0]),
        onlyId == null ? null : MediaStore.Audio.Media._ID + "=?",
        onlyId == null ? null : new String[]{onlyId}, null)) {
      while (cursor != null && cursor.moveToNext()) {
        TagWritePlan.Side side = new TagWritePlan.Side();
        side.title = cursor.getString(1);
        side.artist = cursor.getString(2);
        side.album = cursor.getString(3);
        side.track = cursor.getString(4);
        // A missing genre is stored as an empty string, not null, on versions that have the
        // column; older versions leave genre unset.
        if (hasGenre) side.genre = cursor.getString(5) == null ? "" : cursor.getString(5);
        map.put(cursor.getString(0), side);
      }
    } catch (Exception e) {
      Log.e(TAG, "mediaStore", e);
    }
    return map;
  }

  private static Map<String, String[]> extras(Context context) {
    try {
      // A copy of the live service map is taken so the scan doesn't iterate it while the service
      // changes it; the database is read only when the service has no map loaded.
      if (MusicService.songsExtrasMap != null) return new LinkedHashMap<>(MusicService.songsExtrasMap);
      return SongExtrasDatabase.getInstance(context, 3)
          .getAllExtras(SongExtrasDatabase.getInstance(context, 3).getReadableDatabase());
    } catch (Exception e) {
      Log.e(TAG, "extras", e);
      // On failure an empty map is returned, so the scan finds no app edits and reports nothing,
      // not an error.
      return new LinkedHashMap<>();
    }
  }
}
