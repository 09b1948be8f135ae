package managers.UI;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import managers.background.ArtistArtFetcher;
import managers.data.StorageHelper;
import managers.other.IntentManager;
import objects.Constants;
import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.Tag;
import view.custom.ColorPreviewView;
import view.custom.MetaDataView;
import view.custom.menu.BaseMenuSection;

public class AlertHelper {

    private static String TAG = AlertHelper.class.getName();

    /** Palette swatches shown in the color picker dialog. */
    private static final int[] PICKER_SWATCHES = {
            -3726156, -1292135, -2414729, -770210, -1096636, -429290,
            -680437, -1591221, -8074218, -13652362, -15419226, -12004916,
            -16337196, -13728034, -12877066, -9675545, -7643914, -7629402 };

    /**
     * Shows the styled color picker: a colour wheel, lightness slider and a live
     * preview plus quick-pick swatches and an expandable custom section. The chosen
     * colour is passed to {@code onApply}.
     */
    public static void showStyledColorPicker(final Context context, String title, String subtitle,
                                             final int initialColor, final IntConsumer onApply) {
        try {
            final float dp = context.getResources().getDisplayMetrics().density;
            // A missing database or a stored theme value of 0 both count as the dark theme.
            final boolean isDark = MusicService.localDataBase == null
                    || MusicService.localDataBase.getInt("main_theme_color") == 0;
            LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.view_color_picker, null);
            ((TextView) dialogView.findViewById(R.id.color_title)).setText(title);
            TextView subtitleView = dialogView.findViewById(R.id.color_subtitle);
            if (subtitle == null || subtitle.trim().isEmpty()) subtitleView.setVisibility(View.GONE);
            else subtitleView.setText(subtitle);

            final ColorPreviewView preview = dialogView.findViewById(R.id.color_preview);
            preview.setDark(isDark);
            preview.setMark("432");
            final TextView hex = dialogView.findViewById(R.id.color_hex);
            final ColorPickerView wheel = dialogView.findViewById(R.id.color_wheel);
            final LightnessSlider lightness = dialogView.findViewById(R.id.color_lightness);
            wheel.setLightnessSlider(lightness);

            // Forcing the alpha byte to 0xFF makes every selected colour fully opaque, so swatch,
            // wheel and slider colours compare equal whenever their RGB parts match. A zero
            // initial colour counts as "unset" and falls back to the primary colour.
            final int[] selected = {(initialColor != 0 ? initialColor : Constants.primaryColor) | 0xFF000000};
            final List<View> rings = new ArrayList<>();
            final int[] swatchColors = new int[PICKER_SWATCHES.length];
            // The sync step is held in a one-slot array so the click and touch lambdas declared
            // below can call it; it must be assigned before any listener can fire.
            final Runnable[] sync = new Runnable[1];
            // Redraws the preview, hex label and swatch rings from selected[0]. Only the swatch
            // whose opaque colour equals the selection shows its ring; any other colour clears
            // every ring.
            sync[0] = () -> {
                preview.setColor(selected[0]);
                // Masking with 0xFFFFFF drops the alpha byte, so the label always shows six hex
                // digits, for example 0xFF3F51B5 gives "#3F51B5".
                hex.setText(String.format(Locale.US, "#%06X", 0xFFFFFF & selected[0]));
                for (int i = 0; i < rings.size(); i++) {
                    rings.get(i).setSelected((swatchColors[i] | 0xFF000000) == selected[0]);
                    rings.get(i).setAlpha(rings.get(i).isSelected() ? 1f : 0f);
                }
            };

            LinearLayout swatchRows = dialogView.findViewById(R.id.color_swatches);
            LinearLayout row = null;
            for (int i = 0; i < PICKER_SWATCHES.length; i++) {
                // Starts a new horizontal row every six swatches, so the eighteen palette entries
                // make three rows. Only rows after the first get a 10dp top margin.
                if (i % 6 == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) rp.topMargin = (int) (10 * dp);
                    swatchRows.addView(row, rp);
                }
                final int c = PICKER_SWATCHES[i];
                // swatchColors is filled in the same order as rings, which lets sync pair
                // rings.get(i) with swatchColors[i] by index.
                swatchColors[i] = c;
                FrameLayout cell = new FrameLayout(context);
                cell.setClickable(true);
                cell.setFocusable(true);
                cell.setContentDescription(String.format(Locale.US, "#%06X", 0xFFFFFF & c));
                int size = (int) (38 * dp);

                View ring = new View(context);
                GradientDrawable rd = new GradientDrawable();
                rd.setShape(GradientDrawable.OVAL);
                rd.setColor(0x00000000);
                rd.setStroke((int) (2 * dp), 0xFFFFFFFF);
                ring.setBackground(rd);
                // The ring starts hidden, and sync shows it only on the swatch that matches the
                // selection.
                ring.setAlpha(0f);
                rings.add(ring);

                View dot = new View(context);
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(c);
                dot.setBackground(gd);
                // The dot sits 5dp inside the 38dp ring on every side, so it is 28dp across and
                // the 2dp ring stroke is left visible around it.
                int inset = (int) (5 * dp);
                FrameLayout.LayoutParams ringLp = new FrameLayout.LayoutParams(
                        size, size, Gravity.CENTER);
                FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
                        size - 2 * inset, size - 2 * inset, Gravity.CENTER);
                cell.addView(ring, ringLp);
                cell.addView(dot, dotLp);

