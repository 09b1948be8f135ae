package managers.store;

import managers.ads.HouseCreativeLink;

import org.json.JSONObject;

/*
 * The native end of the store page's message bridge. Every message type is decided against
 * a fixed list, and outside the test page only URLs that appear in the manifest can be opened.
 */
public final class StoreBridge {

    /**
     * A message whose v differs from this is ignored entirely.
     */
    public static final int VERSION = 1;

    private StoreBridge() {
    }

    /**
     * A parsed inbound message. Missing fields read as empty strings, a missing version as 0.
     */
    public static final class Message {
        public final String type;
        public final int v;
        public final String state;
        public final String url;
        public final String kind;
        public final String itemId;
        public final String campaignId;

        Message(JSONObject o) {
            type = o.optString("type", "");
            v = o.optInt("v", 0);
            state = o.optString("state", "");
            url = o.optString("url", "");
            kind = o.optString("kind", "");
            itemId = o.optString("itemId", "");
            campaignId = o.optString("campaignId", "");
        }
    }

    public enum Kind {
        SHOW, CLOSE, OPEN_EXTERNAL, OPEN_PRO, FINISH, IGNORE
    }

    public static final class Action {
        public final Kind kind;
        /** The URL to open; outside the test page it always comes from the manifest. */
        public final String url;
        /** The manifest item id of an opened Pro upsell, or "test" on the test page. */
        public final String campaignId;

        Action(Kind kind, String url, String campaignId) {
            this.kind = kind;
            this.url = url;
            this.campaignId = campaignId;
        }

        static final Action IGNORE = new Action(Kind.IGNORE, null, null);
    }

    /** Never throws: an oversized, malformed or untyped message gives null. */
    public static Message parse(String raw) {
        // The length is checked in chars before parsing, so anything over 16 * 1024 = 16384 chars
        // is never parsed.
        if (raw == null || raw.length() > 16 * 1024) return null;
        try {
            Message m = new Message(new JSONObject(raw));
            // A message without a type is treated as unparsable.
            return m.type.isEmpty() ? null : m;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decides what a message is allowed to do. Pure function of the message, the manifest
     * and the two booleans, so every branch is testable without a WebView.
     *
     * @param testPage true only while the store is open on the bundled test page; it allows
     *                 opening any https URL, not only those in the manifest.
     */
    public static Action decide(Message m, StoreManifest manifest, boolean pro, boolean testPage) {
        if (m == null || m.v != VERSION) return Action.IGNORE;
        switch (m.type) {
            case "ready":
            case "state":
                // "ready" and "state" are handled alike. An unknown state is ignored rather than
                // closing the store.
                if ("closed".equals(m.state)) return new Action(Kind.CLOSE, null, null);
                if ("open".equals(m.state) || "offline".equals(m.state) || "error".equals(m.state)) {
                    return new Action(Kind.SHOW, null, null);
                }
                return Action.IGNORE;
            case "close":
                return new Action(Kind.FINISH, null, null);
            case "openExternal":
                return external(m.url, manifest, testPage);
            case "openPro":
                return openPro(m.url, manifest, pro, testPage);
            default:
                // Any other message type is ignored.
                return Action.IGNORE;
        }
    }

    /**
     * Opens an external https URL. Outside the test page it must equal the click URL of a
     * partner item, or of a house item that is not a Pro upsell.
     */
    public static Action external(String url, StoreManifest manifest, boolean testPage) {
        // The https check comes first, so even the test page cannot open a non-https URL.
        if (!StoreManifest.isHttps(url)) return Action.IGNORE;
        if (testPage) return new Action(Kind.OPEN_EXTERNAL, url, null);
        if (manifest == null) return Action.IGNORE;
        for (StoreManifest.PartnerItem item : manifest.partner) {
            // The manifest's own URL is returned, not the message's string, though they are equal.
            if (url.equals(item.clickUrl)) return new Action(Kind.OPEN_EXTERNAL, item.clickUrl, null);
        }
        for (StoreManifest.HouseItem item : manifest.house) {
            // Upsell items, and items whose link opens the Pro screen, are refused here. openPro
            // is the only way to reach them.
            if (url.equals(item.clickUrl) && !item.upsell
                    && !HouseCreativeLink.opensProScreen("house", item.clickUrl)) {
                return new Action(Kind.OPEN_EXTERNAL, item.clickUrl, null);
            }
        }
        return Action.IGNORE;
    }

    /**
     * Opens the in-app Pro screen for a non-Pro user, only when the URL equals the click URL
     * of an upsell house item in the manifest. The test page may use any https URL.
     */
    private static Action openPro(String url, StoreManifest manifest, boolean pro, boolean testPage) {
        // A Pro user is never sent to the Pro screen, not even from the test page.
        if (pro) return Action.IGNORE;
        if (testPage) {
            return StoreManifest.isHttps(url) ? new Action(Kind.OPEN_PRO, url, "test") : Action.IGNORE;
        }
        // The url.equals call below needs a non-null url.
        if (manifest == null || url == null) return Action.IGNORE;
        for (StoreManifest.HouseItem item : manifest.house) {
            if (item.upsell && url.equals(item.clickUrl)) {
                return new Action(Kind.OPEN_PRO, item.clickUrl, item.id);
            }
        }
        return Action.IGNORE;
    }
}
