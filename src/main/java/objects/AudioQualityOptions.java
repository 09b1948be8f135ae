package objects;

/*
 * Audio quality choices. Studio pitch needs both the preference and the entitlement.
 */
public final class AudioQualityOptions {
    /*
     * Anti-alias filter length with studio pitch.
     */
    public static final int AA_FILTER_STUDIO = 64;
    /*
     * Default anti-alias filter length.
     */
    public static final int AA_FILTER_DEFAULT = 32;

    /**
     * SRC_DEFAULT and SRC_HIFI are the two values resampleQuality can return.
     */
    public static final int SRC_DEFAULT = 1;
    public static final int SRC_HIFI = 3;
    /**
     * The preference key under which the studio pitch choice is kept.
     */
    public static final String KEY_HQ_PITCH = "audio_hq_pitch";
    /*
     * Load above which playback counts as overloaded.
     */
    public static final float OVERLOAD_LOAD = 0.8f;

    private AudioQualityOptions() {
    }

    /*
     * Studio pitch: the preference AND the entitlement.
     */
    public static boolean studioPitch(boolean studioPref, boolean entitled) {
        return studioPref && entitled;
    }

    /*
     * The studio engine runs with studio pitch, when the engine is available and not
     * overloaded.
     */
    public static boolean studioEngine(boolean studioPref, boolean entitled,
                                       boolean engineAvailable, boolean overloaded) {
        // With studio pitch on, an unavailable or overloaded engine gives false here, and
        // quickAlgo also stays false, so neither engine is chosen.
        return studioPitch(studioPref, entitled) && engineAvailable && !overloaded;
    }

    public static boolean overloaded(float load) {
        // Strictly above: a load of exactly 0.8 is not overloaded.
        return load > OVERLOAD_LOAD;
    }

    /*
     * The quick algorithm is used without studio pitch on AudioTrack output.
     */
    public static boolean quickAlgo(boolean studioPref, boolean entitled, boolean audioTrackOutput) {
        return !studioPitch(studioPref, entitled) && audioTrackOutput;
    }

    /*
     * The anti-alias filter length for the current choice.
     */
    public static int aaFilterLength(boolean studioPref, boolean entitled) {
        // Entitlement without the preference, or the preference without entitlement, both get the
        // default length 32.
        return studioPitch(studioPref, entitled) ? AA_FILTER_STUDIO : AA_FILTER_DEFAULT;
    }

    /*
     * The resample quality for the current choice.
     */
    public static int resampleQuality(boolean studioPref, boolean entitled) {
        return studioPitch(studioPref, entitled) ? SRC_HIFI : SRC_DEFAULT;
    }
}
