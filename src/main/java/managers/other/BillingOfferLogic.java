package managers.other;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Pure offer-matching logic for subscriptions.
 * No Android framework dependency.
 */
public final class BillingOfferLogic {

    private BillingOfferLogic() {
    }

    public enum PlanType {
        MONTHLY, YEARLY
    }

    /**
     * One subscription offer.
     */
    public static final class SubOffer {
        public final String productId;
        public final String offerToken;
        public final PlanType planType;
        public final String billingPeriod;   // raw recurring phase ISO period, e.g. "P1M", "P1Y"
        public final long recurringPriceMicros;
        public final String recurringFormattedPrice;
        // Currency of the offer's recurring price (ISO 4217, e.g. "USD"), used to format yearly/12.
        // Optional; may be null if unknown.
        public final String priceCurrencyCode;
        public final boolean hasFreeTrial;
        // Free-trial phase ISO period (e.g. "P7D","P1M","P3D"). May be null.
        public final String trialPeriod;

        public SubOffer(String productId, String offerToken, PlanType planType, String billingPeriod,
                        long recurringPriceMicros, String recurringFormattedPrice, boolean hasFreeTrial) {
            this(productId, offerToken, planType, billingPeriod, recurringPriceMicros, recurringFormattedPrice, null,
                    hasFreeTrial, null);
        }

        public SubOffer(String productId, String offerToken, PlanType planType, String billingPeriod,
                        long recurringPriceMicros, String recurringFormattedPrice, String priceCurrencyCode,
                        boolean hasFreeTrial) {
            this(productId, offerToken, planType, billingPeriod, recurringPriceMicros, recurringFormattedPrice,
                    priceCurrencyCode, hasFreeTrial, null);
        }

        public SubOffer(String productId, String offerToken, PlanType planType, String billingPeriod,
                        long recurringPriceMicros, String recurringFormattedPrice, String priceCurrencyCode,
                        boolean hasFreeTrial, String trialPeriod) {
            this.productId = productId;
            this.offerToken = offerToken;
            this.planType = planType;
            this.billingPeriod = billingPeriod;
            this.recurringPriceMicros = recurringPriceMicros;
            this.recurringFormattedPrice = recurringFormattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.hasFreeTrial = hasFreeTrial;
            this.trialPeriod = trialPeriod;
        }
    }

    /** Classify a plan from a recurring-phase ISO period. anything containing 'Y' (e.g. P1Y) is
     *  yearly; everything else (P1M, P7D…) is treated as monthly. */
    public static PlanType planTypeForPeriod(String iso) {
        // A missing period falls back to monthly rather than failing.
        if (iso == null) return PlanType.MONTHLY;
        String u = iso.toUpperCase(Locale.US);
        // The check is case-insensitive, so both "p1y" and "P1Y" count as yearly. Any period that
        // contains no Y, such as P1M or P7D, counts as monthly.
        return u.contains("Y") ? PlanType.YEARLY : PlanType.MONTHLY;
    }

    public static boolean hasPlan(List<SubOffer> offers, PlanType plan) {
        return firstForPlan(offers, plan, false) != null;
    }

    public static boolean trialExistsFor(List<SubOffer> offers, PlanType plan) {
        return firstForPlan(offers, plan, true) != null;
    }

    /**
     * The offer to launch for a plan: the trial-bearing offer if one exists, otherwise a non-trial
     * offer (fallback).
     */
    public static SubOffer selectOffer(List<SubOffer> offers, PlanType plan) {
        return selectOffer(offers, plan, null);
    }

    /**
     * Flavor-aware launch offer. If preferredProductId is provided, that product's trial/base offer
     * is used when available.
     */
    public static SubOffer selectOffer(List<SubOffer> offers, PlanType plan, String preferredProductId) {
        // Trial offers come first so a user who qualifies gets the trial. Without one, any offer
        // for the plan is used.
        SubOffer trial = firstForPlan(offers, plan, true, preferredProductId);
        if (trial != null) return trial;
        return firstForPlan(offers, plan, false, preferredProductId);
    }

    /**
     * The offer whose PRICE the UI displays for a plan: the non-trial (base recurring) offer if one
     * exists, otherwise fall back to a trial offer.
     */
    public static SubOffer displayOffer(List<SubOffer> offers, PlanType plan) {
        return displayOffer(offers, plan, null);
    }

