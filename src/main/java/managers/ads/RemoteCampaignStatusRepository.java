/*
 * Reads the store's status once per call. checkForStore fetches the URL on a daemon thread (only
 * when it is HTTPS), parses it, lets remember store a fresh answer in SharedPreferences and work
 * out killSeen through RemoteCampaignFallback, then posts both to the main thread. parse and
 * describe can also be used on their own.
 */
package managers.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import managers.store.StoreManifest;

import org.json.JSONObject;

/**
 * Reads the remote status file (the kill switch that endorses one manifest revision) and
 * remembers the last answer, so a later timeout or outage still knows whether the switch was
 * seen off. Answers are delivered on the main thread.
 */
public final class RemoteCampaignStatusRepository {

    /** One status answer: whether the placement is switched on, and the revision it endorses. */
    public static final class Status {
        /**
         * False also when the file has no enabled flag.
         */
        public final boolean enabled;
        /**
         * Trimmed; null when missing, blank, or neither a string nor a number.
         */
        public final String revision;

        Status(boolean enabled, String revision) {
            this.enabled = enabled;
            this.revision = revision;
        }
    }

    public interface Callback {
        /**
         * @param status   the fresh answer, or null when the file could not be read
         * @param killSeen whether the latest status remembered (this answer included) is disabled
         */
        void onResult(Status status, boolean killSeen);
    }

    /**
     * The preferences file holding the last fresh status; it is written only when a read succeeds.
     */
    private static final String PREFS = "ad_status";
    private static final String KEY_STORE_ENABLED = "store_enabled";
    private static final String KEY_STORE_REVISION = "store_revision";
    /** A status file is a few bytes; anything larger is not one. */
    private static final int MAX_BYTES = 16 * 1024;

    /**
     * Every answer is posted here, so onResult runs on the main thread even though the read runs
     * on a worker.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RemoteCampaignStatusRepository() {
    }

    /** One log line for a status; null reads as "no status". */
    public static String describe(Status status) {
        if (status == null) return "no status";
        return (status.enabled ? "status enabled" : "status disabled")
                + " at revision " + (status.revision == null ? "none" : status.revision);
    }

    /**
     * Reads the store's status file off the main thread and answers on the main thread. A fresh
     * answer replaces the remembered one; without one the remembered state decides killSeen.
     */
    public static void checkForStore(final Context context, final String statusUrl, final Callback callback) {
        // The application context is kept, so the worker thread holds no activity.
        final Context app = context.getApplicationContext();
        Thread t = new Thread(() -> {
            Status status = null;
            try {
                // A URL that is not HTTPS is never fetched and counts the same as a failed read.
                if (StoreManifest.isHttps(statusUrl)) status = parse(fetch(statusUrl));
            } catch (Exception e) {
                AdsLog.w("store status not read", e);
            }
            // The fresh status is stored on the worker before the callback is posted, so the
            // callback already sees the stored state.
            final boolean killSeen = remember(app, status);
            final Status answer = status;
            MAIN.post(() -> {
                // A null callback is allowed; the read and the store still happen.
                if (callback != null) callback.onResult(answer, killSeen);
            });
        }, "store-status");
        // A daemon thread does not keep the process alive while the read is waiting.
        t.setDaemon(true);
        t.start();
    }

    /** Stores a fresh status and returns whether the remembered status is a disabled one. */
    private static boolean remember(Context app, Status status) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (status != null) {
            // apply writes to disk later, but the in-memory values change at once, so the reads
            // below see the new status.
            prefs.edit().putBoolean(KEY_STORE_ENABLED, status.enabled)
                    .putString(KEY_STORE_REVISION, status.revision).apply();
        }
        // cached is false when no status was ever stored; killSeen decides from that and the
        // stored flag, which defaults to false.
        boolean cached = prefs.contains(KEY_STORE_ENABLED);
        return RemoteCampaignFallback.killSeen(cached, prefs.getBoolean(KEY_STORE_ENABLED, false));
    }

    /** {"enabled": bool, "revision": string or number}; a missing enabled flag reads as off. */
    static Status parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        Object raw = root.opt("revision");
        // The revision may come as a string or a number; anything else is no revision.
        String revision = (raw instanceof String || raw instanceof Number) ? String.valueOf(raw).trim() : null;
        if (revision != null && revision.isEmpty()) revision = null;
        return new Status(root.optBoolean("enabled", false), revision);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(RemoteCampaignRefreshPolicy.STATUS_TIMEOUT_MS);
            conn.setReadTimeout(RemoteCampaignRefreshPolicy.STATUS_TIMEOUT_MS);
            // The kill switch must be read fresh, never from a cache.
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            // A non-2xx reply throws, so the caller ends with a null status.
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int read, total = 0;
                while ((read = in.read(buf)) > 0) {
                    total += read;
                    // The check runs before the write; exactly 16,384 bytes pass, and one byte
                    // more throws.
                    if (total > MAX_BYTES) throw new IllegalStateException("too large");
                    out.write(buf, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect();
        }
    }
}
