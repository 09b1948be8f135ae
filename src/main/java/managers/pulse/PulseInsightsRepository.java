/*
 * Screens call load or loadStationAlsoPlay, which hand any cached JSON to the listener straight
 * away, then queue a refresh on the single IO thread and post the result back through MAIN. Each
 * cached answer is stored as a JSON string under one key, with its write time under a matching
 * "_at" key, and the time-to-live checks compare against that time. The summary call records the
 * session token in askedToken, so an invalid-session error can be passed to
 * PulseIdentity.recoverSession. Network failures feed PulseRetry.CALLS, which also holds back
 * later summary calls. clear() writes empty strings and zero times, which read and the TTL checks
 * treat as missing.
 */
package managers.pulse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import objects.PulseInsights;

import org.json.JSONObject;

/**
 * Reads the aggregate Pulse data (listening summary, community stats and
 * station also-play) from Cloud Functions, and keeps the last answer in
 * local storage so screens can show it immediately. A call that fails never
 * replaces a cached answer.
 */
public final class PulseInsightsRepository {

    private static final String TAG = "PulseInsights";

    private static final String KEY_SUMMARY = "pulse_insights_summary";
    private static final String KEY_SUMMARY_AT = "pulse_insights_summary_at";
    /**
     * Prefix only: the scope is appended, so "week" is cached under pulse_insights_community_week
     * and each scope has its own answer.
     */
    private static final String KEY_PULSE = "pulse_insights_community_";
    /**
     * Per-scope timestamp prefix, paired with KEY_PULSE in the same way.
     */
    private static final String KEY_PULSE_AT = "pulse_insights_community_at_";
    private static final String KEY_ALSO = "pulse_station_also";
    private static final String KEY_ALSO_AT = "pulse_station_also_at";

    /** The summary is refreshed at most every ten minutes. */
    private static final long SUMMARY_TTL_MS = 10 * 60 * 1000L;
    /** The community pulse is refreshed at most half-hourly. */
    private static final long PULSE_TTL_MS = 30 * 60 * 1000L;
    /** The also-play data is refreshed at most every six hours. */
    private static final long ALSO_TTL_MS = 6 * 60 * 60 * 1000L;

    /**
     * One daemon thread, so refreshes run one at a time in submission order and two loads never
     * write the cache keys at once; being a daemon, it does not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pulse-insights");
        t.setDaemon(true);
        return t;
    });
    /**
     * Results are posted here so listeners run on the main thread and may touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The session token of the last summary request, so a rejection can be
     *  recovered from. */
    private static volatile String askedToken;

    public interface Listener {
        /**
         * Called on the calling thread with cached data (if any), then once
         * more on the main thread after the refresh. {@code changed} is true
         * when fresh data arrived from the cloud.
         */
        void onData(JSONObject summary, JSONObject pulse, long summaryAt, boolean changed);
    }

    public interface DataListener {
        /**
         * In loadStationAlsoPlay the first call carries the cached time and a later one the time
         * of the refresh attempt; data can be null there.
         */
        void onData(JSONObject data, long cachedAt);
    }

    private PulseInsightsRepository() {
    }

    public static JSONObject cachedSummary() {
        // Null when nothing is stored or when the stored text is empty or not valid JSON.
        return read(KEY_SUMMARY);
    }

    public static long cachedSummaryAt() {
        try {
            // 0 means never stored; now minus 0 then exceeds any TTL, so a refresh follows.
            return MusicService.localDataBase == null ? 0
                    : MusicService.localDataBase.getLong(KEY_SUMMARY_AT);
        } catch (Exception e) {
            return 0;
        }
    }

    public static JSONObject cachedPulse(String window) {
        // Must use the same scope strings that clear() resets ("week", "month", "all"); entries
        // under other names are not cleared.
        return read(KEY_PULSE + window);
    }

