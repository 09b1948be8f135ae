/*
 * Replaces CredentialManager.getCredential on API 34 and above. Every request fails with
 * TYPE_NO_CREDENTIAL, delivered through the caller's executor and never on the calling thread
 * directly. The sign-in test expects this failure to reach the user as the "no Google account"
 * error.
 */
package com.pelvinix.music_pitcher;

import android.content.Context;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's credential service (android.credentials.CredentialManager, API 34+), which
 * Robolectric lacks: its calls go to a binder that never answers. This device has no Google account and no
 * other credential provider, so a request for a credential ends as on such a device: no credential.
 * The start and the tests that sign in with Google name it in their @Config shadows.
 */
@Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
public class NoGoogleAccount {

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // Handing the callback to the caller's executor keeps it on the thread the caller chose
        // for results.
        executor.execute(() -> callback.onError(
                new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
    }
}
