package objects;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-construction rules for the radio API client, kept free of Android imports
 * so the ordering/filtering contract can be unit-tested directly.
 */
public final class RadioApiQuery {
    private RadioApiQuery() {}

    /**
     * URL-encode a query value as the API expects: UTF-8, with spaces as %20
     * (never the '+' form used for form submissions).
     */
    public static String encode(String value) {
        if (value == null) return "";
        try {
            // URLEncoder produces form encoding, so a literal + in the input is already %2B and
            // only encoded spaces become %20.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a mandatory charset on every Java/Android runtime.
            return value.replace(" ", "%20");
        }
    }

    /**
     * Whether a sort order wants {@code reverse=true}, so numeric sorts come
     * best-first.
     */
    public static boolean descending(String order) {
        // Orders not listed here, such as name, are sent without reverse, so they sort ascending.
        return "votes".equals(order)
                || "clickcount".equals(order)
                || "clicktrend".equals(order)
                || "bitrate".equals(order)
                || "changetimestamp".equals(order)
                || "clicktimestamp".equals(order);
    }

    /**
     * Query used when listing a sort order: explicit limit, order the requested
     * field, reverse for descending sorts, and drop broken stations.
     */
    public static String listParams(int limit, String order) {
        // The order value is encoded because it comes from the caller.
        StringBuilder sb = new StringBuilder("?limit=").append(limit)
                .append("&order=").append(encode(order));
        if (descending(order)) sb.append("&reverse=true");
        return sb.append("&hidebroken=true").toString();
    }

    /**
     * Extra parameters appended to a filtered list query: the given limit, sorted
     * by votes descending, with broken stations dropped.
     */
    public static String filterParams(int limit) {
        // This starts with & because it is appended to a query string that already has its ? part.
        return "&limit=" + limit + "&order=votes&reverse=true&hidebroken=true";
    }

    /** Query for the top/popular sections. Only drops broken stations. */
    public static String topParams() {
        return "?hidebroken=true";
    }
}
