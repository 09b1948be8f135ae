/*
 * Seeds three songs whose title, artist, album and modification-time orders all differ, so each
 * sort option gives its own order. It then picks each option of the Sort all by dialog in turn and
 * reads the song titles back in list order.
 */
package com.pelvinix.music_pitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static org.junit.Assert.assertEquals;

/** "Sort all by" in the menu's Files section reorders the songs list: by artist, album, newest added. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class SortTest {

    @Test
    public void sortAllByReordersTheSongs() throws Exception {
        // Modification times are set relative to now, which makes Bravo the newest, then Charlie,
        // then Alpha: the order Date Added expects.
        long now = System.currentTimeMillis();
        Host.putSong("a.wav", "Alpha", "Zed", "Atlas", 2).setLastModified(now - 3_000_000);
        Host.putSong("b.wav", "Bravo", "Yan", "Coast", 2).setLastModified(now - 1_000_000);
        Host.putSong("c.wav", "Charlie", "Xia", "Blue", 2).setLastModified(now - 2_000_000);
        Main main = start();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), texts(main.mainPage, R.id.songTitle));

        // Artists sort as Xia, Yan, Zed, which puts Charlie first; albums sort as Atlas, Blue,
        // Coast, which gives Alpha, Charlie, Bravo.
        sortAllBy(main, "Artist");
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), texts(main.mainPage, R.id.songTitle));
        sortAllBy(main, "Album");
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), texts(main.mainPage, R.id.songTitle));
        sortAllBy(main, "Date Added");
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), texts(main.mainPage, R.id.songTitle));
    }

    private static void sortAllBy(Main main, String option) throws Exception {
        // The menu and its Files section are opened only while closed, so repeated calls don't
        // toggle them shut again.
        if (!main.slidingMenuLayer.isOpened()) tap(main.toolbarHeaderView.findViewById(R.id.more_button));
        if (find(main.menuView, "Sort all by") == null) tapText(main.menuView, "Files");
        tapText(main.menuView, "Sort all by");
        tapText(dialog().getWindow().getDecorView(), option);
    }
}
