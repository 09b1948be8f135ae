package managers.store;

import android.content.Context;

import managers.ads.AdAnalyticsReporter;
import managers.ads.RemoteCampaignManifest;

import org.json.JSONObject;

/*
 * The store's measurement. It reuses AdAnalyticsReporter for configuration, recording,
 * persisting and flushing, so the store measures the same way the ads do.
 *
 * Nothing is recorded or flushed for a Pro user; the entitlement is read again at every call.
 */
public final class StoreAnalytics {

    /** The part of the reporter the store uses, kept behind an interface so the rules below
        can be tested without the concrete reporter. */
    interface Sink {
        void configure(RemoteCampaignManifest.Analytics analytics, boolean pro);
        boolean enabled();
        void record(JSONObject event);
        void persist();
        void flush();
    }

    private StoreAnalytics() {
    }

    private static Sink sink(Context context) {
        // The application context is used so the reporter never holds on to an Activity. "42.20"
        // is passed as it stands.
        final AdAnalyticsReporter r = AdAnalyticsReporter.get(context.getApplicationContext(), "42.20");
        return new Sink() {
            public void configure(RemoteCampaignManifest.Analytics a, boolean pro) { r.configure(a, pro); }
            public boolean enabled() { return r.enabled(); }
            public void record(JSONObject o) { r.record(o); }
            public void persist() { r.persistNow(); }
            public void flush() { r.flush("background"); }
        };
    }

    /** Applies the remote analytics block. */
    public static void configure(Context context, RemoteCampaignManifest.Analytics analytics) {
        try {
            // The Pro state is read at call time, so a user who became Pro since the last call
            // configures the reporter as Pro.
            sink(context).configure(analytics, StoreAvailability.pro());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** True only for a non-Pro user whose reporter is enabled. */
    public static boolean active(Context context) {
        try {
            // Any failure while reaching the reporter reads as inactive instead of reaching the
            // caller.
            return active(sink(context), StoreAvailability.pro());
        } catch (Exception e) {
            return false;
        }
    }

    /** Queues one event, unless the user is Pro. */
    public static void record(Context context, JSONObject payload) {
        // A null payload is dropped before the reporter or the entitlement is touched.
        if (payload == null) return;
        try {
            record(sink(context), StoreAvailability.pro(), payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a non-Pro user this persists and sends. For a Pro user it only clears and persists.
     * Exceptions are printed, never thrown.
     */
    public static void flush(Context context) {
        try {
            flush(sink(context), StoreAvailability.pro());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean active(Sink sink, boolean pro) {
        return !pro && sink.enabled();
    }

    static boolean record(Sink sink, boolean pro, JSONObject payload) {
        // Both refusals return false, so tests can tell that nothing was queued.
        if (pro || payload == null) return false;
        sink.record(payload);
        return true;
    }

    static boolean flush(Sink sink, boolean pro) {
        if (pro) {
            // A Pro user: clear the configuration and persist, but send nothing.
            sink.configure(null, true);
            sink.persist();
            return false;
        }
        // Persist first so a fast backgrounding does not lose queued events, then send.
        sink.persist();
        sink.flush();
        return true;
    }
}
