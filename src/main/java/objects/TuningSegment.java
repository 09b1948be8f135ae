package objects;

import java.util.Locale;

/**
 * Segment logic for the tuning control: which preset is lit, what the "More" segment shows,
 * and what a tap on a segment does. Pure functions of plain values.
 */
public final class TuningSegment {

    public static final int SEG_440 = 0;
    public static final int SEG_432 = 1;
    public static final int SEG_528 = 2;

    /** A custom target: lit when no preset matches the target. */
    public static final int SEG_MORE = 3;

    private TuningSegment() {}

    /**
     * The target Hz: the custom value when enabled and positive, else 528 for the LOVE pitch
     * or for NONE with the alternate flag, else 432.
     */
    public static float targetHz(boolean customEnabled, float customHz, int idlePitchIndex, boolean advancedSwIdle528) {
        // A zero or negative custom value falls through to the pitch-based default.
        if (customEnabled && customHz > 0) return customHz;
        if (idlePitchIndex == Constants.SWITCH_PITCH.LOVE.getValue()) return 528f;
        if (idlePitchIndex == Constants.SWITCH_PITCH.NONE.getValue() && advancedSwIdle528) return 528f;
        return 432f;
    }

    /** The segment the control renders lit. Bypass lights the 440 segment. */
    public static int selected(boolean bypassed, float hz) {
        if (bypassed) return SEG_440;
        // Anything but 432 or 528 from the preset match, null included, lights More.
        Float preset = NearestNote.matchPreset(hz);
        if (preset != null && preset == 432f) return SEG_432;
        if (preset != null && preset == 528f) return SEG_528;
        return SEG_MORE;
    }

    /**
     * The "More" label: the target Hz with one decimal place in US format, or as an integer when
     * it is within 0.05 of one. Null when a preset is selected.
     */
    public static String moreLabel(boolean bypassed, float hz) {
        if (selected(bypassed, hz) != SEG_MORE) return null;
        // The 0.05 tolerance shows 432.04 as "432", while 432.06 shows as "432.1".
        if (Math.abs(hz - Math.round(hz)) < 0.05f) return String.valueOf(Math.round(hz));
        // Locale.US keeps the decimal point a period whatever the device locale.
        return String.format(Locale.US, "%.1f", hz);
    }

    /** What a tap does. */
    public static final class Tap {
        public final boolean bypass;
        public final boolean unbypass;
        /** The Hz to commit, or 0f to keep the current target. */
        public final float commitHz;
        public final boolean openPicker;

        Tap(boolean bypass, boolean unbypass, float commitHz, boolean openPicker) {
            this.bypass = bypass;
            this.unbypass = unbypass;
            this.commitHz = commitHz;
            this.openPicker = openPicker;
        }

        /** Nothing would change. */
        public boolean nothing() {
            // A commitHz of 0f counts as no change, so 0 can never be committed as a target.
            return !bypass && !unbypass && commitHz == 0f && !openPicker;
        }
    }

    /**
     * @param seg       the segment tapped — {@link #SEG_440}, {@link #SEG_432}, {@link #SEG_528}
     *                  or {@link #SEG_MORE}
     * @param bypassed  true when processing is bypassed
     * @param currentHz the stored target Hz — {@link #targetHz}
     * @param entitled  true when every target may be used
     */
    public static Tap onTap(int seg, boolean bypassed, float currentHz, boolean entitled) {
        // More always opens the picker, entitled or not.
        if (seg == SEG_MORE) return new Tap(false, false, 0f, true);
        // Tapping 440 while already bypassed produces a no-op Tap rather than a toggle.
        if (seg == SEG_440) return new Tap(!bypassed, false, 0f, false);
        if (seg == SEG_432 || seg == SEG_528) {
            float hz = seg == SEG_432 ? 432f : 528f;
            // A locked target opens the picker instead of applying.
            if (!entitled && !PitchEntitlements.isTargetFree(hz)) return new Tap(false, false, 0f, true);
            Float current = NearestNote.matchPreset(currentHz);
            boolean alreadyThis = current != null && current == hz;
            // Reselecting the current preset while bypassed only unbypasses and commits nothing.
            return new Tap(false, bypassed, alreadyThis ? 0f : hz, false);
        }
        return new Tap(false, false, 0f, true); // unknown segment: degrade to the picker
    }
}
