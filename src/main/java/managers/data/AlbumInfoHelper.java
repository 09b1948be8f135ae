package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.background.ThreadPoolManager;
import managers.data.database.AlbumsInfoDatabase;

import objects.AlbumInfoLogic;
import objects.Song;

/**
 * Thin data layer for the album info feature. Decisions such as which name to show for an album key or whether
 * a stored art path has a value delegate to AlbumInfoLogic. This class only touches the database and files.
 */
public class AlbumInfoHelper {
    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG = AlbumInfoHelper.class.getName();

    //Small in-memory cache of album key {rename, artPath} so row adapters do not hit the DB on every bind.
    private static final Map<String, String[]> infoCache = new ConcurrentHashMap<>();

    private AlbumInfoHelper() { }


    /**
     * Returns the cached array itself, so callers must only read it; index 0 is the rename and
     * index 1 the art path.
     */
    private static String[] getInfo(Context context, String albumKey) {
        String[] value = infoCache.get(albumKey);
        if (value == null) {
            String[] fromDB = AlbumsInfoDatabase.getInstance(context).getInfo(albumKey);
            // A two-slot array of nulls stands for "nothing stored" and is cached like a real row.
            value = fromDB != null ? fromDB : new String[2];
            infoCache.put(albumKey, value);
        }
        return value;
    }


    /**
     * Returns the renamed display name for originalAlbumName when one has been saved, otherwise returns the original name
     */
    public static String getDisplayName(Context context, String originalAlbumName) {
        try {
            String albumKey = AlbumInfoLogic.albumKey(originalAlbumName);
            if (albumKey == null) return originalAlbumName;

            String rename = getInfo(context, albumKey)[0];
            return AlbumInfoLogic.displayName(rename, originalAlbumName);
        } catch (Exception e) { e.printStackTrace(); return originalAlbumName; }
    }


    /**
     * Returns the persisted custom art path for originalAlbumName, or null if none exists on database and on disk.
     */
    public static String getArtPath(Context context, String originalAlbumName) {
        try {
            String albumKey = AlbumInfoLogic.albumKey(originalAlbumName);
            if (albumKey == null) return null;

            String artPath = getInfo(context, albumKey)[1];
            if (!AlbumInfoLogic.hasValue(artPath)) return null;
            // A recorded path whose file has since disappeared is treated as no custom art, while
            // the database row is left as it is.
            if (!new File(artPath).exists()) return null;

            return artPath;
        } catch (Exception e) { e.printStackTrace(); return null; }
    }


