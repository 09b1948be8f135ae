package managers.receivers;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.HeadsetPolicy;

//headset resume/play/pause, shared by the headset receivers.
public final class HeadsetActions {
    private static final String TAG = "HeadsetActions";
    //set when a headset event paused playback, cleared by clearPausedByDisconnect().
    private static volatile boolean pausedByDisconnect = false;
    private static AudioDeviceCallback bluetoothCallback;

    private HeadsetActions() {
    }

    //a manual play consumed the stop — don't re-play on a later reconnect.
    public static void clearPausedByDisconnect() {
        pausedByDisconnect = false;
    }

    /**
     * Package-private so only the headset receivers read the flag.
     */
    static boolean pausedByDisconnect() {
        return pausedByDisconnect;
    }

    //reads the headset-related settings from the local database.
    static HeadsetPolicy.Settings settings() {
        return new HeadsetPolicy.Settings(
                MusicService.localDataBase.getBoolean("sticky_on"),
                MusicService.localDataBase.getBoolean("headset_pause_on_disconnect"),
                MusicService.localDataBase.getBoolean("listen_earphones"),
                MusicService.localDataBase.getBoolean("headset_resume_bluetooth"),
                MusicService.localDataBase.getBoolean("headset_resume_only_if_paused"));
    }

    //applies the headset policy's decision for this event: pause or resume the current song or radio.
    static void on(Context context, HeadsetPolicy.Event event) {
        try {
            if (MusicService.localDataBase == null) return;
            boolean isPlayingNow = MusicPlayingHelper.isPlayingNow();
            HeadsetPolicy.Action action = HeadsetPolicy.decide(event, settings(), isPlayingNow, pausedByDisconnect, Constants.isEarphonesPlugged);
            Log.d(TAG, event + " -> " + action);
            switch (action) {
                case PAUSE:
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG))
                        MusicEventsManager.pauseRadioEvent(context);
                    else MusicEventsManager.pauseEvent(context, true, false);
                    // Set only on a policy PAUSE; a RESUME does not clear it, only
                    // clearPausedByDisconnect does.
                    pausedByDisconnect = true;
                    break;
                case RESUME:
                    if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay))
                        MusicEventsManager.playRadioEvent(context);
                    else MusicEventsManager.playEvent(context, true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //connect callback for bluetooth audio-outputs; after a short delay recheck the device's still there. Converse of stopWatchingBluetooth.
    public static void watchBluetooth(Context context) {
        try {
            // Any earlier registration is removed first, so repeated calls never leave two
            // callbacks firing.
            stopWatchingBluetooth(context);
            final Context app = context.getApplicationContext();
            final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) return;
            final Handler main = new Handler(Looper.getMainLooper());
            bluetoothCallback = new AudioDeviceCallback() {
                // Kept per callback instance, so each new registration skips its own first report.
                private boolean initialReport = true;

                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    //the first report lists the devices already connected at registration.
                    if (initialReport) {
                        initialReport = false;
                        return;
                    }
                    final int deviceId = bluetoothOutput(addedDevices);
                    // Zero means no bluetooth sink was among the added devices.
                    if (deviceId == 0) return;
                    //wait briefly before acting, and only if the device is still connected.
                    main.postDelayed(() -> {
                        if (stillConnected(audio, deviceId))
                            on(app, HeadsetPolicy.Event.BLUETOOTH_CONNECTED);
                    }, 1500L);
                }
            };
            audio.registerAudioDeviceCallback(bluetoothCallback, main);
        } catch (Exception e) {
            Log.d(TAG, "watchBluetooth: " + e);
        }
    }

    //converse of watchBluetooth: unregister the onDevicesAdded callback.
    public static void stopWatchingBluetooth(Context context) {
        try {
            if (bluetoothCallback == null) return;
            AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.unregisterAudioDeviceCallback(bluetoothCallback);
        } catch (Exception e) {
            Log.d(TAG, "stopWatchingBluetooth: " + e);
        }
        // Cleared even when unregistering threw, so the next watch starts fresh.
        bluetoothCallback = null;
    }

    //id of the first bluetooth audio sink among these devices (0 if none).
    private static int bluetoothOutput(AudioDeviceInfo[] devices) {
        if (devices == null) return 0;
        for (AudioDeviceInfo device : devices)
            if (device != null && device.isSink() && HeadsetPolicy.isBluetoothOutput(device.getType()))
                return device.getId();
        return 0;
    }

    //is the audio-output with this id still connected?
    private static boolean stillConnected(AudioManager audio, int deviceId) {
        try {
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                if (device.getId() == deviceId) return true;
        } catch (Exception e) {
            Log.d(TAG, "stillConnected: " + e);
        }
        return false;
    }
}
