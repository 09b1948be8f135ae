/*
 * load answers at once from a fresh in-memory copy. Otherwise it starts a daemon thread that
 * fetches and parses the manifest, then stores the result in memory under LOCK and as raw JSON in
 * prefs. When a normal load fails, lastCopy supplies any earlier manifest for the same URL, from
 * memory or prefs. Every answer, including a cache hit, is posted through MAIN, so the callback
 * always runs on the main thread and never before load returns. cachedUrl, cached and cachedAt
 * form one entry and are only written together under LOCK.
 */
package managers.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import managers.ads.AdsLog;

/**
 * Loads the store manifest: from the copy kept from the last load while it is fresh, otherwise
 * (or when forced) from the network. The raw JSON is kept in prefs so a new process starts with
 * the last known manifest. Answers are delivered on the main thread; null means no usable
 * manifest.
 */
public final class StoreRepository {

    /**
     * Called once per load with a callback, on the main thread. The manifest may be null.
     */
    public interface Callback {
        void onManifest(StoreManifest manifest);
    }

    /** How long a loaded manifest is reused without asking the network. */
    public static final long FRESH_MS = 10 * 60 * 1000L;

    private static final String PREFS = "store_manifest";
    private static final String KEY_URL = "url";
    private static final String KEY_JSON = "json";
    private static final int CONNECT_TIMEOUT_MS = 4_000;
    private static final int READ_TIMEOUT_MS = 6_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards the three cache fields, so a reader never pairs the URL of one load with the manifest
     * or time of another.
     */
    private static final Object LOCK = new Object();

    private static String cachedUrl;
    private static StoreManifest cached;
    /** elapsedRealtime of the load that produced the cached manifest; 0 for one read from prefs. */
    private static long cachedAt;

    private StoreRepository() {
    }

    public static void load(Context context, final String manifestUrl, final boolean force, final Callback callback) {
        // The application context is used, so the background thread keeps no Activity alive.
        final Context app = context.getApplicationContext();
        if (!force) {
            // Freshness example: a manifest loaded at elapsedRealtime 1,000,000 is reused for a
            // call at 1,500,000, because the difference of 500,000 is below 600,000. At 1,600,000
            // the difference equals FRESH_MS, so the network is asked again.
            StoreManifest fresh = freshCopy(manifestUrl);
            if (fresh != null) {
                deliver(callback, fresh);
                return;
            }
        }
        Thread t = new Thread(() -> {
            StoreManifest manifest = null;
            try {
                // Thrown inside the try, so a non-https URL takes the same fallback path as a
                // network failure.
                if (!StoreManifest.isHttps(manifestUrl)) throw new IllegalArgumentException("https only");
                String json = fetch(manifestUrl, force);
                // Parsing happens before anything is stored, so a manifest that fails to parse
                // leaves the earlier memory copy and prefs untouched.
                manifest = StoreManifest.parse(json);
                synchronized (LOCK) {
                    cachedUrl = manifestUrl;
                    cached = manifest;
                    cachedAt = SystemClock.elapsedRealtime();
                }
                // Memory is updated first. apply() writes prefs asynchronously, and only one URL
                // and its JSON are ever kept there.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_URL, manifestUrl).putString(KEY_JSON, json).apply();
            } catch (Exception e) {
                AdsLog.w("store manifest not loaded", e);
                // A normal load falls back to the last good copy; a forced one wants the network's
                // answer and gets null instead.
                if (!force) manifest = lastCopy(app, manifestUrl);
            }
            deliver(callback, manifest);
        }, "store-manifest");
        // As a daemon, this thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private static StoreManifest freshCopy(String manifestUrl) {
        synchronized (LOCK) {
            // cachedAt > 0 excludes a copy restored from prefs. The URL must match exactly, and a
            // null URL never hits the cache.
            if (cached != null && cachedAt > 0 && manifestUrl != null && manifestUrl.equals(cachedUrl)
                    && SystemClock.elapsedRealtime() - cachedAt < FRESH_MS) {
                return cached;
            }
        }
        return null;
    }

    /** The last manifest loaded for this URL, from memory or prefs; null when none. */
    private static StoreManifest lastCopy(Context app, String manifestUrl) {
        synchronized (LOCK) {
            // Unlike freshCopy, this accepts a memory copy of any age, since it serves only as a
            // fallback.
            if (cached != null && manifestUrl != null && manifestUrl.equals(cachedUrl)) return cached;
        }
        try {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Prefs hold a single URL, so a manifest saved for another URL is not used.
            if (manifestUrl == null || !manifestUrl.equals(prefs.getString(KEY_URL, null))) return null;
            String json = prefs.getString(KEY_JSON, null);
            if (json == null) return null;
            StoreManifest manifest = StoreManifest.parse(json);
            synchronized (LOCK) {
                cachedUrl = manifestUrl;
                cached = manifest;
                // Not fresh: the next normal load still asks the network first.
                cachedAt = 0L;
            }
            return manifest;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetch(String url, boolean force) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            if (force) {
                // A forced load is asked for because the copy at hand is stale: skip every cache.
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
            }
            int code = conn.getResponseCode();
            // Any status outside 2xx becomes a failure before the body is read.
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int read, total = 0;
                while ((read = in.read(buf)) > 0) {
                    total += read;
                    // StoreManifest refuses anything larger anyway.
                    if (total > StoreManifest.MAX_BYTES * 4) throw new IllegalStateException("too large");
                    out.write(buf, 0, read);
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every failure, so the connection is always released.
            conn.disconnect();
        }
    }

    private static void deliver(final Callback callback, final StoreManifest manifest) {
        // With no callback, the load still fills the cache and prefs, but nothing is delivered.
        if (callback == null) return;
        MAIN.post(() -> callback.onManifest(manifest));
    }
}
