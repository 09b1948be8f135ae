package managers.auto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Android Auto library tree, expressed as plain strings and data.
 *
 * <p>Every playable node carries a stable {@code mediaId} that round-trips to a raw
 * key:</p>
 * <pre>
 *   song/&lt;encodedSongId&gt;
 *   album/&lt;longAlbumId&gt;           // container; children = songs in that album
 *   artist/&lt;encodedArtistName&gt;    // container; children = songs by that artist
 *   playlist/&lt;encodedPlaylistId&gt;  // container; children = songs in that playlist
 *   station/&lt;encodedStationUuid&gt;  // radio station
 * </pre>
 */
public final class AutoBrowseTree {

    private AutoBrowseTree() {}

    // ---------------------------------------------------------------
    // Tree node IDs (browse parents vs. playable leaves)
    // ---------------------------------------------------------------

    /** Root of the browse tree. */
    public static final String ROOT_ID = "root";
    /** Root for the recently played item. */
    public static final String RECENT_ROOT_ID = "recent_root";

    // Top-level tabs (root children)
    public static final String TAB_PLAYLISTS      = "tab/playlists";
    public static final String TAB_ALBUMS         = "tab/albums";
    public static final String TAB_ARTISTS        = "tab/artists";
    public static final String TAB_RADIO          = "tab/radio";
    // Radio groups (radio-mode root children)
    public static final String TAB_RADIO_FAVORITES = "tab/radio_favorites";
    public static final String TAB_RADIO_RECENTS   = "tab/radio_recents";
    public static final String TAB_RADIO_TOP       = "tab/radio_top";
    // Local-library list of all songs.
    public static final String TAB_ALL_SONGS = "tab/all_songs";

    // Above this many local songs the flat Songs tab is split into A-Z buckets
    // instead of one list.
    public static final int ALL_SONGS_FLAT_LIMIT = 400;
    // Prefix of the A-Z bucket container ids under the Songs tab.
    public static final String ALL_SONGS_BUCKET_PREFIX = "tab/all_songs/az/";

    // Playable / container id prefixes
    public static final String TYPE_TAB      = "tab";
    public static final String TYPE_SONG     = "song";
    public static final String TYPE_ALBUM    = "album";
    public static final String TYPE_ARTIST   = "artist";
    public static final String TYPE_PLAYLIST = "playlist";
    public static final String TYPE_STATION  = "station";

    // ---------------------------------------------------------------
    // Plain data model
    // ---------------------------------------------------------------

    /** One browse row. {@code browsable}=true → folder; {@code playable}=true → leaf. */
    public static class Item {
        public final String mediaId;
        public final String title;
        public final String subtitle;
        public final String artUri;   // optional art URI
        public final boolean browsable;
        public final boolean playable;

        Item(String mediaId, String title, String subtitle, String artUri,
             boolean browsable, boolean playable) {
            this.mediaId = mediaId;
            // A null or blank title falls back to the current label for unknown; the label is read
            // at construction, so a later setLabels call does not change existing rows.
            this.title = (title == null || title.trim().length() == 0) ? labels.unknown : title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.artUri = artUri;
            this.browsable = browsable;
            this.playable = playable;
        }
    }

    // ---------------------------------------------------------------
    // Labels: the user-facing text this model emits (titles + fallbacks).
    // Localized values are passed in via setLabels(); the defaults below are
    // English fallbacks used only if nothing has been configured.
    // ---------------------------------------------------------------

    public static class Labels {
        public final String playlists;
        public final String albums;
        public final String artists;
        public final String radio;
        public final String favorites;
        public final String recents;
        public final String topStations;
        public final String unknown;
        public final String allSongs;

        public Labels() {
            this("Playlists", "Albums", "Artists", "Radio",
                    "Favorites", "Recents", "Top Stations", "Unknown");
        }
        public Labels(String playlists, String albums, String artists, String radio,
                      String favorites, String recents, String topStations, String unknown) {
            this(playlists, albums, artists, radio, favorites, recents, topStations,
                    unknown, "All Songs");
        }
        public Labels(String playlists, String albums, String artists, String radio,
                      String favorites, String recents, String topStations, String unknown,
                      String allSongs) {
            this.playlists = orDefault(playlists, "Playlists");
            this.albums = orDefault(albums, "Albums");
            this.artists = orDefault(artists, "Artists");
            this.radio = orDefault(radio, "Radio");
            this.favorites = orDefault(favorites, "Favorites");
            this.recents = orDefault(recents, "Recents");
            this.topStations = orDefault(topStations, "Top Stations");
            this.unknown = orDefault(unknown, "Unknown");
            this.allSongs = orDefault(allSongs, "All Songs");
        }

