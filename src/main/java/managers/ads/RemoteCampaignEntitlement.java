package managers.ads;

import objects.Constants;

/** Conservative, fail-closed Pro gate for remote-campaign display. */
public final class RemoteCampaignEntitlement {
    interface Source {
        boolean paid();
    }

    /**
     * Default reads the real entitlement; the field below is mutable so tests can swap it.
     */
    static final Source CONSTANTS = Constants::isProEntitled;

    static Source source = CONSTANTS;

    private RemoteCampaignEntitlement() {}

    /** If entitlement cannot be read, act as Pro. */
    public static boolean paid() {
        try {
            // Catches Throwable, not just Exception, so even errors from the entitlement read hide
            // campaigns.
            return source.paid();
        } catch (Throwable throwable) {
            return true;
        }
    }
}
