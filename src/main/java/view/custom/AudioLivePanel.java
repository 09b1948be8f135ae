/*
 * Fills an audio status panel either with live readings from the BASS engine through
 * AudioPlayer432 or with fixed sample values behind a lock overlay. bind applies the stored
 * collapsed state and wires the header toggle. When not pro, it also wires the lock overlay and
 * draws the sample twice. When pro, it starts a main-thread tick that calls update every 250 ms
 * while the view is attached and shown. update writes the frequency readout, level meters and stat
 * rows, then hands off to renderChain for the chain chips, EQ bands and effect summary. The
 * collapsed flag and the cached purity figure live in MusicService.localDataBase, and ensurePurity
 * fills in the purity figure from a one-off background self-test.
 */
package view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.audioFx.CustomEqualizer;
import managers.audioFx.StudioEngine;

import objects.LiveEngineInfo;

import view.pulse.PulseFlowLayout;

/**
 * Panel «Audio live».
 * Entitled: live BASS metering (250 ms Handler ticks while visible). Otherwise: a static sample preview.
 */
public final class AudioLivePanel {

    /**
     * Stored flag read by every update and sample call, so a toggle changes the next tick's output
     * without rebinding.
     */
    static final String KEY_COLLAPSED = "aas_live_collapsed";
    /**
     * Stored float holding the measured purity; 0 or absent means it has not been measured yet.
     */
    private static final String KEY_PURITY = "studio_purity_4220";
    /**
     * Refresh period while the panel is visible; hidden panels re-check every 1000 ms instead.
     */
    private static final long TICK_MS = 250L;

    /**
     * Group 1 captures the number in text such as "purity 112.5 dB"; an integer form like "purity
     * 98 dB" also matches.
     */
    private static final Pattern PURITY = Pattern.compile("purity ([0-9]+(?:\\.[0-9]+)?) dB");
    /**
     * Keeps ensurePurity to one self-test thread at a time; the thread clears it in its finally
     * block.
     */
    private static final AtomicBoolean PURITY_RUNNING = new AtomicBoolean();

    private AudioLivePanel() {}

    /**
     * With no database this reports expanded, and the header click then does nothing.
     */
    private static boolean collapsed() {
        return MusicService.localDataBase != null
                && MusicService.localDataBase.getBoolean(KEY_COLLAPSED);
    }

    /**
     * Besides showing or hiding the body and swapping the chevron, sets the spoken header label to
     * the title plus the available action, and the state description to the current state.
     */
    private static void applyCollapsed(Context c, View root, boolean collapsed) {
        root.findViewById(R.id.live_body).setVisibility(collapsed ? View.GONE : View.VISIBLE);
        ((ImageView) root.findViewById(R.id.live_chevron)).setImageResource(
                collapsed ? R.drawable.ic_expand_more : R.drawable.ic_expand_less);
        View header = root.findViewById(R.id.live_header);
        header.setContentDescription(c.getString(R.string.live_title) + ". "
                + c.getString(collapsed ? R.string.live_expand_cd : R.string.live_collapse_cd));
        ViewCompat.setStateDescription(header,
                c.getString(collapsed ? R.string.live_collapsed_state : R.string.live_expanded_state));
    }

