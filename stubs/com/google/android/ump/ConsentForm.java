// Stand-in for com.google.android.ump.ConsentForm (Google's User Messaging Platform SDK), which no
// registry serves. Written from the app's callers, which use only its dismissed listener.
package com.google.android.ump;

/**
 * Has no show method, unlike the SDK's ConsentForm.
 */
public interface ConsentForm {

    /** Told when a consent or privacy options form is done; the error is null on success. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
