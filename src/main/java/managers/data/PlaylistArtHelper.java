package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.data.database.PlaylistsInfoDatabase;

import objects.PlaylistArtLogic;

/**
 * I/O facade for playlist cover art. The key derivation lives in {@link PlaylistArtLogic} and the
 * file/db operations live here.
 */
public class PlaylistArtHelper {
    private static final String TAG = PlaylistArtHelper.class.getName();

    private PlaylistArtHelper() {}

    // art paths by key for this process, so repeated lookups don't hit the database;
    // "" marks a key with no art
    private static final Map<String, String> artCache = new ConcurrentHashMap<>();

    private static String cacheGet(Context context, String key) {
        String path = artCache.get(key);
        // "" is a cache hit too, so a key without art does not query the database again.
        if (path != null) return path;
        path = PlaylistsInfoDatabase.getInstance(context).getArt(key);
        path = (path == null) ? "" : path;
        artCache.put(key, path);
        return path;
    }

    /**
     * Returns the cover file for this playlist, or null if none is assigned or the file no longer
     * exists.
     */
    public static String getArtPath(Context context, String playlistId, String playlistName) {
        try {
            String key = PlaylistArtLogic.artKey(playlistId, playlistName);
            if (key == null) return null;
            String path = cacheGet(context, key);
            // A cached path is rechecked on disk each time, since the file may be deleted after it
            // was cached.
            if (!PlaylistArtLogic.hasArt(path)) return null;
            if (!new File(path).exists()) return null;
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Assigns {@code artPath} to the playlist key. */
    public static void saveArt(Context context, String key, String artPath) {
        try {
            // Null or empty input is ignored, so an empty path is never stored as art.
            if (key == null || artPath == null || artPath.length() == 0) return;
            PlaylistsInfoDatabase.getInstance(context).putArt(key, artPath);
            // The cache is written only after the database write succeeds.
            artCache.put(key, artPath);
            Log.d(TAG, "saveArt " + key + " -> " + artPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Removes a playlist's cover file and its stored mapping, best-effort. */
    public static void removeArt(Context context, String key) {
        if (key == null) return;
        try {
            // The path is read from the database, not the cache, so the file it points to is found
            // even if the cache is stale.
            String path = PlaylistsInfoDatabase.getInstance(context).getArt(key);
            if (PlaylistArtLogic.hasArt(path)) {
                File f = new File(path);
                if (f.exists()) f.delete();
            }
            PlaylistsInfoDatabase.getInstance(context).removeArt(key);
            // The cache records "no art" rather than dropping the key, sparing a database read on
            // the next lookup.
            artCache.put(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches a pending cover file to the named playlist: moves the file under the key-derived name,
     * then assigns it.
     *
     * @return true if a cover was attached.
     */
    public static boolean attachPendingCover(Context context, String playlistName, String pendingPath) {
        try {
            String key = PlaylistArtLogic.artKeyForName(playlistName);
            if (key == null || pendingPath == null || pendingPath.length() == 0) return false;
            File side = new File(pendingPath);
            // A missing or zero-length pending file is not attached.
            if (!side.exists() || side.length() == 0) return false;
            // move (rename) the file under the key-derived name
            File dest = StorageHelper.prepareInternalFile(PlaylistArtLogic.artFileName(key));
            if (dest == null) return false;
            // renameTo moves the file; if it fails, the pending file stays in place and nothing is
            // saved.
            if (!side.renameTo(dest)) return false;
            saveArt(context, key, dest.getPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes a pending cover file. */
    public static void discardPendingCover(String pendingPath) {
        if (pendingPath == null) return;
        try {
            File side = new File(pendingPath);
            if (side.exists()) side.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
