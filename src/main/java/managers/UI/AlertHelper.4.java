package managers.UI;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import java.lang.ref.WeakReference;
import java.util.function.IntConsumer;
import managers.background.ArtFillMonitor;
import managers.callbacks.MusicCallback;
import managers.data.StorageHelper;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;
import objects.Constants;
import objects.Skin;
import objects.StreamingPlaylistItem;
import objects.VisualizerSettings;
import objects.VisualizerStyle;
import view.custom.ArtFillSheet;
import view.custom.BassVisualizer;
import view.custom.VisualizerPreviewView;

public class AlertHelper {

    private static void promptSaveCurrentSkin(final Context context) {
        try {
            final float density = context.getResources().getDisplayMetrics().density;
            final LovelyCustomDialog popup = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            View v = LayoutInflater.from(context).inflate(R.layout.view_skin_save, null);

            // the dark theme is used unless the stored theme says otherwise
            boolean dark = MusicService.localDataBase == null
                    || MusicService.localDataBase.getInt("main_theme_color") == 0;
            int primary = Constants.primaryColor;
            int bottomColor = MusicService.localDataBase != null
                    ? MusicService.localDataBase.getInt("bottom_primary_color") : 0;
            int widgetColor = MusicService.localDataBase != null
                    ? MusicService.localDataBase.getInt("widget_primary_color") : 0;

            // preview card: theme background outlined by a translucent primary
            View preview = v.findViewById(R.id.skin_save_preview);
            GradientDrawable previewBg = new GradientDrawable();
            previewBg.setColor(dark ? -15922671 : -1);
            previewBg.setCornerRadius(12f * density);
            int stroke = (int) (1f * density);
            // The primary keeps its RGB and its alpha is replaced by 0x88, making the outline
            // about half transparent whatever the alpha of the primary.
            previewBg.setStroke(stroke, 0xffffff & primary | 0x88000000);
            preview.setBackground(previewBg);

            TextView number = v.findViewById(R.id.skin_save_number);
            number.setText("432");
            number.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            number.setTextColor(primary);

            // one dot per skin color; unset colors fall back to their defaults
            LinearLayout dots = v.findViewById(R.id.skin_save_dots);
            // A stored 0 means unset, so a real fully transparent color can't be shown here; it
            // falls back as well.
            if (bottomColor == 0) bottomColor = primary;
            if (widgetColor == 0) widgetColor = dark ? -14739664 : -1581841;
            int[] colors = {primary, bottomColor, widgetColor};
            for (int i = 0; i < 3; i++) {
                View dot = new View(context);
                GradientDrawable dotBg = new GradientDrawable();
                dotBg.setShape(GradientDrawable.OVAL);
                dotBg.setColor(colors[i]);
                dotBg.setStroke(stroke, 0x33ffffff);
                dot.setBackground(dotBg);
                int size = (int) (16f * density);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMarginStart((int) (5f * density));
                dots.addView(dot, params);
            }

            final EditText nameInput = v.findViewById(R.id.skin_save_name);
            final TextView replaces = v.findViewById(R.id.skin_save_replaces);
            // warn when the typed name matches a saved skin, which will be replaced
            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Matching is done on the trimmed text and ignores case, the same trim that
                    // save applies to the name it passes.
                    String name = s.toString().trim();
                    boolean exists = false;
                    // Entries that are null in the saved list are skipped. The loop keeps going
                    // after a match, but the result does not change.
                    for (Skin skin : SkinManager.getSavedSkins()) {
                        if (skin != null && skin.name.equalsIgnoreCase(name)) {
                            exists = true;
                        }
                    }
                    replaces.setText(context.getString(R.string.skins_save_replaces, name));
                    replaces.setVisibility(exists ? View.VISIBLE : View.GONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            Button cancel = v.findViewById(R.id.skin_save_cancel);
            Button ok = v.findViewById(R.id.skin_save_ok);
            ExtraViewThemeHandler.applyButtonGroupTheming(cancel, null, ok, true);
            cancel.setOnClickListener(view -> popup.dismiss());

            final Runnable save = () -> {
                try {
                    // A null Editable is passed on as an empty name; how an empty or duplicate
                    // name is handled is left to saveCurrentAsSkin.
                    Skin skin = SkinManager.saveCurrentAsSkin(nameInput.getText() != null
                            ? nameInput.getText().toString().trim() : "");
                    popup.dismiss();
                    // A null result still dismisses the dialog, but shows no toast and does not
                    // reopen the skins list.
                    if (skin != null) {
                        Toast.makeText(context, context.getString(R.string.skin_saved, skin.name),
                                Toast.LENGTH_SHORT).show();
                        showSkinsPopup(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            ok.setOnClickListener(view -> save.run());
            // The keyboard's Done action saves the same way the OK button does; other editor
            // actions are passed back to the system.
            nameInput.setOnEditorActionListener((tv, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    save.run();
                    return true;
                }
                return false;
            });

            popup.setView(v);
            popup.setCancelable(true);
            Dialog shown = popup.show();
            applyStandardDialogWidth(context, shown);
            // This is wrapped on its own, so a failure to focus the field or raise the keyboard
            // does not drop the dialog that is already showing.
            try {
                nameInput.requestFocus();
                if (shown != null && shown.getWindow() != null) {
                    shown.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendFeedbackViaEmail(Context context, String description, String email) {
        try {
            StringBuilder body = new StringBuilder();
            if (description != null) {
                body.append(description);
            }
            // The reply address is added below the description only when it isn't blank, and it is
            // trimmed first.
            if (email != null && !email.trim().isEmpty()) {
                body.append("\n\n");
                body.append(email.trim());
            }
            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + context.getString(R.string.support_email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            context.startActivity(Intent.createChooser(intent,
                    getStringByVersion(context, R.string.send_feedback)));
        } catch (Exception e) {
            e.printStackTrace();
            // If no app can handle the intent or starting it fails, the user sees a short error
            // toast.
            Toast.makeText(context, getStringByVersion(context, R.string.feedback_error_generic),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void confirmVoteForStation(final Context context, final MusicCallback musicCallback,
                                             final StreamingPlaylistItem item) {
        if (item == null) return;
        try {
            String name = item.getItemName() != null ? item.getItemName() : "";
            showCompactStyledPopup(context, R.drawable.rate, item.getItemIcon(), name,
                    context.getString(R.string.vote_confirm_message, name),
                    getStringByVersion(context, R.string.vote_action),
                    getStringByVersion(context, R.string.cancel), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The vote call receives -1 as its last argument.
                                StreamingHelper.voteForRadioStation(context, musicCallback, item, -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void albumArtSearchFinished(WeakReference<Main> mainRef) {
        try {
            Main main = mainRef.get();
            if (main == null) return;

            // passes already saved: open the sheet on them instead of the finished dialog
            if (ArtFillMonitor.progress().fill > 0) {
                ArtFillSheet.onPassSaved(main, true);
                return;
            }

            Dialog dialog = albumArtFinishedDialog(main, () -> {
                // The flag is stored before recreate() so that the recreated activity can see it.
                MusicService.localDataBase.putBoolean("open_app_edits_after_recreate", true);
                StorageHelper.deleteCache(main);
                main.recreate();
            }, () -> {
                StorageHelper.deleteCache(main);
                main.recreate();
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Dialog albumArtFinishedDialog(Context context, final Runnable saveIntoFiles,
                                                 final Runnable done) {
        // saving into the files is offered from Android 11 on
        boolean canSaveIntoFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        Dialog dialog = PulseDialog.build(context, R.drawable.ms_album,
                getStringByVersion(context, R.string.album_art_finished_title),
                getStringByVersion(context, R.string.album_art_finished),
                canSaveIntoFiles ? getStringByVersion(context, R.string.album_art_save_files_hint) : null,
                getStringByVersion(context, canSaveIntoFiles ? R.string.app_edits_go : R.string.app_edits_done),
                canSaveIntoFiles ? saveIntoFiles : done,
                canSaveIntoFiles ? getStringByVersion(context, R.string.album_art_save_later) : null,
                done);
        // The dialog can't be cancelled, so the user has to choose a button and one of the two
        // Runnables always runs.
        dialog.setCancelable(false);
        return dialog;
    }

    public static void showBatteryOptimizationMessage(WeakReference<Main> mainRef, final Intent intent) {
        try {
            // mainRef is read again in each place it is used, and a cleared reference throws. The
            // catch below takes it when the dialog is built; inside the click listener it is not
            // caught.
            LovelyStandardDialog ad = new LovelyStandardDialog(mainRef.get(), getDialogTheme());
            ad.setTopColor(Constants.primaryColor);
            ad.setButtonsColor(Constants.primaryColor);
            ad.setMessage(getStringByVersion(mainRef.get(), R.string.battery_optimisation_question));
            ad.setCancelable(false);

            ad.setPositiveButton(R.string.battery_optimisation_question_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainRef.get().startActivity(intent);
                }
            });

            ad.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void exitQuestion(final Context context){
        try {
            LovelyStandardDialog ad = new LovelyStandardDialog(context, getDialogTheme());
            ad.setTopColor(Constants.primaryColor);
            ad.setButtonsColor(Constants.primaryColor);
            ad.setTopTitle(getStringByVersion(context, R.string.exit_answer2)
                    + " " + getStringByVersion(context, com.art.colorparser.R.string.app_name));
            ad.setMessage(getStringByVersion(context, R.string.exit_question));
            ad.setCancelable(true);

            ad.setPositiveButton(getStringByVersion(context, R.string.exit_answer1), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) context).moveTaskToBack(true);
                }
            });

            ad.setNegativeButton(getStringByVersion(context, R.string.exit_answer2), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The queued song is cleared before the service receives the EXIT extra.
                    Constants.selectedSongToPlay = null;
                    IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.EXIT.getValue());
                }
            });

            ad.show();
        } catch (Exception e){
            ((Main) context).finish();
        }
    }

    public static void changeThemeQuestion(WeakReference<Main> mainRef, final TextView txtTheme) {
         try {
            // Flips the theme between 0 and 1; any stored value other than 0 becomes 0. recreate()
            // then applies it. The txtTheme parameter is not used.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                MusicService.localDataBase.putInt("main_theme_color", 1);
            } else {
                MusicService.localDataBase.putInt("main_theme_color", 0);
            }
            mainRef.get().recreate();
        }catch (Exception e){
             e.printStackTrace();
        }
    }

    // settings sheet for the visualizer: an on/off switch, the placement cards and the style
    // cards. The switch only turns the visualizer on or off; the last "on" choice is kept in
    // "visualiser_last_on" so turning it back on restores it. The style is shared by both
    // placements and stored in "visualiser_style".
    public static void showVisualizerSettings(final Context context, final Runnable onPickChanged,
                                              final Runnable onStyleChanged) {
        try {
            // Without the settings store nothing can be read or saved, so no sheet is shown.
            if (MusicService.localDataBase == null) return;
            final float density = context.getResources().getDisplayMetrics().density;
            // the accent is the theme primary made fully opaque
            final int accent = Constants.primaryColor | 0xff000000;

            final LovelyCustomDialog popup = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);
            View v = LayoutInflater.from(context).inflate(R.layout.view_visualizer_settings, null);

            final SwitchCompat visualizerSwitch = v.findViewById(R.id.vis_switch);
            final View optionsView = v.findViewById(R.id.vis_options);
            final View placeRow = v.findViewById(R.id.vis_place_row);
            final View placeFull = v.findViewById(R.id.vis_place_full);
            final View[] placeCards = {placeRow, placeFull};
            // Placement values line up with placeCards by index: the row card is 0 and the full
            // card is 1.
            final int[] placements = {0, 1};
            final VisualizerPreviewView[] placePreviews = {
                    v.findViewById(R.id.vis_place_row_preview),
                    v.findViewById(R.id.vis_place_full_preview)};
            final View[] styleViews = {
                    v.findViewById(R.id.vis_style_bars),
                    v.findViewById(R.id.vis_style_wave),
                    v.findViewById(R.id.vis_style_mirror),
                    v.findViewById(R.id.vis_style_dots),
                    v.findViewById(R.id.vis_style_line),
                    v.findViewById(R.id.vis_style_peaks)};
            final int[] styles = VisualizerStyle.ALL;
            final VisualizerPreviewView[] stylePreviews = {
                    v.findViewById(R.id.vis_style_bars_preview),
                    v.findViewById(R.id.vis_style_wave_preview),
                    v.findViewById(R.id.vis_style_mirror_preview),
                    v.findViewById(R.id.vis_style_dots_preview),
                    v.findViewById(R.id.vis_style_line_preview),
                    v.findViewById(R.id.vis_style_peaks_preview)};
            // The two placement previews draw in modes 1 and 2; style previews use mode 0.
            placePreviews[0].setMode(1);
            placePreviews[1].setMode(2);
            // The bound 6 assumes styleViews, stylePreviews and VisualizerStyle.ALL all hold six
            // entries in the same order; card i applies styles[i].
            for (int i = 0; i < 6; i++) {
                // each style card previews the style it applies
                stylePreviews[i].setMode(0);
                stylePreviews[i].setStyle(styles[i]);
            }

            // themed switch colors for the checked and unchecked states
            int[][] switchStates = {{android.R.attr.state_checked}, {}};
            visualizerSwitch.setThumbTintList(new ColorStateList(switchStates,
                    new int[]{accent, 0xFFBDBDBD}));
            visualizerSwitch.setTrackTintList(new ColorStateList(switchStates,
                    new int[]{ColorUtils.setAlphaComponent(accent, 128), 0x55ffffff}));

            // stores the choice and remembers it as the last "on" choice when it turns the visualizer on
            final IntConsumer commit = choice -> {
                // Always written, even for an "off" choice; "visualiser_last_on" is only
                // overwritten by "on" choices, so it keeps the placement to restore.
                MusicService.localDataBase.putInt("visualiser_select", choice);
                if (VisualizerSettings.isOn(choice)) {
                    MusicService.localDataBase.putInt("visualiser_last_on", choice);
                }
            };

            // setChecked() fires the listener, so changes made while refreshing are flagged
            // and ignored by it
            final boolean[] updating = {false};
            // Held in a one-element array so the lambdas below, and refresh itself, can call it
            // after it is assigned; a plain local could not be captured before assignment.
            final Runnable[] refresh = new Runnable[1];
            refresh[0] = () -> {
                int select = MusicService.localDataBase.getInt("visualiser_select");
                int remembered = MusicService.localDataBase.getInt("visualiser_last_on");
                boolean on = VisualizerSettings.isOn(select);
                // The highlighted placement comes from the remembered choice while the visualizer
                // is off, so the cards still show which placement will return when it is switched
                // on.
                int shown = VisualizerSettings.placement(select, remembered);
                int style = BassVisualizer.style();
                // The flag must be raised before setChecked() and lowered right after; moving the
                // setChecked() call outside this pair would let the switch listener commit a
                // toggle during every refresh.
                updating[0] = true;
                visualizerSwitch.setChecked(on);
                updating[0] = false;
                // While the visualizer is off the options stay tappable but are faded to 45%
                // opacity, and their previews are dimmed.
                optionsView.setAlpha(on ? 1f : .45f);
                for (int i = 0; i < placeCards.length; i++) {
                    styleVisualizerCard(placeCards[i], placements[i] == shown, accent, density);
                    // each placement card previews the current style
                    placePreviews[i].setStyle(style);
                    placePreviews[i].setAccent(accent);
                    placePreviews[i].setDimmed(!on);
                }
                for (int i = 0; i < styleViews.length; i++) {
                    styleVisualizerCard(styleViews[i], styles[i] == style, accent, density);
                    stylePreviews[i].setAccent(accent);
                    stylePreviews[i].setDimmed(!on);
                }
            };

            // shared by the switch and the placement cards
            final IntConsumer pick = next -> {
                // Order matters: the choice is stored before refresh reads it back, and the caller
                // is told last, when the stored value and the sheet already agree.
                commit.accept(next);
                refresh[0].run();
                if (onPickChanged != null) onPickChanged.run();
            };

            visualizerSwitch.setOnCheckedChangeListener((b, checked) -> {
                // setChecked() inside refresh re-enters this listener; the flag set there makes it
                // return here so a refresh never writes a new selection.
                if (updating[0]) return;
                int current = MusicService.localDataBase.getInt("visualiser_select");
                // The switch can report the state already stored (for example after a tap that
                // lands on the same value), so only a real on/off change is committed.
                if (checked == VisualizerSettings.isOn(current)) return;
                int remembered = MusicService.localDataBase.getInt("visualiser_last_on");
                // toggled() receives the remembered "on" choice so that turning the visualizer
                // back on restores the last placement instead of a fixed one.
                pick.accept(VisualizerSettings.toggled(current, remembered));
            });

            for (int i = 0; i < placeCards.length; i++) {
                final int self = placements[i];
                placeCards[i].setOnClickListener(view -> {
                    int current = MusicService.localDataBase.getInt("visualiser_select");
                    // Tapping the placement that is already selected writes nothing and skips the
                    // refresh and the onPickChanged callback.
                    if (current == self) return;
                    pick.accept(VisualizerSettings.choose(self));
                });
            }

            // an already-applied style is not applied again
            for (int i = 0; i < styleViews.length; i++) {
                final int self = styles[i];
                styleViews[i].setOnClickListener(view -> {
                    if (BassVisualizer.style() == self) return;
                    // The style is stored first and then applied to BassVisualizer, because
                    // refresh reads the current style from BassVisualizer.style() rather than from
                    // storage.
                    MusicService.localDataBase.putInt("visualiser_style", self);
                    BassVisualizer.setStyle(self);
                    refresh[0].run();
                    if (onStyleChanged != null) onStyleChanged.run();
                });
            }

            // Run once before the sheet is shown so the switch and cards match the stored values.
            refresh[0].run();

            View done = v.findViewById(R.id.vis_done);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, done);
            done.setOnClickListener(view -> popup.dismiss());

            popup.setView(v);
            popup.setCancelable(true);
            applyWideDialogWidth(context, popup.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
