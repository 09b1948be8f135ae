/*
 * Parses and holds the remote campaign manifest for the top-of-player slot as an immutable tree of
 * allocations, campaigns, creatives and optional animated variants, plus analytics settings. parse
 * rejects the whole document only for a wrong version, wrong placement, missing revision or an
 * enabled manifest without an HTTPS status URL. Below that level each item is checked on its own
 * and silently dropped when invalid, so one bad entry never rejects its siblings. Every list is
 * wrapped read-only after parsing, and the constants here set the exact size, byte and plays
 * limits a creative must meet.
 */
package managers.ads;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable top-of-player remote campaign allocation manifest.
 *
 * <p>The manifest stores allocations and candidate creatives.
 */
public final class RemoteCampaignManifest {
    public static final int VERSION = 1;
    public static final String PLACEMENT = "android_player_top";
    public static final int CREATIVE_WIDTH = 1200;
    public static final int CREATIVE_HEIGHT = 240;
    /**
     * 200 * 1024 = 204800 bytes; a creative declaring more is dropped.
     */
    public static final int MAX_CREATIVE_BYTES = 200 * 1024;
    /** Marks absent or invalid `plays` metadata. */
    public static final int PLAYS_UNKNOWN = -1;
    /** Largest accepted `plays` value. */
    public static final int MAX_PLAYS = 100;
    public static final String ANIMATED_AVIF = "avif";
    public static final String ANIMATED_WEBP = "webp";
    /**
     * Animated variants need a 64-character hex hash, which is stricter than the non-empty check
     * the still creative's hash gets.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-fA-F]{64}$");

    public final boolean enabled;
    public final String placement;
    public final String revision;
    /** HTTPS status endpoint; required when the manifest is enabled. */
    public final String statusUrl;
    public final List<Allocation> allocations;
    public final Analytics analytics;

    private RemoteCampaignManifest(boolean enabled,
                                   String placement,
                                   String revision,
                                   String statusUrl,
                                   List<Allocation> allocations,
                                   Analytics analytics) {
        this.enabled = enabled;
        this.placement = placement;
        this.revision = revision;
        this.statusUrl = statusUrl;
        // The list is the fresh ArrayList built in parse, so wrapping it read-only leaves no
        // writable reference behind.
        this.allocations = Collections.unmodifiableList(allocations);
        this.analytics = analytics;
    }

    /** Parses a manifest; malformed allocations are skipped, contract errors reject it. */
    public static RemoteCampaignManifest parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // optInt falls back to -1 when "version" is missing or not numeric, so such a manifest is
        // rejected along with any other version.
        if (root.optInt("version", -1) != VERSION) {
            throw new JSONException("Unsupported campaign manifest version");
        }
        String parsedPlacement = root.optString("placement", "");
        // The placement must equal the string AdApp.strip() returns; any other value, including a
        // missing one read as "", rejects the manifest.
        if (!AdApp.strip().equals(parsedPlacement)) {
            throw new JSONException("Wrong campaign placement");
        }
        boolean parsedEnabled = root.optBoolean("enabled", false);
        String parsedRevision = root.optString("revision", "").trim();
        if (parsedRevision.isEmpty()) {
            throw new JSONException("Campaign manifest requires revision");
        }
        String parsedStatusUrl = root.optString("statusUrl", "").trim();
        // A disabled manifest may keep an empty or non-HTTPS statusUrl; only an enabled one must
        // carry an https URL with a host.
        if (parsedEnabled && !isHttps(parsedStatusUrl)) {
            throw new JSONException("Enabled manifest requires HTTPS statusUrl");
        }

        ArrayList<Allocation> parsedAllocations = new ArrayList<>();
        // A missing "allocations" array leaves an empty list, and the manifest is still returned
        // as valid.
        JSONArray rawAllocations = root.optJSONArray("allocations");
        if (rawAllocations != null) {
            for (int i = 0; i < rawAllocations.length(); i++) {
                // optJSONObject returns null for entries that are not objects, and parseAllocation
                // turns that into null, so such entries are skipped.
                Allocation allocation = parseAllocation(rawAllocations.optJSONObject(i));
                if (allocation != null) parsedAllocations.add(allocation);
            }
        }

