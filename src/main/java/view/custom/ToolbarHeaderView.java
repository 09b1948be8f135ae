/*
 * Inflates the toolbar header layout and drives its controls: the tab strip bound to a ViewPager,
 * the search, equalizer, cast and more buttons, and several status banners for casting, Bluetooth,
 * the folder filter, slow network and loading. Cast state comes from the CastEngine singleton
 * through a listener that is registered on attach and removed on detach. Each engine callback is
 * re-posted to the UI thread, where button and banner visibility is recomputed, a cast error may
 * be toasted and session start or end is logged. Dismissals of the Bluetooth banner and the folder
 * filter are stored in MusicService.localDataBase, so later refreshes keep them hidden. Most
 * methods catch every exception and print it, so a failing step leaves the header partly updated
 * instead of crashing. Click handling for search, equalizer, folders and the more button is only
 * wired once setExtraViewContainer, setSlidingMenuLayer and decideMoreButton are called.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.List;

import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.UI.RadioSortPopup;
import managers.background.AnalyticsHelper;
import managers.background.NetworkHelper;
import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastEngine;

import objects.Constants;
import objects.DesignPalette;

import view.containers.ExtraViewContainer;
import view.containers.MaterialRippleRelativeLayout;
import view.containers.SlidingTabLayout;

public class ToolbarHeaderView extends RelativeLayout {
    /**
     * Log tag built from the canonical class name and used by every Log call below.
     */
    private static String TAG = ToolbarHeaderView.class.getCanonicalName();

    public TextView mainTitle;
    public ProLabelView castPro;
    public ProLabelView equalizerPro;
    public SlidingTabLayout mSlidingTabLayout;
    public MaterialRippleRelativeLayout batteryContainer;
    /**
     * Within this class it is read only by the log line in the no-argument
     * showLoadingIndicatorContainer.
     */
    public String title = "";
    public ImageView moreButton;
    public LinearLayout headerContainer;
    private ImageView searchButton;
    private ImageView equalizerButton;
    private ImageView castButton;
    private LinearLayout foldersFilterIndicator;
    private TextView foldersFilterText;
    private DrawableTextView networkIndicator;
    private TextView loadingIndicator;
    private LinearLayout loadingIndicatorContainer;
    private LinearLayout castIndicatorContainer;
    private TextView castingIndicator;
    private TextView castingStop;
    private LinearLayout btBannerContainer;
    private DrawableTextView btBannerIndicator;
    private LinearLayout radioSortToolbarContainer;
    private TextView radioSortToolbarLabel;
    private MaterialRippleRelativeLayout castButtonContainer;
    private SlidingLayer slidingMenuLayer;
    /**
     * Last session state seen by maybeLogCastSessionTransition. It starts false, so a first
     * callback that is not CASTING logs nothing.
     */
    private boolean lastSessionWasCasting = false;
    /**
     * Holds whether the previous callback was ERROR. It is passed to shouldToastCastError and then
     * overwritten, so the toast decision compares the previous state with the current one.
     */
    private boolean lastSessionWasError = false;
    /**
     * Protocol name saved when casting starts, so the end event can still report it when the
     * ending callback has no device or protocol.
     */
    private String lastCastProtocol;

    /**
     * Each callback is re-posted with post(), so the view updates run on the UI thread however the
     * engine delivers them.
     */
    private final managers.cast.engine.CastEngine.Listener castEngineListener =
            new managers.cast.engine.CastEngine.Listener() {
                @Override
                public void onDevicesChanged() {
                    // A device list change only re-runs decideCastButton; banners and analytics
                    // wait for session changes.
                    post(new Runnable() { @Override public void run() { decideCastButton(); } });
                }
                @Override
                public void onSessionChanged(final managers.cast.engine.CastEngine.SessionState state,
                                             final managers.cast.engine.CastDevice432 device) {
                    // Order matters: the button and banners are updated first, and
                    // decideCastBanner also refreshes the Bluetooth banner. The toast and
                    // analytics steps then compare the new state with the per-view fields.
                    post(new Runnable() {
                        @Override public void run() {
                            decideCastButton();
                            decideCastBanner();
                            maybeToastCastError(state, device);
                            maybeLogCastSessionTransition(state, device);
                        }
                    });
                }
                @Override
                public void onRemotePositionChanged(long positionMs) { }
            };

    /**
     * All three constructors defer to init, so inflation and view binding are the same whatever
     * the inflation path.
     */
    public ToolbarHeaderView(Context context) {
        super(context);
        this.init();
    }

    public ToolbarHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ToolbarHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    /**
     * Binds every child view and its listeners in one try block. An exception partway through
     * leaves later fields null, which is why many methods below null-check these fields before
     * using them.
     */
    private void init() {
        try{
            // Passing this as the root attaches the layout's children directly to this
            // RelativeLayout, so the findViewById calls below search those children.
            inflate(this.getContext(), R.layout.view_toolbar_header, this);
            mSlidingTabLayout = this.findViewById(R.id.tab_header_view);
            // Makes the tab strip build each tab from item_header_tab and put the page title into
            // its tab_title text view.
            mSlidingTabLayout.setCustomTabView(R.layout.item_header_tab, R.id.tab_title);
            try{
                // Only in the LOVE pitch mode, every "432" in the app name is replaced with "528"
                // and shown as the title. The inner try keeps a failure here from skipping the
                // bindings that follow.
                if(Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()){
                    TextView mainTitle = findViewById(R.id.main_title);
                    String appName = getContext().getString(com.art.colorparser.R.string.app_name);
                    String replacedName = appName.replace("432", "528");
                    mainTitle.setText(replacedName);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            moreButton = findViewById(R.id.more_button);
            radioSortToolbarContainer = findViewById(R.id.radio_sort_toolbar_container);
            radioSortToolbarLabel = findViewById(R.id.radio_sort_toolbar_label);
            castButtonContainer = findViewById(R.id.cast_button_container);
            batteryContainer = findViewById(R.id.battery_container);
            castButton = findViewById(R.id.casting_button);
            castPro = findViewById(R.id.casting_pro);
            searchButton = this.findViewById(R.id.search_button);
            equalizerButton = this.findViewById(R.id.equalizer_button);
            equalizerPro = findViewById(R.id.equalizer_pro);
            if (equalizerPro != null) equalizerPro.compactCorner();
            foldersFilterIndicator = findViewById(R.id.folders_indicator);
            foldersFilterText = findViewById(R.id.folders_indicator_text);
            networkIndicator = findViewById(R.id.network_indicator);
            loadingIndicatorContainer = findViewById(R.id.loading_indicator);
            loadingIndicator = findViewById(R.id.loading_indicator_title);

            castIndicatorContainer = findViewById(R.id.casting_container);
            castingIndicator = findViewById(R.id.casting_indicator);
            castingStop = findViewById(R.id.casting_stop);
            // Tapping the casting banner opens the cast sheet instead of stopping playback;
            // stopping is handled by castingStop.
            castIndicatorContainer.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { CastSheetView.show(getContext()); } catch (Exception e) { e.printStackTrace(); }
                }
            });
            castingStop.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // peekInstance can return null, which is checked, so pressing stop does
                        // not need an engine to exist.
                        managers.cast.engine.CastEngine e =
                                managers.cast.engine.CastEngine.peekInstance();
                        if (e != null) {
                            e.stopCasting();
                        }
                        // The banner is recomputed right away instead of waiting for the
                        // listener's session callback.
                        decideCastBanner(); // decideCastBanner also re-decides BT
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
            // Bluetooth banner beside the casting banner; tap opens the routing sheet.
            btBannerContainer = findViewById(R.id.bt_banner_container);
            btBannerIndicator = findViewById(R.id.bt_banner_indicator);
            btBannerContainer.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        CastSheetView.show(getContext());
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
            btBannerIndicator.setDrawableRightClickListener(new DrawableTextView.DrawableRightClickListener() {
                @Override public void onDrawableRightClickListener(View v) {
                    dismissBtBanner();
                }
            });
            // Tapping the drawable on either side dismisses the banner.
            btBannerIndicator.setDrawableLeftClickListener(new DrawableTextView.DrawableLeftClickListener() {
                @Override public void onDrawableLeftClickListener(View v) {
                    dismissBtBanner();
                }
            });
            // Badges are decided before applyDesign, and again on attach and when the cast button
            // is tapped, because the pro and subscription flags can change after inflation.
            this.decideProBadges();
            // headerContainer is only looked up when no reference has been set yet.
            if (headerContainer == null)  headerContainer = findViewById(R.id.header_ll);
            applyDesign();

            // The tab strip and the search button's parent container are forced visible whatever
            // the layout sets.
            mSlidingTabLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) searchButton.getParent()).setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restyle the header chrome for mode/theme changes. */
    public void applyDesign() {
        try {
            // Every color comes from the current palette, so calling this again after a theme
            // change restyles the header in place.
            DesignPalette p = Design.palette();
            // The header background is cleared so that whatever is behind the view shows through.
            if (headerContainer != null) headerContainer.setBackgroundColor(Color.TRANSPARENT);
            Design.tint(moreButton, p.fg);
            Design.tint(searchButton, p.fg);
            Design.tint(equalizerButton, p.fg);
            Design.tint((ImageView) findViewById(R.id.radio_sort_toolbar_icon), p.fg2);
            Design.text((TextView) findViewById(R.id.main_title), p.fg);
            Design.text(radioSortToolbarLabel, p.fg2);
            // Tabs are restyled from the palette as well, because their views were built before
            // this call.
            if (mSlidingTabLayout != null) mSlidingTabLayout.refreshAllTabViews();
            // Folder chip styling: the chip is rounded at 14, the edit button at 10 on the s3
            // surface, and the hide icon gets a transparent rounded pressable background.
            if (foldersFilterIndicator != null) {
                foldersFilterIndicator.setBackground(Design.pressable(
                        Design.rounded(getContext(), p.s2, 14), p));
                Design.tint((ImageView) findViewById(R.id.folders_indicator_icon), p.primaryText);
                foldersFilterText.setTextColor(p.fg);
                TextView edit = findViewById(R.id.folders_indicator_edit);
                edit.setTextColor(p.fg);
                edit.setBackground(Design.pressable(Design.rounded(getContext(), p.s3, 10), p));
                ImageView hide = findViewById(R.id.folders_indicator_hide);
                Design.tint(hide, p.fg2);
                hide.setBackground(Design.pressable(Design.rounded(getContext(), Color.TRANSPARENT, 10), p));
                // decideFoldersIndicator reads localDataBase without a null check, so it only runs
                // once the database exists.
                if (MusicService.localDataBase != null) decideFoldersIndicator();
            }
            if (networkIndicator != null) {
                // The background is a fixed ARGB color at 0.18 alpha. The text uses that same
                // color on dark palettes and Color.rgb(0x8A, 0x5A, 0x00) on light ones.
                networkIndicator.setBackground(Design.rounded(
                        getContext(), DesignPalette.alpha(0xFFF2B33D, 0.18f), 12));
                networkIndicator.setTextColor(
                        p.dark ? 0xFFF2B33D : Color.rgb(0x8A, 0x5A, 0x00));
                networkIndicator.setTypeface(Design.medium());
                ViewGroup.LayoutParams lp = networkIndicator.getLayoutParams();
                // Margins of 12dp on the sides and 4dp at the bottom are applied only when the
                // layout params support margins.
                if (lp instanceof MarginLayoutParams) {
                    int h = Design.dpi(getContext(), 12);
                    ((MarginLayoutParams) lp).setMargins(h, 0, h, Design.dpi(getContext(), 4));
                    networkIndicator.setLayoutParams(lp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cast badge is always hidden. The equalizer badge shows only when neither pro nor
     * subscription is active; for example, a subscription with no pro licence hides it.
     */
    private void decideProBadges() {
        try {
            if (castPro != null) castPro.setVisibility(View.GONE);
            if (equalizerPro != null)
                equalizerPro.setVisibility((!Constants.proActivated
                        && !Constants.subscriptionActivated) ? View.VISIBLE : View.GONE);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The cast button container is set to GONE on every call, both on attach and on each device
     * change.
     */
    private void decideCastButton() {
        try {
            castButtonContainer.setVisibility(View.GONE);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Show/hide the subtle "Casting to <device>" banner. */
    public void decideCastBanner() {
        try {
            if (castIndicatorContainer == null || castingIndicator == null) return;
            managers.cast.engine.CastEngine e =
                    managers.cast.engine.CastEngine.peekInstance();
            // With no engine or no active session, connected is false; deviceName stays null when
            // the session has no active device.
            boolean connected = e != null && e.isSessionActive();
            String deviceName = (connected && e.getActiveDevice() != null)
                    ? e.getActiveDevice().name : null;
            CastSheetDiagnostics.CastBannerState s =
                    CastSheetDiagnostics.decideCastBanner(connected, deviceName, CastSheetView.targetHzLabel());
            if (s.visible) {
                // With a now-playing title the text is casting_to_media formatted with the target
                // and the title. Otherwise it is casting_to, a space and the target.
                String mediaTitle = BigPlayerView.castNowPlayingLabel();
                castingIndicator.setText(mediaTitle != null
                        ? getContext().getString(R.string.casting_to_media,
                        s.target, mediaTitle)
                        : getContext().getString(R.string.casting_to)
                        + " " + s.target);
                castIndicatorContainer.setVisibility(View.VISIBLE);
            } else {
                castIndicatorContainer.setVisibility(View.GONE);
            }
            // Also re-evaluate the Bluetooth banner.
            decideBtBanner();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Show the Bluetooth phantom-mode banner if conditions are met. */
    public void decideBtBanner() {
        try {
            if (btBannerContainer == null || btBannerIndicator == null) return;
            managers.cast.engine.CastEngine e =
                    managers.cast.engine.CastEngine.peekInstance();
            boolean castingConnected = e != null && e.isSessionActive();
            // If the database is not available yet, the banner counts as not dismissed.
            boolean userDismissed = MusicService.localDataBase != null
                    && MusicService.localDataBase.getBoolean("hide_bt_banner");
            String rawName = CastSheetDiagnostics.resolveBtDeviceName(getContext());
            // The raw Bluetooth name is passed together with the phone's model and manufacturer to
            // be sanitized before display.
            String name = CastSheetDiagnostics.sanitizeBtDeviceName(rawName, Build.MODEL, Build.MANUFACTURER);
            boolean btConnected = CastSheetDiagnostics.bluetoothPlaysNow(getContext());
            CastSheetDiagnostics.BtBannerState s =
                    CastSheetDiagnostics.decideBtBanner(btConnected, castingConnected,
                            userDismissed, name, CastSheetView.targetHzLabel());
            if (s.visible) {
                btBannerIndicator.setText(
                        getContext().getString(R.string.cast_bt_banner_label, s.target));
                btBannerContainer.setVisibility(View.VISIBLE);
            } else {
                btBannerContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Persist "user dismissed the BT banner" so refresh doesn't re-show. */
    private void dismissBtBanner() {
        try {
            MusicService.localDataBase.putBoolean("hide_bt_banner", true);
            btBannerContainer.setVisibility(View.GONE);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shows a long special toast when shouldToastCastError, given the previous and current error
     * flags, says so.
     */
    private void maybeToastCastError(managers.cast.engine.CastEngine.SessionState state,
                                     managers.cast.engine.CastDevice432 device) {
        try {
            boolean isError = state == managers.cast.engine.CastEngine.SessionState.ERROR;
            boolean shouldToast = CastSheetDiagnostics.shouldToastCastError(
                    lastSessionWasError, isError);
            // The flag is updated before the early return, so each callback compares against the
            // state just before it, even when no toast is shown.
            lastSessionWasError = isError;
            if (!shouldToast) return;
            managers.cast.engine.CastEngine e =
                    managers.cast.engine.CastEngine.peekInstance();
            // The message is built from the callback's device name, the engine's active device
            // name and its last error, together with two string resources for the composer to
            // choose from.
            String msg = CastSheetDiagnostics.composeCastErrorToast(
                    device != null ? device.name : null,
                    e != null && e.getActiveDevice() != null
                            ? e.getActiveDevice().name : null,
                    e != null ? e.getLastError() : null,
                    getContext().getString(R.string.cast_error_toast),
                    getContext().getString(R.string.cast_state_error));
            PlayerUiHelper.showSpecialToast(getContext(), msg, Toast.LENGTH_LONG);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Detects changes into and out of CASTING and fires the matching
     * cast-session analytics event. Repeated states are ignored via
     * {@link #lastSessionWasCasting}.
     */
    private void maybeLogCastSessionTransition(managers.cast.engine.CastEngine.SessionState state,
                                               managers.cast.engine.CastDevice432 device) {
        try {
            boolean isCasting = state == managers.cast.engine.CastEngine.SessionState.CASTING;
            // For example, IDLE then CONNECTING logs nothing; CASTING then logs a start, and a
            // following ERROR logs an end with the error flag set to true.
            if (isCasting == lastSessionWasCasting) return;
            lastSessionWasCasting = isCasting;
            if (isCasting) {
                // The protocol is stored as its enum name, or null when the device or its protocol
                // is missing.
                lastCastProtocol = device != null && device.protocol != null
                        ? device.protocol.name() : null;
                // Reading the flow-mode flag has its own try, so a failed read still logs the
                // start with flowMode false.
                boolean flowMode = false;
                try {
                    flowMode = MusicService.localDataBase != null
                            && MusicService.localDataBase.getBoolean("cast_flow_mode");
                } catch (Exception e) { e.printStackTrace(); }
                AnalyticsHelper.logCastSessionStarted(getContext(), lastCastProtocol, flowMode);
            } else {
                // The ending device's protocol is preferred, with the one saved at start used as a
                // fallback.
                String proto = device != null && device.protocol != null
                        ? device.protocol.name() : lastCastProtocol;
                AnalyticsHelper.logCastSessionEnded(getContext(), proto,
                        state == managers.cast.engine.CastEngine.SessionState.ERROR);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Registers the listener and then syncs the button, the banners and the badges at once,
     * because the listener only reports later changes.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Unlike the peekInstance calls elsewhere, getInstance is called with the context and
            // its result is not null-checked before use.
            managers.cast.engine.CastEngine.getInstance(getContext())
                    .addListener(castEngineListener);
            decideCastButton();
            decideCastBanner();
            decideProBadges();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Uses peekInstance, so nothing is looked up through the context. It removes this view's
     * listener and stops discovery for it before the superclass detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        try {
            managers.cast.engine.CastEngine e =
                    managers.cast.engine.CastEngine.peekInstance();
            if (e != null) {
                e.removeListener(castEngineListener);
                e.stopDiscovery(castEngineListener);
            }
        } catch (Exception e) { e.printStackTrace(); }
        super.onDetachedFromWindow();
    }

    /** Refreshes the toolbar's radio-sort label (called after a sort change). */
    public void updateRadioSortToolbarLabel() {
        try {
            if (radioSortToolbarLabel == null) return;
            String short_ = RadioSortPopup.shortLabel(getContext());
            radioSortToolbarLabel.setText(short_);
            if (radioSortToolbarContainer != null) {
                radioSortToolbarContainer.setContentDescription(
                        getContext().getString(R.string.radio_sort_title) + ": "
                                + RadioSortPopup.label(getContext()));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Wires the search, cast, equalizer and folder controls to the given container. Unlike most
     * methods, this body is not in a try block, so a view left null by a failed init throws to the
     * caller.
     */
    public void setExtraViewContainer(final ExtraViewContainer extraViewContainer){
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    extraViewContainer.initSongSearchView(searchButton);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.castButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // Pro badges are re-decided before the sheet opens, so a change in purchase
                    // state shows up on the header.
                    decideProBadges();
                    CastSheetView.show(getContext());
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
        this.equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    extraViewContainer.initEqualizerControlsView(equalizerButton);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The folder chip and its edit button share one listener, and both open the folder
        // selection view anchored on the chip.
        View.OnClickListener openFolderFilter = v -> {
            try {
                extraViewContainer.initFolderSelectionView(foldersFilterIndicator);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        foldersFilterIndicator.setOnClickListener(openFolderFilter);
        findViewById(R.id.folders_indicator_edit).setOnClickListener(openFolderFilter);
        // Stores hide_folder_filter, which decideFoldersIndicator checks before it shows the chip
        // again.
        findViewById(R.id.folders_indicator_hide).setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_folder_filter", true);
                foldersFilterIndicator.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Only logs when NetworkHelper reports the network offline; no view changes here.
     */
    public void enablingWiFiDisplay(){
        if(NetworkHelper.isNetworkOffline(getContext())){
            Log.i(TAG, "Network offline");
        }
    }

    public void disablingWiFiDisplay(){

    }


    /**
     * A null pager is ignored, and the page-change listener is only attached together with a
     * pager.
     */
    public void setViewPager(ViewPager fragmentPager, ViewPager.OnPageChangeListener onPageChangeListener){
        if(fragmentPager != null){
            mSlidingTabLayout.setViewPager(fragmentPager);
            mSlidingTabLayout.setOnPageChangeListener(onPageChangeListener);
        }
    }

    /**
     * Stores the menu layer used by decideMoreButton, which must be called afterwards for the
     * reference to be wired.
     */
    public void setSlidingMenuLayer(SlidingLayer slidingMenuLayer){
        this.slidingMenuLayer = slidingMenuLayer;
    }

    /**
     * Hooks menu refreshes to the layer opening and makes the more button toggle the layer. Both
     * rely on the context being Main, and a ClassCastException is caught.
     */
    public void decideMoreButton(){
        try {
            if (this.slidingMenuLayer != null) {
                this.slidingMenuLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
                    @Override
                    public void onOpen() {
                        // Each group of menu refreshes has its own try, so a failing one does not
                        // skip the sign-in and store refreshes.
                        try {
                            ((Main) getContext()).menuView.refreshPlaybackToggles();
                            ((Main) getContext()).menuView.applyDesign();
                        } catch (Exception e) { e.printStackTrace(); }
                        try {
                            ((Main) getContext()).menuView.refreshSignInLabel();
                        } catch (Exception e) { e.printStackTrace(); }
                        try {
                            ((Main) getContext()).menuView.refreshStoreEntry();
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                    @Override
                    public void onShowPreview() {
                    }
                    @Override
                    public void onClose() {
                    }
                    @Override
                    public void onOpened() {
                    }
                    @Override
                    public void onPreviewShowed() {
                    }
                    @Override
                    public void onClosed() {
                    }
                });
            }
            this.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        // If the layer is open the button closes it; otherwise it opens only while
                        // Main's innerContainerView is GONE, so nothing happens while that
                        // container is showing.
                        if(slidingMenuLayer != null && slidingMenuLayer.isOpened()){
                            slidingMenuLayer.closeLayer(true);
                        } else
                        if(slidingMenuLayer != null && ((Main)getContext()).innerContainerView.getVisibility() == View.GONE){
                            slidingMenuLayer.openLayer(true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Has no try block and reads localDataBase directly, so the database must exist. For example,
     * three folders with hide_folder_filter set update the text but leave visibility unchanged,
     * while an empty or missing list hides the chip.
     */
    public void decideFoldersIndicator(){
        ArrayList<String> foldersToScan = MusicService.localDataBase.getList("folders_to_scan");
        if (foldersToScan != null && foldersToScan.size() > 0) {
            Log.d(TAG, "decideFoldersIndicator: " + foldersToScan.size());
            foldersFilterText.setText(foldersLine(foldersToScan));
            if (!MusicService.localDataBase.getBoolean("hide_folder_filter")) {
                this.getFoldersFilterIndicator().setVisibility(View.VISIBLE);
            }
        } else {
            this.getFoldersFilterIndicator().setVisibility(View.GONE);
        }
    }

    /**
     * Slow network shows the indicator. A normal network hides it, and only when it was visible
     * before are the radio page views restarted, so repeated normal reports do not restart them.
     */
    public void decideNetworkIndicator(boolean slowNetWork){
        try {
            boolean refresh = false;
            if(slowNetWork) {
                networkIndicator.setVisibility(View.VISIBLE);
            } else {
                if (networkIndicator.getVisibility() == View.VISIBLE) {
                    refresh = true;
                }
                networkIndicator.setVisibility(View.GONE);
            }
            if(refresh) ((Main)getContext()).radioPage.restartViews();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public View getFoldersFilterIndicator(){
        return this.foldersFilterIndicator;
    }

    /** Folder count in bold, followed by the muted folder names. */
    private CharSequence foldersLine(List<String> paths){
        // The quantity string uses the full list size, including null or empty entries that are
        // skipped below.
        int n = paths.size();
        String count = getContext().getResources().getQuantityString(
                R.plurals.ff_showing, n, n);
        StringBuilder names = new StringBuilder();
        for (String p : paths) {
            if (p == null) continue;
            // A single trailing slash is removed before taking the last segment. For example,
            // "/sdcard/Music/" gives "Music", "Podcasts" without any slash is used whole, and "/"
            // becomes empty and is skipped.
            int slash = p.endsWith("/") ? p.length() - 1 : p.length();
            p = p.substring(0, slash);
            String leaf = p.substring(p.lastIndexOf('/') + 1);
            if (leaf.isEmpty()) continue;
            if (names.length() > 0) names.append(", ");
            names.append(leaf);
        }
        SpannableStringBuilder out = new SpannableStringBuilder(count);
        // Only the count is bolded; the muted names appended below get their own color span.
        out.setSpan(new StyleSpan(Typeface.BOLD), 0, count.length(), 0);
        if (names.length() > 0) {
            int start = out.length();
            // For example, two folders give the count string, then " · Music, Podcasts", with the
            // names part colored fg2 from the palette.
            out.append(" \u00b7 ").append(names);
            out.setSpan(new ForegroundColorSpan(Design.palette().fg2),
                    start, out.length(), 0);
        }
        return out;
    }

    /**
     * During a scan the indicator is shown with null text, so the branch in
     * showLoadingIndicatorContainer supplies its default label.
     */
    public void decideLoadingIndicatorContainer(){
        try {
            if(!Constants.isScanning){
                hideLoadingIndicatorContainer();
            } else {
                showLoadingIndicatorContainer(null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picks one of three styles. A non-null text while albums are being searched gets the
     * att_color tint. A scan uses the progress color and its default text. Otherwise the gradient
     * is untinted and shows a configuration label.
     */
    public void showLoadingIndicatorContainer(String text){
        try {
            // A null text during an album search is not handled here, so it falls through to the
            // scan or configuration branch.
            if(Constants.searchingAlbums && text != null) {
                Log.d(TAG, "showLoadingIndicatorContainer");
                loadingIndicator.setText(text != null ? text : getContext().getString(R.string.albums_art_automatically));
                loadingIndicatorContainer.setVisibility(View.VISIBLE);
                // The drawable is wrapped so that DrawableCompat.setTint can apply the tint to it.
                Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient));
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), R.color.att_color));
                loadingIndicatorContainer.setBackground(wrappedDrawable);
            } else if(Constants.isScanning) {
                loadingIndicator.setText(text != null ? text : "Loading all Media and Data..");
                loadingIndicatorContainer.setVisibility(View.VISIBLE);
                Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient));
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), org.adw.discreteseekbar.R.color.dsb_progress_color));
                loadingIndicatorContainer.setBackground(wrappedDrawable);
            } else {
                loadingIndicator.setText(text != null ? text : "Loading Configurations..");
                loadingIndicatorContainer.setVisibility(View.VISIBLE);
                Drawable wrappedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient);
                loadingIndicatorContainer.setBackground(wrappedDrawable);
            }
            Log.d(TAG, "showLoadingIndicatorContainer: " + text);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Always uses the scanning label and tint, whatever the current flags are.
     */
    public void showLoadingIndicatorContainer(){
        try {
            loadingIndicator.setText("Loading all Media and Data..");
            loadingIndicatorContainer.setVisibility(View.VISIBLE);
            Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.very_light_gradient));
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), org.adw.discreteseekbar.R.color.dsb_progress_color));
            loadingIndicatorContainer.setBackground(wrappedDrawable);
            Log.d(TAG, "showLoadingIndicatorContainer: " + title);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void hideLoadingIndicatorContainer(){
        try {
            loadingIndicatorContainer.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public LinearLayout getLoadingIndicatorContainer(){
        return this.loadingIndicatorContainer;
    }

    /**
     * Unwraps ContextWrapper base contexts recursively until it finds an Activity. It returns null
     * for a null context or a chain that holds no Activity.
     */
    private Activity scanForActivity(Context cont){
        if(cont == null)
            return null;
        else if(cont instanceof Activity)
            return (Activity) cont;
        else if(cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

}
