/*
 * Stand-in for the internet radio stream servers the stations of the directory point at (hosts
 * icecast.radio432.example, shout.radio432.example, azura.radio432.example, live.radio432.example,
 * lists.radio432.example of data/stations.json). Each station's mount streams audio made here in
 * real time: MPEG-1 Layer III frames (codec MP3) or ADTS AAC frames (codec AAC), both valid frames
 * that decode to silence, or WAV PCM with a tone that changes with the song (codec WAV), at the
 * station's bit rate after a short burst, with Icecast/Shoutcast headers (icy-name, icy-br,
 * ice-audio-info) and, when the client sends Icy-MetaData: 1, ICY metadata every icy-metaint bytes:
 * StreamTitle='Artist - Title' of the song the station plays now, sent again whenever it changes.
 * Beside the streams each host answers the status endpoint of its server kind (Icecast
 * /status-json.xsl, Shoutcast /currentsong and /7.html, AzuraCast /api/nowplaying) with the same
 * titles and the listeners connected now, the station logos (/favicon/<uuid>.png), the station
 * home pages, and on the playlist host .m3u and .pls playlists.
 */
package webstubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class RadioStreams implements Http.Handler {

    static final int META_INT = 16000;
    /** Seconds of audio sent at once when a listener connects, as Icecast's burst. */
    private static final double BURST_SECONDS = 3.0;

    private final Stations stations;
    private final Map<String, AtomicInteger> listeners = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> peaks = new ConcurrentHashMap<>();

    RadioStreams(Stations stations) {
        this.stations = stations;
    }

    @Override
    public void handle(Http.Request rq, Http.Response rs) throws Exception {
        String kind = kindOf(rq.host);
        String path = rq.decodedPath();
        Stations.Station station = stations.byStream(rq.host, rq.path);
        if (station == null) station = stations.byStream(rq.host, path);
        if (station != null && !"playlists".equals(kind)) {
            stream(station, rq, rs);
            return;
        }
        if (path.startsWith("/favicon/") && path.endsWith(".png")) {
            Stations.Station s = stations.byUuid(path.substring(9, path.length() - 4));
            if (s != null) {
                rs.header("Cache-Control", "max-age=86400");
                rs.send(200, "image/png", Png.cover("station:" + s.name, 128));
                return;
            }
        }
        if ("playlists".equals(kind) && (path.endsWith(".m3u") || path.endsWith(".pls"))) {
            for (Stations.Station s : stations.stations) {
                if (s.host.equals(rq.host) && s.mount.equals(path)) {
                    playlist(s, path.endsWith(".pls"), rs);
                    return;
                }
            }
        }
        if ("icecast".equals(kind) && path.equals("/status-json.xsl")) {
            rs.json(200, icecastStatus(rq.host));
            return;
        }
        if ("shoutcast".equals(kind) && (path.equals("/currentsong") || path.equals("/7.html"))) {
            Stations.Station s = shoutcastStation(rq.host, rq.intParam("sid", 1));
            if (s == null) {
                rs.text(404, "text/plain", "Invalid sid");
                return;
            }
            Stations.Slot slot = stations.slot(s, System.currentTimeMillis());
            if (path.equals("/currentsong")) {
                rs.text(200, "text/plain; charset=utf-8", slot.streamTitle());
            } else {
                int now = count(listeners, s.uuid);
                // The second field, the stream status, is always 1, and the fourth, the listener
                // limit, is always 500; the fifth, unique listeners, repeats the current count. A
                // Shoutcast server reports its configured limit and counts distinct clients
                // instead.
                String csv = now + ",1," + Math.max(now, count(peaks, s.uuid)) + ",500," + now + "," + s.bitrate + "," + slot.streamTitle();
                rs.text(200, "text/html; charset=utf-8", "<html><body>" + csv + "</body></html>");
            }
            return;
        }
        if ("azuracast".equals(kind) && (path.equals("/api/nowplaying") || path.startsWith("/api/nowplaying/"))) {
            String which = path.length() > "/api/nowplaying/".length() ? path.substring("/api/nowplaying/".length()) : null;
            List<Object> all = new ArrayList<>();
            int id = 0;
            for (Stations.Station s : stations.stations) {
                if (!s.host.equals(rq.host)) continue;
                // Station ids are positions among the stations of this host in file order,
                // counting from 1, not stored ids; a station can also be asked for by the
                // shortcode built from its name.
                id++;
                Map<String, Object> np = azuracast(s, id);
                if (which == null) all.add(np);
                else if (which.equals(String.valueOf(id)) || which.equals(shortcode(s))) {
                    rs.json(200, np);
                    return;
                }
            }
            if (which != null) rs.json(404, Json.obj("code", 404, "type", "NotFoundException", "message", "Station not found."));
            else rs.json(200, all);
            return;
        }
        for (Stations.Station s : stations.stations) {
            if (Json.str(s.data, "homepage").equals("https://" + rq.host + path)) {
                Stations.Slot slot = stations.slot(s, System.currentTimeMillis());
                rs.text(200, "text/html; charset=utf-8", "<!doctype html><html><head><title>" + Http.xml(s.name)
                        + "</title></head><body><h1>" + Http.xml(s.name) + "</h1><p>" + Http.xml(Json.str(s.data, "tags"))
                        + "</p><p>Now playing: " + Http.xml(slot.streamTitle()) + "</p><p><a href=\"" + Http.xml(s.url())
                        + "\">Listen</a></p></body></html>");
                return;
            }
        }
        rs.text(404, "text/html; charset=utf-8", "<html><body><h1>404 - The file you requested could not be found</h1></body></html>");
    }

    private String kindOf(String host) {
        for (Map.Entry<String, String> e : stations.hosts.entrySet()) if (e.getValue().equals(host)) return e.getKey();
        return "";
    }

    private static int count(Map<String, AtomicInteger> m, String key) {
        AtomicInteger n = m.get(key);
        return n == null ? 0 : n.get();
    }

    private Stations.Station shoutcastStation(String host, int sid) {
        int n = 0;
        for (Stations.Station s : stations.stations) {
            if (s.host.equals(host) && ++n == sid) return s;
        }
        return null;
    }

    private static String shortcode(Stations.Station s) {
        return s.name.toLowerCase().replaceAll("[^a-z0-9]+", "_");
    }

    private void playlist(Stations.Station s, boolean pls, Http.Response rs) throws IOException {
        if (pls) {
            rs.text(200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + s.resolved + "\nTitle1=" + s.name
                    + "\nLength1=-1\nVersion=2\n");
        } else {
            rs.text(200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + s.name + "\n" + s.resolved + "\n");
        }
    }

    private Map<String, Object> icecastStatus(String host) {
        List<Object> sources = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Stations.Station s : stations.stations) {
            if (!s.host.equals(host)) continue;
            Stations.Slot slot = stations.slot(s, now);
            Map<String, Object> src = Json.obj(
                    "audio_info", audioInfo(s, false),
                    "bitrate", s.bitrate,
                    "genre", Json.str(s.data, "tags"),
                    "listener_peak", Math.max(count(peaks, s.uuid), count(listeners, s.uuid)),
                    "listeners", count(listeners, s.uuid),
                    "listenurl", s.url(),
                    "server_description", s.name,
                    "server_name", s.name,
                    "server_type", contentType(s),
                    "server_url", Json.str(s.data, "homepage"),
                    "stream_start", Stations.time(stations.epoch),
                    "stream_start_iso8601", Stations.iso(stations.epoch),
                    "title", slot.streamTitle(),
                    "dummy", null);
            sources.add(src);
        }
        Map<String, Object> stats = Json.obj("admin", "icemaster@localhost", "host", host, "location", "Earth",
                "server_id", "Icecast 2.4.4", "server_start", Stations.time(stations.epoch),
                "server_start_iso8601", Stations.iso(stations.epoch));
        // Icecast gives a single source as an object and several as an array
        stats.put("source", sources.size() == 1 ? sources.get(0) : sources);
        return Json.obj("icestats", stats);
    }

    private Map<String, Object> azuracast(Stations.Station s, int id) {
        long now = System.currentTimeMillis();
        Stations.Slot slot = stations.slot(s, now);
        Stations.Slot next = stations.slotAt(s, slot.index + 1);
        List<Object> history = new ArrayList<>();
        for (long i = slot.index - 1; i >= Math.max(0, slot.index - 5); i--) {
            Stations.Slot h = stations.slotAt(s, i);
            history.add(Json.obj("sh_id", i, "played_at", h.startedAt / 1000, "duration", h.length, "song", song(h.track)));
        }
        int now_listeners = count(listeners, s.uuid);
        // Total, unique and current listeners all carry the same open-connection count, live is
        // always off and is_online is always true, whereas AzuraCast tracks each of these on its
        // own.
        return Json.obj(
                "station", Json.obj("id", id, "name", s.name, "shortcode", shortcode(s), "description", Json.str(s.data, "tags"),
                        "listen_url", s.url(), "url", Json.str(s.data, "homepage"), "is_public", true),
                "listeners", Json.obj("total", now_listeners, "unique", now_listeners, "current", now_listeners),
                "live", Json.obj("is_live", false, "streamer_name", "", "broadcast_start", null),
                "now_playing", Json.obj("sh_id", slot.index, "played_at", slot.startedAt / 1000, "duration", slot.length,
                        "playlist", "default", "streamer", "", "is_request", false, "song", song(slot.track),
                        "elapsed", slot.elapsed(now), "remaining", slot.length - slot.elapsed(now)),
                "playing_next", Json.obj("cued_at", next.startedAt / 1000, "duration", next.length, "song", song(next.track)),
                "song_history", history,
                "is_online", true);
    }

    private static Map<String, Object> song(Catalog.Track t) {
        if (t == null) return Json.obj("id", "", "text", "", "artist", "", "title", "", "album", "", "genre", "", "art", "");
        return Json.obj("id", Catalog.md5(t.mbid), "text", t.artist().name + " - " + t.title, "artist", t.artist().name,
                "title", t.title, "album", t.album.title, "genre", t.album.genre, "lyrics", "",
                "art", "https://coverartarchive.org/release/" + t.album.mbid + "/front-250");
    }

    static String contentType(Stations.Station s) {
        switch (s.codec) {
            case "AAC": return "audio/aac";
            case "WAV": return "audio/wav";
            default: return "audio/mpeg";
        }
    }

    private static int wavRate(Stations.Station s) {
        int[] rates = {8000, 11025, 16000, 22050, 32000, 44100};
        int want = s.bitrate * 1000 / 16;
        int best = rates[0];
        for (int r : rates) if (Math.abs(r - want) < Math.abs(best - want)) best = r;
        return best;
    }

    private static String audioInfo(Stations.Station s, boolean icePrefix) {
        String p = icePrefix ? "ice-" : "";
        boolean wav = s.codec.equals("WAV");
        return p + "samplerate=" + (wav ? wavRate(s) : 44100) + ";" + p + "bitrate=" + s.bitrate + ";" + p + "channels=" + (wav ? 1 : 2);
    }

    /** Streams the station live until the listener hangs up. */
    private void stream(Stations.Station s, Http.Request rq, Http.Response rs) throws Exception {
        boolean wantMeta = "1".equals(rq.header("icy-metadata")) && s.icy;
        rs.version = "HTTP/1.0";
        rs.status(200, "OK");
        rs.header("Content-Type", contentType(s));
        rs.header("Server", serverName(s));
        rs.header("Cache-Control", "no-cache, no-store");
        rs.header("icy-br", String.valueOf(s.bitrate));
        rs.header("ice-audio-info", audioInfo(s, true));
        if (s.codec.equals("WAV")) rs.header("icy-sr", String.valueOf(wavRate(s)));
        rs.header("icy-description", s.name);
        rs.header("icy-genre", Json.str(s.data, "tags"));
        rs.header("icy-name", s.name);
        rs.header("icy-pub", "1");
        rs.header("icy-url", Json.str(s.data, "homepage"));
        if (wantMeta) rs.header("icy-metaint", String.valueOf(META_INT));
        OutputStream out = rs.stream();
        if ("HEAD".equals(rq.method)) return;

        AtomicInteger now = listeners.computeIfAbsent(s.uuid, k -> new AtomicInteger());
        int n = now.incrementAndGet();
        // The peak is kept for as long as the servers run and is never reset.
        peaks.computeIfAbsent(s.uuid, k -> new AtomicInteger()).accumulateAndGet(n, Math::max);
        WebStubs.log("listener on " + s.name + " (" + s.codec + " " + s.bitrate + " kbps" + (wantMeta ? ", icy" : "") + ")");
        try {
            IcyWriter icy = new IcyWriter(out, wantMeta ? META_INT : 0);
            AudioSource audio = s.codec.equals("AAC") ? new AacSource(s.bitrate)
                    : s.codec.equals("WAV") ? new WavSource(wavRate(s)) : new Mp3Source(s.bitrate);
            long start = System.nanoTime();
            double sentSeconds = 0;
            // The loop ends only when a write throws, for example when the listener hangs up; the
            // finally block then takes the listener off the count.
            while (true) {
                long wall = System.currentTimeMillis();
                Stations.Slot slot = stations.slot(s, wall);
                icy.title = "StreamTitle='" + slot.streamTitle().replace("'", "\u2019") + "';StreamUrl='"
                        + (slot.track == null ? "" : "https://coverartarchive.org/release/" + slot.track.album.mbid + "/front-250") + "';";
                byte[] chunk = audio.next(slot);
                icy.write(chunk);
                sentSeconds += audio.seconds();
                double ahead = sentSeconds - (System.nanoTime() - start) / 1e9;
                // Example: after 4 s of wall time with 7.5 s of audio sent, ahead is 3.5, so the
                // thread sleeps 501 ms. While the connection is young, the audio goes out at full
                // speed until the sender is 3 s ahead.
                if (ahead > BURST_SECONDS) Thread.sleep((long) ((ahead - BURST_SECONDS) * 1000) + 1);
            }
        } finally {
            now.decrementAndGet();
        }
    }

    private static String serverName(Stations.Station s) {
        switch (s.server) {
            case "shoutcast": return "Shoutcast Server v2.6.1";
            case "azuracast": return "Icecast 2.4.0-kh15";
            default: return "Icecast 2.4.4";
        }
    }

    /** Interleaves ICY metadata: every metaint audio bytes a length byte and the text when it changed. */
    static final class IcyWriter {
        private final OutputStream out;
        private final int metaint;
        private int untilMeta;
        private String sent;
        String title = "";

        IcyWriter(OutputStream out, int metaint) {
            this.out = out;
            this.metaint = metaint;
            this.untilMeta = metaint;
        }

        void write(byte[] audio) throws IOException {
            if (metaint <= 0) {
                out.write(audio);
                out.flush();
                return;
            }
            int at = 0;
            while (at < audio.length) {
                int n = Math.min(untilMeta, audio.length - at);
                out.write(audio, at, n);
                at += n;
                untilMeta -= n;
                if (untilMeta == 0) {
                    byte[] text = title.equals(sent) ? new byte[0] : title.getBytes(StandardCharsets.UTF_8);
                    int blocks = (Math.min(text.length, 255 * 16) + 15) / 16;
                    byte[] block = new byte[blocks * 16];
                    System.arraycopy(text, 0, block, 0, Math.min(text.length, block.length));
                    out.write(blocks);
                    out.write(block);
                    sent = title;
                    untilMeta = metaint;
                }
            }
            out.flush();
        }
    }

    interface AudioSource {
        /** The next piece of the stream. */
        byte[] next(Stations.Slot slot);

        /** Seconds of audio in the piece last handed out. */
        double seconds();
    }

    /** MPEG-1 Layer III frames, 44.1 kHz stereo, with zero side info and no main data: silence. */
    static final class Mp3Source implements AudioSource {
        private static final int[] RATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private final int index;
        private final int kbps;
        private int remainder;

        Mp3Source(int kbps) {
            int idx = 9;
            for (int i = 1; i < RATES.length; i++) if (RATES[i] == kbps) idx = i;
            this.index = idx;
            this.kbps = RATES[idx];
        }

        @Override
        public byte[] next(Stations.Slot slot) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int f = 0; f < 10; f++) {
                int size = 144000 * kbps / 44100;
                remainder += 144000 * kbps % 44100;
                int pad = 0;
                if (remainder >= 44100) {
                    remainder -= 44100;
                    pad = 1;
                }
                byte[] frame = new byte[size + pad];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) ((index << 4) | (pad << 1));
                frame[3] = (byte) 0x04;
                out.write(frame, 0, frame.length);
            }
            return out.toByteArray();
        }

        @Override
        public double seconds() {
            return 10 * 1152 / 44100.0;
        }
    }

    /** ADTS AAC-LC frames, 44.1 kHz stereo: a channel pair with no spectral data (silence), filled to the bit rate. */
    static final class AacSource implements AudioSource {
        private final int kbps;
        private double carry;

        AacSource(int kbps) {
            this.kbps = kbps;
        }

        @Override
        public byte[] next(Stations.Slot slot) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int f = 0; f < 10; f++) {
                carry += kbps * 1000 / 8.0 * 1024 / 44100;
                int size = (int) carry;
                carry -= size;
                byte[] frame = frame(Math.max(16, size));
                out.write(frame, 0, frame.length);
            }
            return out.toByteArray();
        }

        @Override
        public double seconds() {
            return 10 * 1024 / 44100.0;
        }

        private static byte[] frame(int target) {
            Bits b = new Bits();
            // channel pair element, two individual channel streams with max_sfb 0
            b.put(1, 3);
            b.put(0, 4);
            b.put(0, 1);
            for (int ch = 0; ch < 2; ch++) {
                b.put(100, 8);
                b.put(0, 1);
                b.put(0, 2);
                b.put(0, 1);
                b.put(0, 6);
                b.put(0, 1);
                b.put(0, 3);
            }
            long budget = (target - 7) * 8L - 3;
            while (true) {
                long left = budget - b.size;
                long cnt = Math.min(269, (left - 15) / 8);
                if (cnt < 1) break;
                // fill element: count (escaped past 14), EXT_FILL with its nibble, then fill bytes
                b.put(6, 3);
                if (cnt < 15) {
                    b.put((int) cnt, 4);
                } else {
                    b.put(15, 4);
                    b.put((int) (cnt - 14), 8);
                }
                b.put(0, 4);
                b.put(0, 4);
                for (int i = 1; i < cnt; i++) b.put(0xA5, 8);
            }
            b.put(7, 3);
            byte[] payload = b.bytes();
            int length = payload.length + 7;
            byte[] frame = new byte[length];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xF1;
            // AAC LC, 44.1 kHz (index 4), two channels
            frame[2] = (byte) ((1 << 6) | (4 << 2) | (2 >> 2));
            frame[3] = (byte) (((2 & 3) << 6) | ((length >> 11) & 0x3));
            frame[4] = (byte) ((length >> 3) & 0xFF);
            frame[5] = (byte) (((length & 7) << 5) | 0x1F);
            frame[6] = (byte) 0xFC;
            System.arraycopy(payload, 0, frame, 7, payload.length);
            return frame;
        }
    }

    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, used;
        long size;

        void put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((value >> i) & 1);
                size++;
                if (++used == 8) {
                    out.write(cur);
                    cur = 0;
                    used = 0;
                }
            }
        }

        byte[] bytes() {
            if (used > 0) {
                out.write(cur << (8 - used));
                cur = 0;
                used = 0;
            }
            return out.toByteArray();
        }
    }

    /** WAV PCM, 16-bit mono: a header with an open length, then a bell-like tone whose pitch follows the song. */
    static final class WavSource implements AudioSource {
        private final int rate;
        private boolean headerSent;
        private long sample;

        WavSource(int rate) {
            this.rate = rate;
        }

        @Override
        public byte[] next(Stations.Slot slot) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!headerSent) {
                headerSent = true;
                writeHeader(out);
            }
            int n = rate / 10;
            // one note per song: 432 Hz moved by up to an octave, by the song
            int step = slot.track == null ? 0 : Math.floorMod(slot.track.title.hashCode(), 13) - 6;
            double freq = 432.0 * Math.pow(2, step / 12.0);
            for (int i = 0; i < n; i++, sample++) {
                double t = sample / (double) rate;
                double inBeat = t % 2.0;
                double env = Math.exp(-2.2 * inBeat);
                double v = env * (0.55 * Math.sin(2 * Math.PI * freq * t) + 0.2 * Math.sin(2 * Math.PI * freq * 2 * t));
                int pcm = (int) (v * 20000);
                out.write(pcm & 0xFF);
                out.write((pcm >> 8) & 0xFF);
            }
            return out.toByteArray();
        }

        @Override
        public double seconds() {
            return (rate / 10) / (double) rate;
        }

        private void writeHeader(ByteArrayOutputStream out) {
            ByteArrayOutputStream h = out;
            h.write('R'); h.write('I'); h.write('F'); h.write('F');
            le(h, 0xFFFFFFFF, 4);
            h.write('W'); h.write('A'); h.write('V'); h.write('E');
            h.write('f'); h.write('m'); h.write('t'); h.write(' ');
            le(h, 16, 4);
            le(h, 1, 2);
            le(h, 1, 2);
            le(h, rate, 4);
            le(h, rate * 2, 4);
            le(h, 2, 2);
            le(h, 16, 2);
            h.write('d'); h.write('a'); h.write('t'); h.write('a');
            le(h, 0xFFFFFFFF, 4);
        }

        private static void le(ByteArrayOutputStream out, int v, int bytes) {
            for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xFF);
        }
    }
}
