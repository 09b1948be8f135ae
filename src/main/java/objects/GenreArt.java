package objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides when a genre needs a picture, which names are worth looking up, and how
 * a bridge reply turns into something to draw. Tested independently of anything
 * Android touches.
 */
public final class GenreArt {

    private GenreArt() {
    }

    // --- Names worth asking for --------------------------------------------------

    /** The names that are not genres, compared after trimming and lowercasing. */
    private static final Set<String> JUNK = new HashSet<>(Arrays.asList(
            "unknown", "<unknown>", "unknown genre", "other", "others", "misc", "miscellaneous",
            "none", "n/a", "na", "genre", "no genre", "undefined", "null", "default",
            "-", "?"));

    /**
     * The exact label a genre sends the bridge, or null when it holds no picture to ask
     * for: empty, too long, a placeholder name, or only digits and brackets.
     */
    public static String queryName(String genre) {
        if (genre == null) return null;
        // Inner runs of whitespace collapse to one space before the length and junk checks.
        String n = genre.replaceAll("\\s+", " ").trim();
        if (n.isEmpty() || n.length() > NAME_MAX) return null;
        if (JUNK.contains(n.toLowerCase(Locale.ROOT))) return null;
        // Example: "(2019)" or "12" is skipped; "80s" is kept because it has a letter.
        if (n.matches("[()\\d\\s]+")) return null;
        return n;
    }

    /** The longest label the bridge ever sends. */
    public static final int NAME_MAX = 100;

    // --- The plan ----------------------------------------------------------------

    /**
     * Whether a pass is wanted at all. {@code switchOn} the user's choice, {@code gated}
     * something holding the pass back, {@code radio} a station playing.
     */
    public static boolean passWanted(boolean switchOn, boolean gated, boolean radio) {
        return switchOn && !gated && !radio;
    }

    /**
     * Whether a genre still needs its picture.
     *
     * @param storedPath   what the store holds under this genre's key, if anything
     * @param fileThere    whether that file is really there, a deleted file is a missing cover
     */
    public static boolean needsCover(String storedPath, boolean fileThere) {
        return storedPath == null || storedPath.trim().isEmpty() || !fileThere;
    }

    /**
     * The names worth looking up, one entry per real genre, in the order the list
     * names them first, skipping those whose cover is already stored.
     */
    public static List<String> toLookUp(List<String> genres, Stored stored) {
        LinkedHashMap<String, String> byKey = new LinkedHashMap<>();
        if (genres != null) {
            for (String g : genres) {
                String name = queryName(g);
                if (name == null) continue;
                String key = name.toLowerCase(Locale.ROOT);
                // Names differing only in case count once, keeping the spelling seen first.
                if (!byKey.containsKey(key)) byKey.put(key, name);
            }
        }
        List<String> out = new ArrayList<>();
        for (String name : byKey.values()) {
            String key = GenreArtLogic.genreKey(name);
            String path = stored == null ? null : stored.path(key);
            // The file check runs only for a non-blank path, so a missing cover never touches
            // storage.
            boolean intact = path != null && !path.trim().isEmpty() && stored.exists(path);
            if (needsCover(path, intact)) out.add(name);
        }
        return out;
    }

    /** The storage, read back: the file one genre got, and whether it is really there. */
    public interface Stored {
        /** The path under {@code genreKey}, or null for no cover held. */
        String path(String genreKey);
        /** Whether a file at {@code path} still exists. */
        boolean exists(String path);
    }

    /** How many distinct real genres the list names. */
    public static int realCount(List<String> genres) {
        HashSet<String> seen = new HashSet<>();
        if (genres != null) for (String g : genres) {
            String n = queryName(g);
            if (n != null) seen.add(n.toLowerCase(Locale.ROOT));
        }
        return seen.size();
    }

    // --- Reading the answer ------------------------------------------------------

    /** The three things a genre's answer from the bridge can settle it as. */
    public enum Kind {
        /** A picture or covers to draw. */
        FOUND,
        /** Definite: no such genre, or the bridge judged it not viable. */
        NOT_FOUND,
        /** An outage or a bad answer; the next pass asks again. */
        RETRY
    }

    public static final class Answer {
        public final Kind kind;
        /** A usable http(s) picture url, or null for no picture. */
        public final String picture;
        /** Usable http(s) cover urls, capped to a mosaic's four. */
        public final List<String> covers;
        Answer(Kind kind, String picture, List<String> covers) {
            this.kind = kind;
            this.picture = picture;
            this.covers = covers == null ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(covers);
        }
    }

