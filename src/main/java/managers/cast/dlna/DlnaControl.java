/*
 * Drives one renderer through UPnP AVTransport over plain HTTP. Each public action goes through
 * invoke, which builds a SOAP envelope, posts it to the control URL and returns the response body.
 * Values are pulled out of responses with a regular expression, not an XML parser. Times travel as
 * H:MM:SS strings, converted by formatTime and parseTime. didl builds the metadata string that
 * setAVTransportURI sends. An instance holds only the endpoint and the service type, so it keeps
 * no state between calls.
 */
package managers.cast.dlna;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AVTransport SOAP calls to a media renderer: set the URI with its DIDL-Lite metadata, play,
 * pause, seek, stop, and read the position and transport state.
 */
public class DlnaControl {

    private static final String TAG = DlnaControl.class.getName();

    /**
     * controlUrl is the absolute URL every POST goes to. serviceType is the full AVTransport URN,
     * used both as the action's namespace and in the SOAPACTION header.
     */
    private final String controlUrl;
    private final String serviceType;

    public DlnaControl(String controlUrl, String serviceType) {
        this.controlUrl = controlUrl;
        this.serviceType = serviceType;
    }

    public void setAVTransportURI(String uri, String metadata) throws IOException {
        // Every action addresses instance 0. invoke escapes all values, so the DIDL XML travels as
        // text inside CurrentURIMetaData.
        invoke("SetAVTransportURI", "InstanceID", "0", "CurrentURI", uri, "CurrentURIMetaData", metadata);
    }

    public void play() throws IOException {
        invoke("Play", "InstanceID", "0", "Speed", "1");
    }

    public void pause() throws IOException {
        invoke("Pause", "InstanceID", "0");
    }

    public void stop() throws IOException {
        invoke("Stop", "InstanceID", "0");
    }

    public void seek(long positionMs) throws IOException {
        // Only relative-time seeks are sent. For example, 125000 ms goes out as Target 0:02:05.
        invoke("Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", formatTime(positionMs));
    }

    /** {position, duration} in ms; a duration the renderer doesn't know is -1. */
    public long[] getPositionInfo() throws IOException {
        String body = invoke("GetPositionInfo", "InstanceID", "0");
        // Both values pass through parseTime, so a missing element or NOT_IMPLEMENTED gives -1
        // rather than an exception.
        return new long[]{parseTime(value(body, "RelTime")), parseTime(value(body, "TrackDuration"))};
    }

    /** CurrentTransportState: PLAYING, PAUSED_PLAYBACK, STOPPED, TRANSITIONING or NO_MEDIA_PRESENT. */
    public String getTransportInfo() throws IOException {
        return value(invoke("GetTransportInfo", "InstanceID", "0"), "CurrentTransportState");
    }

    /** Calls action with its arguments (name, value pairs); returns the response body. */
    private String invoke(String action, String... args) throws IOException {
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
        // Arguments are read two at a time, as name then value. A trailing name with no value is
        // ignored. Names are written as they are; values are escaped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(escape(args[i + 1]))
                    .append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(controlUrl).openConnection();
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(6000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        conn.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
        // Fixed-length mode sends a Content-Length header instead of chunking the body.
        conn.setFixedLengthStreamingMode(data.length);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            // For 4xx and 5xx responses the body comes from the error stream, which can be null;
            // an empty string is used then. A SOAP fault's errorCode and errorDescription are read
            // from that body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String response = in == null ? "" : readAll(in);
            // Any status other than 200 throws, including other 2xx codes. The message reads, for
            // example, "Seek failed: HTTP 500, UPnP error <code> <description>".
            if (code != 200) {
                String error = value(response, "errorCode");
                String description = value(response, "errorDescription");
                throw new IOException(action + " failed: HTTP " + code
                        + (error != null ? ", UPnP error " + error : "")
                        + (description != null ? " " + description : ""));
            }
            // The Get actions are not logged, because CastEngine calls them on every poll.
            if (!action.startsWith("Get")) Log.d(TAG, action + " ok");
            return response;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * DIDL-Lite metadata of one audio item: its texts, its cover, and the resource with its MIME
     * type, DLNA features and duration.
     */
    public static String didl(String title, String artist, String album, String artUrl, String resUrl,
                              String mime, String contentFeatures, long durationMs, boolean live) {
        // The title is always written; a null title becomes an empty element through escape.
        // Artist, album and art are optional. The item always carries the same fixed id, parentID
        // and restricted values.
        StringBuilder d = new StringBuilder();
        d.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" ")
                .append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ")
                .append("xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" ")
                .append("xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">")
                .append("<item id=\"0\" parentID=\"-1\" restricted=\"1\">")
                .append("<dc:title>").append(escape(title)).append("</dc:title>");
        if (artist != null) {
            d.append("<dc:creator>").append(escape(artist)).append("</dc:creator>")
                    .append("<upnp:artist>").append(escape(artist)).append("</upnp:artist>");
        }
        if (album != null) d.append("<upnp:album>").append(escape(album)).append("</upnp:album>");
        if (artUrl != null) d.append("<upnp:albumArtURI>").append(escape(artUrl)).append("</upnp:albumArtURI>");
        d.append("<upnp:class>").append(live ? "object.item.audioItem.audioBroadcast"
                : "object.item.audioItem.musicTrack").append("</upnp:class>");
        // The protocolInfo attribute is built as "http-get:*:<mime>:<features>". mime and
        // contentFeatures are inserted unescaped, so they must already be safe inside an
        // attribute.
        d.append("<res protocolInfo=\"http-get:*:").append(mime).append(':').append(contentFeatures).append('"');
        // A duration is written only when it is positive. For example, 215000 ms gives
        // duration="0:03:35.000", and parts of a second are dropped.
        if (durationMs > 0) d.append(" duration=\"").append(formatTime(durationMs)).append(".000\"");
        d.append('>').append(escape(resUrl)).append("</res></item></DIDL-Lite>");
        return d.toString();
    }

    /** H:MM:SS as AVTransport writes times. */
    public static String formatTime(long ms) {
        // Negative input is clamped to 0 and milliseconds are truncated. Hours have no cap:
        // 3723999 ms gives 1:02:03.
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** H:MM:SS[.fff] to ms; -1 for NOT_IMPLEMENTED, empty or unreadable times. */
    public static long parseTime(String time) {
        if (time == null) return -1;
        // Exactly three colon-separated fields are required, so "NOT_IMPLEMENTED", "" or "02:03"
        // give -1. For example, "0:01:02.500" gives 0 + 60000 + 2500 = 62500.
        String[] parts = time.trim().split(":");
        if (parts.length != 3) return -1;
        try {
            return Long.parseLong(parts[0]) * 3600000L + Long.parseLong(parts[1]) * 60000L
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Text of the first element with this local name in a SOAP body, unescaped. */
    static String value(String xml, String name) {
        if (xml == null) return null;
        // name goes into the pattern unquoted, so callers pass plain element names. Either tag may
        // carry a namespace prefix, and the opening tag may have attributes. DOTALL with the lazy
        // group takes the first element, even when its text spans lines.
        Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w-]+:)?" + name + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    static String escape(String s) {
        if (s == null) return "";
        // & is replaced first; otherwise the ampersands of the entities added after it would be
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". Numeric character
        // references are left as they are.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole stream is read into memory, the stream is closed, and the bytes are decoded as
        // UTF-8.
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