    /**
     * Bind the panel. {@code pro=true} → live metering via {@link AudioPlayer432}. Otherwise a
     * locked preview: sample values behind a lock overlay that opens the paywall.
     */
    public static void bind(Context c, View root, boolean pro, Runnable onTap) {
        boolean preview = !pro;

        // Applied before any content is written, so a collapsed panel never shows its body first.
        applyCollapsed(c, root, collapsed());

        // The new flag is stored before redrawing, so collapsed() inside update or sample already
        // sees it and the panel changes at once instead of on the next tick.
        root.findViewById(R.id.live_header).setOnClickListener(v -> {
            if (MusicService.localDataBase == null) return;
            boolean next = !collapsed();
            MusicService.localDataBase.putBoolean(KEY_COLLAPSED, next);
            applyCollapsed(c, root, next);
            if (pro) update(c, root);
            else sample(c, root);
        });

        View lock = root.findViewById(R.id.live_lock);
        // Preview content is dimmed and hidden from accessibility so only the lock overlay is
        // announced; both the overlay and the unlock button run onTap, which may be null.
        if (preview) {
            lock.setVisibility(View.VISIBLE);
            root.findViewById(R.id.live_content).setAlpha(0.55f);
            root.findViewById(R.id.live_content).setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            View.OnClickListener paywall = v -> {
                if (onTap != null) onTap.run();
            };
            lock.setOnClickListener(paywall);
            root.findViewById(R.id.live_unlock).setOnClickListener(paywall);
        }

        // Labels are set once here; stat() reads each label back when building its row
        // description, so this must run before the first stat call.
        label(root, R.id.live_cpu, c.getString(R.string.live_cpu));
        label(root, R.id.live_latency, c.getString(R.string.live_latency));
        label(root, R.id.live_purity, c.getString(R.string.live_purity));

        // Runs in both modes, but the result is only displayed in pro mode with the studio engine
        // active.
        ensurePurity();

        Handler h = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override public void run() {
                // Stops rescheduling when not pro or when detached; the attach listener starts the
                // loop again on reattach.
                if (!(pro) || !root.isAttachedToWindow()) return;
                // Attached but not visible (window hidden or an ancestor not shown): skip the work
                // and look again after one second.
                if (root.getWindowVisibility() != View.VISIBLE || !root.isShown()) {
                    h.postDelayed(this, 1000);
                    return;
                }
                // A failing update is printed and the loop still reschedules, so one bad BASS call
                // does not stop the meter.
                try {
                    update(c, root);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                h.postDelayed(this, TICK_MS);
            }
        };
        // removeCallbacks before post keeps at most one pending tick from this listener across
        // repeated attaches; detaching cancels it so no tick runs against a removed view.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                h.removeCallbacks(tick);
                h.post(tick);
            }

