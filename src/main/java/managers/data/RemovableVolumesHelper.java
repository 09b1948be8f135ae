/*
 * Reads the device's storage volumes into StorageRootsLogic.Vol records and keeps two snapshots.
 * One holds all volumes; the other holds the extra roots that StorageRootsLogic.selectExtras picks
 * from the primary path, the user's SD root and whether the media store has audio under each root.
 * refresh rebuilds both and reports whether the extras changed. getExtras and labelForSdRoot read
 * the last snapshot without touching the system.
 */
package managers.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import objects.Constants;
import objects.StorageRootsLogic;

/** API-guarded bridge from Android storage volumes to {@link StorageRootsLogic}. */
public final class RemovableVolumesHelper {

    private static final String TAG = "RemovableVolumes";

    /**
     * Both lists are replaced whole by refresh and wrapped unmodifiable, so a reader on another
     * thread sees either the old list or the new one, never a half-built one.
     */
    private static volatile List<StorageRootsLogic.Vol> volumes = Collections.emptyList();
    private static volatile List<StorageRootsLogic.Vol> extras = Collections.emptyList();

    private RemovableVolumesHelper() { }

    public static boolean applies() {
        return true;
    }

    public static List<StorageRootsLogic.Vol> getExtras() {
        return extras;
    }

    // The system label for the SD folder the user picked; null when none is picked.
    public static String labelForSdRoot() {
        try {
            // Uses the volume snapshot from the last refresh; before any refresh that is the empty
            // list.
            final File sdPath = Constants.mostParentSDPath;
            return sdPath == null
                ? null
                : StorageRootsLogic.labelFor(volumes, sdPath.getPath());
        } catch (Exception e) {
            return null;
        }
    }

    /** Re-read the snapshot; true when the visible extras actually changed. */
    public static boolean refresh(final Context context) {
        if (!applies() || context == null) {
            return false;
        }
        try {
            // The predicate passed below runs one media store query each time selectExtras calls
            // it.
            final List<StorageRootsLogic.Vol> read = read(context.getApplicationContext());
            final String primary = Constants.mostParentPath == null
                ? null : Constants.mostParentPath.getPath();
            final File sdCardRoot = Constants.sdCardRootOriginal;
            final String picked = sdCardRoot == null
                ? null : sdCardRoot.getPath();
            final List<StorageRootsLogic.Vol> selected = StorageRootsLogic.selectExtras(
                read, primary, picked,
                root -> hasAudioUnder(context.getApplicationContext(), root)
            );
            // Change is judged by paths in order: old [/storage/A] and new [/storage/A,
            // /storage/B] differ in size and give true, while the same paths with new labels give
            // false.
            final boolean changed = !samePaths(extras, selected);
            volumes = Collections.unmodifiableList(read);
            extras = Collections.unmodifiableList(selected);
            return changed;
        } catch (Throwable t) {
            Log.w(TAG, "refresh: " + t);
            // On failure the extras are cleared but the full volume list is kept, and false is
            // returned even if extras were present before.
            extras = Collections.emptyList();
            return false;
        }
    }

    private static List<StorageRootsLogic.Vol> read(Context ctx) {
        final List<StorageRootsLogic.Vol> out = new ArrayList<>();
        final StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return out;
        }
        // Removable and primary volumes alike are recorded here; choosing among them is left to
        // selectExtras.
        for (final StorageVolume v : sm.getStorageVolumes()) {
            try {
                final String path = pathOf(v);
                final String state = v.getState();
                // Read-only media counts as mounted too.
                final boolean mounted = Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                out.add(new StorageRootsLogic.Vol(
                    path,
                    v.getDescription(ctx),
                    v.isRemovable(),
                    v.isPrimary(),
                    mounted,
                    path != null && new File(path).canRead()
                ));
            } catch (Throwable t) {
                // One bad volume must not poison the rest.
            }
        }
        return out;
    }

    // Below API 30 the hidden String getPath is read by reflection.
    private static String pathOf(StorageVolume v) {
        try {
            // API 30 added the public getDirectory, which returns null for an unmounted volume and
            // so gives a null path.
            if (Build.VERSION.SDK_INT >= 30) {
                final java.io.File dir = v.getDirectory();
                return dir == null ? null : dir.getPath();
            }
            final java.lang.reflect.Method getPath = StorageVolume.class.getMethod("getPath");
            final Object value = getPath.invoke(v);
            // Anything but a String from the reflected call, like any exception, yields null.
            return value instanceof String ? (String) value : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // Whether the media store holds any track under root (_DATA LIKE root/%).
    // LIKE wildcards in the path are not escaped.
    private static boolean hasAudioUnder(Context ctx, String root) {
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                StorageHelper.getAudioMediaUri(),
                new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{root + "/%"},
                null
            );
            // Only _ID is requested, and moveToFirst succeeds once one track matches; for example,
            // root /storage/ABCD matches /storage/ABCD/Music/a.mp3.
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable t) {
            return false;
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) { }
            }
        }
    }

    private static boolean samePaths(List<StorageRootsLogic.Vol> a, List<StorageRootsLogic.Vol> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            // String.valueOf turns null paths into "null", so two null paths at the same index
            // count as equal.
            if (!String.valueOf(a.get(i).path).equals(String.valueOf(b.get(i).path))) {
                return false;
            }
        }
        return true;
    }
}
