package objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable local entitlement facts: the subscription and in-app purchases,
 * whether each channel has answered, and whether its answer is of unknown
 * type.
 */
public final class MobilePlanSnapshot
{
	private final List<Entry> subs;
	private final List<Entry> inApp;
	private final boolean subsAnswered;
	private final boolean inAppAnswered;
	private final boolean subsUnknown;
	private final boolean inAppUnknown;

	private MobilePlanSnapshot(List<Entry> subs, List<Entry> inApp,
			boolean subsAnswered, boolean inAppAnswered,
			boolean subsUnknown, boolean inAppUnknown)
	{
		// Read-only copies, so no caller can change a snapshot's lists.
		this.subs = Collections.unmodifiableList(new ArrayList<>(subs));
		this.inApp = Collections.unmodifiableList(new ArrayList<>(inApp));
		this.subsAnswered = subsAnswered;
		this.inAppAnswered = inAppAnswered;
		this.subsUnknown = subsUnknown;
		this.inAppUnknown = inAppUnknown;
	}

	/** Nothing asked yet. */
	public static MobilePlanSnapshot empty()
	{
		return new MobilePlanSnapshot(new ArrayList<>(), new ArrayList<>(),
			false, false, false, false);
	}

	/**
	 * A channel's query finished; a null list counts as empty.
	 */
	public MobilePlanSnapshot withSubs(List<Entry> reported)
	{
		// Any earlier unknown flag for subs is cleared: a real answer replaces a failed one.
		return new MobilePlanSnapshot(reported == null ? new ArrayList<>() : reported,
			inApp, true, inAppAnswered, false, inAppUnknown);
	}

	public MobilePlanSnapshot withInApp(List<Entry> reported)
	{
		return new MobilePlanSnapshot(subs, reported == null ? new ArrayList<>() : reported,
			subsAnswered, true, subsUnknown, false);
	}

	/** A channel query failed: the channel counts as answered, but its answer
	 *  is unknown, and the entries it had are kept. */
	public MobilePlanSnapshot withSubsUnknown()
	{
		return new MobilePlanSnapshot(subs, inApp, true, inAppAnswered, true, inAppUnknown);
	}

	public MobilePlanSnapshot withInAppUnknown()
	{
		return new MobilePlanSnapshot(subs, inApp, subsAnswered, true, subsUnknown, true);
	}

	/**
	 * Adds one directly purchased/restored entry to its channel, replacing any
	 * entry with the same SKU there. Its channel counts as answered and no
	 * longer unknown; the other channel is left as it was.
	 */
	public MobilePlanSnapshot withLivePurchase(Entry live)
	{
		if(live == null) return this;

		List<Entry> newSubs = new ArrayList<>(subs);
		List<Entry> newInApp = new ArrayList<>(inApp);
		List<Entry> chosen = live.subscription ? newSubs : newInApp;

		// Walks backwards so removing by index does not skip the next element; this removes every
		// duplicate SKU.
		for(int i = chosen.size() - 1; i >= 0; i--)
		{
			if(chosen.get(i).sku.equals(live.sku)) chosen.remove(i);
		}

		chosen.add(live);

		return new MobilePlanSnapshot(newSubs, newInApp,
			live.subscription || subsAnswered,
			// A one-time purchase marks the in-app channel answered; a
			// subscription leaves that channel's answer as it was.
			live.subscription ? inAppAnswered : true,
			// Only the entry's own channel has its unknown cleared.
			live.subscription ? false : subsUnknown,
			live.subscription ? inAppUnknown : false);
	}

	/** Both channels answered (a failed query also counts as answered). */
	public boolean isComplete()
	{
		return subsAnswered && inAppAnswered;
	}

	/** Both channels answered and neither answer is unknown. */
	public boolean isSettled()
	{
		return isComplete() && !hasUnknownType();
	}

	public boolean hasUnknownType()
	{
		return subsUnknown || inAppUnknown;
	}

	/** Whether any in-app SKU is a lifetime one, as LifetimeOffer decides. */
	public boolean ownsLifetime()
	{
		List<String> skus = new ArrayList<>();

		for(Entry entry : inApp) skus.add(entry.sku);

		return LifetimeOffer.ownsLifetime(skus);
	}

