// Stand-in for com.google.android.ump.ConsentRequestParameters (Google's User Messaging Platform SDK),
// which no registry serves. Written from the app's callers: the parameters of a consent update, built
// with the defaults (the app sets none).
package com.google.android.ump;

public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    /**
     * This Builder has only build(), unlike the SDK's.
     */
    public static final class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
