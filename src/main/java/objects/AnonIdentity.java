package objects;

/*
 * Rules for the anonymous id kept in preferences and the re-login on an invalid session.
 */
public final class AnonIdentity {
    /*
     * The preference name used to keep the anonymous id.
     */
    public static final String KEY = "pulse_anon_id";

    /*
     * The error code for an invalid session.
     */
    public static final int INVALID_SESSION = 209;

    private AnonIdentity() {
    }

    /*
     * A valid id shape: 8..128 characters of letters, digits, '-' or '_'.
     */
    public static boolean valid(String id) {
        // Length is checked first, so null, "abc" or a 129-character id fails before the character
        // loop runs.
        if (id == null || id.length() < 8 || id.length() > 128) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // Only ASCII letters and digits pass; accented or other non-ASCII letters make the id
            // invalid.
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /*
     * The startup rule: prefer the kept value, else the current one.
     */
    public static String choose(String kept, String current) {
        // A malformed kept id is skipped for the current one, and null means neither is usable.
        if (valid(kept)) {
            return kept;
        }
        if (valid(current)) {
            return current;
        }
        return null;
    }

    /*
     * One re-login on an invalid session, then it stands whether or not it worked, so a
     * call that keeps failing cannot loop.
     */
    public static boolean relogin(int code, boolean alreadyRetried) {
        // Any code other than INVALID_SESSION never triggers a re-login, whatever the retry flag
        // says.
        return code == INVALID_SESSION && !alreadyRetried;
    }
}
