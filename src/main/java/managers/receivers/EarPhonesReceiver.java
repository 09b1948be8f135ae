package managers.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import objects.Constants;
import objects.HeadsetPolicy;

public class EarPhonesReceiver extends BroadcastReceiver {
    public static String TAG = "managers.receivers.EarPhonesReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);

            //Broadcast Action: Wired Headset plugged in or unplugged.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                // The sticky broadcast replays the last plug state when the receiver registers;
                // acting on it would pause or resume without any user action.
                boolean isInitialStickyBroadcast = isInitialStickyBroadcast();

                if (isInitialStickyBroadcast) {
                    //this is being called because app opened while the earphones is plugged in or not.
                    //We are trying to get the state of the earphones.
                    if (state == 0 || state == 1) {
                        Constants.isEarphonesPlugged = state == 1;
                    }
                    return;
                }

                // The policy is asked before the flag is updated, so it sees the plug state from
                // before this event.
                if (state == 0) {
                    HeadsetActions.on(context, HeadsetPolicy.Event.WIRED_UNPLUGGED);
                    Constants.isEarphonesPlugged = false;
                } else if (state == 1) {
                    HeadsetActions.on(context, HeadsetPolicy.Event.WIRED_PLUGGED);
                    Constants.isEarphonesPlugged = true;
                } else {
                    Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
