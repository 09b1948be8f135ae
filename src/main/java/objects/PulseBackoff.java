package objects;

/**
 * Per-station failure backoff: the delay doubles with each consecutive
 * failure, up to a cap. Pure functions: the clock is a parameter.
 */
public final class PulseBackoff {

    private PulseBackoff() {}

    /** First delay after the initial failure; doubles per failure, capped. */
    public static final long FIRST_MS = 15L * 60_000;
    public static final long MAX_MS = 6L * 60 * 60_000;

    // Error codes worth waiting out.
    public static final int CONNECTION_FAILED = 100;
    public static final int TIMEOUT = 124;
    public static final int REQUEST_LIMIT_EXCEEDED = 155;
    public static final int OTHER_CAUSE = -1;

    /** Delay for the Nth consecutive failure (1-based); 0 when failures <= 0. */
    public static long delayMs(int failures) {
        if (failures <= 0) return 0;
        long ms = FIRST_MS;
        // Stops doubling once the cap is reached, so huge failure counts never overflow. Failures
        // 1, 2, 3 give 15, 30 and 60 minutes; from the sixth on the result is the 6 hour cap.
        for (int i = 1; i < failures && ms < MAX_MS; i++) ms *= 2;
        return Math.min(ms, MAX_MS);
    }

    /** Absolute epoch millis at which the station is worth retrying. */
    public static long until(long now, int failures) {
        // failures of 0 or less returns now itself, which waiting reports as not waiting.
        return now + delayMs(failures);
    }

    /** True while the retry time lies ahead and no further than MAX_MS away. */
    public static boolean waiting(long now, long until) {
        // A stamp more than MAX_MS ahead is treated as not waiting, so a clock set back cannot
        // hold a station off longer than the cap.
        return until > now && until - now <= MAX_MS;
    }

    /** True for the error codes that get backed off. */
    public static boolean waitsOut(int errorCode) {
        return errorCode == CONNECTION_FAILED
                || errorCode == TIMEOUT
                || errorCode == REQUEST_LIMIT_EXCEEDED
                || errorCode == OTHER_CAUSE;
    }
}
