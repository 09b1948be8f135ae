package objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * The pure rules of the artist photo and bio lookup.
 */
public final class ArtistMeta {
    public enum Kind { FOUND, NOT_FOUND, RETRY }

    /*
     * The reading of one resolver call.
     */
    public static final class Answer {
        public final Kind kind;
        /*
         * Returned trimmed and usable.
         */
        public final String image;
        public final String bio;

        Answer(Kind kind, String image, String bio) {
            this.kind = kind;
            this.image = image;
            this.bio = bio;
        }

        public boolean hasPhoto() {
            return image != null;
        }
    }

    public static final Answer NOT_FOUND = new Answer(Kind.NOT_FOUND, null, null);
    public static final Answer RETRY = new Answer(Kind.RETRY, null, null);

    /*
     * The number of RETRY answers in a row after which the lookups stop.
     */
    public static final int OUTAGES_TO_STOP = 3;

    /*
     * Only http(s) images count, minus Deezer's known empty artist pictures.
     */
    public static boolean usableImage(String url) {
        if (url == null) {
            return false;
        }
        String u = url.trim().toLowerCase(Locale.ROOT);
        if (!(u.startsWith("https://") || u.startsWith("http://"))) {
            return false;
        }
        return !emptyDeezerImage(u);
    }

    public static boolean emptyDeezerImage(String url) {
        if (url == null) {
            return true;
        }
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        // The first pattern catches an empty id segment, and the second is a fixed id treated as
        // the empty picture. Both are matched case-insensitively.
        return lowerUrl.contains("/images/artist//")
                || lowerUrl.contains("/images/artist/d41d8cd98f00b204e9800998ecf8427e/");
    }

    /*
     * The cleaned artist name to search by, or null for a junk name.
     */
    public static String queryName(String rawArtist) {
        String name = LookupText.cleanArtist(rawArtist).trim();
        return PulseCommunity.junkArtist(name) ? null : name;
    }

    /*
     * A quoted MusicBrainz search term with backslashes and quotes escaped, or an empty
     * string for blank text.
     */
    public static String musicBrainzTerm(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        // Backslashes are escaped before quotes, or the backslash added in front of each quote
        // would itself be doubled. Example: a"b becomes "a\"b".
        String cleaned = name.trim().replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + cleaned + "\"";
    }

    /*
     * The MusicBrainz release-group ids in a search response, first-seen order, no duplicates,
     * at most max. The lookahead keeps "<release-group-list" from matching.
     */
    private static final Pattern RELEASE_GROUP_ID = Pattern.compile(
            "<release-group(?=\\s)[^>]*?\\sid=\"([0-9a-f-]{36})\"");

    public static List<String> releaseGroupIds(String xml, int max) {
        List<String> out = new ArrayList<>();
        if (xml == null) {
            return out;
        }
        Matcher m = RELEASE_GROUP_ID.matcher(xml);
        // A max of 0 or below returns an empty list without scanning. Duplicates do not count
        // toward max.
        while (out.size() < max && m.find()) {
            if (!out.contains(m.group(1))) {
                out.add(m.group(1));
            }
        }
        return out;
    }

    /*
     * The retry header's seconds as milliseconds, capped at maxMs. A missing, broken or
     * negative value falls back to fallbackMs.
     */
    public static long retryAfterMs(String header, long fallbackMs, long maxMs) {
        if (header != null) {
            try {
                long seconds = Long.parseLong(header.trim());
                if (seconds >= 0) {
                    // The multiply can overflow for huge second counts and turn negative, which
                    // then passes through Math.min unchanged.
                    long wait = seconds * 1000L;
                    return Math.min(maxMs, wait);
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return Math.min(maxMs, fallbackMs);
    }

    /*
     * Reads the service's {ok, data:{image,bio}} answer. Other client codes than 200 and the
     * errors not_found/not_viable are permanent negatives; every other failure is RETRY.
     */
    public static Answer fromHttp(int code, String body) {
        // A code of 0 or below means no response. Throttling (429) and server errors are
        // temporary, so the lookup is tried again later.
        if (code <= 0 || code == 429 || code >= 500) {
            return RETRY;
        }
        if (code != 200 || body == null) {
            // A 200 with no body counts as temporary, while any other non-5xx code is a permanent
            // miss.
            return code == 200 ? RETRY : NOT_FOUND;
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            return RETRY;
        }
        if (!json.optBoolean("ok", false)) {
            // An explicit retry flag wins over the error text.
            if (json.optBoolean("retry", false)) {
                return RETRY;
            }
            String error = json.optString("error", "");
            // Missing or unknown error texts count as temporary, so only the two named errors stop
            // further lookups for this artist.
            return ("not_found".equals(error) || "not_viable".equals(error)) ? NOT_FOUND : RETRY;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            return NOT_FOUND;
        }
        String image = data.optString("image", null);
        String bio = data.optString("bio", "").trim();
        // FOUND can carry neither a photo nor a bio, so callers check both fields.
        return new Answer(Kind.FOUND,
                usableImage(image) ? image.trim() : null,
                bio.isEmpty() ? null : bio);
    }

    /*
     * An outage (RETRY) adds to the count, anything else resets it.
     */
    public static int outagesAfter(int outagesSoFar, Answer answer) {
        // A null answer also resets the count to 0.
        return answer != null && answer.kind == Kind.RETRY
                ? outagesSoFar + 1 : 0;
    }
}
