package managers.UI;

/**
 * Pure-Java policy decision for the upsell nudge.
 * <p>
 * Has no Android dependencies, so it can be unit-tested on a plain JVM; the caller gathers the
 * inputs and delegates the yes/no to {@link #shouldShowNudge}.
 */
public final class UpsellNudgeLogic {

    // Built-in policy defaults.
    public static final int  DEFAULT_THRESHOLD       = 50;
    public static final long DEFAULT_COOLDOWN_MS     = 14L * 24L * 60L * 60L * 1000L; // 14 days
    public static final int  MAX_LIFETIME_SHOWS      = 5; // hard cap — never nag forever

    private UpsellNudgeLogic() {
        // Utility class — no instance.
    }

    /**
     * Decide if the upsell nudge should fire now.
     *
     * @param totalPlayedThisSession play counter
     * @param threshold        trigger count; inclusive ≥
     * @param entitled         {@code true} if the user already has the paid plan
     * @param adsFlavor        {@code true} for the ad-supported build
     * @param lastNudgeEpoch   0 or less if never shown before, else the time of the last show
     * @param nowEpoch         current time
     * @param cooldownMs       minimum spacing between two shows
     * @param lifetimeShownCount total nudges ever shown — hard cap to respect
     * @return {@code true} only when ALL of the following hold:
     *         <ul>
     *           <li>{@code !entitled}</li>
     *           <li>{@code adsFlavor}</li>
     *           <li>{@code totalPlayedThisSession >= threshold}</li>
     *           <li>{@code lastNudgeEpoch <= 0} or {@code nowEpoch - lastNudgeEpoch >= cooldownMs}</li>
     *           <li>{@code lifetimeShownCount < MAX_LIFETIME_SHOWS}</li>
     *         </ul>
     */
    public static boolean shouldShowNudge(int     totalPlayedThisSession,
                                          int     threshold,
                                          boolean entitled,
                                          boolean adsFlavor,
                                          long    lastNudgeEpoch,
                                          long    nowEpoch,
                                          long    cooldownMs,
                                          int     lifetimeShownCount) {
        // The checks run in order from cheapest to most specific. The cooldown is looked at only
        // when every other gate passes.
        if (entitled)                                            return false;
        if (!adsFlavor)                                          return false;
        // Five or more past shows block the nudge for good, no matter how long ago the last one
        // was.
        if (lifetimeShownCount >= MAX_LIFETIME_SHOWS)            return false;
        if (totalPlayedThisSession < threshold)                  return false;
        // A last-show time of 0 or less means the nudge was never shown, so the cooldown is
        // skipped.
        if (lastNudgeEpoch <= 0L)                                return true;
        // This is inclusive. With the 14-day default of 1,209,600,000 ms, a gap of exactly that
        // length passes. A clock set earlier than the last show gives a negative gap and blocks
        // the nudge.
        return (nowEpoch - lastNudgeEpoch) >= cooldownMs;
    }


}
