package objects;

/**
 * The face the widget wears and the lines it shows.
 *
 * PLAYER: the track leads. RADIO: the station and the track. The two
 * idle faces are used when nothing is selected or playback was exited.
 */
public enum WidgetMode {
    PLAYER,
    RADIO,
    IDLE_PLAYER,
    IDLE_RADIO;

    /** Minimum size, in dp, for the expanded layout. */
    public static final int EXPANDED_MIN_WIDTH_DP = 250;
    public static final int EXPANDED_MIN_HEIGHT_DP = 140;

    /** Minimum size, in dp, for the compact layout. */
    public static final int COMPACT_MIN_WIDTH_DP = 110;
    public static final int COMPACT_MIN_HEIGHT_DP = 40;

    /**
     * Which face to show: RADIO or PLAYER while something is selected and
     * playback was not exited, otherwise the idle face of the given flavor.
     */
    public static WidgetMode decide(boolean hasSong, boolean radioOn,
                                    boolean previewing, boolean radioTheme) {
        // Previewing counts as exited, so it shows the idle face even with a song selected.
        if (!hasSong || previewing) return radioTheme ? IDLE_RADIO : IDLE_PLAYER;
        return radioOn ? RADIO : PLAYER;
    }

    /** Whether a card of the given dp size uses the expanded layout. */
    public static boolean expandedFor(int widthDp, int heightDp) {
        return widthDp >= EXPANDED_MIN_WIDTH_DP && heightDp >= EXPANDED_MIN_HEIGHT_DP;
    }

    /** Whether the card is expanded for each of the two size pairings
     *  (max width with min height, min width with max height). */
    public static boolean[] expandedByOrientation(int minWidthDp, int minHeightDp,
                                                  int maxWidthDp, int maxHeightDp) {
        // Index 0 is the landscape pairing, wide and short; index 1 is portrait, narrow and tall.
        return new boolean[]{
                expandedFor(maxWidthDp, minHeightDp),
                expandedFor(minWidthDp, maxHeightDp)};
    }

    public boolean showsTrack() {
        return this == PLAYER || this == RADIO;
    }

    public boolean showsPreviousNext() {
        // Idle player still shows previous and next; only idle radio hides them.
        return this != IDLE_RADIO;
    }

    /** Song controls belong to the Player card, not to radio. */
    public boolean showsSongControls() {
        return this == PLAYER || this == IDLE_PLAYER;
    }

    /**
     * The two lines of a radio card: the track line over the station
     * (or the radio label when there is no station), else the station
     * over the radio label, else the radio label alone. Hidden lines are
     * empty strings.
     */
    public static String[] radioLines(String showTitle, String media,
                                      String artist, String info) {
        String station = clean(showTitle);
        String clock = clean(info);
        String playing = trackLine(station, clean(media), artist);
        if (playing.isEmpty()) {
            // With neither track nor station the label moves to the first line and the second
            // stays empty.
            return station.isEmpty() ? new String[]{clock, ""}
                                     : new String[]{station, clock};
        }
        return new String[]{playing, station.isEmpty() ? clock : station};
    }

    private static String trackLine(String station, String media, String artist) {
        // A media title equal to the station name is treated as no track, so the station is not
        // shown twice.
        if (media.isEmpty() || media.equals(station)) return "";
        String host = RadioDisplayRules.displayRadioArtist(artist);
        // The host is left out when empty or already inside the title, avoiding "X - X - Song".
        return host.isEmpty() || media.contains(host) ? media : host + " - " + media;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
