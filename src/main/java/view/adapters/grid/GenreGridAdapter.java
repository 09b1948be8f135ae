/*
 * Adapts a list of Genre objects to the shared grid adapter. The superclass is handed an empty
 * string list, while this class keeps its own genres list and reads it through the bounds-checked
 * getSimpleItem. Binding sets the name and song-count badge, draws a genre cover from
 * GenreArtHelper or a placeholder, and installs click handlers that pass the Genre itself to the
 * listener. showAsList comes from the genre_as_grid setting, or is forced true in mini mode, and
 * it drives item sizing in decideDimensions, the cover layout in bindGenreCover and the title
 * contrast in applyListTitleContrast. Stable item ids are derived from genre names.
 */
package view.adapters.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.LinkedList;

import managers.UI.GridSizing;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.GenreArtHelper;

import objects.Genre;
import objects.Song;

public class GenreGridAdapter extends AdvancedGridAdapter {

    public GenreGridAdapter(final Context context, OnAdapterItemClickListener listener, int resource, LinkedList<Genre> objects) {
        // The superclass gets an empty list, and items come from genres instead, so positions in
        // this class are resolved through getSimpleItem rather than getItem.
        super(context, listener, new LinkedList<String>());
        this.mini = false;
        this.genres = objects;
    }

    // Mini mode shows compact genre items without covers or counts.
    public GenreGridAdapter(final Context context, OnAdapterItemClickListener listener, int resource, LinkedList<Genre> objects, boolean mini) {
        super(context, listener, new LinkedList<String>());
        this.mini = mini;
        this.genres = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_tile, parent, false);
        decideDimensions(itemView, viewType);
        return new ViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            super.onBindViewHolder(holder, position);
            // Genre items hide the overflow container in every mode.
            holder.moreButtonAltContainer.setVisibility(View.GONE);
            // getSimpleItem returns null for an out-of-range position. The call then throws here,
            // and the outer catch skips the rest of the bind.
            holder.songText.setText(getSimpleItem(position).getName());
            // Cover binding runs after super.onBindViewHolder, so its visibility and height
            // settings are the last ones applied.
            bindGenreCover(holder, position);
            // The badge is visible only on full-size list rows, but its text and style are set
            // either way.
            holder.count.setVisibility(!mini && showAsList() ? View.VISIBLE : View.GONE);
            int count = getSimpleItem(position).getCount();
            // The plural is used only above one: 1 gives "1 song" and 4 gives "4 songs".
            holder.count.setText(count + (count > 1 ? " songs" : " song"));
            ArtistGridAdapter.applyBadgePillStyle(holder.count);

