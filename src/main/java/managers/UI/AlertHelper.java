package managers.UI;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import java.lang.ref.WeakReference;
import managers.background.AnalyticsHelper;
import managers.other.BillingHelper;
import managers.pulse.PulseIdentity;
import objects.Constants;
import objects.ThankYouGate;
import view.custom.CustomButton;
import view.custom.LifetimeView;
import view.custom.SubscriptionView;

// static helper class to create and manage popups
public class AlertHelper {

    public enum EmailCaptureMode {
        NEWSLETTER,
        PRO_LINK,
        POST_PURCHASE,
        SIGN_IN,
        PURCHASE_ABANDONED
    }

    private static final int CONTEXT_HEADER_ART_DP = 72;
    private static final int CONTEXT_HEADER_CORNER_DP = 12;
    private static final float SHOWCASE_ASPECT_RATIO = 1.7777778F;

    private static String TAG = AlertHelper.class.getName();

    static volatile boolean thankYouIsLifetime = false;

    public static final String LIFETIME_FROM_PAYWALL = "paywall_banner";

    public static volatile String lastPaywallTrigger = "unknown";

    private static WeakReference<ImageView> albumEditPreviewRef;
    private static WeakReference<TextView> chooserOnlinePillRef;
    private static WeakReference<ImageView> chooserPreviewRef;
    private static String pendingAlbumCoverPath;
    private static String pendingPlaylistCoverPath;
    private static WeakReference<View> playlistCreateHintRef;
    private static WeakReference<ImageView> playlistCreatePreviewRef;

    private static final int[] PICKER_SWATCHES = {-3726156, -1292135, -2414729, -770210, -1096636, -429290, -680437,
            -1591221, -8074218, -13652362, -15419226, -12004916, -16337196, -13728034, -12877066, -9675545, -7643914,
            -7629402};

    public static void showSubscriptionView(final Context context) {
        showSubscriptionView(context, null);
    }

    public static boolean showSubscriptionView(final Context context, final String pTrigger) {
        // The lighter pro-moment popup takes priority; the full paywall appears only when it
        // declines to show.
        if (ProMomentPopup.show(context, pTrigger)) {
            return true;
        }
        return showFullPaywall(context, pTrigger, true);
    }

