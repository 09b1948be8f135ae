package managers.ads;

/** Pure rules shared by the startup read path and the background manifest/status path. */
public final class RemoteCampaignRefreshPolicy {
    /** Interval between status polls. */
    public static final long POLL_INTERVAL_MS = 24_000L;

    /** Deadline for painting the creative. */
    public static final long CREATIVE_PAINT_DEADLINE_MS = 8_000L;

    /** Worst-case latency for a kill switch to take effect. */
    public static final long MAX_KILL_LATENCY_MS = 30_000L;

    /** The longest a revision proof may keep the decision open. */
    public static final long STATUS_DEADLINE_MS = 5_500L;

    /** Timeout for a status request. */
    public static final int STATUS_TIMEOUT_MS = 1_400;

    /** Watchdog for manifest work. */
    public static final long MANIFEST_WATCHDOG_MS = 6_000L;

    /** Delay between revision refresh attempts. */
    public static final long REVISION_REFRESH_RETRY_MS = 2_000L;

    /** Maximum number of revision refresh attempts. */
    public static final int MAX_REVISION_REFRESH_ATTEMPTS = 3;

    private RemoteCampaignRefreshPolicy() {
    }

    /**
     * Whether a manifest's creative is allowed to reach the top slot. The latest cached
     * status must be enabled and bound to this exact revision.
     */
    public static boolean revisionMatches(String manifestRevision,
                                          RemoteCampaignStatusRepository.Status status) {
        // A disabled status fails even with a matching revision, which is how the kill switch
        // blocks display.
        return status != null
                && status.enabled
                && manifestRevision != null
                && manifestRevision.equals(status.revision);
    }

    /**
     * Gate for displaying a remote outcome: only house, affiliate or admob types, for
     * free users, when the status matches the manifest revision.
     */
    public static boolean canDisplayRemoteOutcome(String type,
                                                  String manifestRevision,
                                                  RemoteCampaignStatusRepository.Status status,
                                                  boolean paid) {
        // Unlike the manifest, "none" is not displayable here.
        boolean financial = "house".equals(type) || "affiliate".equals(type) || "admob".equals(type);
        return !paid && financial && revisionMatches(manifestRevision, status);
    }

    /**
     * Time left until the next poll, measured from the last send. Without a valid last
     * send time the full poll interval is returned.
     */
    public static long nextPollDelay(long lastSentAtMs, long nowMs) {
        // A zero or negative last send, or a clock behind it, resets to the full interval.
        if (lastSentAtMs > 0L && nowMs >= lastSentAtMs) {
            // Example: sent at 10000, now 30000, gives 24000 - 20000 = 4000; an overdue poll gives
            // 0.
            return Math.max(0L, POLL_INTERVAL_MS - (nowMs - lastSentAtMs));
        }
        return POLL_INTERVAL_MS;
    }

    /** Polls only in the foreground, while visible, with a non-none remote outcome, for free users. */
    public static boolean shouldPoll(boolean foreground, boolean visible, boolean remoteNonNone, boolean paid) {
        return foreground && visible && remoteNonNone && !paid;
    }
}
