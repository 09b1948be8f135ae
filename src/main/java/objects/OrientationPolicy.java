package objects;

/**
 * The phone-portrait lock decision, pure so it is unit-testable.
 *
 * Only phones (below LARGE_SCREEN_MIN_DP) are ever locked, never in debug builds, and
 * only for the free-with-ads flavor or when landscape is switched off.
 */
public final class OrientationPolicy {
    private OrientationPolicy() {
    }

    /**
     * "Large screen" breakpoint (tablets are sw600dp and up).
     */
    public static final int LARGE_SCREEN_MIN_DP = 600;

    /**
     * @param smallestScreenWidthDp resources.configuration.smallestScreenWidthDp
     * @param debug                 debug build: never locked
     * @param freeWithAds           the free-with-ads flavor
     * @param landscapeOff          landscape is switched off
     */
    public static boolean lockPortrait(int smallestScreenWidthDp,
                                       boolean debug,
                                       boolean freeWithAds,
                                       boolean landscapeOff) {
        // A debug build never locks. Otherwise a phone locks when either the ads flavor or the
        // landscape-off flag holds; a device at 600dp or wider never locks.
        return smallestScreenWidthDp < LARGE_SCREEN_MIN_DP && !debug && (freeWithAds || landscapeOff);
    }
}
