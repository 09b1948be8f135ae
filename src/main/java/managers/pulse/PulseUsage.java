/*
 * Keeps a user's listening statistics in one nested string-keyed map that the event methods update
 * in place and that load and asMap exchange with storage. Each event bumps counters through
 * addNumber, which reads any stored number or numeric string and writes back an int, while map and
 * list create nested containers on first use. Song and radio plays also refresh a top list sorted
 * by play count and capped, and then rebuild the favourite artists, genres or stations from it on
 * every play. Session, song-play and listening-time events also add to week and month buckets
 * whose keys are built in the configured timezone.
 */
package managers.pulse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * User-behaviour aggregates. A user's listening counts/times, plus derived
 * top tracks / artists / genres / stations, hourly state, period stats,
 * pitch usage and equalizer usage. The timezone and "now" are passed in.
 */
public final class PulseUsage {

    /**
     * Caps applied through sortAndCap: 50 top tracks and 50 top stations, with 20 favourite
     * artists, 15 favourite genres and 20 favourite stations derived from those lists.
     */
    public static final int TOP_TRACKS = 50;
    public static final int FAVORITE_ARTISTS = 20;
    public static final int FAVORITE_GENRES = 15;
    public static final int TOP_STATIONS = 50;
    public static final int FAVORITE_STATIONS = 20;

    /**
     * In this class UNKNOWN_ARTIST is only compared against in cleanGenre, where a genre carrying
     * that text counts as missing.
     */
    public static final String UNKNOWN_ARTIST = "Unknown Artist";
    public static final String UNKNOWN_GENRE = "Unknown Genre";

    /** 2-hour cap on a single listening segment. */
    public static final int MAX_LISTEN_SECONDS = 7200;

    /**
     * Every statistic lives here; the nested containers created here are LinkedHashMaps and
     * ArrayLists, so keys keep their insertion order.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    private final TimeZone zone;
    /**
     * These two de-duplication markers are held outside data, so load and clear leave them
     * untouched, and a new instance counts the first preset or pitch bucket again.
     */
    private String lastEqPreset;
    private String lastPitchKey;

    public PulseUsage(TimeZone zone) {
        // A null zone falls back to the JVM default timezone.
        this.zone = zone != null ? zone : TimeZone.getDefault();
    }

    /** The live usage map (reference). {@link #isEmpty()} mirrors "is no usage here yet". */
    public Map<String, Object> asMap() { return data; }

    public boolean isEmpty() { return data.isEmpty(); }

    public void clear() { data.clear(); }

    /** Seed from a saved usage map. */
    public void load(Map<String, Object> usage) {
        // load replaces the contents rather than merging them; putAll copies only the top level,
        // so nested maps and lists stay shared with the caller's map and later events change them
        // too.
        data.clear();
        if (usage != null) data.putAll(usage);
    }

    // ---- events -------------------------------------------------------

    public void sessionStarted(long nowMillis) {
        addNumber(data, "sessionCount", 1);
        data.put("lastSession", PulseKeys.isoUtc(nowMillis));
        period(nowMillis, "sessions", 1);
    }

    public void songPlayed(String filePath, String title, String artist, String album,
                           String genre, long nowMillis) {
        // A blank path is ignored entirely, so no counter or period stat moves.
        if (isBlank(filePath)) return;
        String id = PulseKeys.sanitizeKey(filePath);

        Map<String, Object> plays = map(data, "playCounts");
        // newCount comes from playCounts, which is never capped, so a track that fell out of
        // topTracks and comes back returns with its full cumulative count.
        int newCount = addNumber(plays, id, 1);

        addNumber(data, "totalSongsPlayed", 1);
        // Mirror of totalSongsPlayed.
        addNumber(data, "songPlays", 1);

        Map<String, Object> last = new LinkedHashMap<>();
        last.put("title", nz(title));
        last.put("artist", nz(artist));
        last.put("filePath", filePath);
        last.put("id", filePath);
        last.put("playedAt", PulseKeys.isoUtc(nowMillis));
        data.put("lastPlayedSong", last);

        List<Map<String, Object>> top = list(data, "topTracks");
        Map<String, Object> existing = findById(top, id);
        // An existing entry keeps the title, artist, album and genre from its first play; only
        // playCount and lastPlayed are refreshed.
        if (existing == null) {
            existing = new LinkedHashMap<>();
            existing.put("id", id);
            existing.put("title", nz(title));
            existing.put("artist", nz(artist));
            existing.put("album", nz(album));
            existing.put("genre", cleanGenre(genre, artist));
            top.add(existing);
        }
        existing.put("playCount", newCount);
        existing.put("lastPlayed", PulseKeys.isoUtc(nowMillis));
        // The sort is stable and a new entry is appended at the end, so with 50 entries already
        // present, a new track whose count is no higher than the last one sorts last and is
        // removed at once.
        sortAndCap(top, TOP_TRACKS);

        // Favourites are rebuilt only from the capped top list, so plays of tracks outside the top
        // 50 do not count toward artists or genres.
        data.put("favoriteArtists", favoriteArtists(top));
        data.put("favoriteGenres", favoriteGenres(top));

        period(nowMillis, "songsPlayed", 1);
    }

