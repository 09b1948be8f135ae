/*
 * Drives the app through Robolectric to check that a Flow cast keeps streaming past the end of one
 * song into the next. It writes two songs with different sample rates and starts a MiniRenderer on
 * loopback. Alpha is played locally, then the cast sheet's manual address is pointed at the
 * renderer's SSDP port. The test turns Flow on, picks the renderer, seeks near Alpha's end and
 * expects the renderer's clock to run past Alpha's length while still PLAYING. It reuses
 * CastTest's idle, waitFor and rowNamed helpers, and the app's static state, which tearDown
 * resets.
 */
package com.pelvinix.music_pitcher;

import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

import dlna.MiniRenderer;
import managers.cast.engine.CastEngine;
import objects.Constants;
import view.custom.CastSheetView;

import static com.pelvinix.music_pitcher.CastTest.idle;
import static com.pelvinix.music_pitcher.CastTest.rowNamed;
import static com.pelvinix.music_pitcher.CastTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Casting with Flow on: the queue goes out as one stream in the first song's format, and a next song
 * of another sample rate is converted to it. (A class of its own: the app keeps its state in static
 * fields, and each test class runs in a JVM of its own.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class CastFlowTest {

    private MiniRenderer renderer;

    // Stops any cast session before closing the renderer, then turns Pro back off, since these
    // live in static fields. peekInstance may give null, for example when the test failed before
    // casting began.
    @After
    public void tearDown() {
        CastEngine engine = CastEngine.peekInstance();
        if (engine != null) engine.stopCasting();
        if (renderer != null) renderer.close();
        Constants.proActivated = false;
    }

    @Test
    public void flowStreamPlaysOnIntoASongOfAnotherRate() throws Exception {
        Host.putSong("alpha.wav", "Alpha", "Anna Vale", "Sunrise", 20);
        // Bravo is written at 48000 Hz, while Alpha takes putSong's default of 8000 Hz, so the
        // stream must convert Bravo to Alpha's format.
        Host.putSong("bravo.wav", "Bravo", "Anna Vale", "Sunrise", 6, 48000);
        // The renderer's ports are read back later with ssdpPort(), which is how the app is told
        // where to find it.
        renderer = new MiniRenderer("Test Renderer", InetAddress.getByName("127.0.0.1"), 0, 0);
        renderer.start();
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();

        // The user plays Alpha; Bravo, at six times its sample rate, comes next.
        final View[] song = new View[1];
        // The one-element array lets the lambda hand the found row out. The layout runs on each
        // poll because the list fills only after the library loads.
        assertTrue("song listed", waitFor(() -> {
            AppDriver.layout(root);
            song[0] = PlaybackTest.findRow(root, "Alpha");
            return song[0] != null;
        }, 5000));
        song[0].performClick();
        Host.runAll();
        assertTrue("the song plays", waitFor(() -> MusicService.player != null && MusicService.player.isPlayerPlaying(), 5000));
        // The manual address and the Pro flag are set only after local playback starts and before
        // the sheet opens, which is when the sheet reads them.
        MusicService.localDataBase.putString(CastSheetView.KEY_MANUAL_DLNA_IP, "127.0.0.1:" + renderer.ssdpPort());
        Constants.proActivated = true;

        // From the cast sheet, Flow on, then the renderer.
        main.bigPlayerView.findViewById(R.id.np_cast).performClick();
        idle();
        CastSheetView sheet = (CastSheetView) AppDriver.find(main.extraViewContainer,
                v -> v instanceof CastSheetView && v.isShown());
        assertNotNull("cast sheet", sheet);
        // The Flow switch is clicked before the renderer row, so the session starts in Flow mode.
        sheet.findViewById(R.id.cast_sheet_flow_switch).performClick();
        RecyclerView deviceList = sheet.findViewById(R.id.cast_sheet_list);
        final View[] row = new View[1];
        assertTrue("renderer listed", waitFor(() -> {
            AppDriver.layout(root);
            row[0] = rowNamed(deviceList, "Test Renderer");
            return row[0] != null && deviceList.isShown();
        }, 15000));
        row[0].performClick();
        assertTrue("renderer plays the stream", waitFor(() -> "PLAYING".equals(renderer.transportState())
                && renderer.bytesReceived() > 0, 10000));

        // Near Alpha's end, from the player's seek bar; the stream goes on into Bravo.
        AppDriver.layout(root);
        SeekBar seekBar = main.bigPlayerView.findViewById(R.id.song_big_progress);
        assertTrue("the player shows the renderer's position", waitFor(() -> seekBar.getMax() > 0, 5000));
        // At 0.9 of Alpha's 20 s the seek targets about 18 s; the check below asks only for 17000
        // ms to leave room for rounding.
        AppDriver.tap(seekBar, 0.9f);
        assertTrue("seek reaches the renderer", waitFor(() -> renderer.positionMs() >= 17000, 5000));
        // 22000 ms lies past Alpha's 20 s, so the renderer is still counting and PLAYING only if
        // the stream went on into Bravo.
        assertTrue("the renderer plays on into Bravo", waitFor(() -> renderer.positionMs() >= 22000
                && "PLAYING".equals(renderer.transportState()), 8000));
    }
}
