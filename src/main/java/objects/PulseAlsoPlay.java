package objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the "also play" manifest, which arrives as an already parsed
 * JSONObject:
 *
 *   stations  : [["name","stationuuid","tags","cc"], ...]
 *   byStation : [[stationKey, [[stationIdx, users], ...]], ...]
 *   byTag     : [[tagKey, [["all", [[stationIdx, w], ...]], ["<CC>", [...]], ...]], ...]
 */
public final class PulseAlsoPlay {

    /** In-country tag rows need this many neighbours before they show. */
    public static final int COUNTRY_MIN = 3;

    private PulseAlsoPlay() {}

    private static JSONArray pair(JSONArray pairs, String want) {
        if (pairs == null || want == null || want.isEmpty()) return null;
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray p = pairs.optJSONArray(i);
            // Only rows with at least a key and a value are considered; the first matching key
            // wins when keys repeat.
            if (p != null && p.length() >= 2 && want.equals(p.optString(0, null)))
                return p.optJSONArray(1);
        }
        return null;
    }

    /**
     * Neighbours of the playing station, looked up by uuid and, failing that,
     * by name key. Dedupes by base name + country.
     */
    public static List<Entry> forStation(JSONObject data, String stationUuid,
                                         String stationName, Set<String> exclude) {
        JSONArray byStation = data == null ? null : data.optJSONArray("byStation");
        JSONArray nb = null;
        // The uuid is trimmed and lower-cased before lookup; the name falls back to
        // PulseCommunity.key, the same key form used for tags.
        if (stationUuid != null && !stationUuid.trim().isEmpty())
            nb = pair(byStation, stationUuid.trim().toLowerCase(Locale.ROOT));
        if (nb == null && stationName != null)
            nb = pair(byStation, PulseCommunity.key(stationName));
        return entries(data, nb, exclude);
    }

    /** One tag's worth of neighbours: the tag itself + the rows. */
    public static final class TagRow {
        public final String tag;
        /** An ISO country code, or null for worldwide. */
        public final String country;
        public final List<Entry> entries;
        TagRow(String tag, String country, List<Entry> entries) {
            this.tag = tag; this.country = country; this.entries = entries;
        }
    }

    /**
     * The first tag with usable rows, walking the tags in order: in-country
     * with at least COUNTRY_MIN stations, else the global row, else the next
     * tag. Null when nothing qualifies.
     */
    public static TagRow forTags(JSONObject data, List<String> tagSequence,
                                 String countryIso, Set<String> exclude) {
        if (data == null || tagSequence == null) return null;
        JSONArray byTag = data.optJSONArray("byTag");
        for (String tag : tagSequence) {
            JSONArray tagRow = pair(byTag, PulseCommunity.key(tag));
            if (tagRow == null) continue;
            if (countryIso != null && !countryIso.trim().isEmpty()) {
                String cc = countryIso.trim().toUpperCase(Locale.ROOT);
                // Exclusion and deduplication run before the count, so a country row with 4 raw
                // neighbours of which 2 are excluded falls short of COUNTRY_MIN and the global row
                // is tried.
                List<Entry> inCountry = entries(data, pair(tagRow, cc), exclude);
                if (inCountry.size() >= COUNTRY_MIN)
                    return new TagRow(tag, cc, inCountry);
            }
            List<Entry> global = entries(data, pair(tagRow, "all"), exclude);
            // An empty global row moves on to the next tag rather than ending the search, so a
            // later tag can still answer.
            if (!global.isEmpty()) return new TagRow(tag, null, global);
        }
        return null;
    }

    /** The uuids of the given entries, in order. */
    public static List<String> uuids(Collection<Entry> entries) {
        List<String> out = new ArrayList<>();
        if (entries == null) return out;
        for (Entry e : entries) out.add(e.uuid);
        return out;
    }

    private static List<Entry> entries(JSONObject data, JSONArray neighbours,
                                       Set<String> exclude) {
        List<Entry> out = new ArrayList<>();
        JSONArray stations = data == null ? null : data.optJSONArray("stations");
        if (neighbours == null || stations == null) return out;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < neighbours.length(); i++) {
            JSONArray nb = neighbours.optJSONArray(i);
            if (nb == null || nb.length() < 2) continue;
            // A missing or non-numeric index becomes -1, which optJSONArray answers with null, so
            // the row is skipped.
            JSONArray s = stations.optJSONArray(nb.optInt(0, -1));
            if (s == null) continue;
            String uuid = str(s, 1);
            if (uuid == null) continue;
            String name = str(s, 0);
            String base = StationSuggest.baseName(name);
            String cc = str(s, 3);
            // One answer per logical station: the first variant wins.
            if (base != null && !seen.add(base + "|" + (cc == null ? "" : cc))) continue;
            // Skip stations matching any of the excluded uuid, name or base-name keys.
            if (exclude != null) {
                // Exclusion keys are prefixed by kind, "u:" for uuids and "b:" for base names, so
                // the caller must build its set with the same prefixes and lower-cased uuids.
                if (exclude.contains("u:" + uuid.toLowerCase(Locale.ROOT))) continue;
                if (name != null
                        && exclude.contains(StationSuggest.keyOf(null, name, null))) continue;
                if (base != null && exclude.contains("b:" + base)) continue;
            }
            // Users below zero are clamped to 0 and missing ones count as 0; tagsCsv falls back to
            // "" while name and country may stay null.
            out.add(new Entry(name, uuid.toLowerCase(Locale.ROOT),
                    str(s, 2) == null ? "" : str(s, 2), str(s, 3),
                    Math.max(0, nb.optInt(1, 0))));
        }
        return out;
    }

    /** The trimmed string at idx, or null when it is JSON null, missing or blank. */
    private static String str(JSONArray a, int idx) {
        // Checked before optString, which would otherwise return the text "null" for a JSON null.
        if (a.isNull(idx)) return null;
        String v = a.optString(idx, "").trim();
        return v.isEmpty() ? null : v;
    }

    /** One neighbour station. */
    public static final class Entry {
        public final String name;
        public final String uuid;
        public final String tagsCsv;
        public final String country;
        /** The neighbour row's count or weight, never negative. */
        public final int users;
        Entry(String name, String uuid, String tagsCsv, String country, int users) {
            this.name = name; this.uuid = uuid; this.tagsCsv = tagsCsv;
            this.country = country; this.users = users;
        }
    }
}
