/*
 * Binds a list of PlayList entries to RecyclerView rows, choosing each row's label, icon, count
 * text, colors and tap handling from the playlist's type string and its name. Create, play-next
 * and favorites rows get a darkened background and no tag. Regular playlists get theme-dependent
 * colors and a more button. Any other type shows its type string as a tag. Settings and the queue
 * in MusicService, and the primary color and pitch mode in Constants, are read on every bind, so
 * changes to them appear only after rows are rebound. Taps and long presses go to the optional
 * OnItemClickListener with the bound position and item.
 */
package view.adapters.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.pelvinix.music_pitcher.MusicService;

import java.util.LinkedList;

import managers.callbacks.OnItemClickListener;

import objects.Constants;
import objects.PlayList;

import view.containers.MaterialRippleRelativeLayout;

public class PlayListsSimpleAdapter extends RecyclerView.Adapter<PlayListsSimpleAdapter.ViewHolder> {

    @SuppressWarnings("unused")
    private static final String TAG = "view.adapters.list.PlayListsSimpleAdapter";
    /**
     * May be null; every click handler checks it before calling.
     */
    private OnItemClickListener listener;
    private Context context;
    /**
     * The caller's list itself is kept, not a copy, so edits the caller makes appear once the
     * adapter is notified and rows rebind.
     */
    private LinkedList<PlayList> playlists;

