package managers.store;

import managers.ads.AdApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the store's analytics event payloads: opening the store, and views
 * and clicks of partner (affiliate) and house items.
 */
public final class StoreEvents {

    private StoreEvents() {}

    public static final String PLACEMENT = "android_store";

    /** An item was clicked. */
    public static final String CLICK = "store_click";
    /** An item was shown. */
    public static final String VIEW = "store_view";
    /** The store was opened. */
    public static final String OPEN = "store_open";

    /** A partner (affiliate) item. */
    public static final String KIND_PARTNER = "affiliate";
    /** One of our own items. */
    public static final String KIND_HOUSE = "house";

    /** Opening the store; its kind is {@code "none"}. */
    public static JSONObject open(String revision) {
        final JSONObject p = base(OPEN, revision);
        put(p, "kind", "none");
        return p;
    }

    /** A click on a partner item. Null when there is nothing to measure (see {@link #item}). */
    public static JSONObject click(String revision, StoreManifest.PartnerItem item) {
        // A null item becomes a null id, which item() turns into a null event.
        return item(CLICK, revision, KIND_PARTNER, item == null ? null : item.id);
    }

    public static JSONObject click(String revision, StoreManifest.HouseItem item) {
        return item(CLICK, revision, KIND_HOUSE, item == null ? null : item.id);
    }

    /** An item shown on screen. */
    public static JSONObject view(String revision, StoreManifest.PartnerItem item) {
        return item(VIEW, revision, KIND_PARTNER, item == null ? null : item.id);
    }

    public static JSONObject view(String revision, StoreManifest.HouseItem item) {
        return item(VIEW, revision, KIND_HOUSE, item == null ? null : item.id);
    }

    /**
     * The event for one item, or null for an empty id, an unknown kind, or an
     * action other than a view or a click. Partner items carry
     * {@code productId}, house items {@code campaignId}.
     */
    public static JSONObject item(String action, String revision, String kind, String itemId) {
        // The key is chosen before the checks, so any kind other than a partner one maps to
        // campaignId; the kind check below then rejects anything that is neither partner nor
        // house.
        final String key = KIND_PARTNER.equals(kind) ? "productId" : "campaignId";
        // A null or empty id yields no event at all, so callers must handle a null payload.
        if (itemId == null || itemId.isEmpty()) return null;
        if (!KIND_PARTNER.equals(kind) && !KIND_HOUSE.equals(kind)) return null;
        if (!CLICK.equals(action) && !VIEW.equals(action)) return null;
        final JSONObject p = base(action, revision);
        put(p, "kind", kind);
        put(p, key, itemId);
        return p;
    }

    /** A key identifying an item within its kind. */
    public static String key(String kind, String itemId) {
        // Ids of different kinds cannot collide: a partner "a1" gives "affiliate:a1" and a house
        // "a1" gives "house:a1".
        return kind + ":" + itemId;
    }

    private static JSONObject base(String action, String revision) {
        final JSONObject p = new JSONObject();
        put(p, "event", action);
        // The placement comes from AdApp.store(), not from PLACEMENT, so events carry whatever
        // placement the manifest parser also checks against.
        put(p, "placement", AdApp.store());
        // A missing revision is sent as an empty string so the field is always present.
        put(p, "revision", revision == null ? "" : revision);
        return p;
    }

    /**
     * Every value put here is non-null or a plain string, so a JSONException is swallowed rather
     * than passed to the caller.
     */
    private static void put(JSONObject params, String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException ignored) {
            // Keys are never null here.
        }
    }
}
