/*
 * Listens for connectivity broadcasts and forwards each change to a registered MusicCallback as a
 * NETWORK_CHANGED event. The receiver is built empty, and setEventCallback has to be called before
 * broadcasts arrive; otherwise changes are only logged. The inner NetworkUtil classifies the
 * active network as Wi-Fi, mobile or not connected from its transport capabilities.
 */
package managers.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import managers.callbacks.MusicCallback;

import objects.Constants;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getName();

    /**
     * Set only through setEventCallback; while it is null, onReceive logs and drops the change.
     */
    private MusicCallback eventCallback;

    public NetworkChangeReceiver() {
        // Required empty public constructor
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any exception, including the one a null intent causes at getAction, is caught and
        // printed, so onReceive never throws.
        try {
            Log.d(TAG, "onReceive");
            NetworkChangeReceiver.NetworkUtil networkUtil = new NetworkChangeReceiver.NetworkUtil();
            networkUtil.getConnectivityStatusString(context);

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                if (eventCallback == null) {
                    Log.d(TAG, "eventCallback null");
                }
                if(context != null && eventCallback != null) {
                    Log.d(TAG, "NETWORK_CHANGED");
                    // Passes only the event type with a null payload, so the callback learns that
                    // connectivity changed but not which network is now active.
                    eventCallback.continueLoad(Constants.TYPE_CALLBACK.NETWORK_CHANGED.getValue(), null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEventCallback(MusicCallback callback) {
        Log.d(TAG, "setEventCallback");
        eventCallback = callback;
    }

    /**
     * Non-static inner class, so an instance needs an enclosing receiver, as onReceive supplies.
     */
    public class NetworkUtil {
        public int TYPE_WIFI = 1;
        public int TYPE_MOBILE = 2;
        public int TYPE_NOT_CONNECTED = 0;
        public final int NETWORK_STATUS_NOT_CONNECTED = 0, NETWORK_STATUS_WIFI = 1, NETWORK_STATUS_MOBILE = 2;

        /**
         * Wi-Fi is checked before cellular, so a network reporting both yields TYPE_WIFI. No
         * active network, null capabilities or any other transport yields TYPE_NOT_CONNECTED.
         */
        public int getConnectivityStatus(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
                if(networkCapabilities != null){
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return TYPE_WIFI;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return TYPE_MOBILE;
                    }
                }
            }
            return TYPE_NOT_CONNECTED;
        }

        /**
         * With the values declared above, each type maps to the status of the same number, e.g.
         * TYPE_MOBILE 2 gives NETWORK_STATUS_MOBILE 2, and an unmatched type keeps the initial 0.
         */
        public int getConnectivityStatusString(Context context) {
            int conn = getConnectivityStatus(context);
            int status = 0;
            if (conn == TYPE_WIFI) {
                status = NETWORK_STATUS_WIFI;
            } else if (conn == TYPE_MOBILE) {
                status = NETWORK_STATUS_MOBILE;
            } else if (conn == TYPE_NOT_CONNECTED) {
                status = NETWORK_STATUS_NOT_CONNECTED;
            }
            return status;
        }
    }
}
