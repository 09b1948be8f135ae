package managers.tv;

import java.util.Locale;

import managers.audioFx.AudioEngineConfig;

import objects.NearestNote;

/**
 * Pure, Android-free maths for the TV tuning strip, so the preset matching,
 * semitone mapping, and step/clamp behaviour are unit-testable off-device and the
 * wiring stays a thin shim.
 *
 * <p>Thin wrap over {@link AudioEngineConfig} / {@link NearestNote}:
 * every preset match uses {@link NearestNote#matchPreset}; an off-preset custom target
 * is reached by the +/- step, anywhere in 380-1000 Hz.
 */
public final class TvTuning {

    private TvTuning() {}

    /** The strip's fixed presets, ordered lowest → highest. */
    public static final float[] PRESET_HZ = {432f, 528f, 639f, 963f};

    public static final float MIN_CUSTOM_HZ = 380f;
    public static final float MAX_CUSTOM_HZ = 1000f;
    public static final float STEP_HZ = 1f;

    /** Accelerated hold-step thresholds (repeat counts). */
    public static final int HELD_FAST_REPEATS = 6;
    public static final int HELD_FASTER_REPEATS = 20;

    /** An already-resolved engine command: pitch id, custom flag, custom target and bypass. */
    public static final class Command {
        /** The engine pitch id given by the caller, or {@code -1} for a custom target. */
        public final int whichPitch;
        public final boolean useCustomPitch;
        public final float customTargetHz;
        /** True for a no-pitch "Original" selection. */
        public final boolean bypass;

        Command(int whichPitch, boolean useCustomPitch, float customTargetHz, boolean bypass) {
            this.whichPitch = whichPitch;
            this.useCustomPitch = useCustomPitch;
            this.customTargetHz = customTargetHz;
            this.bypass = bypass;
        }
    }

    /** Matched preset, or null when {@code hz} does not match any preset. */
    private static Float preset(float hz) {
        return NearestNote.matchPreset(hz);
    }

    /**
     * Resolves a frequency target to an engine command. A 432 or 528 match routes through
     * the engine pitch id ({@code pureValue}/{@code loveValue}) rather than the custom knob.
     * Any other value uses the custom knob, with the matched preset Hz if there is one,
     * else {@code targetHz}. Bypass uses {@link #original}.
     *
     * @param targetHz requested Hz
     * @param pureValue engine pitch id for 432 Hz
     * @param loveValue engine pitch id for 528 Hz
     */
    public static Command forTarget(float targetHz, int pureValue, int loveValue) {
        Float p = preset(targetHz);
        // Float == float unboxes p, so this is exact equality against the matched preset value.
        // The null check must come first to avoid an unboxing NPE.
        if (p != null && p == 432f) return new Command(pureValue, false, p, false);
        if (p != null && p == 528f) return new Command(loveValue, false, p, false);
        // Anything else: custom pitch, at the matched preset if there is one.
        return new Command(-1, true, p != null ? p : targetHz, false);
    }

    /**
     * Bypass: pure original, no pitch, with the CURRENT pitch/custom values carried through
     * unchanged, so leaving bypass restores the same frequency.
     */
    public static Command original(int currentWhichPitch, boolean currentCustom, float currentTarget) {
        return new Command(currentWhichPitch, currentCustom, currentTarget, true);
    }

    /**
     * The effective target Hz for the chip/step display -- resolved by
     * {@link AudioEngineConfig#resolveTargetFrequency}.
     */
    public static float currentTargetHz(boolean useCustomPitch, float customTargetHz, int whichPitch,
                                        int loveValue) {
        return AudioEngineConfig.resolveTargetFrequency(useCustomPitch,
                customTargetHz, whichPitch, false, Integer.MIN_VALUE, loveValue);
    }

    /**
     * Re-exposes {@link AudioEngineConfig#calculatePitchSemitones} from 440 Hz to keep
     * the Hz to semitone mapping testable from this Android-free class.
     */
    public static float semitonesFor(float targetHz) {
        // The result is semitones relative to 440 Hz, which is the same reference used for the
        // bypass chip label.
        return AudioEngineConfig.calculatePitchSemitones(440f, targetHz, 0f);
    }