    /**
     * Load the summary and the community pulse for a scope. Cached values
     * (when present) arrive synchronously; the refreshed values follow on the
     * main thread. Never throws.
     */
    public static void load(Context app, final String window, final boolean force,
                            final Listener listener) {
        final Context ctx = app == null ? null : app.getApplicationContext();
        final JSONObject cachedSummary = cachedSummary();
        final JSONObject cachedPulse = cachedPulse(window);
        // The immediate call happens only when at least one cached value exists, so the listener
        // gets one or two calls.
        if (listener != null && (cachedSummary != null || cachedPulse != null)) {
            listener.onData(cachedSummary, cachedPulse, cachedSummaryAt(), false);
        }

        IO.execute(() -> {
            // The work starts from the cached copies, so if a fetch fails the listener gets the
            // cached values back.
            JSONObject summary = cachedSummary;
            JSONObject pulse = cachedPulse;
            boolean changed = false;
            try {
                long now = System.currentTimeMillis();
                // Refresh when forced, when nothing is cached, or when the cache is older than ten
                // minutes: cached at 12:00:00 and now 12:10:01 gives 601000 > 600000, so fetch;
                // exactly 600000 is not greater, so the cache stays.
                if (force || summary == null || now - cachedSummaryAt() > SUMMARY_TTL_MS) {
                    JSONObject fresh = fetchSummary();
                    // PulseInsights decides whether the cached answer should be kept.
                    if (fresh != null
                            && !PulseInsights.keepCached(fresh, summary)) {
                        summary = fresh;
                        // The stored time is the now taken before the fetches began, not the
                        // moment the answer arrived.
                        write(KEY_SUMMARY, fresh, KEY_SUMMARY_AT, now);
                        changed = true;
                    }
                }
                if (force || pulse == null
                        || now - longPref(KEY_PULSE_AT + window) > PULSE_TTL_MS) {
                    JSONObject fresh = fetchPulse(window);
                    if (fresh != null) {
                        pulse = fresh;
                        write(KEY_PULSE + window, fresh, KEY_PULSE_AT + window, now);
                        changed = true;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "refresh failed: " + e.getMessage());
            }
            if (listener != null) {
                // Copied into final locals because the lambda cannot capture summary, pulse and
                // changed, which were reassigned above.
                JSONObject s = summary;
                JSONObject p = pulse;
                boolean c = changed;
                // cachedSummaryAt is read again when the post runs, so it reflects the write just
                // made.
                MAIN.post(() -> listener.onData(s, p, cachedSummaryAt(), c));
            }
        });
    }

    private static JSONObject fetchSummary() {
        try {
            ParseUser owner = ParseUser.getCurrentUser();
            // Uses only an existing session, with no anonymous login here; during the retry
            // backoff no call is made and the cache stays.
            if (owner == null || PulseRetry.CALLS.waiting()) {
                return null;
            }
            // Recorded before the call so recoverSession can tell whether the rejected session has
            // already been replaced.
            askedToken = owner.getSessionToken();
            JSONObject result = toJson(ParseCloud.callFunction("getMyListeningSummary", new HashMap<>()));
            // Only an answer with ok true counts; anything else returns null and the cached
            // summary is kept.
            return result != null && result.optBoolean("ok", false) ? result : null;
        } catch (Exception e) {
            Log.d(TAG, "summary: " + e.getMessage());
            // Only network errors extend the backoff; other errors leave PulseRetry.CALLS
            // untouched.
            if (PulseRetry.isNetwork(e)) {
                PulseRetry.CALLS.failed();
            }
            if (PulseIdentity.sessionGone(e)) {
                // The recovered owner is not used here; this refresh returns null and the next one
                // runs with the new session.
                PulseIdentity.recoverSession(askedToken);
            }
            return null;
        }
    }

    private static JSONObject fetchPulse(String window) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("scope", window);
            JSONObject result = toJson(ParseCloud.callFunction("getCommunityStats", params));
            // No ok check here: the nested "data" object is what gets cached, and a missing "data"
            // gives null.
            return result == null ? null : result.optJSONObject("data");
        } catch (Exception e) {
            Log.d(TAG, "pulse: " + e.getMessage());
            return null;
        }
    }

    /** Community stats for a scope through the REST call below; null on any failure. */
    private static JSONObject fetchProductionPulse(Context ctx, String window) {
        try {
            return fetchProduction(ctx, "getCommunityStats", new JSONObject().put("scope", window));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls a Cloud Function over the Parse REST interface, sending only the
     * application id. Returns the result's "data" object, or null when the
     * call does not answer 200 or fails.
     */
    private static JSONObject fetchProduction(Context app, String function, JSONObject params) {
        // Declared outside the try so the finally block can disconnect on every path.
        HttpURLConnection connection = null;
        try {
            // The endpoint is joined directly to "functions/", so the resource value must end with
            // a slash.
            String endpoint = app.getString(R.string.parse_endpoint);
            String applicationId = app.getString(R.string.parse_app_id);
            connection = (HttpURLConnection) new URL(endpoint + "functions/"
                    + function).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("X-Parse-Application-Id", applicationId);
            connection.setRequestProperty("Content-Type", "application/json");

            // The body is the params JSON in UTF-8; getResponseCode then sends the request and
            // waits for the status.
            connection.getOutputStream().write(params.toString().getBytes("UTF-8"));
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                // Reads 8 KB chunks until the stream reports its end.
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
            }
            JSONObject envelope = new JSONObject(body.toString("UTF-8"));
            // Parse's REST interface returns a function's value under "result"; unwrapping "data"
            // gives the same shape as fetchPulse.
            JSONObject result = envelope.optJSONObject("result");
            return result == null ? null : result.optJSONObject("data");
        } catch (Exception e) {
            Log.d(TAG, "production " + function + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Cached also-play data first, then a fresh call when the cache is
     *  missing or older than six hours. */
    public static void loadStationAlsoPlay(Context app, final DataListener listener) {
        final Context ctx = app == null ? null : app.getApplicationContext();
        final JSONObject cached = read(KEY_ALSO);
        // 0 when never stored, so a cache without a time always counts as stale.
        final long cachedAt = longPref(KEY_ALSO_AT);
        if (listener != null && cached != null) {
            listener.onData(cached, cachedAt);
        }
        // Fresh cache means no background work: cached five hours ago gives 18,000,000 <
        // 21,600,000 ms, so return.
        if (cached != null && System.currentTimeMillis() - cachedAt < ALSO_TTL_MS) {
            return;
        }
        IO.execute(() -> {
            JSONObject fresh = null;
            try {
                JSONObject result = toJson(ParseCloud.callFunction("getStationAlsoPlay", new HashMap<>()));
                fresh = result == null ? null : result.optJSONObject("data");
            } catch (Exception e) {
                Log.d(TAG, "also play: " + e.getMessage());
            }
            long now = System.currentTimeMillis();
            if (fresh != null) {
                write(KEY_ALSO, fresh, KEY_ALSO_AT, now);
            }
            // A second call comes when fresh data arrived or nothing was cached, so a listener
            // with no cache still hears back, possibly with null; with a cache and a failed fetch
            // there is no second call.
            if (listener != null && (fresh != null || cached == null)) {
                JSONObject out = fresh;
                MAIN.post(() -> listener.onData(out, now));
            }
        });
    }

    private static JSONObject toJson(Object data) {
        // Map answers are converted; anything that is neither a Map nor a JSONObject becomes null.
        if (data instanceof Map) {
            // Round-trip so nested objects are plain JSONObjects, not Maps.
            Object wrapped = JSONObject.wrap(data);
            return wrapped instanceof JSONObject ? (JSONObject) wrapped : new JSONObject((Map<?, ?>) data);
        }
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    private static JSONObject read(String key) {
        try {
            if (MusicService.localDataBase == null) {
                return null;
            }
            String json = MusicService.localDataBase.getString(key);
            // A parse failure falls into the catch and reads as missing, like an empty value.
            return json == null || json.isEmpty() ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static long longPref(String key) {
        try {
            return MusicService.localDataBase == null ? 0
                    : MusicService.localDataBase.getLong(key);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The JSON is written before its time, and both are skipped when there is no local database.
     */
    private static void write(String key, JSONObject value, String atKey, long at) {
        try {
            if (MusicService.localDataBase == null) {
                return;
            }
            MusicService.localDataBase.putString(key, value.toString());
            MusicService.localDataBase.putLong(atKey, at);
        } catch (Exception e) {
            Log.d(TAG, "cache: " + e.getMessage());
        }
    }

    /** Forgets every cached answer. */
    public static void clear() {
        try {
            if (MusicService.localDataBase == null) {
                return;
            }
            // Only these three scopes are reset.
            for (String w : Arrays.asList("week", "month", "all")) {
                MusicService.localDataBase.putString(KEY_PULSE + w, "");
                MusicService.localDataBase.putLong(KEY_PULSE_AT + w, 0);
            }
            MusicService.localDataBase.putString(KEY_ALSO, "");
            MusicService.localDataBase.putLong(KEY_ALSO_AT, 0);
            // The empty string reads as missing and the zero time makes the next load refresh.
            MusicService.localDataBase.putString(KEY_SUMMARY, "");
            MusicService.localDataBase.putLong(KEY_SUMMARY_AT, 0);
        } catch (Exception e) {
            // best effort
        }
    }
}