        return new RemoteCampaignManifest(
                parsedEnabled,
                parsedPlacement,
                parsedRevision,
                parsedStatusUrl,
                parsedAllocations,
                Analytics.parse(root.optJSONObject("analytics")));
    }

    private static Allocation parseAllocation(JSONObject object) {
        if (object == null) return null;
        // The type is trimmed and lowercased, so " House " counts as "house".
        String type = object.optString("type", "").trim().toLowerCase(Locale.ROOT);
        int weight = object.optInt("weight", 0);
        boolean financial = "house".equals(type) || "affiliate".equals(type);
        boolean reservedNone = "admob".equals(type) || "none".equals(type);
        // Allocations with a weight of zero or less, or with any type other than house, affiliate,
        // admob or none, are dropped.
        if (weight <= 0 || (!financial && !reservedNone)) return null;

        ArrayList<Campaign> campaigns = new ArrayList<>();
        // admob and none allocations never read campaigns and keep an empty list, while a house
        // allocation stays valid even if all its campaigns were dropped.
        if (financial) {
            JSONArray rawCampaigns = object.optJSONArray("campaigns");
            if (rawCampaigns != null) {
                for (int i = 0; i < rawCampaigns.length(); i++) {
                    Campaign campaign = parseCampaign(rawCampaigns.optJSONObject(i));
                    if (campaign != null) campaigns.add(campaign);
                }
            }
            // An affiliate allocation needs at least one usable campaign.
            if (campaigns.isEmpty() && "affiliate".equals(type)) return null;
        }
        return new Allocation(type, weight, campaigns);
    }

    private static Campaign parseCampaign(JSONObject object) {
        if (object == null) return null;
        String id = object.optString("id", "").trim();
        int weight = object.optInt("weight", 0);
        // Campaigns need a non-empty id and a positive weight; each creative is then checked on
        // its own.
        if (id.isEmpty() || weight <= 0) return null;

        ArrayList<Creative> creatives = new ArrayList<>();
        JSONArray rawCreatives = object.optJSONArray("creatives");
        if (rawCreatives != null) {
            for (int i = 0; i < rawCreatives.length(); i++) {
                Creative creative = parseCreative(rawCreatives.optJSONObject(i));
                if (creative != null) creatives.add(creative);
            }
        }
        // A campaign without a usable creative is dropped.
        if (creatives.isEmpty()) return null;
        return new Campaign(id, weight, creatives);
    }

    private static Creative parseCreative(JSONObject object) {
        if (object == null) return null;
        String id = object.optString("id", "").trim();
        String imageUrl = object.optString("imageUrl", "").trim();
        String clickUrl = object.optString("clickUrl", "").trim();
        String contentHash = object.optString("contentHash", "").trim();
        String altText = object.optString("altText", "").trim();
        int weight = object.optInt("weight", 0);
        int width = object.optInt("width", 0);
        int height = object.optInt("height", 0);
        int bytes = object.optInt("bytes", 0);
        // A creative must be exactly 1200 by 240, declare between 1 and 204800 bytes, have a
        // non-empty hash and id, a positive weight, and https image and click URLs with a host.
        // altText may be empty.
        if (id.isEmpty()
                || contentHash.isEmpty()
                || weight <= 0
                || width != CREATIVE_WIDTH
                || height != CREATIVE_HEIGHT
                || bytes <= 0
                || bytes > MAX_CREATIVE_BYTES
                || !isHttps(imageUrl)
                || !isHttps(clickUrl)) return null;
        // The AVIF and WebP variants are parsed separately, so an invalid AVIF entry still leaves
        // a valid WebP one, and neither ever drops the still creative.
        JSONObject animated = object.optJSONObject("animated");
        return new Creative(
                id,
                weight,
                imageUrl,
                clickUrl,
                contentHash,
                altText,
                width,
                height,
                bytes,
                parseAnimatedFile(animated, ANIMATED_AVIF),
                parseAnimatedFile(animated, ANIMATED_WEBP));
    }

    /** Invalid optional animated metadata is ignored; the still creative remains valid. */
    static AnimatedFile parseAnimatedFile(JSONObject animated, String key) {
        if (animated == null) return null;
        JSONObject object = animated.optJSONObject(key);
        if (object == null) return null;
        String url = object.optString("url", "").trim();
        String contentHash = object.optString("contentHash", "").trim();
        int bytes = object.optInt("bytes", 0);
        if (!isHttps(url)
                || !SHA256_HEX.matcher(contentHash).matches()
                || bytes <= 0) return null;
        // opt returns the raw value so that parsePlays can reject strings and fractions rather
        // than have them coerced.
        return new AnimatedFile(key, url, contentHash, bytes, parsePlays(object.opt("plays")));
    }

    /** Absent/unknown is sentinel `-1`; present values must be exact 0–100 integers. */
    static int parsePlays(Object value) {
        if (!(value instanceof Number)) return PLAYS_UNKNOWN;
        double number = ((Number) value).doubleValue();
        // Worked cases: 3 or 3.0 gives 3, 0 gives 0, 2.5 fails the rint test, 101 is above
        // MAX_PLAYS, and NaN fails because NaN never equals itself; each failure returns -1. A
        // string such as "5" is not a Number and also gives -1.
        if (number != Math.rint(number) || number < 0 || number > MAX_PLAYS) {
            return PLAYS_UNKNOWN;
        }
        return (int) number;
    }

    /** One weighted allocation of the placement. */
    public static final class Allocation {
        /**
         * Always one of "house", "affiliate", "admob" or "none", in lowercase.
         */
        public final String type;
        public final int weight;
        public final List<Campaign> campaigns;

        private Allocation(String allocationType, int allocationWeight, List<Campaign> campaigns) {
            this.type = allocationType;
            this.weight = allocationWeight;
            this.campaigns = Collections.unmodifiableList(campaigns);
        }
    }

    /**
     * A parsed campaign always has a non-empty id, a positive weight and at least one creative.
     */
    public static final class Campaign {
        public final String id;
        public final int weight;
        public final List<Creative> creatives;

        private Campaign(String id, int weight, List<Creative> creatives) {
            this.id = id;
            this.weight = weight;
            this.creatives = Collections.unmodifiableList(creatives);
        }
    }

    /**
     * Instances come only from parseCreative, so width and height are always 1200 and 240 and
     * bytes lies in 1..204800.
     */
    public static final class Creative {
        public final String id;
        public final int weight;
        public final String imageUrl;
        public final String clickUrl;
        public final String contentHash;
        public final String altText;
        public final int width;
        public final int height;
        public final int bytes;
        /** Optional AVIF animated variant, or null. */
        public final AnimatedFile animatedAvif;
        /** Optional WebP animated variant, or null. */
        public final AnimatedFile animatedWebp;

        private Creative(String id,
                         int weight,
                         String imageUrl,
                         String clickUrl,
                         String contentHash,
                         String altText,
                         int width,
                         int height,
                         int bytes,
                         AnimatedFile animatedAvif,
                         AnimatedFile animatedWebp) {
            this.id = id;
            this.weight = weight;
            this.imageUrl = imageUrl;
            this.clickUrl = clickUrl;
            this.contentHash = contentHash;
            this.altText = altText;
            this.width = width;
            this.height = height;
            this.bytes = bytes;
            this.animatedAvif = animatedAvif;
            this.animatedWebp = animatedWebp;
        }
    }

    /** An animated variant of the still creative. */
    public static final class AnimatedFile {
        public final String format; // ANIMATED_AVIF or ANIMATED_WEBP
        public final String url;
        public final String contentHash;
        public final int bytes;
        /** 0..100 plays, or {@link #PLAYS_UNKNOWN}. */
        public final int plays;

        private AnimatedFile(String format, String url, String contentHash, int bytes, int plays) {
            this.format = format;
            this.url = url;
            this.contentHash = contentHash;
            this.bytes = bytes;
            this.plays = plays;
        }
    }

    /**
     * URI.create throws on null or malformed input, and the exception is caught. A URI without a
     * host, such as "https:foo", is rejected as well.
     */
    private static boolean isHttps(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Analytics delivery settings from the manifest. */
    public static final class Analytics {
        public static final int CONTRACT_VERSION = 1;

        public final boolean enabled;
        public final String endpoint;
        public final String environment;
        public final int contractVersion;
        public final double sampleRate;
        public final int maxEventsPerBatch;
        public final int flushAfterEvents;
        public final long flushAfterMs;

        Analytics(boolean enabled,
                  String endpoint,
                  String environment,
                  int contractVersion,
                  double sampleRate,
                  int maxEventsPerBatch,
                  int flushAfterEvents,
                  long flushAfterMs) {
            this.enabled = enabled;
            this.endpoint = endpoint;
            this.environment = environment;
            this.contractVersion = contractVersion;
            this.sampleRate = sampleRate;
            this.maxEventsPerBatch = maxEventsPerBatch;
            this.flushAfterEvents = flushAfterEvents;
            this.flushAfterMs = flushAfterMs;
        }

        /** Used when the manifest has no analytics block. */
        public static Analytics disabled() {
            // Uses the same defaults as parse: a 1.0 sample rate, batches of 50, a flush after 20
            // events or 30000 ms, in development.
            return new Analytics(false, "", "development", CONTRACT_VERSION, 1.0, 50, 20, 30_000);
        }

        public static Analytics parse(JSONObject object) {
            if (object == null) return disabled();
            // Only the exact trimmed, case-sensitive string "production" is kept; every other
            // value becomes "development".
            String parsedEnvironment = object.optString("environment", "development").trim();
            if (!"production".equals(parsedEnvironment)) {
                parsedEnvironment = "development";
            }
            double rate = object.optDouble("sampleRate", 1.0);
            // A NaN rate becomes 1.0 and is then clamped to [0, 1], so 1.7 becomes 1.0 and -0.2
            // becomes 0.0.
            if (Double.isNaN(rate)) rate = 1.0;
            return new Analytics(
                    object.optBoolean("enabled", false),
                    object.optString("endpoint", "").trim(),
                    parsedEnvironment,
                    object.optInt("contractVersion", -1),
                    Math.max(0.0, Math.min(1.0, rate)),
                    object.optInt("maxEventsPerBatch", 50),
                    object.optInt("flushAfterEvents", 20),
                    object.optLong("flushAfterMs", 30_000));
        }

        /**
         * All three conditions must hold; an empty endpoint fails isHttps, so sending stays off
         * even when enabled is true.
         */
        public boolean allowsSending() {
            return enabled
                    && contractVersion == CONTRACT_VERSION
                    && isHttps(endpoint);
        }
    }
}
