package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import managers.audioFx.CustomEqualizer;
import objects.Constants;
import view.custom.EqualizerControlsView;

/** The equalizer panel sets the ParamEQ bands and the bass boost of the playing channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class EqualizerTest {

    @Test
    public void panelSetsBandGainsAndBassBoostOnThePlayingChannel() throws Exception {
        Host.putSong("echo.wav", "Echo", "Anna Vale", "Sunrise", 30);
        Host.putSong("foxtrot.wav", "Foxtrot", "Anna Vale", "Sunrise", 30);
        Main main = startMain();
        findRow(main.getWindow().getDecorView(), "Echo").performClick();
        waitFor("Echo playing", () -> "echo.wav".equals(playingFile()));
        Constants.proActivated = true; // the equalizer is a Pro job

        main.findViewById(R.id.equalizer_button).performClick();
        EqualizerControlsView panel = (EqualizerControlsView) AppDriver.find(main.getWindow().getDecorView(),
                v -> v instanceof EqualizerControlsView);
        assertNotNull("equalizer panel shown", panel);
        ViewGroup content = panel.findViewById(R.id.equalizer_controls_content);
        List<SeekBar> bars = new ArrayList<>();
        collect(content, SeekBar.class, bars);

        // Switch it on, then pick "Rock" from the presets.
        content.getChildAt(0).performClick();
        content.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
        Host.runAll();

        int channel = AudioPlayer432.channel;
        float[] rock = {5.8f, 3.2f, 1.3f, -3f, -2.3f, 2.2f, 3.6f, 5.8f, 5.8f, 5.8f};
        for (int band = 2; band < 10; band++) { // 32 and 64 Hz lie below ParamEQ's 80 Hz floor
            BASS.BASS_DX8_PARAMEQ p = band(band);
            assertEquals("band " + band, rock[band], p.fGain, 0.01f);
            assertEquals(managers.audioFx.AudioEngineConfig.EQ_BAND_CENTERS[band], p.fCenter, 0.01f);
        }

        // The 1 kHz slider moved up to about 80 of 100 (+9 dB) is heard at once.
        AppDriver.layout(main.getWindow().getDecorView());
        SeekBar khz = bars.get(5);
        AppDriver.tap(khz, 80f / khz.getMax());
        int khzValue = khz.getProgress();
        assertTrue(khzValue > 70);
        assertEquals(khzValue * 3 / 10f - 15, band(5).fGain, 0.01f);
        assertEquals(channel, AudioPlayer432.channel);

        // Bass boost from Rock's 25 to about 70: one dB a 20th of the slider, at 250 Hz on the phone's speaker.
        SeekBar bass = bars.get(13);
        assertEquals(25, bass.getProgress());
        AppDriver.tap(bass, 75f / bass.getMax());
        int boostDb = bass.getProgress() / 20;
        assertEquals(3, boostDb);
        BASS.BASS_DX8_PARAMEQ boost = new BASS.BASS_DX8_PARAMEQ();
        assertTrue(BASS.BASS_FXGetParameters(fx("fxBass"), boost));
        assertEquals(boostDb, boost.fGain, 0.01f);
        assertEquals(250f, boost.fCenter, 0.01f);

        // The next song's channel gets the preset with the stored moves (gains are stored in whole dB).
        findRow(main.getWindow().getDecorView(), "Foxtrot").performClick();
        waitFor("Foxtrot playing", () -> "foxtrot.wav".equals(playingFile()));
        assertTrue(AudioPlayer432.channel != channel);
        assertEquals((int) (khzValue * 3 / 10f - 15), band(5).fGain, 0.01f);
        assertEquals(5.8f, band(9).fGain, 0.01f);
        BASS.BASS_FXGetParameters(fx("fxBass"), boost);
        assertEquals(boostDb, boost.fGain, 0.01f);

        // Super Bass, then off, then the current settings saved as "Mine": the playing channel takes
        // Mine's bass boost (Normal's 50: 2 dB), not Super Bass's tripled one.
        content.getChildAt(1).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
        content.getChildAt(0).performClick();
        ((ViewGroup) panel.findViewById(R.id.equalizer_controls_buttons)).getChildAt(2).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) AppDriver.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Mine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runAll();
        BASS.BASS_FXGetParameters(fx("fxBass"), boost);
        assertEquals(2f, boost.fGain, 0.01f);
    }

    private static BASS.BASS_DX8_PARAMEQ band(int band) throws Exception {
        Field f = CustomEqualizer.class.getDeclaredField("fxBands");
        f.setAccessible(true);
        BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
        assertTrue("band " + band + " on the channel", BASS.BASS_FXGetParameters(((int[]) f.get(null))[band], p));
        return p;
    }

    private static int fx(String name) throws Exception {
        Field f = CustomEqualizer.class.getDeclaredField(name);
        f.setAccessible(true);
        return (int) f.get(null);
    }

    static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
        }
    }
}
