/*
 * An immutable playback target shared by discovery and sessions. key() combines protocol and id,
 * so a device found again replaces its earlier entry.
 */
package managers.cast.engine;

import managers.cast.dlna.DlnaDescription;

/**
 * An output the engine can play to: the phone itself (LOCAL), a Chromecast found on the network
 * (CAST), a DLNA media renderer (DLNA), or the renderer the app plays inside itself (SIMULATED).
 */
public class CastDevice432 {

    public enum Protocol { LOCAL, CAST, DLNA, SIMULATED }

    /**
     * CastEngine chooses TV or SPEAKER from name and model text; PHONE is used only for the local
     * device.
     */
    public enum Type { PHONE, TV, SPEAKER }

    public final String name;
    public final Protocol protocol;
    public final Type type;
    /** Network address the device answered from; null for the phone and the simulated renderer. */
    public final String host;

    /** Stable identity within the protocol: UDN for DLNA, the mDNS id for Chromecast. */
    final String id;
    /** Device description of a DLNA renderer; null for the other protocols. */
    final DlnaDescription description;

    CastDevice432(String name, Protocol protocol, Type type, String host, String id,
                  DlnaDescription description) {
        this.name = name;
        this.protocol = protocol;
        this.type = type;
        this.host = host;
        this.id = id;
        this.description = description;
    }

    /** Identity that survives rebuilding the device list. */
    public String key() {
        // For example, a renderer with UDN "uuid:1" gives "DLNA:uuid:1", and the phone gives
        // "LOCAL:phone".
        return protocol.name() + ":" + id;
    }
}