    public void radioPlayed(String stationUuid, String name, String country, List<String> tags,
                            long nowMillis) {
        // A blank station id is ignored, so no radio counter moves.
        if (isBlank(stationUuid)) return;
        String id = PulseKeys.sanitizeKey(stationUuid);

        Map<String, Object> plays = map(data, "radioPlayCounts");
        int newCount = addNumber(plays, id, 1);

        addNumber(data, "totalRadioStationsPlayed", 1);

        Map<String, Object> last = new LinkedHashMap<>();
        last.put("name", nz(name));
        last.put("country", nz(country));
        last.put("stationuuid", stationUuid);
        last.put("playedAt", PulseKeys.isoUtc(nowMillis));
        data.put("lastPlayedRadio", last);

        List<Map<String, Object>> top = list(data, "topRadioStations");
        Map<String, Object> existing = findById(top, id);
        if (existing == null) {
            existing = new LinkedHashMap<>();
            existing.put("id", id);
            existing.put("name", nz(name));
            existing.put("country", nz(country));
            // The tags list is copied, so later changes to the caller's list do not reach the
            // stored entry.
            existing.put("tags", tags == null ? new ArrayList<String>() : new ArrayList<>(tags));
            top.add(existing);
        }
        existing.put("playCount", newCount);
        existing.put("lastPlayed", PulseKeys.isoUtc(nowMillis));
        sortAndCap(top, TOP_STATIONS);

        // favoriteStations takes the first 20 entries of the list that was just sorted.
        data.put("favoriteRadioStations", favoriteStations(top));
    }

    public void listened(int seconds, boolean onRadio, long nowMillis) {
        // Out-of-range segments are dropped rather than clamped: 0, a negative value or 7201
        // seconds adds nothing anywhere.
        if (seconds <= 0 || seconds > MAX_LISTEN_SECONDS) return;
        addNumber(data, onRadio ? "totalRadioTime" : "totalListeningTime", seconds);
        addNumber(data, onRadio ? "radioSeconds" : "songSeconds", seconds);
        // Every accepted segment is also added to an hour-of-day bucket, keyed in the configured
        // timezone.
        addNumber(map(data, "listeningHours"), PulseKeys.hourKey(nowMillis, zone), seconds);
        period(nowMillis, onRadio ? "radioTime" : "playTime", seconds);
    }

    public void pitchCommitted(double targetHz, double baseHz, String songPath, boolean onRadio,
                               String title, String artist, String album, String country, long nowMillis) {
        // Written as a negation so that NaN, which fails every comparison, is rejected along with
        // zero and negative values.
        if (!(targetHz > 0)) return;
        String bucket = PulseKeys.freqKey(targetHz);
        // Only a change of bucket is counted: committing buckets A, A, B, A adds 2 to A and 1 to
        // B.
        if (!bucket.equals(lastPitchKey)) {
            addNumber(map(data, "pitchShiftUsage"), bucket, 1);
            lastPitchKey = bucket;
        }
        // The usage count above is recorded even without a path; the per-content history below
        // needs one.
        if (isBlank(songPath)) return;
        String key = PulseKeys.sanitizeKey(songPath);
        // There is one history record per sanitised path; each commit overwrites its fields,
        // createdAt is set only once and usageCount grows on every call, even for a repeated
        // bucket.
        Map<String, Object> hist = map(map(data, "pitchHistory"), key);
        hist.put("contentId", songPath);
        hist.put("contentType", onRadio ? "radio" : "song");
        hist.put("contentTitle", nz(title));
        hist.put("contentArtist", nz(artist));
        hist.put("contentAlbum", nz(album));
        hist.put("contentCountry", nz(country));
        hist.put("targetPitch", targetHz);
        // A zero or negative base leaves any earlier basePitch in place.
        if (baseHz > 0) hist.put("basePitch", baseHz);
        hist.put("updatedAt", PulseKeys.isoUtc(nowMillis));
        hist.put("lastModified", nowMillis);
        if (!hist.containsKey("createdAt")) hist.put("createdAt", PulseKeys.isoUtc(nowMillis));
        addNumber(hist, "usageCount", 1);
    }

    public void equalizerPreset(String preset, boolean enabled) {
        // A disabled call neither counts nor resets lastEqPreset, so switching the equalizer off
        // and on with the same preset is not counted again.
        if (!enabled) return;
        String normalised = isBlank(preset) ? "custom" : preset;
        if (normalised.equals(lastEqPreset)) return; // same preset as last time is not counted again
        lastEqPreset = normalised;
        addNumber(map(data, "equalizerUsage"), PulseKeys.sanitizeKey(normalised), 1);
    }

    // ---- derived lists -------------------------------------------------

