/*
 * Binds a list of playlists to pinned-style rows in a RecyclerView, one row per PlayList.
 * onCreateViewHolder inflates a row and ViewHolder looks up its views. onBindViewHolder then
 * compares each playlist id with the Create, Favourites, Recent and Play Next ids to pick the
 * label, fallback icon, count source and trailing control. The thumbnail is the art file from
 * PlaylistArtHelper loaded through Glide when one exists, otherwise a drawable tinted by
 * accentInk. Row taps, ⋮ taps and long presses all go to the one OnAdapterItemClickListener with
 * the position and its playlist, and picker mode removes the ⋮ control and every long press.
 */
package view.adapters.grid;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.LinkedList;

import managers.UI.Design;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.PlaylistArtHelper;

import objects.Constants;
import objects.DesignPalette;
import objects.PlayList;

import view.containers.MaterialRippleRelativeLayout;

public class PlayListsSimpleAdapter extends RecyclerView.Adapter<PlayListsSimpleAdapter.ViewHolder> {
    private static final String TAG = PlayListsSimpleAdapter.class.getName();
    private OnAdapterItemClickListener listener;
    /**
     * The adapter keeps the caller's list itself, not a copy, and reads it by position, so changes
     * to that list show only after the caller notifies the adapter.
     */
    private LinkedList<PlayList> playlists;
    private Context context;
    /**
     * When true, rows get no ⋮ control and no long press. Only the four-argument constructor sets
     * it, so the three-argument form leaves it false.
     */
    private boolean inPickerMode;

    public PlayListsSimpleAdapter(Context context, OnAdapterItemClickListener listener, LinkedList<PlayList> playlists, boolean inPickerMode) {
        this(context, listener, playlists);
        // This is set after delegating but before any ViewHolder exists, so ViewHolder
        // construction already sees the final value.
        this.inPickerMode = inPickerMode;
    }

