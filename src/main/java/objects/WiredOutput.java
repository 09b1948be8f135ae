package objects;

import java.util.List;
import java.util.Locale;

/**
 * The kind and display name of a wired audio output.
 *
 * Jack and line outputs carry no name; USB devices and docks are named from the USB
 * manufacturer and product strings, or from the ALSA card name, after removing generic
 * and chip-maker names.
 */
public final class WiredOutput {

    // AudioDeviceInfo type codes.
    public static final int TYPE_WIRED_HEADSET = 3;
    public static final int TYPE_WIRED_HEADPHONES = 4;
    public static final int TYPE_LINE_ANALOG = 5;
    public static final int TYPE_LINE_DIGITAL = 6;
    public static final int TYPE_USB_DEVICE = 11;
    public static final int TYPE_USB_ACCESSORY = 12;
    public static final int TYPE_DOCK = 13;
    public static final int TYPE_AUX_LINE = 19;
    public static final int TYPE_USB_HEADSET = 22;
    public static final int TYPE_DOCK_ANALOG = 31;

    /** What kind of wired output is in use. */
    public enum Kind { HEADPHONES, HEADSET, LINE_OUT, USB_HEADSET, USB_ADAPTER, USB_DEVICE, DOCK }

    /** The chosen output with its names. */
    public static final class Result {
        public final Kind kind;
        /** The name to show, or null when no usable name survived cleaning. */
        public final String displayName;
        /** The name to search for; null unless both maker and product are known and the
         *  device is not an adapter. */
        public final String searchName;

        Result(Kind kind, String displayName, String searchName) {
            this.kind = kind;
            this.displayName = displayName;
            this.searchName = searchName;
        }

        /** True for jack and line outputs and for a dock without a name. */
        public boolean brandUnknowable() {
            return kind == Kind.HEADPHONES || kind == Kind.HEADSET || kind == Kind.LINE_OUT
                    || kind == Kind.DOCK && displayName == null;
        }
    }

    private WiredOutput() {}

    public static boolean isWired(int type) {
        return kindOf(type) != null;
    }

    static Kind kindOf(int type) {
        switch (type) {
            case TYPE_WIRED_HEADPHONES:
                return Kind.HEADPHONES;
            case TYPE_WIRED_HEADSET:
                return Kind.HEADSET;
            case TYPE_LINE_ANALOG:
            case TYPE_LINE_DIGITAL:
            case TYPE_AUX_LINE:
                return Kind.LINE_OUT;
            case TYPE_USB_HEADSET:
                return Kind.USB_HEADSET;
            case TYPE_USB_DEVICE:
            case TYPE_USB_ACCESSORY:
                return Kind.USB_DEVICE;
            case TYPE_DOCK:
            case TYPE_DOCK_ANALOG:
                return Kind.DOCK;
            default:
                return null;
        }
    }

    /** Precedence when several wired outputs co-exist. Lower wins. */
    private static int rank(Kind kind) {
        // DOCK and USB_ADAPTER share the lowest precedence; kindOf never yields USB_ADAPTER.
        switch (kind) {
            case USB_HEADSET:
                return 0;
            case USB_DEVICE:
                return 1;
            case HEADSET:
                return 2;
            case HEADPHONES:
                return 3;
            case LINE_OUT:
                return 4;
            default:
                return 5;
        }
    }

    /** One wired output: its route type and the product name the platform reports. */
    public static final class Port {
        public final int type;
        public final String productName;
        public Port(int type, String productName) {
            this.type = type;
            this.productName = productName;
        }
    }

    /** A USB audio device's manufacturer and product strings. */
    public static final class UsbAudio {
        public final String manufacturer;
        public final String product;
        public UsbAudio(String manufacturer, String product) {
            this.manufacturer = manufacturer;
            this.product = product;
        }
    }

