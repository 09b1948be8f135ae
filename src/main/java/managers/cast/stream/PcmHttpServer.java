/*
 * Serves published content over a minimal HTTP/1.1 server. publishStream and publishBytes register
 * an Entry under a fresh path and return its URL. The accept thread starts one daemon thread per
 * connection, and serve looks the path up in the shared entries map. A stream request opens its
 * own PcmSource and gets a 44-byte WAV header built here, followed by PCM; it honours one byte
 * range when the length is known, and uses IcyOutputStream for a live client that sends
 * Icy-MetaData: 1. unpublishAll and close end running transfers by closing the sockets each Entry
 * tracks, and every connection is closed after one response.
 */
package managers.cast.stream;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The small HTTP server a renderer reads the cast from: PCM as a WAV stream (byte ranges for the
 * renderer's seeks; ICY metadata with the now-playing title for live streams when the client asks
 * for it) and cover images. It is bound to the address the phone reaches the renderer from.
 */
public class PcmHttpServer {

    private static final String TAG = PcmHttpServer.class.getName();

    /** Bytes of stream between two ICY metadata blocks. */
    private static final int ICY_METAINT = 16000;

    /** Opens the PCM a request is served from; each request opens its own. */
    public interface Opener {
        PcmSource open() throws Exception;
    }

    /**
     * One published path. A stream has opener and live set, fixed content has bytes and mime, and
     * serve tells them apart by whether bytes is non-null. icyTitle is volatile because
     * setIcyTitle writes it from another thread while a client thread reads it in writeMeta.
     */
    private static final class Entry {
        Opener opener;
        boolean live;
        volatile String icyTitle;
        byte[] bytes;
        String mime;
        /**
         * Sockets currently being served for this path. It is a concurrent set because client
         * threads add and remove themselves while unpublishAll iterates it.
         */
        final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    }

    private final ServerSocket serverSocket;
    /**
     * Keyed by the path part of the URL, e.g. "/stream/3.wav"; shared by the publishing caller and
     * every client thread.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * One counter serves streams and art alike, so no two published paths share a number.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Read by the accept loop to tell a deliberate close from a real accept failure.
     */
    private volatile boolean closed;

