/*
 * Part of the stand-ins for the outside web services (see WebStubs): the radio stations shared by
 * the stand-in radio directory (radio-browser), the stand-in stream servers and the stand-in
 * RadioAPI, read from data/stations.json. It keeps each station's click and vote counts while the
 * servers run, and the station's programme: it plays the songs of its artists from catalog.json in
 * turn, a segment of some seconds each, from the moment the servers started.
 */
package webstubs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Loads the stations from stations.json, with their server hosts and their programmes built from
 * the catalog's artists, and works out from the start time which song each station plays at any
 * moment. Nothing about the programme is kept between calls; slot and slotAt derive it again each
 * time.
 */
final class Stations {

    static final class Station {
        final Map<String, Object> data;
        String uuid, name, server, host, mount, codec, resolved, radioApiId;
        int bitrate, segment;
        boolean icy, broken;
        final List<Catalog.Track> programme = new ArrayList<>();
        /** Changed while the servers run. */
        long votes, clicks, clickTimestamp;
        int clickTrend;

        Station(Map<String, Object> data) {
            this.data = data;
        }

        String url() {
            return "https://" + host + mount;
        }

        String favicon() {
            return "https://" + host + "/favicon/" + uuid + ".png";
        }
    }

    /** What a station plays at a moment. */
    static final class Slot {
        Catalog.Track track;
        /** Index in the programme counting from the start, so it grows with every change. */
        long index;
        long startedAt;
        int length;

        String streamTitle() {
            return track == null ? "" : track.artist().name + " - " + track.title;
        }

        int elapsed(long now) {
            return (int) ((now - startedAt) / 1000);
        }
    }

    final Map<String, String> hosts = new LinkedHashMap<>();
    final List<Station> stations = new ArrayList<>();
    final long epoch = System.currentTimeMillis();
    final Catalog catalog;

    Stations(File dataDir, Catalog catalog) throws IOException {
        this.catalog = catalog;
        Map<String, Object> root = Json.object(Json.parse(Catalog.read(new File(dataDir, "stations.json"))));
        for (Map.Entry<String, Object> e : Json.object(root.get("hosts")).entrySet()) {
            hosts.put(e.getKey(), String.valueOf(e.getValue()));
        }
        int n = 0;
        for (Object o : Json.array(root.get("stations"))) {
            Map<String, Object> m = Json.object(o);
            Station s = new Station(m);
            s.uuid = Json.str(m, "stationuuid");
            s.name = Json.str(m, "name");
            s.server = Json.str(m, "server");
            s.host = hosts.get(s.server);
            s.mount = Json.str(m, "mount");
            s.codec = Json.str(m, "codec");
            s.bitrate = (int) Json.num(m, "bitrate", 128);
            s.segment = (int) Json.num(m, "segment", 30);
            s.icy = Json.bool(m, "icy", true);
            s.broken = Json.bool(m, "broken", false);
            s.radioApiId = m.containsKey("radioapi") ? Json.str(m, "radioapi") : null;
            s.resolved = m.containsKey("resolved") ? Json.str(m, "resolved") : s.url();
            s.votes = Json.num(m, "votes", 0);
            s.clicks = Json.num(m, "clickcount", 0);
            // Click timestamps are made up, one hour further back for each station in file order.
            s.clickTimestamp = epoch - (++n) * 3_600_000L;
            for (String artist : Json.strings(m.get("plays"))) {
                Catalog.Artist a = catalog.artist(artist);
                if (a == null) continue;
                for (Catalog.Album album : a.albums) s.programme.addAll(album.tracks);
            }
            stations.add(s);
        }
    }

    Station byUuid(String uuid) {
        for (Station s : stations) if (s.uuid.equalsIgnoreCase(uuid.trim())) return s;
        return null;
    }

    Station byStream(String host, String path) {
        for (Station s : stations) {
            if (s.host.equalsIgnoreCase(host) && s.mount.equals(path)) return s;
        }
        // a playlist's target: "resolved" names a stream of its own on the live host
        for (Station s : stations) {
            if (s.resolved.equals("https://" + host + path)) return s;
        }
        return null;
    }

    Station byRadioApiId(String id) {
        for (Station s : stations) if (id.equals(s.radioApiId)) return s;
        return null;
    }

    /** The song a station plays at the given time: its programme in turn, segment seconds each. */
    Slot slot(Station s, long now) {
        Slot slot = new Slot();
        slot.length = s.segment;
        long segMs = s.segment * 1000L;
        // Example: with 30 s segments and now 95 s after epoch, index is 3 and the slot started 90
        // s after epoch. The max keeps index from going below 0 for times before epoch.
        slot.index = Math.max(0, (now - epoch) / segMs);
        slot.startedAt = epoch + slot.index * segMs;
        if (!s.programme.isEmpty()) slot.track = s.programme.get((int) (slot.index % s.programme.size()));
        return slot;
    }

    Slot slotAt(Station s, long index) {
        Slot slot = new Slot();
        slot.length = s.segment;
        slot.index = index;
        slot.startedAt = epoch + index * s.segment * 1000L;
        if (!s.programme.isEmpty()) slot.track = s.programme.get((int) (index % s.programme.size()));
        return slot;
    }

    static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long parseTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
