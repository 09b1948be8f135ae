/*
 * Shows a rearrangeable list of songs built from a list of song ids. The constructor resolves each
 * id to a Song: ids containing "http" go through the playlist manager, and others are looked up by
 * id. It also records each resolved song's index in the id list. Binding a row reads display
 * switches from MusicService.localDataBase and the player state, then sets the texts, queue
 * number, tuning chip, Glide album art and the playing visualizer. A long press asks the drag
 * listener to start a drag, and each move swaps both the resolved songs and the matching ids
 * inside the caller's own id list.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import managers.UI.PlayerUiHelper;
import managers.data.AlbumInfoHelper;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;

import objects.Constants;
import objects.Song;
import objects.SongArtFallbackLogic;

import view.containers.MaterialRippleRelativeLayout;
import view.custom.BassVisualizer;
import view.dragDropHelper.ItemSelectorViewHolder;
import view.dragDropHelper.ItemTouchHelperAdapter;
import view.dragDropHelper.OnStartDragListener;

public class RearrangeableAdapter extends RecyclerView.Adapter<RearrangeableAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {

    private final String TAG = RearrangeableAdapter.class.getName();

    /**
     * Song ids in playlist order, held by reference from the constructor and reordered in place by
     * onItemMove; it also keeps ids that resolved to no Song.
     */
    public LinkedList<String> songs;
    private Context context;
    /**
     * Resolved songs, one per row; a row position indexes this list, and it always has the same
     * length as rowIndexes.
     */
    public LinkedList<Song> fullSongs;
    // The index in songs of each shown row.
    private final ArrayList<Integer> rowIndexes = new ArrayList<>();
    /**
     * Told to start a drag on long press; may be null, and long press then starts nothing.
     */
    private OnStartDragListener dragStartListener;

    /**
     * Resolution happens only here, so ids added to songs afterwards get no row. For example, ids
     * [a, x, b] where only x fails to resolve give fullSongs [A, B] and rowIndexes [0, 2].
     */
    public RearrangeableAdapter(Context context, OnStartDragListener dragListener, int layoutResId, LinkedList<String> songs) {
        this.context = context;
        this.songs = songs;
        this.dragStartListener = dragListener;
        // Collection of only added songs ( not all in lib)
        fullSongs = new LinkedList<>();
        // Ids that resolve to no Song get no row and stay in songs where they are; rowIndexes
        // maps each row to its id in songs.
        if (this.songs != null && !this.songs.isEmpty())
            for (int i = 0; i < this.songs.size(); i++) {
                Song tempSong = null;
                // An id containing "http" anywhere is treated as a streaming entry and looked up
                // with this adapter's context.
                if (this.songs.get(i).contains("http")) {
                    tempSong = PlayListsManager.getStreamingPlaylistSong(getContext(), this.songs.get(i));
                } else {
                    tempSong = ArrayHelper.getSongFromId(this.songs.get(i));
                }

                if (tempSong != null) {
                    fullSongs.add(tempSong);
                    rowIndexes.add(i);
                }
            }
    }

    @Override
    public RearrangeableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same song layout; viewType is not consulted.
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_song, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Any exception while binding is printed and swallowed, so the row keeps whatever the
        // failed steps did not overwrite from its previous binding.
        try {
            // The hide_bypass switch picks which of the two more-button containers shows; exactly
            // one of them is visible.
            if (MusicService.localDataBase.getBoolean("hide_bypass")) {
                holder.moreContainer.setVisibility(View.GONE);
                holder.moreAltContainer.setVisibility(View.VISIBLE);
            } else {
                holder.moreContainer.setVisibility(View.VISIBLE);
                holder.moreAltContainer.setVisibility(View.GONE);
            }

            // Order matters: setSongTexts may show the visualizer while setting up the art, and
            // setSongSelected runs after it, so the selection state decides whether the visualizer
            // stays.
            setSongTexts(holder, getItem(position));
            setSongSelected(holder, getItem(position));
            setSongOverrideUI(holder, getItem(position).isOverride432());

            // Theme color 0 uses the light icons and drag tint, and any other value uses the dark
            // ones. This runs after setSongSelected, so it also sets the more icons on selected
            // rows, which setSongSelected leaves alone.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more);
                holder.songDrag.setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.lighten_screen_very_light));
            } else {
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down_black);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more_black);
                holder.songDrag.setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.darken_screen));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clearing the Glide target cancels a pending load, so an image requested for the old song
        // cannot land on this holder after it is rebound.
        clearImageView(holder);
        super.onViewRecycled(holder);
    }

    private void clearImageView(ViewHolder holder) {
        if (holder == null || holder.songAlbumArt == null) {
            return;
        }
        Glide.with(getContext()).clear(holder.songAlbumArt);
        holder.songAlbumArt.setImageDrawable(null);
        holder.songAlbumArt.setImageBitmap(null);
    }

    @Override
    public int getItemCount() {
        // One row per resolved song.
        return fullSongs != null ? fullSongs.size() : 0;
    }

    /**
     * Positions index fullSongs, not songs; rowIndexes gives the matching id's index.
     */
    public Song getItem(int i) {
        return fullSongs.get(i);
    }

    public Context getContext() {
        return context;
    }

    private void setSongTexts(ViewHolder holder, Song song) {
        holder.songText.setText(song.getTitle());
        holder.songArtist.setText(song.getArtist());

        setOneTimeViewAlbumCover(holder, song);
        // Only a positive queue id is shown. Zero or a negative value hides the label and empties
        // it, so a recycled row carries no stale number.
        if (song.getQueueId() > 0) {
            holder.songQueue.setVisibility(View.VISIBLE);
            holder.songQueue.setText("" + song.getQueueId());
        } else {
            holder.songQueue.setVisibility(View.GONE);
            holder.songQueue.setText("");
        }
        PlayerUiHelper.applyBaseHzChip(holder.songBaseHz, song);
    }

    private void setSongSelected(ViewHolder holder, Song song) {
        // A selected row gets the picker selection style. When nothing is playing its visualizer
        // is hidden; when another song is playing, the visualizer is left as
        // setOneTimeViewAlbumCover set it.
        if (song.isSelected()) {
            PickerSelectionStyle.applySelected(getContext(), holder.songMainLayout);
            if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                if (song.getId().equals(Constants.selectedSongToPlay.getId())) {
                    showVisualizer(holder);
                }
            } else {
                hideVisualizer(holder);
            }
        } else {
            // Unselected rows take text and icon colors from the theme, because a recycled holder
            // may still carry a selected row's styling.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more);
            } else {
                holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                holder.moreButton.setImageResource(R.drawable.ic_arrow_down_black);
                holder.moreButtonAlt.setImageResource(R.drawable.ic_more_black);
            }
            // A transparent background lets the screen's own background show
            // through behind the theme-dependent text color.
            holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            hideVisualizer(holder);
        }
    }

    private void setSongOverrideUI(ViewHolder holder, boolean isOverriden) {
        // An overridden song gets the chip with false as its second argument and the bypassed
        // label; any other song gets true and the active tuning label.
        if (isOverriden) {
            PlayerUiHelper.applyTuningChip(
                    holder.overrideSong,
                    false,
                    PlayerUiHelper.getBypassedTuningLabel(getContext()));
        } else {
            PlayerUiHelper.applyTuningChip(
                    holder.overrideSong,
                    true,
                    PlayerUiHelper.getActiveTuningLabel(getContext()));
        }
    }

    /**
     * Sets the art container's visibility and may start the visualizer for the playing song.
     * Unless hide_album_art is set, it then loads the art through Glide.
     */
    public void setOneTimeViewAlbumCover(ViewHolder holder, Song song) {
        // Album Cover
        if (MusicService.localDataBase.getBoolean("hide_album_art")) {
            hideVisualizer(holder);
            holder.songAlbumArtContainer.setVisibility(View.GONE);
        } else {
            // Visualizer
            if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                if (song.getId().equals(Constants.selectedSongToPlay.getId()))
                    showVisualizer(holder);
                holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
            } else {
                holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
            }
        }

        try {
            if (MusicService.localDataBase.getBoolean("hide_album_art"))
                return;

            try {
                Object albumArt = song.getAlbumArtForDisplay(false);
                String albumArtLocation = null;

                try {
                    String defaultImagePath = MusicService.localDataBase != null
                            ? MusicService.localDataBase.getString("default_image")
                            : null;
                    // When the song's own art is only the default thumbnail, as
                    // SongArtFallbackLogic judges it given the stored default image path, the
                    // album's art file is tried instead. A null path keeps the song's art and
                    // leaves albumArtLocation null.
                    if (SongArtFallbackLogic.isDefaultThumb(albumArt, R.drawable.default_thumb, defaultImagePath)) {
                        String albumArtPath = AlbumInfoHelper.getArtPath(getContext(), song.getAlbum());
                        if (albumArtPath != null) {
                            albumArt = albumArtPath;
                            albumArtLocation = albumArtPath;
                        }
                    }
                } catch (Exception e) {
                    // A failure in the fallback lookup only loses the fallback; the load below
                    // still runs with the song's own art.
                    e.printStackTrace();
                }
                // Cancels any earlier request on this recycled ImageView before the new one
                // starts.
                Glide.with(getContext()).clear(holder.songAlbumArt);
                // With DiskCacheStrategy.ALL and no changing signature, a rewritten file at the
                // same path would keep its old cached image. The file's modification time gives a
                // new key per write, and File.lastModified returns 0 for a missing file.
                if (albumArtLocation != null) {
                    // Cached art file: key the cache by the file's modification time
                    Glide.with(getContext())
                            .load(albumArt)
                            .signature(new ObjectKey(new File(albumArtLocation).lastModified()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .thumbnail(0.1f)
                            .placeholder(R.drawable.default_thumb)
                            .error(R.drawable.default_thumb)
                            .into(holder.songAlbumArt);
                } else {
                    // Other art sources use Glide's default cache key. thumbnail(0.1f) first shows
                    // a tenth-size version, and default_thumb covers both loading and failure.
                    Glide.with(getContext())
                            .load(albumArt)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .thumbnail(0.1f)
                            .placeholder(R.drawable.default_thumb)
                            .error(R.drawable.default_thumb)
                            .into(holder.songAlbumArt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showVisualizer(ViewHolder holder) {
        try {
            // Only visualiser_select 0 shows the bars view; any other value hides it, so callers
            // need not check the setting.
            if (MusicService.localDataBase.getInt("visualiser_select") == 0) {
                holder.visualiserBarsView.setVisibility(View.VISIBLE);
                holder.visualiserBarsView.resume(true);
            } else {
                hideVisualizer(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideVisualizer(ViewHolder holder) {
        try {
            // Hiding also pauses the view, so it is not left resumed while gone.
            holder.visualiserBarsView.setVisibility(View.GONE);
            holder.visualiserBarsView.pause(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Each call swaps two rows, which equals a move only when the rows are adjacent: swapping
     * positions 0 and 2 of [A, B, C] gives [C, B, A].
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Negative, identical or out-of-range positions are ignored, but the call still reports
        // the move as handled.
        if (fromPosition >= 0 && toPosition >= 0 && fromPosition != toPosition
                && fromPosition < fullSongs.size() && toPosition < fullSongs.size()) {
            Log.d(TAG, "onItemMove");
            // The two rows' ids swap where they stand in songs, so ids without a row keep their
            // places.
            Collections.swap(songs, rowIndexes.get(fromPosition), rowIndexes.get(toPosition));
            // rowIndexes needs no update, because row slots keep their places in songs and only
            // their contents swap. With songs [a, x, b] and rowIndexes [0, 2], moving row 0 to 1
            // gives songs [b, x, a] and fullSongs [B, A].
            Collections.swap(fullSongs, fromPosition, toPosition);
            // notifyItemMoved lets RecyclerView animate the row instead of rebinding the whole
            // list.
            notifyItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    private String getStringByVersion(int i) {
        String stringByVersion = getContext().getString(i);
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue())
                stringByVersion = stringByVersion.replaceAll("432", "528");
        }
        return stringByVersion;
    }

    /**
     * Holds one song row's views; it is built once per inflated row and reused across bindings.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemSelectorViewHolder {
        TextView songText, songArtist;
        ImageView songDrag, songAlbumArt;
        RelativeLayout songAlbumArtContainer;
        BassVisualizer visualiserBarsView;
        TextView songQueue, songBaseHz;
        TextView track_number;
        AppCompatTextView overrideSong;
        MaterialRippleRelativeLayout songMainLayout, moreAltContainer;
        LinearLayout moreContainer;
        ImageView moreButton, moreButtonAlt;

        public ViewHolder(View convertView) {
            super(convertView);
            songText = convertView.findViewById(R.id.songTitle);
            songArtist = convertView.findViewById(R.id.songArtist);
            songDrag = convertView.findViewById(R.id.song_drag);
            songAlbumArtContainer = convertView.findViewById(R.id.song_icon_container);
            songAlbumArt = convertView.findViewById(R.id.song_icon);
            // The art background takes Constants.primaryColor as it stands when the holder is
            // created; a later change reaches only holders created afterwards.
            songAlbumArt.setBackgroundColor(Constants.primaryColor);
            visualiserBarsView = convertView.findViewById(R.id.song_visualiser);
            songQueue = convertView.findViewById(R.id.songQueue);
            songBaseHz = convertView.findViewById(R.id.songBaseHz);
            track_number = convertView.findViewById(R.id.track_number);
            // This list shows no track numbers, and the drag handle is always visible.
            track_number.setVisibility(View.GONE);
            overrideSong = convertView.findViewById(R.id.bypassSong);
            moreButton = convertView.findViewById(R.id.more);
            songMainLayout = convertView.findViewById(R.id.song_rl);
            moreContainer = convertView.findViewById(R.id.more_container);
            moreAltContainer = convertView.findViewById(R.id.more_alt_container);
            moreButtonAlt = convertView.findViewById(R.id.more_alt);

            songDrag.setVisibility(View.VISIBLE);
            // Returning false leaves the long click unconsumed after the drag is requested.
            songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (dragStartListener != null) {
                        dragStartListener.onStartDrag(ViewHolder.this);
                    }
                    return false;
                }
            });
        }

        @Override
        public void onItemSelected() {
            try {
                // A dragged row gets a light-gray rounded background; DrawableCompat.wrap lets
                // setTint apply on older platform versions.
                Drawable unwrappedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_no_padding);
                Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                DrawableCompat.setTint(wrappedDrawable, Color.LTGRAY);
                itemView.setBackground(wrappedDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemClear(int startPos, int endPos) {
            try {
                // Resource 0 removes the drag highlight and leaves the row with no item-view
                // background.
                itemView.setBackgroundResource(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
