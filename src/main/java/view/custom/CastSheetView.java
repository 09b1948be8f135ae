/*
 * Builds and drives the cast target sheet, which lists the phone, Bluetooth, wired and Wi-Fi
 * outputs and the discovered cast devices. init inflates the layout, looks up the views, wires
 * each section's click handlers, registers the engine listener and starts discovery. After that,
 * every change funnels into renderAll or a partial render, which rereads state and repaints the
 * sections: engine callbacks, audio devices being added or removed, regained window focus and
 * timed posts. Shared state lives in fields: wiredNow and routeNow hold an output snapshot,
 * searchStartedAt and the manual-probe fields drive timed status text, and expand flags hold panel
 * state. All timed posts go through one main-looper Handler, and onSheetDismissed, reached on
 * detach, cancels them and stops discovery once.
 */
package view.custom;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.BidiFormatter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.ExtraViewThemeHandler;
import managers.cast.dlna.SamsungTvInfo;
import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastEngine;

import objects.Constants;
import objects.WiredOutput;

import view.containers.ExtraViewContainer;

/**
 * The "Cast to" sheet: phone, Bluetooth, wired and Wi-Fi output rows with the
 * discovered device list and manual-IP entry. It is stacked inside the
 * playback panel through the ExtraViewContainer host.
 */
public class CastSheetView extends RelativeLayout {

    /**
     * Fade-in length for the collapsible panels; the chevron rotation in every expand helper
     * reuses it, so the arrow and the panel finish together, while collapsing uses the shorter
     * fade-out below.
     */
    private static final long PANEL_FADE_IN_MS = 150;
    private static final long PANEL_FADE_OUT_MS = 100;
    // Delay before the empty state's help note may show.
    private static final long HELP_NOTE_DELAY_MS = 8000;
    // Manual-IP probe: after this long with no renderer the status flips to
    // "not found".
    private static final long MANUAL_PROBE_TIMEOUT_MS = 20000;
    // Manual-IP probe: re-render at this interval while a probe is pending.
    private static final long MANUAL_PROBE_POLL_MS = 2000;
    /**
     * Key for the last manual renderer address; showManualIpDialog reads it as the dialog's
     * starting text and the confirm handler overwrites it with the trimmed entry.
     */
    public static final String KEY_MANUAL_DLNA_IP = "manual_dlna_ip";
    /**
     * Tag string; no method in this class reads it.
     */
    private static final String TAG = "view.custom.CastSheetView";

    // Stacking host; null when constructed standalone (XML/preview).
    private ExtraViewContainer extraViewContainer;

    private LinearLayout header;
    private ImageView close;
    private View phoneRow;
    private TextView phoneSublabel;

    // Collapsible Bluetooth group under the phone row.
    private View btRow, btPanel;
    private ImageView btIcon, btChevron;
    private TextView btCaption, btSublabel, btManageLink;
    private DeviceFigureView btFigure;
    private SwitchCompat btAutoPlaySwitch;
    /**
     * Intended open state of the Bluetooth panel. It is set at once in setBtPanelExpanded, even
     * while a fade is still running, and row taps toggle from this flag rather than from the
     * panel's visibility.
     */
    private boolean btPanelExpanded;
    /**
     * Fed the connection state on each Bluetooth render; when it answers true the panel is opened.
     * The wired section keeps its own instance, so each section's expand decision is tracked
     * separately.
     */
    private final CastSheetDiagnostics.BtPanelAutoExpand btAutoExpand =
            new CastSheetDiagnostics.BtPanelAutoExpand();

    // Wired section — same inline-panel model as the Bluetooth group above.
    private View wiredRow, wiredPanel;
    private ImageView wiredIcon, wiredChevron;
    private TextView wiredSublabel, wiredNote;
    private DeviceFigureView wiredFigure;
    private SwitchCompat wiredAutoPlaySwitch;
    private boolean wiredPanelExpanded;
    private final CastSheetDiagnostics.BtPanelAutoExpand wiredAutoExpand =
            new CastSheetDiagnostics.BtPanelAutoExpand();
    /**
     * Snapshot from readWired; null means no wired output, and both the wired row and the
     * Bluetooth "playing" test read it.
     */
    private WiredOutput.Result wiredNow;
    /**
     * Media route snapshot passed to bluetoothPlays and wiredPlays; like wiredNow, it is refreshed
     * only by readOutputsState.
     */
    private int[] routeNow;

    // Audio output changes: one immediate re-render and one settled re-render.
    private AudioManager outputsAudioManager;
    /**
     * Non-null means the callback is registered, which is how registerOutputsCallback avoids
     * registering twice.
     */
    private AudioDeviceCallback outputsCallback;
    /**
     * Two separate Runnable objects run the same renderOutputs, so removeCallbacks can cancel the
     * immediate post and the delayed one independently; with a single shared instance, one removal
     * would drop both.
     */
    private final Runnable outputsRender = this::renderOutputs;
    /**
     * Posted 1800 ms after the latest device change, so the rows are painted again once routing
     * has had time to settle.
     */
    private final Runnable outputsSettledRender = this::renderOutputs;

    // Wi-Fi section.
    private TextView wifiCaption, wifiProChip;
    private ProgressBar discoverySpinner;
    private View wifiRow, wifiDrop, wifiPanel;
    private ImageView wifiIcon, wifiChevron;
    private TextView wifiSublabel, wifiSearchingText, wifiSearchAgain, wifiQuietLine;
    private TextView wifiAlertPill, wifiVpnPill, wifiSessionNote;
    private RecyclerView deviceList;
    private View emptyState, emptyBody;
    private ImageView emptyChevron;
    private TextView helpNote;

    private TextView manualIpRow, manualProbeStatus;
    private String manualProbeAddress;
    private long manualProbeStartMs;

    // Collapsible group state.
    private boolean wifiDropExpanded;
    /**
     * Starts true, so the first tap on the empty-state header collapses the body.
     */
    private boolean emptyBodyExpanded = true;
    /**
     * Set once in onSheetDismissed and never cleared; it makes teardown idempotent and stops
     * renderOutputs and onOutputsChanged from working after detach.
     */
    private boolean dismissed;

    private final CastSheetDiagnostics.WifiDropAutoExpand wifiAutoExpand =
            new CastSheetDiagnostics.WifiDropAutoExpand();

    // Flow mode switch, persisted in the cast_flow_mode pref.
    private SwitchCompat flowSwitch;

    /**
     * elapsedRealtime at the last discovery start; renderWifiRow subtracts it from the current
     * time to decide whether the search spinner shows. The monotonic clock means a wall-clock
     * change cannot shift it.
     */
    private long searchStartedAt;
    private DeviceAdapter adapter;
    private CastEngine engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays false until helpNoteRunnable fires; it is passed to decideWifiBranch as the permission
     * for the empty-state help.
     */
    private boolean helpDelayElapsed;

    // Re-renders the Wi-Fi section once the search spinner window has ended.
    private final Runnable searchSpinEndRunnable = new Runnable() {
        @Override
        public void run() {
            renderWifiSection();
        }
    };

    // Lets the empty state show its help note once the delay has elapsed.
    private final Runnable helpNoteRunnable = new Runnable() {
        @Override
        public void run() {
            helpDelayElapsed = true;
            renderWifiSection();
        }
    };

