/*
 * Manages colour skins: a fixed set of built-in skins plus user skins kept as one serialized
 * string under a single key in MusicService.localDataBase. Saving reads the look from the same
 * preference keys that applying writes, so a saved skin re-applies its stored colours, background
 * and dark flag. Names match case-insensitively, so saving or deleting replaces or removes any
 * skin with that name. Applying or resetting writes those keys, mirrors the colours into
 * Constants, then either recreates Main or repaints it and notifies the widget helper and the
 * music service. The methods that read or write the store return early when it is null.
 */
package managers.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import managers.data.StorageHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Skin;

public final class SkinManager {
    private static final String TAG = "SkinManager";
    /**
     * All custom skins live in this one value; every save and delete rewrites the whole list.
     */
    private static final String CUSTOM_SKINS_KEY = "custom_skins";

    private SkinManager() {
    }

    public static List<Skin> allSkins() {
        // Copied into a new list so adding the saved skins never changes the list that builtIns
        // returns; built-ins always come first.
        List<Skin> skins = new ArrayList<>(Skin.builtIns());
        skins.addAll(getSavedSkins());
        return skins;
    }

    public static List<Skin> getSavedSkins() {
        try {
            // An empty list rather than null, so callers can iterate without checks.
            if (MusicService.localDataBase == null) {
                return new ArrayList<>();
            }

            String savedSkins = MusicService.localDataBase.getString(CUSTOM_SKINS_KEY);
            // A parse failure lands in the catch and also yields an empty list.
            return Skin.deserializeList(savedSkins);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static Skin saveCurrentAsSkin(String name) {
        try {
            if (MusicService.localDataBase == null) {
                return null;
            }

            // 0 means dark here, matching applySkin's skin.dark ? 0 : 1.
            boolean dark = MusicService.localDataBase.getInt("main_theme_color") == 0;
            int primary = MusicService.localDataBase.getInt("primary_color");
            int media = MusicService.localDataBase.getInt("bottom_primary_color");
            int widget = MusicService.localDataBase.getInt("widget_primary_color");
            String background = MusicService.localDataBase.getString("background_image");

            // A null or blank name becomes "My Skin"; "  Ocean " is stored as "Ocean".
            Skin skin = new Skin(
                    name == null || name.trim().isEmpty() ? "My Skin" : name.trim(),
                    dark,
                    primary,
                    media,
                    widget,
                    background,
                    false
            );

            List<Skin> skins = getSavedSkins();
            List<Skin> next = new ArrayList<>();
            // Drops null entries and any skin with the same name in any case, so saving "ocean"
            // replaces "Ocean"; the new skin goes to the end of the list.
            for (Skin current : skins) {
                if (current != null && !current.name.equalsIgnoreCase(skin.name)) {
                    next.add(current);
                }
            }
            next.add(skin);

            MusicService.localDataBase.putString(CUSTOM_SKINS_KEY, Skin.serializeList(next));
            // The saved skin becomes the current one.
            MusicService.localDataBase.putString("current_skin_name", skin.name);
            return skin;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteSavedSkin(String name) {
        try {
            if (MusicService.localDataBase == null || name == null) {
                return;
            }

            List<Skin> skins = getSavedSkins();
            List<Skin> next = new ArrayList<>();
            for (Skin current : skins) {
                // The same case-insensitive filter as saving; null entries are removed as a side
                // effect.
                if (current != null && !current.name.equalsIgnoreCase(name)) {
                    next.add(current);
                }
            }

            MusicService.localDataBase.putString(CUSTOM_SKINS_KEY, Skin.serializeList(next));

            String currentSkinName = MusicService.localDataBase.getString("current_skin_name");
            // Deleting the current skin clears only its name; the colours it set stay in place.
            if (currentSkinName != null && currentSkinName.equalsIgnoreCase(name)) {
                MusicService.localDataBase.putString("current_skin_name", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores the app's original colours and background, then recreates the activity. */
    public static boolean resetToOriginalLook(final Main main) {
        try {
            if (main == null || MusicService.localDataBase == null) {
                return false;
            }

            // The same keys applySkin writes, with adaptive colours turned off there too.
            MusicService.localDataBase.putBoolean("adaptive_colors", false);
            MusicService.localDataBase.putInt("main_theme_color", 0);
            int defaultPrimary = ContextCompat.getColor(main, R.color.att_color);
            MusicService.localDataBase.putInt("primary_color", defaultPrimary);
            MusicService.localDataBase.putInt("bottom_primary_color", 0);
            MusicService.localDataBase.putInt("widget_primary_color", 0);
            MusicService.localDataBase.putString("background_image", "");
            MusicService.localDataBase.putString("current_skin_name", "");

            String defaultImg = MusicService.localDataBase.getString("default_image");
            // Cleared only when it is the cover generateSkinThumb writes, so an image under any
            // other file name stays.
            if (defaultImg != null && defaultImg.endsWith("432_default_image.jpg")) {
                MusicService.localDataBase.putString("default_image", "");
            }

            // Constants are updated before the notifications below, which run before the activity
            // is recreated.
            Constants.primaryColor = defaultPrimary;
            Constants.primaryBottomColor = 0;
            Constants.primaryWidgetColor = 0;

            IntentManager.startWidgetUiHelper(main, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
            IntentManager.startMusicServiceWithExtra(main, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
            main.recreate();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "resetToOriginalLook failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public static void applySkin(final Main main, final Skin skin) {
        try {
            if (main == null || skin == null || MusicService.localDataBase == null) {
                return;
            }

            // Read before the new values are written, to compare the old theme with the skin.
            boolean currentDark = MusicService.localDataBase.getInt("main_theme_color") == 0;
            // A flip between dark and light, or a non-blank background, forces a full recreate;
            // e.g. dark to dark with no background repaints in place.
            boolean needsRecreate = currentDark != skin.dark
                    || (skin.background != null && skin.background.trim().length() > 0);

            MusicService.localDataBase.putBoolean("adaptive_colors", false);
            MusicService.localDataBase.putInt("main_theme_color", skin.dark ? 0 : 1);
            MusicService.localDataBase.putInt("primary_color", skin.primary);
            MusicService.localDataBase.putInt("bottom_primary_color", skin.media);
            MusicService.localDataBase.putInt("widget_primary_color", skin.widget);
            MusicService.localDataBase.putString("background_image", skin.background == null ? "" : skin.background);
            MusicService.localDataBase.putString("current_skin_name", skin.name);

            Constants.primaryColor = skin.primary;
            Constants.primaryBottomColor = skin.media;
            Constants.primaryWidgetColor = skin.widget;

            // A failed cover draw is only logged; the skin still applies and default_image keeps
            // its old value.
            try {
                String defaultImg = generateSkinThumb(main, skin);
                if (defaultImg != null && defaultImg.trim().length() > 0) {
                    MusicService.localDataBase.putString("default_image", defaultImg);
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            if (needsRecreate) {
                main.recreate();
                return;
            }

            // In-place path: background, then colours, then the widget and the service, then the
            // menu.
            main.applyDefaultGradientBackground();
            main.setColors();
            IntentManager.startWidgetUiHelper(main, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
            IntentManager.startMusicServiceWithExtra(main, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
            try {
                // The menu may not exist yet, so its colours are refreshed only when it does.
                if (main.menuView != null) {
                    main.menuView.initColors();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(TAG, "applySkin failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Draws a gradient default-cover image with "432" for the selected skin and saves it.
     * Returns the stored path, or null on failure.
     */
    private static String generateSkinThumb(Context ctx, Skin skin) {
        try {
            // A 512 x 512 bitmap with alpha.
            int size = 512;
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);

            int start = skin.primary;
            int end;
            // The end colour is the media colour darkened 18% toward black, or, when media is 0,
            // the primary darkened 42%.
            if (skin.media != 0) {
                end = ColorUtils.blendARGB(skin.media, Color.BLACK, .18f);
            } else {
                end = ColorUtils.blendARGB(skin.primary, Color.BLACK, .42f);
            }

            Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient runs diagonally from the top-left corner to the bottom-right one.
            gradientPaint.setShader(new LinearGradient(0, 0, size, size, start, end, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, size, size, gradientPaint);

            Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(size * 0.02f);
            circlePaint.setColor(0x33FFFFFF);
            // A faint white ring: radius 0.33 x 512 is about 169 px, stroke 0.02 x 512 about 10
            // px.
            c.drawCircle(size / 2f, size / 2f, size * 0.33f, circlePaint);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            // Text is 0.27 x 512, about 138 px tall.
            textPaint.setTextSize(size * 0.27f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setShadowLayer(size * 0.02f, 0, size * 0.012f, 0x55000000);

            Rect bounds = new Rect();
            String pitch = "432";
            textPaint.getTextBounds(pitch, 0, pitch.length(), bounds);
            // exactCenterY is negative because the glyphs sit above the baseline, so subtracting
            // it centres them: a top of -100 and bottom of 0 give -50, so y = 256 + 50 = 306.
            float y = (size / 2f) - bounds.exactCenterY();
            c.drawText(pitch, size / 2f, y, textPaint);

            // This file name is the one resetToOriginalLook checks before clearing default_image.
            return StorageHelper.saveLocalImageToStorage("432_default_image.jpg", bmp);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
