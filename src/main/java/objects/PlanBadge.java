package objects;

/**
 * Identity badge choice: LIFETIME for a lifetime owner, PRO when entitled or Pro by
 * default, FREE once entitlements are settled, NONE before that.
 */
public enum PlanBadge {
    /**
     * The declaration order is NONE, FREE, PRO, LIFETIME, and that order is visible through
     * ordinal() and compareTo.
     */
    NONE, FREE, PRO, LIFETIME;

    /**
     * @param ownsLifetime user owns lifetime
     * @param entitled     user is entitled to Pro
     * @param proByDefault Pro gates open by default
     * @param settled      entitlements resolved for this session (else stay silent)
     */
    public static PlanBadge forState(boolean ownsLifetime, boolean entitled, boolean proByDefault, boolean settled) {
        if (ownsLifetime) {
            return LIFETIME;
        }
        // A lifetime owner gets LIFETIME even when entitled or Pro by default, because that check
        // comes first.
        if (entitled || proByDefault) {
            return PRO;
        }
        // The settled flag matters only for non-Pro users; until settlement they see no badge at
        // all.
        return settled ? FREE : NONE;
    }
}
