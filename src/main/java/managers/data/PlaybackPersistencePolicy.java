package managers.data;

/**
 * Pure policy for playback persistence: how often the mid-song position is re-written and how
 * often listen stats are flushed.
 */
public final class PlaybackPersistencePolicy {

    /** Minimum interval between mid-song position writes. */
    public static final long POSITION_WRITE_INTERVAL_MS = 10_000L;

    /** Minimum interval between listen-stat flushes. */
    public static final long STATS_FLUSH_INTERVAL_MS = 15_000L;

    private PlaybackPersistencePolicy() {}

    /** True if enough time has passed since the last position write ({@code 0} = never). */
    public static boolean shouldWritePosition(long lastWriteMs, long nowMs) {
        return shouldWrite(lastWriteMs, nowMs, POSITION_WRITE_INTERVAL_MS);
    }

    /** True if enough time has passed since the last stats flush ({@code 0} = never). */
    public static boolean shouldFlushStats(long lastFlushMs, long nowMs) {
        return shouldWrite(lastFlushMs, nowMs, STATS_FLUSH_INTERVAL_MS);
    }

    /**
     * lastWriteMs of 0 or below means never written. Example with a 10000 ms interval: last 5000,
     * now 14999 gives false; now 15000 gives true.
     */
    public static boolean shouldWrite(long lastWriteMs, long nowMs, long intervalMs) {
        if (lastWriteMs <= 0L) return true; // never written or flushed yet
        // A clock that moved backwards would leave the difference negative forever, so writing now
        // resets the baseline.
        if (nowMs < lastWriteMs) return true; // clock moved backwards: write anyway
        return nowMs - lastWriteMs >= intervalMs;
    }
}
