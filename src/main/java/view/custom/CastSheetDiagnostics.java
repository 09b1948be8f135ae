/*
 * Decides what the cast sheet shows and reads the system state those decisions depend on. The pure
 * decide, compose and sanitize methods take plain flags, strings and device lists, and return
 * enums, small value objects or labels. The read methods (Bluetooth, wired, media route,
 * transports) ask AudioManager, UsbManager, ConnectivityManager or the Bluetooth adapter, log any
 * exception and return false, null or an empty result. Two small stateful helpers,
 * BtPanelAutoExpand and WifiDropAutoExpand, keep the last rendered value so a panel opens only
 * when its condition turns true. The caller must keep one helper per sheet and feed it on every
 * render.
 */
package view.custom;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import managers.cast.dlna.SamsungTvInfo;
import managers.cast.engine.CastDevice432;
import managers.data.TimeUtilities;

import objects.HeadsetPolicy;
import objects.WiredOutput;

/**
 * The cast sheet's rules and readings: which rows, pills, banners and labels show for the state of
 * the outputs (Bluetooth, wired, Wi-Fi casting) and of the cast session, and the readings of the
 * system they are decided from. The rules are pure; the readings ask the system services.
 */
public final class CastSheetDiagnostics {

    /** The search spinner turns this long after a search starts. */
    private static final long SEARCH_SPIN_MS = 15000;
    /**
     * Joins a label to its detail in banners, captions and sublabels: name "Buds" with label L
     * gives "Buds · L".
     */
    private static final String SEPARATOR = " \u00b7 ";
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * Only static members and nested types; the class is never instantiated.
     */
    private CastSheetDiagnostics() {
    }

    // ---- gate and phone row ---------------------------------------------

    /**
     * Casting to a Wi-Fi device is a pro feature: gated when the gate applies, no free cast was
     * granted, and the user has neither pro nor a subscription.
     */
    public static boolean isWifiCastGated(boolean castNeedsPro, boolean freeCastGranted,
                                          boolean pro, boolean subscribed) {
        // Any one of the free grant, pro or subscription lifts the gate: castNeedsPro true,
        // freeCastGranted false, pro false, subscribed true gives false.
        return castNeedsPro && !freeCastGranted && !pro && !subscribed;
    }

    public enum PhoneSublabel { PLAYING_HERE, TAP_TO_PLAY_HERE }

    /** "Playing here" while the phone plays and no cast session holds the audio. */
    public static PhoneSublabel decidePhoneSublabel(boolean sessionActive, boolean playerPlaying) {
        // With an active session the sublabel is TAP_TO_PLAY_HERE even while the local player
        // plays, because the audio is not on the phone.
        return !sessionActive && playerPlaying ? PhoneSublabel.PLAYING_HERE : PhoneSublabel.TAP_TO_PLAY_HERE;
    }

    /** Which system settings screen an alert opens. */
    public enum ConnectivityAction { OPEN_BLUETOOTH_SETTINGS, OPEN_WIFI_SETTINGS, OPEN_VPN_SETTINGS }

    // ---- Bluetooth ------------------------------------------------------

    public static boolean isBluetoothEnabled() {
        // Any exception from the adapter reads as Bluetooth off, so the sheet shows OFF rather
        // than failing.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A Bluetooth audio output (A2DP, LE audio, hearing aid) is connected. */
    public static boolean isBluetoothConnected(Context context) {
        // bluetoothOutput returns null both when none is found and when the query fails, so a
        // failed query reads as not connected.
        return bluetoothOutput(context) != null;
    }

    /** Bluetooth is connected and the media route (when known) goes to it. */
    public static boolean bluetoothPlaysNow(Context context) {
        // Hands WiredOutput.bluetoothPlays the connection, whether a wired output exists and the
        // media route, which is null below API 33 or when unknown.
        return WiredOutput.bluetoothPlays(isBluetoothConnected(context), readWired(context) != null,
                mediaRoute(context));
    }

    /** The connected Bluetooth output's name as the system reports it; null when none. */
    public static String resolveBtDeviceName(Context context) {
        AudioDeviceInfo device = bluetoothOutput(context);
        // A missing product name, or one that is blank after trimming, gives null so callers fall
        // back to the unnamed sublabel.
        if (device == null || device.getProductName() == null) return null;
        String name = device.getProductName().toString();
        return name.trim().isEmpty() ? null : name;
    }

    /**
     * A Bluetooth name fit to show: trimmed, spaces collapsed; null when empty or when it is only
     * the phone's own model or maker, which some systems report instead of the headset's name.
     */
    public static String sanitizeBtDeviceName(String raw, String model, String maker) {
        if (raw == null) return null;
        // Whitespace runs collapse to one space: "  My   Buds " becomes "My Buds".
        String name = raw.trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) return null;
        // Compared case-insensitively with the trimmed model and maker, so a name that only
        // repeats the phone's own model or maker yields null.
        if (model != null && name.equalsIgnoreCase(model.trim())) return null;
        if (maker != null && name.equalsIgnoreCase(maker.trim())) return null;
        return name;
    }

