/*
 * Finds and tracks media routes that accept live audio or remote playback, and relays route
 * changes to registered listeners. The constructor registers this helper with the shared media
 * router under that selector, with active scanning on, and adds the first listener. Selection
 * stores the route and then notifies each listener in insertion order; unselection clears the
 * stored route and then notifies them. onDestroy unregisters from the router, which stops the
 * scanning and the event delivery started in the constructor.
 */
package managers.cast;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class MediaRouterHelper extends MediaRouter.Callback {
    private final static String TAG = MediaRouterHelper.class.getName();
    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private List<RouteSelectedCallback> callbacks = new ArrayList<>();
    /**
     * Holds the last route reported as selected. It is null before any selection and again after
     * an unselection.
     */
    private MediaRouter.RouteInfo selectedRoute;

    public interface RouteSelectedCallback {
        void onRouteSelected(MediaRouter.RouteInfo routeInfo);
        void onRouteUnselected(MediaRouter.RouteInfo routeInfo);
    }

    public MediaRouterHelper(Context context, RouteSelectedCallback routeSelectedCallback) {
        mediaRouter = MediaRouter.getInstance(context);
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        // With the active-scan flag the router keeps probing for devices for as long as this
        // callback stays registered, until onDestroy removes it.
        mediaRouter.addCallback(mediaRouteSelector, this,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        addCallback(routeSelectedCallback);
    }

    private void addCallback(RouteSelectedCallback callback) {
        callbacks.add(callback);
    }

    private void removeCallback(RouteSelectedCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Unregisters from the router before dropping the listener, so no event reaches a half-removed
     * helper. A null argument leaves the listener list unchanged.
     */
    public void onDestroy(RouteSelectedCallback callback) {
        mediaRouter.removeCallback(this);
        if (callback != null) {
            removeCallback(callback);
        }
    }

    public void showMediaRouteChooserDialog(Context context) {
        // This copy of the known routes is used only for logging. The dialog lists routes through
        // the selector set below.
        List<MediaRouter.RouteInfo> routeInfos = new ArrayList<>(mediaRouter.getRoutes());

        // log the known routes
        for (MediaRouter.RouteInfo routeInfo : routeInfos) {
            Log.d(TAG, "routeInfo: " + routeInfo.getName());
        }

        MediaRouteChooserDialog mediaRouteChooserDialog;
        mediaRouteChooserDialog = new MediaRouteChooserDialog(context);

        mediaRouteChooserDialog.setRouteSelector(mediaRouteSelector);
        mediaRouteChooserDialog.show();
        // Called after show so that routes discovered since the dialog was built also appear in
        // it.
        mediaRouteChooserDialog.refreshRoutes();
    }

    @Override
    public void onRouteSelected(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route, int reason) {
        selectedRoute = route;
        Log.d(TAG, "onRouteSelected: " + route.getName());
        Log.d(TAG, "onRouteSelected: " + route.getDescription());
        Log.d(TAG, "onRouteSelected: " + route.getId());
        Log.d(TAG, "onRouteSelected: " + route.getDeviceType());
        // Listeners receive the same route object that was just stored in selectedRoute.
        for (RouteSelectedCallback callback : callbacks) {
            callback.onRouteSelected(selectedRoute);
        }
    }

    @Override
    public void onRouteUnselected(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route, int reason) {
        // Cleared before notifying; callbacks receive the route that was unselected.
        selectedRoute = null;
        Log.d(TAG, "onRouteUnselected: " + route.getName());
        Log.d(TAG, "onRouteUnselected: " + route.getDescription());
        Log.d(TAG, "onRouteUnselected: " + route.getId());
        Log.d(TAG, "onRouteUnselected: " + route.getDeviceType());
        for (RouteSelectedCallback callback : callbacks) {
            callback.onRouteUnselected(route);
        }
    }
}
