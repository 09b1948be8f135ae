package managers.UI;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import java.util.List;
import objects.Constants;
import objects.Skin;
import objects.SkinSelection;

public class AlertHelper {

    /**
     * Builds the skin picker from code as a two-column grid of skin cards, followed by a
     * save-current tile and a reset/close footer. Locked users are sent to the subscription view
     * from any paid tile. Any exception while building is printed and the popup is simply not
     * shown.
     */
    public static void showSkinsPopup(final Context context) {
        try {
            final Main main = findMain(context);
            // With no stored preference the dark theme is assumed
            boolean dark = MusicService.localDataBase == null || MusicService.localDataBase.getInt("main_theme_color") == 0;
            // Skins and saving are locked only when neither pro nor a subscription is active.
            final boolean locked = !Constants.proActivated && !Constants.subscriptionActivated;
            float density = context.getResources().getDisplayMetrics().density;

            int cardBg = dark ? 0xFF1F1730 : 0xFFF2ECF7;
            int stroke = dark ? 0xFF2C2340 : 0xFFE7DCEF;
            int textHi = dark ? 0xFFF4EEF8 : 0xFF1C1424;
            int textMid = dark ? 0xFFB6A9C6 : 0xFF5C4F6B;

            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            ScrollView scrollView = new ScrollView(context);
            scrollView.setVerticalScrollBarEnabled(false);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.bg_styled_popup);
            int pad = (int) (18 * density);
            root.setPadding(pad, pad, pad, pad);
            scrollView.addView(root);

            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.ic_palette);
            icon.setColorFilter(Color.WHITE);
            int iconSize = (int) (22 * density);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.setMarginEnd((int) (8 * density));
            titleRow.addView(icon, iconParams);

            TextView title = new TextView(context);
            title.setText(getStringByVersion(context, R.string.skins_title));
            title.setTextColor(Color.WHITE);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(16);
            titleRow.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(titleRow);

            TextView subtitle = new TextView(context);
            subtitle.setText(getStringByVersion(context, R.string.skins_subtitle));
            subtitle.setTextColor(Color.WHITE);
            subtitle.setAlpha(0.72f);
            subtitle.setTextSize(12);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subParams.topMargin = (int) (6 * density);
            subParams.bottomMargin = (int) (12 * density);
            root.addView(subtitle, subParams);

            List<Skin> skins = SkinManager.allSkins();
            // This is -1 when there is no stored data or the lookup throws, and then no card is
            // drawn as active.
            int activeIndex = currentSkinIndex(skins);
            LinearLayout row = null;

