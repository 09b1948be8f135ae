/*
 * Records ad analytics events into an AdAnalyticsQueue and gets them to the server. Each recorded
 * event either triggers a count flush at once or arms a single timer flush. A flush takes a batch
 * under LOCK, POSTs it on a daemon thread, feeds the status code back to the queue, and then
 * schedules a retry or a follow-up count flush. Queue state is written to SharedPreferences after
 * each flush decision and each POST result, so a restarted process resumes with the same queue and
 * pending batch. ViewabilityTracker polls a view on a Handler and fires one callback once the view
 * counts as viewable.
 */
package managers.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Drives AdAnalyticsQueue: records events, arms the count and timer flushes, POSTs batches
 * on a daemon thread and schedules retries through a main-looper Handler. The queue state
 * and the analytics block are persisted in SharedPreferences; shared state is guarded by LOCK.
 */
public final class AdAnalyticsReporter {

    private static final String PREFS = "ad_analytics";
    private static final String KEY_BLOCK = "block";
    private static final String KEY_STATE = "state";
    private static final int CONNECT_TIMEOUT_MS = 4_000;
    private static final int READ_TIMEOUT_MS = 6_000;

    /**
     * Bound to the main looper, so timerFlush and retryFlush run on the main thread, while POSTs
     * run on their own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final String clientVersion;
    private final AdAnalyticsQueue queue;
    private final Random random = new Random();

    /**
     * Sending stays off until the constructor restores a persisted block or configure supplies
     * one.
     */
    private RemoteCampaignManifest.Analytics block = RemoteCampaignManifest.Analytics.disabled();
    private boolean paid;
    private boolean inFlight;
    private boolean timerPending;

    private static AdAnalyticsReporter instance;

