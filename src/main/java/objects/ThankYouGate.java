/*
 * A non-blank purchase token is thanked once per distinct token, by comparing it with the last
 * thanked one. A blank or missing token falls back to the legacy once-only flag.
 */
package objects;

public final class ThankYouGate {

    public static final String PREF_LAST_THANKED_TOKEN = "thanked_purchase_token";

    private ThankYouGate() { }

    public static boolean shouldThank(String  purchaseToken,
                                      String  lastThankedToken,
                                      boolean legacyThankedOnce) {
        String token     = purchaseToken     == null ? "" : purchaseToken.trim();
        String lastToken = lastThankedToken  == null ? "" : lastThankedToken.trim();

        if (token.isEmpty()) {
            return !legacyThankedOnce;
        }
        return !token.equals(lastToken);
    }
}