        private static String orDefault(String value, String fallback) {
            return (value == null || value.trim().length() == 0) ? fallback : value;
        }
    }

    /**
     * Volatile so a label set injected on one thread is seen by browse calls on another. The whole
     * object is swapped at once, never edited field by field.
     */
    private static volatile Labels labels = new Labels();

    /** Injects localized labels; null is ignored. */
    public static void setLabels(Labels newLabels) {
        if (newLabels != null) labels = newLabels;
    }

    /** Current labels. */
    public static Labels getLabels() {
        return labels;
    }

    // ---------------------------------------------------------------
    // ID builders / parsers (round-trippable, no global state)
    // ---------------------------------------------------------------

    public static String songMediaId(String songId) {
        return TYPE_SONG + "/" + encode(songId);
    }
    public static String albumMediaId(long albumId) {
        return TYPE_ALBUM + "/" + albumId;
    }
    public static String artistMediaId(String artistName) {
        return TYPE_ARTIST + "/" + encode(artistName);
    }
    public static String playlistMediaId(String playlistId) {
        return TYPE_PLAYLIST + "/" + encode(playlistId);
    }
    public static String stationMediaId(String stationUuid) {
        return TYPE_STATION + "/" + encode(stationUuid);
    }
    /** A song inside a container (album/artist/playlist) — keeps raw song id too. */
    public static String songInContainerMediaId(String containerMediaId, String songId) {
        // Format: <containerMediaId>/song/<encodedSongId>
        return containerMediaId + "/" + TYPE_SONG + "/" + encode(songId);
    }

    /** Result of parsing a media id back into its domain parts. */
    public static class ParsedId {
        public final String type;     // tab | song | album | artist | playlist | station
        public final String key;      // primary key (song id / long album id / artist / playlist / station uuid)
        public final String songId;   // non-null only for song leaves and song-in-container refs
        ParsedId(String type, String key, String songId) {
            this.type = type; this.key = key; this.songId = songId;
        }
    }

