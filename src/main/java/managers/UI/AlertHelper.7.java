package managers.UI;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import managers.data.GenreArtHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.PlaylistArtHelper;
import managers.other.IntentManager;
import objects.Constants;
import objects.GenreArtLogic;
import objects.PlayList;
import objects.PlaylistArtLogic;
import view.containers.ExtraViewContainer;

public class AlertHelper {
    private static String TAG = AlertHelper.class.getCanonicalName();

    private static String pendingPlaylistCoverPath = null;
    private static WeakReference<android.widget.ImageView> playlistCreatePreviewRef = null;
    private static WeakReference<android.view.View> playlistCreateHintRef = null;

    /**
     * Shows a chooser between adding songs and adding folders to a playlist, previewing the
     * playlist cover when one is saved.
     */
    public static void showPlaylistCreationDialog(final View fromView, final ExtraViewContainer extraViewContainer, final PlayList playList){
        try{
            // The container provides both the context and the follow-up views, so nothing is shown
            // without it.
            if(extraViewContainer == null || extraViewContainer.getContext() == null){
                return;
            }
            final Context context = extraViewContainer.getContext();
            final LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);

            View view = LayoutInflater.from(context)
                    .inflate(R.layout.view_playlist_add_popup, null);

            CardView card = view.findViewById(R.id.playlist_add_card);
            ImageView icon = view.findViewById(R.id.playlist_add_icon);
            TextView title = view.findViewById(R.id.playlist_add_title);
            TextView message = view.findViewById(R.id.playlist_add_message);
            Button songsBtn = view.findViewById(R.id.playlist_add_songs);
            Button foldersBtn = view.findViewById(R.id.playlist_add_folders);
            ImageView closeIcon = view.findViewById(R.id.playlist_add_close);

            applyPopupCardTheme(card, closeIcon, title, message);
            tintPopupFooterButtons(songsBtn, foldersBtn);

            boolean imageSet = false;
            try{
                if(icon != null && playList != null){
                    String path = PlaylistArtHelper.getArtPath(context, playList.getId(), playList.getName());
                    if(path != null){
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        if(bitmap != null){
                            icon.setColorFilter(null);
                            icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                            icon.setImageBitmap(bitmap);
                            imageSet = true;
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // Without a saved cover the default icon is tinted with the primary color; a loaded
            // cover keeps its own colors because the filter was cleared above.
            if(icon != null && !imageSet){
                icon.setColorFilter(Constants.primaryColor);
            }

            title.setText(getStringByVersion(context, R.string.add_folder_to_playlist));
            message.setText(getStringByVersion(context, R.string.playlist_folders_files));

            songsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Dismissed first, so the follow-up view still opens even if dismissing
                    // throws.
                    extraViewContainer.initPlaylistCreationView(fromView, playList, false);
                }
            });

            foldersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    extraViewContainer.initFolderSelectionPlaylistView(fromView, playList);
                }
            });


            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            lovelyCustomDialog.setView(view);
            lovelyCustomDialog.setCancelable(true);
            Dialog dialog = lovelyCustomDialog.show();
            applyWideDialogWidth(context, dialog);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void applyPopupCardTheme(CardView card, ImageView closeIcon, TextView... texts) {
        try {
            int mainThemeColor = MusicService.localDataBase.getInt("main_theme_color");
            // A stored theme value of 0 selects dark mode; any other value is treated as light
            // mode.
            boolean isDarkMode = mainThemeColor == 0;

            // A primary color of 0 means none is set, so a fixed grey accent is used instead.
            int accent = Constants.primaryColor != 0 ? Constants.primaryColor : 0xFF969494;
            int baseBg = isDarkMode ? Color.parseColor("#1A1A1A") : Color.parseColor("#F7F7F7");
            // The card is the base background with 8% of the accent mixed in, giving a faint
            // accent tint in both dark and light mode.
            int cardColor = ColorUtils.blendARGB(baseBg, accent, 0.08f);
            if(card != null){
                card.setCardBackgroundColor(cardColor);
            }

            int textColor = isDarkMode ? Color.WHITE : Color.BLACK;
            if(texts != null){
                for(TextView tv : texts){
                    if(tv != null){
                        tv.setTextColor(textColor);
                    }
                }
            }
            if(closeIcon != null){
                closeIcon.setColorFilter(textColor);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first button is passed to the theming call as the primary button and the second as the
     * secondary.
     */
    private static void tintPopupFooterButtons(Button primary, Button secondary) {
        try {
            ExtraViewThemeHandler.applyButtonGroupTheming(secondary, null, primary);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the create popup for a new empty playlist, optionally seeding it with the song now
     * selected.
     */
    public static void createEmptyPlayList(final Context context, final ExtraViewContainer extraViewContainer, final boolean includeCurrentSong){
        try{
            showPlaylistCreatePopup(context, new PlaylistCreateLogic.Ports(){
                public boolean createPlaylist(String name) {
                    try{
                        PlayList newLs = PlayListsManager.createEmptyPlaylist(context, name);
                        if(newLs == null){
                            return false;
                        }
                        // The new playlist is added to the in-memory list here so it is there when
                        // the follow-up creation view opens.
                        MusicService.playLists.add(newLs); // explicitly add to memory
                        Log.d(TAG, "Playlist created and fetched: "+newLs.getId());
                        try{
                            // Live radio paths are never inserted as songs, so a new playlist
                            // started from a radio stream stays empty.
                            if(includeCurrentSong && Constants.selectedSongToPlay != null
                                    && !MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())){
                                PlayListsManager.insertSongToPlayList(context, newLs.getName(), Constants.selectedSongToPlay.getId());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // With no container the playlist is still created and true is returned;
                        // only the follow-up view is skipped.
                        if(extraViewContainer != null)
                            extraViewContainer.initPlaylistCreationDialog(null, newLs, false);
                        return true;
                    }catch (Exception e){
                        e.printStackTrace();
                        return false;
                    }
                }
                public boolean playlistExists(String name){ return PlayListsManager.checkIfPlaylistExists(context, name); }
                public boolean attachCover(String name, String path){ return PlaylistArtHelper.attachPendingCover(context, name, path); }
                public void discardPendingCover(String path){ PlaylistArtHelper.discardPendingCover(path); }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showInsertSongsToPlayList(final Context context, final List<String> songs){
        try{
            // Does nothing until the playlists have been loaded, and only when the context is the
            // Main activity.
            if(MusicService.playLists != null){
                if(context instanceof Main){
                    final ExtraViewContainer extraViewContainer = ((Main) context).extraViewContainer;
                    if(extraViewContainer != null)
                        extraViewContainer.initPlaylistsView(null, songs);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the create popup and saves the given files into the playlist named there.
     */
    public static void createPlayList(final Context context, final List<String> selectedFiles){
        try{
            showPlaylistCreatePopup(context, new PlaylistCreateLogic.Ports(){
                public boolean createPlaylist(String playlistName) {
                    try{
                        // The selected files are copied into a new list before saving.
                        PlayListsManager.savePlayList(context, playlistName, new LinkedList<>(selectedFiles));
                        Toast.makeText(context, "Added to "+playlistName+" PlayList", Toast.LENGTH_SHORT).show();
                        return true;
                    }catch (Exception e){
                        e.printStackTrace();
                        return false;
                    }
                }
                public boolean attachCover(String name, String path){ return PlaylistArtHelper.attachPendingCover(context, name, path); }
                public void discardPendingCover(String path){ PlaylistArtHelper.discardPendingCover(path); }
                // No duplicate check on this path.
                public boolean playlistExists(String name){ return false; }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** Shared "Create Playlist" popup: a styled card with a name field and a cover
     *  preview/choose button. Confirming runs the name check and creation through
     *  PlaylistCreateLogic with the supplied Ports, then refreshes the playlist page. */
    public static void showPlaylistCreatePopup(final Context context, final PlaylistCreateLogic.Ports ports) {
        try {
            final LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);

            View view = LayoutInflater.from(context)
                    .inflate(R.layout.view_playlist_create_popup, null);

            CardView card = view.findViewById(R.id.playlist_create_card);
            ImageView coverPreview = view.findViewById(R.id.playlist_create_image);
            View coverHint = view.findViewById(R.id.playlist_create_cover_hint);
            TextView title = view.findViewById(R.id.playlist_create_title);
            final EditText nameInput = view.findViewById(R.id.playlist_create_name);
            Button createButton = view.findViewById(R.id.playlist_create_confirm);
            Button coverButton = view.findViewById(R.id.playlist_create_cover_button);
            ImageView closeIcon = view.findViewById(R.id.playlist_create_close);

            applyPopupCardTheme(card, closeIcon, title);
            tintPopupFooterButtons(createButton, coverButton);

            // Input text, hint and cover hint follow the theme text color.
            try {
                // Uses the same dark-mode test as the card theme so the input text matches the
                // title text color.
                int dialogTextColor = MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.WHITE : Color.BLACK;
                nameInput.setTextColor(dialogTextColor);
                // 0x80 gives the hint text about half the opacity of the typed text.
                nameInput.setHintTextColor(ColorUtils.setAlphaComponent(dialogTextColor, 0x80));
                if (coverHint instanceof TextView) ((TextView) coverHint).setTextColor(dialogTextColor);
            } catch (Exception e) { e.printStackTrace(); }

            title.setText(getStringByVersion(context, R.string.create_playlist));

            // Reset any stale pending cover from a previous (cancelled) popup.
            pendingPlaylistCoverPath = null;
            // Weak references let the picker result reach this popup's views without keeping the
            // dialog's views alive after it is gone.
            playlistCreatePreviewRef = new WeakReference<>(coverPreview);
            playlistCreateHintRef = new WeakReference<>(coverHint);

            // Shared by the preview + the "Choose Cover" button.
            View.OnClickListener pickCover = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (context instanceof Main) {
                            // The request code tells the picker result handler that the chosen
                            // image belongs to the Create Playlist popup rather than to a playlist
                            // or genre cover change.
                            IntentManager.startImagePickActivity((Main) context, 6791);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            };
            coverPreview.setOnClickListener(pickCover);
            coverButton.setOnClickListener(pickCover);

            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String name = (nameInput.getText() != null) ? nameInput.getText().toString() : "";
                        // The pending cover path is read at click time, not when the popup opened,
                        // so a cover picked after the popup was shown is still passed to confirm.
                        PlaylistCreateLogic.Result res = PlaylistCreateLogic.confirm(name, pendingPlaylistCoverPath, ports);
                        switch (res) {
                            case EMPTY_NAME:
                                PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.too_short_message), Toast.LENGTH_SHORT);
                                break;
                            case DUPLICATE:
                                Log.d(TAG, "Found playlist with that name");
                                PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.exists_playlist), Toast.LENGTH_SHORT);
                                break;
                            case CREATE_FAILED:
                                break;
                            default:
                                // Cleared before dismiss so the dismiss listener does not discard
                                // the cover that confirm has just attached to the new playlist.
                                pendingPlaylistCoverPath = null;
                                try {
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                                } catch (Exception e) { e.printStackTrace(); }
                                try {
                                    if (context instanceof Main) {
                                        ((Main) context).playListPage.initPlayLists();
                                    }
                                } catch (Exception e) { e.printStackTrace(); }
                                lovelyCustomDialog.dismiss();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        lovelyCustomDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            lovelyCustomDialog.setView(view);
            lovelyCustomDialog.setCancelable(true);
            final Dialog dialog = lovelyCustomDialog.show();
            applyWideDialogWidth(context, dialog);

            // Discard a picked but unconfirmed cover when the popup closes.
            try {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // A cover left pending here was picked but never confirmed, so its file is
                        // dropped; after a successful create the confirm handler has already
                        // nulled the path, so the attached cover survives this dismiss.
                        if (pendingPlaylistCoverPath != null) {
                            PlaylistArtHelper.discardPendingCover(pendingPlaylistCoverPath);
                            pendingPlaylistCoverPath = null;
                        }
                        // Dropping the references means a cover picked after this popup has closed
                        // only sets the pending path and updates no view.
                        playlistCreatePreviewRef = null;
                        playlistCreateHintRef = null;
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Remembers the picked cover for the open Create Playlist popup and shows it
     *  in the preview, hiding the cover hint. */
    public static void onPlaylistCreateCoverPicked(String sourcePath) {
        try {
            // The path is stored even when no popup views remain or the file fails to decode, so
            // confirm can still use it if the popup is open.
            pendingPlaylistCoverPath = sourcePath;

            android.widget.ImageView preview = null;
            View coverHint = null;
            if (playlistCreatePreviewRef != null) preview = playlistCreatePreviewRef.get();
            if (playlistCreateHintRef != null) coverHint = playlistCreateHintRef.get();

            // A null path or an undecodable file leaves the preview as it was, but the hint below
            // is still hidden.
            if (preview != null && sourcePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
                if (bitmap != null) {
                    preview.setImageBitmap(bitmap);
                }
            }
            if (coverHint != null) coverHint.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void changePlaylistImageQuestion(final Context context, final PlayList playList) {
        if (playList == null) return;
        try {
            // A null key means no art can be stored for this playlist, so no chooser is shown.
            final String artKey = PlaylistArtLogic.artKey(playList.getId(), playList.getName());
            if (artKey == null) return;

            // Stays null when no art is saved or the file cannot be decoded; the chooser then
            // opens without a preview.
            BitmapDrawable drawable = null;
            try {
                String artPath = PlaylistArtHelper.getArtPath(context, playList.getId(), playList.getName());
                if (artPath != null) {
                    Bitmap bmp = BitmapFactory.decodeFile(artPath);
                    if (bmp != null) {
                        drawable = new BitmapDrawable(context.getResources(), bmp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            showImageChooserPopup(context, drawable,
                    getStringByVersion(context, R.string.select_playlist_art),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The key is stored globally before the picker opens so the result
                                // handler knows which playlist the picked image belongs to.
                                Constants.currentlySelectedPlaylistArtKey = artKey;
                                if (context instanceof Main) {
                                    IntentManager.startImagePickActivity(
                                            (Main) context,
                                            6790);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PlaylistArtHelper.removeArt(context, artKey);
                                if (context instanceof Main) {
                                    ((Main) context).playListPage.initPlayLists();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Genre cover chooser: previews the saved genre art, lets the user pick a new
     *  image from the gallery or remove the current one. */
    public static void changeGenreImageQuestion(final Context context, final String genreName) {
        try {
            // A null key means no art can be stored for this genre, so no chooser is shown.
            final String genreKey = GenreArtLogic.genreKey(genreName);
            if (genreKey == null) return;

            BitmapDrawable drawable = null;
            try {
                String artPath = GenreArtHelper.getArtPath(context, genreName);
                if (artPath != null) {
                    Bitmap bmp = BitmapFactory.decodeFile(artPath);
                    if (bmp != null) {
                        drawable = new BitmapDrawable(context.getResources(), bmp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            showImageChooserPopup(context, drawable,
                    getStringByVersion(context, R.string.select_genre_art),
                    getStringByVersion(context, R.string.image_chooser_gallery),
                    getStringByVersion(context, R.string.clear_background),
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The key is stored globally before the picker opens so the result
                                // handler knows which genre the picked image belongs to.
                                Constants.currentlySelectedGenreArtKey = genreKey;
                                if (context instanceof Main) {
                                    IntentManager.startImagePickActivity(
                                            (Main) context,
                                            6793);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GenreArtHelper.removeArt(context, genreKey);
                                // Unlike the playlist branch, this cast has no instanceof check; a
                                // context that is not Main throws here and ends in the catch
                                // below, after the art has been removed.
                                PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
