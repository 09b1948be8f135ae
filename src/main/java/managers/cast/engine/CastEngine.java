/*
 * Runs discovery and cast sessions behind a process-wide singleton. Discovery is one daemon thread
 * that repeats SSDP and mDNS rounds until its deadline, merging results into found under that
 * map's lock. Session work (connect, load, transport commands, polling) is queued on a single
 * scheduled thread, which alone touches the renderer, server and Flow fields. Public calls change
 * volatile state under the engine's lock and bump generation before posting work, and each task
 * compares the generation it captured before acting. Listeners are called on whichever thread made
 * the change.
 */
package managers.cast.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import managers.cast.BassTapFactory;
import managers.cast.CastArtFactory;
import managers.cast.MusicServiceGate;
import managers.cast.dlna.DlnaControl;
import managers.cast.dlna.DlnaDescription;
import managers.cast.dlna.SamsungTvInfo;
import managers.cast.dlna.Ssdp;
import managers.cast.stream.FlowPcmSource;
import managers.cast.stream.PcmHttpServer;
import managers.cast.stream.PcmSource;

/**
 * Casts what the app plays to a device on the local network.
 *
 * Finds DLNA media renderers (SSDP search on the Wi-Fi network and to the address saved in
 * {@code manual_dlna_ip}) and Chromecasts (mDNS on the Wi-Fi network), and offers the phone
 * itself and a renderer simulated inside the app. A session sends the selected song, at the pitch the app plays it, as
 * PCM in a WAV stream that a small HTTP server on the phone serves; the device is driven with
 * AVTransport calls and polled for its position. The app's transport (play, pause, seek, next
 * track) is mirrored to the device while casting, and local playback is paused for the session
 * and handed back when it stops. In Flow mode the queue goes out as one continuous stream.
 *
 * Chromecasts are listed when found, but a session with one ends in ERROR: their own protocol
 * (Cast V2 over TLS with a receiver app) is not part of this engine.
 *
 * Listener callbacks come from the engine's threads, not the main thread.
 */
public class CastEngine {

    private static final String TAG = CastEngine.class.getName();

    /**
     * connectTo moves the state to CONNECTING from any state. The session thread then moves it to
     * CASTING or ERROR, and only stopCasting returns it to IDLE.
     */
    public enum SessionState { IDLE, CONNECTING, CASTING, ERROR }

    /**
     * onDevicesChanged reaches both registered listeners and discovery clients; the other two
     * callbacks reach only listeners added with addListener.
     */
    public interface Listener {
        void onDevicesChanged();

        void onSessionChanged(SessionState state, CastDevice432 device);

        void onRemotePositionChanged(long positionMs);
    }

    /** Opens the PCM the device is sent: of a media item, or of one item of a Flow queue. */
    public interface TapFactory {
        /**
         * load wraps both calls in suppliers handed to the HTTP server, so they are not called
         * while load runs.
         */
        PcmSource create(MediaInfo432 media) throws Exception;

        PcmSource createForFlowItem(FlowPcmSource.Item item) throws Exception;
    }

    /** Cover JPEG for a song, or null. */
    public interface ArtProvider {
        byte[] artJpegFor(String sourcePathOrUrl);
    }

