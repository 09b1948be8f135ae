package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import objects.Constants;

/** The tuning of the playing stream: the BASS_FX tempo pitch in semitones from the song's base (440) to the target. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class PitchTest {

    @Test
    public void tuningSegmentsSetThePitchOfThePlayingStream() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/rtplay_log_pitch.txt"), true);
        Host.putSong("delta.wav", "Delta", "Anna Vale", "Sunrise", 30);
        Main main = startMain();
        findRow(main.getWindow().getDecorView(), "Delta").performClick();
        waitFor("Delta playing", () -> "delta.wav".equals(playingFile()));

        // 432 Hz is the target out of the box: 12·log2(432/440) semitones.
        assertEquals(-0.3177f, pitch(), 0.001f);

        ViewGroup tuning = main.findViewById(R.id.np_tuning);
        tuning.getChildAt(0).performClick(); // 440 Hz: bypass
        waitFor("bypassed", () -> pitch() == 0f);
        tuning.getChildAt(1).performClick(); // 432 Hz again
        waitFor("432 again", () -> Math.abs(pitch() + 0.3177f) < 0.001f);

        // 528 Hz (a Pro target): C5 = 528 Hz sits on A4 = 444 Hz, 12·log2(444/440) semitones.
        Constants.proActivated = true;
        tuning = main.findViewById(R.id.np_tuning);
        tuning.getChildAt(2).performClick();
        waitFor("528", () -> Math.abs(pitch() - 0.1567f) < 0.001f);
        assertEquals("delta.wav", playingFile());
    }

    static float pitch() {
        BASS.FloatValue value = new BASS.FloatValue();
        BASS.BASS_ChannelGetAttribute(AudioPlayer432.channel, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, value);
        return value.value;
    }
}
