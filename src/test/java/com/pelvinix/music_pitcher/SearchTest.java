/*
 * Starts the app through LibraryUi, opens the toolbar's inline search, types a query and reads the
 * titles the search list shows. Three songs are put on the device first, so the query has one
 * match and two near misses.
 */
package com.pelvinix.music_pitcher;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static org.junit.Assert.assertEquals;

/** The toolbar search finds a song by part of its title, whatever the letter case. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class SearchTest {

    @Test
    public void toolbarSearchFindsASongByPartOfItsTitle() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 2);
        Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 2);
        Main main = start();

        tap(main.toolbarHeaderView.findViewById(R.id.search_button));
        ((EditText) main.extraViewContainer.findViewById(R.id.inline_search_input)).setText("gHT dR");
        settle();

        assertEquals(Arrays.asList("Night Drive"),
                texts(main.extraViewContainer.findViewById(R.id.search_recycler), R.id.songTitle));
    }
}
