package managers.pulse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The merge of a pending usage delta into the server copy.
 *
 * Additive numbers add ({@link #COUNTERS}, {@link #COUNT_MAPS}, the weekly/monthly
 * totals), listings merge by id summing their play counts, and the fields in
 * {@link #LATEST} are replaced by the delta's values.
 */
public final class PulseMerge {

    private PulseMerge() {
    }

    // ==================== field classes ====================

    static final String[] COUNTERS = {"sessionCount", "totalSongsPlayed", "songPlays",
            "totalRadioStationsPlayed", "totalListeningTime", "totalRadioTime", "songSeconds", "radioSeconds"};

    static final String[] COUNT_MAPS = {"playCounts", "radioPlayCounts", "listeningHours",
            "equalizerUsage", "pitchShiftUsage"};

    static final String[] LATEST = {"lastPlayedSong", "lastPlayedRadio", "lastSession"};

    static final String[] PERIOD_FIELDS = {"sessions", "playTime", "songsPlayed", "radioTime"};

    // ==================== merge ====================

    /**
     * The delta's count-map entries as nested increments, keyed {@code "field.key"}.
     *
     * Empty keys, keys containing {@code '.'} or {@code '$'}, and zero counts are
     * skipped.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> nestedIncrements(Map<String, Object> delta) {
        // Insertion order is kept so increments reach the row in the order of COUNT_MAPS and then
        // of each map's own keys.
        Map<String, Integer> increments = new LinkedHashMap<>();
        if (delta == null) {
            return increments;
        }
        for (String field : COUNT_MAPS) {
            Object value = delta.get(field);
            if (!(value instanceof Map)) {
                continue;
            }
            Map<String, Object> counts = (Map<String, Object>) value;
            for (Map.Entry<String, Object> entry : counts.entrySet()) {
                String key = entry.getKey();
                // A '.' in the key would split the "field.key" path into an extra level, and '$'
                // keys are left out too, so such entries never become nested increments.
                if (key == null || key.isEmpty() || key.indexOf('.') >= 0 || key.indexOf('$') >= 0) {
                    continue;
                }
                int n = PulseUsage.num(entry.getValue());
                // A zero count is dropped rather than sent as an increment of 0.
                if (n != 0) {
                    increments.put(field + "." + key, n);
                }
            }
        }
        return increments;
    }

    /**
     * Merges {@code delta} into a copy of {@code base} and returns it; neither is mutated.
     *
     * @param base  what the server currently holds
     * @param delta what this device recorded since it last reached the server
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> delta) {
        // With a null base the merge starts from an empty map, so the result is the delta applied
        // to nothing.
        Map<String, Object> merged = deepCopy(base == null ? new LinkedHashMap<String, Object>() : base);
        // An empty or null delta still returns a fresh copy, never base itself.
        if (delta == null || delta.isEmpty()) {
            return merged;
        }

        // Counts add.
        for (String counter : COUNTERS) {
            if (delta.containsKey(counter)) {
                // Counters add even when the server holds none; for example base sessionCount 3
                // and delta 2 give 5.
                PulseUsage.addNumber(merged, counter, PulseUsage.num(delta.get(counter)));
            }
        }

        // Count maps sum key by key.
        for (String field : COUNT_MAPS) {
            if (delta.get(field) instanceof Map) {
                // addMap reads the delta map only, so keys with '.' or '$' still sum into the
                // merged map here; only nestedIncrements filters them.
                addMap(PulseUsage.map(merged, field), (Map<String, Object>) delta.get(field));
            }
        }

        // Weekly/monthly totals add per period.
        for (String field : new String[]{"weeklyStats", "monthlyStats"}) {
            if (!(delta.get(field) instanceof Map)) {
                continue;
            }
            Map<String, Object> stats = PulseUsage.map(merged, field);
            Map<String, Object> incoming = (Map<String, Object>) delta.get(field);
            for (Map.Entry<String, Object> period : incoming.entrySet()) {
                if (!(period.getValue() instanceof Map)) {
                    continue;
                }
                // A period the server lacks gets a new empty map, and each PERIOD_FIELDS entry
                // then starts at 0.
                Map<String, Object> kept = PulseUsage.map(stats, period.getKey());
                Map<String, Object> now = (Map<String, Object>) period.getValue();
                for (String f : PERIOD_FIELDS) {
                    // Seeding 0 means every period map carries all four fields after a merge, even
                    // ones the delta left out.
                    if (!kept.containsKey(f)) {
                        kept.put(f, 0);
                    }
                    PulseUsage.addNumber(kept, f, PulseUsage.num(now.get(f)));
                }
            }
        }

        // What was last played is taken from the delta.
        for (String field : LATEST) {
            if (delta.containsKey(field)) {
                // Replaced, not added; a null in the delta replaces the server value with null.
                merged.put(field, deepCopyValue(delta.get(field)));
            }
        }

        // Listings merge by id and sum their play counts.
        if (delta.get("topTracks") instanceof List) {
            List<Map<String, Object>> tracks = PulseUsage.list(merged, "topTracks");
            mergeList(tracks, (List<Map<String, Object>>) delta.get("topTracks"), 50);
            // Favorites are recomputed from the capped track list, so they only reflect tracks
            // that survived the cut of 50.
            merged.put("favoriteArtists", PulseUsage.favoriteArtists(tracks));
            merged.put("favoriteGenres", PulseUsage.favoriteGenres(tracks));
        }
        if (delta.get("topRadioStations") instanceof List) {
            List<Map<String, Object>> stations = PulseUsage.list(merged, "topRadioStations");
            mergeList(stations, (List<Map<String, Object>>) delta.get("topRadioStations"), 50);
            merged.put("favoriteRadioStations", PulseUsage.favoriteStations(stations));
        }

        // Pitch history: take the delta's settings, add the two usage counts and
        // keep the earliest known createdAt.
        if (delta.get("pitchHistory") instanceof Map) {
            Map<String, Object> history = PulseUsage.map(merged, "pitchHistory");
            Map<String, Object> incoming = (Map<String, Object>) delta.get("pitchHistory");
            for (Map.Entry<String, Object> e : incoming.entrySet()) {
                if (!(e.getValue() instanceof Map)) {
                    continue;
                }
                Map<String, Object> work = (Map<String, Object>) e.getValue();
                Map<String, Object> kept = PulseUsage.map(history, e.getKey());
                int count = PulseUsage.num(kept.get("usageCount")) + PulseUsage.num(work.get("usageCount"));
                // The server's createdAt wins even when it holds null; the delta's value is used
                // only when the key is absent.
                Object created = kept.containsKey("createdAt") ? kept.get("createdAt") : work.get("createdAt");
                for (Map.Entry<String, Object> setting : work.entrySet()) {
                    // Settings from the delta overwrite kept ones, including any usageCount and
                    // createdAt, which are then restored below.
                    kept.put(setting.getKey(), deepCopyValue(setting.getValue()));
                }
                kept.put("usageCount", count);
                if (created != null) {
                    kept.put("createdAt", created);
                }
            }
        }

        return merged;
    }

    /**
     * Merges entries of {@code delta} into {@code target} by their {@code id}: an id
     * already present gets the two play counts summed, the delta's lastPlayed, and any
     * fields it was missing; one not present is appended. The list is sorted and
     * capped after the merge.
     */
    static void mergeList(List<Map<String, Object>> target, List<Map<String, Object>> delta, int cap) {
        for (Map<String, Object> incoming : delta) {
            String id = PulseUsage.str(incoming.get("id"));
            // Entries without an id cannot be matched and are dropped.
            if (id == null) {
                continue;
            }
            Map<String, Object> kept = PulseUsage.findById(target, id);
            if (kept == null) {
                // A copy is appended so later merges into target never change the caller's delta.
                target.add(deepCopy(incoming));
                continue;
            }
            // The count adds; other fields are only filled in where missing.
            int total = PulseUsage.num(kept.get("playCount")) + PulseUsage.num(incoming.get("playCount"));
            for (Map.Entry<String, Object> field : incoming.entrySet()) {
                if (field.getKey().equals("playCount") || field.getKey().equals("id")) {
                    continue;
                }
                // lastPlayed always takes the delta's value; any other field the server already
                // holds is kept as is.
                if (field.getKey().equals("lastPlayed") || !kept.containsKey(field.getKey())) {
                    kept.put(field.getKey(), deepCopyValue(field.getValue()));
                }
            }
            kept.put("playCount", total);
        }
        // Sorting and capping run on every call, even when no entry was added.
        PulseUsage.sortAndCap(target, cap);
    }

    static void addMap(Map<String, Object> target, Map<String, Object> delta) {
        for (Map.Entry<String, Object> e : delta.entrySet()) {
            // Keys the target lacks are created by addNumber from the delta's count.
            PulseUsage.addNumber(target, e.getKey(), PulseUsage.num(e.getValue()));
        }
    }

    /**
     * A copy whose containers are new, so merging never reaches back into the source.
     */
    static Map<String, Object> deepCopy(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            out.put(e.getKey(), deepCopyValue(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object deepCopyValue(Object v) {
        if (v instanceof Map) {
            return deepCopy((Map<String, Object>) v);
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                out.add(deepCopyValue(o));
            }
            return out;
        }
        // Other values are shared as they are.
        return v;
    }
}
