package managers.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.io.File;
import java.util.ArrayList;

import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;

import objects.Constants;
import objects.DesignPalette;
import objects.LibraryFileCheck;
import objects.Song;

/**
 * Popup affiché quand un fichier choisi n'est pas dans la bibliothèque : il nomme
 * la cause et propose l'action adaptée.
 *
 * Deux cas :
 *   - FILTRÉ (le dossier n'est pas coché) : bouton « Ajouter ce dossier »
 *     (via {@link LibraryFileCheck#withFolder}) et bouton d'édition du filtre ;
 *   - non indexé : scan ciblé du fichier puis rechargement de la bibliothèque.
 *
 * Après le rechargement, le morceau est recherché dans la nouvelle liste et lu
 * s'il y figure ; sinon {@link StorageHelper#selectSongByPath} est rappelé.
 *
 * @see LibraryFileCheck
 * @see StorageHelper#selectSongByPath
 * @see StorageHelper#findLibrarySong
 */
public final class FileNotInLibraryPopup {

    /**
     * Delay in ms between two library checks; with RESCAN_TRIES = 360 the wait is bounded by 360 ×
     * 0.5 s = 180 s, and EDIT_TRIES = 600 gives 300 s.
     */
    private static final int WAIT_MS = 500;
    /** Nombre maximal de vérifications après un rescan (toutes les {@code WAIT_MS}). */
    private static final int RESCAN_TRIES = 360;
    /** Attente bornée après l'édition du filtre de dossiers. */
    private static final int EDIT_TRIES = 600;

    /** Incrémenté à chaque popup : seule la dernière attente reste active. */
    private static int generation;
    /** Chemin dont le rescan est en cours — sert à distinguer « encore introuvable » de « introuvable ». */
    private static String retrying;

    private FileNotInLibraryPopup() { }

