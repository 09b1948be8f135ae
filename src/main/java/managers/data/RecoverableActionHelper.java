package managers.data;

import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.widget.RemoteViews;

import java.util.Map;

/**
 * Framework calls that need a newer API level, kept in one place so callers reach them
 * only behind their own version check.
 */
public final class RecoverableActionHelper {
    /**
     * Static helpers only.
     */
    private RecoverableActionHelper() { }

    /**
     * Safe to call on any API level, since instanceof needs no class load failure on its own.
     */
    public static boolean isRecoverableSecurityException(Object t) {
        return t instanceof RecoverableSecurityException;
    }

    public static RecoverableSecurityException asRecoverableSecurityException(Object t) {
        return (RecoverableSecurityException) t;
    }

    /**
     * Callers reach this only behind an Android 10 check.
     */
    public static RemoteAction userActionOf(RecoverableSecurityException e) {
        return e.getUserAction();
    }

    /**
     * The raw Map is passed through as given.
     */
    public static RemoteViews newRemoteViews(Map config) {
        return new RemoteViews(config);
    }
}
