/*
 * Sends one mDNS PTR question for the Chromecast service from a socket on a chosen interface, then
 * parses every answer packet that arrives within the wait. Parsing reads the header counts and
 * skips the echoed questions. It then gathers TXT, SRV, A and PTR records into maps keyed by owner
 * name and joins them only at the end, so the order of records within a packet does not matter.
 * Each service instance whose TXT carries an id becomes one Found handed to the callback. A packet
 * that fails to parse is logged and dropped.
 */
package managers.cast.engine;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import managers.cast.dlna.Ssdp;

/**
 * Finds Chromecast devices: an mDNS question for _googlecast._tcp.local sent to the mDNS group,
 * answered to the asking socket, read for each device's id, friendly name, model and address.
 */
final class CastMdns {

    private static final String TAG = CastMdns.class.getName();

    /**
     * Only the question is sent to this group; answers come back to the socket's own port.
     */
    static final InetSocketAddress GROUP = new InetSocketAddress("224.0.0.251", 5353);
    static final String SERVICE = "_googlecast._tcp.local";

    /**
     * DNS record type codes, compared with the two-byte type field of each record in parse.
     */
    private static final int TYPE_A = 1;
    private static final int TYPE_PTR = 12;
    private static final int TYPE_TXT = 16;
    private static final int TYPE_SRV = 33;

    private CastMdns() {
    }

    /** One Chromecast as its answer describes it. */
    static final class Found {
        /**
         * Filled from the TXT keys id, fn and md; host is the address from the SRV target's A
         * record, or else the packet's sender.
         */
        String id;
        String name;
        String model;
        String host;
    }

    /**
     * Called once per device in each answer packet, so a device that answers in several packets is
     * reported more than once.
     */
    interface Callback {
        void onFound(Found found);
    }

    /**
     * Asks once on the given interface and hands every device in the answers to callback until
     * waitMs have passed.
     */
    static void query(NetworkInterface networkInterface, int waitMs, Callback callback) throws IOException {
        // The socket is created unbound and then bound to port 0, which gives it an ephemeral
        // local port; the unicast answers the question asks for come back to that port.
        try (MulticastSocket socket = new MulticastSocket(null)) {
            socket.bind(new InetSocketAddress(0));
            // mDNS packets go out with TTL 255; setNetworkInterface picks the interface the
            // multicast question leaves through.
            socket.setTimeToLive(255);
            socket.setNetworkInterface(networkInterface);
            byte[] question = question();
            try {
                socket.send(new DatagramPacket(question, question.length, GROUP));
            } catch (IOException e) {
                Log.d(TAG, "mDNS question not sent: " + e);
                return;
            }
            // Each received packet is parsed on its own; a RuntimeException from a malformed
            // packet is caught and logged inside the handler, so it never leaves the receive call.
            Ssdp.receive(socket, waitMs, 9000, packet -> {
                try {
                    parse(packet.getData(), packet.getLength(), packet.getAddress(), callback);
                } catch (RuntimeException e) {
                    Log.d(TAG, "unreadable mDNS answer from " + packet.getAddress() + ": " + e);
                }
            });
        }
    }