            // Two tiles per row; the extra last slot holds the "save current skin" tile
            for (int i = 0; i < skins.size() + 1; i++) {
                if (i % 2 == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowParams.bottomMargin = (int) (10 * density);
                    root.addView(row, rowParams);
                }

                View tile;
                // Index skins.size() is the extra slot added by the loop bound, so it is always
                // the save tile and never a skins.get call.
                if (i == skins.size()) {
                    tile = buildSaveSkinTile(context, density, cardBg, stroke, textHi, textMid, locked);
                    tile.setOnClickListener(v -> {
                        try {
                            dialog.dismiss();
                            if (locked) {
                                if (main != null && main.extraViewContainer != null) {
                                    main.extraViewContainer.initSubscriptionView("skins");
                                }
                            } else {
                                promptSaveCurrentSkin(context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    Skin skin = skins.get(i);
                    // A skin marked free stays usable even without pro or a subscription; every
                    // other skin is locked in that state.
                    boolean skinLocked = locked && !skin.free;
                    // Built-in skins get no delete action, so buildSkinCard adds no delete button
                    // for them.
                    Runnable deleteAction = skin.builtIn ? null : () -> {
                        try {
                            dialog.dismiss();
                            // The list is dismissed before the confirmation opens. Both confirm
                            // and cancel reopen the list, so after a deletion it is rebuilt
                            // without the removed skin.
                            showCompactStyledPopup(context, R.drawable.ic_delete, null,
                                    context.getString(R.string.skins_delete_title, skin.name),
                                    context.getString(R.string.skins_delete_message),
                                    context.getString(R.string.skins_delete),
                                    context.getString(android.R.string.cancel), () -> {
                                        SkinManager.deleteSavedSkin(skin.name);
                                        Toast.makeText(context, R.string.skins_deleted, Toast.LENGTH_SHORT).show();
                                        showSkinsPopup(context);
                                    }, () -> showSkinsPopup(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                    tile = buildSkinCard(context, density, skin, cardBg, stroke, textHi, textMid, skinLocked,
                            i == activeIndex, deleteAction);
                    // The delete icon has its own click listener, so tapping it runs the delete
                    // action and not this apply handler.
                    tile.setOnClickListener(v -> {
                        // A locked tile only routes to the subscription view and returns early, so
                        // a locked skin is never applied.
                        if (skinLocked) {
                            try {
                                dialog.dismiss();
                                if (main != null && main.extraViewContainer != null) {
                                    main.extraViewContainer.initSubscriptionView("skins");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        try {
                            dialog.dismiss();
                            // The skin is applied only when a Main can be found for this context,
                            // but the "applied" toast is shown in either case.
                            if (main != null) {
                                SkinManager.applySkin(main, skin);
                            }
                            Toast.makeText(context, context.getString(R.string.skin_applied, skin.name),
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                // When the skin count is even, the save tile opens a new row alone; it wraps its
                // height instead of matching the row, because there is no sibling to match.
                boolean lonelySaveTile = (i == skins.size()) && (i % 2 == 0);
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                        0, lonelySaveTile ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // Tiles at even i sit on the left and get a 5dp end margin, and odd ones get a 5dp
                // start margin, which leaves a 10dp gap between the two columns.
                tileParams.setMarginStart((int) ((i % 2 == 0 ? 0 : 5) * density));
                tileParams.setMarginEnd((int) ((i % 2 == 0 ? 5 : 0) * density));
                tile.setLayoutParams(tileParams);
                row.addView(tile);

                // The weighted spacer takes the empty second half of the row, so the lone save
                // tile stays at half width like every other tile instead of stretching across.
                if (lonelySaveTile) {
                    View spacer = new View(context);
                    row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
                }
            }

            View footer = LayoutInflater.from(context).inflate(R.layout.view_skins_footer, root, false);
            LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footParams.topMargin = (int) (6 * density);
            root.addView(footer, footParams);

            android.widget.TextView resetButton = footer.findViewById(R.id.skins_reset);
            android.widget.TextView closeButton = footer.findViewById(R.id.skins_close);
            resetButton.setText(getStringByVersion(context, R.string.skins_reset));
            closeButton.setText(getStringByVersion(context, R.string.close));
            ExtraViewThemeHandler.applyButtonGroupTheming(resetButton, null, closeButton, true);

            resetButton.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    showCompactStyledPopup(context, R.drawable.ic_palette, null,
                            getStringByVersion(context, R.string.skins_reset_title),
                            getStringByVersion(context, R.string.skins_reset_message),
                            getStringByVersion(context, R.string.skins_reset),
                            context.getString(android.R.string.cancel), () -> {
                                // The reset toast appears only when a Main exists and
                                // resetToOriginalLook reports success. Cancelling passes null, so
                                // the list is not reopened after reset.
                                if (main != null && SkinManager.resetToOriginalLook(main)) {
                                    Toast.makeText(context, R.string.skins_reset_done, Toast.LENGTH_SHORT).show();
                                }
                            }, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            closeButton.setOnClickListener(v -> dialog.dismiss());

            dialog.setView(scrollView);
            dialog.setCancelable(true);
            // The width is adjusted on the Dialog that show() returns, so it runs only after the
            // dialog exists.
            Dialog shownDialog = dialog.show();
            // This runs after show() so that it acts on a window that is already laid out.
            applyWideDialogWidth(context, shownDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one skin card: a preview showing sample text in the primary color, three swatches
     * (primary, media and widget), and a name row. The name row holds a PRO badge when the skin is
     * locked, or a check mark when it is active; locked takes precedence over active. A delete
     * button is added only when deleteAction is non-null.
     */
    private static View buildSkinCard(Context context, float density, Skin skin, int cardBg, int stroke,
            int textHi, int textMid, boolean locked, boolean active, final Runnable deleteAction) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(cardBg);
        // The active card is outlined in the skin's own primary color, and the others use the
        // neutral stroke.
        cardBackground.setStroke((int) (1 * density), active ? skin.primary : stroke);
        cardBackground.setCornerRadius(14 * density);
        card.setBackground(cardBackground);
        card.setClickable(true);
        card.setFocusable(true);
        int pad = (int) (10 * density);
        card.setPadding(pad, pad, pad, pad);

        FrameLayout previewFrame = new FrameLayout(context);
        GradientDrawable frameBackground = new GradientDrawable();
        // The preview background follows the skin's dark flag, not the current app theme, so each
        // card previews the skin as it would look.
        frameBackground.setColor(skin.dark ? 0xFF0D0A11 : 0xFFFFFFFF);
        frameBackground.setCornerRadius(10 * density);
        previewFrame.setBackground(frameBackground);
        card.addView(previewFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (58 * density)));

        TextView sample = new TextView(context);
        sample.setText("432");
        sample.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        sample.setTextSize(16);
        sample.setTextColor(skin.primary);
        FrameLayout.LayoutParams sampleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sampleParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        sampleParams.setMarginStart(pad);
        sample.setLayoutParams(sampleParams);
        previewFrame.addView(sample);

        LinearLayout swatches = new LinearLayout(context);
        swatches.setOrientation(LinearLayout.HORIZONTAL);
        swatches.setGravity(android.view.Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams swatchesParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        swatchesParams.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
        swatchesParams.setMarginEnd(pad);
        swatches.setLayoutParams(swatchesParams);
        int[] colors = {skin.primary, skin.media, skin.widget};
        for (int color : colors) {
            View dot = new View(context);
            GradientDrawable dotBackground = new GradientDrawable();
            dotBackground.setShape(GradientDrawable.OVAL);
            dotBackground.setColor(color);
            dotBackground.setStroke((int) (1 * density), 0x33FFFFFF);
            dot.setBackground(dotBackground);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                    (int) (14 * density), (int) (14 * density));
            dotParams.setMarginStart((int) (4 * density));
            dot.setLayoutParams(dotParams);
            swatches.addView(dot);
        }
        previewFrame.addView(swatches);

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameRowParams.topMargin = (int) (8 * density);
        card.addView(nameRow, nameRowParams);

        TextView name = new TextView(context);
        name.setText(skin.name);
        name.setTextColor(textHi);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextSize(12.5f);
        name.setMaxLines(1);
        nameRow.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (locked) {
            TextView badge = new TextView(context);
            badge.setText(context.getString(R.string.pro));
            badge.setAllCaps(true);
            badge.setTextColor(0xFFE7B84B);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setTextSize(9);
            badge.setLetterSpacing(0.08f);
            int badgePadV = (int) (2 * density);
            int badgePadH = (int) (7 * density);
            badge.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(0x33E7B84B);
            badgeBackground.setStroke((int) (1 * density), 0x88E7B84B);
            // A large radius is clamped by the drawable, which turns the badge into a pill shape
            // at any height.
            badgeBackground.setCornerRadius(999 * density);
            badge.setBackground(badgeBackground);
            nameRow.addView(badge);
        } else if (active) {
            ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_check);
            check.setColorFilter(skin.primary);
            int checkSize = (int) (16 * density);
            nameRow.addView(check, new LinearLayout.LayoutParams(checkSize, checkSize));
        }

        if (deleteAction != null) {
            ImageView delete = new ImageView(context);
            delete.setImageResource(R.drawable.ic_delete);
            delete.setColorFilter(textMid);
            int delPad = (int) (7 * density);
            delete.setPadding(delPad, delPad, delPad, delPad);
            delete.setBackgroundResource(R.drawable.bg_eq_chip);
            delete.setContentDescription(context.getString(R.string.skins_delete_cd, skin.name));
            delete.setOnClickListener(v -> deleteAction.run());
            int deleteSize = (int) (30 * density);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(deleteSize, deleteSize);
            deleteParams.setMarginStart((int) (6 * density));
            nameRow.addView(delete, deleteParams);
        }

        return card;
    }

    /**
     * Builds the save-current tile. It has no active state and no delete action, and shows a PRO
     * badge only when locked.
     */
    private static View buildSaveSkinTile(Context context, float density, int cardBg, int stroke,
            int textHi, int textMid, boolean locked) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(cardBg);
        cardBackground.setStroke((int) (1 * density), stroke);
        cardBackground.setCornerRadius(14 * density);
        card.setBackground(cardBackground);
        card.setClickable(true);
        card.setFocusable(true);
        card.setContentDescription(getStringByVersion(context, R.string.skins_save_current));
        int pad = (int) (10 * density);
        card.setPadding(pad, pad, pad, pad);

        FrameLayout previewFrame = new FrameLayout(context);
        GradientDrawable previewBackground = new GradientDrawable();
        previewBackground.setColor(0x0FFFFFFF);
        previewBackground.setCornerRadius(10 * density);
        // The dashed outline keeps the RGB of the current primary color but forces its alpha to
        // 0xAA. For example, 0xFF6A3DE8 becomes 0xAA6A3DE8.
        previewBackground.setStroke((int) (1.5f * density), (Constants.primaryColor & 0x00FFFFFF) | 0xAA000000,
                6 * density, 4 * density);
        previewFrame.setBackground(previewBackground);
        card.addView(previewFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (58 * density)));

        TextView plus = new TextView(context);
        plus.setText("+");
        plus.setGravity(android.view.Gravity.CENTER);
        plus.setTextColor(0xFFFFFFFF);
        plus.setTypeface(null, Typeface.BOLD);
        plus.setTextSize(18);
        plus.setIncludeFontPadding(false);
        GradientDrawable plusBackground = new GradientDrawable();
        plusBackground.setShape(GradientDrawable.OVAL);
        plusBackground.setColor(Constants.primaryColor);
        plus.setBackground(plusBackground);
        int plusSize = (int) (30 * density);
        previewFrame.addView(plus, new FrameLayout.LayoutParams(
                plusSize, plusSize, android.view.Gravity.CENTER));

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameRowParams.topMargin = (int) (8 * density);
        card.addView(nameRow, nameRowParams);

        TextView name = new TextView(context);
        name.setText(getStringByVersion(context, R.string.skins_save_current));
        name.setTextColor(textHi);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextSize(12.5f);
        // Two lines are allowed here because the label is fixed text that may wrap, while skin
        // names are limited to one line.
        name.setMaxLines(2);
        nameRow.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (locked) {
            TextView badge = new TextView(context);
            badge.setText(context.getString(R.string.pro));
            badge.setAllCaps(true);
            badge.setTextColor(0xFFE7B84B);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setTextSize(9);
            badge.setLetterSpacing(0.08f);
            int badgePadV = (int) (2 * density);
            int badgePadH = (int) (7 * density);
            badge.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(0x33E7B84B);
            badgeBackground.setStroke((int) (1 * density), 0x88E7B84B);
            badgeBackground.setCornerRadius(999 * density);
            badge.setBackground(badgeBackground);
            nameRow.addView(badge);
        }

        return card;
    }

    /**
     * Returns the index of the skin matching the stored theme state, or -1 when there is no local
     * database or when reading it throws. The dark flag passed on is true when main_theme_color is
     * 0, the same rule showSkinsPopup uses to choose its palette.
     */
    private static int currentSkinIndex(List<Skin> skins) {
        try {
            if (MusicService.localDataBase == null) return -1;
            return SkinSelection.currentIndex(
                    skins,
                    MusicService.localDataBase.getInt("main_theme_color") == 0,
                    MusicService.localDataBase.getInt("primary_color"),
                    MusicService.localDataBase.getInt("bottom_primary_color"),
                    MusicService.localDataBase.getInt("widget_primary_color"),
                    MusicService.localDataBase.getBoolean("adaptive_colors"),
                    MusicService.localDataBase.getString("current_skin_name"));
        } catch (Exception e) {
            return -1;
        }
    }

}
