/*
 * Builds, themes and shows the app's popups as static helpers: paywalls and thank-you cards,
 * styled confirm popups, image choosers, settings sheets, cover editors, delete and backup
 * confirmations, email sign-in sheets, promo web dialogs and long-press context menus. Each method
 * inflates a layout or builds views in code, wraps them in a Lovely dialog or an AlertDialog,
 * tints them from Constants.primaryColor and the stored "main_theme_color", and wires clicks to
 * caller Runnables, Main or storage helpers. Static weak references and pending cover paths link
 * an open popup to results delivered later through onChooserOnlineArtResult,
 * onPlaylistCreateCoverPicked and onAlbumEditCoverPicked, and dismiss listeners clear them. Many
 * methods catch and print every Exception.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.List;
import objects.Skin;
import objects.SkinSelection;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import androidx.appcompat.widget.SwitchCompat;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import java.util.function.IntConsumer;
import managers.background.ArtFillMonitor;
import managers.callbacks.MusicCallback;
import managers.data.StorageHelper;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;
import objects.StreamingPlaylistItem;
import objects.VisualizerSettings;
import objects.VisualizerStyle;
import view.custom.ArtFillSheet;
import view.custom.BassVisualizer;
import view.custom.VisualizerPreviewView;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.widget.SeekBar;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import com.pelvinix.music_pitcher.AudioPlayer432;
import java.util.Locale;
import java.util.function.Consumer;
import managers.audioFx.StudioEngine;
import objects.TipsCatalog;
import view.custom.AdvancedAudioLink;
import view.custom.AudioLivePanel;
import view.tips.TipsActivity;
import android.content.DialogInterface;
import android.view.Gravity;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import java.io.File;
import java.util.ArrayList;
import managers.background.ArtistArtFetcher;
import objects.Song;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.Tag;
import view.custom.ColorPreviewView;
import view.custom.MetaDataView;
import view.custom.menu.BaseMenuSection;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.InputMethodManager;
import java.util.LinkedList;
import managers.data.GenreArtHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.PlaylistArtHelper;
import objects.GenreArtLogic;
import objects.PlayList;
import objects.PlaylistArtLogic;
import view.containers.ExtraViewContainer;
import android.text.BidiFormatter;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import managers.data.AlbumInfoHelper;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.SongDelete;
import managers.data.database.AlbumsInfoDatabase;
import objects.AlbumInfoLogic;
import view.adapters.list.AdvancedArrayAdapter;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;
import managers.background.ThreadPoolManager;
import objects.DesignPalette;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.RequestPasswordResetCallback;
import java.util.HashMap;
import java.util.Map;
import managers.pulse.AccountSignIn;
import managers.pulse.PulseTracker;
import objects.SignInPopupState;
import objects.SignInStep;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.RippleDrawable;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import managers.pulse.MobilePlanSync;
import objects.RadioBufferConfig;
import view.store.StoreColors;
import android.widget.ArrayAdapter;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import org.json.JSONObject;
import managers.audioFx.MediaActionHelper;
import managers.data.QueueHold;
import managers.data.SongsMetaDataHelper;
import managers.data.TabsManager;
import managers.data.TagWriter;
import managers.stream.StreamingPlaylistsManager;
import view.containers.SlidingUpPanelLayout;
import view.custom.AppEditsSheet;
import view.custom.BasePicker;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.util.TypedValue;
import managers.background.LyricsScraper;
import managers.stream.RadioApiHelper;
import objects.RadioApiMetadata;
import view.custom.ArtistBioView;

// static helper class to create and manage popups
public class AlertHelper {

    /**
     * Which surface opened the email capture form; decides the wording and the
     * analytics surface.
     */
    public enum EmailCaptureMode {
        /**
         * NEWSLETTER is the only mode that showNewsletterPopup treats as non-pro; every other mode
         * counts as a pro mode there. emailCaptureSurface turns each mode into the lowercase
         * surface tag sent to analytics and to the cloud function, for example PURCHASE_ABANDONED
         * becomes "purchase_abandoned".
         */
        NEWSLETTER,
        PRO_LINK,
        POST_PURCHASE,
        SIGN_IN,
        PURCHASE_ABANDONED
    }

    /**
     * Side of the square context-menu header art in dp; buildRoundedContextArt,
     * buildMonogramBitmap and loadContextHeaderArt size that art at 72 dp through contextHeaderPx.
     */
    private static final int CONTEXT_HEADER_ART_DP = 72;
    /**
     * Corner radius in dp of the rounded header art; buildRoundedContextArt rounds the art at 12
     * dp.
     */
    private static final int CONTEXT_HEADER_CORNER_DP = 12;
    /**
     * 1.7777778 is 16 divided by 9, the same width-to-height ratio that loadShowcaseHtml applies
     * when it sets a showcase WebView's height from its measured width.
     */
    private static final float SHOWCASE_ASPECT_RATIO = 1.7777778F;

    /**
     * Log tag: the class's fully qualified name, shared by every Log.d call in this class.
     */
    private static String TAG = AlertHelper.class.getName();

    /**
     * Written by showSubscriptionThankYouView just before it routes to the POST_PURCHASE email
     * popup, and read by showNewsletterPopup in that mode to choose the lifetime or the
     * subscription thank-you texts. It is not reset after use, so it holds the kind of the last
     * purchase that took that route.
     */
    static volatile boolean thankYouIsLifetime = false;

    /**
     * Trigger value that marks a lifetime offer opened from the paywall banner; when
     * showLifetimeView gets it, lastPaywallTrigger is left unchanged, so analytics can still see
     * which trigger opened the paywall before the banner was tapped.
     */
    public static final String LIFETIME_FROM_PAYWALL = "paywall_banner";

    /**
     * Trimmed trigger of the most recent paywall or lifetime view, or "unknown" when that trigger
     * was null or blank; volatile so a read from another thread sees the latest write.
     */
    public static volatile String lastPaywallTrigger = "unknown";

    /** Cached popup preview ImageView for the edit popup (for live cover updates). */
    private static WeakReference<ImageView> albumEditPreviewRef;
    // Refs so an async online-art lookup can refresh the preview image and
    // re-enable the "Find online" pill once it resolves. Weak refs so a
    // dismissed popup's views are not kept alive.
    private static WeakReference<TextView> chooserOnlinePillRef;
    private static WeakReference<ImageView> chooserPreviewRef;
    /** Pending album cover path while the popup is open. */
    private static String pendingAlbumCoverPath;
    /**
     * Source path of a cover picked for the open Create Playlist popup but not yet attached to a
     * playlist. showPlaylistCreatePopup resets it, onPlaylistCreateCoverPicked sets it, a
     * successful create clears it, and the popup's dismiss listener discards the file when it is
     * still set.
     */
    private static String pendingPlaylistCoverPath;
    /**
     * Weak references to the open Create Playlist popup's cover hint and preview;
     * onPlaylistCreateCoverPicked reads them to show the picked image, and the popup's dismiss
     * listener nulls both.
     */
    private static WeakReference<View> playlistCreateHintRef;
    private static WeakReference<ImageView> playlistCreatePreviewRef;

    /** Palette swatches shown in the color picker dialog. */
    private static final int[] PICKER_SWATCHES = {-3726156, -1292135, -2414729, -770210, -1096636, -429290, -680437,
            -1591221, -8074218, -13652362, -15419226, -12004916, -16337196, -13728034, -12877066, -9675545, -7643914,
            -7629402};

    /**
     * Shortcut with no trigger; it still gives the pro moment popup the first chance before the
     * full paywall.
     */
    public static void showSubscriptionView(final Context context) {
        showSubscriptionView(context, null);
    }

    /**
     * Returns true when something was shown. ProMomentPopup.show gets the first chance and, when
     * it shows, the full paywall is skipped; otherwise the full paywall opens with pCountTrigger
     * true, so this trigger is counted in the analytics call.
     */
    public static boolean showSubscriptionView(final Context context, final String pTrigger) {
        if (ProMomentPopup.show(context, pTrigger)) {
            return true;
        }
        return showFullPaywall(context, pTrigger, true);
    }

    /**
     * Returns whether the paywall dialog ended up visible, and false when anything threw before
     * that was known.
     */
    public static boolean showFullPaywall (final Context context, final String pTrigger, final boolean pCountTrigger) {
        boolean shown = false;
        try {
            Log.d(TAG, "showFullPaywall - " + pTrigger);
            // Normalises the trigger before storing it: null or "  " becomes "unknown", " settings
            // " becomes "settings". The raw pTrigger, not this value, is what goes to the view and
            // to analytics below.
            lastPaywallTrigger = (pTrigger == null || pTrigger.trim().isEmpty()) ? "unknown" : pTrigger.trim();
            LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            SubscriptionView subscriptionView = new SubscriptionView(context, lovelyCustomDialog);
            // A failure while tailoring the view to the trigger is printed and ignored, so the
            // paywall still opens with its default content.
            try { subscriptionView.applyContextTrigger(pTrigger); } catch (Exception e) { e.printStackTrace(); }
            lovelyCustomDialog.setView(subscriptionView);
            lovelyCustomDialog.setCancelable(true);

            Dialog dialog = lovelyCustomDialog.show();
            // A null dialog, or one that is not showing, counts as not shown.
            shown = (dialog != null && dialog.isShowing());
            try {
                // The view event is logged after show() whatever shown came out as; it has its own
                // catch, so a logging failure cannot change the returned value.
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
            BillingHelper billingHelper = (context instanceof Main) ? ((Main) context).billingManager : null;
            // billingHelper is null outside Main; without it, or when mayOfferLifetime() is false,
            // the user is sent to the regular subscription flow with the same trigger instead of
            // the lifetime view.
            if (billingHelper == null || !billingHelper.mayOfferLifetime()) return showSubscriptionView(context, pTrigger);

            // Same normalisation as showFullPaywall: null or blank becomes "unknown", anything
            // else is trimmed.
            final String trigger = (pTrigger == null || pTrigger.trim().isEmpty()) ? "unknown" : pTrigger.trim();
            // Example: a paywall opened with "settings" stores "settings"; tapping its lifetime
            // banner calls here with "paywall_banner", which leaves "settings" in place, and
            // logLifetimeViewed then receives both "paywall_banner" and "settings".
            lastPaywallTrigger = LIFETIME_FROM_PAYWALL.equals(trigger) ? lastPaywallTrigger : trigger;
            LovelyCustomDialog LCDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            LifetimeView lifetimeView = new LifetimeView(context, LCDialog);
            LCDialog.setView(lifetimeView);
            LCDialog.setCancelable(true);

            Dialog lifetimeDialog = LCDialog.show();
            boolean shown = (lifetimeDialog != null && lifetimeDialog.isShowing());
            // The lifetime view is logged only when its dialog is actually visible, together with
            // the offer the view reports showing.
            if (shown) {
                try {
                    AnalyticsHelper.logLifetimeViewed(context, trigger, lastPaywallTrigger, lifetimeView.shownOffer());
                } catch (Exception loe) {
                    loe.printStackTrace();
                }
            }
            // A dialog that did not show returns false here without any fallback; only an
            // exception reaches the subscription fallback below.
            return shown;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building or showing the lifetime view threw.
        return showSubscriptionView(context, pTrigger);
    }

    /**
     * Radio playback gets its own message text; everything else in the nudge is shared. The popup
     * is cancelable and shows the pro hero image in place of the small icon.
     */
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
                            // The positive choice logs "see_pro", then opens the target frequency
                            // dialog when the context is Main with a menu view, or the
                            // subscription view with trigger "nudge" otherwise; logging and
                            // navigation have separate catches, so a failed log does not block
                            // navigation.
                            try { AnalyticsHelper.logUpsellNudgeDismissed(context, "see_pro"); } catch (Exception e) { e.printStackTrace(); }
                            try {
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
                            // The negative choice only logs "keep_listening"; showStyledPopup has
                            // already dismissed the popup before this runs.
                            try { AnalyticsHelper.logUpsellNudgeDismissed(context, "keep_listening"); } catch (Exception e) { e.printStackTrace(); }
                        }
                    },
                    true,
                    R.drawable.hero_pro);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thanks without a purchase token and as a subscription, not a lifetime purchase.
     */
    public static void showSubscriptionThankYouView(final Context context) {
        showSubscriptionThankYouView(context, null, false);
    }

    public static void showSubscriptionThankYouView(final Context context, String pPurchaseToken, final boolean pIsLifetime) {
        try {
            // A null token becomes "", which markThanked then keeps out of storage.
            String purchaseToken = pPurchaseToken == null ? "" : pPurchaseToken.trim();
            // ThankYouGate decides from this purchase's token, the last thanked token and the
            // stored "show_thank_you" flag whether to thank; when it says no, nothing is shown and
            // nothing is stored.
            boolean holder = ThankYouGate.shouldThank(purchaseToken,
                    MusicService.localDataBase.getString("thanked_purchase_token"),
                    MusicService.localDataBase.getBoolean("show_thank_you"));
            if (!holder) {
                Log.d(TAG, "dont showSubscriptionThankYouView (this purchase was thanked)");
                return;
            }

            // The context check sits after the gate but before markThanked, so without a context
            // nothing is stored and a later call can still show the thanks.
            if (context == null) {
                Log.d(TAG, "showSubscriptionThankYouView: no context, keeping the flag");
                return;
            }

            // With an Activity and no known email, the email capture sheet replaces the card: the
            // purchase is marked thanked, the lifetime flag is left for showNewsletterPopup, and
            // POST_PURCHASE mode shows the thank-you text above the email form.
            if ((context instanceof Activity) && android.text.TextUtils.isEmpty(PulseIdentity.knownEmail())) {
                Log.d(TAG, "showSubscriptionThankYouView with email step");
                markThanked(purchaseToken);
                thankYouIsLifetime = pIsLifetime;
                showNewsletterPopup((Activity) context, EmailCaptureMode.POST_PURCHASE);
                return;
            }

            Log.d(TAG, "showSubscriptionThankYouView");
            // Marked before the card is shown, so the stored token and flag are already updated by
            // the time any later call reaches the gate.
            markThanked(purchaseToken);
            // The card's onDismiss recreates an Activity context once the CTA has closed the card;
            // other contexts just see the card close.
            showThankYouCard(context, pIsLifetime, new Runnable() {
                @Override
                public void run() {
                    try {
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
     * Lifetime purchases get the lifetime hero, a gold title, the gold card background and gold
     * tints on the three benefit rows; subscriptions get the pro hero and a CTA filled with the
     * theme primary. The card is not cancelable, so the CTA is the only way out: it dismisses
     * first, then runs onDismiss when one is given.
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
            // Clips the CTA frame's content to its background outline, so the rounded background
            // set below also trims whatever the frame draws.
            ctaFrame.setClipToOutline(true);

            if (lifetime) {
                title.setTextColor(gold);
                root.findViewById(R.id.thanks_card).setBackgroundResource(R.drawable.bg_thank_you_lifetime);
                android.content.res.ColorStateList goldTint = android.content.res.ColorStateList.valueOf(gold);
                int[] rows = {R.id.thanks_row_1, R.id.thanks_row_2, R.id.thanks_row_3};
                for (int rowId : rows) {
                    ((TextView) root.findViewById(rowId)).setCompoundDrawableTintList(goldTint);
                }
                // Text on the gold lifetime CTA uses the matching on-gold colour.
                cta.setTextColor(onGold);
            } else {
                ctaFrame.setBackgroundResource(R.drawable.white_rounded_more);
                ctaFrame.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Constants.primaryColor));
                // Picks the CTA text colour by the primary's luminance: above 0.5, for example
                // white at 1.0, the dark on-gold colour is used; at or below it, for example a
                // deep blue near 0.05, the text is white.
                boolean brand = androidx.core.graphics.ColorUtils.calculateLuminance(Constants.primaryColor) > 0.5;
                cta.setTextColor(brand ? onGold : Color.WHITE);
            }

            cta.setOnClickListener(v -> {
                try { lcd.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                if (onDismiss != null) onDismiss.run();
            });
            // When system animations are off, the hero keeps the alpha and scale from the layout;
            // otherwise it starts transparent at 86% size and grows to full size over 480 ms after
            // a 120 ms delay, overshooting with tension 1.4.
            if (ValueAnimator.areAnimatorsEnabled()) {
                hero.setAlpha(0f);
                hero.setScaleX(0.86f);
                hero.setScaleY(0.86f);
                hero.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setStartDelay(120).setDuration(480)
                        .setInterpolator(new OvershootInterpolator(1.4f))
                        .start();
            }

            lcd.setView(root);
            lcd.setCancelable(false);
            // show() returns the built Dialog, whose window then gets the standard side inset.
            applyStandardDialogWidth(context, lcd.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the token only when it is non-empty, so an empty token cannot overwrite an earlier
     * one; "show_thank_you" is set to true in both cases.
     */
    private static void markThanked(String purchaseToken) {
        if (!purchaseToken.isEmpty())
            MusicService.localDataBase.putString("thanked_purchase_token", purchaseToken);
        MusicService.localDataBase.putBoolean("show_thank_you", true);
    }

    /**
     * Cancelable popup without a hero image.
     */
    public static void showStyledPopup(final Context context, @DrawableRes int icon, String iconUrl, String title, String messageString, String positiveText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable) {
        showStyledPopup(context,icon,iconUrl,title,messageString,positiveText,negativeText,positiveRunnable,negativeRunnable,true);
    }

    /**
     * No hero image: heroDrawable 0 keeps the small round icon.
     */
    public static void showStyledPopup(final Context context, @DrawableRes int icon, String iconUrl, String title, String messageString, String positiveText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable, boolean cancelable) {
        showStyledPopup(context, icon, iconUrl, title, messageString, positiveText, negativeText, positiveRunnable, negativeRunnable, cancelable, 0);
    }

    /**
     * Title and message are hidden when null or blank; the positive button always shows
     * positiveText; the negative button is made visible only when negativeText is non-blank,
     * otherwise the layout's own visibility applies. Each button dismisses the popup before
     * running its Runnable, and a null Runnable just closes it.
     */
    public static void showStyledPopup(final Context context, @DrawableRes int icon, String iconUrl, String title, String messageString, String positiveText, String negativeText, final Runnable positiveRunnable, final Runnable negativeRunnable, boolean cancelable, @DrawableRes int heroDrawable) {
        try {
            final LovelyCustomDialog LCDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View popupMessageView = LayoutInflater.from(context).inflate(R.layout.view_styled_popup, null);

            ImageView iconIV = (ImageView) popupMessageView.findViewById(R.id.styled_popup_icon);

            try {
                ImageView heroIV = (ImageView) popupMessageView.findViewById(R.id.styled_popup_hero);
                // A non-zero hero replaces the round icon: the hero becomes visible and the icon
                // gone; a layout without the hero view keeps the icon.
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
                // The icon's background is tinted with the theme primary before any image is set
                // on top of it.
                iconIV.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Constants.primaryColor));
            } catch (Exception ileot ) { ileot.printStackTrace(); }
            try {
                // A resource icon is set at once; a non-blank URL then loads over it through
                // Glide, centre-cropped, with the icon, or the default station thumb when icon is
                // 0, as the error image.
                if (icon != 0) iconIV.setImageResource(icon);
                if (iconUrl != null && iconUrl.trim().length() > 0)
                    Glide.with(context).load(iconUrl).error( icon == 0 ? R.drawable.default_station_thumb : icon ).centerCrop().into(iconIV);
            } catch (Exception ileot ) { ileot.printStackTrace(); }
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
                    // Dismissing comes first and its failure is only printed, so the Runnable
                    // still runs.
                    try { LCDialog.dismiss(); } catch (Exception le) { le.printStackTrace(); }
                    if (positiveRunnable != null) positiveRunnable.run();
                }
            });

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
        // Unlike showStyledPopup, both footer buttons stay visible and wired: a blank negativeText
        // keeps the layout's label on the negative button, which then closes the popup and runs
        // negativeRunnable when given. The popup is always cancelable and gets the standard side
        // inset.
        try {
            final LovelyCustomDialog LCDialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View popupMessageView = LayoutInflater.from(context).inflate(R.layout.view_styled_popup_compact, null);

            ImageView iconIV = (ImageView) popupMessageView.findViewById(R.id.styled_popup_icon);

            TextView titleTV = (TextView) popupMessageView.findViewById(R.id.styled_popup_title);
            TextView messageTV = (TextView) popupMessageView.findViewById(R.id.styled_popup_message);
            Button positiveButton = (Button) popupMessageView.findViewById(R.id.styled_popup_footer_positive);
            Button negativeButton = (Button) popupMessageView.findViewById(R.id.styled_popup_footer_negative);
            try {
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
                // Example: if padding_large resolves to 24 px, the inset is 48 px on the left and
                // on the right and 0 at top and bottom, with a transparent fill so only the
                // dialog's own view shows. A null dialog or window is left alone.
                int inset = context.getResources().getDimensionPixelSize(R.dimen.padding_large) * 2;
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.InsetDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT), inset, 0, inset, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-button chooser without the "Find online" pill: passing null keeps the pill hidden.
     */
    public static void showImageChooserPopup(final Context context, Drawable currentImage, String title, String customLabel, String originalLabel, final Runnable customImageRunnable, final Runnable originalImageRunnable) {
        showImageChooserPopup(context, currentImage, title, customLabel, originalLabel, customImageRunnable, originalImageRunnable, null);
    }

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
        // Both footer buttons dismiss the popup before running their Runnable; the close icon,
        // when the layout has one, only dismisses. The popup is cancelable and drawn almost full
        // width through applyWideDialogWidth.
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
                // A stored theme of 0 means dark. The card becomes an 8% blend from the theme base
                // toward the primary: with base #1A1A1A and a primary of 0xFFFF0000 the channels
                // come out near 0x2C, 0x17, 0x17. A primary of 0 is replaced by a fixed grey
                // before blending.
                int themeColor = MusicService.localDataBase.getInt("main_theme_color");
                boolean isDark = (themeColor == 0);
                int pc = (Constants.primaryColor != 0) ? Constants.primaryColor : 0xFF969494;
                int cardBase = isDark ? Color.parseColor("#1A1A1A") : Color.parseColor("#F7F7F7");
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
                // A null currentImage shows the platform gallery icon rather than an empty
                // preview.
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

            // The title fills the message line; a null or blank title hides it.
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
                        // mutate() gives this pill its own copy of the background drawable, so the
                        // tint does not spread to other views that share the same resource.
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
                            // Each tap overwrites the static refs, so only the most recently
                            // tapped chooser is updated by onChooserOnlineArtResult; the pill
                            // stays disabled until that method runs.
                            chooserOnlinePillRef = new WeakReference<>(onlinePill);
                            chooserPreviewRef = new WeakReference<>(preview);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onFindOnline.run();
                    }
                });
            }

            // A blank label keeps the layout's text on that button; the same holds for removeLabel
            // below.
            if (chooseLabel != null && chooseLabel.trim().length() > 0) {
                positiveButton.setText(chooseLabel);
            }
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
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
                        dialog.dismiss();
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
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            if (closeButton != null) {
                closeButton.setOnClickListener(closeListener);
            }

            dialog.setView(view);
            dialog.setCancelable(true);
            Dialog builtDialog = dialog.show();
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
        // Decodes the whole file with BitmapFactory on the calling thread and swaps it into the
        // preview; a null path or an undecodable file leaves the old preview. The pill is restored
        // either way, so the user can search again. It touches views, so it has to run on the main
        // thread. The refs are not cleared here.
        try {
            ImageView preview = chooserPreviewRef != null ? chooserPreviewRef.get() : null;
            if (preview != null && newFilePath != null) {
                Bitmap bmp = BitmapFactory.decodeFile(newFilePath);
                if (bmp != null) {
                    preview.setImageBitmap(bmp);
                }
            }
            TextView pill = chooserOnlinePillRef != null ? chooserOnlinePillRef.get() : null;
            if (pill != null) {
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
        // Package-private, so other classes in managers.UI can call it. Example: with
        // padding_medium at 16 px the window keeps 16 px free on each side, against twice
        // padding_large in applyStandardDialogWidth.
        try {
            if (dialog == null || dialog.getWindow() == null) return;
            int sidePadding = ctx.getResources().getDimensionPixelSize(R.dimen.padding_medium);
            Window window = dialog.getWindow();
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
                // The address is pre-filled only for a user PulseIdentity reports as signed in,
                // and only when that Parse user has a non-blank email; the user can still edit it.
                ParseUser currentUser = PulseIdentity.isSignedIn()
                        ? ParseUser.getCurrentUser() : null;
                if (currentUser != null && currentUser.getEmail() != null
                        && !currentUser.getEmail().trim().isEmpty()) {
                    emailField.setText(currentUser.getEmail());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Default severity = medium. Repaint chips when the user taps each one.
            final String[] severity = new String[]{"medium"};
            // chips and chipValues are parallel arrays: index 0 is low, 1 medium, 2 high. The
            // severity lives in a one-element array so the anonymous listeners can both read and
            // change it.
            final TextView[] chips = new TextView[]{chipLow, chipMedium, chipHigh};
            final String[] chipValues = new String[]{"low", "medium", "high"};
            final Runnable refreshChips = new Runnable() {
                @Override
                public void run() {
                    int accent = Constants.primaryColor;
                    // Unselected chips are tinted with the primary darkened 55% toward black and
                    // drawn at alpha 0.6; for a primary of 0xFF8040C0 that tint is about
                    // 0xFF391C56. The selected chip gets the plain primary at full alpha.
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
                        chips[i].setAlpha(selected ? 1.0F : 0.6F);
                    }
                }
            };
            for (int i = 0; i < chips.length; i++) {
                final int idx = i;
                chips[idx].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a chip stores the value at the same index in chipValues, then
                        // repaints every chip.
                        severity[0] = chipValues[idx];
                        refreshChips.run();
                    }
                });
            }
            // Paints the starting state once, with the medium chip selected, before the popup is
            // shown.
            refreshChips.run();

            // Theme cancel + send as a group.
            try {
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
                    // The email fallback sends the fields as typed, untrimmed, and does not close
                    // the popup.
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
                    // Validation runs in order: description present, email present, email format.
                    // The first failure marks that field with an error, focuses it and returns
                    // without sending anything.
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
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        emailField.setError(getStringByVersion(context, R.string.feedback_email_invalid));
                        emailField.requestFocus();
                        return;
                    }
                    try {
                        // The send button stays disabled while the save is in flight, so a second
                        // tap cannot start a second report; only the failure paths enable it
                        // again.
                        sendButton.setEnabled(false);
                        // Builds the Parse row described in the Javadoc; "platform" is always
                        // "android", and "user" is set only for a signed-in user.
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
                        if (currentUser != null) {
                            pointer.put("user", currentUser);
                        }
                        pointer.put("platform", "android");
                        pointer.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // On success the thanks toast is shown and the popup closed; on
                                // failure the button is enabled again and the server's message is
                                // shown, or the generic error when that message is null or blank.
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
                                    if (msg == null || msg.trim().isEmpty()) {
                                        msg = getStringByVersion(context, R.string.feedback_error_generic);
                                    }
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (Exception e) {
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
            // The popup is cancelable and drawn almost full width.
            applyWideDialogWidth(context, dialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole skins sheet in code inside a ScrollView: a title row, a subtitle, a grid of
     * skin cards two per row followed by the save-current tile, and an inflated footer with reset
     * and close. Locked items send the user to the subscription view with trigger "skins";
     * unlocked taps close the sheet and act.
     */
    public static void showSkinsPopup(final Context context) {
        try {
            final Main main = findMain(context);
            // With no stored preference the dark theme is assumed
            boolean dark = MusicService.localDataBase == null || MusicService.localDataBase.getInt("main_theme_color") == 0;
            // locked is true only when neither pro nor a subscription is active; free skins stay
            // usable even then.
            final boolean locked = !Constants.proActivated && !Constants.subscriptionActivated;
            float density = context.getResources().getDisplayMetrics().density;

            // Tile colours for the dark and light themes: card fill, card stroke, main text and
            // secondary text, picked once and passed to every tile builder.
            int cardBg = dark ? 0xFF1F1730 : 0xFFF2ECF7;
            int stroke = dark ? 0xFF2C2340 : 0xFFE7DCEF;
            int textHi = dark ? 0xFFF4EEF8 : 0xFF1C1424;
            int textMid = dark ? 0xFFB6A9C6 : 0xFF5C4F6B;

            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            ScrollView scrollView = new ScrollView(context);
            scrollView.setVerticalScrollBarEnabled(false);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.bg_styled_popup);
            int pad = (int) (18 * density);
            root.setPadding(pad, pad, pad, pad);
            // The padded LinearLayout is the ScrollView's only child, which a ScrollView requires.
            scrollView.addView(root);

            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.ic_palette);
            icon.setColorFilter(Color.WHITE);
            int iconSize = (int) (22 * density);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.setMarginEnd((int) (8 * density));
            titleRow.addView(icon, iconParams);

            TextView title = new TextView(context);
            title.setText(getStringByVersion(context, R.string.skins_title));
            title.setTextColor(Color.WHITE);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(16);
            titleRow.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(titleRow);

            TextView subtitle = new TextView(context);
            subtitle.setText(getStringByVersion(context, R.string.skins_subtitle));
            subtitle.setTextColor(Color.WHITE);
            subtitle.setAlpha(0.72f);
            subtitle.setTextSize(12);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subParams.topMargin = (int) (6 * density);
            subParams.bottomMargin = (int) (12 * density);
            root.addView(subtitle, subParams);

            List<Skin> skins = SkinManager.allSkins();
            // Index of the skin that matches the stored colours, or -1 when none does or the
            // lookup fails; the card at that index gets the active stroke and check mark.
            int activeIndex = currentSkinIndex(skins);
            LinearLayout row = null;

            // Two tiles per row; the extra last slot holds the "save current skin" tile
            for (int i = 0; i < skins.size() + 1; i++) {
                // Each even index starts a new row. Example: with 5 skins, i runs from 0 to 5,
                // rows start at 0, 2 and 4, and the save tile at i = 5 shares the third row with
                // skin 4.
                if (i % 2 == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowParams.bottomMargin = (int) (10 * density);
                    root.addView(row, rowParams);
                }

                View tile;
                // The index one past the last skin is the save tile; locked users are sent to the
                // subscription view, the others get the name prompt.
                if (i == skins.size()) {
                    tile = buildSaveSkinTile(context, density, cardBg, stroke, textHi, textMid, locked);
                    tile.setOnClickListener(v -> {
                        try {
                            dialog.dismiss();
                            if (locked) {
                                if (main != null && main.extraViewContainer != null) {
                                    main.extraViewContainer.initSubscriptionView("skins");
                                }
                            } else {
                                promptSaveCurrentSkin(context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    Skin skin = skins.get(i);
                    // A skin is locked only when the sheet is locked and the skin is not free.
                    boolean skinLocked = locked && !skin.free;
                    // Built-in skins get no delete action, so buildSkinCard shows no delete icon
                    // for them.
                    Runnable deleteAction = skin.builtIn ? null : () -> {
                        try {
                            dialog.dismiss();
                            // Deleting asks for confirmation in a compact popup; confirming
                            // deletes the skin, toasts and reopens the sheet, and cancelling also
                            // reopens it, so the user returns to the sheet either way.
                            showCompactStyledPopup(context, R.drawable.ic_delete, null,
                                    context.getString(R.string.skins_delete_title, skin.name),
                                    context.getString(R.string.skins_delete_message),
                                    context.getString(R.string.skins_delete),
                                    context.getString(android.R.string.cancel), () -> {
                                        SkinManager.deleteSavedSkin(skin.name);
                                        Toast.makeText(context, R.string.skins_deleted, Toast.LENGTH_SHORT).show();
                                        showSkinsPopup(context);
                                    }, () -> showSkinsPopup(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                    // The card whose index equals activeIndex is drawn as active.
                    tile = buildSkinCard(context, density, skin, cardBg, stroke, textHi, textMid, skinLocked,
                            i == activeIndex, deleteAction);
                    tile.setOnClickListener(v -> {
                        if (skinLocked) {
                            try {
                                dialog.dismiss();
                                if (main != null && main.extraViewContainer != null) {
                                    main.extraViewContainer.initSubscriptionView("skins");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        try {
                            dialog.dismiss();
                            if (main != null) {
                                // The skin is applied only when a Main was found in the context
                                // chain; the toast shows either way.
                                SkinManager.applySkin(main, skin);
                            }
                            Toast.makeText(context, context.getString(R.string.skin_applied, skin.name),
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                // True only when the save tile starts a row on its own. Example: with 4 skins the
                // save tile sits at i = 4, which is even, so it wraps its height and a weighted
                // spacer fills the other half of the row.
                boolean lonelySaveTile = (i == skins.size()) && (i % 2 == 0);
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                        0, lonelySaveTile ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // Margins leave 5 dp on each side of the middle, 10 dp between the two tiles of a
                // row, and none at the outer edges.
                tileParams.setMarginStart((int) ((i % 2 == 0 ? 0 : 5) * density));
                tileParams.setMarginEnd((int) ((i % 2 == 0 ? 5 : 0) * density));
                tile.setLayoutParams(tileParams);
                row.addView(tile);

                if (lonelySaveTile) {
                    View spacer = new View(context);
                    row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
                }
            }

            View footer = LayoutInflater.from(context).inflate(R.layout.view_skins_footer, root, false);
            LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footParams.topMargin = (int) (6 * density);
            root.addView(footer, footParams);

            // The footer's reset and close labels are set here, and the pair is themed like the
            // other footer buttons.
            android.widget.TextView resetButton = footer.findViewById(R.id.skins_reset);
            android.widget.TextView closeButton = footer.findViewById(R.id.skins_close);
            resetButton.setText(getStringByVersion(context, R.string.skins_reset));
            closeButton.setText(getStringByVersion(context, R.string.close));
            ExtraViewThemeHandler.applyButtonGroupTheming(resetButton, null, closeButton, true);

            resetButton.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    showCompactStyledPopup(context, R.drawable.ic_palette, null,
                            getStringByVersion(context, R.string.skins_reset_title),
                            getStringByVersion(context, R.string.skins_reset_message),
                            getStringByVersion(context, R.string.skins_reset),
                            context.getString(android.R.string.cancel), () -> {
                                // The toast shows only when a Main was found and
                                // resetToOriginalLook reports success.
                                if (main != null && SkinManager.resetToOriginalLook(main)) {
                                    Toast.makeText(context, R.string.skins_reset_done, Toast.LENGTH_SHORT).show();
                                }
                            }, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            closeButton.setOnClickListener(v -> dialog.dismiss());

            dialog.setView(scrollView);
            dialog.setCancelable(true);
            Dialog shownDialog = dialog.show();
            applyWideDialogWidth(context, shownDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one skin card: a 58 dp preview strip in the skin's dark or light background holding a
     * "432" sample in the skin's primary and three colour dots, then a name row. The row ends with
     * a PRO badge when locked, otherwise a check when active, plus a delete button when
     * deleteAction is given.
     */
    private static View buildSkinCard(Context context, float density, Skin skin, int cardBg, int stroke,
            int textHi, int textMid, boolean locked, boolean active, final Runnable deleteAction) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(cardBg);
        // Only the active card is outlined in the skin's own primary; the others use the shared
        // stroke colour.
        cardBackground.setStroke((int) (1 * density), active ? skin.primary : stroke);
        cardBackground.setCornerRadius(14 * density);
        card.setBackground(cardBackground);
        card.setClickable(true);
        card.setFocusable(true);
        int pad = (int) (10 * density);
        card.setPadding(pad, pad, pad, pad);

        FrameLayout previewFrame = new FrameLayout(context);
        GradientDrawable frameBackground = new GradientDrawable();
        frameBackground.setColor(skin.dark ? 0xFF0D0A11 : 0xFFFFFFFF);
        frameBackground.setCornerRadius(10 * density);
        previewFrame.setBackground(frameBackground);
        card.addView(previewFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (58 * density)));

        TextView sample = new TextView(context);
        sample.setText("432");
        sample.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        sample.setTextSize(16);
        sample.setTextColor(skin.primary);
        FrameLayout.LayoutParams sampleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sampleParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        sampleParams.setMarginStart(pad);
        sample.setLayoutParams(sampleParams);
        previewFrame.addView(sample);

        LinearLayout swatches = new LinearLayout(context);
        swatches.setOrientation(LinearLayout.HORIZONTAL);
        swatches.setGravity(android.view.Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams swatchesParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        swatchesParams.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
        swatchesParams.setMarginEnd(pad);
        swatches.setLayoutParams(swatchesParams);
        // The three dots follow this order: primary, media, widget.
        int[] colors = {skin.primary, skin.media, skin.widget};
        for (int color : colors) {
            View dot = new View(context);
            GradientDrawable dotBackground = new GradientDrawable();
            dotBackground.setShape(GradientDrawable.OVAL);
            dotBackground.setColor(color);
            // A 1 dp white ring at alpha 0x33, 51 of 255, keeps dark dots visible on the dark
            // preview.
            dotBackground.setStroke((int) (1 * density), 0x33FFFFFF);
            dot.setBackground(dotBackground);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                    (int) (14 * density), (int) (14 * density));
            dotParams.setMarginStart((int) (4 * density));
            dot.setLayoutParams(dotParams);
            swatches.addView(dot);
        }
        previewFrame.addView(swatches);

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameRowParams.topMargin = (int) (8 * density);
        card.addView(nameRow, nameRowParams);

        TextView name = new TextView(context);
        name.setText(skin.name);
        name.setTextColor(textHi);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextSize(12.5f);
        name.setMaxLines(1);
        nameRow.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The PRO badge takes priority over the check mark, so a locked card never shows the
        // active check.
        if (locked) {
            TextView badge = new TextView(context);
            badge.setText(context.getString(R.string.pro));
            badge.setAllCaps(true);
            badge.setTextColor(0xFFE7B84B);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setTextSize(9);
            badge.setLetterSpacing(0.08f);
            int badgePadV = (int) (2 * density);
            int badgePadH = (int) (7 * density);
            badge.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(0x33E7B84B);
            badgeBackground.setStroke((int) (1 * density), 0x88E7B84B);
            // A 999 dp radius is larger than any badge height, so the badge is drawn as a full
            // pill.
            badgeBackground.setCornerRadius(999 * density);
            badge.setBackground(badgeBackground);
            nameRow.addView(badge);
        } else if (active) {
            ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_check);
            check.setColorFilter(skin.primary);
            int checkSize = (int) (16 * density);
            nameRow.addView(check, new LinearLayout.LayoutParams(checkSize, checkSize));
        }

        if (deleteAction != null) {
            ImageView delete = new ImageView(context);
            delete.setImageResource(R.drawable.ic_delete);
            delete.setColorFilter(textMid);
            int delPad = (int) (7 * density);
            delete.setPadding(delPad, delPad, delPad, delPad);
            delete.setBackgroundResource(R.drawable.bg_eq_chip);
            // The delete button names the skin for screen readers.
            delete.setContentDescription(context.getString(R.string.skins_delete_cd, skin.name));
            delete.setOnClickListener(v -> deleteAction.run());
            int deleteSize = (int) (30 * density);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(deleteSize, deleteSize);
            deleteParams.setMarginStart((int) (6 * density));
            nameRow.addView(delete, deleteParams);
        }

        return card;
    }

    /**
     * Same card shell as buildSkinCard, but the preview is a dashed outline with a round "+" in
     * the theme primary, the name may take two lines, and the tile carries its own content
     * description; locked tiles show the PRO badge.
     */
    private static View buildSaveSkinTile(Context context, float density, int cardBg, int stroke,
            int textHi, int textMid, boolean locked) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(cardBg);
        cardBackground.setStroke((int) (1 * density), stroke);
        cardBackground.setCornerRadius(14 * density);
        card.setBackground(cardBackground);
        card.setClickable(true);
        card.setFocusable(true);
        card.setContentDescription(getStringByVersion(context, R.string.skins_save_current));
        int pad = (int) (10 * density);
        card.setPadding(pad, pad, pad, pad);

        FrameLayout previewFrame = new FrameLayout(context);
        GradientDrawable previewBackground = new GradientDrawable();
        previewBackground.setColor(0x0FFFFFFF);
        previewBackground.setCornerRadius(10 * density);
        // The dash stroke keeps the primary's RGB and forces alpha 0xAA, so 0xFF3366CC becomes
        // 0xAA3366CC; dashes are 6 dp long with 4 dp gaps and the stroke is 1.5 dp wide.
        previewBackground.setStroke((int) (1.5f * density), (Constants.primaryColor & 0x00FFFFFF) | 0xAA000000,
                6 * density, 4 * density);
        previewFrame.setBackground(previewBackground);
        card.addView(previewFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (58 * density)));

        TextView plus = new TextView(context);
        plus.setText("+");
        plus.setGravity(android.view.Gravity.CENTER);
        plus.setTextColor(0xFFFFFFFF);
        plus.setTypeface(null, Typeface.BOLD);
        plus.setTextSize(18);
        plus.setIncludeFontPadding(false);
        GradientDrawable plusBackground = new GradientDrawable();
        plusBackground.setShape(GradientDrawable.OVAL);
        plusBackground.setColor(Constants.primaryColor);
        plus.setBackground(plusBackground);
        int plusSize = (int) (30 * density);
        previewFrame.addView(plus, new FrameLayout.LayoutParams(
                plusSize, plusSize, android.view.Gravity.CENTER));

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameRowParams.topMargin = (int) (8 * density);
        card.addView(nameRow, nameRowParams);

        TextView name = new TextView(context);
        name.setText(getStringByVersion(context, R.string.skins_save_current));
        name.setTextColor(textHi);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextSize(12.5f);
        name.setMaxLines(2);
        nameRow.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (locked) {
            TextView badge = new TextView(context);
            badge.setText(context.getString(R.string.pro));
            badge.setAllCaps(true);
            badge.setTextColor(0xFFE7B84B);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setTextSize(9);
            badge.setLetterSpacing(0.08f);
            int badgePadV = (int) (2 * density);
            int badgePadH = (int) (7 * density);
            badge.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(0x33E7B84B);
            badgeBackground.setStroke((int) (1 * density), 0x88E7B84B);
            badgeBackground.setCornerRadius(999 * density);
            badge.setBackground(badgeBackground);
            nameRow.addView(badge);
        }

        return card;
    }

    /**
     * Returns -1 without a database or when the lookup throws, which leaves every card unmarked;
     * otherwise SkinSelection.currentIndex matches the stored theme, primary, bottom and widget
     * colours, adaptive flag and last skin name against the list.
     */
    private static int currentSkinIndex(List<Skin> skins) {
        try {
            if (MusicService.localDataBase == null) return -1;
            return SkinSelection.currentIndex(
                    skins,
                    MusicService.localDataBase.getInt("main_theme_color") == 0,
                    MusicService.localDataBase.getInt("primary_color"),
                    MusicService.localDataBase.getInt("bottom_primary_color"),
                    MusicService.localDataBase.getInt("widget_primary_color"),
                    MusicService.localDataBase.getBoolean("adaptive_colors"),
                    MusicService.localDataBase.getString("current_skin_name"));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Prompts for a name to save the current colours as a skin, with a preview of those colours.
     * OK and the keyboard's Done action both save; after a save the prompt closes and, when
     * SkinManager returns a skin, a toast confirms and the skins sheet reopens.
     */
    private static void promptSaveCurrentSkin(final Context context) {
        try {
            final float density = context.getResources().getDisplayMetrics().density;
            final LovelyCustomDialog popup = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View v = LayoutInflater.from(context).inflate(R.layout.view_skin_save, null);

            // the dark theme is used unless the stored theme says otherwise
            boolean dark = MusicService.localDataBase == null
                    || MusicService.localDataBase.getInt("main_theme_color") == 0;
            int primary = Constants.primaryColor;
            int bottomColor = MusicService.localDataBase != null
                    ? MusicService.localDataBase.getInt("bottom_primary_color") : 0;
            int widgetColor = MusicService.localDataBase != null
                    ? MusicService.localDataBase.getInt("widget_primary_color") : 0;

            // preview card: theme background outlined by a translucent primary
            View preview = v.findViewById(R.id.skin_save_preview);
            GradientDrawable previewBg = new GradientDrawable();
            previewBg.setColor(dark ? -15922671 : -1);
            previewBg.setCornerRadius(12f * density);
            int stroke = (int) (1f * density);
            // & binds tighter than |, so this is (primary & 0xffffff) | 0x88000000: the primary's
            // RGB with alpha 0x88.
            previewBg.setStroke(stroke, 0xffffff & primary | 0x88000000);
            preview.setBackground(previewBg);

            TextView number = v.findViewById(R.id.skin_save_number);
            number.setText("432");
            number.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            number.setTextColor(primary);

            // one dot per skin color; unset colors fall back to their defaults
            LinearLayout dots = v.findViewById(R.id.skin_save_dots);
            // Unset colours are stored as 0; the bottom colour then falls back to the primary and
            // the widget colour to a fixed colour per theme, so the three dots always have a
            // colour to show.
            if (bottomColor == 0) bottomColor = primary;
            if (widgetColor == 0) widgetColor = dark ? -14739664 : -1581841;
            int[] colors = {primary, bottomColor, widgetColor};
            for (int i = 0; i < 3; i++) {
                View dot = new View(context);
                GradientDrawable dotBg = new GradientDrawable();
                dotBg.setShape(GradientDrawable.OVAL);
                dotBg.setColor(colors[i]);
                dotBg.setStroke(stroke, 0x33ffffff);
                dot.setBackground(dotBg);
                int size = (int) (16f * density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMarginStart((int) (5f * density));
                dots.addView(dot, params);
            }

            final EditText nameInput = v.findViewById(R.id.skin_save_name);
            final TextView replaces = v.findViewById(R.id.skin_save_replaces);
            // warn when the typed name matches a saved skin, which will be replaced
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Compares the trimmed text case-insensitively with every saved skin, skipping
                    // null entries, so typing "night" warns when "Night" exists; the warning line
                    // is rewritten on each change and shown only on a match.
                    String name = s.toString().trim();
                    boolean exists = false;
                    for (Skin skin : SkinManager.getSavedSkins()) {
                        if (skin != null && skin.name.equalsIgnoreCase(name)) {
                            exists = true;
                        }
                    }
                    replaces.setText(context.getString(R.string.skins_save_replaces, name));
                    replaces.setVisibility(exists ? View.VISIBLE : View.GONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            Button cancel = v.findViewById(R.id.skin_save_cancel);
            Button ok = v.findViewById(R.id.skin_save_ok);
            ExtraViewThemeHandler.applyButtonGroupTheming(cancel, null, ok, true);
            cancel.setOnClickListener(view -> popup.dismiss());

            final Runnable save = () -> {
                try {
                    // A null text is passed as an empty name; whatever SkinManager returns for it
                    // decides whether the confirmation follows.
                    Skin skin = SkinManager.saveCurrentAsSkin(nameInput.getText() != null
                            ? nameInput.getText().toString().trim() : "");
                    // The prompt closes whether or not a skin was returned; a null result shows no
                    // toast and does not reopen the sheet.
                    popup.dismiss();
                    if (skin != null) {
                        Toast.makeText(context, context.getString(R.string.skin_saved, skin.name),
                                Toast.LENGTH_SHORT).show();
                        showSkinsPopup(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            ok.setOnClickListener(view -> save.run());
            nameInput.setOnEditorActionListener((tv, actionId, event) -> {
                // Only the Done action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    save.run();
                    return true;
                }
                return false;
            });

            popup.setView(v);
            popup.setCancelable(true);
            Dialog shown = popup.show();
            applyStandardDialogWidth(context, shown);
            try {
                nameInput.requestFocus();
                if (shown != null && shown.getWindow() != null) {
                    // Asks for the keyboard to show when the window appears, with focus already in
                    // the name field.
                    shown.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendFeedbackViaEmail(Context context, String description, String email) {
        try {
            StringBuilder body = new StringBuilder();
            if (description != null) {
                body.append(description);
            }
            if (email != null && !email.trim().isEmpty()) {
                body.append("\n\n");
                body.append(email.trim());
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + context.getString(R.string.support_email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            context.startActivity(Intent.createChooser(intent,
                    getStringByVersion(context, R.string.send_feedback)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, getStringByVersion(context, R.string.feedback_error_generic),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void confirmVoteForStation(final Context context, final MusicCallback musicCallback,
                                             final StreamingPlaylistItem item) {
        // A null station does nothing.
        if (item == null) return;
        try {
            String name = item.getItemName() != null ? item.getItemName() : "";
            // The station's icon URL loads into the popup icon, with the rate drawable as the
            // fallback; confirming votes through StreamingHelper with -1 as the last argument,
            // cancelling just closes.
            showCompactStyledPopup(context, R.drawable.rate, item.getItemIcon(), name,
                    context.getString(R.string.vote_confirm_message, name),
                    getStringByVersion(context, R.string.vote_action),
                    getStringByVersion(context, R.string.cancel), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StreamingHelper.voteForRadioStation(context, musicCallback, item, -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void albumArtSearchFinished(WeakReference<Main> mainRef) {
        try {
            Main main = mainRef.get();
            // When the Main reference has been cleared, nothing happens.
            if (main == null) return;

            // passes already saved: open the sheet on them instead of the finished dialog
            if (ArtFillMonitor.progress().fill > 0) {
                ArtFillSheet.onPassSaved(main, true);
                return;
            }

            // Both choices clear the cache and recreate Main; the save choice first stores
            // "open_app_edits_after_recreate", a flag that outlives the recreate.
            Dialog dialog = albumArtFinishedDialog(main, () -> {
                MusicService.localDataBase.putBoolean("open_app_edits_after_recreate", true);
                StorageHelper.deleteCache(main);
                main.recreate();
            }, () -> {
                StorageHelper.deleteCache(main);
                main.recreate();
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the dialog without showing it. From Android 11 it offers a go button that runs
     * saveIntoFiles and a later button that runs done, with a hint line; on older versions only a
     * done button is shown. It is not cancelable, so one of the buttons has to close it.
     */
    public static Dialog albumArtFinishedDialog(Context context, final Runnable saveIntoFiles,
                                                 final Runnable done) {
        // saving into the files is offered from Android 11 on
        boolean canSaveIntoFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        Dialog dialog = PulseDialog.build(context, R.drawable.ms_album,
                getStringByVersion(context, R.string.album_art_finished_title),
                getStringByVersion(context, R.string.album_art_finished),
                canSaveIntoFiles ? getStringByVersion(context, R.string.album_art_save_files_hint) : null,
                getStringByVersion(context, canSaveIntoFiles ? R.string.app_edits_go : R.string.app_edits_done),
                canSaveIntoFiles ? saveIntoFiles : done,
                canSaveIntoFiles ? getStringByVersion(context, R.string.album_art_save_later) : null,
                done);
        dialog.setCancelable(false);
        return dialog;
    }

    public static void showBatteryOptimizationMessage(WeakReference<Main> mainRef, final Intent intent) {
        try {
            // The dialog is built on the activity held by mainRef, in the style from
            // getDialogTheme, and cannot be cancelled with back; only its buttons close it.
            LovelyStandardDialog ad = new LovelyStandardDialog(mainRef.get(), getDialogTheme());
            ad.setTopColor(Constants.primaryColor);
            ad.setButtonsColor(Constants.primaryColor);
            ad.setMessage(getStringByVersion(mainRef.get(), R.string.battery_optimisation_question));
            ad.setCancelable(false);

            ad.setPositiveButton(R.string.battery_optimisation_question_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is read from the weak reference again at tap time to start the
                    // given intent; cancel does nothing beyond closing.
                    mainRef.get().startActivity(intent);
                }
            });

            ad.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void exitQuestion(final Context context){
        // If building or showing the dialog throws, the catch below finishes the context as a
        // Main.
        try {
            LovelyStandardDialog ad = new LovelyStandardDialog(context, getDialogTheme());
            ad.setTopColor(Constants.primaryColor);
            ad.setButtonsColor(Constants.primaryColor);
            // The title joins the exit_answer2 text and the app name with a space.
            ad.setTopTitle(getStringByVersion(context, R.string.exit_answer2)
                    + " " + getStringByVersion(context, com.art.colorparser.R.string.app_name));
            ad.setMessage(getStringByVersion(context, R.string.exit_question));
            ad.setCancelable(true);

            // The positive answer only moves the task to the back; the negative answer clears the
            // selected song and sends the EXIT callback to MusicService.
            ad.setPositiveButton(getStringByVersion(context, R.string.exit_answer1), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) context).moveTaskToBack(true);
                }
            });

            ad.setNegativeButton(getStringByVersion(context, R.string.exit_answer2), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Constants.selectedSongToPlay = null;
                    IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.EXIT.getValue());
                }
            });

            ad.show();
        } catch (Exception e){
            ((Main) context).finish();
        }
    }

    /**
     * Shows no dialog: flips the stored theme between 0 and 1, turning any non-zero value into 0,
     * then recreates Main so the new value takes effect.
     */
    public static void changeThemeQuestion(WeakReference<Main> mainRef, final TextView txtTheme) {
         try {
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                MusicService.localDataBase.putInt("main_theme_color", 1);
            } else {
                MusicService.localDataBase.putInt("main_theme_color", 0);
            }
            mainRef.get().recreate();
        }catch (Exception e){
             e.printStackTrace();
        }
    }

    // settings sheet for the visualizer: an on/off switch, the placement cards and the style
    // cards. The switch only turns the visualizer on or off; the last "on" choice is kept in
    // "visualiser_last_on" so turning it back on restores it. The style is shared by both
    // placements and stored in "visualiser_style".
    public static void showVisualizerSettings(final Context context, final Runnable onPickChanged,
                                              final Runnable onStyleChanged) {
        // Without the database nothing is shown, since every card reads and writes it.
        try {
            if (MusicService.localDataBase == null) return;
            final float density = context.getResources().getDisplayMetrics().density;
            // the accent is the theme primary made fully opaque
            final int accent = Constants.primaryColor | 0xff000000;

            final LovelyCustomDialog popup = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);
            View v = LayoutInflater.from(context).inflate(R.layout.view_visualizer_settings, null);

            final SwitchCompat visualizerSwitch = v.findViewById(R.id.vis_switch);
            final View optionsView = v.findViewById(R.id.vis_options);
            final View placeRow = v.findViewById(R.id.vis_place_row);
            final View placeFull = v.findViewById(R.id.vis_place_full);
            final View[] placeCards = {placeRow, placeFull};
            // Placement values 0 and 1 line up with the row card and the full card by index; their
            // previews draw in modes 1 and 2, while every style preview draws in mode 0.
            final int[] placements = {0, 1};
            final VisualizerPreviewView[] placePreviews = {
                    v.findViewById(R.id.vis_place_row_preview),
                    v.findViewById(R.id.vis_place_full_preview)};
            final View[] styleViews = {
                    v.findViewById(R.id.vis_style_bars),
                    v.findViewById(R.id.vis_style_wave),
                    v.findViewById(R.id.vis_style_mirror),
                    v.findViewById(R.id.vis_style_dots),
                    v.findViewById(R.id.vis_style_line),
                    v.findViewById(R.id.vis_style_peaks)};
            final int[] styles = VisualizerStyle.ALL;
            final VisualizerPreviewView[] stylePreviews = {
                    v.findViewById(R.id.vis_style_bars_preview),
                    v.findViewById(R.id.vis_style_wave_preview),
                    v.findViewById(R.id.vis_style_mirror_preview),
                    v.findViewById(R.id.vis_style_dots_preview),
                    v.findViewById(R.id.vis_style_line_preview),
                    v.findViewById(R.id.vis_style_peaks_preview)};
            placePreviews[0].setMode(1);
            placePreviews[1].setMode(2);
            // styles[i] is read for i from 0 to 5, so VisualizerStyle.ALL must hold at least six
            // values, in the same order as the six style cards.
            for (int i = 0; i < 6; i++) {
                // each style card previews the style it applies
                stylePreviews[i].setMode(0);
                stylePreviews[i].setStyle(styles[i]);
            }

            // themed switch colors for the checked and unchecked states
            int[][] switchStates = {{android.R.attr.state_checked}, {}};
            // ColorStateList takes the first matching state set: the checked row first, then the
            // empty set, which matches every other state. Checked thumb and track follow the
            // accent, the track at alpha 128; unchecked ones use a fixed grey and translucent
            // white.
            visualizerSwitch.setThumbTintList(new ColorStateList(switchStates,
                    new int[]{accent, 0xFFBDBDBD}));
            visualizerSwitch.setTrackTintList(new ColorStateList(switchStates,
                    new int[]{ColorUtils.setAlphaComponent(accent, 128), 0x55ffffff}));

            // stores the choice and remembers it as the last "on" choice when it turns the visualizer on
            final IntConsumer commit = choice -> {
                MusicService.localDataBase.putInt("visualiser_select", choice);
                if (VisualizerSettings.isOn(choice)) {
                    MusicService.localDataBase.putInt("visualiser_last_on", choice);
                }
            };

            // setChecked() fires the listener, so changes made while refreshing are flagged
            // and ignored by it
            final boolean[] updating = {false};
            // Held in an array so the lambdas declared below can call it; it is assigned before
            // any of them can run.
            final Runnable[] refresh = new Runnable[1];
            refresh[0] = () -> {
                int select = MusicService.localDataBase.getInt("visualiser_select");
                int remembered = MusicService.localDataBase.getInt("visualiser_last_on");
                boolean on = VisualizerSettings.isOn(select);
                // The highlighted placement is whatever VisualizerSettings.placement returns for
                // the stored and remembered values; when off, the options drop to 45% alpha and
                // every preview is dimmed.
                int shown = VisualizerSettings.placement(select, remembered);
                int style = BassVisualizer.style();
                // The flag is raised around setChecked so the switch listener ignores this
                // programmatic change.
                updating[0] = true;
                visualizerSwitch.setChecked(on);
                updating[0] = false;
                optionsView.setAlpha(on ? 1f : .45f);
                for (int i = 0; i < placeCards.length; i++) {
                    styleVisualizerCard(placeCards[i], placements[i] == shown, accent, density);
                    // each placement card previews the current style
                    placePreviews[i].setStyle(style);
                    placePreviews[i].setAccent(accent);
                    placePreviews[i].setDimmed(!on);
                }
                for (int i = 0; i < styleViews.length; i++) {
                    styleVisualizerCard(styleViews[i], styles[i] == style, accent, density);
                    stylePreviews[i].setAccent(accent);
                    stylePreviews[i].setDimmed(!on);
                }
            };

            // shared by the switch and the placement cards
            final IntConsumer pick = next -> {
                // Store first, then repaint from storage, then tell the caller, so onPickChanged
                // sees the new value when it reads the database.
                commit.accept(next);
                refresh[0].run();
                if (onPickChanged != null) onPickChanged.run();
            };

            visualizerSwitch.setOnCheckedChangeListener((b, checked) -> {
                if (updating[0]) return;
                int current = MusicService.localDataBase.getInt("visualiser_select");
                // Ignores a switch state that already matches storage; otherwise the new value
                // comes from VisualizerSettings.toggled with the current and remembered values.
                if (checked == VisualizerSettings.isOn(current)) return;
                int remembered = MusicService.localDataBase.getInt("visualiser_last_on");
                pick.accept(VisualizerSettings.toggled(current, remembered));
            });

            for (int i = 0; i < placeCards.length; i++) {
                final int self = placements[i];
                placeCards[i].setOnClickListener(view -> {
                    int current = MusicService.localDataBase.getInt("visualiser_select");
                    // Tapping the card that is already the stored choice does nothing; any other
                    // card commits VisualizerSettings.choose for its placement through pick.
                    if (current == self) return;
                    pick.accept(VisualizerSettings.choose(self));
                });
            }

            // an already-applied style is not applied again
            for (int i = 0; i < styleViews.length; i++) {
                final int self = styles[i];
                styleViews[i].setOnClickListener(view -> {
                    if (BassVisualizer.style() == self) return;
                    // A new style is stored, applied to BassVisualizer at once, reflected in every
                    // card, then reported through onStyleChanged.
                    MusicService.localDataBase.putInt("visualiser_style", self);
                    BassVisualizer.setStyle(self);
                    refresh[0].run();
                    if (onStyleChanged != null) onStyleChanged.run();
                });
            }

            // Paints the starting state before the sheet is shown.
            refresh[0].run();

            View done = v.findViewById(R.id.vis_done);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, done);
            done.setOnClickListener(view -> popup.dismiss());

            popup.setView(v);
            popup.setCancelable(true);
            applyWideDialogWidth(context, popup.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every change is written to MusicService.localDataBase; engine, sample rate and buffer
     * changes restart output through AudioPlayer432.restartBASS. refresh repaints all rows from
     * storage and runs onChanged, including once when the sheet opens.
     */
    public static void showAdvancedAudioSettings(final Context context, final Runnable onChanged) {
        try {
            // Without the database nothing is shown.
            if (MusicService.localDataBase == null) return;
            final float d = context.getResources().getDisplayMetrics().density;
            final int accent = Constants.primaryColor | 0xFF000000;
            // HQ pitch switch opens the subscription view unless the user is entitled
            final boolean qualityOk = AudioPlayer432.qualityEntitled();

            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            final View view = LayoutInflater.from(context).inflate(R.layout.view_audio_settings, null);

            // Live panel; its upgrade action opens the subscription view
            AudioLivePanel.bind(context, view.findViewById(R.id.live_panel), qualityOk, () -> {
                try {
                    dialog.dismiss();
                    Main main = findMain(context);
                    if (main != null && main.extraViewContainer != null)
                        main.extraViewContainer.initSubscriptionView("live_engine");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Live readout opens the target frequency picker, the EQ card opens the equalizer
            openFrom(view.findViewById(R.id.live_readout), context.getString(R.string.live_open_target), () -> {
                dialog.dismiss();
                Main main = findMain(context);
                if (main != null && main.menuView != null) main.menuView.openTargetFrequencyDialog();
            });
            openFrom(view.findViewById(R.id.live_eq_card), context.getString(R.string.live_open_eq), () -> {
                dialog.dismiss();
                Main main = findMain(context);
                if (main != null && main.extraViewContainer != null)
                    main.extraViewContainer.initEqualizerControlsView(main.toolbarHeaderView);
            });

            // ---- Output engine: mutually exclusive visual selector cards ---
            final View cardOpenSL = view.findViewById(R.id.aas_out_opensl);
            final View cardAudioTrack = view.findViewById(R.id.aas_out_audiotrack);

            // ---- Fade, sample rate and buffer rows ---
            final View rowFade = view.findViewById(R.id.aas_fade_row);
            final SwitchCompat swFade = view.findViewById(R.id.aas_fade);
            final TextView tvFadeTip = view.findViewById(R.id.aas_fade_tip);
            final View rowHq = view.findViewById(R.id.aas_hq_rate_row);
            final SwitchCompat swHq = view.findViewById(R.id.aas_hq_rate);
            final TextView tvBuf = view.findViewById(R.id.aas_buffer_value);
            final SeekBar seekBuf = view.findViewById(R.id.aas_buffer_seek);
            // HQ pitch switch
            final View rowHqPitch = view.findViewById(R.id.aas_hq_pitch_row);
            final SwitchCompat swHqPitch = view.findViewById(R.id.aas_hq_pitch);
            final TextView tvHqPitchTip = view.findViewById(R.id.aas_hq_pitch_tip);

            final boolean studioOk = StudioEngine.available();

            // Pro-lock overlay is visible only for non-entitled users
            view.findViewById(R.id.aas_quality_pro).setVisibility(qualityOk ? View.GONE : View.VISIBLE);

            // themed switch appearance (thumb and track follow the accent)
            final int off = 0xFFBDBDBD;
            final int blank = 0x55FFFFFF;
            final ColorStateList thumb = new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}}, new int[]{accent, off});
            // The checked track is the accent's RGB at alpha 0x80, half opacity; the unchecked
            // track is a translucent white.
            final ColorStateList track = new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{(accent & 0x00FFFFFF) | 0x80000000, blank});
            // The switches are neither clickable nor focusable: taps land on their rows, which
            // flip the stored value and call refresh, and the switches only mirror storage.
            for (SwitchCompat sw : new SwitchCompat[]{swFade, swHq, swHqPitch}) {
                sw.setThumbTintList(thumb);
                sw.setTrackTintList(track);
                sw.setClickable(false);
                sw.setFocusable(false);
            }
            // accent-tinted progress and thumb
            seekBuf.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
            seekBuf.setThumbTintList(android.content.res.ColorStateList.valueOf(accent));

            final Runnable refresh = () -> {
                // "supported_device" true selects the AudioTrack card and false the OpenSL card,
                // matching the taps wired further down.
                final boolean ds = MusicService.localDataBase.getBoolean("supported_device");
                styleVisualizerCard(cardOpenSL, !ds, accent, d);
                styleVisualizerCard(cardAudioTrack, ds, accent, d);

                // fade is unavailable on the AudioTrack output: clear any stored flag
                if (ds && MusicService.localDataBase.getBoolean("fade_on"))
                    MusicService.localDataBase.putBoolean("fade_on", false);
                // With AudioTrack selected the fade switch shows off and its row is disabled and
                // dimmed to 45%; because the stored flag was cleared just above, returning to
                // OpenSL starts with fade off.
                swFade.setChecked(!ds && MusicService.localDataBase.getBoolean("fade_on"));
                rowFade.setEnabled(!ds);
                rowFade.setAlpha(ds ? 0.45f : 1.0f);
                tvFadeTip.setText(ds
                        ? R.string.aas_fade_needs
                        : R.string.aas_fade_tip);

                // hi-res row is only shown for the AudioTrack output
                rowHq.setVisibility(ds ? View.VISIBLE : View.GONE);
                // The hi-res row appears only for AudioTrack output; its stored value is kept
                // while the row is hidden.
                swHq.setChecked(MusicService.localDataBase.getBoolean("hq_sample_rate"));
                // HQ pitch is on only for entitled users
                swHqPitch.setChecked(qualityOk
                        && MusicService.localDataBase.getBoolean("audio_hq_pitch"));
                // Users without the entitlement always see HQ pitch off, whatever is stored. Tip
                // priority: engine unavailable first, then the fell-back text when the engine fell
                // back this session while HQ pitch is on, else the normal tip.
                tvHqPitchTip.setText(!studioOk
                        ? R.string.aas_hq_pitch_unavailable
                        : (AudioPlayer432.studioEngineFellBack() && swHqPitch.isChecked()
                        ? R.string.aas_hq_pitch_fell_back
                        : R.string.aas_hq_pitch_tip));

                // expose switch semantics + the ON/OFF state to screen readers
                announceAsSwitch(rowFade, swFade.isChecked());
                announceAsSwitch(rowHq, swHq.isChecked());
                announceAsSwitch(rowHqPitch, swHqPitch.isChecked());

                // onChanged runs on every refresh, including the first one before the sheet shows.
                if (onChanged != null) onChanged.run();
            };

            // selector taps share one handler
            final Consumer<Boolean> selectDeviceSupport = (isDs) -> {
                // Tapping the card already selected does nothing, so output is not restarted
                // needlessly.
                if (MusicService.localDataBase.getBoolean("supported_device") == isDs)
                    return; // already selected
                MusicService.localDataBase.putBoolean("supported_device", isDs);
                refresh.run();
                // Storage and the cards are updated before the output restarts.
                AudioPlayer432.restartBASS(context); // restart output with the new engine
            };
            cardOpenSL.setOnClickListener(v -> selectDeviceSupport.accept(false));
            cardAudioTrack.setOnClickListener(v -> selectDeviceSupport.accept(true));

            // fade toggle — ignored on the AudioTrack output
            rowFade.setOnClickListener(v -> {
                // With AudioTrack output the dimmed fade row ignores taps.
                if (MusicService.localDataBase.getBoolean("supported_device"))
                    return; // row is dimmed on this output
                MusicService.localDataBase.putBoolean("fade_on", !MusicService.localDataBase.getBoolean("fade_on"));
                refresh.run();
            });

            // hi-res sample rate toggle
            rowHq.setOnClickListener(v -> {
                // Flips the stored flag, repaints, then restarts output.
                MusicService.localDataBase.putBoolean("hq_sample_rate", !MusicService.localDataBase.getBoolean("hq_sample_rate"));
                refresh.run();
                AudioPlayer432.restartBASS(context); // reload with the new rate
            });

            // Buffer slider — live value label, committed on release and when
            // the dialog closes.
            final boolean[] dragging = {false};
            final Runnable commitBuffer = () -> {
                // Commits only a changed value: a number equal to the stored one returns at once,
                // so a release followed by closing the dialog restarts output a single time.
                final int ms = seekBuf.getProgress();
                if (ms == MusicService.localDataBase.getInt("realtime_buffer_ms")) return;
                MusicService.localDataBase.putInt("realtime_buffer_ms", ms);
                AudioPlayer432.restartBASS(context);
                if (onChanged != null) onChanged.run();
            };
            final int savedBuf = MusicService.localDataBase.getInt("realtime_buffer_ms");
            // The slider starts at the stored value and the label shows it before any change.
            seekBuf.setProgress(savedBuf);
            tvBuf.setText(context.getString(R.string.aas_buffer_value, savedBuf));
            seekBuf.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                    // The label follows every change; a user change outside a drag, such as a key
                    // or accessibility step, commits at once, while a drag commits only on
                    // release.
                    tvBuf.setText(context.getString(R.string.aas_buffer_value, p));
                    if (fromUser && !dragging[0]) commitBuffer.run(); // key steps
                }
                @Override public void onStartTrackingTouch(SeekBar sb) { dragging[0] = true; }
                @Override public void onStopTrackingTouch(SeekBar sb) {
                    dragging[0] = false;
                    commitBuffer.run();
                }
            });

            // Pro-gated audio switches open the audio quality subscription view
            final Runnable openAudioSubscription = () -> {
                // Closes this sheet and opens the subscription view with trigger "audio_quality"
                // when Main and its container are found.
                try {
                    dialog.dismiss();
                    Main main = findMain(context);
                    if (main != null && main.extraViewContainer != null)
                        main.extraViewContainer.initSubscriptionView("audio_quality");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // HQ pitch toggle; non-entitled users are sent to the subscription view
            rowHqPitch.setOnClickListener(v -> {
                // Users without the entitlement are sent to the subscription view and nothing is
                // stored.
                if (!qualityOk) { openAudioSubscription.run(); return; }
                MusicService.localDataBase.putBoolean("audio_hq_pitch",
                        !MusicService.localDataBase.getBoolean("audio_hq_pitch"));
                // turning it on completes the "studio" tip
                if (MusicService.localDataBase.getBoolean("audio_hq_pitch"))
                    TipsActivity.mark("studio", TipsCatalog.State.DONE);
                refresh.run(); // sync the tips line with the engine result
                AudioPlayer432.applyQualityOptionsNow();
            });

            // extra audio rows
            AudioExtrasRows.bind(context, view.findViewById(R.id.aas_more), qualityOk, accent,
                    openAudioSubscription);

            // First paint, which also runs onChanged once.
            refresh.run();

            final View doneBtn = view.findViewById(R.id.aas_done);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, doneBtn);
            doneBtn.setOnClickListener(v -> dialog.dismiss());

            dialog.setView(view);
            dialog.setCancelable(true);
            final Dialog shown = dialog.show();
            // commit a pending buffer value when the dialog closes
            shown.setOnDismissListener(di -> commitBuffer.run());
            applyWideDialogWidth(context, shown);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs the studio engine self-test off the UI thread and shows the report.
    private static boolean runStudioSelfTest(Context context, View anchor) {
        // Shows a toast, then runs the self-test on a thread named "studio-selftest" at 44100 and
        // 48000 Hz and reads the live channel's state, posting an AlertDialog with the report
        // through anchor.post so it is built on the main thread. It returns true right away,
        // before the test has finished.
        Toast.makeText(context, "Studio engine self-test…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String a = StudioEngine.selfTest(44100);
            String b = StudioEngine.selfTest(48000);
            int ch = AudioPlayer432.channel;
            // Load is printed as a percentage with one decimal, so a load of 0.123 reads "load
            // 12.3%"; Locale.ROOT keeps the decimal point whatever the device language.
            String live = StudioEngine.isAttached(ch)
                    ? String.format(Locale.ROOT,
                    "Playing now: engine on, load %.1f%%, latency %d ms",
                    100f * StudioEngine.load(ch), StudioEngine.latencyMs(ch))
                    : "Playing now: engine off (SoundTouch)";
            final String result = a + "\n\n" + b + "\n\n" + live
                    + (AudioPlayer432.studioEngineFellBack()
                    ? "\n\nFell back this session (overload)" : "");
            anchor.post(() -> new AlertDialog.Builder(context)
                    .setTitle("Studio engine self-test")
                    .setMessage(result)
                    .setPositiveButton(android.R.string.ok, null)
                    .show());
        }, "studio-selftest").start();
        return true;
    }

    /**
     * Listening sheet: rows bound by ListeningPopup, followed by a link to the advanced audio
     * settings and a Done button. Without the database nothing is shown.
     */
    public static void showListeningSettings(final Context context, final Runnable onChanged) {
        try {
            if (MusicService.localDataBase == null) return;
            final int accent = Constants.primaryColor | 0xFF000000;

            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            final View view = LayoutInflater.from(context).inflate(R.layout.view_listening, null);
            ((ImageView) view.findViewById(R.id.lh_icon)).setColorFilter(accent);

            // The upsell path closes the sheet and opens the subscription view with trigger
            // "sleep_timer_end" when Main and its container are found.
            ListeningPopup.bind(context, view.findViewById(R.id.lh_rows), accent, onChanged, () -> {
                try {
                    dialog.dismiss();
                    Main main = findMain(context);
                    if (main != null && main.extraViewContainer != null)
                        main.extraViewContainer.initSubscriptionView("sleep_timer_end");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // link to the advanced audio settings below the rows
            ((LinearLayout) view.findViewById(R.id.lh_rows)).addView(
                    AdvancedAudioLink.cast(context, dialog::dismiss),
                    AdvancedAudioLink.params(context));

            final View doneBtn = view.findViewById(R.id.lh_done);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, doneBtn);
            doneBtn.setOnClickListener(v -> dialog.dismiss());

            dialog.setView(view);
            dialog.setCancelable(true);
            applyWideDialogWidth(context, dialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Makes TalkBack treat the row as a checkable switch with the given state.
    private static void announceAsSwitch(View row, final boolean checked) {
        // Replaces the row's accessibility delegate on every call; the checked state is fixed when
        // the delegate is made, so callers call this again after each change, as refresh does.
        ViewCompat.setAccessibilityDelegate(row, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Switch");
                info.setCheckable(true);
                info.setChecked(checked);
            }
        });
    }

    /**
     * Backup pre-dialog: from Android 10 on, "Backup now" triggers the system
     * backup via BackupManager.dataChanged(); below that it explains and opens
     * the manual backup/restore question.
     */
    public static void showBackupPopup(final Context context) {
        // hasGoogleBackup is true from Android 10, API 29; the three feature rows get the accent
        // on their compound drawables.
        try {
            final boolean hasGoogleBackup = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            final int accent = Constants.primaryColor | 0xFF000000;
            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            final View view = LayoutInflater.from(context).inflate(R.layout.view_backup, null);

            ((ImageView) view.findViewById(R.id.backup_icon)).setColorFilter(accent);
            ((TextView) view.findViewById(R.id.backup_title))
                    .setText(getStringByVersion(context, R.string.backup_data));
            for (int id : new int[]{R.id.backup_row_1, R.id.backup_row_2, R.id.backup_row_3}) {
                ((TextView) view.findViewById(id)).setCompoundDrawableTintList(ColorStateList.valueOf(accent));
            }

            final TextView note = view.findViewById(R.id.backup_note);
            final TextView backupNow = view.findViewById(R.id.backup_now);
            // Below Android 10 the subtitle is hidden and the note and button switch to the manual
            // backup texts.
            if (!hasGoogleBackup) {
                view.findViewById(R.id.backup_subtitle).setVisibility(View.GONE);
                note.setText(R.string.backup_dialog_description);
                backupNow.setText(R.string.backup_data_backup);
            }

            final View cancel = view.findViewById(R.id.backup_cancel);
            // Cancel and the backup button are themed as a footer pair; cancel only closes.
            ExtraViewThemeHandler.applyButtonGroupTheming(cancel, null, backupNow, true);
            cancel.setOnClickListener(v -> dialog.dismiss());
            backupNow.setOnClickListener(v -> {
                dialog.dismiss();
                try {
                    // The dialog is dismissed first; from Android 10 BackupManager.dataChanged()
                    // is called and a toast confirms, otherwise backupRestoreQuestion opens when a
                    // Main is found.
                    if (hasGoogleBackup) {
                        new BackupManager(context).dataChanged();
                        PlayerUiHelper.showSpecialToast(context,
                                context.getString(R.string.backup_google_triggered), Toast.LENGTH_SHORT);
                    } else {
                        Main main = findMain(context);
                        if (main != null) backupRestoreQuestion(main);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            dialog.setView(view);
            dialog.setCancelable(true);
            applyStandardDialogWidth(context, dialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rounded card background: accent fill and stroke when selected, neutral otherwise.
    private static void styleVisualizerCard(View card, boolean selected, int accent, float d) {
        // Shared look for visualizer and audio cards. Selected: accent RGB at alpha 0x2E with a
        // 1.5 dp accent stroke; unselected: white at alpha 0x12 with a 1 dp white stroke at 0x26.
        // setSelected also updates the view's selected state for state-aware children and
        // accessibility.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(14 * d);
        if (selected) {
            gd.setColor((accent & 0x00FFFFFF) | 0x2E000000); // 18% accent fill
            gd.setStroke((int) (1.5f * d), accent);
        } else {
            gd.setColor(0x12FFFFFF); // subtle neutral fill
            gd.setStroke((int) (1.0f * d), 0x26FFFFFF);
        }
        card.setBackground(gd);
        card.setSelected(selected);
    }

    /**
     * Shows the styled color picker: a colour wheel, lightness slider and a live
     * preview plus quick-pick swatches and an expandable custom section. The chosen
     * colour is passed to {@code onApply}.
     */
    public static void showStyledColorPicker(final Context context, String title, String subtitle,
                                             final int initialColor, final IntConsumer onApply) {
        // selected[0] holds the current opaque colour; sync copies it to the preview, the hex
        // label and the swatch rings. Swatches, the wheel and the lightness slider all write
        // selected[0] and then call sync; Apply closes the dialog and hands the value to onApply,
        // Cancel closes without calling it.
        try {
            final float dp = context.getResources().getDisplayMetrics().density;
            final boolean isDark = MusicService.localDataBase == null
                    || MusicService.localDataBase.getInt("main_theme_color") == 0;
            LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.view_color_picker, null);
            ((TextView) dialogView.findViewById(R.id.color_title)).setText(title);
            TextView subtitleView = dialogView.findViewById(R.id.color_subtitle);
            if (subtitle == null || subtitle.trim().isEmpty()) subtitleView.setVisibility(View.GONE);
            else subtitleView.setText(subtitle);

            final ColorPreviewView preview = dialogView.findViewById(R.id.color_preview);
            preview.setDark(isDark);
            preview.setMark("432");
            final TextView hex = dialogView.findViewById(R.id.color_hex);
            final ColorPickerView wheel = dialogView.findViewById(R.id.color_wheel);
            final LightnessSlider lightness = dialogView.findViewById(R.id.color_lightness);
            wheel.setLightnessSlider(lightness);

            // A zero initial colour falls back to the theme primary; OR with 0xFF000000 makes it
            // opaque, so 0x001E88E5 becomes 0xFF1E88E5.
            final int[] selected = {(initialColor != 0 ? initialColor : Constants.primaryColor) | 0xFF000000};
            final List<View> rings = new ArrayList<>();
            final int[] swatchColors = new int[PICKER_SWATCHES.length];
            final Runnable[] sync = new Runnable[1];
            sync[0] = () -> {
                preview.setColor(selected[0]);
                // Masking with 0xFFFFFF drops the alpha so the label always has six hex digits:
                // 0xFF1E88E5 prints "#1E88E5" and 0xFF00000A prints "#00000A".
                hex.setText(String.format(Locale.US, "#%06X", 0xFFFFFF & selected[0]));
                for (int i = 0; i < rings.size(); i++) {
                    // A ring is visible only for the swatch equal to the selection, compared with
                    // alpha forced opaque; a wheel colour that matches no swatch leaves every ring
                    // hidden.
                    rings.get(i).setSelected((swatchColors[i] | 0xFF000000) == selected[0]);
                    rings.get(i).setAlpha(rings.get(i).isSelected() ? 1f : 0f);
                }
            };

            LinearLayout swatchRows = dialogView.findViewById(R.id.color_swatches);
            LinearLayout row = null;
            for (int i = 0; i < PICKER_SWATCHES.length; i++) {
                // Six swatches per row, so the 18 entries fill three rows, each after the first 10
                // dp below the previous one.
                if (i % 6 == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) rp.topMargin = (int) (10 * dp);
                    swatchRows.addView(row, rp);
                }
                final int c = PICKER_SWATCHES[i];
                swatchColors[i] = c;
                FrameLayout cell = new FrameLayout(context);
                cell.setClickable(true);
                cell.setFocusable(true);
                // The hex text doubles as the swatch's screen-reader label.
                cell.setContentDescription(String.format(Locale.US, "#%06X", 0xFFFFFF & c));
                int size = (int) (38 * dp);

                View ring = new View(context);
                GradientDrawable rd = new GradientDrawable();
                rd.setShape(GradientDrawable.OVAL);
                rd.setColor(0x00000000);
                rd.setStroke((int) (2 * dp), 0xFFFFFFFF);
                ring.setBackground(rd);
                ring.setAlpha(0f);
                rings.add(ring);

                View dot = new View(context);
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(c);
                dot.setBackground(gd);
                // The dot is inset 5 dp on each side inside the 38 dp ring, so it is about 28 dp
                // across and the ring shows as a border around it.
                int inset = (int) (5 * dp);
                FrameLayout.LayoutParams ringLp = new FrameLayout.LayoutParams(
                        size, size, Gravity.CENTER);
                FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
                        size - 2 * inset, size - 2 * inset, Gravity.CENTER);
                cell.addView(ring, ringLp);
                cell.addView(dot, dotLp);

                cell.setOnClickListener(v -> {
                    // A swatch tap also moves the wheel to that colour, keeping the wheel in step
                    // with the selection.
                    selected[0] = c | 0xFF000000;
                    try {
                        wheel.setInitialColor(selected[0]);
                        wheel.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sync[0].run();
                });
                // Width 0 with weight 1 splits each row into six equal cells.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, size, 1f);
                row.addView(cell, cp);
            }

            final View customSection = dialogView.findViewById(R.id.color_custom_section);
            final TextView customToggle = dialogView.findViewById(R.id.color_custom_toggle);
            customToggle.setOnClickListener(v -> {
                // The toggle flips the custom section between visible and gone and swaps the
                // chevron to match.
                boolean open = customSection.getVisibility() != View.VISIBLE;
                customSection.setVisibility(open ? View.VISIBLE : View.GONE);
                customToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        open ? R.drawable.ic_expand_less : R.drawable.ic_expand_more, 0);
            });

            wheel.setInitialColor(selected[0]);
            wheel.addOnColorSelectedListener(color -> {
                selected[0] = color | 0xFF000000;
                sync[0].run();
            });
            // The slider changes the wheel's colour after the touch is handled, so read it on the next frame.
            lightness.setOnTouchListener((v, e) -> {
                v.post(() -> {
                    selected[0] = wheel.getSelectedColor() | 0xFF000000;
                    sync[0].run();
                });
                // Returning false lets the slider still handle the touch itself; the posted read
                // then sees the colour it produced.
                return false;
            });

            Button negative = dialogView.findViewById(R.id.color_cancel);
            Button positive = dialogView.findViewById(R.id.color_apply);
            ExtraViewThemeHandler.applyButtonGroupTheming(negative, null, positive, true);
            negative.setOnClickListener(v -> dialog.dismiss());
            positive.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    if (onApply != null) onApply.accept(selected[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // First sync so the preview, hex label and rings show the starting colour.
            sync[0].run();
            dialog.setView(dialogView);
            dialog.setCancelable(true);
            Dialog shown = dialog.show();
            applyStandardDialogWidth(context, shown);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply stores the colour as "primary_color" and in Constants; while no bottom colour is set
     * (0) the bottom colour follows the new primary, both stored and in memory. Main then
     * repaints, so the context must be Main.
     */
    public static void showColorPicker(final Context context) {
        showStyledColorPicker(context, getStringByVersion(context, R.string.select_color),
                getStringByVersion(context, R.string.select_color_tip), Constants.primaryColor, color -> {
                    MusicService.localDataBase.putInt("primary_color", color);
                    Constants.primaryColor = color;
                    if (MusicService.localDataBase.getInt("bottom_primary_color") == 0) {
                        MusicService.localDataBase.putInt("bottom_primary_color", color);
                        Constants.primaryBottomColor = Constants.primaryColor;
                    }
                    ((Main) context).setColors();
                });
    }

    public static void showBottomColorPicker(final Context context, final ImageView bottomColorImage) {
        // The bottom colour starts from its own value or, while unset, from the primary.
        int base = Constants.primaryBottomColor != 0 ? Constants.primaryBottomColor : Constants.primaryColor;
        showStyledColorPicker(context, getStringByVersion(context, R.string.select_bottom_color),
                getStringByVersion(context, R.string.select_bottom_color_tip), base, color -> {
                    MusicService.localDataBase.putInt("bottom_primary_color", color);
                    Constants.primaryBottomColor = color;
                    // Main repaints only for a non-zero colour; the picker passes opaque colours,
                    // which are never 0.
                    if (color != 0) ((Main) context).setColors();
                });
    }

    public static void showWidgetColorPicker(final Context context, final ImageView widgetColorImage) {
        // Apply stores the widget colour, tints the given settings thumbnail, and sends
        // UPDATE_ACTION to both the widget UI helper and MusicService.
        int base = Constants.primaryWidgetColor != 0 ? Constants.primaryWidgetColor : Constants.primaryColor;
        showStyledColorPicker(context, getStringByVersion(context, R.string.select_widget_color),
                getStringByVersion(context, R.string.select_widget_color_tip), base, color -> {
                    MusicService.localDataBase.putInt("widget_primary_color", color);
                    Constants.primaryWidgetColor = color;
                    if (color != 0) {
                        widgetColorImage.setColorFilter(color);
                        IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
                        IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
                    }
                });
    }

    /**
     * Both answers store the colour as "primary_color": the first finishes Main, the second keeps
     * the app open, shows a toast and appends a restart note to colorText.
     */
    public static void changeColorQuestion(final Context context, final int color, final TextView colorText) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getStringByVersion(context, R.string.color_change_question))
                    .setPositiveButton(getStringByVersion(context, R.string.theme_exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MusicService.localDataBase.putInt("primary_color", color);
                            ((Main) context).finish();
                            dialog.cancel();
                        }
                    }).setNegativeButton(getStringByVersion(context, R.string.theme_stay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PlayerUiHelper.showSpecialToast(context, "Color will be changed after restart", Toast.LENGTH_SHORT);
                            MusicService.localDataBase.putInt("primary_color", color);
                            colorText.setText(colorText.getText() + "(Restart...)");
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Styled after show(): an AlertDialog creates its buttons only when shown, so
            // getButton returns null before that.
            applyPlayerColorToDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Previews the current background thumbnail. Choose opens the image picker with
     * BACK_IMAGE_REQUEST_CODE; remove resets the tile icon, clears "background_image" and puts
     * back the default gradient. Both actions cast the context to Main.
     */
    public static void changeBackgroundImageQuestion(final Context context, final ImageView backThumbImage) {
        try {
            AlertHelper.showImageChooserPopup(context,
                    backThumbImage != null ? backThumbImage.getDrawable() : null,
                    getStringByVersion(context, R.string.select_background),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        public void run() {
                            IntentManager.startImagePickActivity((Main) context, Constants.BACK_IMAGE_REQUEST_CODE);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            try {
                                BaseMenuSection.iconTile(backThumbImage, R.drawable.ms_image);
                                MusicService.localDataBase.putString("background_image", "");
                                ((Main) context).applyDefaultGradientBackground();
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
     * Works on Constants.currentlySelectedArtist, so that must be set first, as
     * showArtistContextMenu does. Remove clears the cache and the artist's art; find online
     * fetches one image and passes the saved path, or null, to onChooserOnlineArtResult, with a
     * not-found toast for null.
     */
    public static void changeArtistImageQuestion(final Context context) {
        try {
            AlertHelper.showImageChooserPopup(context,
                    null,
                    getStringByVersion(context, R.string.select_artist_art),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        public void run() {
                            IntentManager.startImagePickActivity((Main) context, Constants.ARTIST_IMAGE_REQUEST_CODE);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            StorageHelper.deleteCache(context);
                            ArtistArtFetcher.removeArtistAlbumArtTask(context, Constants.currentlySelectedArtist);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            ArtistArtFetcher.fetchSingleArtistArtOnline(context, Constants.currentlySelectedArtist,
                                    new ArtistArtFetcher.SingleFetchCallback() {
                                        public void onResult(String savedPath) {
                                            onChooserOnlineArtResult(context, savedPath);
                                            if (savedPath == null) {
                                                PlayerUiHelper.showSpecialToast(context,
                                                        getStringByVersion(context, R.string.online_art_not_found),
                                                        Toast.LENGTH_SHORT);
                                            }
                                        }
                                    });
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Main held by the weak reference. Remove clears the cache, deletes the stored
     * default image file when one exists, resets the tile and "default_image", and refreshes every
     * adapter.
     */
    public static void changeDefaultImageQuestion(final WeakReference<Main> mainWeakReference, final ImageView defaultThumbImage) {
        try {
            AlertHelper.showImageChooserPopup(mainWeakReference.get(),
                    defaultThumbImage != null ? defaultThumbImage.getDrawable() : null,
                    getStringByVersion(mainWeakReference.get(), R.string.select_thumb),
                    getStringByVersion(mainWeakReference.get(), R.string.image_chooser_gallery),
                    getStringByVersion(mainWeakReference.get(), R.string.clear_background),
                    new Runnable() {
                        public void run() {
                            IntentManager.startImagePickActivity(mainWeakReference.get(), Constants.THUMB_IMAGE_REQUEST_CODE);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            StorageHelper.deleteCache(mainWeakReference.get());
                            try {
                                // A null result means there is no file to delete.
                                File f = StorageHelper.loadArtFromStorage("432_default_image.jpg");
                                if (f != null) {
                                    Log.d(TAG, "defaultArtFile needs to be deleted");
                                    f.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            BaseMenuSection.iconTile(defaultThumbImage, R.drawable.ms_music_note_fill);
                            MusicService.localDataBase.putString("default_image", "");
                            PlayerUiHelper.notifyAllAdapters(mainWeakReference);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Previews the metadata editor's current cover. Choosing needs both artist and album on the
     * song, otherwise a toast explains why and no picker opens; removing passes "" to
     * newArtworkFromLocalOrNetwork.
     */
    public static void changeArtImageQuestion(final MetaDataView metaDataView, final Song song, final Tag tag, final AudioFile audiofile) {
        Drawable drawable = null;
        try {
            try {
                ImageView coverMeta = (ImageView) metaDataView.findViewById(R.id.cover_meta);
                if (coverMeta != null) {
                    drawable = coverMeta.getDrawable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertHelper.showImageChooserPopup(metaDataView.getContext(),
                    drawable,
                    getStringByVersion(metaDataView.getContext(), R.string.select_art),
                    getStringByVersion(metaDataView.getContext(), R.string.image_chooser_gallery),
                    getStringByVersion(metaDataView.getContext(), R.string.remove_art),
                    new Runnable() {
                        public void run() {
                            if (song.getArtist().length() > 0 && song.getAlbum().length() > 0) {
                                IntentManager.startImagePickActivity((Main) metaDataView.getContext(), Constants.IMAGE_PICK_REQUEST_CODE);
                            } else {
                                try {
                                    Toast.makeText(metaDataView.getContext(), "Music Track Should Have Artist and Album To Search For Album Cover", Toast.LENGTH_LONG).show();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    },
                    new Runnable() {
                        public void run() {
                            metaDataView.newArtworkFromLocalOrNetwork("");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a container or its context nothing happens; each choice closes the popup and opens
     * the matching songs or folders view on the container for this playlist.
     */
    public static void showPlaylistCreationDialog(final View fromView, final ExtraViewContainer extraViewContainer, final PlayList playList){
        try{
            if(extraViewContainer == null || extraViewContainer.getContext() == null){
                return;
            }
            final Context context = extraViewContainer.getContext();
            final LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);

            View view = LayoutInflater.from(context)
                    .inflate(R.layout.view_playlist_add_popup, null);

            CardView card = view.findViewById(R.id.playlist_add_card);
            ImageView icon = view.findViewById(R.id.playlist_add_icon);
            TextView title = view.findViewById(R.id.playlist_add_title);
            TextView message = view.findViewById(R.id.playlist_add_message);
            Button songsBtn = view.findViewById(R.id.playlist_add_songs);
            Button foldersBtn = view.findViewById(R.id.playlist_add_folders);
            ImageView closeIcon = view.findViewById(R.id.playlist_add_close);

            applyPopupCardTheme(card, closeIcon, title, message);
            tintPopupFooterButtons(songsBtn, foldersBtn);

            // The header icon shows the playlist's own art, untinted and centre-cropped, when its
            // file exists and decodes; otherwise the default icon is tinted with the primary.
            boolean imageSet = false;
            try{
                if(icon != null && playList != null){
                    String path = PlaylistArtHelper.getArtPath(context, playList.getId(), playList.getName());
                    if(path != null){
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        if(bitmap != null){
                            icon.setColorFilter(null);
                            icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                            icon.setImageBitmap(bitmap);
                            imageSet = true;
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            if(icon != null && !imageSet){
                icon.setColorFilter(Constants.primaryColor);
            }

            title.setText(getStringByVersion(context, R.string.add_folder_to_playlist));
            message.setText(getStringByVersion(context, R.string.playlist_folders_files));

            songsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    extraViewContainer.initPlaylistCreationView(fromView, playList, false);
                }
            });

            foldersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    extraViewContainer.initFolderSelectionPlaylistView(fromView, playList);
                }
            });


            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            lovelyCustomDialog.setView(view);
            lovelyCustomDialog.setCancelable(true);
            Dialog dialog = lovelyCustomDialog.show();
            applyWideDialogWidth(context, dialog);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dark theme (stored 0) blends #1A1A1A, light blends #F7F7F7, 8% toward the primary, or toward
     * a fixed grey when the primary is 0; text and the close icon are white on dark and black on
     * light. Null cards, texts and icons are skipped.
     */
    private static void applyPopupCardTheme(CardView card, ImageView closeIcon, TextView... texts) {
        try {
            int mainThemeColor = MusicService.localDataBase.getInt("main_theme_color");
            boolean isDarkMode = mainThemeColor == 0;

            int accent = Constants.primaryColor != 0 ? Constants.primaryColor : 0xFF969494;
            int baseBg = isDarkMode ? Color.parseColor("#1A1A1A") : Color.parseColor("#F7F7F7");
            int cardColor = ColorUtils.blendARGB(baseBg, accent, 0.08f);
            if(card != null){
                card.setCardBackgroundColor(cardColor);
            }

            int textColor = isDarkMode ? Color.WHITE : Color.BLACK;
            if(texts != null){
                for(TextView tv : texts){
                    if(tv != null){
                        tv.setTextColor(textColor);
                    }
                }
            }
            if(closeIcon != null){
                closeIcon.setColorFilter(textColor);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The secondary button goes in the first slot of the group and the primary in the last.
     */
    private static void tintPopupFooterButtons(Button primary, Button secondary) {
        try {
            ExtraViewThemeHandler.applyButtonGroupTheming(secondary, null, primary);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On success the new list is added to MusicService.playLists, the current song is inserted
     * when asked and it is not a live radio path, and the creation dialog opens on the container;
     * a null playlist or an exception returns false.
     */
    public static void createEmptyPlayList(final Context context, final ExtraViewContainer extraViewContainer, final boolean includeCurrentSong){
        try{
            showPlaylistCreatePopup(context, new PlaylistCreateLogic.Ports(){
                public boolean createPlaylist(String name) {
                    try{
                        PlayList newLs = PlayListsManager.createEmptyPlaylist(context, name);
                        if(newLs == null){
                            return false;
                        }
                        MusicService.playLists.add(newLs); // explicitly add to memory
                        Log.d(TAG, "Playlist created and fetched: "+newLs.getId());
                        try{
                            if(includeCurrentSong && Constants.selectedSongToPlay != null
                                    && !MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())){
                                PlayListsManager.insertSongToPlayList(context, newLs.getName(), Constants.selectedSongToPlay.getId());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(extraViewContainer != null)
                            extraViewContainer.initPlaylistCreationDialog(null, newLs, false);
                        return true;
                    }catch (Exception e){
                        e.printStackTrace();
                        return false;
                    }
                }
                // Duplicate check for PlaylistCreateLogic against stored playlists; cover attach
                // and discard go to PlaylistArtHelper.
                public boolean playlistExists(String name){ return PlayListsManager.checkIfPlaylistExists(context, name); }
                public boolean attachCover(String name, String path){ return PlaylistArtHelper.attachPendingCover(context, name, path); }
                public void discardPendingCover(String path){ PlaylistArtHelper.discardPendingCover(path); }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the pick-a-playlist view for the given song ids, only when playlists are loaded and
     * the context is Main with a container.
     */
    public static void showInsertSongsToPlayList(final Context context, final List<String> songs){
        try{
            if(MusicService.playLists != null){
                if(context instanceof Main){
                    final ExtraViewContainer extraViewContainer = ((Main) context).extraViewContainer;
                    if(extraViewContainer != null)
                        extraViewContainer.initPlaylistsView(null, songs);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the given files as a new playlist, copied into a LinkedList, and toasts the playlist
     * name; any exception returns false.
     */
    public static void createPlayList(final Context context, final List<String> selectedFiles){
        try{
            showPlaylistCreatePopup(context, new PlaylistCreateLogic.Ports(){
                public boolean createPlaylist(String playlistName) {
                    try{
                        PlayListsManager.savePlayList(context, playlistName, new LinkedList<>(selectedFiles));
                        Toast.makeText(context, "Added to "+playlistName+" PlayList", Toast.LENGTH_SHORT).show();
                        return true;
                    }catch (Exception e){
                        e.printStackTrace();
                        return false;
                    }
                }
                public boolean attachCover(String name, String path){ return PlaylistArtHelper.attachPendingCover(context, name, path); }
                public void discardPendingCover(String path){ PlaylistArtHelper.discardPendingCover(path); }
                // No duplicate check on this path.
                public boolean playlistExists(String name){ return false; }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** Shared "Create Playlist" popup: a styled card with a name field and a cover
     *  preview/choose button. Confirming runs the name check and creation through
     *  PlaylistCreateLogic with the supplied Ports, then refreshes the playlist page. */
    public static void showPlaylistCreatePopup(final Context context, final PlaylistCreateLogic.Ports ports) {
        // pendingPlaylistCoverPath and the preview refs tie this popup to
        // onPlaylistCreateCoverPicked, so only one create popup is tracked at a time.
        try {
            final LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);

            View view = LayoutInflater.from(context)
                    .inflate(R.layout.view_playlist_create_popup, null);

            CardView card = view.findViewById(R.id.playlist_create_card);
            ImageView coverPreview = view.findViewById(R.id.playlist_create_image);
            View coverHint = view.findViewById(R.id.playlist_create_cover_hint);
            TextView title = view.findViewById(R.id.playlist_create_title);
            final EditText nameInput = view.findViewById(R.id.playlist_create_name);
            Button createButton = view.findViewById(R.id.playlist_create_confirm);
            Button coverButton = view.findViewById(R.id.playlist_create_cover_button);
            ImageView closeIcon = view.findViewById(R.id.playlist_create_close);

            applyPopupCardTheme(card, closeIcon, title);
            tintPopupFooterButtons(createButton, coverButton);

            // Input text, hint and cover hint follow the theme text color.
            try {
                // Stored theme 0 gives white text, anything else black; the hint uses the same
                // colour at alpha 0x80.
                int dialogTextColor = MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.WHITE : Color.BLACK;
                nameInput.setTextColor(dialogTextColor);
                nameInput.setHintTextColor(ColorUtils.setAlphaComponent(dialogTextColor, 0x80));
                if (coverHint instanceof TextView) ((TextView) coverHint).setTextColor(dialogTextColor);
            } catch (Exception e) { e.printStackTrace(); }

            title.setText(getStringByVersion(context, R.string.create_playlist));

            // Reset any stale pending cover from a previous (cancelled) popup.
            pendingPlaylistCoverPath = null;
            playlistCreatePreviewRef = new WeakReference<>(coverPreview);
            playlistCreateHintRef = new WeakReference<>(coverHint);

            // Shared by the preview + the "Choose Cover" button.
            View.OnClickListener pickCover = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (context instanceof Main) {
                            // The picker result comes back with
                            // PLAYLIST_CREATE_IMAGE_REQUEST_CODE; outside Main no picker opens.
                            IntentManager.startImagePickActivity((Main) context, Constants.PLAYLIST_CREATE_IMAGE_REQUEST_CODE);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };
            coverPreview.setOnClickListener(pickCover);
            coverButton.setOnClickListener(pickCover);

            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String name = (nameInput.getText() != null) ? nameInput.getText().toString() : "";
                        // confirm takes the raw text, the pending cover and the ports and reports
                        // one Result; the popup stays open for every result except success.
                        PlaylistCreateLogic.Result res = PlaylistCreateLogic.confirm(name, pendingPlaylistCoverPath, ports);
                        switch (res) {
                            case EMPTY_NAME:
                                PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.too_short_message), Toast.LENGTH_SHORT);
                                break;
                            case DUPLICATE:
                                Log.d(TAG, "Found playlist with that name");
                                PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.exists_playlist), Toast.LENGTH_SHORT);
                                break;
                            // Creation failed: the popup stays open and no message is shown.
                            case CREATE_FAILED:
                                break;
                            default:
                                // The pending path is cleared before dismiss, so the dismiss
                                // listener below does not discard a cover already handed to
                                // confirm.
                                pendingPlaylistCoverPath = null;
                                try {
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                                } catch (Exception e) { e.printStackTrace(); }
                                try {
                                    if (context instanceof Main) {
                                        ((Main) context).playListPage.initPlayLists();
                                    }
                                } catch (Exception e) { e.printStackTrace(); }
                                lovelyCustomDialog.dismiss();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            lovelyCustomDialog.setView(view);
            lovelyCustomDialog.setCancelable(true);
            final Dialog dialog = lovelyCustomDialog.show();
            applyWideDialogWidth(context, dialog);

            // Discard a picked but unconfirmed cover when the popup closes.
            try {
                // Runs on every close path: back, outside tap, the close icon and a successful
                // create.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (pendingPlaylistCoverPath != null) {
                            PlaylistArtHelper.discardPendingCover(pendingPlaylistCoverPath);
                            pendingPlaylistCoverPath = null;
                        }
                        playlistCreatePreviewRef = null;
                        playlistCreateHintRef = null;
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Remembers the picked cover for the open Create Playlist popup and shows it
     *  in the preview, hiding the cover hint. */
    public static void onPlaylistCreateCoverPicked(String sourcePath) {
        // Stores the path first, then shows it when the popup's preview is still alive, and hides
        // the cover hint. A path that fails to decode keeps the old preview but is still pending.
        try {
            pendingPlaylistCoverPath = sourcePath;

            android.widget.ImageView preview = null;
            View coverHint = null;
            if (playlistCreatePreviewRef != null) preview = playlistCreatePreviewRef.get();
            if (playlistCreateHintRef != null) coverHint = playlistCreateHintRef.get();

            if (preview != null && sourcePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
                if (bitmap != null) {
                    preview.setImageBitmap(bitmap);
                }
            }
            if (coverHint != null) coverHint.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void changePlaylistImageQuestion(final Context context, final PlayList playList) {
        if (playList == null) return;
        try {
            // When artKey returns null nothing is shown.
            final String artKey = PlaylistArtLogic.artKey(playList.getId(), playList.getName());
            if (artKey == null) return;

            BitmapDrawable drawable = null;
            try {
                String artPath = PlaylistArtHelper.getArtPath(context, playList.getId(), playList.getName());
                if (artPath != null) {
                    Bitmap bmp = BitmapFactory.decodeFile(artPath);
                    if (bmp != null) {
                        drawable = new BitmapDrawable(context.getResources(), bmp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            showImageChooserPopup(context, drawable,
                    getStringByVersion(context, R.string.select_playlist_art),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The key is parked in Constants so the result of the
                                // PLAYLIST_IMAGE_REQUEST_CODE pick can be matched to this
                                // playlist.
                                Constants.currentlySelectedPlaylistArtKey = artKey;
                                if (context instanceof Main) {
                                    IntentManager.startImagePickActivity(
                                            (Main) context,
                                            Constants.PLAYLIST_IMAGE_REQUEST_CODE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Removes the art and reloads the playlist page when the context
                                // is Main.
                                PlaylistArtHelper.removeArt(context, artKey);
                                if (context instanceof Main) {
                                    ((Main) context).playListPage.initPlayLists();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Genre cover chooser: previews the saved genre art, lets the user pick a new
     *  image from the gallery or remove the current one. */
    public static void changeGenreImageQuestion(final Context context, final String genreName) {
        try {
            // A genre without a key is ignored.
            final String genreKey = GenreArtLogic.genreKey(genreName);
            if (genreKey == null) return;

            BitmapDrawable drawable = null;
            try {
                String artPath = GenreArtHelper.getArtPath(context, genreName);
                if (artPath != null) {
                    Bitmap bmp = BitmapFactory.decodeFile(artPath);
                    if (bmp != null) {
                        drawable = new BitmapDrawable(context.getResources(), bmp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            showImageChooserPopup(context, drawable,
                    getStringByVersion(context, R.string.select_genre_art),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Constants.currentlySelectedGenreArtKey = genreKey;
                                if (context instanceof Main) {
                                    IntentManager.startImagePickActivity(
                                            (Main) context,
                                            Constants.GENRE_IMAGE_REQUEST_CODE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The adapter refresh casts the context to Main; any other context
                                // fails there and is only printed.
                                GenreArtHelper.removeArt(context, genreKey);
                                PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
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
     * Album edit popup for the cover art: pick an image from the gallery, search
     * one online, or remove the current art. Dismissing the popup discards any
     * pending cover.
     */
    public static void showAlbumEditPopup(final Context context, final Song song) {
        // Keyed by AlbumInfoLogic.albumKey of the song's album; a song without a key gets a toast
        // and no popup. The preview ref and pending cover path connect the open popup to
        // onAlbumEditCoverPicked and to the online lookup.
        if (song == null) return;
        try {
            final String albumName = song.getAlbum();
            final String albumKey = AlbumInfoLogic.albumKey(albumName);
            if (albumKey == null) {
                PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.meta_album), Toast.LENGTH_SHORT);
                return;
            }

            final LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.view_album_edit_popup, null);
            CardView albumEditCardView = v.findViewById(R.id.album_edit_card);
            final ImageView albumEditImageView = v.findViewById(R.id.album_edit_image);
            TextView albumEditOnlineTextView = v.findViewById(R.id.album_edit_online);
            TextView albumEditTitleTextView = v.findViewById(R.id.album_edit_title);
            TextView albumEditNoteTextView = v.findViewById(R.id.album_edit_note);
            EditText albumEditNameTextView = v.findViewById(R.id.album_edit_name);
            Button albumEditGalleryButton = v.findViewById(R.id.album_edit_gallery);
            Button albumEditRemoveButton = v.findViewById(R.id.album_edit_remove);
            ImageView albumEditCloseButton = v.findViewById(R.id.album_edit_close);
            applyPopupCardTheme(albumEditCardView, albumEditCloseButton, albumEditTitleTextView);
            tintPopupFooterButtons(albumEditGalleryButton, albumEditRemoveButton);
            try {
                // Stored theme 0 gives white text, anything else black, with the hint at alpha
                // 128; the online chip's mutated background takes the primary.
                int fontColor = MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.WHITE : Color.BLACK;
                albumEditNameTextView.setTextColor(fontColor);
                albumEditNameTextView.setHintTextColor(ColorUtils.setAlphaComponent(fontColor, 128));
                if (albumEditNoteTextView != null) albumEditNoteTextView.setTextColor(fontColor);
                // tint the ONLINE chip with the current palette.
                if (albumEditOnlineTextView != null && albumEditOnlineTextView.getBackground() != null) {
                    albumEditOnlineTextView.getBackground().mutate().setTint(Constants.primaryColor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            albumEditTitleTextView.setText(getStringByVersion(context, R.string.album_cover_art));

            // Prefill the display name field; the album name is not editable here,
            // so the field and its note stay hidden.
            AlbumsInfoDatabase db = AlbumsInfoDatabase.getInstance(context);
            String storedInfo = db.getInfo(albumKey)[0];
            albumEditNameTextView.setText(AlbumInfoHelper.getDisplayName(context, albumName));
            albumEditNameTextView.setVisibility(View.GONE);
            if (albumEditNoteTextView != null) albumEditNoteTextView.setVisibility(View.GONE);

            // Load the popup preview with the cover stored for this album. If the
            // album has no stored cover yet, fall back to the song's own art.
            try {
                String storedArt = AlbumInfoHelper.getArtPath(context, albumName);
                // A signature built from the current time gives each load a fresh cache key, so
                // Glide does not serve an older cover from its cache after the file changed; a
                // failed load shows the platform gallery icon.
                RequestOptions options = new RequestOptions().signature(new ObjectKey(System.currentTimeMillis()))
                        .error(android.R.drawable.ic_menu_gallery).centerCrop();
                Glide.with(context)
                        .load(storedArt != null ? storedArt : song.getAlbumArtForDisplay(false))
                        .apply(options)
                        .into(albumEditImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            pendingAlbumCoverPath = null;
            albumEditPreviewRef = new WeakReference<>(albumEditImageView);

            View.OnClickListener pickClick = v1 -> {
                try {
                    // The key is parked in Constants so the ALBUM_IMAGE_REQUEST_CODE result can be
                    // matched to this album.
                    Constants.currentlySelectedAlbumEditKey = albumKey;
                    if (context instanceof Main)
                        IntentManager.startImagePickActivity((Main) context, Constants.ALBUM_IMAGE_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            albumEditImageView.setOnClickListener(pickClick);
            if (albumEditGalleryButton != null)
                albumEditGalleryButton.setOnClickListener(pickClick);

            if (albumEditOnlineTextView != null) {
                albumEditOnlineTextView.setOnClickListener(v1 -> {
                    try {
                        PlayerUiHelper.showSpecialToast(context,
                                getStringByVersion(context, R.string.searching_online), Toast.LENGTH_SHORT);
                        // The callback decodes the saved file into the preview if the popup is
                        // still open, refreshes every adapter and the open album header, and
                        // toasts found or not found.
                        AlbumInfoHelper.fetchOnlineArt(context, song, albumKey, new AlbumInfoHelper.OnlineArtCallback() {
                            @Override
                            public void onResult(String saved) {
                                try {
                                    if (saved != null) {
                                        ImageView iv = albumEditPreviewRef != null ? albumEditPreviewRef.get() : null;
                                        if (iv != null) {
                                            Bitmap bmp = BitmapFactory.decodeFile(saved);
                                            if (bmp != null) iv.setImageBitmap(bmp);
                                        }
                                        PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
                                        refreshOpenAlbumHeader(context, albumKey);
                                        PlayerUiHelper.showSpecialToast(context,
                                                getStringByVersion(context, R.string.online_art_found), Toast.LENGTH_SHORT);
                                    } else {
                                        PlayerUiHelper.showSpecialToast(context,
                                                getStringByVersion(context, R.string.online_art_not_found), Toast.LENGTH_SHORT);
                                    }
                                } catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            albumEditRemoveButton.setOnClickListener(v1 -> {
                try {
                    // Remove first drops any staged cover, then removes the stored art and reloads
                    // the song's own art into the preview.
                    if (pendingAlbumCoverPath != null) {
                        AlbumInfoHelper.discardPendingCover(pendingAlbumCoverPath);
                        pendingAlbumCoverPath = null;
                    }
                    AlbumInfoHelper.removeArt(context, albumKey);
                    RequestOptions options = new RequestOptions()
                            .signature(new ObjectKey(System.currentTimeMillis()))
                            .error(android.R.drawable.ic_menu_gallery)
                            .centerCrop();
                    Glide.with(context).load(song.getAlbumArtForDisplay(false)).apply(options)
                            .into(albumEditImageView);
                    PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
                    refreshOpenAlbumHeader(context, albumKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            albumEditCloseButton.setOnClickListener(v12 -> {
                try {
                    lovelyCustomDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            lovelyCustomDialog.setView(v);
            lovelyCustomDialog.setCancelable(true);
            Dialog albumEditDialog = lovelyCustomDialog.show();
            applyWideDialogWidth(context, albumEditDialog);
            try {
                // Dismissing discards any pending cover.
                albumEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (pendingAlbumCoverPath != null) {
                            AlbumInfoHelper.discardPendingCover(pendingAlbumCoverPath);
                            pendingAlbumCoverPath = null;
                        }
                        albumEditPreviewRef = null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Called when an image was picked for the album edit popup; attaches it as the album cover right away. */
    public static void onAlbumEditCoverPicked(Context context, String albumKey, String stagedPath) {
        // A null path or key does nothing; a staged file that cannot be attached is discarded and
        // nothing else changes. On success the stored cover is decoded into the open preview,
        // Glide's memory cache is cleared, and adapters and the album header refresh when the
        // context is Main.
        if (stagedPath == null || albumKey == null) return;
        try {
            if (!AlbumInfoHelper.attachPendingCover(context, albumKey, stagedPath)) {
                AlbumInfoHelper.discardPendingCover(stagedPath);
                return;
            }
            // After attaching, nothing is pending, so a later dismiss discards nothing.
            pendingAlbumCoverPath = null;
            String displayPath = AlbumInfoHelper.getArtPath(context, albumKey);

            //show the saved cover straight in the popup preview
            ImageView iv = albumEditPreviewRef != null ? albumEditPreviewRef.get() : null;
            if (iv != null && displayPath != null) {
                Bitmap bmp = BitmapFactory.decodeFile(displayPath);
                if (bmp != null) iv.setImageBitmap(bmp);
            }
            if (context instanceof Main) {
                ImagesHelper.clearGlideMemory(context.getApplicationContext());
                PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
                //reflect the new cover live in the album header above the songs
                refreshOpenAlbumHeader(context, albumKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Re-binds the open album header (if this album is on screen) so the cover updates live. */
    private static void refreshOpenAlbumHeader(Context context, String albumNameKey) {
        try {
            // Only a Main holds the album header; refreshAlbumHeaderIfShowing decides whether this
            // album is on screen.
            if (context instanceof Main) {
                ((Main) context).getInnerContainerView().refreshAlbumHeaderIfShowing(albumNameKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public static void clearFavorites(final Context context) {
        try {
            // The message is the localised label followed by "?"; OK clears the favourites
            // playlist, cancel does nothing.
            LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme())
                    .setTopColor(Constants.primaryColor)
                    .setButtonsColor(Constants.primaryColor)
                    .setMessage(getStringByVersion(context, R.string.clear_favorites) + "?")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                PlayListsManager.clearFavorites(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nothing here rn
                        }
                    });

            dialog.show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    
    public static void clearNextPlaylist(final Context context) {
        try{
            // Same confirm flow as clearFavorites, for the play-next list.
            LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme())
                    .setTopColor(Constants.primaryColor)
                    .setButtonsColor(Constants.primaryColor)
                    .setMessage(getStringByVersion(context, R.string.clear_play_next) + "?")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                PlayListsManager.clearPlayNext(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nothing here rn
                        }
                    });

            dialog.show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    
    public static void deletePlayList(final Context context, final String playListNameToDelete, final String playListId, final boolean exitFromCurrent) {
        // A null id shows nothing.
        if (playListId != null) {
            try{
                LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme())
                        .setTopColor(Constants.primaryColor)
                        .setButtonsColor(Constants.primaryColor)
                        .setMessage(getStringByVersion(context, R.string.delete_playlist_question) + " - " + playListNameToDelete + "?")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The playlist is deleted by name, and its art removed under
                                    // the key derived from the same name.
                                    PlayListsManager.deletePlaylist(context, playListNameToDelete, exitFromCurrent);
                                    // also drop any artwork assigned to this playlist.
                                    PlaylistArtHelper.removeArt(context,
                                            PlaylistArtLogic.artKeyForName(playListNameToDelete));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // nothing here rn
                            }
                        });

                dialog.show();

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Post-delete UI/library cleanup once the file removal succeeded.
     */
    private static void onSongDeleted(final WeakReference<Main> weakReference,
                                      final Song song, final AdvancedArrayAdapter arrayAdapter) {
        try {
            final Main main = weakReference.get();
            if (main == null) return;

            // remember that the bundled tone was deleted on purpose
            if (song.getPath().contains("pure440hztone")) {
                MusicService.localDataBase.putBoolean("deleted_tune_check_on_purpose", true);
            }
            // Clears the selected playlist and toasts the deleted file's name.
            Constants.currentlySelectedPlayList = null;
            PlayerUiHelper.showSpecialToast(main,
                    new File(song.getPath()).getName() + " " + getStringByVersion(main, R.string.deleted_song),
                    Toast.LENGTH_SHORT);

            final String deletedId = song.getId();
            // When the deleted song is playing, playback moves to the next song; if the selection
            // is still the deleted id after that, for example when it was the only song, playback
            // stops.
            if (Constants.selectedSongToPlay != null && deletedId != null
                    && deletedId.equals(Constants.selectedSongToPlay.getId())) {
                MusicEventsManager.nextEvent(main);
                if (Constants.selectedSongToPlay != null
                        && deletedId.equals(Constants.selectedSongToPlay.getId())) {
                    MusicEventsManager.stopEvent(main, true, false);
                }
            }

            try {
                // The main song list is pruned only while no scan is running; a song matches by
                // identity or by id.
                if (MusicService.songsList != null && !Constants.isScanning) {
                    MusicService.songsList.removeIf(s -> s == song || (deletedId != null && deletedId.equals(s.getId())));
                }
                // The other lists and the map are cleared of the deleted id.
                if (MusicService.currentSongsList != null) MusicService.currentSongsList.remove(deletedId);
                if (MusicService.playingSongsList != null) MusicService.playingSongsList.remove(deletedId);
                if (MusicService.songsShuffle != null) MusicService.songsShuffle.remove(deletedId);
                if (MusicService.songsMap != null) MusicService.songsMap.remove(deletedId);
                // also drop the song from the queue if it was queued there.
                ArrayHelper.removeSongFromQueue(song);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // update this adapter (if any) + rebuild the pages: the song may have stood for its album or artist.
            if (arrayAdapter != null) arrayAdapter.removeSong(song);
            PlayerUiHelper.notifyAllAdaptersAlbumRefresh(weakReference);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then deletes the song; on success the library and
     * adapters are cleaned up, on failure a toast names the file.
     */
    public static void deleteSongConfirm(final WeakReference<Main> weakReference, final int itemPosition, final Song song, final AdvancedArrayAdapter arrayAdapter) {
        try{
            // Uses the default dialog style, not getDialogTheme. On OK, SongDelete runs;
            // onSongDeleted cleans up on success, a cancelled delete stays silent and a failed one
            // toasts the file name.
            LovelyStandardDialog dialog = new LovelyStandardDialog(weakReference.get())
                    .setTopColor(Constants.primaryColor)
                    .setButtonsColor(Constants.primaryColor)
                    .setMessage(getStringByVersion(weakReference.get(), R.string.delete_song_q))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Main main = weakReference.get();
                            if (main == null) return;
                            SongDelete.delete(main, song, new SongDelete.Result() {
                                @Override
                                public void deleted() {
                                    onSongDeleted(weakReference, song, arrayAdapter);
                                }

                                @Override
                                public void notDeleted(boolean cancelled) {
                                    if (cancelled) return; // user cancelled
                                    final Main m = weakReference.get();
                                    if (m == null) return;
                                    // The file name is wrapped with BidiFormatter so a name in the
                                    // other text direction does not scramble the message.
                                    PlayerUiHelper.showSpecialToast(m,
                                            m.getString(R.string.delete_song_failed,
                                                    BidiFormatter.getInstance().unicodeWrap(new File(song.getPath()).getName())),
                                            Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nothing here rn
                        }
                    });

            dialog.show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void backupRestoreQuestion(final Main activity) {
        try {
            // Each permission pair is requested only when its storage permission is missing; the
            // request is asynchronous, so the dialog below opens at once whatever the user
            // answers.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS},
                        Constants.APP_PERMISSION_REQUEST);
            } else {
                Log.d(TAG, "Permission (already) Granted!");
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS},
                        Constants.APP_PERMISSION_REQUEST);
            } else {
                Log.d(TAG, "Permission2 (already) Granted!");
            }

            LovelyStandardDialog dialog = new LovelyStandardDialog(activity);
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setMessage(getStringByVersion(activity, R.string.backup_data));
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.backup_data_backup, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.toolbarHeaderView.showLoadingIndicatorContainer(getStringByVersion(activity, R.string.backup_data_backup_load));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The three backup writes run on the pool thread; the loader is hidden and the
                    // success dialog shown back on the UI thread.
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
                                // From Android 10 restore asks for a folder through the document
                                // tree picker, starting at Documents on primary storage, with the
                                // result arriving under APP_RESTORE_PERMISSION_REQUEST; older
                                // versions restore folders, preferences and playlists directly on
                                // the pool thread.
                                if (android.os.Build.VERSION.SDK_INT >= 29) {
                                    //CALL SAF STORAGE REQUEST
                                    Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                    i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOCUMENTS));
                                    activity.startActivityForResult(i, Constants.APP_RESTORE_PERMISSION_REQUEST);
                                } else {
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
            // Cancel hides the loader in case one is showing.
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
        // OK only closes the dialog.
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
        // Not cancelable: OK asks MusicService to exit and then ends the process with
        // System.exit(0).
        LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
        dialog.setTopColor(Constants.primaryColor);
        dialog.setButtonsColor(Constants.primaryColor);
        dialog.setMessage(getStringByVersion(context, R.string.backup_data_restore_success));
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
            // A preview shows the popup without setting "rate_message_shown". Rate closes and
            // opens the store page, Later closes, and the feedback link closes and opens the
            // feedback popup.
            if (!preview) {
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
        // Example: PRO_LINK gives "pro_link"; NEWSLETTER, and a null mode, fall through to
        // "newsletter".
        if (mode == EmailCaptureMode.POST_PURCHASE) return "post_purchase";
        if (mode == EmailCaptureMode.PRO_LINK) return "pro_link";
        if (mode == EmailCaptureMode.SIGN_IN) return "sign_in";
        if (mode == EmailCaptureMode.PURCHASE_ABANDONED) return "purchase_abandoned";
        return "newsletter";
    }

    /** Modes that deal with the user's account. */
    static boolean isAccountMode(EmailCaptureMode mode) {
        // Account modes get the account success wording in onNewsletterSubscribed.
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
            int primary = Constants.primaryColor | 0xFF000000;
            // Theme primary can be near-black; lighten it toward white for readable tints.
            boolean darkPrimary = ColorUtils.calculateLuminance(primary) < 0.3;
            // Example: a black primary has luminance 0, below 0.3, so tints use it blended 45%
            // toward white, about 0xFF727272; a primary at 0.3 or above is used as it is.
            int primaryTextOnDark = darkPrimary ? ColorUtils.blendARGB(primary, Color.WHITE, 0.45f) : primary;

            // Account pill: tinted, initial badge leading, bold address.
            TextView account = popupView.findViewById(R.id.sign_in_account);
            String line = activity.getString(channelWelcome ? R.string.sign_in_signed_as : R.string.sign_in_account_as, email);
            SpannableString styled = new SpannableString(line);
            // The email is bolded only where it appears verbatim in the formatted line; when it
            // does not, the line shows without bold.
            int emailStart = line.indexOf(email);
            if (emailStart >= 0) {
                styled.setSpan(new StyleSpan(Typeface.BOLD), emailStart, emailStart + email.length(), 0);
            }
            account.setText(styled);
            account.setContentDescription(line);
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(999 * dp);
            // The pill fill is the primary at alpha 46 and its one dp stroke the readable tint at
            // alpha 102.
            pill.setColor(ColorUtils.setAlphaComponent(primary, 46));
            pill.setStroke((int) dp, ColorUtils.setAlphaComponent(primaryTextOnDark, 102));
            account.setBackground(pill);
            // initialBadge sets its own bounds, which setCompoundDrawablesRelative needs.
            account.setCompoundDrawablesRelative(initialBadge(activity, email, primary, dp), null, null, null);
            account.setCompoundDrawablePadding((int) (10 * dp));
            account.setVisibility(View.VISIBLE);

            // Open-web row: confirm style with a trailing new-tab glyph.
            TextView openWeb = popupView.findViewById(R.id.sign_in_open_web);
            Design.styleConfirm(openWeb);
            openWeb.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ms_open_in_new, 0);
            TextViewCompat.setCompoundDrawableTintList(openWeb, ColorStateList.valueOf(p.onConfirm));
            openWeb.setCompoundDrawablePadding((int) (8 * dp));
            openWeb.setPaddingRelative((int) (40 * dp), 0, (int) (16 * dp), 0);

            // Extension row: tinted fill with a primary stroke and glyph, white text.
            TextView extension = popupView.findViewById(R.id.sign_in_get_extension);
            GradientDrawable cta = new GradientDrawable();
            cta.setCornerRadius(14 * dp);
            cta.setColor(ColorUtils.setAlphaComponent(primary, 36));
            cta.setStroke((int) (1.5f * dp), primaryTextOnDark);
            extension.setBackground(Design.pressable(cta, p));
            extension.setTextColor(Color.WHITE);
            extension.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ms_open_in_new, 0);
            TextViewCompat.setCompoundDrawableTintList(extension, ColorStateList.valueOf(primaryTextOnDark));
            extension.setCompoundDrawablePadding((int) (8 * dp));
            extension.setPaddingRelative((int) (40 * dp), 0, (int) (16 * dp), 0);

            // Both action rows are forced to 46 dp high.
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
        // An email starting with "k" gives "K"; null or "" gives "?". The letter is dark on a
        // light primary, luminance above 0.5, and white otherwise.
        int size = (int) (30 * dp);
        String initial = (email == null || email.isEmpty()) ? "?" : email.substring(0, 1).toUpperCase(Locale.ROOT);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(primary);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(ColorUtils.calculateLuminance(primary) > 0.5 ? 0xFF1C1424 : 0xFFFFFFFF);
        text.setTextSize(15 * dp);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        Drawable badge = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width() / 2f, fill);
                Paint.FontMetrics fm = text.getFontMetrics();
                // Centres the text vertically: with ascent -14 and descent 4 the baseline sits 5
                // px below the centre.
                float baseline = b.exactCenterY() - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(initial, b.exactCenterX(), baseline, text);
            }

            // Alpha and colour filter are ignored; the badge always draws with its own paints.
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
        // Bounds fixed at 30 dp square, since setCompoundDrawablesRelative draws the drawable at
        // the bounds it already has.
        badge.setBounds(0, 0, size, size);
        return badge;
    }

    public static void showNewsletterPopup(final Activity activity) {
        showNewsletterPopup(activity, EmailCaptureMode.NEWSLETTER);
    }

    public static void showNewsletterPopup(final Activity activity, final EmailCaptureMode mode){
        try {
            // Every mode other than NEWSLETTER counts as pro here.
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
            // CTA and busy labels per mode: SIGN_IN and PURCHASE_ABANDONED have their own, the
            // other pro modes share the pro link texts, and NEWSLETTER has its own.
            final int ctaRes = (mode == EmailCaptureMode.SIGN_IN) ? R.string.sign_in_cta
                    : (mode == EmailCaptureMode.PURCHASE_ABANDONED) ? R.string.abandon_cta
                    : (proMode ? R.string.pro_link_cta : R.string.newsletter_cta);
            final int busyRes = (mode == EmailCaptureMode.SIGN_IN) ? R.string.sign_in_busy
                    : (mode == EmailCaptureMode.PURCHASE_ABANDONED) ? R.string.abandon_busy
                    : (proMode ? R.string.pro_link_busy : R.string.newsletter_busy);
            final String ctaText = activity.getString(ctaRes);
            final String busyText = activity.getString(busyRes);
            // signInState exists only in SIGN_IN mode and is decided from the known email, the
            // app-created flag and the signed-in email. knownAccount, signedIn and showWebLinks
            // are false in every other mode, which keeps the later uses of signInState inside
            // SIGN_IN.
            final SignInPopupState signInState = (mode == EmailCaptureMode.SIGN_IN)
                    ? SignInPopupState.decide(PulseIdentity.knownEmail(),
                            MusicService.localDataBase.getBoolean("account_created_by_app"),
                            AccountSignIn.signedInEmail())
                    : null;
            final boolean knownAccount = signInState != null
                    && signInState.state != SignInPopupState.State.NEW;
            final boolean signedIn = signInState != null
                    && signInState.state == SignInPopupState.State.SIGNED_IN;
            final boolean showWebLinks = knownAccount && signInState.showWebLinks;
            // Whether a password step may follow is left to SignInStep.offersPasswordStep, given
            // whether this is the plain newsletter.
            final boolean showPasswordStep = SignInStep.offersPasswordStep(mode == EmailCaptureMode.NEWSLETTER, false);
            final SignInStepPanel.Listener signedInListener = new SignInStepPanel.Listener() {
                @Override
                public void signedIn(String email) {
                    onAccountSignedIn(activity, popupView, email, form, success, successText, dismiss);
                }
            };

            if (mode == EmailCaptureMode.POST_PURCHASE) {
                // POST_PURCHASE reuses the thank-you texts for the remembered purchase kind and
                // appends the pro link body after a blank line.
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

            // POST_PURCHASE says skip, a known account says close, everything else says not now.
            final int dismissRes = (mode == EmailCaptureMode.POST_PURCHASE) ? R.string.pro_link_skip
                    : knownAccount ? R.string.newsletter_close : R.string.newsletter_not_now;
            dismiss.setText(activity.getString(dismissRes));

            // Pro modes other than SIGN_IN show the pro hero and log that the capture sheet was
            // shown for their surface.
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
                AnalyticsHelper.logSignInPopupShown(activity, signInState.analyticsState());
            }

            // Pre-fill from a previous subscription or from the signed-in Parse account.
            try {
                // Pre-fills the last subscribed email, else the signed-in Parse user's email when
                // PulseIdentity reports a sign-in; otherwise the field stays empty.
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

            // A known account replaces the form with its card: the field, CTA, legal line and
            // error are hidden, and web links, password note, reset link and sign out follow
            // signInState.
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

                    // The note and the reset link stay hidden whenever the password step panel is
                    // shown, even when signInState asks for them.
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

                    // Sign out disables itself, then closes the sheet and refreshes the menu label
                    // once AccountSignIn reports done.
                    if (signInState.showSignOut) {
                        final TextView signOut = popupView.findViewById(R.id.sign_in_sign_out);
                        signOut.setText(activity.getString(R.string.sign_in_sign_out));
                        signOut.setVisibility(View.VISIBLE);
                        signOut.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                signOut.setEnabled(false);
                                AccountSignIn.signOut(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dialog.dismiss();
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

                    final String resetEmail = signInState.email;
                    signInReset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link is disabled and faded while the reset request is out;
                            // success or failure enables it again, shows the matching status line
                            // and logs the outcome.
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
                    // Tints a mutated copy of the CTA background with the primary, so other views
                    // using that drawable keep their colour.
                    cta.getBackground().mutate().setTint(Constants.primaryColor);
                }
            } catch (Exception e){e.printStackTrace();}

            cta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is trimmed and lowercased before validation and sending.
                    String value = email.getText() == null ? "" : email.getText().toString().trim().toLowerCase();
                    error.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(value) || !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        error.setText(activity.getString(R.string.newsletter_error_email));
                        error.setVisibility(View.VISIBLE);
                        email.requestFocus();
                        return;
                    }
                    // The CTA and field stay disabled, with the CTA showing the busy text, until
                    // the cloud call answers.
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
                            if (language != null && language.length() >= 2) {
                                params.put("language", language);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String subscribedEmail = value;
                        // A map result whose "existing" entry is Boolean true marks the email as
                        // existing; any other result counts as new, which picks the success
                        // wording and the password step kind.
                        ParseCloud.callFunctionInBackground("subscribeNewsletterWeb", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object result, ParseException e) {
                                if (e == null) {
                                    boolean existing = false;
                                    try {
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
                                        // A server message containing "disposable_email" shows the
                                        // disposable address error, any other failure the generic
                                        // one, with the form enabled again.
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

            // In POST_PURCHASE, closing also recreates the activity, as the thank-you card does.
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
            // POST_PURCHASE cannot be cancelled with back or an outside tap, so the dismiss link,
            // with its recreate, is the way out this method wires.
            dialog.setCancelable(mode != EmailCaptureMode.POST_PURCHASE);
            dialog.show();
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * ok and existing on success with errorRes 0, or ok false with the string resource of the
     * error to show.
     */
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
        // Trimmed, then lowercased with Locale.ROOT; a null raw value becomes "".
        String email = (raw == null ? "" : raw.trim()).toLowerCase(Locale.ROOT);
        // An invalid address reports newsletter_error_email at once, before any network call.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            result.done(false, false, R.string.newsletter_error_email);
            return;
        }

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("email", email);
            // Unlike showNewsletterPopup, the source is always "android_" plus the given surface.
            params.put("source", "android_" + surface);
            try {
                String lang = Locale.getDefault().getLanguage();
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
                            existing = Boolean.TRUE.equals(((Map<?, ?>) response).get("existing"));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    try {
                        // On success the same local state is stored as in onNewsletterSubscribed,
                        // and analytics and MobilePlanSync run with the given surface; their
                        // failures are printed and do not stop the success report.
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
        // Pro modes are every mode except NEWSLETTER; only they log the email-linked event.
        boolean isProMode = mode != EmailCaptureMode.NEWSLETTER;
        try {
            MusicService.localDataBase.putBoolean("newsletter_subscribed", true);
            MusicService.localDataBase.putString("newsletter_email", email);
            // "account_created_by_app" is derived from existing through SignInPopupState and read
            // by the sign-in sheet to pick its password step kind.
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

        try {
            formBlock.setVisibility(View.GONE);
            if (isAccountMode(mode)) {
                // Account modes: existing accounts get a short line, new ones quote the email.
                successText.setText(existing
                        ? activity.getString(R.string.sign_in_done_existing)
                        : activity.getString(R.string.sign_in_done_new, email));
            } else {
                // Other modes choose by pro and existing: pro modes get the pro link texts, the
                // newsletter its own, each in a new and an existing form.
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
            // Hides the form, the step panel, error, reset link, reset status, note and the Google
            // option, leaving only the success block.
            popupView.findViewById(R.id.sign_in_step).setVisibility(View.GONE);
            popupView.findViewById(R.id.newsletter_error).setVisibility(View.GONE);
            popupView.findViewById(R.id.sign_in_reset).setVisibility(View.GONE);
            popupView.findViewById(R.id.sign_in_reset_status).setVisibility(View.GONE);
            popupView.findViewById(R.id.sign_in_note).setVisibility(View.GONE);
            SignInStepPanel.hideGoogle(popupView);

            // The card is restyled only when it is on screen and an email is known; the success
            // line quotes the email, or uses the known-account title when it is null.
            if (email != null && popupView.findViewById(R.id.sign_in_account)
                    .getVisibility() == View.VISIBLE) {
                styleSignedInCard(activity, popupView, email, true);
            }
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
        // Builds the store details URI from this package's name. The rate event with value 4 is
        // logged only after the page opened; when no app can handle the URI, the failure is
        // printed and nothing else happens.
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
        // Casts to Main for its inflater, so only a Main context works.
        LayoutInflater inflater = ((Main) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.buffer_slider_layout, null);
        final SeekBar bufferSeek = (SeekBar) dialogView.findViewById(R.id.buffer_seekbar);
        final TextView bufferText = (TextView) dialogView.findViewById(R.id.buffer_text);

        // Range 0 to 400 ms, starting at the stored "realtime_buffer_ms".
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
                    // OK stores the slider value and restarts output; Cancel leaves storage alone.
                    public void onClick(DialogInterface dialog, int id) {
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
        // Styled after show(), once the buttons exist.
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
            // Without the database nothing is shown.
            if (MusicService.localDataBase == null) return;

            // Forces the primary opaque for the icon and slider tints.
            int themeColor = 0xFF000000 | Constants.primaryColor;

            LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.view_radio_buffer, null);

            ImageView icon = view.findViewById(R.id.rb_icon);
            icon.setColorFilter(themeColor);
            TextView value = view.findViewById(R.id.rb_value);
            SeekBar seek = view.findViewById(R.id.rb_seek);

            // The slider works in progress steps; RadioBufferConfig converts between steps and
            // milliseconds both ways.
            seek.setMax(RadioBufferConfig.maxProgress());
            seek.setProgressTintList(ColorStateList.valueOf(themeColor));
            seek.setThumbTintList(ColorStateList.valueOf(themeColor));

            IntConsumer show = ms ->
                    value.setText(context.getString(R.string.rb_value, formatSeconds(ms)));

            // The stored value passes through RadioBufferConfig.sanitize before it is turned into
            // a slider step.
            int initialMs = RadioBufferConfig.sanitize(
                    MusicService.localDataBase.getInt("radio_start_buffer_ms"));
            seek.setProgress(RadioBufferConfig.toProgress(initialMs));
            show.accept(initialMs);

            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                    // The label follows the slider live; nothing is stored until save.
                    show.accept(RadioBufferConfig.fromProgress(p));
                }
                @Override public void onStartTrackingTouch(SeekBar sb) {}
                @Override public void onStopTrackingTouch(SeekBar sb) {}
            });

            View cancel = view.findViewById(R.id.rb_cancel);
            View ok = view.findViewById(R.id.rb_save);
            ExtraViewThemeHandler.applyButtonGroupTheming(cancel, null, ok, true);
            cancel.setOnClickListener(v -> dialog.dismiss());
            // Save stores the millisecond value of the current step, closes the dialog, then runs
            // onSaved when given.
            ok.setOnClickListener(v -> {
                MusicService.localDataBase.putInt("radio_start_buffer_ms",
                        RadioBufferConfig.fromProgress(seek.getProgress()));
                dialog.dismiss();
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
        // Examples: 1000 gives "1", 2500 gives "2.5", 700 gives "0.7", 0 gives "0". The
        // one-decimal form uses the device locale, so some languages show "2,5".
        return (ms % 1000) == 0
                ? String.valueOf(ms / 1000)
                : String.format(Locale.getDefault(), "%.1f", ms / 1000f);
    }

    /**
     * Opens the 432 Hz guide page in a Chrome Custom Tab.
     */
    public static void show432GuideDialog(Context context) {
        // Goes through openUrlWithCustomTabs with the fixed guide address.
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
            // The session extra, even null, is what marks a plain VIEW intent as a Custom Tabs
            // request; the toolbar takes the theme primary and TITLE_VISIBILITY 1 shows the page
            // title.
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
            // recIntent is the same object as intent, so setPackage pins the Custom Tabs intent to
            // the Chrome package; when that package is missing, startActivity throws and the catch
            // opens the URL with a plain VIEW intent.
            recIntent.setPackage(chromePackage);
            context.startActivity(recIntent);
        } catch (Exception e) {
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
            // JavaScript, DOM storage, autoplay without a gesture and file access are turned on
            // for the showcase page loaded from the app's assets.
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
                        // Any URL beginning with "http", https included, leaves the WebView for a
                        // Custom Tab, and returning true cancels the in-view load; other URLs load
                        // inside the WebView.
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
            int placeholderH = Math.round(density * 200f);
            ViewGroup.LayoutParams lp = webView.getLayoutParams();
            // WRAP_CONTENT is -2 and MATCH_PARENT -1, so both, like 0, are replaced by a fixed 200
            // dp until the width is known; a fixed positive height is kept.
            if (lp != null && (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height <= 0)) {
                lp.height = placeholderH;
                webView.setLayoutParams(lp);
            }
            // Pin the WebView to 16:9 on the first pre-draw pass with a known width.
            webView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int w = webView.getWidth();
                    // Until a width is known the pre-draw pass just continues; the first pass with
                    // a width removes the listener, so the height is set once.
                    if (w <= 0) return true;
                    try {
                        webView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Example: a width of 1080 px gives 1080 × 9 ÷ 16 = 607.5, rounded to 608
                        // px.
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
        // Stops loading, swaps in about:blank, pauses the view and drops its children, then
        // destroys it last; after destroy() the WebView must not be used again.
        dialog.setOnDismissListener(d -> {
            try {
                webView.stopLoading();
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
            // Hidden when there is no non-blank code or Constants.subscriptionActivated is false.
            if (!hasCoupon || !Constants.subscriptionActivated) {
                container.setVisibility(View.GONE);
                return;
            }
            final String cleanCode = code.trim();
            // cachedCoupon is non-null here, since a code was read from it. Example: a discount of
            // 0.25 gives 25, 0.333 gives 33.
            int pct = (int) Math.round(cachedCoupon.getDouble("discount") * 100);

            TextView discountView = (TextView) dialogView.findViewById(R.id.coupon_discount);
            TextView codeView = (TextView) dialogView.findViewById(R.id.coupon_code);
            TextView eyebrowView = (TextView) dialogView.findViewById(R.id.coupon_eyebrow);
            View ticket = dialogView.findViewById(R.id.coupon_ticket);
            View stub = dialogView.findViewById(R.id.coupon_stub);

            // The stub only appears with a positive discount.
            discountView.setText(pct + "%");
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
            // The stroke is at least 1 px wide at any density, in the accent at alpha 0x80.
            ticketFill.setStroke(Math.max(1, Math.round(density)),
                    ColorUtils.setAlphaComponent(accent, 0x80));
            GradientDrawable pressMask = new GradientDrawable();
            pressMask.setColor(0xFFFFFFFF);
            pressMask.setCornerRadius(radius);
            ticket.setBackground(ticketFill);
            // The ripple's mask is a rounded rectangle of the same radius, so the press highlight
            // stays inside the ticket's corners.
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
            // GradientDrawable reads radii as top-left, top-right, bottom-right, bottom-left
            // pairs, so LTR rounds the two left corners and RTL the two right ones.
            stubFill.setCornerRadii(stubRadii);
            stub.setBackground(stubFill);
            // Stub text colour picked against the gradient's midpoint.
            int stubText = StoreColors.onAccent(
                    ColorUtils.blendARGB(accentColor, shadowEnd, 0.5f));
            // The midpoint of the accent and its 25%-darkened shade is the accent 12.5% toward
            // black; the discount and off labels share that text colour.
            discountView.setTextColor(stubText);
            TextView offView = (TextView) dialogView.findViewById(R.id.coupon_off);
            offView.setTextColor(stubText);
            eyebrowView.setTextColor(accentColor);
            // In RTL the off and eyebrow labels drop their letter spacing.
            if (rtl) {
                offView.setLetterSpacing(0f);
                eyebrowView.setLetterSpacing(0f);
            }

            ticket.setContentDescription(
                    context.getString(R.string.coupon_cd, pct, cleanCode));

            // A tap copies the trimmed code to the clipboard under the label "Coupon", toasts it,
            // then opens the URL.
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

    /**
     * A full-window transparent AlertDialog around a layout with a 16:9 showcase WebView, an
     * optional coupon and try, later and close buttons. Dismissing destroys the WebView; try opens
     * the promo URL and then dismisses.
     */
    public static void showWebPlayerPromoDialog(Context context, ParseObject coupon) {
        try {
            if(coupon != null)
                Log.d(TAG, "showWebPlayerPromoDialog coupon: " + coupon.getObjectId());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_web_player_promo, null);
            // The content view is set before show(), which an AlertDialog needs for setView to
            // take effect.
            alertDialog.setView(dialogView);

            CustomButton tryNow = dialogView.findViewById(R.id.btn_try_now);
            CustomButton later = dialogView.findViewById(R.id.btn_later);
            WebView webView = dialogView.findViewById(R.id.web_showcase_webview);
            loadShowcaseHtml(webView, "file:///android_asset/web_player_showcase.html");
            wireDialogDismissStopsWebView(alertDialog, webView);
            String url = context.getString(R.string.web_promo_url);
            bindPromoCoupon(context, dialogView, coupon, url);

            // A zero primary keeps the layout's button colour.
            if(Constants.primaryColor != 0) {
                if (tryNow != null && tryNow.getBackground() != null)
                    tryNow.getBackground().setTint(Constants.primaryColor);
            }

            View closeButton = dialogView.findViewById(R.id.btn_close);
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> alertDialog.dismiss());
            }

            tryNow.setOnClickListener(v -> {
                openUrlWithCustomTabs(context, context.getString(R.string.web_promo_url));
                alertDialog.dismiss();
            });

            later.setOnClickListener(v -> {
                alertDialog.dismiss();
            });

            alertDialog.show();

            // Window size and background are set once the dialog is showing, so they apply to the
            // displayed window: full screen and transparent, leaving the layout to draw its own
            // card.
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.MATCH_PARENT);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as showWebPlayerPromoDialog, with the extension layout, showcase asset and URL.
     */
    public static void showChromeExtensionPromoDialog(Context context, ParseObject coupon) {
        try {
            if(coupon != null)
                Log.d(TAG, "showChromeExtensionPromoDialog coupon: " + coupon.getObjectId());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_chrome_extension_promo, null);
            alertDialog.setView(dialogView);

            CustomButton tryNow = dialogView.findViewById(R.id.btn_try_now);
            CustomButton later = dialogView.findViewById(R.id.btn_later);
            WebView webView = dialogView.findViewById(R.id.chrome_showcase_webview);
            loadShowcaseHtml(webView, "file:///android_asset/chrome_extension_showcase.html");
            wireDialogDismissStopsWebView(alertDialog, webView);
            String url = context.getString(R.string.chrome_promo_url);
            bindPromoCoupon(context, dialogView, coupon, url);

            if(Constants.primaryColor != 0) {
                if (tryNow != null && tryNow.getBackground() != null)
                    tryNow.getBackground().setTint(Constants.primaryColor);
            }

            View closeButton = dialogView.findViewById(R.id.btn_close);
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> alertDialog.dismiss());
            }

            tryNow.setOnClickListener(v -> {
                openUrlWithCustomTabs(context, context.getString(R.string.chrome_promo_url));
                alertDialog.dismiss();
            });

            later.setOnClickListener(v -> {
                alertDialog.dismiss();
            });

            alertDialog.show();

            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.MATCH_PARENT);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMoreDialog(final Context context) {

        // Stores "more_message_shown" as soon as it is called, before anything is built.
        MusicService.localDataBase.putBoolean("more_message_shown", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();

        // Casts to Main for its inflater; this method has no catch, so a failure here reaches the
        // caller.
        LayoutInflater inflater = ((Main)context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.view_more_products, null);

        CustomButton downLoad = (CustomButton) dialogView.findViewById(R.id.download);
        CustomButton downLoad2 = (CustomButton) dialogView.findViewById(R.id.download_2);
        AppCompatImageView close = dialogView.findViewById(R.id.close);

        // A zero primary leaves both download buttons in the layout colour.
        if(Constants.primaryColor != 0){

            try {
                if(downLoad.getBackground() != null)
                    downLoad.getBackground().setTint(Constants.primaryColor);
                if(downLoad2.getBackground() != null)
                    downLoad2.getBackground().setTint(Constants.primaryColor);
            } catch (Exception e){}

        }

        downLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each download button opens its URL string with a VIEW intent; a failure is
                // printed.
                Uri uri = Uri.parse(getStringByVersion(context,R.string.mindala_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        downLoad2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getStringByVersion(context,R.string.extension_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private static int contextHeaderPx(Context context, int dp) {
        try {
            // Example: 72 dp at density 2.625 gives 189 px. If the resources cannot be read, the
            // dp value is returned as pixels.
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dp;
    }

    private static String contextHeaderText(String value) {
        // Trims the value and returns null for null or blank, so callers need only one test.
        try {
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            return trimmed.length() > 0 ? trimmed : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static void applyContextHeader(LovelyChoiceDialog dialog, Context context, Bitmap art, String monogramText, String title, String subtitle) {
        try {
            if (dialog == null || context == null)
                return;

            // A null title or subtitle becomes "" on the dialog header.
            dialog.setTopTitle(title != null ? title : "");
            dialog.setTopSubtitle(subtitle != null ? subtitle : "");

            // Header text is black on a light primary, luminance above 0.5, and white otherwise;
            // the subtitle uses that colour at alpha 179, about 70%.
            int invertColor = ColorUtils.calculateLuminance(Constants.primaryColor) > 0.5 ? Color.BLACK : Color.WHITE;
            dialog.setTopTitleColor(invertColor);
            dialog.setTopSubtitleColor(ColorUtils.setAlphaComponent(invertColor, 179));

            // Art order: the rounded bitmap when given and usable, else a monogram of
            // monogramText, else no icon.
            Drawable artDrawable = art != null ? buildRoundedContextArt(context, art) : null;
            if (artDrawable == null) {
                Bitmap monogram = buildMonogramBitmap(context, monogramText);
                if (monogram != null)
                    artDrawable = new android.graphics.drawable.BitmapDrawable(context.getResources(), monogram);
            }
            if (artDrawable != null)
                dialog.setIcon(artDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static Drawable buildRoundedContextArt(Context context, Bitmap source) {
        try {
            // A recycled bitmap is rejected because it can no longer be drawn or copied.
            if (context == null || source == null || source.isRecycled())
                return null;
            int size = contextHeaderPx(context, 72);
            Bitmap scaled = scaleCropSquare(source, size);
            if (scaled == null)
                return null;
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), scaled);
            // Art is 72 dp square with 12 dp corners; an out-of-memory error returns null, so the
            // caller draws a monogram instead.
            rounded.setCornerRadius(contextHeaderPx(context, 12));
            rounded.setAntiAlias(true);
            return rounded;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return null;
    }

    private static Bitmap scaleCropSquare(Bitmap source, int size) {
        try {
            if (source == null || size <= 0)
                return null;
            // Centre crop: a 400 × 300 source gives side 300, x offset (400 − 300) / 2 = 50 and y
            // offset 0; a square source is used as it is.
            int side = Math.min(source.getWidth(), source.getHeight());
            if (side <= 0)
                return null;
            Bitmap cropped = source.getWidth() != source.getHeight()
                    ? Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side)
                    : source;
            // An already correct size is returned without scaling, which may be the source itself.
            if (cropped.getWidth() == size && cropped.getHeight() == size)
                return cropped;
            return Bitmap.createScaledBitmap(cropped, size, size, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return null;
    }

    private static Bitmap buildMonogramBitmap(Context context, String text) {
        try {
            if (context == null)
                return null;
            int size = contextHeaderPx(context, 72);
            if (size <= 0)
                return null;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

            android.graphics.Paint circlePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            // The circle colour comes from monogramColor, so the same text always gives the same
            // colour for a given primary.
            circlePaint.setColor(monogramColor(text));
            float radius = size / 2f;
            canvas.drawCircle(radius, radius, radius, circlePaint);

            android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            // The letter is 44% of the side: at 216 px that is about 95 px.
            textPaint.setTextSize(size * 0.44f);
            android.graphics.Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Same centring rule as initialBadge: baseline = centre − (ascent + descent) / 2.
            float baseline = radius - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(monogramLetter(text), radius, baseline, textPaint);

            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return null;
    }

    private static int monogramColor(String text) {
        try {
            float[] hsv = new float[3];
            // Taking % 360 before Math.abs keeps the hue in 0 to 359 for every hash: a hash of
            // -725 gives -5, then 5; null text gives hue 0.
            hsv[0] = Math.abs((text != null ? text.hashCode() : 0) % 360);
            hsv[1] = 0.45f;
            hsv[2] = 0.8f;
            int color = Color.HSVToColor(hsv);
            // The hue colour, saturation 0.45 and value 0.8, is blended 40% toward the theme
            // primary and made opaque.
            color = ColorUtils.blendARGB(color, Constants.primaryColor, 0.4f);
            color = ColorUtils.setAlphaComponent(color, 255);
            int attempts = 0;
            // Darken step by step until white text is readable on it
            while (ColorUtils.calculateContrast(Color.WHITE, color) < 3.0 && attempts < 8) {
                // At most eight 15% steps toward black; if contrast with white is still below 3.0
                // after that, the last colour is used anyway.
                color = ColorUtils.setAlphaComponent(ColorUtils.blendARGB(color, Color.BLACK, 0.15f), 255);
                attempts++;
            }
            return color;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the theme primary is used.
            return Constants.primaryColor;
        }
    }

    private static String monogramLetter(String text) {
        try {
            if (text != null) {
                String trimmed = text.trim();
                // Returns the first letter or digit, uppercased: "  (the) band" gives "T". Text
                // with none, or null text, gets the fixed fallback symbol.
                for (int i = 0; i < trimmed.length(); i++) {
                    char c = trimmed.charAt(i);
                    if (Character.isLetterOrDigit(c))
                        return String.valueOf(c).toUpperCase();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "\u266A";
    }

    private static Object contextSongArtModel(Song song) {
        try {
            if (song == null)
                return null;
            // The model comes from getCleanAlbumArtForDisplay after getAlbumArtForDisplay(false)
            // has run; an Integer model, a resource id, counts as no art, so the header keeps its
            // monogram.
            song.getAlbumArtForDisplay(false);
            Object model = song.getCleanAlbumArtForDisplay();
            if (model instanceof Integer)
                return null;
            return model;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static void loadContextHeaderArt(final LovelyChoiceDialog dialog, final Dialog shownDialog, final Context context, Object model) {
        try {
            if (dialog == null || context == null || model == null)
                return;
            // A blank string model is treated as no art.
            if (model instanceof String && ((String)model).trim().length() == 0)
                return;
            final int size = contextHeaderPx(context, 72);
            Glide.with(context)
                    .asBitmap()
                    .load(model)
                    .override(size, size)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>(size, size) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            try {
                                // The loaded bitmap replaces the monogram only while the dialog is
                                // still showing with a window; a result arriving after dismissal
                                // is dropped.
                                if (shownDialog != null && shownDialog.isShowing() && shownDialog.getWindow() != null) {
                                    Drawable artDrawable = buildRoundedContextArt(context, resource);
                                    if (artDrawable != null)
                                        dialog.setIcon(artDrawable);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String buildRadioSubtitle(StreamingPlaylistItem radioItem) {
        try {
            if (radioItem == null)
                return null;
            // Joins the parts that exist with a middle dot. Example: country "Germany", extension
            // "mp3", bitrate 128 and votes "1234" give "Germany · MP3 · 128kbps · ★ 1,234", the
            // grouping following the device locale. No parts at all give null.
            StringBuilder sb = new StringBuilder();
            JSONObject json = radioItem.getItemJson();
            if (json != null) {
                String country = contextHeaderText(json.optString("country"));
                if (country != null)
                    sb.append(country);
            }
            String extension = contextHeaderText(radioItem.getItemExtension());
            if (extension != null) {
                if (sb.length() > 0)
                    sb.append(" \u00B7 ");
                sb.append(extension.toUpperCase());
            }
            if (radioItem.getItemBitRate() > 0) {
                if (sb.length() > 0)
                    sb.append(" \u00B7 ");
                sb.append(radioItem.getItemBitRate()).append("kbps");
            }
            try {
                String votes = contextHeaderText(radioItem.getItemVotes());
                if (votes != null) {
                    // A vote count that does not parse as a long is printed and left out; zero or
                    // fewer votes are left out as well.
                    long voteCount = Long.parseLong(votes);
                    if (voteCount > 0) {
                        if (sb.length() > 0)
                            sb.append(" \u00B7 ");
                        sb.append("\u2605 ").append(String.format(java.util.Locale.getDefault(), "%,d", voteCount));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The item list comes from ContextMenuComposer as string resource ids shown through
     * getStringByVersion; a tap maps its position back to the id and dispatches on it. Favourites
     * and Recents show their localised name in upper case as the header title.
     */
    public static void showPlayListContextMenu(final Context context, final ExtraViewContainer extraViewContainer, final PlayList playList){

        final ArrayAdapter<String> contextMenu = new ArrayAdapter<String>(context, R.layout.item_simple_text);

        Log.d(TAG, "showPlayListContextMenu: " + playList.getId());

        // The three flags mark the Play Next, Favourites and Recents playlists, compared by id
        // string.
        List<Integer> menuItems = ContextMenuComposer.playlistMenuItems(
                playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())),
                playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())),
                playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())));

        for(Integer item : menuItems)
            contextMenu.add(getStringByVersion(context, item));

        String title = playList.getName();
        if(playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())))
            title = context.getString(R.string.favourites).toUpperCase();
        if(playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())))
            title = context.getString(R.string.recent_playlist).toUpperCase();

        final LovelyChoiceDialog contextMenuDialog = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true);

        contextMenuDialog.setItems(contextMenu, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {

                // A position outside the list maps to 0, which matches none of the actions below.
                int selectedAction = (position >= 0 && position < menuItems.size()) ?
                        menuItems.get(position) : 0;

            if(selectedAction == R.string.select_playlist){
                Constants.currentlySelectedPlayList = playList;
                PlayListsManager.enterPlaylist(context, Constants.currentlySelectedPlayList.getId(), true);
            }
            else if (selectedAction == R.string.add_folder_to_playlist){
                Constants.currentlySelectedPlayList = playList;
                extraViewContainer.initPlaylistCreationDialog(null, Constants.currentlySelectedPlayList, false);
            } else if(selectedAction == R.string.playlist_cover){
                AlertHelper.changePlaylistImageQuestion(context, playList);
            } else if(selectedAction == R.string.delete_playlist){
                AlertHelper.deletePlayList(context, playList.getName(), playList.getId(), true);
            } else if(selectedAction == R.string.clear_play_next){
                AlertHelper.clearNextPlaylist(context);
            } else if(selectedAction == R.string.clear_favorites){
                AlertHelper.clearFavorites(context);
            }

            }
        });

        Bitmap playlistArt = null;
        try {
            String artPath = PlaylistArtHelper.getArtPath(context, playList.getId(), playList.getName());
            if(artPath != null)
                playlistArt = android.graphics.BitmapFactory.decodeFile(artPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The decoded playlist art, when there is any, becomes the header image; otherwise the
        // title's monogram is drawn.
        applyContextHeader(contextMenuDialog, context, playlistArt, title, title, null);
        contextMenuDialog.show();
    }

    // Menu entries come from ContextMenuComposer; the selected position maps onto that order.
    public static void showRadioContextMenu(final Context context, final MusicCallback musicCallback, final StreamingPlaylistItem streamingPlaylistItem){

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);

        // contains and containsRecent say whether this station's "stationuuid" is in the stored
        // favourite and recent lists; they choose which entry texts ContextMenuComposer returns.
        boolean contains = false;
        boolean containsRecent = false;
        Log.d(TAG, "showRadioContextMenu " + streamingPlaylistItem.getId());
        if(MusicService.localDataBase.getList("favourite_radio_stations") != null && !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()){
            LinkedList<String> favouriteStationPaths = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations") );
            Log.d(TAG, "showRadioContextMenu");
            Log.d(TAG, "favouriteStationPaths: " + favouriteStationPaths.size());
            for(int i=0;i<favouriteStationPaths.size();i++){
                Log.d(TAG, "favouriteStationPaths contains? " +  favouriteStationPaths.get(i));
            }
            contains = favouriteStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"));
            Log.d(TAG, contains ? "favouriteStationPaths contains" : "favouriteStationPaths not contains");

        }
        if(MusicService.localDataBase.getList("recent_radio_stations") != null && !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()){
            LinkedList<String> recentStationPaths = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations") );
            Log.d(TAG, "showRadioContextMenu");
            Log.d(TAG, "recentStationPaths: " + recentStationPaths.size());
            for(int i=0;i<recentStationPaths.size();i++){
                Log.d(TAG, "recentStationPaths contains? " +  recentStationPaths.get(i));
            }
            containsRecent = recentStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"));
            if (containsRecent) {
                Log.d(TAG, "recentStationPaths contains");
            }
        }

        for (int itemRes : ContextMenuComposer.radioMenuItems(contains, containsRecent)) {
            arrayAdapter.add(getStringByVersion(context, itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true,(position, radioItem) -> {
                    // Positions follow ContextMenuComposer.radioMenuItems: 0 plays, 1 asks to
                    // vote, 2 toggles favourite, 3 toggles recent; any other position does
                    // nothing.
                    switch (position) {
                        case 0:{
                            try{
                                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(), streamingPlaylistItem);
                            }catch (Exception e ){
                                e.printStackTrace();
                            }

                            break;
                        }

                        case 1:{
                            Log.d(TAG, "voteForRadioStation");

                            confirmVoteForStation(context, musicCallback, streamingPlaylistItem);
                            break;
                        }
                        case 2:{
                            // The favourite toggle re-reads storage at tap time: a present station
                            // is removed, and an absent one or an empty list adds it.
                            if(MusicService.localDataBase.getList("favourite_radio_stations") != null && !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()){
                                LinkedList<String> favouriteStationPaths = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations") );
                                Log.d(TAG, "showRadioContextMenu");
                                Log.d(TAG, "favouriteStationPaths: " + favouriteStationPaths.size());
                                if (favouriteStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))){
                                    Log.d(TAG, "favouriteStationPaths contains");

                                    StorageHelper.removeFavouriteRadioStation(context, streamingPlaylistItem, musicCallback);
                                }else{
                                    Log.d(TAG, "favouriteStationPaths not contains");

                                    StorageHelper.putFavouriteRadioStation(context,  streamingPlaylistItem, musicCallback);
                                }
                            }else{
                                StorageHelper.putFavouriteRadioStation(context,  streamingPlaylistItem, musicCallback);
                            }
                            break;
                        }
                        case 3:{
                            // The recent toggle acts only on a non-empty list: a present station
                            // is removed, an absent one added; with an empty list nothing happens.
                            if(MusicService.localDataBase.getList("recent_radio_stations") != null && !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()){
                                LinkedList<String> recentStationPaths = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations") );
                                Log.d(TAG, "showRadioContextMenu");
                                Log.d(TAG, "recentStationPaths: " + recentStationPaths.size());
                                if (recentStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))){
                                    Log.d(TAG, "recentStationPaths contains");

                                    StorageHelper.removeRecentRadioStation(context, streamingPlaylistItem, musicCallback);
                                }else{
                                    StorageHelper.putRecentRadioStation(context, streamingPlaylistItem, musicCallback);
                                }
                            }
                            break;
                        }

                        default:{
                            break;
                        }
                    }

                });

        // The header shows the station name with a country, format, bitrate and votes subtitle;
        // the station icon loads after show() and replaces the monogram.
        applyContextHeader(mandatoryChoice, context, null,
                streamingPlaylistItem.getItemName(), streamingPlaylistItem.getItemName(),
                buildRadioSubtitle(streamingPlaylistItem));
	    Dialog show = mandatoryChoice.show();
	    loadContextHeaderArt(mandatoryChoice, show, context,
	            contextHeaderText(streamingPlaylistItem.getItemIcon()));

    }

    public static void showSongContextMenu(final WeakReference<Main> context, final Song song, final AdvancedArrayAdapter adapter, final boolean playlistsGoLastFlag){
        // No play override.
        showSongContextMenu(context, song, adapter, playlistsGoLastFlag, null);
    }

    public static void showSongContextMenu(final WeakReference<Main> context, final Song song,
                                           final AdvancedArrayAdapter adapter,
                                           final boolean playlistsGoLastFlag, final Runnable playOverride){

        // Entries come from ContextMenuComposer according to the song's state; a tap is dispatched
        // by comparing the chosen label with each localised label, so those labels must differ
        // from one another. playOverride, when given, replaces the default play action.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context.get(), R.layout.item_simple_text);
        boolean isAudio = StreamingPlaylistsManager.checkIfAudio(song.getPath());
        // Only audio files can be in the play-next queue; for anything else this is false.
        boolean songAlreadyOnNextPlay = isAudio && ArrayHelper.containsSongByIdInIds(MusicService.queueList, song.getId());

        boolean recentsTab = Constants.currentlySelectedPlayList != null
                        &&  Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()));

        boolean songHasArtist = song.getArtist() != null && song.getArtist().trim().length() > 0;
        // Both tabs count as shown if reading the visible tabs fails, so the album and artist
        // entries are kept.
        boolean albumsTabShown = true;
        boolean artistsTabShown = true;
        try{
            ArrayList<Integer> visibleTabs = TabsManager.getVisibleTabs(MusicService.localDataBase);
            albumsTabShown = visibleTabs.contains(Constants.TYPE_FRAGMENT.ALBUMS.getValue());
            artistsTabShown = visibleTabs.contains(Constants.TYPE_FRAGMENT.ARTISTS.getValue());
        }catch (Exception e){
            e.printStackTrace();
        }
        for (int itemRes : ContextMenuComposer.songMenuItems(isAudio, songAlreadyOnNextPlay, recentsTab,
                playlistsGoLastFlag, songHasArtist, adapter != null, albumsTabShown, artistsTabShown)) {
            arrayAdapter.add(getStringByVersion(context.get(), itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context.get(), getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true,(position, response) -> {
                    // A null label does nothing.
                    if (response==null) {
                        return;
                    }
                    try{
                        boolean isAudio1 = StreamingPlaylistsManager.checkIfAudio(song.getPath());
                        // For a non-audio path every entry plays it, whatever label was tapped.
                        if(!isAudio1){
                            try {
                                if (playOverride != null) playOverride.run();
                                else {
                                    QueueHold.playedFromShown(context.get(), song.getId());
                                    MediaActionHelper.playSong(context.get(), song, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                        if(response.equals(getStringByVersion(context.get(), R.string.play_song))){
                            try {
                                if (playOverride != null) playOverride.run();
                                else {
                                    QueueHold.playedFromShown(context.get(), song.getId());
                                    MediaActionHelper.playSong(context.get(), song, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else if(response.equals(getStringByVersion(context.get(), R.string.add_to_play_next)) || response.equals(getStringByVersion(context.get(), R.string.remove_from_play_next))){
                            context.get().continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.add_folder_to_playlist))){
                            LinkedList<String> singletonList = new LinkedList<>();
                            singletonList.add(song.getId());

                            showInsertSongsToPlayList(context.get(), singletonList);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.remove_folder_to_playlist))){
                            // Removal from Play Next goes through the queue callback, from any
                            // other selected playlist through PlayListsManager; with no selected
                            // playlist nothing happens.
                            if(Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))){
                                context.get().continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song);
                            }else if(Constants.currentlySelectedPlayList != null){
                                PlayListsManager.removeSongFromPlaylist(context.get(),  Constants.currentlySelectedPlayList.getName(), song.getId());
                            }
                        }else if(response.equals(getStringByVersion(context.get(), R.string.base_hz_menu))){
                            BasePicker.show(context.get() , song, null);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.meta_edit))){
                            context.get().continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(), song);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.song_album))){
                            // Collapses the player panel before jumping to the album or artist
                            // page.
                            context.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            PlayerUiHelper.goSelectedSongAlbum(context, song, true);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.song_artist))){
                            context.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            PlayerUiHelper.goSelectedSongArtist(context, song, true);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.artist_info))){
                            showArtistBioPopup(context.get(), song.getArtist(), false);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.song_ringtone))){
                            StorageHelper.requestSettingsPermissionCode(song, context.get());
                        }else if(response.equals(getStringByVersion(context.get(), R.string.delete_song))){
                            // Delete acts only when an adapter exists.
                            if (adapter != null) deleteSongConfirm(context, position, song, adapter);
                        }
                    }catch (Exception e ){
                        e.printStackTrace();
                    }
                });

        // The header shows title and artist; the song's art loads after show().
        applyContextHeader(mandatoryChoice, context.get(), null,
                song.getTitle(), song.getTitle(), contextHeaderText(song.getArtist()));
	    Dialog show = mandatoryChoice.show();
	    loadContextHeaderArt(mandatoryChoice, show, context.get(), contextSongArtModel(song));
    }

    /**
     * Shows a choice dialog with the given labels, headed by the title (and art) when a
     * non-blank title is given; selections go to the listener.
     */
    public static void showListActionsMenu(final Context context, String title, Bitmap artImage,
                                           final List<String> labels,
                                           final LovelyChoiceDialog.OnItemSelectedListener<String> listener){
        try{
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
            adapter.addAll(labels);
            LovelyChoiceDialog choiceDialog = new LovelyChoiceDialog(context, getDialogTheme())
                    .setTopColor(Constants.primaryColor)
                    .setCancelable(true)
                    .setItems(adapter, true, listener);
            // A null or blank title gives a dialog without the art header; the title is trimmed
            // before use.
            String name = title != null && title.trim().length() > 0 ? title.trim() : null;
            if (name != null) {
                applyContextHeader(choiceDialog, context, artImage, name, name, null);
            }
            choiceDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showAlbumContextMenu(final Context context, final Song song, final int position){
        // Positions follow ContextMenuComposer.albumMenuItems: 0 play, 1 shuffle play, 2 add to
        // playlist, 3 add to queue, 4 the cover editor, 5 AppEditsSheet for the album's songs; any
        // other position does nothing. Positions 0 and 1 cast the context to Main.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (int itemRes : ContextMenuComposer.albumMenuItems(TagWriter.batchAvailable())) {
            arrayAdapter.add(getStringByVersion(context, itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true, (position1, response) -> {
                    switch (position1) {
                        case 0:{
                            try{
                                // The flag is set before the simulated grid click that opens the
                                // album.
                                Constants.playAfterAlbumSelect = true;
                                PlayerUiHelper.performGridViewClick(new WeakReference<>((Main)context), position, Constants.albumTag);
                            }catch (Exception e ){
                                e.printStackTrace();
                            }

                            break;
                        }
                        case 1:{
                            // Shuffle is switched on by clicking the player's shuffle button, and
                            // only while it is off, so a second call does not turn it back off.
                            if(!Constants.isShuffle){
                                ((Main)context).playerView.btnShuffle.performClick();
                            }
                            Constants.playAfterAlbumSelect = true;
                            PlayerUiHelper.performGridViewClick(new WeakReference<>((Main)context), position, Constants.albumTag);

                            break;
                        }
                        case 2:{
                            showInsertSongsToPlayList(context, ArrayHelper.createTempAlbumList(song.getAlbumId()));

                            break;
                        }
                        case 3:{
                            ArrayHelper.addSongsToQueue(ArrayHelper.createTempAlbumList(song.getAlbumId()));

                            break;
                        }
                        case 4:{
                            showAlbumEditPopup(context, song);

                            break;
                        }
                        case 5:{
                            if (context instanceof Activity) {
                                AppEditsSheet.show((Activity) context,
                                        ArrayHelper.createTempAlbumList(song.getAlbumId()));
                            }
                            break;
                        }
                        default:{
                            break;
                        }
                    }

                });
        // Header art comes from the album's art file when one is found; otherwise it is loaded after showing.
        String albumDisplay = AlbumInfoHelper.getDisplayName(context, song.getAlbum());
        // The header title uses the album's display name and the monogram the raw album name; when
        // the album's art file decodes it is used at once and no async load follows.
        Bitmap albumArt = null;
        try {
            String art = AlbumInfoHelper.getArtPath(context, song.getAlbum());
            if (art != null) albumArt = BitmapFactory.decodeFile(art);
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyContextHeader(mandatoryChoice, context, albumArt,
                song.getAlbum(), albumDisplay, contextHeaderText(song.getArtist()));
	    Dialog show = mandatoryChoice.show();
	    if (albumArt == null) {
	        loadContextHeaderArt(mandatoryChoice, show, context, contextSongArtModel(song));
	    }
    }

    public static void showArtistContextMenu(final Context context, final Song song, final int position){
        // Positions follow ContextMenuComposer.artistMenuItems: 0 play, 1 shuffle play, 2 add to
        // playlist, 3 add to queue, 4 the artist image chooser, 5 AppEditsSheet for all the
        // artist's songs; any other position does nothing.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (int itemRes : ContextMenuComposer.artistMenuItems(TagWriter.batchAvailable())) {
            arrayAdapter.add(getStringByVersion(context, itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true, (position1, response) -> {
                    switch (position1) {
                        case 0:{
                            try{
                                Constants.playAfterArtistSelect = true;
                                selectWholeArtist(context, song, position);
                            }catch (Exception e ){
                                e.printStackTrace();
                            }

                            break;
                        }
                        case 1:{
                            if(!Constants.isShuffle){
                                ((Main)context).playerView.btnShuffle.performClick();
                            }
                            Constants.playAfterArtistSelect = true;
                            selectWholeArtist(context, song, position);

                            break;
                        }
                        case 2:{
                            // createArtistList is called with -1L, the same value stored in
                            // currentlySelectedAlbumInArtist.
                            Constants.currentlySelectedAlbumInArtist = -1L;
                            showInsertSongsToPlayList(context, ArrayHelper.createArtistList(song.getArtist(), -1L));

                            break;
                        }
                        case 3:{
                            Constants.currentlySelectedAlbumInArtist = -1L;
                            ArrayHelper.addSongsToQueue(ArrayHelper.createArtistList(song.getArtist(), -1L));

                            break;
                        }
                        case 4:{
                            // The artist chooser reads Constants.currentlySelectedArtist, so it is
                            // set first.
                            Constants.currentlySelectedArtist = song.getArtist();
                            changeArtistImageQuestion(context);
                            break;
                        }
                        case 5:{
                            Constants.currentlySelectedAlbumInArtist = -1L;
                            if (context instanceof Activity) {
                                AppEditsSheet.show((Activity) context,
                                        ArrayHelper.createArtistList(song.getArtist(), -1L));
                            }
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                });
        applyContextHeader(mandatoryChoice, context, null,
                song.getArtist(), song.getArtist(), null);
	    Dialog show = mandatoryChoice.show();
	    // The artist's stored image, or else the song's art, loads after show().
	    loadContextHeaderArt(mandatoryChoice, show, context, contextArtistArtModel(song));
    }

    /**
     * Header art for the artist menu: the artist's stored image when there is one,
     * else the song's art model.
     */
    private static Object contextArtistArtModel(final Song song) {
        if (song == null) return null;
        try {
            String[] extras = SongsMetaDataHelper.getArtistImageExtras(song.getArtist());
            // A non-empty extras[0] wins; a null array or an empty first entry falls back to the
            // song's art.
            if (extras != null && extras[0] != null && extras[0].length() > 0) {
                return extras[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contextSongArtModel(song);
    }

    private static void selectWholeArtist(Context context, Song song, int position) {
        try{
            // Stores the artist with album -1 and then clicks its grid cell.
            Constants.currentlySelectedArtist = song.getArtist();
            Constants.currentlySelectedAlbumInArtist = -1L;
            PlayerUiHelper.performGridViewClick(new WeakReference<>((Main)context), position, Constants.artistAlbumTag);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Long-press context menu on a genre tile, built for the genre of the given song.
     */
    public static void showGenreContextMenu(final Context context, final Song song, final int positionInGrid) {
        // Positions from ContextMenuComposer.genreMenuItems: 0 play, 1 shuffle play, 2 add to
        // playlist, 3 add to queue, 4 the genre cover chooser; arrow cases do not fall through and
        // other positions do nothing. The header art is decoded before the dialog shows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (Integer s : ContextMenuComposer.genreMenuItems()) {
            adapter.add(getStringByVersion(context, s));
        }

        LovelyChoiceDialog menu = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(adapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        switch (position) {
                            case 0 -> {
                                // Play the genre
                                try {
                                    Constants.playAfterGenreSelect = true;
                                    PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                            positionInGrid, Constants.genreTag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            case 1 -> {
                                // Shuffle the genre: turn shuffle on first, then play
                                if (!Constants.isShuffle) {
                                    ((Main) context).playerView.btnShuffle.performClick();
                                }
                                Constants.playAfterGenreSelect = true;
                                PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                        positionInGrid, Constants.genreTag);
                            }
                            case 2 -> AlertHelper.showInsertSongsToPlayList(context,
                                    ArrayHelper.createTempInnerGenreList(context, song.getGenre()));
                            case 3 -> ArrayHelper.addSongsToQueue(
                                    ArrayHelper.createTempInnerGenreList(context, song.getGenre()));
                            case 4 -> AlertHelper.changeGenreImageQuestion(context, song.getGenre());
                        }
                    }
                });

        applyContextHeader(
                menu,
                context,
                decodeGenreHeaderArt(context, song.getGenre()),
                song.getGenre(),
                song.getGenre(),
                null);

        menu.show();
    }

    /**
     * Long-press context menu on a genre tile, built for the genre name.
     */
    public static void showGenreContextMenu(final Context context, final String genre, final int positionInGrid) {
        // Same menu as the Song overload, for a genre name.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (Integer s : ContextMenuComposer.genreMenuItems()) {
            adapter.add(getStringByVersion(context, s));
        }

        LovelyChoiceDialog menu = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(adapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        switch (position) {
                            case 0 -> {
                                // Play the genre
                                try {
                                    Constants.playAfterGenreSelect = true;
                                    PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                            positionInGrid, Constants.genreTag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            case 1 -> {
                                // Shuffle the genre: turn shuffle on first, then play
                                if (!Constants.isShuffle) {
                                    ((Main) context).playerView.btnShuffle.performClick();
                                }
                                Constants.playAfterGenreSelect = true;
                                PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                        positionInGrid, Constants.genreTag);
                            }
                            case 2 -> AlertHelper.showInsertSongsToPlayList(context,
                                    ArrayHelper.createTempInnerGenreList(context, genre));
                            case 3 -> ArrayHelper.addSongsToQueue(
                                    ArrayHelper.createTempInnerGenreList(context, genre));
                            case 4 -> AlertHelper.changeGenreImageQuestion(context, genre);
                        }
                    }
                });

        applyContextHeader(menu, context, decodeGenreHeaderArt(context, genre), genre, genre, null);

        menu.show();
    }

    /** Decode the genre's custom art for the menu header, or null when it has none. */
    private static Bitmap decodeGenreHeaderArt(Context context, String genre) {
        // A null path, a failed decode or an exception gives null, and the header falls back to a
        // monogram.
        try {
            String path = GenreArtHelper.getArtPath(context, genre);
            if (path != null) {
                return BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Buy-the-app message; the action opens the pro URL.
     */
    public static void showBuyAppMessage(final Context context) {
        // The positive button opens the pro URL with a VIEW intent; cancel just closes.
        showStyledPopup(context,
                R.drawable.donation_icon, null,
                getStringByVersion(context, R.string.buy_full_app_title),
                getStringByVersion(context, R.string.buy_full_app_message),
                getStringByVersion(context, R.string.buy_full_app),
                getStringByVersion(context, R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        Uri url = Uri.parse(context.getString(R.string.share_pro_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                },
                null);
    }

    public static void showAdsMessage(final Context context) {
        // Shown once: the flag is stored before the popup, so it stays set even if the popup
        // fails.
        if (!MusicService.localDataBase.getBoolean("ad_message_shown")) {
            MusicService.localDataBase.putBoolean("ad_message_shown", true);

            showStyledPopup(context,
                    R.drawable.donation_icon, null,
                    getStringByVersion(context, R.string.buy_full_app_title_long),
                    getStringByVersion(context, R.string.buy_full_app_message_long),
                    getStringByVersion(context, R.string.buy_full_app),
                    getStringByVersion(context, R.string.ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            Uri url = Uri.parse(context.getString(R.string.share_pro_url));
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    null);
        }
    }

    /** One-time "you have the full app now" message. */
    public static void showProMessage(final Context context) {
        // Shown once, with a single OK button and no actions.
        if (!MusicService.localDataBase.getBoolean("pro_message_shown")) {
            MusicService.localDataBase.putBoolean("pro_message_shown", true);

            showStyledPopup(context,
                    R.drawable.donation_icon, null,
                    getStringByVersion(context, R.string.full_app_title_long),
                    getStringByVersion(context, R.string.full_app_message_long),
                    getStringByVersion(context, R.string.ok),
                    null, null, null);
        }
    }

    /* ──────────────────────── Internet radio ──────────────────────── */

    /** Show lyrics for the current radio song — looks them up by artist + title. */
    public static void showRadioLyrics(final Context context) {
        try {
            final RadioApiMetadata meta = RadioApiHelper.getCurrentMetadata();
            if (context == null || meta == null) return;
            // Example: artist "A" and song "B" give "A - B".
            final String trackLabel = (meta.artist + " - " + meta.song).trim();

            if (meta.hasLyrics()) {
                showRadioLyricsDialog(context, trackLabel, meta.lyrics);
                return;
            }
            if (!meta.hasTrack()) {
                PlayerUiHelper.showSpecialToast(context,
                        getStringByVersion(context, R.string.radio_lyrics_not_found),
                        Toast.LENGTH_SHORT);
                return;
            }

            PlayerUiHelper.showSpecialToast(context,
                    getStringByVersion(context, R.string.radio_lyrics_searching),
                    Toast.LENGTH_SHORT);
            new LyricsScraper().searchLyrics(meta.artist, meta.song, new LyricsScraper.LyricsCallback() {
                @Override
                public void onLyricsFound(final String lyrics) {
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null or empty result counts as not found.
                                if (lyrics != null && lyrics.length() > 0) {
                                    showRadioLyricsDialog(context, trackLabel, lyrics);
                                } else {
                                    PlayerUiHelper.showSpecialToast(context,
                                            getStringByVersion(context, R.string.radio_lyrics_not_found),
                                            Toast.LENGTH_SHORT);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception error) {
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PlayerUiHelper.showSpecialToast(context,
                                        getStringByVersion(context, R.string.radio_lyrics_not_found),
                                        Toast.LENGTH_SHORT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showRadioLyricsDialog(final Context context, final String trackLabel, final String lyrics) {
        try {
            // Het scherm ziet alleen de gezongen woorden — strip de LRC-tijdcodes.
            String display = LyricsScraper.stripLrcTimestamps(lyrics);
            // Falls back to the raw text when stripping leaves nothing.
            if (display == null || display.length() == 0) display = lyrics;

            LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            // A null or empty label uses the generic lyrics title.
            dialog.setTitle((trackLabel == null || trackLabel.length() <= 0)
                    ? getStringByVersion(context, R.string.lyrics) : trackLabel);
            dialog.setMessage(display);
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the artist bio for the given artist in an {@link ArtistBioView}.
     *
     * @param isRadio true during radio playback; passed on to the bio view and logged.
     */
    public static void showArtistBioPopup(final Context context, final String artistName, final boolean isRadio) {
        try {
            // A null context or a blank artist shows nothing; the name is trimmed before use.
            if (context == null || artistName == null || artistName.trim().length() == 0) return;
            Log.d(TAG, "showArtistBioPopup: " + artistName + ", radio: " + isRadio);

            LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            dialog.setView(new ArtistBioView(context, dialog, artistName.trim(), isRadio));
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the artist bio during internet radio. Metadata parsed from the stream
     * takes priority — fallback via the loaded Song only when the stream didn't
     * give us an artist.
     */
    public static void showRadioArtistBio(final Context context) {
        try {
            final RadioApiMetadata meta = RadioApiHelper.getCurrentMetadata();
            String artistName = (meta != null) ? meta.artist : null;
            // The selected song's artist is used only when the stream gave no artist; with
            // neither, a toast says no bio was found.
            if ((artistName == null || artistName.trim().length() == 0) && Constants.selectedSongToPlay != null) {
                artistName = Constants.selectedSongToPlay.getArtist();
            }
            if (artistName == null || artistName.trim().length() == 0) {
                PlayerUiHelper.showSpecialToast(context,
                        getStringByVersion(context, R.string.radio_bio_not_found),
                        Toast.LENGTH_SHORT);
                return;
            }
            showArtistBioPopup(context, artistName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the resource, then passes it through VersionedStrings.apply with the player name,
     * the radio header text and whether the pitch switch is NONE or LOVE; the other two flags are
     * fixed at false here.
     */
    public static String getStringByVersion(Context context, int stringId) {
        String s = context.getString(stringId);
        return VersionedStrings.apply(
                s,
                false,
                context.getString(R.string.player_name),
                context.getString(R.string.header_radio),
                false,
                Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue(),
                Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue());
    }

    /**
     * Append the monthly price to a subscribe CTA when the billing manager knows it.
     */
    public static String subscribeCtaWithPrice(Context context, String ctaWord) {
        try {
            Main m = findMain(context);
            // Without Main, a billing manager or a non-blank monthly price, the word comes back
            // unchanged; otherwise it becomes the word, two spaces and the formatted per-month
            // price. Any exception also returns the plain word.
            if (m == null || m.billingManager == null) return ctaWord;
            String monthly = m.billingManager.getMonthlyPrice();
            if (monthly == null || monthly.trim().isEmpty()) return ctaWord;
            return ctaWord + "  " + context.getString(R.string.plan_price_per_month, monthly);
        } catch (Exception ignored) {
            return ctaWord;
        }
    }

    /**
     * Make a card tappable: ripple touch feedback and a labelled accessibility click action.
     */
    private static void openFrom(View card, String actionLabel, Runnable action) {
        if (card == null) return;
        card.setClickable(true);
        card.setFocusable(true);
        TypedValue tv = new TypedValue();
        // The theme's selectableItemBackground becomes the card's foreground ripple when the theme
        // defines it.
        if (card.getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, tv, true)) {
            card.setForeground(androidx.core.content.ContextCompat.getDrawable(
                    card.getContext(), tv.resourceId));
        }
        // The click action is relabelled for screen readers with actionLabel.
        androidx.core.view.ViewCompat.replaceAccessibilityAction(card,
                androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                actionLabel, null);
        // The action runs inside a catch, so its failure is only printed.
        card.setOnClickListener(v -> { try { action.run(); } catch (Exception e) { e.printStackTrace(); } });
    }

    /**
     * Pull a {@link Main} reference out of the context chain. Returns null
     * if the chain doesn't contain Main.
     */
    private static Main findMain(Context ctx) {
        Context probe = ctx;
        // Walks base contexts until a Main or a non-wrapper is found. Example: a
        // ContextThemeWrapper around Main returns Main on the second step; an application context
        // returns null.
        while (probe instanceof ContextWrapper) {
            if (probe instanceof Main) return (Main) probe;
            probe = ((ContextWrapper) probe).getBaseContext();
        }
        return null;
    }

    public static int getDialogTheme() {
        // Stored theme 0 picks the dark dialog style, anything else the light one; the database
        // must be loaded before this is called.
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            return R.style.customLovelyDialog;
        } else {
            return R.style.customLovelyDialogLight;
        }
    }

    /**
     * Repaint a stock AlertDialog with the design palette: rounded sheet via an inset
     * window background, medium typeface and sentence case on the buttons, palette
     * colours on title, message and buttons.
     */
    public static void applyPlayerColorToDialog(AlertDialog dialog) {
        // Call after show(): the buttons and title exist only once the dialog is shown; a null
        // dialog is ignored.
        if (dialog == null) return;
        try {
            Context ctx = dialog.getContext();
            // blend result is not used
            int base = Constants.primaryColor != 0 ? Constants.primaryColor
                    : androidx.core.content.ContextCompat.getColor(ctx, R.color.att_color);
            int blend = (MusicService.localDataBase != null
                    && MusicService.localDataBase.getInt("main_theme_color") != 0)
                    ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
            ColorUtils.blendARGB(base, blend, 0.5f);

            DesignPalette p = Design.palette();

            // Rounded sheet window background, inset 22 dp at the sides and 32 dp top/bottom.
            if (dialog.getWindow() != null) {
                int insetHorizontal = Design.dpi(ctx, 22);
                int insetVertical = Design.dpi(ctx, 32);
                dialog.getWindow().setBackgroundDrawable(new InsetDrawable(
                        Design.rounded(ctx, p.sheet, 28f),
                        insetHorizontal, insetVertical, insetHorizontal, insetVertical));
            }

            int titleColor = p.primaryText;
            int bodyColor = p.fg2;

            // buttons: medium type, no all-caps, primary / secondary colour roles
            Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neu = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Positive takes primaryText, negative and neutral take fg2; buttons the dialog lacks
            // are skipped.
            if (pos != null) pos.setTextColor(titleColor);
            if (neg != null) neg.setTextColor(bodyColor);
            if (neu != null) neu.setTextColor(bodyColor);
            for (Button b : new Button[]{pos, neg, neu}) {
                if (b == null) continue;
                b.setAllCaps(false);
                b.setTypeface(Design.medium());
            }

            // recolor title via the framework's alertTitle id
            int titleId = ctx.getResources().getIdentifier("alertTitle", "id", "android");
            // A 0 id means the framework has no such id, and the title keeps its colour.
            if (titleId != 0) {
                View t = dialog.findViewById(titleId);
                if (t instanceof TextView) ((TextView) t).setTextColor(p.fg);
            }

            if (dialog.getWindow() != null) {
                // DialogStyler repaints the default views first, so the message colour set after
                // it is the one that stays.
                DialogStyler.recolorDefaults(dialog.getWindow().getDecorView(), p);
            }
            // override the message colour to fg2
            View msg = dialog.findViewById(android.R.id.message);
            if (msg instanceof TextView) {
                ((TextView) msg).setTextColor(p.fg2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
