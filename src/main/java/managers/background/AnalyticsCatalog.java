/*
 * Builds analytics events as a name plus an insertion-ordered parameter map, with one static
 * factory per event that cleans its inputs before storing them. Names and keys pass through
 * sanitizeName, which trims, lower-cases in the root locale and turns spaces into underscores.
 * Free-text values pass through capValue, which trims and cuts to 100 chars. Enumerated tokens
 * pass through normalizeToken, which falls back to "unknown", and pitches pass through formatHz.
 * Fragment types and share-option indexes map to fixed strings, keeping those parameter values
 * within a small set. put stores strings and putLong stores Long values, which AnalyticsHelper
 * turns into Bundle entries.
 */
package managers.background;

import java.util.LinkedHashMap;
import java.util.Locale;

import managers.ads.AdApp;

import objects.Constants;

/**
 * Analytics event names and their parameter constructors.
 */
public final class AnalyticsCatalog {

    /** Longest parameter value kept; longer values are cut. */
    static final int MAX_PARAM_VALUE_LENGTH = 100;

    /**
     * Fallback value for empty tokens, triggers and station names; subscriptionViewed also treats
     * it as a missing surface.
     */
    static final String UNKNOWN = "unknown";

    /**
     * Trigger value that AnalyticsHelper.logLifetimeViewed exempts from pro-gate recording.
     */
    public static final String SURFACE_PRO_MOMENT = "pro_moment";

    /**
     * Default surface for the one-argument subscriptionViewed, and the replacement for a surface
     * that normalizes to unknown.
     */
    public static final String SURFACE_PAYWALL = "paywall";

    private AnalyticsCatalog() {

    }

    /** A named analytics event with its parameters. */
    public static final class Event {
        /**
         * Sanitized event name; a null name becomes the empty string.
         */
        public final String name;
        /**
         * Keeps parameters in the order the factory added them. A key repeated after sanitizing
         * overwrites the earlier value in its original position.
         */
        public final LinkedHashMap<String, Object> params;

        Event(String name) {
            this.name = sanitizeName(name);
            this.params = new LinkedHashMap<>();
        }

        /**
         * Only the key is sanitized; the value is stored unchanged, null included, so factories
         * clean values before calling this.
         */
        Event put(String paramName, String value) {
            params.put(sanitizeName(paramName), value);
            return this;
        }

        /**
         * Stored as a Long so AnalyticsHelper.log puts it in the Bundle as a long instead of text.
         */
        Event putLong(String paramName, long value) {
            params.put(sanitizeName(paramName), Long.valueOf(value));
            return this;
        }
    }

    // --- Playback ---

    /** A song was played at a target pitch. */
    public static Event songPlayed(double targetHz) {
        // For example, 440.6 Hz is logged as "441", and 0 or NaN is logged as "0".
        return new Event("song_played")
                .put("target_hz", formatHz(targetHz));
    }

    // --- Cast ---

    public static Event castSessionStarted(String protocol, boolean flowMode) {
        return new Event("cast_session_started")
                .put("protocol", normalizeToken(protocol))
                .put("flow_mode", String.valueOf(flowMode));
    }

    public static Event castSessionEnded(String protocol, boolean hadError) {
        return new Event("cast_session_ended")
                .put("protocol", normalizeToken(protocol))
                .put("had_error", String.valueOf(hadError));
    }

    // --- Pitch ---

    public static Event pitchCommitted(double targetHz, double baseHz) {
        // Logged under pitch_changed. Both pitches become whole-Hz strings, so a non-positive base
        // pitch logs as "0".
        return new Event("pitch_changed")
                .put("target_hz", formatHz(targetHz))
                .put("base_hz", formatHz(baseHz));
    }

    // --- Radio ---

    public static Event radioStationPlayed(String stationName) {
        // capValue maps null to the empty string, so a null or blank station logs as unknown. A
        // longer name is cut to 100 chars.
        String safeStation = capValue(stationName);
        return new Event("radio_station_played")
                .put("station_name", safeStation.isEmpty() ? UNKNOWN : safeStation);
    }

    // --- Library ---

    /** sourceKind is normally one of the values of {@link #sourceKindForFragment(int)}. */
    public static Event playAll(String sourceKind, boolean shuffled) {
        // The source kind is normalized again, so a null source logs as unknown instead of
        // failing.
        return new Event("play_all")
                .put("list_type", normalizeToken(sourceKind))
                .put("shuffled", String.valueOf(shuffled));
    }

