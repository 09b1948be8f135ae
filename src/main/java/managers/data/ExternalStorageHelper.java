/*
 * Locates removable storage in two ways. prepareStorage fills the two static path fields from the
 * app's per-volume folders and the SECONDARY_STORAGE environment variable, while decideSdCardPath
 * scans /storage directly. The static fields hold the result of the latest prepareStorage call and
 * are null until one runs, or when nothing is found.
 */
package managers.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Finds the roots of removable storage (SD cards) next to the device's own storage.
 */
public class ExternalStorageHelper {

    public static String TAG = ExternalStorageHelper.class.getName();

    /**
     * The SD card root from the app's own external folders, or null.
     */
    public static String EXTERNAL_SD_PATH1;
    /**
     * The SD card root some devices only name in the SECONDARY_STORAGE variable, or null.
     */
    public static String EXTERNAL_SD_PATH2;

    /**
     * The part of s before the last mark, e.g. "/storage/emulated/0" for
     * "/storage/emulated/0/Android/data/..." and "/Android/"; s itself when mark is absent.
     */
    public static String getSubStringBeforeLastMark(String s, String mark) {
        // The last occurrence is used, so a mark that also appears earlier in the path still
        // splits at the deepest one.
        int index = s.lastIndexOf(mark);
        if (index < 0) {
            return s;
        }
        return s.substring(0, index);
    }

    public static void prepareStorage(Context context) {
        // Reset first so that a card removed since the previous call is no longer reported.
        EXTERNAL_SD_PATH1 = null;
        EXTERNAL_SD_PATH2 = null;
        try {
            // The first folder is on the device's own storage; any further one is on a removable
            // volume.
            File[] appFolders = context.getExternalFilesDirs(null);
            for (int i = 1; i < appFolders.length; i++) {
                // Entries can be null for a volume that is not available, and only a mounted
                // volume counts; the first match wins.
                if (appFolders[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(appFolders[i]))) {
                    EXTERNAL_SD_PATH1 = getSubStringBeforeLastMark(appFolders[i].getPath(), "/Android/");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorage != null && secondaryStorage.length() > 0) {
                // The variable may list several paths separated by colons; only the first is
                // checked.
                File secondary = new File(secondaryStorage.split(":")[0]);
                if (secondary.isDirectory() && secondary.canRead()) {
                    EXTERNAL_SD_PATH2 = secondary.getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "prepareStorage: " + EXTERNAL_SD_PATH1 + " / " + EXTERNAL_SD_PATH2);
    }

    /**
     * The first readable volume under /storage other than the device's own ("emulated", "self"),
     * or null.
     */
    public static File decideSdCardPath(Context context) {
        try {
            // listFiles returns null when /storage cannot be listed. The volumes are taken in the
            // order it returns them, unsorted, so "first" depends on that order.
            File[] volumes = new File("/storage").listFiles();
            if (volumes != null) {
                for (File volume : volumes) {
                    if (volume.getName().equals("emulated") || volume.getName().equals("self")) {
                        continue;
                    }
                    if (volume.isDirectory() && volume.canRead()) {
                        return volume;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
