/*
 * Pushes this device's mobile plan state to the "syncMobilePlan" cloud function from a pool
 * thread. syncIfDue and syncNow both go through schedule, which runs sync under one lock, so
 * queued syncs run one at a time. sync builds a plan snapshot and asks the gate whether a send is
 * due. It stops while retries are waiting, or when there is no owner or device key. Otherwise it
 * records the attempt and calls the function. A failed call clears the stored fingerprint, reports
 * network errors to the retry counter, and tries session recovery when the session is gone.
 */
package managers.pulse;

import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import managers.background.ThreadPoolManager;
import managers.other.BillingHelper;

import objects.MobilePlanSnapshot;
import objects.MobilePlanSyncGate;

/**
 * Sends the mobile plan state to Parse when {@link MobilePlanSyncGate}
 * says so. Runs on a background thread, off any UI path, and holds back
 * while {@link PulseRetry#CALLS} is waiting.
 */
public final class MobilePlanSync {

    private static final String TAG = MobilePlanSync.class.getSimpleName();

    /**
     * The time of the last attempt and the fingerprint of the last sent snapshot; the gate
     * compares both with the current values to decide whether a send is due.
     */
    static final String KEY_ATTEMPT_AT = "mobile_plan_sync_at";
    static final String KEY_FINGERPRINT = "mobile_plan_fingerprint";

    /**
     * Scheduled syncs hold this lock, so their reads and writes of the two stored keys never
     * interleave.
     */
    private static final Object LOCK = new Object();

    private MobilePlanSync() {
    }

    /** Syncs when the gate finds it due. */
    public static void syncIfDue(final String surface) {
        schedule(surface, false);
    }

    /** Syncs with force set, for a plan change or a sign-in. */
    public static void syncNow(final String surface) {
        schedule(surface, true);
    }

    private static void schedule(final String surface, final boolean force) {
        try {
            // Errors thrown inside the task, or when the pool will not take it, are only logged,
            // so callers never see a failure.
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (LOCK) {
                            sync(surface, force);
                        }
                    } catch (Throwable e) {
                        Log.d(TAG, "sync failed: " + e);
                    }
                }
            });
        } catch (Throwable e) {
            Log.d(TAG, "sync not scheduled: " + e);
        }
    }

    static void sync(String surface, boolean force) {
        // Without the local store there is nowhere to keep the fingerprint or the attempt time, so
        // nothing is sent.
        if (MusicService.localDataBase == null) return;

        String emailKnown = PulseIdentity.knownEmail();
        MobilePlanSnapshot snapshot = BillingHelper.currentPlanSnapshot();
        // A null snapshot is replaced by the empty one, so the gate still gets a fingerprint and
        // flags to judge.
        if (snapshot == null) snapshot = MobilePlanSnapshot.empty();

        String fingerprint = snapshot.fingerprint();
        String lastFingerprint = MusicService.localDataBase.getString(KEY_FINGERPRINT);
        long lastAt = MusicService.localDataBase.getLong(KEY_ATTEMPT_AT);

        if (!MobilePlanSyncGate.shouldSync(
                emailKnown != null && !emailKnown.isEmpty(),
                snapshot.isComplete(),
                snapshot.hasPurchase(),
                snapshot.hasUnknownType(),
                fingerprint,
                lastFingerprint,
                lastAt,
                System.currentTimeMillis(),
                force)) {
            return;
        }

        // This check comes after the gate, so a waiting retry state skips the call without
        // touching the stored attempt time.
        if (PulseRetry.CALLS.waiting()) return;

        ParseUser user = PulseIdentity.ensureOwner();
        if (user == null) return;

        String installation = PulseIdentity.deviceKey();
        if (installation == null) return;

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("email", emailKnown);
        params.put("deviceKey", installation);
        params.put("platform", PulseIdentity.platform());
        params.put("appVersion", "42.20");
        params.put("surface", surface == null ? "app_open" : surface);
        try {
            String language = Locale.getDefault().getLanguage();
            // Only language codes of two or more characters are sent; an exception from the locale
            // just leaves the field out.
            if (language != null && language.length() >= 2) {
                params.put("language", language);
            }
        } catch (Exception ignored) {
        }

        Map<String, Object> plan = snapshot.planParams();
        if (plan != null) params.put("plan", plan);

        // Record the attempt BEFORE calling, so a failed call still counts
        // as an attempt for the gate.
        MusicService.localDataBase.putLong(KEY_ATTEMPT_AT, System.currentTimeMillis());
        // The fingerprint is stored before the call and cleared again in the catch below if the
        // call throws.
        MusicService.localDataBase.putString(KEY_FINGERPRINT, fingerprint);
        try {
            Object result = ParseCloud.callFunction("syncMobilePlan", params);
            boolean ok = false;
            String state = null;
            if (result instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) result;
                ok = Boolean.TRUE.equals(map.get("ok"));
                Object s = map.get("state");
                // When there is no "state" entry, the "reason" entry is logged instead, which
                // prints "null" if that is missing too.
                state = s == null ? String.valueOf(map.get("reason")) : String.valueOf(s);
            }
            Log.d(TAG, "syncMobilePlan " + (ok ? "ok " : "declined ") + state);
        } catch (Exception e) {
            // Nothing was delivered: forget which state we sent, so it is
            // not taken as already synced.
            MusicService.localDataBase.putString(KEY_FINGERPRINT, "");

            Log.d(TAG, "syncMobilePlan failed: " + e.getMessage());
            // Only network failures feed the retry counter; other errors just clear the
            // fingerprint.
            if (PulseRetry.isNetwork(e)) {
                PulseRetry.CALLS.failed();
            }
            if (PulseIdentity.sessionGone(e)) {
                // Recovery uses the session token of the owner fetched before the call.
                PulseIdentity.recoverSession(user.getSessionToken());
            }
        }
    }
}
