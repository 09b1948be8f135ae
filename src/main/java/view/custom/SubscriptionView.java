/*
 * Builds the subscription paywall that is shown either inside a dialog or inside an extra-view
 * container, and reads all plan, price and trial data from the billing helper held by the hosting
 * Main activity. The constructors store the optional host and then run init, which inflates the
 * layout, caches the child views, shows the plan pills, selects a default plan and wires the click
 * handlers, in that order. selectPlan is the single place that rewrites the price, per-month,
 * trial and trust lines and the CTA text. Its current choice, kept in selectedPlan, is what the
 * CTA click sends to billing. The CTA, the cancel button and the lifetime banner all close the
 * paywall through dismiss.
 */
package view.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.util.Locale;

import managers.UI.AlertHelper;
import managers.data.TabsManager;
import managers.other.BillingHelper;
import managers.other.BillingOfferLogic;

import objects.Constants;
import objects.LifetimeOffer;

import view.containers.ExtraViewContainer;

public class SubscriptionView extends RelativeLayout {
    private final String TAG = SubscriptionView.class.getName();

    private LinearLayout planMonthly, planYearly;
    private TextView planMonthlyLabel, planYearlyLabel, planYearlyTag,
            priceLine, pricePerMonthLine, trialLine, trustLine, cancel;
    private CustomButton cta;

    /**
     * When true, the CTA switches to the radio tab instead of starting a purchase.
     */
    private boolean goRadio;
    /**
     * Plan the CTA buys; selectPlan overwrites it on every pill tap and when the plans are set up.
     */
    private BillingOfferLogic.PlanType selectedPlan = BillingOfferLogic.PlanType.MONTHLY;

    private LovelyCustomDialog lovelyCustomDialog;
    private ExtraViewContainer extraViewContainer;

