/*
 * Shows a list of songs as RecyclerView rows, built from a list of song ids or stream URLs. The
 * constructor resolves each entry to a Song in fullSongs, and fullSongs alone drives positions,
 * counts and stable ids. Binding draws title, artist, queue badge, base-Hz chip, tuning chip,
 * cover and the selected-row highlight, reading shared player and settings state from MusicService
 * and Constants. Row taps are debounced per stable id before reaching the
 * OnAdapterItemClickListener. The chip and more buttons act on the song directly or route to the
 * listener's long-click handler.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.l4digital.fastscroll.FastScroller;

import java.io.File;
import java.util.LinkedList;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.AlbumInfoHelper;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.Song;
import objects.SongArtFallbackLogic;

import view.containers.MaterialRippleRelativeLayout;
import view.custom.BassVisualizer;
import view.custom.MetaDataView;

/**
 * Besides the list adapter role, supplies the fast scroller's bubble text through getSectionText.
 */
public class AdvancedArrayAdapter extends RecyclerView.Adapter<AdvancedArrayAdapter.ViewHolder> implements
        FastScroller.SectionIndexer {
    /**
     * getName yields the fully qualified class name, used as the log tag.
     */
    private final String TAG =AdvancedArrayAdapter.class.getName();
    /**
     * Receives row taps, long presses and more-button taps; every handler checks it for null
     * first.
     */
    public OnAdapterItemClickListener listener;

    /**
     * The raw entries passed in: song ids, or stream URLs when the entry contains "http".
     * removeSong edits this list alongside fullSongs.
     */
    public LinkedList<String> songs;
    /**
     * Resolved songs in the order of songs, minus entries that resolved to null, so its indexes
     * can drift from those of songs.
     */
    public LinkedList<Song> fullSongs;

    public Context context;
    /**
     * Window within which a second tap on the same row is dropped by acceptRowClick.
     */
    private static final long ROW_CLICK_DEBOUNCE_MS = 350L;
    /**
     * Uptime and stable id of the last accepted tap; rejected taps leave them untouched.
     */
    private long lastRowClickAtMs = 0L;
    private long lastRowClickItemId = 0L;
    /**
     * The merge adapter this adapter's rows are shown through, if any (see setMergedInto).
     */
    private RecyclerView.Adapter<?> mergedInto;

    /**
     * The resource and isArtistAlbum arguments are not read here; only context, listener and
     * objects shape the adapter.
     */
    public AdvancedArrayAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects, boolean isArtistAlbum) {
        this.context = context;
        songs = objects;
        this.listener = listener;
        fullSongs = new LinkedList<>();
        if(songs!=null && !songs.isEmpty()) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = null;
                // Any entry containing "http" is treated as a stream URL and looked up among
                // streaming playlists; all others are looked up as local song ids.
                if (songs.get(i).contains("http")) {
                    song = PlayListsManager.getStreamingPlaylistSong(getContext(),songs.get(i));
                } else {
                    song = ArrayHelper.getSongFromId(songs.get(i));
                }
                // Entries that resolve to null are skipped rather than kept as empty rows, so
                // getItemCount never counts them.
                if(song!=null)
                    fullSongs.add(song);
            }
        }
        // Stable ids require getItemId to return the same value for the same song across data
        // changes, which the id or path hash below provides.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The try also covers getItem throwing for a position outside fullSongs, which then yields
        // NO_ID.
        try {
            Song song = getItem(position);
            if (song == null) return RecyclerView.NO_ID;
            String id = song.getId();
            if (id != null && !id.isEmpty()) {
                // Masking keeps the low 32 bits as a non-negative long, so a hash can never equal
                // NO_ID (-1); for example a hashCode of -1 becomes 4294967295.
                return ((long) id.hashCode()) & 0xFFFFFFFFL;
            }
            // Songs without an id fall back to a hash of their path, and songs with neither get
            // NO_ID.
            String path = song.getPath();
            if (path == null || path.isEmpty()) return RecyclerView.NO_ID;
            return ((long) path.hashCode()) & 0xFFFFFFFFL;
        } catch (Exception ignored) {
            return RecyclerView.NO_ID;
        }
    }

    /**
     * Returns false for a repeat tap on the same stable id within ROW_CLICK_DEBOUNCE_MS of the
     * last accepted tap. Example: taps at 1000 and 1200 ms on one row give a 200 ms gap, so the
     * second is rejected; a tap at 1400 ms is measured against 1000, a 400 ms gap, and is
     * accepted.
     */
    protected boolean acceptRowClick(int position) {
        long now = SystemClock.uptimeMillis();
        long stableId = getItemId(position);
        // An id of 0 is never debounced; this also covers the initial lastRowClickItemId of 0, so
        // the first tap is always accepted.
        if (stableId != 0L) {
            if (stableId == lastRowClickItemId
                    && (now - lastRowClickAtMs) < ROW_CLICK_DEBOUNCE_MS) {
                return false;
            }
        }
        lastRowClickAtMs = now;
        lastRowClickItemId = stableId;
        return true;
    }

    /**
     * Same as the main constructor with isArtistAlbum false.
     */
    public AdvancedArrayAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects) {
        this(context, listener, resource, objects, false);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view;
        // Every row uses the same item_song layout; viewType is not consulted.
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Caches the row's views and wires their click handlers once per holder. Each handler reads
     * the live adapter position at tap time, so a holder reused for another song acts on the song
     * it currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView songText, songArtist;
        AppCompatCheckBox songCheck;
        RelativeLayout songAlbumArtContainer;
        ImageView songAlbumArt;
        BassVisualizer visualiserBarsView;
        AppCompatTextView songQueue;
        AppCompatTextView songBaseHz;
        AppCompatTextView track_number;
        AppCompatTextView overrideSong;
        ImageView moreButton;
        MaterialRippleRelativeLayout songMainLayout;
        LinearLayout moreContainer;
        MaterialRippleRelativeLayout moreAltContainer;
        ImageView moreButtonAlt;

        public ViewHolder(View convertView) {
            super(convertView);
            songText = (AppCompatTextView) itemView.findViewById(R.id.songTitle);
            songArtist = (AppCompatTextView) itemView.findViewById(R.id.songArtist);
            songCheck = itemView.findViewById(R.id.song_check);
            songAlbumArtContainer =  itemView.findViewById(R.id.song_icon_container);
            songAlbumArt = itemView.findViewById(R.id.song_icon);
            // Fills the cover area with the theme color so an empty or loading cover shows that
            // color.
            songAlbumArt.setBackgroundColor(Constants.primaryColor);
            visualiserBarsView = itemView.findViewById(R.id.song_visualiser);
            songQueue = itemView.findViewById(R.id.songQueue);
            songBaseHz = itemView.findViewById(R.id.songBaseHz);
            track_number = itemView.findViewById(R.id.track_number);
            // The track number view is hidden once here and is not shown anywhere else in this
            // adapter.
            track_number.setVisibility(View.GONE);
            overrideSong =  itemView.findViewById(R.id.bypassSong);
            moreButton = (ImageView) itemView.findViewById(R.id.more);
            songMainLayout = (MaterialRippleRelativeLayout) itemView.findViewById(R.id.song_rl);

            moreContainer = (LinearLayout) itemView.findViewById(R.id.more_container);
            moreAltContainer = (MaterialRippleRelativeLayout) itemView.findViewById(R.id.more_alt_container);
            moreButtonAlt = itemView.findViewById(R.id.more_alt);


            overrideSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int clickedPosition = getAdapterPosition();
                    // NO_POSITION means the holder is being removed or not laid out yet, so there
                    // is no song to act on.
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The tuning chip skips both debounce and listener and toggles the song's
                    // tuning state itself.
                    performOverrideOnSong(ViewHolder.this, clickedPosition, getOuterAdapter().getItem(clickedPosition));
                }
            });

            songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Only the main row tap is debounced; long presses and more buttons are not.
                    if (!acceptRowClick(clickedPosition)) return;

                    if (listener != null) {
                        listener.onItemClick(AdvancedArrayAdapter.this, clickedPosition, getItem(clickedPosition));
                    }
                }
            });

            songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        // Returning true even without a position consumes the long press, so no
                        // ordinary click follows it.
                        return true;
                    }
                    if (listener != null) {
                        listener.onItemLongClick(AdvancedArrayAdapter.this, clickedPosition, getItem(clickedPosition));
                    }
                    return true;
                }
            });

            // The arrow button and the alternate more button both open the same long-press
            // handling; onBindViewHolder decides which of the two containers is visible.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemLongClick(AdvancedArrayAdapter.this, clickedPosition, getItem(clickedPosition));
                    }
                }
            });

            moreButtonAlt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemLongClick(AdvancedArrayAdapter.this, clickedPosition, getItem(clickedPosition));
                    }
                }
            });


            // Theme value 0 gets light icons and visualizer bars blended halfway toward white; any
            // other value gets dark icons and bars blended toward black. setSongSelected and
            // showVisualizer repeat this choice on bind.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                moreButton.setImageResource(R.drawable.ic_arrow_down);
                moreButtonAlt.setImageResource(R.drawable.ic_more);

                visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.WHITE, 0.5f));
            } else {
                moreButton.setImageResource(R.drawable.ic_arrow_down_black);
                moreButtonAlt.setImageResource(R.drawable.ic_more_black);
                visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.5f));
            }
        }

        /**
         * Lets the anonymous listeners reach this adapter's getItem explicitly.
         */
        final AdvancedArrayAdapter getOuterAdapter() {
            return AdvancedArrayAdapter.this;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Any exception while binding is printed and swallowed, so the row keeps whatever the
        // steps before the failure had applied.
        try{
            final Song baseHzSong = getItem(position);
            setSongData(holder, baseHzSong);
            setSongSelected(holder, baseHzSong);
            // The tuning chip reflects the song's stored override flag at bind time.
            setSongOverrideUI(holder, baseHzSong.isOverride432());
            setOneTimeViewAlbumCover(holder.songAlbumArt, baseHzSong);

            // With hide_bypass set, the arrow container holding the tuning chip gives way to the
            // alternate more button.
            if (MusicService.localDataBase.getBoolean("hide_bypass")) {
                holder.moreContainer.setVisibility(View.GONE);
                holder.moreAltContainer.setVisibility(View.VISIBLE);
            } else {
                holder.moreContainer.setVisibility(View.VISIBLE);
                holder.moreAltContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // The count follows fullSongs, the songs that resolved.
        return fullSongs != null ? fullSongs.size() : 0;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        try {
            // Cancels any pending cover load before blanking the image, so a late load cannot land
            // in a holder now showing another song.
            if (holder != null && holder.songAlbumArt != null) {
                Glide.with(getContext()).clear(holder.songAlbumArt);
                holder.songAlbumArt.setImageDrawable(null);
                holder.songAlbumArt.setImageBitmap(null);
                try {
                    // Dropping the cover key makes the next setOneTimeViewAlbumCover see no match
                    // and clear Glide again for the new song.
                    holder.songAlbumArt.setTag(R.id.tag_album_art_key, null);
                } catch (Exception ignored) {
                }
            }
            super.onViewRecycled(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Indexes fullSongs, not songs; an out-of-range position throws.
     */
    public Song getItem(int position) {
        return fullSongs.get(position);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Remembers the merge adapter that shows this adapter's rows after those of the adapters
     * merged before it, so itemPosition can map its positions back to this adapter.
     */
    public void setMergedInto(RecyclerView.Adapter<?> mergeAdapter) {
        // Set by the code that builds the merge adapter; itemPosition only subtracts an offset
        // when the holder's binding adapter is this one.
        this.mergedInto = mergeAdapter;
    }

    /**
     * The holder's current position in this adapter, or NO_POSITION while it is not bound (being
     * removed, not laid out yet). Inside a merge adapter that hands its own positions on, the rows
     * of the adapters merged before this one are taken off; this adapter is the last one merged,
     * so those are the merged count minus this adapter's count.
     */
    protected int itemPosition(RecyclerView.ViewHolder holder) {
        // getBindingAdapterPosition is relative to the adapter that bound the holder, which may be
        // the merge adapter instead of this one.
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        RecyclerView.Adapter<?> bindingAdapter = holder.getBindingAdapter();
        if (bindingAdapter != null && bindingAdapter != this && bindingAdapter == mergedInto) {
            // Example: with 15 merged rows and 10 here, the offset is 5, so merged position 7
            // becomes 2, while merged position 3 becomes -2 and is reported as NO_POSITION.
            position -= mergedInto.getItemCount() - getItemCount();
            if (position < 0 || position >= getItemCount()) {
                return RecyclerView.NO_POSITION;
            }
        }
        return position;
    }

    /**
     * Takes the song's row out of the list (matched by identity or by id) and refreshes it.
     */
    public void removeSong(Song song) {
        if (song == null || fullSongs == null) {
            return;
        }
        final String songId = song.getId();
        boolean removed = false;
        // Walking backwards keeps indexes still to be visited in place after a removal, and every
        // matching entry is removed, including duplicates.
        for (int i = fullSongs.size() - 1; i >= 0; i--) {
            final Song entry = fullSongs.get(i);
            if (entry == song || (songId != null && songId.equals(entry.getId()))) {
                fullSongs.remove(i);
                removed = true;
            }
        }
        // The id list may be a shared list the caller already removed the id from.
        if (songs != null) {
            // List.remove removes only the first equal entry; when the id is not present, the path
            // is tried, which fits stream entries stored by URL.
            if (!songs.remove(songId) && song.getPath() != null) {
                songs.remove(song.getPath());
            }
        }
        if (removed) {
            Log.d(TAG, "removeSong: " + song.getTitle());
        }
        // Refreshes the whole list even when nothing matched, so any outside edit to the lists is
        // also redrawn.
        notifyDataSetChanged();
    }

    private void setSongData(final ViewHolder holder, final Song baseHzSong) {
        // hide_album_art hides the cover area and leaves the visualizer untouched; both other
        // branches show the cover area.
        if (MusicService.localDataBase.getBoolean("hide_album_art")) {
            holder.songAlbumArtContainer.setVisibility(View.GONE);
        } else {
            if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                // While playing, the visualizer is shown only on the row whose id equals the
                // current song's id.
                if (baseHzSong != null && baseHzSong.getId() != null && baseHzSong.getId().equals(Constants.selectedSongToPlay.getId())) {
                    showVisualizer(holder);
                }
                holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
            } else {
                holder.songAlbumArtContainer.setVisibility(View.VISIBLE);
            }
        }

        holder.songText.setText(baseHzSong.getTitle());
        holder.songArtist.setText(baseHzSong.getArtist());


        // The queue badge needs a positive queue id and the song's id in the service's queue list;
        // otherwise it is hidden and emptied so a reused row shows no stale number.
        if (baseHzSong.getQueueId() > 0 && MusicService.queueList != null && !MusicService.queueList.isEmpty() && MusicService.queueList.contains(baseHzSong.getId())) {
            holder.songQueue.setVisibility(View.VISIBLE);
            holder.songQueue.setText("" + baseHzSong.getQueueId());
        } else {
            holder.songQueue.setVisibility(View.GONE);
            holder.songQueue.setText("");
        }

        // The chip's look is applied on every bind, and a fresh listener captures this bind's song
        // so a reused holder opens the picker for the right song.
        PlayerUiHelper.applyBaseHzChip(holder.songBaseHz, baseHzSong);
        holder.songBaseHz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The context is assumed to be the Main activity; a failing cast is caught and
                    // printed below.
                    Main context = (Main) getContext();
                    if (context != null) {
                        if (context != null && context.extraViewContainer != null && baseHzSong != null) {
                            context.extraViewContainer.initMetaDataView(context.toolbarHeaderView, baseHzSong);
                            final MetaDataView metaDataView = context.extraViewContainer.getMetaDataView();
                            if (metaDataView != null) {
                                // Posting defers the picker until the metadata view's queued work
                                // has run, after initMetaDataView has filled it with the song.
                                metaDataView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        metaDataView.showBaseHzPickerDialog();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Draws the highlight for the row of the current song. A song counts as selected when its id
     * or its path equals that of the current song.
     */
    public void setSongSelected(ViewHolder holder, Song song) {
        boolean isSelected = song != null && Constants.selectedSongToPlay != null
                && ((song.getId() != null && song.getId().equals(Constants.selectedSongToPlay.getId()))
                || (song.getPath() != null && song.getPath().equals(Constants.selectedSongToPlay.getPath())));
        boolean isPlayerPlaying = MusicService.player != null && MusicService.player.isPlayerPlaying();
        int themeMode = MusicService.localDataBase != null ? MusicService.localDataBase.getInt("main_theme_color") : 0;
        int visualiserMode = MusicService.localDataBase != null ? MusicService.localDataBase.getInt("visualiser_select") : 0;

        // Hash of every input that changes the row's look, stored on the row so an unchanged row
        // is not redrawn. Example with selected, playing, theme 0 and visualizer 0: 17 becomes
        // 528, then 16369, 507439 and 15730609, and 31 times that plus the primary color is the
        // final value, wrapping on int overflow.
        int stateHash = 17;
        stateHash = 31 * stateHash + (isSelected ? 1 : 0);
        stateHash = 31 * stateHash + (isPlayerPlaying ? 1 : 0);
        stateHash = 31 * stateHash + themeMode;
        stateHash = 31 * stateHash + visualiserMode;
        stateHash = 31 * stateHash + Constants.primaryColor;
        try {
            Object previousTag = holder.songMainLayout.getTag(R.id.tag_song_selected_state);
            if (previousTag instanceof Integer && ((Integer) previousTag).intValue() == stateHash) {
                // Even with an unchanged look, the bars are restarted for the playing song, since
                // rebinding may have reached setSongData or recycling in between.
                if (isSelected && isPlayerPlaying && song.getId() != null && song.getId().equals(Constants.selectedSongToPlay.getId())) {
                    showVisualizer(holder);
                }
                return;
            }
            holder.songMainLayout.setTag(R.id.tag_song_selected_state, stateHash);
        } catch (Exception ignored) {
        }

        if (isSelected) {
            Log.d(TAG, "setSongSelected: " + song.getTitle());
            holder.songQueue.setText("");

            Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded));
            // The selected background is the rounded drawable tinted with the theme color mixed
            // half toward black in theme 0, or half toward white in any other theme; text is light
            // in both.
            DrawableCompat.setTint(background, ColorUtils.blendARGB(Constants.primaryColor, themeMode == 0 ? Color.BLACK : Color.WHITE, 0.5f));
            holder.songMainLayout.setBackground(background);

            holder.songText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            holder.songArtist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

            if (isPlayerPlaying) {
                // A row selected only by a matching path, with an id that differs, is highlighted
                // but gets no visualizer.
                if (song.getId() != null && song.getId().equals(Constants.selectedSongToPlay.getId())) {
                    showVisualizer(holder);
                } else {
                    hideVisualizer(holder);
                }
            } else {
                hideVisualizer(holder);
            }

        } else {

            // Unselected rows reset text colors and more icons by theme, undoing any earlier
            // selected look on a reused holder.
            if (themeMode == 0) {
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

            Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.trans_rounded));
            holder.songMainLayout.setBackground(background);

            hideVisualizer(holder);
        }


    }

    /**
     * Flips the tuning chip to the opposite of the song's current override flag and, when the song
     * is the one now loaded, tells the player. The flag is then handed to SongsMetaDataHelper
     * outside either try, so a failure in the player branch is printed and the song is still
     * updated.
     */
    private void performOverrideOnSong(final ViewHolder holder, final int position, final Song song) {
        if (!song.isOverride432()) {
            PlayerUiHelper.applyTuningChip(holder.overrideSong, false, PlayerUiHelper.getBypassedTuningLabel(getContext()));

            try {
                // Ids are compared ignoring case, and only the loaded song touches the player;
                // other songs change just their chip and stored data.
                if (song.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                    if (MusicService.player != null) {
                        // Passes true here, so the chip shows the bypassed label; the other branch
                        // passes false and restores the active label.
                        MusicService.player.setOverridePitch(true, true);
                        // A live radio stream also gets a broadcast through MediaBroadcastManager
                        // after the player call.
                        if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                            MediaBroadcastManager.pitchRadio(getContext());
                        }
                    } else {
                        ((Main) getContext()).bigPlayerView.handleSmallPlayerSongBypassUi(true, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            PlayerUiHelper.applyTuningChip(holder.overrideSong, true, PlayerUiHelper.getActiveTuningLabel(getContext()));

            try {
                if (song.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                    if (MusicService.player != null) {
                        MusicService.player.setOverridePitch(false, true);
                        if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                            MediaBroadcastManager.pitchRadio(getContext());
                        }
                    } else {
                        ((Main) getContext()).bigPlayerView.handleSmallPlayerSongBypassUi(true, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        SongsMetaDataHelper.updateSongOverride(getContext(), song);
    }


    /**
     * An overridden song shows the chip off with the bypassed label; otherwise it shows on with
     * the active label, matching what performOverrideOnSong draws after a tap.
     */
    private void setSongOverrideUI(ViewHolder holder, boolean isOverride432) {

        if (isOverride432) {
            PlayerUiHelper.applyTuningChip(holder.overrideSong, false, PlayerUiHelper.getBypassedTuningLabel(getContext()));
        } else {
            PlayerUiHelper.applyTuningChip(holder.overrideSong, true, PlayerUiHelper.getActiveTuningLabel(getContext()));
        }
    }

    public void setOneTimeViewAlbumCover(ImageView songAlbumArt, Song song) {
        try {
            if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("hide_album_art")) {
                return;
            }

            // Starts from the song's own display art, and only a default thumbnail triggers the
            // album art lookup that follows.
            Object loadModel = song.getAlbumArtForDisplay(false);
            String artPath = null;
            try {
                boolean isDefault = SongArtFallbackLogic.isDefaultThumb(loadModel, R.drawable.default_thumb,
                        MusicService.localDataBase != null ? MusicService.localDataBase.getString("default_image") : null);
                if (isDefault) {
                    // When the album has a stored art file, its path replaces the default model,
                    // and artPath also switches the load to the variant with a signature.
                    artPath = AlbumInfoHelper.getArtPath(getContext(), song.getAlbum());
                    if (artPath != null) {
                        loadModel = artPath;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Protect against recycled ViewHolders showing a stale album cover briefly.
            // Only clear Glide when we know this row is being rebound with a different cover.
            boolean sameCover = false;
            try {
                Object tag = songAlbumArt.getTag(R.id.tag_album_art_key);
                // The key is the song id as text, so a song with a null id is stored as the string
                // "null", and all such songs share one key.
                String newTag = String.valueOf(song.getId());
                sameCover = tag instanceof String && ((String) tag).equals(newTag);
                songAlbumArt.setTag(R.id.tag_album_art_key, newTag);
            } catch (Exception ignored) {
            }

            if (!sameCover) {
                Glide.with(getContext()).clear(songAlbumArt);
            }

            if (artPath != null) {
                // Using the file's modification time as the signature makes Glide's disk and
                // memory caches miss after the file changes; a missing file gives 0.
                long lastModified = new File(artPath).lastModified();
                Glide.with(getContext()).load(loadModel)
                        .signature(new ObjectKey(lastModified))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .thumbnail(0.05f)
                        .error(R.drawable.default_thumb)
                        .into(songAlbumArt);
            } else {
                Glide.with(getContext()).load(loadModel)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .thumbnail(0.05f)
                        .error(R.drawable.default_thumb)
                        .into(songAlbumArt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Only visualizer style 0 draws bars in the row; any other style hides them, so rows with
     * other styles never show bars.
     */
    public void showVisualizer(ViewHolder holder) {
        try {
            int style = MusicService.localDataBase.getInt("visualiser_select");
            if(style==0){
                Log.d(TAG, "showVisualizer");
                holder.visualiserBarsView.setVisibility(View.VISIBLE);
                // Restarts the bars and recolors them for the current theme, since the theme may
                // have changed since the holder was created.
                holder.visualiserBarsView.resume(true);
                int themeMode = MusicService.localDataBase.getInt("main_theme_color");;
                if(themeMode==0)
                    holder.visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.WHITE, 0.5f));
                else
                    holder.visualiserBarsView.setColor(ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.5f));
            }
            else{
                hideVisualizer(holder);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pauses the bars before hiding them; an exception is printed and ignored.
     */
    public void hideVisualizer(ViewHolder holder) {
        try {
            holder.visualiserBarsView.pause(false);
            holder.visualiserBarsView.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public String getSectionText(int position) {
        try {
            return getItem(position).getTitle().substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Returns the string resource as is, except when whichPitch equals the LOVE value, where every
     * "432" in it is replaced by "528".
     */
    private String getStringByVersion(int stringId) {
        String getString = getContext().getString(stringId);
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                return getString.replaceAll("432", "528");
            }
        }
        return getString;
    }
}
