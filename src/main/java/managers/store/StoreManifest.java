package managers.store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import managers.ads.AdApp;
import managers.ads.RemoteCampaignManifest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store manifest: partner (affiliate) items and our own house items for
 * the {@code "android_store"} placement.
 *
 * <p>The structure is strict: a wrong schema, placement or version, or an
 * enabled store without an HTTPS status URL, rejects the whole manifest.
 * Single items that do not hold are dropped, and unreadable optional fields
 * are left out.
 */
public final class StoreManifest {

    /** Versioning of the manifest format itself; independent of the catalog revision. */
    public static final int SCHEMA_VERSION = 1;

    /** The only {@code placement} this product serves. */
    public static final String PLACEMENT = "android_store";

    /** Longer manifests are rejected. */
    public static final int MAX_BYTES = 131072;

    /** A catalog revision: a positive integer of up to 16 digits. */
    static final Pattern REVISION = Pattern.compile("^[1-9][0-9]{0,15}$");

    /** An item id: letters, digits, '_' and '-', starting with a letter or digit, up to 64 characters. */
    static final Pattern ID = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$", Pattern.CASE_INSENSITIVE);

    /** A currency code shaped like ISO 4217. */
    static final java.util.regex.Pattern CURRENCY = java.util.regex.Pattern.compile("^[A-Z]{3}$");

    public final boolean enabled;
    public final String version;
    public final String statusUrl;
    public final List<String> categories;
    public final List<PartnerItem> partner;
    public final List<HouseItem> house;
    /** See {@link RemoteCampaignManifest.Analytics}. */
    public final RemoteCampaignManifest.Analytics analytics;

    private StoreManifest(boolean enabled, String version, String statusUrl,
                          List<String> categories, List<PartnerItem> partner,
                          List<HouseItem> house, RemoteCampaignManifest.Analytics analytics) {
        this.enabled = enabled;
        this.version = version;
        this.statusUrl = statusUrl;
        this.categories = Collections.unmodifiableList(categories);
        this.partner = Collections.unmodifiableList(partner);
        this.house = Collections.unmodifiableList(house);
        this.analytics = analytics;
    }

    /** Parse and validate; throws if the structure does not hold. */
    public static StoreManifest parse(String rawJson) throws JSONException {
        if (rawJson == null) throw new JSONException("No store manifest");
        // The check counts characters, not encoded bytes, against MAX_BYTES.
        if (rawJson.length() > MAX_BYTES) throw new JSONException("Store manifest too large");
        final JSONObject root = new JSONObject(rawJson);
        // The schema must be a JSON number; a string "1" is rejected, and optInt alone would
        // accept it.
        if (!(root.opt("schemaVersion") instanceof Number) || root.optInt("schemaVersion", -1) != SCHEMA_VERSION) {
            throw new JSONException("Unsupported store manifest schema");
        }
        // A manifest for another placement never becomes a store.
        if (!AdApp.store().equals(root.optString("placement", ""))) {
            throw new JSONException("Wrong store placement");
        }
        final Object versionRaw = root.opt("version");
        // The version may be a string or a number; anything else becomes "" and fails the pattern.
        // Example: 42 becomes "42" and matches, 0 or "007" does not.
        final String version = (versionRaw instanceof String || versionRaw instanceof Number)
                ? String.valueOf(versionRaw).trim() : "";
        if (!REVISION.matcher(version).matches()) {
            throw new JSONException("Store manifest requires a version");
        }

        // A missing or unreadable flag leaves the store disabled, and a disabled store needs no
        // status URL.
        final boolean enabled = root.optBoolean("enabled", false);
        final String statusUrl = root.optString("statusUrl", "").trim();
        // An enabled store must have a status file it can be switched off by.
        if (enabled && !isHttps(statusUrl)) {
            throw new JSONException("Enabled store requires an HTTPS statusUrl");
        }

        final List<String> categories = new ArrayList<>();
        final JSONArray categoriesArr = root.optJSONArray("categories");
        if (categoriesArr != null) {
            for (int i = 0; i < categoriesArr.length(); i++) {
                final Object c = categoriesArr.opt(i);
                if (c instanceof String) {
                    final String name = ((String) c).trim();
                    // Categories are trimmed, empty ones dropped and duplicates kept once, in
                    // first-seen order.
                    if (!name.isEmpty() && !categories.contains(name)) categories.add(name);
                }
            }
        }

        final List<PartnerItem> partner = new ArrayList<>();
        final JSONArray partnerArr = root.optJSONArray("partner");
        if (partnerArr != null) {
            for (int i = 0; i < partnerArr.length(); i++) {
                // Entries that are not objects give null from optJSONObject and are skipped.
                final PartnerItem item = PartnerItem.parse(partnerArr.optJSONObject(i));
                // The first item with an id wins; the comparison is case-sensitive although the id
                // pattern is not.
                if (item != null && !containsId(partner, item.id)) partner.add(item);
            }
        }

        final List<HouseItem> house = new ArrayList<>();
        final JSONArray houseArr = root.optJSONArray("house");
        if (houseArr != null) {
            for (int i = 0; i < houseArr.length(); i++) {
                final HouseItem item = HouseItem.parse(houseArr.optJSONObject(i));
                if (item != null && !containsHouseId(house, item.id)) house.add(item);
            }
        }

        return new StoreManifest(enabled, version, statusUrl, categories, partner, house,
                RemoteCampaignManifest.Analytics.parse(root.optJSONObject("analytics")));
    }

