package objects;

import java.util.Locale;

/**
 * Pure rules for how raw Icy-Metadata strings are displayed. Some stations
 * put a homepage in the artist slot.
 */
public final class RadioDisplayRules {
    private RadioDisplayRules() {
    }

    /**
     * Returns a safe artist display value, stripping URL-like values.
     */
    public static String displayRadioArtist(String artist) {
        if (artist == null) {
            return "";
        }
        String value = artist.trim();
        // A blank or URL-shaped artist collapses to "", so it displays as nothing and keys the
        // same as a missing artist.
        if (value.length() == 0 || looksLikeUrl(value)) {
            return "";
        }
        return value;
    }

    /**
     * Stable key for comparing ICY updates after raw metadata normalization.
     */
    public static String icyKey(String title, String artist) {
        String rawTitle = title == null ? "" : title.trim();
        // The "|" separator keeps title "a" with artist "b|c" apart from "a|b" with "c" only when
        // titles hold no "|"; a URL artist keys as if absent.
        return rawTitle + "|" + displayRadioArtist(artist);
    }

    private static boolean looksLikeUrl(String value) {
        String lower = value.toLowerCase(Locale.US);
        return lower.contains("://") || lower.startsWith("www.");
    }
}
