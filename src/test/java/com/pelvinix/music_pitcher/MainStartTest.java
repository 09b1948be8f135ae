/*
 * Starts the app with three songs and checks that the current page's title is All songs. It then
 * collects the song titles in the main page that are visible and have a non-zero size, and
 * compares them as a sorted set. Native graphics mode is switched on for this test.
 */
package com.pelvinix.music_pitcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The launcher starts as on a device (songs on the storage, the host of {@link Host}) and its first
 * page, All songs, lists the songs with their titles readable in the rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class MainStartTest {

    @Test
    public void startListsTheSongsOnTheAllSongsPage() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 4);
        Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 6);
        Main main = AppDriver.startMain();

        // The title is read from the pager's adapter for the current item, so the check holds
        // whatever text the tab strip shows.
        assertEquals("All songs", main.viewPager.getAdapter().getPageTitle(main.viewPager.getCurrentItem()).toString());
        List<String> shown = new ArrayList<>();
        collectShownTitles(main.mainPage, shown);
        // Sorting removes row order from the check: only which titles appear is asserted.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Morning Light", "Night Drive", "River Song"), shown);
    }

    /** The song titles of the rows that show on the screen with room for their text. */
    private static void collectShownTitles(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A zero width or height means the title has no room for its text, so it is not counted as
        // shown.
        if (v instanceof TextView && v.getId() == R.id.songTitle && v.getWidth() > 0 && v.getHeight() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectShownTitles(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