    public PlayListsSimpleAdapter(Context context, OnAdapterItemClickListener listener, LinkedList<PlayList> playlists) {
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // Inflating against the parent without attaching gives the view RecyclerView.LayoutParams,
        // which the cast below relies on. Each row is then forced to full width and content
        // height.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_pinned, parent, false);

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
        layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(layoutParams);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    /**
     * Sizes the square thumbnail to the given dimension (ds_row_art for
     * custom playlist art, ds_icon for the fallback icon).
     * Only rewrites LayoutParams when the size actually differs.
     */
    private void setThumbSize(ViewHolder holder, int dimenRes) {
        try {
            ViewGroup.LayoutParams params = holder.songAlbumArt.getLayoutParams();
            // getDimension returns pixels as a float, and the cast truncates it, for example 47.25
            // becomes 47.
            int px = (int) getContext().getResources().getDimension(dimenRes);
            // Comparing first skips setLayoutParams, and the layout pass it triggers, when a
            // recycled holder already has this size. Null params are left as they are, and any
            // failure is only printed.
            if (params != null && (params.width != px || params.height != px)) {
                params.width = px;
                params.height = px;
                holder.songAlbumArt.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        try {

            // An exception anywhere below, such as from a bad position, is logged by the catch at
            // the end and leaves the row showing what its recycled holder last held.
            final PlayList playList = getItem(i);
            int noOfItems = playList.getNumber();

            // System rows are recognised by comparing the playlist id string with the decimal text
            // of each Constants id value.
            boolean isCreatePlaylist = playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()));
            boolean isFavouritePlaylist = playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()));
            boolean isRecentPlaylist = playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()));
            boolean isPlayNextPlaylist = playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()));

            // System playlists get their own label and icon; Recent and Play Next
            // take their count from the live service lists.
            int fallbackIcon;
            String label;
            if (isFavouritePlaylist) {
                label = getContext().getString(R.string.favourites);
                fallbackIcon = R.drawable.ms_favorite_fill;
            } else if (isRecentPlaylist) {
                label = getContext().getString(R.string.recent_playlist);
                fallbackIcon = R.drawable.ms_history;
                // Recent and Play Next take their count from the live MusicService lists when
                // those lists exist, otherwise the playlist's stored number is kept.
                if (MusicService.recentSongsList != null) {
                    noOfItems = MusicService.recentSongsList.size();
                }
            } else if (isPlayNextPlaylist) {
                label = getContext().getString(R.string.play_next_playlist);
                fallbackIcon = R.drawable.ms_playlist_play;
                if (MusicService.queueList != null) {
                    noOfItems = MusicService.queueList.size();
                }
            } else if (isCreatePlaylist) {
                label = getContext().getString(R.string.create_playlist);
                // For the Create row the count is a number of playlists, so zero means none exist
                // yet, and the title then plays the three_times_glow animation.
                if (noOfItems == 0) {
                    viewHolder.songText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.three_times_glow));
                }
                fallbackIcon = R.drawable.ms_playlist_add;
            } else {
                label = playList.getName();
                fallbackIcon = R.drawable.ms_queue_music;
            }
            // The four system rows never show the ⋮ button, whatever the picker mode.
            boolean hideMoreButton = isCreatePlaylist || isFavouritePlaylist || isRecentPlaylist || isPlayNextPlaylist;

            viewHolder.songText.setText(label);

            DesignPalette p = Design.palette();

            // --- Icon slot: the playlist's user-assigned art wins; otherwise
            // a Material icon in the accent color.
            String artPath = PlaylistArtHelper.getArtPath(getContext(), playList.getId(), playList.getName());
            if (artPath != null) {
                setThumbSize(viewHolder, R.dimen.ds_row_art);
                // The tint is cleared because a recycled holder may still carry the accent filter
                // set by the icon branch.
                viewHolder.songAlbumArt.setColorFilter(null);
                viewHolder.songAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // This cancels any request still pending on this ImageView from an earlier
                // binding, so it cannot land on top of the new image.
                Glide.with(getContext()).clear(viewHolder.songAlbumArt);
                Glide.with(getContext())
                        .load(artPath)
                        .signature(new ObjectKey(new java.io.File(artPath).lastModified()))
                        // Fall back to the icon if the file is missing or fails to decode.
                        .error(fallbackIcon)
                        .transform(new CenterCrop(), new RoundedCorners(Design.dpi(getContext(), 12f)))
                        .into(viewHolder.songAlbumArt);
            } else {
                setThumbSize(viewHolder, R.dimen.ds_icon);
                // Clearing first stops an earlier art request from replacing the icon set below
                // once it finishes.
                Glide.with(getContext()).clear(viewHolder.songAlbumArt);
                viewHolder.songAlbumArt.setImageResource(fallbackIcon);
                viewHolder.songAlbumArt.setColorFilter(accentInk(p));
                viewHolder.songAlbumArt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            if (viewHolder.iconWrap != null) {
                viewHolder.iconWrap.setVisibility(View.VISIBLE);
            }
            if (viewHolder.iconWrap != null) {
                // The icon sits on a rounded 12-radius background in the palette's s2 color, set
                // again on each bind so a palette change is picked up.
                viewHolder.iconWrap.setBackground(Design.rounded(getContext(), p.s2, 12f));
            }
            // --- Theme ink: text follows the active palette; the accent
            // (media) is reserved for the icon tint.
            viewHolder.songText.setTextColor(p.fg);
            if (viewHolder.moreButton != null) viewHolder.moreButton.setColorFilter(p.fg2);

            // --- Trailing action: "+" for Create, otherwise a chevron.
            if (viewHolder.chevron != null) {
                if (isCreatePlaylist) {
                    viewHolder.chevron.setImageResource(R.drawable.ms_add);
                    viewHolder.chevron.setColorFilter(accentInk(p));
                } else {
                    viewHolder.chevron.setImageResource(R.drawable.ms_chevron_right);
                    viewHolder.chevron.setColorFilter(p.fg3);
                }
                // The rotation is reset on each bind so no rotation carried by a recycled view
                // remains.
                viewHolder.chevron.setRotation(0f);
            }

            // Secondary line = item count (playlists for Create, songs otherwise).
            if (noOfItems > 0) {
                viewHolder.count.setVisibility(View.VISIBLE);
                if (isCreatePlaylist) {
                    viewHolder.count.setText(noOfItems + " " + getStringByVersion(R.string.playlists));
                } else {
                    viewHolder.count.setText(noOfItems + " " + getStringByVersion(R.string.songs));
                }
                viewHolder.count.setTextColor(p.fg3);
            } else {
                viewHolder.count.setVisibility(View.GONE);
            }

            // User playlists outside picker mode get the ⋮ button instead of the chevron.
            boolean showMoreButton = !hideMoreButton && !inPickerMode;
            if (showMoreButton) {
                viewHolder.moreAltContainer.setVisibility(View.VISIBLE);
                if (viewHolder.chevron != null) viewHolder.chevron.setVisibility(View.GONE);
                // The ⋮ tap reports through onItemLongClick, so it reaches the same handler as a
                // long press on the row.
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // i and getItem(i) are the position captured when this row was bound.
                            listener.onItemLongClick(PlayListsSimpleAdapter.this, i, getItem(i));
                        }
                    }
                });
            } else {
                viewHolder.moreAltContainer.setVisibility(View.GONE);
                if (viewHolder.chevron != null) viewHolder.chevron.setVisibility(View.VISIBLE);
            }

            // Long press is wired for rows with the ⋮ button, and for
            // Favourites / Recent / Play Next outside picker mode.
            boolean canLongPress = showMoreButton || !inPickerMode
                    && (isFavouritePlaylist || isPlayNextPlaylist || isRecentPlaylist);
            if (canLongPress) {
                viewHolder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onItemLongClick(PlayListsSimpleAdapter.this, i, getItem(i));
                        }
                        return true;
                    }
                });
            } else {
                // Both the listener and the long-clickable flag are cleared so a recycled row that
                // was a user playlist stops reacting to long press.
                viewHolder.songMainLayout.setOnLongClickListener(null);
                viewHolder.songMainLayout.setLongClickable(false);
            }

            // A plain tap is wired for every row, in picker mode too, and reports the bound
            // position and its playlist.
            viewHolder.songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(PlayListsSimpleAdapter.this, i, getItem(i));
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "bind error", e);
        }
    }

    @Override
    public int getItemCount() {
        // Returns the list size, or 1 when there is no list.
        return playlists != null && playlists.size() >= 0 ? playlists.size() : 1;
    }

    private PlayList getItem(int position) {
        // There is no bounds or null check here, so a bad position throws and onBindViewHolder's
        // catch handles it.
        return playlists.get(position);
    }

    public Context getContext() {
        return context;
    }

    private String getStringByVersion(int resId) {
        String resString = getContext().getString(resId);
        // Only the LOVE pitch setting changes the text: every "432" in the resource string becomes
        // "528". NONE and any other setting return the string unchanged.
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                resString = resString.replaceAll("432", "528");
            }
        }
        return resString;
    }

    /** Accent tint readable on the active surface. */
    private static int accentInk(DesignPalette p) {
        // Example: on a dark palette, a media color with luminance 0.2 is blended 45% toward
        // white, and on a light palette, one with luminance 0.6 is blended 45% toward black. Any
        // other case keeps the color, and the result is made fully opaque.
        int ink = p.media;
        double lum = ColorUtils.calculateLuminance(p.media);
        if (p.dark && lum < 0.3) {
            ink = ColorUtils.blendARGB(p.media, Color.WHITE, 0.45f);
        } else if (!p.dark && lum > 0.45) {
            ink = ColorUtils.blendARGB(p.media, Color.BLACK, 0.45f);
        }
        return DesignPalette.opaque(ink);
    }

    /**
     * This is an inner class so it can read inPickerMode. findViewById returns null for ids the
     * layout lacks, which is why binding checks iconWrap and chevron before use.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView songText, count;
        View songMainLayout;
        ImageView songAlbumArt, moreButton, chevron;
        MaterialRippleRelativeLayout moreAltContainer;
        View iconWrap;

        public ViewHolder(View v) {
            super(v);
            songMainLayout = v.findViewById(R.id.pinned_row);
            iconWrap = v.findViewById(R.id.pinned_icon_wrap);
            songText = v.findViewById(R.id.pinned_title);
            count = v.findViewById(R.id.pinned_count);
            songAlbumArt = v.findViewById(R.id.pinned_icon);
            chevron = v.findViewById(R.id.pinned_chevron);
            moreAltContainer = v.findViewById(R.id.pinned_more_container);
            moreButton = v.findViewById(R.id.pinned_more);
            // Hidden at creation in picker mode. onBindViewHolder also sets this container's
            // visibility on every bind.
            if (inPickerMode && moreAltContainer != null) {
                moreAltContainer.setVisibility(View.GONE);
            }
        }
    }
}
