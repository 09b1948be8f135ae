package objects;

/*
 * The rules for when the abandon prompt may show.
 */
public final class AbandonPromptGate {
    /*
     * At most one prompt per seven days.
     */
    public static final long MIN_GAP_MS = 7L * 24 * 60 * 60 * 1000;

    /*
     * The shared preference that stores when the prompt was last shown.
     */
    public static final String PREF_LAST_SHOWN = "abandon_prompt_at";

    /*
     * Billing response codes treated as an abandon-like failure.
     */
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    /**
     * Codes 5 and 6 count here alongside 4; any code not listed is never treated as an
     * abandon-like failure.
     */
    public static final int RESPONSE_DEVELOPER_ERROR = 5;
    public static final int RESPONSE_ERROR = 6;

    private AbandonPromptGate() {
    }

    /*
     * True for the response codes that count as an abandon-like failure.
     */
    public static boolean isAbandonLikeFailure(int responseCode) {
        return responseCode == RESPONSE_ERROR
                || responseCode == RESPONSE_ITEM_UNAVAILABLE
                || responseCode == RESPONSE_DEVELOPER_ERROR;
    }

    /*
     * True only when all of these hold:
     *
     *   1. The outcome is "canceled" or "failed".
     *   2. No e-mail is known.
     *   3. The prompt has not already appeared this session.
     *   4. It was never shown, or at least seven days have passed since the last prompt.
     */
    public static boolean shouldShow(String result, boolean hasKnownEmail,
                                     boolean shownThisSession, long lastShownAtMs, long nowMs) {
        // Any other outcome, null included, never prompts, so the later checks only run for
        // canceled or failed.
        if (!"canceled".equals(result) && !"failed".equals(result)) {
            return false;
        }
        if (hasKnownEmail) {
            return false;
        }
        if (shownThisSession) {
            return false;
        }
        // A stored time of 0 or below means never shown. Example: shown at day 0, now day 6, so 6
        // days is under MIN_GAP_MS and the prompt stays hidden.
        if (lastShownAtMs > 0 && nowMs - lastShownAtMs < MIN_GAP_MS) {
            return false;
        }
        return true;
    }
}