    /**
     * Persists the custom name for the album.
     */
    public static void saveName(Context context, String albumKey, String rename) {
        try {
            if (albumKey == null) return;

            AlbumsInfoDatabase.getInstance(context).putName(albumKey, rename);
            // The cache entry is dropped after the write so the next read reloads both fields from
            // the database.
            infoCache.remove(albumKey);
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Persists the new custom art path for the given album key.
     */
    public static void saveArt(Context context, String albumKey, String albumArtPath) {
        try {
            // Empty paths are refused here; clearing art goes through removeArt, which writes an
            // empty string directly.
            if (albumKey == null || albumArtPath == null || albumArtPath.length() == 0) return;

            AlbumsInfoDatabase.getInstance(context).putArt(albumKey, albumArtPath);
            infoCache.remove(albumKey);

            Log.d(TAG, "saveArt " + albumKey + " -> " + albumArtPath);
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Clears the custom art path for the given album key and deletes the cached file from internal storage if one exists.
     */
    public static void removeArt(Context context, String albumKey) {
        try {
            if (albumKey == null) return;

            //Remove the previous cached file if it still exists.
            String existing = AlbumsInfoDatabase.getInstance(context).getInfo(albumKey)[1];
            if (AlbumInfoLogic.hasValue(existing)) {
                File existingFile = new File(existing);
                if (existingFile.exists()) existingFile.delete();
            }

            // An empty string, not null, marks cleared art; hasValue is what treats it as absent.
            AlbumsInfoDatabase.getInstance(context).putArt(albumKey, "");
            infoCache.remove(albumKey);
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Attaches a cropper-produced image to the given album. Moves the image file into internal storage,
     * then records the art path for the album.
     */
    public static boolean attachPendingCover(Context context, String albumKey, String pendingPath) {
        try {
            if (albumKey == null || pendingPath == null || pendingPath.length() == 0) return false;

            File pending = new File(pendingPath);
            if (!pending.exists() || pending.length() == 0) return false;

            //Prepare the destination file
            File target = StorageHelper.prepareInternalFile(AlbumInfoLogic.artFileName(albumKey));
            if (target == null) return false;

            //Move the cropped image into the permanent custom album art location
            if (!pending.renameTo(target)) return false;

            saveArt(context, albumKey, target.getPath());

            return true;
        } catch (Exception e) { e.printStackTrace(); }

        return false;
    }


    /**
     * Deletes a cropper-produced image that will not be attached.
     */
    public static void discardPendingCover(String pendingPath) {
        try {
            if (pendingPath == null) return;

            File pending = new File(pendingPath);
            if (pending.exists()) pending.delete();
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Callback for {@link #fetchOnlineArt}. The path is the internal file path or null
     * if no cover could be saved.
     */
    public interface OnlineArtCallback { void onResult(String path); }


    /**
     * Asynchronously fetches a cover for the given album, saves it into internal storage,
     * records it as that album's custom art, and delivers the path on the main thread.
     */
    public static void fetchOnlineArt(final Context context, final Song representativeSong, final String albumKey, final OnlineArtCallback callback) {
        try {
            if (albumKey == null || representativeSong == null) {
                // The callback runs synchronously on the caller's thread for invalid input, but on
                // the main thread otherwise.
                if (callback != null) callback.onResult(null);
                return;
            }

            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // path is final so the main-thread runnable can capture it; tmp gathers the
                    // result while steps may fail.
                    final String path;
                    String tmp = null;

                    try {
                        //First try to retrieve the cover image from album art database
                        String onlineArtURL = SongsMetaDataHelper.retrieveAlbumArtByAlbumId(context, representativeSong, null);
                        if (onlineArtURL == null || onlineArtURL.length() == 0) {
                            //Backup retrieval through track art database
                            onlineArtURL = SongsMetaDataHelper.retrieveAlbumArtByTrackId(context, representativeSong, null);
                        }

                        if (onlineArtURL != null && onlineArtURL.length() > 0) {
                            final File target;

                            // Anything not starting with "http" is taken as a local file path.
                            if (!onlineArtURL.startsWith("http")) {
                                //Result came from the device, copy the data
                                File local = new File(onlineArtURL);
                                if (local.exists() && local.length() > 0) {
                                    target = StorageHelper.prepareInternalFile(AlbumInfoLogic.artFileName(albumKey));
                                    if (target != null && copyFile(local, target)) {
                                        saveArt(context, albumKey, target.getPath());
                                        tmp = target.getPath();
                                    }
                                }
                            } else {
                                //Result came from the internet, save to file
                                String downloaded = StorageHelper.saveOnlineImageToStorage(context, onlineArtURL, "albuminfo_dl_tmp.jpg");
                                if (downloaded != null && downloaded.length() > 0 && new File(downloaded).exists() &&
                                        new File(downloaded).length() > 0) {
                                    target = StorageHelper.prepareInternalFile(AlbumInfoLogic.artFileName(albumKey));
                                    if (target != null && new File(downloaded).renameTo(target)) {
                                        saveArt(context, albumKey, target.getPath());
                                        tmp = target.getPath();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }

                    // path stays null when any step failed, and the callback still runs so callers
                    // always get one result.
                    path = tmp;

                    try {
                        //Deliver the result of operation back on the main thread
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) callback.onResult(path);
                            }
                        });
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        } catch (Exception e) { e.printStackTrace();
            // Reached if scheduling itself throws; the callback then runs on the calling thread
            // with null.
            if (callback != null) callback.onResult(null);
        }
    }


    //Copies the whole of source to target. Returns true if target exists afterwards and is non-empty.
    private static boolean copyFile(File source, File target) {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);

            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);

            out.flush();

            // Success means a non-empty target, not a full-length copy; a truncated copy still
            // counts.
            return target.exists() && target.length() > 0;
        } catch (Exception e) { e.printStackTrace(); return false;
        } finally {
            try { if (in != null)  in.close();  } catch (Exception is) { }
            try { if (out != null) out.close(); } catch (Exception is) { }
        }
    }
}
