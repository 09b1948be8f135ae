/*
 * Opens a song's menu, chooses "Artist info", waits for the bio text to fill in, and compares the
 * title and text with the artist.getinfo summary that the test fetches itself. The summary is
 * turned from HTML into plain text and both sides are trimmed before the comparison.
 */
package com.pelvinix.music_pitcher;

import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;



import static org.junit.Assert.assertEquals;

/**
 * The artist bio job from the start: a song's menu, "Artist info", shows the artist's biography as the
 * Last.fm stand-in gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class ArtistInfoTest {

    @Test
    public void artistInfoShowsTheBiography() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();

        View row = AppDriver.findText(root, "Morning Light");
        while (row.getId() != R.id.song_rl) row = (View) row.getParent();
        row.findViewById(R.id.more).performClick();
        AppDriver.settle(root);
        ListView menu = (ListView) AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof ListView);
        int item = 0;
        while (!"Artist info".equals(String.valueOf(menu.getAdapter().getItem(item)))) item++;
        menu.performItemClick(null, item, item);

        View bio = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView text = bio.findViewById(R.id.artist_bio_text);
        AppDriver.waitUntil(bio, 10000, "the biography", () -> text.getText().length() > 0);
        // The expected bio is read from the served answer, with the same query form the app uses,
        // so the test holds no copy of the text.
        String summary = new JSONObject(AppDriver.get("https://ws.audioscrobbler.com/2.0/?method=artist.getinfo"
                + "&api_key=test&artist=Anna+Vale&format=json")).getJSONObject("artist").getJSONObject("bio").getString("summary");
        assertEquals("Anna Vale", ((TextView) bio.findViewById(R.id.artist_bio_title)).getText().toString());
        // Html.fromHtml removes tags and decodes entities. Both sides are trimmed, since leading
        // and trailing whitespace may differ.
        assertEquals(Html.fromHtml(summary).toString().trim(), text.getText().toString().trim());
    }
}
