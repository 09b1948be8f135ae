package objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import managers.other.BillingOfferLogic;

/**
 * Lifetime one-time product offer: which product to offer, whether the user
 * already owns one, and the price pair shown for it.
 */
public final class LifetimeOffer {

    public static final String PLAYER_PRODUCT_ID = "432432432";
    public static final String LEGACY_LOVE_PRODUCT_ID = "528528528";
    public static final String RADIO_PRODUCT_ID = "radio_432432432";

    private LifetimeOffer() {}

    /** The lifetime product to offer the user, or null when no lifetime offer is
     * shown: on car or tv, without ads, and on the alt build of the player. Radio
     * gets the radio lifetime, the player gets the player lifetime. */
    public static String productIdFor(boolean radio, boolean alt,
            boolean ads, boolean car, boolean tv) {
        // Car, tv and ad-free users never see a lifetime offer, whatever the other flags say.
        if (car || tv || !ads) return null;
        if (radio) return RADIO_PRODUCT_ID;
        return alt ? null : PLAYER_PRODUCT_ID;
    }

    /** Every lifetime product a paying user may hold. */
    public static List<String> lifetimeProductIds() {
        List<String> ids = new ArrayList<>();
        ids.add(PLAYER_PRODUCT_ID);
        ids.add(LEGACY_LOVE_PRODUCT_ID);
        ids.add(RADIO_PRODUCT_ID);
        return Collections.unmodifiableList(ids);
    }

    public static boolean ownsLifetime(Collection<String> ownedSkus) {
        if (ownedSkus == null) return false;
        for (String sku : ownedSkus) {
            // The list is rebuilt per SKU; trimming lets padded SKUs still match.
            if (sku != null && lifetimeProductIds().contains(sku.trim())) return true;
        }
        return false;
    }

    /** Whether the lifetime offer may be shown: there is a product to offer, the
     * user is not entitled yet, and the plan is settled with no current
     * subscription period. */
    public static boolean mayOffer(String productId, boolean entitled,
            MobilePlanSnapshot plan) {
        // An unsettled plan blocks the offer too, so nothing is shown while the plan is still
        // loading.
        return productId != null && !productId.isEmpty()
                && !entitled && plan != null && plan.isSettled() && plan.current() == null;
    }

    /** Price pair for a lifetime one-time product row. For a launch offer,
     * {@link #fullPrice} is the regular price it undercuts (null when unknown);
     * without a launch offer both prices are the base offer's.
     * {@link #buyOfferToken} is the token to buy. */
    public static final class Pricing {
        public final String buyOfferToken;
        public final boolean launch;
        public final String price;
        public final String fullPrice;
        public final Long endTimeMs;
        public final String offerId;
        public final long priceMicros;
        public final Long fullPriceMicros;

        Pricing(String buyOfferToken, boolean launch, String price, String fullPrice,
                Long endTimeMs, String offerId, long priceMicros, Long fullPriceMicros) {
            this.buyOfferToken = buyOfferToken;
            this.launch = launch;
            this.price = price;
            this.fullPrice = fullPrice;
            this.endTimeMs = endTimeMs;
            this.offerId = offerId;
            this.priceMicros = priceMicros;
            this.fullPriceMicros = fullPriceMicros;
        }

        /** Whole-percent discount for the "-14%" launch badge, or 0 when there is
         * no launch discount. */
        public int discountPercent() {
            // Guards the division below: a missing or non-positive full price, or a price not
            // under it, yields 0 rather than a negative or divide-by-zero badge.
            if (!launch || fullPriceMicros == null || fullPriceMicros <= 0
                    || priceMicros >= fullPriceMicros) return 0;
            // Integer division truncates toward zero, e.g. full 7,000,000 and price 6,000,000
            // micros give 100,000,000 / 7,000,000 = 14, not 14.3.
            return (int) ((fullPriceMicros - priceMicros) * 100 / fullPriceMicros);
        }

