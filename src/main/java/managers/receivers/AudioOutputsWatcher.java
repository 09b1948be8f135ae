/*
 * Runs a supplied callback whenever audio output devices are added or removed, firing it up to
 * three times for each burst of changes: at once, after 1800 ms and after LATE_MS. start registers
 * a device callback that runs on the main-thread handler, and stop unregisters it and cancels
 * pending runs; the running flag gates both the device callback and every scheduled run.
 */
package managers.receivers;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public final class AudioOutputsWatcher {
    private static final long LATE_MS = 4500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onChange;
    /**
     * These are three separate Runnable instances, so each delay can be cancelled or rescheduled
     * on its own even though all of them call fire.
     */
    private final Runnable now = this::fire;
    private final Runnable settled = this::fire;
    private final Runnable late = this::fire;

    private AudioManager audioManager;
    private AudioDeviceCallback callback;

    private boolean running;

    public AudioOutputsWatcher(Runnable onChange) {
        this.onChange = onChange;
    }

    private void fire() {
        if (!running) return;
        // An exception from the callback is printed and swallowed, so the remaining scheduled runs
        // still happen.
        try {
            onChange.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start(Context context) {
        // A second start while registered is ignored, and a null context does nothing.
        if (callback != null || context == null) return;

        try {
            audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;

            // Android reports the devices already present through onAudioDevicesAdded right after
            // registration, so start itself usually triggers a burst.
            running = true;

            callback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                    changed();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                    changed();
                }
            };
            audioManager.registerAudioDeviceCallback(callback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            callback = null;
            running = false;
        }
    }

    private void changed() {
        if (!running) return;
        // Every change cancels pending runs and reschedules all three, so changes less than 1800
        // ms apart collapse into one burst timed from the last change.
        handler.removeCallbacks(now);
        handler.removeCallbacks(settled);
        handler.removeCallbacks(late);
        handler.post(now);
        handler.postDelayed(settled, 1800);
        handler.postDelayed(late, LATE_MS);
    }

    public void stop() {
        // running is cleared first, so a run that is already executing finds it false and does
        // nothing.
        running = false;
        handler.removeCallbacks(now);
        handler.removeCallbacks(settled);
        handler.removeCallbacks(late);

        try {
            if (audioManager != null && callback != null) {
                audioManager.unregisterAudioDeviceCallback(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback = null;
        audioManager = null;
    }
}