    // --- Engagement ---

    public static Event shareRate(String channel) {
        return new Event("share_rate")
                .put("channel", normalizeToken(channel));
    }

    // --- Monet ---

    public static Event subscriptionViewed(String trigger) {
        // The surface defaults to the paywall.
        return subscriptionViewed(trigger, SURFACE_PAYWALL);
    }

    public static Event subscriptionViewed(String trigger, String surface) {
        String safeTrigger = capValue(trigger);
        String safeSurface = normalizeToken(surface);
        // For example, " Pro Moment " normalizes to "pro_moment" and is kept, while null or blank
        // text becomes unknown and is then replaced by paywall.
        if (safeSurface.isEmpty() || UNKNOWN.equals(safeSurface)) {
            safeSurface = SURFACE_PAYWALL;
        }
        return new Event("subscription_viewed")
                .put("trigger", safeTrigger.isEmpty() ? UNKNOWN : safeTrigger)
                .put("surface", safeSurface);
    }

    public static Event lifetimeViewed(String trigger, String paywallTrigger, String resolvedOffer) {
        String safeTrigger = capValue(trigger);
        String safePaywallTrigger = capValue(paywallTrigger);
        // Both triggers keep their case and inner spaces, being only trimmed and capped, while
        // offer is fully normalized.
        return new Event("lifetime_viewed")
                .put("trigger", safeTrigger.isEmpty() ? UNKNOWN : safeTrigger)
                .put("paywall_trigger", safePaywallTrigger.isEmpty() ? UNKNOWN : safePaywallTrigger)
                .put("offer", normalizeToken(resolvedOffer));
    }

    public static Event newsletterSubscribed(boolean existingAccount) {
        return new Event("newsletter_subscribed")
                .put("existing", String.valueOf(existingAccount));
    }

    public static Event emailCaptureShown(String surface) {
        return new Event("email_capture_shown")
                .put("surface", normalizeToken(surface));
    }

    public static Event emailLinked(String surface) {
        return new Event("email_linked")
                .put("surface", normalizeToken(surface));
    }

    // --- Account ---

    public static Event signInPopupShown(String state) {
        return new Event("sign_in_popup_shown")
                .put("state", normalizeToken(state));
    }

    public static Event passwordResetRequested(boolean success) {
        return new Event("password_reset_requested")
                .put("success", String.valueOf(success));
    }

    public static Event accountSignIn(String method, String result) {
        // method and result are stored exactly as given, with no trimming or fallback. A null
        // value reaches the Bundle as the text "null" via String.valueOf in AnalyticsHelper.log.
        return new Event("account_sign_in")
                .put("method", method)
                .put("result", result);
    }

    public static Event handoffReceived(String outcome, String kind, String route) {
        // outcome is stored raw, and a null kind becomes "none". via is "web" only for the exact
        // string "web"; anything else, null included, gives "app".
        return new Event("handoff_received")
                .put("outcome", outcome)
                .put("kind", kind != null ? kind : "none")
                .put("via", "web".equals(route) ? "web" : "app");
    }

    // --- Review ---

    public static Event reviewPrompt(String outcome) {
        return new Event("review_prompt")
                .put("outcome", normalizeToken(outcome));
    }

    // --- Monet nudge ---

    public static Event upsellNudgeShown(boolean foreground, long songsPlayed) {
        // played_count is the only parameter in this catalog stored through putLong.
        return new Event("upsell_nudge_shown")
                .put("foreground", String.valueOf(foreground))
                .putLong("played_count", songsPlayed);
    }

    public static Event upsellNudgeDismissed(String action) {
        return new Event("upsell_nudge_dismissed")
                .put("action", normalizeToken(action));
    }

    // --- Billing funnel ---

    public static Event subscriptionFlowStarted(String sku, String paywallTrigger) {
        return new Event("subscription_flow_started")
                .put("sku", normalizeToken(sku))
                .put("trigger", normalizeToken(paywallTrigger));
    }

    public static Event subscriptionFlowResult(String result, String sku) {
        return new Event("subscription_flow_result")
                .put("result", normalizeToken(result))
                .put("sku", normalizeToken(sku));
    }

