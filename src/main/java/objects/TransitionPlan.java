package objects;

/** Pure decision rules for next-track preparation, gapless handoff, and crossfade. */
public final class TransitionPlan {

    public static final String KEY_GAPLESS = "audio_gapless";
    public static final String KEY_CROSSFADE = "audio_crossfade_s";

    public static final int MAX_CROSSFADE_S = 12;
    public static final double PREPARE_LEAD_S = 4.0;
    /** Shortest track length, in seconds, that takes part in a transition. */
    public static final double MIN_SONG_S = 10.0;
    /** Crossfades shorter than this, in seconds, are not performed. */
    public static final double MIN_CROSSFADE_S = 1.0;

    public enum Mode { OFF, GAPLESS, CROSSFADE }

    private TransitionPlan() {}

    public static Mode mode(boolean gaplessEnabled, int crossfadeSeconds) {
        // The int is compared against a double, so any value of 1 or more selects crossfade
        // whatever the gapless flag says.
        if (crossfadeSeconds >= MIN_CROSSFADE_S) return Mode.CROSSFADE;
        return gaplessEnabled ? Mode.GAPLESS : Mode.OFF;
    }

    public static int clampCrossfade(int seconds) {
        // Negative requests become 0 and anything above 12 becomes 12.
        return Math.max(0, Math.min(MAX_CROSSFADE_S, seconds));
    }

    public static boolean eligible(Mode mode, boolean currentLocal, boolean nextLocal,
                                   boolean castingOrDlna, boolean parentalPreviewOnly,
                                   boolean sleepEndOfSong) {
        // Every condition must hold, so one remote, casting, preview-only or sleep-at-end flag
        // blocks the transition.
        return mode != Mode.OFF
                && currentLocal
                && nextLocal
                && !castingOrDlna
                && !parentalPreviewOnly
                && !sleepEndOfSong;
    }

    public static double crossfadeSeconds(Mode mode, int requestedSeconds,
                                          double currentDurationS, double nextDurationS) {
        if (mode != Mode.CROSSFADE) return 0.0;
        // The fade is capped at a third of the shorter track, e.g. 8 s requested with tracks of
        // 180 s and 15 s gives min(8, 5) = 5 s.
        double eligibleLimit = Math.min(clampCrossfade(requestedSeconds),
                Math.min(currentDurationS, nextDurationS) / 3.0);
        // A limit under one second turns into no fade at all, never a short one.
        return eligibleLimit >= MIN_CROSSFADE_S ? eligibleLimit : 0.0;
    }

    public static boolean longEnough(double currentDurationS, double nextDurationS) {
        return currentDurationS >= MIN_SONG_S && nextDurationS >= MIN_SONG_S;
    }

    public static boolean shouldPrepare(double remainingS, double crossfadeS) {
        // The window opens at the fade length plus the four-second lead, e.g. 9 s remaining with a
        // 5 s fade; negative remaining time never prepares.
        return remainingS >= 0 && remainingS <= crossfadeS + PREPARE_LEAD_S;
    }

    public static boolean shouldStartCrossfade(double remainingS, double crossfadeS) {
        // A zero fade never starts one, even at zero remaining time.
        return crossfadeS > 0 && remainingS >= 0 && remainingS <= crossfadeS;
    }

    /** True when more time remains than the preparation window plus a three-second margin,
     *  so a prepared next track should be discarded. */
    public static boolean shouldDrop(double remainingS, double crossfadeS) {
        // The extra three seconds set a gap between the prepare and drop thresholds, so small
        // jumps in the remaining time do not prepare and drop over and over.
        return remainingS > crossfadeS + PREPARE_LEAD_S + 3.0;
    }

    public static boolean adopts(String preparedAbsolutePath, String requestedAbsolutePath) {
        // A null prepared path never matches, even against a null request.
        return preparedAbsolutePath != null && preparedAbsolutePath.equals(requestedAbsolutePath);
    }

    /** True when the next item is predictable: repeat-one, a queued next item, shuffle while
     *  the current item is in its order, or a selected list that contains the current item. */
    public static boolean trustPrediction(boolean repeatOne, boolean queueNext, boolean shuffle,
                                          int positionInShuffle, boolean hasLocalList,
                                          int currentLocalIndex) {
        // Repeat-one and a queued item take priority over the shuffle and list checks.
        if (repeatOne || queueNext) return true;
        // When shuffle is on, a negative position rejects the prediction even with a local list.
        if (shuffle) return positionInShuffle >= 0;
        return hasLocalList && currentLocalIndex >= 0;
    }
}