	public boolean hasPurchase()
	{
		return !subs.isEmpty() || !inApp.isEmpty();
	}

	public List<String> skus()
	{
		List<String> out = new ArrayList<>();

		for(Entry entry : subs) out.add(entry.sku);
		for(Entry entry : inApp) out.add(entry.sku);

		return out;
	}

	/** The entry that counts: an auto-renewing subscription outranks
	 *  everything, otherwise the newest in-app purchase, otherwise the best
	 *  subscription. Null when there are no purchases. */
	public Entry current()
	{
		Entry subscription = null;

		for(Entry entry : subs)
		{
			// An auto-renewing entry beats one that is not; among equals the later purchaseTimeMs
			// wins; on a full tie the first seen stays.
			if(subscription == null
				|| (entry.autoRenewing && !subscription.autoRenewing)
				|| (entry.autoRenewing == subscription.autoRenewing && entry.purchaseTimeMs > subscription.purchaseTimeMs))
			{
				subscription = entry;
			}
		}

		// A subscription that is not auto-renewing loses to any in-app purchase.
		if(subscription != null && subscription.autoRenewing) return subscription;

		Entry lifetime = null;

		for(Entry entry : inApp)
		{
			if(lifetime == null || entry.purchaseTimeMs > lifetime.purchaseTimeMs)
			{
				lifetime = entry;
			}
		}

		return lifetime != null ? lifetime : subscription;
	}

	/**
	 * The current entry as a labeled map: SKU, kind, state (a subscription
	 * that stopped renewing is "cancelled", anything else "active"), purchase
	 * time, order reference, purchase token and all SKUs. Null when there is
	 * no purchase.
	 */
	public Map<String, Object> planParams()
	{
		Entry entry = current();

		if(entry == null) return null;

		Map<String, Object> plan = new LinkedHashMap<>();

		plan.put("sku", entry.sku);
		plan.put("kind", entry.subscription ? "subscription" : "lifetime");
		plan.put("state", entry.subscription && !entry.autoRenewing ? "cancelled" : "active");
		// Always false for in-app entries, even if the entry's flag is set.
		plan.put("autoRenewing", entry.subscription && entry.autoRenewing);
		plan.put("purchasedAt", entry.purchaseTimeMs);
		plan.put("orderId", entry.orderId);
		plan.put("purchaseToken", entry.purchaseToken);
		plan.put("skus", skus());

		return plan;
	}

	/**
	 * Sync dedupe key: the current entry's SKU, kind, renewal, orderId,
	 * purchase time and the tail of its purchase token, plus all SKUs, so a
	 * changed purchase gives a different key.
	 */
	public String fingerprint()
	{
		Entry entry = current();

		if(entry == null) return "none";

		return entry.sku + "|" + (entry.subscription ? "sub" : "inapp") + "|"
			+ entry.autoRenewing + "|" + entry.orderId + "|" + entry.purchaseTimeMs + "|"
			+ (entry.purchaseToken.length() > 12
				? entry.purchaseToken.substring(entry.purchaseToken.length() - 12)
				: entry.purchaseToken) + "|" + skus();
	}

	/** One billing purchase fact. */
	public static final class Entry
	{
		public final String sku;
		/** True for a subscription, false for a one-time purchase. */
		public final boolean subscription;
		public final boolean autoRenewing;
		public final long purchaseTimeMs;
		public final String orderId;
		public final String purchaseToken;

		public Entry(String sku, boolean subscription, boolean autoRenewing,
			long purchaseTimeMs, String orderId, String purchaseToken)
		{
			// Null strings become "" so equals and length calls elsewhere never meet null.
			this.sku = sku == null ? "" : sku;
			this.subscription = subscription;
			this.autoRenewing = autoRenewing;
			this.purchaseTimeMs = purchaseTimeMs;
			this.orderId = orderId == null ? "" : orderId;
			this.purchaseToken = purchaseToken == null ? "" : purchaseToken;
		}
	}
}
