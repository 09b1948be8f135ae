package managers.ads;

import java.util.List;
import java.util.Random;

/**
 * Picks what the top strip shows from a campaign manifest: an allocation by weight, then for
 * house and affiliate allocations a campaign and one of its creatives, each by weight.
 */
public final class RemoteCampaignSelector {

    /** The outcome of one pick. */
    public static final class Decision {
        /** house, affiliate, admob or none. */
        public final String type;
        /** The picked campaign's id; empty for admob, none, or a house allocation without campaigns. */
        public final String campaignId;
        /** The picked creative, or null when the outcome shows none. */
        public final RemoteCampaignManifest.Creative creative;
        public final String manifestRevision;

        Decision(String type, String campaignId, RemoteCampaignManifest.Creative creative,
                 String manifestRevision) {
            this.type = type;
            this.campaignId = campaignId == null ? "" : campaignId;
            this.creative = creative;
            this.manifestRevision = manifestRevision;
        }
    }

    private RemoteCampaignSelector() {
    }

    /**
     * The decision for this manifest, or null when there is nothing to decide: no manifest, a
     * disabled one, or no allocation.
     */
    public static Decision select(RemoteCampaignManifest manifest, Random random) {
        if (manifest == null || !manifest.enabled || manifest.allocations.isEmpty()) return null;
        Random roll = random != null ? random : new Random();
        RemoteCampaignManifest.Allocation allocation = pickAllocation(manifest.allocations, roll);
        if (allocation == null) return null;
        if (allocation.campaigns.isEmpty()) {
            return new Decision(allocation.type, "", null, manifest.revision);
        }
        RemoteCampaignManifest.Campaign campaign = pickCampaign(allocation.campaigns, roll);
        RemoteCampaignManifest.Creative creative = campaign == null ? null : pickCreative(campaign.creatives, roll);
        return new Decision(allocation.type, campaign == null ? "" : campaign.id, creative, manifest.revision);
    }

    private static RemoteCampaignManifest.Allocation pickAllocation(
            List<RemoteCampaignManifest.Allocation> allocations, Random roll) {
        long total = 0;
        for (RemoteCampaignManifest.Allocation a : allocations) total += a.weight;
        if (total <= 0) return null;
        long point = (long) (roll.nextDouble() * total);
        for (RemoteCampaignManifest.Allocation a : allocations) {
            point -= a.weight;
            if (point < 0) return a;
        }
        return allocations.get(allocations.size() - 1);
    }

    private static RemoteCampaignManifest.Campaign pickCampaign(
            List<RemoteCampaignManifest.Campaign> campaigns, Random roll) {
        long total = 0;
        for (RemoteCampaignManifest.Campaign c : campaigns) total += c.weight;
        if (total <= 0) return null;
        long point = (long) (roll.nextDouble() * total);
        for (RemoteCampaignManifest.Campaign c : campaigns) {
            point -= c.weight;
            if (point < 0) return c;
        }
        return campaigns.get(campaigns.size() - 1);
    }

    private static RemoteCampaignManifest.Creative pickCreative(
            List<RemoteCampaignManifest.Creative> creatives, Random roll) {
        long total = 0;
        for (RemoteCampaignManifest.Creative c : creatives) total += c.weight;
        if (total <= 0) return null;
        long point = (long) (roll.nextDouble() * total);
        for (RemoteCampaignManifest.Creative c : creatives) {
            point -= c.weight;
            if (point < 0) return c;
        }
        return creatives.get(creatives.size() - 1);
    }
}
