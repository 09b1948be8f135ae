/*
 * Shows a list of songs as album tiles in a RecyclerView, as either a grid or a list. The
 * constructor turns song id strings into Song objects in fullSongs, and getItem and getItemCount
 * read mainly from fullSongs. Each bind loads the cover with Glide, shows or hides the bar
 * visualizer for the album that is playing, and wires tap, long-press and more-button callbacks to
 * the OnAdapterItemClickListener. Layout choices come from MusicService.localDataBase flags. The
 * grid span is kept in step with orientation through the attached RecyclerView: syncGridSpan or
 * the width listener posts applyGridSpan, and refitGrid rebuilds every holder when the column
 * count changes.
 */
package view.adapters.grid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.l4digital.fastscroll.FastScroller;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.LinkedList;

import managers.UI.Design;
import managers.UI.GridSizing;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.AlbumGroupHelper;
import managers.data.ArrayHelper;

import objects.Constants;
import objects.DesignPalette;
import objects.Genre;
import objects.Song;

import view.containers.CustomCardView;
import view.containers.MaterialRippleRelativeLayout;
import view.custom.BassVisualizer;

public class AdvancedGridAdapter extends RecyclerView.Adapter<AdvancedGridAdapter.ViewHolder> implements FastScroller.SectionIndexer {

    /**
     * Repeat taps on the same row id that arrive within 350 ms of the last accepted tap are
     * dropped.
     */
    private static final long ROW_CLICK_DEBOUNCE_MS = 350L;
    /**
     * Time and id of the last accepted tap. Both are updated only when a tap is accepted, so the
     * window is measured from the last accepted tap.
     */
    private long lastRowClickAtMs = 0L;
    private long lastRowClickItemId = 0L;
    /**
     * Stable identity for a row. Song ids are strings, so the id (or the path when
     * there is no id) is folded into a long.
     */
    @Override
    public long getItemId(int position) {
        // Masking the 32-bit hashCode with 0xffffffffL gives a value from 0 to 4294967295, so it
        // can never equal NO_ID (-1). For example, a hashCode of -1 becomes 4294967295. Any
        // exception while reading the song falls through to NO_ID.
        try {
            Song song = getItem(position);
            if (song == null) return RecyclerView.NO_ID;
            String id = song.getId();
            if (id != null && !id.isEmpty()) return id.hashCode() & 0xffffffffL;
            String path = song.getPath();
            if (path != null && !path.isEmpty()) return path.hashCode() & 0xffffffffL;
        } catch (Exception ignored) { }
        return RecyclerView.NO_ID;
    }

    /** Ignore a repeated tap on the same row within the debounce window. */
    protected boolean acceptRowClick(int position) {
        // uptimeMillis is monotonic, so changes to the wall clock cannot open or close the window.
        long now = SystemClock.uptimeMillis();
        long id = getItemId(position);
        // An id of 0 never debounces; any other id does, including NO_ID. Example: a tap on id 42
        // at 1000 ms is accepted, a second tap at 1200 ms is rejected (200 < 350), and a tap at
        // 1400 ms is accepted (400 ≥ 350).
        if (id != 0L && id == lastRowClickItemId
                && now - lastRowClickAtMs < ROW_CLICK_DEBOUNCE_MS) {
            return false;
        }
        lastRowClickAtMs = now;
        lastRowClickItemId = id;
        return true;
    }

