package objects;

import java.util.Locale;

/**
 * Pure rules for the in-context Pro moment: which scene a gate trigger belongs to, which
 * call to action to offer, and whether to strike the full price through. No Android, no
 * state, so it is plain-JVM testable.
 */
public final class ProMoment {

    /**
     * The closed scene map: gate trigger → scene. Unknown triggers return null.
     */
    public enum Scene {
        FREQUENCY,
        AUDIO,
        VISUAL,
        CAST,
        RADIO,
        LIBRARY,
        TIMER
    }

    private ProMoment() {
    }

    public static Scene sceneFor(String trigger) {
        if (trigger == null) {
            return null;
        }
        // Trigger matching ignores surrounding whitespace and case.
        switch (trigger.trim().toLowerCase(Locale.ROOT)) {
            case "base_hz":
            case "pitch_preview":
            case "frequency_switch":
                return Scene.FREQUENCY;

            case "equalizer":
            case "audio_quality":
            case "live_engine":
                return Scene.AUDIO;

            case "skins":
            case "adaptive_colors":
            case "tabs":
            case "landscape":
                return Scene.VISUAL;

            case "cast":
                return Scene.CAST;

            case "radio_search":
            case "radio":
            case "radio_favourites":
                return Scene.RADIO;

            case "art_info":
            case "artist_art":
            case "meta_autofill":
                return Scene.LIBRARY;

            case "sleep_timer_end":
                return Scene.TIMER;

            default:
                return null;
        }
    }

    /** What the notice's single tap offers: Lifetime when it may be offered, otherwise plans. */
    public enum Cta {
        LIFETIME,
        PLANS
    }

    public static Cta cta(boolean mayOfferLifetime) {
        return mayOfferLifetime ? Cta.LIFETIME : Cta.PLANS;
    }

    /**
     * Strike the full price through next to the displayed price only during launch, with a
     * present price, a non-blank full price, and a full price that differs from it.
     */
    public static boolean strikeFullPrice(boolean launch, String displayedPrice, String fullPrice) {
        return launch
                && displayedPrice != null
                && fullPrice != null
                && !fullPrice.trim().isEmpty()
                && !fullPrice.equals(displayedPrice);
    }
}
