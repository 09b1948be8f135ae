/*
 * Turns a raw broadcast device name into a DeviceName. parse cleans the string, splits it into
 * lowercase words, finds a brand from the brand table or a model prefix, picks a category from the
 * word lists, and keeps the words that are neither brand spellings nor generic as model tokens;
 * the lookup flag is derived from these results. key and query rebuild text from the cleaned name,
 * for caching and for the image search. FigureMatcher reads the package-private brand and model
 * tokens to score search results.
 */
package managers.devicefigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A connected device's name as broadcast by Bluetooth, a cast receiver or USB, cleaned into
 * brand and model, with the kind of device it most likely is and whether a photo search for it
 * is worth a try.
 */
public final class DeviceName {

    /** What kind of device the name points to; OTHER gets the plain Bluetooth figure. */
    public enum Category { EARBUDS, HEADPHONES, SPEAKER, CAR, OTHER }

    /** The cleaned name, for logs and display. */
    public final String name;
    /** Worth a live photo lookup: a known brand or a model-like token, and not a car. */
    public final boolean lookup;
    /**
     * Chosen once in parse from the words; CAR also turns lookup off, whatever the brand or model.
     */
    public final Category category;
    /** The brand as it is usually written, or null when none is recognised. */
    final String brand;
    /** The name's lowercase words, brand words and generic words left out. */
    final List<String> modelTokens;

    /** Brand spellings: the first entry is how the brand is written, the rest are the words that name it. */
    private static final String[][] BRANDS = {
            {"Apple", "apple", "airpods"},
            {"Beats", "beats", "powerbeats", "beatsx"},
            {"Bose", "bose", "quietcomfort", "soundlink", "soundsport"},
            {"Sony", "sony"},
            {"JBL", "jbl"},
            {"Samsung", "samsung", "galaxy"},
            {"Sennheiser", "sennheiser"},
            {"Jabra", "jabra"},
            {"Anker", "anker", "soundcore"},
            {"Skullcandy", "skullcandy"},
            {"Marshall", "marshall"},
            {"Bang & Olufsen", "beoplay", "beosound", "olufsen"},
            {"Huawei", "huawei", "freebuds"},
            {"Xiaomi", "xiaomi", "redmi"},
            {"OnePlus", "oneplus"},
            {"Nothing", "nothing"},
            {"Google", "google", "pixel"},
            {"Ultimate Ears", "ue", "wonderboom", "megaboom"},
            {"Harman Kardon", "harman", "kardon"},
            {"AKG", "akg"},
            {"Audio-Technica", "audio-technica", "audiotechnica", "ath"},
            {"Shure", "shure"},
            {"Plantronics", "plantronics", "poly"},
            {"Logitech", "logitech"},
            {"Razer", "razer"},
            {"SteelSeries", "steelseries"},
            {"HyperX", "hyperx"},
            {"Corsair", "corsair"},
            {"Philips", "philips"},
            {"Panasonic", "panasonic"},
            {"Technics", "technics"},
            {"Pioneer", "pioneer"},
            {"Yamaha", "yamaha"},
            {"Denon", "denon"},
            {"Bowers & Wilkins", "bowers", "wilkins"},
            {"Klipsch", "klipsch"},
            {"Edifier", "edifier"},
            {"Tribit", "tribit"},
            {"EarFun", "earfun"},
            {"Soundpeats", "soundpeats"},
            {"QCY", "qcy"},
            {"OPPO", "oppo", "enco"},
            {"Realme", "realme"},
            {"Nokia", "nokia"},
            {"LG", "lg"},
            {"TOZO", "tozo"},
            {"JLab", "jlab"},
            {"Urbanears", "urbanears"},
            {"House of Marley", "marley"},
            {"Sonos", "sonos"},
            {"Amazon", "amazon", "echo"},
            {"Bang & Olufsen", "b&o"},
    };

