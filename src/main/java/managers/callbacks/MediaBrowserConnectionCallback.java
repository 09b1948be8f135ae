/*
 * Turns a media browser's connection into a media controller for one activity. Once the browser
 * connects, the browser's session token builds a controller, which is registered on that activity
 * so later controller lookups on the activity find it. A suspended or failed connection is only
 * logged.
 */
package managers.callbacks;

import android.app.Activity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

public class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
    private static String TAG = ActivityMediaController.class.getName();
    private Activity activity;
    private MediaBrowserCompat mediaBrowser;

    public MediaBrowserConnectionCallback(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be called before the connection completes. Without it, onConnected fails on the null
     * browser, the catch only prints the trace, and no controller is registered.
     */
    public void setBrowser(MediaBrowserCompat mediaBrowser) {
        this.mediaBrowser = mediaBrowser;
    }

    @Override
    public void onConnected() {
        // Any exception from token lookup or controller creation is swallowed here, so a failed
        // setup leaves the activity's previous controller in place.
        try {
            Log.d(TAG, "onConnected");

            // Get the token for the MediaSession
            MediaSessionCompat.Token token = mediaBrowser.getSessionToken();

            // Create a MediaControllerCompat
            MediaControllerCompat mediaController = new MediaControllerCompat(activity, token);

            // Save the controller
            MediaControllerCompat.setMediaController(activity, mediaController);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended() {
        Log.d(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed() {
        Log.d(TAG, "onConnectionFailed");
    }
}
