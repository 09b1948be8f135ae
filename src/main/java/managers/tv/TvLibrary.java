package managers.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The TV local-library lens: grouping, search and playback-progress helpers.
 * Pure Java - inputs are plain value records ({@link Track}), never
 * {@code MediaStore} cursors - so every rule here is host-testable.
 */
public final class TvLibrary {

    /** Length of one seek step. */
    public static final long SEEK_STEP_MS = 10_000L;
    /** MediaStore's placeholder for a missing tag. */
    public static final String UNKNOWN = "<unknown>";
    /** Row length for shelves. */
    public static final int ROW_LIMIT = 20;

    public enum Kind { ALBUM, ARTIST, GENRE, FOLDER }

    /**
     * The inputs the lens needs from one track. {@code path} may be null;
     * such tracks are left out of {@link #folders}.
     */
    public static final class Track {
        public final String id;
        public final String title;
        public final String artist;
        public final String album;
        public final long albumId;
        public final String genre;
        public final String path;

        public Track(String id, String title, String artist, String album,
                     long albumId, String genre, String path) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.albumId = albumId;
            this.genre = genre;
            this.path = path;
        }
    }

    /**
     * One shelf card. The representative track is the first member, or null
     * when the group has none.
     */
    public static final class Group {
        public final Kind kind;
        public final String key;
        public final String title;
        public final String subtitle;
        public final String artTrackId;
        public final List<String> trackIds;

        Group(Kind kind, String key, String title, String subtitle, List<String> trackIds) {
            this.kind = kind;
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
            // The view is unmodifiable, but it wraps the caller's list. Callers pass a freshly
            // built list from ids().
            this.trackIds = Collections.unmodifiableList(trackIds);
            this.artTrackId = trackIds.isEmpty() ? null : trackIds.get(0);
        }
    }

    private TvLibrary() {
    }

    /** A tag field names something: not blank, not MediaStore's placeholder. */
    public static boolean known(String s) {
        return s != null && !s.trim().isEmpty() && !UNKNOWN.equalsIgnoreCase(s.trim());
    }

    /** The grouping/search key: trimmed lower case, or empty for an unknown value. */
    private static String norm(String value) {
        return known(value) ? value.trim().toLowerCase(Locale.ROOT) : "";
    }

    // ---------- grouping ----------

    /**
     * Albums by {@code albumId}. A group is titled by its first track's album
     * tag (or {@code unknownAlbum}); its subtitle is the shared artist,
     * {@code various} when the members name different artists, or empty when
     * no artist is known.
     */
    public static List<Group> albums(List<Track> tracks, String unknownAlbum, String various) {
        // LinkedHashMap keeps first-seen order. That order only matters as the tie order before
        // the stable title sort.
        Map<Long, List<Track>> byId = new LinkedHashMap<>();
        for (Track t : tracks) {
            if (t == null) continue;
            List<Track> bucket = byId.get(t.albumId);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byId.put(t.albumId, bucket);
            }
            bucket.add(t);
        }
        List<Group> out = new ArrayList<>();
        for (Map.Entry<Long, List<Track>> e : byId.entrySet()) {
            List<Track> members = e.getValue();
            // Every bucket has at least one track, so get(0) cannot fail.
            Track first = members.get(0);
            String artist = null;
            boolean mixed = false;
            for (Track t : members) {
                // Unknown artists are ignored. An album with one named artist and some untagged
                // tracks still shows that artist rather than various.
                if (!known(t.artist)) continue;
                if (artist == null) {
                    artist = t.artist.trim();
                } else if (!norm(artist).equals(norm(t.artist))) {
                    mixed = true;
                }
            }
            String title = known(first.album) ? first.album.trim() : unknownAlbum;
            out.add(new Group(Kind.ALBUM, String.valueOf(e.getKey()), title,
                    mixed ? various : (artist == null ? "" : artist), ids(members)));
        }
        sortByTitle(out);
        return out;
    }

    /** Artists by name; the unknown group sorts last. */
    public static List<Group> artists(List<Track> tracks, String unknownArtist) {
        return byText(tracks, Kind.ARTIST, unknownArtist, new Field() {
            @Override public String of(Track t) { return t.artist; }
        });
    }

    /** Genres as tagged; the unknown group sorts last. */
    public static List<Group> genres(List<Track> tracks, String unknownGenre) {
        return byText(tracks, Kind.GENRE, unknownGenre, new Field() {
            @Override public String of(Track t) { return t.genre; }
        });
    }

    /**
     * Folders by their containing directory: key = the directory path,
     * title = its last segment, subtitle = its parent path.
     *
     * <p>Tracks without a path, or whose path has no directory before the
     * last slash, are not grouped.
     */
    public static List<Group> folders(List<Track> tracks) {
        Map<String, List<Track>> byDir = new LinkedHashMap<>();
        for (Track t : tracks) {
            if (t == null || t.path == null) continue;
            int cut = t.path.lastIndexOf('/');
            // A cut of 0 means a root-level path such as "/a.mp3", and -1 means there is no slash.
            // Neither has a directory to group by, so the track is skipped.
            if (cut <= 0) continue;
            String key = t.path.substring(0, cut);
            List<Track> bucket = byDir.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byDir.put(key, bucket);
            }
            bucket.add(t);
        }
        List<Group> out = new ArrayList<>();
        for (Map.Entry<String, List<Track>> e : byDir.entrySet()) {
            String key = e.getKey();
            int cut = key.lastIndexOf('/');
            String leaf = cut >= 0 ? key.substring(cut + 1) : key;
            // For key "/music/rock", leaf is "rock" and parent is "/music". For key "/music", the
            // parent is "" because the cut is 0.
            String parent = cut > 0 ? key.substring(0, cut) : "";
            out.add(new Group(Kind.FOLDER, key, leaf, parent, ids(e.getValue())));
        }
        sortByTitle(out);
        return out;
    }

    /**
     * The albums of the recently played tracks, in recent order, each album
     * once, at most {@code limit} of them.
     */
    public static List<Group> recentAlbums(List<String> recentIds, Map<String, Track> byId,
                                           List<Group> albums, int limit) {
        Map<String, Group> byKey = new LinkedHashMap<>();
        for (Group g : albums) byKey.put(g.key, g);
        List<Group> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The album map is built before this null check, so a null albums list still throws even
        // when recentIds is null.
        if (recentIds == null) return out;
        for (String id : recentIds) {
            Track t = byId.get(id);
            if (t == null) continue;
            String key = String.valueOf(t.albumId);
            // An album is marked seen even when it has no group, so it is not looked up again.
            if (!seen.add(key)) continue;
            Group g = byKey.get(key);
            if (g != null) out.add(g);
            // A limit of 0 or less still admits one album before this check stops the loop.
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Whole-library search: every whitespace token must occur in one track's
     * concatenated title+artist+album.
     */
    public static List<Track> search(List<Track> tracks, String query, int limit) {
        List<Track> out = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // An empty query splits to [""], which the next line treats as no tokens and returns
        // nothing.
        String[] tokens = q.split("\\s+");
        if (tokens.length == 0 || tokens[0].isEmpty()) return out;
        for (Track t : tracks) {
            // Terms are joined with spaces, so a token can match across fields. For example, "band
            // sun" can match artist "band" and album "sun" together.
            String hay = norm(t.title) + " " + norm(t.artist) + " " + norm(t.album);
            boolean all = true;
            for (String tok : tokens) {
                if (!hay.contains(tok)) { all = false; break; }
            }
            if (all) {
                out.add(t);
            }
            // As in recentAlbums, a non-positive limit still allows one result.
            if (out.size() >= limit) break;
        }
        return out;
    }

    // ---------- progress ----------

    /**
     * A tagged duration, or -1 for unknown. Accepts plain millis and
     * {@code h:mm:ss}/{@code m:ss}.
     */
    public static long durationMs(String dur) {
        if (dur == null || dur.trim().isEmpty()) return -1L;
        try {
            String tag = dur.trim();
            if (tag.indexOf(':') < 0) {
                long ms = Long.parseLong(tag);
                // Zero or negative millis are treated as unknown, not as a real length.
                return ms > 0 ? ms : -1L;
            }
            String[] parts = tag.split(":");
            if (parts.length < 2 || parts.length > 3) return -1L;
            long seconds = 0;
            // Parts are read from left to right in base 60. "1:02:03" gives ((1·60)+2)·60+3 = 3723
            // s, so 3,723,000 ms.
            for (String p : parts) seconds = seconds * 60 + Long.parseLong(p.trim());
            return seconds > 0 ? seconds * 1000L : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /** {@code h:mm:ss}, or {@code m:ss} under an hour. Never blank, never negative. */
    public static String formatTime(long ms) {
        // Negative input is clamped to 0, so the result is "0:00". For example, 3,723,000 ms
        // formats as "1:02:03".
        long total = Math.max(0L, ms) / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /** Fill fraction for the progress indicator. 0 without a duration. */
    public static float progress(long positionMs, long durationMs) {
        if (durationMs <= 0) return 0f;
        // The value is clamped to 0..1, so a position past the tagged end shows a full bar, never
        // more.
        return Math.max(0f, Math.min(1f, (float) positionMs / durationMs));
    }

    /**
     * The position {@code direction} seek steps away, clamped to zero and,
     * when the duration is known, to one second before the end.
     */
    public static long seekTarget(long positionMs, long durationMs, int direction) {
        long target = positionMs + (long) direction * SEEK_STEP_MS;
        if (durationMs > 0) {
            // With a 5,000 ms track the cap is 4,000 ms. With a duration under a second the inner
            // max keeps the cap at 0.
            target = Math.min(target, Math.max(0L, durationMs - 1000L));
        }
        return Math.max(0L, target);
    }

    /**
     * The ids that follow {@code currentId} in the queue, at most
     * {@code limit}, continuing from the start when {@code wrap} is set and
     * stopping before the current one comes round again.
     */
    public static List<String> upNext(List<String> queue, String currentId,
                                      int limit, boolean wrap) {
        List<String> out = new ArrayList<>();
        if (queue == null || queue.isEmpty()) return out;
        // An unknown or null current id gives start = -1, so the walk begins at index 0 and stops
        // before the end without wrapping back to the start.
        int start = currentId == null ? -1 : queue.indexOf(currentId);
        int n = queue.size();
        // Starting at step 1 and stopping before n means the current item itself is never listed.
        for (int step = 1; step < n && out.size() < limit; step++) {
            int idx = start + step;
            if (idx >= n) {
                if (!wrap) break;
                idx -= n;
            }
            if (idx == start) break;
            out.add(queue.get(idx));
        }
        return out;
    }

    // ---------- internals ----------

    private interface Field {
        String of(Track t);
    }

    private static List<Group> byText(List<Track> tracks, Kind kind, String unknown, Field field) {
        Map<String, List<Track>> byKey = new LinkedHashMap<>();
        Map<String, String> title = new LinkedHashMap<>();
        for (Track t : tracks) {
            if (t == null) continue;
            String raw = field.of(t);
            String key = norm(raw);
            List<Track> bucket = byKey.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byKey.put(key, bucket);
            }
            bucket.add(t);
            if (!title.containsKey(key)) {
                // The first raw spelling seen titles the group. Later tracks that differ only in
                // case or spacing join the same group silently.
                title.put(key, key.isEmpty() ? unknown : raw.trim());
            }
        }
        List<Group> out = new ArrayList<>();
        for (Map.Entry<String, List<Track>> e : byKey.entrySet()) {
            out.add(new Group(kind, e.getKey(), title.get(e.getKey()), "", ids(e.getValue())));
        }
        sortByTitle(out);
        // The unknown bucket goes to the end.
        List<Group> unknownLast = new ArrayList<>();
        // Unknown values all normalise to the empty key, so at most one group is moved here.
        for (Group g : out) if (g.key.isEmpty()) unknownLast.add(g);
        out.removeAll(unknownLast);
        out.addAll(unknownLast);
        return out;
    }

    private static List<String> ids(List<Track> tracks) {
        List<String> out = new ArrayList<>();
        for (Track t : tracks) out.add(t.id);
        return out;
    }

    private static void sortByTitle(List<Group> groups) {
        Collections.sort(groups, new Comparator<Group>() {
            @Override public int compare(Group a, Group b) {
                // Ties keep their input order because Collections.sort is stable.
                return a.title.compareToIgnoreCase(b.title);
            }
        });
    }
}
