/*
 * Stand-in for the radio-browser.info directory API (hosts de1.api.radio-browser.info and
 * all.api.radio-browser.info, path /json/...): station lists by name, tag, country, language,
 * codec and uuid, the advanced search, the top lists (votes, clicks, last change), the country,
 * language, codec and tag lists with their station counts, the click counter (url/<uuid>) and
 * votes (vote/<uuid>, one per address and station every ten minutes), answered from the stations
 * of data/stations.json with the counts kept while the servers run.
 */
package webstubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Serves directory queries from the shared Stations list and holds its lock for each request, so
 * click and vote counts change one request at a time. handle splits /json/<what>/<by>/<term>,
 * params merges query values with a JSON or form body, and station lists pass through matching,
 * the optional hidebroken filter, sorting and render, where offset and limit cut the result. Votes
 * are keyed by remote address and uuid in lastVote, and groups counts each country, language,
 * codec or tag name across stations.
 */
final class RadioBrowser implements Http.Handler {

    private static final long VOTE_INTERVAL_MS = 10 * 60 * 1000L;

    private final Stations stations;
    private final Map<String, Long> lastVote = new HashMap<>();

    RadioBrowser(Stations stations) {
        this.stations = stations;
    }

    @Override
    public void handle(Http.Request rq, Http.Response rs) throws Exception {
        String path = rq.decodedPath();
        // The real radio-browser API also answers in xml, csv, m3u, pls and other formats under
        // their own path prefixes, while here anything but /json/ gets a 404.
        if (!path.startsWith("/json/")) {
            rs.text(404, "text/plain; charset=utf-8", "only the json format is served here");
            return;
        }
        Map<String, String> p = params(rq);
        String[] parts = path.substring("/json/".length()).split("/", 3);
        String what = parts[0];
        synchronized (stations) {
            switch (what) {
                case "stations":
                    rs.json(200, stationsAnswer(parts, p));
                    return;
                case "url":
                    click(parts.length > 1 ? parts[1] : "", rs);
                    return;
                case "vote":
                    vote(parts.length > 1 ? parts[1] : "", rq.remote, rs);
                    return;
                case "countries":
                case "countrycodes":
                case "languages":
                case "codecs":
                case "tags":
                    rs.json(200, groups(what, parts.length > 1 ? parts[1] : null, p));
                    return;
                case "stats":
                    rs.json(200, stats());
                    return;
                default:
                    rs.json(404, Json.obj("ok", false, "message", "unknown endpoint"));
            }
        }
    }

