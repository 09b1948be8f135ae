package managers.UI;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import java.util.Locale;
import managers.background.ThreadPoolManager;
import managers.data.StorageHelper;
import managers.other.IntentManager;
import objects.Constants;
import objects.DesignPalette;

public class AlertHelper {

    private static String TAG = "managers.UI.AlertHelper";

    public static void backupRestoreQuestion(final Main activity) {
        try {
            // Request code 1234 is shared by both permission requests, so a result handler cannot
            // tell them apart; each request also lists WRITE_SETTINGS, which is not checked here.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS},
                        1234);
            } else {
                Log.d(TAG, "Permission (already) Granted!");
            }

            // This check runs right after the first request without waiting for its answer, so a
            // second system prompt can be issued while the first is still open.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS},
                        1234);
            } else {
                Log.d(TAG, "Permission2 (already) Granted!");
            }

            // The dialog is shown whether or not permissions were granted; the backup and restore
            // calls run later and take their own chances with storage access.
            LovelyStandardDialog dialog = new LovelyStandardDialog(activity);
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(activity, R.string.backup_data));
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.backup_data_backup, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The loading indicator is shown before the background task starts and
                        // hidden only on success; if the task throws, it stays visible.
                        activity.toolbarHeaderView.showLoadingIndicatorContainer(getStringByVersion(activity, R.string.backup_data_backup_load));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                StorageHelper.saveSharedPreferencesToFile(activity);
                                StorageHelper.savePlaylistsToFile(activity);
                                StorageHelper.backupFolders(activity);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            activity.toolbarHeaderView.hideLoadingIndicatorContainer();
                                            showBackupSuccess(activity);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
            dialog.setNegativeButton(R.string.backup_data_restore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.toolbarHeaderView.showLoadingIndicatorContainer(getStringByVersion(activity, R.string.backup_data_restore_load));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // From API 29 on, restore only launches the document-tree picker
                                // with request code 3399; the actual restore happens in whatever
                                // handles that result.
                                if (android.os.Build.VERSION.SDK_INT >= 29) {
                                    //CALL SAF STORAGE REQUEST
                                    Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                    i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                                    // startActivityForResult is called from a pool thread here,
                                    // not on the UI thread.
                                    activity.startActivityForResult(i, 3399);
                                } else {
                                    // Folders are restored first, then preferences, then
                                    // playlists; backup writes preferences, playlists, then
                                    // folders.
                                    StorageHelper.restoreFolders(activity);
                                    StorageHelper.loadSharedPreferencesFromFile(activity);
                                    StorageHelper.loadPlaylistsFromFile(activity);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                activity.toolbarHeaderView.hideLoadingIndicatorContainer();
                                                showRestoreSuccess(activity);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
            dialog.setNeutralButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.toolbarHeaderView.hideLoadingIndicatorContainer();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showBackupSuccess(final Context context) {
        LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
        dialog.setTopColor(Constants.primaryColor);
        dialog.setButtonsColor(Constants.primaryColor);
        dialog.setMessage(getStringByVersion(context, R.string.backup_data_backup_success));
        dialog.setCancelable(true);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.show();
    }

    public static void showRestoreSuccess(final Context context) {
        LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
        dialog.setTopColor(Constants.primaryColor);
        dialog.setButtonsColor(Constants.primaryColor);
        dialog.setMessage(getStringByVersion(context, R.string.backup_data_restore_success));
        // Not cancelable, so the user must press OK, which stops the music service and exits the
        // process so the restored data is read fresh on next start.
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.EXIT.getValue());
                System.exit(0);
            }
        });
        dialog.show();
    }

    public static void showRateQuestion(final Activity activity) {
        showRateQuestion(activity, false);
    }

    public static void showRateQuestion(final Activity activity, boolean preview) {
        try {
            if (!preview) {
                // The shown flag is stored before the dialog is built, so a failure below still
                // counts as shown; preview mode leaves it untouched.
                MusicService.localDataBase.putBoolean("rate_message_shown", true);
            }
            final LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(activity, R.style.transLovelyDialog);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View popupView = inflater.inflate(R.layout.view_rate_popup, null);

            TextView title = popupView.findViewById(R.id.rate_title);
            TextView body = popupView.findViewById(R.id.rate_body);
            Button rateBtn = popupView.findViewById(R.id.rate_footer_rate);
            TextView later = popupView.findViewById(R.id.rate_footer_later);
            TextView feedback = popupView.findViewById(R.id.rate_footer_feedback);

            title.setText(getStringByVersion(activity, R.string.rate_new_title));
            body.setText(getStringByVersion(activity, R.string.rate_new_body));
            rateBtn.setText(getStringByVersion(activity, R.string.rate_new_cta));
            later.setText(getStringByVersion(activity, R.string.rate_new_later));
            feedback.setText(getStringByVersion(activity, R.string.rate_new_feedback_link));

            try {
                //theme button rate to match app btns
                ExtraViewThemeHandler.applyButtonGroupTheming(null, null, rateBtn);
            } catch (Exception e) {
                e.printStackTrace();
            }

            rateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lovelyCustomDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    rateApp(activity);
                }
            });
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lovelyCustomDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            feedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lovelyCustomDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    showFeedbackPopup(activity);
                }
            });

            lovelyCustomDialog.setView(popupView);
            lovelyCustomDialog.setCancelable(true);
            lovelyCustomDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Surface tag naming the entry point of the given capture mode.
     */
    static String emailCaptureSurface(EmailCaptureMode mode) {
        // Any mode not listed, including NEWSLETTER, maps to "newsletter".
        if (mode == EmailCaptureMode.POST_PURCHASE) return "post_purchase";
        if (mode == EmailCaptureMode.PRO_LINK) return "pro_link";
        if (mode == EmailCaptureMode.SIGN_IN) return "sign_in";
        if (mode == EmailCaptureMode.PURCHASE_ABANDONED) return "purchase_abandoned";
        return "newsletter";
    }

    /** Modes that deal with the user's account. */
    static boolean isAccountMode(EmailCaptureMode mode) {
        return mode == EmailCaptureMode.SIGN_IN || mode == EmailCaptureMode.PURCHASE_ABANDONED;
    }

    /**
     * Style the signed-in account card (a tinted pill identifying the account) and the
     * "open web" / "get extension" action rows in the theme primary color.
     */
    private static void styleSignedInCard(Activity activity, View popupView, String email,
                                          boolean channelWelcome) {
        try {
            float dp = activity.getResources().getDisplayMetrics().density;
            DesignPalette p = Design.palette();
            // OR-ing in 0xFF000000 forces full alpha so luminance, blending and the alpha tints
            // below start from an opaque color; a translucent theme color would otherwise skew
            // every derived shade.
            int primary = Constants.primaryColor | 0xFF000000;
            // Theme primary can be near-black; lighten it toward white for readable tints.
            boolean darkPrimary = ColorUtils.calculateLuminance(primary) < 0.3;
            // Below 0.3 luminance the primary is mixed 45% toward white, so strokes, glyph tints
            // and the reset link stay visible on the dark dialog; brighter primaries are used
            // unchanged.
            int primaryTextOnDark = darkPrimary ? ColorUtils.blendARGB(primary, Color.WHITE, 0.45f) : primary;

            // Account pill: tinted, initial badge leading, bold address.
            TextView account = popupView.findViewById(R.id.sign_in_account);
            String line = activity.getString(channelWelcome ? R.string.sign_in_signed_as : R.string.sign_in_account_as, email);
            SpannableString styled = new SpannableString(line);
            // The localized template may place the address anywhere, so its position is searched
            // for; if formatting changed it and it is not found, the line is shown without bold.
            int emailStart = line.indexOf(email);
            if (emailStart >= 0) {
                styled.setSpan(new StyleSpan(Typeface.BOLD), emailStart, emailStart + email.length(), 0);
            }
            account.setText(styled);
            account.setContentDescription(line);
            GradientDrawable pill = new GradientDrawable();
            // A radius far larger than half the view height makes GradientDrawable clamp it,
            // giving fully rounded pill ends at any height.
            pill.setCornerRadius(999 * dp);
            // Alpha 46 of 255 is about 18% opacity, a faint fill; the stroke below uses 102, about
            // 40%.
            pill.setColor(ColorUtils.setAlphaComponent(primary, 46));
            // Width (int) dp is 1px at density 1.0, 2px at 2.0 and 2px at 2.75, since the cast
            // truncates.
            pill.setStroke((int) dp, ColorUtils.setAlphaComponent(primaryTextOnDark, 102));
            account.setBackground(pill);
            // The badge comes with its bounds already set, which the plain
            // setCompoundDrawablesRelative call needs; the rows below use the WithIntrinsicBounds
            // variant because they pass resource ids.
            account.setCompoundDrawablesRelative(initialBadge(activity, email, primary, dp), null, null, null);
            account.setCompoundDrawablePadding((int) (10 * dp));
            account.setVisibility(View.VISIBLE);

            // Open-web row: confirm style with a trailing new-tab glyph.
            TextView openWeb = popupView.findViewById(R.id.sign_in_open_web);
            Design.styleConfirm(openWeb);
            openWeb.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ms_open_in_new, 0);
            // The new-tab glyph is tinted with the palette's on-confirm color so it matches the
            // confirm-styled text applied just above.
            TextViewCompat.setCompoundDrawableTintList(openWeb, ColorStateList.valueOf(p.onConfirm));
            openWeb.setCompoundDrawablePadding((int) (8 * dp));
            // The 40dp start padding against 16dp at the end offsets the trailing glyph, so the
            // label reads as centered in the row.
            openWeb.setPaddingRelative((int) (40 * dp), 0, (int) (16 * dp), 0);

            // Extension row: tinted fill with a primary stroke and glyph, white text.
            TextView extension = popupView.findViewById(R.id.sign_in_get_extension);
            GradientDrawable cta = new GradientDrawable();
            cta.setCornerRadius(14 * dp);
            cta.setColor(ColorUtils.setAlphaComponent(primary, 36));
            cta.setStroke((int) (1.5f * dp), primaryTextOnDark);
            // The tinted shape is wrapped by Design.pressable with the palette, which supplies the
            // touch feedback this row would otherwise lack.
            extension.setBackground(Design.pressable(cta, p));
            extension.setTextColor(Color.WHITE);
            extension.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ms_open_in_new, 0);
            TextViewCompat.setCompoundDrawableTintList(extension, ColorStateList.valueOf(primaryTextOnDark));
            extension.setCompoundDrawablePadding((int) (8 * dp));
            extension.setPaddingRelative((int) (40 * dp), 0, (int) (16 * dp), 0);

            // Both rows get a fixed 46dp height; this assumes they already have layout params from
            // the inflated layout, or getLayoutParams returns null and the catch below ends
            // styling early.
            for (TextView action : new TextView[]{openWeb, extension}) {
                ViewGroup.LayoutParams lp = action.getLayoutParams();
                lp.height = (int) (46 * dp);
                action.setLayoutParams(lp);
            }
            ((TextView) popupView.findViewById(R.id.sign_in_reset)).setTextColor(primaryTextOnDark);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Circular initial avatar drawn in the given accent color — no asset needed. */
    private static Drawable initialBadge(Context context, String email, int primary, float dp) {
        int size = (int) (30 * dp);
        // Null or empty addresses fall back to "?"; Locale.ROOT keeps the uppercase initial
        // independent of the device language.
        String initial = (email == null || email.isEmpty()) ? "?" : email.substring(0, 1).toUpperCase(Locale.ROOT);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(primary);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Above 0.5 luminance the letter is drawn in a dark color, otherwise white, so the initial
        // stays legible on any accent.
        text.setColor(ColorUtils.calculateLuminance(primary) > 0.5 ? 0xFF1C1424 : 0xFFFFFFFF);
        text.setTextSize(15 * dp);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        final String letter = initial;
        Drawable badge = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // The radius is half the width, so a non-square bounds rect would clip the circle
                // top and bottom; the bounds set below are square.
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() / 2f, fill);
                Paint.FontMetrics fm = text.getFontMetrics();
                // Shifting from the vertical center by half of ascent plus descent puts the
                // glyph's visual middle on the center; ascent is negative, so this moves the
                // baseline down.
                float baseline = b.exactCenterY() - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(letter, b.exactCenterX(), baseline, text);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        badge.setBounds(0, 0, size, size);
        return badge;
    }

    public static void showNewsletterPopup(final Activity activity) {
        showNewsletterPopup(activity, EmailCaptureMode.NEWSLETTER);
    }

    public enum EmailCaptureMode {
        NEWSLETTER,
        PRO_LINK,
        POST_PURCHASE,
        SIGN_IN,
        PURCHASE_ABANDONED
    }

}