        /** Value for the {@code offer} purchase parameter. */
        public String analyticsOffer() {
            return launch ? "launch" : "regular";
        }
    }

    /** One purchase option offer of a one-time product. */
    public static final class OneTimeOffer {
        public final String offerId;
        public final String offerToken;
        public final String purchaseOptionId;
        public final List<String> tags;
        public final String formattedPrice;
        public final long priceMicros;
        public final Long startTimeMs;
        public final Long endTimeMs;
        public final Long fullPriceMicros;
        public final String currencyCode;
        public final boolean rental;

        public OneTimeOffer(String offerId, String offerToken, String purchaseOptionId,
                List<String> tags, String formattedPrice, long priceMicros,
                Long startTimeMs, Long endTimeMs) {
            this(offerId, offerToken, purchaseOptionId, tags, formattedPrice, priceMicros,
                    startTimeMs, endTimeMs, null, null, false);
        }

        public OneTimeOffer(String offerId, String offerToken, String purchaseOptionId,
                List<String> tags, String formattedPrice, long priceMicros,
                Long startTimeMs, Long endTimeMs, Long fullPriceMicros, String currencyCode,
                boolean rental) {
            // Blank strings become null so usable() and isBase() test one empty state, not two.
            this.offerId = blankToNull(offerId);
            this.offerToken = blankToNull(offerToken);
            this.purchaseOptionId = blankToNull(purchaseOptionId);
            this.tags = tags == null ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(tags));
            this.formattedPrice = blankToNull(formattedPrice);
            this.priceMicros = priceMicros;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.fullPriceMicros = fullPriceMicros;
            this.currencyCode = blankToNull(currencyCode);
            this.rental = rental;
        }

        /** The base (regular-price) offer has no offer id. */
        boolean isBase() {
            return offerId == null;
        }

        boolean usable() {
            // Rentals and offers without a token, display price or positive price are never shown
            // or bought.
            return !rental && offerToken != null && formattedPrice != null && priceMicros > 0;
        }

