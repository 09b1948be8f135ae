package managers.tv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pure helpers for the Radio Browser "Find more stations" quick search.
 *
 * Builds the stations/search?&lt;criteria&gt; URL from the four optional
 * filters, which the server combines with AND.
 */
public final class TvSearchQuery {

    public static final int DEFAULT_LIMIT = 100;

    private TvSearchQuery() {}

    /** The filter criteria; null/blank fields are dropped from the URL. */
    public static final class Criteria {
        public final String name;
        public final String tag;
        public final String countryCode;
        public final String language;
        public final boolean byVotes;

        public Criteria(String name, String tag, String countryCode,
                        String language, boolean byVotes) {
            this.name = clean(name);
            this.tag = clean(tag);
            this.countryCode = clean(countryCode);
            this.language = clean(language);
            this.byVotes = byVotes;
        }

        public boolean isEmpty() {
            return name.isEmpty() && tag.isEmpty()
                    && countryCode.isEmpty() && language.isEmpty();
        }

        private static String clean(String s) {
            return s == null ? "" : s.trim();
        }
    }

    /**
     * Builds the full search URL. Returns null when {@code c} has no usable field
     * so the caller can no-op. Always sets hidebroken and a result limit
     * ({@link #DEFAULT_LIMIT} when {@code limit} is not positive).
     */
    public static String buildUrl(String serverBase, Criteria c, int limit) {
        // An all-blank query returns null before any URL text is built, so the caller gets no
        // search that would list every station.
        if (c == null || c.isEmpty()) return null;
        StringBuilder sb = new StringBuilder(serverBase);
        // The path is appended as relative text, so a base with or without a trailing slash yields
        // exactly one slash.
        if (!serverBase.endsWith("/")) sb.append('/');
        sb.append("stations/search?");
        // Each present filter ends with '&'. hidebroken is always appended after them, so no
        // dangling separator or empty parameter is left.
        if (!c.name.isEmpty()) {
            sb.append("name=").append(enc(c.name)).append('&');
        }
        if (!c.tag.isEmpty()) {
            sb.append("tag=").append(enc(c.tag)).append('&');
        }
        if (!c.countryCode.isEmpty()) {
            sb.append("countrycode=").append(enc(c.countryCode)).append('&');
        }
        if (!c.language.isEmpty()) {
            sb.append("language=").append(enc(c.language)).append('&');
        }
        sb.append("hidebroken=true");
        // A zero or negative limit falls back to DEFAULT_LIMIT. For example, buildUrl(base, c, 0)
        // gives limit=100.
        sb.append("&limit=").append(limit > 0 ? limit : DEFAULT_LIMIT);
        // Vote order is reversed to put the most-voted stations first. Name order stays ascending.
        sb.append(c.byVotes ? "&order=votes&reverse=true" : "&order=name");
        return sb.toString();
    }

    /** All countries, ordered by station count (most first). */
    public static String countriesUrl(String serverBase, int limit) {
        return listUrl(serverBase, "countries", limit);
    }

    /** All languages, ordered by station count (most first). */
    public static String languagesUrl(String serverBase, int limit) {
        return listUrl(serverBase, "languages", limit);
    }

    private static String listUrl(String serverBase, String endpoint, int limit) {
        // Unlike buildUrl, the limit is passed through as given, including zero or negative
        // values.
        return serverBase + (serverBase.endsWith("/") ? "" : "/") + endpoint
                + "?order=stationcount&reverse=true&hidebroken=true&limit=" + limit;
    }

    /** Any filter set, but a name shorter than 2 chars alone is too broad to be useful. */
    public static boolean shouldSearch(Criteria c) {
        if (c == null || c.isEmpty()) return false;
        // A one-character name is rejected on its own but accepted alongside any other filter. For
        // example, "a" with tag "jazz" still searches.
        if (!c.name.isEmpty() && c.name.length() < 2) {
            return !c.tag.isEmpty() || !c.countryCode.isEmpty()
                    || !c.language.isEmpty();
        }
        return true;
    }

    /** URL-encode a term, with %20 for spaces. */
    static String enc(String s) {
        try {
            // URLEncoder produces form encoding, which turns spaces into '+'. Swapping each '+' to
            // %20 is still correct because a literal '+' was already encoded as %2B.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // This branch handles only the checked exception. UTF-8 is a standard charset, so it
            // is not expected to run.
            return s.replace(" ", "%20");
        }
    }

    /** Popular tags offered as one-tap chips (lowercase, common radio tags). */
    public static final List<String> POPULAR_TAGS = Collections.unmodifiableList(Arrays.asList(
            "pop", "rock", "jazz", "classical", "electronic", "ambient", "chillout",
            "lounge", "meditation", "news", "talk", "hip hop", "dance", "house",
            "techno", "blues", "reggae", "country", "folk", "latin", "oldies",
            "80s", "90s", "soul", "funk", "metal", "world", "christian", "kids",
            "sports"));
}
