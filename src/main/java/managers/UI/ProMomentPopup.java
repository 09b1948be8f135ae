package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import managers.background.AnalyticsHelper;
import managers.other.BillingHelper;

import objects.LifetimeOffer;
import objects.ProMoment;

import view.custom.ProHeroView;
import view.custom.SubscriptionView;

/**
 * The Pro Moment pitch: an in-context dialog for a specific Pro feature, with a hero
 * illustration, a headline tied to the trigger, a short benefit list and a CTA.
 *
 * When the lifetime offer is available the CTA offers it with its price row; otherwise the CTA
 * leads to the full paywall.
 */
public final class ProMomentPopup {

    private ProMomentPopup() {
    }

    /**
     * Shows the Pro Moment pitch for a locked feature.
     *
     * @param context       the presenting context (an Activity in normal use)
     * @param triggerSource the feature key (the {@link SubscriptionView} trigger string)
     * @return true if the dialog was presented; false for an unknown trigger or when not shown, so
     *         a caller can fall back safely
     */
    public static boolean show(final Context context, final String triggerSource) {
        try {
            // The scene lookup comes first, so an unknown trigger returns false before any billing
            // or view work, and the caller can show its own fallback.
            final ProMoment.Scene scene = ProMoment.sceneFor(triggerSource);
            if (scene == null || context == null) {
                return false;
            }

            // The billing manager is only available from Main; other contexts fall back to the
            // generic (non-lifetime) CTA.
            final BillingHelper billingManager = (context instanceof Main)
                    ? ((Main) context).billingManager : null;
            // The lifetime CTA needs both an allowed offer and pricing. A null pricing falls back
            // to the paywall CTA, so the later pricing reads only run on the LIFETIME path.
            final LifetimeOffer.Pricing pricing = (billingManager != null && billingManager.mayOfferLifetime())
                    ? billingManager.lifetimePricing() : null;
            final boolean showLifetime = pricing != null;
            final ProMoment.Cta cta = ProMoment.cta(showLifetime);

            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            final View root = LayoutInflater.from(context).inflate(R.layout.view_pro_moment, null);

            ((ProHeroView) root.findViewById(R.id.pm_hero)).setScene(scene);

            // A title resource of 0 means the trigger has no specific headline, so the generic
            // title is used.
            final int titleRes = SubscriptionView.contextRes(triggerSource);
            ((TextView) root.findViewById(R.id.pm_title)).setText(titleRes != 0
                    ? AlertHelper.getStringByVersion(context, titleRes)
                    : context.getString(R.string.pro_moment_title));
            ((TextView) root.findViewById(R.id.pm_body)).setText(
                    AlertHelper.getStringByVersion(context, R.string.pro_moment_body));

            bindPerks(context, (LinearLayout) root.findViewById(R.id.pm_perks));

            final TextView ctaButton = (TextView) root.findViewById(R.id.pm_cta);
            final View trustRow = root.findViewById(R.id.pm_trust);
            final View plansButton = root.findViewById(R.id.pm_plans);
            // The trust row and plans button are hidden without the lifetime offer. In that case
            // the CTA already leads to the paywall, so a second paywall button would repeat it.
            if (cta == ProMoment.Cta.LIFETIME) {
                ctaButton.setText(context.getString(R.string.lifetime_cta, pricing.price));
                bindPriceRow(context, root, pricing);
            } else {
                ctaButton.setText(R.string.pro_moment_go);
                trustRow.setVisibility(View.GONE);
                plansButton.setVisibility(View.GONE);
            }

            // Dismiss errors are caught because a click can arrive while the dialog's window is
            // already gone.
            final Runnable dismiss = () -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // Dismisses and opens the full paywall for the same trigger.
            final Runnable seePlans = () -> {
                dismiss.run();
                AlertHelper.showFullPaywall(context, triggerSource, false);
            };

            // With the lifetime offer the CTA starts the lifetime payment; otherwise it opens the paywall.
            final BillingHelper helper = billingManager;
            // helper is checked again at click time, so a LIFETIME CTA without a billing helper
            // falls back to the paywall instead of failing.
            ctaButton.setOnClickListener(v -> {
                if (cta == ProMoment.Cta.LIFETIME && helper != null) {
                    dismiss.run();
                    helper.requestLifetimePayment();
                } else {
                    seePlans.run();
                }
            });
            plansButton.setOnClickListener(v -> seePlans.run());

            root.findViewById(R.id.pm_not_now).setOnClickListener(v -> dismiss.run());
            ((ImageView) root.findViewById(R.id.pm_close)).setOnClickListener(v -> dismiss.run());

            dialog.setView(root);
            dialog.setCancelable(true);

            final Dialog shown = dialog.show();
            // Only a dialog that is actually showing counts as presented. The width, the last
            // trigger and the analytics events are recorded only in that case.
            final boolean presented = shown != null && shown.isShowing();
            if (presented) {
                AlertHelper.applyWideDialogWidth(context, shown);
                // The trimmed trigger is stored and logged, so later paywall reads see the same
                // key that analytics received.
                final String trigger = triggerSource.trim();
                AlertHelper.lastPaywallTrigger = trigger;
                // Analytics failures are caught separately, so the method still reports the dialog
                // as presented.
                try {
                    AnalyticsHelper.logSubscriptionViewed(context, trigger, "pro_moment", true);
                    if (cta == ProMoment.Cta.LIFETIME) {
                        AnalyticsHelper.logLifetimeViewed(context, "pro_moment", trigger,
                                pricing.analyticsOffer());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return presented;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The benefit list: one row per perk, each with a check icon and its text. */
    private static void bindPerks(Context context, LinearLayout container) {
        final int[] perkRes = {
                R.string.pro_moment_perk_1,
                R.string.pro_moment_perk_2,
                R.string.pro_moment_perk_3,
        };
        // Sizes are in dp and turned into pixels with the screen density. At density 2.0, the 18dp
        // icon is 36px and the 12dp gap is 24px.
        final float d = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < perkRes.length; i++) {
            final LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, so there is no gap above the list.
            if (i > 0) {
                rowParams.topMargin = Math.round(12 * d);
            }

            final ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_check);
            check.setColorFilter(0xFF65DBAC);
            // The check icon is decorative, so screen readers read only the perk text.
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            final LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                    Math.round(18 * d), Math.round(18 * d));
            checkParams.setMarginEnd(Math.round(10 * d));
            row.addView(check, checkParams);

            final TextView text = new TextView(context);
            text.setText(AlertHelper.getStringByVersion(context, perkRes[i]));
            text.setTextColor(0xFFFFFFFF);
            text.setTextSize(13.5f);
            text.setLineSpacing(2 * d, 1.0f);
            // Zero width with weight 1 lets the text fill what the icon leaves and wrap, instead
            // of pushing past the row.
            row.addView(text, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            container.addView(row, rowParams);
        }
    }

    /** The sale price row: the struck full price plus the discount percent, shown only when the
     * full price should be struck. */
    private static void bindPriceRow(Context context, View root, LifetimeOffer.Pricing pricing) {
        // When the full price should not be struck, the row keeps its layout visibility. It is
        // made visible only on the sale path.
        if (!ProMoment.strikeFullPrice(pricing.launch, pricing.price, pricing.fullPrice)) {
            return;
        }
        final View row = root.findViewById(R.id.pm_price_row);
        final TextView fullPrice = (TextView) root.findViewById(R.id.pm_full_price);
        fullPrice.setText(pricing.fullPrice);
        fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        final int percent = pricing.discountPercent();
        // The discount label stays in its layout state unless the percent is positive, so a 0%
        // sale shows only the struck price.
        if (percent > 0) {
            final TextView discount = (TextView) root.findViewById(R.id.pm_discount);
            discount.setText(context.getString(R.string.lifetime_discount, percent));
            discount.setVisibility(View.VISIBLE);
        }
        // Screen readers do not announce strikethrough, so the row describes both the sale price
        // and the full price in words.
        row.setContentDescription(context.getString(
                R.string.lifetime_price_sale_cd, pricing.price, pricing.fullPrice));
        row.setVisibility(View.VISIBLE);
    }
}