    /** Each {@code id} appears once; later duplicates are dropped. */
    private static boolean containsId(List<PartnerItem> items, String id) {
        for (PartnerItem it : items) {
            if (it.id.equals(id)) return true;
        }
        return false;
    }

    private static boolean containsHouseId(List<HouseItem> items, String id) {
        for (HouseItem it : items) {
            if (it.id.equals(id)) return true;
        }
        return false;
    }

    /** A partner (affiliate) product. */
    public static final class PartnerItem {
        public final String id;
        public final String partnerId;
        public final String partnerName;
        public final String name;
        public final Image image;
        public final String clickUrl;
        public final boolean featured;
        public final String text;
        public final String category;
        /** NaN when absent or unreadable. */
        public final double price;
        public final String currency;
        /** NaN when not on sale. */
        public final double salePrice;
        public final int discountPercent;

        private PartnerItem(String id, String partnerId, String partnerName, String name,
                            Image image, String clickUrl, boolean featured, String text,
                            String category, double price, String currency,
                            double salePrice, int discountPercent) {
            this.id = id;
            this.partnerId = partnerId;
            this.partnerName = partnerName;
            this.name = name;
            this.image = image;
            this.clickUrl = clickUrl;
            this.featured = featured;
            this.text = text;
            this.category = category;
            this.price = price;
            this.currency = currency;
            this.salePrice = salePrice;
            this.discountPercent = discountPercent;
        }

        /** Whether a valid price was given. */
        public boolean hasPrice() {
            return !Double.isNaN(price);
        }

        /** Whether a valid sale was given. */
        public boolean hasSale() {
            return hasPrice() && !Double.isNaN(salePrice) && discountPercent > 0;
        }

        static PartnerItem parse(JSONObject item) {
            if (item == null) return null;
            final String id = string(item, "id");
            final String name = string(item, "name");
            final Image image = Image.parse(item.optJSONObject("image"));
            final String clickUrl = string(item, "clickUrl");
            // The id is matched before the optional fields are read; a missing id is "" and fails
            // the pattern.
            if (!ID.matcher(id).matches() || name.isEmpty() || image == null || clickUrl.isEmpty()) return null;
            final String partnerId = string(item, "partnerId");
            final String partnerName = string(item, "partnerName");

            // A price is kept only as a finite, non-negative number with a valid currency code;
            // otherwise neither is kept, and the item stays without a price.
            final Object priceRaw = item.opt("price");
            final String currencyRaw = string(item, "currency");
            double price = Double.NaN;
            String currency = "";
            // A price with a missing or malformed currency is dropped entirely, so price and
            // currency are always both set or both empty.
            if (priceRaw instanceof Number && CURRENCY.matcher(currencyRaw).matches()) {
                final double p = ((Number) priceRaw).doubleValue();
                if (!Double.isNaN(p) && !Double.isInfinite(p) && p >= 0.0) {
                    price = p;
                    currency = currencyRaw;
                }
            }

            // A sale needs a price, a positive sale price below it, and a whole discount
            // of 1 to 90 percent; otherwise the sale is dropped and the price stays.
            double salePrice = Double.NaN;
            int discountPercent = 0;
            final Object saleRaw = item.opt("salePrice");
            final Object pctRaw = item.opt("discountPercent");
            if (!Double.isNaN(price) && saleRaw instanceof Number && pctRaw instanceof Number) {
                final double s = ((Number) saleRaw).doubleValue();
                final double p = ((Number) pctRaw).doubleValue();
                if (!Double.isNaN(s) && !Double.isInfinite(s) && s > 0.0 && s < price
                        && p == Math.rint(p) && p >= 1.0 && p <= 90.0) {
                    salePrice = s;
                    discountPercent = (int) p;
                }
            }

            // Without a partner name, the partner id is used as the display name.
            return new PartnerItem(id, partnerId, partnerName.isEmpty() ? partnerId : partnerName,
                    name, image, clickUrl, item.optBoolean("featured", false),
                    string(item, "text"), string(item, "category"),
                    price, currency, salePrice, discountPercent);
        }
    }

