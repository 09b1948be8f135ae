package managers.audioFx;

/**
 * Pure decisions behind the playback wake lock: it is held only while
 * playing, with a timeout of the track's duration plus a margin, clamped
 * between {@link #MIN_TIMEOUT_MS} and {@link #MAX_TIMEOUT_MS}.
 */
public final class WakeLockPolicy {

    /** Upper bound of the timeout, also used when the track length is unknown. */
    public static final long MAX_TIMEOUT_MS = 4 * 60 * 60_000L;

    /** Lower bound of the timeout. */
    public static final long MIN_TIMEOUT_MS = 10 * 60_000L;

    /** Added to the track's duration. */
    public static final long MARGIN_MS = 10 * 60_000L;

    private WakeLockPolicy() {
    }

    /**
     * Should the lock be held at all? Only while playing.
     */
    public static boolean shouldHold(boolean playEngaged) {
        // Kept as a separate decision so callers go through the policy even though it passes the
        // flag through.
        return playEngaged;
    }

    /**
     * @return how long to keep the lock for a track of {@code durationMs},
     * at least {@link #MIN_TIMEOUT_MS} and at most {@link #MAX_TIMEOUT_MS}.
     * {@code <= 0} (unknown length) falls back to the cap.
     */
    public static long timeoutMsFor(long durationMs) {
        if (durationMs <= 0) {
            return MAX_TIMEOUT_MS;
        }
        // For example, a 3 min track gives 13 min; a 5 h track is capped at 4 h; a 0 ms length
        // falls back to the 4 h cap.
        long timeout = Math.max(durationMs + MARGIN_MS, MIN_TIMEOUT_MS);
        return Math.min(timeout, MAX_TIMEOUT_MS);
    }
}
