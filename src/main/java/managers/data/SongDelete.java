/*
 * Deletes a song's media store entry and its file by whichever route the platform version allows.
 * From Android R on, a system delete request is launched for the user to confirm. On Q, a
 * recoverable security exception from a direct delete also leads to a consent prompt; otherwise
 * the entry is deleted directly. Consent requests park their song in a single static Pending slot
 * through startAsk, and onConsent takes it out and finishes the job.
 */
package managers.data;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.List;

import objects.Constants;
import objects.Song;

/** Deletes a song from library and storage. */
public final class SongDelete {

    public interface Result {
        void deleted();
        /**
         * declined is true only when the user answered the consent prompt with something other
         * than RESULT_OK.
         */
        void notDeleted(boolean declined);
    }

    private static final String TAG = "SongDelete";
    /**
     * 180 000 ms is three minutes, after which an unanswered ask may be replaced.
     */
    private static final long STALE_ASK_MS = 180_000L;

    private static final class Pending {
        final Song song;
        final Uri uri;
        final Result result;

        /**
         * Stamped when the request object is built, right before startAsk tries to install it, so
         * its age counts from the ask.
         */
        final long askedAt = System.currentTimeMillis();

        Pending(Song song, Uri uri, Result result) {
            this.song = song;
            this.uri = uri;
            this.result = result;
        }

    }

    /**
     * Holds at most one outstanding consent request; it is read and written only under the
     * SongDelete.class lock.
     */
    private static Pending pending;

    private SongDelete() {
    }

    public static void delete(Activity activity, Song song, Result result) {
        final String path = song == null ? null : song.getPath();
        if (activity == null || path == null) {
            result.notDeleted(false);
            return;
        }

        final Context app = activity.getApplicationContext();
        final Uri uri = TagWriter.uriFor(app, path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri != null) {
            try {
                List<Uri> uris = Collections.singletonList(uri);
                PendingIntent pi = MediaStore.createDeleteRequest(
                    app.getContentResolver(), uris
                );
                // On this route the system performs the media store deletion once the user
                // consents; onConsent then only removes any file left behind.
                if (!startAsk(activity, new Pending(song, uri, result), pi.getIntentSender())) {
                    result.notDeleted(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "createDeleteRequest", e);
                result.notDeleted(false);
            }
            return;
        }

        if (uri != null) {
            try {
                // On this route the resolver delete is tried first; a plain SecurityException or
                // any other error is logged and falls through to the direct file delete.
                app.getContentResolver().delete(uri, null, null);
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isRecoverable(e)) {
                    if (!startAsk(activity,
                        new Pending(song, uri, result),
                        ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender()
                    )) {
                        result.notDeleted(false);
                    }
                    return;
                }
                Log.e(TAG, "delete", e);
            } catch (Exception e) {
                Log.e(TAG, "delete", e);
            }
        }
        // Also reached when no media store Uri was found for the path, so the file is deleted
        // directly.
        deleteFileThenReport(song, result);
    }

    public static void onConsent(Activity activity, int resultCode) {
        final Pending current;
        synchronized (SongDelete.class) {
            // Taking and clearing the slot in one locked step means a duplicate or late callback
            // finds null and returns.
            current = pending;
            pending = null;
        }
        if (current == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            current.result.notDeleted(true);
            return;
        }
        // Before R the consent only grants access, so the resolver delete is repeated now; on R
        // and later the system has already deleted the entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && activity != null) {
            try {
                activity.getContentResolver().delete(current.uri, null, null);
            } catch (Exception e) {
                Log.e(TAG, "delete after consent", e);
            }
        }
        deleteFileThenReport(current.song, current.result);
    }

    private static boolean isRecoverable(SecurityException e) {
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q
            && e instanceof android.app.RecoverableSecurityException;
    }

    // The single-slot claim, done whole under the lock: two overlapping requests
    // could both see "free" and overwrite the slot between check and install.
    // A superseded ask (its dialog never answered) times out rather than
    // locking the feature for the whole process lifetime.
    private static boolean startAsk(Activity activity, Pending request, IntentSender sender) {
        synchronized (SongDelete.class) {
            // Example: a request asked 200 000 ms ago is older than STALE_ASK_MS and gets
            // replaced. One asked 60 000 ms ago blocks the new request, which then reports
            // notDeleted(false).
            if (pending != null && System.currentTimeMillis() - pending.askedAt < STALE_ASK_MS) {
                return false;
            }
            pending = request;
        }
        try {
            activity.startIntentSenderForResult(sender, Constants.APP_DELETE_REQUEST, null, 0, 0, 0);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "ask", e);
            synchronized (SongDelete.class) {
                // Only this request's own claim is rolled back, so a newer ask that replaced it
                // keeps its slot.
                if (pending == request) {
                    pending = null;
                }
            }
            return false;
        }
    }

    private static void deleteFileThenReport(Song song, Result result) {
        final File file = new File(song.getPath());

        try {
            if (file.exists()) {
                if (!file.delete()) {
                    Log.w(TAG, "file not deleted");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "file delete", e);
        }

        // Success is judged by the file being gone afterwards, so a file already removed by the
        // media store delete, or one that never existed, reports deleted.
        if (file.exists()) {
            result.notDeleted(false);
        } else {
            result.deleted();
        }
    }
}
