package managers.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

import objects.AdConsentGate;

/**
 * The UMP consent gate in front of ad requests. One consent update per process unless it
 * fails, in which case a later gather retries.
 */
public final class AdConsent {

    private static final String TAG = "AdConsent";

    private static final List<Runnable> waiting = new ArrayList<>();
    private static boolean started;
    private static boolean finished;

    private AdConsent() {}

    public static boolean applies() {
        // The arguments are fixed, so whether consent applies depends only on AdConsentGate.
        return AdConsentGate.applies(true, false, false);
    }

    /**
     * Run onReady once ads may be requested: immediately when consent does not apply or is
     * already settled, otherwise after the consent update and form finish. Starts the
     * update when none is running.
     */
    public static void gather(final Activity activity, final Runnable onReady) {
        if (!applies()) {
            onReady.run();
            return;
        }
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
        if (AdConsentGate.readyNow(finished, info.canRequestAds())) {
            onReady.run();
            // When ads are already allowed, the callback runs right away but an update still
            // starts once per process to refresh consent.
            if (started) return;
        } else {
            waiting.add(onReady);
            // Callers arriving during an update only wait; finish runs them all together.
            if (started) return;
        }
        started = true;
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        info.requestConsentInfoUpdate(activity, params, () -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                // no form may be loaded on a dead host: reset so a later gather retries
                finish(false);
                return;
            }
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                if (formError != null) Log.w(TAG, "form: " + formError.getMessage());
                finish(formError == null);
            });
        }, updateError -> {
            Log.w(TAG, "update: " + updateError.getMessage());
            finish(false);
        });
    }

    private static void finish(boolean completed) {
        // Only a completed form marks consent finished; a failure clears started so the next
        // gather starts a new update.
        finished = completed;
        if (!completed) started = false;
        // The waiting list is copied and cleared first, so a callback that calls gather again is
        // not run twice in this loop.
        List<Runnable> toRun = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable r : toRun) {
            try {
                // Each callback runs in its own try block so one failure does not stop the rest.
                r.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Whether ad requests may be made now: always true when consent does not apply. */
    public static boolean canRequestAds(Context context) {
        if (!applies()) return true;
        try {
            return UserMessagingPlatform.getConsentInformation(context).canRequestAds();
        } catch (Exception e) {
            // A failing consent lookup denies ad requests.
            return false;
        }
    }

    /** Whether the privacy-options row belongs in Settings. */
    public static boolean privacyOptionsRequired(Context context) {
        try {
            boolean required = UserMessagingPlatform.getConsentInformation(context)
                    .getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
            return AdConsentGate.showPrivacyRow(applies(), required);
        } catch (Exception e) {
            return false;
        }
    }

    /** Reopen the consent form on demand. */
    public static void showPrivacyOptions(Activity activity) {
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, e -> {
                if (e != null) Log.w(TAG, "privacy options: " + e.getMessage());
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
