/*
 * parseBing reads Candidates out of an image search answer page, pick filters and scores them for
 * a DeviceName, and unrelatedSet tells whether the whole answer missed the device. Matching works
 * on one haystack per candidate: decoded, lowercase words joined by single spaces and padded with
 * a space at each end, so containsWord can test whole words by their surrounding spaces. Scoring
 * draws on the device's brand, model tokens and category word.
 */
package managers.devicefigure;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reads the candidates of an image search answer and ranks them against a device name: a
 * candidate must mention the device's model, and product shots beat accessories, comparisons
 * and drawings.
 */
public final class FigureMatcher {

    /** One image of the search answer. */
    public static final class Candidate {
        public final String imageUrl;
        public final String pageUrl;
        /** The title the search gives the image; may be empty. */
        public final String title;

        Candidate(String imageUrl, String pageUrl, String title) {
            this.imageUrl = imageUrl;
            // A null page URL or title becomes empty, so haystack never joins in the text "null".
            this.pageUrl = pageUrl == null ? "" : pageUrl;
            this.title = title == null ? "" : title;
        }
    }

    /** A candidate with its score; higher is better. */
    public static final class Scored {
        public final Candidate candidate;
        public final int score;

        Scored(Candidate candidate, int score) {
            this.candidate = candidate;
            this.score = score;
        }
    }

    /** Scores under this are not tried. */
    static final int MIN_SCORE = 10;

    /** Each image of the async answer sits in an anchor whose m attribute holds HTML-escaped JSON. */
    private static final Pattern META = Pattern.compile("\\sm=\"([^\"]*)\"");

    /** Words that point to something other than a photo of the device itself. */
    private static final String[] NOT_THE_DEVICE = {
            "case", "cover", "skin", "sticker", "decal", "box", "packaging", "replacement", "parts",
            "cable", "charger", "charging", "strap", "tips", "eartips", "cushion", "cushions",
            "pads", "earpads", "foam", "vs", "versus", "comparison", "teardown", "repair",
            "review", "unboxing", "logo", "icon", "wallpaper", "drawing", "clipart", "svg",
            "vector", "manual", "fake", "holder", "mount", "stand", "battery", "wearing",
    };

    private FigureMatcher() {}

    /** The candidates of an images/async answer, in answer order, https only, without repeats. */
    public static List<Candidate> parseBing(String html) {
        List<Candidate> out = new ArrayList<>();
        if (html == null || html.isEmpty()) return out;
        // Repeats are judged by image URL alone; the first occurrence keeps its place.
        Set<String> seen = new HashSet<>();
        Matcher m = META.matcher(html);
        while (m.find()) {
            try {
                // The value is unescaped first because the JSON's quotes arrive as HTML entities
                // inside the attribute.
                JSONObject meta = new JSONObject(unescapeHtml(m.group(1)));
                String image = meta.optString("murl", "").trim();
                // Fetches are https only, so plain http images are of no use.
                if (!image.startsWith("https://") || !seen.add(image)) continue;
                out.add(new Candidate(image, meta.optString("purl", "").trim(),
                        meta.optString("t", "").trim()));
            } catch (Exception ignored) {
                // Attributes named m that hold no JSON belong to other markup.
            }
        }
        return out;
    }

