/*
 * Builds the sliding menu panel: it inflates a fixed layout, binds the header controls (close,
 * plan badge, sign-in, share, rate, more, tips, Pulse and Store entries, and the target-pitch
 * card), and fills a vertical container with an ordered list of collapsible MenuSection objects.
 * Construction runs inflation, view binding, section creation and listener wiring in that order.
 * It then posts section view creation and configPro to the message queue, so both run after the
 * constructor returns. The host calls the public refresh methods when identity, billing, store,
 * listening or tuning state changes, and requests reach a section by MenuSectionType or by class.
 * Sections report taps back through onSectionToggled, which keeps at most one section expanded,
 * and orientation changes move the target-pitch card between its home parent and the top row.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.parse.ParseUser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.other.BillingHelper;
import managers.other.ShareHelper;
import managers.pulse.AccountSignIn;
import managers.pulse.PulseIdentity;
import managers.store.StoreAvailability;
import managers.store.StoreGate;

import objects.Constants;
import objects.DesignPalette;
import objects.ListenDays;
import objects.MenuIdentity;
import objects.MobilePlanSnapshot;
import objects.PlanBadge;
import objects.PulseInsights;
import objects.SignInPopupState;
import objects.TipsCatalog;

import view.containers.ExtraViewContainer;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSection;
import view.custom.menu.MenuSectionType;
import view.custom.menu.sections.DesignMenuSection;
import view.custom.menu.sections.FilesMenuSection;
import view.custom.menu.sections.GeneralMenuSection;
import view.custom.menu.sections.MoreMenuSection;
import view.custom.menu.sections.PlaybackMenuSection;
import view.custom.menu.sections.PromoMenuSection;
import view.custom.menu.sections.RadioMenuSection;
import view.custom.menu.sections.ThemeMenuSection;
import view.store.StoreColors;
import view.store.StoreWebActivity;
import view.tips.TipsActivity;

/**
 * Implements SectionToggleCallback so every BaseMenuSection built here reports expand and collapse
 * requests back to this view, which applies them across all sections.
 */
public class ModularMenuView extends RelativeLayout implements BaseMenuSection.SectionToggleCallback {

    private static final String TAG = "ModularMenuView";

    /**
     * Public so the host can reach the rounded panel card; applyDesign restyles the same view
     * through its own findViewById of this id.
     */
    public CardView menuContainer;
    private ImageView powered;
    private ImageView closeMenu;
    /**
     * Its visibility feeds updateTopRow, which decides whether the gap and the chevron next to the
     * Pulse entry are shown.
     */
    private View storeEntry;
    private View pulseEntry;
    private TextView pulseSubtitle;
    private View topGap;
    private View storeChevron;
    private ImageView storeIcon;
    private View storeIconFrame;
    private TextView storeSubtitle;
    private TextView signIn;
    private TextView planBadge;
    private View identityRow;
    private ImageView identityAvatar;
    private TextView identityText;
    private View tipsRow;
    private TextView tipsBadge;
    private TextView share;
    private TextView rate;
    private TextView more;
    /**
     * The target-pitch card: arrangeTopForOrientation moves it between tuneHome and the top row,
     * and styleTargetCard restyles it.
     */
    private LinearLayout pureLoveContainer;
    private ProLabelView pureLoveProText;
    private LinearLayout menuSectionsContainer;
    private ScrollView menuScrollView;

    // Original parent and index of the target card, so it can be put back after
    // being moved into the top row in landscape.
    private ViewGroup tuneHome;
    /**
     * Stays -1 until the first arrangeTopForOrientation call records the card's position;
     * reinsertion clamps it to the parent's current child count.
     */
    private int tuneHomeIndex = -1;

    /**
     * The order of this list is both the on-screen order of the sections and the search order of
     * findSectionByType, which returns the first match.
     */
    private List<MenuSection> menuSections;
    /**
     * May be set before or after the section views exist, because both setExtraViewContainer and
     * the posted section-building loop pass it on.
     */
    private ExtraViewContainer extraViewContainer;

    /**
     * Public so the host can read or set the switch; configPro sets its checked state from
     * Constants.whichPitch.
     */
    public SwitchCompat pureLoveSwitch;

    /**
     * Each constructor runs the same init, so the view behaves the same whether it is created from
     * code or inflated from XML.
     */
    public ModularMenuView(Context context) {
        super(context);
        init();
    }

    public ModularMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModularMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates with this view as the parent, so the layout's views become children of this
        // RelativeLayout and the findViewById calls below can reach them.
        inflate(getContext(), R.layout.view_modular_menu, this);

        // Use a hardware layer
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // Views must be bound first, because optimizeScrollPerformance, setupClickListeners and
        // arrangeTopForOrientation all read the fields set here.
        initializeViews();

        // Optimize scroll performance
        optimizeScrollPerformance();

        // Creates the section objects now but adds their views in a posted runnable; configPro is
        // posted after it, so its updateAllSections finds the section views already in place.
        initializeMenuSections();
        setupClickListeners();
        // configPro waits a further 200 ms through postDelayed, so the plan badge and target card
        // are set at least that long after construction.
        post(this::configPro);
        // Runs once here so the card starts in the right parent for the current orientation; this
        // first call also records the card's home parent and index.
        arrangeTopForOrientation();

