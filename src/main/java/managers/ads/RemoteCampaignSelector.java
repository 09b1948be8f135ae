/*
 * Makes one campaign decision per call. select rolls an allocation, then, when it has campaigns, a
 * campaign and one of its creatives, all through pickByWeight and the same Random, so a seeded
 * Random repeats the decision.
 */
package managers.ads;

import java.util.List;
import java.util.Random;
import java.util.function.ToIntFunction;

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
        /**
         * The manifest's revision, passed through as it is and possibly null.
         */
        public final String manifestRevision;

        Decision(String type, String campaignId, RemoteCampaignManifest.Creative creative,
                 String manifestRevision) {
            this.type = type;
            // A null id becomes "", so readers never see null here.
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
        // A seeded Random makes picks repeatable; null falls back to a fresh one.
        Random roll = random != null ? random : new Random();
        RemoteCampaignManifest.Allocation allocation = pickByWeight(manifest.allocations, a -> a.weight, roll);
        // Null when all allocation weights sum to 0 or less.
        if (allocation == null) return null;
        if (allocation.campaigns.isEmpty()) {
            // The type alone, with no campaign or creative, such as an admob allocation.
            return new Decision(allocation.type, "", null, manifest.revision);
        }
        RemoteCampaignManifest.Campaign campaign = pickByWeight(allocation.campaigns, c -> c.weight, roll);
        // The creative is null when no campaign was picked or the creative weights sum to nothing;
        // the type is still returned.
        RemoteCampaignManifest.Creative creative = campaign == null ? null : pickByWeight(campaign.creatives, c -> c.weight, roll);
        return new Decision(allocation.type, campaign == null ? "" : campaign.id, creative, manifest.revision);
    }

    /** One of items, each as likely as its weight; null when the weights add up to nothing. */
    private static <T> T pickByWeight(List<T> items, ToIntFunction<T> weight, Random roll) {
        // Summed as a long, so many large int weights cannot overflow.
        long total = 0;
        for (T item : items) total += weight.applyAsInt(item);
        if (total <= 0) return null;
        // For example, weights 1 and 3 give a total of 4; a roll of 0.6 gives point 2, which stays
        // at 1 after the first item and drops to -2 at the second, so the second is picked. A
        // weight of 0 never drops the point below zero, so such an item is never picked.
        long point = (long) (roll.nextDouble() * total);
        for (T item : items) {
            point -= weight.applyAsInt(item);
            if (point < 0) return item;
        }
        // Fallback for a loop that ends without a pick: the last item.
        return items.get(items.size() - 1);
    }
}
