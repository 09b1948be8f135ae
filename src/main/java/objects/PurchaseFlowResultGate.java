package objects;

/**
 * Drops purchase-flow result callbacks that are replayed — possibly against
 * a newly created flow object, which is why the dedupe memory must survive
 * flow rebuilds (it cannot live on a flow instance). Side effects happen only
 * for the first repeated non-"purchased" result in a window; "purchased"
 * always passes.
 */
public final class PurchaseFlowResultGate {
    public static final String PURCHASED = "purchased";
    public static final String CANCELED = "canceled";
    public static final String FAILED = "failed";

    public static final long DEDUPE_WINDOW_MS = 30_000L;

    private String lastResult = null;
    private long lastCountedAtMs = 0L;

    /**
     * @return true if this result should produce side effects (analytics/logs);
     *         false if it is a duplicate to drop.
     */
    public synchronized boolean accept(String result, long nowMs) {
        // A dropped duplicate does not refresh the timestamp, so the window is measured from the
        // first counted result, not from the latest replay.
        if (isDuplicate(result, lastResult, lastCountedAtMs, nowMs)) return false;
        lastResult = result;
        lastCountedAtMs = nowMs;
        return true;
    }

    public synchronized void reset() {
        lastResult = null;
        lastCountedAtMs = 0L;
    }

    /**
     * The SAME result type repeated inside the dedupe window is a replayed
     * duplicate. A different type is a real new event and passes through
     * immediately, and a purchase is never silenced.
     */
    public static boolean isDuplicate(String result, String lastResult,
                                      long lastCountedAtMs, long nowMs) {
        // Null on either side is never a duplicate, so the first result after construction or
        // reset always passes.
        if (result == null || lastResult == null) return false;
        if (PURCHASED.equals(result)) return false; // never silence a success
        if (!result.equals(lastResult)) return false;
        // A repeat at exactly 30 000 ms after the counted one passes again.
        return nowMs - lastCountedAtMs < DEDUPE_WINDOW_MS;
    }
}
