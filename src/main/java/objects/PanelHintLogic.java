package objects;

/**
 * Pure decision logic for the one-shot nudge arrow over the expand handle.
 *
 * The arrow teaches the handle without nagging. Two facts arbitrate:
 *   - "has the panel ever been expanded?" - once true, the arrow is retired forever.
 *   - "how often was the arrow shown this session?" - at most once per session.
 *
 * No Android deps: both flags are passed in, keeping the predicate unit-testable in a plain JVM.
 */
public class PanelHintLogic {

    /** Pref key for the persisted "panel opened once" flag. */
    public static final String PREF_PANEL_OPENED_ONCE = "panel_opened_once";

    /** The arrow is a one-time whisper: at most once per app session. */
    public static final int MAX_HINTS_PER_SESSION = 1;

    private PanelHintLogic() {
        // static-only helper
    }

    /**
     * Should the nudge arrow animate right now?
     *
     * @param panelEverExpanded    the persisted "opened once" flag
     * @param hintsShownThisSession how many times the arrow already played this session
     * @param playerBarVisible      the panel + handle are actually on screen
     * @return true exactly when the arrow must start/continue its bob
     */
    public static boolean shouldAnimateHandleHint(boolean panelEverExpanded,
                                                  int hintsShownThisSession,
                                                  boolean playerBarVisible) {
        // The checks run in this order, so the session count matters only while the panel is
        // visible and has never been expanded.
        if (!playerBarVisible) return false;        // no panel on screen -> no grip to point at
        if (panelEverExpanded) return false;        // user has learned the handle -> retire it forever
        // If MAX_HINTS_PER_SESSION is raised, the arrow can replay that many times per session.
        return hintsShownThisSession < MAX_HINTS_PER_SESSION; // session budget spent -> no replay
    }
}
