/*
 * Decides what a top-pill creative click opens, using only the creative's kind and click URL.
 * opensLifetimeScreen first requires opensProScreen, so both share the house-kind, https-scheme
 * and last-path-segment checks. Malformed or unparsable URLs make both methods return false
 * instead of throwing.
 */
package managers.ads;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import managers.UI.HouseAdRotation;

/** Pure top-pill creative link policy. */
public final class HouseCreativeLink {
    public static final String PRO_SCREEN_TRIGGER = "banner_remote";
    static final String LIFETIME_SCREEN = "lifetime";
    static final Set<String> PRO_SCREEN_WORDS = new HashSet<>(Arrays.asList(
            "plans", "pro", "tunings", "eq", "radio", "no-ads", "skins"));

    private HouseCreativeLink() {}

    /** A creative is shown only in sessions the house rotation promotes in. */
    public static boolean showsCreative(boolean hasCreative, long sessionCount) {
        return hasCreative && HouseAdRotation.promotesIn(sessionCount);
    }

    /** Opens the Pro screen only for house creatives pointing to its plans destinations. */
    public static boolean opensProScreen(String kind, String clickUrl) {
        if (!"house".equals(kind) || clickUrl == null) return false;
        try {
            URI uri = URI.create(clickUrl.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            // The last non-empty path segment is compared in lowercase, so a path of "/Shop/EQ/"
            // yields "eq" and matches, while an empty or "/" path yields "", which is never in the
            // word set.
            return PRO_SCREEN_WORDS.contains(lastSegment(uri.getPath()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Opens lifetime payment rather than the plan picker. */
    public static boolean opensLifetimeScreen(String kind, String clickUrl) {
        if (!opensProScreen(kind, clickUrl)) return false;
        try {
            String query = URI.create(clickUrl.trim()).getRawQuery();
            if (query == null) return false;
            // Each pair is URL-decoded and trimmed before a case-insensitive match, so
            // "screen=Lifetime" or "screen=+lifetime" returns true. A pair with no '=' or an empty
            // name gives a separator of -1 or 0 and is skipped.
            for (String pair : query.split("&")) {
                int separator = pair.indexOf('=');
                if (separator <= 0) continue;
                String name = URLDecoder.decode(pair.substring(0, separator), "UTF-8").trim();
                String value = URLDecoder.decode(pair.substring(separator + 1), "UTF-8").trim();
                if ("screen".equalsIgnoreCase(name) && LIFETIME_SCREEN.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // Treat malformed input as the ordinary plan picker.
        }
        return false;
    }

    static String lastSegment(String path) {
        if (path == null) return "";
        String[] parts = path.split("/");
        // Walking back from the end skips the empty strings that trailing slashes leave, so
        // "/a/b/" still returns "b".
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty()) return parts[i].toLowerCase(java.util.Locale.ROOT);
        }
        return "";
    }
}
