package view.custom;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.data.MusicEventsManager;

import objects.Constants;
import objects.DesignPalette;
import objects.TuningSegment;

/**
 * The now-playing tuning control: four segments 440 (bypass), 432, 528 and a "More" segment that
 * shows a custom target and opens the target picker. The lit segment follows the player; what a
 * tap does is decided by {@link TuningSegment#onTap}.
 */
public class TuningSegmentView extends LinearLayout {

    private final TextView[] segments = new TextView[4];

    public TuningSegmentView(Context context) {
        super(context);
        init();
    }

    public TuningSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TuningSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Design.dpi(getContext(), 3f);
        setPadding(pad, pad, pad, pad);
        for (int i = 0; i < segments.length; i++) {
            final int seg = i;
            TextView t = new TextView(getContext());
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            t.setTypeface(Design.medium());
            int v = Design.dpi(getContext(), 7f);
            t.setPadding(0, v, 0, v);
            t.setOnClickListener(view -> onSegment(seg));
            segments[i] = t;
            addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        refresh();
    }

    private boolean bypassed() {
        return MusicService.player != null && MusicService.player.isBypassedPitch();
    }

    private float targetHz() {
        return TuningSegment.targetHz(Constants.useCustomPitch, Constants.customTargetHz,
                Constants.whichPitch, false);
    }

    /** Re-reads the player and the tuning settings and lights the matching segment. */
    public void refresh() {
        try {
            boolean bypassed = bypassed();
            float hz = targetHz();
            int selected = TuningSegment.selected(bypassed, hz);
            segments[TuningSegment.SEG_440].setText(getContext().getString(R.string.tuning_label_440));
            segments[TuningSegment.SEG_432].setText(getContext().getString(R.string.tuning_label_432));
            segments[TuningSegment.SEG_528].setText(getContext().getString(R.string.tuning_label_528));
            String more = TuningSegment.moreLabel(bypassed, hz);
            segments[TuningSegment.SEG_MORE].setText(more != null ? more + " Hz"
                    : getContext().getString(R.string.tseg_more));

            DesignPalette p = Design.palette();
            setBackground(Design.pill(getContext(), p.s2));
            for (int i = 0; i < segments.length; i++) {
                boolean on = i == selected;
                segments[i].setBackground(on ? Design.pill(getContext(), p.primary)
                        : Design.pressable(Design.pill(getContext(), 0x00000000), p));
                segments[i].setTextColor(on ? p.onPrimary : p.fg2);
                segments[i].setSelected(on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSegment(int seg) {
        try {
            TuningSegment.Tap tap = TuningSegment.onTap(seg, bypassed(), targetHz(),
                    Constants.isProEntitled());
            if (tap.nothing()) return;
            Main main = findMain(getContext());
            // The bypass is a toggle on the song, so it flips both into and out of bypass.
            if (tap.bypass || tap.unbypass) {
                MusicEventsManager.bypassEvent(getContext(), true);
                if (main != null) PlayerUiHelper.notifyAdaptersSpecific(new WeakReference<>(main));
            }
            if (main != null && main.menuView != null) {
                if (tap.commitHz > 0f) main.menuView.commitTargetFrequency(tap.commitHz);
                if (tap.openPicker) main.menuView.openTargetFrequencyDialog();
            }
            if (main != null && main.bigPlayerView != null) {
                main.bigPlayerView.handleBigPlayerBypassButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refresh();
    }

    private static Main findMain(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Main)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Main ? (Main) context : null;
    }
}
