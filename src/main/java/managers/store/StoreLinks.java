package managers.store;

import java.net.URI;
import java.util.Locale;

public final class StoreLinks {
    private StoreLinks() {
    }

    /**
     * Whether the URL's host is Google Play's ({@code play.google.com} or
     * {@code market.android.com}). False for null or unparsable URLs.
     */
    public static boolean opensPlayStore(String url) {
        if (url == null) return false;
        try {
            // URI parsing throws on malformed input, handled below as false; a URL without a host,
            // such as a relative one, also gives false.
            final String host = new URI(url).getHost();
            if (host == null) return false;
            // Lowercasing with Locale.ROOT keeps the comparison independent of the device
            // language.
            final String h = host.toLowerCase(Locale.ROOT);
            return h.equals("play.google.com") || h.equals("market.android.com");
        } catch (Exception ignored) {
            return false;
        }
    }
}