    public SubscriptionView(Context context) {
        super(context);
        init();
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The host is stored before init so that dismiss can close this dialog later.
     */
    public SubscriptionView(Context context, LovelyCustomDialog lovelyCustomDialog) {
        super(context);
        this.lovelyCustomDialog = lovelyCustomDialog;
        init();
    }

    /**
     * With this host, dismiss hides the view through the container, and the container takes
     * precedence over a dialog.
     */
    public SubscriptionView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    /**
     * Order matters: the layout must be inflated before findViews can find children, and the
     * cached fields must be set before the plan setup and click wiring use them. selectPlan sets
     * the CTA text here, so a later setGoRadio(true) overrides it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_subscription, this);

        findViews();
        applyFlavorVisibility();
        setupPlansAndPrice();
        setOnClicksAndActions();
        setupLifetimeBanner();
    }

    /**
     * Lifetime entry above the plan pills.
     * Shown only when billing says a lifetime offer may be offered; the subtitle
     * and pill switch between the launch and regular copy.
     */
    private void setupLifetimeBanner() {
        // Any failure is only logged, so the banner keeps its layout visibility.
        try {
            View banner = findViewById(R.id.lifetime_banner);
            // A layout without the banner skips all of this setup.
            if (banner == null) return;

            BillingHelper bm = getBillingManager();
            // pricing is null when billing is unavailable or lifetime may not be offered, and the
            // banner is then hidden.
            LifetimeOffer.Pricing pricing = (bm != null && bm.mayOfferLifetime())
                    ? bm.lifetimePricing() : null;
            if (pricing == null) {
                banner.setVisibility(View.GONE);
                return;
            }

            TextView subtitle = findViewById(R.id.lifetime_banner_subtitle);
            if (subtitle != null) {
                subtitle.setText(pricing.launch
                        ? R.string.lifetime_banner_launch
                        : R.string.lifetime_banner_regular);
            }

            TextView pill = findViewById(R.id.lifetime_banner_pill);
            if (pill != null) {
                pill.setText(pricing.launch
                        ? R.string.lifetime_pill_offer
                        : R.string.lifetime_pill_pay_once);
            }

            // Accessibility: announce the whole card as a single button.
            banner.setClipToOutline(true);
            // Reporting the Button class name makes accessibility services treat the whole card as
            // a button.
            banner.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
            banner.setVisibility(View.VISIBLE);

            // Eligibility is read again from billing at tap time. If it no longer holds, the tap
            // only hides the banner and opens nothing.
            banner.setOnClickListener(v -> {
                try {
                    Context ctx = getContext();
                    BillingHelper fresh = getBillingManager();
                    if (fresh == null || !fresh.mayOfferLifetime()) {
                        v.setVisibility(View.GONE);
                        return;
                    }
                    dismiss(); // release this dialog before the sheet opens
                    AlertHelper.showLifetimeView(ctx, "paywall_banner");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map a trigger key to its specific paywall-context string.
     * Returns 0 for unknown/null.
     */
    public static int contextRes(String trigger) {
        // Matching trims and lowercases with Locale.ROOT, so " Equalizer " resolves like
        // "equalizer" on any device locale.
        if (trigger == null) return 0;
        switch (trigger.trim().toLowerCase(Locale.ROOT)) {
            case "equalizer":          return R.string.pro_context_equalizer;
            case "adaptive_colors":    return R.string.pro_context_adaptive_colors;
            case "artist_art":         return R.string.pro_context_artist_art;
            case "meta_autofill":      return R.string.pro_context_meta_autofill;
            case "skins":              return R.string.pro_context_skins;
            // live_engine and audio_quality share one string, as do pitch_preview and
            // frequency_switch below.
            case "live_engine":        return R.string.pro_context_audio_quality;
            case "audio_quality":      return R.string.pro_context_audio_quality;
            case "base_hz":            return R.string.pro_context_base_hz;
            case "art_info":           return R.string.pro_context_art_info;
            case "radio":              return R.string.pro_context_radio;
            case "radio_favourites":   return R.string.pro_context_radio_favourites;
            case "radio_search":       return R.string.pro_context_radio_search;
            case "landscape":          return R.string.pro_context_landscape;
            case "cast":               return R.string.pro_context_cast;
            case "tabs":               return R.string.pro_context_tabs;
            case "sleep_timer_end":    return R.string.pro_context_sleep_end;
            // Tuning covers both the transpose preview and key/frequency lock.
            case "pitch_preview":      return R.string.pro_context_tuning;
            case "frequency_switch":   return R.string.pro_context_tuning;
            default:                   return 0;
        }
    }

    /**
     * Swap the tagline to the trigger's specific context line. Unknown triggers
     * keep the generic tagline.
     */
    public void applyContextTrigger(String trigger) {
        // A null or unknown trigger leaves the tagline untouched, so whatever text is already
        // there stays.
        if (trigger == null) return;
        try {
            int res = contextRes(trigger);
            if (res == 0) return;  // unknown → keep generic tagline
            TextView tagline = findViewById(R.id.subscribe_tagline_text);
            if (tagline != null) {
                tagline.setText(AlertHelper.getStringByVersion(getContext(), res));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields whose ids are missing stay null; later methods check most of them before use.
     */
    private void findViews() {
        planMonthly = findViewById(R.id.plan_monthly);
        planYearly = findViewById(R.id.plan_yearly);
        planMonthlyLabel = findViewById(R.id.plan_monthly_label);
        planYearlyLabel = findViewById(R.id.plan_yearly_label);
        planYearlyTag = findViewById(R.id.plan_yearly_tag);
        priceLine = findViewById(R.id.price_line);
        pricePerMonthLine = findViewById(R.id.price_per_month_line);
        trialLine = findViewById(R.id.trial_line);
        trustLine = findViewById(R.id.trust_line);
        cta = findViewById(R.id.cta);
        cancel = findViewById(R.id.cancel);
        try {
            // Tints the CTA background with the primary color; a CTA with no background is only
            // logged.
            cta.getBackground().setColorFilter(new PorterDuffColorFilter(Constants.primaryColor, PorterDuff.Mode.SRC_ATOP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This only ever makes the entry visible; in every other case the layout's own visibility
     * stays.
     */
    private void applyFlavorVisibility() {
        try {
            // Cancel-subscription entry only for pro or subscription users.
            if (Constants.proActivated || Constants.subscriptionActivated) {
                View cancelSub = findViewById(R.id.cancel_sub);
                if (cancelSub != null) cancelSub.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing ids are ignored.
     */
    private void setVisible(int viewId, boolean visible) {
        View v = findViewById(viewId);
        if (v != null) v.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Without a billing helper, both pills are hidden and the plan falls back to monthly. On an
     * exception the CTA falls back to the plain subscribe text.
     */
    private void setupPlansAndPrice() {
        try {
            BillingHelper bm = getBillingManager();
            boolean hasM = bm != null && bm.hasMonthlyPlan();
            boolean hasY = bm != null && bm.hasYearlyPlan();

            // Show whichever plan(s) exist; hide a missing pill.
            if (planMonthly != null) planMonthly.setVisibility(hasM ? VISIBLE : GONE);
            if (planYearly != null) planYearly.setVisibility(hasY ? VISIBLE : GONE);

            // Default plan from billing, falling back to monthly.
            selectedPlan = bm != null ? bm.defaultPlan() : null;
            if (selectedPlan == null) selectedPlan = BillingOfferLogic.PlanType.MONTHLY;

            // "Save N months" tag on the annual pill.
            if (planYearlyTag != null) {
                // The tag needs both plans, because the saving compares yearly and monthly price
                // micros; any result below 1 hides the tag.
                int saved = 0;
                if (hasY && hasM) {
                    saved = BillingOfferLogic.yearlySavedMonths(
                            bm.displayPriceMicros(BillingOfferLogic.PlanType.YEARLY),
                            bm.displayPriceMicros(BillingOfferLogic.PlanType.MONTHLY));
                }
                if (saved >= 1) {
                    planYearlyTag.setText(getContext().getString(R.string.plan_yearly_tag, saved));
                    planYearlyTag.setVisibility(VISIBLE);
                } else {
                    planYearlyTag.setVisibility(GONE);
                }
            }

            if (planMonthly != null) {
                planMonthly.setOnClickListener(v -> selectPlan(BillingOfferLogic.PlanType.MONTHLY));
            }
            if (planYearly != null) {
                planYearly.setOnClickListener(v -> selectPlan(BillingOfferLogic.PlanType.YEARLY));
            }

            // Runs the full refresh once, so the pills and text lines match the default plan
            // before any tap.
            selectPlan(selectedPlan);
        } catch (Exception e) {
            e.printStackTrace();
            if (cta != null) cta.setText(getContext().getString(R.string.subscribe_cta_plain));
        }
    }

    /** Select a plan, update both pills, price line, trial line, CTA. */
    private void selectPlan(BillingOfferLogic.PlanType type) {
        // Each line is refreshed from billing for the given plan, and a null price hides that
        // line. For example, a yearly plan with a price and a 7-day trial shows the per-year price
        // line, the trial line formatted with 7 and the price, the trial trust line and the trial
        // CTA formatted with 7.
        try {
            selectedPlan = type;
            highlightSegment(type);

            BillingHelper bm = getBillingManager();
            final String price = bm != null ? bm.getPlanPrice(type) : null;
            // Trial only when this plan carries a free phase and a known price.
            final boolean trial = bm != null && bm.trialExistsFor(type);
            // A trial with no price is treated as no trial, so the trial line, trust copy and CTA
            // all fall back together.
            final boolean showTrial = trial && price != null;
            // -1 without billing. Any value of 0 or below selects the "unknown" trial wording
            // instead of a day count.
            final int trialDays = bm != null ? bm.trialDaysFor(type) : -1;

            if (priceLine != null) {
                if (price != null) {
                    String line = type == BillingOfferLogic.PlanType.YEARLY
                            ? getContext().getString(R.string.plan_price_per_year, price)
                            : getContext().getString(R.string.plan_price_per_month, price);
                    priceLine.setText(line);
                    priceLine.setVisibility(VISIBLE);
                } else {
                    priceLine.setVisibility(GONE);
                }
            }

            // Yearly-only derived per-month line.
            if (pricePerMonthLine != null) {
                // Only yearly asks billing for a per-month figure, and it is shown only when the
                // yearly price itself is known.
                String perMonth = (type == BillingOfferLogic.PlanType.YEARLY && bm != null)
                        ? bm.getYearlyPerMonthPrice() : null;
                if (type == BillingOfferLogic.PlanType.YEARLY && price != null && perMonth != null) {
                    pricePerMonthLine.setText(getContext().getString(R.string.plan_yearly_permonth, perMonth));
                    pricePerMonthLine.setVisibility(VISIBLE);
                } else {
                    pricePerMonthLine.setVisibility(GONE);
                }
            }

            if (trialLine != null) {
                if (showTrial) {
                    String base = trialDays > 0
                            ? getContext().getString(R.string.plan_trial_line, trialDays, price)
                            : getContext().getString(R.string.plan_trial_line_unknown, price);
                    trialLine.setText(base);
                    trialLine.setVisibility(VISIBLE);
                } else {
                    trialLine.setVisibility(GONE);
                }
            }

            if (trustLine != null) {
                trustLine.setText(getContext().getString(
                        showTrial ? R.string.subscribe_trust_line : R.string.subscribe_trust_line_plain));
            }

            if (cta != null) {
                if (showTrial) {
                    cta.setText(trialDays > 0
                            ? getContext().getString(R.string.subscribe_cta_trial, trialDays)
                            : getContext().getString(R.string.subscribe_cta_trial_unknown));
                } else if (price != null) {
                    String line = type == BillingOfferLogic.PlanType.YEARLY
                            ? getContext().getString(R.string.plan_price_per_year, price)
                            : getContext().getString(R.string.plan_price_per_month, price);
                    cta.setText(getContext().getString(R.string.subscribe_cta_plain) + "  " + line);
                } else {
                    cta.setText(getContext().getString(R.string.subscribe_cta_plain));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The selected pill is filled with the primary color; the other stays translucent. */
    private void highlightSegment(BillingOfferLogic.PlanType selected) {
        try {
            // Any plan other than MONTHLY highlights the yearly pill, so the two pills are always
            // opposite.
            boolean monthlySelected = selected == BillingOfferLogic.PlanType.MONTHLY;
            applyPillBackground(planMonthly, monthlySelected);
            applyPillBackground(planYearly, !monthlySelected);
            applySegmentLabel(planMonthlyLabel, monthlySelected);
            applySegmentLabel(planYearlyLabel, !monthlySelected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyPillBackground(LinearLayout pill, boolean selected) {
        if (pill == null) return;
        // A new drawable per call keeps the two pills from sharing mutable drawable state.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // A radius far larger than any pill height makes the ends fully rounded.
        bg.setCornerRadius(999f);
        bg.setColor(selected ? Constants.primaryColor : Color.argb(28, 255, 255, 255));
        // The stroke is one dp wide, and its white alpha rises from 48 to 150 when the pill is
        // selected.
        bg.setStroke(dp(1), Color.argb(selected ? 150 : 48, 255, 255, 255));
        pill.setBackground(bg);
    }

    private int dp(float value) {
        // Rounds to whole pixels but never below 1. For example, 1dp at density 2.625 gives 3px,
        // and 0.2dp at density 1 gives 0, which is raised to 1.
        return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density));
    }

    private void applySegmentLabel(TextView label, boolean selected) {
        if (label == null) return;
        label.setTextColor(selected
                ? Color.WHITE
                : Color.argb(145, 255, 255, 255));
    }

    private void setOnClicksAndActions() {
        try {
            // If cancel_sub is missing, the NullPointerException is caught here and the cancel and
            // CTA wiring below still runs.
            findViewById(R.id.cancel_sub).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid");
                    try {
                        // Opens the subscription-cancel help page with ACTION_VIEW; a failure such
                        // as no activity to handle it is only logged.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        cta.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // In radio mode the pager jumps to the radio tab's position without animation,
                    // then the paywall closes.
                    if (goRadio) {
                        ((Main) getContext()).viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, Constants.TYPE_FRAGMENT.RADIO.getValue()), false);
                        dismiss();
                    } else {
                        BillingHelper bm = getBillingManager();
                        if (bm != null) {
                            // The purchase is requested for the plan currently selected by the
                            // pills. The paywall closes whether or not billing was available.
                            bm.requestSubPaymentForPlan(selectedPlan);
                        } else {
                            Log.d(TAG, "billingManager null - cannot launch purchase");
                        }
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With neither host set, this does nothing. The container passes the cancel view along with
     * this view to hideView.
     */
    private void dismiss() {
        try {
            if (extraViewContainer != null) {
                extraViewContainer.hideView(cancel, this);
            } else if (lovelyCustomDialog != null) {
                lovelyCustomDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BillingHelper getBillingManager() {
        try {
            // If the context is not Main, the cast throws, and that case is also returned as null,
            // the same as a missing helper.
            return ((Main) this.getContext()).billingManager;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isGoRadio() {
        return goRadio;
    }

    /**
     * Only turning the flag on changes the CTA text. Turning it off leaves the current text until
     * a pill is tapped.
     */
    public void setGoRadio(boolean goRadio) {
        this.goRadio = goRadio;
        if (goRadio && cta != null) {
            cta.setText(getContext().getString(R.string.go_radio));
        }
        // The lifetime entry is hidden when the CTA leads to the radio tab.
        if (goRadio) setVisible(R.id.lifetime_banner, false);
    }
}