    /** A PTR question for the service, asking for a unicast answer. */
    private static byte[] question() {
        // Layout: a 12-byte header with a question count of 1, the service name as length-prefixed
        // labels ending in a zero byte, then type PTR and class 0x8001, whose top bit asks for a
        // unicast answer and whose low bits are class IN.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: id 0, flags 0, one question.
        byte[] header = new byte[12];
        // Byte 5 is the low byte of the big-endian question count at bytes 4 and 5.
        header[5] = 1;
        out.write(header, 0, 12);
        // Each label is written as its length byte and then its bytes, so "_tcp" becomes 4
        // followed by its four characters.
        for (String label : SERVICE.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        // A zero-length label ends the name; the next two bytes are the type 0x000C.
        out.write(0);
        out.write(0);
        out.write(TYPE_PTR);
        // 0x80 followed by 1 forms the class field 0x8001.
        out.write(0x80);
        out.write(1);
        return out.toByteArray();
    }

    /**
     * Reads one answer packet of length bytes; from is the sender, used as the host when no A
     * record matches the device's SRV target. Bad offsets in malformed input surface as index
     * exceptions, which query catches.
     */
    private static void parse(byte[] data, int length, InetAddress from, Callback callback) {
        // A one-element array serves as the read cursor that name() advances; records start after
        // the 12-byte header.
        int[] at = {12};
        int questions = u16(data, 4);
        // The answer, authority and additional counts are summed, so all three sections are read
        // as one list of records.
        int records = u16(data, 6) + u16(data, 8) + u16(data, 10);
        for (int i = 0; i < questions; i++) {
            // Each question is a name followed by four bytes of type and class, which are skipped.
            name(data, at);
            at[0] += 4;
        }
        // Keyed by owner name: TXT values per instance, SRV target per instance, and dotted IPv4
        // text per host name.
        Map<String, Map<String, String>> txt = new HashMap<>();
        Map<String, String> srvTarget = new HashMap<>();
        Map<String, String> addresses = new HashMap<>();
        // Stops at the record count or at the end of the received bytes, whichever comes first.
        for (int i = 0; i < records && at[0] < length; i++) {
            String owner = name(data, at);
            // After the owner name come type (2 bytes), class (2), TTL (4) and data length (2), so
            // the length sits 8 bytes in and the data 10 bytes in. The cursor moves past the data
            // before the type is checked, so records of any other type are simply skipped.
            int type = u16(data, at[0]);
            int rdLength = u16(data, at[0] + 8);
            int rd = at[0] + 10;
            at[0] = rd + rdLength;
            // Only TXT records of a _googlecast instance are kept.
            if (type == TYPE_TXT && owner.endsWith(SERVICE)) {
                Map<String, String> values = new HashMap<>();
                int p = rd;
                // TXT data is a run of length-prefixed strings; e.g. length byte 5 followed by
                // "id=ab" stores key id with value ab. An entry with no '=' or with '=' first is
                // dropped.
                while (p < rd + rdLength) {
                    int len = data[p] & 0xFF;
                    String entry = new String(data, p + 1, len, StandardCharsets.UTF_8);
                    int eq = entry.indexOf('=');
                    if (eq > 0) values.put(entry.substring(0, eq), entry.substring(eq + 1));
                    p += 1 + len;
                }
                txt.put(owner, values);
            } else if (type == TYPE_SRV) {
                // SRV data holds priority, weight and port, two bytes each, before the target
                // name, hence the offset of 6. A separate cursor leaves at untouched.
                int[] t = {rd + 6};
                srvTarget.put(owner, name(data, t));
            } else if (type == TYPE_A && rdLength == 4) {
                // Only 4-byte A data is taken, written as dotted decimal; e.g. bytes 0A 00 00 07
                // give 10.0.0.7.
                addresses.put(owner, (data[rd] & 0xFF) + "." + (data[rd + 1] & 0xFF) + "."
                        + (data[rd + 2] & 0xFF) + "." + (data[rd + 3] & 0xFF));
            } else if (type == TYPE_PTR) {
                // A PTR names an instance, which is entered with a null value only when no TXT has
                // been seen for it. The final loop skips null entries, so an instance without TXT
                // is not reported.
                int[] t = {rd};
                String instance = name(data, t);
                if (!txt.containsKey(instance)) txt.put(instance, null);
            }
        }
        // Each instance with an id in its TXT becomes one Found; the name falls back to the
        // instance name when fn is absent.
        for (Map.Entry<String, Map<String, String>> e : txt.entrySet()) {
            Map<String, String> values = e.getValue();
            if (values == null || values.get("id") == null) continue;
            Found f = new Found();
            f.id = values.get("id");
            f.name = values.get("fn") != null ? values.get("fn") : e.getKey();
            f.model = values.get("md");
            String target = srvTarget.get(e.getKey());
            // The host is the SRV target's A address when both records are in this packet;
            // otherwise it is the packet's sender.
            f.host = target != null && addresses.get(target) != null ? addresses.get(target) : from.getHostAddress();
            callback.onFound(f);
        }
    }

    /** A DNS name at at[0] (with compression), moving at[0] past it. */
    private static String name(byte[] data, int[] at) {
        // Labels are joined with dots. A byte with both top bits set starts a two-byte pointer
        // whose low 14 bits are an offset into the packet. The cursor is set just past the first
        // pointer only, because the name's inline bytes end there; later hops move p alone. E.g. a
        // name at offset 30 that is the pointer C0 0C reads the labels at offset 12 and leaves
        // at[0] at 32.
        StringBuilder sb = new StringBuilder();
        int p = at[0];
        boolean jumped = false;
        int hops = 0;
        while (true) {
            int len = data[p] & 0xFF;
            // A zero length ends the name; when no pointer was followed, the cursor lands after
            // this zero byte.
            if (len == 0) {
                p++;
                break;
            }
            if ((len & 0xC0) == 0xC0) {
                int target = ((len & 0x3F) << 8) | (data[p + 1] & 0xFF);
                if (!jumped) at[0] = p + 2;
                jumped = true;
                p = target;
                // More than 32 pointer hops ends the walk, so a pointer loop cannot spin forever;
                // the labels read so far are returned.
                if (++hops > 32) break;
                continue;
            }
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(data, p + 1, len, StandardCharsets.UTF_8));
            p += 1 + len;
        }
        if (!jumped) at[0] = p;
        return sb.toString();
    }

    /**
     * Big-endian unsigned 16-bit read; e.g. bytes 01 00 give 256.
     */
    private static int u16(byte[] data, int at) {
        return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
    }
}