    /** Parses a media id, or null if unrecognized. Safe against malformed ids. */
    public static ParsedId parseMediaId(String mediaId) {
        try {
            if (mediaId == null || mediaId.length() == 0) return null;
            // The two root ids have no "/" and no domain parts, so they report null like an
            // unknown id.
            if (ROOT_ID.equals(mediaId) || RECENT_ROOT_ID.equals(mediaId)) return null;
            // Plain split drops trailing empty strings, so "song/" yields one part and is rejected
            // below. Encoded segments never contain a raw "/", because URLEncoder escapes it as
            // %2F.
            String[] parts = mediaId.split("/");
            if (parts.length < 2) return null;
            String type = parts[0];
            if (TYPE_TAB.equals(type)) {
                // Tab ids, bucket ids included, are returned whole as the key and are not decoded.
                return new ParsedId(TYPE_TAB, mediaId, null);
            }
            if (TYPE_SONG.equals(type) || TYPE_ALBUM.equals(type) || TYPE_ARTIST.equals(type)
                    || TYPE_PLAYLIST.equals(type) || TYPE_STATION.equals(type)) {
                // Every key is URL-decoded, album ids included; "album/12" decodes to "12" and is
                // left as a string.
                String key = decode(parts[1]);
                // song-in-container: <type>/<containerKey>/song/<songIdEncoded>
                if (parts.length >= 4 && TYPE_SONG.equals(parts[2])) {
                    return new ParsedId(type, key, decode(parts[3]));
                }
                // plain song leaf: song/<songIdEncoded>
                if (TYPE_SONG.equals(type)) {
                    String songId = key;
                    return new ParsedId(TYPE_SONG, songId, songId);
                }
                return new ParsedId(type, key, null);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------------------------
    // Root tree (top-level menu switches between Radio and Library)
    // ---------------------------------------------------------------

    /**
     * Top-level children. Radio mode: the three radio groups. Library
     * mode: the four collection tabs.
     */
    public static List<Item> buildRootChildren(boolean radioMode) {
        List<Item> out = new ArrayList<>();
        try {
            // Read the labels once so a concurrent setLabels cannot mix two label sets within one
            // list.
            Labels l = labels;
            if (radioMode) {
                out.add(browsable(TAB_RADIO_FAVORITES, l.favorites, "", null));
                out.add(browsable(TAB_RADIO_RECENTS, l.recents, "", null));
                out.add(browsable(TAB_RADIO_TOP, l.topStations, "", null));
            } else {
                out.add(browsable(TAB_PLAYLISTS, l.playlists, "", null));
                out.add(browsable(TAB_ALBUMS, l.albums, "", null));
                out.add(browsable(TAB_ARTISTS, l.artists, "", null));
                out.add(browsable(TAB_RADIO, l.radio, "", null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * The radio group folders: favorites, recents and top stations.
     */
    public static List<Item> buildRadioGroups() {
        List<Item> out = new ArrayList<>();
        try {
            Labels l = labels;
            out.add(browsable(TAB_RADIO_FAVORITES, l.favorites, "", null));
            out.add(browsable(TAB_RADIO_RECENTS, l.recents, "", null));
            out.add(browsable(TAB_RADIO_TOP, l.topStations, "", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Children for the "last item played" recent-root node. Returns the
     * given last-played info as a playable row, or empty when nothing was played.
     */
    public static List<Item> buildRecentRootChildren(String mediaId, String title,
                                                     String subtitle, String artUri) {
        List<Item> out = new ArrayList<>();
        try {
            if (mediaId != null && mediaId.length() > 0) {
                out.add(playable(mediaId, title, subtitle, artUri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    public static Item browsable(String mediaId, String title, String subtitle, String artUri) {
        return new Item(mediaId, title, subtitle, artUri, true, false);
    }
    public static Item playable(String mediaId, String title, String subtitle, String artUri) {
        return new Item(mediaId, title, subtitle, artUri, false, true);
    }

    // ---------------------------------------------------------------
    // Large-library bucketing
    // ---------------------------------------------------------------

    /**
     * Deterministic A-Z bucket key for a song title: first letter uppercased,
     * anything non A-Z (digits, symbols, empty) folds into "#".
     */
    public static String bucketKeyForTitle(String title) {
        if (title == null) return "#";
        String t = title.trim();
        if (t.length() == 0) return "#";
        // Only the first non-blank character counts. Letters outside A-Z, such as accented ones,
        // fall into "#".
        char c = Character.toUpperCase(t.charAt(0));
        return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
    }

    /** Container id for one bucket, e.g. "tab/all_songs/az/Q". */
    public static String allSongsBucketId(String bucketKey) {
        // The key is URL-encoded, so "#" is stored as "%23" and allSongsBucketKey decodes it back.
        return ALL_SONGS_BUCKET_PREFIX + encode(bucketKey);
    }

    /** The bucket key for a container id, or null when it is not a bucket id. */
    public static String allSongsBucketKey(String mediaId) {
        if (mediaId != null && mediaId.startsWith(ALL_SONGS_BUCKET_PREFIX)) {
            return decode(mediaId.substring(ALL_SONGS_BUCKET_PREFIX.length()));
        }
        return null;
    }

    /**
     * The distinct bucket keys that actually contain titles, in order A-Z
     * then "#"; empty buckets are omitted.
     */
    public static List<String> allSongsBucketKeys(List<String> titles) {
        List<String> result = new ArrayList<>();
        try {
            // A set is used because only presence matters. The output order comes from the A-Z
            // loop, not from input order, so "#" is always last.
            Set<String> present = new HashSet<>();
            for (String title : nonNull(titles)) present.add(bucketKeyForTitle(title));
            for (char c = 'A'; c <= 'Z'; c++) {
                String key = String.valueOf(c);
                if (present.contains(key)) result.add(key);
            }
            if (present.contains("#")) result.add("#");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // ---------------------------------------------------------------
    // Local library list tabs (Albums / Artists / Playlists / All Songs)
    // ---------------------------------------------------------------

    /** True only for the local-library list tabs (never radio). */
    public static boolean isLocalLibraryTab(String parentId) {
        return TAB_PLAYLISTS.equals(parentId) || TAB_ALBUMS.equals(parentId)
                || TAB_ARTISTS.equals(parentId) || TAB_ALL_SONGS.equals(parentId);
    }

    /**
     * Whether an empty children result for {@code parentId} should be reported
     * as an error: only in library mode, for a local list tab, with the library
     * empty and nothing selected.
     */
    public static boolean shouldSurfaceEmptyLibraryError(boolean radioMode, String parentId,
            boolean libraryEmpty, boolean somethingSelected) {
        // All four conditions must hold; radio tabs never count because isLocalLibraryTab excludes
        // them.
        return !radioMode && libraryEmpty && !somethingSelected
                && isLocalLibraryTab(parentId);
    }

    // ---------------------------------------------------------------
    // Voice search: pure fuzzy-match logic (title + artist)
    // ---------------------------------------------------------------

    /** Result of a successful voice match: which collection + index. */
    public static class VoiceSearchResult {
        public final String type;   // TYPE_SONG, TYPE_PLAYLIST, TYPE_ALBUM, TYPE_ARTIST or TYPE_STATION
        public final int index;     // index into the matching list
        VoiceSearchResult(String type, int index) { this.type = type; this.index = index; }
    }

    /**
     * Best-matching index for a spoken query against a list of candidate titles
     * (optionally weighed against an artist), or -1. Scoring (higher wins):
     *   - exact title match                         : 100
     *   - title starts with query                   : 80
     *   - title contains query                      : 60
     *   - artist exact / contains                   : 50 / 30
     *   - title (over 3 chars) is substring of query : 20
     */
    public static int findBestMatchIndex(String query, List<String> titles, List<String> artists) {
        int[] res = bestMatchWithScore(query, titles, artists);
        return res[0];
    }

    /** Returns {index, score} for an index into the pool, or {-1, 0} on no match. */
    private static int[] bestMatchWithScore(String query, List<String> titles, List<String> artists) {
        try {
            if (query == null || titles == null) return new int[]{-1, 0};
            // Locale.US keeps lower-casing stable across device locales, e.g. the Turkish dotless
            // i.
            String q = query.trim().toLowerCase(java.util.Locale.US);
            if (q.length() == 0) return new int[]{-1, 0};
            int best = -1;
            int bestScore = 0;
            for (int i = 0; i < titles.size(); i++) {
                // A null title becomes "", which matches nothing: "" equals, starts or contains no
                // non-empty query, and the substring tier needs a length over 3.
                String title = titles.get(i) == null ? "" : titles.get(i).toLowerCase(java.util.Locale.US);
                String artist = (artists != null && i < artists.size() && artists.get(i) != null)
                        ? artists.get(i).toLowerCase(java.util.Locale.US) : "";
                int score;
                // The first tier that matches decides, so a title hit always outranks an artist
                // hit. For query "love" a title "lovely" scores 80 even when the artist is exactly
                // "love".
                if (title.equals(q)) score = 100;
                else if (title.startsWith(q)) score = 80;
                else if (title.contains(q)) score = 60;
                else if (artist.equals(q)) score = 50;
                else if (artist.contains(q)) score = 30;
                else if (q.contains(title) && title.length() > 3) score = 20;
                else score = 0;
                // Strictly greater keeps the first index among equal scores, so the earliest
                // candidate wins ties.
                if (score > bestScore) { bestScore = score; best = i; }
            }
            return new int[]{best, bestScore};
        } catch (Exception e) {
            e.printStackTrace();
            return new int[]{-1, 0};
        }
    }

    /**
     * Top-N ranked match indices (score descending) with a score above zero.
     * Same scoring as findBestMatchIndex.
     */
    public static List<Integer> rankMatches(String query, List<String> titles, List<String> artists, int max) {
        List<Integer> out = new ArrayList<>();
        // Invalid input returns an empty list instead of throwing; max <= 0 asks for no results.
        if (query == null || titles == null || max <= 0) return out;
        try {
            String q = query.trim().toLowerCase(java.util.Locale.US);
            if (q.length() == 0) return out;
            List<int[]> scored = new ArrayList<>();
            for (int i = 0; i < titles.size(); i++) {
                String title = titles.get(i) == null ? "" : titles.get(i).toLowerCase(java.util.Locale.US);
                String artist = (artists != null && i < artists.size() && artists.get(i) != null)
                        ? artists.get(i).toLowerCase(java.util.Locale.US) : "";
                int score;
                if (title.equals(q)) score = 100;
                else if (title.startsWith(q)) score = 80;
                else if (title.contains(q)) score = 60;
                else if (artist.equals(q)) score = 50;
                else if (artist.contains(q)) score = 30;
                else if (q.contains(title) && title.length() > 3) score = 20;
                else score = 0;
                if (score > 0) scored.add(new int[]{i, score});
            }
            // Scores lie between 0 and 100, so subtracting cannot overflow. Collections.sort is
            // stable, so equal scores keep their list order.
            java.util.Collections.sort(scored, new java.util.Comparator<int[]>() {
                @Override public int compare(int[] a, int[] b) { return b[1] - a[1]; }
            });
            for (int i = 0; i < scored.size() && i < max; i++) out.add(scored.get(i)[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Best match index against a single field list (e.g. playlist names, station
     * names) — exact>startsWith>contains>substring scoring, no artist tier.
     * Returns -1 on no match.
     */
    public static int findBestFieldMatchIndex(String query, List<String> values) {
        return bestFieldMatchWithScore(query, values)[0];
    }

    private static int[] bestFieldMatchWithScore(String query, List<String> values) {
        try {
            if (query == null || values == null) return new int[]{-1, 0};
            String q = query.trim().toLowerCase(java.util.Locale.US);
            if (q.length() == 0) return new int[]{-1, 0};
            int best = -1;
            int bestScore = 0;
            for (int i = 0; i < values.size(); i++) {
                String candidate = values.get(i) == null ? "" : values.get(i).trim().toLowerCase(java.util.Locale.US);
                // Blank candidates are skipped so they never win through the substring tier.
                if (candidate.length() == 0) continue;
                int score;
                if (candidate.equals(q)) score = 100;
                else if (candidate.startsWith(q)) score = 80;
                else if (candidate.contains(q)) score = 60;
                else if (q.contains(candidate) && candidate.length() > 3) score = 40;
                else score = 0;
                if (score > bestScore) { bestScore = score; best = i; }
            }
            return new int[]{best, bestScore};
        } catch (Exception e) {
            e.printStackTrace();
            return new int[]{-1, 0};
        }
    }

    /**
     * Voice search honoring the media-voice hierarchy fields. Present fields are
     * tried in order: title (with artist weighing), playlist, album, genre,
     * artist. Only if none matches is the free-text query used: the best score
     * wins across songs and stations (ties go to the song). Returns null on no
     * match.
     */
    public static VoiceSearchResult resolveVoiceSearch(String query,
                                                       String extraTitle,
                                                       String extraAlbum,
                                                       String extraArtist,
                                                       String extraGenre,
                                                       String extraPlaylist,
                                                       List<String> songTitles,
                                                       List<String> songArtists,
                                                       List<String> songAlbums,
                                                       List<String> songGenres,
                                                       List<String> playlistNames,
                                                       List<String> stationNames) {
        try {
            // 1) Explicit hierarchy fields.
            if (notBlank(extraTitle)) {
                int i = findBestMatchIndex(extraTitle, songTitles, songArtists);
                if (i >= 0) return new VoiceSearchResult(TYPE_SONG, i);
            }
            if (notBlank(extraPlaylist)) {
                int i = findBestFieldMatchIndex(extraPlaylist, playlistNames);
                if (i >= 0) return new VoiceSearchResult(TYPE_PLAYLIST, i);
            }
            if (notBlank(extraAlbum)) {
                // The index points into the per-song album list, so it names a song row whose
                // album matched, not an album list.
                int i = findBestFieldMatchIndex(extraAlbum, songAlbums);
                if (i >= 0) return new VoiceSearchResult(TYPE_ALBUM, i);
            }
            if (notBlank(extraGenre)) {
                // Genre maps to the index of the first best-matching song and is returned as a
                // song.
                int i = findBestFieldMatchIndex(extraGenre, songGenres);
                if (i >= 0) return new VoiceSearchResult(TYPE_SONG, i);
            }
            if (notBlank(extraArtist)) {
                // The index is into songArtists, i.e. a song position that the caller resolves to
                // its artist.
                int i = findBestFieldMatchIndex(extraArtist, songArtists);
                if (i >= 0) return new VoiceSearchResult(TYPE_ARTIST, i);
            }
            // 2) Free-text fallback: a station wins only with a strictly
            // higher score than the best song.
            int[] song = bestMatchWithScore(query, songTitles, songArtists);
            int[] station = bestFieldMatchWithScore(query, stationNames);
            // With equal scores the song is returned. A null or blank query gives both searches -1
            // and the method returns null.
            if (station[0] >= 0 && station[1] > song[1]) {
                return new VoiceSearchResult(TYPE_STATION, station[0]);
            }
            if (song[0] >= 0) return new VoiceSearchResult(TYPE_SONG, song[0]);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean notBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private static String encode(String raw) {
        try {
            // A null value encodes as "", so a null id produces ids such as "song/" that
            // parseMediaId rejects.
            return URLEncoder.encode(raw == null ? "" : raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 support is required on every Java platform, so this fallback is not expected
            // to run.
            return raw;
        }
    }

    private static String decode(String enc) {
        try {
            // Decoding turns "+" into a space, matching what URLEncoder writes for spaces.
            return URLDecoder.decode(enc == null ? "" : enc, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return enc;
        }
    }

    public static <T> List<T> nonNull(List<T> maybe) {
        // The fallback list is a fresh empty list; adding to it does not change the caller's null.
        return maybe == null ? new LinkedList<T>() : maybe;
    }

    /**
     * Whether the flat "Songs" tab should be split into A-Z buckets for a library
     * of this many songs.
     */
    public static boolean shouldBucketAllSongs(int songCount) {
        // Strictly greater: exactly 400 songs still shows one flat list, 401 switches to buckets.
        return songCount > ALL_SONGS_FLAT_LIMIT;
    }
}
