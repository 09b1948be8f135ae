package managers.tv;

/**
 * The TV player's idle policy.
 *
 * <ol>
 *   <li><b>Control hints hide after a few seconds.</b></li>
 *   <li><b>Ambient visual mode after a minute idle while playing</b>, unless a
 *       sheet is open. While ambient mode shows, key presses are consumed to
 *       leave it instead of doing their usual job.</li>
 * </ol>
 */
public final class TvIdlePolicy {

    private TvIdlePolicy() {
    }

    /** Time without input before playback escalates to ambient visuals. */
    public static final long AMBIENT_AFTER_MS = 60_000L;
    /** Control-hint self-hide delay. */
    public static final long HINT_HIDE_MS = 5_000L;
    /** Ambient-mode drift interval. */
    public static final long AMBIENT_DRIFT_MS = 12_000L;

    /** Whether the key press wakes the app out of ambient mode instead of doing its job. */
    public static boolean consumesKey(boolean ambientShowing) {
        // While ambient mode shows, every key is consumed to wake the app, even keys that would
        // otherwise map to an action.
        return ambientShowing;
    }

    /**
     * Ambient entry policy: only {@link #AMBIENT_AFTER_MS} of idle AND playback
     * AND no open sheet escalates.
     */
    public static boolean shouldEnterAmbient(long msIdle, boolean playing,
                                             boolean sheetOpen) {
        // All three conditions must hold. At exactly 60,000 ms idle the result is already true,
        // because the check is >=.
        return playing && !sheetOpen && msIdle >= AMBIENT_AFTER_MS;
    }

    /** Whether the hints have been shown long enough to hide (caller owns the timer). */
    public static boolean shouldHideHints(long msSinceShown) {
        // The hints hide at exactly 5,000 ms, since the check is >=.
        return msSinceShown >= HINT_HIDE_MS;
    }
}
