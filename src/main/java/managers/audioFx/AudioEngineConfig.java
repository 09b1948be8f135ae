package managers.audioFx;

import objects.NearestNote;

/**
 * Audio-pipeline settings and pitch/tuning math with no BASS or Android
 * dependencies.
 */
public final class AudioEngineConfig {

    private AudioEngineConfig() {}

    // Songs tagged within 1 Hz of 528 are treated as 444 Hz for A4 tuning.
    public static float toA4Pitch(float baseHz) {
        // Exact match is not required: 527.5 and 528.9 both map to 444, while 529.0 is kept as is.
        if (Math.abs(baseHz - 528.0f) < 1.0f) return 444.0f;
        return baseHz;
    }

    public static final boolean NEAREST_NOTE_DEFAULT = true;

    /** Whether {@link #targetA4} snaps to the nearest note; default true. */
    public static volatile boolean nearestNote = true;

    /** The tuning center used for the current session. */
    public static double targetA4(float targetHz) {
        return NearestNote.targetA4(targetHz, nearestNote);
    }

    /**
     * Returns the fallback when either frequency is zero or negative, since the log ratio would be
     * undefined there.
     */
    public static float calculatePitchSemitones(float baseHz, float targetHz, float fallbackSemitones) {
        if (baseHz <= 0 || targetHz <= 0) return fallbackSemitones;
        // Semitones are 12 * log2(target / base); for example, a 440 base with a 432 target gives
        // 12 * log2(432 / 440), about -0.32.
        return (float) (12.0 * Math.log(targetA4(targetHz) / toA4Pitch(baseHz)) / Math.log(2));
    }

    /**
     * Semitone shift for playback from the song's base frequency to the selected
     * target; zero when overridden.
     */
    public static float resolvePitchSemitones(boolean ytFallbackActive,
                                              boolean useCustomPitch, boolean hasCustomBasePitch,
                                              float songBaseHz, float customTargetHz,
                                              int whichPitch, boolean standardA4, int noneValue,
                                              int pureValue, int loveValue,
                                              float purePitchChangeReference, float lovePitchChangeReference) {
        // With the fallback active, every other argument is ignored and no shift is applied.
        if (ytFallbackActive) return 0f;
        // pureValue is not read here; the love reference is the fallback for a bad base or target
        // in LOVE mode, and the pure reference otherwise.
        float target = resolveTargetFrequency(useCustomPitch, customTargetHz, whichPitch, standardA4, noneValue, loveValue);
        float fallback = (!useCustomPitch && whichPitch == loveValue)
                ? lovePitchChangeReference
                : purePitchChangeReference;
        return calculatePitchSemitones(songBaseHz, target, fallback);
    }

    /** Device period and buffer (twice the period), in ms. */
    public static EngineBufferConfig resolveRealtimeBufferConfig(int requestedBufferMs) {
        int bufferMs = sanitizeRealtimeBufferMs(requestedBufferMs);
        // The buffer is always twice the period, e.g. a 25 ms request gives a 25 ms period and a
        // 50 ms buffer.
        return new EngineBufferConfig(bufferMs, bufferMs * 2);
    }

    /** Used when the requested buffer is not positive. */
    public static final int MIN_REALTIME_BUFFER_MS = 10;

    /**
     * Zero and negative requests become MIN_REALTIME_BUFFER_MS; positive values pass through with
     * no upper limit.
     */
    public static int sanitizeRealtimeBufferMs(int requestedBufferMs) {
        return requestedBufferMs <= 0 ? MIN_REALTIME_BUFFER_MS : requestedBufferMs;
    }

    public static final class EngineBufferConfig {
        public final int devicePeriodMs;
        public final int deviceBufferMs;

        EngineBufferConfig(int devicePeriodMs, int deviceBufferMs) {
            this.devicePeriodMs = devicePeriodMs;
            this.deviceBufferMs = deviceBufferMs;
        }
    }

    public static final class BassBoostConfig {
        public final float centerHz;
        public final float bandwidth;
        public final float gain;

        BassBoostConfig(float centerHz, float bandwidth, float gain) {
            this.centerHz = centerHz;
            this.bandwidth = bandwidth;
            this.gain = gain;
        }
    }

    /**
     * Gain is intensityDb scaled by the profile multiplier, e.g. 4 dB with the boost profile
     * active gives 12 dB.
     */
    public static BassBoostConfig resolveBassBoostConfig(boolean useCutoffAndFactor,
                                                         int intensityDb,
                                                         boolean boostProfileActive) {
        float centerHz = useCutoffAndFactor ? 250f : 80f;
        float bandwidth = useCutoffAndFactor ? 6.0f : 12.0f;
        float multiplier = boostProfileActive ? 3.0f : 1.0f;
        return new BassBoostConfig(centerHz, bandwidth, intensityDb * multiplier);
    }

    /** Target frequency for the selected pitch mode, or the custom target when one is used. */
    public static float resolveTargetFrequency(boolean useCustomPitch, float customTargetHz,
                                               int whichPitch, boolean standardA4, int noneValue, int loveValue) {
        if (useCustomPitch) return customTargetHz;
        // LOVE always yields 528, and so does "none" when standardA4 is set; every other mode
        // yields 432.
        return (whichPitch == loveValue || (whichPitch == noneValue && standardA4))
                ? 528.0f
                : 432.0f;
    }

    // Equalizer band center frequencies (Hz) and their bandwidths.
    public static final int[] EQ_BAND_CENTERS = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Indexed in parallel with EQ_BAND_CENTERS, so both arrays must keep the same length and
     * order.
     */
    public static final float[] EQ_BANDWIDTHS = {3f, 4f, 5f, 6f, 8f, 10f, 12f, 12f, 8f, 36f};
    public static final float DEFAULT_BASE_HZ = 440.0f;
}
