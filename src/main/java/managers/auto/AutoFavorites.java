package managers.auto;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;

import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;

import managers.data.MusicPlayingHelper;
import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.Song;

/**
 * Android Auto favorites for the playing radio station.
 *
 * <p>Persistence uses the {@link LocalDataBase} list under key {@link #KEY}.</p>
 */
public final class AutoFavorites {

    /** Persistence key of the favorite radio stations list. */
    private static final String KEY = "favourite_radio_stations";

    /** Action id for toggling the playing station's favorite state. */
    public static final String ACTION_TOGGLE_FAVORITE = "432.toggle_favorite_station";

    // Application context captured by init().
    private static volatile Context appContext;

    private AutoFavorites() {}

    /** Captures the application context (or the given context if it has none). */
    public static void init(Context context) {
        if (context != null) {
            // Keeping the application context avoids holding a short-lived context in a static
            // field.
            appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
    }

    /**
     * No custom action is offered; always returns null.
     */
    public static PlaybackStateCompat.CustomAction customActionForPlaying() {
        return null;
    }

    /**
     * Toggles favorite for the station currently playing and persists it.
     *
     *   1. read {@link Constants#selectedSongToPlay} — when radio is active and
     *      its id is non-empty it is the playing station;
     *   2. {@code getList(KEY)} — insert/remove the station id;
     *   3. {@code putList(KEY, updated)} — store the updated list.
     *
     * @return the new favorite state for the playing station, or false when no
     *         station is playing / the database is not available.
     */
    public static synchronized boolean togglePlaying() {
        // Synchronized so two toggles cannot both read the old list and overwrite each other's
        // change. Writes made elsewhere to the same key are not covered by this lock.
        final String stationId = playingStationId();
        if (stationId == null || MusicService.localDataBase == null) return false; //early exit

        ArrayList<String> favorites = MusicService.localDataBase.getList(KEY);
        // Copy before changing so the list returned by the store is never modified in place. A
        // missing list is treated as empty.
        favorites = favorites == null ? new ArrayList<String>() : new ArrayList<>(favorites);

        final boolean nowFavorite;
        if (favorites.contains(stationId)) {
            // Removes one occurrence. If an id was stored twice, it stays a favorite after this
            // call, yet false is returned.
            favorites.remove(stationId);
            nowFavorite = false;
        } else {
            favorites.add(0, stationId); //most recently favorited at the top
            nowFavorite = true;
        }
        // The full list is written back each time, so the stored order is the order built here.
        MusicService.localDataBase.putList(KEY, favorites);

        return nowFavorite;
    }

    /** Reads the persisted state directly from the store (true → favorite). */
    private static boolean isFavorite(String stationId) {
        if (MusicService.localDataBase == null) return false;
        ArrayList<String> list = MusicService.localDataBase.getList(KEY);
        return list != null && list.contains(stationId);
    }

    /**
     * The id of the station playing in radio mode, or null when no station is
     * currently active or its id is empty. Radio mode is detected through
     * {@link MusicPlayingHelper#isRadioActive}.
     */
    private static String playingStationId() {
        Song playingNow = Constants.selectedSongToPlay;
        if (playingNow == null) return null;

        // The playing song counts as a station only when radio is active; otherwise toggling does
        // nothing.
        if (!MusicPlayingHelper.isRadioActive(playingNow, "AutoFavorites")) {
            return null;
        }
        String id = playingNow.getId();
        // Blank ids count as no station, so nothing gets stored under an empty key.
        return (id == null || id.trim().length() == 0) ? null : id;
    }
}
