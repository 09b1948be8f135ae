package managers.audioFx;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue-window math, kept free of the Constants singleton so the windowing
 * rules (queue size cap) are unit-testable.
 */
public final class QueueWindowPolicy {

    private QueueWindowPolicy() {}

    /**
     * A window of at most {@link #MAX_QUEUE_ITEMS} song ids around the active
     * (or anchor) song.
     *
     * Contract: {@code allSongIds} holds ONE song id per queue slot, i.e.
     * {@code allSongIds[i]} is exposed as queue id {@code i}. The returned
     * window contains the song ids in window order.
     */
    public static class Window {
        public final int startIndex;
        public final List<String> songIds;
        public final long activeQueueId;
        Window(int startIndex, List<String> songIds, long activeQueueId) {
            this.startIndex = startIndex;
            this.songIds = songIds;
            this.activeQueueId = activeQueueId;
        }
    }
    public static final int MAX_QUEUE_ITEMS = 100;

    public static Window computeWindow(List<String> allSongIds, String activeSongId) {
        return computeWindow(allSongIds, activeSongId, null);
    }

    public static Window computeWindow(List<String> allSongIds, String activeSongId, String formerActiveSongId) {
        try {
            // Returns null for an empty list; callers must handle a missing window.
            if (allSongIds == null || allSongIds.isEmpty()) return null;
            final int total = allSongIds.size();

            int activeIndex = activeSongId == null ? -1 : allSongIds.indexOf(activeSongId);
            // The window centers on the anchor song when the active one is not in the list.
            int anchorIndex = activeIndex;
            if (activeIndex < 0 && formerActiveSongId != null) {
                anchorIndex = allSongIds.indexOf(formerActiveSongId);
            }

            int startIndex = 0;
            int endIndexExclusive = total;

            // Lists of up to MAX_QUEUE_ITEMS are returned whole, with startIndex 0.
            if (total > MAX_QUEUE_ITEMS) {
                int anchor = anchorIndex >= 0 ? anchorIndex : 0;
                // Centers the window: with 300 ids and anchor 10, start 0; anchor 150 gives 100 to
                // 200; anchor 290 is clamped to 200 to 300.
                startIndex = anchor - (MAX_QUEUE_ITEMS / 2);
                if (startIndex < 0) startIndex = 0;
                endIndexExclusive = startIndex + MAX_QUEUE_ITEMS;
                if (endIndexExclusive > total) {
                    endIndexExclusive = total;
                    startIndex = total - MAX_QUEUE_ITEMS;
                }
            }

            // A copy is made so the window does not depend on later changes to the source list.
            List<String> windowed = new ArrayList<>(allSongIds.subList(startIndex, endIndexExclusive));
            // The queue id is the index in the full list, not in the window, and is -1 when only
            // the former song anchored the window.
            long activeQueueId = activeIndex >= 0 ? activeIndex : -1L;
            return new Window(startIndex, windowed, activeQueueId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves a queue id back to a song id. Queue ids are plain indices into
     * the full song list (see {@link #computeWindow}); ids outside it give null.
     */
    public static String songIdForQueueId(List<String> allSongIds, long qid) {
        try {
            if (allSongIds == null || qid < 0) return null;
            if (qid >= allSongIds.size()) return null;
            // The bounds were checked above, so the int cast cannot truncate.
            return allSongIds.get((int) qid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
