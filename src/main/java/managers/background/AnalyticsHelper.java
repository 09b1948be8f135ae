/*
 * Turns AnalyticsCatalog events into Firebase Analytics calls. Each public method builds an event,
 * and the private log copies its parameters into a Bundle and sends it under the event name. The
 * Firebase send is skipped when the context or event is null, and every step is wrapped in
 * try/catch so failures are printed and dropped. Viewing a subscription or lifetime offer can also
 * record a pro-gate hit. A throttle state kept in MusicService.localDataBase decides whether the
 * hit counts, the updated state is written back, and the Parse Cloud function recordProGate is
 * called in the background.
 */
package managers.background;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

import managers.pulse.PulseIdentity;

import objects.Constants;
import objects.ProGateThrottle;

/**
 * Thin Firebase Analytics logging shim. Event names are defined in
 * AnalyticsCatalog, and every log is wrapped in a try/catch so it never
 * crashes the app.
 */
public class AnalyticsHelper {
    private static String TAG = "managers.background.AnalyticsHelper";

    /**
     * Builds a new Bundle and fetches the FirebaseAnalytics instance on every call.
     */
    private static void log(Context context, AnalyticsCatalog.Event event) {
        if (context == null || event == null) return;
        try {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : event.params.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Long) {
                    // Long values go in as longs. Any other value, null included, becomes its
                    // String.valueOf text, so a null parameter logs as "null".
                    bundle.putLong(entry.getKey(), (Long) value);
                } else {
                    bundle.putString(entry.getKey(), String.valueOf(value));
                }
            }
            // The name was sanitized by the Event constructor, so a null name is sent as the empty
            // string.
            FirebaseAnalytics.getInstance(context).logEvent(event.name, bundle);
            Log.i(TAG, "log - " + event.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The outer try/catch covers building the event in AnalyticsCatalog, which the catch inside
     * log does not reach. The same pattern repeats in the methods below.
     */
    public static void logSongPlayed(Context context, double targetHz) {
        try {
            log(context, AnalyticsCatalog.songPlayed(targetHz));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logCastSessionStarted(Context context, String protocol, boolean flowMode) {
        try {
            log(context, AnalyticsCatalog.castSessionStarted(protocol, flowMode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logCastSessionEnded(Context context, String protocol, boolean hadError) {
        try {
            log(context, AnalyticsCatalog.castSessionEnded(protocol, hadError));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logPitchCommitted(Context context, double targetHz, double baseHz) {
        try {
            log(context, AnalyticsCatalog.pitchCommitted(targetHz, baseHz));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logRadioStationPlayed(Context context, String stationName) {
        try {
            log(context, AnalyticsCatalog.radioStationPlayed(stationName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The raw fragment value is mapped to a fixed source kind before the event is built.
     */
    public static void logPlayAll(Context context, int fragmentValue, boolean shuffled) {
        try {
            log(context, AnalyticsCatalog.playAll(AnalyticsCatalog.sourceKindForFragment(fragmentValue), shuffled));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, option 1 logs "whatsapp", and an out-of-range option logs "other".
     */
    public static void logShareRate(Context context, int optionIndex) {
        try {
            log(context, AnalyticsCatalog.shareRate(AnalyticsCatalog.shareChannelForIndex(optionIndex)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always logs the paywall surface and always records a pro-gate hit.
     */
    public static void logSubscriptionViewed(Context context, String trigger) {
        logSubscriptionViewed(context, trigger, AnalyticsCatalog.SURFACE_PAYWALL, true);
    }

    public static void logSubscriptionViewed(Context context, String trigger, String surface, boolean recordGate) {
        try {
            log(context, AnalyticsCatalog.subscriptionViewed(trigger, surface));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs outside the try, so it still runs when the Firebase log failed or the context was
        // null. recordProGate catches its own errors.
        if (recordGate) recordProGate(trigger);
    }

    private static void recordProGate(String trigger) {
        try {
            // The pro flags are read once and passed to ProGateThrottle.allowed together with the
            // stored state.
            boolean isPro = Constants.proActivated || Constants.subscriptionActivated;
            // Without the local database no throttle state can be read or saved, so nothing is
            // recorded or sent.
            if (MusicService.localDataBase == null) return;
            String surface = ProGateThrottle.normalizeSurface(trigger);
            long now = System.currentTimeMillis();
            ProGateThrottle.State state = ProGateThrottle.parse(
                    MusicService.localDataBase.getString("pro_gate_throttle"));
            // The check uses the stored state before record updates it. A refused hit writes
            // nothing locally and makes no cloud call.
            if (!ProGateThrottle.allowed(surface, isPro, false, state, now)) return;
            // The state is saved before the cloud call, so the hit stays recorded locally even if
            // the call fails or never answers.
            MusicService.localDataBase.putString("pro_gate_throttle",
                    ProGateThrottle.serialize(
                            ProGateThrottle.record(state, surface, now)));
            HashMap<String, Object> gateParams = new HashMap<>();
            gateParams.put("surface", surface);
            gateParams.put("platform", "android");
            String gateEmail = null;
            // A failure to read the identity only drops the email parameter; the cloud call still
            // goes out.
            try { gateEmail = PulseIdentity.knownEmail(); } catch (Exception ignored) {}
            if (gateEmail != null && !gateEmail.isEmpty()) gateParams.put("email", gateEmail);
            // The callback ignores both the result and the error, so server failures are neither
            // retried nor logged.
            ParseCloud.callFunctionInBackground("recordProGate", gateParams, new FunctionCallback<Object>() {
                @Override public void done(Object object, ParseException e) { /* fire-and-forget */ }
            });
        } catch (Exception ignored) {}
    }

    public static void logSignInPopupShown(Context context, String state) {
        try {
            log(context, AnalyticsCatalog.signInPopupShown(state));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logPasswordResetRequested(Context context, boolean success) {
        try {
            log(context, AnalyticsCatalog.passwordResetRequested(success));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logAccountSignIn(Context context, String method, String result) {
        try {
            log(context, AnalyticsCatalog.accountSignIn(method, result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logHandoffReceived(Context context, String outcome, String kind, String route) {
        try {
            log(context, AnalyticsCatalog.handoffReceived(outcome, kind, route));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logNewsletterSubscribed(Context context, boolean existingAccount) {
        try {
            log(context, AnalyticsCatalog.newsletterSubscribed(existingAccount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEmailCaptureShown(Context context, String surface) {
        try {
            log(context, AnalyticsCatalog.emailCaptureShown(surface));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEmailLinked(Context context, String surface) {
        try {
            log(context, AnalyticsCatalog.emailLinked(surface));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logReviewPrompt(Context context, String outcome) {
        if (context == null) return;
        try {
            log(context, AnalyticsCatalog.reviewPrompt(outcome));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The played count is sent as a long value in the Bundle, not as text.
     */
    public static void logUpsellNudgeShown(Context context, boolean foreground, long songsPlayed) {
        try {
            log(context, AnalyticsCatalog.upsellNudgeShown(foreground, songsPlayed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logUpsellNudgeDismissed(Context context, String action) {
        try {
            log(context, AnalyticsCatalog.upsellNudgeDismissed(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logLifetimeViewed(Context context, String trigger, String paywallTrigger, String resolvedOffer) {
        try {
            log(context, AnalyticsCatalog.lifetimeViewed(trigger, paywallTrigger, resolvedOffer));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The triggers "paywall_banner" and SURFACE_PRO_MOMENT skip gate recording. Every other
        // trigger, null included, goes to recordProGate, which normalizes it with
        // ProGateThrottle.normalizeSurface.
        if (!"paywall_banner".equals(trigger)
                && !AnalyticsCatalog.SURFACE_PRO_MOMENT.equals(trigger)) {
            recordProGate(trigger);
        }
    }

    public static void logSubscriptionFlowStarted(Context context, String sku, String paywallTrigger) {
        try {
            log(context, AnalyticsCatalog.subscriptionFlowStarted(sku, paywallTrigger));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logSubscriptionFlowResult(Context context, String result, String sku) {
        try {
            log(context, AnalyticsCatalog.subscriptionFlowResult(result, sku));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logHouseAdShown(Context context, String creativeId) {
        try {
            log(context, AnalyticsCatalog.houseAdShown(creativeId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logHouseAdTap(Context context, String creativeId) {
        try {
            log(context, AnalyticsCatalog.houseAdTap(creativeId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logRemoteCampaignShown(Context context, String campaignId, String creativeId) {
        try {
            log(context, AnalyticsCatalog.remoteCampaignShown(campaignId, creativeId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logRemoteCampaignTap(Context context, String campaignId, String creativeId) {
        try {
            log(context, AnalyticsCatalog.remoteCampaignTap(campaignId, creativeId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
