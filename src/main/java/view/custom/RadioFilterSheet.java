/*
 * Builds and shows a bottom-anchored dialog that lists country, language or codec options with a
 * search field, and reports the tapped option's name through a callback. show resolves an
 * Activity, merges the given names with remembered counts, then open builds the view tree and
 * calls build. build fills the shared rows list with section headers, options or an empty-state
 * marker, and the inner Adapter renders rows by their runtime type. The text watcher updates query
 * and reruns build on every edit, so rows must be rebuilt before the adapter is notified.
 */
package view.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import managers.UI.Design;

import objects.DesignPalette;
import objects.RadioFilter;

/**
 * bottom sheet to pick a country, language, or codec
 */
public final class RadioFilterSheet {

    /**
     * View type ids returned by the adapter; HEADER rows are plain Strings, ROW rows are options,
     * EMPTY is the no-match placeholder.
     */
    private static final int HEADER = 0;

    private static final int ROW = 1;

    private static final int EMPTY = 2;

    /**
     * Limit handed to RadioFilter.popular for the popular section shown above the full list.
     */
    private static final int POPULAR = 6;

    private final DesignPalette palette = Design.palette();

    /**
     * dp is the pixel size of one density unit, multiplied for every dimension here; accent is
     * derived from the palette in the constructor.
     */
    private final int dp, accent;

    private final Activity activity;

    private final Dialog dialog;

    private final RadioFilter.Kind kind;

    private final List<RadioFilter.Option> options;

    /**
     * Mixed list read by the adapter: a String is a section header, a RadioFilter.Option is a
     * selectable row, and an Object[] holding the query is the empty-state row; getItemViewType
     * depends on exactly these shapes.
     */
    private final List<Object> rows = new ArrayList<>();

    /**
     * Compared with equals against option names to mark the current choice and to pick the initial
     * scroll position.
     */
    private final String selected;

    private final Consumer<String> onPick;

    private final Adapter adapter = new Adapter();

    /**
     * Current search text, starting empty so the first build shows every option.
     */
    private String query = "";

    private RadioFilterSheet(Activity activity, RadioFilter.Kind kind, List<RadioFilter.Option> options, String selected, Consumer<String> onPick) {
        this.activity = activity;
        this.kind = kind;
        this.options = options;
        this.selected = selected;
        this.onPick = onPick;

        dp = Design.dpi(activity, 1f);

        // On a dark palette a primary with luminance under 0.3 is blended 45% toward white; on a
        // light palette one above 0.45 is blended 45% toward black; otherwise primary is used
        // unchanged, and the result is made opaque. For example, luminance 0.1 on dark gets
        // lightened.
        double lum = ColorUtils.calculateLuminance(palette.primary);
        accent = DesignPalette.opaque(palette.dark ? (lum < 0.3 ? ColorUtils.blendARGB(palette.primary, Color.WHITE, 0.45f) : palette.primary) : (lum > 0.45 ? ColorUtils.blendARGB(palette.primary, Color.BLACK, 0.45f) : palette.primary));

        dialog = new Dialog(activity);
        // The no-title feature is requested here, before open calls setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void show(Context context, RadioFilter.Kind kind, List<String> names, String selected, Consumer<String> onPick) {
        Activity activity = activity(context);

        // Returns without showing anything, and so without calling onPick, when no Activity can be
        // found, it is finishing, or there are no names.
        if (activity == null || activity.isFinishing() ||
            names == null || names.isEmpty()) return;

        new RadioFilterSheet(activity, kind, options(kind, names), selected, onPick).open();
    }

    /**
     * Keeps the order of names; for each name the first remembered option with an equal name is
     * reused with its code and count, otherwise a new option with no code and count 0 is made.
     * Repeated names give repeated rows.
     */
    private static List<RadioFilter.Option> options(RadioFilter.Kind kind, List<String> names) {
        List<RadioFilter.Option> counts = RadioFilter.remembered(kind);
        List<RadioFilter.Option> options = new ArrayList<>();

        for (String name : names) {
            RadioFilter.Option option = null;

            for (RadioFilter.Option item : counts)
                if (item.name.equals(name)) {
                    option = item;
                    break;
                }

            if (option == null)
                option = new RadioFilter.Option(name, null, 0);

            options.add(option);
        }

        return options;
    }

