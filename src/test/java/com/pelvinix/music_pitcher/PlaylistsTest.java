/*
 * Walks a playlist through its whole life with the same taps and dialogs a user makes, checking
 * both the shown rows and MediaStore's playlist table. The static helpers (startWithSongs,
 * createWith, removeFromOpenPlaylist, dragFirstBelowSecond, mediaStorePlaylists) are shared with
 * PlaylistsAppStoreTest. They lean on state left by the step before: createWith leaves the new
 * playlist open, and the remove and rearrange helpers act on whatever playlist is open.
 */
package com.pelvinix.music_pitcher;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import view.containers.RecyclerContainer;
import view.dragDropHelper.ItemTouchHelperAdapter;
import view.dragDropHelper.SimpleItemTouchHelperCallback;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A playlist made, filled, listed, thinned, rearranged and deleted the way the user does it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class PlaylistsTest {

    @Test
    public void createFillRemoveRearrangeDelete() throws Exception {
        Main main = startWithSongs();

        createWith(main, "Road Trip", "Night Drive", "Morning Light", "River Song");
        // The count label reads "3 Songs" for the three picked songs.
        assertEquals("3 Songs", ((TextView) row(main.playListPage, "Road Trip", R.id.pinned_row)
                .findViewById(R.id.pinned_count)).getText().toString());
        // The open playlist lists songs in the order they were picked, not the order they were
        // stored.
        assertEquals(Arrays.asList("Night Drive", "Morning Light", "River Song"),
                texts(main.getInnerContainerView(), R.id.songTitle));

        removeFromOpenPlaylist(main, "Morning Light");
        assertEquals(Arrays.asList("Night Drive", "River Song"), texts(main.getInnerContainerView(), R.id.songTitle));

        // After the drag, Night Drive and River Song swap places; reopening from the row shows the
        // saved order.
        dragFirstBelowSecond(main);
        tap(main.playListPage, "Road Trip", R.id.pinned_row);
        assertEquals(Arrays.asList("River Song", "Night Drive"), texts(main.getInnerContainerView(), R.id.songTitle));
        // Back returns from the open playlist to the playlist page where the Create playlist row
        // is.
        tap(main.getInnerContainerView().findViewById(R.id.back));

        // A second playlist of the same name, in other letter case, is refused
        tap(main.playListPage, "Create playlist", R.id.pinned_row);
        ((EditText) dialog().findViewById(R.id.playlist_create_name)).setText("road trip");
        // Confirming "road trip" is refused because names are compared without regard to case.
        tap(dialog().findViewById(R.id.playlist_create_confirm));
        // The close button is tapped to leave the create dialog after the refused confirm.
        tap(dialog().findViewById(R.id.playlist_create_close));
        // Still one playlist in MediaStore shows the refused name added nothing.
        assertEquals(1, mediaStorePlaylists(main));

        // Delete it from its row's menu
        tap(row(main.playListPage, "Road Trip", R.id.pinned_row).findViewById(R.id.pinned_more));
        // The row's more button opens a menu whose "Delete playlist" item brings a confirmation
        // dialog.
        choose("Delete playlist");
        tap(dialog().findViewById(R.id.ld_btn_yes));
        // A null find means no shown view carries the name any more.
        assertNull(find(main.playListPage, "Road Trip"));
        assertEquals(0, mediaStorePlaylists(main));
    }

    // Songs are stored in another order than any playlist uses, so a playlist's order can only
    // come from the picks.
    static Main startWithSongs() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 2);
        Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 2);
        return start();
    }

    /** Create playlist: name it, "Songs", pick the songs in the order they should play, OK (which opens it). */
    static void createWith(Main main, String name, String... songs) throws Exception {
        // The Create playlist entry is itself a pinned row on the playlist page.
        tap(main.playListPage, "Create playlist", R.id.pinned_row);
        ((EditText) dialog().findViewById(R.id.playlist_create_name)).setText(name);
        tap(dialog().findViewById(R.id.playlist_create_confirm));
        tap(dialog().findViewById(R.id.playlist_add_songs));
        // Each tap picks a song, and the order of the taps sets the playlist's play order.
        for (String song : songs) tap(main.extraViewContainer, song, R.id.song_rl);
        // OK saves the playlist and opens it, which the callers rely on.
        tap(main.extraViewContainer.findViewById(R.id.play_list_ok));
    }

    /** "Remove from playlist" in the song's menu, in the open playlist. */
    static void removeFromOpenPlaylist(Main main, String song) throws Exception {
        // The song's row is searched in the open playlist's view, not in the library, so the
        // playlist must be open.
        tap(row(main.getInnerContainerView(), song, R.id.song_rl).findViewById(R.id.more));
        choose("Remove from playlist");
    }

    /** "Rearrange" on the open playlist: the first song dragged below the second, then Done. */
    static void dragFirstBelowSecond(Main main) throws Exception {
        tap(main.getInnerContainerView().findViewById(R.id.rearrange_playlist));
        // The rearrange list is a RecyclerContainer whose recycler field holds the RecyclerView.
        RecyclerView list = ((RecyclerContainer) main.extraViewContainer.findViewById(R.id.play_list_list_view)).recycler;
        // onMove is called directly instead of a touch drag, moving the holder at position 0 to
        // position 1.
        new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        // Done saves the new order; without it the moved rows stay only on screen.
        tap(main.extraViewContainer.findViewById(R.id.play_list_ok));
    }

    /** The playlists kept in MediaStore. */
    static int mediaStorePlaylists(Main main) {
        // Counts every row of the external playlists table, so any playlist in MediaStore counts,
        // whatever its name.
        try (Cursor rows = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }
}
