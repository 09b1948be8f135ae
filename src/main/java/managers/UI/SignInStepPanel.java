/*
 * Drives the sign-in popup's password step and its Google button, painting both into a view the
 * caller already holds and reporting each finished sign-in to one Listener. showPasswordStep fills
 * the step's texts, sends the typed password through AccountSignIn and, on success, hides the step
 * and hands back the address. showGoogle arms a button whose flow can end in that same password
 * step, either when the address already has a password or when the user goes back to the known
 * account in confirmOtherEmail. Failures become one text line through showFailure.
 * showPasswordStep, showGoogle and hideGoogle each catch their own exceptions, so a missing view
 * only logs.
 */
package managers.UI;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.BidiFormatter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import managers.pulse.AccountSignIn;

import objects.Constants;
import objects.SignInStep;

/** The password step and the 'Sign in with Google' button of the sign-in popup. */
final class SignInStepPanel {

    /**
     * No instances; every member is static.
     */
    private SignInStepPanel() { }

    /**
     * Shared by both paths: showGoogle passes the same object on to showPasswordStep, so a Google
     * attempt that falls back to a password still reports through it.
     */
    interface Listener {
        /** The account is signed in. */
        void signedIn(String email);
    }

    /** Paints the password step into the popup and wires its button, keyboard action and link.
     *
     *  Every listener is replaced on every call, never added, so painting the step again for a different
     *  account or kind leaves no handler of the previous one behind. */
    static void showPasswordStep(final Activity activity, final View popup, final String email,
                                 final SignInStep.Kind kind, final Listener listener) {
        try {
            // Every view is looked up again on each call; a missing id ends in the catch below,
            // leaving the step partly painted.
            View step = popup.findViewById(R.id.sign_in_step);
            TextView title = popup.findViewById(R.id.sign_in_step_title);
            TextView body = popup.findViewById(R.id.sign_in_step_body);
            final EditText password = popup.findViewById(R.id.sign_in_password);
            final TextView error = popup.findViewById(R.id.sign_in_step_error);
            final Button cta = popup.findViewById(R.id.sign_in_step_cta);
            final TextView link = popup.findViewById(R.id.sign_in_step_link);
            final TextView status = popup.findViewById(R.id.sign_in_step_status);

            // Only EMAILED_PASSWORD picks the emailed texts and the 'resend' link; every other
            // kind, including the HAS_PASSWORD that showGoogle passes, gets the existing-account
            // texts and the 'forgot' link.
            boolean emailed = kind == SignInStep.Kind.EMAILED_PASSWORD;
            title.setText(activity.getString(emailed ? R.string.sign_in_step_emailed_title
                    : R.string.sign_in_step_existing_title));
            body.setText(activity.getString(emailed ? R.string.sign_in_step_emailed_body
                    : R.string.sign_in_step_existing_body, email));

            password.setHint(activity.getString(R.string.sign_in_password_hint));
            // Clearing the field and hiding both message lines means a repainted step never shows
            // the previous attempt's input or result.
            password.setText("");
            error.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            // Kept so the callback can put the label back after the busy text replaced it.
            final String ctaLabel = activity.getString(R.string.sign_in_step_cta);
            cta.setText(ctaLabel);
            // Tint the button with the app colour.
            try {
                if (cta.getBackground() != null) {
                    // mutate() gives this button its own drawable state, so the tint does not
                    // spread to other views built from the same background resource.
                    cta.getBackground().mutate().setTint(Constants.primaryColor);
                }
            } catch (Exception colorError) { colorError.printStackTrace(); }
            link.setText(activity.getString(emailed ? R.string.sign_in_step_resend : R.string.sign_in_step_forgot));
            link.setTextColor(linkInk());
            // The step is revealed only after all its texts are set.
            step.setVisibility(View.VISIBLE);

            final View.OnClickListener signIn = v -> {
                // A null Editable is read as an empty string, which passwordWorthTrying then
                // judges.
                String pw = password.getText() == null ? "" : password.getText().toString();
                // A rejected password never reaches AccountSignIn; the error shows and the field
                // takes focus again.
                if (!SignInStep.passwordWorthTrying(pw)) {
                    error.setText(activity.getString(R.string.sign_in_password_empty));
                    error.setVisibility(View.VISIBLE);
                    password.requestFocus();
                    return;
                }
                error.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                // The button and field stay disabled, with the busy label, until the callback
                // restores them, whatever the outcome.
                cta.setEnabled(false);
                password.setEnabled(false);
                cta.setText(activity.getString(R.string.sign_in_step_busy));
                AccountSignIn.signInWithPassword(activity, email, pw, (ok, who, failure) -> {
                    // Restored before branching, so both success and failure leave the controls
                    // usable.
                    cta.setEnabled(true);
                    password.setEnabled(true);
                    cta.setText(ctaLabel);
                    if (ok) {
                        step.setVisibility(View.GONE);
                        // The address the sign-in returns wins over the typed one; the typed one
                        // is used only when it is null.
                        listener.signedIn(who != null ? who : email);
                    } else {
                        showFailure(activity, error, failure);
                        // Only the link's text changes; its click handler below sends a password
                        // reset whatever the label says.
                        if (SignInStep.showsResetLink(failure)) {
                            link.setText(activity.getString(R.string.sign_in_reset_password));
                        }
                    }
                });
            };
            cta.setOnClickListener(signIn);
            // The keyboard's 'done' action submits too.
            password.setOnEditorActionListener((tv, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The cta is passed only to satisfy the listener signature; the lambda ignores
                    // its argument.
                    signIn.onClick(cta);
                    return true;
                }
                // Other actions are left unconsumed so the editor handles them as usual.
                return false;
            });

            link.setOnClickListener(v -> {
                status.setVisibility(View.GONE);
                // On a true return the status line stays hidden until the callback fills it with
                // the sent or error text; on false the wait text shows at once.
                boolean sent = AccountSignIn.sendPasswordReset(activity, email, (ok, who, failure) -> {
                    status.setText(activity.getString(ok ? R.string.sign_in_reset_sent : R.string.sign_in_reset_error));
                    status.setVisibility(View.VISIBLE);
                });
                if (!sent) {
                    status.setText(activity.getString(R.string.sign_in_step_reset_wait));
                    status.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reveals and arms the 'Sign in with Google' button; does nothing when Google sign-in is unavailable. */
    static void showGoogle(final Activity activity, final View popup, final TextView fallbackError,
                           final Listener listener) {
        try {
            // Returning before any view is touched leaves the button and the 'or' line as the
            // layout has them.
            if (AccountSignIn.googleAvailable() == false) return;

            TextView google = popup.findViewById(R.id.sign_in_google);
            TextView or = popup.findViewById(R.id.sign_in_or);

            // A white pill with a thin grey outline, scaled by the screen density.
            float densityDp = activity.getResources().getDisplayMetrics().density;
            GradientDrawable pill = new GradientDrawable();
            // The radius and stroke scale with density: at density 3 the corners are 66 px and the
            // outline 3 px; at 1.5 the cast cuts the outline to 1 px.
            pill.setCornerRadius(22f * densityDp);
            pill.setColor(Color.WHITE);
            pill.setStroke((int) densityDp, GOOGLE_OUTLINE_GREY);
            google.setBackground(pill);
            google.setText(activity.getString(R.string.sign_in_google));
            // A relative start drawable, so the G icon sits on the right in right-to-left layouts.
            google.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_google_g, 0, 0, 0);

            or.setText(activity.getString(R.string.sign_in_or));
            or.setVisibility(View.VISIBLE);
            google.setVisibility(View.VISIBLE);

            google.setOnClickListener(v -> {
                // Disabled and dimmed while the attempt runs.
                google.setEnabled(false);
                google.setAlpha(.6f);
                // The first callback hands over the known address, the other address and three
                // continuations for confirmOtherEmail to choose among; the second callback reports
                // the final result.
                AccountSignIn.signInWithGoogle(activity, (email, otherEmail, proceed, useKnown, cancel) ->
                        // A different address than the known one is confirmed first; going back to the known
                        // account leads to its password step.
                        confirmOtherEmail(activity, email, otherEmail, proceed, () -> {
                            // useKnown runs before the step is painted or focused.
                            useKnown.run();
                            // Focus the password field if the step already shows, otherwise show it.
                            View step = popup.findViewById(R.id.sign_in_step);
                            if (step != null && step.getVisibility() == View.VISIBLE) {
                                View field = popup.findViewById(R.id.sign_in_password);
                                if (field != null) field.requestFocus();
                            } else {
                                showPasswordStep(activity, popup, email, SignInStep.Kind.HAS_PASSWORD, listener);
                            }
                        }, cancel), (ok, email, failure) -> {
                    // Re-enabled on every outcome, cancel included, before any branch returns.
                    google.setEnabled(true);
                    google.setAlpha(1f);
                    if (ok) {
                        listener.signedIn(email);
                        return;
                    }
                    // Backing out stays silent.
                    if (failure == SignInStep.Failure.CANCELLED) {
                        return;
                    }
                    // The address already has a password: ask for it.
                    if (failure == SignInStep.Failure.EMAIL_HAS_PASSWORD && !TextUtils.isEmpty(email)) {
                        // showPasswordStep has just hidden the step's error line; the lookup below
                        // then finds the step visible and writes the has-password message into it.
                        showPasswordStep(activity, popup, email, SignInStep.Kind.HAS_PASSWORD, listener);
                    }
                    // The error goes into the password step when it shows, otherwise into the fallback line.
                    TextView target = fallbackError;
                    View step = popup.findViewById(R.id.sign_in_step);
                    if (step.getVisibility() == View.VISIBLE) {
                        target = popup.findViewById(R.id.sign_in_step_error);
                    }
                    // showFailure ignores a null target and a null failure.
                    showFailure(activity, target, failure);
                    // When the step is showing, its link offers a password reset.
                    if (SignInStep.showsResetLink(failure) && step.getVisibility() == View.VISIBLE) {
                        TextView resetLink = popup.findViewById(R.id.sign_in_step_link);
                        resetLink.setText(activity.getString(R.string.sign_in_reset_password));
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Outline colour of the Google button's pill. */
    private static final int GOOGLE_OUTLINE_GREY = 0xFF747775;

    /** Asks whether to go on with the other address or back to the known one; dismissing the dialog cancels. */
    private static void confirmOtherEmail(Activity activity, String known, String other,
            Runnable proceed, Runnable useKnown, Runnable cancel) {
        try {
            // When the activity cannot host a dialog, cancel runs right away so the Google flow is
            // not left waiting for an answer.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                cancel.run();
                return;
            }
            // A one-element array lets the lambdas share a flag; each button sets it before
            // dismissing, so the dismiss listener below does not run cancel as well.
            final boolean[] decided = new boolean[]{false};
            LovelyCustomDialog confirm = new LovelyCustomDialog(activity, R.style.transLovelyDialog);
            View card = LayoutInflater.from(activity).inflate(R.layout.view_sign_in_other_email, null);

            // Badge and icon follow the app colour, lightened when it is dark.
            float screenDensity = activity.getResources().getDisplayMetrics().density;
            // Alpha is forced opaque so the luminance is measured on the solid colour.
            int base = Constants.primaryColor | 0xFF000000;
            // Below luminance 0.3 the colour is blended 45% toward white; pure black becomes a mid
            // grey, while a light colour is used as it is.
            int onBase = ColorUtils.calculateLuminance(base) < 0.3
                    ? ColorUtils.blendARGB(base, Color.WHITE, 0.45f)
                    : base;
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            // Alpha 51 of 255 is a 20% fill; the stroke's 128 is about half opacity.
            badge.setColor(ColorUtils.setAlphaComponent(base, 51));
            badge.setStroke((int) (1.5f * screenDensity), ColorUtils.setAlphaComponent(onBase, 128));
            card.findViewById(R.id.sioe_badge).setBackground(badge);
            ImageView badgeGlyph = card.findViewById(R.id.sioe_icon);
            badgeGlyph.setImageResource(R.drawable.ms_person);
            badgeGlyph.setColorFilter(onBase);

            TextView title = card.findViewById(R.id.sioe_title);
            title.setText(activity.getString(R.string.sign_in_other_email_title));
            ViewCompat.setAccessibilityHeading(title, true);
            // The addresses are wrapped as units so they do not flip the sentence around them in
            // right-to-left languages.
            BidiFormatter bidi = BidiFormatter.getInstance();
            String asked = bidi.unicodeWrap(known);
            String chosen = bidi.unicodeWrap(other);
            SpannableString body = new SpannableString(
                    activity.getString(R.string.sign_in_other_email_body, asked, chosen));
            // The wrapped strings are searched, so the bold spans also cover the direction marks;
            // if both addresses are equal each occurrence gets two spans.
            boldEmphasis(body, asked);
            boldEmphasis(body, chosen);
            ((TextView) card.findViewById(R.id.sioe_body)).setText(body);

            Dialog dialog;

            TextView primaryBtn = card.findViewById(R.id.sioe_primary);
            primaryBtn.setText(activity.getString(R.string.sign_in_other_email_continue));
            Design.styleConfirm(primaryBtn);
            // The flag is set before dismiss, since dismiss fires the listener that would
            // otherwise cancel.
            primaryBtn.setOnClickListener(v -> {
                decided[0] = true;
                confirm.dismiss();
                proceed.run();
            });

            TextView secondaryBtn = card.findViewById(R.id.sioe_secondary);
            secondaryBtn.setText(activity.getString(R.string.sign_in_other_email_back));
            GradientDrawable secondaryBg = new GradientDrawable();
            secondaryBg.setCornerRadius(14f * screenDensity);
            // Alpha 31 is about a 12% fill, fainter than the badge.
            secondaryBg.setColor(ColorUtils.setAlphaComponent(base, 31));
            secondaryBg.setStroke((int) (1.5f * screenDensity), onBase);
            secondaryBtn.setBackground(Design.pressable(secondaryBg, Design.palette()));
            secondaryBtn.setOnClickListener(v -> {
                decided[0] = true;
                confirm.dismiss();
                useKnown.run();
            });

            confirm.setView(card);
            // Back or an outside tap cancels.
            confirm.setCancelable(true);
            // The dismiss listener is attached only after show, to the Dialog it returns.
            dialog = confirm.show();

            // If show yields no showing dialog, cancel runs now rather than waiting for a dismiss
            // that will never come.
            if (dialog != null && dialog.isShowing()) {
                dialog.setOnDismissListener(d -> {
                    // Back or an outside tap leaves the flag unset, so cancel runs exactly once
                    // from here.
                    if (!decided[0]) {
                        decided[0] = true;
                        cancel.run();
                    }
                });
            } else {
                decided[0] = true;
                cancel.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the dialog also cancels, so the caller's flow still gets
            // an answer.
            cancel.run();
        }
    }

    /** Bolds every occurrence of a string inside a message built with {@code %s} placeholders (the addresses
     *  land through {@code getString}, so they cannot be spanned at format time). */
    private static void boldEmphasis(SpannableString body, String part) {
        // Needed: an empty part matches at index 0 and i + 0 never advances, so the loop would
        // never end.
        if (TextUtils.isEmpty(part)) {
            return;
        }
        String text = body.toString();
        // The search resumes after each match, so matches do not overlap: "aa" in "aaaa" bolds
        // positions 0 and 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            // Exclusive at both ends, so text inserted at either edge does not turn bold.
            body.setSpan(new StyleSpan(Typeface.BOLD), i, i + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Hides the Google button and its 'or' line. */
    static void hideGoogle(View popup) {
        try {
            popup.findViewById(R.id.sign_in_google).setVisibility(View.GONE);
            popup.findViewById(R.id.sign_in_or).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showFailure(Activity activity, TextView error, SignInStep.Failure failure) {
        // CANCELLED stays silent here as it does in showGoogle; a null target or failure shows
        // nothing.
        if (error == null || failure == null || failure == SignInStep.Failure.CANCELLED) return;
        int message;
        switch (failure) {
            case EMAIL_HAS_PASSWORD:
                message = R.string.sign_in_error_has_password;
                break;
            case WRONG_PASSWORD:
                message = R.string.sign_in_error_wrong_password;
                break;
            case NO_GOOGLE:
                message = R.string.sign_in_error_no_google;
                break;
            case OFFLINE:
                message = R.string.sign_in_error_offline;
                break;
            // Every failure not listed above, CANCELLED excepted, gets the generic message.
            default:
                message = R.string.sign_in_error_generic;
                break;
        }
        error.setText(activity.getString(message));
        error.setVisibility(View.VISIBLE);
    }

    /** Link colour: the app colour, lightened when it is too dark. */
    private static int linkInk() {
        // The same rule as the badge colour in confirmOtherEmail: opaque, and lightened 45% toward
        // white below luminance 0.3.
        int base = Constants.primaryColor | 0xFF000000;
        return ColorUtils.calculateLuminance(base) < 0.3
                ? ColorUtils.blendARGB(base, Color.WHITE, 0.45f)
                : base;
    }
}
