package objects;

import java.util.Locale;

/**
 * Whether a Google sign-in returned a different email than the known account,
 * in which case it must be confirmed.
 */
public final class GoogleEmailCheck {

    private GoogleEmailCheck() {
    }

    /**
     * True when the emails differ. Case and surrounding whitespace never count
     * as a different account; one side missing changes nothing, only both sides
     * present and disagreeing do.
     */
    public static boolean needsConfirm(String knownEmail, String googleEmail) {
        String known = norm(knownEmail);
        String returned = norm(googleEmail);
        // A missing email on either side never asks for confirmation.
        if (known.isEmpty() || returned.isEmpty()) return false;
        return !known.equals(returned);
    }

    private static String norm(String e) {
        // Locale.ROOT, and the dotless \u0131 folded to i, so a Turkish-locale
        // lowercasing of the same address still compares equal.
        return e == null ? "" : e.trim().toLowerCase(java.util.Locale.ROOT).replace('\u0131', 'i');
    }
}