    /**
     * The int RecyclerView passes here is the view type, and it is handed on to the ViewHolder.
     * All tile styling happens in the ViewHolder constructor, so a new style only takes effect on
     * holders created after the change.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song_tile, parent, false);
        return new ViewHolder(v, position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Cover loading is wrapped on its own so that a failure, for example a null Song, does not
        // stop the visualizer and listeners below from being set up.
        try {
            setOneTimeViewAlbumCover(holder.songAlbumArt, getItem(position));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show the album visualizer on the tile whose album is currently playing.
        try {
            // The visualizer is shown only when the player is playing, a song is selected and this
            // row's album id is in the same album group as that song. List mode always hides it,
            // and every other case hides it, which resets a holder that showed it for an earlier
            // row.
            if (MusicService.player != null && MusicService.player.isPlayerPlaying()
                    && Constants.selectedSongToPlay != null && getItem(position) != null
                    && AlbumGroupHelper.sameAlbumGroup(Constants.selectedSongToPlay.getAlbumId(),
                    getItem(position).getAlbumId())) {
                if (showAsList()) {
                    hideVisualizer(holder);
                } else {
                    showVisualizer(holder);
                }
            } else {
                hideVisualizer(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are set again on every bind. The position is read from getAdapterPosition at
        // click time, because rows can move after binding. NO_POSITION means the holder is being
        // removed or a layout is pending.
        holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    // Only the plain tap is debounced; the long press and the more button are not.
                    if (!acceptRowClick(pos)) return;
                    if (listener != null)
                        listener.onItemClick(AdvancedGridAdapter.this, pos, getItem(pos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Returning true consumes the long press in every case, so no tap is delivered after it.
        holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return true;
                    if (listener != null)
                        listener.onItemLongClick(AdvancedGridAdapter.this, pos, getItem(pos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The more button reports onItemLongClick, so it leads to the same action as a long press
        // on the tile.
        holder.moreButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (listener != null)
                        listener.onItemLongClick(AdvancedGridAdapter.this, pos, getItem(pos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clearing the Glide request first stops a late load from landing on this view after it is
        // reused for another song. The drawables are then set to null.
        try {
            if (holder != null && holder.songAlbumArt != null) {
                ImageView artView = holder.songAlbumArt;
                Glide.with(getContext()).clear(artView);
                artView.setImageDrawable(null);
                artView.setImageBitmap(null);
            }
            super.onViewRecycled(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen size in pixels, taken once by getScreenDimens. It keeps these defaults if the context
     * is not an Activity, and it is not refreshed on rotation. randomizeCoverSize uses height.
     */
    protected int width = 1920;
    protected int height = 1080;

