/*
 * Shows one tip as a custom dialog and decides when a tip may pop up on its own.
 * maybeShowAutomatically gathers per-tip states, last pop-up times and in-use features, lets
 * TipsCatalog.autoPick choose a tip, then hands it to show. The pop-up times, the session flag and
 * the SEEN mark are written only after show reports that the dialog appeared. The static
 * shownThisSession flag is shared across the whole process and is cleared only by resetSession,
 * and persistent values go through MusicService.localDataBase, which every path checks for null
 * first.
 */
package view.tips;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import objects.TipsCatalog;

public final class TipPopup {

    /**
     * Callback for the dialog's call-to-action button; it receives the tip that was shown, after
     * the dialog has been dismissed.
     */
    public interface OnAct { void act(TipsCatalog.Tip tip); }

    /**
     * Key prefix with the tip id appended; the stored long is the System.currentTimeMillis() of
     * that tip's last automatic display.
     */
    private static final String KEY_POPPED      = "tip_popped_";
    /**
     * Time of the most recent automatic display of any tip, passed to autoPick as lastPopped.
     */
    private static final String KEY_POPPED_LAST = "tip_popped_last";

    /**
     * Static, so it outlives any single activity; set only after an automatic display succeeds and
     * passed to autoPick on every later attempt.
     */
    private static boolean shownThisSession = false;

    private TipPopup() {}

    /** Show a dialog for {@code tip}. Returns true if it appeared. */
    public static boolean show(Activity activity, TipsCatalog.Tip tip, TipsCatalog.State state,
                               OnAct onAct, Runnable onTurnedOff) {
        try {
            // A finishing or destroyed activity cannot host a dialog, so bail out before inflating
            // anything.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_tip, null, false);

            TipThumbView art = view.findViewById(R.id.tip_popup_art);
            art.setThumb(tip.thumb);
            art.setCorner(0f);            // square corners in the dialog
            // Clips children to the root view's outline so the square-cornered art stays inside
            // the dialog's shape.
            view.setClipToOutline(true);


            TextView pill = view.findViewById(R.id.tip_popup_state);
            TipsActivity.stylePill(pill, state);

            ((TextView) view.findViewById(R.id.tip_popup_title)).
                    setText(text(activity, tip, "title"));
            ((TextView) view.findViewById(R.id.tip_popup_text)).
                    setText(text(activity, tip, "text"));

            AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView cta = view.findViewById(R.id.tip_popup_cta);
            cta.setText(text(activity, tip, "cta"));
            // The dialog is dismissed before the callback runs, so onAct may open another screen
            // or dialog with this one already gone.
            cta.setOnClickListener(v -> { dialog.dismiss(); if (onAct != null) onAct.act(tip); });

            view.findViewById(R.id.tip_popup_later).setOnClickListener(v -> dialog.dismiss());

            TextView off = view.findViewById(R.id.tip_popup_off);
            off.setPaintFlags(off.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            off.setOnClickListener(v -> {
                // The off flag is persisted first, then the dialog closes, then the caller is
                // notified.
                setTipsOn(false);
                dialog.dismiss();
                if (onTurnedOff != null) onTurnedOff.run();
            });

            dialog.show();

            // Landscape: cap the dialog width at 80% of the screen or 680dp, whichever is smaller.
            if (dialog.getWindow() != null
                    && activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Example: a 2400px-wide screen at density 3 gives 1920px for 80% and 2040px for
                // 680dp, so the width is 1920px; height still wraps content.
                int width = Math.min(Math.round(dm.widthPixels * 0.80f), Math.round(680 * dm.density));
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return true;
        } catch (Exception e) {
            // Any failure while building or showing is logged and reported as false, so callers
            // treat it like a dialog that never appeared.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pick at most one tip and show it. Returns true if one was shown.
     */
    public static boolean maybeShowAutomatically(Activity activity, boolean otherSheetOpen,
                                                 OnAct onAct, Runnable onTurnedOff) {
        try {
            // Without the local store, pop-up history can be neither read nor written, so nothing
            // is shown.
            if (MusicService.localDataBase == null) return false;
            Map<String, Integer> tips = TipsActivity.states();
            Map<String, Long> popped = new HashMap<>();
            // Every catalog tip gets an entry, holding whatever getLong returns for its key, set
            // or not.
            for (TipsCatalog.Tip t : TipsCatalog.ALL)
                popped.put(t.id, MusicService.localDataBase.getLong(KEY_POPPED + t.id));
            long now = System.currentTimeMillis();

            // Features already in use count as done.
            Set<String> used = TipsActivity.featuresInUse();
            // Each in-use feature is marked DONE both in storage and in the local tips map, so
            // autoPick sees the new state within this same call.
            for (String id : used) {
                TipsActivity.mark(id, TipsCatalog.State.DONE);
                tips.put(id, TipsCatalog.store(TipsCatalog.State.DONE));
            }
            long lastPopped = MusicService.localDataBase.getLong(KEY_POPPED_LAST);
            // The busy argument is true when the caller reports another sheet or when the activity
            // window has lost focus.
            TipsCatalog.Tip tip = TipsCatalog.autoPick(false, tips,
                    TipsActivity.usbFound(), popped, lastPopped, now,
                    TipsActivity.showTips(),
                    otherSheetOpen || anyDialogOn(activity), shownThisSession, used);
            if (tip == null) return false;
            // The pill shows the tip's stored state; a missing entry defaults to 0 before going
            // through TipsCatalog.stateOf.
            if (!show(activity, tip, TipsCatalog.stateOf(tips.getOrDefault(tip.id, 0)),
                    onAct, onTurnedOff)) return false;

            // Bookkeeping happens only after a successful show, so a failed dialog leaves the
            // history untouched and the tip stays eligible.
            shownThisSession = true;
            MusicService.localDataBase.putLong(KEY_POPPED + tip.id, now);
            MusicService.localDataBase.putLong(KEY_POPPED_LAST, now);
            TipsActivity.mark(tip.id, TipsCatalog.State.SEEN);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean wasShownThisSession() { return shownThisSession; }
    public static void resetSession() { shownThisSession = false; }

    /**
     * Is some other window (a dialog, a sheet, a popup) in front of the activity
     * right now?
     */
    private static boolean anyDialogOn(Activity activity) {
        // Losing window focus is taken as the sign that something sits in front; if the check
        // throws, the activity is treated as covered.
        try { return !activity.hasWindowFocus(); } catch (Exception e) { return true; }
    }

    static void setTipsOn(boolean on) {
        // Stored inverted: turning tips on writes false to "tips_show_off". Any failure is
        // swallowed.
        try { if (MusicService.localDataBase != null) MusicService.localDataBase.putBoolean("tips_show_off", !on); }
        catch (Exception ignored) {}
    }

    static String text(Activity c, TipsCatalog.Tip tip, String part) {
        // The resource name is built as tips_<id>_<part>, e.g. id "eq" and part "title" give
        // tips_eq_title; getIdentifier returns 0 when no such string exists, and an empty string
        // is then used.
        int id = c.getResources().getIdentifier("tips_" + tip.id + "_" + part, "string", c.getPackageName());
        return id == 0 ? "" : c.getString(id);
    }
}
