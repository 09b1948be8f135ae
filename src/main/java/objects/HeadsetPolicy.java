/*
 * Turns an audio-route event, the user's settings and the current playback state into one action:
 * pause, resume or nothing. Callers pass the event and flags to decide, which has no state of its
 * own, and then carry out the returned action.
 */
package objects;

import android.media.AudioDeviceInfo;

/**
 * Audio-route reaction policy. Events carry only what is needed for the decision.
 */
public final class HeadsetPolicy {
    public static final String KEY_ONLY_IF_PAUSED = "headset_resume_only_if_paused";
    public static final String KEY_RESUME_BT = "headset_resume_bluetooth";
    public static final String KEY_PAUSE = "headset_pause_on_disconnect";
    public static final boolean DEFAULT_PAUSE = true;
    public static final long BLUETOOTH_SETTLE_MS = 1500;

    public enum Event { ROUTE_LOST, WIRED_UNPLUGGED, WIRED_PLUGGED, BLUETOOTH_CONNECTED }

    public enum Action { NONE, PAUSE, RESUME }

    public static final class Settings {
        public final boolean sticky;
        public final boolean pauseOnDisconnect;
        public final boolean resumeWired;
        public final boolean resumeBluetooth;
        public final boolean onlyIfPausedByDisconnect;

        public Settings(boolean sticky, boolean pauseOnDisconnect,
                        boolean resumeWired, boolean resumeBluetooth,
                        boolean onlyIfPausedByDisconnect) {
            this.sticky = sticky;
            this.pauseOnDisconnect = pauseOnDisconnect;
            this.resumeWired = resumeWired;
            this.resumeBluetooth = resumeBluetooth;
            this.onlyIfPausedByDisconnect = onlyIfPausedByDisconnect;
        }
    }

    private HeadsetPolicy() {}

    public static Action decide(Event event, Settings settings, boolean playing,
                                boolean pausedByDisconnect, boolean wiredWasPlugged) {
        // A missing event or settings object yields no action rather than an exception.
        if (event == null || settings == null) return Action.NONE;
        switch (event) {
            case ROUTE_LOST:
                // A lost route pauses only in non-sticky mode, and only if pausing on disconnect
                // is on and something is playing.
                return !settings.sticky && settings.pauseOnDisconnect && playing
                        ? Action.PAUSE : Action.NONE;
            case WIRED_UNPLUGGED:
                // In sticky mode, unplugging wired headphones still pauses, but only when wired
                // resume is enabled and the jack was recorded as plugged.
                return settings.sticky && settings.resumeWired && wiredWasPlugged && playing
                        ? Action.PAUSE : Action.NONE;
            case WIRED_PLUGGED:
                // Resumes only on a fresh plug-in: when wiredWasPlugged is already true, a
                // repeated plug report returns NONE.
                return !wiredWasPlugged && resumes(settings.resumeWired, settings, playing, pausedByDisconnect)
                        ? Action.RESUME : Action.NONE;
            case BLUETOOTH_CONNECTED:
                return resumes(settings.resumeBluetooth, settings, playing, pausedByDisconnect)
                        ? Action.RESUME : Action.NONE;
            default:
                return Action.NONE;
        }
    }

    private static boolean resumes(boolean routeEnabled, Settings settings, boolean playing,
                                   boolean pausedByDisconnect) {
        // A stopped player resumes when the route allows it; with onlyIfPausedByDisconnect on and
        // pausedByDisconnect false, this returns false.
        return routeEnabled && !playing && (!settings.onlyIfPausedByDisconnect || pausedByDisconnect);
    }

    /**
     * Counts A2DP, the BLE headset, speaker and broadcast types, and hearing aids as Bluetooth
     * outputs.
     */
    public static boolean isBluetoothOutput(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                || type == AudioDeviceInfo.TYPE_BLE_BROADCAST
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }
}
