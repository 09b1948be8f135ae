package objects;

/**
 * Spectrum drawing styles and their stored codes.
 */
public final class VisualizerStyle {

    public static final String KEY = "visualiser_style";

    public static final int BARS = 0;
    public static final int WAVE = 1;
    public static final int MIRROR = 2;
    public static final int DOTS = 3;
    public static final int LINE = 4;
    public static final int PEAKS = 5;

    public static final int[] ALL = {BARS, WAVE, MIRROR, DOTS, LINE, PEAKS};

    private VisualizerStyle() {}

    /** A code that names no style collapses to bars. */
    public static int sanitize(int raw) {
        // Codes outside 0–5 come back as BARS, so stored garbage still draws.
        for (int s : ALL) if (s == raw) return raw;
        return BARS;
    }

    /** The style after the given one, wrapping to bars. */
    public static int next(int current) {
        int cur = sanitize(current);
        // The modulo wraps PEAKS back to BARS; an invalid current was already sanitized to BARS,
        // so it moves on to WAVE.
        for (int i = 0; i < ALL.length; i++) if (ALL[i] == cur) return ALL[(i + 1) % ALL.length];
        return BARS;
    }
}
