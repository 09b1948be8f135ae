/*
 * Part of the stand-ins for the outside web services (see WebStubs): a small HTTP/1.1 server on
 * plain sockets, for http (port 80) and https (port 443, TLS from a keystore). It is written here
 * rather than taken from com.sun.net.httpserver because the stream servers it stands in for send
 * header names in their own case ("icy-metaint"), stream bodies without a length and answer with
 * HTTP/1.0, which that server does not allow. One request per connection (Connection: close).
 */
package webstubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

final class Http {

    /** Answers one request; writes its answer through the response. */
    interface Handler {
        void handle(Request request, Response response) throws Exception;
    }

    static final class Request {
        String method;
        /** Path without the query, not decoded. */
        String path;
        String rawQuery = "";
        String version;
        /** Host header without the port, lower case. */
        String host = "";
        boolean https;
        String remote;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** First value of a query parameter, decoded, or null. */
        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String param(String name, String fallback) {
            String value = param(name);
            return value == null ? fallback : value;
        }

        int intParam(String name, int fallback) {
            try {
                String value = param(name);
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean boolParam(String name, boolean fallback) {
            String value = param(name);
            if (value == null || value.isEmpty()) return fallback;
            return value.equalsIgnoreCase("true") || value.equals("1");
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The decoded path segments after the given prefix ("/json/stations/byname/x y" -> ...). */
        String decodedPath() {
            return decode(path, false);
        }

        String url() {
            return (https ? "https://" : "http://") + host + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
        }
    }

    static final class Response {
        private final OutputStream out;
        private final boolean head;
        private boolean started;
        int status = 200;
        String reason = "OK";
        String version = "HTTP/1.1";
        final List<String[]> headers = new ArrayList<>();

        Response(OutputStream out, boolean head) {
            this.out = out;
            this.head = head;
        }

        Response header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        Response status(int code, String text) {
            status = code;
            reason = text;
            return this;
        }

        boolean started() {
            return started;
        }

        void send(int code, String contentType, byte[] body) throws IOException {
            status(code, reasonOf(code));
            header("Content-Type", contentType);
            header("Content-Length", String.valueOf(body.length));
            writeHead();
            if (!head) out.write(body);
            out.flush();
        }

        void text(int code, String contentType, String body) throws IOException {
            send(code, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        void json(int code, Object value) throws IOException {
            text(code, "application/json; charset=utf-8", Json.write(value));
        }

        void redirect(int code, String location) throws IOException {
            header("Location", location);
            text(code, "text/plain; charset=utf-8", "See " + location);
        }

        /** Writes the status line and headers; the body is written to the stream after. */
        OutputStream stream() throws IOException {
            writeHead();
            out.flush();
            return out;
        }

        private void writeHead() throws IOException {
            if (started) return;
            started = true;
            StringBuilder sb = new StringBuilder();
            sb.append(version).append(' ').append(status).append(' ').append(reason).append("\r\n");
            for (String[] h : headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    static String reasonOf(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 307: return "Temporary Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            // Codes not in this table go out with the reason phrase "Status" rather than their
            // standard phrase, for example for 418 or 502.
            default: return "Status";
        }
    }

    private final ServerSocket socket;
    private final boolean https;
    private final Handler handler;
    private final ExecutorService pool;
    private volatile boolean closed;

    private Http(ServerSocket socket, boolean https, Handler handler, ExecutorService pool) {
        this.socket = socket;
        this.https = https;
        this.handler = handler;
        this.pool = pool;
    }

    /** Listens on address:port, plain or (with a factory) TLS, and serves on the pool's threads. */
    static Http listen(InetAddress address, int port, SSLServerSocketFactory tls, Handler handler,
                       ExecutorService pool) throws IOException {
        ServerSocket s;
        if (tls != null) {
            s = tls.createServerSocket();
            ((SSLServerSocket) s).setNeedClientAuth(false);
        } else {
            s = new ServerSocket();
        }
        s.setReuseAddress(true);
        s.bind(new java.net.InetSocketAddress(address, port), 100);
        Http http = new Http(s, tls != null, handler, pool);
        Thread accept = new Thread(http::acceptLoop, "webstubs-accept-" + port);
        accept.setDaemon(true);
        accept.start();
        return http;
    }

    static ExecutorService newPool() {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webstubs-conn");
            t.setDaemon(true);
            return t;
        });
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            Request request = read(in, out);
            if (request == null) return;
            request.https = https;
            request.remote = c.getInetAddress().getHostAddress();
            // a streamed answer may run for as long as the client listens
            c.setSoTimeout(0);
            Response response = new Response(out, "HEAD".equals(request.method));
            try {
                handler.handle(request, response);
            } catch (IOException e) {
                // the client went away
            } catch (Exception e) {
                WebStubs.log("error on " + request.method + " " + request.url() + ": " + e);
                if (!response.started()) {
                    // A 500 is sent only while the head is unwritten. Once a handler has started
                    // its answer, the client just sees the connection close.
                    response.text(500, "text/plain; charset=utf-8", "server error: " + e);
                }
            }
            out.flush();
        } catch (Exception ignored) {
            // broken connection or TLS handshake failure
        }
    }

    private static Request read(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        Request r = new Request();
        r.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        // A request line with no version is read as HTTP/1.0. The answer still uses the Response's
        // version, which is HTTP/1.1 unless a handler changes it.
        r.version = parts.length > 2 ? parts[2] : "HTTP/1.0";
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("://") + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.rawQuery = q < 0 ? "" : target.substring(q + 1);
        for (String pair : r.rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            r.query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            // A repeated header name keeps only its last value instead of joining the values.
            // Lines with no colon, or with the colon first, are skipped.
            r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        String host = r.header("host");
        if (host != null) {
            host = host.toLowerCase(Locale.ROOT);
            if (host.startsWith("[")) {
                int end = host.indexOf(']');
                host = end > 0 ? host.substring(1, end) : host;
            } else if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            r.host = host;
        }
        if ("100-continue".equalsIgnoreCase(r.header("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        String length = r.header("content-length");
        String chunked = r.header("transfer-encoding");
        if (length != null) {
            // A Content-Length that is not a decimal int throws here. serve then closes the
            // connection with no 400 answer. If the client closes early, readNBytes returns fewer
            // bytes than announced.
            int n = Integer.parseInt(length.trim());
            r.body = in.readNBytes(n);
        } else if (chunked != null && chunked.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int semi = size.indexOf(';');
                // Chunk extensions after ';' are ignored. Trailer lines are read and dropped
                // rather than added to the headers.
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
            r.body = body.toByteArray();
        }
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            // A CR byte is dropped anywhere in a line, not only right before the LF.
            if (b != '\r') line.write(b);
            if (line.size() > 65536) throw new IOException("line too long");
        }
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    static String xml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
