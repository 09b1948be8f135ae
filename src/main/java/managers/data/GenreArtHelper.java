package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.data.database.GenresInfoDatabase;

import objects.GenreArtLogic;
import objects.PlaylistArtLogic;

public class GenreArtHelper {
    private static final String TAG = GenreArtHelper.class.getName();

    /**
     * Stored art path per genre key, shared across threads. Concurrent maps never hold a
     * null, so "nothing stored" is cached as "".
     */
    private static final Map<String, String> artCache = new ConcurrentHashMap<>();

    private GenreArtHelper() {}

    /** Path to this genre's cover image, or null when none is stored (or the file is gone). */
    public static String getArtPath(Context context, String genreName) {
        try {
            String key = GenreArtLogic.genreKey(genreName);
            if (key == null) return null;
            String path = artCache.get(key);
            // A cache miss reads the database once; "" then marks the key as having no art so
            // later calls skip the read.
            if (path == null) {
                String row = GenresInfoDatabase.getInstance(context).getArt(key);
                path = row != null ? row : "";
                artCache.put(key, path);
            }
            // The file is checked on every call, since a cached path can outlive its file.
            if (!PlaylistArtLogic.hasArt(path) || !new File(path).exists()) return null;
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Points a genre key at its cover image. A previous auto-generated file that is being
     * replaced is deleted. Null keys and empty paths are ignored.
     */
    public static void saveArt(Context context, String key, String artPath) {
        try {
            if (key == null || artPath == null || artPath.length() == 0) return;
            String previous = GenresInfoDatabase.getInstance(context).getArt(key);
            if (GenreArtLogic.isAuto(previous) && !previous.equals(artPath)) {
                File prevFile = new File(previous);
                if (prevFile.exists()) prevFile.delete();
            }
            GenresInfoDatabase.getInstance(context).putArt(key, artPath);
            artCache.put(key, artPath);
            Log.d(TAG, "saveArt " + key + " -> " + artPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Remove this genre's cover image and forget it. No-op for a null key. */
    public static void removeArt(Context context, String key) {
        if (key == null) return;
        try {
            GenresInfoDatabase db = GenresInfoDatabase.getInstance(context);
            String stored = db.getArt(key);
            if (PlaylistArtLogic.hasArt(stored)) {
                File f = new File(stored);
                if (f.exists()) f.delete();
            }
            db.removeArt(key);
            // Caches "" rather than removing the entry so the next lookup does not hit the
            // database.
            artCache.put(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