    // --- First-party house ads ---

    /** A house ad was shown. */
    public static Event houseAdShown(String creativeId) {
        return new Event("house_ad_shown")
                .put("variant", normalizeToken(creativeId));
    }

    /** A house ad was tapped. */
    public static Event houseAdTap(String creativeId) {
        return new Event("house_ad_tap")
                .put("variant", normalizeToken(creativeId));
    }

    // --- Remote campaigns ---

    /** A remote campaign creative was shown. */
    public static Event remoteCampaignShown(String campaignId, String creativeId) {
        // placement holds the value returned by AdApp.strip() as is, without normalizing.
        return new Event("remote_campaign_shown")
                .put("placement", AdApp.strip())
                .put("campaign", normalizeToken(campaignId))
                .put("creative", normalizeToken(creativeId));
    }

    /** A remote campaign creative was tapped. */
    public static Event remoteCampaignTap(String campaignId, String creativeId) {
        return new Event("remote_campaign_tap")
                .put("placement", AdApp.strip())
                .put("campaign", normalizeToken(campaignId))
                .put("creative", normalizeToken(creativeId));
    }

    // --- Bounded enum mapping ---

    /**
     * Maps a {@link Constants.TYPE_FRAGMENT} value to a fixed source kind;
     * any other fragment maps to other.
     */
    public static String sourceKindForFragment(int fragmentValue) {
        // Checks run in order and the first match wins. Top-level and inner fragment types share
        // one kind; for example, ARTISTS_ALBUMS_INNER maps to "artists".
        if (fragmentValue == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) return "folders";
        if (fragmentValue == Constants.TYPE_FRAGMENT.ALBUMS.getValue()
                || fragmentValue == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) return "albums";
        if (fragmentValue == Constants.TYPE_FRAGMENT.ARTISTS.getValue()
                || fragmentValue == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()
                || fragmentValue == Constants.TYPE_FRAGMENT.ARTISTS_ALBUMS_INNER.getValue()) return "artists";
        if (fragmentValue == Constants.TYPE_FRAGMENT.GENRES.getValue()
                || fragmentValue == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) return "genres";
        if (fragmentValue == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()
                || fragmentValue == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) return "playlists";
        return "other";
    }

    /**
     * Maps a share-rate option index to a fixed channel; unknown indexes fall
     * back to other.
     */
    public static String shareChannelForIndex(int index) {
        // For example, index 4 gives "rated", while a negative or larger index gives "other".
        switch (index) {
            case 0: return "facebook";
            case 1: return "whatsapp";
            case 2: return "message";
            case 3: return "email";
            case 4: return "rated";
            default: return "other";
        }
    }

    /**
     * Has no length cap and no fallback, so null or blank input gives the empty string. Only
     * spaces are replaced; for example, " Song Played " becomes "song_played".
     */
    static String sanitizeName(String raw) {
        if (raw == null) return "";
        String clean = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return clean;
    }

    static String capValue(String raw) {
        if (raw == null) return "";
        String clean = raw.trim();
        // For example, a 150-char value keeps its first 100 chars, or 99 when the char at index 99
        // is a high surrogate.
        if (clean.length() > MAX_PARAM_VALUE_LENGTH) {
            int end = MAX_PARAM_VALUE_LENGTH;
            // don't cut a surrogate pair in half
            if (Character.isHighSurrogate(clean.charAt(end - 1))) {
                end--;
            }
            clean = clean.substring(0, end);
        }
        return clean;
    }

    /**
     * Lower-cases and underscores a token; anything empty after trimming
     * falls back to "unknown".
     */
    static String normalizeToken(String raw) {
        String clean = sanitizeName(raw);
        // The cap is applied after sanitizing, so a token is at most 100 chars. The trim inside
        // capValue changes nothing here because sanitizeName already trimmed.
        return clean.isEmpty() ? UNKNOWN : capValue(clean);
    }

    static String formatHz(double hz) {
        // NaN, both infinities, zero and negatives all log "0". Math.round rounds halves up, so
        // 432.5 Hz gives "433".
        if (Double.isNaN(hz) || Double.isInfinite(hz) || hz <= 0) {
            return "0";
        }
        return String.valueOf(Math.round(hz));
    }
}
