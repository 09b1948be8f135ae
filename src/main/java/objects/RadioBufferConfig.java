package objects;

/**
 * Bounds and conversion for the stream prebuffer setting.
 *
 * The stored value (key {@link #KEY}) is the MINIMUM playable buffer in
 * milliseconds — the moment a stopped stream is allowed to start playing from.
 * The full network buffer is always {@link #netBufferMs} = 2× that, floored
 * at {@link #BASS_DEFAULT_BUFFER_MS}.
 *
 * A wrong value must only weaken the setting back to a safe default.
 */
public final class RadioBufferConfig {
    private RadioBufferConfig() {}

    public static final String KEY = "radio_start_buffer_ms";
    public static final int MIN_MS = 1000;
    public static final int DEFAULT_MS = 4000;
    public static final int MAX_MS = 10000;
    public static final int STEP_MS = 500;

    /** Floor for the total network buffer. What <em>starts</em> playback is
     * controlled separately by {@link #prebufferPercent}. */
    private static final int BASS_DEFAULT_BUFFER_MS = 5000;

    /**
     * The stored start-buffer → milliseconds to read before playback begins.
     * Non-positive values fall back to {@link #DEFAULT_MS} (a corrupt/missing
     * stored int must not disable prebuffer), and other values are clamped then
     * rounded to the nearest whole {@link #STEP_MS}.
     */
    public static int sanitize(int startMs) {
        // Zero or negative values become the 4000 ms default rather than being clamped to the 1000
        // ms minimum.
        if (startMs <= 0) return DEFAULT_MS;
        int clamped = Math.max(MIN_MS, Math.min(MAX_MS, startMs));
        // Float rounding rounds halves up; 1240 becomes 1000 and 1250 becomes 1500.
        int steps = Math.round(clamped / (float) STEP_MS);
        return steps * STEP_MS;
    }

    /**
     * The buffer duration handed to the player = 2× the start buffer, floored
     * at {@link #BASS_DEFAULT_BUFFER_MS}.
     */
    public static int netBufferMs(int startMs) {
        int s = sanitize(startMs);
        // Starts up to 2500 ms get the 5000 ms floor; 4000 gives 8000.
        return Math.max(BASS_DEFAULT_BUFFER_MS, s * 2);
    }

    /**
     * Seekbar progress (0..{@link #maxProgress()}) → buffer milliseconds, so
     * the settings seekbar is a plain 0-based range while the rules stay in
     * these pure, unit-tested methods.
     */
    public static int fromProgress(int progress) {
        // Out-of-range progress is clamped by sanitize; progress 6 is 4000 ms.
        return sanitize(MIN_MS + progress * STEP_MS);
    }

    /** Buffer milliseconds → seekbar progress (inverse of {@link #fromProgress}). */
    public static int toProgress(int startMs) {
        return (sanitize(startMs) - MIN_MS) / STEP_MS;
    }

    /**
     * The seekbar's top progress — the (MAX - MIN) / STEP range. Derived rather
     * than hardcoded so the slider can never drift from the range
     * {@link #fromProgress}/{@link #toProgress} assume. 18 while the limits
     * are (1000, 10000, 500).
     */
    public static int maxProgress() {
        return (MAX_MS - MIN_MS) / STEP_MS;
    }

    /**
     * The prebuffer fraction (1-100) of the network buffer that turns
     * {@code startMs} into a start threshold of the same size. Never below 1.
     */
    public static int prebufferPercent(int startMs) {
        int start = sanitize(startMs);
        // With the default 4000 ms the net buffer is 8000, so 50%; 1000 ms against the 5000 floor
        // gives 20%.
        int percent = Math.round(start * 100f / netBufferMs(start));
        return Math.max(1, Math.min(100, percent));
    }
}
