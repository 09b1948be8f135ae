/*
 * Builds extra storage-root buttons in a LinearLayout row, one per volume passed to sync. Each
 * button copies the style of a template TextView and calls OnPick with the volume's directory when
 * tapped. sync first removes the buttons it added earlier, which it finds by tag, then appends new
 * ones and records each button's path in a static weak map. Callers keep the returned list and
 * pass it to markActive to dim the current button, and to buttonFor to find the button whose root
 * matches a given file.
 */
package view.custom;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import objects.StorageRootsLogic;

public final class StorageRootButtons {

    public interface OnPick {
        void onPick(File root);
    }

    private static final String TAG_EXTRA = "storage_root_extra";

    /**
     * Maps each created button to its volume path. Keys are weakly held, so entries for buttons
     * that have been removed and garbage-collected drop out without explicit cleanup.
     */
    private static final WeakHashMap<View, String> rootOf = new WeakHashMap<>();

    private StorageRootButtons() {}

    public static List<TextView> sync(LinearLayout row, TextView template,
                                      List<StorageRootsLogic.Vol> extras, OnPick pick) {
        List<TextView> created = new ArrayList<>();
        try {
            // Remove previously-appended extras (untagged views are left untouched).
            for (int i = row.getChildCount() - 1; i >= 0; i--) {
                View c = row.getChildAt(i);
                // Walking from the last index down keeps the indices still to be visited valid
                // after each removeViewAt.
                if (TAG_EXTRA.equals(c.getTag())) row.removeViewAt(i);
            }
            // Old extras are cleared before this check, so passing null or an empty list removes
            // every extra button and returns an empty list.
            if (extras == null || extras.isEmpty()) return created;

            for (StorageRootsLogic.Vol v : extras) {
                String label = StorageRootsLogic.shortLabel(v.label);
                // A volume whose shortened label comes back null is shown as "USB".
                if (label == null) label = "USB";

                TextView tv = new AppCompatTextView(row.getContext());
                tv.setTag(TAG_EXTRA);
                tv.setText(label);
                // Inherit the style of the template button.
                tv.setGravity(template.getGravity());
                tv.setTextColor(template.getTextColors());
                tv.setTypeface(template.getTypeface());
                // getTextSize returns pixels, so the size is set in COMPLEX_UNIT_PX to keep it
                // from being scaled a second time as sp.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, template.getTextSize());
                tv.setMaxLines(1);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                // Per-view mutable copy of the template's background, so state changes
                // on one button do not affect the others.
                if (template.getBackground() != null && template.getBackground().getConstantState() != null) {
                    tv.setBackground(template.getBackground().getConstantState().newDrawable().mutate());
                }
                tv.setClickable(true);
                tv.setFocusable(true);
                
                // Assurati che l'alpha sia al massimo
                tv.setAlpha(1.0f);
                
                // Equal weight so the extra buttons share the row width evenly.
                ViewGroup.LayoutParams tlp = template.getLayoutParams();
                // Width 0 with weight 1 lets the row split its spare width among weighted
                // children; only the template's height is copied.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0,
                        tlp != null ? tlp.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
                tv.setLayoutParams(lp);
                tv.setOnClickListener(x -> {
                    try {
                        // The path is checked at tap time rather than build time, so a volume that
                        // disappears after sync produces no callback; exceptions from the callback
                        // are printed and swallowed.
                        if (v.path != null && new File(v.path).exists()) {
                            pick.onPick(new File(v.path));
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                });
                tv.setContentDescription(label);
                tv.setTag(TAG_EXTRA);
                tv.setId(View.generateViewId());
                row.addView(tv);
                // buttonFor looks up this entry to learn which root a button stands for.
                rootOf.put(tv, v.path);
                created.add(tv);
            }
            return created;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building returns an empty list, though buttons already added to
            // the row stay in it.
            return new ArrayList<>();
        }
    }

    public static void markActive(List<TextView> created, TextView activeView) {
        // With these defaults the active button is drawn at half opacity (0.5) and every other
        // created button at full opacity (1.0).
        markActive(created, activeView, 0.5f, 1.0f);
    }

    public static void markActive(List<TextView> created, TextView activeView,
                                  float alphaActive, float alphaInactive) {
        if (created == null) return;
        try {
            for (TextView v : created) {
                v.setAlpha(v == activeView ? alphaActive : alphaInactive);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first created button where StorageRootsLogic.isUnder holds both from the current
     * path to its recorded root and back; returns null for null input, no match or an exception.
     */
    public static TextView buttonFor(List<TextView> created, File current) {
        if (created == null || current == null) return null;
        try {
            for (TextView v : created) {
                String root = rootOf.get(v);
                if (root != null
                        && StorageRootsLogic.isUnder(current.getPath(), root)
                        && StorageRootsLogic.isUnder(root, current.getPath())) {
                    return v;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
