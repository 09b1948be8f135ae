/*
 * Works out what a sign-in popup shows from an optionally signed-in email, an optionally
 * remembered email and a flag, by picking one of three states in decide and deriving every
 * visibility flag from that state once, in the private constructor. Emails pass through
 * normalizeEmail first, so blank and missing values count the same, and a signed-in email always
 * wins over a remembered one. menuShowsSignedIn applies the same normalisation but looks only at
 * the signed-in email.
 */
package objects;

import java.util.Locale;

public final class SignInPopupState {

    public enum State { NEW, KNOWN, SIGNED_IN }

    public final State state;
    public final String email;
    public final boolean emailEditable;
    public final boolean showCreateForm;
    public final boolean showWebLinks;
    public final boolean showResetPassword;
    public final boolean showPasswordNote;
    public final boolean showPasswordStep;
    public final boolean showSignOut;

    /**
     * Every flag follows from state alone, except that gaveApp also gates showPasswordNote and
     * only matters for KNOWN. For example, KNOWN with gaveApp true shows web links, reset,
     * password note and password step, while the email is locked and there is no create form or
     * sign-out.
     */
    private SignInPopupState(State state, String email, boolean gaveApp) {
        this.state = state;
        this.email = email;
        boolean known = state == State.KNOWN;
        boolean signed = state == State.SIGNED_IN;
        this.emailEditable = state == State.NEW;
        this.showCreateForm = state == State.NEW;
        this.showWebLinks = known || signed;
        this.showResetPassword = known;
        this.showPasswordNote = known && gaveApp;
        this.showPasswordStep = known;
        this.showSignOut = signed;
    }

    public static SignInPopupState decide(String remembered, boolean gaveApp) {
        return decide(remembered, gaveApp, null);
    }

    // The signed-in email takes priority; only falls through to the
    // remembered-email state once nobody is signed in.
    public static SignInPopupState decide(String remembered, boolean gaveApp, String signedIn) {
        String signedInEmail = normalizeEmail(signedIn);
        if (signedInEmail != null)
            return new SignInPopupState(State.SIGNED_IN, signedInEmail, false);
        String key = normalizeEmail(remembered);
        // A null or whitespace-only remembered email gives NEW with a null email, so the email
        // field is editable and the create form shows.
        if (key == null)
            return new SignInPopupState(State.NEW, null, false);
        return new SignInPopupState(State.KNOWN, key, gaveApp);
    }

    public String analyticsState() {
        return state == State.SIGNED_IN ? "signed_in" : (state == State.KNOWN ? "known" : "new");
    }

    public static boolean menuShowsSignedIn(String remembered) {
        return menuShowsSignedIn(remembered, null);
    }

    // Only an actual signed-in email counts here; the remembered one is ignored.
    public static boolean menuShowsSignedIn(String remembered, String signedIn) {
        return normalizeEmail(signedIn) != null;
    }

    static String normalizeEmail(String raw) {
        if (raw == null)
            return null;
        // Locale.ROOT keeps lowercasing independent of the device locale. Trimming before the
        // empty check turns "   " into null.
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** An account that did not exist before was created by the app. */
    public static boolean accountCreatedByApp(boolean existing) {
        return !existing;
    }
}