            @Override public void onViewDetachedFromWindow(View v) {
                h.removeCallbacks(tick);
            }
        });
        // Drawn now and again on a posted pass, because stat() sizes bars from getWidth(), which
        // is 0 before layout; the tick is never started in this mode.
        if (!pro) {
            sample(c, root);
            root.post(() -> sample(c, root));
            return;
        }
        // An already attached view gets no attach callback for its current attachment, so the tick
        // is started here; update fills the panel immediately rather than after the first post.
        if (root.isAttachedToWindow()) h.post(tick);
        update(c, root);
    }

    /**
     * Fixed demonstration values for a 440 to 432 Hz shift; the engine label gets 12·log2(432/440)
     * ≈ −0.318 semitones for LiveEngineInfo.cents.
     */
    private static void sample(Context c, View root) {
        ((TextView) root.findViewById(R.id.live_state)).setText(
                collapsed()
                        ? c.getString(R.string.live_collapsed_summary,
                        c.getString(R.string.live_preview_state),
                        "432.00")
                        : c.getString(R.string.live_preview_state));
        root.findViewById(R.id.live_lock).setContentDescription(
                c.getString(R.string.live_lock_title) + ". " + c.getString(R.string.live_preview_body));
        root.findViewById(R.id.live_dot).setAlpha(1f);

        ((TextView) root.findViewById(R.id.live_from)).setText("440");
        ((TextView) root.findViewById(R.id.live_to)).setText(
                String.format(Locale.ROOT, "%.2f", 432.0));
        ((TextView) root.findViewById(R.id.live_engine)).setText(
                c.getString(R.string.live_engine_studio,
                        LiveEngineInfo.cents((float) (Math.log(432.0 / 440.0) * 12.0 / Math.log(2.0)))));

        AudioLevelsView lv = root.findViewById(R.id.live_levels);
        // Fixed expressions give a fixed left/right pair, each clamped to 0.05..1 before display.
        float phase = (float) (Math.sin(6.89) * 0.25 * Math.sin(2.21) + 0.55
                + Math.sin(16.900000000000002) * 0.1);
        float phaseR = (float) (Math.sin(7.11) * 0.25 * Math.sin(1.6900000000000002) + 0.52
                + Math.sin(14.3) * 0.1);
        lv.setLevels(Math.max(0.05f, Math.min(1f, phase)),
                Math.max(0.05f, Math.min(1f, phaseR)));

        // sin(1.17) ≈ 0.921, so cpu ≈ 5.38, shown as "5%" with a bar ratio of about 0.054.
        float cpu = (float) (Math.sin(1.1700000000000002) * 1.5 + 4.0);
        stat(root, R.id.live_cpu, String.format(Locale.getDefault(), "%.0f%%", cpu), cpu / 100f);
        // A ratio of −1 hides the bars for the latency and purity rows.
        stat(root, R.id.live_latency, "42 ms", -1f);
        stat(root, R.id.live_purity, "112 dB", -1f);

        PulseFlowLayout chain = root.findViewById(R.id.live_chain);
        // The "sample" tag marks the chips as built, so later sample calls skip rebuilding;
        // renderChain's joined-string tag differs, so a later live redraw rebuilds them.
        Object chainTag = "sample";
        if (!chainTag.equals(chain.getTag())) {
            chain.setTag(chainTag);
            chain.removeAllViews();
            String[] labels = {
                    "FLAC 44.1 kHz",
                    c.getString(R.string.live_chain_studio),
                    c.getString(R.string.live_chain_eq, "Warm"),
                    "AudioTrack 48 kHz",
            };
            // Four labels with a separator chip (bg 0) before each except the first, giving seven
            // chips; index 1 gets the accent colors.
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    chain.addView(chip(c, "›", 0, 0xFF7D6F86));
                }
                chain.addView(chip(c, labels[i],
                        i == 1 ? 0xFF3B2A57 : 0xFF2C2236,
                        i == 1 ? 0xFFEDE9FE : 0xFFF4EEF6));
            }
        }

        ((EqBandsView) root.findViewById(R.id.live_eq))
                .setGains(new double[]{3, 2.5, 1.5, 0.5, 0, -0.5, 0, 1, 1.5, 2});

        ((TextView) root.findViewById(R.id.live_effects)).setText(
                c.getString(R.string.live_effects,
                        c.getString(R.string.live_effect_off),
                        c.getString(R.string.live_effect_off),
                        c.getString(R.string.live_effect_on),
                        50));
    }

    /**
     * Each stat row holds its own label, value and bar children, so the lookup goes to the row
     * first and then to the child.
     */
    private static void label(View root, int id, String text) {
        ((TextView) root.findViewById(id).findViewById(R.id.live_stat_label)).setText(text);
    }

    /** @param d utilisation ratio 0..1, or &lt; 0 to hide the bar track. */
    private static void stat(View root, int id, String value, float d) {
        View t = root.findViewById(id);
        ((TextView) t.findViewById(R.id.live_stat_value)).setText(value);
        View bar = t.findViewById(R.id.live_stat_bar);
        if (d < 0) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
            // Usable width inside the row's padding; before layout this is 0, so the bar falls
            // back to the minimum width.
            int innerW = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
            // Minimum of 2 dp keeps small values visible: at density 2.0 that is 4 px, while
            // innerW 300 with d 0.05 gives 15 px.
            int minPx = Math.round(2f * t.getResources().getDisplayMetrics().density);
            int w = Math.max(minPx, Math.round(innerW * Math.min(1f, d)));
            // Layout is requested only when the width really changes, avoiding a layout pass on
            // every 250 ms tick.
            if (bar.getLayoutParams().width != w) {
                bar.getLayoutParams().width = w;
                bar.requestLayout();
            }
            // Above 0.6 takes the first color, above 0.35 up to 0.6 the second, and anything else
            // the third; for example, 5% CPU (0.05) takes the third.
            int color = d > 0.6f ? 0xFFF87171 : d > 0.35f ? 0xFFFBBF24 : 0xFF4ADE80;
            // mutate() lets the tint apply to this bar's drawable without changing other views
            // that share the same drawable state.
            bar.getBackground().mutate().setTint(color);
        }
        // Spoken text is the row's label followed by its value, such as the CPU label then "5%".
        t.setContentDescription(((TextView) t.findViewById(R.id.live_stat_label)).getText() + " " + value);
    }

    /**
     * Polls AudioPlayer432 for channel presence, semitone shift and studio-engine state on every
     * tick.
     */
    private static void update(Context c, View root) {
        boolean active = AudioPlayer432.hasChannel();
        float shift = AudioPlayer432.currentShiftSemitones();
        boolean studio = AudioPlayer432.studioEngineActive();

        TextView state = (TextView) root.findViewById(R.id.live_state);
        state.setText(active ? R.string.live_on : R.string.live_idle);
        root.findViewById(R.id.live_dot).setAlpha(active ? 1f : 0.3f);

        // A base frequency of 0 or less falls back to 440 Hz; the target is that base moved by the
        // current semitone shift.
        double from = AudioPlayer432.currentBaseHz() > 0 ? AudioPlayer432.currentBaseHz() : 440.0;
        double to = LiveEngineInfo.shiftedHz(from, shift);
        // When collapsed, only the one-line summary is refreshed and the rest is skipped, so the
        // meters and chain keep their last drawn values.
        if (collapsed()) {
            state.setText(active
                    ? c.getString(R.string.live_collapsed_summary,
                    c.getString(R.string.live_on),
                    String.format(Locale.ROOT, "%.2f", to))
                    : c.getString(R.string.live_idle));
            return;
        }

        ((TextView) root.findViewById(R.id.live_from)).setText(String.format(Locale.ROOT, "%.0f", from));
        ((TextView) root.findViewById(R.id.live_to)).setText(String.format(Locale.ROOT, "%.2f", to));

        String engineText;
        // Reads "off" when there is no channel or LiveEngineInfo treats the shift as unshifted;
        // otherwise it names the studio or standard engine with the shift in cents.
        if (!active || LiveEngineInfo.unshifted(shift)) {
            engineText = c.getString(R.string.live_engine_off);
        } else {
            engineText = c.getString(
                    studio ? R.string.live_engine_studio : R.string.live_engine_standard,
                    LiveEngineInfo.cents(shift));
        }
        ((TextView) root.findViewById(R.id.live_engine)).setText(engineText);
        // The spoken readout uses default-locale number formatting, while the visible numbers use
        // Locale.ROOT for a fixed dot separator.
        root.findViewById(R.id.live_readout).setContentDescription(
                c.getString(R.string.live_readout_cd,
                        String.format(Locale.getDefault(), "%.2f", to),
                        String.format(Locale.getDefault(), "%.0f", from),
                        engineText));

        AudioLevelsView lv = root.findViewById(R.id.live_levels);
        lv.setContentDescription(c.getString(R.string.live_levels_cd));
        float[] lv2 = new float[2];
        int ch = AudioPlayer432.channel;
        // BASS_LEVEL_STEREO fills lv2 with left and right levels measured over 0.05 s; with no
        // channel or on failure both meters drop to 0.
        boolean ok = active && BASS.BASS_ChannelGetLevelEx(ch, lv2, 0.05f, BASS.BASS_LEVEL_STEREO);
        lv.setLevels(ok ? lv2[0] : 0f, ok ? lv2[1] : 0f);

        // Any negative value from BASS_GetCPU is clamped to 0 before display and bar sizing.
        float cpu = Math.max(0f, BASS.BASS_GetCPU());
        stat(root, R.id.live_cpu, String.format(Locale.getDefault(), "%.0f%%", cpu), cpu / 100f);
        // Latency is only queried in studio mode; otherwise the row shows a dash.
        int lat = studio ? StudioEngine.latencyMs(ch) : 0;
        stat(root, R.id.live_latency, studio ? (lat + " ms") : "—", -1f);
        // Shown only when the studio engine is active and a measured value above 0 is cached.
        float db = purity();
        stat(root, R.id.live_purity,
                studio && db > 0 ? String.format(Locale.getDefault(), "%.0f dB", db) : "—", -1f);

        renderChain(c, root, ch, active, studio, shift);
    }

    /**
     * Builds up to four chain slots (source, pitch engine, EQ, output); any empty slot is left out
     * of the chips.
     */
    private static void renderChain(Context c, View root, int ch, boolean active,
                                    boolean studio, float shift) {
        PulseFlowLayout chain = root.findViewById(R.id.live_chain);
        boolean eqOn = MusicService.localDataBase != null
                && MusicService.localDataBase.getBoolean("enable_equalizer");

        String source = "";
        if (active) {
            try {
                // When this call returns nonzero, that handle is queried for format info; when it
                // returns 0, ch itself is queried.
                int dec = BASS_FX.BASS_FX_TempoGetSource(ch);
                int h = dec != 0 ? dec : ch;
                BASS.BASS_CHANNELINFO ci = new BASS.BASS_CHANNELINFO();
                if (BASS.BASS_ChannelGetInfo(h, ci)) {
                    source = LiveEngineInfo.formatName(ci.ctype);
                    // An empty format name falls back to "Stream", and the sample rate is then
                    // appended.
                    if (source.isEmpty()) source = "Stream";
                    source += " " + LiveEngineInfo.rate(ci.freq);
                }
            } catch (Exception ignored) {
                // Any failure leaves the source empty, so its chip is omitted.
                source = "";
            }
        }

        String eq;
        if (!eqOn) {
            eq = c.getString(R.string.live_chain_eq_off);
        } else {
            // If the preset label cannot be built, the slot falls back to the EQ-off text.
            try {
                eq = c.getString(R.string.live_chain_eq,
                        CustomEqualizer.presetLabel(MusicService.localDataBase.getInt("equalizer_preset")));
            } catch (Exception e) {
                eq = c.getString(R.string.live_chain_eq_off);
            }
        }

        String out = "";
        try {
            BASS.BASS_INFO info = new BASS.BASS_INFO();
            boolean ok = MusicService.localDataBase != null
                    && MusicService.localDataBase.getBoolean("supported_device");
            // The stored supported_device flag picks AudioTrack or OpenSL, and the BASS output
            // rate is appended only when BASS_GetInfo succeeds.
            out = (ok ? "AudioTrack" : "OpenSL")
                    + (BASS.BASS_GetInfo(info) ? " " + LiveEngineInfo.rate(info.freq) : "");
        } catch (Exception ignored) {
        }

        String[] items = {
                source.trim(),
                !LiveEngineInfo.unshifted(shift)
                        ? c.getString(studio ? R.string.live_chain_studio : R.string.live_chain_standard)
                        : "",
                eq,
                out,
        };
        // The joined item texts act as a signature, so chips are rebuilt only when some text
        // changes, such as a new source rate.
        Object chainTag = String.join("|", items);
        if (!chainTag.equals(chain.getTag())) {
            chain.setTag(chainTag);
            chain.removeAllViews();
            boolean first = true;
            for (int i = 0; i < 4; i++) {
                if (items[i].isEmpty()) continue;
                // Separators go only between chips that are actually shown, never before the
                // first.
                if (!first) chain.addView(chip(c, "›", 0, 0xFF7D6F86));
                first = false;
                // The pitch slot is accented only when the studio engine is active.
                boolean accent = i == 1 && studio;
                chain.addView(chip(c, items[i],
                        accent ? 0xFF3B2A57 : 0xFF2C2236,
                        accent ? 0xFFEDE9FE : 0xFFF4EEF6));
            }
            chain.setContentDescription(String.join(", ", items));
        }

        ((EqBandsView) root.findViewById(R.id.live_eq)).setGains(
                eqOn ? CustomEqualizer.getSavedBounds() : new double[10]);

        // Bass is on when EQ is enabled and fx[3] > 0, cut when EQ is enabled and fx[2] lies
        // strictly between −96 and 0, and fade when fade_on is set and supported_device is not;
        // any exception leaves the previous text in place.
        try {
            int[] fx = CustomEqualizer.getSavedEffects();
            boolean bass = eqOn && fx[3] > 0;
            boolean cut = eqOn && fx[2] > -96 && fx[2] < 0;
            boolean fade = MusicService.localDataBase.getBoolean("fade_on")
                    && !MusicService.localDataBase.getBoolean("supported_device");
            String on = c.getString(R.string.live_effect_on);
            String off = c.getString(R.string.live_effect_off);
            ((TextView) root.findViewById(R.id.live_effects)).setText(
                    c.getString(R.string.live_effects,
                            bass ? on : off,
                            cut ? on : off,
                            fade ? on : off,
                            MusicService.localDataBase.getInt("realtime_buffer_ms")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Bold 11sp chip; a nonzero bg gives a rounded background with padding, while bg 0 makes a
     * bare separator that accessibility skips.
     */
    private static TextView chip(Context c, String text, int bg, int fg) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(11f);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setTextColor(fg);
        float dp = c.getResources().getDisplayMetrics().density;
        // Corners and horizontal padding are 8 dp, so at density 3.0 both come to 24 px.
        if (bg != 0) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(bg);
            d.setCornerRadius(8f * dp);
            t.setBackground(d);
            t.setPadding(Math.round(8f * dp), Math.round(6f * dp),
                    Math.round(8f * dp), Math.round(6f * dp));
        } else {
            t.setPadding(0, Math.round(6f * dp), 0, Math.round(6f * dp));
            t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        return t;
    }

    // ---- measured engine purity (cached after a one-off self-test) --------

    private static float purity() {
        // A missing database and a read error both yield 0, which callers treat as not measured.
        try {
            return MusicService.localDataBase != null
                    ? MusicService.localDataBase.getFloat(KEY_PURITY) : 0f;
        } catch (Exception ignored) {
            return 0f;
        }
    }

    private static void ensurePurity() {
        // Returns early when the studio engine is unavailable, a value is already cached, or
        // compareAndSet finds another test already running.
        if (!StudioEngine.available() || purity() > 0
                || !PURITY_RUNNING.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // The self-test runs on the "studio-purity" thread; null output is matched as
                // empty, so nothing is stored.
                String out = StudioEngine.selfTest(48000);
                Matcher m = PURITY.matcher(out == null ? "" : out);
                if (m.find()) {
                    try {
                        // A parse or store failure is swallowed and leaves purity at 0, so a later
                        // bind starts the test again.
                        MusicService.localDataBase.putFloat(KEY_PURITY,
                                Float.parseFloat(m.group(1)));
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                // Cleared even if selfTest throws, so a later call is not blocked.
                PURITY_RUNNING.set(false);
            }
        }, "studio-purity").start();
    }
}
