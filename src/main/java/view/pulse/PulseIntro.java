/*
 * Decides whether to show the listening intro dialog, then shows it in a guest (signed-out) or
 * ready (own week) face. maybeShowAutomatically reads stored listening days and counters from
 * MusicService.localDataBase and asks PulseIntroGate for a face. It records that showing and then
 * calls show. show inflates one layout and binds either face onto it by toggling the shared
 * sections. It wires both faces' callbacks to a dismiss runnable and an openPulse runnable that
 * only acts while the dialog is still showing. bindContribute is shared by both faces and keeps
 * the switch in step with the community opt-out flag.
 */
package view.pulse;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.util.Locale;

import managers.pulse.PulseTracker;

import objects.PulseIntroGate;
import objects.SignInPopupState;

/**
 * The intro popup, in two faces by user state:
 *  guest — signed-out: sign in with email or dismiss;
 *  ready — listening history exists: shows the listener's own week.
 * @see objects.PulseIntroGate
 */
public final class PulseIntro {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PulseIntro() {
    }

    /** Surface key passed to the sign-in flow. */
    public static final String SURFACE = "pulse";

    /**
     * Signed-in status comes from the signed-in account, so it matches what the menu shows.
     */
    public static boolean signedIn() {
        // The shared signed-in notion used by the rest of the app
        return SignInPopupState.menuShowsSignedIn(managers.pulse.PulseIdentity.knownEmail(),
                managers.pulse.AccountSignIn.signedInEmail());
    }

    /** The entitlement check (same predicate quality DSP uses). */
    public static boolean pro() {
        return com.pelvinix.music_pitcher.AudioPlayer432.qualityEntitled();
    }

    /** Binds the community-contribution switch. */
    static void bindContribute(View view) {
        // Clips the popup's children to the outline of its background shape.
        view.setClipToOutline(true);
        androidx.appcompat.widget.SwitchCompat contribute =
                view.findViewById(R.id.pulse_intro_switch);
        if (contribute == null) return;
        // Clearing the listener first stops setChecked from firing a previously bound listener and
        // writing the opt-out back during a rebind.
        contribute.setOnCheckedChangeListener(null);
        // The switch shows "contributing", the inverse of the stored opt-out, and the listener
        // inverts it back on change.
        contribute.setChecked(!PulseTracker.communityOptOut());
        contribute.setOnCheckedChangeListener((b, isChecked) ->
                PulseTracker.setCommunityOptOut(!isChecked));
    }