    /** Flavor-aware displayed fallback. Prefers offers of preferredProductId when provided. */
    public static SubOffer displayOffer(List<SubOffer> offers, PlanType plan, String preferredProductId) {
        // Shows the base recurring price where one exists, so the trial's introductory phase does
        // not stand in for the plan's price.
        SubOffer nonTrial = firstForPlanNonTrial(offers, plan, preferredProductId);
        if (nonTrial != null) return nonTrial;
        return firstForPlan(offers, plan, false, preferredProductId);
    }

    /**
     * Parse a free-trial ISO period into whole days. Supports days and weeks (P<n>D / P<n>W); returns
     * -1 for nulls/empties/unparseable or non-day/week periods (e.g. P1M).
     */
    public static int trialDays(String isoPeriod) {
        if (isoPeriod == null) return -1;
        // Example: "p2w" becomes "P2W", which gives 14 days. "P1M" matches neither pattern and
        // gives -1.
        String p = isoPeriod.trim().toUpperCase();
        try {
            if (p.matches("P\\d+D")) {
                return Integer.parseInt(p.substring(1, p.length() - 1));
            }
            if (p.matches("P\\d+W")) {
                return Integer.parseInt(p.substring(1, p.length() - 1)) * 7;
            }
        } catch (NumberFormatException ignored) {
            return -1;
        }
        return -1;
    }

    /** Whole months saved by yearly-vs-monthly, clamped to 0..11. */
    public static int yearlySavedMonths(long yearlyMicros, long monthlyMicros) {
        // Zero or negative prices give 0, which also guards the division below.
        if (yearlyMicros <= 0 || monthlyMicros <= 0) return 0;
        // This is the yearly price measured in monthly payments. Example: 60,000,000 / 10,000,000
        // = 6, so 12 - 6 saves 6 months.
        double years = (double) yearlyMicros / (double) monthlyMicros;
        long months = Math.round(12.0d - years);
        // A yearly price at or above roughly 11.5 monthly payments gives 0. A very low yearly
        // price is capped at 11.
        if (months < 1) return 0;
        if (months > 11) return 11;
        return (int) months;
    }

    /** Free-trial ISO period for a plan from an offer list, else null. */
    public static String trialPeriodFor(List<SubOffer> offers, PlanType plan) {
        SubOffer o = firstForPlan(offers, plan, true);
        return o != null ? o.trialPeriod : null;
    }

    /**
     * The plan the purchase flow acts on by default:
     *   - yearly when available
     *   - otherwise monthly when available
     *   - null when no plans are available
     */
    public static PlanType defaultPlan(List<SubOffer> offers) {
        // Yearly wins when both plans exist. A null or empty list gives null.
        boolean y = hasPlan(offers, PlanType.YEARLY);
        boolean m = hasPlan(offers, PlanType.MONTHLY);
        if (y) return PlanType.YEARLY;
        if (m) return PlanType.MONTHLY;
        return null;
    }

    private static SubOffer firstForPlan(List<SubOffer> offers, PlanType plan, boolean requireTrial) {
        return firstForPlan(offers, plan, requireTrial, null);
    }

    /**
     * Two passes: matching offers of the preferred product win, and the first match in list order
     * is used otherwise. Null entries are skipped.
     */
    private static SubOffer firstForPlan(List<SubOffer> offers, PlanType plan, boolean requireTrial, String preferredProductId) {
        if (offers == null || plan == null) return null;
        if (preferredProductId != null) {
            for (SubOffer o : offers) {
                if (o != null && o.planType == plan && (!requireTrial || o.hasFreeTrial) && preferredProductId.equals(o.productId)) {
                    return o;
                }
            }
        }
        for (SubOffer o : offers) {
            if (o != null && o.planType == plan && (!requireTrial || o.hasFreeTrial)) return o;
        }
        return null;
    }

    /** A NON-trial offer for a plan (base recurring offer), or null if every offer is a trial. */
    private static SubOffer firstForPlanNonTrial(List<SubOffer> offers, PlanType plan) {
        return firstForPlanNonTrial(offers, plan, null);
    }