                cell.setOnClickListener(v -> {
                    // Picking a swatch also moves the wheel so both show the same colour. A
                    // failure while moving the wheel is caught so the preview still updates.
                    selected[0] = c | 0xFF000000;
                    try {
                        wheel.setInitialColor(selected[0]);
                        wheel.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sync[0].run();
                });
                // A zero width with weight 1 spreads the six cells evenly across the row.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, size, 1f);
                row.addView(cell, cp);
            }

            final View customSection = dialogView.findViewById(R.id.color_custom_section);
            final TextView customToggle = dialogView.findViewById(R.id.color_custom_toggle);
            customToggle.setOnClickListener(v -> {
                // The custom section toggles between VISIBLE and GONE, and the arrow icon is
                // changed to match the new state.
                boolean open = customSection.getVisibility() != View.VISIBLE;
                customSection.setVisibility(open ? View.VISIBLE : View.GONE);
                customToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        open ? R.drawable.ic_expand_less : R.drawable.ic_expand_more, 0);
            });

            // The wheel is seeded with the opaque starting colour before its listener is attached.
            wheel.setInitialColor(selected[0]);
            wheel.addOnColorSelectedListener(color -> {
                selected[0] = color | 0xFF000000;
                sync[0].run();
            });
            // The slider changes the wheel's colour after the touch is handled, so read it on the next frame.
            lightness.setOnTouchListener((v, e) -> {
                v.post(() -> {
                    selected[0] = wheel.getSelectedColor() | 0xFF000000;
                    sync[0].run();
                });
                // Returning false leaves the touch event to the slider, so it still moves.
                return false;
            });

            Button negative = dialogView.findViewById(R.id.color_cancel);
            Button positive = dialogView.findViewById(R.id.color_apply);
            ExtraViewThemeHandler.applyButtonGroupTheming(negative, null, positive, true);
            negative.setOnClickListener(v -> dialog.dismiss());
            // The dialog is dismissed before onApply runs, and a null onApply is allowed. An
            // exception thrown by the callback is caught here.
            positive.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    if (onApply != null) onApply.accept(selected[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Runs sync once before the dialog is shown, so the preview, hex label and rings
            // reflect the initial colour.
            sync[0].run();
            dialog.setView(dialogView);
            dialog.setCancelable(true);
            Dialog shown = dialog.show();
            applyStandardDialogWidth(context, shown);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showColorPicker(final Context context) {
        showStyledColorPicker(context, getStringByVersion(context, R.string.select_color),
                getStringByVersion(context, R.string.select_color_tip), Constants.primaryColor, color -> {
                    MusicService.localDataBase.putInt("primary_color", color);
                    Constants.primaryColor = color;
                    // The bottom colour follows the primary colour only while it is still unset
                    // (0). Once a bottom colour is chosen, it is kept.
                    if (MusicService.localDataBase.getInt("bottom_primary_color") == 0) {
                        MusicService.localDataBase.putInt("bottom_primary_color", color);
                        Constants.primaryBottomColor = Constants.primaryColor;
                    }
                    ((Main) context).setColors();
                });
    }

    public static void showBottomColorPicker(final Context context, final ImageView bottomColorImage) {
        // Falls back to the primary colour while no bottom colour has been set (stored as 0).
        int base = Constants.primaryBottomColor != 0 ? Constants.primaryBottomColor : Constants.primaryColor;
        showStyledColorPicker(context, getStringByVersion(context, R.string.select_bottom_color),
                getStringByVersion(context, R.string.select_bottom_color_tip), base, color -> {
                    MusicService.localDataBase.putInt("bottom_primary_color", color);
                    Constants.primaryBottomColor = color;
                    // Activity colours are refreshed only for a non-zero colour. Because the
                    // picker always returns opaque colours, this check always passes when the
                    // value comes from this dialog.
                    if (color != 0) ((Main) context).setColors();
                });
    }

    public static void showWidgetColorPicker(final Context context, final ImageView widgetColorImage) {
        // Falls back to the primary colour while no widget colour has been set (0).
        int base = Constants.primaryWidgetColor != 0 ? Constants.primaryWidgetColor : Constants.primaryColor;
        showStyledColorPicker(context, getStringByVersion(context, R.string.select_widget_color),
                getStringByVersion(context, R.string.select_widget_color_tip), base, color -> {
                    MusicService.localDataBase.putInt("widget_primary_color", color);
                    Constants.primaryWidgetColor = color;
                    // The widget helper and the music service are told to refresh only after the
                    // new colour has been stored and applied to the preview image.
                    if (color != 0) {
                        widgetColorImage.setColorFilter(color);
                        IntentManager.startWidgetUiHelper(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
                        IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue());
                    }
                });
    }

    /**
     * Both buttons store the new primary colour. One finishes the Main activity; the other keeps
     * it open and appends a restart note to colorText.
     */
    public static void changeColorQuestion(final Context context, final int color, final TextView colorText) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getStringByVersion(context, R.string.color_change_question))
                    .setPositiveButton(getStringByVersion(context, R.string.theme_exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MusicService.localDataBase.putInt("primary_color", color);
                            ((Main) context).finish();
                            dialog.cancel();
                        }
                    }).setNegativeButton(getStringByVersion(context, R.string.theme_stay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PlayerUiHelper.showSpecialToast(context, "Color will be changed after restart", Toast.LENGTH_SHORT);
                            MusicService.localDataBase.putInt("primary_color", color);
                            colorText.setText(colorText.getText() + "(Restart...)");
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Player colours are applied after show(), once the dialog's views exist.
            applyPlayerColorToDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The gallery action starts image picking with request code 27786. The clear action resets the
     * tile icon, empties the stored background path and restores the default gradient.
     */
    public static void changeBackgroundImageQuestion(final Context context, final ImageView backThumbImage) {
        try {
            AlertHelper.showImageChooserPopup(context,
                    backThumbImage != null ? backThumbImage.getDrawable() : null,
                    getStringByVersion(context, R.string.select_background),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        public void run() {
                            IntentManager.startImagePickActivity((Main) context, 27786);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            try {
                                BaseMenuSection.iconTile(backThumbImage, R.drawable.ms_image);
                                // An empty string stands for "no background image".
                                MusicService.localDataBase.putString("background_image", "");
                                ((Main) context).applyDefaultGradientBackground();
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
     * The third runnable fetches artist art online for the selected artist. A null saved path is
     * still passed to onChooserOnlineArtResult, and a "not found" toast is also shown.
     */
    public static void changeArtistImageQuestion(final Context context) {
        try {
            AlertHelper.showImageChooserPopup(context,
                    null,
                    getStringByVersion(context, R.string.select_artist_art),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        public void run() {
                            IntentManager.startImagePickActivity((Main) context, 6789);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            StorageHelper.deleteCache(context);
                            ArtistArtFetcher.removeArtistAlbumArtTask(context, Constants.currentlySelectedArtist);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            ArtistArtFetcher.fetchSingleArtistArtOnline(context, Constants.currentlySelectedArtist,
                                    new ArtistArtFetcher.SingleFetchCallback() {
                                        public void onResult(String savedPath) {
                                            onChooserOnlineArtResult(context, savedPath);
                                            if (savedPath == null) {
                                                PlayerUiHelper.showSpecialToast(context,
                                                        getStringByVersion(context, R.string.online_art_not_found),
                                                        Toast.LENGTH_SHORT);
                                            }
                                        }
                                    });
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call reads mainWeakReference.get() again, so the runnables use whatever the reference
     * holds when they run, which may be null.
     */
    public static void changeDefaultImageQuestion(final WeakReference<Main> mainWeakReference, final ImageView defaultThumbImage) {
        try {
            AlertHelper.showImageChooserPopup(mainWeakReference.get(),
                    defaultThumbImage != null ? defaultThumbImage.getDrawable() : null,
                    getStringByVersion(mainWeakReference.get(), R.string.select_thumb),
                    getStringByVersion(mainWeakReference.get(), R.string.image_chooser_gallery),
                    getStringByVersion(mainWeakReference.get(), R.string.clear_background),
                    new Runnable() {
                        public void run() {
                            IntentManager.startImagePickActivity((Main) mainWeakReference.get(), 68772);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            StorageHelper.deleteCache(mainWeakReference.get());
                            try {
                                // The stored default image file is removed before the stored path
                                // is cleared and the adapters are refreshed.
                                File f = StorageHelper.loadArtFromStorage("432_default_image.jpg");
                                if (f != null) {
                                    Log.d(TAG, "defaultArtFile needs to be deleted");
                                    f.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            BaseMenuSection.iconTile(defaultThumbImage, R.drawable.ms_music_note_fill);
                            MusicService.localDataBase.putString("default_image", "");
                            PlayerUiHelper.notifyAllAdapters(mainWeakReference);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void changeArtImageQuestion(final MetaDataView metaDataView, final Song song, final Tag tag, final AudioFile audiofile) {
        Drawable drawable = null;
        try {
            try {
                // Reading the current cover is best effort. If it fails, the chooser opens with no
                // preview drawable.
                ImageView coverMeta = (ImageView) metaDataView.findViewById(R.id.cover_meta);
                if (coverMeta != null) {
                    drawable = coverMeta.getDrawable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertHelper.showImageChooserPopup(metaDataView.getContext(),
                    drawable,
                    getStringByVersion(metaDataView.getContext(), R.string.select_art),
                    getStringByVersion(metaDataView.getContext(), R.string.image_chooser_gallery),
                    getStringByVersion(metaDataView.getContext(), R.string.remove_art),
                    new Runnable() {
                        public void run() {
                            // Image picking with request code 7331 starts only when the song has
                            // both a non-empty artist and a non-empty album; otherwise a toast
                            // explains the reason.
                            if (song.getArtist().length() > 0 && song.getAlbum().length() > 0) {
                                IntentManager.startImagePickActivity((Main) metaDataView.getContext(), 7331);
                            } else {
                                try {
                                    Toast.makeText(metaDataView.getContext(), "Music Track Should Have Artist and Album To Search For Album Cover", Toast.LENGTH_LONG).show();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    },
                    new Runnable() {
                        public void run() {
                            // An empty string is passed as the new artwork source for the remove
                            // action.
                            metaDataView.newArtworkFromLocalOrNetwork("");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
