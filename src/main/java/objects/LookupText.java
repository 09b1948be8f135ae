package objects;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure text-cleaning helpers for lyrics/metadata lookup. */
public final class LookupText {

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    private static final String JUNK_WORDS =
            "(?:official\\s+)?(?:music\\s+)?(?:video|audio|lyrics?|visualizer|hd|4k|hq|live|remix|"
                    + "remaster(?:ed)?|mv|version|edit|explicit|clean)\\b";
    private static final Pattern[] TITLE_JUNK = {
            /* Bracketed featuring credits: cut from the title, never from the artist. */
            Pattern.compile("[(\\[]\\s*(?:feat\\.?|ft\\.?|featuring)\\s+[^)\\]]*[)\\]]", CI),
            /* Bracketed frequency labels such as "(432 Hz)". */
            Pattern.compile("[(\\[]\\s*\\d{3}(?:[.,]\\d+)?\\s*hz\\s*[)\\]]", CI),
            Pattern.compile("\\((?:official\\s+)?(?:music\\s+)?(?:video|audio|lyrics?|"
                    + "visualizer|hd|4k|hq|live|remix|remaster(?:ed)?|mv|version|edit|explicit|clean)"
                    + "\\b[^)]*\\)", CI),
            Pattern.compile("\\[(?:official\\s+)?(?:music\\s+)?(?:video|audio|lyrics?|"
                    + "visualizer|hd|4k|hq|live|remix|remaster(?:ed)?|mv|version|edit|explicit|clean)"
                    + "\\b[^\\]]*\\]", CI),
            Pattern.compile("\\(\\s*\\d{4}\\s*\\)"),
            Pattern.compile("\\[\\s*\\d{4}\\s*\\]"),
            Pattern.compile("\\b(?:feat\\.?|ft\\.?|featuring)\\s+[^\\-(\\[]+", CI),
            Pattern.compile("\\s*[-–—]\\s*(?:single|ep|remaster(?:ed)?(?:\\s+\\d{4})?|"
                    + "live(?:\\s+at[^-]*)?)\\s*$", CI)
    };
    private static final Pattern ARTIST_FEAT = Pattern.compile("\\s*\\b(?:feat\\.?|ft\\.?|featuring)\\s+.+$", CI);
    private static final Pattern ARTIST_TOPIC = Pattern.compile("\\s+-\\s+topic$", CI);
    /* CORE lookup artist: everything after "&" or "," is cut; "x" only splits spaced
     * team-ups, never unspaced names like "X-Ray". */
    private static final Pattern ARTIST_JOIN = Pattern.compile("\\s*[&,]\\s*.+$");
    private static final Pattern ARTIST_X = Pattern.compile("\\s+x\\s+.+$", CI);

    private static final String[] SPACED_DASHES = {" - ", " – ", " — "};
    /* Any single separator character between an artist and a title. */
    private static final Pattern SEPARATOR = Pattern.compile("[-–—:|]");

    private static final Pattern AUDIO_EXTENSION = Pattern.compile(
            "\\.(?:mp3|flac|m4a|aac|ogg|oga|opus|wav|wma|alac|aiff?|ape|wv|webm|mp4)$", CI);

    /* Leading track numbers, tried in order; the first pattern that changes the text wins. */
    private static final Pattern[] LEADING_TRACK_NO = {
            Pattern.compile("^\\d{1,2}-\\d{2,3}[\\s._-]+(?=\\S)"),             // 1-01 (+ dirty "1-091")
            Pattern.compile("^0\\d{0,2}(?:\\s*[.)_-]\\s*|\\s+)(?=\\S)"),       // 01 / 001
            Pattern.compile("^\\d{1,3}\\s*[.)]\\s+(?=\\S)"),                   // 1) / 01.
            Pattern.compile("^\\d{1,3}\\s+[-–—]\\s+(?=\\S)")                   // 01 -
    };

    private LookupText() {}

    /**
     * Strip streaming/cover junk from a title: featuring tails, site suffixes
     * ("(Official Video)"), orphan trailing dashes left behind by all of the above.
     */
    public static String cleanTitle(String title) {
        if (title == null || title.isEmpty()) return "";
        String cleaned = title;
        // Junk is replaced by a space, not removed, so words on either side never fuse; order
        // matters because bracketed feat credits must go before the bare feat tail pattern.
        for (Pattern p : TITLE_JUNK) cleaned = p.matcher(cleaned).replaceAll(" ");
        // Trailing dashes, underscores and spaces left after removals are stripped.
        return cleaned.replaceAll("\\s{2,}", " ").replaceAll("[\\s\\-_]+$", "").trim();
    }

    /**
     * The artist alone, without a " - Topic" suffix or featuring tails. '&' is kept,
     * only the feat/ft/featuring tails are cut.
     */
    public static String cleanArtist(String artist) {
        if (artist == null || artist.isEmpty()) return "";
        String a = ARTIST_TOPIC.matcher(artist.trim()).replaceAll(""); // "Artist - Topic": YouTube auto channel
        a = ARTIST_FEAT.matcher(a).replaceAll("").replaceAll("\\s{2,}", " ").trim();
        // If stripping leaves nothing, the trimmed raw artist is returned so the name never
        // blanks.
        return a.isEmpty() ? artist.trim() : a; // a pathological all-feat artist renders raw, not blank
    }

