/*
 * Builds the theme rows of the side menu: skins, light or dark mode, adaptive colours, three
 * colour pickers and two image choosers. Views that show stored state are kept in fields, and
 * updateState refreshes them from MusicService.localDataBase and the colours in Constants. The
 * adaptive colours flag ties the rows together: while it is on, the colour rows ignore clicks and
 * are dimmed. Several click handlers cast context to Main, so the section is built to live inside
 * that activity.
 */
package view.custom.menu.sections;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.AlertHelper;
import managers.UI.Design;

import objects.Constants;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Theme menu section: skins, light or dark theme, adaptive colours (Pro), the main, player and
 * widget colours, the background image and the default cover image.
 */
public class ThemeMenuSection extends BaseMenuSection {

    /**
     * Accent colour of the skins rail row, ARGB with full alpha.
     */
    private static final int CORAL = 0xFFF26B5B;

    private TextView themeText;
    private ImageView themeImage;
    private SwitchCompat adaptiveSwitch;
    private ProLabelView adaptiveProLabel;
    /**
     * The colour rows are kept so updateColors can dim them together.
     */
    private View colorRow, bottomColorRow, widgetColorRow;
    private ImageView colorImage, bottomColorImage, widgetColorImage;
    private ImageView backImageThumb, defaultImageThumb;

    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.THEME;
    }

    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // The order of these calls is the order of the rows in the section.
        createSkinsOption(container);
        createThemeOption(inflater, container);
        createAdaptiveColorsToggle(inflater, container);
        createColorOptions(inflater, container);
        createBackgroundImageOption(inflater, container);
        createDefaultImageOption(inflater, container);
    }

    /** Rail row that opens the skins picker. */
    private void createSkinsOption(LinearLayout container) {
        // Being locked only adds the Pro badge; the click still closes the menu and opens the
        // skins popup.
        boolean locked = !Constants.isProEntitled();
        featureRow(container, Feature.RAIL, 0,
                getStringByVersion(R.string.skins_title),
                getStringByVersion(R.string.skins_subtitle),
                locked ? context.getString(R.string.pro) : null,
                CORAL, v -> {
                    closeMenu();
                    AlertHelper.showSkinsPopup(context);
                });
    }

    private void createThemeOption(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        themeText = item.findViewById(R.id.menu_text);
        TextView tip = item.findViewById(R.id.menu_tip);
        themeImage = item.findViewById(R.id.menu_image);
        // The shared image row layout carries a Pro label that the theme row does not use.
        hideProLabel(item);
        tip.setText(getStringByVersion(R.string.theme_mode_tip));
        // Sets the row text and swatch from the stored theme before the row is shown.
        updateTheme();
        // The theme is switched and the screen recreated at once.
        item.setOnClickListener(v -> AlertHelper.changeThemeQuestion(
                new WeakReference<>((Main) context), themeText));
        container.addView(item);
    }

    private void createAdaptiveColorsToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        adaptiveSwitch = item.findViewById(R.id.menu_switch);
        TextView tip = item.findViewById(R.id.menu_tip);
        tip.setText(getStringByVersion(R.string.adaptive_colors_tip));

        // The row and the PRO label share a wrapper, so the label can lie over the row.
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(item.getLayoutParams());
        item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adaptiveProLabel = new ProLabelView(context);
        adaptiveProLabel.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.addView(item);
        layout.addView(adaptiveProLabel);

        // Sets the switch state and the Pro label visibility before the row is attached.
        updateAdaptive();
        adaptiveSwitch.setOnClickListener(v -> {
            if (!Constants.isProEntitled()) {
                // Nothing is stored; the switch is put back from the stored value.
                updateAdaptive();
                closeMenu();
                if (extraViewContainer != null) extraViewContainer.initSubscriptionView("adaptive_colors");
                return;
            }
            try {
                // The stored value is flipped rather than read from the switch, so screen and
                // store cannot drift apart here.
                boolean on = !MusicService.localDataBase.getBoolean("adaptive_colors");
                MusicService.localDataBase.putBoolean("adaptive_colors", on);
                // On: the colours follow the current song. Off: the stored colours are loaded and
                // applied again.
                if (on) {
                    ((Main) context).decideLayoutColorsAccordingToSong();
                } else {
                    // The stored colours come back.
                    ((Main) context).initColors();
                    ((Main) context).setColors();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After either branch, the switch text and the swatches with their dimming are brought
            // in line with the new value.
            updateAdaptive();
            updateColors();
        });
        container.addView(layout);
    }

    private void createColorOptions(LayoutInflater inflater, LinearLayout container) {
        View color = inflater.inflate(R.layout.menu_item_with_image, container, false);
        colorRow = color;
        colorImage = bindImageRow(color, R.string.select_color, R.string.select_color_tip);
        color.setOnClickListener(v -> {
            // The colours are picked by hand only while adaptive colours are off.
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                AlertHelper.showColorPicker(context);
            }
        });
        container.addView(color);

        View bottom = inflater.inflate(R.layout.menu_item_with_image, container, false);
        bottomColorRow = bottom;
        bottomColorImage = bindImageRow(bottom, R.string.select_bottom_color, R.string.select_bottom_color_tip);
        bottom.setOnClickListener(v -> {
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                AlertHelper.showBottomColorPicker(context, bottomColorImage);
            }
        });
        container.addView(bottom);

        View widget = inflater.inflate(R.layout.menu_item_with_image, container, false);
        widgetColorRow = widget;
        widgetColorImage = bindImageRow(widget, R.string.select_widget_color, R.string.select_widget_color_tip);
        widget.setOnClickListener(v -> {
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                AlertHelper.showWidgetColorPicker(context, widgetColorImage);
            }
        });
        container.addView(widget);
        // Called only after all three rows exist, because updateColors checks just colorImage and
        // then uses the other swatches and rows.
        updateColors();
    }

    private void createBackgroundImageOption(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        backImageThumb = bindImageRow(item, R.string.select_background, R.string.background_image_tip);
        item.setOnClickListener(v -> AlertHelper.changeBackgroundImageQuestion(context, backImageThumb));
        container.addView(item);
    }

    private void createDefaultImageOption(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_with_image, container, false);
        defaultImageThumb = bindImageRow(item, R.string.select_thumb, R.string.default_image_tip);
        item.setOnClickListener(v -> AlertHelper.changeDefaultImageQuestion(
                new WeakReference<>((Main) context), defaultImageThumb));
        container.addView(item);
    }

    /** Sets the texts of an image row and returns its image. */
    private ImageView bindImageRow(View item, int titleRes, int tipRes) {
        ((TextView) item.findViewById(R.id.menu_text)).setText(getStringByVersion(titleRes));
        ((TextView) item.findViewById(R.id.menu_tip)).setText(getStringByVersion(tipRes));
        hideProLabel(item);
        return item.findViewById(R.id.menu_image);
    }

    private static void hideProLabel(View item) {
        View pro = item.findViewById(R.id.menu_pro_label);
        if (pro != null) pro.setVisibility(View.GONE);
    }

    /** The stored image, or the placeholder tile when none is stored. */
    private void loadThumb(ImageView thumb, String key, int placeholder) {
        // The thumbnail is null until the section is built, so updateState may run earlier without
        // failing.
        if (thumb == null) return;
        try {
            String path = MusicService.localDataBase.getString(key);
            // A null or empty path shows the placeholder tile instead.
            if (path != null && path.length() > 0) {
                // Background and padding are cleared and the image is cropped to fill the view.
                thumb.setBackground(null);
                thumb.setPadding(0, 0, 0, 0);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A new signature on every load, so a replaced file at the same path is read
                // again.
                Glide.with(context).load(path).error(placeholder)
                        .signature(new ObjectKey(System.currentTimeMillis())).into(thumb);
            } else {
                iconTile(thumb, placeholder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTheme() {
        if (themeText == null) return;
        // A stored 0 means dark, and the row offers the opposite theme; its swatch shows the light
        // background while dark and the dark one while light.
        boolean dark = MusicService.localDataBase.getInt("main_theme_color") == 0;
        themeText.setText(getStringByVersion(dark ? R.string.switch_to_light_theme : R.string.switch_to_dark_theme));
        if (themeImage != null) {
            themeImage.setImageDrawable(swatch(ContextCompat.getColor(context,
                    dark ? android.R.color.background_light : android.R.color.background_dark)));
        }
    }

    private void updateAdaptive() {
        if (adaptiveSwitch == null) return;
        boolean on = MusicService.localDataBase.getBoolean("adaptive_colors");
        adaptiveSwitch.setChecked(on);
        adaptiveSwitch.setText(getStringByVersion(on ? R.string.adaptive_color_on : R.string.adaptive_color_off));
        if (adaptiveProLabel != null) {
            // The Pro label covers the row only for users who are not entitled.
            adaptiveProLabel.setVisibility(Constants.isProEntitled() ? View.GONE : View.VISIBLE);
        }
    }

    /** Swatches of the current colours; the rows are dimmed while adaptive colours drive them. */
    private void updateColors() {
        if (colorImage == null) return;
        boolean adaptive = MusicService.localDataBase.getBoolean("adaptive_colors");
        // OR with 0xFF000000 forces full alpha, so 0x00123456 is drawn as 0xFF123456.
        int primary = Constants.primaryColor | 0xFF000000;
        colorImage.setImageDrawable(swatch(primary));
        // A stored 0 counts as unset and falls back to the primary swatch; opaque black is nonzero
        // and is shown as black.
        bottomColorImage.setImageDrawable(swatch(Constants.primaryBottomColor != 0
                ? Constants.primaryBottomColor | 0xFF000000 : primary));
        widgetColorImage.setImageDrawable(swatch(Constants.primaryWidgetColor != 0
                ? Constants.primaryWidgetColor | 0xFF000000 : primary));
        float alpha = adaptive ? 0.5f : 1f;
        colorRow.setAlpha(alpha);
        bottomColorRow.setAlpha(alpha);
        widgetColorRow.setAlpha(alpha);
    }

    private GradientDrawable swatch(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        // The stroke is at least 1 px even when 1 dp rounds down to 0, drawn in translucent white.
        d.setStroke(Math.max(1, Design.dpi(context, 1f)), 0x33FFFFFF);
        // 24 dp becomes the drawable's intrinsic size, for example 72 px at density 3.
        int size = Design.dpi(context, 24f);
        d.setSize(size, size);
        return d;
    }

    @Override
    public void updateState() {
        // Each refresh runs in order; an exception is printed and skips the refreshes after it.
        try {
            updateTheme();
            updateAdaptive();
            updateColors();
            // Each image key has its own placeholder when no path is stored.
            loadThumb(backImageThumb, "background_image", R.drawable.ms_image);
            loadThumb(defaultImageThumb, "default_image", R.drawable.ms_music_note_fill);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.theme_menu_header;
    }
}
