/*
 * Drives Play in-app updates for the Main activity through static state shared across activity
 * instances. attach, called from onCreate, registers the result launcher and, the first time in a
 * process, creates the AppUpdateManager and an install listener that offers a restart once a
 * download finishes. onResume offers that restart, resumes an immediate update this code started,
 * and schedules one delayed look per session. look rechecks that Main is in the foreground with
 * focus, asks UpdatePrompt for a mode, starts the flow and stores its time and type. attach must
 * run before onResume, or the null manager stops both onResume and look early.
 */
package managers.UI;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.lang.ref.WeakReference;

import managers.cast.engine.CastEngine;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.UpdatePrompt;

/**
 * In-app update prompts, looked for at most once per session. The decision lives in
 * {@link UpdatePrompt}; this class feeds it and runs the Play update flow.
 */
public final class InAppUpdate {

    private static final String TAG = "InAppUpdate";

    /**
     * Holds the epoch milliseconds of the last started flow, which decide passes to UpdatePrompt
     * as the last-ask time.
     */
    private static final String KEY_LAST_ASK = "in_app_update_last_ask";
    /**
     * Holds the AppUpdateType of the last started flow, so onResume resumes an in-progress update
     * only if it was an immediate one.
     */
    private static final String KEY_LAST_TYPE = "in_app_update_last_type";

    /**
     * Delay between a resume and the look, giving the activity time to settle before any prompt.
     */
    private static final long DELAY_MS = 6000L;

    // Looked at once per session.
    private static boolean lookedThisSession;

    /**
     * The manager and listener are created once per process and kept across activities; the
     * launcher is replaced on each attach because it is bound to the registering activity.
     */
    private static AppUpdateManager manager;
    private static ActivityResultLauncher<IntentSenderRequest> launcher;
    private static InstallStateUpdatedListener listener;
    /**
     * A weak reference does not keep a finished Main alive; it is refreshed on every attach and
     * resume, so delayed work sees the current activity.
     */
    private static WeakReference<Main> mainRef = new WeakReference<>(null);

    /**
     * Set before the restart dialog is built and cleared only by resetSession, so choosing Later
     * suppresses further offers this session.
     */
    private static boolean restartOfferedThisSession;

    /** Set once an update flow was started this session. */
    public static volatile boolean askedThisSession;

    private InAppUpdate() {
    }

    /**
     * Only the per-session flags are cleared; the manager, listener and launcher stay bound.
     */
    public static void resetSession() {
        lookedThisSession = false;
        restartOfferedThisSession = false;
        askedThisSession = false;
    }

    /**
     * Returns true unconditionally, so the guards on it never stop a call and decide passes false
     * as the first argument to UpdatePrompt.decide.
     */
    private static boolean supported() {
        return true;
    }

