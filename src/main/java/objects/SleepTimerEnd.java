package objects;

/**
 * What the sleep timer does when its moment arrives, and when a fade-out
 * should start.
 */
public final class SleepTimerEnd {

    /** Length of the fade-out, measured from the moment it starts. */
    public static final long FADE_MS = 20_000;

    public static final String KEY_FINISH_SONG = "sleep_finish_song";
    public static final String KEY_FADE = "sleep_fade_out";

    public enum AtZero {
        /** Pause at once. */
        PAUSE_NOW,
        /** Finish-song: wait for the current track to end. Never chosen for
         *  the radio. */
        WAIT_FOR_SONG_END,
        /** Nothing playing. */
        NOTHING
    }

    private SleepTimerEnd() {}

    /** Inputs as they are when the countdown reaches zero. */
    public static AtZero atZero(boolean playing,
                                boolean radioEngine,
                                boolean finishSongWhenPossible) {
        // Checked first, so nothing happens when paused regardless of the finish-song setting.
        if (!playing) return AtZero.NOTHING;
        // The radio has no song end to wait for, so it always pauses at once.
        boolean waitForEnd = finishSongWhenPossible && !radioEngine;
        return waitForEnd ? AtZero.WAIT_FOR_SONG_END : AtZero.PAUSE_NOW;
    }

    /** How long the fade actually runs given how much time is left: FADE_MS
     *  at most, never negative (a 15-second timer fades for 15 seconds,
     *  not 20). */
    public static long fadeLength(long remaining) {
        // Clamps to 0..FADE_MS; remaining -5000 gives 0 and 60000 gives 20000.
        return Math.min(FADE_MS, Math.max(0, remaining));
    }

    /** A stored setting only takes effect when entitled to it. */
    public static boolean effective(boolean pref, boolean viable) {
        return pref && viable;
    }

    /** Whether a tick should arm the fade now. */
    public static boolean fadeNow(boolean fade,
                                  boolean playing,
                                  long remaining,
                                  boolean alreadyFading) {
        // alreadyFading keeps each tick from restarting the fade; remaining 0 is left to atZero.
        return fade && playing && !alreadyFading
                && remaining > 0 && remaining <= FADE_MS;
    }
}
