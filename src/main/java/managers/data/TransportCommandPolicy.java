/*
 * Maps play and toggle commands to an action, given whether playback is already running.
 */
package managers.data;

public final class TransportCommandPolicy {

    public enum Action {
        NONE, PLAY, PAUSE
    }

    private TransportCommandPolicy() { }

    public static Action forPlay(boolean currentlyPlaying) {
        // Play while already playing is a no-op.
        return currentlyPlaying ? Action.NONE : Action.PLAY;
    }

    public static Action forToggle(boolean currentlyPlaying) {
        return currentlyPlaying ? Action.PAUSE : Action.PLAY;
    }
}