    /** Model prefixes that name their brand on their own (e.g. "WH-1000XM4"). */
    private static final String[][] MODEL_PREFIXES = {
            {"wh-", "Sony"}, {"wf-", "Sony"}, {"srs-", "Sony"}, {"mdr-", "Sony"},
            {"qc", "Bose"}, {"sm-r", "Samsung"},
    };

    /**
     * Checked first in categoryOf, so a name holding any of these words is a car even when it also
     * holds an earbud or speaker word.
     */
    private static final String[] CAR_WORDS = {
            "car", "auto", "vehicle", "carkit", "carplay", "sync", "uconnect", "mbux", "comand",
            "audi", "bmw", "mercedes", "benz", "vw", "volkswagen", "skoda", "seat", "toyota",
            "honda", "mazda", "nissan", "kia", "hyundai", "ford", "opel", "peugeot", "renault",
            "citroen", "volvo", "tesla", "subaru", "chevrolet", "chevy", "jeep", "fiat", "lexus",
            "porsche", "dacia", "mitsubishi", "suzuki", "infotainment", "headunit",
    };

    /**
     * Compared after trailing digits are stripped, so "buds2" matches "buds"; these win over
     * headphone and speaker words.
     */
    private static final String[] EARBUD_WORDS = {
            "buds", "bud", "earbuds", "earbud", "airpods", "pods", "tws", "in-ear", "inear",
            "freebuds", "earphones", "earphone", "powerbeats", "elite", "liberty", "enco",
    };

    /**
     * Tried only when no car or earbud word matched; short words such as "max" or "studio" count
     * here whenever they stand as a word of their own.
     */
    private static final String[] HEADPHONE_WORDS = {
            "headphones", "headphone", "headset", "quietcomfort", "momentum", "over-ear",
            "on-ear", "overear", "onear", "studio", "solo", "max", "major", "monitor",
    };

    /**
     * Tried last, so a name is a speaker only when no earlier list matched; short words like "go",
     * "bar" or "home" are enough on their own.
     */
    private static final String[] SPEAKER_WORDS = {
            "speaker", "speakers", "soundbar", "bar", "flip", "charge", "boom", "megaboom",
            "wonderboom", "soundlink", "go", "clip", "xtreme", "pulse", "boombox", "party",
            "partybox", "echo", "home", "nest", "srs", "emberton", "stanmore", "acton",
            "woburn", "kilburn", "beosound", "motion", "roam", "move",
    };

    /** Words that say nothing about the model. */
    private static final String[] GENERIC_WORDS = {
            "bluetooth", "bt", "audio", "wireless", "stereo", "music", "sound", "device", "my",
            "the", "hands-free", "handsfree", "hands", "free", "le", "ble", "speaker", "speakers",
            "headset", "headphones", "headphone", "earbuds", "earbud", "earphones", "tws", "mini",
            "portable", "hifi", "hi-fi", "hd", "dac", "usb", "of", "and",
    };

    /**
     * Private: instances come only from parse, which works out every field.
     */
    private DeviceName(String name, Category category, boolean lookup, String brand,
                       List<String> modelTokens) {
        this.name = name;
        this.category = category;
        this.lookup = lookup;
        this.brand = brand;
        // A read-only view of the list parse built for this call, so FigureMatcher cannot change
        // the tokens.
        this.modelTokens = Collections.unmodifiableList(modelTokens);
    }