    /** One of our own items, optionally limited to a time window. */
    public static final class HouseItem {
        public final String id;
        public final String name;
        public final String alt;
        public final Image image;
        public final String clickUrl;
        public final boolean upsell;
        /** {@link #NO_START} / {@link #NO_END} when the boundary is absent. */
        public final long startsAtMs;
        public final long endsAtMs;
        /** Whether every boundary that was present could be read (see {@link #parse}). */
        public final boolean scheduleReadable;

        private HouseItem(String id, String name, String alt, Image image,
                          String clickUrl, boolean upsell,
                          long startsAtMs, long endsAtMs, boolean scheduleReadable) {
            this.id = id;
            this.name = name;
            this.alt = alt;
            this.image = image;
            this.clickUrl = clickUrl;
            this.upsell = upsell;
            this.startsAtMs = startsAtMs;
            this.endsAtMs = endsAtMs;
            this.scheduleReadable = scheduleReadable;
        }

        /** An absent or unreadable boundary. */
        public static final long NO_START = Long.MIN_VALUE;
        public static final long NO_END = Long.MAX_VALUE;

        static HouseItem parse(JSONObject item) {
            if (item == null) return null;
            final String id = string(item, "id");
            final Image image = Image.parse(item.optJSONObject("image"));
            final String clickUrl = string(item, "clickUrl");
            // Without a valid id, an image and a click URL there is no item.
            if (!ID.matcher(id).matches() || image == null || clickUrl.isEmpty()) return null;

            // An unreadable boundary keeps the item but marks its schedule unreadable,
            // so it is never live (see liveAt).
            long startsAtMs = NO_START;
            long endsAtMs = NO_END;
            boolean scheduleReadable = true;
            // An explicit null boundary counts as absent, not as unreadable.
            if (item.has("startsAt") && !item.isNull("startsAt")) {
                final Long t = instant(item.opt("startsAt"));
                if (t == null) scheduleReadable = false;
                else startsAtMs = t;
            }
            if (item.has("endsAt") && !item.isNull("endsAt")) {
                final Long t = instant(item.opt("endsAt"));
                if (t == null) {
                    // NO_END is kept for an unreadable end; liveAt still returns false because the
                    // schedule is marked unreadable.
                    endsAtMs = Long.MAX_VALUE;
                    scheduleReadable = false;
                }
                else endsAtMs = t;
            }
            // Upsell unless explicitly false.
            final Object upsellRaw = item.opt("upsell");
            return new HouseItem(id, string(item, "name"), string(item, "alt"),
                    image, clickUrl, !(upsellRaw instanceof Boolean) || (Boolean) upsellRaw,
                    startsAtMs, endsAtMs, scheduleReadable);
        }

        /** Whether the item runs at {@code nowMs}; never when its schedule was unreadable. */
        public boolean liveAt(long nowMs) {
            if (!scheduleReadable) return false;
            // The start is inclusive and the end exclusive; with no boundaries the item is always
            // live.
            return nowMs >= startsAtMs && nowMs < endsAtMs;
        }
    }

    public static final class Image {
        public final String src;
        public final int width;
        public final int height;

        private Image(String src, int width, int height) {
            this.src = src;
            this.width = width;
            this.height = height;
        }

        static Image parse(JSONObject image) {
            if (image == null) return null;
            final String src = string(image, "src");
            if (src.isEmpty()) return null; // No source, no image.
            // Missing or negative sizes become 0, which makes aspect() return its fallback.
            return new Image(src, Math.max(0, image.optInt("width", 0)), Math.max(0, image.optInt("height", 0)));
        }

        /** Width over height, or {@code fallback} unless both are positive. */
        public float aspect(float fallback) {
            return width > 0 && height > 0 ? (float) width / (float) height : fallback;
        }
    }

    /** The trimmed string value of {@code name}, or "" when it is not a string. */
    private static String string(JSONObject object, String name) {
        final Object value = object.opt(name);
        return value instanceof String ? ((String) value).trim() : "";
    }

    /** An ISO-8601 instant in epoch milliseconds; null when absent or unreadable. */
    static Long instant(Object raw) {
        if (!(raw instanceof String)) return null;
        try {
            // Input is uppercased so a lowercase 't' or 'z' still parses; a time without a zone or
            // offset throws and gives null.
            return Instant.parse(((String) raw).trim().toUpperCase(Locale.ROOT)).toEpochMilli();
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isHttps(String value) {
        try {
            if (value == null || value.isEmpty()) return false;
            final java.net.URI uri = java.net.URI.create(value);
            // A scheme without a host, such as "https:foo", is rejected.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }
}
