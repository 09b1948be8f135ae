package managers.store;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Formats the prices of partner items. The result is {@code null} whenever a
 * price cannot be formatted (missing, negative or non-finite, or an unknown
 * currency code), never a crash.
 *
 * <p>The fraction digits come from the currency, not from the locale: 450 yen
 * does not show as "450.00".
 */
public final class StorePrice {

    private StorePrice() {}

    /** The formatted price, or {@code null} if it cannot be formatted. */
    public static String format(double price, String code, Locale locale) {
        // A null or empty code returns null before Currency.getInstance is reached.
        if (Double.isNaN(price) || Double.isInfinite(price) || price < 0.0 || code == null || code.isEmpty()) {
            return null;
        }
        try {
            final Currency currency = Currency.getInstance(code); // throws if not an ISO 4217 code
            // The locale decides symbol placement and separators; the currency decides the symbol
            // itself.
            final NumberFormat format = NumberFormat.getCurrencyInstance(locale == null ? Locale.getDefault() : locale);
            format.setCurrency(currency);
            // Example: JPY has 0 digits, so 450 shows without decimals; EUR has 2.
            final int digits = currency.getDefaultFractionDigits(); // -1 = undefined: keep the locale's
            if (digits >= 0) {
                format.setMinimumFractionDigits(digits);
                format.setMaximumFractionDigits(digits);
            }
            return format.format(price);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The item's regular price, or {@code null} without one. */
    public static String format(StoreManifest.PartnerItem item, Locale locale) {
        if (item == null || !item.hasPrice()) return null;
        return format(item.price, item.currency, locale);
    }

    /** The item's sale price, or {@code null} without a sale. */
    public static String formatSale(StoreManifest.PartnerItem item, Locale locale) {
        if (item == null || !item.hasSale()) return null;
        return format(item.salePrice, item.currency, locale);
    }

    /**
     * The discount label, such as "−15%", or {@code null} without a sale.
     * The percentage uses the locale's percent format.
     */
    public static String percentOff(StoreManifest.PartnerItem item, Locale locale) {
        if (item == null || !item.hasSale()) return null;
        final NumberFormat format = NumberFormat.getPercentInstance(locale == null ? Locale.getDefault() : locale);
        // discountPercent is 1 to 90 here, so 15 formats as 0.15 and shows "15%" in most locales,
        // giving "−15%".
        return "\u2212" + format.format(item.discountPercent / 100.0); // MINUS SIGN (U+2212), not the hyphen
    }
}
