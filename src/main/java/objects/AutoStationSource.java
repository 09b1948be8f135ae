package objects;

/*
 * The cascade that decides what Radio Auto presents.
 */
public final class AutoStationSource {
    /*
     * Which list feeds the Auto screen.
     */
    public enum Source { LIVE, SAVED, BUNDLED, NONE }

    private AutoStationSource() {
    }

    /*
     * Live directory first, then the user's saved copy, then the bundled catalog, then none.
     * Each level is used only when the previous ones have no stations.
     */
    public static Source pick(int liveCount, int savedCount, int bundledCount) {
        // Counts of 0 or below all mean empty. Example: live 0, saved 0, bundled 12 gives BUNDLED.
        if (liveCount > 0) {
            return Source.LIVE;
        }
        if (savedCount > 0) {
            return Source.SAVED;
        }
        if (bundledCount > 0) {
            return Source.BUNDLED;
        }
        return Source.NONE;
    }

    /*
     * The favorites hint shows only when there are no favorites and a first top station
     * exists.
     */
    public static boolean showFavoritesHint(int favoriteCount, String firstTopStationId) {
        // A whitespace-only station id counts as missing, so no hint is shown.
        return favoriteCount == 0
                && firstTopStationId != null
                && firstTopStationId.trim().length() > 0;
    }

    /*
     * Whether Auto should start the first top station by itself: only in the car app, when
     * nothing is selected and nothing can be restored.
     */
    public static boolean playFirstTopStation(boolean carApp,
                                              boolean somethingSelected,
                                              boolean restoreAvailable) {
        // Outside the car app this is always false, even with nothing selected or restored.
        return carApp && !somethingSelected && !restoreAvailable;
    }

    /*
     * Whether the screen should show the directory error: only on the radio flavor, with no
     * stations and nothing selected.
     */
    public static boolean showDirectoryError(boolean radioFlavor, int stationCount, boolean somethingSelected) {
        // A current selection hides the error even when the list is empty.
        return radioFlavor && stationCount == 0 && !somethingSelected;
    }
}
