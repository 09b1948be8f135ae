/*
 * Stand-in for the Bing image search the device photos come from (www.bing.com /images/async?q=
 * &first=&count=&qft=+filterui:photo-transparent|+filterui:imagesize-large), answering its HTML
 * fragment of result anchors whose m attribute holds the image's JSON (murl, purl, t), and for
 * the shop and review sites the results point at (cdn.gadgetshop.example,
 * media.soundreview.example), which hand out the pictures drawn for the devices of
 * data/devices.json: studio shots on a transparent or white backdrop, a photo in a dark room and
 * a case.
 */
package webstubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ImageSearch {

    static final String SHOP = "cdn.gadgetshop.example";
    static final String REVIEWS = "media.soundreview.example";

    private static final List<String> GENERIC = List.of("headphones", "headphone", "earbuds", "earbud", "speaker",
            "speakers", "bluetooth", "wireless", "the", "and", "with");

    static final class Device {
        String brand, name, kind, words, slug;
    }

    private static final class Result {
        final String imageUrl, pageUrl, title;
        final boolean transparent;

        Result(String imageUrl, String pageUrl, String title, boolean transparent) {
            this.imageUrl = imageUrl;
            this.pageUrl = pageUrl;
            this.title = title;
            this.transparent = transparent;
        }
    }

    private final List<Device> devices = new ArrayList<>();

    ImageSearch(File dataDir) throws IOException {
        Map<String, Object> root = Json.object(Json.parse(Catalog.read(new File(dataDir, "devices.json"))));
        for (Object o : Json.array(root.get("devices"))) {
            Map<String, Object> m = Json.object(o);
            Device d = new Device();
            d.brand = Json.str(m, "brand");
            d.name = Json.str(m, "name");
            d.kind = Json.str(m, "kind");
            d.words = Json.str(m, "words");
            d.slug = Catalog.norm(d.brand + " " + d.name).replace(' ', '-');
            devices.add(d);
        }
    }

    final Http.Handler bing = (rq, rs) -> {
        if (!rq.decodedPath().equals("/images/async")) {
            rs.text(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        String q = rq.param("q", "");
        String filter = rq.param("qft", "");
        boolean transparent = filter.contains("photo-transparent");
        int first = Math.max(0, rq.intParam("first", 0));
        int count = Math.max(1, Math.min(150, rq.intParam("count", 35)));
        List<String> wanted = new ArrayList<>();
        // Real Bing searches the whole web and answers any wording. Here a query only reaches the
        // devices of devices.json, and the words in GENERIC are dropped first, so a query made
        // only of words such as "wireless headphones" returns an empty list.
        for (String w : Catalog.words(q)) if (!GENERIC.contains(w)) wanted.add(w);
        // devices by how many of the query's words they carry, most first
        List<Device> ranked = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Device d : devices) {
            List<String> have = Catalog.words(d.brand + " " + d.name + " " + d.words + " " + d.name.replace("-", ""));
            int score = 0;
            for (String w : wanted) if (have.contains(w)) score++;
            if (score == 0) continue;
            // Each device goes in after every device with an equal or higher score. The list
            // therefore runs from most matched words to fewest, and ties keep their order in
            // devices.json. Real Bing orders by its own relevance instead.
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            scores.add(at, score);
            ranked.add(at, d);
        }
        List<Result> results = new ArrayList<>();
        for (Device d : ranked) {
            String full = d.brand + " " + d.name + " " + d.kind;
            String shopPage = "https://" + SHOP + "/products/" + d.slug;
            String reviewPage = "https://" + REVIEWS + "/reviews/" + d.slug;
            // With the photo-transparent filter each device gives two results, otherwise three.
            // The first and count parameters then page over this flat list, unlike real Bing's
            // varied result sets.
            if (transparent) {
                results.add(new Result("https://" + SHOP + "/images/" + d.slug + "-transparent.png", shopPage, full + " PNG transparent", true));
                results.add(new Result("https://" + SHOP + "/images/" + d.slug + "-case-transparent.png", shopPage + "-case", "Case for " + full + " PNG", true));
            } else {
                results.add(new Result("https://" + SHOP + "/images/" + d.slug + "-white.png", shopPage, full + " - " + d.words, false));
                results.add(new Result("https://" + REVIEWS + "/images/" + d.slug + "-in-use.png", reviewPage, d.name + " review: a week with the " + full, false));
                results.add(new Result("https://" + SHOP + "/images/" + d.slug + "-case-white.png", shopPage + "-case", "Hard case for " + full, false));
            }
        }
        StringBuilder html = new StringBuilder("<ul class=\"dgControl_list \">");
        for (int i = first; i < results.size() && i < first + count; i++) {
            Result r = results.get(i);
            String md5 = Catalog.md5(r.imageUrl);
            String meta = Json.write(Json.obj("sid", "", "cturl", "", "cid", md5.substring(0, 8), "purl", r.pageUrl, "murl", r.imageUrl,
                    "turl", "https://tse1.mm.bing.net/th?id=OIP." + md5 + "&pid=15.1", "md5", md5, "shkey", "", "t", r.title,
                    "mid", "", "desc", ""));
            html.append("<li data-idx=\"").append(i + 1).append("\"><div class=\"iuscp isv\"><div class=\"imgpt\"><a class=\"iusc\" m=\"")
                    .append(Http.xml(meta)).append("\" href=\"/images/search?view=detailV2&amp;q=").append(Http.xml(Http.encode(q)))
                    .append("\"><img class=\"mimg\" alt=\"").append(Http.xml(r.title)).append("\"/></a></div></div></li>");
        }
        html.append("</ul>");
        rs.text(200, "text/html; charset=utf-8", html.toString());
    };

    /** The pictures: /images/<slug>-transparent|white|case-transparent|case-white|in-use.png. */
    final Http.Handler pictures = (rq, rs) -> {
        String path = rq.decodedPath();
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            String file = path.substring("/images/".length(), path.length() - 4);
            for (Device d : devices) {
                if (!file.startsWith(d.slug + "-")) continue;
                String variant = file.substring(d.slug.length() + 1);
                byte[] png;
                switch (variant) {
                    case "transparent": png = Png.device(d.kind, d.brand + d.name, 600, 600, 0); break;
                    case "white": png = Png.device(d.kind, d.brand + d.name, 800, 600, 1); break;
                    case "in-use": png = Png.device(d.kind, d.brand + d.name, 800, 600, 2); break;
                    case "case-transparent": png = Png.device("speaker", "case" + d.name, 500, 500, 0); break;
                    case "case-white": png = Png.device("speaker", "case" + d.name, 500, 500, 1); break;
                    default: png = null;
                }
                if (png != null) {
                    rs.header("Cache-Control", "public, max-age=86400");
                    rs.send(200, "image/png", png);
                    return;
                }
            }
        }
        for (Device d : devices) {
            if (path.startsWith("/products/" + d.slug) || path.startsWith("/reviews/" + d.slug)) {
                rs.text(200, "text/html; charset=utf-8", "<!doctype html><html><head><title>" + Http.xml(d.brand + " " + d.name)
                        + "</title></head><body><h1>" + Http.xml(d.brand + " " + d.name) + "</h1><img src=\"/images/" + d.slug
                        + "-white.png\"></body></html>");
                return;
            }
        }
        rs.text(404, "text/html", "<html><body>Not found</body></html>");
    };
}
