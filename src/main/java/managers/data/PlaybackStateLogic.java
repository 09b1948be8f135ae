package managers.data;

/**
 * Pure next/previous/shuffle/repeat-mode index math. Operates on plain indices and sizes (no song
 * objects, no Android).
 */
public class PlaybackStateLogic {
    private PlaybackStateLogic() {}

    /**
     * "Next"/"previous" from the song's own list index, or from the anchor index when the song is
     * not in the list. A song not in the list whose step fails starts at the list head.
     */
    public static int stepListIndexAnchored(int rawIndex, int anchorIndex, int listSize,
                                            boolean goNextSong, boolean repeatAll) {
        int idx = resolveAnchoredIndex(rawIndex, anchorIndex);
        int next = stepListIndex(idx, listSize, goNextSong, repeatAll);
        if (next < 0 && rawIndex < 0 && listSize > 0) return 0;
        return next;
    }

    /** Repeat-mode cycle: 0 -> 1 -> 2 -> 0. */
    public static int nextRepeatMode(int current) {
        // Any value of 2 or more, or a negative one, maps predictably: 2+ goes to 0, a negative
        // goes up by one.
        return current < 2 ? current + 1 : 0;
    }

    /** Index to step from: the song's own list position when present, else the anchor. */
    public static int resolveAnchoredIndex(int indexOfSongInList, int anchorIndex) {
        return indexOfSongInList >= 0 ? indexOfSongInList : anchorIndex;
    }

    /**
     * "Next"/"previous" step over an ordered rotation list.
     *
     * @param indexOfSongInList index of the current song in the rotation list (-1 if absent/unknown)
     * @param listSize          length of the rotation list
     * @param goNextSong        true = next, false = previous
     * @param repeatAll         repeat-all wrapping
     * @return the next index to play; 0 when the current index is unknown and the list is not empty;
     *         -1 for an empty list or a dead end with wrapping disabled
     */
    public static int stepListIndex(int indexOfSongInList, int listSize, boolean goNextSong, boolean repeatAll) {
        if (listSize <= 0) return -1;
        // An unknown index gives 0 in either direction, regardless of repeat mode.
        if (indexOfSongInList < 0) return 0; // play first song for context list
        if (goNextSong) {
            if (indexOfSongInList < listSize - 1) return indexOfSongInList + 1;
            return repeatAll ? 0 : -1;
        }
        if (indexOfSongInList > 0) return indexOfSongInList - 1;
        // Example: previous from 0 in a list of 5 gives 4 with repeat-all, otherwise -1.
        return repeatAll ? listSize - 1 : -1;
    }

    /**
     * Shuffle step: always wraps (next past the end returns to the first, previous before the head
     * returns to the last), regardless of repeat mode.
     */
    public static int stepShuffleIndex(int indexOfSongInList, int listSize, boolean goNextSong) {
        if (goNextSong) return indexOfSongInList < listSize - 1 ? indexOfSongInList + 1 : 0;
        return indexOfSongInList > 0 ? indexOfSongInList - 1 : listSize - 1;
    }
}