    /** Media through Bluetooth A2DP. */
    @SuppressWarnings("deprecation")
    public static boolean isBluetoothA2dpOn(Context context) {
        // A missing audio service or an exception reads as false.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am != null && am.isBluetoothA2dpOn();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static AudioDeviceInfo bluetoothOutput(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return null;
            // Returns the first output whose type HeadsetPolicy counts as Bluetooth, in the order
            // the system lists them.
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (HeadsetPolicy.isBluetoothOutput(device.getType())) return device;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public enum BtRowState { CONNECTED, NOT_CONNECTED, OFF }

    /** A connected output wins; otherwise whether the radio is on. */
    public static BtRowState decideBtRow(boolean enabled, boolean connected) {
        // Connected wins over the radio flag: connected true with enabled false still gives
        // CONNECTED.
        if (connected) return BtRowState.CONNECTED;
        return enabled ? BtRowState.NOT_CONNECTED : BtRowState.OFF;
    }

    public enum BtSublabelKind { NOT_CONNECTED, CONNECTED_NAMED, CONNECTED_UNNAMED }

    public static final class BtSublabelChoice {
        public final BtSublabelKind kind;
        public final String deviceName;

        /**
         * Package-private, so only decideBtSublabel creates these.
         */
        BtSublabelChoice(BtSublabelKind kind, String deviceName) {
            this.kind = kind;
            this.deviceName = deviceName;
        }
    }

    /** The Bluetooth row's sublabel: named when a connected device has a usable name. */
    public static BtSublabelChoice decideBtSublabel(boolean enabled, boolean connected, String name) {
        // When not connected the name is dropped even if one was passed.
        if (!connected) return new BtSublabelChoice(BtSublabelKind.NOT_CONNECTED, null);
        // An empty name counts as no name and gives CONNECTED_UNNAMED.
        if (name != null && !name.isEmpty()) return new BtSublabelChoice(BtSublabelKind.CONNECTED_NAMED, name);
        return new BtSublabelChoice(BtSublabelKind.CONNECTED_UNNAMED, null);
    }

    /** Opens a panel once when its device connects (also when it is connected at the first render). */
    public static final class BtPanelAutoExpand {
        /**
         * Null until the first render, so a device already connected at the first render still
         * opens the panel.
         */
        private Boolean lastConnected;

        public BtPanelAutoExpand() {
        }

        public boolean onConnectionRendered(boolean connected) {
            // Opens only when connected turns true: true on the first call opens, true again does
            // not, and false then true opens again.
            boolean open = connected && (lastConnected == null || !lastConnected);
            lastConnected = connected;
            return open;
        }
    }

    /** The Bluetooth banner: while Bluetooth plays, nothing is cast, and the user kept it. */
    public static final class BtBannerState {
        public final boolean visible;
        public final String target;

        BtBannerState(boolean visible, String target) {
            this.visible = visible;
            this.target = target;
        }
    }

    public static BtBannerState decideBtBanner(boolean btPlays, boolean castActive, boolean userDismissed,
                                               String name, String hzLabel) {
        // Any of casting, a dismissal or Bluetooth not playing hides the banner.
        boolean visible = btPlays && !castActive && !userDismissed;
        // The target is built even when hidden; without a name it is the Hz label alone.
        return new BtBannerState(visible, name != null ? name + SEPARATOR + hzLabel : hzLabel);
    }

    // ---- wired and media route ------------------------------------------

    /** The wired output in use (jack, line, USB, dock) with its name; null when none. */
    public static WiredOutput.Result readWired(Context context) {
        // Any exception is logged and read as no wired output.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return null;
            List<WiredOutput.Port> ports = new ArrayList<>();
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                // Only the types WiredOutput.isWired accepts are kept, each with its product name,
                // which may be null.
                if (!WiredOutput.isWired(device.getType())) continue;
                ports.add(new WiredOutput.Port(device.getType(),
                        device.getProductName() != null ? device.getProductName().toString() : null));
            }
            // Null when no wired port exists, before the USB devices are queried.
            if (ports.isEmpty()) return null;
            // WiredOutput.decide gets the wired ports, the USB audio devices, and the phone's
            // model and maker.
            return WiredOutput.decide(ports, usbAudio(context), Build.MODEL, Build.MANUFACTURER);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** USB devices with an audio interface, by maker and product. */
    private static List<WiredOutput.UsbAudio> usbAudio(Context context) {
        // Returned list is never null: empty when the service is missing or the query fails.
        List<WiredOutput.UsbAudio> list = new ArrayList<>();
        try {
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usb == null) return list;
            for (UsbDevice device : usb.getDeviceList().values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    // The break adds a device once even when it has several audio interfaces.
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                        list.add(new WiredOutput.UsbAudio(device.getManufacturerName(), device.getProductName()));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Device types the media plays to (API 33+); null when the system can't tell. */
    public static int[] mediaRoute(Context context) {
        // Below API 33 the route is unknown and null, which differs from an empty array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return null;
            // Asks which output devices media-usage audio would be routed to now.
            List<AudioDeviceInfo> route = am.getAudioDevicesForAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            // An empty route is also reported as null, so callers see only null or a non-empty
            // array.
            if (route == null || route.isEmpty()) return null;
            int[] types = new int[route.size()];
            for (int i = 0; i < types.length; i++) types[i] = route.get(i).getType();
            return types;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- Wi-Fi section --------------------------------------------------

    public static final class TransportSnapshot {
        public final boolean wifi;
        public final boolean cellular;
        public final boolean vpn;

        TransportSnapshot(boolean wifi, boolean cellular, boolean vpn) {
            this.wifi = wifi;
            this.cellular = cellular;
            this.vpn = vpn;
        }
    }

    /** Which kinds of network the phone is on now. */
    @SuppressWarnings("deprecation")
    public static TransportSnapshot readTransports(Context context) {
        // The flags are ORed over all networks, so one network with a transport is enough to set
        // it.
        boolean wifi = false, cellular = false, vpn = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // getAllNetworks is deprecated, which the suppression covers.
                for (Network network : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    // Networks with no capabilities are skipped rather than failing the whole
                    // reading.
                    if (caps == null) continue;
                    wifi |= caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    cellular |= caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    vpn |= caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new TransportSnapshot(wifi, cellular, vpn);
    }

    /** Devices found on the network (Chromecast, DLNA): not the phone, not the simulated one. */
    public static int countRealRemoteDevices(List<CastDevice432> devices) {
        int count = 0;
        // A null list counts as no devices.
        if (devices == null) return 0;
        for (CastDevice432 device : devices) {
            // Only CAST and DLNA entries count; null entries and any other protocol are skipped.
            if (device != null && (device.protocol == CastDevice432.Protocol.CAST
                    || device.protocol == CastDevice432.Protocol.DLNA)) count++;
        }
        return count;
    }

    public static boolean hasRealRemoteDevices(List<CastDevice432> devices) {
        return countRealRemoteDevices(devices) > 0;
    }

    public enum WifiBranchState { DEVICES, COLLAPSED_NO_WIFI, ALERT_CELL_ONLY, WARN_VPN, EMPTY_HELP }

    /**
     * What the Wi-Fi section shows: the device list on Wi-Fi (or once devices were found, which
     * shows the network reaches them), with the help note when none was found after the delay;
     * otherwise the cell-only alert or the quiet no-Wi-Fi line. A VPN gets its warning.
     */
    public static EnumSet<WifiBranchState> decideWifiBranch(boolean wifi, boolean cell, boolean vpn,
                                                            boolean hasDevices, boolean helpDelayElapsed) {
        // A set, because the VPN warning adds to whichever branch is chosen.
        EnumSet<WifiBranchState> set = EnumSet.noneOf(WifiBranchState.class);
        // Found devices win over the missing Wi-Fi: wifi false, cell true, hasDevices true gives
        // {DEVICES}, not the cell-only alert.
        if (wifi || hasDevices) {
            set.add(WifiBranchState.DEVICES);
            // The help note needs the device list, no devices and the elapsed delay; before the
            // delay the list shows alone.
            if (!hasDevices && helpDelayElapsed) set.add(WifiBranchState.EMPTY_HELP);
        } else if (cell) {
            set.add(WifiBranchState.ALERT_CELL_ONLY);
        } else {
            set.add(WifiBranchState.COLLAPSED_NO_WIFI);
        }
        // wifi false, cell false, vpn true gives {COLLAPSED_NO_WIFI, WARN_VPN}.
        if (vpn) set.add(WifiBranchState.WARN_VPN);
        return set;
    }

    public static final class WifiCaption {
        public final String text;
        public final boolean proChipVisible;

        WifiCaption(String text, boolean proChipVisible) {
            this.text = text;
            this.proChipVisible = proChipVisible;
        }
    }

    /** "Wi-Fi · <network>" (the fallback when the name is unknown); the PRO chip when gated. */
    public static WifiCaption composeWifiCaption(String label, String ssid, String fallback, boolean gated) {
        // A null or empty SSID falls back; a null fallback leaves the label alone.
        String network = ssid != null && !ssid.isEmpty() ? ssid : fallback;
        // The PRO chip only mirrors the gate flag.
        return new WifiCaption(network != null ? label + SEPARATOR + network : label, gated);
    }

    /**
     * Opens the Wi-Fi drop once when devices appear or a cast plays, unless the user opened or
     * closed it by hand.
     */
    public static final class WifiDropAutoExpand {
        /**
         * Never cleared in this class, so one manual toggle stops every later auto-open.
         */
        private boolean userToggled;
        /**
         * Starts false, so a render that already wants the drop opens it.
         */
        private boolean lastWanted;

        public WifiDropAutoExpand() {
        }

        public void userToggled() {
            userToggled = true;
        }

        public boolean onRendered(int count, boolean playing) {
            boolean wanted = count > 0 || playing;
            // Opens on a rising edge only: count 0 then 2 opens, 2 then 3 does not, and 3 then 0
            // then 1 opens again.
            boolean open = wanted && !lastWanted && !userToggled;
            lastWanted = wanted;
            return open;
        }
    }

    /**
     * Negative elapsed gives false; 0 to 14999 spin; 15000 and above stop.
     */
    public static boolean searchSpinning(long elapsedMs) {
        return elapsedMs >= 0 && elapsedMs < SEARCH_SPIN_MS;
    }

    public enum WifiRowStatus { PLAYING, NO_WIFI, FOUND, SEARCHING, LISTENING }

    public static WifiRowStatus decideWifiRow(boolean playing, boolean networkWorks, int count, boolean searching) {
        // The checks run in order, so a playing cast shows PLAYING even when the network does not
        // work.
        if (playing) return WifiRowStatus.PLAYING;
        if (!networkWorks) return WifiRowStatus.NO_WIFI;
        if (count > 0) return WifiRowStatus.FOUND;
        return searching ? WifiRowStatus.SEARCHING : WifiRowStatus.LISTENING;
    }

    /** The SSID without the quotes the system adds; null when the system hides it. */
    public static String sanitizeSsid(String ssid) {
        if (ssid == null) return null;
        String s = ssid.trim();
        // One pair of surrounding quotes is stripped: "\"Home\"" becomes "Home"; a lone quote of
        // length 1 is kept.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        // The two placeholder values checked here count as a hidden name, like an empty one.
        if (s.isEmpty() || s.equals("<unknown ssid>") || s.equals("0x")) return null;
        return s;
    }

    // ---- manual address -------------------------------------------------

    /** An IPv4 address, optionally with a port: "192.168.1.20" or "192.168.1.20:1900". */
    public static boolean isPlausibleManualAddress(String text) {
        // Null is never plausible.
        if (text == null) return false;
        String s = text.trim();
        int colon = s.indexOf(':');
        if (colon >= 0) {
            try {
                int port = Integer.parseInt(s.substring(colon + 1));
                if (port < 1 || port > 65535) return false;
            } catch (NumberFormatException e) {
                return false;
            }
            s = s.substring(0, colon);
        }
        // Only the host part is matched once a valid port is removed.
        return IPV4.matcher(s).matches();
    }

    public enum ManualProbeState { NONE, SEARCHING, NOT_FOUND, SAMSUNG_NO_CAST, FOUND }

    /**
     * The manual-address status line: found when a listed renderer or Chromecast is at the
     * address; a Samsung TV that answered without one; searching until the timeout; then not
     * found. NONE when no probe runs.
     */
    public static ManualProbeState decideManualProbeFeedback(String address, long elapsedMs, long timeoutMs,
                                                             List<CastDevice432> devices, SamsungTvInfo samsungInfo) {
        // A null address means no probe runs.
        if (address == null) return ManualProbeState.NONE;
        String host = address.trim();
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        if (devices != null) {
            for (CastDevice432 device : devices) {
                // Exact string equality with the device's host; a listed device wins over any
                // Samsung answer.
                if (device != null && host.equals(device.host)) return ManualProbeState.FOUND;
            }
        }
        // A Samsung reply with no matching listed device gives SAMSUNG_NO_CAST before any timeout
        // check.
        if (samsungInfo != null) return ManualProbeState.SAMSUNG_NO_CAST;
        // Elapsed equal to the timeout already gives NOT_FOUND.
        return elapsedMs < timeoutMs ? ManualProbeState.SEARCHING : ManualProbeState.NOT_FOUND;
    }

    /** "Name (model)", whichever is known, or the unknown word. */
    public static String composeSamsungTvLabel(String name, String model, String unknown) {
        boolean hasName = name != null && !name.trim().isEmpty();
        boolean hasModel = model != null && !model.trim().isEmpty();
        // A name that already contains the model shows alone: name "Living X1", model "X1" gives
        // "Living X1".
        if (hasName && hasModel && !name.contains(model)) return name.trim() + " (" + model.trim() + ")";
        if (hasName) return name.trim();
        if (hasModel) return model.trim();
        return unknown;
    }

    // ---- session --------------------------------------------------------

    /** "Error · <reason>", or the error word alone when no reason is known. */
    public static String composeErrorSublabel(String errorLabel, String lastError) {
        // A null or blank reason leaves the error word alone; a reason is trimmed.
        if (lastError == null || lastError.trim().isEmpty()) return errorLabel;
        return errorLabel + SEPARATOR + lastError.trim();
    }

    /** The cast banner: shown while a session is active, "<device> · <Hz>". */
    public static final class CastBannerState {
        public final boolean visible;
        public final String target;

        CastBannerState(boolean visible, String target) {
            this.visible = visible;
            this.target = target;
        }
    }

    public static CastBannerState decideCastBanner(boolean connected, String deviceName, String targetHzLabel) {
        // A null or empty device name leaves the Hz label alone.
        String target = deviceName != null && !deviceName.isEmpty()
                ? deviceName + SEPARATOR + targetHzLabel : targetHzLabel;
        // Visibility follows the connected flag directly.
        return new CastBannerState(connected, target);
    }

    /** Toasts once when a session turns to ERROR, not again while it stays there. */
    public static boolean shouldToastCastError(boolean lastWasError, boolean isError) {
        // Only the step into error toasts: false then true toasts, true then true does not; the
        // caller keeps the last flag.
        return isError && !lastWasError;
    }

    /**
     * The error toast: the template (device as %1$s, reason as %2$s) filled with the device's name
     * and the engine's last error, or the error word when there is none.
     */
    public static String composeCastErrorToast(String deviceName, String activeDeviceName, String lastError,
                                               String template, String stateErrorLabel) {
        // The passed device name is preferred; the active device's name is the fallback.
        String name = deviceName != null ? deviceName : activeDeviceName;
        String reason = lastError != null && !lastError.trim().isEmpty() ? lastError.trim() : stateErrorLabel;
        // With no name the reason is returned alone and the template is not used.
        if (name == null) return reason;
        // The template receives the name as %1$s and the reason as %2$s.
        return String.format(template, name, reason);
    }

    /** Second of a remote position; -1 for none. */
    public static long remoteTickSecond(long posMs) {
        // Whole seconds by integer division: 12999 gives 12, 13000 gives 13; any negative gives
        // -1.
        return posMs < 0 ? -1 : posMs / 1000;
    }

    /** One UI update per second of remote position. */
    public static boolean shouldRenderRemoteTick(long lastSecond, long posMs) {
        // lastSecond is the caller's stored value from remoteTickSecond; positions within the same
        // second return false.
        return remoteTickSecond(posMs) != lastSecond;
    }

    /** The seek bars and time labels for a remote position (bars in ms, as the local player's). */
    public static final class RemoteProgress {
        public final boolean valid;
        public final int max;
        public final int progress;
        public final String positionLabel;
        public final String durationLabel;

        RemoteProgress(boolean valid, int max, int progress, String positionLabel, String durationLabel) {
            this.valid = valid;
            this.max = max;
            this.progress = progress;
            this.positionLabel = positionLabel;
            this.durationLabel = durationLabel;
        }
    }

    public static RemoteProgress mapRemoteProgress(long posMs, long durationMs) {
        // An unknown or zero duration, or a negative position, gives an invalid result with zero
        // bars and null labels.
        if (durationMs <= 0 || posMs < 0) return new RemoteProgress(false, 0, 0, null, null);
        // The position is clamped: 185000 with a duration of 180000 gives progress 180000.
        long pos = Math.min(posMs, durationMs);
        // The bar's max and progress are the millisecond values narrowed to int.
        return new RemoteProgress(true, (int) durationMs, (int) pos,
                TimeUtilities.milliSecondsToTimer(pos), TimeUtilities.milliSecondsToTimer(durationMs));
    }
}
