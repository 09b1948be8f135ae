/*
 * Checks the library pages end to end. Three songs are put on the device, and one of them is given
 * a genre and moved into a Podcasts folder next to Music. The app then starts, and each page is
 * checked for the entries it lists and for the songs it shows once an entry is tapped. Back is
 * tapped after each inner list so that the next page is read from its own outer view.
 */
package com.pelvinix.music_pitcher;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static org.junit.Assert.assertEquals;

/** The Albums, Artists, Genres and Folders pages list what the songs on the device imply, and open to their songs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class LibraryPagesTest {

    @Test
    public void pagesListTheLibraryAndOpenToTheirSongs() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 2);
        // Only this song gets a genre, which is why the Genres page is expected to list exactly
        // one entry.
        File drive = Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 2);
        AudioFile audio = AudioFileIO.read(drive);
        audio.getTag().setField(FieldKey.GENRE, "Ambient");
        audio.commit();
        File podcasts = new File(music().getParentFile(), "Podcasts");
        podcasts.mkdirs();
        // The move comes after the tag is committed. It leaves Music with only the two Sunrise
        // songs, and the Folders check at the end depends on that. The result of renameTo is not
        // checked.
        drive.renameTo(new File(podcasts, drive.getName()));
        Main main = start();

        // texts returns rows in screen order, so this expects the albums sorted by name: Roads
        // before Sunrise.
        assertEquals(Arrays.asList("Roads", "Sunrise"), texts(main.albumsPage, R.id.songTitle));
        tap(main.albumsPage, "Sunrise", R.id.song_rl);
        assertEquals(Arrays.asList("Morning Light", "River Song"), texts(main.getInnerContainerView(), R.id.songTitle));
        tap(main.getInnerContainerView().findViewById(R.id.back));

        assertEquals(Arrays.asList("Anna Vale", "The Tunings"), texts(main.artistsPage, R.id.songTitle));
        tap(main.artistsPage, "The Tunings", R.id.song_rl);
        // An artist's inner list shows the album's row above the album's song, so both texts come
        // back under the songTitle id.
        assertEquals(Arrays.asList("Roads", "Night Drive"), texts(main.getInnerContainerView(), R.id.songTitle));
        tap(main.getInnerContainerView().findViewById(R.id.back));

        assertEquals(Arrays.asList("Ambient"), texts(main.genrePage, R.id.songTitle));
        tap(main.genrePage, "Ambient", R.id.song_rl);
        assertEquals(Arrays.asList("Night Drive"), texts(main.getInnerContainerView(), R.id.songTitle));
        tap(main.getInnerContainerView().findViewById(R.id.back));

        // Folder rows carry their name under folder_name, not songTitle.
        assertEquals(Arrays.asList("Music", "Podcasts"), texts(main.foldersPage, R.id.folder_name));
        tap(main.foldersPage, "Music", R.id.song_rl);
        // After a folder is tapped, its songs are read from foldersPage itself rather than from
        // the inner container the other pages use.
        assertEquals(Arrays.asList("Morning Light", "River Song"), texts(main.foldersPage, R.id.songTitle));
    }
}
