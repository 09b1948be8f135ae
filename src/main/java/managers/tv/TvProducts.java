package managers.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "Our apps" destinations: every product of the family plus the studio
 * card, QR link tagging and a loose e-mail check. Pure by construction:
 * nothing here touches Android classes.
 */
public final class TvProducts {

    /** What a card renders; the activity maps each to an icon. */
    public enum Icon {PLAYER, RADIO, WEB, EXTENSION, GUIDE, APPLE, STUDIO}

    public static final String EMAIL_SOURCE = "android_tv_products";

    /** The product family's website. */
    public static final String FAMILY_URL = "https://family.example";

    /** The studio's website. */
    public static final String STUDIO_URL = "https://studio.example";

    public static final class Product {
        public final String id;
        public final String name;
        /** Platform strip. */
        public final String platform;
        /** One-phrase hook under the name. */
        public final String tagline;
        public final String description;
        /** Store URL or website. */
        public final String url;
        public final Icon icon;

        Product(String id, String name, String platform, String tagline, String description,
                String url, Icon icon) {
            this.id = id;
            this.name = name;
            this.platform = platform;
            this.tagline = tagline;
            this.description = description;
            this.url = url;
            this.icon = icon;
        }
    }

    private TvProducts() {
    }

    private static final List<Product> ALL;

    static {
        List<Product> l = new ArrayList<>();
        l.add(new Product("player_android", "432 Player", "Android",
                "Your music, retuned to 432 Hz",
                "The original 432 Hz and 528 Hz music player: real-time pitch shift for "
                        + "every file in your library, 10-band EQ, FLAC and hi-res audio, custom "
                        + "frequencies, Chromecast.",
                "https://play.google.com/store/apps/details?id=com.example.player",
                Icon.PLAYER));
        l.add(new Product("player_ios", "432 Player", "iPhone & iPad",
                "432 Hz and 528 Hz, wherever you are",
                "432 Player for iPhone and iPad: play your library and streams retuned to "
                        + "432 Hz, 528 Hz or any frequency, with the same living engine as on Android.",
                "https://apps.apple.com/app/432-player/id000000000",
                Icon.APPLE));
        l.add(new Product("web_desktop", "432 Player", "Web \u00b7 Mac \u00b7 Windows",
                "Advanced 432 Player for desktop and browsers",
                "The flagship player on the big screen: local files, radio, playlists and "
                        + "studio-grade retuning, in the browser at web-player.example or as a Mac and "
                        + "Windows app.",
                "https://web-player.example",
                Icon.WEB));
        l.add(new Product("chrome_extension", "Ultimate 432Hz Converter", "Chrome \u00b7 Brave \u00b7 Edge",
                "Tune YouTube and Spotify to 432 Hz too",
                "Converts YouTube, Spotify, Tidal, Apple Music and any music service to "
                        + "432 Hz and the Solfeggio frequencies, live in your browser.",
                "https://chromewebstore.google.com/detail/ultimate-432hz-converter/EXTENSION_ID",
                Icon.EXTENSION));
        l.add(new Product("radio_android", "432 Radio", "Android \u00b7 Auto \u00b7 Automotive",
                "30,000 stations in 432 Hz, free",
                "The radio you are listening to now, for your phone and your car: 30,000 "
                        + "online stations from 300+ countries, retuned live, with favorites and "
                        + "now-playing metadata.",
                "https://play.google.com/store/apps/details?id=com.example.radio",
                Icon.RADIO));
        l.add(new Product("guide", "432Hz Guide", "Read online",
                "The science and story behind 432 Hz",
                "Why 432 Hz, what 528 Hz and the Solfeggio tones are, and how retuning "
                        + "works - a plain-language guide from the 432 Player team.",
                "https://web-player.example/guide",
                Icon.GUIDE));
        // The list is fixed at class load and read-only, so all() can hand out the shared
        // instance.
        ALL = Collections.unmodifiableList(l);
    }

    public static List<Product> all() {
        return ALL;
    }

    /** The studio card, kept apart from the product list. */
    private static final Product STUDIO = new Product("appum_studios", "Harbor Sound Labs",
            "The studio behind 432 Player",
            "Music apps built around one idea: hear everything in 432 Hz",
            "Harbor Sound Labs makes the 432 Player family - 432 Player for Android, iPhone "
                    + "and iPad, the web and desktop player, the Ultimate 432Hz Converter "
                    + "browser extension, 432 Radio for phones, cars and TV, and the 432Hz Guide. "
                    + "One retuning engine, every screen. Say hello at contact@studio.example.",
            STUDIO_URL,
            Icon.STUDIO);

    public static Product studio() {
        return STUDIO;
    }

    /** Lookup by stable id, or null when no product has it. */
    public static Product byId(String id) {
        for (Product p : ALL) {
            // A null id matches nothing and gives null, because equals is called on the product's
            // id.
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The URL a QR code encodes. Play Store links carry the campaign tags
     * percent-encoded inside a {@code referrer} parameter; every other link
     * carries them as a plain utm query. A null or empty URL is returned
     * unchanged.
     */
    public static String qrUrl(String url, String content) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        String tag = "utm_source=android_tv&utm_medium=qr"
                + "&utm_campaign=our_apps&utm_content=" + content;
        // The separator depends on an existing query. The store URLs already carry "?id=", so the
        // referrer is appended with "&".
        String sep = url.contains("?") ? "&" : "?";
        if (url.contains("play.google.com/")) {
            // Only = and & are escaped, and only these two appear in the tag unless content adds
            // more. Encoding them keeps the tags as one referrer value instead of separate query
            // parameters.
            String encoded = tag.replace("=", "%3D").replace("&", "%26");
            return url + sep + "referrer=" + encoded;
        }
        return url + sep + tag;
    }

    /**
     * Loose by design: one @ that is not first, a dotted domain, no spaces.
     */
    public static boolean looksLikeEmail(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        int at = s.indexOf('@');
        if (at < 1 || at != s.lastIndexOf('@')) {
            return false;
        }
        String domain = s.substring(at + 1);
        int dot = domain.lastIndexOf('.');
        return dot > 0 && dot < domain.length() - 1 && !s.contains(" ");
    }
}