    /**
     * Picks the highest-ranked wired port and names it.
     *
     * @param ports the outputs; null yields null
     * @param usbAudio the USB audio devices
     * @param deviceModel the phone's model, rejected as a product name
     * @param deviceManufacturer the phone's maker, rejected as a product name
     */
    public static Result decide(List<Port> ports, List<UsbAudio> usbAudio,
                                String deviceModel, String deviceManufacturer) {
        if (ports == null) return null;
        Port best = null;
        Kind bestKind = null;
        for (Port p : ports) {
            // Null ports and non-wired types are skipped rather than failing the whole pick.
            if (p == null) continue;
            Kind kind = kindOf(p.type);
            if (kind == null) continue;
            // The strict less-than keeps the first port among equal ranks.
            if (bestKind == null || rank(kind) < rank(bestKind)) {
                best = p;
                bestKind = kind;
            }
        }
        if (best == null) return null;
        if (bestKind != Kind.USB_HEADSET && bestKind != Kind.USB_DEVICE
                && bestKind != Kind.DOCK) {
            // Jacks and line-outs carry no name.
            return new Result(bestKind, null, null);
        }

        // The USB listing is preferred; the ALSA card name is used only when that product cleans
        // to nothing.
        UsbAudio usb = pickUsb(usbAudio, best.productName);
        String product = cleanProduct(usb != null ? usb.product : null,
                deviceModel, deviceManufacturer);
        if (product == null) {
            product = cleanProduct(stripAlsaPrefix(best.productName),
                    deviceModel, deviceManufacturer);
        }
        String maker = usb != null ? cleanMaker(usb.manufacturer) : null;

        Kind kind = bestKind;
        // Adapter detection works on the cleaned product, and docks are never relabelled as
        // adapters.
        if (kind != Kind.DOCK && product != null && isAdapter(product)) {
            kind = Kind.USB_ADAPTER;
        }
        String display = join(maker, product);
        // A maker alone can still give a display name, but a search name needs both parts.
        if (display == null) return new Result(kind, null, null);
        String search = maker != null && product != null && kind != Kind.USB_ADAPTER
                ? display : null;
        return new Result(kind, display, search);
    }

    /**
     * The USB listing whose product name is contained in the port's name; failing that, the
     * only listing when there is exactly one.
     */
    static UsbAudio pickUsb(List<UsbAudio> usbAudio, String alsaProduct) {
        if (usbAudio == null || usbAudio.isEmpty()) return null;
        String alsa = norm(alsaProduct);
        // Containment runs one way: the port name must contain the listing's product, e.g.
        // "usb-audio - foo dac" contains "foo dac".
        if (!alsa.isEmpty()) {
            for (UsbAudio c : usbAudio) {
                String p = c == null ? "" : norm(c.product);
                if (!p.isEmpty() && alsa.contains(p)) return c;
            }
        }
        // With several unmatched listings none is guessed, since any guess could name the wrong
        // device.
        return usbAudio.size() == 1 ? usbAudio.get(0) : null;
    }

    /** Strips the "USB-Audio - " style prefix of ALSA card names. */
    static String stripAlsaPrefix(String alsa) {
        if (alsa == null) return null;
        String s = alsa.trim();
        String low = s.toLowerCase(Locale.ROOT);
        // Checked in this order, the spaced form goes first so the shorter one cannot leave a
        // stray space; each result is trimmed anyway.
        String[] prefixes = {"usb-audio - ", "usb-audio -", "usb audio - "};
        for (String prefix : prefixes) {
            if (low.startsWith(prefix)) return s.substring(prefix.length()).trim();
        }
        return s;
    }

    /** Product names that say nothing about the device. */
    private static final String[] GENERIC_PRODUCTS = {
            "h2w", "usb audio", "usb-audio", "usb audio device", "usb audio dac",
            "usb2.0 device", "usb 2.0 device", "usb advanced audio device",
            "usb pnp sound device", "usb sound device", "usb headset", "usb headphones",
            "generic usb audio", "usb-c audio",
            "audio", "headset", "headphones", "speaker", "null", "unknown",
    };

