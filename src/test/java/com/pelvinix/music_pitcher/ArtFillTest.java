package com.pelvinix.music_pitcher;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import managers.background.ArtistArtFetcher;
import objects.Constants;
import objects.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The album-cover and artist-photo jobs from the start: the side menu's "Art and artist info", "Fill now"
 * (a Pro feature: the test's own call sets Pro) stores the library's album covers (Last.fm album.getinfo
 * and its image host) and its artists' photos and bios (ArtistArtFetcher), from the web stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class ArtFillTest {

    @Test
    public void fillStoresCoversAndArtistPhotos() throws Exception {
        // Covers are looked up for songs over 1 MiB only: 70 s of 8 kHz 16-bit audio.
        Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 70);
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();
        Constants.proActivated = true;

        main.findViewById(R.id.more_button).performClick();
        AppDriver.settle(root);
        AppDriver.tapText(main.menuView, "Files");
        AppDriver.tapText(main.menuView, "Art and artist info");
        Dialog popup = ShadowDialog.getLatestDialog();
        AppDriver.layout(popup.getWindow().getDecorView());
        AppDriver.tapText(popup.getWindow().getDecorView(), "Fill now");
        AppDriver.waitUntil(root, 20000, "the fill", () -> !Constants.searchingAlbums
                && ArtistArtFetcher.getCachedArtistExtras(main, "The Tunings") != null);

        Song song = MusicService.songsList.get(0);
        assertEquals("Night Drive", song.getTitle());
        assertPicture(song.getAlbumArtLink());
        String[] artist = ArtistArtFetcher.getCachedArtistExtras(main, "The Tunings");
        assertPicture(artist[0]);
        assertTrue(artist[1], artist[1].startsWith("The Tunings are a four-piece indie rock band"));
    }

    private static void assertPicture(String path) {
        assertNotNull("a stored picture", path);
        assertTrue(path, new File(path).isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertTrue(path + " is a picture", bounds.outWidth > 0 && bounds.outHeight > 0);
    }
}
