/*
 * Stand-in for the store backend, from data/store.json:
 *  - assets.example: the store manifests /ads/production/manifests/store-android.json (placement
 *    android_store) and store-android-radio.json (android_radio_store), the status file
 *    /ads/production/status.json that endorses the manifest's version (the kill switch), the item
 *    pictures /ads/production/images/<id>.png, and the analytics endpoint
 *    POST /ads/analytics/events (text/plain JSON batches of contract version 1; a batch id counts
 *    once; 400 for a batch that breaks the contract) with GET /ads/analytics/events/summary, the
 *    events received so far by name;
 *  - store.example and dev-store.example: the web store page /embed/store?platform=&pro=&theme=
 *    &accent=&locale=&dir=..., the manifest's items for that user as HTML, talking to the app
 *    through its AndroidStore message bridge (ready/state, openExternal, openPro, close).
 */
package webstubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StoreBackend {

    static final String ASSETS = "https://assets.example";

    private Map<String, Object> data;
    private final Set<String> batches = new HashSet<>();
    private final Map<String, Integer> events = new LinkedHashMap<>();
    private int eventCount;

    StoreBackend(File dataDir) throws IOException {
        data = Json.object(Json.parse(Catalog.read(new File(dataDir, "store.json"))));
    }

    final Http.Handler assets = (rq, rs) -> {
        String path = rq.decodedPath();
        if (path.equals("/ads/production/manifests/store-android.json")) {
            rs.header("Cache-Control", "max-age=300");
            rs.json(200, manifest("android_store"));
        } else if (path.equals("/ads/production/manifests/store-android-radio.json")) {
            rs.header("Cache-Control", "max-age=300");
            rs.json(200, manifest("android_radio_store"));
        } else if (path.equals("/ads/production/status.json")) {
            rs.header("Cache-Control", "no-cache");
            rs.json(200, Json.obj("enabled", Json.bool(data, "enabled", false), "revision", Json.str(data, "version")));
        } else if (path.startsWith("/ads/production/images/") && path.endsWith(".png")) {
            String id = path.substring("/ads/production/images/".length(), path.length() - 4);
            if (!itemIds().contains(id)) {
                rs.text(404, "text/plain", "Not found");
                return;
            }
            rs.header("Cache-Control", "public, max-age=86400");
            rs.send(200, "image/png", Png.cover("store:" + id, 512));
        } else if (path.equals("/ads/analytics/events")) {
            if (!"POST".equals(rq.method)) {
                rs.json(405, Json.obj("error", "POST a batch"));
                return;
            }
            analytics(rq, rs);
        } else if (path.equals("/ads/analytics/events/summary")) {
            synchronized (events) {
                rs.json(200, Json.obj("batches", batches.size(), "events", eventCount, "byName", new LinkedHashMap<>(events)));
            }
        } else {
            rs.text(404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
        }
    };

    private Set<String> itemIds() {
        Set<String> ids = new HashSet<>();
        for (Object o : Json.array(data.get("partner"))) ids.add(Json.str(Json.object(o), "id"));
        for (Object o : Json.array(data.get("house"))) ids.add(Json.str(Json.object(o), "id"));
        return ids;
    }

    private Map<String, Object> manifest(String placement) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("schemaVersion", 1);
        m.put("placement", placement);
        m.put("version", Json.str(data, "version"));
        m.put("enabled", Json.bool(data, "enabled", false));
        m.put("statusUrl", ASSETS + "/ads/production/status.json");
        m.put("categories", data.get("categories"));
        m.put("partner", withImages(Json.array(data.get("partner"))));
        m.put("house", withImages(Json.array(data.get("house"))));
        Map<String, Object> analytics = new LinkedHashMap<>(Json.object(data.get("analytics")));
        analytics.put("endpoint", ASSETS + "/ads/analytics/events");
        m.put("analytics", analytics);
        return m;
    }

    private static List<Object> withImages(List<Object> items) {
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> item = new LinkedHashMap<>(Json.object(o));
            item.put("image", Json.obj("src", ASSETS + "/ads/production/images/" + Json.str(item, "id") + ".png", "width", 512, "height", 512));
            out.add(item);
        }
        return out;
    }

    private void analytics(Http.Request rq, Http.Response rs) throws Exception {
        Map<String, Object> batch;
        try {
            batch = Json.object(Json.parse(rq.bodyText()));
        } catch (Exception e) {
            rs.json(400, Json.obj("error", "body is not JSON"));
            return;
        }
        String batchId = Json.str(batch, "batchId");
        List<Object> list = Json.array(batch.get("events"));
        if (Json.num(batch, "contractVersion", -1) != 1 || batchId.isEmpty() || !(batch.get("events") instanceof List)) {
            rs.json(400, Json.obj("error", "batch does not follow contract version 1"));
            return;
        }
        boolean duplicate;
        synchronized (events) {
            duplicate = !batches.add(batchId);
            if (!duplicate) {
                for (Object o : list) {
                    Map<String, Object> e = Json.object(o);
                    String name = !Json.str(e, "event").isEmpty() ? Json.str(e, "event")
                            : !Json.str(e, "type").isEmpty() ? Json.str(e, "type") : Json.str(e, "name");
                    events.merge(name, 1, Integer::sum);
                    eventCount++;
                }
            }
        }
        WebStubs.log("analytics batch " + batchId + ": " + list.size() + " events" + (duplicate ? " (seen before)" : ""));
        rs.json(202, Json.obj("accepted", duplicate ? 0 : list.size(), "duplicate", duplicate));
    }

    final Http.Handler page = (rq, rs) -> {
        String path = rq.decodedPath();
        if (!path.equals("/embed/store") && !path.equals("/embed/store/")) {
            rs.text(404, "text/html; charset=utf-8", "<!doctype html><title>Not found</title><p>Not found</p>");
            return;
        }
        boolean radio = "android-radio".equals(rq.param("platform"));
        boolean pro = "1".equals(rq.param("pro"));
        boolean dark = !"light".equals(rq.param("theme"));
        String accent = rq.param("accent", "").matches("[0-9a-fA-F]{6}") ? "#" + rq.param("accent") : "#e8b84a";
        boolean rtl = "rtl".equals(rq.param("dir"));
        Map<String, Object> manifest = manifest(radio ? "android_radio_store" : "android_store");
        boolean open = Json.bool(data, "enabled", false);
        long now = System.currentTimeMillis();

        StringBuilder items = new StringBuilder();
        for (Object c : Json.array(manifest.get("categories"))) {
            StringBuilder row = new StringBuilder();
            for (Object o : Json.array(manifest.get("partner"))) {
                Map<String, Object> p = Json.object(o);
                if (!Json.str(p, "category").equals(c)) continue;
                String price = p.get("price") == null ? "" : (p.get("salePrice") != null
                        ? "<s>" + p.get("price") + "</s> " + p.get("salePrice") : String.valueOf(p.get("price"))) + " " + Json.str(p, "currency");
                row.append(card(Json.str(p, "name"), Json.str(p, "text"), price, Json.str(Json.object(p.get("image")), "src"),
                        "openExternal", Json.str(p, "clickUrl"), false));
            }
            if (row.length() > 0) items.append("<h2>").append(Http.xml(String.valueOf(c))).append("</h2><div class=row>").append(row).append("</div>");
        }
        StringBuilder house = new StringBuilder();
        for (Object o : Json.array(manifest.get("house"))) {
            Map<String, Object> h = Json.object(o);
            boolean upsell = Json.bool(h, "upsell", true);
            if (upsell && pro) continue;
            if (!liveAt(h, now)) continue;
            house.append(card(Json.str(h, "name"), Json.str(h, "alt"), "", Json.str(Json.object(h.get("image")), "src"),
                    upsell ? "openPro" : "openExternal", Json.str(h, "clickUrl"), upsell));
        }
        if (house.length() > 0) items.insert(0, "<div class=row>" + house + "</div>");

        String bg = dark ? "#121212" : "#fafafa", fg = dark ? "#f2f2f2" : "#1a1a1a";
        String html = "<!doctype html><html dir=\"" + (rtl ? "rtl" : "ltr") + "\" lang=\"" + Http.xml(rq.param("locale", "en")) + "\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Store</title><style>"
                + "body{margin:0;font-family:sans-serif;background:" + bg + ";color:" + fg + "}header{display:flex;justify-content:space-between;padding:12px 16px}"
                + "h2{margin:16px}.row{display:flex;flex-wrap:wrap;gap:12px;padding:0 16px}.card{width:44%;border-radius:12px;padding:8px;background:rgba(127,127,127,.12)}"
                + ".card img{width:100%;border-radius:8px}.card button{background:" + accent + ";border:0;border-radius:8px;padding:6px 12px;color:#000}"
                + "</style></head><body><header><b>Store</b><button id=close>&times;</button></header>"
                + (open ? items : "<p style=\"padding:16px\">The store is closed.</p>")
                + "<script>(function(){var pro=" + pro + ";function send(m){m.v=1;try{AndroidStore.postMessage(JSON.stringify(m));}catch(e){}}"
                + "document.addEventListener('click',function(e){var b=e.target.closest('[data-type]');if(b){send({type:b.getAttribute('data-type'),url:b.getAttribute('data-url')});}});"
                + "document.getElementById('close').onclick=function(){send({type:'close'});};"
                + "window.__store={setPro:function(p){pro=p;document.querySelectorAll('[data-upsell=\"1\"]').forEach(function(n){n.style.display=p?'none':'';});},back:function(){return false;}};"
                + "send({type:'ready',state:'" + (open ? "open" : "closed") + "'});})();</script></body></html>";
        rs.header("Cache-Control", "no-cache");
        rs.text(200, "text/html; charset=utf-8", html);
    };

    private static String card(String name, String text, String price, String image, String type, String url, boolean upsell) {
        return "<div class=card data-upsell=\"" + (upsell ? 1 : 0) + "\"><img alt=\"\" src=\"" + Http.xml(image) + "\"><h3>" + Http.xml(name)
                + "</h3><p>" + Http.xml(text) + "</p><p>" + price + "</p><button data-type=\"" + type + "\" data-url=\"" + Http.xml(url)
                + "\">" + (upsell ? "Get Pro" : "Open") + "</button></div>";
    }

    private static boolean liveAt(Map<String, Object> h, long now) {
        try {
            if (h.get("startsAt") != null && now < java.time.Instant.parse(Json.str(h, "startsAt")).toEpochMilli()) return false;
            if (h.get("endsAt") != null && now >= java.time.Instant.parse(Json.str(h, "endsAt")).toEpochMilli()) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
