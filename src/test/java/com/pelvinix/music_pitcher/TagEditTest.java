/*
 * Seeds a WAV and an MP3 and opens the MP3 row's overflow menu. It edits the title and artist in
 * the song-info form with file writing switched on, then checks the tags read back from the file
 * with jaudiotagger, along with the titles and artists of the song list. The album check and the
 * other song's row show that only the edited fields of that one song changed.
 */
package com.pelvinix.music_pitcher;

import android.widget.EditText;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static org.junit.Assert.assertEquals;

/** "Edit song info" with "write into the file" on: the file's tags change and the list shows the new title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class TagEditTest {

    @Test
    public void editedTitleAndArtistGoIntoTheFileAndTheList() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        // The MP3 is kept as a File so that its tags can be read back directly.
        File mp3 = putMp3("sky_blue.mp3", "Sky Blue", "Anna Vale", "Sunrise", 3);
        Main main = start();

        tap(row(main.mainPage, "Sky Blue", R.id.song_rl).findViewById(R.id.more));
        choose("Edit song info");
        ((EditText) main.extraViewContainer.findViewById(R.id.title_meta)).setText("Sky Blue (Live)");
        ((EditText) main.extraViewContainer.findViewById(R.id.artist_meta)).setText("The Tunings");
        // A single tap is relied on to turn file writing on before OK is pressed.
        tap(main.extraViewContainer.findViewById(R.id.meta_write_switch));
        tap(main.extraViewContainer.findViewById(R.id.ok));

        // the write runs on the tag writer's own thread: the file is read once it is done
        for (int i = 0; i < 50 && !"Sky Blue (Live)".equals(title(mp3)); i++) settle();
        // The loop gives up after 50 settle rounds; if the title never matched, the assertions
        // below report the mismatch.
        Tag tag = AudioFileIO.read(mp3).getTag();
        assertEquals("Sky Blue (Live)", tag.getFirst(FieldKey.TITLE));
        assertEquals("The Tunings", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Sunrise", tag.getFirst(FieldKey.ALBUM));
        // The list order is unchanged by the edit: Morning Light still comes before the renamed
        // song, and the artists are checked in that same row order.
        assertEquals(Arrays.asList("Morning Light", "Sky Blue (Live)"), texts(main.mainPage, R.id.songTitle));
        assertEquals(Arrays.asList("Anna Vale", "The Tunings"), texts(main.mainPage, R.id.songArtist));
    }

    /** The title in the file's tag, or null while it can't be read. */
    private static String title(File file) {
        // Any read failure gives null, which never equals the expected title, so the polling loop
        // keeps waiting instead of failing.
        try {
            return AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE);
        } catch (Exception e) {
            return null;
        }
    }
}