    /**
     * Mirrors firstForPlan but excludes trial offers, so displayOffer can show the base price.
     */
    private static SubOffer firstForPlanNonTrial(List<SubOffer> offers, PlanType plan, String preferredProductId) {
        if (offers == null || plan == null) return null;
        if (preferredProductId != null) {
            for (SubOffer o : offers) {
                if (o != null && o.planType == plan && !o.hasFreeTrial && preferredProductId.equals(o.productId)) {
                    return o;
                }
            }
        }
        for (SubOffer o : offers) {
            if (o != null && o.planType == plan && !o.hasFreeTrial) return o;
        }
        return null;
    }

    /**
     * True iff at least one purchased product ID belongs to the configured flavor product set.
     */
    public static boolean shouldEntitle(Collection<String> activePurchasedProductIds,
                                        Collection<String> flavorProductIds) {
        // A null on either side means no entitlement. Null product ids are skipped.
        if (activePurchasedProductIds == null || flavorProductIds == null) return false;
        for (String purchased : activePurchasedProductIds) {
            if (purchased != null && flavorProductIds.contains(purchased)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any purchased product ID is one of the flavor's subscription or in-app products.
     */
    public static boolean ownsProProduct(Collection<String> activePurchasedProductIds,
                                         Collection<String> flavorSubscriptionProductIds,
                                         Collection<String> flavorInAppProductIds) {
        return shouldEntitle(activePurchasedProductIds, flavorSubscriptionProductIds)
                || shouldEntitle(activePurchasedProductIds, flavorInAppProductIds);
    }

    /** Pure yearly/12 → per-month micros rounded. */
    public static long perMonthMicrosFromYearly(long yearlyMicros) {
        // Example: 59,990,000 / 12 = 4,999,166.67, which rounds to 4,999,167 micros.
        return Math.round(yearlyMicros / 12d);
    }

    /** Format micros in a requested currency; falls back to numeric + currency code. */
    public static String formatMicros(long micros, String currencyCode) {
        double units = ((double) micros) / 1_000_000d;
        try {
            // US number formatting stays fixed whatever the device locale. Only the currency
            // changes.
            NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
            if (currencyCode != null && currencyCode.trim().length() > 0) {
                fmt.setCurrency(Currency.getInstance(currencyCode.trim().toUpperCase(Locale.US)));
            }
            return fmt.format(units);
        } catch (Exception e) {
            return String.format(Locale.US, "%.2f", units)
                    + (currencyCode != null && currencyCode.trim().length() > 0 ? " " + currencyCode.trim() : "");
        }
    }

    /** Extract the currency symbol/prefix of a formatted price (e.g. "US$30.00" -> "US$"). */
    public static String currencySymbolOf(String formatted) {
        if (formatted == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formatted.length(); i++) {
            char c = formatted.charAt(i);
            // Stops at the first digit. A price with the symbol after the number, such as "30,00
            // €", gives "".
            if (Character.isDigit(c)) break;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Per-month equivalent of a YEARLY offer, sourced from the offer's recurring price.
     * Returns null if the offer has no positive recurring price.
     * Format: use the offer's currency when available, then fall back to symbol parsing.
     */
    public static String yearlyPerMonthDisplay(SubOffer yearlyOffer) {
        if (yearlyOffer == null || yearlyOffer.recurringPriceMicros <= 0) return null;
        long perMonthMicros = perMonthMicrosFromYearly(yearlyOffer.recurringPriceMicros);
        // The currency code is preferred because it yields a proper symbol. Parsing the formatted
        // string is used only when the code is absent.
        if (yearlyOffer.priceCurrencyCode != null && yearlyOffer.priceCurrencyCode.trim().length() > 0) {
            return formatMicros(perMonthMicros, yearlyOffer.priceCurrencyCode);
        }
        String symbol = currencySymbolOf(yearlyOffer.recurringFormattedPrice);
        double perMonthUnits = ((double) perMonthMicros) / 1_000_000d;
        String amount = String.format(Locale.US, "%.2f", perMonthUnits);
        // Example: a symbol of "US$" and 4,999,167 micros display as "US$5.00". Without a symbol
        // only "5.00" is shown.
        return symbol.length() > 0 ? symbol + amount : amount;
    }

    /** All offers for a plan (trial-bearing and not). */
    public static List<SubOffer> allForPlan(List<SubOffer> offers, PlanType plan) {
        // Always returns a new list, never null. It is empty when the input or plan is null.
        List<SubOffer> out = new ArrayList<>();
        if (offers == null || plan == null) return out;
        for (SubOffer o : offers) {
            if (o != null && o.planType == plan) out.add(o);
        }
        return out;
    }
}