    /**
     * Walks the ContextWrapper chain through base contexts until it finds an Activity; returns
     * null if the chain ends on some other context.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;

            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    private void open() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(18 * dp, 10 * dp, 18 * dp, 12 * dp);

        // Making the root focusable and letting it take focus before its descendants lets it claim
        // initial focus ahead of the search field; together with the hidden soft-input state
        // below, the sheet opens without the keyboard.
        root.setFocusableInTouchMode(true);

        root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        GradientDrawable sheet = new GradientDrawable();

        float radius = 28 * dp;

        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded for a sheet resting on the bottom edge.
        sheet.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});

        sheet.setColor(palette.sheet);
        root.setBackground(sheet);

        // Pill-shaped handle bar; it has no touch handling attached.
        View tab = new View(activity);
        tab.setBackground(Design.pill(activity, palette.s3));

        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(40 * dp, 4 * dp);
        tabLp.gravity = Gravity.CENTER_HORIZONTAL;
        tabLp.bottomMargin = 12 * dp;

        root.addView(tab, tabLp);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        // Title, plural and hint resources are all chosen by kind; any kind other than COUNTRY or
        // LANGUAGE falls through to the codec strings.
        TextView title = text(activity.getString(kind == RadioFilter.Kind.COUNTRY ? R.string.rf_country : kind == RadioFilter.Kind.LANGUAGE ? R.string.rf_language : R.string.rf_codec), palette.fg, 18);
        title.setTypeface(Design.bold());
        ViewCompat.setAccessibilityHeading(title, true);
        titles.addView(title);

        int count = kind == RadioFilter.Kind.COUNTRY ? R.plurals.rf_count_country : kind == RadioFilter.Kind.LANGUAGE ? R.plurals.rf_count_language : R.plurals.rf_count_codec;
        // The count uses options.size() both to choose the plural form and as the format argument,
        // so it shows the total and not the filtered number.
        titles.addView(text(activity.getResources().getQuantityString(count, options.size(), options.size()), palette.fg2, 12));
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.ms_close);
        close.setImageTintList(ColorStateList.valueOf(palette.fg));
        close.setPadding(9 * dp, 9 * dp, 9 * dp, 9 * dp);
        close.setBackground(Design.pressable(Design.pill(activity, palette.s2), palette));
        close.setContentDescription(activity.getString(R.string.close));
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(36 * dp, 36 * dp));
        root.addView(header);

        LinearLayout field = new LinearLayout(activity);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(12 * dp, 0, 4 * dp, 0);
        field.setBackground(Design.rounded(activity, palette.s2, 14));
        ImageView searchIcon = new ImageView(activity);
        searchIcon.setImageResource(R.drawable.ms_search);
        searchIcon.setImageTintList(ColorStateList.valueOf(palette.fg2));
        searchIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        field.addView(searchIcon, new LinearLayout.LayoutParams(20 * dp, 20 * dp));

        EditText edit = new EditText(activity);
        edit.setBackground(null);
        edit.setSingleLine(true);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edit.setHint(kind == RadioFilter.Kind.COUNTRY ? R.string.rf_search_country : kind == RadioFilter.Kind.LANGUAGE ? R.string.rf_search_language : R.string.rf_search_codec);
        edit.setHintTextColor(palette.fg3);
        edit.setTextColor(palette.fg);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(0, 46 * dp, 1);
        editLp.setMarginStart(8 * dp);
        field.addView(edit, editLp);

        ImageView clear = new ImageView(activity);
        clear.setImageResource(R.drawable.ms_close);
        clear.setImageTintList(ColorStateList.valueOf(palette.fg2));
        clear.setPadding(10 * dp, 10 * dp, 10 * dp, 10 * dp);
        clear.setBackground(Design.pressable(Design.pill(activity, Color.TRANSPARENT), palette));
        clear.setContentDescription(activity.getString(R.string.close));
        clear.setVisibility(View.GONE);
        // Clearing the text fires the watcher, which hides this button and rebuilds the rows.
        clear.setOnClickListener(v -> edit.setText(""));
        field.addView(clear, new LinearLayout.LayoutParams(40 * dp, 40 * dp));

        LinearLayout.LayoutParams fieldLp = new LinearLayout.LayoutParams(-1, -2);
        fieldLp.topMargin = 14 * dp;
        root.addView(field, fieldLp);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // No item animator, so the full notifyDataSetChanged rebuilds after each keystroke swap
        // rows without animation.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        list.setPadding(0, 6 * dp, 0, 0);
        // Up to 8 options wrap their content; more get a fixed height of 62% of the screen, e.g.
        // 2000 px becomes 1240 px. This is based on the full option count, so the height stays
        // fixed while filtering.
        int height = options.size() <= 8 ? LinearLayout.LayoutParams.WRAP_CONTENT : (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, height);
        listLp.topMargin = 6 * dp;
        root.addView(list, listLp);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit rebuilds rows from scratch from the full option list.
                query = editable.toString();

                clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                build();
            }
        });

        // rows must be filled before the loop below searches it for the selected option.
        build();

        int check = 0;

        // Only a match past index 7 causes a scroll. With the popular section, the header sits at
        // 0, up to 6 popular options at 1 to 6 and the second header at 7, so a popular copy of
        // the selection is skipped and its copy in the full list is used.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i) instanceof RadioFilter.Option && ((RadioFilter.Option) rows.get(i)).name.equals(selected) &&
                i > 7) {
                check = i;
                break;
            }

        // Puts the selected row 120 dp below the list's top.
        if (check > 0)
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(check, 120 * dp);

        dialog.setContentView(root);
        dialog.show();

        Window window = dialog.getWindow();

        if (window != null) {
            // The transparent window background lets the rounded sheet corners show; the window is
            // configured after show, behind a null check.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(-1, -2);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void build() {
        rows.clear();

        // The raw query goes to the filter, while the popular section below checks the trimmed
        // query.
        List<RadioFilter.Option> filtered = RadioFilter.filter(kind, options, query);
        boolean hasCounts = false;

        for (RadioFilter.Option option : options)
            if (option.count > 0) {
                hasCounts = true;
                break;
            }

        // The popular section needs a blank query, at least one option with a positive count and
        // more than 12 options. For example, 20 countries with counts and no query give a header,
        // the popular options, a second header, then all 20, so popular options appear twice.
        if (query.trim().isEmpty() && hasCounts && options.size() > 12) {
            rows.add(activity.getString(R.string.rf_popular));
            rows.addAll(RadioFilter.popular(options, POPULAR));
            rows.add(activity.getString(R.string.rf_all));
        }

        rows.addAll(filtered);

        // A query that matches nothing adds a single Object[] row carrying the query for the empty
        // message.
        if (filtered.isEmpty())
            rows.add(new Object[]{query});

        adapter.notifyDataSetChanged();
    }

    private static String capitalize(String text) {
        // Uppercases the first character and lowercases the rest, so "EN" becomes "En"; an empty
        // string is returned as is.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + (text.length() > 1 ? text.substring(1).toLowerCase() : "");
    }

    private TextView text(String text, int color, float sp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);

        return view;
    }

    /**
     * Reads the outer rows list directly, so it always reflects the latest build.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);

            // Anything that is neither a String nor an option, meaning the Object[] placeholder,
            // becomes EMPTY.
            return row instanceof String ? HEADER : row instanceof RadioFilter.Option ? ROW : EMPTY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (viewType == HEADER) {
                TextView text = text("", palette.fg3, 11.5f);
                text.setTypeface(Design.bold());
                text.setLetterSpacing(0.08f);
                text.setAllCaps(true);
                text.setPadding(4 * dp, 14 * dp, 4 * dp, 6 * dp);
                view = text;
            } else if (viewType == EMPTY) {
                TextView text = text("", palette.fg2, 14);
                text.setGravity(Gravity.CENTER);
                text.setPadding(16 * dp, 32 * dp, 16 * dp, 32 * dp);
                view = text;
            } else {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPaddingRelative(6 * dp, 6 * dp, 10 * dp, 6 * dp);

                TextView icon = text("", accent, 18);
                // Framework ids let onBindViewHolder find the child views, because the holder is
                // an anonymous subclass with no fields.
                icon.setId(android.R.id.icon);
                icon.setGravity(Gravity.CENTER);
                icon.setTypeface(Design.bold());
                icon.setSingleLine(true);
                icon.setBackground(Design.rounded(activity, palette.s2, 12));
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(icon, new LinearLayout.LayoutParams(40 * dp, 40 * dp));

                LinearLayout labels = new LinearLayout(activity);
                labels.setOrientation(LinearLayout.VERTICAL);

                TextView name = text("", palette.fg, 15);
                name.setId(android.R.id.text1);
                name.setTypeface(Design.medium());
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(name);

                TextView stations = text("", palette.fg2, 12);
                stations.setId(android.R.id.text2);
                labels.addView(stations);

                LinearLayout.LayoutParams labelsLp = new LinearLayout.LayoutParams(0, -2, 1);
                labelsLp.setMarginStart(12 * dp);
                labelsLp.setMarginEnd(8 * dp);
                row.addView(labels, labelsLp);

                ImageView check = new ImageView(activity);
                check.setId(android.R.id.checkbox);
                check.setImageResource(R.drawable.ms_check);
                check.setImageTintList(ColorStateList.valueOf(accent));
                check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(check, new LinearLayout.LayoutParams(22 * dp, 22 * dp));
                view = row;
            }

            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);

            // Only option rows get the small gap beneath them.
            if (viewType == ROW)
                lp.bottomMargin = 2 * dp;

            view.setLayoutParams(lp);

            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);

            if (row instanceof String) {
                ((TextView) holder.itemView).setText((String) row);
                return;
            }

            if (!(row instanceof RadioFilter.Option)) {
                ((TextView) holder.itemView).setText(activity.getString(R.string.rf_none, ((Object[]) row)[0]));
                return;
            }

            RadioFilter.Option option = (RadioFilter.Option) row;
            View view = holder.itemView;
            boolean selectedItem = option.name.equals(selected);

            String title = RadioFilter.display(kind, option.name);

            TextView icon = view.findViewById(android.R.id.icon);

            // Only countries try a flag from the option's code; an empty flag, for example from an
            // option with no remembered code, falls back to text initials.
            String flag = kind == RadioFilter.Kind.COUNTRY ? RadioFilter.flag(option.code) : "";

            if (!flag.isEmpty()) {
                icon.setText(flag);
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            } else {
                // Codecs keep up to 4 characters of the display title unchanged at 11 sp, so
                // "vorbis" shows "vorb". Countries and languages keep letters only, take the first
                // 2 and capitalize them at 14 sp, so "English" shows "En".
                String label = kind == RadioFilter.Kind.CODEC ? title : title.replaceAll("[^\\p{L}]", "");
                if (label.length() > (kind == RadioFilter.Kind.CODEC ? 4 : 2)) label = label.substring(0, kind == RadioFilter.Kind.CODEC ? 4 : 2);

                icon.setText(kind == RadioFilter.Kind.CODEC ? label : capitalize(label));
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, kind == RadioFilter.Kind.CODEC ? 11 : 14);
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(title);

            TextView stations = view.findViewById(android.R.id.text2);
            // Visibility is set in both cases because recycled holders may carry the state of a
            // previous row.
            stations.setVisibility(option.count > 0 ? View.VISIBLE : View.GONE);

            if (option.count > 0)
                stations.setText(activity.getResources().getQuantityString(R.plurals.rf_stations, option.count, NumberFormat.getIntegerInstance().format(option.count)));

            // INVISIBLE rather than GONE keeps the check's space, so labels line up whether or not
            // the row is selected.
            view.findViewById(android.R.id.checkbox).setVisibility(selectedItem ? View.VISIBLE : View.INVISIBLE);
            // The selected row gets a rounded 12% accent tint; other rows get a transparent
            // rounded background, both wrapped with press feedback.
            view.setBackground(Design.pressable(Design.rounded(activity, selectedItem ? DesignPalette.alpha(accent, 0.12f) : Color.TRANSPARENT, 14), palette));
            view.setSelected(selectedItem);
            // The spoken description joins the title with the station text when a count is shown.
            view.setContentDescription(title + (option.count > 0 ? ", " + stations.getText() : ""));

            view.setOnClickListener(v -> {
                // The dialog always closes on tap; tapping the already selected row, or a null
                // callback, only closes it without calling onPick.
                dialog.dismiss();

                if (!selectedItem && onPick != null) onPick.accept(option.name);
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
