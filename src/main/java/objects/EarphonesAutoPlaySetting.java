package objects;

/**
 * Preference key and default for auto-play when earphones are plugged in.
 */
public final class EarphonesAutoPlaySetting {
    /**
     * The default is off: auto-play only happens after the user turns it on.
     */
    public static final String KEY = "listen_earphones";
    public static final boolean DEFAULT = false;

    private EarphonesAutoPlaySetting() {}
}
