package objects;

/** Three-state spectrum preference: Row, Full or Off. */
public final class VisualizerSettings {
    public static final String KEY = "visualiser_select";
    public static final String KEY_LAST_ON = "visualiser_last_on";
    public static final int ROW = 0;
    public static final int FULL = 1;
    public static final int OFF = 2;

    private VisualizerSettings() {}

    /** The stored placement when it is on, else the last on placement, defaulting to Row. */
    public static int placement(int stored, int lastOn) {
        if (isOn(stored)) return stored;
        // Any last-on value other than FULL, OFF or garbage included, means Row.
        return lastOn == FULL ? FULL : ROW;
    }

    /** Toggles between Off and the last on placement, defaulting a fresh Off to Row. */
    public static int toggled(int current, int lastOn) {
        // An Off or unknown current value turns on at the last on placement.
        return isOn(current) ? OFF : placement(current, lastOn);
    }

    public static int choose(int placement) {
        // Any value but FULL maps to Row, so OFF is never returned.
        return placement == FULL ? FULL : ROW;
    }

    public static boolean isOn(int style) {
        return style == ROW || style == FULL;
    }
}