    public PlayListsSimpleAdapter(Context context, OnItemClickListener listener, LinkedList<PlayList> playlists) {
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_detailed, parent, false);
        PlayListsSimpleAdapter.ViewHolder vh = new PlayListsSimpleAdapter.ViewHolder(view);

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Any exception while binding, such as a null name or type, is printed and swallowed,
        // leaving the row with whatever was set before the failure.
        try {
            holder.playlistIcon.setColorFilter(Constants.primaryColor);
            holder.favIcon.setColorFilter(Constants.primaryColor);

            // Two reserved names are shown as localized, upper-cased labels instead of the stored
            // name.
            if (getItem(position).getName().equals("PITCHER_FAVORITES_PLAYLIST")) {
                holder.playlistName.setText(getContext().getString(R.string.favourites).toUpperCase());
            } else if (getItem(position).getName().equals("PITCHER_RECENTLY_PLAYLIST")) {
                holder.playlistName.setText(getContext().getString(R.string.recent_playlist).toUpperCase());
            } else {
                holder.playlistName.setText(getItem(position).getName());
            }

            // The hide_album_art setting removes the whole icon area from the row's layout, not
            // just the image.
            if (MusicService.localDataBase.getBoolean("hide_album_art")) {
                holder.playlistIconContainer.setVisibility(View.GONE);
            } else {
                holder.playlistIconContainer.setVisibility(View.VISIBLE);
            }

            // Regular and tagged rows take their colors from the theme setting, while create,
            // play-next and favorites rows fall to the else branch with a fixed dark overlay and
            // light text.
            if (!getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.CREATE.getValue()) &&
                    !getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue()) &&
                    !getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                // A main_theme_color of 0 selects light text and the default more icon; any other
                // value selects dark text and the black icon.
                if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                    holder.moreButton.setImageResource(R.drawable.more_button);
                    holder.playlistName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                    holder.playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                } else {
                    holder.moreButton.setImageResource(R.drawable.more_button_black);
                    holder.playlistName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                    holder.playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                }
            } else {
                holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), com.alexfu.countdownview.R.color.darken_screen_light));
                holder.playlistName.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                holder.playListCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            }

            // Each branch sets the icon, count and tag visibility explicitly, because holders are
            // reused and would otherwise keep a previous row's state.
            if (getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.CREATE.getValue())) {
                // A count of 1 means the create row is the only entry, so its name glows to draw
                // attention.
                if (getItemCount() == 1) {
                    holder.playlistName.startAnimation(AnimationUtils.loadAnimation(context, com.pelvinix.appumslibrary.R.anim.three_times_glow));
                }
                holder.playListCount.setVisibility(View.VISIBLE);
                // The create row is not a playlist, so it is subtracted: with 5 items the text
                // reads the playlists label followed by ": 4".
                holder.playListCount.setText(getStringByVersion(R.string.playlists)
                        + ": " + (getItemCount() - 1));
                holder.moreAltContainer.setVisibility(View.INVISIBLE);
                holder.playlistTag.setVisibility(View.GONE);
                holder.playlistIcon.setImageResource(R.drawable.play_list_add);
            } else if (getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue())) {
                holder.playlistIcon.setImageResource(R.drawable.play_list_next);
                holder.playlistTag.setVisibility(View.GONE);
                holder.moreAltContainer.setVisibility(View.INVISIBLE);
                // The queue size comes from the shared MusicService queue, not from the item: a
                // queue of 3 shows the songs label, then " - 3". A null or empty queue hides the
                // count but keeps its space.
                if (MusicService.queueList != null && MusicService.queueList.size() > 0) {
                    holder.playListCount.setVisibility(View.VISIBLE);
                    holder.playListCount.setText(getStringByVersion(R.string.songs)
                            + " - " + MusicService.queueList.size());
                } else {
                    holder.playListCount.setVisibility(View.INVISIBLE);
                }
            } else if (getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                holder.playlistIcon.setImageResource(R.drawable.ic_favorite);
                holder.playListCount.setVisibility(View.VISIBLE);
                holder.playlistTag.setVisibility(View.GONE);
                holder.moreAltContainer.setVisibility(View.INVISIBLE);
                holder.playListCount.setText(
                        getStringByVersion(R.string.songs) + " - " + getItem(position).getNumber());
            } else {
                holder.playlistIcon.setImageResource(R.drawable.play_list_icon);
                holder.playListCount.setVisibility(View.VISIBLE);
                holder.playListCount.setText(getStringByVersion(R.string.songs)
                        + " - " + getItem(position).getNumber());
            }

            // These four are the known types. Any other type string falls to the else branch and
            // is displayed as a tag.
            if (getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.CREATE.getValue()) ||
                    getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.REGULAR.getValue()) ||
                    getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue()) ||
                    getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                holder.playlistTag.setVisibility(View.GONE);

                // Only regular and favorites rows get the long-press and more-button handlers;
                // favorites keeps the more button hidden, as set above.
                if (!getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.CREATE.getValue()) &&
                        !getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue())) {
                    if (!getItem(position).getPlaylistType().equals(PlayList.TYPE_PLAYLIST.FAVORITES.getValue())) {
                        holder.moreAltContainer.setVisibility(View.VISIBLE);
                    }

                    // The listener reports the position passed to this bind, so after the list
                    // changes the rows must be rebound for clicks to report the right index and
                    // item.
                    holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (listener != null) {
                                listener.onItemLongClick(PlayListsSimpleAdapter.this, position, getItem(position));
                            }
                            // Returning true consumes the long press, so the normal click handler
                            // does not also fire.
                            return true;
                        }
                    });

                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The more button reports the same long-click event as a long
                                // press, so both reach one handler.
                                listener.onItemLongClick(PlayListsSimpleAdapter.this, position, getItem(position));
                            }
                        }
                    });
                } else {
                    // Handlers are cleared explicitly because a recycled holder may still carry
                    // those of a regular row.
                    holder.songMainLayout.setOnLongClickListener(null);
                    holder.moreButton.setOnClickListener(null);
                }
            } else {
                holder.playlistTag.setText(getItem(position).getPlaylistType());
                holder.playlistTag.setVisibility(View.VISIBLE);
                holder.moreAltContainer.setVisibility(View.INVISIBLE);
                holder.songMainLayout.setOnLongClickListener(null);
                holder.moreButton.setOnClickListener(null);

                // A primary color of 0 leaves the tag's existing text color in place.
                if (Constants.primaryColor != 0)
                    holder.playlistTag.setTextColor(Constants.primaryColor);
            }

            // Every row, including create and tagged rows, reports plain taps.
            holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(PlayListsSimpleAdapter.this, position, getItem(position));
                    }
                }
            });

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // For any non-null list this returns its size; a null list reports 1, and binding that row
        // then fails in getItem and is caught in onBindViewHolder.
        if (this.playlists != null && this.playlists.size() >= 0) {
            return this.playlists.size();
        } else {
            return 1;
        }
    }

    private PlayList getItem(int position) {
        return this.playlists.get(position);
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    /**
     * Loads a string resource and, in LOVE pitch mode, rewrites every "432" in it, so "432 Hz"
     * becomes "528 Hz". The pattern has no regex metacharacters, so replaceAll matches it
     * literally.
     */
    private String getStringByVersion(int id) {
        String string = "";

        string = getContext().getString(id);

        // In the LOVE pitch mode, 432 references are shown as 528
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()
                && Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
            string = string.replaceAll("432", "528");
        }

        return string;
    }

    /**
     * Caches the row's child views once per holder so binds avoid repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        MaterialRippleRelativeLayout songMainLayout;
        RelativeLayout playlistIconContainer;
        ImageView playlistIcon, favIcon;
        TextView playlistName;
        TextView playListCount, playlistTag;
        MaterialRippleRelativeLayout moreAltContainer;
        ImageView moreButton;


        public ViewHolder(View convertView) {
            super(convertView);

            // Each cast assumes the view type used in item_playlist_detailed; a different type
            // there throws ClassCastException when the holder is created.
            songMainLayout = (MaterialRippleRelativeLayout) convertView.findViewById(R.id.song_rl);
            playlistIconContainer = (RelativeLayout) convertView.findViewById(R.id.list_icon_container);
            playlistIcon = (ImageView) convertView.findViewById(R.id.list_icon);
            favIcon = (ImageView) convertView.findViewById(R.id.fav_icon);
            playlistName = (TextView) convertView.findViewById(R.id.playListName);
            playListCount = (TextView) convertView.findViewById(R.id.playListCount);
            playlistTag = (TextView) convertView.findViewById(R.id.list_tag);
            moreAltContainer = (MaterialRippleRelativeLayout) convertView.findViewById(R.id.more_alt_container);
            moreButton = (ImageView) convertView.findViewById(R.id.more_alt);
        }
    }

}
