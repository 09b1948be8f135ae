/*
 * Maps the radio, cast session and local player flags to one tap action and an audible flag, with
 * no state kept between calls.
 */
package view.custom;

/**
 * What the player's play/pause button does, and whether anything is audible, given the radio, the
 * cast session and the local player.
 */
public final class CastTransportDecision {

    private CastTransportDecision() {
    }

    public enum TapAction { RADIO_START, RADIO_STOP, PLAY_PLAYBACK, PAUSE_PLAYBACK }

    /**
     * While casting the tap toggles the device (the play and pause events are routed to the
     * session, radio included); otherwise a station starts or stops, and a song pauses while it
     * plays and plays otherwise.
     */
    public static TapAction decideTapAction(boolean radioActive, boolean radioPaused, boolean castActive,
                                            boolean remotePlaying, boolean remotePaused, boolean hasPlayer,
                                            boolean playerPaused, boolean playerPlaying) {
        // The cast check comes first, so radio and local flags are ignored while casting; a remote
        // that is not playing gets PLAY_PLAYBACK.
        if (castActive) return remotePlaying ? TapAction.PAUSE_PLAYBACK : TapAction.PLAY_PLAYBACK;
        if (radioActive) return radioPaused ? TapAction.RADIO_START : TapAction.RADIO_STOP;
        // Pausing needs a player that plays and is not paused; anything else, including no player,
        // gives PLAY_PLAYBACK.
        if (hasPlayer && playerPlaying && !playerPaused) return TapAction.PAUSE_PLAYBACK;
        return TapAction.PLAY_PLAYBACK;
    }

    /** While casting only the device counts; otherwise local playback. */
    public static boolean decideSomethingAudible(boolean castActive, boolean remotePlaying, boolean localPlaying) {
        return castActive ? remotePlaying : localPlaying;
    }
}