    /**
     * The candidates worth fetching, best first. Every model word of the device must appear in the
     * candidate's image URL, page URL or title; the brand, the device kind and a png (for the
     * transparent search) add to the score, accessory and comparison words take from it.
     */
    public static List<Scored> pick(DeviceName device, List<Candidate> candidates, boolean transparent) {
        List<Scored> out = new ArrayList<>();
        // With no model tokens nothing can be required, so such a device gets no candidates at
        // all.
        if (device == null || candidates == null || device.modelTokens.isEmpty()) return out;
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.imageUrl == null) continue;
            // The query string is dropped first; a URL with no dot in its last path segment gives
            // an empty extension and is kept.
            String ext = extension(candidate.imageUrl);
            // Formats BitmapFactory cannot cut out.
            if (ext.equals("svg") || ext.equals("gif") || ext.equals("ico")) continue;
            String text = haystack(candidate);
            int matched = 0;
            for (String token : device.modelTokens) {
                if (containsWord(text, token)) matched++;
            }
            // A candidate missing part of the model is another model (or another product).
            if (matched < device.modelTokens.size()) continue;
            // Since every token must match, the base grows with the model: two tokens give 10*2+15
            // = 35; the brand adds 5, the category stem 3 and a jpg 1 for 44, and one accessory
            // word takes that down to 32.
            int score = 10 * matched + 15;
            if (device.brand != null && text.contains(flat(device.brand))) score += 5;
            String word = DeviceName.categoryWord(device.category);
            // The stem is the category word minus its last letter, found anywhere in the text, so
            // it counts inside longer words too.
            if (word != null && text.contains(word.substring(0, word.length() - 1))) score += 3;
            for (String bad : NOT_THE_DEVICE) {
                // A word the device name itself carries (a "Case" edition) is not held against it.
                if (!device.modelTokens.contains(bad) && containsWord(text, bad)) score -= 12;
            }
            if (ext.equals("png")) score += transparent ? 4 : 1;
            else if (ext.equals("webp") || ext.equals("jpg") || ext.equals("jpeg")) score += 1;
            // With one model token the base is 25, so two accessory words and no brand leave at
            // most 8, and the candidate is dropped.
            if (score >= MIN_SCORE) out.add(new Scored(candidate, score));
        }
        // Stable sort: equal scores keep the search engine's order.
        Collections.sort(out, (a, b) -> Integer.compare(b.score, a.score));
        return out;
    }

    /**
     * True when the answer has nothing to do with the device: empty, or not one candidate
     * mentions the brand or any model word. Such an answer is worth searching again.
     */
    public static boolean unrelatedSet(DeviceName device, List<Candidate> candidates) {
        // Null or empty answers count as unrelated.
        if (candidates == null || candidates.isEmpty()) return true;
        if (device == null) return true;
        for (Candidate candidate : candidates) {
            if (candidate == null) continue;
            String text = haystack(candidate);
            // One brand mention or one model word in any single candidate is enough to call the
            // answer related.
            if (device.brand != null && text.contains(flat(device.brand))) return false;
            for (String token : device.modelTokens) {
                if (containsWord(text, token)) return false;
            }
        }
        return true;
    }

    /** Image URL, page URL and title, decoded, lowercase, with punctuation as spaces. */
    static String haystack(Candidate candidate) {
        String raw = candidate.imageUrl + " " + candidate.pageUrl + " " + candidate.title;
        try {
            // Plus signs are escaped first, so they decode as plus signs rather than as spaces.
            raw = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
            // A stray % leaves the text as it is.
        }
        // The padding lets containsWord match a word at the very start or end by its surrounding
        // spaces.
        return " " + flat(raw) + " ";
    }

    /** Lowercase, every run of non letters/digits as one space. */
    static String flat(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Whether the flattened text holds the token as words. "wh-1000xm4" also matches
     * "wh1000xm4" and "wh 1000xm4", as shops write it either way.
     */
    static boolean containsWord(String text, String token) {
        // Example: the token "ab-12" flattens to "ab 12"; the text " ab12 shop " misses that
        // spaced form but holds " ab12 " as a word. Because && binds before ||, the length guard
        // of 5 applies only to the last, space-free test, so a joined form as short as "ab12" (4)
        // must stand as a whole word.
        String spaced = flat(token);
        if (spaced.isEmpty()) return false;
        if (text.contains(" " + spaced + " ")) return true;
        String joined = spaced.replace(" ", "");
        return text.contains(" " + joined + " ") || text.replace(" ", "").contains(joined) && joined.length() >= 5;
    }

    private static String extension(String url) {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        if (dot < 0 || dot < slash) return "";
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String unescapeHtml(String s) {
        // &amp; goes last, so "&amp;quot;" ends as "&quot;" and is not unescaped twice.
        return s.replace("&quot;", "\"").replace("&#34;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
    }
}
