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
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 2);
        Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 2);
        Main main = start();

        // Create playlist: name it, then pick songs in the order they should play
        tap(main.playListPage, "Create playlist", R.id.pinned_row);
        ((EditText) dialog().findViewById(R.id.playlist_create_name)).setText("Road Trip");
        tap(dialog().findViewById(R.id.playlist_create_confirm));
        tap(dialog().findViewById(R.id.playlist_add_songs));
        tap(main.extraViewContainer, "Night Drive", R.id.song_rl);
        tap(main.extraViewContainer, "Morning Light", R.id.song_rl);
        tap(main.extraViewContainer, "River Song", R.id.song_rl);
        tap(main.extraViewContainer.findViewById(R.id.play_list_ok));

        assertEquals("3 Songs", ((TextView) row(main.playListPage, "Road Trip", R.id.pinned_row)
                .findViewById(R.id.pinned_count)).getText().toString());
        assertEquals(Arrays.asList("Night Drive", "Morning Light", "River Song"),
                texts(main.getInnerContainerView(), R.id.songTitle));

        // Remove a song through its menu
        tap(row(main.getInnerContainerView(), "Morning Light", R.id.song_rl).findViewById(R.id.more));
        choose("Remove from playlist");
        assertEquals(Arrays.asList("Night Drive", "River Song"), texts(main.getInnerContainerView(), R.id.songTitle));

        // Rearrange: drag the first song below the second, then Done
        tap(main.getInnerContainerView().findViewById(R.id.rearrange_playlist));
        RecyclerView list = ((RecyclerContainer) main.extraViewContainer.findViewById(R.id.play_list_list_view)).recycler;
        new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        tap(main.extraViewContainer.findViewById(R.id.play_list_ok));
        tap(main.playListPage, "Road Trip", R.id.pinned_row);
        assertEquals(Arrays.asList("River Song", "Night Drive"), texts(main.getInnerContainerView(), R.id.songTitle));
        tap(main.getInnerContainerView().findViewById(R.id.back));

        // A second playlist of the same name, in other letter case, is refused
        tap(main.playListPage, "Create playlist", R.id.pinned_row);
        ((EditText) dialog().findViewById(R.id.playlist_create_name)).setText("road trip");
        tap(dialog().findViewById(R.id.playlist_create_confirm));
        tap(dialog().findViewById(R.id.playlist_create_close));
        assertEquals(1, playlistRows(main));

        // Delete it from its row's menu
        tap(row(main.playListPage, "Road Trip", R.id.pinned_row).findViewById(R.id.pinned_more));
        choose("Delete playlist");
        tap(dialog().findViewById(R.id.ld_btn_yes));
        assertNull(find(main.playListPage, "Road Trip"));
        assertEquals(0, playlistRows(main));
    }

    /** The playlists the app keeps in MediaStore. */
    private static int playlistRows(Main main) {
        try (Cursor rows = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }
}