    /**
     * The artist for lookups, stricter than cleanArtist(): "&" and "," split names,
     * "x" only splits spaced team-ups. Falls back to cleanArtist() when nothing
     * would survive the split.
     */
    public static String primaryArtist(String artist) {
        String a = cleanArtist(artist);
        // Splitting runs on the cleaned artist, so a "feat" tail is gone before "&", "," or " x "
        // are cut.
        String s = ARTIST_JOIN.matcher(a).replaceAll("");
        s = ARTIST_X.matcher(s).replaceAll("").replaceAll("\\s{2,}", " ").trim();
        return s.isEmpty() ? cleanArtist(artist) : s;
    }

    /** Lowercased, diacritics folded, non-alnum collapsed — the common currency of
     * the artist/title verification below. */
    public static String normalizeForMatch(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    /** Whether every needle token occurs in the haystack as a whole word, a word start
     * or a word end, in any order ("Beatles" ⊆ "The Beatles"). Both args must already be
     * normalizeForMatch()-ed. */
    public static boolean containsAllTokens(String haystack, String needle) {
        String hay = " " + haystack + " ";
        for (String tok : needle.split(" ")) {
            if (tok.isEmpty()) continue;
            // Matches a token as a whole word, a word start or a word end, so "eat" matches "beat"
            // but not a mid-word hit like "peats".
            if (!hay.contains(" " + tok + " ") && !hay.contains(" " + tok)
                    && !hay.contains(tok + " ")) return false;
        }
        return true;
    }

    /**
     * Remove an artist credit that some rips keep stapled to the track title:
     *   "Artist - Title" + "Artist" -> "Title"
     *   "Artist-Title" + "Artist"   -> "Title"
     *   "Artist Title" + "Artist"   -> "Title"
     * Conservative: a leading segment is removed only when it matches the known artist
     * and something remains. Otherwise the title is returned unchanged.
     */
    public static String stripEmbeddedArtistPrefix(String title, String artist) {
        String t = title == null ? "" : title.trim();
        if (t.isEmpty()) return "";
        String artistKey = normalizeForMatch(artist);
        if (artistKey.isEmpty()) return t;

        // Separator forms first ("Artist - Title") — contained matching is safe here.
        for (String sep : SPACED_DASHES) {
            int idx = t.indexOf(sep);
            // Index 0 means nothing precedes the dash, so there is no prefix to test.
            if (idx <= 0) continue;
            String prefix = normalizeForMatch(t.substring(0, idx));
            String rest = t.substring(idx + sep.length()).trim();
            if (prefix.isEmpty() || rest.isEmpty()) continue;
            // Loose token matching is allowed here because the spaced dash clearly marks a segment
            // boundary.
            if (prefix.equals(artistKey)
                    || containsAllTokens(artistKey, prefix)) return rest;
        }
        /* Unspaced separators and plain spaces need the STRICT rule: the FULL artist as an
         * EXACT leading segment. */
        Matcher sep = SEPARATOR.matcher(t);
        while (sep.find()) {
            int idx = sep.start();
            // The loop moves to later separators, so "A-Ha - X"-style names can match at a later
            // dash.
            if (idx <= 0) continue;
            String rest = t.substring(idx + 1);
            if (!normalizeForMatch(t.substring(0, idx)).equals(artistKey)
                    || normalizeForMatch(rest).isEmpty()) continue;
            return rest.trim();
        }
        String[] parts = t.split("\\s+");
        for (int i = 1; i < parts.length; i++) {
            String prefix = normalizeForMatch(join(parts, 0, i));
            if (prefix.equals(artistKey)) {
                String rest = join(parts, i, parts.length);
                // A match that would leave only punctuation is skipped, keeping the title
                // non-empty.
                if (!normalizeForMatch(rest).isEmpty()) return rest;
            }
            // Once the prefix outgrows the artist key no longer prefix can match, so the scan
            // stops.
            if (prefix.length() > artistKey.length()) break;
        }
        return t;
    }

    /**
     * Undo common ripper damage to a library title: an audio file extension,
     * underscores, leading track numbers ("01 - Title", "01. Title", "01 Title") and
     * the artist stapled to the title (stripEmbeddedArtistPrefix). Never empties: if
     * everything would be stripped, the trimmed raw title comes back.
     */
    public static String cleanLibraryTitle(String title, String artist) {
        String t = title == null ? "" : title.trim();
        if (t.isEmpty()) return "";
        String s = AUDIO_EXTENSION.matcher(t).replaceAll("");
        s = s.replaceAll("_+", " ").replaceAll("\\s{2,}", " ").trim();
        s = stripTrackNumber(s);
        s = stripEmbeddedArtistPrefix(s, artist);
        // Track numbers run twice because one can sit behind the artist prefix, as in "Artist - 01
        // Title".
        String cleaned = cleanTitle(stripTrackNumber(s)); // again: a number left after the artist prefix
        // Falls back to the trimmed raw title, extension and all, so the result is never empty.
        return cleaned.isEmpty() ? t : cleaned;
    }

    private static String stripTrackNumber(String s) {
        for (Pattern p : LEADING_TRACK_NO) {
            String c = p.matcher(s).replaceFirst("");
            // Only the first pattern that changes the text applies, so at most one number is
            // removed per call.
            if (!c.equals(s)) return c;
        }
        return s;
    }

    private static String join(String[] parts, int fromInclusive, int toExclusive) {
        StringBuilder sb = new StringBuilder();
        for (int i = fromInclusive; i < toExclusive; i++) {
            if (i > fromInclusive) sb.append(' ');
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