    /** The signed-out guest face: headline + inline email sign-in. */
    public static void bindGuest(Activity activity, View view, Runnable onSignedIn, Runnable onDismiss) {
        // Both faces live in the same inflated layout, so each bind sets every shared section's
        // visibility and text explicitly; this lets either face be bound over the other.
        view.findViewById(R.id.pulse_intro_guest).setVisibility(View.VISIBLE);
        view.findViewById(R.id.pulse_intro_ready).setVisibility(View.GONE);
        bindContribute(view);
        view.findViewById(R.id.pulse_ready_art).setVisibility(View.GONE);
        view.findViewById(R.id.pulse_intro_wave).setVisibility(View.VISIBLE);
        view.findViewById(R.id.pulse_intro_chip).setVisibility(View.GONE);
        view.findViewById(R.id.pulse_intro_art).setBackgroundResource(R.drawable.bg_pulse_art);
        ((TextView) view.findViewById(R.id.pulse_intro_kind))
                .setText(R.string.pulse_intro_kind);
        ((TextView) view.findViewById(R.id.pulse_intro_kind)).setTextColor(
                ContextCompat.getColor(activity, R.color.pulse_comm_tag));
        ((TextView) view.findViewById(R.id.pulse_intro_title)).setText(R.string.pulse_intro_title);
        ((TextView) view.findViewById(R.id.pulse_intro_body)).setText(R.string.pulse_intro_body);

        final EditText email = view.findViewById(R.id.pulse_intro_email);
        final TextView error = view.findViewById(R.id.pulse_intro_error);
        final TextView cta = view.findViewById(R.id.pulse_intro_cta);
        final TextView dismiss = view.findViewById(R.id.pulse_intro_dismiss);
        cta.setText(R.string.pulse_intro_cta);
        dismiss.setText(R.string.pulse_not_now);

        String known = managers.pulse.PulseIdentity.knownEmail();
        // Prefills the field with an address already known for this listener.
        if (known != null) email.setText(known);

        // Locks the button and the field while a request runs, so a second tap or Done press
        // cannot start another sign-in; both are unlocked again in the callback whatever the
        // result.
        Runnable submit = () -> {
            error.setVisibility(View.GONE);
            cta.setEnabled(false);
            email.setEnabled(false);
            cta.setText(R.string.pulse_intro_busy);
            managers.UI.AlertHelper.signInWithEmail(
                    activity, email.getText().toString(), SURFACE, (ok, em, errRes) -> {
                // The result can arrive after the activity has started finishing, and returning
                // here avoids touching its views.
                if (activity.isFinishing()) return;
                cta.setEnabled(true);
                email.setEnabled(true);
                cta.setText(R.string.pulse_intro_cta);
                if (ok) {
                    // In show, onSignedIn is openPulse, so a successful sign-in closes the dialog
                    // and opens the Pulse screen.
                    if (onSignedIn != null) onSignedIn.run();
                } else {
                    error.setText(errRes);
                    error.setVisibility(View.VISIBLE);
                    email.requestFocus();
                }
            });
        };
        cta.setOnClickListener(v -> submit.run());
        // Done on the keyboard submits like the button; other actions return false so the default
        // handling still runs.
        email.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                submit.run();
                return true;
            }
            return false;
        });
        dismiss.setOnClickListener(v -> {
            if (onDismiss != null) onDismiss.run();
        });
        // The close icon and the dismiss button both route to the same onDismiss.
        view.findViewById(R.id.pulse_intro_close).setOnClickListener(v -> {
            if (onDismiss != null) onDismiss.run();
        });
    }

    /** The ready face: the listener's own week, streak and comparison with the average. */
    public static void bindReady(Activity activity, View view, Runnable onOpen, Runnable onDismiss) {
        view.findViewById(R.id.pulse_intro_guest).setVisibility(View.GONE);
        view.findViewById(R.id.pulse_intro_ready).setVisibility(View.VISIBLE);
        bindContribute(view);
        view.findViewById(R.id.pulse_ready_art).setVisibility(View.VISIBLE);
        view.findViewById(R.id.pulse_intro_wave).setVisibility(View.GONE);
        view.findViewById(R.id.pulse_intro_chip).setVisibility(View.GONE);
        view.findViewById(R.id.pulse_intro_art).setBackgroundResource(R.drawable.bg_pulse_art_ready);
        ((TextView) view.findViewById(R.id.pulse_intro_kind))
                .setText(R.string.pulse_ready_kind);
        ((TextView) view.findViewById(R.id.pulse_intro_kind)).setTextColor(
                ContextCompat.getColor(activity, R.color.pulse_you_tag));
        ((TextView) view.findViewById(R.id.pulse_intro_title)).setText(R.string.pulse_ready_title);
        ((TextView) view.findViewById(R.id.pulse_intro_body)).setText(R.string.pulse_ready_body);

        java.time.LocalDate today = java.time.LocalDate.now();
        java.util.TreeMap<java.time.LocalDate, Long> days =
                objects.ListenDays.parse(storedDays());
        // The hero number is this calendar week's listening time
        long week = objects.ListenDays.calendarWeekSeconds(days, today);
        ((TextView) view.findViewById(R.id.pulse_ready_hours)).setText(
                objects.PulseInsights.compactDuration(week,
                        activity.getString(R.string.pulse_unit_hours),
                        activity.getString(R.string.pulse_unit_minutes)));

        // A sparkline of the last 7 days, scaled to the busiest day shown;
        // the busiest day is accented.
        android.widget.LinearLayout barsHost = view.findViewById(R.id.pulse_ready_bars);
        // Clearing the host first stops a rebind from appending a second set of bars.
        barsHost.removeAllViews();
        long[] seven = objects.ListenDays.series(days, today, 7);
        // Starting at 1 keeps the division below from dividing by zero; when every day is 0, every
        // bar gets the 6dp minimum height.
        long peaking = 1L;
        for (long s : seven) peaking = Math.max(peaking, s);
        float dp = activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < seven.length; i++) {
            View bar = new View(activity);
            // Example: density 2, busiest day 3600 s, a day of 1800 s: height round(72 × 2 × 1800
            // / 3600) = 72px and width 28px.
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(
                            Math.round(14 * dp),
                            Math.max(Math.round(6 * dp),
                                    Math.round(72 * dp * seven[i] / peaking)));
            if (i > 0) lp.setMarginStart(Math.round(6 * dp));
            bar.setLayoutParams(lp);
            bar.setBackgroundResource(R.drawable.bg_pulse_blur_line);
            // mutate gives this bar its own drawable state so the tint does not spread to other
            // views using the same drawable. Every day equal to the peak is accented, so ties all
            // get the accent; none is accented when the busiest day has at most 1 second.
            bar.getBackground().mutate().setTint(ContextCompat.getColor(activity,
                    seven[i] == peaking && peaking > 1 ? R.color.pulse_you_tag : R.color.pulse_you));
            barsHost.addView(bar);
        }

        // Streak line, shown only for a streak longer than one day
        int streak = objects.ListenDays.streak(days, today);
        TextView streakView = view.findViewById(R.id.pulse_ready_streak);
        // The text is set even when hidden, so the view stays consistent if a later bind shows it.
        streakView.setText(activity.getString(R.string.pulse_ready_streak, streak));
        streakView.setVisibility(streak > 1 ? View.VISIBLE : View.GONE);

        // The week total is compared with the cached weekly community data, and the line appears
        // only when the ratio is at least 1.0, that is at or above the average.
        double ratio = objects.PulseInsights.youVsAverage(week,
                managers.pulse.PulseInsightsRepository.cachedPulse("week"),
                objects.PulseInsights.Scope.WEEK, today);
        TextView vs = view.findViewById(R.id.pulse_ready_vs);
        if (ratio >= 1.0) {
            vs.setText(activity.getString(R.string.pulse_ready_vs, formatRatio(ratio)));
            vs.setVisibility(View.VISIBLE);
        } else {
            vs.setVisibility(View.GONE);
        }

        final TextView cta = view.findViewById(R.id.pulse_intro_cta);
        final TextView dismiss = view.findViewById(R.id.pulse_intro_dismiss);
        cta.setText(R.string.pulse_ready_cta);
        dismiss.setText(R.string.pulse_later);
        cta.setOnClickListener(v -> {
            if (onOpen != null) onOpen.run();
        });
        dismiss.setOnClickListener(v -> {
            if (onDismiss != null) onDismiss.run();
        });
        view.findViewById(R.id.pulse_intro_close).setOnClickListener(v -> {
            if (onDismiss != null) onDismiss.run();
        });
    }

    /** "1.5" / "2" — one-decimal ratio, trailing zero dropped. */
    static String formatRatio(double value) {
        // Whole numbers print without decimals, so 2.0 gives "2" and 1.5 gives "1.5". The default
        // locale can make the separator a comma, as in "1,5".
        double rounded = objects.PulseInsights.roundRatio(value);
        return rounded == Math.rint(rounded)
                ? String.valueOf((long) rounded)
                : String.format(Locale.getDefault(), "%.1f", rounded);
    }

    /**
     * Returns an empty string when the database is absent or the read throws, and ListenDays.parse
     * receives that string.
     */
    static String storedDays() {
        try {
            return MusicService.localDataBase != null
                    ? MusicService.localDataBase.getString("pulse_listen_days")
                    : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Shows the intro if the gate allows it, and records that it was shown.
     *
     * @return true if a popup was shown
     */
    public static boolean maybeShowAutomatically(Activity activity, boolean shownThisSession) {
        try {
            // A null, finishing or database-less state yields false without consulting the gate.
            if (activity == null || activity.isFinishing() || MusicService.localDataBase == null) return false;
            java.time.LocalDate today = java.time.LocalDate.now();
            java.util.TreeMap<java.time.LocalDate, Long> days =
                    objects.ListenDays.parse(storedDays());
            // The gate gets sign-in and opt-out state, the session flag, 14-day listening seconds
            // and day counts, the guest-show count and time, the ready-shown flag and the current
            // time.
            PulseIntroGate.Face face = PulseIntroGate.decide(
                    signedIn(),
                    PulseTracker.communityOptOut(),
                    false,
                    shownThisSession,
                    objects.ListenDays.secondsInLastDays(days, today, 14),
                    objects.ListenDays.daysListened(days, today, 14),
                    MusicService.localDataBase.getInt("pulse_intro_guest_count"),
                    MusicService.localDataBase.getLong("pulse_intro_guest_at"),
                    MusicService.localDataBase.getBoolean("pulse_intro_ready_shown"),
                    System.currentTimeMillis());
            if (face == PulseIntroGate.Face.NONE) return false;

            // The showing is recorded before show runs, so an exception inside show still counts
            // it even though the catch then returns false.
            if (face == PulseIntroGate.Face.GUEST) {
                // Each guest showing increments the count and stamps the time, which decide reads
                // on the next call.
                MusicService.localDataBase.putInt("pulse_intro_guest_count",
                        MusicService.localDataBase.getInt("pulse_intro_guest_count") + 1);
                MusicService.localDataBase.putLong("pulse_intro_guest_at", System.currentTimeMillis());
            } else {
                MusicService.localDataBase.putBoolean("pulse_intro_ready_shown", true);
            }
            show(activity, face);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void show(Activity activity, PulseIntroGate.Face face) {
        final LovelyCustomDialog dialog = new LovelyCustomDialog(activity, R.style.transLovelyDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_pulse_intro, null);
        // The array lets the lambdas below read the Dialog that dialog.show() returns later.
        final Dialog[] dialogRef = new Dialog[1];

        // Exceptions from dismissing, for example a window that is already gone, are swallowed so
        // callbacks never crash.
        final Runnable dismiss = () -> {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        };
        Runnable openPulse = () -> {
            // This does nothing if the dialog was never shown or is already closed. A repeated
            // tap, or a sign-in finishing after the dialog closed, therefore cannot open the
            // screen twice.
            if (dialogRef[0] == null || !dialogRef[0].isShowing()) return;
            dismiss.run();
            PulseActivity.open(activity);
        };
        if (face == PulseIntroGate.Face.READY) {
            bindReady(activity, view, openPulse, dismiss);
        } else {
            bindGuest(activity, view, openPulse, dismiss);
        }

        dialog.setView(view);
        dialog.setCancelable(true);
        dialogRef[0] = dialog.show();

        // Landscape only: cap the dialog width at 80% of the screen, at most 720dp.
        try {
            if (dialogRef[0] != null && dialogRef[0].getWindow() != null
                    && activity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Example: a landscape screen 2400px wide at density 2.75 gives min(1920, 1980) =
                // 1920px.
                int width = Math.min(Math.round(dm.widthPixels * 0.8f),
                        Math.round(720 * dm.density));
                dialogRef[0].getWindow().setLayout(width,
                        android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception ignored) {
        }
    }
}