    /**
     * A null name becomes an empty one with no words, category OTHER and lookup false. Example:
     * "Foo X9 Bluetooth (2)" cleans to "Foo X9 Bluetooth", giving the words foo, x9 and bluetooth;
     * no brand matches and bluetooth is generic, so the model is [foo, x9] and lookup is true
     * through the model code x9.
     */
    public static DeviceName parse(String rawName) {
        String name = clean(rawName);
        List<String> words = words(name);
        String brand = brandOf(words);
        Category category = categoryOf(words);

        List<String> model = new ArrayList<>();
        for (String word : words) {
            // Brand spellings drop out, but spellings that are also product-line names stay (see
            // isBrandWord); a name made only of brand and generic words leaves an empty model,
            // which turns lookup off.
            if (isBrandWord(word) || contains(GENERIC_WORDS, word)) continue;
            model.add(word);
        }

        // Car head units carry names the user or the maker gave them, which photograph as cars
        // at best; they keep the car figure.
        boolean lookup = category != Category.CAR && name.length() >= 3
                && !model.isEmpty() && (brand != null || hasModelCode(model));
        // Without a brand, a name needs a model code: "Room 50" passes through "50", while "Room
        // 5" does not, because a one-character word is no code.
        return new DeviceName(name, category, lookup, brand, model);
    }

    /** Stable cache key of this device: its lowercase words, single-spaced. */
    public String key() {
        // Rebuilt from the cleaned name, so raw names that differ only in case, punctuation, trade
        // mark signs, bracketed tags or a trailing address share a key; brand and generic words
        // stay in it, unlike in modelTokens.
        StringBuilder key = new StringBuilder();
        for (String word : words(name)) {
            if (key.length() > 0) key.append(' ');
            key.append(word);
        }
        return key.toString();
    }

    /** The image search query: brand (when the name lacks it), name and the kind of device. */
    public String query() {
        StringBuilder query = new StringBuilder();
        String lower = name.toLowerCase(Locale.ROOT);
        // A plain substring test on the lowercase name, so the brand counts as present even when
        // it sits inside a longer word.
        if (brand != null && !lower.contains(brand.toLowerCase(Locale.ROOT))) {
            query.append(brand).append(' ');
        }
        query.append(name);
        String word = categoryWord(category);
        // Only the word minus its last letter is looked for, so a singular in the name is enough;
        // "Foo Headset" has no "headphone" in it, so it becomes "Foo Headset headphones".
        if (word != null && !lower.contains(word.substring(0, word.length() - 1))) {
            query.append(' ').append(word);
        }
        return query.toString();
    }

    /** The search word for a category, or null for OTHER and CAR (cars are never searched). */
    static String categoryWord(Category category) {
        switch (category) {
            case EARBUDS: return "earbuds";
            case HEADPHONES: return "headphones";
            case SPEAKER: return "speaker";
            default: return null;
        }
    }

    /** Strips what Bluetooth stacks add to a name: the LE_ prefix, trademark signs, bracketed
     *  tags and a trailing address, and collapses spaces. */
    static String clean(String raw) {
        // Null becomes the empty string, which parse turns into a name with no words.
        if (raw == null) return "";
        // Underscores become spaces first, so the "LE " test below also catches the underscore
        // form.
        String s = raw.replace('\u2122', ' ').replace('\u00AE', ' ').replace('_', ' ').trim();
        // "LE_WH-1000XM4" is the BLE twin of the classic name.
        if (s.regionMatches(true, 0, "LE ", 0, 3) || s.regionMatches(true, 0, "LE-", 0, 3)) {
            // Only one prefix is dropped; a name that is just the prefix becomes empty.
            s = s.substring(3).trim();
        }
        // Bracketed tags such as "[TV]" or "(2)" name no model.
        s = s.replaceAll("\\[[^\\]]*\\]", " ").replaceAll("\\([^)]*\\)", " ");
        // A trailing MAC address or its last bytes ("AA:BB:CC" or "A1B2").
        s = s.replaceAll("\\s*[-:]?\\s*([0-9A-Fa-f]{2}[:-]){2,5}[0-9A-Fa-f]{2}\\s*$", "");
        // The removals above leave runs of spaces behind; collapsing them keeps key and the
        // displayed name stable.
        return s.replaceAll("\\s+", " ").trim();
    }