    /**
     * Changes no state itself. Rendering just after the timeout lets decideManualProbeFeedback see
     * the elapsed time past MANUAL_PROBE_TIMEOUT_MS.
     */
    private final Runnable manualProbeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            renderWifiSection();
        }
    };
    // Re-reads discovery state while a manual probe is pending so a late
    // answer replaces the searching status before the timeout.
    private final Runnable manualProbePollRunnable = new Runnable() {
        @Override
        public void run() {
            renderWifiSection();
            // Reposts only while a probe is pending and still inside the timeout. Example: a probe
            // started at t=0 polls near 2 s, 4 s, … up to 20 s; once elapsed reaches 20000 ms the
            // chain ends, and FOUND clearing manualProbeAddress ends it early.
            if (manualProbeAddress != null
                    && SystemClock.elapsedRealtime() - manualProbeStartMs
                    < MANUAL_PROBE_TIMEOUT_MS) {
                mainHandler.postDelayed(this, MANUAL_PROBE_POLL_MS);
            }
        }
    };

    /**
     * Every engine event is turned into a post to the main handler, so renderAll runs on the main
     * looper whichever thread delivers the callback.
     */
    private final CastEngine.Listener engineListener = new CastEngine.Listener() {
        @Override
        public void onDevicesChanged() {
            postRefresh();
        }

        @Override
        public void onSessionChanged(CastEngine.SessionState newState, CastDevice432 device) {
            postRefresh();
        }

        @Override
        public void onRemotePositionChanged(long positionMs) {
            // The device section only lists; position is not shown here.
        }
    };

    /**
     * XML-compatible constructor. Without a host container the view renders
     * but has no way to dismiss through Main.
     */
    public CastSheetView(Context context, AttributeSet attrs) {
        // No host is set on this path, so dismissThroughHost does nothing and the close and cancel
        // buttons have no effect.
        super(context, attrs);
        init();
    }

    /**
     * Programmatic constructor.
     *
     * @param container the stacking host that owns this view.
     */
    public CastSheetView(Context context, ExtraViewContainer container) {
        super(context);
        // The host is stored before init so that dismissal through the host works from the first
        // frame.
        this.extraViewContainer = container;
        init();
    }

    /**
     * Asks the hosting Main activity's container to show the sheet.
     *
     * @param context a context that can reach the hosting Main activity.
     */
    public static void show(Context context) {
        // Does nothing when no Main can be reached from the context; passing null to
        // initCastSheetView leaves the rest to the host.
        try {
            ExtraViewContainer host = findExtraViewContainer(context);

            if (host != null) {
                host.initCastSheetView(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gate for Wi-Fi casting. Returns false when casting is allowed; otherwise
     * opens the subscription screen with the "cast" context and returns true
     * so the caller stops. Also returns true on an unexpected failure.
     */
    public static boolean interceptWifiCastGate(Context context) {
        try {
            // With gating off, the caller goes ahead at once. isWifiCastGated receives the live
            // pro and subscription flags from Constants.
            if (!CastSheetDiagnostics.isWifiCastGated(true, false,
                    Constants.proActivated, Constants.subscriptionActivated)) return false;

            ExtraViewContainer host = findExtraViewContainer(context);

            // When no host is found the method still returns true, so the caller stops even though
            // no subscription screen opens.
            if (host != null) host.initSubscriptionView("cast");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Unwraps ContextWrapper layers until it reaches Main. For example, a themed wrapper around
     * Main resolves on the second step; an unwrappable context, or a null base context, yields
     * null.
     */
    private static ExtraViewContainer findExtraViewContainer(Context context) {
        try {
            Context current = context;

            while (current != null) {
                if (current instanceof Main) return ((Main) current).extraViewContainer;
                if (!(current instanceof ContextWrapper)) return null;
                current = ((ContextWrapper) current).getBaseContext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void init() {
        try {
            // Inflates into this RelativeLayout, so every later findViewById call searches the
            // sheet's own layout.
            inflate(getContext(), R.layout.view_cast_sheet, this);

            header = findViewById(R.id.header);
            // The header takes the primary colour before the theme handler runs;
            // applyCompleteTheming receives the header afterwards.
            header.setBackgroundColor(Constants.primaryColor);
            close = findViewById(R.id.close);
            phoneRow = findViewById(R.id.cast_row_phone);
            phoneSublabel = findViewById(R.id.cast_row_phone_sublabel);
            btCaption = findViewById(R.id.cast_caption_bt);
            btRow = findViewById(R.id.cast_row_bt);
            btIcon = findViewById(R.id.cast_row_bt_icon);
            btSublabel = findViewById(R.id.cast_row_bt_sublabel);
            btFigure = findViewById(R.id.cast_bt_figure);
            // Both figures hide their labels because the row sublabels next to them already show
            // the names.
            if (btFigure != null) btFigure.setLabelsVisible(false);
            btChevron = findViewById(R.id.cast_row_bt_chevron);
            btPanel = findViewById(R.id.cast_bt_panel);
            btManageLink = findViewById(R.id.cast_bt_manage);
            btAutoPlaySwitch = findViewById(R.id.cast_bt_autoplay_switch);
            wiredRow = findViewById(R.id.cast_row_wired);
            wiredIcon = findViewById(R.id.cast_row_wired_icon);
            wiredSublabel = findViewById(R.id.cast_row_wired_sublabel);
            wiredFigure = findViewById(R.id.cast_wired_figure);
            if (wiredFigure != null) wiredFigure.setLabelsVisible(false);
            wiredChevron = findViewById(R.id.cast_row_wired_chevron);
            wiredPanel = findViewById(R.id.cast_wired_panel);
            wiredNote = findViewById(R.id.cast_wired_note);
            wiredAutoPlaySwitch = findViewById(R.id.cast_wired_autoplay_switch);
            wifiCaption = findViewById(R.id.cast_caption_wifi);
            wifiProChip = findViewById(R.id.cast_caption_wifi_pro);
            discoverySpinner = findViewById(R.id.cast_sheet_discovery_spinner);
            wifiRow = findViewById(R.id.cast_row_wifi);
            wifiIcon = findViewById(R.id.cast_row_wifi_icon);
            wifiSublabel = findViewById(R.id.cast_row_wifi_sublabel);
            wifiChevron = findViewById(R.id.cast_row_wifi_chevron);
            wifiDrop = findViewById(R.id.cast_wifi_drop);
            wifiSearchingText = findViewById(R.id.cast_wifi_searching_text);
            wifiSearchAgain = findViewById(R.id.cast_wifi_search_again);
            wifiQuietLine = findViewById(R.id.cast_wifi_quiet_line);
            wifiAlertPill = findViewById(R.id.cast_wifi_alert_pill);
            wifiVpnPill = findViewById(R.id.cast_wifi_vpn_pill);
            deviceList = findViewById(R.id.cast_sheet_list);
            emptyState = findViewById(R.id.cast_sheet_empty_state);
            emptyBody = findViewById(R.id.cast_sheet_empty_body);
            emptyChevron = findViewById(R.id.cast_sheet_empty_chevron);
            helpNote = findViewById(R.id.cast_sheet_help_note);
            wifiPanel = findViewById(R.id.cast_wifi_panel);
            wifiSessionNote = findViewById(R.id.cast_wifi_session_note);
            manualIpRow = findViewById(R.id.cast_sheet_manual_ip);
            manualProbeStatus = findViewById(R.id.cast_manual_probe_status);

            // Runs after all lookups because it colours fields assigned above. A failed lookup
            // before this point ends init inside the outer catch, leaving later fields null.
            applyExtraViewTheming();

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissThroughHost();
                }
            });
            findViewById(R.id.cast_sheet_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissThroughHost();
                }
            });

            // The engine and adapter are created before the sections are wired and rendered;
            // renderAll bails out when either is null.
            engine = CastEngine.getInstance(getContext());
            adapter = new DeviceAdapter();
            deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
            deviceList.setAdapter(adapter);

            // The order matters only in that initWifiSection also wires the Flow row through
            // initFlowModeRow.
            initPhoneRow();
            initBtSection();
            initWiredSection();
            initWifiSection();

            // In-sheet link into the advanced-audio listening form.
            try {
                LinearLayout slot = findViewById(R.id.cast_more_slot);
                slot.addView(AdvancedAudioLink.listening(getContext(),
                        this::dismissThroughHost), AdvancedAudioLink.params(getContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listener is registered before discovery starts, so no device change is missed.
            // searchStartedAt is anchored before the first render, so that render already shows
            // the spinner window.
            engine.addListener(engineListener);
            searchStartedAt = SystemClock.elapsedRealtime();
            engine.startDiscovery(engineListener);
            mainHandler.postDelayed(searchSpinEndRunnable, 15050L);
            renderAll();
            mainHandler.postDelayed(helpNoteRunnable, HELP_NOTE_DELAY_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One-shot theme application at inflate. */
    private void applyExtraViewTheming() {
        try {
            // Layout theming failures are caught apart from the colour block below, so one can
            // fail without skipping the other.
            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, header);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null,
                    findViewById(R.id.cast_sheet_cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Fixed colours carry meaning: orange for the VPN pill and PRO chip, red for the
            // cellular-only alert. The manual-IP link uses the accent, and the empty icon uses the
            // card text colour.
            int accent = accentColor();

            wifiVpnPill.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
            wifiAlertPill.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            wifiProChip.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
            btManageLink.setTextColor(ContextCompat.getColor(getContext(), R.color.rest_color));
            manualIpRow.setTextColor(accent);

            ImageView emptyIcon = findViewById(R.id.cast_sheet_empty_icon);
            if (emptyIcon != null) emptyIcon.setColorFilter(themedCardTextColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Accent = primary colour, fallback att_color. */
    private int accentColor() {
        // A primaryColor of 0 counts as unset and falls back to att_color; 0 is also transparent
        // black, so that colour can never be chosen as the accent.
        return Constants.primaryColor != 0
                ? Constants.primaryColor
                : ContextCompat.getColor(getContext(), R.color.att_color);
    }

    /** Tints a TextView's compound drawables with the accent colour. */
    private void tintCompoundDrawables(TextView view) {
        if (view == null) return;

        try {
            int accent = accentColor();

            // Each drawable is mutated before tinting, so the tint does not spread to other users
            // of the same drawable resource.
            for (Drawable drawable : view.getCompoundDrawablesRelative()) {
                if (drawable != null)
                    DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), accent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text colour for the sheet's cards: background_dark when the
     * {@code main_theme_color} pref is set, background_light otherwise.
     */
    private int themedCardTextColor() {
        try {
            // A nonzero main_theme_color selects background_dark. A missing database counts as
            // light, and an exception also falls back to background_light.
            boolean isNight = MusicService.localDataBase != null
                    && MusicService.localDataBase.getInt("main_theme_color") != 0;

            return ContextCompat.getColor(getContext(),
                    isNight ? android.R.color.background_dark : android.R.color.background_light);
        } catch (Exception e) {
            e.printStackTrace();
            return ContextCompat.getColor(getContext(), android.R.color.background_light);
        }
    }

    /** Dismiss through the host container. */
    private void dismissThroughHost() {
        try {
            // Hides through the host, passing the close view, for both the close and cancel
            // buttons; standalone instances have no host and ignore the tap.
            if (extraViewContainer != null) extraViewContainer.hideView(close, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Detaching tears down discovery just like a dismiss. */
    @Override
    protected void onDetachedFromWindow() {
        // The outputs callback is dropped before the shared teardown, so no device event can post
        // a render into a detached view.
        super.onDetachedFromWindow();
        unregisterOutputsCallback();
        onSheetDismissed();
    }

    private void onSheetDismissed() {
        // Guards against running teardown twice, so the engine never sees a second removeListener
        // or stopDiscovery from this sheet.
        if (dismissed) return;
        dismissed = true;
        try {
            // Cancels every timed post that would call renderWifiSection after the sheet is gone;
            // the output renders are cancelled in unregisterOutputsCallback.
            mainHandler.removeCallbacks(helpNoteRunnable);
            mainHandler.removeCallbacks(searchSpinEndRunnable);
            mainHandler.removeCallbacks(manualProbeTimeoutRunnable);
            mainHandler.removeCallbacks(manualProbePollRunnable);
            if (engine != null) {
                engine.removeListener(engineListener);
                engine.stopDiscovery(engineListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postRefresh() {
        // Each event posts its own full render; a burst of engine events therefore yields several
        // renders, each reading current engine state.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                renderAll();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A null btRow means init failed before the Bluetooth lookup, so rendering is skipped;
        // losing focus never triggers a render.
        if (!hasWindowFocus || btRow == null) return;
        // Regaining focus re-reads the outputs.
        renderAll();
    }

    private void renderAll() {
        // The adapter gets the device list first. readOutputsState must run before the phone,
        // Bluetooth and wired renders because they read wiredNow and routeNow.
        if (engine == null || adapter == null) return;
        try {
            adapter.setDevices(engine.getDevices());
            readOutputsState();
            renderPhoneRow();
            renderBtSection();
            renderWiredSection();
            renderWifiSection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPhoneRow() {
        // Tapping the phone row returns playback to the phone by stopping any cast, then renders
        // at once so every row shows the new target.
        phoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (engine != null) engine.stopCasting();
                    renderAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void renderPhoneRow() {
        try {
            // Playing here needs the local player to report playing while no session is active;
            // the sublabel then shows the current target frequency, for example "432Hz".
            boolean sessionActive = engine != null && engine.isSessionActive();
            boolean playerPlaying = MusicService.player != null && MusicService.player.isPlayerPlaying();

            phoneSublabel.setText(CastSheetDiagnostics.decidePhoneSublabel(sessionActive, playerPlaying)
                    == CastSheetDiagnostics.PhoneSublabel.PLAYING_HERE
                    ? getContext().getString(R.string.cast_phone_playing_sub, targetHzLabel())
                    : getContext().getString(R.string.cast_phone_tap_sub));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Bluetooth section (collapsible panel under the phone row) ------

    private void initBtSection() {
        try {
            btRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtRowTapped();
                }
            });
            // Manage opens the system Bluetooth settings.
            btManageLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction.OPEN_BLUETOOTH_SETTINGS);
                }
            });
            // Flips the stored headset_resume_bluetooth value rather than copying the switch's
            // checked state, so the pref toggles once for each user click.
            btAutoPlaySwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (MusicService.localDataBase != null)
                            MusicService.localDataBase.putBoolean(
                                    "headset_resume_bluetooth",
                                    !MusicService.localDataBase.getBoolean(
                                            "headset_resume_bluetooth"));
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
     * Connected rows double as the stop affordance for the current cast
     * target: a tap stops the active cast and expands the panel. Otherwise
     * the tap toggles the panel.
     */
    private void onBtRowTapped() {
        try {
            // Stops the cast only when Bluetooth is the connected target and a session is active,
            // then forces the panel open instead of toggling it; every other tap just toggles.
            if (readBtRowState() == CastSheetDiagnostics.BtRowState.CONNECTED
                    && engine != null && engine.isSessionActive()) {
                engine.stopCasting();
                setBtPanelExpanded(true);

                renderAll();
            } else {
                setBtPanelExpanded(!btPanelExpanded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CastSheetDiagnostics.BtRowState readBtRowState() {
        // Combines adapter-enabled and connected flags into the row state that onBtRowTapped tests
        // for CONNECTED.
        return CastSheetDiagnostics.decideBtRow(CastSheetDiagnostics.isBluetoothEnabled(),
                CastSheetDiagnostics.isBluetoothConnected(getContext()));
    }

    private void renderBtSection() {
        try {
            // The device name is resolved, then sanitised against this phone's model and
            // manufacturer before the sublabel kind is chosen; any kind except NOT_CONNECTED
            // counts as connected.
            CastSheetDiagnostics.BtSublabelChoice choice = CastSheetDiagnostics.decideBtSublabel(
                    CastSheetDiagnostics.isBluetoothEnabled(),
                    CastSheetDiagnostics.isBluetoothConnected(getContext()),
                    CastSheetDiagnostics.sanitizeBtDeviceName(
                            CastSheetDiagnostics.resolveBtDeviceName(getContext()),
                            Build.MODEL, Build.MANUFACTURER));
            boolean connected = choice.kind != CastSheetDiagnostics.BtSublabelKind.NOT_CONNECTED;

            // The figure shows the connected device, or an empty binding with null arguments when
            // none is connected.
            if (btFigure != null) {
                if (connected) btFigure.bindConnected();
                else btFigure.bind(null, null);
            }

            int cardColor = themedCardTextColor();

            if (connected) {
                int color = ContextCompat.getColor(getContext(), R.color.rest_color);
                // Bluetooth counts as playing based on whether a wired output exists and on the
                // current route; a connected but non-playing headset shows the standby text.
                boolean playing = WiredOutput.bluetoothPlays(true, wiredNow != null, routeNow);

                if (choice.kind == CastSheetDiagnostics.BtSublabelKind.CONNECTED_NAMED) {
                    btSublabel.setText(getContext().getString(playing
                                    ? R.string.cast_bt_connected_named : R.string.cast_bt_standby_named,
                            BidiFormatter.getInstance().unicodeWrap(choice.deviceName)));
                } else {
                    btSublabel.setText(playing ? R.string.cast_bt_connected : R.string.cast_bt_standby);
                }
                btSublabel.setTextColor(color);
                // Alpha encodes state across the rows: 1 for playing, 0.75 for standby, 0.65 for
                // not connected.
                btSublabel.setAlpha(playing ? 1f : 0.75f);
                btIcon.setColorFilter(color);
            } else {
                btSublabel.setText(R.string.cast_bt_not_connected);
                btSublabel.setTextColor(cardColor);
                btSublabel.setAlpha(0.65f);
                btIcon.setColorFilter(cardColor);
            }

            // Auto-expand only ever opens the panel; closing is left to user taps.
            if (btAutoExpand.onConnectionRendered(connected))
                setBtPanelExpanded(true);

            // Toggle mirrors the pref; absent key renders OFF.
            try {
                boolean autoOn = MusicService.localDataBase != null
                        && MusicService.localDataBase.getBoolean("headset_resume_bluetooth");

                // setChecked is skipped when the state already matches. The switch reports through
                // an OnClickListener, so this programmatic sync never writes the pref back.
                if (btAutoPlaySwitch.isChecked() != autoOn)
                    btAutoPlaySwitch.setChecked(autoOn);
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBtPanelExpanded(final boolean expand) {
        try {
            // The flag is updated before any view check, so the toggle state stays right even if
            // the panel view is missing.
            btPanelExpanded = expand;

            if (btChevron != null)
                btChevron.animate().rotation(expand ? 180f : 0f).setDuration(PANEL_FADE_IN_MS).start();

            if (btPanel == null) return;

            // The visibility guards stop repeated expand or collapse calls from restarting a fade.
            if (expand && btPanel.getVisibility() != VISIBLE) {
                btPanel.setVisibility(VISIBLE);
                btPanel.setAlpha(0f);
                btPanel.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (!expand && btPanel.getVisibility() != GONE) {
                // Collapsing fades first and sets GONE only in the end action, so the panel keeps
                // its layout space until the fade completes.
                btPanel.animate().alpha(0f).setDuration(PANEL_FADE_OUT_MS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                btPanel.setVisibility(GONE);
                            }
                        }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setEmptyBodyExpanded(final boolean expand) {
        try {
            // Same expand and collapse mechanics as the Bluetooth panel, applied to the
            // empty-state body with its own flag.
            emptyBodyExpanded = expand;

            if (emptyChevron != null)
                emptyChevron.animate().rotation(expand ? 180f : 0f).setDuration(PANEL_FADE_IN_MS).start();

            if (emptyBody == null) return;

            if (expand && emptyBody.getVisibility() != VISIBLE) {
                emptyBody.setVisibility(VISIBLE);
                emptyBody.setAlpha(0f);
                emptyBody.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (!expand && emptyBody.getVisibility() != GONE) {
                emptyBody.animate().alpha(0f).setDuration(PANEL_FADE_OUT_MS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                emptyBody.setVisibility(GONE);
                            }
                        }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Audio outputs --------------------------------------------------

    private void readOutputsState() {
        // The single place wiredNow and routeNow are refreshed; every render of the output rows
        // runs this first.
        wiredNow = CastSheetDiagnostics.readWired(getContext());
        routeNow = CastSheetDiagnostics.mediaRoute(getContext());
    }

    private void renderOutputs() {
        // A partial render: the engine-driven device list and Wi-Fi section are left alone,
        // because audio routing changes touch only the phone, Bluetooth and wired rows.
        if (dismissed) return;
        try {
            readOutputsState();
            renderPhoneRow();
            renderBtSection();
            renderWiredSection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration pairs with unregisterOutputsCallback in onDetachedFromWindow; the null
        // check inside guards against repeated attaches.
        registerOutputsCallback();
    }

    private void registerOutputsCallback() {
        if (outputsCallback != null) return;
        try {
            // The application context's AudioManager is used, so the service reference does not
            // hold the sheet's context.
            outputsAudioManager = (AudioManager) getContext().getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (outputsAudioManager == null) return;

            outputsCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                    onOutputsChanged();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                    onOutputsChanged();
                }
            };
            // Passing mainHandler makes the device callbacks arrive on the main looper, where it
            // is safe to post renders.
            outputsAudioManager.registerAudioDeviceCallback(outputsCallback, mainHandler);
        } catch (Exception e) {
            e.printStackTrace();
            // Cleared on failure, so a later attach tries to register again.
            outputsCallback = null;
        }
    }

    /**
     * Pending output renders are removed before unregistering, and both fields are nulled even if
     * unregistering throws, so a fresh registration can follow.
     */
    private void unregisterOutputsCallback() {
        try {
            mainHandler.removeCallbacks(outputsRender);
            mainHandler.removeCallbacks(outputsSettledRender);
            if (outputsAudioManager != null && outputsCallback != null)
                outputsAudioManager.unregisterAudioDeviceCallback(outputsCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        outputsCallback = null;
        outputsAudioManager = null;
    }

    private void onOutputsChanged() {
        if (dismissed) return;
        // Debounces device events. A burst of three add or remove events within a second gives one
        // immediate render for the last event and one render 1800 ms after it, because each event
        // cancels both earlier posts.
        mainHandler.removeCallbacks(outputsRender);
        mainHandler.removeCallbacks(outputsSettledRender);
        mainHandler.post(outputsRender);
        mainHandler.postDelayed(outputsSettledRender, 1800L);
    }

    // ---- Wired section (collapsible panel) ------------------------------

    private void initWiredSection() {
        try {
            wiredRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Connected rows double as the stop affordance for the
                        // current target: a tap stops an active cast and
                        // leaves the panel open.
                        if (wiredNow != null && engine != null && engine.isSessionActive()) {
                            engine.stopCasting();
                            setWiredPanelExpanded(true);

                            renderAll();
                            return;
                        }
                        setWiredPanelExpanded(!wiredPanelExpanded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Flips the stored listen_earphones value; as with Bluetooth, the later sync in
            // renderWiredSection uses setChecked and does not fire this listener.
            wiredAutoPlaySwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (MusicService.localDataBase != null)
                            MusicService.localDataBase.putBoolean(
                                    "listen_earphones",
                                    !MusicService.localDataBase.getBoolean(
                                            "listen_earphones"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String wiredLabel(WiredOutput.Result output) {
        return wiredLabel(getContext(), output);
    }

    /**
     * Headline name for a wired output: its display name when known, else a
     * label for its kind.
     */
    public static String wiredLabel(Context context, WiredOutput.Result output) {
        // A known display name always wins; otherwise a label is chosen by kind, and any kind not
        // listed falls back to the generic headphones label.
        if (output.displayName != null) return output.displayName;
        switch (output.kind) {
            case HEADSET: return context.getString(R.string.wired_kind_headset);
            case LINE_OUT: return context.getString(R.string.wired_kind_line_out);
            case USB_HEADSET: return context.getString(R.string.wired_kind_usb_headset);
            case USB_ADAPTER: return context.getString(R.string.wired_kind_usb_adapter);
            case USB_DEVICE: return context.getString(R.string.wired_kind_usb_device);
            case DOCK: return context.getString(R.string.wired_kind_dock);
            default: return context.getString(R.string.wired_kind_headphones);
        }
    }

    /** The theme-aware green for the wired row (lighter on dark palettes). */
    private int wiredGreen() {
        try {
            // If reading the palette throws, the light-palette green is returned.
            return Design.palette().dark ? 0xFF3DD598 : 0xFF13805A;
        } catch (Exception e) {
            return 0xFF13805A;
        }
    }

    private void renderWiredSection() {
        try {
            if (wiredRow == null) return;
            // Reads the snapshot once, so the sublabel, figure and note all describe the same
            // output even if readOutputsState runs meanwhile.
            WiredOutput.Result output = wiredNow;
            boolean connected = output != null;
            String name = connected ? wiredLabel(output) : null;

            // The panel figure shows the same identity as the row.
            if (wiredFigure != null) wiredFigure.bindWired(output, name);

            if (!connected) {
                int color = themedCardTextColor();
                wiredSublabel.setText(R.string.cast_wired_not_connected);
                wiredSublabel.setTextColor(color);
                wiredSublabel.setAlpha(0.65f);
                wiredIcon.setColorFilter(color);
                if (wiredNote != null) wiredNote.setText(R.string.cast_wired_note_usb);
            } else {
                int green = wiredGreen();
                boolean playing = WiredOutput.wiredPlays(true, routeNow);

                // BidiFormatter wrap keeps an RTL label's order inside the row.
                // Names over 24 characters are cut to 23 plus an ellipsis.
                String shownName = name.length() > 24 ? name.substring(0, 23).trim() + "\u2026" : name;
                wiredSublabel.setText(getContext().getString(playing
                                ? R.string.cast_wired_playing : R.string.cast_wired_standby,
                        BidiFormatter.getInstance().unicodeWrap(shownName)));
                wiredSublabel.setTextColor(green);
                wiredSublabel.setAlpha(playing ? 1f : 0.75f);
                wiredIcon.setColorFilter(green);

                if (wiredNote != null) {
                    // The note explains when the brand cannot be known.
                    wiredNote.setText(output.brandUnknowable()
                            ? R.string.cast_wired_note_jack
                            : output.kind == WiredOutput.Kind.USB_ADAPTER
                                    ? R.string.cast_wired_note_adapter
                                    : R.string.cast_wired_note_usb);
                }
            }

            // Like the Bluetooth panel, auto-expand here only opens the wired panel and never
            // closes it.
            if (wiredAutoExpand.onConnectionRendered(connected))
                setWiredPanelExpanded(true);

            // Toggle mirrors the pref; absent key renders OFF.
            try {
                boolean autoOn = MusicService.localDataBase != null
                        && MusicService.localDataBase.getBoolean("listen_earphones");

                if (wiredAutoPlaySwitch.isChecked() != autoOn)
                    wiredAutoPlaySwitch.setChecked(autoOn);
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setWiredPanelExpanded(final boolean expand) {
        try {
            wiredPanelExpanded = expand;

            if (wiredChevron != null)
                wiredChevron.animate().rotation(expand ? 180f : 0f).setDuration(PANEL_FADE_IN_MS).start();

            if (wiredPanel == null) return;

            if (expand && wiredPanel.getVisibility() != VISIBLE) {
                wiredPanel.setVisibility(VISIBLE);
                wiredPanel.setAlpha(0f);
                wiredPanel.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (!expand && wiredPanel.getVisibility() != GONE) {
                wiredPanel.animate().alpha(0f).setDuration(PANEL_FADE_OUT_MS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                wiredPanel.setVisibility(GONE);
                            }
                        }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Wi-Fi section --------------------------------------------------

    private void initWifiSection() {
        try {
            View.OnClickListener openWifi = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction.OPEN_WIFI_SETTINGS);
                }
            };
            // The quiet no-Wi-Fi line and the cellular alert pill both lead to Wi-Fi settings; the
            // VPN pill leads to VPN settings.
            wifiQuietLine.setOnClickListener(openWifi);
            wifiAlertPill.setOnClickListener(openWifi);
            wifiVpnPill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction.OPEN_VPN_SETTINGS);
                }
            });
            View.OnClickListener manualClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showManualIpDialog();
                }
            };
            manualIpRow.setOnClickListener(manualClick);
            wifiRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The auto-expand helper is told about the user's toggle before the flag
                    // flips; its later decisions in renderWifiRow take that toggle into account.
                    wifiAutoExpand.userToggled();
                    wifiDropExpanded = !wifiDropExpanded;

                    setPanelExpanded(wifiDrop, wifiChevron, wifiDropExpanded);
                }
            });
            wifiSearchAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarts discovery and re-anchors the spinner timer.
                    searchStartedAt = SystemClock.elapsedRealtime();
                    try {
                        if (engine != null) engine.startDiscovery(engineListener);
                    } catch (Exception e) { e.printStackTrace(); }

                    mainHandler.removeCallbacks(searchSpinEndRunnable);
                    mainHandler.postDelayed(searchSpinEndRunnable, 15050L);
                    renderWifiSection();
                }
            });
            View emptyHeader = findViewById(R.id.cast_sheet_empty_header);

            // The empty header exists only in some layouts, so the listener is attached only when
            // it is found.
            if (emptyHeader != null) emptyHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEmptyBodyExpanded(!emptyBodyExpanded);
                }
            });

            initFlowModeRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void renderWifiSection() {
        try {
            if (engine == null) return;

            // Reads the Wi-Fi, cellular and VPN transport flags plus a real-device test, then gets
            // the set of branches to show. Several branches can be true at once, for example the
            // devices view together with the VPN warning.
            CastSheetDiagnostics.TransportSnapshot transports =
                    CastSheetDiagnostics.readTransports(getContext());
            boolean hasDevices = CastSheetDiagnostics.hasRealRemoteDevices(engine.getDevices());
            EnumSet<CastSheetDiagnostics.WifiBranchState> branches =
                    CastSheetDiagnostics.decideWifiBranch(transports.wifi, transports.cellular,
                            transports.vpn, hasDevices, helpDelayElapsed);

            // Caption with the network name; the PRO chip marks gated casting.
            CastSheetDiagnostics.WifiCaption caption = CastSheetDiagnostics.composeWifiCaption(
                    getContext().getString(R.string.cast_caption_wifi), resolveNetworkName(),
                    getContext().getString(R.string.cast_sheet_network_fallback),
                    CastSheetDiagnostics.isWifiCastGated(true, false,
                            Constants.proActivated, Constants.subscriptionActivated));
            wifiCaption.setText(caption.text);
            wifiProChip.setVisibility(caption.proChipVisible ? VISIBLE : GONE);

            // The DEVICES branch alone drives the device list, the manual-IP link, the Wi-Fi panel
            // and the row's networkWorks argument.
            boolean showDevices = branches.contains(CastSheetDiagnostics.WifiBranchState.DEVICES);
            deviceList.setVisibility(showDevices ? VISIBLE : GONE);

            // The manual-IP entry shows together with the device list.
            manualIpRow.setVisibility(showDevices ? VISIBLE : GONE);
            renderWifiRow(showDevices);
            // Probe status is evaluated only while the device view shows; otherwise it is hidden,
            // but the pending probe and its timers keep running.
            if (showDevices) renderManualProbeStatus();
            else if (manualProbeStatus != null) manualProbeStatus.setVisibility(GONE);
            wifiPanel.setVisibility(showDevices ? VISIBLE : GONE);

            wifiQuietLine.setVisibility(branches.contains(CastSheetDiagnostics.WifiBranchState.COLLAPSED_NO_WIFI)
                    ? VISIBLE : GONE);
            wifiAlertPill.setVisibility(branches.contains(CastSheetDiagnostics.WifiBranchState.ALERT_CELL_ONLY)
                    ? VISIBLE : GONE);
            wifiVpnPill.setVisibility(branches.contains(CastSheetDiagnostics.WifiBranchState.WARN_VPN)
                    ? VISIBLE : GONE);
            boolean showEmpty = branches.contains(CastSheetDiagnostics.WifiBranchState.EMPTY_HELP);
            emptyState.setVisibility(showEmpty ? VISIBLE : GONE);

            // Session note names the device currently cast to.
            CastDevice432 session = engine.getActiveDevice();
            if (engine.isSessionActive() && session != null) {
                String name = session.name != null && !session.name.isEmpty()
                        ? session.name
                        : getContext().getString(R.string.cast_device_fallback_name);

                wifiSessionNote.setText(getContext().getString(R.string.cast_wifi_session_note, name));
                wifiSessionNote.setVisibility(VISIBLE);
            } else {
                wifiSessionNote.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the Wi-Fi row status and its drop; the drop auto-expands when
     * the auto-expand rule fires and it is still collapsed.
     */
    private void renderWifiRow(boolean networkWorks) {
        try {
            // Spinner state depends only on the time since searchStartedAt; the device count uses
            // the real-remote filter, not the adapter's list.
            boolean searching = CastSheetDiagnostics.searchSpinning(
                    SystemClock.elapsedRealtime() - searchStartedAt);
            int count = CastSheetDiagnostics.countRealRemoteDevices(engine.getDevices());
            CastDevice432 activeDevice = engine.getActiveDevice();
            boolean playing = engine.isSessionActive() && activeDevice != null;

            // With no working network the helper gets a count of 0, so it cannot open the drop for
            // devices it cannot reach. It only opens the drop, and only when it is still
            // collapsed.
            if (wifiAutoExpand.onRendered(networkWorks ? count : 0, playing) && !wifiDropExpanded) {
                wifiDropExpanded = true;
                setPanelExpanded(wifiDrop, wifiChevron, true);
            }

            CastSheetDiagnostics.WifiRowStatus status =
                    CastSheetDiagnostics.decideWifiRow(playing, networkWorks, count, searching);

            // The dim card colour is applied first, and only the PLAYING case overrides it with
            // the accent at full alpha.
            int color = themedCardTextColor();
            wifiSublabel.setTextColor(color);
            wifiSublabel.setAlpha(0.65f);
            wifiIcon.setColorFilter(color);

            switch (status) {
                case PLAYING:
                    String name = activeDevice.name;

                    if (name == null || name.isEmpty())
                        name = getContext().getString(R.string.cast_device_fallback_name);

                    wifiSublabel.setText(getContext().getString(R.string.cast_wifi_status_playing, name));

                    wifiSublabel.setTextColor(accentColor());
                    wifiSublabel.setAlpha(1f);
                    wifiIcon.setColorFilter(accentColor());
                    break;
                case NO_WIFI:
                    wifiSublabel.setText(R.string.cast_wifi_status_no_wifi);

                    break;
                case FOUND:
                    // The count picks the plural form and also fills the text, so a count of 1 and
                    // a count of 3 get their matching wording.
                    wifiSublabel.setText(getContext().getResources().getQuantityString(
                            R.plurals.cast_wifi_status_found, count, count));

                    break;
                case SEARCHING:
                    wifiSublabel.setText(R.string.cast_wifi_status_searching);

                    break;
                default:
                    wifiSublabel.setText(R.string.cast_wifi_status_listening);
                    break;
            }

            // The searching strip shows only with a working network; within it, the spinner and
            // the "search again" link swap places as the search window ends.
            findViewById(R.id.cast_wifi_searching).setVisibility(networkWorks ? VISIBLE : GONE);
            discoverySpinner.setVisibility(searching ? VISIBLE : GONE);
            wifiSearchingText.setText(searching ? R.string.cast_wifi_searching : R.string.cast_wifi_listening);
            wifiSearchAgain.setVisibility(searching ? GONE : VISIBLE);
            wifiSearchAgain.setTextColor(accentColor());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Collapsible panel show/hide with chevron rotation: same transition
     * constants as the Bluetooth panel.
     */
    private void setPanelExpanded(final View panel, ImageView chevron, boolean expand) {
        try {
            if (chevron != null)
                chevron.animate().rotation(expand ? 180f : 0f)
                        .setDuration(PANEL_FADE_IN_MS).start();

            if (panel == null) return;

            // Generic form of the panel helpers used for the Wi-Fi drop; it keeps no flag, so
            // callers such as the Wi-Fi row track wifiDropExpanded themselves.
            if (expand && panel.getVisibility() != VISIBLE) {
                panel.setVisibility(VISIBLE);
                panel.setAlpha(0f);
                panel.animate().alpha(1f).setDuration(PANEL_FADE_IN_MS).start();
            } else if (!expand && panel.getVisibility() != GONE) {
                panel.animate().alpha(0f).setDuration(PANEL_FADE_OUT_MS)
                        .withEndAction(() -> panel.setVisibility(GONE)).start();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** The current Wi-Fi SSID, sanitized; null when unavailable. */
    private String resolveNetworkName() {
        try {
            // The application context's WifiManager supplies the raw SSID, which is sanitised
            // before use; any failure yields null, and the caption then uses its fallback.
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) return CastSheetDiagnostics.sanitizeSsid(info.getSSID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the Android settings screen for the action; for Wi-Fi the panel
     * on API 29+, falling back to the Wi-Fi settings screen.
     */
    private void openConnectivityScreen(CastSheetDiagnostics.ConnectivityAction action) {
        Intent intent;
        try {
            // The VPN and Bluetooth actions each launch a fixed settings screen and return; any
            // other action is treated as Wi-Fi.
            if (action == CastSheetDiagnostics.ConnectivityAction.OPEN_VPN_SETTINGS) {
                intent = new Intent(Settings.ACTION_VPN_SETTINGS);
                getContext().startActivity(intent);
                return;
            }

            if (action == CastSheetDiagnostics.ConnectivityAction.OPEN_BLUETOOTH_SETTINGS) {
                intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                getContext().startActivity(intent);
                return;
            }

            // From API 29 the Wi-Fi panel is tried first; if launching it throws, execution falls
            // through to the full Wi-Fi settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    intent = new Intent(Settings.Panel.ACTION_WIFI);
                    getContext().startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Flow mode ------------------------------------------------------

    /**
     * The Flow switch reads/writes the {@code cast_flow_mode} pref (default
     * OFF). The row and the info icon open the explainer.
     */
    private void initFlowModeRow() {
        try {
            flowSwitch = findViewById(R.id.cast_sheet_flow_switch);
            final View flowRow = findViewById(R.id.cast_sheet_flow_row);

            // The stored value is applied before the listener is attached, so loading the initial
            // state does not write it back; a missing database or a read error leaves the switch
            // off.
            boolean on = false;
            try { on = MusicService.localDataBase != null
                    && MusicService.localDataBase.getBoolean("cast_flow_mode"); }
            catch (Exception e) { e.printStackTrace(); }
            flowSwitch.setChecked(on);

            flowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean v) {
                    try {
                        if (MusicService.localDataBase != null)
                            MusicService.localDataBase.putBoolean("cast_flow_mode", v);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });

            View.OnClickListener explain = new View.OnClickListener() {
                @Override public void onClick(View v) { showFlowModeExplainer(); }
            };
            flowRow.setOnClickListener(explain);
            ImageView info = findViewById(R.id.cast_sheet_flow_info);
            if (info != null) {
                // The info icon's drawable is mutated before tinting, so other users of the same
                // resource keep their colour.
                try { DrawableCompat.setTint(info.getDrawable().mutate(), accentColor()); }
                catch (Exception e) { e.printStackTrace(); }
                info.setOnClickListener(explain);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Dialog explaining Flow mode. */
    private void showFlowModeExplainer() {
        try {
            // Informational only: OK with a null listener just closes the dialog.
            LovelyStandardDialog dialog = new LovelyStandardDialog(getContext(), AlertHelper.getDialogTheme());

            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            dialog.setTopTitle(R.string.cast_flow_mode_title);
            dialog.setMessage(R.string.cast_flow_mode_explainer);
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Manual address entry -------------------------------------------

    private void showManualIpDialog() {
        String previous = null;

        try {
            // A missing database or stored value leaves previous null, and the dialog then opens
            // with empty input.
            previous = MusicService.localDataBase.getString(KEY_MANUAL_DLNA_IP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int accent = accentColor();
            LovelyCustomTextInputDialog dialog = new LovelyCustomTextInputDialog(getContext(), AlertHelper.getDialogTheme());

            dialog.setTopColor(Constants.primaryColor);
            dialog.setTopTitle(R.string.cast_connect_by_ip);
            dialog.setMessage(R.string.cast_connect_by_ip_message);
            dialog.setCancelable(true);

            dialog.inputField.setGravity(Gravity.CENTER);

            // The confirm button goes through isPlausibleManualAddress, with the error string
            // shown on rejection; text is only trimmed after confirmation.
            dialog.setInitialInput(previous == null ? "" : previous)
                    .setHint(R.string.cast_connect_by_ip_hint)
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setInputFilter(R.string.cast_connect_by_ip_error, new LovelyCustomTextInputDialog.TextFilter() {
                        @Override
                        public boolean check(String text) {
                            return CastSheetDiagnostics.isPlausibleManualAddress(text);
                        }
                    })
                    .setConfirmButtonColor(accent)
                    .setNegativeButtonColor(accent)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setConfirmButton(android.R.string.ok, new LovelyCustomTextInputDialog.OnTextInputConfirmListener() {
                        @Override
                        public void onTextInputConfirmed(String text) {
                            try {
                                // Saving and starting the probe share one try, so if the save
                                // throws, no probe feedback starts.
                                String address = text.trim();

                                MusicService.localDataBase.putString(KEY_MANUAL_DLNA_IP, address);

                                startManualProbeFeedback(address);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            dialog.show();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Starts manual-probe feedback for one saved address: asks the engine to
     * rescan it and polls the sheet until found or timed out.
     */
    private void startManualProbeFeedback(String address) {
        try {
            // A new address replaces any pending probe; both timers are reposted from this start
            // time, so the earlier probe's posts are dropped.
            manualProbeAddress = address;
            manualProbeStartMs = SystemClock.elapsedRealtime();

            if (engine != null) engine.rescanManualAddress();

            mainHandler.removeCallbacks(manualProbeTimeoutRunnable);
            // The timeout re-render lands just after the probe timeout.
            mainHandler.postDelayed(manualProbeTimeoutRunnable, MANUAL_PROBE_TIMEOUT_MS + 100);
            mainHandler.removeCallbacks(manualProbePollRunnable);
            mainHandler.postDelayed(manualProbePollRunnable, MANUAL_PROBE_POLL_MS);
            renderWifiSection();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Renders the manual-IP probe status line. */
    private void renderManualProbeStatus() {
        try {
            if (manualProbeStatus == null) return;

            // The elapsed time, the engine's device list and any Samsung details decide the state;
            // with no pending address the decision falls to the default branch and the line hides.
            long elapsedMs = SystemClock.elapsedRealtime() - manualProbeStartMs;
            SamsungTvInfo samsungInfo =
                    engine != null ? engine.getManualProbeSamsungInfo() : null;
            CastSheetDiagnostics.ManualProbeState state = CastSheetDiagnostics.decideManualProbeFeedback(
                    manualProbeAddress, elapsedMs, MANUAL_PROBE_TIMEOUT_MS,
                    engine != null ? engine.getDevices() : null, samsungInfo);

            // SEARCHING shows neutral dimmed text without a background; NOT_FOUND and
            // SAMSUNG_NO_CAST use the orange warning pill.
            switch (state) {
                case SEARCHING:
                    manualProbeStatus.setText(getContext().getString(
                            R.string.cast_manual_probe_searching, manualProbeAddress));
                    manualProbeStatus.setBackground(null);
                    manualProbeStatus.setTextColor(themedCardTextColor());
                    manualProbeStatus.setAlpha(0.80f);
                    manualProbeStatus.setVisibility(VISIBLE);
                    break;
                case NOT_FOUND:
                    manualProbeStatus.setText(getContext().getString(
                            R.string.cast_manual_probe_not_found, manualProbeAddress));
                    manualProbeStatus.setBackgroundResource(R.drawable.bg_conn_pill_warning);
                    manualProbeStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                    manualProbeStatus.setAlpha(1f);
                    manualProbeStatus.setVisibility(VISIBLE);
                    break;
                case SAMSUNG_NO_CAST:
                    // A Samsung TV that answered without a cast renderer gets
                    // its own named report.
                    manualProbeStatus.setText(getContext().getString(
                            R.string.cast_manual_probe_samsung,
                            CastSheetDiagnostics.composeSamsungTvLabel(
                                    samsungInfo != null ? samsungInfo.name : null,
                                    samsungInfo != null ? samsungInfo.modelName : null,
                                    getContext().getString(
                                            R.string.cast_manual_probe_samsung_unknown))));
                    manualProbeStatus.setBackgroundResource(R.drawable.bg_conn_pill_warning);
                    manualProbeStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                    manualProbeStatus.setAlpha(1f);
                    manualProbeStatus.setVisibility(VISIBLE);
                    break;
                case FOUND:
                    // A found renderer clears the address and cancels both timers, so later
                    // renders hide the line instead of showing it again.
                    clearManualProbeFeedback();
                    manualProbeStatus.setVisibility(GONE);
                    break;
                default:
                    manualProbeStatus.setVisibility(GONE);
                    break;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void clearManualProbeFeedback() {
        // Leaves manualProbeStartMs as it is; with the address null, the start time no longer
        // matters for the decision.
        manualProbeAddress = null;
        mainHandler.removeCallbacks(manualProbeTimeoutRunnable);
        mainHandler.removeCallbacks(manualProbePollRunnable);
    }

    /**
     * Label for the current target frequency: the custom Hz when set, else
     * 528Hz for LOVE and 432Hz otherwise.
     */
    public static String targetHzLabel() {
        try {
            // A whole custom value prints without decimals, so 440.0 gives "440Hz", while 432.5
            // gives "432.5Hz". A value of 0 or less ignores the custom pitch.
            if (Constants.useCustomPitch && Constants.customTargetHz > 0f) {
                float value = Constants.customTargetHz;

                return value == Math.round(value)
                        ? Math.round(value) + "Hz"
                        : value + "Hz";
            }

            // When custom pitch is off, only the LOVE setting gives 528Hz; every other pitch, and
            // any exception, gives 432Hz.
            return Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()
                    ? "528Hz"
                    : "432Hz";
        } catch (Exception e) {
            e.printStackTrace();
            return "432Hz";
        }
    }

    // ---- Device list ----------------------------------------------------

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceHolder> {
        private final List<CastDevice432> devices = new ArrayList<>();

        /**
         * Rebuilds the list from scratch: nulls and LOCAL-protocol entries are dropped, and a null
         * input gives an empty list. The full dataset notification rebinds every row so the active
         * and state badges update.
         */
        void setDevices(List<CastDevice432> newDevices) {
            devices.clear();

            if (newDevices != null)
                for (CastDevice432 device : newDevices)
                    if (device != null && device.protocol != CastDevice432.Protocol.LOCAL)
                        devices.add(device);

            notifyDataSetChanged();
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cast_device, parent, false);

            return new DeviceHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            holder.bind(devices.get(position));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    private class DeviceHolder extends RecyclerView.ViewHolder {
        private final ImageView icon, settings;
        private final TextView name, sublabel, liveBadge;
        private final ProgressBar spinner;

        DeviceHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.cast_device_icon);
            name = itemView.findViewById(R.id.cast_device_name);
            sublabel = itemView.findViewById(R.id.cast_device_sublabel);
            liveBadge = itemView.findViewById(R.id.cast_device_live_badge);
            spinner = itemView.findViewById(R.id.cast_device_spinner);
            settings = itemView.findViewById(R.id.cast_device_settings);

            try {
                // Card colours are set once per holder at creation; only icon, texts and badges
                // change on bind.
                int color = themedCardTextColor();
                name.setTextColor(color);
                sublabel.setTextColor(color);
                icon.setColorFilter(color);
                settings.setColorFilter(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void bind(final CastDevice432 device) {
            try {
                name.setText(device.name);
                icon.setImageResource(iconFor(device));

                CastDevice432 activeDevice = engine != null
                        ? engine.getActiveDevice()
                        : null;
                // The active row is found by key equality rather than object identity, so a fresh
                // device object from a new discovery pass still matches the session.
                boolean isActive = activeDevice != null
                        && activeDevice.key().equals(device.key());

                // Connecting shows a spinner; casting a live stream shows the
                // live badge.
                final CastEngine.SessionState sessionState = engine != null
                        ? engine.getState() : CastEngine.SessionState.IDLE;
                // The spinner and live badge apply only to the active row: connecting shows the
                // spinner, and a live stream being cast shows the badge.
                boolean connecting = isActive
                        && sessionState == CastEngine.SessionState.CONNECTING;

                spinner.setVisibility(connecting ? VISIBLE : GONE);

                boolean live = isActive
                        && sessionState == CastEngine.SessionState.CASTING
                        && engine.getActiveMedia() != null
                        && engine.getActiveMedia().isLive;
                liveBadge.setVisibility(live ? VISIBLE : GONE);
                // The settings icon shows only on DLNA rows; it has no click handler here.
                settings.setVisibility(device.protocol != CastDevice432.Protocol.DLNA
                        ? GONE : VISIBLE);
                sublabel.setText(sublabelFor(device, isActive, sessionState));

                // The listener is replaced on every bind, so a recycled holder always connects to
                // the device it currently shows. The gate runs before connectTo, so gated users
                // reach the subscription screen instead.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (interceptWifiCastGate(getContext())) return;
                            if (engine != null) {
                                engine.connectTo(device);
                                renderAll();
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

        private String sublabelFor(CastDevice432 device, boolean isActive, CastEngine.SessionState state) {
            try {
                // Active rows show the session state, with the casting state adding the target
                // frequency, for example "… · 432Hz". Other states, and all inactive rows, fall
                // through to a protocol label.
                if (isActive) {
                    if (state == CastEngine.SessionState.CONNECTING)
                        return getContext().getString(R.string.cast_state_connecting);
                    if (state == CastEngine.SessionState.CASTING)
                        return getContext().getString(R.string.cast_state_casting) + " \u00B7 " + CastSheetView.targetHzLabel();
                    if (state == CastEngine.SessionState.ERROR)
                        return CastSheetDiagnostics.composeErrorSublabel(
                                getContext().getString(R.string.cast_state_error),
                                engine != null ? engine.getLastError() : null);
                }
                // Only the CAST, DLNA and SIMULATED protocols get a label; any other protocol
                // shows an empty sublabel.
                switch (device.protocol) {
                    case CAST:
                        return "Chromecast";
                    case DLNA:
                        return "DLNA";
                    case SIMULATED:
                        return "Simulated";
                    default:
                        return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        private int iconFor(CastDevice432 device) {
            // PHONE and TV types get their own icons; every other type uses the generic cast icon.
            switch (device.type) {
                case PHONE:
                    return R.drawable.ic_phone_android;
                case TV:
                    return R.drawable.tv;
                default:
                    return R.drawable.cast;
            }
        }
    }
}
