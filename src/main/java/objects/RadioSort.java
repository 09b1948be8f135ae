package objects;

import org.json.JSONObject;

/**
 * Pure presentation rules for the radio station-list sort. Nothing here
 * fetches: sorting is a user choice applied over the current page.
 * Lives in objects/ so the rules compile and test without the Android SDK.
 */
public final class RadioSort {
    // Preference values are storage keys, never translated strings; an
    // unknown stored value resets the sort to Station name.
    public static final String NAME = "name";
    public static final String VOTES = "vote";
    /**
     * These values match station JSON field names; VOTES is "vote", not the "votes" used for
     * fetching.
     */
    public static final String POPULAR = "clickcount";
    public static final String NEWEST = "changetimestamp";
    public static final String QUALITY = "bitrate";
    public static final String COUNTRY = "country";

    /** The API fetch order. */
    public static final String FETCH_ORDER = "votes";

    /** Display order of the picker. */
    public static final String[] KEYS = {NAME, VOTES, POPULAR, NEWEST, QUALITY, COUNTRY};

    private RadioSort() {
    }

    /** The canonical key: a stored unknown/empty value falls back to the default name sort. */
    public static String canonical(String stored) {
        if (stored != null) {
            String s = stored.trim();
            for (String k : KEYS) {
                // Case-insensitive match, so "Vote" stored earlier still maps to VOTES.
                if (k.equalsIgnoreCase(s)) return k;
            }
        }
        return NAME;
    }

    /** Ordinal of the canonical key, for a spinner position. */
    public static int indexOf(String stored) {
        String c = canonical(stored);
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(c)) return i;
        }
        // Unreachable in practice: canonical always returns a member of KEYS.
        return 0;
    }

    /**
     * Deterministic order for the key over two stations. Missing values sort
     * last and ties fall back to the name.
     */
    public static int compare(String key, Station a, Station b) {
        String k = canonical(key);
        int order;
        if (VOTES.equals(k)) {
            order = biggestFirst(a.votes, b.votes);
        } else if (POPULAR.equals(k)) {
            order = biggestFirst(a.clicks, b.clicks);
        } else if (NEWEST.equals(k)) {
            // API timestamps are ISO-8601, so string order is chronological.
            order = latestFirst(a.changed, b.changed);
        } else if (QUALITY.equals(k)) {
            order = biggestFirst(bitrate(a), bitrate(b));
        } else if (COUNTRY.equals(k)) {
            order = text(a.country, b.country);
        } else {
            // NAME reaches here with order 0, so the name comparison below does the sort.
            order = 0;
        }
        if (order != 0) return order;
        return text(a.name, b.name);
    }

    private static Long bitrate(Station s) {
        // A non-positive rate counts as missing.
        return s.bitrate == null || s.bitrate <= 0 ? null : s.bitrate;
    }

    private static int biggestFirst(Long a, Long b) {
        // Null sorts after any value whatever the direction, so stations without data fall to the
        // end.
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        return Long.compare(b, a);
    }

    private static int latestFirst(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        // The ISO-8601 string order holds only while all timestamps share one format and zone.
        if (x.isEmpty() || y.isEmpty()) return x.isEmpty() ? (y.isEmpty() ? 0 : 1) : -1;
        return y.compareTo(x);
    }

    private static int text(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        if (x.isEmpty() || y.isEmpty()) return x.isEmpty() ? (y.isEmpty() ? 0 : 1) : -1;
        int ci = x.compareToIgnoreCase(y);
        // Case-insensitive first, then case-sensitive, so "abc" and "ABC" still get a fixed,
        // repeatable order.
        return ci != 0 ? ci : x.compareTo(y);
    }

    /** Just the fields the keys read; treat as immutable. */
    public static final class Station {
        final String name;
        final Long votes;
        final Long clicks;
        final String changed;
        final Long bitrate;
        final String country;

        public Station(String name, Long votes, Long clicks, String changed,
                       Long bitrate, String country) {
            this.name = name;
            this.votes = votes;
            this.clicks = clicks;
            this.changed = changed;
            this.bitrate = bitrate;
            this.country = country;
        }

        /**
         * Projection of a station json entry. A null entry takes the name and
         * votes fallbacks; a missing name takes the name fallback.
         */
        public static Station of(JSONObject o, String nameFallback, String votesFallback) {
            if (o == null) {
                return new Station(nameFallback, number(votesFallback), null, null, null, null);
            }
            String name = o.optString("name", "");
            // The name fallback also replaces an explicitly empty name, not just a missing one.
            if (name.isEmpty()) name = nameFallback;
            return new Station(
                    name,
                    number(o, "votes"),
                    number(o, "clickcount"),
                    o.optString("lastchangetime_iso8601", null),
                    number(o, "bitrate"),
                    o.optString("country", null));
        }

        private static Long number(JSONObject o, String field) {
            // Values may arrive as numbers or strings.
            if (!o.has(field) || o.isNull(field)) return null;
            // optString turns the number 128 into "128" and 128.5 into "128.5", so the string
            // parsers handle both forms.
            return number(o.optString(field, null));
        }

        private static Long number(String value) {
            if (value == null) return null;
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
                try {
                    // Decimal fallback truncates toward zero: "128.9" becomes 128. NaN becomes 0
                    // and overflow clamps to the long range.
                    return (long) Double.parseDouble(value.trim());
                } catch (NumberFormatException inner) {
                    return null;
                }
            }
        }

    }
}
