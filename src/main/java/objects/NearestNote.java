package objects;

import java.util.Locale;

/**
 * Nearest Note tuning: a single persisted preference plus pure helpers that derive the
 * A4 reference for a frequency preset and format it for display. The 528 preset maps to
 * A4 = 444; any other preset is re-tuned onto the A of its nearest equal-temperament note.
 *
 * Every function here is pure (no Context, no wall clock).
 */
public final class NearestNote {

    /** The preference key. */
    public static final String KEY = "nearest_note_tuning";
    /** Once-only flag for the first-application notice. */
    public static final String KEY_NOTICE_DONE = "nearest_note_notice_done";

    /** Match window around each preset, in Hz. */
    public static final double MATCH_HZ = 0.025;

    /** The "Love Frequency" preset and the A4 it maps to. */
    public static final float LOVE_LABEL_HZ = 528.0f;
    /**
     * The 528 preset bypasses the semitone rounding and maps straight to this value;
     * soundsDifferent uses it as the base for that preset.
     */
    public static final double LOVE_A4_HZ = 444.0;

    /** Float-representability slack added to the match window. */
    private static final double FLOAT_SLACK = 0.0001;

    /** The known presets, in Hz. */
    public static final float[] PRESETS = {174.0f, 285.0f, 369.0f, 396.0f, 417.0f, 432.0f, 440.0f, 444.0f, 528.0f,
            639.0f, 741.0f, 852.0f, 963.0f};

    private static final String[] NOTE_NAMES = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};

    private NearestNote() {
    }

    /** Stored pref → on?  null (never set) / anything but "off" or "false" → on (the default). */
    public static boolean parse(String stored) {
        if (stored == null) return true;
        String v = stored.trim().toLowerCase(Locale.ROOT);
        return !(v.equals("off") || v.equals("false"));
    }

    /** on → null (prefs.remove() = natural default); off → "off". */
    public static String store(boolean on) {
        return on ? null : "off";
    }

    /** The matching preset for a value, else null (custom values → no temper). */
    public static Float matchPreset(double valueHz) {
        for (float p : PRESETS) {
            // The tolerance is widened by FLOAT_SLACK because the presets are floats compared
            // against a double input.
            if (Math.abs(valueHz - p) <= MATCH_HZ + FLOAT_SLACK) return p;
        }
        return null;
    }

    /** Nearest equal-temperament step relative to A4 = 440. */
    public static int nearestSemitone(double a4) {
        // Semitones from 440 are 12·log2(a4/440), rounded. For example, 432 gives −0.32 and rounds
        // to 0, while 417 gives −0.93 and rounds to −1.
        return (int) Math.round(12.0 * Math.log(a4 / 440.0) / Math.log(2.0));
    }

    /**
     * Derived A4 for a preset (pure function of preset + pref). Off → the preset value
     * itself. 528 → 444. Any other preset → the preset transposed onto the A of its
     * nearest equal-temperament note (an A reference therefore stays unchanged).
     */
    public static double presetA4(double preset, boolean on) {
        if (!on) return preset;
        // This is an exact double comparison. Callers that pass p.floatValue() still match,
        // because 528 is exactly representable as a float.
        if (preset == 528.0) return LOVE_A4_HZ;
        // The preset is divided by 2^(n/12) to undo its nearest step. For example, 417 with n = −1
        // gives 417 / 0.9439 ≈ 441.78. When n = 0 the preset comes back unchanged.
        return preset / Math.pow(2.0, nearestSemitone(preset) / 12.0);
    }

    /** Derived A4 for any value: matched preset → its derived A4, else customA4. */
    public static double targetA4(double valueHz, boolean on) {
        Float p = matchPreset(valueHz);
        // Values that match no preset ignore the on flag and always play at the raw value.
        return p == null ? customA4(valueHz) : presetA4(p.floatValue(), on);
    }

    /** Custom values play at exactly A = value. */
    public static double customA4(double valueHz) {
        return valueHz;
    }

    /** True iff the preset sits on an A reference (note 0) — nothing to re-tune. */
    public static boolean isAReference(double preset) {
        return nearestSemitone(preset) == 0;
    }

    /** True iff the value lies within 1 Hz of 528. */
    public static boolean wasLoveWindow(double valueHz) {
        return Math.abs(valueHz - 528.0) < 1.0;
    }

    /** True iff the value matches a preset AND its derived A4 differs from the preset's
     *  base (444 for 528, else the preset itself), i.e. the refinement is audible. */
    public static boolean soundsDifferent(double valueHz, boolean on) {
        Float p = matchPreset(valueHz);
        if (p == null) return false; // only presets have a derived A4 to compare
        // The base is the value this preset would play at with tuning off, except that 528 is
        // compared against 444. As a result, 528 sounds different only when its derived A4 is not
        // 444.
        double base = (p.floatValue() == LOVE_LABEL_HZ) ? LOVE_A4_HZ : p.doubleValue();
        return Math.abs(presetA4(p.floatValue(), on) - base) > 1e-9;
    }

    // ── Pure display formatters ──────────────────

    public static String noteName(double a4) {
        // 69 is the MIDI number of A4, so the octave is floorDiv(midi, 12) − 1; for example, 440
        // gives 69, which is A4.
        int midi = nearestSemitone(a4) + 69;
        // The double modulo keeps the note index in the range 0–11 even if midi were negative.
        return NOTE_NAMES[((midi % 12) + 12) % 12] + (Math.floorDiv(midi, 12) - 1);
    }

    public static String fmtHz(double v) {
        // The value is rounded to 2 decimals first, so whole numbers print without decimals, for
        // example 444.0 prints as "444".
        double r = Math.round(v * 100.0) / 100.0;
        if (r == Math.rint(r)) return String.valueOf((long) r);
        String s = String.format(Locale.ROOT, "%.2f", r);
        // After rounding to cents, at most one trailing zero remains, so 441.80 prints as "441.8";
        // whole values returned earlier.
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    /** The tuning identity: on and not an A reference → "C (A4=444)"; otherwise "A4=<preset>". */
    public static String tuning(double preset, boolean on) {
        if (isAReference(preset) || !on) {
            return "A4=" + fmtHz(preset);
        }
        return noteName(preset) + " (A4=" + fmtHz(presetA4(preset, true)) + ")";
    }

    /** The shift from 440 ("+3.16 semitones" / "−1.00 semitones"); null when on or A ref. */
    public static String shift(double preset, boolean on) {
        if (on || isAReference(preset)) return null;
        // This is the same semitone formula as nearestSemitone, but without rounding, so the
        // display shows the fractional shift.
        double st = 12.0 * Math.log(preset / 440.0) / Math.log(2.0);
        // A shift of exactly zero cannot reach this line because presets on an A reference return
        // earlier, so the minus branch always means a negative shift. U+2212 is the minus sign.
        String sign = st > 0 ? "+" : "−";
        return sign + String.format(Locale.ROOT, "%.2f", Math.abs(st)) + " semitones";
    }

    /** "A4=528 · +3.16 semitones" when off, or just the tuning when on or for an A-ref preset. */
    public static String detail(double preset, boolean on) {
        String sh = shift(preset, on);
        return sh == null ? tuning(preset, on) : tuning(preset, on) + " · " + sh;
    }
}