        boolean validAt(long nowMs) {
            if (startTimeMs != null && nowMs < startTimeMs) return false;
            // The end time is exclusive: an offer ending at T is no longer valid at T itself.
            return endTimeMs == null || nowMs < endTimeMs;
        }
    }

    /** nowMs is unix-epoch millis. The cheapest usable launch offer wins, so the
     * displayed price and buyOfferToken always belong to the same offer. */
    public static Pricing pricing(List<OneTimeOffer> offers, long nowMs) {
        if (offers == null || offers.isEmpty()) return null;
        /* An offer's own full price wins over the base offer's price. */
        OneTimeOffer best = null;
        String bestFullPrice = null;
        Long bestFullMicros = null;
        for (OneTimeOffer t : offers) {
            if (t == null || t.isBase() || !t.usable() || !t.validAt(nowMs)) continue;
            OneTimeOffer base = baseOffer(offers, t.purchaseOptionId, nowMs);
            // An offer's own full price wins; only when it carries none does the base offer's
            // price stand in, and with neither the launch offer still counts but has no full
            // price.
            Long full = t.fullPriceMicros != null ? t.fullPriceMicros
                    : base != null ? base.priceMicros : null;
            /* An offer that is not cheaper than its full price is no launch offer. */
            if (full != null && t.priceMicros >= full) continue;
            // Ties keep the earlier offer, so the first cheapest offer in list order wins.
            if (best != null && t.priceMicros >= best.priceMicros) continue;
            best = t;
            bestFullMicros = full;
            /* Prefer the base offer's own formatted price over re-formatting raw micros. */
            bestFullPrice = full == null ? null
                    : (base != null && base.priceMicros == full)
                            ? base.formattedPrice : formatFullPrice(full, t);
        }
        if (best != null) {
            return new Pricing(best.offerToken, true, best.formattedPrice, bestFullPrice,
                    best.endTimeMs, best.offerId, best.priceMicros, bestFullMicros);
        }
        // Reached only when no discounted, usable, currently valid non-base offer exists; both
        // prices are then the plain offer's, so discountPercent() returns 0.
        OneTimeOffer plain = baseOffer(offers, null, nowMs);
        if (plain == null) return null;
        return new Pricing(plain.offerToken, false, plain.formattedPrice, plain.formattedPrice, null,
                null, plain.priceMicros, plain.priceMicros);
    }

    /** The regular-price offer: the usable base offer of the given purchase option,
     * else the first usable base offer, else the most expensive valid offer of that
     * purchase option, else the most expensive valid offer overall. */
    static OneTimeOffer baseOffer(List<OneTimeOffer> offers, String purchaseOptionId, long nowMs) {
        OneTimeOffer firstBase = null;
        for (OneTimeOffer t : offers) {
            // Base offers are matched without validAt(), so a base offer outside its time window
            // can still supply the regular price.
            if (t == null || !t.isBase() || !t.usable()) continue;
            if (purchaseOptionId != null && purchaseOptionId.equals(t.purchaseOptionId)) {
                return t;
            }
            if (firstBase == null) firstBase = t;
        }
        if (firstBase != null) return firstBase;
        // Despite the names, cheap and optionCheap hold the highest-priced valid offers, since the
        // most expensive stands closest to a full price.
        OneTimeOffer cheap = null;
        OneTimeOffer optionCheap = null;
        for (OneTimeOffer t : offers) {
            if (t == null || !t.usable() || !t.validAt(nowMs)) continue;
            if (purchaseOptionId != null && purchaseOptionId.equals(t.purchaseOptionId)
                    && (optionCheap == null || t.priceMicros > optionCheap.priceMicros)) {
                optionCheap = t; /* non-base fallback: the MOST expensive is full-ish */
            }
            if (cheap == null || t.priceMicros > cheap.priceMicros) cheap = t;
        }
        // May return t itself when t is the only valid offer; the caller then skips t because its
        // price is not below its own full price.
        return optionCheap != null ? optionCheap : cheap;
    }

    /** The lifetime price in yearly prices, in rounded half-year steps (twice the
     * ratio). 0 when either price is unknown or the ratio lies outside 1.75..20. */
    public static int yearlyEquivalentHalfYears(long lifetimeMicros, long yearlyMicros) {
        if (lifetimeMicros <= 0 || yearlyMicros <= 0) return 0;
        double years = (double) lifetimeMicros / yearlyMicros;
        // Outside 1.75..20 years returns 0; e.g. 90,000,000 over 30,000,000 micros is 3.0 years,
        // so 6 half-years.
        if (years < 1.75 || years > 20.0) return 0;
        return (int) Math.round(years * 2.0);
    }

    /** Full-price formatting when no base offer is loaded: raw micros through
     * the currency formatter when the offer carries the code, symbol-prefixed
     * two decimals otherwise. */
    static String formatFullPrice(long micros, OneTimeOffer from) {
        if (from.currencyCode != null) {
            return BillingOfferLogic.formatMicros(micros, from.currencyCode);
        }
        String symbol = BillingOfferLogic.currencySymbolOf(from.formattedPrice);
        // Locale.US keeps a dot decimal separator whatever the device locale.
        String amount = String.format(Locale.US, "%.2f", micros / 1_000_000d);
        // With no symbol found, the bare amount such as "12.99" is returned.
        return symbol.length() > 0 ? symbol + amount : amount;
    }

    private static String blankToNull(String value) {
        if (value == null) return null;
        return value.trim().isEmpty() ? null : value;
    }

    /** The last valid moment of a window whose end time is exclusive. */
    public static long lastValidDayMs(long endTimeExclusiveMs) {
        // One millisecond before the exclusive end, e.g. 1,000 gives 999.
        return endTimeExclusiveMs - 1L;
    }
}
