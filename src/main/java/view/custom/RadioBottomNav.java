/*
 * Builds a three-tab horizontal bar entirely in code. Each tab is a vertical item holding an icon
 * over a label, and equal weights make the tabs share the width. A tap gives haptic feedback and
 * calls select, which stores the sanitized section, repaints through applyDesign and then reports
 * the section to the listener. applyDesign paints the bar background and each tab's glyph, pill,
 * label color and typeface from Design.palette(), so it has to run again after the palette
 * changes. While the bar is translated downward it passes touches through, and hiddenOffset gives
 * the translation that fully hides it.
 */
package view.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.R;

import managers.UI.Design;

import objects.DesignPalette;
import objects.RadioSections;

/**
 * The Discover/Search/Library bottom navigation of the radio surface.
 *
 * <p>The three tabs map onto {@link RadioSections}.</p>
 */
public class RadioBottomNav extends LinearLayout {

    /**
     * Called only from select when notify is true, and always with the sanitized section rather
     * than the raw argument.
     */
    public interface Listener {
        /** The user selected a section. */
        void onSection(int section);
    }

    /** The nominal bar height in dp. */
    public static final int HEIGHT_DP = 68;

    /**
     * These are parallel arrays indexed by tab position, and each must have as many entries as
     * SECTIONS. The icons and labels arrays below are sized 3 to match.
     */
    private static final int[] SECTIONS = {0, 1, 2};
    private static final int[] LABELS = {R.string.ds_nav_discover, R.string.ds_nav_search, R.string.ds_nav_library};
    private static final int[] ICONS = {R.drawable.ms_explore, R.drawable.ms_search, R.drawable.ms_library_music};
    /**
     * The search tab uses the same drawable in both states, so when it is selected only its tint
     * and pill background change.
     */
    private static final int[] ICONS_ON = {R.drawable.ms_explore_fill, R.drawable.ms_search, R.drawable.ms_library_music_fill};

    private final ImageView[] icons = new ImageView[3];
    private final TextView[] labels = new TextView[3];
    private Listener listener;
    /**
     * Holds the sanitized section. Tab i is drawn active when SECTIONS[i] equals this value, and
     * it starts at 0, the first tab.
     */
    private int selected = 0;

    public RadioBottomNav(Context context) {
        this(context, null);
    }

    public RadioBottomNav(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        for (int i = 0; i < SECTIONS.length; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(context);
            // Padding of 20 by 4 dp inside the 64 by 32 dp icon box leaves a 24 by 24 dp area for
            // the glyph. The active pill background fills the whole box around it.
            int ix = Design.dpi(context, 20f);
            int iy = Design.dpi(context, 4f);
            icon.setPadding(ix, iy, ix, iy);
            // The labels below speak for the tabs.
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(icon,
                    new LinearLayout.LayoutParams(Design.dpi(context, 64f), Design.dpi(context, 32f)));
            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = Design.dpi(context, 4f);
            item.addView(label, labelParams);
            // The description goes on the clickable item because the icon itself is hidden from
            // accessibility.
            item.setContentDescription(context.getString(LABELS[i]));
            // A per-iteration copy, so each click lambda selects its own tab rather than the
            // loop's final value.
            final int section = SECTIONS[i];
            item.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                select(section, true);
            });
            // A width of zero with weight 1 splits the bar into equal thirds whatever its total
            // width.
            addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            icons[i] = icon;
            labels[i] = label;
        }
        // Painting once here shows the initial selection before any select call.
        applyDesign();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While slid away the bar must not intercept touches.
        if (getTranslationY() > 0.5f) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The offset that hides the whole docked bar behind the bottom edge. */
    public float hiddenOffset() {
        // Adds the parent's bottom padding so the bar clears that space too. For example, a height
        // of 136 px with 48 px of parent padding gives 184. Before layout getHeight is 0, so only
        // the padding is returned.
        int offset = getParent() instanceof View ? ((View) getParent()).getPaddingBottom() : 0;
        return getHeight() + offset;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Selects a section and repaints; notifies the listener when {@code notify} is set.
     *
     * @param section the section to select (sanitized)
     * @param notify whether to dispatch {@link Listener#onSection(int)}
     */
    public void select(int section, boolean notify) {
        // The field is updated before applyDesign so the repaint marks the new tab. The listener
        // then receives the sanitized value.
        selected = RadioSections.sanitize(section);
        applyDesign();
        if (notify && listener != null) {
            listener.onSection(selected);
        }
    }

    /** Repaints the bar from the current palette. */
    public void applyDesign() {
        // Any exception while fetching the palette or the drawables is printed, and the bar keeps
        // whatever had been painted up to that point.
        try {
            DesignPalette palette = Design.palette();
            // The bar surface with a one-dp top hairline.
            setBackground(new LayerDrawable(new Drawable[]{
                    new ColorDrawable(palette.nav),
                    hairline(palette.line)}));
            for (int i = 0; i < SECTIONS.length; i++) {
                boolean active = SECTIONS[i] == selected;
                // mutate gives this glyph its own drawable state, so tinting it leaves other users
                // of the same resource unaffected.
                Drawable glyph = ContextCompat.getDrawable(getContext(), active ? ICONS_ON[i] : ICONS[i]);
                if (glyph != null) {
                    glyph = glyph.mutate();
                    glyph.setTint(active ? palette.fg : palette.fg2);
                }
                icons[i].setImageDrawable(glyph);
                icons[i].setBackground(active ? Design.pill(getContext(), DesignPalette.alpha(palette.primary, 0.3f)) : null);
                labels[i].setTextColor(active ? palette.fg : palette.fg2);
                labels[i].setTypeface(active ? Design.bold() : Design.medium());
                ((View) icons[i].getParent()).setSelected(active);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Drawable hairline(int color) {
        GradientDrawable line = new GradientDrawable();
        line.setColor(color);
        InsetDrawable inset = new InsetDrawable(line, 0, 0, 0, 0);
        LayerDrawable stack = new LayerDrawable(new Drawable[]{inset});
        // The single layer is pinned to the top with a height of 1 dp, never below 1 px, so it
        // draws a hairline over the nav color.
        stack.setLayerHeight(0, Math.max(1, Design.dpi(getContext(), 1f)));
        stack.setLayerGravity(0, Gravity.TOP);
        return stack;
    }
}
