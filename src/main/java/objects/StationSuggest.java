package objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure "similar stations" recommendation engine.
 *
 * <p>The user's taste is built from the stations they keep: favourites,
 * recents and repeated plays. Each station contributes its tags and country,
 * weighted by how it was kept. Candidates supplied by the caller are then
 * scored against that taste (or against a single seed station, or a search
 * query), nudged by country and stream quality, deduplicated and ranked.
 *
 * <p>Candidates that match any id of a station the user already has, or any
 * id in the caller's exclusion set, are dropped.
 *
 * <p>Stdlib-only, no Android, no I/O. Input models are primitives so every
 * piece is unit-testable.
 */
public final class StationSuggest {

    // :: Tuning
    private static final double FAVOURITE_W = 3.0;
    /**
     * A favourite counts as much as three recents toward every tag and country it carries.
     */
    private static final double RECENT_W = 1.0;
    /**
     * Cap on the log-damped repeat-play weight; ln(plays) only reaches 5 at about 149 plays, e.g.
     * 10 plays add ln 10 ≈ 2.30.
     */
    private static final double PLAY_CAP = 5.0;
    private static final double COUNTRY_W = 0.6;
    /**
     * Scales the normalised taste overlap in picked() and forQuery().
     */
    private static final double TAG_W = 3.0;
    /**
     * Scales the 0..1 Jaccard overlap in moreLike(), so a full tag match outweighs the country (1)
     * and quality (0.5) bonuses.
     */
    private static final double BREADTH_W = 4.0;
    /**
     * Small enough that the own-station weight never outvotes one extra shared tag, unless the
     * weight exceeds 100.
     */
    private static final double OVERLAP_TIE = 0.01;
    // Bitrate that earns the quality bonus.
    private static final int    FULL_FIDELITY_KBPS = 128;
    // Bitrates at most this far apart count as the same quality.
    private static final int    SAME_SOURCE_KBPS = 32;

    // ::Tunables / public reason-badge contract::
    /** Votes that earn the "well-loved" badge on a reason line. */
    public static final long LOVED_VOTES = 5000;

    // Suggestion rows surfaced.
    public static final int ROW = 10;

