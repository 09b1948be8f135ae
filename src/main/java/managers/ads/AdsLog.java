package managers.ads;

import android.util.Log;

/**
 * Logcat diagnostics for the remote-campaign flow under the tag "AdsRemote", emitted only
 * while the enabled flag is set.
 */
public final class AdsLog {

    static final String TAG = "AdsRemote";

    /**
     * Off by default, so the flow writes nothing to logcat unless the flag is set.
     */
    static boolean enabled = false;

    private AdsLog() {}

    public static void d(String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void w(String message, Throwable error) {
        if (enabled) Log.w(TAG, message + ": " + describe(error));
    }

    /** One line describing which decision drives the top strip, or why the legacy strip does. */
    public static String describe(RemoteCampaignSelector.Decision decision, RemoteCampaignManifest manifest) {
        if (decision == null) {
            if (manifest == null) return "no manifest: legacy strip";
            if (!manifest.enabled) return "manifest " + manifest.revision + " disabled: legacy strip";
            return "no eligible allocation at revision " + manifest.revision + ": legacy strip";
        }
        // An empty campaignId leaves the campaign part out; creative is named only when present.
        return decision.type + (decision.campaignId.isEmpty() ? "" : " campaign " + decision.campaignId)
                + (decision.creative != null ? " creative " + decision.creative.id : "")
                + " at revision " + decision.manifestRevision;
    }

    static String describe(Throwable error) {
        if (error == null) return "unknown";
        String message = error.getMessage();
        // Example: an IOException with message "timeout" gives "IOException: timeout"; without a
        // message only the class name is given.
        return error.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }
}
