package objects;

/**
 * Pure, Android-free policy for the newsletter: when the app may show the automatic
 * signup prompt, and whether a Pro link should be offered.
 *
 * The automatic prompt needs enough listening time, is never shown to a subscriber or
 * an install with a linked email, and may return once after REPROMPT_INTERVAL_MS, capped
 * at MAX_AUTO_PROMPTS automatic prompts in total.
 */
public final class NewsletterGate {
    private NewsletterGate() {
    }

    /** Minimum listening time before the automatic prompt (7 minutes). */
    public static final long MIN_LISTENING_MS = 7L * 60L * 1000L;

    /** Re-ask cadence after a dismissed prompt. 30 days. */
    public static final long REPROMPT_INTERVAL_MS = 30L * 24L * 60L * 60L * 1000L;

    /** Lifetime ceiling on automatic prompts per install: initial prompt + one return. */
    public static final int MAX_AUTO_PROMPTS = 2;

    /**
     * May the app show the automatic newsletter prompt right now?
     *
     * @param subscribedPref     prefs flag set by signups
     * @param hasParseUser       a Parse session exists
     * @param entitled           the Pro entitlement is present
     * @param playPurchase       the purchase is a real Google Play purchase
     * @param hasLinkedEmail     an email is already linked on this install
     * @param listenedMillis     listening time so far
     * @param promptCount        automatic prompts shown so far (0 = never prompted)
     * @param lastPromptAtMillis when the most recent automatic prompt fired
     * @param nowMillis          "now" supplied by the caller (keeps this testable)
     */
    public static boolean shouldAutoShow(boolean subscribedPref,
                                         boolean hasParseUser,
                                         boolean entitled,
                                         boolean playPurchase,
                                         boolean hasLinkedEmail,
                                         long listenedMillis,
                                         int promptCount,
                                         long lastPromptAtMillis,
                                         long nowMillis) {
        // A subscriber is never auto-prompted.
        if (isSubscribed(subscribedPref, hasParseUser)) {
            // Subscriber status is checked first, so the listening-time and interval checks below
            // are never reached for a subscriber.
            return false;
        }
        // Entitled without a Play purchase: stay silent.
        if (entitled && !playPurchase) {
            // An entitlement that does not come from a Play purchase suppresses the prompt
            // regardless of listening time.
            return false;
        }
        // An install with a linked email is never prompted.
        if (hasLinkedEmail) {
            return false;
        }
        // Needs meaningful use before an interruption is earned.
        if (listenedMillis < MIN_LISTENING_MS) {
            // The threshold is 7 × 60 × 1000 = 420000 ms.
            return false;
        }
        // Lifetime ceiling on automatic prompts.
        if (promptCount >= MAX_AUTO_PROMPTS) {
            // With MAX_AUTO_PROMPTS = 2, this allows the first prompt plus at most one re-prompt.
            return false;
        }
        // Re-prompt only if the last automatic prompt is at least REPROMPT_INTERVAL_MS old.
        return promptCount <= 0 || (nowMillis - lastPromptAtMillis) >= REPROMPT_INTERVAL_MS;
    }

    /**
     * Subscribed when the prefs flag is set or a Parse user is signed in.
     */
    public static boolean isSubscribed(boolean subscribedPref, boolean hasParseUser) {
        return subscribedPref || hasParseUser;
    }

    /**
     * Should this install be offered the Pro link? Only when entitled through a real
     * Google Play purchase.
     */
    public static boolean wantsProLink(boolean entitled, boolean playPurchase) {
        // Entitlement alone is not enough; this is the same Play-purchase condition that silences
        // the auto prompt above.
        return entitled && playPurchase;
    }
}
