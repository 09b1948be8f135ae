package objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a Handoff to local-library track ids.
 *
 * Pure Java: the caller passes a Track snapshot of the library and gets the
 * matched ids back in the sender's item order.
 *
 * SONG/QUEUE items each match one track (hash, else title with artist or
 * genre, else title alone). ALBUM items expand to the album's tracks by the
 * same artist; ARTIST items to the artist's tracks (full credit first,
 * first-credited artist second); GENRE items to the genre's tracks, limited
 * to the sender's artist when given.
 * Ordering: ALBUM by track number (no number last, then title, then library
 * order); ARTIST by album, then that order; GENRE by artist, album, then that
 * order.
 */
public final class HandoffMatch {

    private HandoffMatch() {}

    /**
     * File title: the last path segment ('/' or '\') with its extension
     * stripped ("01 - Track.flac" -> "01 - Track"); null when nothing is left.
     */
    public static String fileTitle(String uri) {
        if (uri == null) return null;
        int slash = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
        String name = uri.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return name.isEmpty() ? null : name;
    }

    /** One local track. */
    public static final class Track {
        public final String id;
        public final String title;
        public final String artist;   // track artist (may be "A; B" for multi-credit files)
        public final String album;
        public final String genre;
        public final int number;      // 0 = none
        public final String hash;     // or null
        public final String file;     // file-stem title (fileTitle) or null

        public Track(String id, String title, String artist, String album, String genre, int number, String hash) {
            this(id, title, artist, album, genre, number, hash, null);
        }