    /** Query parameters, and those of a form or JSON body (the API takes both). */
    private static Map<String, String> params(Http.Request rq) {
        Map<String, String> p = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : rq.query.entrySet()) p.put(e.getKey(), e.getValue().get(0));
        String body = rq.bodyText().trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, Object> e : Json.object(Json.parse(body)).entrySet()) {
                p.put(e.getKey(), String.valueOf(e.getValue()));
            }
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(Http.decode(pair.substring(0, eq), true), Http.decode(pair.substring(eq + 1), true));
            }
        }
        return p;
    }

    private List<Object> stationsAnswer(String[] parts, Map<String, String> p) {
        String by = parts.length > 1 ? parts[1] : "";
        String term = parts.length > 2 ? parts[2] : null;
        List<Stations.Station> list = new ArrayList<>();
        String order = p.getOrDefault("order", "name");
        boolean reverse = bool(p.get("reverse"), false);
        int limit = num(p.get("limit"), 100000);
        switch (by) {
            case "":
                list.addAll(stations.stations);
                break;
            case "byuuid": {
                String uuids = term != null ? term : p.getOrDefault("uuids", "");
                for (String u : uuids.split(",")) {
                    Stations.Station s = stations.byUuid(u.trim());
                    if (s != null && !list.contains(s)) list.add(s);
                }
                // listed in the order asked for unless an order is given
                if (!p.containsKey("order")) return render(filterBroken(list, p), 0, limit);
                break;
            }
            case "topvote":
            case "topclick":
            case "lastclick":
            case "lastchange":
                list.addAll(stations.stations);
                order = by.equals("topvote") ? "votes" : by.equals("topclick") ? "clickcount"
                        : by.equals("lastclick") ? "clicktimestamp" : "changetimestamp";
                reverse = true;
                limit = term != null ? num(term, 100000) : limit;
                break;
            case "search":
                for (Stations.Station s : stations.stations) if (matches(s, p)) list.add(s);
                break;
            default:
                if (term == null) return new ArrayList<>();
                for (Stations.Station s : stations.stations) if (matchesBy(s, by, term)) list.add(s);
        }
        list = filterBroken(list, p);
        sort(list, order, reverse);
        return render(list, num(p.get("offset"), 0), limit);
    }

    private static List<Stations.Station> filterBroken(List<Stations.Station> list, Map<String, String> p) {
        if (!bool(p.get("hidebroken"), false)) return list;
        List<Stations.Station> out = new ArrayList<>();
        for (Stations.Station s : list) if (!s.broken) out.add(s);
        return out;
    }

    private static boolean matchesBy(Stations.Station s, String by, String term) {
        String t = term.toLowerCase(Locale.ROOT);
        switch (by) {
            case "byname": return low(s, "name").contains(t);
            case "bynameexact": return low(s, "name").equals(t);
            case "bytag": return low(s, "tags").contains(t);
            case "bytagexact": return splitList(low(s, "tags")).contains(t);
            case "bycountry": return low(s, "country").contains(t);
            case "bycountryexact": return low(s, "country").equals(t);
            case "bycountrycodeexact": return low(s, "countrycode").equals(t);
            case "bystate": return low(s, "state").contains(t);
            case "bystateexact": return low(s, "state").equals(t);
            case "bylanguage": return low(s, "language").contains(t);
            case "bylanguageexact": return splitList(low(s, "language")).contains(t);
            case "bycodec": return low(s, "codec").contains(t);
            case "bycodecexact": return low(s, "codec").equals(t);
            default: return false;
        }
    }

    /** The advanced search: every given criterion must hold. */
    private static boolean matches(Stations.Station s, Map<String, String> p) {
        if (!field(s, "name", p.get("name"), bool(p.get("nameExact"), false), false)) return false;
        if (!field(s, "country", p.get("country"), bool(p.get("countryExact"), false), false)) return false;
        if (!field(s, "state", p.get("state"), bool(p.get("stateExact"), false), false)) return false;
        if (!field(s, "language", p.get("language"), bool(p.get("languageExact"), false), true)) return false;
        if (!field(s, "tags", p.get("tag"), bool(p.get("tagExact"), false), true)) return false;
        String cc = p.get("countrycode");
        if (cc != null && !cc.isEmpty() && !low(s, "countrycode").equals(cc.toLowerCase(Locale.ROOT))) return false;
        String codec = p.get("codec");
        if (codec != null && !codec.isEmpty() && !low(s, "codec").equals(codec.toLowerCase(Locale.ROOT))) return false;
        String tagList = p.get("tagList");
        if (tagList != null && !tagList.isEmpty()) {
            List<String> tags = splitList(low(s, "tags"));
            for (String t : tagList.split(",")) {
                if (!t.trim().isEmpty() && !tags.contains(t.trim().toLowerCase(Locale.ROOT))) return false;
            }
        }
        if (s.bitrate < num(p.get("bitrateMin"), 0)) return false;
        if (s.bitrate > num(p.get("bitrateMax"), 1000000)) return false;
        return true;
    }

    private static boolean field(Stations.Station s, String key, String want, boolean exact, boolean list) {
        if (want == null || want.isEmpty()) return true;
        String w = want.toLowerCase(Locale.ROOT);
        String have = low(s, key);
        if (!exact) return have.contains(w);
        return list ? splitList(have).contains(w) : have.equals(w);
    }

    private static String low(Stations.Station s, String key) {
        return Json.str(s.data, key).toLowerCase(Locale.ROOT);
    }

    private static List<String> splitList(String value) {
        List<String> out = new ArrayList<>();
        for (String v : value.split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    private void sort(List<Stations.Station> list, String order, boolean reverse) {
        Comparator<Stations.Station> c;
        switch (order) {
            case "votes": c = Comparator.comparingLong(s -> s.votes); break;
            case "clickcount": c = Comparator.comparingLong(s -> s.clicks); break;
            case "clicktrend": c = Comparator.comparingInt(s -> s.clickTrend); break;
            case "clicktimestamp": c = Comparator.comparingLong(s -> s.clickTimestamp); break;
            case "bitrate": c = Comparator.comparingInt(s -> s.bitrate); break;
            case "changetimestamp": c = Comparator.comparingLong(s -> Stations.parseTime(Json.str(s.data, "lastchangetime"))); break;
            case "random": Collections.shuffle(list, new Random()); return;
            case "name": case "url": case "homepage": case "favicon": case "tags": case "country":
            case "state": case "language": case "codec":
                c = Comparator.comparing(s -> low(s, order));
                break;
            default: c = Comparator.comparing(s -> low(s, "name"));
        }
        list.sort(reverse ? c.reversed() : c);
    }

    private List<Object> render(List<Stations.Station> list, int offset, int limit) {
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, offset); i < list.size() && out.size() < limit; i++) out.add(station(list.get(i)));
        return out;
    }

    Map<String, Object> station(Stations.Station s) {
        String changed = Json.str(s.data, "lastchangetime");
        long changedMs = Stations.parseTime(changed);
        // Every station reports its last check two hours before stations.epoch, with lastcheckok
        // taken from the broken flag, whereas the real directory records its own periodic checks
        // of each stream.
        long checked = stations.epoch - 2 * 3_600_000L;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("changeuuid", Catalog.md5("change:" + s.uuid).replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        m.put("stationuuid", s.uuid);
        m.put("serveruuid", null);
        m.put("name", s.name);
        m.put("url", s.url());
        m.put("url_resolved", s.resolved);
        m.put("homepage", Json.str(s.data, "homepage"));
        m.put("favicon", s.favicon());
        m.put("tags", Json.str(s.data, "tags"));
        m.put("country", Json.str(s.data, "country"));
        m.put("countrycode", Json.str(s.data, "countrycode"));
        m.put("iso_3166_2", null);
        m.put("state", Json.str(s.data, "state"));
        m.put("language", Json.str(s.data, "language"));
        m.put("languagecodes", Json.str(s.data, "languagecodes"));
        m.put("votes", s.votes);
        m.put("lastchangetime", changed);
        m.put("lastchangetime_iso8601", Stations.iso(changedMs));
        m.put("codec", s.codec);
        m.put("bitrate", s.bitrate);
        m.put("hls", 0);
        m.put("lastcheckok", s.broken ? 0 : 1);
        m.put("lastchecktime", Stations.time(checked));
        m.put("lastchecktime_iso8601", Stations.iso(checked));
        m.put("lastcheckoktime", s.broken ? Stations.time(changedMs) : Stations.time(checked));
        m.put("lastcheckoktime_iso8601", s.broken ? Stations.iso(changedMs) : Stations.iso(checked));
        m.put("lastlocalchecktime", Stations.time(checked));
        m.put("lastlocalchecktime_iso8601", Stations.iso(checked));
        m.put("clicktimestamp", Stations.time(s.clickTimestamp));
        m.put("clicktimestamp_iso8601", Stations.iso(s.clickTimestamp));
        m.put("clickcount", s.clicks);
        m.put("clicktrend", s.clickTrend);
        m.put("ssl_error", 0);
        m.put("geo_lat", null);
        m.put("geo_long", null);
        m.put("has_extended_info", false);
        return m;
    }

    /** url/<uuid>: counts a click and hands out the stream address. */
    private void click(String uuid, Http.Response rs) throws Exception {
        Stations.Station s = stations.byUuid(uuid);
        if (s == null) {
            rs.json(200, Json.obj("ok", false, "message", "did not find station with matching uuid", "stationuuid", uuid, "name", "", "url", ""));
            return;
        }
        // Every call counts here, unlike radio-browser, which counts a click only once per day for
        // each address and station; clickTrend also only grows here, while the real value compares
        // recent clicks with earlier ones.
        s.clicks++;
        s.clickTrend++;
        s.clickTimestamp = System.currentTimeMillis();
        rs.json(200, Json.obj("ok", true, "message", "retrieved station url", "stationuuid", s.uuid, "name", s.name, "url", s.resolved));
    }

    /** vote/<uuid>: one vote per address and station every ten minutes. */
    private void vote(String uuid, String remote, Http.Response rs) throws Exception {
        Stations.Station s = stations.byUuid(uuid);
        if (s == null) {
            rs.json(200, Json.obj("ok", false, "message", "VoteError 'could not find station with matching id'"));
            return;
        }
        String key = remote + "|" + s.uuid;
        long now = System.currentTimeMillis();
        Long last = lastVote.get(key);
        if (last != null && now - last < VOTE_INTERVAL_MS) {
            rs.json(200, Json.obj("ok", false, "message", "VoteError 'you are voting for the same station too often'"));
            return;
        }
        lastVote.put(key, now);
        s.votes++;
        rs.json(200, Json.obj("ok", true, "message", "voted for station successfully"));
    }

    /** countries, countrycodes, languages, codecs, tags: names with their station counts. */
    private List<Object> groups(String what, String filter, Map<String, String> p) {
        boolean hideBroken = bool(p.get("hidebroken"), false);
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> codes = new HashMap<>();
        for (Stations.Station s : stations.stations) {
            if (hideBroken && s.broken) continue;
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            switch (what) {
                case "countries":
                    names.add(Json.str(s.data, "country"));
                    ids.add(Json.str(s.data, "countrycode"));
                    break;
                case "countrycodes":
                    names.add(Json.str(s.data, "countrycode"));
                    break;
                case "languages":
                    names.addAll(splitList(low(s, "language")));
                    ids.addAll(splitList(low(s, "languagecodes")));
                    break;
                case "codecs":
                    names.add(s.codec);
                    break;
                default:
                    names.addAll(splitList(low(s, "tags")));
            }
            for (int i = 0; i < names.size(); i++) {
                String n = names.get(i);
                if (n.isEmpty()) continue;
                if (filter != null && !n.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) continue;
                counts.merge(n, 1, Integer::sum);
                if (i < ids.size()) codes.putIfAbsent(n, ids.get(i));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", e.getKey());
            if (what.equals("countries")) row.put("iso_3166_1", codes.getOrDefault(e.getKey(), ""));
            if (what.equals("languages")) row.put("iso_639", codes.get(e.getKey()));
            row.put("stationcount", e.getValue());
            rows.add(row);
        }
        Comparator<Map<String, Object>> c = "stationcount".equals(p.get("order"))
                ? Comparator.comparingLong(r -> Json.num(r, "stationcount", 0))
                : Comparator.comparing(r -> Json.str(r, "name").toLowerCase(Locale.ROOT));
        rows.sort(bool(p.get("reverse"), false) ? c.reversed() : c);
        List<Object> out = new ArrayList<>();
        int offset = num(p.get("offset"), 0), limit = num(p.get("limit"), 100000);
        for (int i = Math.max(0, offset); i < rows.size() && out.size() < limit; i++) out.add(rows.get(i));
        return out;
    }

    private Map<String, Object> stats() {
        int broken = 0;
        long clicks = 0, votes = 0;
        for (Stations.Station s : stations.stations) {
            if (s.broken) broken++;
            clicks += s.clicks;
            votes += s.votes;
        }
        // clicks_last_hour and clicks_last_day both report the total click count of all stations,
        // whereas the real service counts only the clicks within those windows.
        return Json.obj("supported_version", 1, "software_version", "webstubs",
                "status", "OK", "stations", stations.stations.size(), "stations_broken", broken,
                "tags", groups("tags", null, new HashMap<>()).size(), "clicks_last_hour", clicks, "clicks_last_day", clicks,
                "languages", groups("languages", null, new HashMap<>()).size(),
                "countries", groups("countries", null, new HashMap<>()).size(), "votes", votes);
    }

    private static boolean bool(String v, boolean fallback) {
        if (v == null || v.isEmpty()) return fallback;
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    private static int num(String v, int fallback) {
        try {
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