    private static final String KEY_MANUAL_DLNA_IP = "manual_dlna_ip";
    private static final String CHROMECAST_UNSUPPORTED =
            "Chromecast playback is not available, only DLNA devices can play the cast";
    /** One discovery run: three searches, 5 s apart, matching the sheet's 15 s spinner. */
    private static final long DISCOVERY_WINDOW_MS = 15000;
    private static final long SEARCH_EVERY_MS = 5000;
    private static final int SSDP_WAIT_MS = 3000;
    private static final int MDNS_WAIT_MS = 1500;
    private static final int MANUAL_PROBE_TRIES = 3;
    /**
     * The poll runs with a fixed delay, so a slow device answer pushes later polls back instead of
     * stacking them.
     */
    private static final long POLL_MS = 1000;
    /**
     * The number of consecutive failed polls that ends the session; one successful poll resets the
     * count.
     */
    private static final int POLL_FAILURES_TO_ERROR = 3;
    /** A stop this close to the end of the track counts as the track having ended. */
    private static final long END_MARGIN_MS = 4000;
    /**
     * Matches "tv" only as a whole word, in any case: "Living Room TV" and "Smart-TV" match,
     * "TVision" does not.
     */
    private static final Pattern TV_WORD = Pattern.compile("\\btv\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Volatile for the double-checked creation in getInstance.
     */
    private static volatile CastEngine instance;

    private final Context appContext;
    private final LocalPlaybackGate gate;
    private final TapFactory tapFactory;
    private final ArtProvider artProvider;

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Clients that asked for discovery, kept apart from listeners so that stopDiscovery can end
     * the search when the last one leaves.
     */
    private final CopyOnWriteArrayList<Listener> discoveryClients = new CopyOnWriteArrayList<>();
    private final CastDevice432 phone;
    private final CastDevice432 simulated;
    /** Devices found on the network, by key. */
    private final Map<String, CastDevice432> found = new LinkedHashMap<>();
    /** Description locations already read, with the key of their device. */
    private final Map<String, String> knownLocations = new LinkedHashMap<>();

    /** Session work runs here, one task at a time: commands, loads and position polls. */
    private final ScheduledExecutorService session = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cast session");
        // A daemon thread, so a pending poll never keeps the process alive.
        t.setDaemon(true);
        return t;
    });

    private volatile SessionState state = SessionState.IDLE;
    private volatile CastDevice432 activeDevice;
    private volatile MediaInfo432 activeMedia;
    private volatile String lastError;
    private volatile SamsungTvInfo manualProbeSamsungInfo;
    /**
     * Atomic because switchToCurrentMedia can run on any thread.
     */
    private final AtomicLong mediaSwitchCount = new AtomicLong();
    private volatile boolean remotePlaying;
    private volatile boolean remotePaused;
    private volatile long remotePositionMs;
    private volatile long remoteDurationMs = -1;
    /** Bumped by every connect and stop; session tasks of an older generation do nothing. */
    private int generation;

    /**
     * Both fields are guarded by the engine's lock. discoveryThread is non-null while a run is
     * active, and a discoveryUntil of 0 means a stop was asked for.
     */
    private Thread discoveryThread;
    private long discoveryUntil;

    // Owned by the session thread.
    private Renderer renderer;
    private PcmHttpServer server;
    private String streamUrl;
    private float streamPitch;
    /**
     * A non-null flowItems means a Flow stream is loaded. flowStarts holds each item's offset in
     * that stream, flowTotalMs their sum, and flowIndex the item the device is playing.
     */
    private List<FlowPcmSource.Item> flowItems;
    private long[] flowStarts;
    private long flowTotalMs;
    private int flowIndex;
    private ScheduledFuture<?> poll;
    private int pollFailures;
    /**
     * These three let poll recognise a PLAYING-to-stopped change near the end, once per track.
     */
    private String lastTransport;
    private long lastStreamPositionMs;
    private boolean endHandled;

    CastEngine(Context appContext, LocalPlaybackGate gate, TapFactory tapFactory, ArtProvider artProvider) {
        this.appContext = appContext;
        this.gate = gate;
        this.tapFactory = tapFactory;
        this.artProvider = artProvider;
        // The phone and the simulated renderer always exist and are never put in found, so
        // discovery can never drop them.
        phone = new CastDevice432(Build.MODEL, CastDevice432.Protocol.LOCAL, CastDevice432.Type.PHONE,
                null, "phone", null);
        simulated = new CastDevice432("Simulated renderer", CastDevice432.Protocol.SIMULATED,
                CastDevice432.Type.SPEAKER, null, "simulated", null);
    }

    /** The engine, created on first use with the app's playback gate, PCM taps and covers. */
    public static CastEngine getInstance(Context context) {
        // The fast path takes no lock; the synchronized block makes sure only one engine is
        // created when several threads arrive together.
        CastEngine engine = instance;
        if (engine != null) return engine;
        synchronized (CastEngine.class) {
            if (instance == null) {
                // Only the application context is kept, so the singleton holds no activity.
                Context app = context.getApplicationContext();
                instance = new CastEngine(app, new MusicServiceGate(app), new BassTapFactory(), new CastArtFactory(app));
            }
            return instance;
        }
    }

    /** The engine if it was created; never creates it. */
    public static CastEngine peekInstance() {
        return instance;
    }

    /**
     * The now-playing line of a cast, as sent in the ICY metadata of a live stream: "Artist -
     * Title", or whichever of the two is known; null when neither is.
     */
    public static String icyTitleFor(String title, String artist) {
        // Blank strings count as missing, and values are trimmed: (" Song ", "Band") gives "Band -
        // Song".
        boolean hasTitle = title != null && title.trim().length() > 0;
        boolean hasArtist = artist != null && artist.trim().length() > 0;
        if (hasTitle && hasArtist) return artist.trim() + " - " + title.trim();
        if (hasTitle) return title.trim();
        if (hasArtist) return artist.trim();
        return null;
    }

    // ---- listeners ----------------------------------------------------------

    public void addListener(Listener listener) {
        // The same listener added twice keeps one entry, and null is ignored. The copy-on-write
        // list lets notifications run while another thread adds or removes.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyDevices() {
        // Copied into a set so that a listener registered both ways is told only once.
        Set<Listener> all = new HashSet<>(listeners);
        all.addAll(discoveryClients);
        for (Listener l : all) {
            // A listener that throws is logged, and the others are still told.
            try {
                l.onDevicesChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifySession(SessionState s, CastDevice432 device) {
        for (Listener l : listeners) {
            try {
                l.onSessionChanged(s, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyPosition(long positionMs) {
        for (Listener l : listeners) {
            try {
                l.onRemotePositionChanged(positionMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- state --------------------------------------------------------------

    /** Connecting or casting: the app's transport goes to the device. */
    public boolean isSessionActive() {
        // state is read once into a local, so both checks see the same value.
        SessionState s = state;
        return s == SessionState.CONNECTING || s == SessionState.CASTING;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isRemotePlaying() {
        return remotePlaying;
    }

    public boolean isRemotePaused() {
        return remotePaused;
    }

    /** The device of the session, also after it ended in ERROR; null when idle. */
    public CastDevice432 getActiveDevice() {
        return activeDevice;
    }

    public MediaInfo432 getActiveMedia() {
        return activeMedia;
    }

    public String getLastError() {
        return lastError;
    }

    /** Length of the track playing on the device; -1 when unknown. */
    public long getRemoteDurationMs() {
        return remoteDurationMs;
    }

    /** Counts the media switches asked of the session (a new track while casting). */
    public long getMediaSwitchCount() {
        return mediaSwitchCount.get();
    }

    /** The Samsung TV that answered the last manual-address probe without a renderer; else null. */
    public SamsungTvInfo getManualProbeSamsungInfo() {
        return manualProbeSamsungInfo;
    }

    /** The phone, the simulated renderer, then the devices found. */
    public List<CastDevice432> getDevices() {
        // A fresh list on each call. found is copied under its own lock, which also guards
        // knownLocations, so discovery can keep adding meanwhile.
        List<CastDevice432> list = new ArrayList<>();
        list.add(phone);
        list.add(simulated);
        synchronized (found) {
            list.addAll(found.values());
        }
        return list;
    }

    // ---- discovery ----------------------------------------------------------

    /**
     * Searches for devices for the next 15 s (again from now when already searching); listener is
     * told of each change of the list.
     */
    public void startDiscovery(Listener listener) {
        // A client already present is not added twice. A null listener is allowed and only extends
        // the window; discover's finally block relies on this.
        if (listener != null && !discoveryClients.contains(listener)) discoveryClients.add(listener);
        synchronized (this) {
            // Each call pushes the deadline to 15 s from now. A thread that is already running
            // just keeps going until the later deadline.
            discoveryUntil = System.currentTimeMillis() + DISCOVERY_WINDOW_MS;
            if (discoveryThread != null) return;
            discoveryThread = new Thread(this::discover, "cast discovery");
            discoveryThread.setDaemon(true);
            discoveryThread.start();
        }
    }

    /** Stops telling listener; the search ends when nobody is left. */
    public void stopDiscovery(Listener listener) {
        discoveryClients.remove(listener);
        if (discoveryClients.isEmpty()) {
            synchronized (this) {
                // Setting 0 stops the running loop at its next round check and marks the run as
                // not completed, so no device is dropped.
                discoveryUntil = 0;
            }
        }
    }

    private void discover() {
        // Keys of devices that answered during this run; dropUnseen keeps only these when the run
        // completes.
        Set<String> seen = new HashSet<>();
        boolean completed = false;
        try {
            while (true) {
                long roundStart = System.currentTimeMillis();
                synchronized (this) {
                    // The deadline is checked only at the start of each round, so a stop takes
                    // effect after the current searches and sleep. With the 15 s window, rounds
                    // start at about 0, 5 and 10 s.
                    if (roundStart >= discoveryUntil) {
                        completed = discoveryUntil > 0;
                        break;
                    }
                }
                // Multicast goes out only on the Wi-Fi connection; the manual address is asked directly.
                NetworkInterface wifi = wifiInterface();
                List<InetSocketAddress> targets = new ArrayList<>();
                if (wifi != null) targets.add(Ssdp.MULTICAST);
                InetSocketAddress manual = manualTarget();
                if (manual != null) targets.add(manual);
                if (!targets.isEmpty()) searchRenderers(targets, wifi, seen);
                if (wifi != null) searchChromecasts(wifi, seen);
                // A round takes up to 3 s of SSDP plus 1.5 s of mDNS, so the sleep is usually
                // about 0.5 s. When a round runs past 5 s, the next one starts at once.
                long sleep = roundStart + SEARCH_EVERY_MS - System.currentTimeMillis();
                if (sleep > 0) Thread.sleep(sleep);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the run with completed still false, so the device list is kept.
            Thread.currentThread().interrupt();
        } finally {
            // The thread handle is cleared under the lock before the deadline is checked again, so
            // startDiscovery sees no running thread and starts a fresh run. The lock is reentrant,
            // so that call does not block here.
            synchronized (this) {
                discoveryThread = null;
                // A search again asked for while this run was ending starts the next run.
                if (System.currentTimeMillis() < discoveryUntil) startDiscovery(null);
            }
        }
        // A device that did not answer during a whole run is gone, unless it is being cast to.
        if (completed && dropUnseen(seen)) notifyDevices();
    }

    /**
     * Walks a copy of the keys so entries can be removed inside the loop. The active device is
     * always kept, so a renderer that stops answering SSDP while it plays stays listed. The
     * location entry pointing at a removed device goes too, so if the device answers again its
     * description is read again.
     */
    private boolean dropUnseen(Set<String> seen) {
        boolean changed = false;
        CastDevice432 active = activeDevice;
        synchronized (found) {
            for (String key : new ArrayList<>(found.keySet())) {
                if (seen.contains(key) || (active != null && active.key().equals(key))) continue;
                found.remove(key);
                knownLocations.values().remove(key);
                changed = true;
            }
        }
        return changed;
    }

    /** SSDP search for media renderers; each new renderer's description is read and listed. */
    private boolean searchRenderers(List<InetSocketAddress> targets, NetworkInterface wifi, final Set<String> seen) {
        // An array so the lambda can set it. It becomes true only when an answer leads to a known
        // or newly read renderer.
        final boolean[] any = {false};
        try {
            Ssdp.search(targets, wifi, SSDP_WAIT_MS, response -> {
                String key;
                synchronized (found) {
                    key = knownLocations.get(response.location);
                }
                // An unknown location is fetched without holding the lock, because that is a
                // network read. An unreadable description drops the answer before anything is
                // marked as seen.
                if (key == null) {
                    CastDevice432 device = readRenderer(response.location);
                    if (device == null) return;
                    key = device.key();
                    boolean added;
                    synchronized (found) {
                        knownLocations.put(response.location, key);
                        // Two locations can lead to one key (the same UDN). The newer object
                        // replaces the older, but listeners are told only when the key is new.
                        added = !found.containsKey(key);
                        found.put(key, device);
                    }
                    if (added) {
                        Log.d(TAG, "found " + device.name + " at " + response.location);
                        notifyDevices();
                    }
                }
                seen.add(key);
                any[0] = true;
            });
        } catch (IOException e) {
            Log.d(TAG, "SSDP search failed: " + e);
        }
        return any[0];
    }

    private CastDevice432 readRenderer(String location) {
        try {
            DlnaDescription d = DlnaDescription.fetch(location);
            String host = new URL(d.avTransportControlUrl).getHost();
            String name = d.friendlyName != null && d.friendlyName.length() > 0 ? d.friendlyName
                    : d.modelName != null ? d.modelName : host;
            // Without a UDN the location URL is the id, so the same renderer at a new location
            // counts as a new device.
            return new CastDevice432(name, CastDevice432.Protocol.DLNA,
                    isTv(d.friendlyName, d.modelName) ? CastDevice432.Type.TV : CastDevice432.Type.SPEAKER,
                    host, d.udn != null ? d.udn : location, d);
        } catch (Exception e) {
            Log.d(TAG, "no renderer description at " + location + ": " + e);
            return null;
        }
    }

    private void searchChromecasts(NetworkInterface wifi, final Set<String> seen) {
        try {
            // Each answer is listed at once, with no description to read. A device already found
            // is replaced by the new object.
            CastMdns.query(wifi, MDNS_WAIT_MS, f -> {
                // A model holding the word tv is a TV, as is the video model name tested here
                // unless it also contains "audio". Every other mDNS device is a SPEAKER.
                boolean tv = isTv(f.model) || (f.model != null
                        && f.model.toLowerCase(Locale.ROOT).contains("chromecast")
                        && !f.model.toLowerCase(Locale.ROOT).contains("audio"));
                CastDevice432 device = new CastDevice432(f.name, CastDevice432.Protocol.CAST,
                        tv ? CastDevice432.Type.TV : CastDevice432.Type.SPEAKER, f.host, f.id, null);
                boolean added;
                synchronized (found) {
                    added = !found.containsKey(device.key());
                    found.put(device.key(), device);
                }
                seen.add(device.key());
                if (added) {
                    Log.d(TAG, "found Chromecast " + device.name + " at " + device.host);
                    notifyDevices();
                }
            });
        } catch (IOException e) {
            Log.d(TAG, "mDNS search failed: " + e);
        }
    }

    /**
     * The network interface of the Wi-Fi connection as Android reports it; null when the device
     * has none (mobile data only, or no network).
     */
    private NetworkInterface wifiInterface() {
        // Takes the first Wi-Fi network whose interface is found by name and is up. A system error
        // is logged and gives null.
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                LinkProperties link = cm.getLinkProperties(network);
                if (link == null || link.getInterfaceName() == null) continue;
                NetworkInterface ni = NetworkInterface.getByName(link.getInterfaceName());
                if (ni != null && ni.isUp()) return ni;
            }
        } catch (Exception e) {
            Log.d(TAG, "no Wi-Fi interface: " + e);
        }
        return null;
    }

    /**
     * True when any non-null text holds "tv" as a word; with no texts, or only nulls, it is false.
     */
    private static boolean isTv(String... texts) {
        for (String t : texts) {
            if (t != null && TV_WORD.matcher(t).find()) return true;
        }
        return false;
    }

    /**
     * Searches the address saved in {@code manual_dlna_ip} ("host" or "host:port", port 1900 when
     * none) directly, without multicast. When no renderer answers there, asks whether a Samsung TV
     * is at that address.
     */
    public void rescanManualAddress() {
        // Cleared first so that an answer from an earlier address is never shown. An empty or
        // unreadable address ends here and starts nothing.
        manualProbeSamsungInfo = null;
        final InetSocketAddress target = manualTarget();
        if (target == null) return;
        Thread probe = new Thread(() -> {
            List<InetSocketAddress> targets = new ArrayList<>();
            targets.add(target);
            Set<String> seen = new HashSet<>();
            // Up to three direct searches of 3 s each. The first search that yields a readable or
            // already known renderer ends the probe.
            for (int i = 0; i < MANUAL_PROBE_TRIES; i++) {
                if (searchRenderers(targets, null, seen)) return;
            }
            // Tried only after three searches without a renderer. Listeners learn of a TV through
            // onDevicesChanged and read it with getManualProbeSamsungInfo.
            SamsungTvInfo samsung = SamsungTvInfo.probe(target.getAddress().getHostAddress());
            if (samsung != null) {
                manualProbeSamsungInfo = samsung;
                notifyDevices();
            }
        }, "cast manual probe");
        probe.setDaemon(true);
        probe.start();
    }

    /**
     * Returns null while MusicService.localDataBase is null.
     */
    private static InetSocketAddress manualTarget() {
        try {
            if (MusicService.localDataBase == null) return null;
            String address = MusicService.localDataBase.getString(KEY_MANUAL_DLNA_IP);
            if (address == null || address.trim().isEmpty()) return null;
            address = address.trim();
            int port = Ssdp.PORT;
            int colon = address.lastIndexOf(':');
            if (colon > 0) {
                port = Integer.parseInt(address.substring(colon + 1));
                address = address.substring(0, colon);
            }
            // getByName may need a DNS lookup, so this call can block; a host that cannot be
            // resolved gives null.
            return new InetSocketAddress(InetAddress.getByName(address), port);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- session ------------------------------------------------------------

    /**
     * Starts casting the selected media to device (the phone: stops casting). The session goes
     * CONNECTING, then CASTING, or ERROR with the reason in {@link #getLastError()}.
     */
    public void connectTo(final CastDevice432 device) {
        if (device == null) return;
        if (device.protocol == CastDevice432.Protocol.LOCAL) {
            stopCasting();
            return;
        }
        final int gen;
        final long handoverMs;
        final boolean handoverPlaying;
        synchronized (this) {
            // The new generation makes every task queued for an earlier session return without
            // acting, for example a pending poll of the previous device.
            gen = ++generation;
            // Moving a cast from one device to another goes on from where the first one was.
            boolean casting = state == SessionState.CASTING && activeMedia != null;
            // handoverMs is -1 when there is no handover, 0 for live media, and otherwise the old
            // device's last polled position. For example, casting at 42000 ms and picking another
            // renderer starts the new one at 42000.
            handoverMs = casting ? (activeMedia.isLive ? 0 : remotePositionMs) : -1;
            handoverPlaying = casting && remotePlaying;
            activeDevice = device;
            activeMedia = null;
            state = SessionState.CONNECTING;
            lastError = null;
            remotePlaying = false;
            remotePaused = false;
            remotePositionMs = 0;
            // Everything is reset in one locked step, so a concurrent stopCasting sees either the
            // old session or the new one.
            remoteDurationMs = -1;
        }
        Log.d(TAG, "connect to " + device.name + " (" + device.protocol + ")");
        notifySession(SessionState.CONNECTING, device);
        // Listeners hear CONNECTING on the caller's thread. The slow network and server setup runs
        // on the session thread.
        session.execute(() -> startSession(device, gen, handoverMs, handoverPlaying));
    }

    /**
     * Sends the selected media to device: local playback is paused and the device plays from the
     * local position (or, when the cast moves from another device, from that one's position).
     */
    private void startSession(CastDevice432 device, int gen, long handoverMs, boolean handoverPlaying) {
        // The previous session's renderer and poll are stopped first, on the thread that owns
        // them.
        releaseRenderer();
        boolean wasPlaying = false;
        boolean pausedLocal = false;
        long localPosition = 0;
        try {
            // A CAST device fails here with a message meant for the user. pausedLocal is still
            // false, so fail leaves local playback alone.
            if (device.protocol == CastDevice432.Protocol.CAST) throw new IOException(CHROMECAST_UNSUPPORTED);
            MediaInfo432 media = gate.currentMedia();
            if (media == null) throw new IOException("Nothing is selected to cast");
            // The simulated renderer is served on loopback. A real device is served on the phone
            // address that routes to it, for example the Wi-Fi address when the device is on that
            // network.
            InetAddress bind = device.protocol == CastDevice432.Protocol.SIMULATED
                    ? InetAddress.getLoopbackAddress() : localAddressFor(InetAddress.getByName(device.host));
            // The HTTP server is kept across sessions and recreated only when the address it must
            // bind to changes.
            if (server == null || !server.address().equals(bind)) {
                if (server != null) server.close();
                server = new PcmHttpServer(bind);
            }
            // Checked after the setup, which may be slow. If a stop or another connect happened
            // meanwhile, this task quits before it touches local playback.
            if (!isCurrent(gen)) return;
            renderer = device.protocol == CastDevice432.Protocol.SIMULATED
                    ? new SimulatedRenderer() : new DlnaRenderer(device.description);
            // On a handover the previous session has already paused the phone, so that session's
            // play state and position are used instead of the phone's.
            if (handoverMs >= 0) {
                wasPlaying = handoverPlaying;
                localPosition = handoverMs;
            } else {
                wasPlaying = gate.isPlaying();
                localPosition = media.isLive ? 0 : gate.positionMs();
                gate.pausePlayback();
            }
            // From here on a failure hands playback back to the phone, but only when it was
            // playing.
            pausedLocal = true;
            load(media, localPosition, null);
            boolean current;
            boolean stoppedMeanwhile;
            // The generation is checked again under the lock, because load talks to the device and
            // stopCasting or connectTo may have run meanwhile.
            synchronized (this) {
                current = gen == generation;
                // stoppedMeanwhile tells a stop, where the phone resumes, apart from a switch to
                // another device, where the new session takes over and nothing resumes.
                stoppedMeanwhile = !current && state == SessionState.IDLE;
                if (current) state = SessionState.CASTING;
            }
            if (!current) {
                // Stopped while connecting: the phone plays on as before.
                if (stoppedMeanwhile && wasPlaying) gate.resumePlayback(localPosition);
                return;
            }
            Log.d(TAG, "casting " + media.title + " to " + device.name + " from " + localPosition + " ms");
            startPolling(gen);
            notifySession(SessionState.CASTING, device);
        } catch (Exception e) {
            Log.w(TAG, "cast to " + device.name + " failed: " + e);
            // The message falls back to the exception's toString when it has none. fail ignores
            // the call if this session has been replaced.
            fail(gen, device, e.getMessage() != null ? e.getMessage() : e.toString(),
                    pausedLocal && wasPlaying ? localPosition : -1);
        }
    }

    /**
     * Publishes the media's stream (a Flow queue when Flow mode is on: the given items, else the
     * queue from the current song) and has the device play it from startMs.
     */
    private void load(MediaInfo432 media, long startMs, List<FlowPcmSource.Item> queue) throws Exception {
        // Everything published for the previous track is withdrawn before the new stream is
        // published.
        server.unpublishAll();
        // The pitch of this stream is kept so that onLocalPitchChanged can skip a resend when the
        // pitch has not changed.
        streamPitch = gate.currentPitchSemitones();
        List<FlowPcmSource.Item> items = queue;
        // A queue passed by the caller wins. Otherwise a Flow queue is built only for non-live
        // media, and only with Flow mode on.
        if (items == null && !media.isLive && gate.isFlowModeEnabled()) items = gate.upcomingQueue();
        long duration;
        if (items != null && !items.isEmpty()) {
            // A private copy, so later changes to the caller's list cannot move the offsets.
            final List<FlowPcmSource.Item> flow = new ArrayList<>(items);
            flowItems = flow;
            flowStarts = new long[flow.size()];
            // The offsets are running sums: durations of 180000, 240000 and 200000 give starts of
            // 0, 180000 and 420000, and a total of 620000 ms.
            long at = 0;
            for (int i = 0; i < flow.size(); i++) {
                flowStarts[i] = at;
                at += flow.get(i).durationMs;
            }
            flowTotalMs = at;
            flowIndex = 0;
            duration = at;
            streamUrl = server.publishStream(() -> new FlowPcmSource(flow, tapFactory::createForFlowItem), false);
            // The device's metadata carries the length of the whole stream, while the app sees
            // only the length of the first item.
            remoteDurationMs = flow.get(0).durationMs;
        } else {
            flowItems = null;
            duration = media.durationMs;
            streamUrl = server.publishStream(() -> tapFactory.create(media), media.isLive);
            remoteDurationMs = media.durationMs;
        }
        // A remote cover URL is passed on as it is. Without one, the embedded cover, if there is
        // one, is served from the phone as a JPEG.
        String art = media.coverUrl;
        if (art == null && artProvider != null) {
            byte[] jpeg = artProvider.artJpegFor(media.sourcePathOrUrl);
            if (jpeg != null) art = server.publishBytes(jpeg, "image/jpeg", "jpg");
        }
        if (media.isLive) server.setIcyTitle(streamUrl, icyTitleFor(media.title, media.artist));
        String metadata = DlnaControl.didl(media.title, media.artist, media.album, art, streamUrl,
                "audio/wav", PcmHttpServer.contentFeatures(media.isLive), duration, media.isLive);
        // The seek comes after play, so the device already has the media when it is asked to move
        // in it. A start of 0, or live media, skips the seek.
        renderer.load(streamUrl, metadata);
        renderer.play();
        if (startMs > 0 && !media.isLive) renderer.seek(startMs);
        // Session fields change only after every device call has succeeded. If one throws, the
        // caller's catch handles it and activeMedia is left as it was.
        activeMedia = media;
        remotePlaying = true;
        remotePaused = false;
        remotePositionMs = startMs;
        lastStreamPositionMs = startMs;
        // A null lastTransport means the next poll cannot count as the end of a PLAYING track.
        lastTransport = null;
        endHandled = false;
    }

    /**
     * Ends the session: the device stops and, when it was playing, the app plays on locally from
     * the device's position.
     */
    public void stopCasting() {
        final CastDevice432 device;
        final boolean resume;
        final long position;
        synchronized (this) {
            // An ERROR session keeps its device, so it passes this check and is cleared here.
            if (state == SessionState.IDLE && activeDevice == null) return;
            generation++;
            device = activeDevice;
            // The phone resumes only from a CASTING session that was playing. A stop during
            // CONNECTING is handled by startSession through stoppedMeanwhile.
            resume = state == SessionState.CASTING && remotePlaying;
            // Live media resumes from 0, since no position carries over from a live stream.
            position = activeMedia != null && !activeMedia.isLive ? remotePositionMs : 0;
            state = SessionState.IDLE;
            activeDevice = null;
            activeMedia = null;
            lastError = null;
            remotePlaying = false;
            remotePaused = false;
            remoteDurationMs = -1;
        }
        Log.d(TAG, "stop casting" + (device != null ? " to " + device.name : ""));
        // The release runs on the session thread, after any task already queued. Those tasks see
        // the new generation and do nothing.
        session.execute(this::releaseRenderer);
        notifySession(SessionState.IDLE, device);
        // The phone is asked to resume after listeners have heard IDLE, on the caller's thread.
        if (resume) gate.resumePlayback(position);
    }

    /**
     * Ignored when gen is stale, so a late error from an old session cannot overwrite a newer one.
     * activeDevice is kept so the ERROR state can still show the device. A resumeLocalAt of -1
     * keeps the phone paused.
     */
    private void fail(int gen, CastDevice432 device, String message, long resumeLocalAt) {
        synchronized (this) {
            if (gen != generation) return;
            state = SessionState.ERROR;
            lastError = message;
            remotePlaying = false;
            remotePaused = false;
        }
        releaseRenderer();
        notifySession(SessionState.ERROR, device);
        if (resumeLocalAt >= 0) gate.resumePlayback(resumeLocalAt);
    }

    /** Stops the device and the stream (session thread). */
    private void releaseRenderer() {
        // The poll is cancelled without an interrupt, which also works when this is reached from
        // inside a poll through fail.
        if (poll != null) poll.cancel(false);
        poll = null;
        if (renderer != null) {
            try {
                // A stop that fails is only logged, so the renderer and the stream are still
                // released.
                renderer.stop();
            } catch (Exception e) {
                Log.d(TAG, "stop: " + e);
            }
            renderer.release();
            renderer = null;
        }
        // The server stays open for the next session; only what it has published is withdrawn.
        if (server != null) server.unpublishAll();
        flowItems = null;
        streamUrl = null;
    }

    private synchronized boolean isCurrent(int gen) {
        return gen == generation;
    }

    /** The phone's address on the network that reaches host (no packet is sent). */
    private static InetAddress localAddressFor(InetAddress host) throws IOException {
        // Connecting a UDP socket only chooses a route and a source address, so getLocalAddress
        // reports the address the phone would use to reach host.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(host, 9);
            return probe.getLocalAddress();
        }
    }

    // ---- transport ----------------------------------------------------------

    public void play() {
        // Ignored unless connecting or casting.
        if (!isSessionActive()) return;
        // The generation is captured now, so a command given before a stop or a device change is
        // dropped by its task.
        final int gen = currentGeneration();
        session.execute(() -> {
            if (!isCurrent(gen) || renderer == null) return;
            try {
                renderer.play();
                remotePlaying = true;
                remotePaused = false;
                endHandled = false;
                // Listeners hear the current state again, with the new play flags.
                notifySession(state, activeDevice);
            } catch (Exception e) {
                Log.w(TAG, "play: " + e);
                // A failed command only records the message. The session stays up, and the next
                // poll reports the device's actual state.
                lastError = e.getMessage();
            }
        });
    }

    public void pause() {
        if (!isSessionActive()) return;
        final int gen = currentGeneration();
        session.execute(() -> {
            if (!isCurrent(gen) || renderer == null) return;
            try {
                renderer.pause();
                remotePlaying = false;
                remotePaused = true;
                notifySession(state, activeDevice);
            } catch (Exception e) {
                Log.w(TAG, "pause: " + e);
                lastError = e.getMessage();
            }
        });
    }

    /** Seeks the device within the current track (not for live streams). */
    public void seekMs(final long positionMs) {
        // Allowed only in CASTING, because no stream is loaded while connecting.
        if (state != SessionState.CASTING) return;
        final int gen = currentGeneration();
        session.execute(() -> {
            if (!isCurrent(gen) || renderer == null || activeMedia == null || activeMedia.isLive) return;
            try {
                // positionMs is a position within the current track. In Flow mode the track's
                // offset is added: 30000 ms into an item that starts at 180000 seeks the stream to
                // 210000.
                long target = flowItems != null ? flowStarts[flowIndex] + positionMs : positionMs;
                renderer.seek(target);
                remotePositionMs = positionMs;
                lastStreamPositionMs = target;
                notifyPosition(positionMs);
            } catch (Exception e) {
                Log.w(TAG, "seek: " + e);
                lastError = e.getMessage();
            }
        });
    }

    /**
     * The app selected another track while casting: the device is sent it (in Flow mode, moved to
     * it when it is further on in the queue being played). True when the switch was taken.
     */
    public boolean switchToCurrentMedia() {
        // Returns true once the task is queued, before the device has switched.
        if (!isSessionActive()) return false;
        final MediaInfo432 media = gate.currentMedia();
        if (media == null) return false;
        // Counted before the task runs, even if the task then finds the session replaced.
        mediaSwitchCount.incrementAndGet();
        final int gen = currentGeneration();
        session.execute(() -> {
            if (!isCurrent(gen) || renderer == null) return;
            try {
                // Only the current item and the ones after it are searched, so going back to an
                // earlier song loads a new stream instead of seeking back.
                int k = flowItems != null ? flowIndexOf(media.sourcePathOrUrl) : -1;
                if (k >= 0) {
                    // A move forward within the Flow stream is a seek to that item's offset. With
                    // starts of 0, 180000 and 420000, the third item seeks to 420000. play is sent
                    // only when the device was not playing.
                    renderer.seek(flowStarts[k]);
                    if (!remotePlaying) renderer.play();
                    flowIndex = k;
                    activeMedia = media;
                    remoteDurationMs = flowItems.get(k).durationMs;
                    remotePositionMs = 0;
                    lastStreamPositionMs = flowStarts[k];
                    remotePlaying = true;
                    remotePaused = false;
                    endHandled = false;
                } else {
                    // Otherwise the media is loaded from its start, and the Flow queue is rebuilt
                    // from it when Flow mode is on.
                    load(media, 0, null);
                }
                Log.d(TAG, "switched to " + media.title);
                notifySession(state, activeDevice);
            } catch (Exception e) {
                Log.w(TAG, "switch failed: " + e);
                // A failed switch ends the session in ERROR without resuming the phone.
                fail(gen, activeDevice, e.getMessage(), -1);
            }
        });
        return true;
    }

    /** The local pitch changed: the device is sent the stream again at the new pitch. */
    public void onLocalPitchChanged() {
        if (state != SessionState.CASTING) return;
        final int gen = currentGeneration();
        session.execute(() -> {
            if (!isCurrent(gen) || renderer == null || activeMedia == null) return;
            // An exact float comparison: only a pitch equal to the one streamed skips the resend.
            if (gate.currentPitchSemitones() == streamPitch) return;
            try {
                MediaInfo432 media = gate.currentMedia();
                if (media == null) return;
                // The resend starts at the last polled position, which may be up to about one poll
                // interval behind the device.
                long at = media.isLive ? 0 : remotePositionMs;
                boolean paused = remotePaused;
                Log.d(TAG, "pitch changed, resending " + media.title + " from " + at + " ms");
                load(media, at, null);
                // load always leaves the device playing, so a paused session is paused again after
                // the resend.
                if (paused) {
                    renderer.pause();
                    remotePlaying = false;
                    remotePaused = true;
                }
                notifySession(state, activeDevice);
            } catch (Exception e) {
                Log.w(TAG, "resend failed: " + e);
                fail(gen, activeDevice, e.getMessage(), -1);
            }
        });
    }

    /** New now-playing text of the radio station being cast: sent in the stream's ICY metadata. */
    public void onRadioMetadataChanged(final String artist, final String title) {
        if (!isSessionActive()) return;
        // There is no generation check here. The task acts on whatever stream is published when it
        // runs, and does nothing unless the media is live.
        session.execute(() -> {
            MediaInfo432 media = activeMedia;
            if (server == null || streamUrl == null || media == null || !media.isLive) return;
            server.setIcyTitle(streamUrl, icyTitleFor(title, artist));
        });
    }

    private synchronized int currentGeneration() {
        return generation;
    }

    /**
     * Searches by exact path from the current index onward; flowItems must not be null. A result
     * of -1 makes switchToCurrentMedia do a full load.
     */
    private int flowIndexOf(String path) {
        for (int i = flowIndex; i < flowItems.size(); i++) {
            if (flowItems.get(i).path.equals(path)) return i;
        }
        return -1;
    }

    // ---- position -----------------------------------------------------------

    private void startPolling(final int gen) {
        // Any earlier schedule is replaced and the failure count reset. The first poll comes one
        // interval after CASTING begins.
        if (poll != null) poll.cancel(false);
        pollFailures = 0;
        poll = session.scheduleWithFixedDelay(() -> poll(gen), POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
    }

    private void poll(int gen) {
        // A poll does nothing once its session has been replaced, released or has left CASTING.
        // The scheduled task itself runs until it is cancelled.
        if (!isCurrent(gen) || renderer == null || state != SessionState.CASTING) return;
        try {
            String transport = renderer.transportState();
            // Each poll makes two device requests, state and then position; a failure of either
            // counts as one failed poll.
            long[] p = renderer.position();
            pollFailures = 0;
            // TRANSITIONING counts as playing. Any other state, for example one not listed here,
            // is neither playing, paused nor stopped.
            boolean playing = "PLAYING".equals(transport) || "TRANSITIONING".equals(transport);
            boolean paused = "PAUSED_PLAYBACK".equals(transport);
            boolean stopped = "STOPPED".equals(transport) || "NO_MEDIA_PRESENT".equals(transport);
            // Taken from the previous poll, so an end is recognised only when the device goes from
            // PLAYING straight to a stopped state.
            boolean wasPlaying = "PLAYING".equals(lastTransport);
            long streamPosition = p[0];
            // Positions from a stopped device, and unknown (-1) positions, are ignored.
            // lastStreamPositionMs therefore keeps the last playing position for the end check.
            if (!stopped && streamPosition >= 0) {
                if (flowItems != null) {
                    int index = 0;
                    // Finds the last item whose start is at or before the stream position,
                    // scanning down from the end, with index 0 as the default. With starts of 0,
                    // 180000 and 420000, a position of 200000 gives index 1.
                    for (int i = flowStarts.length - 1; i > 0; i--) {
                        if (streamPosition >= flowStarts[i]) {
                            index = i;
                            break;
                        }
                    }
                    if (index != flowIndex) {
                        flowIndex = index;
                        Log.d(TAG, "flow moved to " + flowItems.get(index).title);
                        // The app is told of the new item so that its own current song follows the
                        // stream, and activeMedia is then taken from the app.
                        gate.onFlowTrackChanged(index);
                        MediaInfo432 media = gate.currentMedia();
                        if (media != null) activeMedia = media;
                    }
                    remoteDurationMs = flowItems.get(index).durationMs;
                    // The position within the item: 200000 - 180000 = 20000 ms.
                    remotePositionMs = streamPosition - flowStarts[index];
                } else {
                    // A single track keeps the length it was loaded with unless the device reports
                    // a positive duration.
                    if (p[1] > 0) remoteDurationMs = p[1];
                    remotePositionMs = streamPosition;
                }
                lastStreamPositionMs = streamPosition;
            }
            // Listeners hear a session change only when playing or paused flips, but they get the
            // position on every poll.
            boolean changed = playing != remotePlaying || paused != remotePaused;
            remotePlaying = playing;
            remotePaused = paused;
            lastTransport = transport;
            if (changed) notifySession(SessionState.CASTING, activeDevice);
            notifyPosition(remotePositionMs);

            // Flow compares against the whole stream and a single track against its own length. An
            // unknown total (0 or less) takes any stop as the end.
            long total = flowItems != null ? flowTotalMs : remoteDurationMs;
            // For example, a 200000 ms track that stops after a poll at 197000 ms counts as ended,
            // since 197000 is at least 196000. A stop after a poll at 150000 ms leads to nothing.
            // endHandled blocks a second trigger until a play, load or switch resets it.
            if (stopped && wasPlaying && !endHandled
                    && (total <= 0 || lastStreamPositionMs >= total - END_MARGIN_MS)) {
                endHandled = true;
                onRemoteEnded();
            }
        } catch (Exception e) {
            Log.d(TAG, "poll: " + e);
            // Three failures in a row end the session, and exceptions from onRemoteEnded count
            // too. The phone resumes from the last known position only when the device was playing
            // non-live media.
            if (++pollFailures >= POLL_FAILURES_TO_ERROR) {
                fail(gen, activeDevice, "The device stopped answering (" + e.getMessage() + ")",
                        remotePlaying && activeMedia != null && !activeMedia.isLive ? remotePositionMs : -1);
            }
        }
    }

    /**
     * The device played to the end: the next track is cast (the app moves on as after a local
     * track); a Flow queue starts over when repeating, or is rebuilt from the current song.
     */
    private void onRemoteEnded() throws Exception {
        MediaInfo432 media = activeMedia;
        if (media == null || media.isLive) return;
        Log.d(TAG, "remote track ended");
        if (flowItems != null) {
            // With repeatMode 0 a finished Flow stream stays stopped; any other mode reloads from
            // the start of the queue.
            if (gate.repeatMode() == 0) return;
            List<FlowPcmSource.Item> queue = gate.upcomingQueueFromStart();
            if (queue == null || queue.isEmpty()) return;
            // The app selects the queue's first song, so the stream is sent with its texts.
            gate.onFlowTrackChanged(0);
            MediaInfo432 first = gate.currentMedia();
            load(first != null ? first : media, 0, queue);
            notifySession(state, activeDevice);
            return;
        }
        // When the app has no next track, the device stays stopped and listeners are told that
        // remotePlaying is now false.
        if (!gate.advanceToNextTrack()) {
            remotePlaying = false;
            notifySession(state, activeDevice);
        }
    }

    /** A DLNA media renderer driven by AVTransport calls. */
    private static final class DlnaRenderer implements Renderer {
        /**
         * Each Renderer call maps one-to-one onto a DlnaControl action at the description's
         * AVTransport endpoint. No connection is held, so release has nothing to free.
         */
        private final DlnaControl control;

        DlnaRenderer(DlnaDescription description) {
            control = new DlnaControl(description.avTransportControlUrl, description.avTransportType);
        }

        @Override
        public void load(String url, String metadata) throws Exception {
            control.setAVTransportURI(url, metadata);
        }

        @Override
        public void play() throws Exception {
            control.play();
        }

        @Override
        public void pause() throws Exception {
            control.pause();
        }

        @Override
        public void seek(long positionMs) throws Exception {
            control.seek(positionMs);
        }

        @Override
        public void stop() throws Exception {
            control.stop();
        }

        @Override
        public long[] position() throws Exception {
            return control.getPositionInfo();
        }

        @Override
        public String transportState() throws Exception {
            return control.getTransportInfo();
        }

        @Override
        public void release() {
        }
    }
}
