package managers.UI;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import managers.background.AnalyticsHelper;
import managers.pulse.AccountSignIn;
import managers.pulse.PulseIdentity;
import managers.pulse.PulseTracker;
import objects.Constants;
import objects.SignInPopupState;
import objects.SignInStep;

/**
 * Static helper that builds the email-capture, sign-in and post-purchase sheet and keeps its view
 * state in local variables captured by the listeners.
 */
public class AlertHelper {
    /**
     * Read once when the POST_PURCHASE sheet is built to pick lifetime or subscription thank-you
     * copy, so it must be set before showNewsletterPopup is called in that mode.
     */
    static volatile boolean thankYouIsLifetime;

    public enum EmailCaptureMode {
        NEWSLETTER,
        PRO_LINK,
        POST_PURCHASE,
        SIGN_IN,
        PURCHASE_ABANDONED
    }

    public static void showNewsletterPopup(final Activity activity, final EmailCaptureMode mode){
        try {
            // Every mode except NEWSLETTER counts as pro here, including SIGN_IN and
            // PURCHASE_ABANDONED, which changes the reported source and the CTA fallback.
            final boolean proMode = mode != EmailCaptureMode.NEWSLETTER;
            final String surface = emailCaptureSurface(mode);
            final LovelyCustomDialog dialog = new LovelyCustomDialog(activity, R.style.transLovelyDialog);
            LayoutInflater inflater = LayoutInflater.from(activity);
            final View popupView = inflater.inflate(R.layout.view_newsletter_popup, null);

            final TextView title = popupView.findViewById(R.id.newsletter_title);
            final TextView body = popupView.findViewById(R.id.newsletter_body);
            final View form = popupView.findViewById(R.id.newsletter_form);
            final EditText email = popupView.findViewById(R.id.newsletter_email);
            final TextView error = popupView.findViewById(R.id.newsletter_error);
            final Button cta = popupView.findViewById(R.id.newsletter_cta);
            final TextView legal = popupView.findViewById(R.id.newsletter_legal);
            final View success = popupView.findViewById(R.id.newsletter_success);
            final TextView successText = popupView.findViewById(R.id.newsletter_success_text);
            final TextView dismiss = popupView.findViewById(R.id.newsletter_dismiss);

            // The "sign in" and "purchase abandoned" modes reuse this same sheet with their own copy.
            final View signInLinks = popupView.findViewById(R.id.sign_in_links);
            final TextView signInOpenWeb = popupView.findViewById(R.id.sign_in_open_web);
            final TextView signInGetExtension = popupView.findViewById(R.id.sign_in_get_extension);
            final TextView signInNote = popupView.findViewById(R.id.sign_in_note);
            final TextView signInReset = popupView.findViewById(R.id.sign_in_reset);
            final TextView resetStatus = popupView.findViewById(R.id.sign_in_reset_status);
            final int ctaRes = (mode == EmailCaptureMode.SIGN_IN) ? R.string.sign_in_cta
                    : (mode == EmailCaptureMode.PURCHASE_ABANDONED) ? R.string.abandon_cta
                    : (proMode ? R.string.pro_link_cta : R.string.newsletter_cta);
            final int busyRes = (mode == EmailCaptureMode.SIGN_IN) ? R.string.sign_in_busy
                    : (mode == EmailCaptureMode.PURCHASE_ABANDONED) ? R.string.abandon_busy
                    : (proMode ? R.string.pro_link_busy : R.string.newsletter_busy);
            final String ctaText = activity.getString(ctaRes);
            final String busyText = activity.getString(busyRes);
            // signInState is non-null only in SIGN_IN mode, so every later use of it must sit
            // behind knownAccount or a SIGN_IN check.
            final SignInPopupState signInState = (mode == EmailCaptureMode.SIGN_IN)
                    ? SignInPopupState.decide(PulseIdentity.knownEmail(),
                            MusicService.localDataBase.getBoolean("account_created_by_app"),
                            AccountSignIn.signedInEmail())
                    : null;
            // Both flags are false outside SIGN_IN, so the known-account card, sign-out and reset
            // paths never appear in other modes.
            final boolean knownAccount = signInState != null
                    && signInState.state != SignInPopupState.State.NEW;
            final boolean signedIn = signInState != null
                    && signInState.state == SignInPopupState.State.SIGNED_IN;
            final boolean showWebLinks = knownAccount && signInState.showWebLinks;
            // The first argument is true only for NEWSLETTER, so whether SIGN_IN and the other
            // modes get the password step depends on SignInStep.
            final boolean showPasswordStep = SignInStep.offersPasswordStep(mode == EmailCaptureMode.NEWSLETTER, false);
            // One listener is shared by the Google button and both password-step paths, so every
            // sign-in route ends in onAccountSignedIn with the same views.
            final SignInStepPanel.Listener signedInListener = new SignInStepPanel.Listener() {
                @Override
                public void signedIn(String email) {
                    onAccountSignedIn(activity, popupView, email, form, success, successText, dismiss);
                }
            };

            if (mode == EmailCaptureMode.POST_PURCHASE) {
                // Copied to a local so title and body both use the same value even if the volatile
                // field changes between the two reads.
                boolean isLifetime = thankYouIsLifetime;
                title.setText(getStringByVersion(activity, isLifetime
                        ? R.string.lifetime_thanks_title : R.string.subscribe_thanks_title));
                body.setText(getStringByVersion(activity, isLifetime
                        ? R.string.lifetime_thanks_message : R.string.subscribe_thanks_message)
                        + "\n\n" + activity.getString(R.string.pro_link_body));
            } else if (mode == EmailCaptureMode.PRO_LINK) {
                title.setText(activity.getString(R.string.pro_link_title));
                body.setText(activity.getString(R.string.pro_link_body));
            } else if (mode == EmailCaptureMode.SIGN_IN) {
                title.setText(activity.getString(signedIn ? R.string.sign_in_known_title_v2
                        : knownAccount ? R.string.sign_in_known_title_v3 : R.string.sign_in_title));
                body.setText(activity.getString(signedIn ? R.string.sign_in_known_body
                        : knownAccount ? R.string.sign_in_known_body_v3 : R.string.sign_in_body));
            } else if (mode == EmailCaptureMode.PURCHASE_ABANDONED) {
                title.setText(activity.getString(R.string.abandon_title));
                body.setText(activity.getString(R.string.abandon_body));
            } else {
                title.setText(activity.getString(R.string.newsletter_title));
                body.setText(activity.getString(R.string.newsletter_body));
            }
            // Same hint in every mode.
            email.setHint(activity.getString(R.string.newsletter_email_hint));
            cta.setText(ctaText);
            legal.setText(activity.getString(R.string.newsletter_legal));

            // POST_PURCHASE always shows the skip label, even though knownAccount would be false
            // there anyway.
            final int dismissRes = (mode == EmailCaptureMode.POST_PURCHASE) ? R.string.pro_link_skip
                    : knownAccount ? R.string.newsletter_close : R.string.newsletter_not_now;
            dismiss.setText(activity.getString(dismissRes));

            // SIGN_IN is excluded so it keeps its own hero and logs its own shown event below
            // rather than an email-capture one.
            if (proMode && mode != EmailCaptureMode.SIGN_IN) {
                try {
                    ImageView hero = popupView.findViewById(R.id.newsletter_hero);
                    if (hero != null) {
                        hero.setImageResource(R.drawable.hero_pro);
                    }
                } catch (Exception e){e.printStackTrace();}
                AnalyticsHelper.logEmailCaptureShown(activity, surface);
            }
            if (mode == EmailCaptureMode.SIGN_IN) {
                // Safe only because signInState is non-null whenever the mode is SIGN_IN.
                AnalyticsHelper.logSignInPopupShown(activity, signInState.analyticsState());
            }

            // Pre-fill from a previous subscription or from the signed-in Parse account.
            try {
                // A stored newsletter email wins over the Parse account email; the Parse user is
                // read only when PulseIdentity reports a sign-in.
                String stored = MusicService.localDataBase.getString("newsletter_email");
                if (TextUtils.isEmpty(stored)) {
                    ParseUser pu = PulseIdentity.isSignedIn() ? ParseUser.getCurrentUser() : null;
                    if (pu != null) {
                        stored = pu.getEmail();
                    }
                }
                if (!TextUtils.isEmpty(stored)) {
                    email.setText(stored);
                }
            } catch (Exception e){e.printStackTrace();}

            // Any failure inside this block is caught without rethrowing, so the card may be half
            // set up, but the dialog is still shown.
            if (knownAccount) {
                try {
                    // A known account shows its email on a card instead of the text field.
                    email.setVisibility(View.GONE);

                    styleSignedInCard(activity, popupView, signInState.email, signedIn);

                    cta.setVisibility(View.GONE);
                    legal.setVisibility(View.GONE);
                    error.setVisibility(View.GONE);

                    signInLinks.setVisibility(showWebLinks ? View.VISIBLE : View.GONE);
                    signInOpenWeb.setText(activity.getString(R.string.sign_in_open_web));
                    signInGetExtension.setText(activity.getString(R.string.sign_in_get_extension));
                    signInOpenWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrlWithCustomTabs(activity, activity.getString(R.string.web_promo_url));
                        }
                    });
                    signInGetExtension.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrlWithCustomTabs(activity, activity.getString(R.string.chrome_promo_url));
                        }
                    });

                    // Needs both the per-account decision and the mode-level offer; while the step
                    // is showing, the note and reset link are hidden so they don't compete with
                    // it.
                    final boolean passwordStepShown = signInState.showPasswordStep && showPasswordStep;
                    signInNote.setText(activity.getString(R.string.sign_in_password_note));
                    signInNote.setVisibility(signInState.showPasswordNote && !passwordStepShown
                            ? View.VISIBLE : View.GONE);
                    signInReset.setText(activity.getString(R.string.sign_in_reset_password));
                    signInReset.setVisibility(signInState.showResetPassword && !passwordStepShown
                            ? View.VISIBLE : View.GONE);

                    if (passwordStepShown) {
                        // Accounts created by the app get the emailed-password step, the rest the password step.
                        SignInStepPanel.showPasswordStep(activity, popupView, signInState.email,
                                MusicService.localDataBase.getBoolean("account_created_by_app")
                                        ? SignInStep.Kind.EMAILED_PASSWORD : SignInStep.Kind.HAS_PASSWORD,
                                signedInListener);
                        SignInStepPanel.showGoogle(activity, popupView, error, signedInListener);
                    }

                    if (signInState.showSignOut) {
                        final TextView signOut = popupView.findViewById(R.id.sign_in_sign_out);
                        signOut.setText(activity.getString(R.string.sign_in_sign_out));
                        signOut.setVisibility(View.VISIBLE);
                        signOut.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabled before the async sign-out so repeated taps cannot start
                                // a second one; it is not re-enabled because the callback
                                // dismisses the dialog.
                                signOut.setEnabled(false);
                                AccountSignIn.signOut(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dialog.dismiss();
                                            // The menu label is refreshed only when hosted by Main
                                            // with its menu built; other activities just lose the
                                            // dialog.
                                            if (activity instanceof Main && ((Main) activity).menuView != null) {
                                                ((Main) activity).menuView.refreshSignInLabel();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // Reset goes to the email on the account card, not to whatever is in the
                    // hidden text field.
                    final String resetEmail = signInState.email;
                    signInReset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled and dimmed while the request is in flight; both the
                            // callback and the synchronous failure path restore it.
                            signInReset.setEnabled(false);
                            signInReset.setAlpha(0.5f);
                            resetStatus.setVisibility(View.GONE);
                            try {
                                ParseUser.requestPasswordResetInBackground(resetEmail, new RequestPasswordResetCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        try {
                                            signInReset.setEnabled(true);
                                            signInReset.setAlpha(1f);
                                            resetStatus.setText(activity.getString(e == null
                                                    ? R.string.sign_in_reset_sent : R.string.sign_in_reset_error));
                                            resetStatus.setVisibility(View.VISIBLE);
                                            AnalyticsHelper.logPasswordResetRequested(activity, e == null);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                signInReset.setEnabled(true);
                                signInReset.setAlpha(1f);
                                resetStatus.setText(activity.getString(R.string.sign_in_reset_error));
                                resetStatus.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Without a known account, "Continue with Google" sits beside the email form.
            if (!knownAccount && showPasswordStep) {
                SignInStepPanel.showGoogle(activity, popupView, error, signedInListener);
            }

            try {
                if (cta.getBackground() != null) {
                    // mutate() gives this button its own drawable state so tinting it does not
                    // recolor other views sharing the same background.
                    cta.getBackground().mutate().setTint(Constants.primaryColor);
                }
            } catch (Exception e){e.printStackTrace();}

            cta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = email.getText() == null ? "" : email.getText().toString().trim().toLowerCase();
                    error.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(value) || !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        error.setText(activity.getString(R.string.newsletter_error_email));
                        error.setVisibility(View.VISIBLE);
                        email.requestFocus();
                        return;
                    }
                    // The field and button stay locked until the cloud call fails; on success the
                    // form is replaced by the success view instead.
                    cta.setEnabled(false);
                    email.setEnabled(false);
                    cta.setText(busyText);

                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("email", value);
                        // The plain newsletter reports "android_app"; other modes report their surface.
                        params.put("source", proMode ? ("android_" + surface) : "android_app");
                        // Send the device language when one is available.
                        try {
                            String language = Locale.getDefault().getLanguage();
                            // Codes shorter than two characters, such as an empty string, are left
                            // out rather than sent.
                            if (language != null && language.length() >= 2) {
                                params.put("language", language);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String subscribedEmail = value;
                        ParseCloud.callFunctionInBackground("subscribeNewsletterWeb", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object result, ParseException e) {
                                if (e == null) {
                                    boolean existing = false;
                                    try {
                                        // "existing" counts only when it is exactly Boolean true;
                                        // any other result shape or value means a new
                                        // subscription.
                                        if (result instanceof Map) {
                                            Object existingValue = ((Map<?, ?>) result).get("existing");
                                            existing = Boolean.TRUE.equals(existingValue);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        PulseTracker.emailLinked(subscribedEmail);
                                        onNewsletterSubscribed(activity, subscribedEmail, existing,
                                                form, success, successText, dismiss, mode);

                                        // The password step depends on whether the account already existed.
                                        if (showPasswordStep) {
                                            // Which password step follows depends on whether the
                                            // server reported the email as already subscribed.
                                            SignInStepPanel.showPasswordStep(activity, popupView, subscribedEmail,
                                                    SignInStep.afterEmail(existing), signedInListener);
                                        } else {
                                            SignInStepPanel.hideGoogle(popupView);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    try {
                                        cta.setEnabled(true);
                                        email.setEnabled(true);
                                        cta.setText(ctaText);
                                        String message = e.getMessage();
                                        // A disposable-address rejection is recognized only by
                                        // this marker in the exception message; any other error
                                        // shows generic copy.
                                        boolean disposable = message != null && message.contains("disposable_email");
                                        error.setText(activity.getString(disposable
                                                ? R.string.newsletter_error_disposable : R.string.newsletter_error_generic));
                                        error.setVisibility(View.VISIBLE);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Catches failures that happen before the background call starts, undoing
                        // the busy state the same way the error callback does.
                        e.printStackTrace();
                        cta.setEnabled(true);
                        email.setEnabled(true);
                        cta.setText(ctaText);
                        error.setText(activity.getString(R.string.newsletter_error_generic));
                        error.setVisibility(View.VISIBLE);
                    }
                }
            });

            legal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.newsletter_terms_url)));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After a purchase the activity is recreated on close, presumably so screens
                    // pick up the new status; other modes just close.
                    if (mode == EmailCaptureMode.POST_PURCHASE) {
                        try {
                            activity.recreate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            dialog.setView(popupView);
            // POST_PURCHASE cannot be cancelled by back or an outside tap, so the explicit skip
            // button, which also triggers recreate, is the way out.
            dialog.setCancelable(mode != EmailCaptureMode.POST_PURCHASE);
            dialog.show();
        } catch (Exception e){e.printStackTrace();}
    }
}
