package managers.UI;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import managers.background.AnalyticsHelper;
import managers.pulse.MobilePlanSync;
import managers.pulse.PulseTracker;
import objects.Constants;
import objects.RadioBufferConfig;
import objects.SignInPopupState;
import view.store.StoreColors;

public class AlertHelper {

    private static String TAG = "managers.UI.AlertHelper";

    /**
     * Which surface opened the email capture form; decides the wording and the
     * analytics surface.
     */
    public enum EmailCaptureMode {
        NEWSLETTER,
        PRO_LINK,
        POST_PURCHASE,
        SIGN_IN,
        PURCHASE_ABANDONED,
    }


    public interface EmailSignInResult {
        void done(boolean ok, boolean existing, int errorRes);
    }

    /**
     * Submit one email through the subscribeNewsletterWeb cloud function and
     * report back once. On failure the result carries a string resource for
     * the error to show.
     */
    public static void signInWithEmail(final Activity activity, String raw,
                                       final String surface, final EmailSignInResult result) {
        // The email is trimmed and lower-cased with Locale.ROOT, so the same address always
        // reaches the server and local storage in the same form, whatever the device locale.
        String email = (raw == null ? "" : raw.trim()).toLowerCase(Locale.ROOT);
        // A blank or malformed address is rejected before any network call, and the callback runs
        // synchronously with the email error.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            result.done(false, false, R.string.newsletter_error_email);
            return;
        }

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("email", email);
            // The source is tagged "android_" plus the surface, for example "android_sign_in".
            params.put("source", "android_" + surface);
            try {
                String lang = Locale.getDefault().getLanguage();
                // Only a language code of two letters or more is sent; otherwise the language key
                // is left out.
                if (lang != null && lang.length() >= 2) params.put("language", lang);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ParseCloud.callFunctionInBackground("subscribeNewsletterWeb", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object response, ParseException e) {
                    if (e != null) {
                        // Map the cloud function's error message to a string resource.
                        String msg = e.getMessage();
                        int errKey;
                        // Only a message containing "disposable_email" gets its own string; every
                        // other cloud error maps to the generic one.
                        if (msg != null && msg.contains("disposable_email")) {
                            errKey = R.string.newsletter_error_disposable;
                        } else {
                            errKey = R.string.newsletter_error_generic;
                        }
                        result.done(false, false, errKey);
                        return;
                    }
                    boolean existing = false;
                    try {
                        if (response instanceof Map) {
                            // "existing" counts as true only when the response map holds
                            // Boolean.TRUE; a missing key or any other type means a new account.
                            existing = Boolean.TRUE.equals(((Map<?, ?>) response).get("existing"));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Local storage, analytics and sync failures are swallowed, so the caller
                    // still gets success once the cloud call has succeeded.
                    try {
                        PulseTracker.emailLinked(email);
                        MusicService.localDataBase.putBoolean("newsletter_subscribed", true);
                        // Remember which email is linked, not just that one is.
                        MusicService.localDataBase.putString("newsletter_email", email);
                        MusicService.localDataBase.putBoolean(
                                "account_created_by_app",
                                SignInPopupState.accountCreatedByApp(existing));
                        AnalyticsHelper.logNewsletterSubscribed(activity, existing);
                        AnalyticsHelper.logEmailLinked(activity, surface);
                        MobilePlanSync.syncNow(surface);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    result.done(true, existing, 0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // This path only runs when starting the background call throws; the callback then
            // fires here with the generic error.
            result.done(false, false, R.string.newsletter_error_generic);
        }
    }

    /**
     * Shared success handling for the newsletter forms: remember the subscription
     * locally, fire the analytics events, sync, swap the form for the confirmation
     * block and refresh the menu.
     */
    private static void onNewsletterSubscribed(Activity activity, String email, boolean existing,
                                               View formBlock, View successBlock,
                                               TextView successText, TextView dismissText,
                                               EmailCaptureMode mode) {
        // Every mode other than NEWSLETTER counts as a pro mode, and so logs the email-linked
        // event and uses the pro-link wording.
        boolean isProMode = mode != EmailCaptureMode.NEWSLETTER;
        try {
            MusicService.localDataBase.putBoolean("newsletter_subscribed", true);
            MusicService.localDataBase.putString("newsletter_email", email);
            MusicService.localDataBase.putBoolean(
                    "account_created_by_app", SignInPopupState.accountCreatedByApp(existing));
        } catch (Exception e) { e.printStackTrace(); }
        try {
            AnalyticsHelper.logNewsletterSubscribed(activity, existing);
            if (isProMode) {
                AnalyticsHelper.logEmailLinked(activity, emailCaptureSurface(mode));
            }
        } catch (Exception e) { e.printStackTrace(); }
        try {
            MobilePlanSync.syncNow(emailCaptureSurface(mode));
        } catch (Exception e) { e.printStackTrace(); }

        // Each stage has its own try, so a failing store or analytics call still lets the form
        // swap to the success block.
        try {
            formBlock.setVisibility(View.GONE);
            if (isAccountMode(mode)) {
                // Account modes: existing accounts get a short line, new ones quote the email.
                successText.setText(existing
                        ? activity.getString(R.string.sign_in_done_existing)
                        : activity.getString(R.string.sign_in_done_new, email));
            } else {
                successText.setText(activity.getString(isProMode
                        ? (existing ? R.string.pro_link_done_existing : R.string.pro_link_done_new)
                        : (existing ? R.string.newsletter_done_existing : R.string.newsletter_done_new)));
            }
            successBlock.setVisibility(View.VISIBLE);
            dismissText.setText(activity.getString(R.string.newsletter_close));
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (activity instanceof Main && ((Main) activity).menuView != null) {
                ((Main) activity).menuView.updateAllSections();
                ((Main) activity).menuView.refreshSignInLabel();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shared success handling for the SIGN_IN popup: hide the form and its side
     * panels, style the signed-in card when it is showing, confirm the email and
     * refresh the menu.
     */
    private static void onAccountSignedIn(Activity activity, View popupView, String email,
                                          View formBlock, View successBlock,
                                          TextView successText, TextView dismissText) {
        try {
            formBlock.setVisibility(View.GONE);
            popupView.findViewById(R.id.sign_in_step).setVisibility(View.GONE);
            popupView.findViewById(R.id.newsletter_error).setVisibility(View.GONE);
            popupView.findViewById(R.id.sign_in_reset).setVisibility(View.GONE);
            popupView.findViewById(R.id.sign_in_reset_status).setVisibility(View.GONE);
            popupView.findViewById(R.id.sign_in_note).setVisibility(View.GONE);
            SignInStepPanel.hideGoogle(popupView);

            // The signed-in card is styled only when an email is known and the account card is
            // already visible.
            if (email != null && popupView.findViewById(R.id.sign_in_account)
                    .getVisibility() == View.VISIBLE) {
                styleSignedInCard(activity, popupView, email, true);
            }
            // With no email, the generic signed-in title is shown instead of the email line.
            successText.setText(email != null
                    ? activity.getString(R.string.sign_in_signed_as, email)
                    : activity.getString(R.string.sign_in_known_title_v2));
            successBlock.setVisibility(View.VISIBLE);
            dismissText.setText(activity.getString(R.string.newsletter_close));

            if (activity instanceof Main && ((Main) activity).menuView != null) {
                ((Main) activity).menuView.updateAllSections();
                ((Main) activity).menuView.refreshSignInLabel();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens the Play Store page of the app.
     */
    public static void rateApp(final Activity activity) {
        String packageName = activity.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
            // Logged only once the store page was opened.
            try { AnalyticsHelper.logShareRate(activity, 4); }
            catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showBufferDialog(final Context context) {
        // The context is cast to Main for its inflater, so this dialog can only be opened from
        // Main.
        LayoutInflater inflater = ((Main) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.buffer_slider_layout, null);
        final SeekBar bufferSeek = (SeekBar) dialogView.findViewById(R.id.buffer_seekbar);
        final TextView bufferText = (TextView) dialogView.findViewById(R.id.buffer_text);

        // The slider spans 0 to 400 ms, and its progress is stored unchanged as
        // realtime_buffer_ms.
        bufferSeek.setMax(400);
        bufferSeek.setProgress(MusicService.localDataBase.getInt("realtime_buffer_ms"));
        bufferText.setText(MusicService.localDataBase.getInt("realtime_buffer_ms") + " ms");

        bufferSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bufferText.setText(progress + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getStringByVersion(context,R.string.buffer_title))
                .setView(dialogView)
                .setPositiveButton(getStringByVersion(context,android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // BASS is restarted both before and after the new value is saved, so the
                        // second restart is the one that picks up the stored buffer.
                        AudioPlayer432.restartBASS(context);
                        int newBuffer = bufferSeek.getProgress();
                        Log.d(TAG, "buffer to save - " + newBuffer);
                        MusicService.localDataBase.putInt("realtime_buffer_ms", newBuffer);
                        AudioPlayer432.restartBASS(context);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getStringByVersion(context,android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        applyPlayerColorToDialog(alert);
    }

    /** Shows the radio start buffer slider dialog without a post-save hook. */
    public static void showRadioBufferDialog(final Context context) {
        showRadioBufferDialog(context, null);
    }

    /**
     * Shows the radio start buffer slider as a LovelyDialog. The value is saved
     * on the save button only; {@code onSaved} then runs, if given.
     */
    public static void showRadioBufferDialog(final Context context, final Runnable onSaved) {

        try {
            // With no local store there is nothing to read or save, so no dialog is shown.
            if (MusicService.localDataBase == null) return;

            // The alpha byte is forced to full, so the theme colour is opaque even if primaryColor
            // has no alpha.
            int themeColor = 0xFF000000 | Constants.primaryColor;

            LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.view_radio_buffer, null);

            ImageView icon = view.findViewById(R.id.rb_icon);
            icon.setColorFilter(themeColor);
            TextView value = view.findViewById(R.id.rb_value);
            SeekBar seek = view.findViewById(R.id.rb_seek);

            seek.setMax(RadioBufferConfig.maxProgress());
            seek.setProgressTintList(ColorStateList.valueOf(themeColor));
            seek.setThumbTintList(ColorStateList.valueOf(themeColor));

            IntConsumer show = ms ->
                    value.setText(context.getString(R.string.rb_value, formatSeconds(ms)));

            // The stored value is cleaned before use, so the slider and its label start from a
            // valid buffer in ms.
            int initialMs = RadioBufferConfig.sanitize(
                    MusicService.localDataBase.getInt("radio_start_buffer_ms"));
            seek.setProgress(RadioBufferConfig.toProgress(initialMs));
            show.accept(initialMs);

            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                    // The label shows milliseconds converted back from progress, not the raw
                    // progress value.
                    show.accept(RadioBufferConfig.fromProgress(p));
                }
                @Override public void onStartTrackingTouch(SeekBar sb) {}
                @Override public void onStopTrackingTouch(SeekBar sb) {}
            });

            View cancel = view.findViewById(R.id.rb_cancel);
            View ok = view.findViewById(R.id.rb_save);
            ExtraViewThemeHandler.applyButtonGroupTheming(cancel, null, ok, true);
            cancel.setOnClickListener(v -> dialog.dismiss());
            // The value is written only on save; cancel or dismissal leaves the stored buffer as
            // it was.
            ok.setOnClickListener(v -> {
                MusicService.localDataBase.putInt("radio_start_buffer_ms",
                        RadioBufferConfig.fromProgress(seek.getProgress()));
                dialog.dismiss();
                // onSaved runs after the dialog is dismissed.
                if (onSaved != null) onSaved.run();
            });

            dialog.setView(view);
            dialog.setCancelable(true);
            applyStandardDialogWidth(context, dialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Milliseconds as seconds: whole values without decimals, others with one
     *  decimal ("1", "0.7"). */
    public static String formatSeconds(int ms) {
        // 2000 gives "2"; 1500 gives "1.5" in the default locale, so the decimal separator can be
        // a comma.
        return (ms % 1000) == 0
                ? String.valueOf(ms / 1000)
                : String.format(Locale.getDefault(), "%.1f", ms / 1000f);
    }

    /**
     * Opens the 432 Hz guide page in a Chrome Custom Tab.
     */
    public static void show432GuideDialog(Context context) {
        openUrlWithCustomTabs(context, "https://432hz.live/guide");
    }

    /**
     * Opens a URL in a Chrome Custom Tab tinted with the player colour, showing
     * the page title and a close icon; falls back to a plain VIEW intent.
     */
    public static void openUrlWithCustomTabs(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // The session extra is put even though it is null, since its presence is the sign of a
            // Custom Tab request; the toolbar colour, title visibility of 1 and close icon ride
            // along as extras.
            intent.putExtra("android.support.customtabs.extra.SESSION", (String) null);
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
                    Constants.primaryColor);
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY",
                    1);
            intent.putExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON",
                    android.R.drawable.ic_menu_close_clear_cancel);

            String chromePackage = "com.android.chrome";
            Intent recIntent;
            recIntent = intent;
            recIntent.setPackage(chromePackage);
            context.startActivity(recIntent);
        } catch (Exception e) {
            // The fallback has no catch of its own, so if no app can handle the URL the exception
            // escapes to the caller.
            Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(fallback);
        }
    }

    /**
     * Configures a WebView to load the showcase HTML asset and sizes it to 16:9
     * of its width once laid out.
     */
    private static void loadShowcaseHtml(final WebView webView, final String assetUrl) {
        if (webView == null) return;
        try {
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setLoadsImagesAutomatically(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setAllowFileAccess(true);
            s.setAllowContentAccess(true);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setBuiltInZoomControls(false);
            s.setSupportZoom(false);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // http(s) links open in a Custom Tab instead of inside the WebView.
                    try {
                        String url = request.getUrl().toString();
                        // Any scheme starting with "http", including https, opens in a Custom Tab;
                        // other schemes such as file: load inside the WebView.
                        if (url.startsWith("http")) {
                            openUrlWithCustomTabs(view.getContext(), url);
                            return true;
                        }
                    } catch (Exception ignored) {}
                    return false;
                }
            });

            // Start with a 200dp placeholder height until the width is known.
            float density = webView.getResources().getDisplayMetrics().density;
            // The placeholder is 200 dp in pixels, for example 600 px at density 3.0.
            int placeholderH = Math.round(density * 200f);
            ViewGroup.LayoutParams lp = webView.getLayoutParams();
            // Only a wrap_content or unset height is replaced; a fixed height from the layout is
            // left alone until the pre-draw pass.
            if (lp != null && (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height <= 0)) {
                lp.height = placeholderH;
                webView.setLayoutParams(lp);
            }
            // Pin the WebView to 16:9 on the first pre-draw pass with a known width.
            webView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int w = webView.getWidth();
                    // Until the first layout the width is 0, so the draw goes ahead at the
                    // placeholder height and the check runs again on the next pass.
                    if (w <= 0) return true;
                    try {
                        // The listener removes itself once a width is known, so the 16:9 height is
                        // applied a single time; if the width changes later, the height stays as
                        // it was.
                        webView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Height is width times 9/16, for example 1080 px wide gives 608 px.
                        int targetH = Math.round(w / (16f / 9f));
                        ViewGroup.LayoutParams p = webView.getLayoutParams();
                        if (p != null && p.height != targetH) {
                            p.height = targetH;
                            webView.setLayoutParams(p);
                        }
                    } catch (Exception ignored) {}
                    return true;
                }
            });

            webView.loadUrl(assetUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and destroys the WebView when its dialog is dismissed, so its media
     * does not keep playing.
     */
    private static void wireDialogDismissStopsWebView(AlertDialog dialog, final WebView webView) {
        if (dialog == null || webView == null) return;
        dialog.setOnDismissListener(d -> {
            try {
                webView.stopLoading();
                // Loading about:blank before pause and destroy stops any audio or video still
                // playing on the page.
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Binds the promo coupon block. It is shown only when the coupon has a code
     * and Constants.subscriptionActivated is set; tapping the ticket copies the
     * code and opens the given URL.
     */
    private static void bindPromoCoupon(
            final Context context, View dialogView, ParseObject cachedCoupon, final String url) {
        try {
            View container = dialogView.findViewById(R.id.coupon_extra_container);
            if (container == null) return;
            String code = cachedCoupon != null ? cachedCoupon.getString("code") : null;
            boolean hasCoupon = code != null && !code.trim().isEmpty();
            // The block is hidden unless there is a non-blank code and a subscription is active.
            if (!hasCoupon || !Constants.subscriptionActivated) {
                container.setVisibility(View.GONE);
                return;
            }
            final String cleanCode = code.trim();
            // The discount is a fraction, for example 0.25 becomes 25.
            int pct = (int) Math.round(cachedCoupon.getDouble("discount") * 100);

            TextView discountView = (TextView) dialogView.findViewById(R.id.coupon_discount);
            TextView codeView = (TextView) dialogView.findViewById(R.id.coupon_code);
            TextView eyebrowView = (TextView) dialogView.findViewById(R.id.coupon_eyebrow);
            View ticket = dialogView.findViewById(R.id.coupon_ticket);
            View stub = dialogView.findViewById(R.id.coupon_stub);

            // The stub only appears with a positive discount.
            discountView.setText(pct + "%");
            // At 0% the stub is hidden while the code stays visible.
            stub.setVisibility(pct > 0 ? View.VISIBLE : View.GONE);
            codeView.setText(cleanCode);

            int accent = StoreColors.accent(context);
            float radius = context.getResources()
                    .getDimension(R.dimen.promo_coupon_radius);
            float density = context.getResources().getDisplayMetrics().density;

            // Ticket: dark translucent fill, accent stroke and a rounded press ripple.
            boolean rtl = dialogView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    || context.getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL;
            GradientDrawable ticketFill = new GradientDrawable();
            ticketFill.setColor(0xF21A1A22);
            ticketFill.setCornerRadius(radius);
            // The stroke is at least 1 px, and one dp thick on denser screens, in the accent at
            // half alpha.
            ticketFill.setStroke(Math.max(1, Math.round(density)),
                    ColorUtils.setAlphaComponent(accent, 0x80));
            GradientDrawable pressMask = new GradientDrawable();
            pressMask.setColor(0xFFFFFFFF);
            pressMask.setCornerRadius(radius);
            ticket.setBackground(ticketFill);
            ticket.setForeground(new RippleDrawable(
                    ColorStateList.valueOf(0x33FFFFFF), null, pressMask));

            // The stub rounds the ticket's start-side corners: left in LTR, right in RTL.
            float[] stubRadii = rtl
                    ? new float[]{0, 0, radius, radius, radius, radius, 0, 0}
                    : new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
            // Vertical gradient from the accent to a quarter-darkened accent.
            int accentColor = accent;
            int shadowEnd = ColorUtils.blendARGB(accentColor, 0xFF000000, 0.25f);
            GradientDrawable stubFill = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{accentColor, shadowEnd});
            stubFill.setCornerRadii(stubRadii);
            stub.setBackground(stubFill);
            // Stub text colour picked against the gradient's midpoint.
            int stubText = StoreColors.onAccent(
                    ColorUtils.blendARGB(accentColor, shadowEnd, 0.5f));
            discountView.setTextColor(stubText);
            TextView offView = (TextView) dialogView.findViewById(R.id.coupon_off);
            offView.setTextColor(stubText);
            eyebrowView.setTextColor(accentColor);
            // Letter spacing is cleared in RTL layouts.
            if (rtl) {
                offView.setLetterSpacing(0f);
                eyebrowView.setLetterSpacing(0f);
            }

            ticket.setContentDescription(
                    context.getString(R.string.coupon_cd, pct, cleanCode));

            // A tap copies the code, then opens the URL; a missing clipboard service skips the
            // copy but still shows the toast and opens the URL.
            ticket.setOnClickListener(v -> {
                try {
                    ClipboardManager clip = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clip != null) {
                        clip.setPrimaryClip(ClipData.newPlainText("Coupon", cleanCode));
                    }
                    Toast.makeText(context,
                            context.getString(R.string.coupon_copied, cleanCode),
                            Toast.LENGTH_SHORT).show();
                    openUrlWithCustomTabs(context, url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            container.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
