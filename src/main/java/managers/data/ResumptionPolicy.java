/*
 * Decides what to restore when playback resumes, and from which position.
 */
package managers.data;

public final class ResumptionPolicy {

    public enum Restore {
        NOTHING, STATION, SONG
    }

    private ResumptionPolicy() { }

    public static Restore decideRestore(
        boolean radioBuild,
        boolean selectedAnything,
        String lastStationUid,
        String selectedId,
        String selectedPath
    ) {
        // The order of checks sets priority. An existing selection wins, then a saved station,
        // which is restored even in a radio build. A song is restored only outside radio builds
        // and needs both its id and its path non-blank.
        if (selectedAnything) {
            return Restore.NOTHING;
        }
        if (notBlank(lastStationUid)) {
            return Restore.STATION;
        }
        if (radioBuild) {
            return Restore.NOTHING;
        }
        if (notBlank(selectedId) && notBlank(selectedPath)) {
            return Restore.SONG;
        }
        return Restore.NOTHING;
    }

    public static long restorePositionMs(
        String restoredSongId,
        String selectedSongId,
        long firstItemTimelineStartMs
    ) {
        if (restoredSongId == null
            || selectedSongId == null
            || !restoredSongId.equals(selectedSongId)) {
            return 0L;
        }
        // Negative start times clamp to 0, so ("a", "a", -5) gives 0 and ("a", "a", 1200) gives
        // 1200; differing ids give 0.
        return firstItemTimelineStartMs <= 0L ? 0L : firstItemTimelineStartMs;
    }

    private static boolean notBlank(String value) {
        // Whitespace-only strings count as blank.
        return value != null && value.trim().length() > 0;
    }
}
