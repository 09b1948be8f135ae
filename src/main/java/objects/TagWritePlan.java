/*
 * Pure decision helpers for writing metadata tags into local audio files. state decides from the
 * path and player status whether editing is possible. pending compares the app's values (Side)
 * with the file's to list the fields, cover and lyrics still to write. edited keeps only the app
 * values that differ from a media-store snapshot. safeToReplace checks that a rewritten file reads
 * back with matching length, sample rate, channels and title, and enoughSpace weighs free storage
 * against the file size.
 */
package objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TagWritePlan {

    public static final String TITLE  = "title";
    public static final String ARTIST = "artist";
    public static final String ALBUM  = "album";
    public static final String GENRE  = "genre";
    public static final String TRACK  = "track";

    public static final class Side {
        public String title, artist, album, genre, track;
        public boolean cover;
        public String lyrics;
    }

    public static final class Read {
        public final int    seconds;
        public final int    sampleRate;
        public final String channels;
        public final String title;

        public Read(int seconds, int sampleRate, String channels, String title) {
            this.seconds = seconds;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.title = title;
        }
    }

    public static final class Pending {
        public final List<String> fields = new ArrayList<>();
        public boolean cover;
        public boolean lyrics;

        public boolean any() { return !fields.isEmpty() || cover || lyrics; }
    }

    public enum State { READY, UNSUPPORTED, IN_PLAYER }

    private TagWritePlan() {}

    /**
     * Only the extension decides, and it is lower-cased, so "song.MP3" qualifies.
     */
    public static boolean writableFormat(String path) {
        String e = extension(path);
        return e.equals("mp3") || e.equals("flac") || e.equals("m4a") || e.equals("ogg");
    }

    public static State state(String path, boolean loadedInPlayer) {
        // Any path beginning with "http" is UNSUPPORTED regardless of extension.
        if (path == null || path.startsWith("http") || !writableFormat(path))
            return State.UNSUPPORTED;
        return loadedInPlayer ? State.IN_PLAYER : State.READY;
    }

    public static String extension(String path) {
        if (path == null) return "";
        // Only the last path segment is inspected. A leading dot, as in ".mp3" with the dot at
        // index 0, yields no extension.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public static String trackTag(String track) {
        if (track == null) return null;
        try {
            int v = Integer.parseInt(track.trim());
            // Keeps the last three digits: "1005" becomes "5", while "2000" gives 0 and so null.
            // Non-numbers and values below 1 also return null.
            if (v >= 1000) v %= 1000;
            return v > 0 ? String.valueOf(v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean safeToReplace(Read before, Read after, String wroteTitle) {
        if (before == null || after == null) return false;
        if (before.seconds <= 0 || after.seconds <= 0) return false;
        // Lengths may differ by at most one second: 180 against 181 passes, 180 against 182 fails.
        // Zero or negative lengths fail before this.
        if (Math.abs(before.seconds - after.seconds) > 1) return false;
        if (before.sampleRate != after.sampleRate) return false;
        // A null channel value before the write skips this check.
        if (before.channels != null && !before.channels.equals(after.channels)) return false;
        // A non-blank written title must match the re-read title exactly after trimming, case
        // included.
        if (wroteTitle != null && !wroteTitle.trim().isEmpty()
                && (after.title == null || !after.title.trim().equals(wroteTitle.trim())))
            return false;
        return true;
    }

    public static Pending pending(Side app, Side file) {
        Pending p = new Pending();
        // A missing file side counts as all empty, so every eligible app value becomes pending.
        if (app == null) return p;
        if (file == null) file = new Side();
        differs(p, TITLE,  app.title,  file.title);
        differs(p, ARTIST, app.artist, file.artist);
        differs(p, ALBUM,  app.album,  file.album);
        differs(p, GENRE,  app.genre,  file.genre);
        String at = trackTag(app.track), ft = trackTag(file.track);
        // Compared after trackTag, so "03" and "3" match, and an invalid app track is never
        // pending.
        if (at != null && !at.equals(ft)) p.fields.add(TRACK);
        // Pending only when the app has a cover and the file lacks one.
        p.cover = app.cover && !file.cover;
        String al = app.lyrics == null ? "" : app.lyrics.trim();
        p.lyrics = !al.isEmpty() && !al.equals(file.lyrics == null ? "" : file.lyrics.trim());
        return p;
    }

    private static void differs(Pending p, String field, String app, String file) {
        String a = app == null ? "" : app.trim();
        // Blank values and ones PulseCommunity.junkArtist accepts are never listed. Otherwise the
        // comparison ignores case and surrounding spaces.
        if (a.isEmpty() || PulseCommunity.junkArtist(a)) return;
        if (!a.equalsIgnoreCase(file == null ? "" : file.trim())) p.fields.add(field);
    }

    public static Side edited(Side app, Side mediaStore) {
        if (app == null) return null;
        Side out = new Side();
        out.cover  = app.cover;
        out.lyrics = app.lyrics;
        if (mediaStore == null) return out;
        out.title  = changed(app.title,  mediaStore.title);
        out.artist = changed(app.artist, mediaStore.artist);
        out.album  = changed(app.album,  mediaStore.album);
        // A null store genre leaves out.genre null whatever the app holds.
        out.genre  = mediaStore.genre == null ? null : changed(app.genre, mediaStore.genre);
        String at = trackTag(app.track);
        out.track = (at != null && !at.equals(trackTag(mediaStore.track))) ? app.track : null;
        return out;
    }

    private static String changed(String app, String store) {
        if (app == null) return null;
        String s = store == null ? "" : store.trim();
        // Returns the untrimmed app string when it differs; "Song " against "song" gives null.
        return app.trim().equalsIgnoreCase(s) ? null : app;
    }

    public static boolean enoughSpace(long fileBytes, long freeBytes) {
        // Example: a 10 MB file needs more than 28 MB free (2 × 10 + 8); non-positive sizes fail.
        return fileBytes > 0 && freeBytes > fileBytes * 2 + 8L * 1024 * 1024;
    }
}
