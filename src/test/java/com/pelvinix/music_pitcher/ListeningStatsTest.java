/*
 * Plays both songs through to the end of the list, then pauses and resumes the activity and checks
 * the stats card's text. The songs are 4 s and 2 s long, so playback ends on its own while waitFor
 * keeps the app running. Playback helpers come from PlaybackTest.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.settle;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The listening stats card under the recents strip sums up the songs played to their end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class ListeningStatsTest {

    @Test
    public void cardShowsSongsTimeAndTopArtist() throws Exception {
        Host.putSong("alpha.wav", "Alpha", "Anna Vale", "Sunrise", 4);
        Host.putSong("bravo.wav", "Bravo", "The Tunings", "Roads", 2);
        Main main = startMain();

        // "Alpha" plays to its end, then "Bravo", the last song, to its end.
        findRow(main.getWindow().getDecorView(), "Alpha").performClick();
        // Nothing skips here: Bravo starts only because Alpha ran to its end.
        waitFor("Bravo after Alpha's end", () -> "bravo.wav".equals(playingFile()));
        // playingFile turns null once the last song has finished and nothing follows it.
        waitFor("end of the list", () -> playingFile() == null);

        // The user leaves the screen and comes back to the list: the card counts both, the time and Anna Vale.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        settle();
        TextView stats = main.findViewById(R.id.stats_compact_text);
        assertTrue(stats.isShown());
        // The count must be exactly 2, and the seconds a positive integer with no leading zero.
        // The fields are separated by two spaces, a middle dot and two spaces, so a change in that
        // spacing fails the match.
        assertTrue(stats.getText().toString(), stats.getText().toString().matches("2 songs  ·  [1-9]\\d*s listened  ·  top: Anna Vale"));
    }
}