        public Track(String id, String title, String artist, String album, String genre, int number, String hash, String file) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.number = number;
            this.hash = hash;
            this.file = file;
        }
    }

    /** Match result. */
    public static final class Result {
        /** Track ids in the sender's order. */
        public final List<String> ids;
        /** Index into ids to start when playing (compacted; 0 when none). */
        public final int start;
        /** Indices of handoff items that matched nothing. */
        public final List<Integer> missing;

        Result(List<String> ids, int start, List<Integer> missing) {
            this.ids = Collections.unmodifiableList(ids);
            this.start = start;
            this.missing = Collections.unmodifiableList(missing);
        }

        /** True when at least one track matched. */
        public boolean found() { return !ids.isEmpty(); }
    }

    /** Pre-keyed library row. */
    private static final class Keyed {
        final Track t;
        final int order;          // library snapshot position (stable tie-breaks)
        final String title;       // titleKey(track title)
        final String file;        // titleKey(file-stem title)
        final String artist;      // norm(track artist)
        final String firstArtist; // norm(first credited artist)
        final String album;       // titleKey(album)
        final String genre;       // norm(genre)

        Keyed(Track t, int order) {
            this.t = t;
            this.order = order;
            this.title = TitleKey.titleKey(t.title);
            this.file = TitleKey.titleKey(t.file);
            this.artist = TitleKey.norm(t.artist);
            this.firstArtist = TitleKey.norm(firstCredited(t.artist));
            this.album = TitleKey.titleKey(t.album);
            this.genre = TitleKey.norm(t.genre);
        }
    }

    private static final String SP = "[\\t\\n\\u000b\\f\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]";

    /**
     * Separators between credited artists: feat./ft./featuring/with/x/vs.
     * surrounded by whitespace, or one of & , ; / with optional whitespace.
     */
    private static final String CREDIT_SPLIT =
            "(?i)" + SP + "+(?:feat\\.?|ft\\.?|featuring|with|x|vs\\.?)" + SP + "+"
            + "|" + SP + "*[&,;/]" + SP + "*";

    /** First credited artist (separators above). */
    static String firstCredited(String artist) {
        if (artist == null) return "";
        return TitleKey.jsTrim(artist.split(CREDIT_SPLIT, -1)[0]);
    }

    /** Match a translation. */
    public static Result match(Handoff h, List<Track> library) {
        // One pass: key the library and index hash -> track (first wins).
        List<Keyed> lib = new ArrayList<>();
        Map<String, Keyed> byHash = new HashMap<>();
        for (Track t : library) {
            if (t == null || t.id == null) continue;
            Keyed k = new Keyed(t, lib.size());
            lib.add(k);
            if (t.hash != null && !byHash.containsKey(t.hash)) {
                byHash.put(t.hash, k);
            }
        }

        // Every item is matched; output ids are deduplicated and compacted
        // (which is why the start index is remapped below): items the library
        // lacks simply don't appear.
        final List<String> ids = new ArrayList<>();
        final Map<String, Integer> indexOf = new HashMap<>();
        final List<Integer> missing = new ArrayList<>();
        final int n = h.items.size();
        final int[] first = new int[n]; // per-item first matched id (-1 = none)
        final int[] anchor = new int[n]; // per-item anchor id when it resolved, else -1
        final boolean song = h.kind == Handoff.Kind.SONG || h.kind == Handoff.Kind.QUEUE;
        for (int i = 0; i < n; i++) {
            Handoff.Item it = h.items.get(i);
            anchor[i] = -1;
            first[i] = -1;
            if (song) {
                Keyed k = song(it, lib, byHash);
                if (k == null) {
                    missing.add(i);
                    continue;
                }
                first[i] = anchor[i] = indexOf(k, ids, indexOf);
            } else {
                Keyed anc = it.hash != null ? byHash.get(it.hash) : null;
                List<Keyed> grp = group(h.kind, it, anc, lib);
                if (anc == null && it.title != null) { // anchor by title within the group
                    anc = withTitle(grp, TitleKey.titleKey(it.title));
                }
                if (grp.isEmpty()) {
                    missing.add(i);
                    continue;
                }
                // The first matched track substitutes for an unresolved anchor.
                for (Keyed k : grp) {
                    int idx = indexOf(k, ids, indexOf);
                    if (first[i] < 0) first[i] = idx;
                    if (k == anc) anchor[i] = idx;
                }
            }
        }
        // Start at the sender's start item's anchor when it resolved; else at
        // the first match of the first matched item at/after it; else 0.
        int start = 0;
        for (int i = h.start; i < n; i++) {
            if (first[i] >= 0) {
                start = i == h.start && anchor[i] >= 0 ? anchor[i] : first[i];
                break;
            }
        }
        return new Result(ids, start, missing);
    }

    /** Track identity: hash, else title with artist (or genre), album as tie-breaker. */
    private static Keyed song(Handoff.Item it, List<Keyed> lib, Map<String, Keyed> byHash) {
        if (it.hash != null) {
            Keyed h = byHash.get(it.hash);
            if (h != null) return h;
        }
        String title = TitleKey.titleKey(it.title);
        if (title.isEmpty()) return null;
        String album = it.album != null ? TitleKey.titleKey(it.album) : null;
        if (it.artist == null && it.genre == null) {
            // No artist or genre: match by title, narrowed by album.
            return titleOnly(title, album, lib);
        }
        // Full credit first, then first credit; artist-less items (genre only)
        // get a single tier. A candidate on the sender's album wins, else the
        // first candidate.
        for (boolean firstOnly : new boolean[]{false, true}) {
            Keyed candidate = null;
            for (Keyed k : lib) {
                if (k.title.equals(title) && who(it, k, firstOnly)) {
                    if (album != null && k.album.equals(album)) return k;
                    if (candidate == null) candidate = k;
                }
            }
            if (candidate != null) return candidate;
            if (it.artist == null) return null; // one tier only
        }
        return null;
    }

    /**
     * Artist-less title match, also against the file-stem title. Among ties,
     * the sender's album decides; otherwise it stays missing.
     */
    private static Keyed titleOnly(String title, String album, List<Keyed> lib) {
        List<Keyed> c = new ArrayList<>();
        for (Keyed k : lib) {
            if (k.title.equals(title) || k.file.equals(title)) c.add(k);
        }
        if (c.size() > 1 && album != null) {
            List<Keyed> ca = new ArrayList<>();
            for (Keyed k : c) {
                if (k.album.equals(album)) ca.add(k);
            }
            c = ca;
        }
        return c.size() == 1 ? c.get(0) : null;
    }

    /** Artist test at one credit tier; with no artist, the genre decides. */
    private static boolean who(Handoff.Item it, Keyed k, boolean firstOnly) {
        if (it.artist == null) return it.genre != null && TitleKey.norm(it.genre).equals(k.genre);
        String a = TitleKey.norm(it.artist);
        if (a.isEmpty()) return false;
        if (!firstOnly) return a.equals(k.artist);
        String f = TitleKey.norm(firstCredited(it.artist));
        return !f.isEmpty() && f.equals(k.firstArtist);
    }

    /**
     * The tracks an ALBUM, ARTIST or GENRE item expands to: keyed by the
     * hash-resolved anchor when there is one, else by the item's strings.
     */
    private static List<Keyed> group(Handoff.Kind kind, Handoff.Item it, Keyed anc, List<Keyed> lib) {
        List<Keyed> grp = new ArrayList<>();
        if (kind == Handoff.Kind.ALBUM) {
            // Same album, same artist (full or first credit).
            String album = anc != null ? anc.album : TitleKey.titleKey(it.album);
            for (Keyed k : lib) {
                if (!k.album.equals(album)) continue;
                boolean sameArtist = anc != null
                        ? sameArtist(anc, k, false) || sameArtist(anc, k, true)
                        : who(it, k, false) || who(it, k, true);
                if (sameArtist) grp.add(k);
            }
            grp.sort(ALBUM_ORDER); // no-number last
        } else if (kind == Handoff.Kind.ARTIST) {
            // Full artist string first, then first-credited artist. Sort is
            // grouped by album, then album order within it.
            for (boolean firstOnly : new boolean[]{false, true}) {
                for (Keyed k : lib) {
                    boolean hit = anc != null ? sameArtist(anc, k, firstOnly) : who(it, k, firstOnly);
                    if (hit) grp.add(k);
                }
                if (!grp.isEmpty() || it.artist == null) break;
            }
            grp.sort(Comparator.comparing((Keyed k) -> k.album)
                    .thenComparing(ALBUM_ORDER));
        } else if (kind == Handoff.Kind.GENRE) {
            String genre = TitleKey.norm(it.genre);
            String artist = it.artist != null ? TitleKey.norm(it.artist) : null;
            for (Keyed k : lib) {
                if (genre.isEmpty() || !k.genre.equals(genre)) continue;
                if (artist != null && !artist.equals(k.artist)) continue;
                grp.add(k);
            }
            // Sort: artist, album, then album order.
            grp.sort(Comparator.comparing((Keyed k) -> k.artist)
                    .thenComparing(k -> k.album)
                    .thenComparing(ALBUM_ORDER));
        }
        return grp;
    }

    private static boolean sameArtist(Keyed a, Keyed k, boolean firstOnly) {
        if (!firstOnly) return !a.artist.isEmpty() && a.artist.equals(k.artist);
        return !a.firstArtist.isEmpty() && a.firstArtist.equals(k.firstArtist);
    }

    /**
     * Explicit track numbers ascending first, no number last; ties by title,
     * then library order.
     */
    private static final Comparator<Keyed> ALBUM_ORDER = (a, b) -> {
        int an = a.t.number > 0 ? a.t.number : Integer.MAX_VALUE;
        int bn = b.t.number > 0 ? b.t.number : Integer.MAX_VALUE;
        if (an != bn) return Integer.compare(an, bn);
        int c = a.title.compareTo(b.title);
        return c != 0 ? c : Integer.compare(a.order, b.order);
    };

    /** Position of the track's id in ids, appending it when new. */
    private static int indexOf(Keyed k, List<String> ids, Map<String, Integer> indexOf) {
        Integer i = indexOf.get(k.t.id);
        if (i == null) {
            i = ids.size();
            indexOf.put(k.t.id, i);
            ids.add(k.t.id);
        }
        return i;
    }

    /** The group's track with this title, or null. */
    private static Keyed withTitle(List<Keyed> grp, String title) {
        if (title.isEmpty()) return null;
        for (Keyed k : grp) {
            if (k.title.equals(title)) return k;
        }
        return null;
    }

    /** "Album · Artist" style label. */
    public static String label(Handoff.Kind kind, Handoff.Item it) {
        String head = kind == Handoff.Kind.ALBUM ? it.album
                : (kind == Handoff.Kind.SONG || kind == Handoff.Kind.QUEUE) ? it.title : null;
        String tail = it.artist != null ? it.artist : it.genre;
        if (head == null) return tail;
        if (tail == null) return head;
        return head + " · " + tail;
    }
}
