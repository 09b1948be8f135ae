/*
 * Drives the app's tuning controls and a song's base-frequency menu, then reads the tempo-pitch
 * attribute straight off the BASS channel that AudioPlayer432 holds to check the semitone shift.
 * Each change reaches the channel only after the app's own work runs, so the checks after a click
 * poll with waitFor. The steps depend on their order: the Pro flag is set before the song menu is
 * opened for its 444 Hz base, and the 528 Hz check relies on that 444 base being in place.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static com.pelvinix.music_pitcher.LibraryUi.find;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import objects.Constants;

/** The tuning of the playing stream: the BASS_FX tempo pitch in semitones from the song's base (440) to the target. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class PitchTest {

    @Test
    public void tuningSegmentsSetThePitchOfThePlayingStream() throws Exception {
        Host.putSong("delta.wav", "Delta", "Anna Vale", "Sunrise", 30);
        Main main = startMain();
        findRow(main.getWindow().getDecorView(), "Delta").performClick();
        // The channel already exists after startMain, which prepares the first song, so pitch is
        // read only once delta.wav itself is playing.
        waitFor("Delta playing", () -> "delta.wav".equals(playingFile()));

        // 432 Hz is the target out of the box: 12·log2(432/440) semitones.
        assertEquals(-0.3177f, pitch(), 0.001f);

        // Buttons are taken by position in the tuning group: index 0 is 440 Hz, 1 is 432 Hz and 2
        // is 528 Hz, so reordering the group's children breaks these clicks.
        ViewGroup tuning = main.findViewById(R.id.np_tuning);
        tuning.getChildAt(0).performClick(); // 440 Hz: bypass
        // Exact zero is compared here: 12·log2(440/440) = 0, so a 440 target on a 440 base sets no
        // shift at all.
        waitFor("bypassed", () -> pitch() == 0f);
        tuning.getChildAt(1).performClick(); // 432 Hz again
        waitFor("432 again", () -> Math.abs(pitch() + 0.3177f) < 0.001f);

        // A song recorded at 444 Hz (its base, set from its menu; a Pro base): 12·log2(432/444).
        Constants.proActivated = true;
        // A long click on the row opens the song's menu as a dialog, whose list is then found in
        // the latest dialog's views.
        findRow(main.getWindow().getDecorView(), "Delta").performLongClick();
        ListView menu = (ListView) AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof ListView);
        // The entry is looked up by its string resource rather than by position, so the menu can
        // gain or reorder items without breaking this step.
        int item = indexOf(menu, main.getString(R.string.base_hz_menu));
        // performItemClick needs a row view, so one is built from the adapter for the chosen
        // position.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        // Pending work in Host is run so the base-frequency dialog exists before the next lookup
        // searches it.
        Host.runAll();
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "444 Hz").getParent()).performClick();
        // 12·log2(432/444) ≈ -0.4743: raising the song's base to 444 pulls the same 432 target
        // further down than the -0.3177 of a 440 base.
        waitFor("444 base", () -> Math.abs(pitch() + 0.4743f) < 0.001f);

        // 528 Hz (a Pro target): C5 = 528 Hz sits on A4 = 444 Hz, the song's own base: no shift.
        tuning = main.findViewById(R.id.np_tuning);
        // Worked numbers: C5 is three semitones above A4, and 444·2^(3/12) ≈ 528.0, so this target
        // matches the 444 base and the shift comes out near 0.
        tuning.getChildAt(2).performClick();
        waitFor("528", () -> Math.abs(pitch()) < 0.001f);
        // Changing the tuning must leave the same song playing rather than starting another.
        assertEquals("delta.wav", playingFile());
    }

    // Compares String.valueOf of each adapter item with the label, so items must print as their
    // label; the AssertionError fails the test with the missing text.
    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) return i;
        }
        throw new AssertionError(text + " not in the menu");
    }

    static float pitch() {
        BASS.FloatValue value = new BASS.FloatValue();
        // Reads from whatever channel AudioPlayer432.channel holds at call time, so each poll sees
        // the stream built for the song now selected.
        BASS.BASS_ChannelGetAttribute(AudioPlayer432.channel, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, value);
        return value.value;
    }
}
