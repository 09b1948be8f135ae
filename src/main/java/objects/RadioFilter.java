package objects;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cascading directory filters: Country, Language, Codec. Per-option
 * Radio Browser station counts decide which options are worth showing; the
 * device's phone country is advisory — it only picks the default selection
 * when that country actually has stations.
 */
public final class RadioFilter {
    public enum Kind { COUNTRY, LANGUAGE, CODEC }

    /** One selectable option: radio-browser name, optional ISO code upper-case, station count. */
    public static final class Option {
        public final String name;
        public final String code;
        public final int count;

        public Option(String name, String code, int count) {
            this.name = name;
            this.code = code;
            this.count = count;
        }
    }

    /** Last successful API lists per kind. */
    private static final Map<Kind, List<Option>> CACHE = new HashMap<>();

    private RadioFilter() {
    }

    /** Parse [{name, iso_3166_1, stationcount}]; empties dropped. */
    public static List<Option> parse(JSONArray arr) {
        List<Option> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Options with zero or missing station counts are dropped, so only options that
            // actually have stations reach the filters.
            if (o == null || o.optInt("stationcount") <= 0) {
                continue;
            }
            String name = o.optString("name", "").trim();
            if (name.isEmpty()) {
                continue;
            }
            String code = o.optString("iso_3166_1", "").trim();
            // ISO codes are upper-cased here, which is why countryCode and defaultCountry can
            // return or compare o.code directly.
            out.add(new Option(name, code.isEmpty() ? null : code.toUpperCase(Locale.ROOT),
                    o.optInt("stationcount")));
        }
        return out;
    }

    public static List<String> names(List<Option> options) {
        List<String> out = new ArrayList<>();
        for (Option o : options) {
            out.add(o.name);
        }
        return out;
    }

    /**
     * Country name -> ISO code. The API's own list is checked first; the
     * bundled list is the fallback — exact names first, then loose matching
     * (parentheticals, punctuation, "The " prefixes). Null when nothing matches.
     */
    public static String countryCode(String name, List<Option> apiOptions, List<String[]> bundled) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        if (apiOptions != null) {
            for (Option o : apiOptions) {
                // API names win over the bundled list; entries without a code are skipped so a
                // null is never returned from here.
                if (o.code != null && o.name.equalsIgnoreCase(name.trim())) {
                    return o.code;
                }
            }
        }
        if (bundled == null) {
            return null;
        }
        for (String[] e : bundled) {
            // Bundled entries are read as {name, code}; a missing field becomes "" from bundled(),
            // never null.
            if (e[0].equalsIgnoreCase(name.trim())) {
                return e[1];
            }
        }
        // Loose pass: the longest country whose tokens the picked name starts with.
        String wanted = loose(name);
        int bestLen = 0;
        String best = null;
        for (String[] e : bundled) {
            String key = loose(e[0]);
            if (!key.isEmpty()
                    && (wanted.equals(key) || wanted.startsWith(key + " "))
                    && key.length() > bestLen) {
                best = e[1];
                bestLen = key.length();
            }
        }
        return best;
    }

    /** Lower-case, diacritics/parentheticals/punctuation stripped, optional leading "The " removed. */
    static String loose(String s) {
        // NFD then stripping marks turns "Côte d'Ivoire" into "cote d ivoire" after the
        // punctuation pass below.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        n = n.toLowerCase(Locale.ROOT);
        // Parentheticals are removed before punctuation, else their contents would survive as
        // words: "Korea (Republic of)" becomes "korea".
        n = n.replaceAll("\\(.*?\\)", " ");
        n = n.replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
        if (n.startsWith("the ")) {
            n = n.substring(4);
        }
        return n;
    }

    /**
     * Presentation name; country names drop the radio-browser "The" prefix.
     * Languages display capitalised at each word start.
     */
    public static String display(Kind kind, String name) {
        if (name == null) {
            return "";
        }
        String n = name.trim();
        if (kind == Kind.COUNTRY) {
            // Only a "The " prefix followed by more text is dropped; a name that is exactly "The "
            // trims to "The" and stays.
            if (n.regionMatches(true, 0, "The ", 0, 4) && n.length() > 4) {
                return n.substring(4);
            }
            return n;
        }
        if (kind == Kind.LANGUAGE) {
            StringBuilder sb = new StringBuilder(n.length());
            boolean upper = true;
            for (char c : n.toCharArray()) {
                sb.append(upper ? Character.toUpperCase(c) : c);
                // The next character is capitalised after a space, hyphen or "(": "serbo-croatian"
                // becomes "Serbo-Croatian".
                upper = c == ' ' || c == '-' || c == '(';
            }
            return sb.toString();
        }
        return n;
    }

    /** Regional-indicator flag emoji for an ISO-3166 code; empty when unusable. */
    public static String flag(String iso2) {
        if (iso2 == null || iso2.length() != 2) {
            return "";
        }
        char a = Character.toUpperCase(iso2.charAt(0));
        char b = Character.toUpperCase(iso2.charAt(1));
        if (a < 'A' || a > 'Z' || b < 'A' || b > 'Z') {
            return "";
        }
        // Regional indicators start at U+1F1E6 for 'A'; "DE" gives U+1F1E9 and U+1F1EA. Each needs
        // a surrogate pair, hence toChars.
        return new String(Character.toChars(0x1F1E6 + (a - 'A')))
                + new String(Character.toChars(0x1F1E6 + (b - 'A')));
    }

    /**
     * Default selection when nothing is stored: the phone country when it is
     * among the names; else the most popular country among the names; else
     * the first name. Null when the names are empty.
     */
    public static String defaultCountry(List<String> names, List<Option> apiOptions, String iso2) {
        if (names == null || names.isEmpty() || apiOptions == null || apiOptions.isEmpty()) {
            // Without API counts there is no popularity or code data, so the first name is the
            // only choice.
            return names == null || names.isEmpty() ? null : names.get(0);
        }
        if (iso2 != null) {
            for (Option o : apiOptions) {
                // The phone country is used only when it both has a code match and appears among
                // the names shown.
                if (iso2.equalsIgnoreCase(o.code) && names.contains(o.name)) {
                    return o.name;
                }
            }
        }
        for (Option o : popular(apiOptions, apiOptions.size())) {
            if (names.contains(o.name)) {
                return o.name;
            }
        }
        return names.get(0);
    }

    /** Popularity order: most stations first. */
    public static List<Option> popular(List<Option> options, int max) {
        List<Option> copy = new ArrayList<>(options);
        Collections.sort(copy, (a, b) -> Integer.compare(b.count, a.count));
        // The result is a view over a fresh copy, so callers may read it but it is not tied to the
        // input list.
        return copy.subList(0, Math.min(max, copy.size()));
    }

    /**
     * Filter options by query — whitespace-separated terms, all must match
     * as substrings of the loose displayed name or the ISO code; sorted by
     * displayed name.
     */
    public static List<Option> filter(Kind kind, List<Option> options, String query) {
        List<Option> out = new ArrayList<>();
        // A null or all-punctuation query gives only empty terms, which are skipped, so every
        // option matches.
        String[] terms = query == null ? new String[0] : loose(query).split(" ");
        for (Option o : options) {
            String hay = loose(display(kind, o.name))
                    + (o.code != null ? " " + o.code.toLowerCase(Locale.ROOT) : "");
            boolean all = true;
            for (String term : terms) {
                if (!term.isEmpty() && !hay.contains(term)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                out.add(o);
            }
        }
        Collections.sort(out, (a, b) -> display(kind, a.name).compareToIgnoreCase(display(kind, b.name)));
        return out;
    }

    /** Parse the bundled country list: [{name, code}]. */
    public static List<String[]> bundled(String json) {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    // A missing field becomes "", so loose("") is empty and the loose pass skips
                    // that entry.
                    out.add(new String[]{o.optString("name"), o.optString("code")});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /** Cache a successful API list. */
    public static synchronized void remember(Kind kind, List<Option> options) {
        // Stored as a copy, and remembered() returns a copy, so callers never share the cached
        // list.
        CACHE.put(kind, new ArrayList<>(options));
    }

    /** Last cached list, or an empty list. Never null. */
    public static synchronized List<Option> remembered(Kind kind) {
        List<Option> c = CACHE.get(kind);
        return c == null ? new ArrayList<Option>() : new ArrayList<>(c);
    }
}