    public PcmHttpServer(InetAddress bindAddress) throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort; up to
        // 16 pending connections may queue.
        serverSocket = new ServerSocket(0, 16, bindAddress);
        Thread accept = new Thread(this::acceptLoop, "cast http " + serverSocket.getLocalPort());
        // Daemon, so a server that is never closed does not keep the process alive.
        accept.setDaemon(true);
        accept.start();
        Log.d(TAG, "serving on " + baseUrl());
    }

    public InetAddress address() {
        return serverSocket.getInetAddress();
    }

    public String baseUrl() {
        String host = serverSocket.getInetAddress().getHostAddress();
        // An IPv6 literal contains colons and is bracketed so the port separator stays unambiguous
        // in the URL.
        if (host.indexOf(':') >= 0) host = "[" + host + "]";
        return "http://" + host + ":" + serverSocket.getLocalPort();
    }

    /** Publishes a WAV stream; returns its URL. */
    public String publishStream(Opener opener, boolean live) {
        Entry e = new Entry();
        e.opener = opener;
        e.live = live;
        // The live flag decides whether serve offers ranges and length headers; serve also treats
        // a source that reports a negative duration as live.
        String path = "/stream/" + nextId.getAndIncrement() + ".wav";
        entries.put(path, e);
        return baseUrl() + path;
    }

    /** Publishes fixed content, e.g. a cover JPEG; returns its URL. */
    public String publishBytes(byte[] data, String mime, String extension) {
        Entry e = new Entry();
        e.bytes = data;
        e.mime = mime;
        String path = "/art/" + nextId.getAndIncrement() + "." + extension;
        entries.put(path, e);
        return baseUrl() + path;
    }

    /** The title sent in the ICY metadata of the live stream at url. */
    public void setIcyTitle(String url, String title) {
        // A URL that was never published, or has been unpublished, is ignored.
        Entry e = entries.get(pathOf(url));
        if (e != null) e.icyTitle = title;
    }

    /** Removes everything published and ends the transfers running. */
    public void unpublishAll() {
        // Closing each socket makes the blocked write in that client thread throw, which ends the
        // transfer through serve's finally block.
        for (Entry e : entries.values()) closeSockets(e);
        // Later requests for these paths get a 404.
        entries.clear();
    }

    public void close() {
        // Set before the server socket closes, so the exception this causes in the accept loop is
        // neither printed nor followed by another accept.
        closed = true;
        unpublishAll();
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String pathOf(String url) {
        if (url == null) return "";
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        return slash < 0 ? "/" : url.substring(slash);
    }

    private static void closeSockets(Entry e) {
        // Close failures are ignored so that one bad socket does not keep the others open.
        for (Socket s : e.sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        // accept blocks until a client connects or the server socket is closed. Each connection
        // gets its own thread, so a long stream never holds up other requests.
        while (!closed) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "cast http client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        Entry entry = null;
        PcmSource source = null;
        try {
            // Buffered because readLine pulls one byte at a time.
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            // A connection that closes before sending anything is dropped without a reply.
            if (requestLine == null) return;
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers run up to the first empty line. Names are lowercased so that lookups such as
            // "range" match whatever case the client used, and lines without a colon are skipped.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
            // From "GET /stream/1.wav?x=1 HTTP/1.1" this takes the method GET and, once the query
            // is cut off, the path /stream/1.wav.
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            boolean head = method.equals("HEAD");
            OutputStream out = socket.getOutputStream();
            Log.d(TAG, requestLine + (headers.containsKey("range") ? " range " + headers.get("range") : ""));
            entry = entries.get(path);
            // Unknown paths and any method other than GET or HEAD get the same empty 404.
            if (entry == null || !(head || method.equals("GET"))) {
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Registered only after the path is found, so unpublishAll can cut this transfer; it
            // is removed again in finally.
            entry.sockets.add(socket);
            if (entry.bytes != null) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + entry.mime + "\r\nContent-Length: "
                        + entry.bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!head) out.write(entry.bytes);
                out.flush();
                return;
            }

            // Each request opens a fresh source, so parallel or repeated range requests never
            // share a read position.
            source = entry.opener.open();
            int rate = source.sampleRate();
            int channels = source.channels();
            int block = channels * 2;
            // A negative duration forces live mode even for an entry published as non-live.
            boolean live = entry.live || source.durationMs() < 0;
            // The length comes from the duration. For example, 3000 ms at 44100 Hz stereo (block
            // 4) is 3000*44100/1000 = 132300 frames, which is 529200 bytes, or 529244 in total
            // with the header. For live streams both stay -1.
            long dataBytes = live ? -1 : source.durationMs() * rate / 1000 * block;
            long total = live ? -1 : 44 + dataBytes;
            long start = 0;
            // Without a range, the whole file is sent, bytes 0 to total-1.
            long end = total - 1;
            String range = headers.get("range");
            boolean partial = false;
            // Only a bytes= range on a known-length stream is read. An open end keeps end at
            // total-1, a larger end is clamped to it, and a number that fails to parse leaves
            // partial false.
            if (range != null && !live && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", -1);
                try {
                    if (r[0].length() > 0) start = Long.parseLong(r[0].trim());
                    if (r.length > 1 && r[1].trim().length() > 0) end = Math.min(end, Long.parseLong(r[1].trim()));
                    partial = true;
                } catch (NumberFormatException ignored) {
                }
            }
            // For example, start 600000 against a total of 529244 gets a 416 that carries the full
            // size.
            if (!live && (start >= total || start > end)) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // ICY blocks go only to live streams whose client sent Icy-MetaData: 1, because blocks
            // inserted into a seekable file would shift its byte offsets.
            boolean icy = live && "1".equals(headers.get("icy-metadata"));
            StringBuilder h = new StringBuilder();
            h.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            h.append("Content-Type: audio/wav\r\n");
            if (!live) {
                h.append("Accept-Ranges: bytes\r\n");
                // For example, bytes=1000- on 529244 bytes gives Content-Length 528244 and
                // Content-Range bytes 1000-529243/529244.
                h.append("Content-Length: ").append(end - start + 1).append("\r\n");
                if (partial) h.append("Content-Range: bytes ").append(start).append('-').append(end)
                        .append('/').append(total).append("\r\n");
            }
            h.append("transferMode.dlna.org: Streaming\r\n");
            // The DLNA features header is sent only when the client asked for it with
            // getcontentFeatures.dlna.org.
            if (headers.containsKey("getcontentfeatures.dlna.org")) {
                h.append("contentFeatures.dlna.org: ").append(contentFeatures(live)).append("\r\n");
            }
            if (icy) h.append("icy-metaint: ").append(ICY_METAINT).append("\r\n");
            h.append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // HEAD ends after the headers; the source was opened only to learn the rate, channels
            // and length.
            if (head) return;

            OutputStream body = icy ? new IcyOutputStream(out, entry) : out;
            // remaining counts the body bytes still owed, header included; a live stream runs
            // until the source ends or the socket fails.
            long remaining = live ? Long.MAX_VALUE : end - start + 1;
            byte[] header = wavHeader(rate, channels, dataBytes);
            // The header is built here rather than read from the source, so a range that starts
            // inside it gets its tail; for example, start 10 writes header bytes 10 to 43.
            if (start < 44) {
                int n = (int) Math.min(44 - start, remaining);
                body.write(header, (int) start, n);
                remaining -= n;
            }
            // Skips to the frame holding the first byte asked for; the source seeks by ms, so the
            // frames between that ms and the frame are read and dropped.
            long skip = 0;
            if (start > 44) {
                // For example, with block 4, rate 44100 and start 44+4*44101: frame is 44101 and
                // ms is 1000, the seek lands on frame 44100, so skip is 4 bytes. A start of
                // exactly 44 needs no seek.
                long frame = (start - 44) / block;
                long ms = frame * 1000 / rate;
                source.seekMs(ms);
                skip = (frame - ms * rate / 1000) * block + (start - 44) % block;
            }
            // The buffer holds 2048 whole frames, so reads stay frame-aligned.
            byte[] buf = new byte[block * 2048];
            while (remaining > 0) {
                int n = source.read(buf, 0, buf.length);
                // 0 means a live source has nothing yet; polling every 20 ms avoids a busy loop.
                if (n == 0) {
                    Thread.sleep(20);
                    continue;
                }
                if (n < 0) {
                    if (live) break;
                    // Shorter than its length: silence up to the length given in the header.
                    java.util.Arrays.fill(buf, (byte) 0);
                    n = buf.length;
                }
                int from = 0;
                // The bytes left over from the seek are dropped from the front of the reads,
                // possibly across several buffers.
                if (skip > 0) {
                    int s = (int) Math.min(skip, n);
                    skip -= s;
                    from = s;
                }
                // Clamped so a response never carries more than its Content-Length.
                int len = (int) Math.min(n - from, remaining);
                if (len > 0) body.write(buf, from, len);
                remaining -= len;
            }
            body.flush();
        } catch (SocketException e) {
            // The renderer closed the connection (a seek, a stop, a new track).
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including 404, 416, HEAD and a dropped connection, so neither
            // the source nor the socket is left open.
            if (source != null) source.close();
            if (entry != null) entry.sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** DLNA features: byte seeking for files, none for live streams. */
    public static String contentFeatures(boolean live) {
        return live ? "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
                : "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
    }

    /** A 44-byte PCM WAV header; an unknown length (-1) is written as the largest size. */
    static byte[] wavHeader(int rate, int channels, long dataBytes) {
        // With an unknown length, both size fields carry 0xFFFFFFFF. A known length gives a RIFF
        // size of 36 + data, which counts the bytes after the first 8.
        long data = dataBytes < 0 ? 0xFFFFFFFFL : dataBytes;
        long riff = dataBytes < 0 ? 0xFFFFFFFFL : 36 + dataBytes;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, riff, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        // A 16-byte fmt chunk with format 1, integer PCM.
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);
        le(h, 22, channels, 2);
        le(h, 24, rate, 4);
        // Byte rate and block align for 16-bit samples; for example, 44100 Hz stereo gives 176400
        // and 4. The long cast keeps the product from overflowing int.
        le(h, 28, (long) rate * channels * 2, 4);
        le(h, 32, channels * 2, 2);
        le(h, 34, 16, 2);
        put(h, 36, "data");
        le(h, 40, data, 4);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        byte[] a = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(a, 0, b, at, a.length);
    }

    private static void le(byte[] b, int at, long v, int n) {
        // Little-endian: byte i holds bits 8i to 8i+7, and anything above n bytes is dropped.
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads up to LF and drops every CR, so both CRLF and bare LF line ends work.
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        // Returns null only when the stream ended before any character arrived; an empty string is
        // a blank line, which ends the headers.
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }

    /** Puts an ICY metadata block with the entry's title after every ICY_METAINT bytes. */
    private static final class IcyOutputStream extends OutputStream {
        private final OutputStream out;
        private final Entry entry;
        /**
         * Body bytes left before the next metadata block; the count carries across write calls.
         */
        private int untilMeta = ICY_METAINT;
        /**
         * The last title sent on this connection, so an unchanged title costs one zero byte per
         * block.
         */
        private String sentTitle;

        IcyOutputStream(OutputStream out, Entry entry) {
            this.out = out;
            this.entry = entry;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                // A write that crosses a boundary is split. For example, 20000 bytes on a fresh
                // stream go out as 16000 bytes, a metadata block, then 4000 bytes, leaving 12000
                // until the next block.
                int n = Math.min(len, untilMeta);
                out.write(b, off, n);
                off += n;
                len -= n;
                untilMeta -= n;
                if (untilMeta == 0) {
                    writeMeta();
                    untilMeta = ICY_METAINT;
                }
            }
        }

        /** The title is sent when it changed; an empty block (one zero byte) otherwise. */
        private void writeMeta() throws IOException {
            String title = entry.icyTitle;
            if (title == null || title.equals(sentTitle)) {
                out.write(0);
                return;
            }
            sentTitle = title;
            // Apostrophes in the title become U+2019 so they cannot end the quoted StreamTitle
            // value early.
            byte[] text = ("StreamTitle='" + title.replace("'", "\u2019") + "';").getBytes(StandardCharsets.UTF_8);
            // The length byte counts 16-byte units, so the text is padded with zeros to a multiple
            // of 16; for example, 40 bytes become 3 blocks of 48 bytes. At most 255 blocks (4080
            // bytes) are sent, and longer text is cut off.
            int blocks = (text.length + 15) / 16;
            if (blocks > 255) blocks = 255;
            byte[] meta = new byte[1 + blocks * 16];
            meta[0] = (byte) blocks;
            System.arraycopy(text, 0, meta, 1, Math.min(text.length, blocks * 16));
            out.write(meta);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }
}
