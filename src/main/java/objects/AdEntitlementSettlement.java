package objects;

/*
 * Waits for both entitlement answers, in-app and subscription, before ads start. Either answer
 * may arrive first.
 */
public final class AdEntitlementSettlement {
    private boolean inAppAnswered;
    private boolean subsAnswered;
    /**
     * Set once and never cleared, so a later failed answer cannot undo an earlier ok.
     */
    private boolean anyOk;

    /*
     * Records one answer and tells whether ads may start now.
     */
    public synchronized boolean record(boolean subscription, boolean ok) {
        // A repeated answer from the same half only sets its flag again; it never counts as the
        // other half.
        if (subscription) {
            subsAnswered = true;
        } else {
            inAppAnswered = true;
        }
        if (ok) {
            anyOk = true;
        }
        return readyForAds();
    }

    /*
     * True once both halves have answered and at least one of them was ok. Failed answers
     * alone never settle.
     */
    public synchronized boolean readyForAds() {
        return inAppAnswered && subsAnswered && anyOk;
    }
}
