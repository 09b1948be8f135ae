package objects;

/**
 * Cover-art rules for the radio now-playing view, kept pure so they can be
 * tested without a player.
 */
public final class RadioArtRules {
    private RadioArtRules() {}

    /**
     * Whether this key is a new track compared to {@code previousKey}.
     *
     * A null or blank key is NOT a new track, so a stream with no title metadata
     * never looks like it changed song on every read.
     */
    public static boolean trackChanged(String previousKey, String currentKey) {
        String current = clean(currentKey);
        // Whitespace is trimmed before comparing, so "A " and "A" count as the same track.
        return !current.isEmpty() && !current.equals(clean(previousKey));
    }

    /**
     * The art to show for a new track: the track's own cover when there is
     * one, the station logo when there is not, and nothing when both are missing.
     */
    public static String artForNewTrack(String trackArt, String stationArt) {
        String art = clean(trackArt);
        if (!art.isEmpty()) return https(art);
        String station = clean(stationArt);
        return station.isEmpty() ? null : https(station);
    }

    /**
     * The cover repaints only when the URL changes, so two tracks that return
     * the same cover URL must not trigger two loads.
     */
    public static boolean coverChanged(String shownArt, String newArt) {
        return !clean(shownArt).equals(clean(newArt));
    }

    /** Upgrade plain {@code http:} URLs to {@code https:}. */
    private static String https(String url) {
        // Every "http:" in the string is replaced, not only the scheme at the start.
        return url.replace("http:", "https:");
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
