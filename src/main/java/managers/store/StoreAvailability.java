package managers.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import managers.ads.AdsLog;
import managers.ads.RemoteCampaignStatusRepository;
import managers.other.BillingHelper;

import objects.Constants;

/*
 * Combines the remote store manifest with the remote status check and answers the one
 * question the rest of the app has: should the Store menu item appear, and what does the
 * store show when it opens.
 *
 * Everything here is fail-quiet: a missing manifest or a status timeout leaves the item hidden.
 */
public final class StoreAvailability {

    public interface Listener {
        void onResult(Result result);
    }

    /** How long a finished check stays fresh enough for refreshIfDue to reuse it. */
    public static final long MENU_RECHECK_MS = 60_000L;

    public static final class Result {
        public final StoreGate.Decision decision;
        public final StoreManifest manifest;
        public final StoreCatalog catalog;
        public final long confirmedAtMs;

        Result(StoreGate.Decision decision, StoreManifest manifest, StoreCatalog catalog, long confirmedAtMs) {
            this.decision = decision;
            this.manifest = manifest;
            this.catalog = catalog == null ? StoreCatalog.empty() : catalog;
            this.confirmedAtMs = confirmedAtMs;
        }

        public boolean shows() {
            return decision == StoreGate.Decision.SHOW;
        }
    }

    /**
     * The status timeout is posted here, so a timed-out status answer is delivered on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final StoreCheckQueue<Listener> queue = new StoreCheckQueue<>();
    private static Result last;
    private static long lastAt;

    /** The kill state last reported by the status check, reused when a check times out. */
    private static boolean lastKillSeen;
    /**
     * Kept for the forced rerun in finish, which has no caller context of its own.
     */
    private static Context appContext;

    private StoreAvailability() {
    }

    /**
     * The production manifest URL, or null when this build has no store.
     * Null means "keep the item hidden".
     */
    public static String manifestUrl() {
        if (!StoreGate.buildHasStore(false, false)) return null;
        return StoreGate.manifestUrlFrom("https://assets.example/ads/production/manifests/android.json");
    }

    /**
     * True when the user is to be treated as Pro.
     *
     * <p>Not a plain {@link Constants#isProEntitled()} read: the billing state also has to be
     * ready, and StoreGate decides from both.
     */
    public static boolean pro() {
        try {
            return StoreGate.treatAsPro(Constants.isProEntitled(), BillingHelper.entitlementReadyForAds());
        } catch (Throwable t) {
            // When the entitlement cannot be read, treat the user as Pro.
            return true;
        }
    }

