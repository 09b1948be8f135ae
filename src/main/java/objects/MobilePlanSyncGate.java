package objects;

/**
 * When a mobile-plan snapshot may be synced - a pure decision.
 *
 * An unchanged fingerprint is synced at most once per MIN_GAP_MS since the
 * last attempt; a changed fingerprint, a first attempt or a forced sync go
 * through at once.
 */
public final class MobilePlanSyncGate
{
	/**
	 * 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix keeps the product in long
	 * arithmetic.
	 */
	public static final long MIN_GAP_MS = 24L * 60L * 60L * 1000L;

	private MobilePlanSyncGate() {}

	/**
	 * @param hasEmail an account email exists
	 * @param complete every purchase channel answered
	 * @param hasPurchase the snapshot carries at least one purchase
	 * @param anyTypeUnknown some channel's answer is unknown
	 * @param fingerprint the current snapshot's fingerprint
	 * @param lastFingerprint the last synced fingerprint
	 * @param lastAttemptAtMs when the last sync was attempted, or 0 if never
	 * @param nowMs the current wall-clock time in milliseconds
	 * @param force skip the fingerprint and time checks
	 */
	public static boolean shouldSync(boolean hasEmail, boolean complete,
		boolean hasPurchase, boolean anyTypeUnknown,
		String fingerprint, String lastFingerprint,
		long lastAttemptAtMs, long nowMs, boolean force)
	{
		if(!hasEmail) return false;

		// Wait for every channel; with no purchase and an unknown answer,
		// there is nothing reliable to report.
		if(!complete) return false;
		if(!hasPurchase && anyTypeUnknown) return false;

		String current = fingerprint == null ? "" : fingerprint;
		String last = lastFingerprint == null ? "" : lastFingerprint;

		// With no purchase and nothing synced before, there is nothing to report. With an earlier
		// sync, a loss of purchases is still reported. This runs before force, so force cannot
		// override it.
		if(!hasPurchase && last.isEmpty()) return false;
		if(force) return true;

		// A time of 0 or less counts as never attempted, so it goes through at once.
		if(lastAttemptAtMs <= 0) return true;
		if(!current.equals(last)) return true;

		// A clock that has moved backwards gives a negative gap, which holds the sync back.
		return nowMs - lastAttemptAtMs >= MIN_GAP_MS;
	}
}
