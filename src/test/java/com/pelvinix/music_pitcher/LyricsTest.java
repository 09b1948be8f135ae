/*
 * Plays a song, opens its lyrics, and compares the lines the synced view draws with the synced
 * lyrics fetched for the same artist and title. It then starts editing, skips to the next song,
 * and checks that the panel shows that song's plain lyrics and hides Save. Drawn text is captured
 * by drawing the view onto a Robolectric canvas that records each text draw.
 */
package com.pelvinix.music_pitcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

import view.custom.LyricsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The lyrics job from the start: a song plays, the user opens its lyrics in the player and reads the
 * lines the synced lyrics view shows, found online (the LRCLIB stand-in holds this song's LRC).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class LyricsTest {

    @Test
    public void lyricsOfThePlayingSongAreFoundAndShown() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 5);
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();

        AppDriver.tapText(root, "Morning Light");
        View lyricsButton = main.findViewById(R.id.lyrics_button);
        lyricsButton.performClick();
        View lines = main.findViewById(R.id.lyrics_text_advanced);
        // Waits up to 15 s. drawnLines stays empty until the view has a size and has drawn text.
        AppDriver.waitUntil(root, 15000, "the lyrics lines", () -> lines.isShown() && !drawnLines(lines).isEmpty());

        String lrc = new JSONObject(AppDriver.get(
                "https://lrclib.net/api/get?artist_name=Anna+Vale&track_name=Morning+Light")).getString("syncedLyrics");
        List<String> expected = new ArrayList<>();
        for (String line : lrc.split("\n")) {
            // The timestamp "[mm:ss.xx]" is exactly 10 characters, so substring(10) drops it. For
            // example, "[00:12.34] Hello" becomes "Hello". Lines with any other shape, or with
            // nothing after the timestamp, are skipped.
            if (line.matches("\\[\\d\\d:\\d\\d\\.\\d\\d\\].+")) expected.add(line.substring(10).trim());
        }
        List<String> shown = drawnLines(lines);
        assertFalse(shown.isEmpty());
        // Only a leading slice of the lyrics is compared, as many lines as the view drew.
        assertEquals(expected.subList(0, shown.size()), shown);

        // The user starts editing these lyrics, then the player goes on to the next song: the panel leaves
        // the editor and shows that song's lyrics (found online); it offers no Save of the text typed for
        // Morning Light into River Song.
        View panel = (View) lines.getParent();
        while (!(panel instanceof LyricsView)) panel = (View) panel.getParent();
        panel.findViewById(R.id.lyrics_edit).performClick();
        ((EditText) panel.findViewById(R.id.lyrics_edit_text)).setText("Words for Morning Light");
        // Skipping happens while the editor still holds typed text. That is exactly the case the
        // check on Save covers.
        main.findViewById(R.id.carNext_Button).performClick();
        TextView text = panel.findViewById(R.id.lyrics_text);
        String river = new JSONObject(AppDriver.get(
                "https://lrclib.net/api/get?artist_name=Anna+Vale&track_name=River+Song")).getString("plainLyrics");
        // Compares only the first line of the plain lyrics, as a prefix of what the text view
        // shows.
        AppDriver.waitUntil(root, 15000, "River Song's lyrics", () -> text.isShown()
                && text.getText().toString().startsWith(river.split("\n")[0]));
        assertFalse(panel.findViewById(R.id.lyrics_save).isShown());
    }

    /** The text lines the view draws, top to bottom. */
    private static List<String> drawnLines(View view) {
        List<String> drawn = new ArrayList<>();
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // yields an empty list.
        if (view.getWidth() == 0 || view.getHeight() == 0) return drawn;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        // ShadowCanvas records each drawText call in order, so the list follows the order in which
        // the view draws its lines.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) drawn.add(String.valueOf(shadow.getDrawnTextEvent(i).text));
        return drawn;
    }
}
