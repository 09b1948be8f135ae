package managers.tv;

import android.view.KeyEvent;

/**
 * Maps a remote key to a transport {@link Action}. Media keys, headset hook,
 * channel up/down and the menu key are mapped; everything else is
 * {@link Action#NONE}. {@link #resolve} then narrows play, pause and toggle
 * against the current playback state.
 */
public final class TvKeyMap {

    private TvKeyMap() {
    }

    public enum Action {NONE, TOGGLE_PLAY, PLAY, PAUSE, STOP, NEXT, PREVIOUS, MENU}

    public static Action forKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset hook shares the toggle mapping, so a single-button headset can play
                // and pause.
                return Action.TOGGLE_PLAY;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return Action.PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return Action.PAUSE;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return Action.STOP;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            // Fast-forward and skip keys step to the next item rather than seeking within it. The
            // channel keys do the same.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                return Action.NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            // Rewind and skip-back keys step to the previous item, matching the forward mapping.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return Action.PREVIOUS;
            case KeyEvent.KEYCODE_MENU:
                return Action.MENU;
            default:
                return Action.NONE;
        }
    }

    /**
     * Applies the playback state: a toggle becomes PAUSE while playing and
     * PLAY otherwise, PLAY while already playing and PAUSE while not playing
     * become NONE. Other actions pass through unchanged.
     */
    public static Action resolve(Action action, boolean playing) {
        switch (action) {
            case TOGGLE_PLAY:
                // A toggle is resolved here into an explicit PLAY or PAUSE, so callers never see
                // TOGGLE_PLAY.
                return playing ? Action.PAUSE : Action.PLAY;
            case PLAY:
                // A redundant PLAY or PAUSE becomes NONE, so the caller can ignore the key rather
                // than restart or re-pause playback.
                return playing ? Action.NONE : Action.PLAY;
            case PAUSE:
                return playing ? Action.PAUSE : Action.NONE;
            default:
                return action;
        }
    }
}
