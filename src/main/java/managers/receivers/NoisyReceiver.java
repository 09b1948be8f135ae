/*
 * Forwards ACTION_AUDIO_BECOMING_NOISY broadcasts to HeadsetActions as a ROUTE_LOST event. Any
 * other action is only logged. Exceptions are printed, so onReceive never throws.
 */
package managers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import objects.HeadsetPolicy;

/**
 * Registered by MusicPlayingHelper.registerNoisyReceiver for ACTION_AUDIO_BECOMING_NOISY: the
 * audio route was lost (headphones pulled, Bluetooth gone), and the headset policy decides
 * whether playback pauses.
 */
public class NoisyReceiver extends BroadcastReceiver {
    public static String TAG = "managers.receivers.NoisyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);

            // The equals is called on the constant, so a null action simply fails the match.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                HeadsetActions.on(context, HeadsetPolicy.Event.ROUTE_LOST);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
