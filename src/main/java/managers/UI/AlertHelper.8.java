package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import managers.data.AlbumInfoHelper;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.PlayListsManager;
import managers.data.PlaylistArtHelper;
import managers.data.SongDelete;
import managers.data.database.AlbumsInfoDatabase;
import managers.other.IntentManager;

import objects.AlbumInfoLogic;
import objects.Constants;
import objects.PlaylistArtLogic;
import objects.Song;

import view.adapters.list.AdvancedArrayAdapter;

public class AlertHelper {

    /** Cached popup preview ImageView for the edit popup (for live cover updates). */
    private static WeakReference<ImageView> albumEditPreviewRef;

    /** Pending album cover path while the popup is open. */
    private static String pendingAlbumCoverPath;

    /**
     * Album edit popup for the cover art: pick an image from the gallery, search
     * one online, or remove the current art. Dismissing the popup discards any
     * pending cover.
     */
    public static void showAlbumEditPopup(final Context context, final Song song) {
        if (song == null) return;
        try {
            final String albumName = song.getAlbum();
            final String albumKey = AlbumInfoLogic.albumKey(albumName);
            // A song with no usable album gives no key; a toast is shown and the popup is not
            // opened.
            if (albumKey == null) {
                PlayerUiHelper.showSpecialToast(context, getStringByVersion(context, R.string.meta_album), Toast.LENGTH_SHORT);
                return;
            }

            final LovelyCustomDialog lovelyCustomDialog = new LovelyCustomDialog(context,
                    R.style.transLovelyDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.view_album_edit_popup, null);
            CardView albumEditCardView = v.findViewById(R.id.album_edit_card);
            final ImageView albumEditImageView = v.findViewById(R.id.album_edit_image);
            TextView albumEditOnlineTextView = v.findViewById(R.id.album_edit_online);
            TextView albumEditTitleTextView = v.findViewById(R.id.album_edit_title);
            TextView albumEditNoteTextView = v.findViewById(R.id.album_edit_note);
            EditText albumEditNameTextView = v.findViewById(R.id.album_edit_name);
            Button albumEditGalleryButton = v.findViewById(R.id.album_edit_gallery);
            Button albumEditRemoveButton = v.findViewById(R.id.album_edit_remove);
            ImageView albumEditCloseButton = v.findViewById(R.id.album_edit_close);
            applyPopupCardTheme(albumEditCardView, albumEditCloseButton, albumEditTitleTextView);
            tintPopupFooterButtons(albumEditGalleryButton, albumEditRemoveButton);
            try {
                // A theme color value of 0 selects white text, any other value black; the hint
                // uses the same color at half alpha (128 of 255).
                int fontColor = MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.WHITE : Color.BLACK;
                albumEditNameTextView.setTextColor(fontColor);
                albumEditNameTextView.setHintTextColor(ColorUtils.setAlphaComponent(fontColor, 128));
                if (albumEditNoteTextView != null) albumEditNoteTextView.setTextColor(fontColor);
                // tint the ONLINE chip with the current palette.
                if (albumEditOnlineTextView != null && albumEditOnlineTextView.getBackground() != null) {
                    // mutate() keeps the tint from spreading to other views that share the same
                    // background drawable.
                    albumEditOnlineTextView.getBackground().mutate().setTint(Constants.primaryColor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            albumEditTitleTextView.setText(getStringByVersion(context, R.string.album_cover_art));

            // Prefill the display name field; the album name is not editable here,
            // so the field and its note stay hidden.
            AlbumsInfoDatabase db = AlbumsInfoDatabase.getInstance(context);
            // The stored info value is read but not used further in this method.
            String storedInfo = db.getInfo(albumKey)[0];
            albumEditNameTextView.setText(AlbumInfoHelper.getDisplayName(context, albumName));
            albumEditNameTextView.setVisibility(View.GONE);
            if (albumEditNoteTextView != null) albumEditNoteTextView.setVisibility(View.GONE);

            // Load the popup preview with the cover stored for this album. If the
            // album has no stored cover yet, fall back to the song's own art.
            try {
                String storedArt = AlbumInfoHelper.getArtPath(context, albumName);
                // A fresh signature on each open keeps Glide from showing a stale cover cached
                // under the same path.
                RequestOptions options = new RequestOptions().signature(new ObjectKey(System.currentTimeMillis()))
                        .error(android.R.drawable.ic_menu_gallery).centerCrop();
                Glide.with(context)
                        .load(storedArt != null ? storedArt : song.getAlbumArtForDisplay(false))
                        .apply(options)
                        .into(albumEditImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Resetting the shared static state here keeps a previous popup's pending cover or
            // preview from leaking into this one; only one album popup is tracked at a time.
            pendingAlbumCoverPath = null;
            albumEditPreviewRef = new WeakReference<>(albumEditImageView);

            View.OnClickListener pickClick = v1 -> {
                try {
                    // The picker result arrives later through the activity, so the album key is
                    // stored globally for it; 6792 is the request code that result is matched on.
                    Constants.currentlySelectedAlbumEditKey = albumKey;
                    // Only a Main activity can launch the picker; from any other context the tap
                    // does nothing.
                    if (context instanceof Main)
                        IntentManager.startImagePickActivity((Main) context, 6792);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            albumEditImageView.setOnClickListener(pickClick);
            if (albumEditGalleryButton != null)
                albumEditGalleryButton.setOnClickListener(pickClick);

            if (albumEditOnlineTextView != null) {
                albumEditOnlineTextView.setOnClickListener(v1 -> {
                    try {
                        PlayerUiHelper.showSpecialToast(context,
                                getStringByVersion(context, R.string.searching_online), Toast.LENGTH_SHORT);
                        AlbumInfoHelper.fetchOnlineArt(context, song, albumKey, new AlbumInfoHelper.OnlineArtCallback() {
                            @Override
                            public void onResult(String saved) {
                                try {
                                    if (saved != null) {
                                        // The result may come after the popup closed; the weak
                                        // reference then yields null and only the lists and header
                                        // are refreshed.
                                        ImageView iv = albumEditPreviewRef != null ? albumEditPreviewRef.get() : null;
                                        if (iv != null) {
                                            // The saved file is decoded straight into the view,
                                            // bypassing Glide and its cache, so the new art shows
                                            // even though the path may be unchanged.
                                            Bitmap bmp = BitmapFactory.decodeFile(saved);
                                            if (bmp != null) iv.setImageBitmap(bmp);
                                        }
                                        // This cast assumes the context is Main; for any other
                                        // context it throws and the surrounding catch swallows the
                                        // whole refresh and toast.
                                        PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
                                        refreshOpenAlbumHeader(context, albumKey);
                                        PlayerUiHelper.showSpecialToast(context,
                                                getStringByVersion(context, R.string.online_art_found), Toast.LENGTH_SHORT);
                                    } else {
                                        PlayerUiHelper.showSpecialToast(context,
                                                getStringByVersion(context, R.string.online_art_not_found), Toast.LENGTH_SHORT);
                                    }
                                } catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            albumEditRemoveButton.setOnClickListener(v1 -> {
                try {
                    // A staged cover is discarded before the stored art is removed, so nothing
                    // pending is attached afterwards.
                    if (pendingAlbumCoverPath != null) {
                        AlbumInfoHelper.discardPendingCover(pendingAlbumCoverPath);
                        pendingAlbumCoverPath = null;
                    }
                    AlbumInfoHelper.removeArt(context, albumKey);
                    RequestOptions options = new RequestOptions()
                            .signature(new ObjectKey(System.currentTimeMillis()))
                            .error(android.R.drawable.ic_menu_gallery)
                            .centerCrop();
                    // After removal the preview falls back to the song's own art; the time-based
                    // signature forces Glide to skip any cached image.
                    Glide.with(context).load((Object) song.getAlbumArtForDisplay(false)).apply(options)
                            .into(albumEditImageView);
                    PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
                    refreshOpenAlbumHeader(context, albumKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            albumEditCloseButton.setOnClickListener(v12 -> {
                try {
                    lovelyCustomDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            lovelyCustomDialog.setView(v);
            lovelyCustomDialog.setCancelable(true);
            // show() returns the Dialog the listener and width adjustments need, so both come
            // after it.
            Dialog albumEditDialog = lovelyCustomDialog.show();
            applyWideDialogWidth(context, albumEditDialog);
            try {
                // Dismissing discards any pending cover.
                albumEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Whatever cover is still pending when the popup closes is discarded, and
                        // the preview reference is dropped so late online or picker results do not
                        // draw into a detached view.
                        if (pendingAlbumCoverPath != null) {
                            AlbumInfoHelper.discardPendingCover(pendingAlbumCoverPath);
                            pendingAlbumCoverPath = null;
                        }
                        albumEditPreviewRef = null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Called when an image was picked for the album edit popup; attaches it as the album cover right away. */
    public static void onAlbumEditCoverPicked(Context context, String albumKey, String stagedPath) {
        // A null path or key means nothing was picked or no album is being edited, so nothing is
        // touched.
        if (stagedPath == null || albumKey == null) return;
        try {
            // If attaching fails the staged file is discarded so no orphaned copy stays behind.
            if (!AlbumInfoHelper.attachPendingCover(context, albumKey, stagedPath)) {
                AlbumInfoHelper.discardPendingCover(stagedPath);
                return;
            }
            // The cover is now attached, so there is nothing left for the dismiss listener to
            // discard.
            pendingAlbumCoverPath = null;
            // The preview reads the path stored for the album, not the staged path.
            String displayPath = AlbumInfoHelper.getArtPath(context, albumKey);

            //show the saved cover straight in the popup preview
            ImageView iv = albumEditPreviewRef != null ? albumEditPreviewRef.get() : null;
            if (iv != null && displayPath != null) {
                Bitmap bmp = BitmapFactory.decodeFile(displayPath);
                if (bmp != null) iv.setImageBitmap(bmp);
            }
            if (context instanceof Main) {
                // Glide's memory cache is cleared before adapters rebind, so lists do not reuse
                // the old cover bitmap.
                ImagesHelper.clearGlideMemory(context.getApplicationContext());
                PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) context));
                //reflect the new cover live in the album header above the songs
                refreshOpenAlbumHeader(context, albumKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Re-binds the open album header (if this album is on screen) so the cover updates live. */
    private static void refreshOpenAlbumHeader(Context context, String albumNameKey) {
        try {
            if (context instanceof Main) {
                ((Main) context).getInnerContainerView().refreshAlbumHeaderIfShowing(albumNameKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public static void clearFavorites(final Context context) {
        try {
            LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme())
                    .setTopColor(Constants.primaryColor)
                    .setButtonsColor(Constants.primaryColor)
                    .setMessage(getStringByVersion(context, R.string.clear_favorites) + "?")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                PlayListsManager.clearFavorites(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nothing here rn
                        }
                    });

            dialog.show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    
    public static void clearNextPlaylist(final Context context) {
        try{
            LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme())
                    .setTopColor(Constants.primaryColor)
                    .setButtonsColor(Constants.primaryColor)
                    .setMessage(getStringByVersion(context, R.string.clear_play_next) + "?")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                PlayListsManager.clearPlayNext(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nothing here rn
                        }
                    });

            dialog.show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    
    public static void deletePlayList(final Context context, final String playListNameToDelete, final String playListId, final boolean exitFromCurrent) {
        // Without a playlist id no dialog is shown.
        if (playListId != null) {
            try{
                LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme())
                        .setTopColor(Constants.primaryColor)
                        .setButtonsColor(Constants.primaryColor)
                        .setMessage(getStringByVersion(context, R.string.delete_playlist_question) + " - " + playListNameToDelete + "?")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Artwork is keyed from the playlist name, so it is removed by
                                    // name after the playlist itself is deleted.
                                    PlayListsManager.deletePlaylist(context, playListNameToDelete, exitFromCurrent);
                                    // also drop any artwork assigned to this playlist.
                                    PlaylistArtHelper.removeArt(context,
                                            PlaylistArtLogic.artKeyForName(playListNameToDelete));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // nothing here rn
                            }
                        });

                dialog.show();

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Post-delete UI/library cleanup once the file removal succeeded.
     */
    private static void onSongDeleted(final WeakReference<Main> weakReference,
                                      final Song song, final AdvancedArrayAdapter arrayAdapter) {
        try {
            // The activity is only weakly held; if it is already gone no cleanup runs, including
            // the library removals below.
            final Main main = weakReference.get();
            if (main == null) return;

            // remember that the bundled tone was deleted on purpose
            if (song.getPath().contains("pure440hztone")) {
                MusicService.localDataBase.putBoolean("deleted_tune_check_on_purpose", true);
            }
            // The open playlist selection is cleared because it may still list the deleted song.
            Constants.currentlySelectedPlayList = null;
            PlayerUiHelper.showSpecialToast(main,
                    new File(song.getPath()).getName() + " " + getStringByVersion(main, R.string.deleted_song),
                    Toast.LENGTH_SHORT);

            final String deletedId = song.getId();
            if (Constants.selectedSongToPlay != null && deletedId != null
                    && deletedId.equals(Constants.selectedSongToPlay.getId())) {
                // Skipping ahead may land on another song; only if the selection still points at
                // the deleted id after nextEvent is playback stopped, so the removed file is never
                // left selected.
                MusicEventsManager.nextEvent(main);
                if (Constants.selectedSongToPlay != null
                        && deletedId.equals(Constants.selectedSongToPlay.getId())) {
                    MusicEventsManager.stopEvent(main, true, false);
                }
            }

            try {
                if (MusicService.songsList != null && !Constants.isScanning) {
                    // While a library scan is running the full list is left alone; the match is by
                    // identity or by equal id, so a second Song object for the same file is
                    // removed too.
                    MusicService.songsList.removeIf(s -> s == song || (deletedId != null && deletedId.equals(s.getId())));
                }
                // These collections are keyed or filled by song id rather than by Song object, so
                // removal goes through deletedId; a null id is simply passed to remove.
                if (MusicService.currentSongsList != null) MusicService.currentSongsList.remove(deletedId);
                if (MusicService.playingSongsList != null) MusicService.playingSongsList.remove(deletedId);
                if (MusicService.songsShuffle != null) MusicService.songsShuffle.remove(deletedId);
                if (MusicService.songsMap != null) MusicService.songsMap.remove(deletedId);
                // also drop the song from the queue if it was queued there.
                ArrayHelper.removeSongFromQueue(song);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // update this adapter (if any) + every other adapter.
            if (arrayAdapter != null) arrayAdapter.removeSong(song);
            PlayerUiHelper.notifyAllAdapters(weakReference);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then deletes the song; on success the library and
     * adapters are cleaned up, on failure a toast names the file.
     */
    public static void deleteSongConfirm(final WeakReference<Main> weakReference, final int itemPosition, final Song song, final AdvancedArrayAdapter arrayAdapter) {
        try{
            // A null activity here makes dialog construction fail, and the outer catch then
            // swallows it.
            LovelyStandardDialog dialog = new LovelyStandardDialog(weakReference.get())
                    .setTopColor(Constants.primaryColor)
                    .setButtonsColor(Constants.primaryColor)
                    .setMessage(getStringByVersion(weakReference.get(), R.string.delete_song_q))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The activity is checked again at click time, because it may have
                            // been destroyed while the dialog was open.
                            final Main main = weakReference.get();
                            if (main == null) return;
                            SongDelete.delete(main, song, new SongDelete.Result() {
                                @Override
                                public void deleted() {
                                    onSongDeleted(weakReference, song, arrayAdapter);
                                }

                                @Override
                                public void notDeleted(boolean cancelled) {
                                    // A cancelled delete shows no message; only a real failure
                                    // reports the file name.
                                    if (cancelled) return; // user cancelled
                                    final Main m = weakReference.get();
                                    if (m == null) return;
                                    PlayerUiHelper.showSpecialToast(m,
                                            m.getString(R.string.delete_song_failed,
                                                    BidiFormatter.getInstance().unicodeWrap(new File(song.getPath()).getName())),
                                            Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // nothing here rn
                        }
                    });

            dialog.show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
