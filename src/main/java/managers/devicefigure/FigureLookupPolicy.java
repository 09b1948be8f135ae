/*
 * Pure arithmetic on millisecond times, checked before a live lookup and updated after one.
 * mayLookUp first applies the back-off after any stored lookup, then the daily counter, and
 * usedAfterOneMore gives the counter to store once a lookup has run. Day numbers are whole DAY_MS
 * steps since the epoch, so the budget rolls over at UTC midnight.
 */
package managers.devicefigure;

/**
 * When a live figure lookup may run: a device whose last lookup found nothing waits before it is
 * searched again, and all devices together share a small daily budget.
 */
public final class FigureLookupPolicy {

    static final long DAY_MS = 86_400_000L;

    /** A device that found no figure is searched again only after this long. */
    public static final long MISS_RETRY_MS = 7L * DAY_MS;

    /** Live lookups allowed per UTC day, over all devices. */
    public static final int DAILY_LOOKUPS = 12;

    private FigureLookupPolicy() {}

    /**
     * @param lastStatus  null when the device was never looked up (or its figure file is gone),
     *                    otherwise the status of its last lookup ("none" for a miss)
     * @param lastAtMs    when that lookup was stored
     * @param budgetDay   the UTC day number the budget counter belongs to (-1 when never used)
     * @param budgetUsed  lookups counted on that day
     */
    public static boolean mayLookUp(String lastStatus, long lastAtMs, long budgetDay, int budgetUsed,
                                    long nowMs) {
        // A recent miss is not retried; a stamp in the future (clock moved back) counts as recent.
        if (lastStatus != null && nowMs - lastAtMs < MISS_RETRY_MS) return false;
        // The counter only binds on the day it was written; a new day starts with a full budget.
        return budgetDay != nowMs / DAY_MS || budgetUsed < DAILY_LOOKUPS;
    }

    /** The day's counter after one more lookup: reset to 1 when the stored day is not today. */
    public static int usedAfterOneMore(long budgetDay, int used, long nowMs) {
        // A stored day of yesterday or -1 gives 1; today with 12 used gives 13, and a negative
        // stored count counts as 0.
        if (budgetDay != nowMs / DAY_MS) return 1;
        return Math.max(0, used) + 1;
    }
}
