package objects;

/**
 * The in-app-review ask gate: should the review prompt be requested now?
 * Engagement is measured in items played against a per-kind threshold.
 */
public final class ReviewAsk {
    private ReviewAsk() {
    }

    /** Has the listener met the threshold and not been asked yet. */
    public static boolean due(int played, int threshold, boolean alreadyAsked) {
        // A zero or negative threshold disables the ask rather than making it due at once.
        return !alreadyAsked && threshold > 0 && played >= threshold;
    }

    /**
     * Should the prompt be requested? Only when due, in the foreground, with
     * nothing over the main screen, no other ask this session and nothing
     * loading.
     */
    public static boolean shouldAsk(int played, int threshold,
                                    boolean alreadyAsked, boolean foreground,
                                    boolean nothingOverMain, boolean otherAskThisSession,
                                    boolean loading) {
        return due(played, threshold, alreadyAsked) && foreground && nothingOverMain
                && !otherAskThisSession && !loading;
    }

    /**
     * The threshold per kind: radio has its own.
     */
    public static int threshold(boolean radio, boolean is528) {
        // Radio asks after 63 plays; otherwise is528 picks 100, else 108.
        return radio ? 63 : (is528 ? 100 : 108);
    }
}
