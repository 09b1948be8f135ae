package objects;

/**
 * Effective width for the EQ bands, derived from the Width slider (0–100).
 * Each band has a base width that is scaled by {@link #factor} and kept
 * between {@link #MIN} and {@link #MAX}.
 */
public final class EqBandWidth {

    /** Smallest width returned. */
    public static final float MIN = 1f;

    /** Largest width returned. */
    public static final float MAX = 36f;

    private EqBandWidth() {
    }

    /** @return factor W in {@code [1, 4]}, growing linearly with the slider. */
    public static float factor(int progress) {
        float n = Math.max(0, Math.min(100, progress));
        // Example: slider 50 gives 1 + 3 * 50 / 100 = 2.5; out-of-range input is pinned to 0 or
        // 100 first.
        return 1f + 3f * n / 100f;
    }

    /**
     * @return effective width for a low band {@code band} (0–5), or {@link Float#NaN}
     * if the band is not a low band.
     */
    public static float low(int band, int progress) {
        if (band >= 0 && band <= 5) {
            // Bands 0 to 2 start at 0.5 and 3 to 5 at 2; at factor 1 a 0.5 base clamps up to MIN,
            // so it reads 1.
            return clamp((band < 3 ? 0.5f : 2f) * factor(progress));
        }
        return Float.NaN;
    }

    /**
     * @return effective width for a high band {@code band} (6–9), or
     * {@link Float#NaN} if the band is not a high band.
     */
    public static float high(int band, int progress) {
        if (band >= 6 && band <= 9) {
            // Bands 6 and 7 start at 4, 8 and 9 at 8; the largest, 8 * 4 = 32, stays below MAX.
            return clamp((band < 8 ? 4f : 8f) * factor(progress));
        }
        return Float.NaN;
    }

    static float clamp(float w) {
        return Math.max(MIN, Math.min(MAX, w));
    }
}
