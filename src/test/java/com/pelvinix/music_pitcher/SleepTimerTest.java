/*
 * Plays songs with PlaybackTest's helpers and works the sleep timer panel on Main, checking the
 * BASS channel and the playing file as the countdown runs. The three sections share one Main and
 * its playback state, so their order matters: a cancelled countdown, a countdown that pauses, then
 * the Pro finish-the-song mode on the 3-second song.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.widget.EditText;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.evritia.core.TimerConstants;

import objects.Constants;

/** The sleep timer panel counts down in TimerService and pauses playback at zero; cancelled, it ends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class SleepTimerTest {

    @Test
    public void timerPausesPlaybackWhenItElapses() throws Exception {
        Host.putSong("golf.wav", "Golf", "Anna Vale", "Sunrise", 30);
        Host.putSong("hotel.wav", "Hotel", "Anna Vale", "Sunrise", 3);
        Host.putSong("india.wav", "India", "Anna Vale", "Sunrise", 30);
        Main main = startMain();
        findRow(main.getWindow().getDecorView(), "Golf").performClick();
        waitFor("Golf playing", () -> "golf.wav".equals(playingFile()));

        // A countdown cancelled on the panel ends: past the time it had, the song plays on and the fields keep it.
        main.findViewById(R.id.np_sleep).performClick();
        ((EditText) main.findViewById(R.id.cdv_seconds)).setText("2");
        main.findViewById(R.id.ok).performClick();
        Host.runAll();
        main.findViewById(R.id.cancel).performClick();
        // The would-be zero is taken after the cancel. Waiting a second past it gives a timer that
        // kept running the chance to pause.
        long zero = SystemClock.elapsedRealtime() + 2000;
        waitFor("the cancelled countdown's end gone by", () -> SystemClock.elapsedRealtime() > zero + 1000);
        assertEquals("golf.wav", playingFile());
        // The seconds field keeps the value that was set, shown as two digits.
        assertEquals("02", ((EditText) main.findViewById(R.id.cdv_seconds)).getText().toString());

        // Sleep in 2 seconds: the song pauses where it is.
        main.findViewById(R.id.np_sleep).performClick();
        ((EditText) main.findViewById(R.id.cdv_seconds)).setText("2");
        main.findViewById(R.id.ok).performClick();
        // The song stays selected while paused, and the field has counted down to 00.
        waitFor("paused by the timer", () -> BASS.BASS_ChannelIsActive(AudioPlayer432.channel) == BASS.BASS_ACTIVE_PAUSED);
        assertEquals("Golf", Constants.selectedSongToPlay.getTitle());
        assertEquals("00", ((EditText) main.findViewById(R.id.cdv_seconds)).getText().toString());

        // "Finish the song" (Pro): at zero the song plays on, and its end pauses instead of going to the next one.
        Constants.proActivated = true;
        // Pro is set before the panel opens so the finish-song row can be switched on. Hotel lasts
        // only 3 seconds, so its end comes soon after the 1-second timer.
        findRow(main.getWindow().getDecorView(), "Hotel").performClick();
        waitFor("Hotel playing", () -> "hotel.wav".equals(playingFile()));
        main.findViewById(R.id.np_sleep).performClick();
        main.findViewById(R.id.timer_finish_song_row).performClick();
        ((EditText) main.findViewById(R.id.cdv_seconds)).setText("1");
        main.findViewById(R.id.ok).performClick();
        // The timer run ends at zero, yet Hotel still plays.
        waitFor("timer at zero", () -> !TimerConstants.isTimerRunning);
        assertEquals("hotel.wav", playingFile());
        waitFor("Hotel's end", () -> playingFile() == null);
        // After the end, a short wait and queued work give the player time to move on if it were
        // going to. It must stay stopped with Hotel selected.
        Thread.sleep(300);
        Host.runAll();
        assertEquals(null, playingFile());
        assertEquals("Hotel", Constants.selectedSongToPlay.getTitle());
    }
}
