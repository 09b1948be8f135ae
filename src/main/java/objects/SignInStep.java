/*
 * Holds stateless decisions for a sign-in flow: which password step follows the email, whether
 * Google sign-in is offered, how a numeric server error code becomes a Failure, and how pending
 * session tokens are kept as one space-separated string capped at MAX_PENDING_TOKENS. Callers pass
 * in the current time, so the resend and pending-link checks are pure and easy to test.
 * addPendingToken reparses and revalidates the stored string through pendingTokens on each call,
 * so bad or duplicate entries never survive a write.
 */
package objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class SignInStep {

    public static final String PLAYER_ID = "com.pelvinix.music_pitcher";
    public static final String RADIO_ID  = "com.pelvinix.music_pitcher_radio";

    /**
     * Only these five codes are told apart by fromParseCode. Any other code becomes GENERIC.
     */
    static final int CONNECTION_FAILED  = 100;
    static final int OBJECT_NOT_FOUND   = 101;
    static final int USERNAME_TAKEN     = 202;
    static final int EMAIL_TAKEN        = 203;
    static final int TIMEOUT            = 124;

    public static final int MAX_PENDING_TOKENS = 3;
    public static final long RESEND_GAP_MS     = 60L * 1000L;
    /**
     * This is thirty days, 2,592,000,000 ms, which is larger than Integer.MAX_VALUE. The L
     * suffixes make the multiplication run in long so it does not overflow.
     */
    public static final long LINK_RETRY_MS     = 30L * 24L * 60L * 60L * 1000L;

    // Session tokens look like "r:" followed by 32 lowercase hex digits.
    private static final Pattern TOKEN = Pattern.compile("^r:[0-9a-f]{32}$");

    public enum Kind { EMAILED_PASSWORD, HAS_PASSWORD }

    public enum Failure { WRONG_PASSWORD, EMAIL_HAS_PASSWORD, OFFLINE, CANCELLED, NO_GOOGLE, GENERIC }

    private SignInStep() { }

    // Existing accounts already have a password; new ones get it by email.
    public static Kind afterEmail(boolean existing) {
        return existing ? Kind.HAS_PASSWORD : Kind.EMAILED_PASSWORD;
    }

    public static boolean googleAvailable(String packageName, boolean tvOrCar) {
        // Only the two shipped app ids offer Google sign-in, and never on TV or car.
        return !tvOrCar
                && (PLAYER_ID.equals(packageName) || RADIO_ID.equals(packageName));
    }

    public static boolean passwordWorthTrying(String password) {
        // Null, empty and longer than 256 characters are rejected. A whitespace-only password
        // still passes.
        return password != null && !password.isEmpty() && password.length() <= 256;
    }

    // Maps a Parse error code to a failure; unrecognised codes are generic.
    public static Failure fromParseCode(int code, boolean google) {
        // Offline codes are checked first, so they win for both password and Google sign-in. Code
        // 101 gives WRONG_PASSWORD only for password sign-in and GENERIC for Google.
        if (code == CONNECTION_FAILED || code == TIMEOUT)
            return Failure.OFFLINE;
        if (!google && code == OBJECT_NOT_FOUND)
            return Failure.WRONG_PASSWORD;
        if (google && (code == USERNAME_TAKEN || code == EMAIL_TAKEN))
            return Failure.EMAIL_HAS_PASSWORD;
        return Failure.GENERIC;
    }

    public static boolean showsResetLink(Failure f) {
        return f == Failure.WRONG_PASSWORD || f == Failure.EMAIL_HAS_PASSWORD;
    }

    public static boolean isSessionToken(String token) {
        // matches() needs the whole string to fit, so uppercase hex or surrounding spaces are
        // rejected.
        return token != null && TOKEN.matcher(token).matches();
    }

    public static List<String> pendingTokens(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null)
            return out;
        // Splitting on whitespace runs tolerates any spacing. Invalid pieces and repeats are
        // dropped and first-seen order is kept, so an empty or blank string yields an empty list.
        for (String part : raw.trim().split("\\s+")) {
            if (isSessionToken(part) && !out.contains(part))
                out.add(part);
        }
        return out;
    }

    public static String addPendingToken(String currentRaw, String incoming) {
        List<String> tokens = pendingTokens(currentRaw);
        if (isSessionToken(incoming) && !tokens.contains(incoming))
            tokens.add(incoming);
        // The oldest tokens are removed from the front. For example, stored "A B C" plus a new
        // valid D becomes "B C D". An invalid or already present incoming token leaves just the
        // cleaned existing list.
        while (tokens.size() > MAX_PENDING_TOKENS)
            tokens.remove(0);
        return String.join(" ", tokens);
    }

    // The lowercase form first, then the exact typed form if it differs.
    public static List<String> usernamesToTry(String typed) {
        List<String> candidates = new ArrayList<>();
        if (typed == null || typed.trim().isEmpty())
            return candidates;
        String exact = typed.trim();
        String lower = exact.toLowerCase(Locale.ROOT);
        // For example, "Bob " tries "bob" then "Bob", while "bob" tries only "bob".
        candidates.add(lower);
        if (!exact.equals(lower))
            candidates.add(exact);
        return candidates;
    }

    // An unanswered link is kept only while it is within the retry window.
    public static boolean keepPendingLink(boolean linked, boolean replenishing,
                                          long pendingSinceMs, long nowMs) {
        // A linked entry is never kept. A now earlier than pendingSinceMs also drops it. An entry
        // pending since 0 is kept at 29 days and dropped at exactly 30 days.
        if (linked)
            return false;
        return nowMs >= pendingSinceMs
                && nowMs - pendingSinceMs < LINK_RETRY_MS;
    }

    public static boolean mayResend(long lastSentMs, long nowMs) {
        // With lastSent at 1000, now 60999 is refused and 61000 is allowed. A clock that moved
        // backwards (now < lastSent) allows a resend at once.
        return nowMs - lastSentMs >= RESEND_GAP_MS || nowMs < lastSentMs;
    }

    public static boolean offersPasswordStep(boolean newsletterMode, boolean tvOrCar) {
        return !newsletterMode && !tvOrCar;
    }
}
