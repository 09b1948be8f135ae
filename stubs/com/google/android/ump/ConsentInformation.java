// Stand-in for com.google.android.ump.ConsentInformation (Google's User Messaging Platform SDK), which
// no registry serves. Written from the app's callers: the consent state of the process. Until a consent
// update has run it is unknown and no ads may be requested; the update finds consent not required.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ConsentInformation {

    private static final String TAG = "ConsentInformation";

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private volatile boolean updated;

    ConsentInformation() {
    }

    /** Runs the consent update; the success listener is called on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Ignores the activity and parameters and asks no server. The SDK fetches the consent
        // state over the network and may call onFailure; this always reports success with consent
        // not required.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updated = true;
                Log.i(TAG, "consent info updated: consent not required");
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }

    /** Whether ads may be requested: once the update has found consent not required. */
    public boolean canRequestAds() {
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return updated ? PrivacyOptionsRequirementStatus.NOT_REQUIRED
                : PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
