package managers.ads;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queueing, batching, retry and persistence rules of campaign analytics. Pure data: depends
 * only on org.json and java.util.Random. The timers, the thread and the HTTP POST belong to
 * AdAnalyticsReporter, which drives this state machine and passes the current time in
 * through the `nowMs` parameters.
 */
public final class AdAnalyticsQueue {

    public static final int CONTRACT_VERSION = 1;
    /** Total queued events; beyond it the oldest drop. */
    public static final int MAX_QUEUE_EVENTS = 200;
    public static final int MAX_EVENTS_PER_BATCH = 50;
    /** Queueing this many events makes a flush due. */
    public static final int FLUSH_AFTER_EVENTS = 20;
    /** Timer flush delay after an event is queued. */
    public static final long FLUSH_AFTER_MS = 30_000L;
    /** A failed batch is retried this many times, then dropped. */
    public static final int MAX_RETRIES = 3;
    public static final int MAX_BODY_BYTES = 16384;

    public static final String PLATFORM = "android";
    public static final String PLACEMENT = "android_player_top";

    public static final String MEDIA_ANIMATED = "animated";
    public static final String MEDIA_STILL = "still";

    /** Continuous visibility required for a viewable impression. */
    public static final long VIEWABLE_MIN_CONTINUOUS_MS = 1_000L;
    /** Minimum visible fraction of the creative's area. */
    public static final double VIEWABLE_MIN_FRACTION = 0.5;

    /** Retry delays per attempt. */
    public static final long[] RETRY_BACKOFF_MS = {2_000L, 8_000L, 30_000L};
    public static final long NO_RETRY = -1L;

    private static final String ID_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

    private final List<JSONObject> queue = new ArrayList<>();
    private JSONObject pendingBatch;
    private int pendingAttempt;
    private Boolean sampled;
    private boolean abandoned;
    private int dropped;
    private int sent;

    public int queued() { return queue.size(); }

    public boolean hasPending() { return pendingBatch != null; }

    public JSONObject pendingBatch() { return pendingBatch; }

    /** Null until the first roll, then true or false. */
    public Boolean sampled() { return sampled; }

    public boolean abandoned() { return abandoned; }

    public int dropped() { return dropped; }

    public int sent() { return sent; }

    /** Roll the sampling decision once; it never changes afterwards. */
    public void ensureSampled(double sampleRate, Random random) {
        if (sampled != null) return;
        // NaN counts as full sampling; other rates are clamped to [0, 1], so 0 always samples out
        // and 1 always samples in.
        double r = Double.isNaN(sampleRate) ? 1.0 : Math.max(0.0, Math.min(1.0, sampleRate));
        // nextDouble() is in [0, 1), so with r = 0.25 about one roll in four keeps the install
        // sampled in.
        sampled = random.nextDouble() < r;
    }

