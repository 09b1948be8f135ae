package objects;

/**
 * Whether to ask about an available app update, and in which mode.
 */
public final class UpdatePrompt {

    /**
     * Three days in milliseconds: 3 × 24 × 3,600,000 = 259,200,000.
     */
    public static final long ASK_GAP_MS = 3L * 24 * 3600_000L;
    /** An update at least this many days old qualifies for the flexible prompt. */
    public static final int STALE_DAYS = 2;
    public static final int FLEXIBLE_PRIORITY = 2;
    public static final int IMMEDIATE_PRIORITY = 4;

    public enum Mode { NONE, FLEXIBLE, IMMEDIATE }

    private UpdatePrompt() {}

    /**
     * @param stalenessDays  days since the update became available
     * @param priority       the release's update priority
     * @param lastAskMs      when the prompt was last shown, 0 for never; no prompt within
     *                       {@link #ASK_GAP_MS} of it
     * @return NONE on a car or TV, without an update, or within the gap; IMMEDIATE for a
     *         high-priority release when allowed; FLEXIBLE for a stale or prioritised release
     *         when allowed; NONE otherwise
     */
    public static Mode decide(boolean carOrTv, boolean hasUpdate, boolean recentFlexibleAllowed,
                              boolean immediateAllowed, int stalenessDays, int priority,
                              long lastAskMs, long nowMs) {
        if (carOrTv || !hasUpdate) return Mode.NONE;
        // A clock earlier than the last ask does not suppress the prompt, so a backwards clock
        // change cannot block prompts for good.
        if (lastAskMs > 0 && nowMs >= lastAskMs && nowMs - lastAskMs < ASK_GAP_MS) return Mode.NONE;
        // Immediate is checked first, so a priority-4 release that is not allowed as immediate can
        // still fall to flexible.
        if (priority >= IMMEDIATE_PRIORITY && immediateAllowed) return Mode.IMMEDIATE;
        // Priority 2 qualifies even when the update is fresh.
        if ((stalenessDays >= STALE_DAYS || priority >= FLEXIBLE_PRIORITY)
                && recentFlexibleAllowed) return Mode.FLEXIBLE;
        return Mode.NONE;
    }
}
