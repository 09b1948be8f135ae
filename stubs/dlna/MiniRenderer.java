/*
 * Stand-in for a DLNA media renderer on the local network (a TV, a network speaker or a streamer
 * with UPnP AV "MediaRenderer:1"), for the app's cast engine to find and drive on this machine.
 * A plain Java program: it answers SSDP M-SEARCH on a UDP port of its own address (loopback by
 * default; no multicast group is joined, so a search must be sent to it directly, as the app's
 * manual-address probe does), serves its device description and the AVTransport,
 * RenderingControl and ConnectionManager SOAP calls over HTTP, and on Play reads the stream it was
 * given over HTTP at the speed it would play it: it parses the WAV header, counts the bytes,
 * follows seeks with byte ranges, reads ICY titles, and keeps its transport state and position.
 * It prints what it receives. No sound is made.
 *
 * Run:  java dlna.MiniRenderer [--name NAME] [--bind 127.0.0.1] [--ssdp-port 1900] [--http-port 0]
 * and point the app's manual address ("manual_dlna_ip") at <bind>:<ssdp-port>.
 */
package dlna;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniRenderer {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final String name;
    private final InetAddress bind;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final DatagramSocket ssdp;
    private final ServerSocket http;
    private volatile boolean closed;

    private final List<String> events = new ArrayList<>();

    // transport
    private String uri;
    private volatile String state = "NO_MEDIA_PRESENT";
    private int generation;
    private volatile long startMs;
    private volatile long playedBytes;
    private volatile long bytesReceived;
    private volatile int byteRate;
    private volatile int blockAlign = 4;
    private volatile long durationMs = -1;
    private volatile String format;
    private volatile String icyTitle;
    private int volume = 50;
    private boolean mute;

    /** Opens the ports (0 for any free one); start() begins answering. */
    public MiniRenderer(String name, InetAddress bind, int ssdpPort, int httpPort) throws IOException {
        this.name = name;
        this.bind = bind;
        ssdp = new DatagramSocket(new InetSocketAddress(bind, ssdpPort));
        http = new ServerSocket(httpPort, 16, bind);
    }

    public static void main(String[] args) throws Exception {
        String name = "Mini Renderer";
        String bindAddress = "127.0.0.1";
        int ssdpPort = 1900;
        int httpPort = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--bind": bindAddress = args[i + 1]; break;
                case "--ssdp-port": ssdpPort = Integer.parseInt(args[i + 1]); break;
                case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        MiniRenderer renderer = new MiniRenderer(name, InetAddress.getByName(bindAddress), ssdpPort, httpPort);
        renderer.start();
        Thread.currentThread().join();
    }

    public void start() {
        Thread s = new Thread(this::ssdpLoop, "MiniRenderer ssdp");
        s.setDaemon(true);
        s.start();
        Thread h = new Thread(this::httpLoop, "MiniRenderer http");
        h.setDaemon(true);
        h.start();
        log("ready: '" + name + "' SSDP " + bind.getHostAddress() + ":" + ssdpPort()
                + ", description " + descriptionUrl());
    }

    public void close() {
        closed = true;
        synchronized (this) {
            generation++;
            notifyAll();
        }
        ssdp.close();
        try {
            http.close();
        } catch (IOException ignored) {
        }
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public String descriptionUrl() {
        return "http://" + host() + ":" + httpPort() + "/description.xml";
    }

    public String transportState() {
        return state;
    }

    public synchronized String currentUri() {
        return uri;
    }

    /** Stream bytes read (all requests, headers of the WAV included). */
    public long bytesReceived() {
        return bytesReceived;
    }

    public long positionMs() {
        int rate = byteRate;
        return rate <= 0 ? startMs : startMs + playedBytes * 1000 / rate;
    }

    /** The WAV format last read ("44100 Hz, 2 ch, 16 bit"), or null. */
    public String format() {
        return format;
    }

    public String icyTitle() {
        return icyTitle;
    }

    /** What it received, one line each: SOAP actions with their arguments, stream events. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private String host() {
        String h = bind.getHostAddress();
        return h.indexOf(':') >= 0 ? "[" + h + "]" : h;
    }

    private void log(String line) {
        synchronized (events) {
            events.add(line);
        }
        System.out.println("[MiniRenderer " + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date())
                + "] " + line);
    }

    // ---- SSDP ----------------------------------------------------------------

    private void ssdpLoop() {
        byte[] buf = new byte[4096];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Only M-SEARCH is answered, at once, with no random delay of up to the MX
                // header's seconds as UPnP asks of devices. The renderer never sends NOTIFY
                // ssdp:alive or ssdp:byebye announcements, so a control point that only listens
                // for those never finds it.
                if (!text.startsWith("M-SEARCH")) continue;
                Map<String, String> headers = headers(text.split("\r?\n"));
                String st = headers.getOrDefault("ST", "");
                String answerSt;
                // A search for ssdp:all gets a single answer, for the MediaRenderer type, where a
                // UPnP device answers once each for the root device, its UDN, its device type and
                // every service type. Searches for the RenderingControl or ConnectionManager type
                // get no answer at all.
                if (st.equals("ssdp:all") || st.equals(MEDIA_RENDERER)) answerSt = MEDIA_RENDERER;
                else if (st.equals("upnp:rootdevice") || st.equals(udn) || st.equals(AV_TRANSPORT)) answerSt = st;
                else continue;
                log("M-SEARCH from " + packet.getAddress().getHostAddress() + ":" + packet.getPort() + " ST " + st);
                String answer = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + descriptionUrl() + "\r\n"
                        + "SERVER: Java/" + System.getProperty("java.version") + " UPnP/1.0 MiniRenderer/1.0\r\n"
                        + "ST: " + answerSt + "\r\n"
                        + "USN: " + udn + (answerSt.equals(udn) ? "" : "::" + answerSt) + "\r\n\r\n";
                byte[] data = answer.getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    private static Map<String, String> headers(String[] lines) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT),
                    lines[i].substring(colon + 1).trim());
        }
        return headers;
    }

    // ---- HTTP: description and SOAP -------------------------------------------

    private void httpLoop() {
        while (!closed) {
            try {
                final Socket socket = http.accept();
                Thread t = new Thread(() -> serve(socket), "MiniRenderer client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) return;
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            byte[] body = new byte[0];
            if (headers.containsKey("CONTENT-LENGTH")) {
                body = readFully(in, Integer.parseInt(headers.get("CONTENT-LENGTH")));
            }
            OutputStream out = s.getOutputStream();
            // Only these routes exist. SUBSCRIBE to the eventSubURL paths that the description
            // advertises falls through to 404, so no GENA events such as LastChange are ever sent,
            // and a control point must poll GetTransportInfo and GetPositionInfo to follow the
            // state.
            if (method.equals("GET") && path.equals("/description.xml")) {
                respond(out, 200, "text/xml; charset=\"utf-8\"", description());
            } else if (method.equals("GET") && path.startsWith("/scpd/")) {
                respond(out, 200, "text/xml; charset=\"utf-8\"", scpd(path.substring(6)));
            } else if (method.equals("POST") && path.startsWith("/control/")) {
                String soapAction = headers.getOrDefault("SOAPACTION", "").replace("\"", "");
                String action = soapAction.substring(soapAction.indexOf('#') + 1);
                String xml = new String(body, StandardCharsets.UTF_8);
                String service = path.substring(9);
                String[] result = control(service, action, xml);
                if (result == null) {
                    respond(out, 500, "text/xml; charset=\"utf-8\"", fault(401, "Invalid Action"));
                } else if (result.length == 1 && result[0].startsWith("error:")) {
                    String[] e = result[0].split(":", 3);
                    respond(out, 500, "text/xml; charset=\"utf-8\"", fault(Integer.parseInt(e[1]), e[2]));
                } else {
                    respond(out, 200, "text/xml; charset=\"utf-8\"", soapResponse(service, action, result));
                }
            } else {
                respond(out, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            if (!closed) e.printStackTrace();
        }
    }

    /** Runs an action; returns its out arguments (name, value pairs), or null for an unknown one. */
    private String[] control(String service, String action, String xml) {
        // InstanceID is never read, and neither is the Channel argument of the RenderingControl
        // actions. Every call acts on the one transport, and an unknown InstanceID is not faulted.
        switch (service + "#" + action) {
            case "AVTransport#SetAVTransportURI": {
                String u = arg(xml, "CurrentURI");
                String meta = arg(xml, "CurrentURIMetaData");
                String title = meta != null ? arg(meta, "title") : null;
                synchronized (this) {
                    generation++;
                    uri = u;
                    state = "STOPPED";
                    startMs = 0;
                    playedBytes = 0;
                    durationMs = parseTime(meta != null ? attribute(meta, "res", "duration") : null);
                    notifyAll();
                }
                log("SetAVTransportURI " + u + (title != null ? " \"" + title + "\"" : ""));
                return new String[0];
            }
            // Play's Speed argument is ignored; playback always runs at normal speed.
            case "AVTransport#Play": {
                synchronized (this) {
                    if (uri == null) return new String[]{"error:701:Transition not available"};
                    if (state.equals("PAUSED_PLAYBACK")) {
                        state = "PLAYING";
                        notifyAll();
                    } else if (!state.equals("PLAYING") && !state.equals("TRANSITIONING")) {
                        startReading(0);
                    }
                }
                log("Play");
                return new String[0];
            }
            case "AVTransport#Pause": {
                synchronized (this) {
                    // A pause while the stream is still being opened (after Play or Seek) holds too.
                    if (state.equals("PLAYING") || state.equals("TRANSITIONING")) state = "PAUSED_PLAYBACK";
                }
                log("Pause at " + time(positionMs()) + ", " + bytesReceived + " bytes read");
                return new String[0];
            }
            case "AVTransport#Stop": {
                long at = positionMs();
                synchronized (this) {
                    generation++;
                    state = "STOPPED";
                    startMs = 0;
                    playedBytes = 0;
                    notifyAll();
                }
                log("Stop at " + time(at) + ", " + bytesReceived + " bytes read");
                return new String[0];
            }
            case "AVTransport#Seek": {
                String unit = arg(xml, "Unit");
                long target = parseTime(arg(xml, "Target"));
                // Seek accepts only REL_TIME and ABS_TIME, and both are taken as a position from
                // the start of the track. Other AVTransport units, such as TRACK_NR or REL_COUNT,
                // get fault 710.
                if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit) || target < 0) {
                    return new String[]{"error:710:Seek mode not supported"};
                }
                synchronized (this) {
                    if (uri == null) return new String[]{"error:701:Transition not available"};
                    boolean paused = state.equals("PAUSED_PLAYBACK");
                    startReading(target);
                    if (paused) state = "PAUSED_PLAYBACK";
                }
                log("Seek " + unit + " " + arg(xml, "Target"));
                return new String[0];
            }
            case "AVTransport#GetPositionInfo": {
                long pos = state.equals("STOPPED") || state.equals("NO_MEDIA_PRESENT") ? 0 : positionMs();
                String uriNow = currentUri();
                // TrackMetaData is always empty. The CurrentURIMetaData given to SetAVTransportURI
                // is used only for the logged title and the res duration and is not kept.
                return new String[]{"Track", uriNow != null ? "1" : "0",
                        "TrackDuration", durationMs > 0 ? time(durationMs) : "0:00:00",
                        "TrackMetaData", "", "TrackURI", uriNow != null ? uriNow : "",
                        "RelTime", time(pos), "AbsTime", time(pos),
                        "RelCount", "2147483647", "AbsCount", "2147483647"};
            }
            case "AVTransport#GetTransportInfo":
                // CurrentTransportStatus is always OK and CurrentSpeed is always 1. A failed
                // stream read leaves the state STOPPED, never ERROR_OCCURRED.
                return new String[]{"CurrentTransportState", state, "CurrentTransportStatus", "OK", "CurrentSpeed", "1"};
            case "AVTransport#GetMediaInfo": {
                String uriNow = currentUri();
                // CurrentURIMetaData, NextURI and NextURIMetaData are always empty here.
                // SetNextAVTransportURI is not an action of this renderer, so a call to it gets
                // fault 401.
                return new String[]{"NrTracks", uriNow != null ? "1" : "0",
                        "MediaDuration", durationMs > 0 ? time(durationMs) : "0:00:00",
                        "CurrentURI", uriNow != null ? uriNow : "", "CurrentURIMetaData", "",
                        "NextURI", "", "NextURIMetaData", "", "PlayMedium", "NETWORK",
                        "RecordMedium", "NOT_IMPLEMENTED", "WriteStatus", "NOT_IMPLEMENTED"};
            }
            case "RenderingControl#GetVolume":
                return new String[]{"CurrentVolume", String.valueOf(volume)};
            // Volume and mute are only stored and reported back; they change nothing in how the
            // stream is read.
            case "RenderingControl#SetVolume":
                volume = Integer.parseInt(arg(xml, "DesiredVolume").trim());
                log("SetVolume " + volume);
                return new String[0];
            case "RenderingControl#GetMute":
                return new String[]{"CurrentMute", mute ? "1" : "0"};
            case "RenderingControl#SetMute":
                mute = "1".equals(arg(xml, "DesiredMute")) || "true".equals(arg(xml, "DesiredMute"));
                log("SetMute " + mute);
                return new String[0];
            case "ConnectionManager#GetProtocolInfo":
                return new String[]{"Source", "", "Sink", "http-get:*:audio/wav:*,http-get:*:audio/x-wav:*,http-get:*:audio/L16:*"};
            default:
                return null;
        }
    }

    // ---- playback: reads the stream in real time -------------------------------

    /** Ends the running read and reads the stream from positionMs on (under the lock). */
    private void startReading(final long positionMs) {
        final int gen = ++generation;
        final String url = uri;
        startMs = positionMs;
        playedBytes = 0;
        state = "TRANSITIONING";
        notifyAll();
        Thread reader = new Thread(() -> read(url, positionMs, gen), "MiniRenderer player");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(String url, long fromMs, int gen) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setRequestProperty("getcontentFeatures.dlna.org", "1");
            int rate = byteRate;
            if (fromMs > 0 && rate > 0) {
                long dataStart = fromMs * rate / 1000 / blockAlign * blockAlign;
                conn.setRequestProperty("Range", "bytes=" + (44 + dataStart) + "-");
            }
            int code = conn.getResponseCode();
            int metaint = conn.getHeaderFieldInt("icy-metaint", 0);
            log("GET " + url + " -> HTTP " + code + " " + conn.getContentType()
                    + (conn.getHeaderField("Content-Range") != null ? " " + conn.getHeaderField("Content-Range") : "")
                    + (metaint > 0 ? " icy-metaint " + metaint : ""));
            InputStream in = new Counting(new IcyStripper(conn.getInputStream(), metaint));
            if (code == 200) {
                readHeader(in);
                rate = byteRate;
                if (fromMs > 0) skip(in, fromMs * rate / 1000 / blockAlign * blockAlign);
            } else if (code != 206) {
                throw new IOException("HTTP " + code);
            }
            synchronized (this) {
                if (gen != generation) return;
                if (state.equals("TRANSITIONING")) state = "PLAYING";
            }
            byte[] buf = new byte[Math.max(blockAlign, rate / 10 / blockAlign * blockAlign)];
            long clockStart = System.nanoTime();
            long clockBytes = 0;
            while (true) {
                synchronized (this) {
                    while (gen == generation && state.equals("PAUSED_PLAYBACK")) {
                        wait();
                        clockStart = System.nanoTime();
                        clockBytes = playedBytes;
                    }
                    if (gen != generation) return;
                }
                int n = in.read(buf);
                if (n < 0) break;
                playedBytes += n;
                long due = clockStart + (playedBytes - clockBytes) * 1_000_000_000L / rate;
                long wait = due - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
            synchronized (this) {
                if (gen == generation) state = "STOPPED";
            }
            log("end of stream at " + time(positionMs()) + ", " + bytesReceived + " bytes read");
        } catch (SocketException e) {
            // closed for a seek or a stop
        } catch (Exception e) {
            log("stream read failed: " + e);
            synchronized (this) {
                if (gen == generation) state = "STOPPED";
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void readHeader(InputStream in) throws IOException {
        byte[] riff = readFully(in, 12);
        if (!new String(riff, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                || !new String(riff, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) {
            throw new IOException("not a WAV stream");
        }
        while (true) {
            byte[] chunk = readFully(in, 8);
            String id = new String(chunk, 0, 4, StandardCharsets.ISO_8859_1);
            long size = le(chunk, 4, 4);
            if (id.equals("fmt ")) {
                byte[] fmt = readFully(in, (int) size);
                blockAlign = (int) le(fmt, 12, 2);
                byteRate = (int) le(fmt, 8, 4);
                format = le(fmt, 4, 4) + " Hz, " + le(fmt, 2, 2) + " ch, " + le(fmt, 14, 2) + " bit";
            } else if (id.equals("data")) {
                long length = size == 0xFFFFFFFFL || byteRate <= 0 ? -1 : size * 1000 / byteRate;
                if (length > 0) durationMs = length;
                log("WAV " + format + ", " + (length < 0 ? "live" : time(length)));
                return;
            } else {
                skip(in, size + (size & 1));
            }
        }
    }

    /** Counts the bytes read from the stream. */
    private final class Counting extends InputStream {
        private final InputStream in;

        Counting(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b >= 0) bytesReceived++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0) bytesReceived += n;
            return n;
        }
    }

    /** Takes the ICY metadata blocks out of the stream and reads the titles. */
    private final class IcyStripper extends InputStream {
        private final InputStream in;
        private final int metaint;
        private int untilMeta;

        IcyStripper(InputStream in, int metaint) {
            this.in = in;
            this.metaint = metaint;
            this.untilMeta = metaint;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (metaint <= 0) return in.read(b, off, len);
            if (untilMeta == 0) {
                int blocks = in.read();
                if (blocks < 0) return -1;
                if (blocks > 0) {
                    String text = new String(readFully(in, blocks * 16), StandardCharsets.UTF_8).trim();
                    Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(text);
                    if (m.find()) {
                        icyTitle = m.group(1);
                        log("now playing: " + icyTitle);
                    }
                }
                untilMeta = metaint;
            }
            int n = in.read(b, off, Math.min(len, untilMeta));
            if (n > 0) untilMeta -= n;
            return n;
        }
    }

    // ---- XML ------------------------------------------------------------------

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>" + MEDIA_RENDERER + "</deviceType>\n"
                + "<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>\n"
                + "<friendlyName>" + escape(name) + "</friendlyName>\n"
                + "<manufacturer>MiniRenderer</manufacturer>\n"
                + "<modelName>MiniRenderer</modelName>\n"
                + "<modelNumber>1</modelNumber>\n"
                + "<UDN>" + udn + "</UDN>\n"
                + "<serviceList>\n"
                + service(AV_TRANSPORT, "AVTransport")
                + service(RENDERING_CONTROL, "RenderingControl")
                + service(CONNECTION_MANAGER, "ConnectionManager")
                + "</serviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private static String service(String type, String id) {
        return "<service><serviceType>" + type + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
                + "<SCPDURL>/scpd/" + id + ".xml</SCPDURL>"
                + "<controlURL>/control/" + id + "</controlURL>"
                + "<eventSubURL>/event/" + id + "</eventSubURL></service>\n";
    }

    /** The service's action list (without state variables). */
    private static String scpd(String file) {
        String[] actions;
        if (file.startsWith("AVTransport")) {
            actions = new String[]{"SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetPositionInfo",
                    "GetTransportInfo", "GetMediaInfo"};
        } else if (file.startsWith("RenderingControl")) {
            actions = new String[]{"GetVolume", "SetVolume", "GetMute", "SetMute"};
        } else {
            actions = new String[]{"GetProtocolInfo"};
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        // Each action is listed by name only, with no argument list, so a control point that
        // builds its calls from the SCPD finds no arguments to send.
        for (String a : actions) sb.append("<action><name>").append(a).append("</name></action>");
        return sb.append("</actionList><serviceStateTable/></scpd>\n").toString();
    }

    private static String soapResponse(String service, String action, String[] out) {
        String type = service.equals("AVTransport") ? AV_TRANSPORT
                : service.equals("RenderingControl") ? RENDERING_CONTROL : CONNECTION_MANAGER;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        sb.append("<u:").append(action).append("Response xmlns:u=\"").append(type).append("\">");
        for (int i = 0; i + 1 < out.length; i += 2) {
            sb.append('<').append(out[i]).append('>').append(escape(out[i + 1])).append("</").append(out[i]).append('>');
        }
        return sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString();
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + escape(description) + "</errorDescription></UPnPError>"
                + "</detail></s:Fault></s:Body></s:Envelope>";
    }

    /** Text of the first element with this local name, unescaped. */
    private static String arg(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w-]+:)?" + name + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String attribute(String xml, String element, String attribute) {
        Matcher m = Pattern.compile("<" + element + "\\s[^>]*" + attribute + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static String time(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static long parseTime(String time) {
        if (time == null) return -1;
        String[] p = time.trim().split(":");
        if (p.length != 3) return -1;
        try {
            return Long.parseLong(p[0]) * 3600000L + Long.parseLong(p[1]) * 60000L
                    + Math.round(Double.parseDouble(p[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- bytes ----------------------------------------------------------------

    private static void respond(OutputStream out, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Internal Server Error";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + data.length + "\r\nServer: MiniRenderer/1.0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[Math.min(Math.max(n, 1), 8192)];
        while (out.size() < n) {
            int r = in.read(b, 0, Math.min(b.length, n - out.size()));
            if (r < 0) throw new IOException("ended after " + out.size() + " of " + n + " bytes");
            out.write(b, 0, r);
        }
        return out.toByteArray();
    }

    private static void skip(InputStream in, long n) throws IOException {
        byte[] b = new byte[8192];
        while (n > 0) {
            int r = in.read(b, 0, (int) Math.min(b.length, n));
            if (r < 0) return;
            n -= r;
        }
    }

    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }
}