    /** Lowercase words; hyphens inside a word are kept ("wh-1000xm4"), other punctuation splits. */
    static List<String> words(String text) {
        // Null gives an empty list. The split keeps letters, digits, & and hyphens, so "a&b" and
        // "x-1" each stay one word.
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String part : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}&-]+")) {
            // Hyphens are trimmed only at the ends; a part made only of hyphens becomes empty and
            // is skipped.
            String word = part.replaceAll("^-+|-+$", "");
            if (!word.isEmpty()) out.add(word);
        }
        return out;
    }

    /**
     * Every word is tried against the whole table before any model prefix is, so a brand word late
     * in the name beats a prefix early in it. The first word that matches decides, and a spelling
     * listed in two rows gives the earlier row.
     */
    private static String brandOf(List<String> words) {
        for (String word : words) {
            for (String[] brand : BRANDS) {
                for (int i = 1; i < brand.length; i++) {
                    if (brand[i].equals(word)) return brand[0];
                }
            }
        }
        // A word must be at least two characters longer than the prefix: with "wf-", a word of
        // four characters fails and one of five passes.
        for (String word : words) {
            for (String[] prefix : MODEL_PREFIXES) {
                // "qc" alone is too short to be a model; "qc35" and "qc45" are.
                if (word.startsWith(prefix[0]) && word.length() > prefix[0].length() + 1) return prefix[1];
            }
        }
        return null;
    }

    /**
     * True for a row's first spelling, or for a spelling equal to the written brand ignoring case;
     * the other spellings return false and stay in the model.
     */
    static boolean isBrandWord(String word) {
        for (String[] brand : BRANDS) {
            for (int i = 1; i < brand.length; i++) {
                // Words that name both a brand and a product line (galaxy, echo, pixel) stay in the
                // model so they still have to match.
                if (brand[i].equals(word) && (i == 1 || brand[0].equalsIgnoreCase(word))) return true;
            }
        }
        return false;
    }

    /**
     * The first group with any match decides, in the order car, pods with max, earbuds,
     * headphones, speaker, whatever the order of the words in the name.
     */
    private static Category categoryOf(List<String> rawWords) {
        // A model number glued to a word ("buds2", "flip5") does not change what the word says.
        List<String> words = new ArrayList<>();
        for (String word : rawWords) {
            // A word made only of digits keeps its digits, so "300" stays "300" rather than
            // turning empty.
            String base = word.replaceAll("\\d+$", "");
            words.add(base.isEmpty() ? word : base);
        }
        for (String word : words) if (contains(CAR_WORDS, word)) return Category.CAR;
        // "AirPods Max" and the like are headphones although the line says pods.
        if (words.contains("max") && (words.contains("airpods") || words.contains("pods"))) {
            return Category.HEADPHONES;
        }
        for (String word : words) {
            // Prefix checks run on the digit-stripped words; a hyphenated code keeps its prefix,
            // because only trailing digits were cut.
            if (contains(EARBUD_WORDS, word) || word.startsWith("wf-")) return Category.EARBUDS;
        }
        for (String word : words) {
            if (contains(HEADPHONE_WORDS, word) || word.startsWith("wh-") || word.startsWith("mdr-")
                    || word.equals("qc")) return Category.HEADPHONES;
        }
        for (String word : words) {
            if (contains(SPEAKER_WORDS, word) || word.startsWith("srs-")) return Category.SPEAKER;
        }
        return Category.OTHER;
    }

    /** A model code mixes letters and digits ("XM4", "Q30", "700"), at least two characters. */
    private static boolean hasModelCode(List<String> model) {
        for (String word : model) {
            // Only a digit is looked for, so a digits-only word like "50" counts and a
            // letters-only word never does.
            if (word.length() >= 2 && word.matches(".*\\d.*")) return true;
        }
        return false;
    }

    private static boolean contains(String[] list, String word) {
        // An exact, case-sensitive match; all callers pass lowercase words.
        for (String item : list) if (item.equals(word)) return true;
        return false;
    }
}
