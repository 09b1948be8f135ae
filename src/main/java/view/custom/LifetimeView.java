/*
 * Builds the lifetime-purchase dialog body from the pricing reported by the host activity's
 * billing helper. The constructor inflates the layout, styles the title and feature rows, then
 * calls bind. bind reads the pricing once into a field and chooses between two states. With no
 * pricing it shows an unavailable notice and a disabled button. Otherwise it shows the price, plus
 * optional sale, discount, launch-end and value lines. The buy and cancel buttons both dismiss the
 * dialog passed in, and the buy button fetches the billing helper again at click time. Several
 * steps catch and print exceptions, so a failure there leaves the card partly filled rather than
 * throwing.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import managers.other.BillingHelper;
import managers.other.BillingOfferLogic;

import objects.LifetimeOffer;

/**
 * Content of the lifetime-purchase dialog: the title, the gold-tinted feature list, the price (with
 * a strikethrough full price during a launch sale), the value line and the buy button.
 */
public class LifetimeView extends RelativeLayout {

    private final String TAG = LifetimeView.class.getName();
    private final LovelyCustomDialog dialog;
    /**
     * Null when no billing helper or no lifetime pricing was found. It is read by shownOffer and
     * bindValueLine after bind sets it.
     */
    private LifetimeOffer.Pricing pricing;

    /**
     * Rows whose compound drawables get the gold tint. An id that is missing or is not a TextView
     * is skipped.
     */
    private static final int[] FEATURE_ROWS = {
            R.id.row_frequencies, R.id.row_base_hz, R.id.row_eq, R.id.row_studio_engine, R.id.row_art_info,
            R.id.row_no_ads, R.id.row_skins, R.id.row_extras,
            R.id.row_radio_stations, R.id.row_radio_search, R.id.row_radio_conversion
    };

    public LifetimeView(Context context, LovelyCustomDialog dialog) {
        super(context);
        this.dialog = dialog;
        // The view itself is the parent, so the inflated children attach to it. This must come
        // before the bind steps, which look views up with findViewById.
        inflate(getContext(), R.layout.view_lifetime, this);
        bindTitle();
        styleFeatures();
        bind();
    }

    /**
     * The offer shown on this card, for analytics. "none" when no pricing is available and the
     * card renders unavailable.
     */
    public String shownOffer() {
        return pricing == null ? "none" : pricing.analyticsOffer();
    }

