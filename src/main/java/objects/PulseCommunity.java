/*
 * Builds ranked community lists (platforms, artists, genres, tracks, EQ presets, station genres
 * and shared stations) from a pulse JSON object, and optionally marks the caller's own share in
 * each entry. Names are first normalized by junkLabel, which key, artistKey, presetKey-free
 * matching and every junk filter rely on. Artist names also lose channel suffixes through
 * cleanArtist before they are filtered or keyed. Duplicates that fold to one key are merged, and
 * counts are summed and sorted in descending order. Each public method is a stateless static call
 * that returns an empty list when its input is missing.
 */
package objects;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PulseCommunity {

    private PulseCommunity() {
    }

    /**
     * Matched with matches() against the junkLabel form, which is lowercased with single spaces,
     * so "  UNKNOWN   Artist" becomes "unknown artist" and is rejected in full.
     */
    private static final Pattern UNKNOWN_RE = Pattern.compile(
            "^(?:un ?known|unkown|unknwon|uknown)"
                    + "(?:\\s+(?:artist|genre|album|title|track|name))?$"
    );

    private static final Set<String> PLACEHOLDERS = new HashSet<>(Arrays.asList(
            "", "n/a", "n a", "na",
            "none", "null", "undefined", "nil", "nan",
            "no genre", "no artist", "no album", "untitled",
            "artist unknown", "genre unknown", "album unknown"
    ));

    /**
     * Generic catch-all labels that only junkGenre rejects, after the same normalization.
     */
    private static final Set<String> NON_GENRES = new HashSet<>(Arrays.asList(
            "music", "other", "others", "misc", "miscellaneous", "general",
            "audio", "sound", "sounds", "people & blogs", "people and blogs",
            "entertainment", "default", "genre"
    ));

    // Broadcast-plumbing tags that NON_GENRES doesn't cover. Only ever consulted
    // for stationGenres.
    private static final Set<String> NON_STATION_GENRES = new HashSet<>(Arrays.asList(
            "hd", "fm", "am", "radio", "online", "live",
            "stereo", "internet", "web", "128k", "mp3", "aac"
    ));

    /**
     * Device makers and compilation credits that junkArtist treats as no real artist.
     */
    private static final Set<String> VENDOR_ARTISTS = new HashSet<>(Arrays.asList(
            "samsung", "android", "google", "huawei", "xiaomi", "oppo", "vivo",
            "realme", "oneplus", "motorola", "zte", "various", "various artists"
    ));

    /**
     * Consulted by junkArtist and also by tracks, where a match drops the whole track rather than
     * just blanking the artist.
     */
    private static final Set<String> AD_ARTISTS = new HashSet<>(Arrays.asList(
            "wix", "base44", "squarespace", "grammarly", "temu", "shein",
            "nordvpn", "surfshark", "expressvpn", "hellofresh", "skillshare",
            "canva", "fiverr", "monday com", "monday.com", "raid shadow legends",
            "grok", "xai", "x ai", "x.ai", "chatgpt", "openai",
            "duolingo", "betterhelp", "manscaped", "hostinger", "godaddy",
            "airalo",
            "mrbeast", "mrbeast gaming", "beast reacts", "mrbeast 2",
            "squeezie", "squeezie gaming", "iamnotthisbody",
            "dude perfect", "mark rober", "veritasium", "vsauce",
            "tedx talks", "ted-ed",
            "linus tech tips", "marques brownlee", "mkbhd",
            "kurzgesagt in a nutshell", "kurzgesagt \u2013 in a nutshell"
    ));

    // Bidi/format controls, quote marks, separators. Compiled once, not per call.
    private static final Pattern BIDI =
            Pattern.compile("[\u200e\u200f\u202a-\u202e\u2066-\u2069]");
    /**
     * Replaced with a space rather than removed, so "Rock(Live)" splits into "rock live" instead
     * of merging into one word.
     */
    private static final Pattern QUOTES =
            Pattern.compile("[<>\\[\\]{}\"'`\u00ab\u00bb\u201c\u201d\u2039\u203a()]");
    /**
     * A run of these marks collapses to one space, so "hip__hop" reads as "hip hop".
     */
    private static final Pattern MARKS = Pattern.compile("[_*|~]+");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    // Channel suffixes that name the channel rather than the artist:
    // "Artist - Topic" or "Name | ...".
    private static final Pattern CHANNEL_TAIL = Pattern.compile(
            "\\s+\\|\\s+.*$|\\s+-\\s+topic$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * NFKC runs first so compatibility forms such as fullwidth letters become plain characters
     * before the patterns apply. Spaces collapse after the replacements because those replacements
     * add spaces. Trace: " [Unknown]_Artist " becomes " unknown artist " and then "unknown
     * artist". Null yields an empty string.
     */
    static String junkLabel(String text) {
        if (text == null) return "";
        String s = Normalizer.normalize(text, Normalizer.Form.NFKC);
        s = BIDI.matcher(s).replaceAll("");
        s = QUOTES.matcher(s).replaceAll(" ");
        s = MARKS.matcher(s).replaceAll(" ");
        s = SPACES.matcher(s).replaceAll(" ");
        return s.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * True when the normalized text is a listed placeholder or any spelling accepted by
     * UNKNOWN_RE.
     */
    private static boolean placeholder(String text) {
        String core = junkLabel(text);
        if (PLACEHOLDERS.contains(core)) return true;
        return UNKNOWN_RE.matcher(core).matches();
    }

    /**
     * Null, blank, placeholder or generic labels count as junk; the generic check uses the
     * normalized form.
     */
    public static boolean junkGenre(String name) {
        if (name == null || name.trim().isEmpty()) return true;
        if (placeholder(name)) return true;
        return NON_GENRES.contains(junkLabel(name));
    }

    /**
     * Null or blank input and placeholders are rejected first, then the normalized name is checked
     * against the vendor and ad lists.
     */
    public static boolean junkArtist(String name) {
        String core = junkLabel(name);
        if (name == null || name.trim().isEmpty()) return true;
        if (placeholder(name)) return true;
        if (VENDOR_ARTISTS.contains(core)) return true;
        return AD_ARTISTS.contains(core);
    }

    /**
     * The input is trimmed first so the end anchor of CHANNEL_TAIL can reach a suffix followed by
     * whitespace. "Adele - Topic" becomes "Adele" and "Name | Official" becomes "Name".
     */
    public static String cleanArtist(String raw) {
        if (raw == null) return "";
        return CHANNEL_TAIL.matcher(raw.trim()).replaceAll("").trim();
    }

    /**
     * Keys an artist after dropping channel tails, so "X - Topic" and "X" share one key.
     */
    public static String artistKey(String name) {
        return key(cleanArtist(name));
    }

    // NFKC first so a canonical-equivalence pair (NFC é vs. NFD e+◌́) folds to one
    // key instead of counting as two.
    public static String key(String name) {
        return junkLabel(name);
    }

    /**
     * rank is 1-based where set and 0 where the producer gives none. The meaning of mine depends
     * on the method: the caller's count, plays, or a 1/0 flag.
     */
    public static final class Ranked {
        public final String name;
        public final int users;
        public final int mine;
        public final int rank;

        Ranked(String name, int users, int mine, int rank) {
            this.name = name;
            this.users = users;
            this.mine = mine;
            this.rank = rank;
        }
    }

    /**
     * agreement is clamped to the range 0..1, and artist is empty when it was judged junk.
     */
    public static final class Track {
        public final String title;
        public final String artist;
        public final int hz;
        public final double agreement;
        public final int users;
        public final boolean inLibrary;

        Track(String title, String artist, int hz, double agreement, int users,
              boolean inLibrary) {
            this.title = title;
            this.artist = artist;
            this.hz = hz;
            this.agreement = agreement;
            this.users = users;
            this.inLibrary = inLibrary;
        }
    }

    // Known channels keep their own bucket; anything else is counted under 'other'.
    public static List<Ranked> platforms(JSONObject pulse) {
        List<Ranked> out = new ArrayList<>();
        JSONObject map = pulse == null ? null : pulse.optJSONObject("platforms");
        if (map == null) return out;

        // Insertion order is kept, so the stable sort below leaves channels with equal counts in
        // first-seen order.
        Map<String, Integer> users = new LinkedHashMap<>();
        for (Iterator<String> it = map.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject value = map.optJSONObject(key);
            // A missing or non-object entry, or a count of zero or below, adds nothing.
            int count = value == null ? 0 : Math.max(0, value.optInt("users", 0));
            if (count <= 0) continue;

            // Unlisted keys fold together, so "windows" with 3 users and "linux" with 2 become one
            // "other" entry with 5.
            String channel = Arrays.asList(
                    "web", "android", "android_radio", "android_car",
                    "android_tv", "ios", "extension").contains(key)
                    ? key : "other";

            users.put(channel, users.getOrDefault(channel, 0) + count);
        }

        for (Map.Entry<String, Integer> e : users.entrySet()) {
            out.add(new Ranked(e.getKey(), e.getValue(), 0, 0));
        }
        // Sorted in descending order of users; mine and rank stay 0 for platforms.
        out.sort((a, b) -> Integer.compare(b.users, a.users));
        return out;
    }

    /**
     * Artist names are cleaned and filtered with junkArtist, and mine must be keyed by key() of
     * the cleaned name.
     */
    public static List<Ranked> artists(JSONObject pulse, Map<String, Integer> mine, int limit) {
        return ranked(pulse, "topArtists", "artist", true, mine, limit);
    }

    /**
     * Genres skip cleanArtist and are filtered with junkGenre instead.
     */
    public static List<Ranked> genres(JSONObject pulse, Map<String, Integer> mine, int limit) {
        return ranked(pulse, "topGenres", "genre", false, mine, limit);
    }

    // Counts of names that share a key are summed before ranking.
    private static List<Ranked> ranked(JSONObject pulse, String field, String nameKey,
                                       boolean artist, Map<String, Integer> mine, int limit) {
        List<Ranked> out = new ArrayList<>();
        JSONArray arr = pulse == null ? null : pulse.optJSONArray(field);
        if (arr == null) return out;

        // An int[] serves as a mutable counter per key. The first spelling seen becomes the
        // display name, so "Rock" with 5 and "ROCK" with 3 give one "Rock" entry with 8.
        Map<String, int[]> totals = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String name = o.optString(nameKey, "").trim();
            if (artist) name = cleanArtist(name);

            // Junk entries are dropped before keying, so they never take a rank.
            if (artist ? junkArtist(name) : junkGenre(name)) continue;

            String k = key(name);
            if (!totals.containsKey(k)) {
                totals.put(k, new int[]{0});
                names.put(k, name);
            }
            totals.get(k)[0] += Math.max(0, o.optInt("userCount", 0));
        }

        List<String> cards = new ArrayList<>(totals.keySet());
        // A stable descending sort; ties keep the order of their first appearance in the array.
        cards.sort((x, y) -> Integer.compare(totals.get(y)[0], totals.get(x)[0]));

        // Ranks count only the kept entries, starting at 1. A limit of zero or below returns an
        // empty list.
        for (int i = 0; i < cards.size() && out.size() < limit; i++) {
            String k = cards.get(i);

            int own;
            if (mine != null) {
                // Looked up by normalized key, so the caller's map must use key() strings.
                own = mine.getOrDefault(k, 0);
            } else {
                own = 0;
            }

            out.add(new Ranked(names.get(k), totals.get(k)[0], own, i + 1));
        }
        return out;
    }

    /**
     * Walks your own summary's topArtists in order and keeps those the community ranking also
     * lists. The entry carries the community name, users and rank, with your plays as mine; limit
     * caps the output, not the scan.
     */
    public static List<Ranked> sharedArtists(JSONObject summary, JSONObject pulse, int limit) {
        List<Ranked> out = new ArrayList<>();
        JSONArray arr = summary == null ? null : summary.optJSONArray("topArtists");
        if (arr == null) return out;

        Map<String, Ranked> rankByKey = new HashMap<>();
        // The full community ranking is built without a limit so any of your artists can find its
        // rank.
        for (Ranked r : artists(pulse, null, Integer.MAX_VALUE)) rankByKey.put(key(r.name), r);

        // cleanArtist can collapse two of your entries ("X - Topic" and "X") into one
        // key, so each key is counted only once.
        Set<String> counted = new HashSet<>();
        for (int i = 0; i < arr.length() && out.size() < limit; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;

            String raw = cleanArtist(o.optString("name", ""));
            if (junkArtist(raw)) continue;

            String k = key(raw);
            if (!counted.add(k)) continue;

            Ranked r = rankByKey.get(k);
            if (r != null) {
                // Negative or missing plays become 0.
                out.add(new Ranked(r.name, r.users, Math.max(0, o.optInt("plays", 0)), r.rank));
            }
        }
        return out;
    }

    /**
     * libraryGenres maps keys to your counts; labels optionally maps those keys to readable names.
     * Genres the community lacks are still listed with users and rank set to 0.
     */
    public static List<Ranked> myGenresInCommunity(Map<String, Integer> libraryGenres,
                                                   Map<String, String> labels,
                                                   JSONObject pulse, int limit) {
        List<Ranked> out = new ArrayList<>();
        if (libraryGenres == null || libraryGenres.isEmpty()) return out;

        Map<String, Ranked> rankByKey = new HashMap<>();
        for (Ranked r : genres(pulse, null, Integer.MAX_VALUE)) rankByKey.put(key(r.name), r);

        List<String> keys = new ArrayList<>(libraryGenres.keySet());
        // Tests the readable label when one exists, since a bare key may not match the junk lists
        // in the same way.
        keys.removeIf(k -> junkGenre(labels != null && labels.containsKey(k) ? labels.get(k) : k));
        // Your genres are ordered by your own counts, most-played first.
        keys.sort((x, y) -> Integer.compare(libraryGenres.get(y), libraryGenres.get(x)));

        for (int i = 0; i < keys.size() && out.size() < limit; i++) {
            String k = keys.get(i);
            Ranked r = rankByKey.get(k);
            // Prefers the community spelling, then your label, then the raw key.
            String name = r != null ? r.name : (labels != null && labels.containsKey(k)) ? labels.get(k) : k;
            out.add(new Ranked(name, r == null ? 0 : r.users, libraryGenres.get(k), r == null ? 0 : r.rank));
        }
        return out;
    }

    /**
     * Keeps the array's order without re-sorting; limit counts only kept tracks.
     */
    public static List<Track> tracks(JSONObject pulse, Set<String> library, int limit) {
        List<Track> out = new ArrayList<>();
        JSONArray arr = pulse == null ? null : pulse.optJSONArray("trackPitchMap");
        if (arr == null) return out;

        for (int i = 0; i < arr.length() && out.size() < limit; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;

            String title = o.optString("displayTitle", "").trim();
            String artist = cleanArtist(o.optString("displayArtist", ""));
            // Defaults to -1 when the pitch is missing; a non-positive result, like an empty
            // title, drops the track.
            int hz = PulseInsights.displayHz(o.optDouble("consensusPitch", -1));
            if (title.isEmpty() || hz <= 0) continue;
            // Skip tracks credited to advertisers and channels.
            if (AD_ARTISTS.contains(junkLabel(artist))) continue;

            // Library entries must be in trackKey form.
            boolean mine = library != null && library.contains(trackKey(artist, title));
            // Vendor or placeholder artists are blanked but the track stays.
            out.add(new Track(
                    title,
                    junkArtist(artist) ? "" : artist,
                    hz,
                    Math.max(0d, Math.min(1d, o.optDouble("agreementPct", 0))),
                    Math.max(0, o.optInt("userCount", 0)),
                    mine
            ));
        }
        return out;
    }

    /**
     * ("Adele - Topic", "Hello") yields "adele|hello".
     */
    public static String trackKey(String artist, String title) {
        return artistKey(artist) + "|" + key(title);
    }

    // Spellings of one preset merge by presetKey; a capitalized spelling is preferred
    // as the label. "custom" is left out.
    public static List<Ranked> eqPresets(JSONObject pulse, String yourPreset, int limit) {
        List<Ranked> out = new ArrayList<>();
        if (pulse == null) return out;

        JSONArray arr = pulse.optJSONArray("topEqPresets");
        if (arr == null) return out;

        // Counts merge per presetKey in first-seen order.
        Map<String, int[]> totals = new LinkedHashMap<>();
        Map<String, String> labels = new HashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;

            String name = o.optString("preset", "").trim();
            String k = presetKey(name);
            // "Bass Boost" and "bass-boost" both key to "bassboost". Names that reduce to nothing
            // are skipped along with "custom".
            if (k.isEmpty() || k.equals("custom")) continue;

            if (!totals.containsKey(k)) {
                totals.put(k, new int[]{0});
            }
            totals.get(k)[0] += Math.max(0, o.optInt("userCount", 0));

            // The first spelling is kept unless it starts lowercase and a later one starts
            // uppercase. A non-empty key implies a non-empty name, so charAt(0) has a character to
            // read.
            String current = labels.get(k);
            if (current == null
                    || (!Character.isUpperCase(current.charAt(0))
                    && Character.isUpperCase(name.charAt(0)))) {
                labels.put(k, name);
            }
        }

        // A null preset gives an empty key, which never matches because empty keys were skipped.
        String mineKey = presetKey(yourPreset);
        List<String> keys = new ArrayList<>(totals.keySet());
        keys.sort((x, y) -> Integer.compare(totals.get(y)[0], totals.get(x)[0]));

        for (int i = 0; i < keys.size() && out.size() < limit; i++) {
            String k = keys.get(i);
            String name = labels.get(k);
            // The chosen label's first character is uppercased for display, and mine is 1 only for
            // your preset.
            String display = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            out.add(new Ranked(display, totals.get(k)[0], k.equals(mineKey) ? 1 : 0, i + 1));
        }
        return out;
    }

    /**
     * Lowercases with the ROOT locale and drops everything outside a-z and 0-9, so a name in
     * non-Latin letters keys to an empty string and is skipped.
     */
    public static String presetKey(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public static List<Ranked> stationGenres(JSONObject pulse, Set<String> yours, int limit) {
        List<Ranked> out = new ArrayList<>();
        JSONArray stations = pulse == null ? null : pulse.optJSONArray("topStations");
        if (stations == null) return out;

        // Each genre tag on a station is credited with that station's user count,
        // once per station.
        Map<String, int[]> users = new LinkedHashMap<>();
        Map<String, String> labels = new HashMap<>();
        for (int s = 0; s < stations.length(); s++) {
            JSONObject station = stations.optJSONObject(s);
            JSONArray tags = station == null ? null : station.optJSONArray("tags");
            if (tags == null) continue;

            // Dedupes per station, so tags "Rock" and "rock" on one station with 10 users add 10,
            // not 20.
            Set<String> onThisStation = new HashSet<>();
            for (int i = 0; i < tags.length(); i++) {
                String raw = tags.optString(i, "").trim();
                String k = key(raw);
                // Drops junk genres, keys shorter than two characters and broadcast tags, and
                // stops at a repeat on the same station.
                if (junkGenre(raw) || k.length() < 2
                        || NON_STATION_GENRES.contains(k) || !onThisStation.add(k)) continue;

                if (!users.containsKey(k)) {
                    users.put(k, new int[]{0});
                    // The label comes from the first raw spelling seen, with its first character
                    // uppercased.
                    labels.put(k, Character.toUpperCase(raw.charAt(0)) + raw.substring(1));
                }
                users.get(k)[0] += Math.max(0, station.optInt("userCount", 0));
            }
        }

        List<String> keys = new ArrayList<>(users.keySet());
        keys.sort((x, y) -> Integer.compare(users.get(y)[0], users.get(x)[0]));
        for (int i = 0; i < keys.size() && out.size() < limit; i++) {
            String k = keys.get(i);
            out.add(new Ranked(labels.get(k), users.get(k)[0],
                    yours != null && yours.contains(k) ? 1 : 0, i + 1));
        }
        return out;
    }

    /**
     * Keeps stations you have played in the community order. rank is the position in the full
     * array, so if stations 1 and 3 match they keep ranks 1 and 3.
     */
    public static List<Ranked> sharedStations(JSONObject pulse, Map<String, Integer> yourPlays, int limit) {
        List<Ranked> out = new ArrayList<>();
        JSONArray stations = pulse == null ? null : pulse.optJSONArray("topStations");
        if (stations == null || yourPlays == null || yourPlays.isEmpty()) return out;

        for (int i = 0; i < stations.length() && out.size() < limit; i++) {
            JSONObject station = stations.optJSONObject(i);
            if (station == null) continue;
            String name = station.optString("name", "").trim();
            // Your plays are looked up by the normalized station name.
            Integer plays = yourPlays.get(key(name));
            if (plays == null || plays <= 0) continue;
            out.add(new Ranked(name, Math.max(0, station.optInt("userCount", 0)), plays, i + 1));
        }
        return out;
    }
}
