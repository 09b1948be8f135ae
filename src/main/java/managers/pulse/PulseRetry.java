package managers.pulse;

import com.pelvinix.music_pitcher.MusicService;
import com.parse.ParseException;

import java.io.IOException;

import objects.PulseBackoff;

/**
 * Retry timing for Pulse's network calls, persisted in {@code localDataBase}.
 * The timing itself comes from {@link objects.PulseBackoff}.
 */
final class PulseRetry {

    /** Backoff for logins. */
    static final PulseRetry LOGIN = new PulseRetry("pulse_login");

    /** Backoff for pushes. */
    static final PulseRetry CALLS = new PulseRetry("pulse_push");

    private final String failsKey;
    private final String untilKey;

    /**
     * The prefix keeps each instance's fail count and retry time under their own keys, for example
     * "pulse_login_fails" and "pulse_login_retry_at".
     */
    private PulseRetry(String prefix) {
        failsKey = prefix + "_fails";
        untilKey = prefix + "_retry_at";
    }

    /** Whether this seam is cooling off, so the caller shouldn't try at all yet. */
    synchronized boolean waiting() {
        try {
            return MusicService.localDataBase != null
                    && PulseBackoff.waiting(System.currentTimeMillis(), MusicService.localDataBase.getLong(untilKey));
        } catch (Exception ignored) {
            // A storage error reads as not waiting, so a broken store never blocks calls.
            return false;
        }
    }

    /** Counts a failure and waits, longer each time. */
    synchronized void failed() {
        try {
            if (MusicService.localDataBase == null) {
                return;
            }
            // A negative stored count is treated as 0, so the first failure always stores 1.
            int fails = Math.max(0, MusicService.localDataBase.getInt(failsKey)) + 1;
            MusicService.localDataBase.putInt(failsKey, fails);
            // The wait is measured from now and grows with the fail count, so three failures in a
            // row wait longer than one.
            MusicService.localDataBase.putLong(untilKey, PulseBackoff.until(System.currentTimeMillis(), fails));
        } catch (Exception ignored) {
        }
    }

    /**
     * Whether a failure is one that waiting can mend: a {@code ParseException} whose
     * code {@link objects.PulseBackoff} waits out, or an {@code IOException}.
     */
    static boolean isNetwork(Throwable t) {
        return t instanceof ParseException
                ? PulseBackoff.waitsOut(((ParseException) t).getCode())
                : t instanceof IOException;
    }

    /** A success clears the failure count and the wait. */
    synchronized void succeeded() {
        try {
            if (MusicService.localDataBase == null) {
                return;
            }
            // Writes happen only when a value is nonzero, which spares storage writes on the usual
            // success path.
            if (MusicService.localDataBase.getInt(failsKey) != 0) {
                MusicService.localDataBase.putInt(failsKey, 0);
            }
            if (MusicService.localDataBase.getLong(untilKey) != 0) {
                MusicService.localDataBase.putLong(untilKey, 0);
            }
        } catch (Exception ignored) {
        }
    }
}
