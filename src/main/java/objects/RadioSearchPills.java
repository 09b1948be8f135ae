package objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Model of the radio search-box quick-pill row: which past queries to
 * remember and which tag pills to offer. Client-side only and on-device.
 */
public final class RadioSearchPills {
    public static final String KEY = "radio_search_history";
    public static final int MAX_HISTORY = 8;

    /** Genre tag pills, in display order. */
    public static final String[] TAGS = {
            "pop", "rock", "jazz", "classical", "chillout", "ambient",
            "lounge", "dance", "80s", "90s", "reggae", "hip hop",
            "news", "talk", "meditation", "country", "blues", "soul",
            "electronic", "lofi"
    };

    private RadioSearchPills() {
    }

    /** True when the query is worth remembering (URL-shaped entries are dropped). */
    public static boolean remembers(String query) {
        if (query == null) return false;
        String trimmed = query.trim();
        if (trimmed.isEmpty()) return false;
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Same URL test as the radio artist rule, so pasted stream links never enter the history.
        if (lower.contains("://") || lower.startsWith("www.")) return false;
        return true;
    }

    /** A new history with the query front-most (deduped ignore-case), capped at MAX_HISTORY. */
    public static List<String> push(List<String> history, String query) {
        List<String> filtered = new ArrayList<>();
        if (history != null) {
            for (String entry : history) {
                // Stored entries are filtered again, so bad values already in the history are
                // purged on every push.
                if (remembers(entry)) filtered.add(entry.trim());
            }
        }
        if (!remembers(query)) return cap(filtered);
        // Inner whitespace runs collapse to one space, so "hip   hop" and "hip hop" dedupe to the
        // same entry.
        String normalized = query.trim().replaceAll("\\s+", " ");
        List<String> next = without(filtered, normalized);
        // The newest query goes first; an earlier case-variant is removed first, so "Jazz" after
        // "jazz" keeps one entry, in the new casing.
        next.add(0, normalized);
        return cap(next);
    }

    /** History with any ignore-case entries equal to the query removed. */
    public static List<String> without(List<String> history, String query) {
        List<String> next = new ArrayList<>();
        if (history == null) return next;
        for (String entry : history) {
            if (entry == null) continue;
            // A null query removes nothing and only drops null entries.
            if (query != null && entry.trim().equalsIgnoreCase(query.trim())) continue;
            next.add(entry);
        }
        return next;
    }

    /** Tag pills not already in the history, up to the limit. */
    public static List<String> tags(List<String> history, int limit) {
        List<String> result = new ArrayList<>();
        for (String tag : TAGS) {
            // A zero or negative limit returns no tags.
            if (result.size() >= limit) break;
            boolean duplicated = false;
            if (history != null) {
                for (String entry : history) {
                    // A tag already typed as a query is not offered again as a pill, so it never
                    // shows twice in the row.
                    if (entry != null && entry.trim().equalsIgnoreCase(tag)) {
                        duplicated = true;
                        break;
                    }
                }
            }
            if (!duplicated) result.add(tag);
        }
        return result;
    }

    /** Display text for a tag pill (lowercase slug -> capitalised label). */
    public static String label(String tag) {
        if (tag == null || tag.isEmpty()) return "";
        // Only the first character is capitalised: "hip hop" becomes "Hip hop".
        return tag.substring(0, 1).toUpperCase(Locale.ROOT) + tag.substring(1);
    }

    private static List<String> cap(List<String> list) {
        if (list.size() > MAX_HISTORY) return new ArrayList<>(list.subList(0, MAX_HISTORY));
        return list;
    }
}