    public static List<Map<String, Object>> favoriteArtists(List<Map<String, Object>> topTracks) {
        Map<String, Integer> plays = new LinkedHashMap<>();
        for (Map<String, Object> track : topTracks) {
            String artist = str(track.get("artist"));
            if (artist == null) continue;
            artist = artist.trim();
            if (artist.isEmpty()) continue;
            // Counts are summed per trimmed artist: two tracks by the same artist with 3 and 4
            // plays give 7.
            plays.put(artist, (plays.containsKey(artist) ? plays.get(artist) : 0) + num(track.get("playCount")));
        }
        return rank(plays, "artist", FAVORITE_ARTISTS);
    }

    public static List<Map<String, Object>> favoriteGenres(List<Map<String, Object>> topTracks) {
        Map<String, Integer> plays = new LinkedHashMap<>();
        for (Map<String, Object> track : topTracks) {
            // Every track contributes, and missing or artist-equal genres are pooled under
            // UNKNOWN_GENRE.
            String genre = cleanGenre(str(track.get("genre")), str(track.get("artist")));
            plays.put(genre, (plays.containsKey(genre) ? plays.get(genre) : 0) + num(track.get("playCount")));
        }
        return rank(plays, "genre", FAVORITE_GENRES);
    }

    public static List<Map<String, Object>> favoriteStations(List<Map<String, Object>> topStations) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Relies on the input already being sorted by playCount, because it only takes the first
        // entries.
        for (int i = 0; i < topStations.size() && i < FAVORITE_STATIONS; i++) {
            Map<String, Object> s = topStations.get(i);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", s.get("id"));
            o.put("name", s.get("name"));
            o.put("country", s.get("country"));
            o.put("playCount", s.get("playCount"));
            out.add(o);
        }
        return out;
    }

    /** Prefer explicit genre; a genre equal to the artist counts as unknown. */
    public static String cleanGenre(String genre, String artist) {
        if (genre == null) return UNKNOWN_GENRE;
        genre = genre.trim();
        if (genre.isEmpty() || genre.equals(UNKNOWN_ARTIST)) return UNKNOWN_GENRE;
        // The artist is not trimmed here: cleanGenre(" Rock ", "Rock") trims the genre to "Rock",
        // which equals the artist, so it returns UNKNOWN_GENRE.
        if (artist != null && genre.equals(artist)) return UNKNOWN_GENRE;
        return genre;
    }

    /** Sort entry maps by their "playCount" desc and cap the list length. */
    public static void sortAndCap(List<Map<String, Object>> entries, int max) {
        Collections.sort(entries, new Comparator<Map<String, Object>>() {
            @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                // Descending by count; Collections.sort is stable, so entries with equal counts
                // keep their existing order.
                return num(b.get("playCount")) - num(a.get("playCount"));
            }
        });
        while (entries.size() > max) entries.remove(entries.size() - 1);
    }

    // ---- internals -----------------------------------------------------

    private static List<Map<String, Object>> rank(Map<String, Integer> counts, String key, int max) {
        // Rows follow the insertion order of counts, so after the stable sort, ties rank in
        // first-seen order.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(key, e.getKey());
            row.put("playCount", e.getValue());
            out.add(row);
        }
        sortAndCap(out, max);
        return out;
    }

    private void period(long nowMillis, String metric, int amount) {
        String week = PulseKeys.weekKey(nowMillis, zone);
        String month = PulseKeys.monthKey(nowMillis, zone);
        // Each metric goes into both the week bucket and the month bucket for the same instant.
        addNumber(bucket(map(data, "weeklyStats"), week), metric, amount);
        addNumber(bucket(map(data, "monthlyStats"), month), metric, amount);
    }

    private static Map<String, Object> bucket(Map<String, Object> stats, String key) {
        Map<String, Object> b = map(stats, key);
        // A bucket without "sessions" gets all four metrics set to zero, so a new bucket always
        // shows every metric.
        if (!b.containsKey("sessions")) {
            b.put("sessions", 0);
            b.put("playTime", 0);
            b.put("songsPlayed", 0);
            b.put("radioTime", 0);
        }
        return b;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        // A non-map value stored under the key is replaced by a new empty map, and the old value
        // is lost.
        if (v instanceof Map) return (Map<String, Object>) v;
        Map<String, Object> created = new LinkedHashMap<>();
        parent.put(key, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        // A non-list value is replaced; the elements of an existing list are cast without any
        // check.
        if (v instanceof List) return (List<Map<String, Object>>) v;
        List<Map<String, Object>> created = new ArrayList<>();
        parent.put(key, created);
        return created;
    }

    static Map<String, Object> findById(List<Map<String, Object>> entries, String id) {
        for (Map<String, Object> e : entries) {
            // Ids are compared through str, so a stored non-string id matches when its text form
            // is equal.
            if (id.equals(str(e.get("id")))) return e;
        }
        return null;
    }

    static int addNumber(Map<String, Object> map, String key, int delta) {
        // A missing or unparseable value counts as 0, so the first call returns delta.
        int total = num(map.get(key)) + delta;
        map.put(key, total);
        return total;
    }

    static int num(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            // Numeric strings are parsed as double and truncated, so "12.9" gives 12; any other
            // string gives 0.
            try { return (int) Double.parseDouble((String) v); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    static String str(Object v) { return v == null ? null : String.valueOf(v); }

    static String nz(String s) { return s == null ? "" : s; }

    static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
