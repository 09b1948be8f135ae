package objects;

/**
 * Decides what the player should do when Android's audio focus moves. In the
 * normal mode a transient loss that paused playback arms an automatic resume,
 * and only a gain while still armed and paused resumes playback. The sticky
 * mode plays on a gain or a failed focus request.
 *
 * Pure, with no Android types, so it runs in JVM tests.
 */
public final class FocusResume {

    /** What the player should do for one focus event. */
    public enum Action {
        /** Leave everything as it is. */
        NONE,
        /** Lower the volume for a ducking loss. */
        DUCK,
        /** Pause, and arm the self paused flag so a gain may resume. */
        PAUSE_AND_ARM,
        /** Pause without arming. */
        PAUSE,
        /** Resume, only when armed and still paused. */
        RESUME,
        /** A gain that may not resume: restore the ducked volume only. */
        RESTORE_VOLUME,
        /** Sticky mode: play. */
        LEGACY_PLAY
    }

    /** The raw focus event. */
    public enum Event {
        LOSS_TRANSIENT_CAN_DUCK,
        LOSS_TRANSIENT,
        LOSS,
        GAIN,
        /** A focus request that was refused. */
        REQUEST_FAILED
    }

    private FocusResume() {
    }

    /**
     * Decide one focus event.
     *
     * @param sticky    the sticky mode, where a gain or a failed request plays
     * @param armed     true while a transient loss has paused playback and
     *                  therefore owns the right to resume
     * @param pausedNow true while the player is paused
     */
    public static Action decide(Event event,
                                boolean sticky,
                                boolean armed,
                                boolean pausedNow) {
        if (event == null) return Action.NONE;

        // Sticky mode ignores every loss and the armed flag entirely.
        if (sticky) {
            switch (event) {
                case GAIN:
                case REQUEST_FAILED:
                    return Action.LEGACY_PLAY;
                default:
                    return Action.NONE;
            }
        }

        switch (event) {
            case LOSS_TRANSIENT_CAN_DUCK:
                return Action.DUCK;
            case LOSS_TRANSIENT:
                // Already paused means the user paused, so the loss must not arm a resume of that
                // pause.
                return pausedNow ? Action.NONE : Action.PAUSE_AND_ARM;
            case LOSS:
                return Action.PAUSE;
            case GAIN:
                // Only resume a pause the loss itself caused, and only while still paused.
                return armed && pausedNow
                        ? Action.RESUME
                        : Action.RESTORE_VOLUME;
            // Reached by REQUEST_FAILED outside sticky mode.
            default:
                return Action.NONE;
        }
    }
}
