package managers.ads;

/**
 * The app shape (player or radio) that selects the placement names reported with ads.
 */
public final class AdApp {

    public static final String PLAYER_STRIP = "android_player_top";
    public static final String RADIO_STRIP = "android_radio_top";
    public static final String PLAYER_STORE = "android_store";
    public static final String RADIO_STORE = "android_radio_store";

    /**
     * Volatile so a change from one thread is seen by strip() and store() on others.
     */
    private static volatile boolean radio;

    private AdApp() {}

    public static void useRadio(boolean isRadio) { radio = isRadio; }

    public static boolean isRadio() { return radio; }

    public static String strip() { return strip(radio); }

    public static String store() { return store(radio); }

    public static String strip(boolean isRadio) {
        return isRadio ? RADIO_STRIP : PLAYER_STRIP;
    }

    public static String store(boolean isRadio) {
        return isRadio ? RADIO_STORE : PLAYER_STORE;
    }

    /**
     * Whether the top strip is shown: only for unpaid users of the ads flavor, never in
     * car or TV mode. The radio flag does not affect the result.
     */
    public static boolean showsTopStrip(boolean paid, boolean adsFlavor, boolean radio,
                                        boolean car, boolean tv) {
        // Paid users, builds without the ads flavor, and car or TV mode never show the strip;
        // radio is ignored.
        if (paid || !adsFlavor || car || tv) return false;
        return true;
    }
}