    public static boolean showFullPaywall (final Context context, final String pTrigger, final boolean pCountTrigger) {
        boolean shown = false;
        try {
            Log.d(TAG, "showFullPaywall - " + pTrigger);
            // A null or blank trigger is recorded as "unknown", and the stored value is trimmed;
            // analytics below still receives the raw pTrigger.
            lastPaywallTrigger = (pTrigger == null || pTrigger.trim().isEmpty()) ? "unknown" : pTrigger.trim();
            LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            SubscriptionView subscriptionView = new SubscriptionView(context, lovelyCustomDialog);
            // Trigger-specific tailoring is optional: if it throws, the generic paywall is still
            // shown.
            try { subscriptionView.applyContextTrigger(pTrigger); } catch (Exception e) { e.printStackTrace(); }
            lovelyCustomDialog.setView(subscriptionView);
            lovelyCustomDialog.setCancelable(true);

            Dialog dialog = lovelyCustomDialog.show();
            // Reports true only if the dialog actually came up, so callers can tell a silent
            // failure from a shown paywall.
            shown = (dialog != null && dialog.isShowing());
            // Analytics is isolated so a logging failure cannot turn a shown paywall into a false
            // return.
            try {
                AnalyticsHelper.logSubscriptionViewed(context, pTrigger, "paywall", pCountTrigger);
            } catch (Exception loe) {
                loe.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    public static boolean showLifetimeView(final Context context, final String pTrigger) {
        try {
            // Lifetime offers need the billing manager, which only Main holds; any other context
            // falls back to the subscription flow.
            BillingHelper billingHelper = (context instanceof Main) ? ((Main) context).billingManager : null;
            if (billingHelper == null || !billingHelper.mayOfferLifetime()) return showSubscriptionView(context, pTrigger);

            final String trigger = (pTrigger == null || pTrigger.trim().isEmpty()) ? "unknown" : pTrigger.trim();
            // When lifetime is opened from the paywall banner, the paywall's own trigger is kept
            // so analytics still attributes the visit to what opened the paywall.
            lastPaywallTrigger = LIFETIME_FROM_PAYWALL.equals(trigger) ? lastPaywallTrigger : trigger;
            LovelyCustomDialog LCDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            LifetimeView lifetimeView = new LifetimeView(context, LCDialog);
            LCDialog.setView(lifetimeView);
            LCDialog.setCancelable(true);

            Dialog lifetimeDialog = LCDialog.show();
            boolean shown = (lifetimeDialog != null && lifetimeDialog.isShowing());
            // The lifetime view is logged only when it is really on screen, together with both the
            // direct trigger and the originating paywall trigger.
            if (shown) {
                try {
                    AnalyticsHelper.logLifetimeViewed(context, trigger, lastPaywallTrigger, lifetimeView.shownOffer());
                } catch (Exception loe) {
                    loe.printStackTrace();
                }
            }
            return shown;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building or showing the lifetime dialog threw, so the user still gets
        // a paywall.
        return showSubscriptionView(context, pTrigger);
    }

    public static void showUpsellNudge(final Context context, boolean isRadio) {
        int message = isRadio ? R.string.nudge_hear_528_message_radio : R.string.nudge_hear_528_message;
        try {
            showStyledPopup(context, R.drawable.mandala_small, null,
                    getStringByVersion(context, R.string.nudge_hear_528_title),
                    getStringByVersion(context, message),
                    getStringByVersion(context, R.string.nudge_hear_528_positive),
                    getStringByVersion(context, R.string.upsell_nudge_negative),
                    new Runnable() {
                        @Override
                        public void run() {
                            try { AnalyticsHelper.logUpsellNudgeDismissed(context, "see_pro"); } catch (Exception e) { e.printStackTrace(); }
                            try {
                                // Main with a menu opens the target frequency dialog; any other
                                // context, or Main without a menu, falls back to the paywall
                                // tagged "nudge".
                                if (context instanceof Main && ((Main) context).menuView != null) {
                                    ((Main) context).menuView.openTargetFrequencyDialog();
                                } else {
                                    AlertHelper.showSubscriptionView(context, "nudge");
                                }
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            try { AnalyticsHelper.logUpsellNudgeDismissed(context, "keep_listening"); } catch (Exception e) { e.printStackTrace(); }
                        }
                    },
                    true,
                    R.drawable.hero_pro);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSubscriptionThankYouView(final Context context) {
        showSubscriptionThankYouView(context, null, false);
    }

    public static void showSubscriptionThankYouView(final Context context, String pPurchaseToken, final boolean pIsLifetime) {
        try {
            // A null token becomes "" so ThankYouGate and markThanked never see null.
            String purchaseToken = pPurchaseToken == null ? "" : pPurchaseToken.trim();
            // The gate compares this token with the last thanked one and the stored flag, so one
            // purchase is thanked only once.
            boolean holder = ThankYouGate.shouldThank(purchaseToken,
                    MusicService.localDataBase.getString("thanked_purchase_token"),
                    MusicService.localDataBase.getBoolean("show_thank_you"));
            if (!holder) {
                Log.d(TAG, "dont showSubscriptionThankYouView (this purchase was thanked)");
                return;
            }

            // Returns before markThanked, so without a context this purchase stays un-thanked and
            // can be thanked on a later call.
            if (context == null) {
                Log.d(TAG, "showSubscriptionThankYouView: no context, keeping the flag");
                return;
            }

            // When no email is known yet, an Activity gets the post-purchase email step instead of
            // the card; the lifetime choice is kept in thankYouIsLifetime for that flow.
            if ((context instanceof Activity) && android.text.TextUtils.isEmpty(PulseIdentity.knownEmail())) {
                Log.d(TAG, "showSubscriptionThankYouView with email step");
                // Marked before the popup opens, so a second call for the same purchase is blocked
                // even if the email step is left unfinished.
                markThanked(purchaseToken);
                thankYouIsLifetime = pIsLifetime;
                showNewsletterPopup((Activity) context, EmailCaptureMode.POST_PURCHASE);
                return;
            }

            Log.d(TAG, "showSubscriptionThankYouView");
            markThanked(purchaseToken);
            showThankYouCard(context, pIsLifetime, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Recreating the Activity after the card is closed reloads the screen in
                        // its new purchased state.
                        if (context instanceof Activity) ((Activity) context).recreate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the non-cancelable thank-you card; onDismiss runs only from the call-to-action
     * button, never from back or outside taps.
     */
    public static void showThankYouCard(final Context context, final boolean lifetime, final Runnable onDismiss) {
        try {
            final LovelyCustomDialog lcd = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View root = LayoutInflater.from(context).inflate(R.layout.view_thank_you, null);
            int gold = ContextCompat.getColor(context, R.color.lifetime_gold);
            int onGold = ContextCompat.getColor(context, R.color.lifetime_on_gold);

            ImageView hero = (ImageView) root.findViewById(R.id.thanks_hero);
            hero.setImageResource(lifetime ? R.drawable.hero_lifetime : R.drawable.hero_pro);
            TextView title = (TextView) root.findViewById(R.id.thanks_title);
            title.setText(getStringByVersion(context, lifetime ? R.string.lifetime_thanks_title : R.string.subscribe_thanks_title));
            TextView body = (TextView) root.findViewById(R.id.thanks_body);
            body.setText(getStringByVersion(context, lifetime ? R.string.lifetime_thanks_message : R.string.subscribe_thanks_message));
            View ctaFrame = root.findViewById(R.id.thanks_cta_frame);
            TextView cta = (TextView) root.findViewById(R.id.thanks_cta);
            // Clipping to the outline keeps the button's background inside the frame's rounded
            // shape.
            ctaFrame.setClipToOutline(true);

            // Lifetime uses gold for the title, card background and row icons; subscription tints
            // the button frame with the app's primary color.
            if (lifetime) {
                title.setTextColor(gold);
                root.findViewById(R.id.thanks_card).setBackgroundResource(R.drawable.bg_thank_you_lifetime);
                android.content.res.ColorStateList goldTint = android.content.res.ColorStateList.valueOf(gold);
                int[] rows = {R.id.thanks_row_1, R.id.thanks_row_2, R.id.thanks_row_3};
                for (int rowId : rows) {
                    ((TextView) root.findViewById(rowId)).setCompoundDrawableTintList(goldTint);
                }
                cta.setTextColor(onGold);
            } else {
                ctaFrame.setBackgroundResource(R.drawable.white_rounded_more);
                ctaFrame.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Constants.primaryColor));
                // On a light primary color (luminance above 0.5) white text would be unreadable,
                // so the dark on-gold color is used instead.
                boolean brand = androidx.core.graphics.ColorUtils.calculateLuminance(Constants.primaryColor) > 0.5;
                cta.setTextColor(brand ? onGold : Color.WHITE);
            }

            cta.setOnClickListener(v -> {
                // The dismiss is guarded so onDismiss still runs if the dialog is already gone.
                try { lcd.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                if (onDismiss != null) onDismiss.run();
            });
            // The pop-in starts only when system animations are enabled; otherwise the hero stays
            // fully visible at normal scale.
            if (ValueAnimator.areAnimatorsEnabled()) {
                hero.setAlpha(0f);
                hero.setScaleX(0.86f);
                hero.setScaleY(0.86f);
                // Fades in from 86% scale after 120 ms over 480 ms, overshooting slightly before
                // settling at full size.
                hero.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setStartDelay(120).setDuration(480)
                        .setInterpolator(new OvershootInterpolator(1.4f))
                        .start();
            }

            lcd.setView(root);
            // Not cancelable, so the button is the only way out and onDismiss is never skipped.
            lcd.setCancelable(false);
            applyStandardDialogWidth(context, lcd.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty token is not stored, so the previously thanked token stays in place; the flag is
     * still set.
     */
    private static void markThanked(String purchaseToken) {
        if (!purchaseToken.isEmpty())
            MusicService.localDataBase.putString("thanked_purchase_token", purchaseToken);
        MusicService.localDataBase.putBoolean("show_thank_you", true);
    }

    /**
     * Defaults to a cancelable popup with no hero image.
     */
    public static void showStyledPopup(final Context context, @DrawableRes int icon, String iconUrl, String title, String messageString, String positiveText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable) {
        showStyledPopup(context,icon,iconUrl,title,messageString,positiveText,negativeText,positiveRunnable,negativeRunnable,true);
    }

    public static void showStyledPopup(final Context context, @DrawableRes int icon, String iconUrl, String title, String messageString, String positiveText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable, boolean cancelable) {
        showStyledPopup(context, icon, iconUrl, title, messageString, positiveText, negativeText, positiveRunnable, negativeRunnable, cancelable, 0);
    }

    /**
     * Positive and negative actions dismiss the dialog first and then run their callback; either
     * callback may be null.
     */
    public static void showStyledPopup(final Context context, @DrawableRes int icon, String iconUrl, String title, String messageString, String positiveText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable, boolean cancelable, @DrawableRes int heroDrawable) {
        try {
            final LovelyCustomDialog LCDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View popupMessageView = LayoutInflater.from(context).inflate(R.layout.view_styled_popup, null);

            ImageView iconIV = (ImageView) popupMessageView.findViewById(R.id.styled_popup_icon);

            try {
                ImageView heroIV = (ImageView) popupMessageView.findViewById(R.id.styled_popup_hero);
                // A nonzero hero drawable replaces the small icon; 0 keeps the icon layout.
                if (heroDrawable != 0 && heroIV != null) {
                    heroIV.setImageResource(heroDrawable);
                    heroIV.setVisibility(View.VISIBLE);
                    iconIV.setVisibility(View.GONE);
                }
            } catch (Exception ileot ) { ileot.printStackTrace(); }

            TextView titleTV = (TextView) popupMessageView.findViewById(R.id.styled_popup_title);
            TextView messageTV = (TextView) popupMessageView.findViewById(R.id.styled_popup_message);
            CustomButton positiveButton = (CustomButton) popupMessageView.findViewById(R.id.styled_popup_positive);
            TextView negativeButton = (TextView) popupMessageView.findViewById(R.id.styled_popup_negative);
            try {
                iconIV.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Constants.primaryColor));
            } catch (Exception ileot ) { ileot.printStackTrace(); }
            try {
                // The resource icon shows at once; when a URL is given Glide replaces it and falls
                // back to the icon, or to the station thumb when icon is 0.
                if (icon != 0) iconIV.setImageResource(icon);
                if (iconUrl != null && iconUrl.trim().length() > 0)
                    Glide.with(context).load(iconUrl).error( icon == 0 ? R.drawable.default_station_thumb : icon ).centerCrop().into(iconIV);
            } catch (Exception ileot ) { ileot.printStackTrace(); }
            // A null or blank title or message hides its view rather than leaving an empty gap.
            if (title != null && title.trim().length() > 0) titleTV.setText(title);
            else titleTV.setVisibility(View.GONE);
            if (messageString != null && messageString.trim().length() > 0) messageTV.setText(messageString);
            else messageTV.setVisibility(View.GONE);

            positiveButton.setText(positiveText);
            Design.styleConfirm(positiveButton);
            positiveButton.setAllCaps(false);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { LCDialog.dismiss(); } catch (Exception le) { le.printStackTrace(); }
                    if (positiveRunnable != null) positiveRunnable.run();
                }
            });

            // The negative button appears only with nonblank text; otherwise the popup has a
            // single action.
            if (negativeText != null && negativeText.trim().length() > 0) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(negativeText);
                negativeButton.setAllCaps(false);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try { LCDialog.dismiss(); } catch (Exception le) { le.printStackTrace(); }
                        if (negativeRunnable != null) negativeRunnable.run();
                    }
                });
            }

            LCDialog.setView(popupMessageView);
            LCDialog.setCancelable(cancelable);
            LCDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // compact footer-button variant of showStyledPopup
    public static void showCompactStyledPopup(final Context context, @DrawableRes int icon, String iconUrl, String title, String messageString, String positiveText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable) {
        try {
            final LovelyCustomDialog LCDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View popupMessageView = LayoutInflater.from(context).inflate(R.layout.view_styled_popup_compact, null);

            ImageView iconIV = (ImageView) popupMessageView.findViewById(R.id.styled_popup_icon);

            TextView titleTV = (TextView) popupMessageView.findViewById(R.id.styled_popup_title);
            TextView messageTV = (TextView) popupMessageView.findViewById(R.id.styled_popup_message);
            Button positiveButton = (Button) popupMessageView.findViewById(R.id.styled_popup_footer_positive);
            Button negativeButton = (Button) popupMessageView.findViewById(R.id.styled_popup_footer_negative);
            try {
                // Themes the footer pair together so negative and positive read as one button
                // group.
                ExtraViewThemeHandler.applyButtonGroupTheming(negativeButton, null, positiveButton, true);
            } catch (Exception ileot ) { ileot.printStackTrace(); }
            try {
                if (icon != 0) iconIV.setImageResource(icon);
                if (iconUrl != null && iconUrl.trim().length() > 0)
                    Glide.with(context).load(iconUrl).error( icon == 0 ? R.drawable.default_station_thumb : icon ).centerCrop().into(iconIV);
            } catch (Exception ileot ) { ileot.printStackTrace(); }
            if (title != null && title.trim().length() > 0) titleTV.setText(title);
            else titleTV.setVisibility(View.GONE);
            if (messageString != null && messageString.trim().length() > 0) messageTV.setText(messageString);
            else messageTV.setVisibility(View.GONE);

            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { LCDialog.dismiss(); } catch (Exception le) { le.printStackTrace(); }
                    if (positiveRunnable != null) positiveRunnable.run();
                }
            });

            // Unlike showStyledPopup, the negative button is always present and clickable; blank
            // text just keeps the layout's default label.
            if (negativeText != null && negativeText.trim().length() > 0) negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { LCDialog.dismiss(); } catch (Exception le) { le.printStackTrace(); }
                    if (negativeRunnable != null) negativeRunnable.run();
                }
            });

            LCDialog.setView(popupMessageView);
            LCDialog.setCancelable(true);
            applyStandardDialogWidth(context, LCDialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // gives the dialog window a transparent background inset horizontally by twice padding_large
    private static void applyStandardDialogWidth(Context context, Dialog dialog) {
        try {
            if (dialog != null && dialog.getWindow() != null) {
                // The inset is applied to both left and right, so each side loses twice
                // padding_large, e.g. 16 px padding gives a 32 px margin per side.
                int inset = context.getResources().getDimensionPixelSize(R.dimen.padding_large) * 2;
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.InsetDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT), inset, 0, inset, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes null for the final argument of the full overload.
     */
    public static void showImageChooserPopup(final Context context, Drawable currentImage, String title, String customLabel, String originalLabel, final Runnable customImageRunnable, final Runnable originalImageRunnable) {
        showImageChooserPopup(context, currentImage, title, customLabel, originalLabel, customImageRunnable, originalImageRunnable, null);
    }

}
