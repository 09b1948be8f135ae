package managers.UI;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.ref.WeakReference;

import managers.background.AnalyticsHelper;

import objects.ReviewAsk;

/**
 * Google in-app review prompt, requested at milestones. The {@code ReviewManager} decides
 * whether it is actually shown; on top of that we check {@link ReviewAsk}, wait a short
 * delay and require the activity to be in the foreground with focus.
 */
public final class InAppReview {

    private static final String TAG = "InAppReview";
    private static final String KEY_ASKED = "rate_message_shown";

    private static final long DELAY_MS = 4000L;
    /**
     * This is set before the delayed request runs, so a second milestone in the same session
     * cannot schedule another one.
     */
    private static boolean lookedThisSession;

    private InAppReview() {
    }

    public static void resetSession() {
        lookedThisSession = false;
    }

    /**
     * Called at a milestone. Decides via {@link ReviewAsk} and, if due, waits a moment
     * before requesting the Google flow.
     *
     * @return {@code true} only if a review request was scheduled so callers can skip
     * other milestone prompts this resume.
     */
    @SuppressWarnings({"ConstantConditions"})
    public static boolean maybeAskAtMilestone(final WeakReference<Main> weakReferenceMain,
                                              final int played,
                                              final int threshold) {
        try {
            // Without the local database the asked flag cannot be read or stored, so no prompt is
            // made.
            if (lookedThisSession || MusicService.localDataBase == null) {
                return false;
            }
            boolean alreadyShown = MusicService.localDataBase.getBoolean(KEY_ASKED);
            if (!ReviewAsk.due(played, threshold, alreadyShown)) {
                return false;
            }
            lookedThisSession = true;
            // The delay lets the milestone UI settle; look re-checks every condition because the
            // state may change during it.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    look(weakReferenceMain, played, threshold), DELAY_MS);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private static void look(final WeakReference<Main> weakReferenceMain,
                             final int played,
                             final int threshold) {
        try {
            // Only a weak reference is held, so a finished activity is never kept alive by the
            // pending callback.
            Main main = weakReferenceMain != null ? weakReferenceMain.get() : null;
            if (main == null || main.isFinishing() || main.isDestroyed()) {
                return;
            }
            // Checked again after the delay: still due, foreground and focused, nothing
            // else auto-asked this session, and nothing loading in the player.
            if (!ReviewAsk.shouldAsk(played, threshold,
                    MusicService.localDataBase.getBoolean(KEY_ASKED),
                    Main.isForegroundResumed, main.hasWindowFocus(),
                    Main.otherAutoAskThisSession(),
                    AudioPlayer432.isLoading
            )) {
                Log.d(TAG, "not now");
                return;
            }
            ReviewManager manager = ReviewManagerFactory.create(main.getApplicationContext());
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                try {
                    // The callback runs later, so the activity may be gone; logging gets this
                    // possibly null reference.
                    Main currentMain = weakReferenceMain.get();
                    if (!task.isSuccessful()) {
                        // Request failed: not shown, not marked.
                        AnalyticsHelper.logReviewPrompt(currentMain, "unavailable");
                        return;
                    }
                    // By now the user may have backgrounded -> don't pop over them.
                    if (currentMain == null || currentMain.isFinishing()
                            || !Main.isForegroundResumed || !currentMain.hasWindowFocus()
                            || Main.otherAutoAskThisSession()) {
                        return;
                    }
                    ReviewInfo reviewInfo = task.getResult();
                    // Marked as asked before launching; Play may still decide not to show it.
                    MusicService.localDataBase.putBoolean(KEY_ASKED, true);
                    Main.reviewAskedThisSession = true;
                    AnalyticsHelper.logReviewPrompt(currentMain, "launched");
                    manager.launchReviewFlow(currentMain, reviewInfo);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
