// Stand-in for com.google.android.ump.FormError (Google's User Messaging Platform SDK), which no
// registry serves. Written from the app's callers: an error of a consent update or form, with its
// message.
package com.google.android.ump;

public class FormError {

    /**
     * Carries no error code, unlike the SDK's FormError.
     */
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
