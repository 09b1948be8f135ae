package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import managers.UI.ExtraViewThemeHandler;
import managers.data.TabsManager;

import objects.Constants;

import view.containers.ExtraViewContainer;

/**
 * The tab manager: every page of the main pager with a check box (shown or hidden) and up/down
 * arrows for its place. Saving stores the shown tabs in order through {@link TabsManager} and
 * recreates the screen so the pager is rebuilt. Without Pro only the Radio tab may be switched;
 * any other change opens the subscription view.
 */
public class TabsManagementView extends RelativeLayout {

    private ExtraViewContainer extraViewContainer;
    private View header;
    private View close;
    private TextView count;
    private LinearLayout list;
    private ProLabelView proLabel;

    /** All tabs in their current order, with whether each is shown. */
    private final List<Integer> order = new ArrayList<>();
    private final List<Boolean> shown = new ArrayList<>();

    public TabsManagementView(Context context) {
        super(context);
        init();
    }

    public TabsManagementView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_tabs_management, this);
        header = findViewById(R.id.header);
        close = findViewById(R.id.close);
        count = findViewById(R.id.tabs_header_count);
        LinearLayout content = findViewById(R.id.tabs_management_content);
        LinearLayout buttons = findViewById(R.id.tabs_management_buttons);

        TextView tip = new TextView(getContext());
        tip.setText(R.string.tabs_tip);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tip.setPadding(0, 0, 0, dp(10));
        content.addView(tip);

        proLabel = new ProLabelView(getContext());
        proLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        proLabel.setVisibility(TabsManager.isTabsProLocked() ? VISIBLE : GONE);

        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button reset = new Button(getContext());
        reset.setText(R.string.tabs_reset);
        Button cancel = new Button(getContext());
        cancel.setText(R.string.tabs_cancel);
        Button save = new Button(getContext());
        save.setText(R.string.tabs_save);
        for (Button b : new Button[]{cancel, reset, save}) {
            b.setAllCaps(false);
            buttons.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        loadTabs(TabsManager.getVisibleTabs(MusicService.localDataBase));
        buildRows();

        header.setBackgroundColor(Constants.primaryColor);
        try {
            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, header);
            ExtraViewThemeHandler.applyButtonGroupTheming(cancel, reset, save);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Added after the theming pass, which would recolour the badge's text.
        content.addView(proLabel, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        close.setOnClickListener(v -> hide());
        cancel.setOnClickListener(v -> hide());
        reset.setOnClickListener(v -> {
            loadTabs(TabsManager.getDefaultTabs());
            buildRows();
        });
        save.setOnClickListener(v -> save());
    }

    /** The shown tabs first, in their order, then the hidden ones in the default order. */
    private void loadTabs(List<Integer> visible) {
        order.clear();
        shown.clear();
        for (Integer type : visible) {
            order.add(type);
            shown.add(true);
        }
        for (Integer type : TabsManager.getAvailableTabs()) {
            if (!order.contains(type)) {
                order.add(type);
                shown.add(false);
            }
        }
    }

    private ArrayList<Integer> visibleTabs() {
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            if (shown.get(i)) out.add(order.get(i));
        }
        return out;
    }

    private void buildRows() {
        list.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            final int index = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(52));

            AppCompatCheckBox box = new AppCompatCheckBox(getContext());
            box.setChecked(shown.get(i));
            box.setText(TabsManager.getTabTitle(getContext(), order.get(i)));
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            box.setOnCheckedChangeListener((b, checked) -> {
                // The last shown tab cannot be hidden: the pager needs at least one page.
                if (!checked && visibleTabs().size() <= 1) {
                    b.setChecked(true);
                    return;
                }
                shown.set(index, checked);
                updateCount();
            });
            row.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            ImageButton up = arrow(android.R.drawable.arrow_up_float, R.string.tabs_move_up);
            up.setEnabled(i > 0);
            up.setAlpha(i > 0 ? 1f : 0.3f);
            up.setOnClickListener(v -> move(index, index - 1));
            row.addView(up);
            ImageButton down = arrow(android.R.drawable.arrow_down_float, R.string.tabs_move_down);
            down.setEnabled(i < order.size() - 1);
            down.setAlpha(i < order.size() - 1 ? 1f : 0.3f);
            down.setOnClickListener(v -> move(index, index + 1));
            row.addView(down);

            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        updateCount();
        // Rows are rebuilt after every move, so they take the panel's text colour each time.
        ExtraViewThemeHandler.applyTextTheming(list);
    }

    private ImageButton arrow(int drawable, int description) {
        ImageButton b = new ImageButton(getContext());
        b.setImageResource(drawable);
        b.setBackground(null);
        b.setContentDescription(getContext().getString(description));
        b.setMinimumWidth(dp(44));
        b.setMinimumHeight(dp(44));
        return b;
    }

    private void move(int from, int to) {
        if (to < 0 || to >= order.size()) return;
        Integer type = order.remove(from);
        Boolean visible = shown.remove(from);
        order.add(to, type);
        shown.add(to, visible);
        buildRows();
    }

    private void updateCount() {
        if (count != null) {
            count.setText(getContext().getString(R.string.tabs_count, visibleTabs().size(), order.size()));
        }
    }

    private void save() {
        try {
            ArrayList<Integer> toSave = visibleTabs();
            ArrayList<Integer> persisted = TabsManager.getVisibleTabs(MusicService.localDataBase);
            if (toSave.equals(persisted)) {
                hide();
                return;
            }
            if (TabsManager.isTabsProLocked() && !TabsManager.isRadioOnlyChange(persisted, toSave,
                    Constants.TYPE_FRAGMENT.RADIO.getValue())) {
                if (extraViewContainer != null) extraViewContainer.initSubscriptionView("tabs");
                return;
            }
            TabsManager.saveVisibleTabs(MusicService.localDataBase, toSave);
            hide();
            // The pages are built when the screen is created, so it is created again.
            Activity activity = scanForActivity(getContext());
            if (activity != null) activity.recreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hide() {
        if (extraViewContainer != null) extraViewContainer.hideView(close, this);
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        return null;
    }
}