    /** Affiche le popup sur le thread UI. */
    public static void showLater(final Context context, final String song) {
        // Only a Main can host the dialog and later reload the library; other contexts are
        // ignored.
        if (!(context instanceof Main)) return;
        final Main main = (Main) context;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileNotInLibraryPopup.show(main, song);
            }
        });
    }

    /**
     * @param song le chemin du fichier choisi (peut être null)
     */
    static void show(final Activity main, final String song) {
        try {
            // Showing a dialog on a finishing or destroyed activity would throw a window leak or
            // bad-token error.
            if (main.isFinishing() || main.isDestroyed()) return;

            // A match with retrying means this popup was reopened by selectSongByPath after a
            // rescan that still did not find the file, so the "still missing" texts are used.
            final boolean isRescan = song != null && song.equals(retrying);
            // Cleared right away so a later, unrelated popup for the same path is treated as a
            // first visit.
            retrying = null;
            // Raising the generation cancels any wait loop started by an earlier popup, since wait
            // stops once gen differs.
            final int gen = ++generation;

            // Le fichier existe-t-il physiquement ?
            final boolean fileExists = song != null && new File(song).isFile();

            final java.util.ArrayList<String> folders =
                    MusicService.localDataBase == null ? null
                            : MusicService.localDataBase.getList("folders_to_scan");
            // Le filtre n'est testé qu'à la première visite ; après un rescan, le fichier
            // est traité comme non indexé.
            final boolean checkFilter = fileExists && !isRescan;
            // A missing file or a rescan visit skips the filter test and is reported as not
            // indexed.
            final LibraryFileCheck.Reason reason = checkFilter
                    ? LibraryFileCheck.reason(song, folders)
                    : LibraryFileCheck.Reason.NOT_INDEXED;
            final boolean filtered = reason == LibraryFileCheck.Reason.FILTERED;
            final String folderPath = LibraryFileCheck.folderToAdd(song);

            final LovelyCustomDialog dialog = new LovelyCustomDialog(main, R.style.transLovelyDialog);
            View view = LayoutInflater.from(main).inflate(R.layout.view_file_not_in_library, null);

            float d = main.getResources().getDisplayMetrics().density;
            DesignPalette p = Design.palette();
            // Couleur d'accent opaque ; éclaircie vers le blanc si elle est trop sombre pour
            // servir d'encre.
            int accent = Constants.primaryColor | 0xFF000000;
            int ink = ColorUtils.calculateLuminance(accent) < 0.3
                    ? ColorUtils.blendARGB(accent, Color.WHITE, 0.45f) : accent;

            // Pastille ronde derrière l'icône.
            View badge = view.findViewById(R.id.fnl_badge);
            GradientDrawable bd = new GradientDrawable();
            bd.setShape(GradientDrawable.OVAL);
            bd.setColor(ColorUtils.setAlphaComponent(accent, 0x33)); // teinte 20 %
            bd.setStroke((int) (1.5f * d), ColorUtils.setAlphaComponent(ink, 0x80));
            badge.setBackground(bd);

            ImageView icon = (ImageView) view.findViewById(R.id.fnl_icon);
            icon.setImageResource(filtered ? R.drawable.ms_folder_fill : R.drawable.ms_library_music_fill);
            icon.setColorFilter(ink);

            ((TextView) view.findViewById(R.id.fnl_title)).setText(main.getString(
                    isRescan ? R.string.fnl_still_title
                            : filtered ? R.string.fnl_filtered_title : R.string.fnl_missing_title));
            ((TextView) view.findViewById(R.id.fnl_body)).setText(main.getString(
                    isRescan ? R.string.fnl_still_body
                            : filtered ? R.string.fnl_filtered_body : R.string.fnl_missing_body));

            // Puce avec le nom du fichier choisi.
            TextView songChip = (TextView) view.findViewById(R.id.fnl_song);
            // Text after the last '/' is the file name; a path ending in '/' gives an empty name
            // and hides the chip.
            String name = song == null ? null : song.substring(song.lastIndexOf('/') + 1);
            if (name == null || name.isEmpty()) {
                songChip.setVisibility(View.GONE);
            } else {
                songChip.setText(name);
                songChip.setBackground(chip(accent, ink, d, 999, 0x1F)); // teinte 12 %
                songChip.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ms_music_note_fill, 0, 0, 0);
                TextViewCompat.setCompoundDrawableTintList(songChip, ColorStateList.valueOf(ink));
            }

            // Dossier en cause, affiché comme dans le sélecteur de dossiers.
            if (filtered && folderPath != null) {
                // Reached only when filtered, which needs fileExists and a non-rescan, yet
                // localDataBase is dereferenced without the null check used for folders above.
                boolean dir = MusicService.localDataBase.getBoolean("directory_folders");
                String intPath = Constants.mostParentPath == null ? null : Constants.mostParentPath.getPath();
                // The original SD card root takes priority; mostParentSDPath is the fallback.
                File sdRef = Constants.sdCardRootOriginal != null
                        ? Constants.sdCardRootOriginal : Constants.mostParentSDPath;
                String sdPath = sdRef == null ? null : sdRef.getPath();

                ((TextView) view.findViewById(R.id.fnl_folder_caption)).setText(main.getString(
                        dir ? R.string.fnl_folder_caption_tree : R.string.fnl_folder_caption_list));
                TextView folderChip = (TextView) view.findViewById(R.id.fnl_folder);
                folderChip.setText(LibraryFileCheck.display(folderPath, dir, intPath,
                        main.getString(R.string.internal), sdPath, main.getString(R.string.sd)));
                folderChip.setBackground(chip(accent, ink, d, 14, 0x24)); // teinte 14 %
                folderChip.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ms_folder, 0, 0, 0);
                TextViewCompat.setCompoundDrawableTintList(folderChip, ColorStateList.valueOf(ink));
                view.findViewById(R.id.fnl_folder_block).setVisibility(View.VISIBLE);
            }

            // Boutons : principal (style CTA), secondaire (contour accent), fermer.
            TextView primary = (TextView) view.findViewById(R.id.fnl_primary);
            TextView secondary = (TextView) view.findViewById(R.id.fnl_secondary);
            TextView dismiss = (TextView) view.findViewById(R.id.fnl_dismiss);

            Design.styleConfirm(primary); // CTA

            GradientDrawable ghost = new GradientDrawable();
            ghost.setCornerRadius(14f * d);
            ghost.setColor(ColorUtils.setAlphaComponent(accent, 0x1F));
            ghost.setStroke((int) (1.5f * d), ink);
            secondary.setBackground(Design.pressable(ghost, p));
            dismiss.setText(main.getString(R.string.fnl_not_now));

            if (filtered && folderPath != null) {
                primary.setText(main.getString(R.string.fnl_add_folder));
                primary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Ajoute le dossier aux dossiers à scanner et réactive le filtre.
                        MusicService.localDataBase.putList("folders_to_scan",
                                LibraryFileCheck.withFolder(folders, folderPath));
                        MusicService.localDataBase.putBoolean("hide_folder_filter", false);
                        // A forced reload is required here: adding the folder changes nothing
                        // until the songs are rescanned.
                        if (main instanceof Main) reloadThenPlay((Main) main, song, gen, RESCAN_TRIES, true);
                    }
                });
                secondary.setText(main.getString(R.string.fnl_edit_filter));
                secondary.setVisibility(View.VISIBLE);
                secondary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        try {
                            if (!(main instanceof Main) || ((Main) main).extraViewContainer == null) return;
                            ((Main) main).extraViewContainer.initFolderSelectionView(null);
                            // Editing the filter does not reload by itself; the longer EDIT_TRIES
                            // window leaves time for the folder view to trigger a new song list.
                            reloadThenPlay((Main) main, song, gen, EDIT_TRIES, false);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            } else {
                primary.setText(main.getString(R.string.fnl_rescan));
                primary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Demande au scanner média Android d'indexer ce fichier.
                        if (fileExists) SongsMetaDataHelper.notifyMediaScanner(main, song, false);
                        if (main instanceof Main) reloadThenPlay((Main) main, song, gen, RESCAN_TRIES, true);
                    }
                });
            }
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { dialog.dismiss(); }
            });

            dialog.setView(view);
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Puce arrondie teintée de l'accent, avec contour de l'encre. */
    private static GradientDrawable chip(int accent, int ink, float d, int corners, int fillA) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(corners * d);
        g.setColor(ColorUtils.setAlphaComponent(accent, fillA));
        // The stroke is 1 dp converted to whole pixels by truncation, so on a density below 1 it
        // becomes 0 and no outline is drawn.
        g.setStroke((int) d, ColorUtils.setAlphaComponent(ink, 0x59)); // contour 35 %
        return g;
    }

    /**
     * Recharge éventuellement la bibliothèque, puis attend une nouvelle liste de
     * morceaux pour lire le fichier.
     *
     * @param pollMax      nombre maximal de vérifications
     * @param forceIndexed true pour lancer le rechargement des morceaux
     */
    private static void reloadThenPlay(final Main main, final String song, final int gen,
                                       final int pollMax, boolean forceIndexed) {
        // Liste avant le rechargement : on n'est à jour que lorsqu'elle a changé.
        final Object before = MusicService.songsList;
        if (forceIndexed) main.reloadSongs();
        // A null list is replaced with a new Object, so any non-null list that appears afterwards
        // counts as fresh.
        wait(main, song, gen, before == null ? new Object() : before, 0, pollMax);
    }

    private static void wait(final Main main, final String song, final int gen,
                             final Object before, final int poll, final int pollMax) {
        try {
            // A newer popup, a closing activity or an exhausted poll count ends the loop silently
            // with nothing played.
            if (gen != generation || main.isFinishing() || main.isDestroyed()) return;
            if (poll >= pollMax) return;
            // The songs map is also required because findLibrarySong searches the new library, and
            // no lookup happens while a scan is still running.
            if (!Constants.isScanning
                    && MusicService.songsList != null && MusicService.songsList != before
                    && MusicService.songsMap != null) {
                // Recherche dans la liste fraîche.
                Song live = StorageHelper.findLibrarySong(song);
                if (live != null) {
                    retrying = null;
                    StorageHelper.forceStopPlayerBeforeNewSong(main, live);
                } else {
                    // Remembering the path makes the popup that selectSongByPath may reopen switch
                    // to the "still missing" texts instead of looping on the same offer.
                    retrying = song;
                    StorageHelper.selectSongByPath(main, song);
                }
                return;
            }
            // Polling is posted on the decor view, so it runs on the UI thread and stops being
            // delivered once the window is gone.
            main.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FileNotInLibraryPopup.wait(main, song, gen, before, poll + 1, pollMax);
                }
            }, WAIT_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
