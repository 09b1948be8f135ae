package objects;

/**
 * Pure retirement decision for the player progress poll.
 *
 * A poll that sees music playing always keeps running; polls that do not see playback
 * count as misses, and the poll withdraws after MAX_CONSECUTIVE_MISSES consecutive misses.
 */
public class ProgressTickerPolicy {

    /** Consecutive misses tolerated before the poll withdraws. */
    public static final int MAX_CONSECUTIVE_MISSES = 8;

    private ProgressTickerPolicy() {
        // static-only helper
    }

    /**
     * The streak update for one poll.
     *
     * @param playingNow   whether music is playing when this poll ran
     * @param missesBefore the streak value before this poll
     * @return missesBefore + 1 on a miss; 0 on a playing poll
     */
    public static int nextMissCount(boolean playingNow, int missesBefore) {
        // Any poll that sees playback resets the streak to 0 however long it was.
        return playingNow ? 0 : missesBefore + 1;
    }

    /** Whether the poll should re-arm itself. */
    public static boolean shouldKeepPolling(boolean playingNow, int consecutiveMisses) {
        if (playingNow) {
            return true;
        }
        // Starting from 0, the poll re-arms through miss 7 and stops at the 8th consecutive miss.
        return consecutiveMisses < MAX_CONSECUTIVE_MISSES;
    }
}
