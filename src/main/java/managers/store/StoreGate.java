package managers.store;

/**
 * The pure decisions of the store: where its manifest and status file live,
 * whether the store is shown, and what the menu and the store screen do.
 *
 * <p>One place, not scattered among the screens, so the menu and the store
 * screen cannot disagree.</p>
 */
public final class StoreGate {

    private StoreGate() {}

    /**
     * How long a confirmation keeps the menu entry visible and keeps an
     * already shown store screen open when the current verdict is not
     * {@link Decision#SHOW}.
     */
    public static final long CONFIRMATION_MAX_AGE_MS = 5 * 60 * 1000L;

    /** The ads manifest file names a store manifest URL is derived from. */
    static final String ADS_MANIFEST_FILE = "android.json";
    static final String RADIO_ADS_MANIFEST_FILE = "android-radio.json";
    static final String STORE_PREFIX = "store-";
    static final String STORE_MANIFEST_FILE = "store-android.json";

    /**
     * The store manifest URL beside an ads manifest URL: {@code android.json}
     * becomes {@code store-android.json} and {@code android-radio.json}
     * becomes {@code store-android-radio.json}, keeping query and fragment.
     * Null for any other URL, or when the result is not HTTPS.
     */
    public static String manifestUrlFrom(String baseUrl) {
        if (baseUrl == null) return null;
        final String trimmed = baseUrl.trim();
        if (trimmed.isEmpty() || !StoreManifest.isHttps(trimmed)) return null;
        final int end = trimmed.length();
        final int q = trimmed.indexOf('?');
        final int h = trimmed.indexOf('#');
        final int cut = q < 0 ? end : q;
        final int pathEnd = h < 0 || h >= cut ? cut : h;
        final String path = trimmed.substring(0, pathEnd);
        final String rest = trimmed.substring(pathEnd);
        // The match needs the leading slash, so "myandroid.json" is not taken for android.json.
        final String file = path.endsWith("/" + ADS_MANIFEST_FILE) ? ADS_MANIFEST_FILE
                : path.endsWith("/" + RADIO_ADS_MANIFEST_FILE) ? RADIO_ADS_MANIFEST_FILE : null;
        if (file == null) return null;
        final String derived = path.substring(0, path.length() - file.length()) + STORE_PREFIX + file + rest;
        // The result is checked again so only an HTTPS URL with a host is returned.
        return StoreManifest.isHttps(derived) ? derived : null;
    }

    /**
     * The {@code status.json} in the parent of the {@code manifests}
     * directory holding a store manifest, without query or fragment. Both
     * {@code store-android.json} and {@code store-android-radio.json} are
     * accepted. Null for any other URL, or when the result is not HTTPS.
     */
    public static String statusUrlFor(String storeManifestUrl) {
        if (storeManifestUrl == null) return null;
        final String trimmed = storeManifestUrl.trim();
        final int end = trimmed.length();
        final int q = trimmed.indexOf('?');
        final int h = trimmed.indexOf('#');
        final int cut = q < 0 ? end : q;
        final int pathEnd = h < 0 || h >= cut ? cut : h;
        final String path = trimmed.substring(0, pathEnd);
        final String suffix = path.endsWith("/manifests/" + STORE_MANIFEST_FILE)
                ? "/manifests/" + STORE_MANIFEST_FILE
                : path.endsWith("/manifests/" + STORE_PREFIX + RADIO_ADS_MANIFEST_FILE)
                ? "/manifests/" + STORE_PREFIX + RADIO_ADS_MANIFEST_FILE : null;
        if (suffix == null) return null;
        final String derived = path.substring(0, path.length() - suffix.length()) + "/status.json";
        return StoreManifest.isHttps(derived) ? derived : null;
    }

    /** The verdict from the status file, the manifest and the catalog together. */
    public enum Decision {
        /** Status and manifest agree on the revision, the store is enabled and the catalog has items. */
        SHOW,
        /**
         * Switched off: by the status file, by a remembered kill when the
         * status is missing, by the manifest, or for an empty catalog.
         */
        CLOSED,
        /** The status file names a different revision than the manifest. */
        STALE,
        /** No status file (and no remembered kill), or no manifest. */
        UNAVAILABLE
    }

    /**
     * Decides the store's state. A missing status falls back to a remembered
     * kill; the manifest only counts when the status endorses its revision.
     */
    public static Decision decide(boolean statusPresent, boolean statusEnabled, String statusRevision,
            boolean killRemembered, StoreManifest manifest, StoreCatalog catalog) {
        // The order matters: the status file is consulted before the manifest, so a status switch
        // or a remembered kill closes the store whatever the manifest says.
        if (!statusPresent) return killRemembered ? Decision.CLOSED : Decision.UNAVAILABLE;
        if (!statusEnabled) return Decision.CLOSED;
        if (manifest == null) return Decision.UNAVAILABLE;
        // A null status revision counts as stale even when a manifest is present.
        if (statusRevision == null || !statusRevision.equals(manifest.version)) return Decision.STALE;
        if (!manifest.enabled) return Decision.CLOSED;
        // A missing catalog is treated like an empty one.
        return catalog != null && !catalog.isEmpty() ? Decision.SHOW : Decision.CLOSED;
    }

    /** Car and TV builds have no store. */
    public static boolean buildHasStore(boolean carBuild, boolean tvBuild) {
        return !carBuild && !tvBuild;
    }

    /** The menu entry shows only for {@link Decision#SHOW} confirmed recently. */
    public static boolean menuEntryVisible(
            Decision decision, long lastConfirmedAtMs, long nowEpochMs) {
        return decision == Decision.SHOW
                && confirmedRecently(lastConfirmedAtMs, nowEpochMs);
    }

    /**
     * What the store screen does: render on {@link Decision#SHOW}, close on
     * {@link Decision#CLOSED}; otherwise show an error if it was not shown
     * yet, or keep a shown screen only while its confirmation is recent.
     */
    public static ScreenAction screenAction(
            Decision decision, boolean alreadyShown,
            long lastConfirmedAtMs, long nowEpochMs) {
        if (decision == Decision.SHOW) return ScreenAction.RENDER;
        if (decision == Decision.CLOSED) return ScreenAction.CLOSE;
        // A screen that never rendered shows an error for STALE or UNAVAILABLE rather than
        // closing.
        if (!alreadyShown) return ScreenAction.ERROR;
        return confirmedRecently(lastConfirmedAtMs, nowEpochMs)
                ? ScreenAction.KEEP : ScreenAction.CLOSE;
    }

    /**
     * Whether the confirmation lies within the last
     * {@link #CONFIRMATION_MAX_AGE_MS}. An unset (non-positive) or future
     * confirmation does not count.
     */
    public static boolean confirmedRecently(long confirmedAtMs, long nowEpochMs) {
        // Example: confirmed at 1,000,000 ms, still recent at 1,300,000 (300,000 ms = 5 minutes)
        // and no longer at 1,300,001.
        return confirmedAtMs > 0L && nowEpochMs >= confirmedAtMs
                && nowEpochMs - confirmedAtMs <= CONFIRMATION_MAX_AGE_MS;
    }

    /** Until the entitlement is settled, the user is treated as pro. */
    public static boolean treatAsPro(boolean entitled, boolean entitlementSettled) {
        // While entitlement is unsettled this returns true, so pro-only behaviour applies until it
        // is known.
        return entitled || !entitlementSettled;
    }

    public enum ScreenAction { RENDER, CLOSE, KEEP, ERROR }
}
