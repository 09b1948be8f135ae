/*
 * Runs a one-at-a-time background pass that downloads genre art. startIfWanted checks the user
 * switch, the gate, a pending stop and the network, then claims RUNNING and starts a low-priority
 * thread running run. run lists the library's genres and asks GenreArt which still need art. It
 * then queries ArtistMetaLookup for each one, saves what is found through save, and reports
 * progress to ArtFillMonitor from start to end. RUNNING is shared process-wide and is released
 * only after the worker finishes, or when starting fails.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.UI.ArtInfoPopup;
import managers.UI.MediaBroadcastManager;
import managers.background.ArtFillMonitor;
import managers.background.NetworkHelper;
import managers.data.database.GenresInfoDatabase;

import objects.ArtFill;
import objects.Constants;
import objects.Genre;
import objects.GenreArt;
import objects.GenreArtLogic;

/**
 * Downloads genre cover art, once the user has asked for it, and only for the genres that
 * still have none. Which genres to look up and what to fetch is decided by GenreArt; this
 * class only downloads and stores. The files go to Constants.artFolderFile.
 */
public final class GenreArtFill {
    private static final String TAG = GenreArtFill.class.getSimpleName();

    /**
     * At most one fill runs at a time: compareAndSet claims the flag, and the worker's finally or
     * a failed start clears it.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private GenreArtFill() {}

    /** Starts genre art filling only if it has been turned on and isn't already running. */
    public static boolean startIfWanted(Context context) {
        // Set once this call owns RUNNING, so the outer catch releases the flag and ends progress
        // only for a run it claimed.
        boolean taken = false;
        try {
            if (context == null || MusicService.localDataBase == null) return false;
            // The worker keeps the application context rather than the passed one.
            Context app = context.getApplicationContext();

            if (!GenreArt.passWanted(ArtFill.on(ArtInfoPopup.store(), ArtFill.Kind.GENRES),
                    ArtInfoPopup.gated(), false)) return false;

            if (ArtFillMonitor.stopRequested()) return false;
            if (NetworkHelper.isNetworkOffline(app)) return false;

            // A concurrent second caller fails here and returns false without touching progress.
            if (!RUNNING.compareAndSet(false, true)) return false;
            taken = true;

            // Activate the progress before the thread starts running.
            ArtFillMonitor.beginGenres(0);

            Thread t = new Thread(() -> {
                try {
                    run(app);
                } catch (Throwable e) {
                    // A crash in run still closes the genre progress; finally frees RUNNING either
                    // way.
                    Log.e(TAG, "run", e); ArtFillMonitor.endGenres();
                } finally {
                    RUNNING.set(false);
                }
            }, "GenreArtFill");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            if (taken) {
                try { ArtFillMonitor.endGenres(); } catch (Throwable ignored) {}
                RUNNING.set(false);
            }
            return false;
        }
    }

    private static void run(Context app) {
        StorageHelper.createFoldersIfNeeded(app);
        List<String> all = libraryGenres(app);

        GenresInfoDatabase info = GenresInfoDatabase.getInstance(app);
        // Answers GenreArt from the database and the disk; a stored path counts as existing only
        // when it is a regular file longer than zero bytes.
        List<String> needing = GenreArt.toLookUp(all, new GenreArt.Stored() {
            @Override
            public String path(String genreName) {
                return info.getArt(genreName);
            }
            @Override
            public boolean exists(String storedPath) {
                File f = new File(storedPath);
                return f.isFile() && f.length() > 0;
            }
        });

        int realGenres = GenreArt.realCount(all);
        // The loop stops once GenreArt.outagesAfter has raised this counter to 3.
        int failingAt = 3;
        int consecutive = 0;
        boolean changed = false;

        // Resets the progress total to the real genre count, replacing the 0 set at start.
        ArtFillMonitor.beginGenres(realGenres);
        // Genres that need no look-up are counted as skipped up front.
        for (int i = needing.size(); i < realGenres; i++) {
            // With 10 real genres and 4 needing art, this marks 6 as skipped; none when needing is
            // at least realGenres.
            ArtFillMonitor.skipGenre();
        }

        for (String name : needing) {
            // Checked before each query, so a stop takes effect between genres, not during a
            // download.
            if (ArtFillMonitor.stopRequested() || consecutive >= failingAt) break;
            GenreArt.Answer answer = ArtistMetaLookup.askGenre(app, name);
            consecutive = GenreArt.outagesAfter(consecutive, answer);

            // RETRY stores nothing, so the genre is asked for again next time.
            if (answer.kind == GenreArt.Kind.RETRY) { ArtFillMonitor.skipGenre(); continue; }

            // Only FOUND is saved; any other non-retry answer is reported as a genre with no art.
            String saved = answer.kind == GenreArt.Kind.FOUND ? save(app, name, GenreArt.plan(answer)) : null;
            if (saved != null) changed = true;
            ArtFillMonitor.genre(name, saved, saved != null);
        }

        ArtFillMonitor.endGenres();
        // Tells the UI whether any art was stored during this pass.
        MediaBroadcastManager.genreArtUIBroadcast(app, changed);
    }