    /** A definite miss. */
    public static final Answer NOT_FOUND = new Answer(Kind.NOT_FOUND, null, null);
    /** An answer to ask again on the next pass. */
    public static final Answer RETRY = new Answer(Kind.RETRY, null, null);

    /**
     * Settle one bridge reply. No status, 429 and server errors are retried; any other
     * non-200 status is a definite miss. On 200 the body's envelope decides.
     */
    public static Answer fromHttp(int code, String body) {
        // Zero or negative means no status came back, so it is treated like an outage.
        if (code <= 0 || code == 429 || code >= 500) return RETRY;
        // Any other status that is not a success counts as a definite miss.
        if (code != 200) return NOT_FOUND;
        // A 200 without a body or with unparseable JSON is retried, not taken as a miss.
        if (body == null) return RETRY;
        final JSONObject root;
        try { root = new JSONObject(body); } catch (Exception e) { return RETRY; }
        if (!root.optBoolean("ok", false)) {
            // retry:true asks again; not_found and not_viable are a definite no,
            // any other error is retried.
            if (root.optBoolean("retry", false)) return RETRY;
            String error = root.optString("error", "");
            if ("not_found".equals(error) || "not_viable".equals(error)) return NOT_FOUND;
            return RETRY;
        }
        JSONObject data = root.optJSONObject("data");
        // Success with no data object is a definite miss.
        if (data == null) return NOT_FOUND;
        JSONObject picture = data.optJSONObject("picture");
        String pictureUrl = picture != null && usable(picture.optString("url", null))
                ? picture.optString("url").trim() : null;
        List<String> covers = new ArrayList<>();
        JSONArray items = data.optJSONArray("covers");
        if (items != null) {
            for (int i = 0; i < items.length() && covers.size() < MOSAIC_TILES; i++) {
                JSONObject item = items.optJSONObject(i);
                String url = item == null ? null : item.optString("url", null);
                // Duplicates are dropped after trimming, and only the first four usable urls are
                // kept.
                if (usable(url) && !covers.contains(url.trim())) covers.add(url.trim());
            }
        }
        return new Answer(Kind.FOUND, pictureUrl, covers);
    }

    /** A usable cover url: one starting with https:// or http://. */
    static boolean usable(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("https://") || u.startsWith("http://");
    }

    /** The most covers read from an answer, and the tiles of a mosaic. */
    public static final int MOSAIC_TILES = 4;

    /** What a genre's answer means on screen, as a shape to draw. */
    public static final class Plan {
        public final Shape shape;
        /** The urls to draw: one for PICTURE and SINGLE, four for MOSAIC, none for NONE. */
        public final List<String> urls;
        Plan(Shape shape, List<String> urls) {
            this.shape = shape;
            this.urls = Collections.unmodifiableList(urls);
        }
    }

    public enum Shape {
        /** The genre's own picture. */
        PICTURE,
        /** Four covers. */
        MOSAIC,
        /** A single cover, when fewer than four came back. */
        SINGLE,
        /** Nothing to draw. */
        NONE
    }

    /**
     * The shape for an answer: the picture when there is one, else a mosaic of four
     * covers, else a single cover, else nothing.
     */
    public static Plan plan(Answer answer) {
        if (answer == null || answer.kind != Kind.FOUND) {
            return new Plan(Shape.NONE, new ArrayList<>());
        }
        if (answer.picture != null) {
            return new Plan(Shape.PICTURE,
                    Collections.singletonList(answer.picture));
        }
        // With no picture, four or more covers make a mosaic of the first four; one to three show
        // only the first.
        if (answer.covers.size() >= MOSAIC_TILES) {
            return new Plan(Shape.MOSAIC, new ArrayList<>(answer.covers.subList(0, MOSAIC_TILES)));
        }
        if (!answer.covers.isEmpty()) {
            return new Plan(Shape.SINGLE, Collections.singletonList(answer.covers.get(0)));
        }
        return new Plan(Shape.NONE, new ArrayList<>());
    }

    // --- Retries ------------------------------------------------------------------

    /** The new failure count after one pass's answer for a genre: an outage adds one, anything else resets. */
    public static int outagesAfter(int outagesSoFar, Answer answer) {
        // Example: counts 2 then a RETRY make 3; a FOUND or NOT_FOUND resets it to 0.
        return answer != null && answer.kind == Kind.RETRY ? outagesSoFar + 1 : 0;
    }
}