    /**
     * Pill indices: {@link #PILL_ORIGINAL} (0) for bypass, {@code 1 + index} for each
     * {@link #PRESET_HZ} entry, then {@link #PILL_CUSTOM}.
     */
    public static final int PILL_ORIGINAL = 0;
    /**
     * With four presets, PILL_CUSTOM is 5 and PILL_COUNT is 6.
     */
    public static final int PILL_CUSTOM = PRESET_HZ.length + 1;
    public static final int PILL_COUNT = PRESET_HZ.length + 2;

    /** Which pill highlights for the current state (see {@link #PILL_ORIGINAL}/{@link #PRESET_HZ}/{@link #PILL_CUSTOM}). */
    public static int selectedPill(boolean bypass, float targetHz) {
        if (bypass) return PILL_ORIGINAL;
        for (int i = 0; i < PRESET_HZ.length; i++) {
            // The match does not depend on i, so it gives the same result on every pass. Only the
            // comparison with PRESET_HZ[i] selects the pill.
            Float p = preset(targetHz);
            if (p != null && p == PRESET_HZ[i]) return 1 + i;
        }
        return PILL_CUSTOM;
    }

    /** Steps the custom target by 1 Hz and clamps to 380..1000. */
    public static float stepCustom(float currentHz, int direction) {
        return stepCustom(currentHz, direction, 0);
    }

    /**
     * Accelerated step for hold-to-repeat: 1 Hz steps at first, then larger steps after the
     * hold crosses {@link #HELD_FAST_REPEATS}/{@link #HELD_FASTER_REPEATS} repeats,
     * <em>aligning to the new grid in the travel direction</em> (down -> the next grid value
     * strictly below {@code currentHz}; up -> the next one strictly above). So with a 10 Hz step,
     * 532 goes to 520 or 540. The result is clamped to 380..1000.
     *
     * @param consecutiveFires repeats already sent in this hold (0 for the first)
     */
    public static float stepCustom(float currentHz, int direction, int consecutiveFires) {
        float stepHz = heldStepHz(consecutiveFires);
        float nextHz;
        if (stepHz > STEP_HZ) {
            // Grid alignment: with a 10 Hz step, going down from 532 uses ceil(53.2) - 1 = 53,
            // giving 530, and going up uses floor(53.2) + 1 = 54, giving 540. Down from an on-grid
            // 530 gives 520.
            nextHz = direction < 0 ? (float) (Math.ceil(currentHz / stepHz) - 1) * stepHz
                                  : (float) (Math.floor(currentHz / stepHz) + 1) * stepHz;
        } else {
            // Plain 1 Hz steps keep any fractional part, so 639.5 steps to 640.5 rather than
            // snapping to the grid.
            nextHz = currentHz + (direction < 0 ? -stepHz : stepHz);
        }
        // The clamp is applied after grid alignment, so a step past either end stops at exactly
        // 380 or 1000.
        if (nextHz < MIN_CUSTOM_HZ) return MIN_CUSTOM_HZ;
        if (nextHz > MAX_CUSTOM_HZ) return MAX_CUSTOM_HZ;
        return nextHz;
    }

    /**
     * The per-repeat step size for a hold that has already fired {@code consecutiveFires} repeats:
     * 1 Hz at first, 5 Hz from {@link #HELD_FAST_REPEATS}, 10 Hz from {@link #HELD_FASTER_REPEATS}
     * (counts repeats, not elapsed time).
     */
    public static float heldStepHz(int consecutiveFires) {
        // The faster threshold is checked first so that counts of 20 and above get 10 Hz rather
        // than 5 Hz.
        if (consecutiveFires >= HELD_FASTER_REPEATS) return 10f;
        if (consecutiveFires >= HELD_FAST_REPEATS) return 5f;
        return STEP_HZ;
    }

    /** Hz number for display, e.g. {@code 712} or {@code 639.5}. */
    public static String formatHz(float hz) {
        // Show a near-integer without a trailing ".0".
        if (Math.abs(hz - Math.round(hz)) < 0.05f) return String.valueOf(Math.round(hz));
        // Locale.US keeps a '.' separator regardless of the device locale.
        return String.format(Locale.US, "%.1f", hz);
    }

    /**
     * Chip text for the current state. Bypassed shows the Original label and 440;
     * otherwise {@code <hz> Hz}.
     */
    public static String chipLabel(boolean bypass, float targetHz, String originalWord) {
        // The bypass label always shows 440 whatever targetHz holds, because bypass plays the
        // unshifted audio.
        if (bypass) return originalWord + " \u00B7 440 Hz";
        return formatHz(targetHz) + " Hz";
    }
}