    /**
     * Queue a copy of one event, stamping `at` (ISO-8601 UTC with milliseconds) and
     * `placement` (AdApp.strip()) when absent. Rejected when abandoned or sampled out;
     * beyond MAX_QUEUE_EVENTS the oldest events drop.
     */
    public boolean enqueue(JSONObject draft, long nowMs) {
        // Once sampled is false, or the queue is abandoned, every later event is refused until the
        // state is rebuilt.
        if (draft == null || abandoned || Boolean.FALSE.equals(sampled)) return false;
        try {
            // The event is copied through its JSON text, so stamping fields never changes the
            // caller's draft; text that fails to parse back makes the call return false.
            JSONObject event = new JSONObject(draft.toString());
            if (!event.has("at")) event.put("at", iso(nowMs));
            if (!event.has("placement")) event.put("placement", AdApp.strip());
            queue.add(event);
            // The oldest events drop first; with 205 queued, five are removed from the front and
            // dropped grows by five.
            while (queue.size() > MAX_QUEUE_EVENTS) {
                queue.remove(0);
                dropped++;
            }
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /** True when no batch is pending and enough events are queued for a flush. */
    public boolean flushDueByCount() {
        return pendingBatch == null && queue.size() >= FLUSH_AFTER_EVENTS;
    }

    /**
     * Return the pending batch, or build one from the oldest up-to-50 queued events, in
     * order. A pending batch is returned unchanged (same batchId) until applyResult clears it.
     */
    public JSONObject takeBatch(String environment, String clientVersion, long nowMs, Random random) {
        // A retry must resend the same batch with the same batchId, so the pending batch wins over
        // fresh events.
        if (pendingBatch != null) return pendingBatch;
        if (queue.isEmpty()) return null;
        try {
            JSONArray events = new JSONArray();
            int n = Math.min(MAX_EVENTS_PER_BATCH, queue.size());
            for (int i = 0; i < n; i++) events.put(queue.get(i));
            // Events leave the queue only after they are copied into the batch, keeping their
            // order; they are then owned by pendingBatch alone.
            for (int i = 0; i < n; i++) queue.remove(0);
            JSONObject batch = new JSONObject();
            batch.put("contractVersion", CONTRACT_VERSION);
            batch.put("batchId", batchId(random));
            batch.put("platform", PLATFORM);
            // Any value other than exactly "production", null included, is reported as
            // development.
            batch.put("environment", "production".equals(environment) ? "production" : "development");
            batch.put("clientVersion", clientVersion);
            batch.put("sentAt", iso(nowMs));
            batch.put("events", events);
            pendingBatch = batch;
            // A new batch starts its attempt count over at zero.
            pendingAttempt = 0;
            return pendingBatch;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Apply a POST result to the pending batch: 2xx counts its events as sent,
     * 400/404/410 abandon the queue, anything else retries the same batch up to
     * MAX_RETRIES times and then drops it. Returns the retry delay in ms, or NO_RETRY.
     */
    public long applyResult(int statusCode) {
        JSONObject batch = pendingBatch;
        if (batch == null) return NO_RETRY;
        if (statusCode >= 200 && statusCode < 300) {
            // A pending batch rebuilt from storage may lack an events array; it then counts as
            // zero sent.
            sent += batch.optJSONArray("events") != null ? batch.optJSONArray("events").length() : 0;
            pendingBatch = null;
            return NO_RETRY;
        }
        // These codes abandon everything: pending and queued events are discarded without touching
        // dropped, and enqueue refuses all later events.
        if (statusCode == 400 || statusCode == 404 || statusCode == 410) {
            pendingBatch = null;
            queue.clear();
            abandoned = true;
            return NO_RETRY;
        }
        // Every other code, including 0 from a failed connection, counts as a failed attempt.
        pendingAttempt++;
        // Attempts 1 to 3 retry after 2, 8 and 30 seconds; the fourth failure drops the batch and
        // adds its events to dropped.
        if (pendingAttempt > MAX_RETRIES) {
            dropped += batch.optJSONArray("events") != null ? batch.optJSONArray("events").length() : 0;
            pendingBatch = null;
            return NO_RETRY;
        }
        // The index is capped at the last entry, so a longer MAX_RETRIES reuses the 30 s delay.
        return RETRY_BACKOFF_MS[Math.min(pendingAttempt, RETRY_BACKOFF_MS.length) - 1];
    }

    /** The persisted state: the queue, the pending batch with its attempt count, and the
     * dropped and sent counters. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray q = new JSONArray();
            for (JSONObject e : queue) q.put(e);
            json.put("queue", q);
            if (pendingBatch != null) {
                // The attempt count is written only with a pending batch, so a restore keeps its
                // place in the backoff schedule.
                json.put("pending", pendingBatch);
                json.put("attempt", pendingAttempt);
            }
            json.put("dropped", dropped);
            json.put("sent", sent);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static AdAnalyticsQueue fromJson(JSONObject json) {
        AdAnalyticsQueue q = new AdAnalyticsQueue();
        if (json == null) return q;
        JSONArray events = json.optJSONArray("queue");
        if (events != null) {
            // Restoring keeps at most MAX_QUEUE_EVENTS entries from the front and skips entries
            // that are not objects.
            for (int i = 0; i < events.length() && i < MAX_QUEUE_EVENTS; i++) {
                JSONObject e = events.optJSONObject(i);
                if (e != null) q.queue.add(e);
            }
        }
        // sampled and abandoned are not persisted, so a new instance rolls sampling again and
        // accepts events again.
        q.pendingBatch = json.optJSONObject("pending");
        q.pendingAttempt = json.optInt("attempt", 0);
        q.dropped = json.optInt("dropped", 0);
        q.sent = json.optInt("sent", 0);
        return q;
    }

    /** Media type of an affiliate or house creative, null for anything else. */
    public static String mediaFor(String kind, boolean imageCreative, boolean fetchedAnimated) {
        if (!imageCreative || !("affiliate".equals(kind) || "house".equals(kind))) return null;
        return media(fetchedAnimated);
    }

    public static String media(boolean animated) {
        return animated ? "animated" : "still";
    }

    /** Only viewable_impression, click and asset_error events may carry a media field. */
    static boolean mediaAllowed(String event) {
        return "viewable_impression".equals(event) || "click".equals(event)
                || "asset_error".equals(event);
    }

    /**
     * A decision event. Unknown kinds become none; a none decision always carries a reason,
     * defaulting to no_eligible. Empty identifiers are left out.
     */
    public static JSONObject decisionEvent(String kind, String campaignId, String creativeId,
                                           String revision, String reason) {
        JSONObject e = new JSONObject();
        try {
            e.put("event", "decision");
            e.put("revision", revision == null ? "" : revision);
            String k = kind == null ? "none" : kind;
            // Anything except house, affiliate and admob is reported as none.
            if (!"house".equals(k) && !"affiliate".equals(k) && !"admob".equals(k)) k = "none";
            e.put("kind", k);
            if ("none".equals(k)) {
                // Only none decisions carry a reason; a reason passed with another kind is
                // ignored.
                e.put("reason", reason == null || reason.isEmpty() ? "no_eligible" : reason);
            }
            if (campaignId != null && !campaignId.isEmpty()) e.put("campaignId", campaignId);
            if (creativeId != null && !creativeId.isEmpty()) e.put("creativeId", creativeId);
        } catch (JSONException ignored) {
        }
        return e;
    }

    /** A house decision event with an optional reason. */
    public static JSONObject fallbackDecisionEvent(String revision, String reason) {
        JSONObject e = new JSONObject();
        try {
            e.put("event", "decision");
            e.put("revision", revision == null ? "" : revision);
            e.put("kind", "house");
            if (reason != null && !reason.isEmpty()) e.put("reason", reason);
        } catch (JSONException ignored) {
        }
        return e;
    }

    /** A generic event; null or empty fields are left out. */
    public static JSONObject event(String event, String revision, String kind,
                                   String campaignId, String creativeId, String reason) {
        JSONObject e = new JSONObject();
        try {
            e.put("event", event);
            e.put("revision", revision == null ? "" : revision);
            if (kind != null && !kind.isEmpty()) e.put("kind", kind);
            if (campaignId != null && !campaignId.isEmpty()) e.put("campaignId", campaignId);
            if (creativeId != null && !creativeId.isEmpty()) e.put("creativeId", creativeId);
            if (reason != null && !reason.isEmpty()) e.put("reason", reason);
        } catch (JSONException ignored) {
        }
        return e;
    }

    /** Like event(...), adding media ("animated" or "still") for events that allow it;
     * other media values are left out. */
    public static JSONObject event(String event, String revision, String kind,
                                   String campaignId, String creativeId, String reason, String media) {
        JSONObject e = event(event, revision, kind, campaignId, creativeId, reason);
        // Media is added only when the event allows it and the value is exactly animated or still.
        if (mediaAllowed(event) && ("animated".equals(media) || "still".equals(media))) {
            try {
                e.put("media", media);
            } catch (JSONException ignored) {
            }
        }
        return e;
    }

    /**
     * Why a remote status denies ads: network when it is missing, killed when it is disabled,
     * revision_mismatch when its revision differs from the expected one. Returns null when
     * the status allows them.
     */
    public static String statusDeniedReason(boolean statusPresent, boolean statusEnabled,
                                            String statusRevision, String expectedRevision) {
        if (!statusPresent) return "network";
        if (!statusEnabled) return "killed";
        // A null expected revision skips the revision check; a null status revision with a
        // non-null expected one is a mismatch.
        if (expectedRevision != null && !expectedRevision.equals(statusRevision)) return "revision_mismatch";
        return null;
    }

    /** A random 24-character batch id from a URL-safe alphabet. */
    static String batchId(Random random) {
        StringBuilder sb = new StringBuilder(24);
        for (int i = 0; i < 24; i++) {
            sb.append(ID_ALPHABET.charAt(random.nextInt(ID_ALPHABET.length())));
        }
        return sb.toString();
    }

    /** ISO-8601 UTC with milliseconds, e.g. 2026-07-10T12:34:56.789Z. */
    static String iso(long ms) {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe and this runs
        // on both the main and the POST thread.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** True when at least VIEWABLE_MIN_FRACTION of the view's area is visible; zero
     * geometry is never viewable. */
    public static boolean viewableEnough(int viewWidth, int viewHeight, int visibleWidth, int visibleHeight) {
        // The area is computed in long so large dimensions cannot overflow int before the zero
        // check.
        long full = (long) viewWidth * viewHeight;
        if (full <= 0 || visibleWidth <= 0 || visibleHeight <= 0) return false;
        // Example: a 100x50 view with 100x25 visible gives 0.5, which is just viewable.
        double ratio = (double) visibleWidth * visibleHeight / full;
        return ratio >= VIEWABLE_MIN_FRACTION;
    }
}