            // Clicks pass the Genre object itself to the listener.
            holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read at click time rather than captured at bind time,
                        // because the item may have moved since. NO_POSITION means the holder no
                        // longer maps to an item.
                        int pos = holder.getAdapterPosition();
                        // acceptRowClick can veto an ordinary click for this position; the
                        // long-press and overflow handlers do not consult it.
                        if (pos == RecyclerView.NO_POSITION || !acceptRowClick(pos)) return;
                        Genre genre = getSimpleItem(pos);
                        if (genre == null || listener == null) return;
                        listener.onItemClick(GenreGridAdapter.this, pos, genre);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return true;
                        Genre genre = getSimpleItem(pos);
                        if (genre == null || listener == null) return true;
                        listener.onItemLongClick(GenreGridAdapter.this, pos, genre);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            // The overflow button raises the same long-click callback as a long press on the row.
            holder.moreButtonAlt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        Genre genre = getSimpleItem(pos);
                        if (genre == null || listener == null) return;
                        listener.onItemLongClick(GenreGridAdapter.this, pos, genre);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Bounds-checked access to the genre list.
    public Genre getSimpleItem(int position) {
        try {
            // Returns null for a null list or any index outside 0..size-1, so every caller has to
            // handle null.
            return (genres != null && position >= 0 && position < genres.size()) ? genres.get(position) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        try {
            final Genre genre = getSimpleItem(position);
            // Masking with 0xFFFFFFFFL turns the int hash into a non-negative value between 0 and
            // 4294967295, so it can never equal NO_ID (-1). For example, a hashCode of -1 becomes
            // 4294967295. Null or empty names get NO_ID.
            return (genre == null || genre.getName() == null || genre.getName().isEmpty())
                    ? RecyclerView.NO_ID
                    : (long) genre.getName().hashCode() & 0xFFFFFFFFL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void setOneTimeViewAlbumCover(ImageView songAlbumArt, Song song) {
        // Genre art is drawn by bindGenreCover, so this shared hook only hides the image view.
        songAlbumArt.setVisibility(View.GONE);
    }

    private void bindGenreCover(ViewHolder holder, int position) {
        try {
            Genre genre = getSimpleItem(position);
            // Art is looked up by genre name; a null genre passes a null name.
            String cover = GenreArtHelper.getArtPath(
                    getContext(), genre == null ? null : genre.getName());
            if (holder.songAlbumArt == null) return;

            // Mini items never show art, whatever cover exists.
            if (mini) {
                holder.songAlbumArt.setVisibility(View.GONE);
                return;
            }

            boolean listMode = showAsList() && !mini;
            if (cover != null) {
                // Art found: half-height cover in list mode, full tile in grid mode.
                setIconHeight(holder, listMode
                        ? (int) getContext().getResources().getDimension(R.dimen.player_half_height)
                        : ViewGroup.LayoutParams.MATCH_PARENT);
                holder.songAlbumArt.setVisibility(View.VISIBLE);
                Glide.with(getContext()).clear(holder.songAlbumArt);
                Glide.with(getContext())
                        .load(cover)
                        .signature(new ObjectKey(new File(cover).lastModified()))
                        .centerCrop()
                        .into(holder.songAlbumArt);
                // In list mode, a darkened title backing keeps the text readable over the cover.
                // In grid mode the call returns without changes.
                applyListTitleContrast(holder, true);
            } else if (!showAsList()) {
                // Grid mode, no art: keep the default placeholder tile.
                setIconHeight(holder, ViewGroup.LayoutParams.MATCH_PARENT);
                holder.songAlbumArt.setVisibility(View.VISIBLE);
                Glide.with(getContext()).clear(holder.songAlbumArt);
                // The placeholder resource is loaded through Glide after clear, so a recycled tile
                // cannot keep another genre's cover.
                Glide.with(getContext()).load(R.drawable.default_thumb).centerCrop().into(holder.songAlbumArt);
            } else {
                // List mode, no art: text-only row; keep theme contrast.
                holder.songAlbumArt.setVisibility(View.GONE);
                // The title goes back to a transparent backing with theme-based text, undoing any
                // darkening left from a recycled row that had a cover.
                applyListTitleContrast(holder, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setIconHeight(ViewHolder holder, int height) {
        try {
            ViewGroup.LayoutParams lp = holder.songAlbumArt.getLayoutParams();
            // Params are only replaced when the height differs, which avoids triggering a new
            // layout on every bind of an unchanged row.
            if (lp != null && lp.height != height) {
                lp.height = height;
                holder.songAlbumArt.setLayoutParams(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * List-mode contrast for the genre title: with a cover shown, a darkened
     * title background and light text; without art, a transparent title
     * background and a text colour chosen by the active theme. Grid mode is
     * untouched.
     */
    private void applyListTitleContrast(ViewHolder holder, boolean coverShown) {
        try {
            // Contrast applies only to full-size list rows, and only when both title views exist.
            if (!showAsList() || mini || holder.songTitleLayout == null || holder.songText == null) {
                return;
            }
            if (coverShown) {
                holder.songTitleLayout.setPlainBackColor(
                        ContextCompat.getColor(getContext(), R.color.darken_screen_light));
                holder.songText.setTextColor(
                        ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                holder.songTitleLayout.setPlainBackColor(
                        ContextCompat.getColor(getContext(), android.R.color.transparent));
                // A theme value of 0 is taken as the dark theme and gets light text; any other
                // value gets dark text.
                boolean darkTheme = MusicService.localDataBase.getInt("main_theme_color") == 0;
                int color = darkTheme
                        ? android.R.color.background_light
                        : android.R.color.background_dark;
                holder.songText.setTextColor(ContextCompat.getColor(getContext(), color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean showAsList() {
        // Mini mode always lists, and a failing settings read also falls back to list mode.
        if (mini) return true;
        try {
            // The stored flag means grid, so it is negated to answer "as list".
            return !MusicService.localDataBase.getBoolean("genre_as_grid");
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected boolean fittedLandscapeGrid() {
        // Whether the landscape grid is fitted is decided by GridSizing for this adapter's
        // context.
        return GridSizing.landscape(getContext());
    }

    @Override
    public void decideDimensions(View itemView, int position) {
        // syncGridSpan runs first, before gridTilePx and gridSideMargin are read in the grid
        // branch.
        syncGridSpan();
        if (mini) {
            // Compact genre cards: a flat name chip in list mode, a small tile in grid mode.
            if (!showAsList()) {
                // The cast holds because the item was inflated against its RecyclerView parent,
                // which supplies RecyclerView.LayoutParams.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                params.width = (int) getContext().getResources().getDimension(R.dimen.button_onmiddle_size);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemView.setLayoutParams(params);
            } else {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                // Mini list items get a fixed chip size: alert_button_height tall and
                // large_icon_hight wide.
                params.height = (int) getContext().getResources().getDimension(R.dimen.alert_button_height);
                params.width = (int) getContext().getResources().getDimension(R.dimen.large_icon_hight);
                itemView.setLayoutParams(params);
            }
        } else if (!showAsList()) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Grid tiles are square, with gridTilePx for both width and height, gridSideMargin on
            // each side, and no vertical margin or padding.
            params.width = gridTilePx();
            params.height = gridTilePx();
            params.leftMargin = gridSideMargin();
            params.rightMargin = gridSideMargin();
            params.bottomMargin = 0;
            params.topMargin = 0;
            itemView.setLayoutParams(params);
            itemView.setPadding(0, 0, 0, 0);
        } else {
            // List view.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // List rows fill the width and wrap their height, with margins_light_theme above and
            // below and padding_small at the sides.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            int margin = (int) getContext().getResources().getDimension(R.dimen.margins_light_theme);
            int smallMargin = (int) getContext().getResources().getDimension(R.dimen.padding_small);

            params.bottomMargin = margin;
            params.topMargin = margin;
            params.leftMargin = smallMargin;
            params.rightMargin = smallMargin;
            itemView.setLayoutParams(params);
            itemView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public String getSectionText(int position) {
        try {
            // Uses the first character of the genre name. A null genre or an empty name throws, is
            // caught, and yields "".
            return getSimpleItem(position).getName().substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // No separate label row below the cover for genre items.
    @Override
    protected boolean labelBelowCover() {
        return false;
    }
}