    private AdAnalyticsReporter(Context context, String clientVersion) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null or empty version is reported as "0.0", so batches always carry a clientVersion.
        this.clientVersion = clientVersion != null && !clientVersion.isEmpty() ? clientVersion : "0.0";
        AdAnalyticsQueue q;
        try {
            String state = prefs.getString(KEY_STATE, null);
            // Any unreadable persisted state falls back to an empty queue instead of failing
            // construction.
            q = state == null ? new AdAnalyticsQueue() : AdAnalyticsQueue.fromJson(new JSONObject(state));
        } catch (Exception e) {
            q = new AdAnalyticsQueue();
        }
        queue = q;
        try {
            String blockJson = prefs.getString(KEY_BLOCK, null);
            if (blockJson != null) block = RemoteCampaignManifest.Analytics.parse(new JSONObject(blockJson));
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the first call's context and clientVersion are used; later arguments are ignored once
     * the instance exists.
     */
    public static AdAnalyticsReporter get(Context context, String clientVersion) {
        synchronized (LOCK) {
            if (instance == null) instance = new AdAnalyticsReporter(context, clientVersion);
            return instance;
        }
    }

    /**
     * Apply a new analytics block (persisted when it allows sending, cleared otherwise) and
     * the paid flag, then roll the sampling decision when sending is allowed for a free user.
     */
    public void configure(RemoteCampaignManifest.Analytics newBlock, boolean paidUser) {
        synchronized (LOCK) {
            if (newBlock != null) {
                block = newBlock;
                try {
                    // Only a block that allows sending is persisted, so a restart after a
                    // disabling block starts with sending off.
                    if (newBlock.allowsSending()) prefs.edit().putString(KEY_BLOCK, blockJson(newBlock)).apply();
                    else prefs.edit().remove(KEY_BLOCK).apply();
                } catch (Exception ignored) {
                }
            }
            paid = paidUser;
            // ensureSampled rolls only once per queue, and paid users never roll, so sampled stays
            // null for them.
            if (block.allowsSending() && !paid) queue.ensureSampled(block.sampleRate, random);
        }
    }

    private static String blockJson(RemoteCampaignManifest.Analytics b) throws Exception {
        JSONObject j = new JSONObject();
        j.put("enabled", b.enabled);
        j.put("endpoint", b.endpoint);
        j.put("environment", b.environment);
        j.put("contractVersion", b.contractVersion);
        j.put("sampleRate", b.sampleRate);
        j.put("maxEventsPerBatch", b.maxEventsPerBatch);
        j.put("flushAfterEvents", b.flushAfterEvents);
        j.put("flushAfterMs", b.flushAfterMs);
        return j.toString();
    }

    /**
     * Guards the queue and the paid, inFlight and timerPending flags, which are read on the main
     * thread, the POST thread and callers' threads.
     */
    private static final Object LOCK = new Object();

    public boolean enabled() {
        // A null sampled value (not yet rolled) counts as enabled.
        synchronized (LOCK) { return block.allowsSending() && !paid && !queue.abandoned() && !Boolean.FALSE.equals(queue.sampled()); }
    }

    /** Queue one event; flushes right away when enough events are queued, otherwise arms
     * the timer flush if it is not already armed. */
    public void record(JSONObject draft) {
        boolean flushNow = false;
        boolean armTimer = false;
        synchronized (LOCK) {
            if (!enabled()) return;
            if (!queue.enqueue(draft, System.currentTimeMillis())) return;
            // With 19 events queued and no pending batch, the 20th makes flushDueByCount true and
            // flushes now. Otherwise only the first event since the last timer fire arms a timer.
            if (queue.flushDueByCount()) flushNow = true;
            else if (!timerPending) {
                timerPending = true;
                armTimer = true;
            }
        }
        // flush and postDelayed run after the lock is released.
        if (flushNow) flush("count");
        else if (armTimer) handler.postDelayed(timerFlush, AdAnalyticsQueue.FLUSH_AFTER_MS);
    }

    private final Runnable timerFlush = () -> {
        // Clearing timerPending first lets the next recorded event arm a fresh timer.
        synchronized (LOCK) { timerPending = false; }
        flush("timer");
    };

    /** Persist the queue state right away. */
    public void persistNow() { synchronized (LOCK) { persist(); } }

    /** Start one POST of the pending (or a freshly built) batch unless one is in flight or
     * sending is not allowed; the state is persisted either way. */
    public void flush(String reason) {
        final JSONObject batch;
        final String endpoint;
        synchronized (LOCK) {
            // Even when nothing is sent, the state is persisted so queued events survive the
            // process.
            if (inFlight || !block.allowsSending() || paid) {
                persist();
                return;
            }
            // Returns the existing pending batch when there is one, so a retry resends the same
            // batchId and events.
            batch = queue.takeBatch(block.environment, clientVersion, System.currentTimeMillis(), random);
            // Persisting here records that the taken events are now in the pending batch and no
            // longer in the queue.
            persist();
            if (batch == null) return;
            endpoint = block.endpoint;
            // Stays set until the POST thread reports back, so no second POST of the same batch
            // can start.
            inFlight = true;
        }
        Thread t = new Thread(() -> {
            // A failure returns 0, which applyResult retries. Consecutive failures wait 2000, 8000
            // and 30000 ms, and the fourth failure drops the batch.
            int code = post(endpoint, batch.toString());
            long delay;
            boolean countFlush;
            synchronized (LOCK) {
                inFlight = false;
                delay = queue.applyResult(code);
                persist();
                // After a batch finishes, 20 or more still-queued events chain straight into
                // another flush.
                countFlush = queue.flushDueByCount();
            }
            if (delay != AdAnalyticsQueue.NO_RETRY) {
                // Removing first keeps at most one retry scheduled.
                handler.removeCallbacks(retryFlush);
                handler.postDelayed(retryFlush, delay);
            } else if (countFlush) flush("count");
        }, "ad-analytics");
        // The daemon flag keeps this thread from holding the JVM open.
        t.setDaemon(true);
        try {
            t.start();
        } catch (Throwable e) {
            // a thread that failed to start must not leave inFlight set; the batch stays pending
            synchronized (LOCK) { inFlight = false; }
        }
    }

    private final Runnable retryFlush = () -> flush("retry");

    /** POST the body and return the response code, or 0 on any failure. */
    private static int post(String endpoint, String body) {
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL(endpoint).openConnection();
            h.setConnectTimeout(CONNECT_TIMEOUT_MS);
            h.setReadTimeout(READ_TIMEOUT_MS);
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setUseCaches(false);
            // The JSON body is sent with a text/plain content type.
            h.setRequestProperty("Content-Type", "text/plain");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length streams exactly the UTF-8 byte count instead of buffering the whole
            // body.
            h.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = h.getOutputStream()) { os.write(bytes); }
            return h.getResponseCode();
        } catch (Exception e) {
            return 0;
        } finally {
            // Disconnects on success and on failure alike.
            if (h != null) h.disconnect();
        }
    }

    /**
     * Callers hold LOCK. apply() writes asynchronously, and a failure is ignored, leaving the
     * previous saved state.
     */
    private void persist() {
        try {
            prefs.edit().putString(KEY_STATE, queue.toJson().toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Polls a view every 250 ms while started and fires onViewable once, after the view has
     * been shown, resumed and sufficiently visible for VIEWABLE_MIN_CONTINUOUS_MS in a row.
     */
    public static final class ViewabilityTracker {
        private static final long POLL_MS = 250L;
        private final View view;
        private final Handler handler;
        private final BooleanSupplier resumed;
        private final Runnable onViewable;
        private final Rect rect = new Rect();
        private boolean fired;
        private boolean stopped;
        /**
         * -1 means the view is not in a continuous visible run.
         */
        private long visibleSince = -1L;

        public ViewabilityTracker(View view, Handler handler, BooleanSupplier resumed, Runnable onViewable) {
            this.view = view;
            this.handler = handler;
            this.resumed = resumed;
            this.onViewable = onViewable;
        }

        /**
         * Resets the visible run but not fired, so a tracker that has fired never fires again.
         */
        public void start() {
            stopped = false;
            visibleSince = -1L;
            handler.removeCallbacks(poll);
            handler.post(poll);
        }

        public void stop() {
            stopped = true;
            handler.removeCallbacks(poll);
        }

        private final Runnable poll = new Runnable() {
            @Override public void run() {
                if (stopped || fired) return;
                // Visible means the host is resumed, the view is shown, it has an on-screen rect,
                // and at least half of its area is inside that rect.
                boolean onscreen = resumed.getAsBoolean() && view.isShown()
                        && view.getGlobalVisibleRect(rect)
                        && AdAnalyticsQueue.viewableEnough(view.getWidth(), view.getHeight(), rect.width(), rect.height());
                long now = System.currentTimeMillis();
                if (!onscreen) {
                    visibleSince = -1L;
                } else if (visibleSince < 0L) {
                    visibleSince = now;
                } else if (now - visibleSince >= AdAnalyticsQueue.VIEWABLE_MIN_CONTINUOUS_MS) {
                    fired = true;
                    onViewable.run();
                    return;
                }
                // Any non-visible poll resets the run, so only an uninterrupted second counts.
                handler.postDelayed(this, ViewabilityTracker.POLL_MS);
            }
        };
    }
}
