package managers.tv;

import objects.RadioDisplayRules;

/**
 * Pure text composition for the TV now-playing view: this file decides WHAT
 * the three lines say, so the result is host-testable.
 *
 * <p>{@link RadioDisplayRules#displayRadioArtist} runs inside
 * {@link #trackLine}.
 */
public final class TvNowPlayingText {

    private TvNowPlayingText() {
    }

    /** Line 1: the station name, trimmed, or empty. */
    public static String headline(String stationName) {
        return stationName == null ? "" : stationName.trim();
    }

    /**
     * Line 2: the live track. "Artist - Song" when there is an artist the
     * title does not already contain, the bare song otherwise, empty when
     * there is no track worth a line.
     */
    public static String trackLine(String stationName, String title, String artist) {
        if (title == null) {
            return "";
        }
        String trimmedTitle = title.trim();
        if (trimmedTitle.isEmpty()) {
            return "";
        }
        // Some streams send the station name instead of a track.
        if (stationName != null && trimmedTitle.equals(stationName.trim())) {
            return "";
        }
        String displayArtist = RadioDisplayRules.displayRadioArtist(artist);
        // The containment check is case-sensitive. A title "Song by Band" with artist "Band" shows
        // only the title.
        if (displayArtist.isEmpty() || trimmedTitle.contains(displayArtist)) {
            return trimmedTitle;
        }
        // Both the artist-free and the prefixed forms go through displayRadioArtist's result,
        // never the raw artist.
        return displayArtist + " - " + trimmedTitle;
    }

    /**
     * Line 3: the extra line first, then the station's tags with commas
     * shown as dots. Empty when the station has neither.
     */
    public static String detailLine(String extraLine, String stationTags) {
        // A non-blank extra line replaces the tags entirely; the two are never combined.
        if (extraLine != null && !extraLine.trim().isEmpty()) {
            return extraLine.trim();
        }
        if (stationTags == null) {
            return "";
        }
        // Whitespace around commas is kept. "rock, pop" becomes "rock ·  pop" with two spaces.
        return stationTags.trim().replace(",", " \u00b7 ");
    }
}