    /** The names of the library's genres. */
    static List<String> libraryGenres(Context app) {
        List<String> names = new ArrayList<>();
        // Null entries are skipped; a null list yields no names.
        List<Genre> genres = ArrayHelper.getAllGenres(app, true);
        if (genres != null) {
            for (Genre g : genres) if (g != null) names.add(g.getName());
        }
        return names;
    }

    private static String save(Context app, String genreName, GenreArt.Plan plan) {
        // Returns null when the plan has nothing to fetch or no art folder is set.
        if (plan.shape == GenreArt.Shape.NONE || Constants.artFolderFile == null) return null;
        String key = GenreArtLogic.genreKey(genreName);
        if (key == null) return null;
        // The output file name comes from the genre key, so a later download for the same genre
        // overwrites this file.
        File out = new File(Constants.artFolderFile, GenreArtLogic.autoFileName(key));

        boolean ok;
        if (plan.shape == GenreArt.Shape.MOSAIC) {
            List<File> tiles = new ArrayList<>();
            try {
                for (int i = 0; i < plan.urls.size(); i++) {
                    // Tiles go in the cache directory, named by their URL index.
                    File tile = new File(app.getCacheDir(), "genre_tile_" + i + ".img");
                    if (ArtistMetaLookup.download(plan.urls.get(i), tile)) tiles.add(tile);
                }
                // The mosaic needs all four tiles; with, for example, 3 of 4 downloaded it falls
                // through to copying the first one.
                ok = tiles.size() == 4 && GenreMosaic.build(tiles, out, GenreMosaic.SIZE);
                // Without a mosaic, fall back to the first downloaded tile.
                if (!ok && !tiles.isEmpty()) ok = copy(tiles.get(0), out);
            } finally {
                for (File tile : tiles) tile.delete();
                // Also removes anything left at a tile name whose download reported failure.
                for (int i = 0; i < plan.urls.size(); i++) {
                    new File(app.getCacheDir(), "genre_tile_" + i + ".img").delete();
                }
            }
        } else {
            // A single-image plan uses only the first URL.
            ok = ArtistMetaLookup.download(plan.urls.get(0), out);
        }
        if (!ok) return null;

        // Art the user set by hand wins over the downloaded file.
        GenresInfoDatabase info = GenresInfoDatabase.getInstance(app);
        // Checked after the download, so a hand-set path whose file still exists causes the new
        // file to be deleted and nothing recorded.
        String current = info.getArt(key);
        if (current != null && !current.trim().isEmpty()
                && !GenreArtLogic.isAuto(current) && new File(current).isFile()) {
            out.delete();
            return null;
        }

        GenreArtHelper.saveArt(app, key, out.getPath());
        return out.getPath();
    }

    /** Copies {@code from} to {@code to} through a temp file; false on any failure. */
    private static boolean copy(File from, File to) {
        // Writes beside the target first, so the target is replaced only after a full copy; a
        // failed read removes the temp file.
        File tmp = new File(to.getPath() + ".copy.tmp");
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } catch (Exception e) {
            tmp.delete();
            return false;
        }

        // If an existing target cannot be deleted, the copy is dropped and false returned.
        if (to.exists() && !to.delete()) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(to);
    }
}
