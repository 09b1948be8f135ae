/*
 * Robolectric test that drives the app's screens. It seeds two songs and moves one into a Podcasts
 * folder beside the music folder. It builds a playlist from folders after a view-mode reload, then
 * queues both songs with Play next. Finally it limits the library through the menu and checks the
 * song list, the albums and the play-next queue.
 */
package com.pelvinix.music_pitcher;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static org.junit.Assert.assertEquals;

/** "Music folders" in the menu limits the library to the folders chosen there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class FoldersScanTest {

    @Test
    public void chosenFoldersLimitTheLibrary() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        File talk = Host.putSong("talk.wav", "Weekly Talk", "Radio Desk", "Episodes", 2);
        // Podcasts sits next to the music folder under the same parent, so it is a separate
        // folder.
        File podcasts = new File(music().getParentFile(), "Podcasts");
        podcasts.mkdirs();
        // Moves talk.wav out of the music folder before the app starts, so its first scan already
        // finds it under Podcasts.
        talk.renameTo(new File(podcasts, talk.getName()));
        Main main = start();
        // Before any folder choice the library holds both songs, which shows that both folders are
        // scanned.
        assertEquals(Arrays.asList("Morning Light", "Weekly Talk"), texts(main.mainPage, R.id.songTitle));
        // A playlist filled from folders takes no folder unticked after the list was reloaded (view mode on and off)
        tap(main.playListPage, "Create playlist", R.id.pinned_row);
        ((EditText) dialog().findViewById(R.id.playlist_create_name)).setText("Mornings");
        tap(dialog().findViewById(R.id.playlist_create_confirm));
        tap(dialog().findViewById(R.id.playlist_add_folders));
        tap(row(main.extraViewContainer, "Podcasts", R.id.song_rl).findViewById(R.id.selected));
        // Tapped twice, so view mode ends where it started but the folder list is rebuilt in
        // between.
        tap(main.extraViewContainer.findViewById(R.id.directory_folders));
        tap(main.extraViewContainer.findViewById(R.id.directory_folders));
        // After the reload Podcasts is tapped again; the assertion below shows it is no longer
        // taken.
        tap(row(main.extraViewContainer, "Podcasts", R.id.song_rl).findViewById(R.id.selected));
        tap(row(main.extraViewContainer, "Music", R.id.song_rl).findViewById(R.id.selected));
        tap(main.extraViewContainer.findViewById(R.id.folder_ok));
        tap(main.playListPage, "Mornings", R.id.pinned_row);
        assertEquals(Arrays.asList("Morning Light"), texts(main.getInnerContainerView(), R.id.songTitle));
        tap(main.getInnerContainerView().findViewById(R.id.back));
        // Weekly Talk is queued first, so the queue holds a song from each folder before the
        // library shrinks.
        for (String song : new String[]{"Weekly Talk", "Morning Light"}) {
            tap(row(main.mainPage, song, R.id.song_rl).findViewById(R.id.more));
            choose("Play next");
        }

        tap(main.toolbarHeaderView.findViewById(R.id.more_button));
        tapText(main.menuView, "Files");
        tapText(main.menuView, "Music folders");
        // Tapping Music here leaves only the Music songs in the library, as the assertions below
        // confirm.
        tap(row(main.extraViewContainer, "Music", R.id.song_rl).findViewById(R.id.selected));
        tap(main.extraViewContainer.findViewById(R.id.folder_ok));

        assertEquals(Arrays.asList("Morning Light"), texts(main.mainPage, R.id.songTitle));
        assertEquals(Arrays.asList("Sunrise"), texts(main.albumsPage, R.id.songTitle));
        // The play-next queue, holding a song now left out of the library, shows the songs still in it
        tap(main.playListPage, "Play next", R.id.pinned_row);
        assertEquals(Arrays.asList("Morning Light"), texts(main.getInnerContainerView(), R.id.songTitle));
    }
}
