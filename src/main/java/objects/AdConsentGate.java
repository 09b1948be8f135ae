package objects;

/*
 * Decides whether the ad consent flow runs and when ads may load.
 */
public final class AdConsentGate {
    private AdConsentGate() {
    }

    /*
     * The consent flow runs only on the ads flavor, and never in the car or on TV.
     */
    public static boolean applies(boolean adsFlavor, boolean car, boolean tv) {
        // Car or TV alone turns the consent flow off even on the ads flavor.
        return adsFlavor && !car && !tv;
    }

    /*
     * True when ad loading may begin right now: the consent flow has finished, or ads
     * could already be requested.
     */
    public static boolean readyNow(boolean finished, boolean canRequestAdsAlready) {
        // Either flag is enough, so a finished flow with no request permission still reports
        // ready.
        return finished || canRequestAdsAlready;
    }

    /*
     * The settings privacy row shows only where the consent flow applies and privacy
     * options are required.
     */
    public static boolean showPrivacyRow(boolean applies, boolean optionsRequired) {
        return applies && optionsRequired;
    }
}