    /**
     * syncGridSpan only posts its work, so any span change happens after this method returns. In
     * mini mode, grid tiles are squares of player_half_height and list rows wrap their height. In
     * a normal grid, the tile is one cell wide; its height wraps cover plus label when the label
     * sits below the cover, and otherwise equals the cell.
     */
    public void decideDimensions(View view, int pos) {
        syncGridSpan();
        try {
            if (mini) {
                if (!showAsList()) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    params.height = (int) getContext().getResources().getDimension(R.dimen.player_half_height);
                    params.width = (int) getContext().getResources().getDimension(R.dimen.player_half_height);
                    view.setLayoutParams(params);
                } else {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = (int) getContext().getResources().getDimension(R.dimen.large_icon_hight);
                    view.setLayoutParams(params);
                }
            } else {
                if (!showAsList()) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int cell = gridTilePx();
                    layoutParams.height = labelBelowCover()
                            ? ViewGroup.LayoutParams.WRAP_CONTENT : cell;
                    layoutParams.width = cell;
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                    // Half the gap on each side gives a full gap between neighbouring columns.
                    layoutParams.leftMargin = gridSideMargin();
                    layoutParams.rightMargin = gridSideMargin();

                    layoutParams.topMargin = 0;

                    view.setLayoutParams(layoutParams);
                    view.setPadding(0, 0, 0, 0);

                    // The staggered setting then overrides the height per position. The cast
                    // inside randomizeCoverSize only succeeds with StaggeredGridLayoutManager
                    // params; otherwise the height set above stays.
                    if (MusicService.localDataBase.getBoolean("staggered_grid")) {
                        randomizeCoverSize(view, pos);
                    }
                } else {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = 0;
                    view.setLayoutParams(layoutParams);
                    view.setPadding(0, 0, 0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Re-fit the grid span when the RecyclerView reports a new width. */
    private View.OnLayoutChangeListener widthWatch;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedRecycler = recyclerView;
        // A change is acted on only when the old width is positive, which skips the first layout,
        // and the width actually changed. Posting runs the refit after the current layout pass.
        widthWatch = (v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = r - l, oldW = orr - ol;
            if (oldW > 0 && w != oldW) {
                v.post(this::refitGrid);
            }
        };
        recyclerView.addOnLayoutChangeListener(widthWatch);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // attachedRecycler is cleared only if it is this same RecyclerView, so detaching from
        // another view keeps the current reference.
        if (widthWatch != null) recyclerView.removeOnLayoutChangeListener(widthWatch);
        if (attachedRecycler == recyclerView) attachedRecycler = null;
    }

    private RecyclerView attachedRecycler;

    /** Sets the grid span for the current orientation; returns true if it changed. */
    private boolean applyGridSpan() {
        // Returns false when nothing changed, so callers can skip a rebuild.
        if (mini || showAsList() || attachedRecycler == null) return false;
        RecyclerView.LayoutManager lm = attachedRecycler.getLayoutManager();
        if (!(lm instanceof GridLayoutManager)) return false;
        GridLayoutManager glm = (GridLayoutManager) lm;
        // The fitted landscape grid uses GridSizing.landscapeSpan; every other case uses 3
        // columns. Example: rotating from portrait (3) to a fitted landscape span of 5 sets 5 and
        // returns true.
        int next = fittedLandscapeGrid() ? GridSizing.landscapeSpan(getContext()) : 3;
        if (glm.getSpanCount() == next) return false;
        glm.setSpanCount(next);
        return true;
    }

    private void refitGrid() {
        try {
            if (attachedRecycler == null || mini || showAsList()) return;
            if (!(attachedRecycler.getLayoutManager() instanceof GridLayoutManager)) return;
            applyGridSpan();
            // Clearing the pool and setting this adapter again forces new holders through
            // onCreateViewHolder, so the ViewHolder constructor styles them for the new cell size.
            // Setting the same adapter again runs onDetachedFromRecyclerView and then
            // onAttachedToRecyclerView, so widthWatch is replaced rather than added twice.
            attachedRecycler.getRecycledViewPool().clear();
            attachedRecycler.setAdapter(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Apply span only when the column count must change (portrait vs landscape). */
    protected void syncGridSpan() {
        try {
            if (attachedRecycler == null || mini || showAsList()) return;
            // Posting keeps the span change out of the bind or layout pass that called this. The
            // refit runs only when the span really changed. It causes rebinds that call this
            // again, and that second round finds the span unchanged, so the cycle stops.
            attachedRecycler.post(() -> {
                try {
                    if (applyGridSpan()) refitGrid();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Cell-fit grid applies in landscape with the staggered grid setting off. */
    protected boolean fittedLandscapeGrid() {
        // If the preferences cannot be read, this falls back to false, which means portrait-style
        // sizing.
        try {
            return GridSizing.landscape(getContext())
                    && !MusicService.localDataBase.getBoolean("staggered_grid");
        } catch (Exception e) {
            return false;
        }
    }

    /** Grid tile edge: the landscape column size, else the portrait size token. */
    protected int gridTilePx() {
        // In portrait, or with the staggered grid on, the tile uses the R.dimen.size_icon size.
        return fittedLandscapeGrid() ? GridSizing.landscapeTile(getContext())
                : (int) getContext().getResources().getDimension(R.dimen.size_icon);
    }

    /** Side gap around each grid column when using fixed landscape sizing. */
    protected int gridSideMargin() {
        // Example: a gap of 16 px gives 8 px on each side of a column.
        return fittedLandscapeGrid() ? GridSizing.gap(getContext()) / 2 : 0;
    }

    /** Label stacked under the cover instead of overlapping it. */
    protected boolean labelBelowCover() {
        // True only for a non-mini, non-list, non-staggered grid. decideDimensions then lets the
        // tile height wrap the cover plus the label.
        try {
            return !mini && !showAsList() && !MusicService.localDataBase.getBoolean("staggered_grid");
        } catch (Exception e) {
            return false;
        }
    }

    /** Design pass for the tile: make the cover fill the column, and lay the
     *  title BELOW it (not overlapping). */
    protected void applyGridTileDesign(ViewHolder vh) {
        try {
            DesignPalette t = Design.palette();
            int cell = gridTilePx();

            // Cover fills the column width at the tile height, pinned to the top.
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) vh.songAlbumArt.getLayoutParams();
            iconParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            iconParams.height = cell;
            iconParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            vh.songAlbumArt.setLayoutParams(iconParams);
            if (vh.songAlbumArt instanceof RoundedImageView) {
                ((RoundedImageView) vh.songAlbumArt)
                        .setCornerRadius(Design.dp(getContext(), 16));
            }

            // Label container: clear any old overlay rule and stack under the cover.
            RelativeLayout.LayoutParams tileParams = (RelativeLayout.LayoutParams) vh.songTitleLayout.getLayoutParams();
            // Removing ALIGN_BOTTOM stops the label from overlaying the cover; BELOW song_icon
            // places it under songAlbumArt.
            tileParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
            tileParams.addRule(RelativeLayout.BELOW, R.id.song_icon);
            tileParams.topMargin = Design.dpi(getContext(), 4);
            vh.songTitleLayout.setLayoutParams(tileParams);
            vh.songTitleLayout.setPlainBackColor(Color.TRANSPARENT);
            vh.songTitleLayout.setCardElevation(0);

            vh.songText.setTextColor(t.fg);
            vh.songText.setTypeface(Design.medium());
            vh.songText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Auto-size is turned off first so the fixed text size set below takes effect.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(vh.songText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            // Smaller, single-line label in the fitted landscape grid.
            boolean fittedLandscape = fittedLandscapeGrid();
            vh.songText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fittedLandscape ? 12.5f : 14f);
            vh.songText.setMaxLines(fittedLandscape ? 1 : 2);
            vh.songText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            vh.songText.setPadding(Design.dpi(getContext(), 2), 0, 0, 0);
            if (vh.moreButtonAlt != null) {
                // The old filter is cleared before the palette tint fg3 is applied.
                vh.moreButtonAlt.clearColorFilter();
                vh.moreButtonAlt.setColorFilter(t.fg3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Heights are fractions of the screen height, and the first matching rule wins. With a height
     * of 1080: position 0 gets 180, 6 gets 270 (even), 9 gets 180, 25 gets 135, 49 gets 154 and
     * 121 gets 154. A position matching no rule, such as 13, keeps the height decideDimensions
     * set.
     */
    public void randomizeCoverSize(View v, final int pos) {
        try {
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) v.getLayoutParams();
            if (pos == 0) {
                params.height = height / 6;
                v.setLayoutParams(params);
            } else if (pos % 2 == 0) {
                params.height = height / 4;
                v.setLayoutParams(params);
            } else if (pos % 3 == 0) {
                params.height = height / 6;
                v.setLayoutParams(params);
            } else if (pos % 5 == 0) {
                params.height = height / 8;
                v.setLayoutParams(params);
            } else if (pos % 7 == 0) {
                params.height = height / 5;
                v.setLayoutParams(params);
            } else if (pos % 11 == 0) {
                params.height = height / 7;
                v.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showVisualizer(ViewHolder holder) {
        try {
            // Bars are shown only when visualiser_select is 0; any other value hides them.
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

    public void hideVisualizer(ViewHolder holder) {
        try {
            holder.visualiserBarsView.setVisibility(View.GONE);
            holder.visualiserBarsView.pause(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the resolved songs first, because rows come from fullSongs. The
        // id list is used only while fullSongs is still empty.
        if (fullSongs != null && !fullSongs.isEmpty())
            return fullSongs.size();
        else if (songs != null && !songs.isEmpty())
            return songs.size();
        else if (genres != null && !genres.isEmpty())
            return genres.size();
        else
            return 0;
    }

    /**
     * Returns null when fullSongs is empty or the index is at or past its end. With the fallback
     * counts in getItemCount, such rows bind with a null Song.
     */
    public Song getItem(int i) {
        if (fullSongs != null && !fullSongs.isEmpty() && fullSongs.size() > i)
            return fullSongs.get(i);
        else
            return null;
    }

    /**
     * Finds the tile's views and styles them once, when the holder is created, from the current
     * list or grid mode, the mini flag and the theme color.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout songMainLayout;
        CustomCardView songTitleLayout;
        AppCompatTextView songText, count;
        ImageView songAlbumArt, moreButtonAlt;
        BassVisualizer visualiserBarsView;
        MaterialRippleRelativeLayout moreButtonAltContainer;

        public ViewHolder(View itemRootView, int pos) {
            super(itemRootView);

            songMainLayout = itemRootView.findViewById(R.id.song_rl);

            songTitleLayout = itemRootView.findViewById(R.id.song_title_container);

            songText = itemRootView.findViewById(R.id.songTitle);
            count = itemRootView.findViewById(R.id.count);
            songAlbumArt = itemRootView.findViewById(R.id.song_icon);
            visualiserBarsView = itemRootView.findViewById(R.id.album_visualiser);

            moreButtonAlt = itemRootView.findViewById(R.id.more_alt);

            moreButtonAltContainer = itemRootView.findViewById(R.id.more_alt_container);

            // A stored main_theme_color of 0 is treated as a darker theme, and list titles then
            // use the light text color.
            int color = MusicService.localDataBase.getInt("main_theme_color");
            boolean isColorDarkerTheme = false;

            if (color == 0) isColorDarkerTheme = true;
            if (showAsList()) {
                // Mini list rows center their text; full list rows center it vertically only.
                songText.setGravity(mini ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
                songText.setTypeface(null, Typeface.BOLD);

                songTitleLayout.setPlainBackColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                if (mini) {
                    DesignPalette p = Design.palette();
                    songText
                        .setBackground(Design.pressable(Design.pill(getContext(), p.s2), p));

                    songText.setTextColor(p.fg);
                    songText.setTypeface(Design.medium());
                } else {
                    int titleColor;

                    if (isColorDarkerTheme) {
                        titleColor = ContextCompat.getColor(getContext(), android.R.color.background_light);
                    } else {
                        titleColor = ContextCompat.getColor(getContext(), android.R.color.background_dark);
                    }
                    songText.setTextColor(titleColor);

                    moreButtonAlt.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                int titleColor;

                if (isColorDarkerTheme) {
                    titleColor = ContextCompat.getColor(getContext(), android.R.color.background_light);
                } else {
                    titleColor = ContextCompat.getColor(getContext(), android.R.color.background_light);
                }
                songText.setTextColor(titleColor);

                moreButtonAlt.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light), PorterDuff.Mode.MULTIPLY);

                songText.setTypeface(null, Typeface.NORMAL);

                // This darkened backdrop suits a label laid over the cover. applyGridTileDesign
                // runs after it and replaces it with transparent, so its settings win.
                songTitleLayout.setPlainBackColor(ContextCompat.getColor(getContext(), R.color.darken_screen_light));

                if (labelBelowCover()) {
                    applyGridTileDesign(this);
                } else if (mini) {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(songText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                    songText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12.5f);
                    songText.setMaxLines(2);
                    songText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    songText.setTypeface(Design.medium());
                }
            }
        }
    }

    /**
     * songs holds the id strings and fullSongs the Song objects built from them. Positions always
     * index fullSongs first. isArtists chooses which list preference showAsList reads.
     */
    private Context context;
    protected OnAdapterItemClickListener listener;
    protected LinkedList<String> songs;
    public LinkedList<Song> fullSongs;
    protected LinkedList<Genre> genres;
    protected boolean mini;
    protected boolean isArtists;

    /**
     * Each id is looked up with ArrayHelper.getSongFromId and unknown ids are skipped, so
     * fullSongs can be shorter than songs. Example: with 5 ids, one unknown, the count is 4.
     */
    public AdvancedGridAdapter(Context context, OnAdapterItemClickListener listener, int layout,
                                       LinkedList<String> items, boolean isArtists) {
        this.context = context;
        this.listener = listener;
        this.songs = items;
        this.isArtists = isArtists;
        fullSongs = new LinkedList<>();
        if (songs != null && !songs.isEmpty()) {
            for (int i = 0; i < songs.size(); i++) {
                Song s = ArrayHelper.getSongFromId(songs.get(i));
                if (s != null)
                    fullSongs.add(s);
            }
        }
        getScreenDimens();
        // Stable ids must be set here, before any observer registers, because RecyclerView refuses
        // the change once the adapter has observers.
        setHasStableIds(true);
    }

    /**
     * This constructor leaves fullSongs empty. Until it is filled, getItemCount falls back to
     * songs.size() and getItem returns null.
     */
    public AdvancedGridAdapter(Context context, OnAdapterItemClickListener listener, LinkedList<String> items) {
        this.context = context;
        this.listener = listener;
        this.songs = items;
        this.isArtists = false;
        fullSongs = new LinkedList<>();
        getScreenDimens();
        setHasStableIds(true);
    }

    public Context getContext() {
        return context;
    }

    /**
     * clear cancels any pending request on the view before a new one starts. thumbnail(0.1f) first
     * shows a copy at one tenth the size. The staggered branch center-crops so that tiles of
     * varied height are filled; the other branch caches both the original and the transformed
     * images on disk. A null song throws inside the try, leaving the view cleared.
     */
    public void setOneTimeViewAlbumCover(ImageView art, Song song) {
        try {
            if (MusicService.localDataBase.getBoolean("staggered_grid")) {
                Glide.with(getContext()).clear(art);
                Glide.with(getContext())
                        .load(song.getAlbumArtForDisplay(false))
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.default_thumb)
                        .error(R.drawable.default_thumb)
                        .centerCrop()
                        .into(art);
            } else {
                Glide.with(getContext()).clear(art);
                Glide.with(getContext())
                        .load(song.getAlbumArtForDisplay(false))
                        .thumbnail(0.1f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.default_thumb)
                        .error(R.drawable.default_thumb)
                        .into(art);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Artist lists read artist_as_list; all other lists read album_as_list.
     */
    public boolean showAsList() {
        return (!isArtists && MusicService.localDataBase.getBoolean("album_as_list"))
                || (isArtists && MusicService.localDataBase.getBoolean("artist_as_list"));
    }

    @Override
    public String getSectionText(int position) {
        // Every position gets empty section text.
        return "";
    }


    private void getScreenDimens() {
        try {
            // The cast needs an Activity context; otherwise the exception is caught and the
            // defaults stay.
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LinkedList<String> getItems() {
        // Returns the adapter's own id list, or a new empty list when it is null.
        return songs == null ? new LinkedList<>() : songs;
    }
}
