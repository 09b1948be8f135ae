package objects;

/**
 * Pure rules for which pitch values are free, plus the numeric Hz/cents display helpers.
 * Android-free so they are testable without a device.
 *
 * The free target is the 432 preset; the free base is 440 (within TOLERANCE_HZ).
 */
public final class PitchEntitlements {
    /** How close a base must be to 440 to count as 440. */
    private static final double TOLERANCE_HZ = 0.5;

    private PitchEntitlements() {
    }

    /** The single free target preset: 432. */
    public static boolean isTargetFree(double targetHz) {
        Float p = NearestNote.matchPreset(targetHz);
        // The free target is found by preset matching, so any value within the NearestNote match
        // window of 432 counts as free.
        return p != null && p.floatValue() == 432.0f;
    }

    /** The free base: 440, within TOLERANCE_HZ. */
    public static boolean isBaseFree(double baseHz) {
        // This is a strict comparison, so 439.5 and 440.5 themselves are not free.
        return Math.abs(baseHz - 440.0) < TOLERANCE_HZ;
    }

    /**
     * Distance from 440 Hz in cents, rounded.
     */
    public static int centsFrom440(double frequencyHz) {
        // A cent is 1/100 of a semitone; for example, 432 gives about −32 cents.
        return (int) Math.round(1200.0 * Math.log(frequencyHz / 440.0) / Math.log(2.0));
    }

    /** The preview base: the typed value if valid, else the selected preset if valid, else 440. */
    public static float resolvePreviewBaseHz(String editorValue, String currentValue) {
        float v = parseHzInRange(editorValue);
        if (v > 0f) {
            return v;
        }
        v = parseHzInRange(currentValue);
        if (v > 0f) {
            return v;
        }
        return 440f;
    }

    private static float parseHzInRange(String s) {
        if (s == null) {
            return -1f;
        }
        s = s.trim();
        if (s.isEmpty()) {
            return -1f;
        }
        try {
            float v = Float.parseFloat(s);
            // Only values in the open range (0, 20000) Hz are accepted; anything else, including
            // NaN, is treated as invalid and the caller falls through to the next choice.
            return (v > 0f && v < 20000f) ? v : -1f;
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    /** Proper minus (−), never a hyphen. */
    public static String formatSigned(int cents) {
        if (cents < 0) return "\u2212" + (-cents);
        if (cents > 0) return "+" + cents;
        return "0";
    }
}
