package managers.UI;

/**
 * Rotation des annonces maison selon le compteur de sessions (logique pure, sans Android).
 */
public final class HouseAdRotation {

    public static final String KEY_TRIAL      = "trial";

    public static final String KEY_SOLFEGGIO  = "solfeggio";

    public static final String KEY_HEAR_528   = "hear_528";
    public static final String KEY_HEAR_639   = "hear_639";
    public static final String KEY_HEAR_963   = "hear_963";
    public static final String KEY_EQ         = "eq";
    public static final String KEY_SKINS      = "skins";
    public static final String KEY_RADIO      = "radio";
    public static final String KEY_NO_BANNER  = "no_banner";

    /** Destination de la carte selon la variante. */
    public static final String DEST_PICKER  = "picker";
    public static final String DEST_PAYWALL = "paywall";

    private HouseAdRotation() {
    }

    /** Variante d'une annonce maison : sa clé et sa destination. */
    public static final class Variant {
        public final String key;
        public final String destination;

        Variant(String key, String destination) {
            this.key = key;
            this.destination = destination;
        }
    }

    public static boolean promotesIn(long launchCount) {
        // Every non-negative count shows an ad; only negative counts return null.
        return launchCount >= 0;
    }

    /**
     * Annonce maison du lancement n ; {@code null} si aucune promotion ne s'applique.
     *
     * @param launchCount   compteur de sessions
     * @param trialEligible ajoute l'offre d'essai à la rotation
     * @param solfeggio     remplace la première entrée par {@link #KEY_SOLFEGGIO}
     */
    public static Variant variantFor(long launchCount, boolean trialEligible, boolean solfeggio) {
        if (!promotesIn(launchCount)) return null;
        final String first = solfeggio ? KEY_SOLFEGGIO : KEY_HEAR_528;
        // The trial appears twice in the 9-entry pool, so it is shown about twice as often as each
        // other variant.
        final String[] pool = trialEligible
                ? new String[]{KEY_TRIAL, first, KEY_EQ, KEY_TRIAL, KEY_HEAR_639, KEY_NO_BANNER, KEY_SKINS, KEY_HEAR_963, KEY_RADIO}
                : new String[]{first,    KEY_EQ, KEY_HEAR_639, KEY_NO_BANNER, KEY_SKINS, KEY_HEAR_963, KEY_RADIO};
        // Launch 0 and launch 1 both map to index 0; after that the index is (n − 1) mod length.
        // For example, with 7 entries, launch 8 gives index 0 again and launch 9 gives KEY_EQ.
        String key = pool[launchCount == 0 ? 0 : (int) ((launchCount - 1) % pool.length)];
        // Les variantes de fréquences ouvrent le sélecteur, les autres le paywall.
        final String destination = (key.equals(KEY_HEAR_528) || key.equals(KEY_SOLFEGGIO)
                || key.equals(KEY_HEAR_639) || key.equals(KEY_HEAR_963))
                ? DEST_PICKER : DEST_PAYWALL;
        return new Variant(key, destination);
    }
}
