package objects;

/**
 * Which single Pulse nudge the home screen shows, if any.
 *
 * The two faces have opposite audiences and must never collide: guests get an
 * invitation to build their first week, signed-in listeners get the real summary
 * card. Kept pure so the rules stay unit-testable.
 */
public final class PulseIntroGate {
    private PulseIntroGate() {}

    /** SharedPreferences keys. Kept here so tests and the activity cannot drift. */
    public static final String KEY_GUEST_COUNT = "pulse_intro_guest_count";
    public static final String KEY_GUEST_AT = "pulse_intro_guest_at";
    public static final String KEY_READY_SHOWN = "pulse_intro_ready_shown";

    /** Listen at least this long in the window before either face appears. */
    public static final long MIN_LISTEN_SECONDS = 30 * 60;
    /** Distinct listening days required before either face appears. */
    public static final int MIN_DAYS = 2;
    /** The invitation may be shown at most this often to a guest... */
    public static final long GUEST_GAP_MS = 14L * 24 * 60 * 60 * 1000;
    /** ...and gives up for good after this many asks. */
    public static final int MAX_GUEST_ASKS = 3;

    public enum Face { NONE, GUEST, READY }

    /**
     * @param signedIn          whether the listener is signed in
     * @param optedOut          "don't show Pulse stuff again" was chosen
     * @param carOrTv           car and TV devices never see nudges
     * @param popupShownThisSession another popup was already shown this session
     * @return the only face allowed to appear, or NONE
     */
    public static Face decide(boolean signedIn,
                              boolean optedOut,
                              boolean carOrTv,
                              boolean popupShownThisSession,
                              long secondsLast14Days,
                              int daysListenedLast14Days,
                              int guestAsks,
                              long lastGuestAtMs,
                              boolean readyShown,
                              long nowMs) {
        // Hard blocks come first, so no threshold or counter can override them.
        if (optedOut || carOrTv || popupShownThisSession) return Face.NONE;
        // Both the time threshold and the day threshold must be met, for guests and signed-in
        // listeners alike.
        if (secondsLast14Days < MIN_LISTEN_SECONDS
                || daysListenedLast14Days < MIN_DAYS) {
            return Face.NONE;
        }
        if (signedIn) {
            // READY is shown only once.
            return readyShown ? Face.NONE : Face.READY;
        }
        // Guests are asked a limited number of times, with a gap between asks.
        if (guestAsks >= MAX_GUEST_ASKS) return Face.NONE;
        // The gap applies only after a first ask; lastGuestAtMs is ignored while guestAsks is 0.
        if (guestAsks > 0 && nowMs - lastGuestAtMs < GUEST_GAP_MS) return Face.NONE;
        return Face.GUEST;
    }
}