        Log.d(TAG, "ModularMenuView initialized successfully");
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the orientation layout on every configuration change; the move branches check
        // the card's current parent, so a change that keeps the orientation does not move it
        // again.
        super.onConfigurationChanged(newConfig);
        arrangeTopForOrientation();
    }

    /**
     * Reads the live resource configuration, so it reflects the orientation after a change.
     */
    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * In landscape the target card is moved into the top row beside the Store/Pulse
     * entries; in portrait it is put back in its original place. It is reparented,
     * so there is exactly one instance.
     */
    private void arrangeTopForOrientation() {
        // All steps share one try block; any exception is printed and leaves the card wherever the
        // last completed step put it.
        try {
            final View brand = pureLoveContainer;
            final LinearLayout topRow = findViewById(R.id.menu_top_row);
            // Nothing changes until the card and the top row both exist and the card has a parent
            // to be moved from.
            if (brand == null || topRow == null || !(brand.getParent() instanceof ViewGroup)) {
                return;
            }
            // The home parent and index are taken only on the first call and kept afterwards, even
            // while the card sits in the top row, so portrait always restores it to the same slot.
            if (tuneHome == null) {
                tuneHome = (ViewGroup) brand.getParent();
                tuneHomeIndex = tuneHome.indexOfChild(brand);
            }

            final boolean landscape = isLandscape();
            if (landscape && brand.getParent() != topRow) {
                ((ViewGroup) brand.getParent()).removeView(brand);
                // A width of 0 with weight 1 makes the card take whatever width the other top-row
                // entries leave.
                final LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                wide.setMarginStart(Design.dpi(getContext(), 8));
                topRow.addView(brand, wide);
            } else if (!landscape && brand.getParent() == topRow) {
                topRow.removeView(brand);
                final LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final int pad = Design.dpi(getContext(), 12);
                wide.setMarginStart(pad);
                wide.setMarginEnd(pad);
                wide.topMargin = Design.dpi(getContext(), 10);
                wide.bottomMargin = Design.dpi(getContext(), 8);
                // Math.min clamps the saved index: if the home parent now holds 3 children and the
                // saved index is 5, the card is added at index 3 instead of throwing.
                tuneHome.addView(brand, Math.min(tuneHomeIndex, tuneHome.getChildCount()), wide);
            }

            final Context context = getContext();

            if (!landscape) {
                // Portrait reapplies the full styling (14 dp padding, 34 dp icons, wrap_content
                // height) that the landscape block below shrinks; landscape skips it so the
                // compact values are not overwritten.
                styleTargetCard(Design.palette());
            }
            // Landscape uses smaller single-line text and hides the label and badge.
            final TextView title = findViewById(R.id.target_freq_current);
            if (title != null) {
                // This runs after styleTargetCard, so portrait ends at 17 sp, and landscape's 14
                // sp replaces the 15 sp that styleTargetCard sets when applyDesign calls it first.
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 14f : 17f);
                title.setSingleLine(landscape);
            }
            final View label = findViewById(R.id.switch_text);
            if (label != null) label.setVisibility(landscape ? View.GONE : View.VISIBLE);
            final View badge = findViewById(R.id.target_freq_badge);
            if (badge != null) badge.setVisibility(landscape ? View.GONE : View.VISIBLE);
            // Shared height for the card and the Pulse entry in the landscape top row.
            final int controlHeight = Design.dpi(context, 36f);
            // Reapplied on every landscape call, not only after a move, because applyDesign resets
            // the card's margins to the portrait values before calling this method.
            if (landscape && brand.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                final LinearLayout.LayoutParams wide = (LinearLayout.LayoutParams)
                        brand.getLayoutParams();
                wide.width = 0;
                wide.weight = 1f;
                wide.height = controlHeight;
                wide.gravity = android.view.Gravity.CENTER_VERTICAL;
                wide.topMargin = 0;
                wide.bottomMargin = 0;
                wide.setMarginStart(Design.dpi(context, 8));
                wide.setMarginEnd(0);
                brand.setLayoutParams(wide);
            }
            if (landscape) {
                // Only direct ImageView children with margin params are resized: each becomes 24
                // dp square with 4 dp padding, replacing the 34 dp and 7 dp that styleTargetCard
                // sets.
                final int landscapeInset = Design.dpi(context, 10);
                final int verticalInset = Design.dpi(context, 3);
                brand.setPaddingRelative(landscapeInset, verticalInset, landscapeInset, verticalInset);
                // Smaller icons in the compact landscape card.
                for (int i = 0; i < ((ViewGroup) brand).getChildCount(); i++) {
                    final View child = ((ViewGroup) brand).getChildAt(i);
                    if (child instanceof ImageView
                            && child.getLayoutParams() instanceof MarginLayoutParams) {
                        final MarginLayoutParams image = (MarginLayoutParams)
                                child.getLayoutParams();
                        image.width = image.height = Design.dpi(context, 24);
                        image.setMarginEnd(Design.dpi(context, 8));
                        child.setLayoutParams(image);
                        final int imagePad = Design.dpi(context, 4);
                        child.setPadding(imagePad, imagePad, imagePad, imagePad);
                    }
                }
            }

            if (pulseEntry != null) {
                // Landscape pins the Pulse entry to the same 36 dp as the card so both line up in
                // one row; portrait returns it to wrap_content with the banner minimum height.
                final ViewGroup.LayoutParams pulseLp = pulseEntry.getLayoutParams();
                pulseLp.height = landscape ? controlHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                pulseEntry.setLayoutParams(pulseLp);
                pulseEntry.setMinimumHeight(landscape ? 0 : (int) getResources().getDimension(R.dimen.menu_store_banner_min_height));
                final int p = Design.dpi(context, landscape ? 3 : 4);
                pulseEntry.setPadding(pulseEntry.getPaddingLeft(), p, pulseEntry.getPaddingRight(), p);
                if (pulseSubtitle != null) {
                    pulseSubtitle.setVisibility(landscape ? View.GONE : View.VISIBLE);
                }
                if (pulseEntry instanceof ViewGroup && ((ViewGroup) pulseEntry).getChildCount() > 0) {
                    // Icon size follows the entry's height.
                    final View child = ((ViewGroup) pulseEntry).getChildAt(0);
                    // Treats the entry's first child as its icon; portrait sizes it with the
                    // banner icon dimension, landscape with 24 dp.
                    final ViewGroup.LayoutParams iconLp = child.getLayoutParams();
                    iconLp.height = iconLp.width = landscape
                            ? Design.dpi(context, 24)
                            : (int) getResources().getDimension(R.dimen.menu_store_banner_icon);
                    child.setLayoutParams(iconLp);
                }
            }

            // Top-row margins shrink to 4 dp in landscape and use the banner-top and small-padding
            // dimensions in portrait.
            if (topRow.getLayoutParams() instanceof MarginLayoutParams) {
                final MarginLayoutParams lp = (MarginLayoutParams) topRow.getLayoutParams();
                lp.topMargin = landscape ? Design.dpi(context, 4)
                        : (int) getResources().getDimension(R.dimen.menu_store_banner_top);
                lp.bottomMargin = landscape ? Design.dpi(context, 4)
                        : (int) getResources().getDimension(R.dimen.padding_small);
                topRow.setLayoutParams(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the fields from the inflated layout; many later methods null-check these fields and
     * return early when a view is absent.
     */
    private void initializeViews() {
        menuContainer = findViewById(R.id.menu_container);
        powered = findViewById(R.id.powered_by);
        closeMenu = findViewById(R.id.close_menu);
        storeEntry = findViewById(R.id.menu_store);
        pulseEntry = findViewById(R.id.menu_pulse);
        pulseSubtitle = findViewById(R.id.menu_pulse_subtitle);
        topGap = findViewById(R.id.menu_top_gap);
        storeChevron = findViewById(R.id.menu_store_chevron);
        storeIcon = findViewById(R.id.menu_store_icon);
        storeIconFrame = findViewById(R.id.menu_store_icon_frame);
        storeSubtitle = findViewById(R.id.menu_store_subtitle);
        signIn = findViewById(R.id.sign_in);
        planBadge = findViewById(R.id.menu_plan_badge);
        identityRow = findViewById(R.id.menu_identity);
        identityAvatar = findViewById(R.id.menu_identity_avatar);
        identityText = findViewById(R.id.menu_identity_text);
        if (planBadge != null) planBadge.setOnClickListener(v -> {
            // Free users get the subscription view; paying users the thank-you card.
            try {
                // The free branch needs all three conditions: no Pro flag, no subscription flag
                // and no lifetime purchase in the billing snapshot. The subscription view opens
                // only when a container has been set.
                if (!Constants.proActivated && !Constants.subscriptionActivated
                        && !BillingHelper.currentPlanSnapshot().ownsLifetime()) {
                    if (extraViewContainer != null) {
                        extraViewContainer.initSubscriptionView("menu_badge");
                    }
                    return;
                }
                boolean ownsLifetime = BillingHelper.currentPlanSnapshot().ownsLifetime();
                // The thank-you card needs an Activity, found by unwrapping the context; without
                // one, nothing is shown.
                Activity activity = scanForActivity(getContext());
                if (activity != null) {
                    AlertHelper.showThankYouCard(activity, ownsLifetime, null);
                }
            } catch (Exception e) { e.printStackTrace(); }
        });
        share = findViewById(R.id.share);
        rate = findViewById(R.id.rate);
        more = findViewById(R.id.more);
        pureLoveContainer = findViewById(R.id.switch_tune_ll);
        pureLoveSwitch = findViewById(R.id.switch_tune);
        pureLoveProText = findViewById(R.id.switch_pro);
        menuScrollView = findViewById(R.id.menu_scroll_view);
        menuSectionsContainer = findViewById(R.id.menu_sections_container);
        // No layout animation when sections are added, expanded or collapsed.
        menuSectionsContainer.setLayoutTransition(null);
    }

    /**
     * Long-click handler; returning true consumes the long press, so no click follows it.
     */
    private boolean onWelcomeLongClick(View view) {
        WelcomeScreen.show(getContext());
        return true;
    }

    /**
     * The vertical scrollbar is hidden, the over-scroll edge effect is turned off, and drawing
     * caches are disabled on the scroll view, both containers and the two header icons.
     */
    private void optimizeScrollPerformance() {
        // Optimize ScrollView for smooth scrolling
        if (menuScrollView != null) {
            menuScrollView.setScrollbarFadingEnabled(true);
            menuScrollView.setVerticalScrollBarEnabled(false);
            menuScrollView.setScrollBarFadeDuration(300);
            menuScrollView.setOverScrollMode(OVER_SCROLL_NEVER);

            // Enable smooth scrolling
            menuScrollView.setSmoothScrollingEnabled(true);

            // Disable the drawing cache
            menuScrollView.setDrawingCacheEnabled(false);
        }

        // Optimize menu container
        if (menuSectionsContainer != null) {
            menuSectionsContainer.setDrawingCacheEnabled(false);
        }

        if (menuContainer != null) {
            menuContainer.setDrawingCacheEnabled(false);
        }

        if (powered != null) {
            powered.setDrawingCacheEnabled(false);
        }

        if (closeMenu != null) {
            closeMenu.setDrawingCacheEnabled(false);
        }
    }

    private void initializeMenuSections() {
        // A fresh list on each call; the order of the add calls below is the order the sections
        // appear in the menu and the order findSectionByType searches them.
        menuSections = new ArrayList<>();

        // Add all menu sections in their desired order
        menuSections.add(new ThemeMenuSection());
        menuSections.add(new DesignMenuSection());
        menuSections.add(new FilesMenuSection());
        menuSections.add(new PlaybackMenuSection());
        menuSections.add(new GeneralMenuSection());
        menuSections.add(new RadioMenuSection());
        menuSections.add(new PromoMenuSection());
        menuSections.add(new MoreMenuSection());

        // Post to avoid blocking UI during initialization
        post(() -> {
            // Create views for collapsed state
            for (MenuSection section : menuSections) {
                // Each section builds its own view against the container and is appended, so
                // visual order follows list order; only BaseMenuSection subclasses get the toggle
                // callback that leads to onSectionToggled.
                View sectionView = section.createView(getContext(), menuSectionsContainer);
                menuSectionsContainer.addView(sectionView);

                // Set toggle callback
                if (section instanceof BaseMenuSection) {
                    ((BaseMenuSection) section).setToggleCallback(this);
                }

                // Set extra view container
                if (extraViewContainer != null) {
                    // Covers a container set before this posted loop ran; a container set later is
                    // passed on by setExtraViewContainer itself.
                    section.setExtraViewContainer(extraViewContainer);
                }
            }
        });
    }

    // Tips row in the menu; opens the tips screen.
    private void setupTipsEntry() {
        // Without a tips row in the layout nothing is wired, tipsBadge stays null, and
        // refreshTipsBadge then returns at once.
        tipsRow = findViewById(R.id.menu_tips);
        if (tipsRow == null) return;
        tipsRow.setVisibility(View.VISIBLE);
        tipsBadge = findViewById(R.id.menu_tips_badge);
        DesignPalette p = Design.palette();
        // The row background is rebuilt from the current palette each time this setup runs,
        // wrapped by Design.pressable for touch feedback.
        tipsRow.setBackground(Design.pressable(
                Design.rounded(getContext(), 0, 14f), p));
        TextView tipsText = findViewById(R.id.menu_tips_text);
        tipsText.setTextColor(p.fg);
        tipsText.setTypeface(Design.medium());
        ImageView tipsIcon = findViewById(R.id.menu_tips_icon);
        // The tips icon always uses the pulse_pro colour rather than a palette colour.
        tipsIcon.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.pulse_pro));
        tipsRow.setOnClickListener(v -> {
            // The menu closes first; the tips screen then opens only when the view is hosted
            // directly in Main.
            closeMenu();
            try {
                if (getContext() instanceof Main) {
                    ((Main) getContext()).openTips();
                }
            } catch (Exception e) { e.printStackTrace(); }
        });
        // The badge is filled immediately after the row is wired, so it is correct from first
        // display.
        refreshTipsBadge();
    }

    /**
     * Recomputes the "N new tips" badge; hidden when there are no new tips or
     * tips are not shown.
     */
    public void refreshTipsBadge() {
        try {
            if (tipsBadge == null) return;
            // When tips are not shown, the count is forced to 0, which hides the badge without
            // consulting the catalog.
            boolean visible = TipsActivity.showTips();
            int unread = visible ? TipsCatalog.newCount(false, TipsActivity.states(),
                    TipsActivity.usbFound()) : 0;
            tipsBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // The text is set for every count, including 0; only the visibility depends on unread
            // being above 0.
            tipsBadge.setText(getContext().getString(R.string.tips_menu_badge, unread));
            if (tipsRow != null) {
                // Example: with 3 unread, the description is the tips title, a comma and the badge
                // text; with 0 it is the title alone.
                tipsRow.setContentDescription(getContext().getString(R.string.tips_title)
                        + (unread > 0 ? ", " + tipsBadge.getText() : ""));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Runs once from init, after the views are bound and the section objects created; it also
     * performs the first tips, Pulse and sign-in refresh.
     */
    private void setupClickListeners() {
        // Set up main menu click listeners
        powered.setOnClickListener(v -> {
            try {
                // Starting the browser sits in a try, so a device with no handler only prints the
                // error; the menu closes either way.
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.maker.example/"));
                getContext().startActivity(mIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeMenu();
        });

        closeMenu.setOnClickListener(v -> closeMenu());
        setupTipsEntry();

        // Pulse and store listeners are attached only when their views exist; both close the menu
        // before asking Main to open the screen.
        if (pulseEntry != null) {
            pulseEntry.setOnClickListener(v -> {
                closeMenu();
                try {
                    if (getContext() instanceof Main)
                        ((Main) getContext()).openPulse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            refreshPulseEntry();
        }

        if (storeEntry != null) storeEntry.setOnClickListener(v -> {
            closeMenu();
            try {
                if (getContext() instanceof Main) ((Main) getContext()).openStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The sign-in label is set before first display; this call also refreshes the identity
        // row.
        refreshSignInLabel();

        signIn.setOnClickListener(v -> {
            closeMenu();
            try {
                // The sign-in popup needs the context itself to be an Activity; unlike the rate
                // handlers, this handler does not unwrap a wrapped context.
                if (getContext() instanceof android.app.Activity) {
                    AlertHelper.showNewsletterPopup((android.app.Activity) getContext(),
                            AlertHelper.EmailCaptureMode.SIGN_IN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Every string passes through getStringByVersion, so with the LOVE pitch each 432 in the
        // app name, subject, body or URL becomes 528. The subject is the subject text, " - " and
        // the app name; the body is the body text, app name, " : " and the share URL.
        share.setOnClickListener(v -> {
            String shareUrl = getStringByVersion(R.string.share_url);
            ShareHelper.share(
                    getContext(),
                    (Main) getContext(),
                    getStringByVersion(com.art.colorparser.R.string.app_name),
                    getStringByVersion(R.string.app_analytics_id),
                    getStringByVersion(R.string.share_subject) + " - " + getStringByVersion(com.art.colorparser.R.string.app_name),
                    getStringByVersion(R.string.share_body) + " " + getStringByVersion(com.art.colorparser.R.string.app_name) + " : " + shareUrl
            );
        });

        rate.setOnClickListener(v -> {
            // scanForActivity unwraps context wrappers; its result can be null and is passed to
            // rateApp as is.
            Activity activity = scanForActivity(getContext());
            AlertHelper.rateApp(activity);
        });
        // Long-press shows the rating question directly.
        rate.setOnLongClickListener(v -> {
            try {
                Activity activity = scanForActivity(getContext());
                if (activity != null) AlertHelper.showRateQuestion(activity, true);
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        });

        more.setOnClickListener(v -> {
            try {
                // The More dialog gets the plain context; any failure is only printed.
                AlertHelper.showMoreDialog(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Starts an activity by class name; a class that cannot be resolved throws, and the error is
     * only printed. Returns true to consume the long press.
     */
    private boolean onAdTestLongClick(View v) {
        try {
            getContext().startActivity(new android.content.Intent().setClassName(
                    getContext(), "managers.ads.AdFormatsTestActivity"));
        } catch (Exception e) { e.printStackTrace(); }
        return true;
    }

    /**
     * Closes the menu before opening the test page; returns true to consume the long press.
     */
    private boolean onTestPageLongClick(View v) {
        closeMenu();
        StoreWebActivity.openTestPage(getContext());
        return true;
    }

    /**
     * Stores the container for sections built later and passes it now to every existing section
     * object, skipping null entries.
     */
    public void setExtraViewContainer(ExtraViewContainer viewContainer) {
        this.extraViewContainer = viewContainer;

        // Set extra view container to all sections
        for (MenuSection section : menuSections) {
            if (section != null) {
                section.setExtraViewContainer(viewContainer);
            }
        }
    }

    /**
     * Linear search in list order that returns the first section whose type matches, or null when
     * none does.
     */
    private MenuSection findSectionByType(MenuSectionType type) {
        for (MenuSection section : menuSections) {
            if (section != null && section.getSectionType() == type) {
                return section;
            }
        }
        return null;
    }

    // Public methods for updating sections
    public void updateAllSections() {
        // Only update if menu is visible
        if (getVisibility() != VISIBLE || getAlpha() <= 0.5f) {
            // An alpha of 0.5 or less counts as hidden: 0.5 skips the update, 0.6 runs it. The
            // updates themselves run later on the UI queue.
            return;
        }

        // Post to avoid blocking
        post(() -> {
            // Calls updateState on every non-null section in list order.
            for (MenuSection section : menuSections) {
                if (section != null) {
                    section.updateState();
                }
            }
        });
    }

    /**
     * Runs at once, unlike updateAllSections, and has no visibility check; a type with no section
     * in the list does nothing.
     */
    public void updateSection(MenuSectionType type) {
        MenuSection section = findSectionByType(type);
        if (section != null) {
            section.updateState();
        }
    }

    /**
     * Re-reads the switch states of the playback section.
     */
    public void refreshPlaybackToggles() {
        try {
            // Acts only when the PLAYBACK entry is a PlaybackMenuSection; any other section type
            // found there is ignored.
            MenuSection section = findSectionByType(MenuSectionType.PLAYBACK);
            if (section instanceof PlaybackMenuSection) {
                ((PlaybackMenuSection) section).updateSwitchStates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Resolves which identity line the header should show. */
    public void refreshIdentity() {
        try {
            if (identityRow == null) return;
            // getCurrentUser can return null; name, avatar and account email are read only when
            // PulseIdentity.isSignedIn accepts the user.
            ParseUser user = ParseUser.getCurrentUser();
            String name = null, pic = null, email = null;
            if (PulseIdentity.isSignedIn(user)) {
                name = user.getString("name");
                pic = user.getString("avatar");
                email = user.getEmail();
            }
            // Fall back to the last known email.
            if (email == null || email.trim().isEmpty()) {
                // A blank account email, such as one made only of spaces, is replaced by the last
                // known email as well.
                email = PulseIdentity.knownEmail();
            }
            MenuIdentity identity;
            // A user who is not signed in but has a known email that menuShowsSignedIn accepts
            // gets an identity carrying only that email, because name and picture stay null.
            if (PulseIdentity.isSignedIn(user) || SignInPopupState.menuShowsSignedIn(email)) {
                identity = MenuIdentity.of(name, pic, email);
            } else {
                identity = MenuIdentity.of(null, null, null);
            }
            // When the identity is not visible, the row is hidden and the method returns before
            // the text or avatar are touched.
            if (!identity.visible) { identityRow.setVisibility(GONE); return; }
            identityText.setVisibility(identity.text != null ? VISIBLE : GONE);
            identityText.setText(identity.text);
            // Emails are shortened in the middle, names at the end.
            identityText.setEllipsize(identity.textIsEmail ? TextUtils.TruncateAt.MIDDLE : TextUtils.TruncateAt.END);
            identityText.setTextColor(Design.palette().fg2);
            identityText.setAlpha(1f);
            if (identity.imageUrl != null) {
                identityAvatar.setVisibility(VISIBLE);
                // Glide loads the avatar asynchronously with a circular crop into identityAvatar.
                Glide.with(getContext()).load(identity.imageUrl)
                        .apply(RequestOptions.circleCropTransform()).into(identityAvatar);
            } else {
                identityAvatar.setVisibility(GONE);
            }
            identityRow.setVisibility(VISIBLE);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Header sign-in / signed-in chip; the signed-in email is shown as its tooltip.
     */
    public void refreshSignInLabel() {
        // The identity row is refreshed first, so both header parts read the same stored email
        // state.
        refreshIdentity();
        try {
            if (signIn == null) return;
            String signedInEmail = AccountSignIn.signedInEmail();
            // The label depends on both the known email and the signed-in email; only the
            // signed-in case gets a tooltip, and passing null clears an earlier one.
            boolean signedIn = SignInPopupState.menuShowsSignedIn(
                    PulseIdentity.knownEmail(), signedInEmail);
            signIn.setText(getContext().getString(signedIn
                    ? R.string.header_signed_in : R.string.header_sign_in));
            signIn.setTooltipText(signedIn ? signedInEmail : null);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The Pulse menu entry: always visible, with the listening time of the current
     * calendar week as subtitle.
     */
    public void refreshPulseEntry() {
        try {
            if (pulseEntry == null) return;
            // The entry is made visible on every call; updateTopRow below then recomputes the gap
            // and chevron.
            pulseEntry.setVisibility(VISIBLE);
            if (pulseSubtitle != null) {
                LocalDate today = LocalDate.now();
                // Parses the stored listen-day record from MusicService.localDataBase, or an empty
                // string when the database is not ready, and takes the seconds for today's
                // calendar week.
                long weeklySec = ListenDays.calendarWeekSeconds(
                        ListenDays.parse(MusicService.localDataBase == null ? "" : MusicService.localDataBase.getString("pulse_listen_days")), today);
                String subtitle;
                // Less than a minute counts as empty: 59 s shows the empty subtitle, while 60 s
                // shows a compact duration built from the hours and minutes unit strings.
                if (weeklySec >= 60) {
                    subtitle = getContext().getString(R.string.pulse_menu_subtitle, PulseInsights.compactDuration(
                            weeklySec, getContext().getString(R.string.pulse_unit_hours),
                            getContext().getString(R.string.pulse_unit_minutes)));
                } else {
                    subtitle = getContext().getString(R.string.pulse_menu_subtitle_empty);
                }
                pulseSubtitle.setText(subtitle);
                pulseEntry.setContentDescription(getContext().getString(R.string.pulse_title)
                        + ", " + subtitle);
            }
            // Runs even without a subtitle view, because the entry's visibility has just been set.
            updateTopRow();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows the gap only when both the Store and Pulse entries are visible, and the
     * store chevron only when Pulse is hidden.
     */
    private void updateTopRow() {
        // Example: store hidden and Pulse shown gives no gap and no chevron; both hidden gives no
        // gap and a visible chevron.
        boolean storeUp = storeEntry != null && storeEntry.getVisibility() == VISIBLE;
        boolean pulseUp = pulseEntry != null && pulseEntry.getVisibility() == VISIBLE;
        if (topGap != null) topGap.setVisibility(storeUp && pulseUp ? VISIBLE : GONE);
        if (storeChevron != null) storeChevron.setVisibility(pulseUp ? GONE : VISIBLE);
    }

    /**
     * Reconciles the store menu entry with the stored availability, immediately and
     * again once the background refresh settles.
     */
    public void refreshStoreEntry() {
        try {
            // Pulse and tips are refreshed first, even when the store view is missing or there is
            // no manifest URL.
            refreshPulseEntry();
            refreshTipsBadge();
            if (storeEntry == null) return;
            final String localUrl = StoreAvailability.manifestUrl();
            // Without a manifest URL the More item and the banner are both hidden, and no
            // background refresh is started.
            if (localUrl == null) {
                applyStoreEntry(false, false);
                return;
            }
            tintStoreEntry();
            if (storeSubtitle != null) {
                storeSubtitle.setText(getStringByVersion(R.string.store_menu_subtitle));
            }
            // The stored availability is applied at once; refreshIfDue may later call back with a
            // fresh decision, which is applied with animate true and replaces the first result.
            applyStoreEntry(StoreAvailability.menuEntryVisibleNow(), false);
            StoreAvailability.refreshIfDue(getContext(), result ->
                    applyStoreEntry(StoreGate.menuEntryVisible(result.decision,
                            result.confirmedAtMs, StoreAvailability.now()), true));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Uses two separate try blocks, so a failure while updating the More section does not stop the
     * banner from being hidden.
     */
    private void applyStoreEntry(boolean visible, boolean animate) {
        // The More section carries the store item; the top store banner stays hidden.
        try {
            MenuSection more = findSectionByType(MenuSectionType.MORE);
            if (more instanceof MoreMenuSection) {
                ((MoreMenuSection) more).setStoreVisible(visible);
            }
        } catch (Exception e) { e.printStackTrace(); }
        try {
            if (storeEntry == null) return;
            // Cancelling first stops any running animation on the banner from changing it after it
            // is set to GONE.
            storeEntry.animate().cancel();
            storeEntry.setVisibility(GONE);
            updateTopRow();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void tintStoreEntry() {
        try {
            if (storeEntry == null || storeIcon == null) return;
            final Context context = getContext();
            // The colours are derived on each call from StoreColors.accent, which is why
            // initColors calls this again after a palette change.
            final int accent = StoreColors.accent(context);
            final int chip = ContextCompat.getColor(context, R.color.store_menu_chip);
            final float radius = getResources().getDimension(R.dimen.menu_store_banner_radius);
            // In right-to-left layouts the gradient is reversed, so the accent-blended end stays
            // on the start side.
            final GradientDrawable gradient = new GradientDrawable(
                    getLayoutDirection() == LAYOUT_DIRECTION_RTL
                            ? GradientDrawable.Orientation.RIGHT_LEFT
                            : GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {
                            ColorUtils.blendARGB(chip, accent, 0.35f),
                            chip
                    });
            gradient.setCornerRadius(radius);
            // The stroke is one device pixel per dp and at least 1: a density of 2.75 rounds to 3
            // px and 0.75 rounds to 1. Alpha 102 out of 255 makes the border about 40% opaque.
            gradient.setStroke(Math.max(1, Math.round(
                    getResources().getDisplayMetrics().density)),
                    ColorUtils.setAlphaComponent(accent, 102));
            // An opaque white mask with the same radius keeps the ripple inside the rounded shape.
            final GradientDrawable mask = new GradientDrawable();
            mask.setColor(0xFFFFFFFF);
            mask.setCornerRadius(radius);
            storeEntry.setBackground(new RippleDrawable(ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.store_ripple)), gradient, mask));
            // With an icon frame, the accent fills a circle behind the icon and the icon takes the
            // contrasting onAccent tint; without one, the icon itself takes the accent.
            if (storeIconFrame != null) {
                final GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(accent);
                storeIconFrame.setBackground(dot);
                storeIcon.setImageTintList(ColorStateList.valueOf(
                        StoreColors.onAccent(accent)));
            } else {
                storeIcon.setImageTintList(ColorStateList.valueOf(accent));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Works as an accordion: every other expanded section is collapsed, then the target is
     * expanded, so at most one section is open afterwards. A type with no section returns before
     * anything changes.
     */
    public void expandSection(MenuSectionType targetType) {
        final MenuSection targetSection = findSectionByType(targetType);
        if (targetSection == null) return;

        // No layout animation for section changes.
        menuSectionsContainer.setLayoutTransition(null);

        // Collapse others
        for (MenuSection section : menuSections) {
            if (section != null && section.isExpanded() && section != targetSection) {
                section.setExpanded(false);
            }
        }

        // Expand target
        targetSection.setExpanded(true);
    }

    /**
     * Calls setExpanded(false) only on sections that are currently expanded.
     */
    public void collapseAllSections() {
        menuSectionsContainer.setLayoutTransition(null);
        for (MenuSection section : menuSections) {
            if (section != null && section.isExpanded()) {
                section.setExpanded(false);
            }
        }
    }

    /**
     * The order is sections first (only while the menu is visible), then palette styling, store
     * tint, plan badge and identity colours.
     */
    public void initColors() {
        updateAllSections();
        applyDesign();
        tintStoreEntry();
        refreshPlanBadge();
        refreshIdentity();
    }

    /** Applies the design palette to the menu: rounded panel, pill action rows,
     * target card and all sections. Colours are re-read from the palette on each call. */
    public void applyDesign() {
        try {
            // The palette is read once per call, and every colour below comes from this snapshot.
            DesignPalette p = Design.palette();
            CardView card = findViewById(R.id.menu_container);
            if (card != null) {
                card.setCardBackgroundColor(p.sheet);
                card.setRadius(Design.dp(getContext(), 28f));
            }
            TextView appName = findViewById(R.id.menu_app_title);
            if (appName != null) appName.setTextColor(p.fg);
            if (closeMenu != null) {
                closeMenu.setImageResource(R.drawable.ms_close);
                closeMenu.setImageTintList(ColorStateList.valueOf(p.fg2));
            }
            if (pureLoveContainer != null) {
                // Margins are reset to the portrait values before styleTargetCard and
                // arrangeTopForOrientation run; arrangeTopForOrientation then overrides them in
                // landscape. Reversing the order would leave landscape with portrait margins and
                // icon sizes.
                MarginLayoutParams target = (MarginLayoutParams) pureLoveContainer.getLayoutParams();
                final int side = Design.dpi(getContext(), 12f);
                target.setMarginStart(side);
                target.setMarginEnd(side);
                target.topMargin = Design.dpi(getContext(), 10f);
                target.bottomMargin = Design.dpi(getContext(), 8f);
                pureLoveContainer.setLayoutParams(target);
                styleTargetCard(p);
                arrangeTopForOrientation();
            }

            View scroll = findViewById(R.id.menu_scroll_view);
            if (scroll != null) scroll.setBackgroundColor(Color.TRANSPARENT);
            // The sign-in chip's parent holds the header labels; its background is cleared.
            View labels = signIn != null ? (View) signIn.getParent() : null;
            if (labels != null) labels.setBackgroundColor(Color.TRANSPARENT);

            // The three action buttons are drawn as pills.
            for (TextView chip : new TextView[] { signIn, share, rate }) {
                if (chip == null) continue;
                // The tint list is cleared first, so a tint from the layout cannot recolour the
                // pill drawable.
                chip.setBackgroundTintList(null);
                chip.setBackground(Design.pressable(Design.pill(getContext(), p.s2), p));
                chip.setTextColor(p.fg);
                chip.setTypeface(Design.medium());
            }

            if (menuSections != null) {
                for (MenuSection section : menuSections) {
                    // Only BaseMenuSection subclasses receive the design pass.
                    if (section instanceof BaseMenuSection) ((BaseMenuSection) section).applyDesign();
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows the plan badge (free, Pro or Lifetime) from the billing state, or hides it.
     */
    public void refreshPlanBadge() {
        try {
            if (planBadge == null) return;
            // forState receives lifetime ownership, a combined Pro-or-subscription flag, a
            // constant false and whether the snapshot is settled; a result of NONE hides the
            // badge.
            MobilePlanSnapshot snapshot = BillingHelper.currentPlanSnapshot();
            PlanBadge state = PlanBadge.forState(snapshot.ownsLifetime(),
                    Constants.proActivated || Constants.subscriptionActivated, false,
                    snapshot.isSettled());
            if (state == PlanBadge.NONE) {
                planBadge.setVisibility(GONE);
                return;
            }
            if (state == PlanBadge.FREE) {
                planBadge.setText(R.string.plan_badge_free);
                planBadge.setContentDescription(getContext().getString(R.string.plan_badge_free_cd));
                planBadge.setBackgroundResource(R.drawable.bg_plan_badge_free);
                // The free badge is tinted with the app's primary colour over its own drawable.
                planBadge.setBackgroundTintList(ColorStateList.valueOf(Constants.primaryColor));
                planBadge.setTextColor(Design.palette().fg);
                planBadge.setVisibility(VISIBLE);
            } else {
                planBadge.setContentDescription(null);
                boolean lifetime = state == PlanBadge.LIFETIME;
                planBadge.setText(lifetime ? R.string.plan_badge_lifetime : R.string.plan_badge_pro);
                planBadge.setBackgroundResource(lifetime
                        ? R.drawable.bg_plan_badge_lifetime : R.drawable.bg_plan_badge_pro);
                planBadge.setBackgroundTintList(lifetime ? null
                        : ColorStateList.valueOf(Constants.primaryColor));
                // Dark text on light primary colours, white otherwise.
                int fg = lifetime
                        ? ContextCompat.getColor(getContext(), R.color.lifetime_on_gold)
                        : (ColorUtils.calculateLuminance(Constants.primaryColor) > 0.5
                                ? ContextCompat.getColor(getContext(), R.color.lifetime_on_gold)
                                : Color.WHITE);
                // Example: a primary colour with luminance 0.8 gets the lifetime_on_gold text
                // colour, while 0.2 gets white. The lifetime badge always uses lifetime_on_gold on
                // an untinted drawable.
                planBadge.setTextColor(fg);
                planBadge.setVisibility(VISIBLE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Refreshes the sections that depend on the purchase state. */
    public void userDonated() {
        // Each type is updated at once through updateSection, without the visibility check of
        // updateAllSections.
        updateSection(MenuSectionType.GENERAL);
        updateSection(MenuSectionType.DESIGN);
        updateSection(MenuSectionType.PROMO);
        updateSection(MenuSectionType.RADIO);
        updateSection(MenuSectionType.CAST);
    }

    /**
     * The UI work runs 200 ms after the call; the outer try covers only the scheduling and the
     * inner try covers the UI work.
     */
    public void configPro() {
        // Configure switches based on donation status
        try {
            postDelayed(() -> {
                // refreshPlanBadge runs before the inner try and relies on its own catch.
                refreshPlanBadge();
                try {
                    // Only the LOVE pitch checks the switch; NONE and PURE uncheck it, and any
                    // other value leaves it as it was. Each run replaces the card's click
                    // listener, so repeated calls keep a single handler.
                    pureLoveContainer.setVisibility(VISIBLE);

                    // Current target Hz header
                    refreshTargetFrequencyHeader();
                    // Set switch state based on saved preferences
                    if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) {
                        pureLoveSwitch.setChecked(false);
                    }else if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                        pureLoveSwitch.setChecked(true);
                    }else if (Constants.whichPitch == Constants.SWITCH_PITCH.PURE.getValue()) {
                        pureLoveSwitch.setChecked(false);
                    }

                    // Hide pro text
                    pureLoveProText.setVisibility(View.GONE);
                    // Tapping the card opens the target selector dialog.
                    pureLoveContainer.setOnClickListener(v -> openTargetFrequencyDialog());

                    // updateAllSections skips its work if the menu is hidden when this runs.
                    updateAllSections();

                    Log.d(TAG, "proActivated - " + Constants.proActivated);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the target-frequency selector dialog through the PlaybackMenuSection.
     */
    public void openTargetFrequencyDialog() {
        // Delegates to the first PlaybackMenuSection in the list and does nothing if there is
        // none.
        try {
            if (menuSections != null) {
                for (MenuSection section : menuSections) {
                    if (section instanceof PlaybackMenuSection) {
                        ((PlaybackMenuSection) section).openTargetFrequencyDialog();
                        return;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Opens the visualizer settings or the advanced audio popup of the playback section. */
    public void openPlaybackPopup(boolean visualizer) {
        // The flag chooses the popup: true opens the visualizer settings, false the advanced audio
        // popup, both on the first PlaybackMenuSection found.
        try {
            if (menuSections != null) {
                for (MenuSection section : menuSections) {
                    if (section instanceof PlaybackMenuSection) {
                        if (visualizer) ((PlaybackMenuSection) section).openVisualizerSettings();
                        else ((PlaybackMenuSection) section).openAdvancedAudio();
                        return;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Commits the target frequency through the playback section. */
    public void commitTargetFrequency(final float target) {
        // Passes the value unchanged to the first PlaybackMenuSection; with no such section the
        // value is dropped.
        try {
            if (menuSections != null) {
                for (MenuSection section : menuSections) {
                    if (section instanceof PlaybackMenuSection) {
                        ((PlaybackMenuSection) section).commitTargetFrequency(target);
                        return;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Styles the target-pitch container, its icons, label, current value and
     * change badge as one card.
     */
    private void styleTargetCard(DesignPalette p) {
        // Uses pureLoveContainer without a null check; its two callers, arrangeTopForOrientation
        // and applyDesign, check the field before calling.
        final Context c = getContext();
        final int primary = p.primary;

        // Whole card: a subtle primary->surface gradient, rounded, with a thin border.
        GradientDrawable card = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{DesignPalette.alpha(primary, p.dark ? 0.20f : 0.12f), p.s1});
        // The gradient starts at primary with 20% alpha on dark palettes or 12% on light ones and
        // fades to s1; the border is primary at 35% alpha.
        card.setCornerRadius(Design.dp(c, 20f));
        card.setStroke(Design.dpi(c, 1f), DesignPalette.alpha(primary, 0.35f));
        pureLoveContainer.setBackground(Design.pressable(card, p));
        final int pad = Design.dpi(c, 14f);
        pureLoveContainer.setPadding(pad, Design.dpi(c, 7f), pad, Design.dpi(c, 7f));
        ViewGroup.LayoutParams clp = pureLoveContainer.getLayoutParams();
        // Height returns to wrap_content, undoing the fixed 36 dp that landscape sets.
        clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pureLoveContainer.setLayoutParams(clp);

        // Icons get a tinted rounded background and fixed size.
        for (int i = 0; i < pureLoveContainer.getChildCount(); i++) {
            View child = pureLoveContainer.getChildAt(i);
            if (!(child instanceof ImageView)) continue;
            ImageView img = (ImageView) child;
            img.setImageTintList(android.content.res.ColorStateList.valueOf(p.primaryText));
            img.setBackground(Design.rounded(c, DesignPalette.alpha(primary, 0.22f), 12f));
            final int ip = Design.dpi(c, 7f);
            img.setPadding(ip, ip, ip, ip);
            MarginLayoutParams ilp = (MarginLayoutParams) img.getLayoutParams();
            // 34 dp squares with 7 dp padding on each side leave a 20 dp area for each icon to
            // draw in.
            ilp.width = ilp.height = Design.dpi(c, 34f);
            ilp.setMarginEnd(Design.dpi(c, 12f));
            img.setLayoutParams(ilp);
        }

        TextView label = findViewById(R.id.switch_text);
        if (label != null) {
            // Uppercased with the default locale, so that locale's case rules apply to the title.
            label.setText(getContext().getString(R.string.menu_target_pitch_title)
                    .toUpperCase(Locale.getDefault()));
            label.setTextColor(p.fg3);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            label.setLetterSpacing(0.08f);
            label.setTypeface(Design.bold());
        }
        TextView current = findViewById(R.id.target_freq_current);
        if (current != null) {
            current.setAlpha(1f);
            current.setTextColor(p.fg);
            current.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape() ? 15f : 17f);
            current.setIncludeFontPadding(false);
            current.setTypeface(Design.bold());
        }
        View lockIcon = findViewById(R.id.switch_pro);
        // The lock icon is hidden on every styling pass.
        if (lockIcon != null) lockIcon.setVisibility(View.GONE);
        TextView badge = findViewById(R.id.target_freq_badge);
        if (badge != null) {
            // The badge opens the target selector, so it is drawn as a pill button.
            badge.setBackgroundTintList(null);
            badge.setBackground(Design.pill(c, DesignPalette.alpha(primary, 0.18f)));
            badge.setTextColor(p.primaryText);
            badge.setTypeface(Design.medium());
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            badge.setPadding(Design.dpi(c, 12f), Design.dpi(c, 5f), Design.dpi(c, 8f), Design.dpi(c, 5f));
            // Trailing chevron, re-tinted on every call.
            Drawable chev = ContextCompat.getDrawable(c, R.drawable.ms_chevron_right);
            if (chev != null) {
                // mutate gives this badge its own drawable state, so tinting does not change the
                // same chevron resource wherever else it is used.
                chev = chev.mutate();
                chev.setTint(p.primaryText);
                final int chevPx = Design.dpi(c, 16f);
                // Explicit 16 dp bounds are required because setCompoundDrawablesRelative uses the
                // drawable's bounds as they are.
                chev.setBounds(0, 0, chevPx, chevPx);
                badge.setCompoundDrawablesRelative(null, null, chev, null);
                badge.setCompoundDrawablePadding(Design.dpi(c, 2f));
            }
        }
        // The text is refreshed last, so the value shown matches the current tuning after
        // restyling.
        refreshTargetFrequencyHeader();
    }

    /**
     * Fills the card's value and badge text from the active tuning label; an exception is printed
     * and leaves the previous text in place.
     */
    public void refreshTargetFrequencyHeader() {
        try {
            TextView current = findViewById(R.id.target_freq_current);
            TextView badge = findViewById(R.id.target_freq_badge);
            // Insert a space between the number and "Hz" for display.
            String selected = PlayerUiHelper.getActiveTuningLabel(getContext());
            if (current != null) {
                // Example: "440Hz" becomes "440 Hz"; a label that is already spaced, or has no
                // digit directly before Hz, is left unchanged.
                current.setText(selected.replaceAll("(\\d)Hz", "$1 Hz"));
                // The content description uses the label without the inserted space.
                current.setContentDescription(getContext().getString(R.string.menu_target_pitch_title)
                        + ", " + selected);
            }
            if (badge != null)
                badge.setText(R.string.menu_target_change);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void closeMenu() {
        // Does nothing when the view is hosted outside Main; otherwise it calls closeLayer(true)
        // on Main's sliding menu layer.
        if (getContext() instanceof Main) {
            ((Main) getContext()).slidingMenuLayer.closeLayer(true);
        }
    }

    /**
     * Example: with LOVE selected, "Tune to 432" becomes "Tune to 528"; every other pitch value
     * returns the resource string unchanged.
     */
    private String getStringByVersion(int stringId) {
        String resString = getContext().getString(stringId);
        if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) {
            return resString;
        } else {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                return resString.replaceAll("432", "528");
            } else {
                return resString;
            }
        }
    }

    /**
     * Walks down the ContextWrapper base contexts until it finds an Activity. Main is returned as
     * itself, other activities through an AppCompatActivity cast, and a chain that ends in a
     * context that is neither gives null.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null) return null;
        else if (cont instanceof Main) return (Main)cont;
        else if (cont instanceof Activity) return (AppCompatActivity) cont;
        else if (cont instanceof ContextWrapper) return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    // SectionToggleCallback implementation
    @Override
    public void onSectionToggled(MenuSectionType sectionType, boolean shouldExpand) {
        // Expand requests go through expandSection, so opening one section closes the others.
        if (shouldExpand) {
            expandSection(sectionType);
        } else {
            // If this section is expanded, collapse all
            MenuSection section = findSectionByType(sectionType);
            // A collapse request from a section that is already closed is ignored; because
            // expandSection keeps at most one section open, collapsing all here closes only the
            // section that asked.
            if (section != null && section.isExpanded()) {
                collapseAllSections();
            }
        }
    }
}
