/*
 * The client side of SSDP discovery, over one UDP socket. search writes an M-SEARCH for each
 * target, then receive collects replies on that same socket for a fixed time. parse turns each
 * reply into a Response, which goes to the callback. Replies come back to the sending socket,
 * which is why it is bound to any free port and never joins the group.
 */
package managers.cast.dlna;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * SSDP search (UPnP device discovery): an M-SEARCH for media renderers sent to the multicast group
 * and to addresses given directly, and the answers that come back to the sending socket.
 */
public final class Ssdp {

    private static final String TAG = Ssdp.class.getName();

    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final int PORT = 1900;
    /**
     * A target equal to this is sent only when a multicast interface is given.
     */
    public static final InetSocketAddress MULTICAST = new InetSocketAddress("239.255.255.250", PORT);

    private Ssdp() {
    }

    /** One answer: where the device description is, and who sent it. */
    public static final class Response {
        public final String location;
        /**
         * usn, st and server are raw header values and are null when the reply lacks them;
         * location is never null.
         */
        public final String usn;
        public final String st;
        public final String server;
        public final InetAddress from;

        Response(String location, String usn, String st, String server, InetAddress from) {
            this.location = location;
            this.usn = usn;
            this.st = st;
            this.server = server;
            this.from = from;
        }
    }

    public interface Callback {
        void onResponse(Response response);
    }

    /**
     * Sends an M-SEARCH for media renderers to each target and hands every answer to callback
     * until waitMs have passed. A multicast target goes out on multicastInterface only, and is
     * skipped when that is null; a target that can't be sent to (no route) is skipped.
     */
    public static void search(List<InetSocketAddress> targets, NetworkInterface multicastInterface, int waitMs,
                              Callback callback) throws IOException {
        // The socket is created unbound so that bind can pick any free port. The try block closes
        // it once receiving ends.
        try (MulticastSocket socket = new MulticastSocket(null)) {
            socket.bind(new InetSocketAddress(0));
            // UPnP asks for a TTL of 2 so the search stays on the local network.
            socket.setTimeToLive(2);
            if (multicastInterface != null) socket.setNetworkInterface(multicastInterface);
            for (InetSocketAddress target : targets) {
                // With no interface given, only unicast targets are sent. The manual-address probe
                // searches this way.
                if (target.getAddress().isMulticastAddress() && multicastInterface == null) continue;
                String host = target.getAddress().getHostAddress();
                // IPv6 hosts are bracketed in the HOST header, for example [fe80::1]:1900.
                if (host.indexOf(':') >= 0) host = "[" + host + "]";
                String message = "M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: " + host + ":" + target.getPort() + "\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\n"
                        + "ST: " + MEDIA_RENDERER + "\r\n"
                        + "USER-AGENT: Android UPnP/1.1 MusicPitcher/1.0\r\n\r\n";
                byte[] data = message.getBytes(StandardCharsets.US_ASCII);
                try {
                    // A failed send skips only that target; replies to the other targets are still
                    // awaited.
                    socket.send(new DatagramPacket(data, data.length, target));
                } catch (IOException e) {
                    Log.d(TAG, "M-SEARCH to " + target + " not sent: " + e);
                }
            }
            // The reply buffer is 4096 bytes, so a longer reply is cut to that length. The text is
            // decoded as UTF-8.
            receive(socket, waitMs, 4096, packet -> {
                Response r = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                        packet.getAddress());
                if (r != null) callback.onResponse(r);
            });
        }
    }

    /**
     * Hands every packet that comes to socket (cut to bufferSize bytes) to handler until waitMs
     * have passed from now.
     */
    public static void receive(MulticastSocket socket, int waitMs, int bufferSize, Consumer<DatagramPacket> handler)
            throws IOException {
        // The deadline is fixed once, so the total wait stays waitMs however many packets arrive.
        // Each receive waits only for the time that is left.
        long until = System.currentTimeMillis() + waitMs;
        byte[] buf = new byte[bufferSize];
        while (true) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) break;
            // left is positive here. This matters because a timeout of 0 would make receive wait
            // forever.
            socket.setSoTimeout((int) left);
            // One buffer is reused for every packet, so the handler must copy whatever it needs
            // before it returns.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                break;
            }
            handler.accept(packet);
        }
    }

    /** An "HTTP/1.1 200 OK" search answer with a LOCATION; null for anything else. */
    static Response parse(String text, InetAddress from) {
        String[] lines = text.split("\r?\n");
        // Only 200 replies count; NOTIFY messages and error replies give null. The status check
        // ignores case.
        if (lines.length == 0 || !lines[0].toUpperCase(Locale.ROOT).startsWith("HTTP/1.1 200")) return null;
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT),
                    lines[i].substring(colon + 1).trim());
        }
        String location = headers.get("LOCATION");
        if (location == null) return null;
        return new Response(location, headers.get("USN"), headers.get("ST"), headers.get("SERVER"), from);
    }
}
