/*
 * Stand-ins for the outside web services the app calls, on this machine: one server program for
 * all of them, listening on 127.0.0.1 ports 80 (http) and 443 (https) and answering by the Host
 * header. The app keeps its URLs; the JVMs that run it resolve these host names to 127.0.0.1
 * through the hosts file made here (-Djdk.net.hosts.file) and trust the local certificate
 * authority made here (-Djavax.net.ssl.trustStore); a name not in the file does not resolve, so
 * nothing reaches the network. The services, each in its own class:
 *   radio directory (RadioBrowser), stream servers (RadioStreams), RadioAPI now playing (RadioApi),
 *   Deezer, iTunes, Last.fm, MusicBrainz, Cover Art Archive, image hosts and the meta lookups
 *   (MusicLookups), LRCLIB and chartlyrics (Lyrics), Bing image search for device photos
 *   (ImageSearch), the store backend and web store page (StoreBackend).
 * Their data is in stubs/webstubs/data.
 *
 * Usage (class path: target/classes):
 *   java webstubs.WebStubs setup [DIR]             make DIR/hosts, the CA, the server certificate and
 *                                                  DIR/truststore.p12 (DIR: target/webstubs)
 *   java webstubs.WebStubs start [DIR] [--with-parent]
 *                                                  setup, then run the servers in the background
 *                                                  (log DIR/webstubs.log, pid DIR/webstubs.pid) unless
 *                                                  they already run; --with-parent: they stop when the
 *                                                  process that ran this command ends (the Maven build),
 *                                                  or, when they ran already, not before it ends
 *   java webstubs.WebStubs serve [DIR] [--until-exit PID]   run them in the foreground
 *   java webstubs.WebStubs stop [DIR]              stop the background servers
 * A JVM may also run them itself: WebStubs.ensureRunning().
 */
package webstubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebStubs {

    static final String PASSWORD = "webstubs";
    static final String CA_ALIAS = "webstubs-ca";

    /** The hosts served besides the stream hosts of stations.json, with the service that answers. */
    private static final String[][] HOSTS = {
            // first: the reverse lookup of 127.0.0.1 gives the first name, and the radio directory
            // turns the addresses of all.api.radio-browser.info back into names
            {"de1.api.radio-browser.info", "radio-browser"},
            {"all.api.radio-browser.info", "radio-browser"},
            {"openapi.streamafrica.cloud", "radioapi"},
            {"api.deezer.com", "deezer"},
            {"e-cdns-images.dzcdn.net", "images"},
            {"itunes.apple.com", "itunes"},
            {"is1-ssl.mzstatic.com", "images"},
            {"ws.audioscrobbler.com", "lastfm"},
            {"lastfm.freetls.fastly.net", "images"},
            {"musicbrainz.org", "musicbrainz"},
            {"coverartarchive.org", "coverart"},
            {"lrclib.net", "lrclib"},
            {"api.chartlyrics.com", "chartlyrics"},
            {"www.bing.com", "bing"},
            {ImageSearch.SHOP, "pictures"},
            {ImageSearch.REVIEWS, "pictures"},
            {"assets.example", "assets"},
            {"store.example", "store-page"},
            {"dev-store.example", "store-page"},
    };

    private static volatile Services running;
    private static volatile File caPem;

    private WebStubs() {
    }

    /** The servers' state: data and handlers. */
    static final class Services {
        final Catalog catalog;
        final Stations stations;
        final Map<String, Http.Handler> byHost = new LinkedHashMap<>();
        final MusicLookups lookups;
        final List<Http> listeners = new ArrayList<>();

        Services(File data) throws IOException {
            catalog = new Catalog(data);
            stations = new Stations(data, catalog);
            lookups = new MusicLookups(catalog);
            Lyrics lyrics = new Lyrics(catalog);
            ImageSearch images = new ImageSearch(data);
            StoreBackend store = new StoreBackend(data);
            Map<String, Http.Handler> services = new LinkedHashMap<>();
            services.put("radio-browser", new RadioBrowser(stations));
            services.put("radioapi", new RadioApi(stations));
            services.put("deezer", lookups.deezer);
            services.put("itunes", lookups.itunes);
            services.put("lastfm", lookups.lastfm);
            services.put("musicbrainz", lookups.musicbrainz);
            services.put("coverart", lookups.coverArt);
            services.put("images", lookups.images);
            services.put("lrclib", lyrics.lrclib);
            services.put("chartlyrics", lyrics.chartlyrics);
            services.put("bing", images.bing);
            services.put("pictures", images.pictures);
            services.put("assets", store.assets);
            services.put("store-page", store.page);
            for (String[] h : HOSTS) byHost.put(h[0], services.get(h[1]));
            RadioStreams streams = new RadioStreams(stations);
            for (String host : stations.hosts.values()) byHost.put(host, streams);
        }

        void handle(Http.Request rq, Http.Response rs) throws Exception {
            String path = rq.path;
            if (path.equals("/__webstubs")) {
                rs.text(200, "text/plain; charset=utf-8", "webstubs " + String.join(" ", byHost.keySet()) + "\n");
                return;
            }
            if (path.startsWith("/__webstubs/hold/")) {
                // another build uses these servers: they stay until its process ends too
                hold(Long.parseLong(path.substring("/__webstubs/hold/".length())));
                rs.text(200, "text/plain", "held\n");
                return;
            }
            if (path.equals("/__webstubs/ca.pem")) {
                File ca = caPem;
                if (ca == null || !ca.isFile()) rs.text(404, "text/plain", "no CA");
                else rs.send(200, "application/x-pem-file", Files.readAllBytes(ca.toPath()));
                return;
            }
            Http.Handler h = path.startsWith("/api/meta/") ? lookups.meta : byHost.get(rq.host);
            try {
                if (h == null) {
                    rs.text(404, "text/plain; charset=utf-8", "no stand-in for host " + rq.host);
                } else {
                    h.handle(rq, rs);
                }
            } finally {
                log(rq.method + " " + rq.url() + " -> " + rs.status);
            }
        }
    }

    /** Processes the background servers wait for; they stop when the last has ended (none: they run on). */
    private static final java.util.Set<Long> holders = new java.util.HashSet<>();
    /** Set for servers started to stop with their build (serve --until-exit); others ignore holds. */
    private static volatile boolean autoStop;

    private static void hold(long pid) {
        java.util.Optional<ProcessHandle> h = ProcessHandle.of(pid);
        synchronized (holders) {
            if (!autoStop || !h.isPresent() || !holders.add(pid)) return;
        }
        h.get().onExit().thenRun(() -> {
            synchronized (holders) {
                holders.remove(pid);
                if (!holders.isEmpty()) return;
            }
            log("process " + pid + " ended, and no other holds the servers: stopping");
            System.exit(0);
        });
    }

    static Catalog catalog() {
        return running.catalog;
    }

    static void log(String message) {
        System.out.println("[webstubs " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "] " + message);
    }

    // ------------------------------------------------------------------ where things are

    static File dataDir() {
        String p = System.getProperty("webstubs.data");
        if (p != null) return new File(p);
        File cwd = new File(System.getProperty("user.dir"));
        for (File d = cwd; d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/webstubs/data");
            if (f.isDirectory()) return f;
        }
        return new File(cwd, "stubs/webstubs/data");
    }

    static File defaultDir() {
        String p = System.getProperty("webstubs.dir");
        if (p != null) return new File(p);
        return new File(dataDir().getParentFile().getParentFile().getParentFile(), "target/webstubs");
    }

    static int httpPort() {
        return Integer.getInteger("webstubs.httpPort", 80);
    }

    static int httpsPort() {
        return Integer.getInteger("webstubs.httpsPort", 443);
    }

    /** Every name the servers answer for. */
    static List<String> hostNames(File data) throws IOException {
        List<String> names = new ArrayList<>();
        for (String[] h : HOSTS) names.add(h[0]);
        Map<String, Object> stations = Json.object(Json.parse(Catalog.read(new File(data, "stations.json"))));
        for (Object host : Json.object(stations.get("hosts")).values()) names.add(String.valueOf(host));
        return names;
    }

    // ------------------------------------------------------------------ setup

    /** The hosts file, the CA, the server's certificate for all the names, and the truststore. */
    static void setup(File dir) throws Exception {
        File data = dataDir();
        List<String> names = hostNames(data);
        dir.mkdirs();
        StringBuilder hosts = new StringBuilder("# made by webstubs.WebStubs setup: the stand-ins' names on this machine\n");
        for (String n : names) hosts.append("127.0.0.1 ").append(n).append('\n');
        hosts.append("127.0.0.1 localhost\n");
        try {
            String self = InetAddress.getLocalHost().getHostName();
            if (!self.equals("localhost") && !names.contains(self)) hosts.append("127.0.0.1 ").append(self).append('\n');
        } catch (Exception ignored) {
            // no name of its own
        }
        Files.write(new File(dir, "hosts").toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));

        File stamp = new File(dir, "certs.stamp");
        String want = String.join(",", names);
        File ca = new File(dir, "ca.p12"), pem = new File(dir, "ca.pem"), server = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        boolean fresh = stamp.isFile() && new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).equals(want)
                && ca.isFile() && pem.isFile() && server.isFile() && trust.isFile();
        if (fresh) return;
        if (!ca.isFile() || !pem.isFile()) {
            ca.delete();
            keytool(dir, "-genkeypair", "-alias", CA_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=webstubs local CA", "-ext", "bc:c", "-ext", "KeyUsage=keyCertSign,cRLSign",
                    "-keystore", ca.getName(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool(dir, "-exportcert", "-rfc", "-alias", CA_ALIAS, "-keystore", ca.getName(), "-storepass", PASSWORD,
                    "-file", pem.getName());
        }
        server.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String n : names) san.append("dns:").append(n).append(',');
        san.append("dns:localhost,ip:127.0.0.1");
        keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=webstubs", "-keystore", server.getName(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(dir, "-certreq", "-alias", "server", "-keystore", server.getName(), "-storepass", PASSWORD, "-file", "server.csr");
        keytool(dir, "-gencert", "-alias", CA_ALIAS, "-keystore", ca.getName(), "-storepass", PASSWORD, "-infile", "server.csr",
                "-outfile", "server.pem", "-rfc", "-validity", "825", "-ext", san.toString(),
                "-ext", "KeyUsage=digitalSignature,keyEncipherment", "-ext", "ExtendedKeyUsage=serverAuth");
        keytool(dir, "-importcert", "-noprompt", "-alias", CA_ALIAS, "-file", pem.getName(), "-keystore", server.getName(),
                "-storepass", PASSWORD);
        keytool(dir, "-importcert", "-noprompt", "-alias", "server", "-file", "server.pem", "-keystore", server.getName(),
                "-storepass", PASSWORD);
        trust.delete();
        addTrusted(trust, "webstubs-ca", Files.readAllBytes(pem.toPath()));
        Files.write(stamp.toPath(), want.getBytes(StandardCharsets.UTF_8));
        log("made the hosts file, the CA and the certificate for " + names.size() + " names in " + dir);
    }

    private static void keytool(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) cmd.add(a);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    /** Adds a certificate (PEM) to the truststore, making the store when there is none. */
    static void addTrusted(File trust, String alias, byte[] pem) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (trust.isFile()) {
            try (InputStream in = new FileInputStream(trust)) {
                ks.load(in, PASSWORD.toCharArray());
            }
        } else {
            ks.load(null, null);
        }
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(pem));
        ks.setCertificateEntry(alias, cert);
        try (OutputStream out = new FileOutputStream(trust)) {
            ks.store(out, PASSWORD.toCharArray());
        }
    }

    // ------------------------------------------------------------------ running

    /** Starts the servers in this JVM; they run on daemon threads until stopServers. */
    static synchronized Services startServers(File dir) throws Exception {
        if (running != null) return running;
        File data = dataDir();
        Services services = new Services(data);
        caPem = new File(dir, "ca.pem");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        ExecutorService pool = Http.newPool();
        try {
            services.listeners.add(Http.listen(loopback, httpPort(), null, services::handle, pool));
            services.listeners.add(Http.listen(loopback, httpsPort(), tls.getServerSocketFactory(), services::handle, pool));
        } catch (IOException e) {
            for (Http h : services.listeners) h.close();
            throw e;
        }
        running = services;
        log("serving " + services.byHost.size() + " hosts on 127.0.0.1:" + httpPort() + " and :" + httpsPort()
                + " (" + services.stations.stations.size() + " stations, " + services.catalog.tracks.size() + " songs)");
        return services;
    }

    static synchronized void stopServers() {
        if (running == null) return;
        for (Http h : running.listeners) h.close();
        running = null;
    }

    /** Whether stand-in servers answer on this machine's port 80 (in this JVM or another). */
    static boolean answering() {
        return get("/__webstubs") != null;
    }

    private static String get(String path) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), httpPort()), 2000);
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: webstubs\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int body = answer.indexOf("\r\n\r\n");
            if (!answer.startsWith("HTTP/1.1 200") || body < 0) return null;
            String text = answer.substring(body + 4);
            return path.equals("/__webstubs") && !text.startsWith("webstubs") ? null : text;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Makes sure the stand-ins answer: when none run on this machine, makes the certificates (if
     * needed) and starts them in this JVM. For a JVM started with the hosts file and truststore of
     * the default directory (target/webstubs).
     */
    public static synchronized void ensureRunning() throws Exception {
        if (running != null || answering()) return;
        File dir = defaultDir();
        setup(dir);
        startServers(dir);
    }

    public static void main(String[] args) throws Exception {
        String cmd = args.length > 0 ? args[0] : "serve";
        File dir = args.length > 1 && !args[1].startsWith("--") ? new File(args[1]).getAbsoluteFile() : defaultDir();
        long untilExit = -1;
        boolean withParent = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--until-exit") && i + 1 < args.length) untilExit = Long.parseLong(args[++i]);
            if (args[i].equals("--with-parent")) withParent = true;
        }
        switch (cmd) {
            case "setup":
                setup(dir);
                break;
            case "start":
                setup(dir);
                try {
                    start(dir, withParent);
                } catch (IOException e) {
                    // the build goes on; what reaches the stand-ins will fail
                    log("WARNING: the stand-ins for the web services are not running: " + e.getMessage());
                }
                break;
            case "serve":
                serve(dir, untilExit);
                break;
            case "stop":
                stop(dir);
                break;
            default:
                System.err.println("usage: webstubs.WebStubs setup|start|serve|stop [DIR] [--with-parent] [--until-exit PID]");
                System.exit(2);
        }
    }

    private static void serve(File dir, long untilExit) throws Exception {
        setup(dir);
        startServers(dir);
        File pid = new File(dir, "webstubs.pid");
        Files.write(pid.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim()
                        .equals(String.valueOf(ProcessHandle.current().pid()))) {
                    pid.delete();
                }
            } catch (IOException ignored) {
            }
        }));
        if (untilExit > 0) {
            if (!ProcessHandle.of(untilExit).isPresent()) System.exit(0);
            autoStop = true;
            hold(untilExit);
        }
        log("ready");
        Thread.currentThread().join();
    }

    private static void start(File dir, boolean withParent) throws Exception {
        setup(dir);
        if (answering()) {
            // servers of another checkout or an earlier start: trust their CA too
            String pem = get("/__webstubs/ca.pem");
            if (pem != null && pem.contains("BEGIN CERTIFICATE")) {
                addTrusted(new File(dir, "truststore.p12"), "webstubs-ca-running", pem.getBytes(StandardCharsets.UTF_8));
            }
            if (withParent) {
                // the running servers wait for this build as well
                ProcessHandle.current().parent().ifPresent(p -> get("/__webstubs/hold/" + p.pid()));
            }
            log("already running on this machine");
            return;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dwebstubs.data=" + dataDir().getAbsolutePath());
        cmd.add("-Dwebstubs.httpPort=" + httpPort());
        cmd.add("-Dwebstubs.httpsPort=" + httpsPort());
        cmd.add(WebStubs.class.getName());
        cmd.add("serve");
        cmd.add(dir.getPath());
        if (withParent) {
            cmd.add("--until-exit");
            cmd.add(String.valueOf(ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(-1L)));
        }
        File logFile = new File(dir, "webstubs.log");
        Process p = new ProcessBuilder(cmd)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
                .redirectErrorStream(true)
                .start();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            if (answering()) {
                log("started (pid " + p.pid() + ", log " + logFile + ")");
                return;
            }
            if (!p.isAlive()) break;
            Thread.sleep(200);
        }
        p.destroy();
        String tail = logFile.isFile() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
        throw new IOException("the stand-in servers did not start; " + logFile + ":\n"
                + tail.substring(Math.max(0, tail.length() - 2000)));
    }

    private static void stop(File dir) throws Exception {
        File pid = new File(dir, "webstubs.pid");
        if (!pid.isFile()) {
            log("not running from " + dir);
            return;
        }
        long id = Long.parseLong(new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim());
        java.util.Optional<ProcessHandle> h = ProcessHandle.of(id);
        if (h.isPresent()) {
            h.get().destroy();
            h.get().onExit().get();
            log("stopped " + id);
        }
        pid.delete();
    }
}
