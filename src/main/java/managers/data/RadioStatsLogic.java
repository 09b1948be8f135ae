package managers.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pure aggregation of radio listening stats. Each station is stored as one entry
 * {@code encodedName\tplayCount} (tab-delimited, name URL-encoded so tabs can't occur in it).
 */
public class RadioStatsLogic {
    private static final String ENTRY_SEPARATOR = "\t";

    private RadioStatsLogic() {}

    /** True if any play or at least one second of listening was recorded. */
    public static boolean hasHistory(long count, long listenMillis) {
        return count > 0 || listenMillis >= 1000L;
    }

    /** Adds one play for {@code stationName}; returns the updated entry list. */
    public static ArrayList<String> bumpStationPlay(ArrayList<String> entries, String stationName) {
        if (entries == null) entries = new ArrayList<>();
        // Blank names are not recorded; names are trimmed so "X" and " X " count as one station.
        if (stationName == null || stationName.trim().length() == 0) return entries;
        final String name = stationName.trim();
        for (int i = 0; i < entries.size(); i++) {
            String[] parsed = parseEntry(entries.get(i));
            // Entries that fail to parse are skipped here and kept in the list unchanged.
            if (parsed != null && name.equals(parsed[0])) {
                long plays = parseCount(parsed[1]) + 1;
                entries.set(i, buildEntry(name, plays));
                return entries;
            }
        }
        entries.add(buildEntry(name, 1));
        return entries;
    }

    /** Number of valid station entries. */
    public static int distinctStationCount(List<String> entries) {
        if (entries == null || entries.isEmpty()) return 0;
        int count = 0;
        for (String entry : entries) if (parseEntry(entry) != null) count++;
        return count;
    }

    /** Rows {@code {name, playCount}}, by play count desc, name asc. */
    public static List<String[]> rankedStations(List<String> entries) {
        List<String[]> rows = new ArrayList<>();
        if (entries == null) return rows;
        for (String entry : entries) {
            String[] parsed = parseEntry(entry);
            if (parsed == null) continue;
            long plays = parseCount(parsed[1]);
            // Only entries with a positive play count are ranked.
            if (plays > 0) rows.add(new String[]{parsed[0], String.valueOf(plays)});
        }
        rows.sort((Comparator<String[]>) (a, b) -> {
            // Counts are parsed back from the row strings; they are always digits, since
            // parseEntry rejected non-positive or unparsable counts.
            int byCount = Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1]));
            return byCount != 0 ? byCount : a[0].compareTo(b[0]);
        });
        return rows;
    }

    /** The single most-played station name, or null if none. */
    public static String topStation(List<String> entries) {
        if (entries == null || entries.isEmpty()) return null;
        String best = null;
        long bestPlays = 0;
        for (String entry : entries) {
            String[] parsed = parseEntry(entry);
            if (parsed == null) continue;
            long plays = parseCount(parsed[1]);
            // Ties keep whichever entry comes first in the list; with no valid entry the result
            // stays null.
            if (plays > bestPlays) { // strict > keeps first-encountered on ties
                bestPlays = plays;
                best = parsed[0];
            }
        }
        return best;
    }

    /** Compact duration label for a total listen time. */
    public static String formatListenTime(long listenMillis) {
        // Examples: 59999 ms gives "59s", 3600000 ms gives "1h", 5400000 ms gives "1h 30m".
        // Negative input gives "0s".
        long seconds = Math.max(0, listenMillis / 1000);
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        long rem = minutes % 60;
        return rem > 0 ? hours + "h " + rem + "m" : hours + "h";
    }

    /** Caps a listen delta at {@code maxMs}; returns 0 when either value is not positive. */
    public static long clampListenDelta(long deltaMs, long maxMs) {
        if (deltaMs <= 0 || maxMs <= 0) return 0;
        return Math.min(deltaMs, maxMs);
    }

    // ---- entry codec ----

    static String buildEntry(String stationName, long count) {
        return encode(stationName) + ENTRY_SEPARATOR + count;
    }

    static String[] parseEntry(String raw) {
        try {
            if (raw == null || raw.isEmpty()) return null;
            // A limit of 2 splits on the first tab only; the encoded name has no tab, so a tab can
            // only appear in the count part.
            String[] parts = raw.split(ENTRY_SEPARATOR, 2);
            if (parts.length != 2) return null;
            String name = decode(parts[0]);
            if (name == null || name.isEmpty()) return null;
            // Zero, negative or unparsable counts make the whole entry invalid.
            if (parseCount(parts[1]) <= 0) return null;
            return new String[]{name, parts[1]};
        } catch (Exception ignored) {
            return null;
        }
    }

    private static long parseCount(String raw) {
        // A bad count reads as 0, which callers treat as "no plays".
        try { return Long.parseLong(raw.trim()); } catch (Exception ignored) { return 0; }
    }

    private static String encode(String value) {
        // UTF-8 is always supported, so this fallback does not run in practice.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException e) { return value; }
    }

    private static String decode(String value) {
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception e) { return value; }
    }
}
