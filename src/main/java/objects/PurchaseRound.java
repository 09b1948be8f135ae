package objects;

/**
 * One manual "recover purchases" round: two Play receipt queries (in-app + subs)
 * and the protective decision drawn from their combined answer.
 *
 * A downgrade needs BOTH queries answered with zero entitlement, no failure,
 * and no live purchase delivered after the round started.
 *
 * The first confirming answer returns true exactly once so a result toast is
 * never shown twice.
 */
public final class PurchaseRound {
    private final long startedAtMs;
    private boolean inAppAnswered;
    private boolean subsAnswered;
    private boolean anyEntitled;
    private boolean anyFailed;
    private boolean confirmedReported;

    public PurchaseRound(long startedAtMs) {
        this.startedAtMs = startedAtMs;
    }

    public long startedAtMs() {
        return startedAtMs;
    }

    /**
     * Record one query's answer. Returns true exactly once — on the first
     * answer that makes the round authoritative — so the caller shows its
     * "all clear" toast only then.
     */
    public synchronized boolean record(boolean subs, boolean ok, boolean entitled) {
        // A repeated answer for the same query only re-marks it, so one query answering twice
        // cannot complete the round.
        if (subs) subsAnswered = true;
        else inAppAnswered = true;
        if (!ok) anyFailed = true;
        if (entitled) anyEntitled = true;
        // A failure or entitlement recorded earlier keeps the round from ever confirming, whatever
        // later answers say.
        if (!confirmedReported && confirmsNothingOwned()) {
            confirmedReported = true;
            return true;
        }
        return false;
    }

    /** Both answered, all clean, nothing owned. */
    public synchronized boolean confirmsNothingOwned() {
        return inAppAnswered && subsAnswered && !anyFailed && !anyEntitled;
    }

    /**
     * Whether a confirmed-empty round may downgrade the cached tier. Adds two
     * guards on top of {@link #confirmsNothingOwned()}: only the ads flavor
     * downgrades locally (never on car/TV), and a purchase callback that
     * arrived after the round started means the Play view predates reality, so
     * the local truth wins.
     */
    public static boolean shouldRevoke(PurchaseRound round, boolean flavorAds,
                                       boolean car, boolean tv, long lastSuccessfulPurchaseAtMs) {
        return round != null
                && flavorAds && !car && !tv
                && round.confirmsNothingOwned()
                && lastSuccessfulPurchaseAtMs < round.startedAtMs;
    }
}