    // :: Name-normalisation patterns (compiled once)
    // Bitrate tokens, eg "192 kbps"/"128 kb".
    private static final Pattern BITRATE = Pattern.compile(
            "\\b\\d{2,3}\\s?(kbit/s|kbps|kbit|kb|k)(?![\\w/-])");
    // A "(...)" / "[...]" / "{...}" annotation bracket. Group 1 = its contents.
    private static final Pattern BRACKET = Pattern.compile("[(\\[{]([^)\\]}]*)[)\\]}]");
    // A hyphen flanked by letters on BOTH sides ("label-3fm"), glued rather than a separator.
    private static final Pattern INNER_HYPHEN = Pattern.compile("(?<=\\p{L})-(?=\\p{L})");
    /**
     * '+' is kept as a word char so "aac+" survives to be matched against STREAM_WORDS before the
     * '+' is stripped.
     */
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}+]+");
    // Stream-descriptor tokens: dropped inside brackets, peeled off the end of a title.
    private static final Set<String> STREAM_WORDS = new HashSet<>(Arrays.asList(
            "mp3", "aac", "aac+", "aacplus", "heaac", "ogg", "opus", "flac",
            "hd", "hq", "lq", "hifi", "lofi", "mobile", "stereo", "mono", "backup", "kbps"));

    private StationSuggest() { }

    // ::Public models::

    /** A station as the engine sees it. {@code uuid}/{@code url} are the stable
     *  identifiers used for dedupe; {@code tags} are normalised lowercase.
     *  {@code key} is a plain stable string used as a map key. */
    public static final class Station {
        public final String uuid;
        public final String name;
        public final String url;       // direct stream URL
        public final String country;   // upper-case, may be null
        public final List<String> tags;
        public final int bitrate;      // kbps, 0 = unknown
        public final long votes;
        public final String key;

        /** All extra metadata optional (nulls/0). */
        public Station(String uuid, String name, String url, String tagsCsv,
                String country, int bitrate, long votes) {
            // A uuid that is blank or the literal text "null" (any case) is stored as null, so it
            // never becomes an id or a key.
            this.uuid = blank(uuid) ? null : uuid.trim();
            this.name = name == null ? "" : name.trim();
            this.url = url == null ? "" : url.trim();
            this.country = blank(country) ? null : country.trim().toUpperCase(Locale.ROOT);
            this.tags = tagsOf(tagsCsv);
            this.bitrate = Math.max(0, bitrate);
            this.votes = Math.max(0L, votes);
            // The key is built from the already-trimmed fields, so stations differing only by
            // surrounding whitespace share a key.
            this.key = keyOf(this.uuid, this.name, this.url);
        }
    }

    /** Why a row is shown &mdash; drives the "why" line on the card. */
    public enum Why { LIKE_STATION, YOUR_TAG, SHARED_TAG, SAME_COUNTRY, SAME_QUALITY, LOVED, MATCHES_SEARCH }

    public static final class Reason {
        public final Why why;
        public final String arg;       // tag, country or station name the reason cites, else null

        Reason(Why why, String arg) {
            this.why = why;
            this.arg = arg;
        }
    }

    /** One recommended station + why + score (higher is better, for ordering). */
    public static final class Suggestion {
        public final Station station;
        public final List<Reason> reasons;
        /**
         * Package-private: callers order by list position, not by this value.
         */
        final double score;

        Suggestion(Station station, List<Reason> reasons, double score) {
            this.station = station;
            this.reasons = reasons;
            this.score = score;
        }
    }

    // ::Taste profile::

    public static final class Taste {
        /** Weighted tag map, the core of the feature. */
        public final Map<String, Double> tags = new LinkedHashMap<>();
        /** Country -> weight, used as a mild local-match nudge, never a gate. */
        public final Map<String, Double> countries = new HashMap<>();
        /** The user's own stations, for the "like X" explanation. */
        public final Map<String, Station> own = new LinkedHashMap<>();
        /** Weight per own-station key, used to break ties in closestOwn(). */
        public final Map<String, Double> weight = new HashMap<>();
        /** Identifier set of the user's stations for exclusion. */
        public final Set<String> ownIds = new HashSet<>();
        /** Average bitrate across kept stations with a known bitrate (kbps), 0 if none. */
        int typicalBitrate;

        /** True when there is enough taste signal to recommend: at least one
         *  weighted tag. */
        public boolean enough() { return !tags.isEmpty(); }

        /** The user's strongest tags, best first. */
        public List<String> topTags(int limit) {
            // Sorting a copy leaves the insertion order of the tag map untouched.
            List<Map.Entry<String, Double>> e = new ArrayList<>(tags.entrySet());
            e.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
            List<String> out = new ArrayList<>();
            for (int i = 0; i < e.size() && out.size() < limit; i++) out.add(e.get(i).getKey());
            return out;
        }
    }

    /** Build the taste map from the user's reference signals. Pure.
     *  Any argument may be null. */
    public static Taste taste(Collection<Station> favourites, Collection<Station> recents,
            Map<String, Integer> playsByKey) {
        Taste t = new Taste();
        if (favourites != null) for (Station s : favourites) add(t, s, FAVOURITE_W);
        if (recents != null) for (Station s : recents) add(t, s, RECENT_W);
        if (playsByKey != null) {
            for (Map.Entry<String, Integer> e : playsByKey.entrySet()) {
                Station s = t.own.get(e.getKey());
                // Only stations already added as favourite or recent get play weight; counts of 1
                // or less are skipped because ln(1) = 0 adds nothing.
                if (s == null || e.getValue() == null || e.getValue() <= 1) continue;
                // Repeat plays of an already-kept station add a log-damped, capped weight.
                add(t, s, Math.min(PLAY_CAP, Math.log(e.getValue())));
            }
        }
        // Integer average, e.g. bitrates 128 and 193 give 321 / 2 = 160; stations with an unknown
        // bitrate (0) are left out.
        long bsum = 0; int bn = 0;
        for (Station s : t.own.values()) {
            if (s.bitrate > 0) { bsum += s.bitrate; bn++; }
        }
        t.typicalBitrate = bn == 0 ? 0 : (int) (bsum / bn);
        return t;
    }

    private static void add(Taste t, Station s, double w) {
        if (s == null) return;
        // The first copy seen is kept, and favourites are added before recents, so a favourite's
        // record wins.
        t.own.putIfAbsent(s.key, s);
        t.ownIds.addAll(ids(s));
        t.weight.merge(s.key, w, Double::sum);
        for (String tag : s.tags) t.tags.merge(tag, w, Double::sum);
        if (s.country != null) t.countries.merge(s.country, w, Double::sum);
    }

    // ::Taste-only picks::

    /** "What to play" with no seed: rank provided candidates purely by how well
     *  they fit the user's taste. Candidates the user already has, excluded
     *  ones, and ones sharing no tag with the taste are dropped. */
    public static List<Suggestion> picked(Taste taste, Collection<Station> candidates,
            Set<String> userKeys, int limit) {
        List<Suggestion> scored = new ArrayList<>();
        if (taste == null || !taste.enough() || candidates == null) return scored;
        // Normalising by the strongest tag makes that tag contribute exactly 1 per candidate tag.
        double maxTag = Collections.max(taste.tags.values());
        for (Station c : dedupe(candidates)) {
            if (skip(c, taste, userKeys)) continue;
            double jac = 0;
            for (String t : c.tags) {
                Double w = taste.tags.get(t);
                // E.g. taste {rock: 6, jazz: 3} and candidate tags [rock, jazz] give 1 + 0.5 =
                // 1.5, times TAG_W = 4.5.
                if (w != null) jac += w / maxTag;
            }
            if (jac <= 0) continue;        // no taste overlap
            // Taste fit dominates; country adds at most COUNTRY_W and quality at most 1.2.
            double score = jac * TAG_W + countryScore(taste, c) + quality(c);
            List<Reason> reasons = new ArrayList<>();
            Station like = closestOwn(taste, c);
            if (like != null) reasons.add(new Reason(Why.LIKE_STATION, like.name));
            else reasons.add(new Reason(Why.YOUR_TAG, strongestTag(taste, c)));
            scored.add(new Suggestion(c, reasons, score));
        }
        return top(scored, limit);
    }

    // ::Seeded: "more like this"::

    /** "More like this": for one {@code seed}, return the provided
     *  {@code candidates} that share at least one tag with it, scored by tag
     *  Jaccard overlap with the seed, nudged by same country, similar bitrate
     *  and quality. Never re-offers the seed itself or anything excluded.
     *  Pure over {@code candidates}. */
    public static List<Suggestion> moreLike(Station seed, Collection<Station> candidates,
            Set<String> userKeys, int limit) {
        List<Suggestion> scored = new ArrayList<>();
        if (seed == null || candidates == null) return scored;
        Set<String> st = new HashSet<>(seed.tags);
        for (Station c : dedupe(candidates)) {
            if (sameStation(c, seed) || excluded(c, userKeys)) continue;
               // drop the seed (any alias id) + excluded ids
            List<Reason> reasons = new ArrayList<>();
            int shared = 0;
            for (String t : c.tags) {
                if (!st.contains(t)) continue;
                // Every shared tag counts toward the score, but at most two are cited as reasons.
                if (shared < 2) reasons.add(new Reason(Why.SHARED_TAG, t));
                shared++;
            }
            if (shared == 0) continue;                        // no shared tag, not a peer
            boolean sameCountry = seed.country != null && seed.country.equals(c.country);
            if (sameCountry) reasons.add(new Reason(Why.SAME_COUNTRY, seed.country));
            boolean sameQuality = seed.bitrate > 0 && c.bitrate > 0
                    && Math.abs(seed.bitrate - c.bitrate) <= SAME_SOURCE_KBPS;
            if (sameQuality) reasons.add(new Reason(Why.SAME_QUALITY, null));
            if (c.votes >= LOVED_VOTES) reasons.add(new Reason(Why.LOVED, null));
            // Jaccard over tag sets, e.g. seed 3 tags, candidate 4, 2 shared: 2 / (3 + 4 − 2) =
            // 0.4, times BREADTH_W = 1.6.
            double jac = (double) shared / (st.size() + c.tags.size() - shared);
            double score = jac * BREADTH_W + (sameCountry ? 1 : 0)
                    + (sameQuality ? 0.5 : 0) + quality(c);
            scored.add(new Suggestion(c, reasons, score));
        }
        return top(scored, limit);
    }

    // ::Search merge::

    /** Re-rank a search's results by the user's taste: only stations matching
     *  {@code query} survive, best taste-fit first. With a usable taste,
     *  stations the user already has and stations sharing no tag with the
     *  taste are dropped; without one, the query still returns the matches
     *  ranked by quality. Excluded ids are always dropped. Pure. */
    public static List<Suggestion> forQuery(String query, Taste taste, Collection<Station> pool,
            Set<String> exclude, int limit) {
        List<Suggestion> out = new ArrayList<>();
        String q = norm(query);
        // A blank or null query yields no results even with a taste.
        if (q.isEmpty() || pool == null) return out;
        boolean useTaste = taste != null && taste.enough();
        // Without a taste this value is never used; jac stays 0 and only quality ranks.
        double maxTag = useTaste ? Collections.max(taste.tags.values()) : 1;
        for (Station c : dedupe(pool)) {
            // With a taste, the user's own stations are dropped as well; without one, only the
            // exclusion set applies.
            if (useTaste ? skip(c, taste, exclude) : excluded(c, exclude)) continue;
            if (!matches(c, q)) continue;
            double jac = 0;
            if (useTaste) {
                for (String t : c.tags) {
                    Double w = taste.tags.get(t);
                    if (w != null) jac += w / maxTag;
                }
                if (jac <= 0) continue;
            }
            List<Reason> reasons = new ArrayList<>();
            Station like = useTaste ? closestOwn(taste, c) : null;
            if (like != null) reasons.add(new Reason(Why.LIKE_STATION, like.name));
            else reasons.add(new Reason(Why.MATCHES_SEARCH, query.trim()));
            out.add(new Suggestion(c, reasons,
                    jac * TAG_W + quality(c) + (useTaste ? countryScore(taste, c) : 0)));
        }
        return top(out, limit);
    }

    // ::Key/dedupe helpers (public so the UI maps consistently)::

    /** Split a comma-separated tag string into clean, unique lowercase tags of at most 40 chars. */
    public static List<String> tagsOf(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return out;
        for (String part : csv.split(",")) {
            String t = part.trim().toLowerCase(Locale.ROOT);
            // Tags over 40 chars are dropped, not truncated; duplicates keep their first position.
            if (!t.isEmpty() && t.length() <= 40 && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** Stable dedupe key for a station: uuid, else direct url, else normalised name. */
    public static String keyOf(String uuid, String name, String url) {
        if (!blank(uuid)) return "u:" + uuid.trim().toLowerCase(Locale.ROOT);
        // Trailing slashes are stripped so "x/stream/" and "x/stream" share a key; the "u:", "l:",
        // "n:" prefixes keep the three id kinds from colliding.
        if (!blank(url)) return "l:" + url.trim().toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        return "n:" + norm(name);
    }

    // ::Internals::

    /** Drop if it has no playable link, shares any id with a station the user
     *  has, or shares any id with the exclusion set. */
    private static boolean skip(Station c, Taste taste, Set<String> exclude) {
        // A candidate with neither a url nor a uuid is never offered.
        if (c.url.isEmpty() && c.uuid == null) return true;
        for (String id : ids(c)) {
            if (taste.ownIds.contains(id) || (exclude != null && exclude.contains(id))) return true;
        }
        return false;
    }

    /** Every alias id this station can answer to: the uuid, the direct
     *  stream url, the normalised display name and, when there is one, the
     *  folded base name (see {@link #baseName}). */
    public static Set<String> ids(Station s) {
        Set<String> out = new HashSet<>();
        if (s == null) return out;
        if (s.uuid != null) out.add(keyOf(s.uuid, null, null));
        if (!s.url.isEmpty()) out.add(keyOf(null, null, s.url));
        if (!s.name.isEmpty()) out.add(keyOf(null, s.name, null));
        String b = baseName(s.name);
        // The "b:" prefix keeps folded names apart from "n:" display-name ids, so "Foo FM (mp3)"
        // and "Foo FM" still meet.
        if (b != null) out.add("b:" + b);   // stream descriptors irrelevant
        return out;
    }

    /** The recognition name of a station: lowercased, bitrate tokens removed,
     *  bracket annotations reduced to their non-stream-descriptor words, the
     *  rest folded to letters/digits with trailing stream descriptors peeled
     *  off. Null when nothing is left, or when the result is a single word
     *  shorter than 6 chars. */
    public static String baseName(String name) {
        if (name == null) return null;
        // Lowercased first, because BITRATE and STREAM_WORDS only match lowercase.
        String s = BITRATE.matcher(name.toLowerCase(Locale.ROOT)).replaceAll(" ");
        // Reduce each bracket annotation to its words, dropping stream descriptors anywhere inside it.
        Matcher br = BRACKET.matcher(s);
        StringBuffer sb = new StringBuffer();
        // quoteReplacement stops '$' or '\' in the station name from being read as group
        // references.
        while (br.find()) br.appendReplacement(sb, Matcher.quoteReplacement(
                " " + withoutStreamWords(br.group(1), /*trailingOnly=*/false) + " "));
        br.appendTail(sb);
        s = withoutStreamWords(sb.toString(), /*trailingOnly=*/true);
        if (s.isEmpty()) return null;
        // Lone short words, e.g. "radio" (5 chars), return null so generic names do not merge
        // unrelated stations.
        return s.indexOf(' ') > 0 || s.length() >= 6 ? s : null;
    }

    /** The token fold shared by the main-string and bracket passes: glues
     *  inner hyphens, turns non-word chars into separators, splits, drops
     *  stream-descriptor tokens (anywhere, or only at the end for the
     *  trailing pass), then removes '+' from each token. */
    private static String withoutStreamWords(String in, boolean trailingOnly) {
        in = INNER_HYPHEN.matcher(in).replaceAll("");   // "label-3fm" (glued)
        in = NON_WORD.matcher(in).replaceAll(" ");      // separators / junk
        String[] tk = in.trim().split(" ");
        List<String> out = new ArrayList<>();
        for (String t : tk) {
            if (t.isEmpty()) continue;
            if (!trailingOnly && STREAM_WORDS.contains(t)) continue;   // annotations: drop stream tokens anywhere
            out.add(t);
        }
        // In the main string, descriptors are removed only at the end, so a name that starts with
        // "hd" keeps it.
        if (trailingOnly) while (!out.isEmpty() && STREAM_WORDS.contains(out.get(out.size() - 1)))
            out.remove(out.size() - 1);                                // peel trailing stream tokens
        List<String> kept = new ArrayList<>();
        // '+' is stripped only after the descriptor check, so "aac+" was already recognised; a
        // token that was only '+' disappears.
        for (String t : out) { String n = t.replace("+", ""); if (!n.isEmpty()) kept.add(n); }
        return String.join(" ", kept);
    }

    private static boolean excluded(Station c, Set<String> exclude) {
        if (exclude == null || exclude.isEmpty()) return false;
        for (String id : ids(c)) if (exclude.contains(id)) return true;
        return false;
    }

    /** True when two records share any alias id (see {@link #ids}). */
    private static boolean sameStation(Station a, Station b) {
        Set<String> sa = ids(a);
        // Safe to mutate: ids() returns a fresh set on every call.
        sa.retainAll(ids(b));
        return !sa.isEmpty();
    }

    /** A search result matches when one of its tags equals or starts with the
     *  query, when the normalised name starts with it or has a word starting
     *  with it, or, for queries of 3 chars or more, when the name contains it
     *  anywhere. */
    private static boolean matches(Station c, String qn) {
        for (String t : c.tags) if (t.equals(qn) || t.startsWith(qn)) return true;   // tag: exact or prefix
        String name = norm(c.name);
        if (name.startsWith(qn) || name.contains(" " + qn)) return true;            // a word starts with the query
        // Short queries only match from a word start, so "fm" does not hit every name containing
        // "fm".
        return qn.length() >= 3 && name.contains(qn);                               // longer query: any substring
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** Country nudge: the candidate's country weight relative to the user's
     *  strongest country, scaled by COUNTRY_W; 0 when unknown. */
    private static double countryScore(Taste t, Station c) {
        if (c.country == null || t.countries.isEmpty()) return 0;
        Double w = t.countries.get(c.country);
        if (w == null) return 0;
        // E.g. country weights {NL: 4, DE: 2}: a DE candidate gets 0.6 × 2 / 4 = 0.3.
        return COUNTRY_W * w / Collections.max(t.countries.values());
    }

    private static double quality(Station c) {
        // Vote part saturates at 1 from 99,999 votes, e.g. 999 votes give log10(1000) / 5 = 0.6;
        // the bitrate bonus adds 0.2.
        double votes = Math.min(1.0, Math.log10(c.votes + 1) / 5.0);   // ~1 at 100k votes
        double kbps = c.bitrate >= FULL_FIDELITY_KBPS ? 0.2 : 0;
        return votes + kbps;
    }

    private static Station closestOwn(Taste t, Station c) {
        Set<String> tagSet = new HashSet<>(c.tags);
        // Starting at 0 means any own station with one shared tag beats none; ties at equal score
        // keep the first in insertion order.
        Station best = null; double bestScore = 0;
        for (Station own : t.own.values()) {
            int tagHits = 0;
            for (String tag : own.tags) if (tagSet.contains(tag)) tagHits++;
            if (tagHits == 0) continue;
            // Shared-tag count decides; the own station's weight only breaks ties.
            double score = tagHits + t.weight.getOrDefault(own.key, 0.0) * OVERLAP_TIE;
            if (score > bestScore) { bestScore = score; best = own; }
        }
        return best;
    }

    private static String strongestTag(Taste t, Station c) {
        String best = c.tags.isEmpty() ? null : c.tags.get(0);
        // Starting below 0 lets any taste tag win; with no taste tag the candidate's first tag is
        // cited, or null when it has no tags.
        double bw = -1;
        for (String tag : c.tags) {
            Double w = t.tags.get(tag);
            if (w != null && w > bw) { bw = w; best = tag; }
        }
        return best;
    }

    /** Collapse duplicate listings of the same station, keeping the
     *  higher-voted copy. Stations with a base name (see {@link #baseName})
     *  are merged by base name plus country; the rest only by their key. */
    private static List<Station> dedupe(Collection<Station> in) {
        Map<String, Station> best = new LinkedHashMap<>();
        for (Station s : in) {
            if (s == null) continue;
            String base = baseName(s.name);
            // Country is part of the key, so same-named stations from different countries stay
            // separate.
            String k = base != null
                    ? "b:" + base + "|" + (s.country == null ? "" : s.country)
                    : s.key;
            Station cur = best.get(k);
            // Strictly greater, so on equal votes the first listing is kept.
            if (cur == null || s.votes > cur.votes) best.put(k, s);
        }
        return new ArrayList<>(best.values());
    }

    private static List<Suggestion> top(List<Suggestion> scored, int limit) {
        scored.sort((a, b) -> Double.compare(b.score, a.score));
        // A negative limit gives an empty list; the copy detaches the result from the sorted
        // working list.
        return new ArrayList<>(scored.subList(0, Math.min(Math.max(0, limit), scored.size())));
    }

    private static boolean blank(String s) {
        // The text "null" in any case counts as blank, like an empty string.
        return s == null || s.trim().isEmpty() || s.trim().equalsIgnoreCase("null");
    }
}
