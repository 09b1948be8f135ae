package managers.store;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

/*
 * The store page's origins, path and URL parameters, and the check that a loaded URL is
 * the store page.
 *
 * Everything here is deterministic and platform-free so it can be unit-tested.
 */
public final class StoreEmbed {

    /** Origin of the production store page. */
    public static final String PROD_ORIGIN = "https://store.example";

    /** Origin of the development store page, used for debug builds. */
    public static final String DEV_ORIGIN = "https://dev-store.example";

    /** Origin and page of the bundled bridge test page. */
    public static final String TEST_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Unlike the other constants, this is a full page URL, not a bare origin.
     */
    public static final String TEST_PAGE = TEST_ORIGIN + "/assets/bridge-test.html";

    public static final String PATH = "/embed/store";

    /** How long to wait for the page's "ready" message. */
    public static final long READY_TIMEOUT_MS = 10_000L;

    private StoreEmbed() {
    }

    /** The origin of the store page for this build type. */
    public static String origin(boolean debug) {
        return debug ? DEV_ORIGIN : PROD_ORIGIN;
    }

    /**
     * The URL the WebView loads: the base URL with the app's parameters appended as query
     * parameters. Empty values are left out.
     */
    public static String url(String origin, Params params) {
        StringBuilder url = new StringBuilder(origin);
        // A base that already has a query gets '&' instead of a second '?'.
        url.append(origin.contains("?") ? '&' : '?');
        add(url, "platform", params.radio ? "android-radio" : "android");
        add(url, "appVersion", params.appVersion);
        add(url, "pro", params.pro ? "1" : "0");
        add(url, "theme", params.dark ? "dark" : "light");
        // 0 means no accent, so a fully transparent black accent is never sent.
        if (params.accent != 0) add(url, "accent", accentHex(params.accent));
        add(url, "locale", params.locale);
        add(url, "dir", params.rtl ? "rtl" : "ltr");
        add(url, "os", "android");
        add(url, "osVersion", params.osVersion);
        add(url, "device", params.tablet ? "tablet" : "phone");
        return url.toString();
    }

    /** App and theme data handed to the page in its URL. */
    public static final class Params {
        public String appVersion;
        public boolean pro;
        public boolean dark = true;
        /** ARGB; 0 means no accent color was provided. */
        public int accent;
        public String locale;
        public boolean rtl;
        public String osVersion;
        public boolean tablet;
        /** Radio flavor of the app. */
        public boolean radio;
    }

    /**
     * Six-digit RGB hex of the accent color; the alpha is dropped.
     */
    public static String accentHex(int argb) {
        // Example: 0xFF2196F3 gives "2196f3", and 0x00000010 gives "000010". The output is always
        // six lowercase digits.
        return String.format(Locale.ROOT, "%06x", argb & 0xFFFFFF);
    }

    /**
     * True only for an https URL whose host and port equal the expected origin's and whose
     * path is exactly the store path, with or without a trailing slash. Host and scheme are
     * compared exactly, so a look-alike host stays untrusted.
     */
    public static boolean isEmbedPage(String url, String expectedOrigin) {
        try {
            URI page = new URI(url);
            URI origin = new URI(expectedOrigin);
            if (!"https".equalsIgnoreCase(page.getScheme())) return false;
            // getHost can be null for some URIs. Hosts match ignoring case but otherwise exactly,
            // so a subdomain fails.
            if (page.getHost() == null || !page.getHost().equalsIgnoreCase(origin.getHost())) {
                return false;
            }
            // Ports are compared as parsed. An explicit ":443" parses as 443, while an origin
            // without a port gives -1, so it is refused.
            if (page.getPort() != origin.getPort()) return false;
            // The raw path is used, so an encoded path does not match after decoding.
            String path = page.getRawPath() == null ? "" : page.getRawPath();
            return path.equals(PATH) || path.equals(PATH + "/");
        } catch (Exception ex) {
            return false;
        }
    }

    private static void add(StringBuilder url, String key, String value) {
        // Null or empty values, such as a missing locale, are left out of the URL.
        if (value == null || value.isEmpty()) return;
        // This avoids a doubled separator right after '?' or '&'.
        char last = url.charAt(url.length() - 1);
        if (last != '?' && last != '&') url.append('&');
        url.append(key).append('=').append(encode(value));
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as '+'; the query uses '%20' instead.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // Java always supports UTF-8, so this fallback only satisfies the checked exception.
            return value;
        }
    }
}
