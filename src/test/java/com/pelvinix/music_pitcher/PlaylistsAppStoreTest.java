/*
 * Repeats the create, remove and rearrange steps of PlaylistsTest with the alt_playlists
 * preference on, then checks the playlist reopens in its rearranged order while MediaStore holds
 * no playlist at all.
 */
package com.pelvinix.music_pitcher;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static com.pelvinix.music_pitcher.PlaylistsTest.*;
import static org.junit.Assert.assertEquals;

/** Playlists in the app's own store (PlaylistsDatabase), which the user can choose instead of MediaStore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class PlaylistsAppStoreTest {

    /** With the app's own store chosen ("alt_playlists"), a playlist keeps its order and removals there. */
    @Test
    public void appOwnStoreKeepsOrderAndRemovals() throws Exception {
        // The preference is written with commit, which is synchronous, before the app starts, so
        // the app reads it from its first launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("alt_playlists", true).commit();
        Main main = startWithSongs();

        createWith(main, "Road Trip", "Night Drive", "Morning Light", "River Song");
        removeFromOpenPlaylist(main, "Morning Light");
        dragFirstBelowSecond(main);
        // Reopening the playlist reads its songs back from the store, so the order checked is the
        // stored one.
        tap(main.playListPage, "Road Trip", R.id.pinned_row);
        assertEquals(Arrays.asList("River Song", "Night Drive"), texts(main.getInnerContainerView(), R.id.songTitle));
        // Zero proves the playlist was kept only in the app's own store.
        assertEquals(0, mediaStorePlaylists(main));
    }
}
