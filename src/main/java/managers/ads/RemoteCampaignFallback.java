package managers.ads;

/** Pure rules deciding what an unmeasurable remote-campaign wait leaves on screen. */
public final class RemoteCampaignFallback {
    public static final String PAINT_TIMEOUT = "paint_timeout";
    public static final String MANIFEST_MISSING = "manifest_missing";
    public static final String MANIFEST_INVALID = "manifest_invalid";
    public static final String STATUS_MISSING = "status_missing";
    public static final String STATUS_INVALID = "status_invalid";
    public static final String REVISION_MISMATCH = "revision_mismatch";
    /** Generic reason for a state without a more specific cause. */
    public static final String ERROR = "error";

    /** What an outage leaves on screen. */
    public enum Outcome {
        /** Leave the pill untouched (paid / kill seen). */
        NOTHING,
        /** Manifest unusable: fall back to the legacy path. */
        LEGACY,
        /** Status proof is unavailable: show house until status arrives. */
        HOUSE_UNTIL_STATUS,
        /** Show the house pill. */
        HOUSE
    }

    private RemoteCampaignFallback() {
    }

    /**
     * @param reason the fallback reason, one of the constants above
     * @param paid whether the user is paid
     * @param killSeen whether a cached disabled status was observed
     */
    public static Outcome onOutage(String reason, boolean paid, boolean killSeen) {
        // Paid or kill switch seen wins over every reason, including an unknown one.
        if (paid || killSeen) return Outcome.NOTHING;
        // Manifest problems fall to the legacy path rather than house, since there is no usable
        // manifest.
        if (MANIFEST_MISSING.equals(reason) || MANIFEST_INVALID.equals(reason)) {
            return Outcome.LEGACY;
        }
        if (STATUS_MISSING.equals(reason) || STATUS_INVALID.equals(reason)
                || REVISION_MISMATCH.equals(reason)
                || PAINT_TIMEOUT.equals(reason)) {
            // Status problems and paint timeout show house only until status arrives.
            return Outcome.HOUSE_UNTIL_STATUS;
        }
        // Any other reason, including null and ERROR, shows house without waiting for status.
        return Outcome.HOUSE;
    }

    /** Keeps a known manifest/status cause; anything else becomes {@link #ERROR}. */
    public static String decisionReason(String fallbackReason) {
        // PAINT_TIMEOUT is not kept here and reports as ERROR.
        if (MANIFEST_MISSING.equals(fallbackReason)
                || MANIFEST_INVALID.equals(fallbackReason)
                || STATUS_MISSING.equals(fallbackReason)
                || STATUS_INVALID.equals(fallbackReason)
                || REVISION_MISMATCH.equals(fallbackReason)) return fallbackReason;
        return ERROR;
    }

    /** Change to the house pills after an AdMob answer. */
    public enum PillChange {
        /** AdMob left the slot empty and never filled it: show the pills. */
        SHOW,
        /** AdMob filled: hide the pills. */
        HIDE,
        /** Leave as is. */
        LEAVE
    }

    /**
     * Disposition of an AdMob answer while the pills are the fallback.
     * @param filledNow the AdMob answer
     * @param adMobOwnsSlot whether AdMob still owns the slot
     * @param everFilled whether AdMob filled the slot before
     */
    public static PillChange onAdMobAnswer(boolean filledNow, boolean adMobOwnsSlot, boolean everFilled) {
        // Once AdMob no longer owns the slot its answers are ignored.
        if (!adMobOwnsSlot) return PillChange.LEAVE;
        if (filledNow) return PillChange.HIDE;
        // A later empty answer after an earlier fill leaves the pills as they are.
        return everFilled ? PillChange.LEAVE : PillChange.SHOW;
    }

    /** Whether a cached status with enabled=false was seen. */
    public static boolean killSeen(boolean statusCached, boolean statusActive) {
        return statusCached && !statusActive;
    }

    /** Whether a finished AdMob load shows the house pill: empty ad area with a house variant only. */
    public static boolean legacyShowsHousePill(boolean adFilled, boolean hasHouseVariant) {
        return !adFilled && hasHouseVariant;
    }
}
