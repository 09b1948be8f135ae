/*
 * Binds album entries to a RecyclerView in one of two forms. The full form shows cover tiles, with
 * sizing and the list-or-grid choice coming from AdvancedGridAdapter. The mini form inflates a
 * chip layout, flattens its title card and colours each chip by whether the album belongs to the
 * selected album group. onCreateViewHolder picks the layout from the mini flag. onBindViewHolder
 * fills in the album name and then either the chip selection state or an optional song-count
 * badge. setOneTimeViewAlbumCover loads art from AlbumInfoHelper through Glide and falls back to
 * the superclass loader when no path is found or loading throws.
 */
package view.adapters.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;
import managers.data.AlbumGroupHelper;
import managers.data.AlbumInfoHelper;
import managers.data.ArrayHelper;

import objects.Constants;
import objects.Song;

public class AlbumGridAdapter extends AdvancedGridAdapter {

    /**
     * Full cover mode. The trailing false passed to super is the same in both constructors; only
     * mini differs.
     */
    public AlbumGridAdapter(final Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects) {
        super(context, listener, resource, objects,false);
        this.mini = false;
    }

    // Mini mode shows each album as a text chip instead of the full cover card.
    public AlbumGridAdapter(final Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects, boolean mini) {
        super(context, listener, resource, objects,false);
        this.mini = mini;
    }

    @Override
    public AdvancedGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Mini chips skip decideDimensions and keep the chip layout's own size, while full tiles
        // are sized by the shared rule for their view type.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        if (mini) {
            itemView = inflater.inflate(R.layout.item_album_chip, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_song_tile, parent, false);
            decideDimensions(itemView, viewType);
        }
        final ViewHolder vh = new ViewHolder(itemView, viewType);
        if (mini) {
            // Flatten the title card so the chip reads as plain bold text.
            try {
                // Each view is null-checked, and any failure is only logged, so a styling problem
                // still returns a usable holder instead of failing creation.
                if (vh.songTitleLayout != null) {
                    vh.songTitleLayout.setBackground(null);
                    vh.songTitleLayout.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
                    vh.songTitleLayout.setRadius(0);
                    vh.songTitleLayout.setCardElevation(0);
                }
                if (vh.songText != null) {
                    vh.songText.setBackground(null);
                    vh.songText.setTypeface(null, Typeface.BOLD);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vh;
    }

    @Override
    public boolean showAsList() {
        // Mini chips always report grid mode, so list-only branches such as the song-count badge
        // never run for them.
        if(mini)
            return false;
        return super.showAsList();
    }

    @Override
    public void onBindViewHolder(final AdvancedGridAdapter.ViewHolder holder, final int position) {
        try {
            // super binds first, so the text and visibility set below replace whatever the shared
            // binding chose.
            super.onBindViewHolder(holder, position);

            holder.moreButtonAltContainer.setVisibility(mini ? View.GONE : View.VISIBLE);
            holder.songText.setText(AlbumInfoHelper.getDisplayName(getContext(), getItem(position).getAlbum()));

            if (mini) {
                applyChipSelectionState(holder, position);
                // Chips are compact: no count sub-label.
                holder.count.setVisibility(View.GONE);
            } else {
                if (showAsList()) {
                    int count = 0;

                    try {
                        // The count comes from building the album's song list and taking its size.
                        // If that throws, count stays 0 and the label reads "0 songs".
                        count = ArrayHelper.createAlbumList(getItem(position).getAlbumId()).size();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only exactly one takes the singular: 1 gives "1 song", while 0 gives "0
                    // songs" and 5 gives "5 songs".
                    holder.count.setText(count + (count == 1? " song":" songs"));
                    holder.count.setVisibility(View.VISIBLE);

                    ArtistGridAdapter.applyBadgePillStyle(holder.count);
                } else {
                    holder.count.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Selected pill background and text colour when the album belongs to the
    // currently selected album group.
    private void applyChipSelectionState(AdvancedGridAdapter.ViewHolder holder, int position) {
        try {
            View pill = holder.itemView.findViewById(R.id.chip_pill);
            if (pill == null) return;
            Song item = getItem(position);
            // A selected value of -1 is treated as no selection. Otherwise the chip is highlighted
            // when AlbumGroupHelper places this album's id in the same group as the selected one,
            // not only when the ids are equal.
            boolean selected = item != null
                    && Constants.currentlySelectedAlbumInArtist != -1
                    && AlbumGroupHelper.sameAlbumGroup(Constants.currentlySelectedAlbumInArtist, item.getAlbumId());
            pill.setBackgroundResource(selected ? R.drawable.chip_album_pill_selected : R.drawable.chip_album_pill);
            // Selected chips pair the selected pill with dark text; unselected chips get light
            // text.
            int textColor = selected
                    ? ContextCompat.getColor(getContext(), android.R.color.background_dark)
                    : ContextCompat.getColor(getContext(), android.R.color.background_light);
            holder.songText.setTextColor(textColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOneTimeViewAlbumCover(ImageView songAlbumArt, Song song) {

        // Only full tiles in album_as_list mode hide the art; mini chips always show it.
        if (!mini && MusicService.localDataBase.getBoolean("album_as_list")) {
            songAlbumArt.setVisibility(View.GONE);
        } else {
            songAlbumArt.setVisibility(View.VISIBLE);
            try {
                String cover = AlbumInfoHelper.getArtPath(getContext(), song == null ? null : song.getAlbum());
                if (cover != null) {
                    // Clearing first cancels any pending request on this recycled view, so an
                    // earlier album's image cannot arrive late and overwrite this one.
                    Glide.with(getContext()).clear(songAlbumArt);
                    // The signature is the file's modification time, so a cover replaced on disk
                    // gets a new cache key and is reloaded rather than served stale.
                    // thumbnail(0.1f) shows a tenth-size image while the full one loads.
                    Glide.with(getContext())
                            .load(cover)
                            .signature(new ObjectKey(new File(cover).lastModified()))
                            .thumbnail(0.1f)
                            .placeholder(R.drawable.default_thumb)
                            .error(R.drawable.default_thumb)
                            .centerCrop()
                            .into(songAlbumArt);
                } else {
                    super.setOneTimeViewAlbumCover(songAlbumArt, song);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure falls back to the superclass loader, just as a missing path does.
                super.setOneTimeViewAlbumCover(songAlbumArt, song);
            }
        }
    }

    @Override
    public String getSectionText(int position) {
        try {
            // Uses the first character of the album name. A null or empty name throws, is caught,
            // and yields "".
            return getItem(position).getAlbum().substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