    public static Result lastResult() {
        return last;
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Gives back the last decision only while StoreGate still considers its menu entry
     * visible; otherwise null.
     */
    public static Result trustedShow() {
        Result result = last;
        if (result == null) return null;
        // A result that is not SHOW, or that StoreGate no longer accepts at this time, hides the
        // entry even though last still holds it.
        return StoreGate.menuEntryVisible(result.decision, result.confirmedAtMs, now()) ? result : null;
    }

    /**
     * True when the store menu entry should be shown right now: the build has a manifest URL
     * and the last decision is still trusted.
     */
    public static boolean menuEntryVisibleNow() {
        return manifestUrl() != null && trustedShow() != null;
    }

    /**
     * Checks availability unless the last check is still fresh; a fresh result is only
     * recomputed for the current user and clock.
     */
    public static void refreshIfDue(Context context, Listener listener) {
        // A fresh result is reused only while no check is running. During a check the caller joins
        // it and gets the newer answer.
        if (last != null && now() - lastAt < MENU_RECHECK_MS && !queue.inFlight()) {
            // This can turn SHOW into CLOSED, for example after the user became Pro or items
            // expired, without a network call.
            last = recompute(last);
            if (listener != null) listener.onResult(last);
            return;
        }
        check(context, false, listener);
    }

    /**
     * Checks availability now. Overlapping callers share one request; a forced check that
     * arrives during a normal one runs once more afterwards.
     */
    public static void check(Context context, boolean forceManifest, Listener listener) {
        // Stored for finish, which may start a forced rerun after the original caller is gone.
        appContext = context.getApplicationContext();
        StoreCheckQueue.Action action = queue.request(listener, forceManifest);
        // JOINED and QUEUED_FORCED start nothing; those listeners are answered from finish.
        if (action == StoreCheckQueue.Action.START || action == StoreCheckQueue.Action.START_FORCED) {
            run(appContext, action == StoreCheckQueue.Action.START_FORCED);
        }
    }

    private static void run(Context context, final boolean forceManifest) {
        final String url = manifestUrl();
        if (url == null) {
            // Even without a URL the result goes through finish, so waiting listeners are answered
            // and the queue is released.
            finish(new Result(StoreGate.Decision.CLOSED, null, null, 0L));
            return;
        }
        final Context app = context;
        StoreRepository.load(app, url, forceManifest, new StoreRepository.Callback() {
            public void onManifest(final StoreManifest manifest) {
                // Without a manifest the status URL is derived from the manifest URL, so the
                // status check still runs.
                final String statusUrl = manifest == null ? StoreGate.statusUrlFor(url) : manifest.statusUrl;
                readStatus(app, statusUrl, new StatusCallback() {
                    public void onStatus(RemoteCampaignStatusRepository.Status status, boolean killSeen) {
                        final Result first = decide(manifest, status, killSeen);
                        // Only a non-forced check retries. A forced load that is still stale
                        // becomes UNAVAILABLE instead of retrying again.
                        if (first.decision == StoreGate.Decision.STALE && !forceManifest) {
                            // A stale manifest gets one forced reload before the result is settled.
                            StoreRepository.load(app, url, true, new StoreRepository.Callback() {
                                public void onManifest(StoreManifest forced) {
                                    // The reload reuses the status and kill state already read, so
                                    // the status is not requested twice.
                                    finish(stale(decide(forced, status, killSeen)));
                                }
                            });
                            return;
                        }
                        finish(stale(first));
                    }
                });
            }
        });
    }

    /** Turns a stale decision into an unavailable one. */
    private static Result stale(Result result) {
        // STALE never reaches listeners: it arrives as UNAVAILABLE, with the manifest kept and an
        // empty catalog.
        return result.decision == StoreGate.Decision.STALE
                ? new Result(StoreGate.Decision.UNAVAILABLE, result.manifest, null, 0L)
                : result;
    }

    private static Result decide(StoreManifest manifest, RemoteCampaignStatusRepository.Status status, boolean killSeen) {
        // The catalog is filtered for this user, so the item count reflects what they would see.
        StoreCatalog catalog = StoreCatalog.forUser(manifest, pro(), System.currentTimeMillis());
        StoreGate.Decision decision = StoreGate.decide(
                status != null,
                status != null && status.enabled,
                status == null ? null : status.revision,
                killSeen,
                manifest,
                catalog
        );
        AdsLog.d("store: " + decision
                + " (" + RemoteCampaignStatusRepository.describe(status)
                + ((status == null && killSeen) ? ", kill remembered" : "")
                + ", store version " + (manifest == null ? "none" : manifest.version)
                + ", " + catalog.itemCount() + " items for this user)");
        // Only SHOW carries a catalog and a confirmation time. Other decisions get an empty
        // catalog and 0.
        Result result = new Result(
                decision,
                manifest,
                decision == StoreGate.Decision.SHOW ? catalog : null,
                decision == StoreGate.Decision.SHOW ? now() : 0L
        );
        return result;
    }

    /**
     * Recomputes a held SHOW result with the current user and clock, without touching the
     * network. An empty catalog turns it into CLOSED.
     */
    private static Result recompute(Result result) {
        // Results that are not SHOW, or have no manifest, are returned unchanged.
        if (result.manifest == null || result.decision != StoreGate.Decision.SHOW) return result;
        StoreCatalog catalog = StoreCatalog.forUser(result.manifest, pro(), System.currentTimeMillis());
        // The original confirmedAtMs is kept, so recomputing never extends how long the result is
        // trusted.
        return catalog.isEmpty()
                ? new Result(StoreGate.Decision.CLOSED, result.manifest, null, 0L)
                : new Result(StoreGate.Decision.SHOW, result.manifest, catalog, result.confirmedAtMs);
    }

    private interface StatusCallback {
        void onStatus(RemoteCampaignStatusRepository.Status status, boolean killSeen);
    }

    /** Reads the remote status with a deadline; when it passes, the callback gets no status
        and the last known kill state. Only the first answer is delivered. */
    private static void readStatus(final Context context, String url, final StatusCallback callback) {
        // A shared flag, so whichever of the timeout and the real answer comes first is delivered
        // and the other returns.
        final boolean[] answered = {false};
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (answered[0]) return;
                answered[0] = true;
                callback.onStatus(null, lastKillSeen);
            }
        };
        // After 5.5 seconds without an answer, the check continues with no status.
        MAIN.postDelayed(timeout, 5500L);
        RemoteCampaignStatusRepository.checkForStore(context, url, new RemoteCampaignStatusRepository.Callback() {
            public void onResult(RemoteCampaignStatusRepository.Status status, boolean killSeen) {
                // Recorded even when the answer came too late, so a later timeout reuses the
                // newest kill state.
                lastKillSeen = killSeen;
                if (answered[0]) return;
                answered[0] = true;
                MAIN.removeCallbacks(timeout);
                callback.onStatus(status, lastKillSeen);
            }
        });
    }

    private static void finish(Result result) {
        // lastAt is set for every result, so refreshIfDue also treats a CLOSED or UNAVAILABLE
        // result as fresh for a minute.
        last = result;
        lastAt = now();
        // The group is emptied before listeners run, so a listener that calls check starts or
        // joins a new request.
        for (Listener listener : queue.finish()) {
            try {
                listener.onResult(result);
            } catch (Exception e) {
                // A listener that throws must not stop the others.
                e.printStackTrace();
            }
        }
        // takeRerun already marks the queue as in flight, so run is called directly rather than
        // through check.
        if (queue.takeRerun() && appContext != null) {
            run(appContext, true);
        }
    }
}
