/*
 * Downloads a UPnP device description and keeps the fields needed to control the device. fetch
 * parses the XML with a namespace-aware DOM parser and walks every device element, root and
 * embedded. It returns on the first service whose type has the AVTransport prefix and which has a
 * controlURL, and resolves that URL against URLBase or the description's own address. Instances
 * are immutable and are built only by fetch or by code in the same package.
 */
package managers.cast.dlna;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A media renderer's UPnP device description (the XML at the LOCATION of its search answer): its
 * names and where its AVTransport service is controlled.
 */
public class DlnaDescription {

    /**
     * No version number is included, so every AVTransport version matches, for example
     * ":AVTransport:1" as well as ":AVTransport:2".
     */
    public static final String AV_TRANSPORT_PREFIX = "urn:schemas-upnp-org:service:AVTransport:";

    public final String location;
    public final String udn;
    public final String friendlyName;
    public final String manufacturer;
    public final String modelName;
    public final String deviceType;
    public final String avTransportType;
    /**
     * An absolute URL, already resolved against the base, that DlnaControl posts to.
     */
    public final String avTransportControlUrl;

    DlnaDescription(String location, String udn, String friendlyName, String manufacturer,
                    String modelName, String deviceType, String avTransportType,
                    String avTransportControlUrl) {
        this.location = location;
        this.udn = udn;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.deviceType = deviceType;
        this.avTransportType = avTransportType;
        this.avTransportControlUrl = avTransportControlUrl;
    }

    /**
     * Reads the description at location. Throws when it can't be read or holds no device with an
     * AVTransport service.
     */
    public static DlnaDescription fetch(String location) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        Document doc;
        try (InputStream in = conn.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because child() and the service loop match on
            // getLocalName, which a parser without namespaces leaves null.
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } finally {
            conn.disconnect();
        }
        Element root = doc.getDocumentElement();
        String base = text(child(root, "URLBase"));
        // An empty or missing URLBase falls back to the description URL. A relative controlURL
        // such as "/AVTransport/control" then resolves against location's host and port.
        URL baseUrl = new URL(base != null && base.length() > 0 ? base : location);

        // The wildcard namespace collects device elements at any depth in document order, so the
        // root device comes first and embedded devices follow.
        NodeList devices = doc.getElementsByTagNameNS("*", "device");
        Element first = devices.getLength() > 0 ? (Element) devices.item(0) : null;
        for (int i = 0; i < devices.getLength(); i++) {
            Element device = (Element) devices.item(i);
            Element serviceList = child(device, "serviceList");
            if (serviceList == null) continue;
            for (Node s = serviceList.getFirstChild(); s != null; s = s.getNextSibling()) {
                if (!(s instanceof Element) || !"service".equals(s.getLocalName())) continue;
                String type = text(child((Element) s, "serviceType"));
                if (type == null || !type.startsWith(AV_TRANSPORT_PREFIX)) continue;
                String control = text(child((Element) s, "controlURL"));
                if (control == null) continue;
                // Names come from the root device when the renderer is an embedded device.
                Element named = first != null && text(child(first, "friendlyName")) != null ? first : device;
                // UDN and deviceType always come from the device that owns the service. Its names
                // come from the root only when the root has a friendlyName. new URL(base, control)
                // keeps control unchanged when it is already absolute.
                return new DlnaDescription(location,
                        text(child(device, "UDN")),
                        text(child(named, "friendlyName")),
                        text(child(named, "manufacturer")),
                        text(child(named, "modelName")),
                        text(child(device, "deviceType")),
                        type,
                        new URL(baseUrl, control).toString());
            }
        }
        throw new IOException("no AVTransport service in " + location);
    }

    /**
     * Looks only at direct children and matches on local name, so any prefix is accepted. Returns
     * the first match, or null when there is none or parent is null.
     */
    private static Element child(Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static String text(Element e) {
        // Trimmed text; an empty element gives "" rather than null.
        return e == null ? null : e.getTextContent().trim();
    }
}