    /** Binds launcher + manager + install listener. Call from onCreate. */
    public static void attach(Main main) {
        if (!supported()) {
            return;
        }
        if (main == null) {
            return;
        }
        try {
            mainRef = new WeakReference<>(main);
            // registerForActivityResult must be called before the activity is started, which is
            // why attach belongs in onCreate.
            launcher = main.registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> Log.d(TAG, "update flow result " + result.getResultCode()));
            // These null checks let attach run again after the activity is recreated without
            // creating a second manager or registering the listener twice.
            if (manager == null) {
                manager = AppUpdateManagerFactory.create(main.getApplicationContext());
            }
            if (listener == null) {
                listener = state -> {
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        // The offer is posted to the main looper so the dialog is built on the UI
                        // thread, whatever thread delivers the install state.
                        new Handler(Looper.getMainLooper()).post(InAppUpdate::offerRestart);
                    }
                };
                manager.registerListener(listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Offers to finish a downloaded update, resumes an immediate update we started, and
     * looks for a new one once per session.
     */
    public static void onResume(final Main main) {
        if (!supported()) {
            return;
        }
        if (main == null) {
            return;
        }
        if (manager == null) {
            return;
        }
        mainRef = new WeakReference<>(main);

        // A download that finished while we were away.
        try {
            // This check runs on every resume, unlike the once-per-session look, so a download
            // that finished in the background is offered as soon as the user returns.
            manager.getAppUpdateInfo().addOnSuccessListener(info -> {
                try {
                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                        offerRestart();
                    } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                            && launcher != null
                            && MusicService.localDataBase != null
                            && MusicService.localDataBase.getInt(KEY_LAST_TYPE) == AppUpdateType.IMMEDIATE
                            && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // An immediate update we started is still in progress: resume it.
                        manager.startUpdateFlowForResult(info, launcher,
                                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                    }
                } catch (Exception inner) {
                    inner.printStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Look for a fresh update once per session, after a short delay.
        if (lookedThisSession || Main.otherAutoAskThisSession()) {
            return;
        }
        // The flag is set before the delay, so several resumes within DELAY_MS schedule only one
        // look; look clears it again if its gates fail.
        lookedThisSession = true;
        new Handler(Looper.getMainLooper()).postDelayed(InAppUpdate::look, DELAY_MS);
    }

    private static void look() {
        Main main = mainRef.get();
        if (main == null) {
            return;
        }
        if (manager == null) {
            return;
        }
        if (launcher == null) {
            return;
        }
        // The user may have backgrounded during the delay; if the gates fail, allow
        // another look on a later resume.
        if (main.isFinishing() || main.isDestroyed()
                || !Main.isForegroundResumed || !main.hasWindowFocus()
                || Main.otherAutoAskThisSession()) {
            lookedThisSession = false;
            return;
        }
        try {
            manager.getAppUpdateInfo().addOnSuccessListener(info -> {
                try {
                    // Logs the inputs next to the chosen mode so a skipped prompt can be traced to
                    // staleness, priority or availability.
                    UpdatePrompt.Mode mode = decide(info);
                    Log.d(TAG, "update " + info.updateAvailability()
                            + " stale " + info.clientVersionStalenessDays()
                            + " priority " + info.updatePriority() + " -> " + mode);
                    if (mode == UpdatePrompt.Mode.NONE) {
                        return;
                    }
                    Main currentMain = mainRef.get();
                    if (currentMain == null || currentMain.isFinishing()) {
                        return;
                    }
                    // The user may have backgrounded while the manager checked.
                    if (!Main.isForegroundResumed || !currentMain.hasWindowFocus()
                            || Main.otherAutoAskThisSession()) {
                        return;
                    }
                    // Any mode other than NONE and IMMEDIATE maps to a flexible update.
                    int type = (mode == UpdatePrompt.Mode.IMMEDIATE)
                            ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
                    // Record the ask only once the flow has started.
                    if (manager.startUpdateFlowForResult(info, launcher,
                            AppUpdateOptions.newBuilder(type).build())) {
                        // These are written only when startUpdateFlowForResult reports that the
                        // flow started, so a refused start leaves the stored time and type as they
                        // were.
                        askedThisSession = true;
                        MusicService.localDataBase.putLong(KEY_LAST_ASK, System.currentTimeMillis());
                        MusicService.localDataBase.putInt(KEY_LAST_TYPE, type);
                    }
                } catch (Exception inner) {
                    inner.printStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static UpdatePrompt.Mode decide(AppUpdateInfo info) {
        // Staleness is null when Play has no value; it is sent to UpdatePrompt as -1. A missing
        // database gives a last-ask time of 0.
        Integer stale = info.clientVersionStalenessDays();
        long lastAsk = (MusicService.localDataBase != null)
                ? MusicService.localDataBase.getLong(KEY_LAST_ASK) : 0L;
        return UpdatePrompt.decide(
                !supported(),
                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE,
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
                stale != null ? stale : -1,
                info.updatePriority(),
                lastAsk,
                System.currentTimeMillis());
    }

    /** Offers to restart and install a downloaded update. */
    private static void offerRestart() {
        Main main = mainRef.get();
        if (main == null) {
            return;
        }
        if (manager == null) {
            return;
        }
        // Guards run cheapest first; once the offer has been made, later download notifications
        // and resumes this session return here.
        if (restartOfferedThisSession) {
            return;
        }
        if (main.isFinishing() || main.isDestroyed()
                || !Main.isForegroundResumed || !main.hasWindowFocus()) {
            return;
        }
        // completeUpdate() restarts the app; skip the offer while something is playing
        // or a cast session is active.
        if (MusicPlayingHelper.isPlayingNow() || casting()) {
            // Playback or a cast session defers the offer, and the flag stays clear, so the next
            // DOWNLOADED event or resume can offer again.
            return;
        }
        // The flag is set before the dialog is built, so an exception while showing it still
        // blocks repeated attempts this session.
        restartOfferedThisSession = true;
        try {
            LovelyStandardDialog dialog = new LovelyStandardDialog(main, AlertHelper.getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setTopTitle(AlertHelper.getStringByVersion(main, R.string.update_ready_title));
            dialog.setMessage(AlertHelper.getStringByVersion(main, R.string.update_ready_message));
            dialog.setCancelable(true);
            dialog.setPositiveButton(AlertHelper.getStringByVersion(main, R.string.update_ready_restart),
                    view -> {
                        try {
                            // The restart step installs the downloaded update; failures are only
                            // printed, and no second offer follows because the flag is already
                            // set.
                            manager.completeUpdate();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
            dialog.setNegativeButton(AlertHelper.getStringByVersion(main, R.string.update_ready_later),
                    view -> {
                        // Leave the flag set until next session.
                    });
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Whether a cast session is active; assumes it is when the check fails. */
    private static boolean casting() {
        try {
            // A missing engine counts as not casting.
            CastEngine engine = CastEngine.peekInstance();
            return (engine != null) && engine.isSessionActive();
        } catch (Exception ignore) {
            return true;
        }
    }

}
