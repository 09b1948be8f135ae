package managers.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The manifest entries this user can actually be shown, with unusable rows removed.
 */
public final class StoreCatalog {

    /** The usable partner items flagged as featured. */
    public final List<StoreManifest.PartnerItem> featured;
    public final List<StoreManifest.PartnerItem> partner;
    public final List<StoreManifest.HouseItem> house;
    public final List<String> categories;

    private StoreCatalog(List<StoreManifest.PartnerItem> f,
                         List<StoreManifest.PartnerItem> p,
                         List<StoreManifest.HouseItem> h,
                         List<String> c) {
        this.featured = Collections.unmodifiableList(f);
        this.partner = Collections.unmodifiableList(p);
        this.house = Collections.unmodifiableList(h);
        this.categories = Collections.unmodifiableList(c);
    }

    public static StoreCatalog empty() {
        return new StoreCatalog(
                new ArrayList<StoreManifest.PartnerItem>(),
                new ArrayList<StoreManifest.PartnerItem>(),
                new ArrayList<StoreManifest.HouseItem>(),
                new ArrayList<String>()
        );
    }

    /**
     * Keeps the items with https image and click URLs. House items must also be live at
     * {@code nowMs}, and upsell house items are dropped for a Pro user. Only categories that
     * still have a partner item are kept.
     */
    public static StoreCatalog forUser(StoreManifest manifest, boolean pro, long nowMs) {
        if (manifest == null) return empty();

        ArrayList<StoreManifest.PartnerItem> partner = new ArrayList<>();
        ArrayList<StoreManifest.PartnerItem> featured = new ArrayList<>();
        for (StoreManifest.PartnerItem item : manifest.partner) {
            if (!StoreManifest.isHttps(item.image.src) || !StoreManifest.isHttps(item.clickUrl)) continue;
            partner.add(item);
            if (item.featured) featured.add(item);
        }
        ArrayList<StoreManifest.HouseItem> house = new ArrayList<>();
        for (StoreManifest.HouseItem item : manifest.house) {
            // A Pro user is not offered the upsell.
            if (pro && item.upsell) continue;
            if (!item.liveAt(nowMs)) continue;
            if (StoreManifest.isHttps(item.image.src)
                    && StoreManifest.isHttps(item.clickUrl)) {
                house.add(item);
            }
        }
        ArrayList<String> categories = new ArrayList<>();
        for (String c : manifest.categories) {
            for (StoreManifest.PartnerItem item : partner) {
                if (c.equals(item.category)) {
                    categories.add(c);
                    break;
                }
            }
        }
        return new StoreCatalog(featured, partner, house, categories);
    }

    public int itemCount() {
        return partner.size() + house.size();
    }

    /**
     * A change token over everything the catalog can show: any change to a category or to a
     * shown field of an item changes the signature, not only the item count.
     */
    public String signature(String version) {
        StringBuilder b = new StringBuilder(256).append('v').append(version).append('|');
        for (String c : categories) field(b, c);
        b.append("|p");
        for (StoreManifest.PartnerItem i : partner) {
            field(b, i.id);
            field(b, i.partnerName);
            field(b, i.name);
            image(b, i.image);
            field(b, i.clickUrl);
            field(b, i.featured ? "f" : "-");
            field(b, i.text);
            field(b, i.category);
            field(b, i.hasPrice() ? Double.toString(i.price) : "");
            field(b, i.currency);
        }
        b.append("|h");
        for (StoreManifest.HouseItem i : house) {
            field(b, i.id);
            field(b, i.name);
            field(b, i.alt);
            image(b, i.image);
            field(b, i.clickUrl);
            field(b, i.upsell ? "u" : "-");
        }
        return b.toString();
    }

    private static void image(StringBuilder b, StoreManifest.Image image) {
        field(b, image.src);
        field(b, image.width + "x" + image.height);
    }

    /** Length-prefixed, so no field value can collide with the separators. */
    private static void field(StringBuilder b, String value) {
        String v = value == null ? "" : value;
        b.append(v.length()).append(':').append(v).append(';');
    }

    public boolean isEmpty() {
        return itemCount() == 0;
    }

    /** True while any partner item has a sale. */
    public boolean hasDiscounts() {
        for (StoreManifest.PartnerItem i : partner) if (i.hasSale()) return true;
        return false;
    }

    /** The filter sentinel for "items on sale". Starts with a NUL so it cannot
        collide with a real category name. */
    public static final String DISCOUNTED = "\u0000discounted";

    /**
     * The offered filters: the discount filter while a sale exists, and the categories when
     * there are at least two of them.
     */
    public List<String> filters() {
        ArrayList<String> f = new ArrayList<>();
        if (hasDiscounts()) f.add(DISCOUNTED);
        if (categories.size() >= 2) {
            f.addAll(categories);
        }
        return f;
    }

    /** Whether there are featured partner items to show in their own row. */
    public boolean showsFeaturedRow() {
        return !featured.isEmpty();
    }

    /** The chip row is shown only when there is at least one filter. */
    public boolean showsCategoryChips() {
        return !filters().isEmpty();
    }

    /**
     * Whether {@code category} is null ("All") or a filter this catalog offers.
     */
    public boolean offers(String category) {
        return category == null || filters().contains(category);
    }

    /** The partner cards to show under a filter. A null or unknown category means all
        items that are not featured. */
    public List<StoreManifest.PartnerItem> grid(String category) {
        ArrayList<StoreManifest.PartnerItem> out = new ArrayList<>();
        if (DISCOUNTED.equals(category) && hasDiscounts()) {
            for (StoreManifest.PartnerItem i : partner) if (i.hasSale()) out.add(i);
            return out;
        }
        boolean all = category == null || !categories.contains(category);
        for (StoreManifest.PartnerItem i : partner) {
            if (all ? !i.featured : category.equals(i.category)) out.add(i);
        }
        return out;
    }
}
