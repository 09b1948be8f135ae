/*
 * Checks a station icon string and returns a link fit for remote artwork, or null. One static
 * method does it all: trim, reject empty values, rewrite the scheme, encode spaces, then confirm
 * that the result parses with a host.
 */
package managers.auto;

import java.net.URI;
import java.util.Locale;

/**
 * Which remote art links are worth handing to Android Auto.
 */
public final class AutoArtRules {

    private AutoArtRules() {}

    /**
     * The cleaned web URL of a station icon, or null when the icon cannot be used: empty, the text
     * "null", not http(s), or without a host. Plain http links are upgraded to https, as the
     * station list does, and spaces are encoded.
     */
    public static String usableRemoteArt(String icon) {
        if (icon == null) return null;
        String url = icon.trim();
        // The station directory sends "" or "null" for stations without a logo.
        if (url.isEmpty() || "null".equalsIgnoreCase(url)) return null;
        // The lower-cased copy is used only for the prefix tests, so the returned URL keeps its
        // own case apart from a replaced scheme.
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        } else if (!lower.startsWith("https://")) {
            // data:, file:, content: and relative links are never loaded for the car screen.
            return null;
        }
        // Spaces are encoded first so that a name such as "my logo.png" still parses. Any other
        // character URI.create rejects makes it throw, and the icon is then dropped.
        url = url.replace(" ", "%20");
        try {
            URI uri = URI.create(url);
            // "https:///logo.png" and the like carry the scheme but no host.
            if (uri.getHost() == null || uri.getHost().isEmpty()) return null;
        } catch (Exception e) {
            return null;
        }
        return url;
    }
}