    static boolean isAdapter(String product) {
        String n = product.toLowerCase(Locale.ROOT);
        // "3.5" catches names such as "USB-C to 3.5mm"; any product containing these substrings
        // counts as an adapter.
        return n.contains("adapter") || n.contains("adaptor") || n.contains("dongle")
                || n.contains("3.5") || n.contains("jack");
    }

    static String cleanProduct(String product, String deviceModel, String deviceManufacturer) {
        if (product == null) return null;
        String name = product.trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) return null;
        String n = name.toLowerCase(Locale.ROOT);
        for (String generic : GENERIC_PRODUCTS) {
            // Generic names must match whole; "USB Audio DAC Pro" survives.
            if (n.equals(generic)) return null;
        }
        // A product equal to the phone's model or maker most likely names the phone's own audio,
        // not the accessory.
        if (deviceModel != null && n.equals(deviceModel.trim().toLowerCase(Locale.ROOT))) return null;
        if (deviceManufacturer != null && n.equals(deviceManufacturer.trim().toLowerCase(Locale.ROOT))) return null;
        // Long names are cut to 39 characters plus an ellipsis.
        return name.length() > 40 ? name.substring(0, 39).trim() + "…" : name;
    }

    /** Manufacturer prefixes that name a chip maker or nothing at all rather than a brand. */
    private static final String[] CHIP_MAKERS = {
            "c-media", "cmedia", "realtek", "generalplus", "general plus", "jieli",
            "savitech", "xmos", "conexant", "cirrus", "actions", "comtrue",
            "tempotec semiconductor", "generic", "usb", "unknown", "null", "linux",
    };

    static String cleanMaker(String maker) {
        if (maker == null) return null;
        String name = maker.trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) return null;
        String n = name.toLowerCase(Locale.ROOT);
        for (String chip : CHIP_MAKERS) {
            // This is a prefix match, so any maker beginning with "usb" or "actions" is dropped
            // too.
            if (n.startsWith(chip)) return null;
        }
        // Drop corporate suffixes such as "Inc" or "Co., Ltd".
        String brand = name
                .replaceAll("(?i)[,.]?\\s+(inc|ltd|llc|co|corp|corporation|gmbh|limited"
                        + "|technology|technologies|electronics|electronic|international)\\b.*$",
                        "").trim();
        return brand.isEmpty() ? null : brand;
    }

    /** "Maker Product", with the maker omitted when the product already starts with it. */
    static String join(String maker, String product) {
        if (product == null) return maker;
        if (maker == null) return product;
        String brand = maker.toLowerCase(Locale.ROOT);
        String name = product.toLowerCase(Locale.ROOT);
        // Case-insensitive prefix check, so "FiiO" and "fiio K3" join as "fiio K3".
        return name.startsWith(brand) ? product : maker + " " + product;
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Whether audio plays through the wired output: it must be connected, and when the media
     * route is known it must contain a wired type.
     */
    public static boolean wiredPlays(boolean wiredConnected, int[] mediaRoute) {
        if (!wiredConnected) return false;
        // An unknown route trusts the connection flag.
        if (mediaRoute == null || mediaRoute.length == 0) return true;
        for (int type : mediaRoute) {
            if (isWired(type)) return true;
        }
        return false;
    }

    /**
     * Whether audio plays through bluetooth: it must be connected, and when the media route is
     * known it must contain a bluetooth type; when unknown, a wired connection wins.
     */
    public static boolean bluetoothPlays(boolean bluetoothConnected, boolean wiredConnected,
                                         int[] mediaRoute) {
        if (!bluetoothConnected) return false;
        // With an unknown route, bluetooth counts only when no wired output is connected, as wired
        // is assumed to win.
        if (mediaRoute == null || mediaRoute.length == 0) return !wiredConnected;
        for (int type : mediaRoute) {
            if (HeadsetPolicy.isBluetoothOutput(type)) return true;
        }
        return false;
    }
}
