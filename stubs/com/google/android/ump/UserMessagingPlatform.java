// Stand-in for com.google.android.ump.UserMessagingPlatform (Google's User Messaging Platform SDK),
// which no registry serves. Written from the app's callers, answering as a device where no consent
// message applies: the consent update finds consent not required, so no consent form and no privacy
// options form is ever shown, and ads may be requested once the update has run.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    /** The process-wide consent state. */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    /**
     * Shows the consent form when consent is required and not yet obtained. It never is here, so
     * the listener hears, on the main thread, that the form is done with no error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        // Ignores the activity and loads no form. The SDK would load and show one when consent is
        // required, which this stub never reports.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    /**
     * Shows the privacy options form when privacy options are required. They are not here, so the
     * listener hears, on the main thread, the error that no form applies.
     */
    public static void showPrivacyOptionsForm(Activity activity,
                                              final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(new FormError("Privacy options form is not required."));
            }
        });
    }
}
