package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import java.lang.ref.WeakReference;
import managers.pulse.PulseIdentity;
import objects.Constants;

/**
 * Alert/popup helper: themed dialogs, toasts, and utility popups.
 */
public class AlertHelper {

    // Refs so an async online-art lookup can refresh the preview image and
    // re-enable the "Find online" pill once it resolves. Weak refs so a
    // dismissed popup's views are not kept alive.
    private static WeakReference<ImageView> chooserPreviewRef;
    private static WeakReference<TextView> chooserOnlinePillRef;

    /**
     * Themed image picker popup.
     *
     * <p>Layout: a rounded preview of the current image (falls back to a gallery
     * icon), the title as a message, two buttons ("choose" and "remove"), and an
     * optional "Find online" pill that is shown only when {@code onFindOnline} is
     * non-null. The caller decides what each choice does.
     *
     * @param onRemove runs only when the user picks the remove button.
     * @param currentImage the entry's current picture, shown in the preview.
     * @param onFindOnline when non-null, shows a "Find online" pill that
     *               calls {@code onFindOnline.run()}; when null the pill is
     *               not shown.
     */
    public static void showImageChooserPopup(final Context context,
                                             Drawable currentImage,
                                             String title,
                                             String chooseLabel,
                                             String removeLabel,
                                             final Runnable onChoose,
                                             final Runnable onRemove,
                                             final Runnable onFindOnline) {
        try {
            final LovelyCustomDialog dialog;
            dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);

            View view = LayoutInflater.from(context).inflate(R.layout.view_image_chooser_popup, null);
            final CardView card = (CardView) view.findViewById(R.id.image_chooser_card);
            final RoundedImageView preview = (RoundedImageView) view.findViewById(R.id.image_chooser_image);
            TextView message = (TextView) view.findViewById(R.id.image_chooser_message);
            final TextView onlinePill = (TextView) view.findViewById(R.id.image_chooser_online);
            Button positiveButton = (Button) view.findViewById(R.id.image_chooser_positive);
            Button negativeButton = (Button) view.findViewById(R.id.image_chooser_negative);
            ImageView closeButton = (ImageView) view.findViewById(R.id.image_chooser_close);

            // Themed accent card, applied directly so the primaryColor paints the surface.
            try {
                int themeColor = MusicService.localDataBase.getInt("main_theme_color");
                // A stored theme color of 0 is read as the dark theme; any other value paints the
                // light card and black text.
                boolean isDark = (themeColor == 0);
                // Falls back to a neutral grey when no accent has been set, so the blend below
                // never mixes toward a fully transparent 0.
                int pc = (Constants.primaryColor != 0) ? Constants.primaryColor : 0xFF969494;
                int cardBase = isDark ? Color.parseColor("#1A1A1A") : Color.parseColor("#F7F7F7");
                // Only 8% of the accent is blended in; for example, a pure red accent on the dark
                // base 0x1A1A1A gives about 0x2C1818.
                card.setCardBackgroundColor(ColorUtils.blendARGB(cardBase, pc, 0.08F));
                message.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                if (closeButton != null) {
                    closeButton.setColorFilter(isDark ? Color.WHITE : Color.BLACK);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Current preview — the entry's own image, or a neutral gallery glyph
            // when no image has been set yet.
            try {
                if (currentImage != null) {
                    preview.setImageDrawable(currentImage);
                } else {
                    preview.setImageResource(android.R.drawable.ic_menu_gallery);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Theme the button pair.
            try {
                ExtraViewThemeHandler.applyButtonGroupTheming(negativeButton, null, positiveButton);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null or whitespace-only title hides the message view instead of showing an empty
            // line.
            if (title != null && title.trim().length() > 0) {
                message.setText(title);
            } else {
                message.setVisibility(View.GONE);
            }

            // "Find online" pill — only when a handler is wired; tinted to the accent.
            if (onlinePill != null && onFindOnline != null) {
                onlinePill.setVisibility(View.VISIBLE);
                try {
                    if (onlinePill.getBackground() != null) {
                        // mutate() gives this view its own drawable state, so the tint does not
                        // spread to other views that share the same background drawable.
                        onlinePill.getBackground().mutate().setTint(Constants.primaryColor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onlinePill.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swap the pill label to "Searching…" so the user sees the click
                        // landed; AlertHelper.onChooserOnlineArtResult restores it once
                        // the download resolves. Refs are WeakRefs so the popup going away
                        // before the lookup finishes is not a memory leak.
                        try {
                            onlinePill.setText(getStringByVersion(context, R.string.searching_online));
                            onlinePill.setEnabled(false);
                            // The refs are static, so they point at the popup whose pill was
                            // tapped last; if a second chooser opens and searches, a result for
                            // the first one lands in the second one's views.
                            chooserOnlinePillRef = new WeakReference<>(onlinePill);
                            // Only the preview and the pill are captured; the dialog itself is
                            // not, so a result that arrives after dismissal has nothing to paint
                            // into.
                            chooserPreviewRef = new WeakReference<>(preview);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The handler runs even if relabelling the pill failed, so the search is
                        // still started.
                        onFindOnline.run();
                    }
                });
            }

            // Blank labels keep the text defined in the layout.
            if (chooseLabel != null && chooseLabel.trim().length() > 0) {
                positiveButton.setText(chooseLabel);
            }
            // Both names refer to the same dialog; the listeners below use this one.
            final LovelyCustomDialog lovelyCustomDialog = dialog;
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (onChoose != null) {
                        onChoose.run();
                    }
                }
            });
            if (removeLabel != null && removeLabel.trim().length() > 0) {
                negativeButton.setText(removeLabel);
            }
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (onRemove != null) {
                        onRemove.run();
                    }
                }
            });
            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            if (closeButton != null) {
                closeButton.setOnClickListener(closeListener);
            }

            // The content view must be set before show(), which builds the underlying Dialog from
            // it.
            lovelyCustomDialog.setView(view);
            lovelyCustomDialog.setCancelable(true);
            Dialog builtDialog = lovelyCustomDialog.show();
            // Width is applied after show() because the window only exists once the dialog has
            // been built.
            applyWideDialogWidth(context, builtDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once an online image download resolves so the open chooser popup
     * updates in place: paints the new file in the preview and restores the pill
     * to idle. Safe to call with a stale ref (popup dismissed) — the WeakRef just
     * yields null and nothing happens.
     */
    public static void onChooserOnlineArtResult(Context context, String newFilePath) {
        try {
            // When the preview is gone or the path is null, the preview step is skipped but the
            // pill is still restored below, so the pill always goes back to its idle label when it
            // is still reachable.
            ImageView preview = chooserPreviewRef != null ? chooserPreviewRef.get() : null;
            if (preview != null && newFilePath != null) {
                // decodeFile returns null for a missing or unreadable file; in that case the old
                // preview stays and only the pill is reset.
                Bitmap bmp = BitmapFactory.decodeFile(newFilePath);
                if (bmp != null) {
                    preview.setImageBitmap(bmp);
                }
            }
            TextView pill = chooserOnlinePillRef != null ? chooserOnlinePillRef.get() : null;
            if (pill != null) {
                // This restores the label the pill is expected to show at rest, undoing the
                // "Searching" text set in the pill's click handler.
                pill.setText(getStringByVersion(context, R.string.find_online));
                pill.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the dialog window a transparent background inset horizontally by
     * padding_medium, so the dialog draws near full width.
     */
    static void applyWideDialogWidth(Context ctx, Dialog dialog) {
        try {
            // Returns quietly when show() gave no dialog or the dialog has no window yet.
            if (dialog == null || dialog.getWindow() == null) return;
            int sidePadding = ctx.getResources().getDimensionPixelSize(R.dimen.padding_medium);
            Window window = dialog.getWindow();
            // The inset drawable leaves padding_medium of transparent space on each side, giving
            // the dialog its near full width.
            window.setBackgroundDrawable(new InsetDrawable(
                    new ColorDrawable(Color.TRANSPARENT),
                    sidePadding, 0, sidePadding, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In-app bug/feedback popup. Writes a row to the Parse `BugReport` class with:
     *   - description (string, required)
     *   - severity    (string: "low|medium|high", defaults to "medium")
     *   - email       (contact email)
     *   - user        (pointer to currently-logged-in Parse user, optional — null when signed out)
     *   - platform    ("android")
     *
     * Themed with transLovelyDialog, accent severity chips, and a themed Send button.
     */
    public static void showFeedbackPopup(final Context context) {
        try {
            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View view = LayoutInflater.from(context).inflate(R.layout.view_feedback_popup, null);

            TextView title = (TextView) view.findViewById(R.id.feedback_title);
            TextView subtitle = (TextView) view.findViewById(R.id.feedback_subtitle);
            final EditText descriptionField = (EditText) view.findViewById(R.id.feedback_description);
            final EditText emailField = (EditText) view.findViewById(R.id.feedback_email);
            TextView severityLabel = (TextView) view.findViewById(R.id.feedback_severity_label);
            final TextView chipLow = (TextView) view.findViewById(R.id.feedback_chip_low);
            final TextView chipMedium = (TextView) view.findViewById(R.id.feedback_chip_medium);
            final TextView chipHigh = (TextView) view.findViewById(R.id.feedback_chip_high);
            final Button sendButton = (Button) view.findViewById(R.id.feedback_footer_send);
            Button cancelButton = (Button) view.findViewById(R.id.feedback_footer_cancel);
            TextView emailFallbackLink = (TextView) view.findViewById(R.id.feedback_email_fallback);

            title.setText(getStringByVersion(context, R.string.feedback_title));
            subtitle.setText(getStringByVersion(context, R.string.feedback_subtitle));
            descriptionField.setHint(getStringByVersion(context, R.string.feedback_description_hint));
            emailField.setHint(getStringByVersion(context, R.string.feedback_email_hint));
            severityLabel.setText(getStringByVersion(context, R.string.feedback_severity_label));
            chipLow.setText(getStringByVersion(context, R.string.feedback_severity_low));
            chipMedium.setText(getStringByVersion(context, R.string.feedback_severity_medium));
            chipHigh.setText(getStringByVersion(context, R.string.feedback_severity_high));

            // Pre-fill the email for already-signed-in users.
            try {
                // The current Parse user is only used when PulseIdentity reports a signed-in
                // state, so a cached user left behind after sign-out is not used.
                ParseUser currentUser = PulseIdentity.isSignedIn()
                        ? ParseUser.getCurrentUser() : null;
                // Only a non-blank email is copied into the field; otherwise the hint stays
                // visible.
                if (currentUser != null && currentUser.getEmail() != null
                        && !currentUser.getEmail().trim().isEmpty()) {
                    emailField.setText(currentUser.getEmail());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Default severity = medium. Repaint chips when the user taps each one.
            final String[] severity = new String[]{"medium"};
            final TextView[] chips = new TextView[]{chipLow, chipMedium, chipHigh};
            // Kept index-aligned with chips: chips[i] selects chipValues[i], and these strings are
            // what is stored in the severity column.
            final String[] chipValues = new String[]{"low", "medium", "high"};
            final Runnable refreshChips = new Runnable() {
                @Override
                public void run() {
                    int accent = Constants.primaryColor;
                    // Unselected chips use the accent darkened 55% toward black; for example, a
                    // pure red accent 0xFFFF0000 becomes about 0xFF730000.
                    int unselected = ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.55F);
                    for (int i = 0; i < chips.length; i++) {
                        boolean selected = chipValues[i].equals(severity[0]);
                        try {
                            if (chips[i].getBackground() != null) {
                                chips[i].getBackground().mutate().setTint(selected ? accent : unselected);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Alpha is set outside the try so a chip whose tint fails still shows its
                        // selected state through opacity.
                        chips[i].setAlpha(selected ? 1.0F : 0.6F);
                    }
                }
            };
            for (int i = 0; i < chips.length; i++) {
                final int idx = i;
                chips[idx].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        severity[0] = chipValues[idx];
                        refreshChips.run();
                    }
                });
            }
            // Runs once before the dialog is shown so the default "medium" chip is painted as
            // selected without waiting for a tap.
            refreshChips.run();

            // Theme cancel + send as a group.
            try {
                // The trailing true is passed only by this popup and not by the image chooser, so
                // the two button pairs may be themed differently.
                ExtraViewThemeHandler.applyButtonGroupTheming(cancelButton, null, sendButton, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Email fallback with the current description and email.
            emailFallbackLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the fields as they are at tap time, untrimmed and unvalidated, so the
                    // email route works even when the form would not pass the send checks.
                    sendFeedbackViaEmail(context,
                            descriptionField.getText() != null ? descriptionField.getText().toString() : "",
                            emailField.getText() != null ? emailField.getText().toString() : "");
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String description = descriptionField.getText() != null
                            ? descriptionField.getText().toString().trim() : "";
                    String email = emailField.getText() != null
                            ? emailField.getText().toString().trim() : "";
                    // Checks run in order description, empty email, then email format; only the
                    // first failing field gets the error and the focus.
                    if (TextUtils.isEmpty(description)) {
                        descriptionField.setError(getStringByVersion(context, R.string.feedback_description_required));
                        descriptionField.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(email)) {
                        emailField.setError(getStringByVersion(context, R.string.feedback_email_required));
                        emailField.requestFocus();
                        return;
                    }
                    // Patterns.EMAIL_ADDRESS is a format check only; it does not confirm that the
                    // address exists.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        emailField.setError(getStringByVersion(context, R.string.feedback_email_invalid));
                        emailField.requestFocus();
                        return;
                    }
                    try {
                        // Disabled before the save starts so repeated taps during the network call
                        // do not create duplicate rows; each failure path below turns it back on.
                        sendButton.setEnabled(false);
                        ParseObject pointer = new ParseObject("BugReport");
                        pointer.put("description", description);
                        pointer.put("severity", severity[0]);
                        ParseUser currentUser = PulseIdentity.isSignedIn()
                                ? ParseUser.getCurrentUser() : null;
                        // If the email is blank, fall back to the signed-in user's email.
                        String contactEmail = !TextUtils.isEmpty(email)
                                ? email
                                : (currentUser != null ? currentUser.getEmail() : null);
                        if (!TextUtils.isEmpty(contactEmail)) {
                            pointer.put("email", contactEmail);
                        }
                        // The user pointer is attached only when signed in, so rows from
                        // signed-out users have no user field.
                        if (currentUser != null) {
                            pointer.put("user", currentUser);
                        }
                        pointer.put("platform", "android");
                        pointer.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The callback may run after the dialog has been closed; dismiss
                                // is wrapped so a dialog that is already gone does not throw here.
                                if (e == null) {
                                    Toast.makeText(context,
                                            getStringByVersion(context, R.string.feedback_thanks),
                                            Toast.LENGTH_LONG).show();
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    sendButton.setEnabled(true);
                                    String msg = e.getMessage();
                                    // Parse errors can carry no message; a blank one falls back to
                                    // the generic string so the toast is never empty.
                                    if (msg == null || msg.trim().isEmpty()) {
                                        msg = getStringByVersion(context, R.string.feedback_error_generic);
                                    }
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // This path covers exceptions thrown while building the row or starting
                        // the save, not a failed save, which is handled by the callback above.
                        e.printStackTrace();
                        sendButton.setEnabled(true);
                        // Building or saving the report failed; offer the email fallback instead.
                        sendFeedbackViaEmail(context, description, email);
                        try {
                            dialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            dialog.setView(view);
            dialog.setCancelable(true);
            // show() returns the Dialog that applyWideDialogWidth needs; it already handles a null
            // result.
            applyWideDialogWidth(context, dialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