    /**
     * Title line "app name + lifetime word", with the lifetime word colored gold; announced to
     * accessibility as the plain joined text.
     */
    private void bindTitle() {
        try {
            TextView title = findViewById(R.id.lifetime_title_line);
            if (title == null) return;

            String appName = getContext().getString(com.art.colorparser.R.string.app_name);
            String lifetime = getContext().getString(R.string.lifetime_word);
            SpannableString line = new SpannableString(appName + " " + lifetime);
            // The span starts after the app name and its joining space. For an app name of length
            // 10, it covers characters 11 to the end, which is only the lifetime word.
            line.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.lifetime_gold)),
                    appName.length() + 1, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(line);
            title.setContentDescription(appName + " " + lifetime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints the feature icons lifetime-gold and colors the radio section header to match. Tint is
     * best-effort styling — a failure must never break the card.
     */
    private void styleFeatures() {
        try {
            ColorStateList gold = ColorStateList.valueOf(
                    ContextCompat.getColor(getContext(), R.color.lifetime_gold));
            for (int id : FEATURE_ROWS) {
                View row = findViewById(id);
                // instanceof also excludes null, so a layout lacking one of the rows is tolerated.
                if (row instanceof TextView) ((TextView) row).setCompoundDrawableTintList(gold);
            }
            TextView radioTitle = findViewById(R.id.radio_section_title);
            if (radioTitle != null) radioTitle.setTextColor(gold);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGone(int id) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(GONE);
    }

    private void bind() {
        BillingHelper billingManager = getBillingManager();
        // A null helper and a null result both lead to the unavailable state below.
        pricing = billingManager != null ? billingManager.lifetimePricing() : null;

        TextView launch = findViewById(R.id.lifetime_launch);
        TextView fullPrice = findViewById(R.id.lifetime_full_price);
        TextView priceView = findViewById(R.id.lifetime_price);
        TextView discount = findViewById(R.id.lifetime_discount);
        TextView valueLine = findViewById(R.id.lifetime_value_line);
        View priceRow = findViewById(R.id.lifetime_price_row);
        View once = findViewById(R.id.lifetime_once);
        View unavailable = findViewById(R.id.lifetime_unavailable);
        View ctaFrame = findViewById(R.id.lifetime_cta_frame);
        CustomButton cta = findViewById(R.id.lifetime_cta);
        // Clips the button frame's children to its outline.
        ctaFrame.setClipToOutline(true);

        if (pricing == null) {
            priceRow.setVisibility(GONE);
            once.setVisibility(GONE);
            unavailable.setVisibility(VISIBLE);
            cta.setText(R.string.lifetime_cta_plain);
            cta.setEnabled(false);
            ctaFrame.setAlpha(0.5f);
            findViewById(R.id.lifetime_cta_shine).setVisibility(GONE);
        } else {
            priceView.setText(pricing.price);

            // A sale needs all of: the launch flag, a full price, and a full price that differs
            // from the current one. Equal strings show no strikethrough.
            boolean onSale = pricing.launch && pricing.fullPrice != null && !pricing.fullPrice.equals(pricing.price);
            if (onSale) {
                fullPrice.setText(pricing.fullPrice);
                // ORs the strikethrough flag in so the existing paint flags are kept.
                fullPrice.setPaintFlags(fullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                fullPrice.setVisibility(VISIBLE);
                priceRow.setContentDescription(
                        getContext().getString(R.string.lifetime_price_sale_cd, pricing.price, pricing.fullPrice));
            } else {
                fullPrice.setVisibility(GONE);
                priceRow.setContentDescription(pricing.price);
            }

            // The percentage is only computed on sale. A result of 0 or less leaves the discount
            // view as the layout inflated it.
            int saved = onSale ? pricing.discountPercent() : 0;
            if (saved > 0) {
                discount.setText(getContext().getString(R.string.lifetime_discount, saved));
                discount.setVisibility(VISIBLE);
            }

            if (pricing.launch) {
                // With an end time, the text shows the last valid day in the default locale's
                // medium date style. Without one, it shows the generic launch text.
                launch.setText(pricing.endTimeMs != null
                        ? getContext().getString(R.string.lifetime_launch_ends, DateFormat
                        .getDateInstance(DateFormat.MEDIUM).format(new Date(LifetimeOffer.lastValidDayMs(pricing.endTimeMs))))
                        : getContext().getString(R.string.lifetime_launch));
                launch.setVisibility(VISIBLE);
            }

            bindValueLine(billingManager, valueLine);

            cta.setText(getContext().getString(R.string.lifetime_cta, pricing.price));
        }

        cta.setOnClickListener(v -> {
            try {
                BillingHelper billing = getBillingManager();
                // When the helper is missing or the purchase request returns false, this only
                // logs. The dialog is dismissed either way.
                if (billing == null || !billing.requestLifetimePayment()) {
                    Log.d(TAG, "lifetime purchase not launched");
                }
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.lifetime_cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * Shows how many years of the yearly plan the lifetime price equals; only when a yearly plan
     * exists on this account.
     */
    private void bindValueLine(BillingHelper billing, TextView valueLine) {
        try {
            if (billing == null || valueLine == null) return;
            // Without a yearly plan there is nothing to compare against, so the value line stays
            // as inflated.
            if (!billing.hasYearlyPlan()) return;
            long yearlyMicros = billing.displayPriceMicros(BillingOfferLogic.PlanType.YEARLY);
            // Based on the full price when there is one, else the current price.
            int halfYears = LifetimeOffer.yearlyEquivalentHalfYears(
                    pricing.fullPriceMicros != null ? pricing.fullPriceMicros : pricing.priceMicros,
                    yearlyMicros);
            // halfYears counts half-year units of the yearly price. Zero means the lifetime price
            // is below one half-year, so no line is shown.
            if (halfYears == 0) return;

            // Years with at most one decimal, in the user's number format.
            NumberFormat multiple = NumberFormat.getNumberInstance();
            // Allowing 0–1 fraction digits means 4 half-years prints as "2" and 5 prints as "2.5".
            // The decimal separator follows the default locale.
            multiple.setMinimumFractionDigits(0);
            multiple.setMaximumFractionDigits(1);
            valueLine.setText(getContext().getString(R.string.lifetime_value_line,
                    multiple.format(halfYears / 2.0)));
            valueLine.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismiss() {
        try {
            // A null dialog just means nothing closes. Errors from dismissing are printed, not
            // thrown.
            if (dialog != null) dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BillingHelper getBillingManager() {
        try {
            // Fails if the context is not a Main, or if the cast otherwise throws. The caught
            // exception returns null, which callers treat as having no billing.
            return ((Main) getContext()).billingManager;
        } catch (Exception e) {
            return null;
        }
    }
}
