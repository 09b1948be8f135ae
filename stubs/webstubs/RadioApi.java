/*
 * Stand-in for the RadioAPI now-playing service (host openapi.streamafrica.cloud):
 * GET /metadata/<stream_id>?history=true&locale=xx answers what the station with that stream_id
 * plays now (artist, song, album, genre, year, artwork, duration, elapsed, remaining, the last
 * songs as history) from the same programme its stream sends as ICY titles; POST /register
 * {stationuuid, name, url} answers the stream_id of a station it knows (data/stations.json,
 * "radioapi"), found by uuid or stream url, and declines the others.
 */
package webstubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers now-playing lookups and registrations from the shared Stations data: handle routes
 * /metadata/<id> and POST /register, metadata asks Stations for the slot playing now and up to ten
 * earlier slots as history, and register finds a station by uuid or by a url compared without
 * scheme, :80 or :443 port and trailing slashes. An unknown stream gives 404 on metadata, while a
 * declined registration still answers 200 with status error.
 */
final class RadioApi implements Http.Handler {

    private final Stations stations;

    RadioApi(Stations stations) {
        this.stations = stations;
    }

    @Override
    public void handle(Http.Request rq, Http.Response rs) throws Exception {
        String path = rq.decodedPath();
        if (path.startsWith("/metadata/")) {
            metadata(path.substring("/metadata/".length()), rq, rs);
        } else if (path.equals("/register")) {
            if (!"POST".equals(rq.method)) {
                rs.json(405, Json.obj("status", "error", "message", "POST a station to register it"));
                return;
            }
            register(rq, rs);
        } else {
            rs.json(404, Json.obj("status", "error", "message", "Not found"));
        }
    }

    private void metadata(String streamId, Http.Request rq, Http.Response rs) throws Exception {
        Stations.Station s = stations.byRadioApiId(streamId);
        if (s == null) {
            rs.json(404, Json.obj("status", "error", "message", "Stream not found"));
            return;
        }
        long now = System.currentTimeMillis();
        Stations.Slot slot = stations.slot(s, now);
        Catalog.Track t = slot.track;
        Map<String, Object> m = Json.obj(
                "status", "ok",
                "name", s.name,
                "bitrate", s.bitrate,
                "format", RadioStreams.contentType(s),
                "stream", s.url(),
                "metadataFound", true,
                "songFound", t != null,
                "time", Stations.time(now));
        if (t != null) {
            Catalog.Lyrics lyrics = WebStubs.catalog().lyrics(t);
            m.put("artist", t.artist().name);
            m.put("song", t.title);
            m.put("album", t.album.title);
            m.put("genre", t.album.genre);
            m.put("year", t.album.year);
            m.put("artwork", "https://coverartarchive.org/release/" + t.album.mbid + "/front-500");
            m.put("duration", slot.length);
            m.put("elapsed", slot.elapsed(now));
            m.put("remaining", slot.length - slot.elapsed(now));
            m.put("explicit", false);
            m.put("lyrics", lyrics == null || lyrics.plain == null ? null : lyrics.plain);
            m.put("artist_bio", t.artist().bio);
        } else {
            m.put("artist", null);
            m.put("song", null);
        }
        if (rq.boolParam("history", false)) {
            List<Object> history = new ArrayList<>();
            for (long i = slot.index - 1; i >= Math.max(0, slot.index - 10); i--) {
                Stations.Slot h = stations.slotAt(s, i);
                if (h.track == null) continue;
                long agoMin = (now - h.startedAt) / 60000;
                history.add(Json.obj("artist", h.track.artist().name, "song", h.track.title,
                        "timestamp", Stations.time(h.startedAt),
                        "relative_time", relative(agoMin, rq.param("locale", "en")),
                        "artwork", "https://coverartarchive.org/release/" + h.track.album.mbid + "/front-250"));
            }
            m.put("history", history);
        }
        rs.json(200, m);
    }

    private static String relative(long minutes, String locale) {
        boolean de = locale.toLowerCase(Locale.ROOT).startsWith("de");
        if (minutes < 1) return de ? "gerade eben" : "just now";
        return de ? "vor " + minutes + " Min." : minutes + (minutes == 1 ? " minute ago" : " minutes ago");
    }

    private void register(Http.Request rq, Http.Response rs) throws Exception {
        Map<String, Object> body;
        try {
            body = Json.object(Json.parse(rq.bodyText()));
        } catch (Exception e) {
            rs.json(400, Json.obj("status", "error", "message", "Body is not JSON"));
            return;
        }
        String uuid = Json.str(body, "stationuuid");
        String url = Json.str(body, "url");
        Stations.Station found = uuid.isEmpty() ? null : stations.byUuid(uuid);
        if (found == null && !url.isEmpty()) {
            for (Stations.Station s : stations.stations) {
                if (same(url, s.url()) || same(url, s.resolved)) found = s;
            }
        }
        if (found == null || found.radioApiId == null) {
            rs.json(200, Json.obj("status", "error", "message", "Stream not supported: no metadata source for it"));
            return;
        }
        WebStubs.log("RadioAPI registered " + found.name + " as " + found.radioApiId);
        rs.json(200, Json.obj("status", "ok", "stream_id", found.radioApiId, "name", found.name, "url", found.url()));
    }

    private static boolean same(String a, String b) {
        return strip(a).equals(strip(b));
    }

    private static String strip(String url) {
        String u = url.trim().toLowerCase(Locale.ROOT);
        int scheme = u.indexOf("://");
        if (scheme >= 0) u = u.substring(scheme + 3);
        u = u.replaceFirst(":(80|443)/", "/");
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }
}
