/*
 * Shows the now-playing songs in one RecyclerView as up to three titled sections: the current
 * song, then the queue, then the playlist. The constructor builds a deduplicated flat id list,
 * which it hands to the base song-list adapter. From the same inputs, and with the same dedup
 * order, it also builds a row list of headers and song rows, where each song row's songIndex
 * points into that flat order. Every position-based override (count, view type, item, id, binding,
 * section text) goes through rows. removeSong keeps rows and the base's fullSongs in step by
 * reindexing after each removal.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.Song;

/**
 * Sectioned now-playing song list.
 * Builds adapter-local rows (header vs song) and a parallel flat song-id list
 * that preserves SongListAdapter song indices and cross-list dedup.
 * Stable ids: headers use a high namespace disjoint from Song.getId() hashes;
 * songs use hash(Song.getId()) so identity survives queue/playlist reorder.
 */
public class NowPlayingSectionedAdapter extends SongListAdapter {

    /**
     * Headers get their own view type, so RecyclerView never reuses a header holder for a song row
     * or the reverse. Both types still inflate the base layout.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SONG = 0;

    /**
     * One visible row: either a section header with its title and songIndex -1, or a song row with
     * a null title and the index of its song in the flat order. Rows are immutable, so reindexing
     * replaces them rather than editing them.
     */
    private static class Row {
        final boolean header;
        final String title;
        final int songIndex;

        private Row(boolean header, String title, int songIndex) {
            this.header = header;
            this.title = title;
            this.songIndex = songIndex;
        }

        static Row header(String title) {
            return new Row(true, title, -1);
        }

        static Row song(int songIndex) {
            return new Row(false, null, songIndex);
        }
    }

    /**
     * Display order: RecyclerView position n is rows.get(n). Indexing a LinkedList walks the list,
     * so each position lookup is linear.
     */
    private final LinkedList<Row> rows = new LinkedList<>();

    public NowPlayingSectionedAdapter(Context context, OnAdapterItemClickListener listener,
                                      int layoutResourceId, String currentSongId,
                                      LinkedList<String> queueSongs,
                                      LinkedList<String> playlistSongs) {
        // The flat list is built by a static method because nothing on the instance can run before
        // super. buildRows then repeats the same dedup walk, so the k-th song row gets flat index
        // k.
        super(context, listener, layoutResourceId,
                buildFlatSongList(currentSongId, queueSongs, playlistSongs));
        buildRows(context, currentSongId, queueSongs, playlistSongs);
    }

    /**
     * Flat id list parallel to fullSongs index.
     */
    public LinkedList<String> getFlatSongIds() {
        return songs;
    }

    /**
     * Map a song id to a RecyclerView row position, or -1 if
     * this adapter has no row for that song.
     */
    public int getAdapterPositionForSongId(String songId) {
        if (songId == null) {
            return -1;
        }
        // Scans rows in order, skipping headers, and returns the first song row whose Song id
        // equals songId. Any exception during the lookup is logged and reported as -1, the same as
        // not found.
        try {
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                final Row row = rows.get(rowIndex);
                if (row.header) {
                    continue;
                }
                final Song song = super.getItem(row.songIndex);
                if (song != null && songId.equals(song.getId())) {
                    return rowIndex;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The current song comes first, but only if it appears in the queue or the playlist. Queue
     * entries follow, then playlist entries, skipping nulls and ids already seen. Example: current
     * b, queue [a,b,c] and playlist [c,d] give [b,a,c,d]. With current x, which is in neither
     * list, the result is [a,b,c,d].
     */
    private static LinkedList<String> buildFlatSongList(String currentSongId,
                                                        LinkedList<String> queueSongs,
                                                        LinkedList<String> playlistSongs) {
        final LinkedList<String> flat = new LinkedList<>();
        final LinkedHashSet<String> seen = new LinkedHashSet<>();

        if ((containsSongId(queueSongs, currentSongId)
                || containsSongId(playlistSongs, currentSongId))
                && seen.add(currentSongId)) {
            flat.add(currentSongId);
        }

        addUniqueSongs(flat, seen, queueSongs);
        addUniqueSongs(flat, seen, playlistSongs);
        return flat;
    }

    private static void addUniqueSongs(LinkedList<String> flat,
                                       LinkedHashSet<String> seen,
                                       LinkedList<String> songs) {
        // A null list adds nothing. Otherwise seen.add returns false for a repeated id, so only
        // the earliest occurrence is kept.
        if (songs == null) {
            return;
        }
        for (String songId : songs) {
            if (songId != null && seen.add(songId)) {
                flat.add(songId);
            }
        }
    }

    private static boolean containsSongId(LinkedList<String> songs, String songId) {
        return songId != null && songs != null && songs.contains(songId);
    }

    private void buildRows(Context context,
                           String currentSongId,
                           LinkedList<String> queueSongs,
                           LinkedList<String> playlistSongs) {
        // Must mirror buildFlatSongList exactly (same null checks, same seen-set order) so that
        // flatIndex advances once per song added to the flat list. For the example above the rows
        // are [Current header, 0, Queue header, 1, 2, Playlist header, 3].
        final LinkedHashSet<String> seen = new LinkedHashSet<>();
        int flatIndex = 0;

        if ((containsSongId(queueSongs, currentSongId)
                || containsSongId(playlistSongs, currentSongId))
                && seen.add(currentSongId)) {
            rows.add(Row.header(context.getString(R.string.now_playing_section_current)));
            rows.add(Row.song(flatIndex++));
        }

        // Records the row count before the queue section. The queue header is added just before
        // the first new queue song, so a queue whose songs were all already shown (say queue [b]
        // with current b) gets no header.
        int firstQueueAdded = rows.size();
        if (queueSongs != null) {
            for (String songId : queueSongs) {
                if (songId != null && seen.add(songId)) {
                    if (firstQueueAdded == rows.size()) {
                        rows.add(Row.header(context.getString(R.string.now_playing_section_queue)));
                    }
                    rows.add(Row.song(flatIndex++));
                }
            }
        }

        // The same deferred-header rule applies to the playlist section.
        int firstPlaylistAdded = rows.size();
        if (playlistSongs != null) {
            for (String songId : playlistSongs) {
                if (songId != null && seen.add(songId)) {
                    if (firstPlaylistAdded == rows.size()) {
                        rows.add(Row.header(context.getString(R.string.now_playing_section_playlist)));
                    }
                    rows.add(Row.song(flatIndex++));
                }
            }
        }
    }

    /**
     * Walks fullSongs from the end, so removing index i never shifts an index still to be visited.
     * An entry matches by identity or by equal id. After each removal, song rows pointing at i are
     * dropped and rows above i move down by one, keeping songIndex aligned with the shorter list.
     */
    @Override
    public void removeSong(Song song) {
        if (song == null || fullSongs == null) {
            return;
        }
        final String songId = song.getId();
        for (int i = fullSongs.size() - 1; i >= 0; i--) {
            final Song entry = fullSongs.get(i);
            if (entry == song || (songId != null && songId.equals(entry.getId()))) {
                fullSongs.remove(i);
                // Example: rows [H,0,H,1,2,H,3] with index 0 removed become [H,H,0,1,H,2].
                for (int r = rows.size() - 1; r >= 0; r--) {
                    final Row row = rows.get(r);
                    if (row.header) {
                        continue;
                    }
                    if (row.songIndex == i) {
                        rows.remove(r);
                    } else if (row.songIndex > i) {
                        rows.set(r, Row.song(row.songIndex - 1));
                    }
                }
            }
        }
        // Drop empty section headers (header with no following song row)
        for (int i = rows.size() - 1; i >= 0; i--) {
            // Scanning backwards means that after header i is removed, the row that followed it is
            // checked on the next pass, so runs of empty headers all go. Continuing the example,
            // the first header is followed by another header and is dropped, leaving [H,0,1,H,2].
            if (!rows.get(i).header) {
                continue;
            }
            final boolean lastRow = (i == rows.size() - 1);
            if (lastRow || rows.get(i + 1).header) {
                rows.remove(i);
            }
        }
        // Uses a full refresh because one call can shift many rows and remove headers.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).header ? TYPE_HEADER : TYPE_SONG;
    }

    @Override
    public int getItemCount() {
        // Counts headers too, so the count is the number of songs plus the number of visible
        // sections.
        return rows.size();
    }

    /**
     * A song row's id is the hashCode of its id string, read as an unsigned 32-bit value (0 to
     * 0xFFFFFFFF), so a song keeps its id when it moves. A header's id is its position plus
     * 0x7FFFFFFF00000000, which is far above that range, so it never equals a song id. Unlike song
     * ids, header ids change when the header's position changes.
     */
    @Override
    public long getItemId(int position) {
        final Row row = rows.get(position);
        if (row.header) {
            // High namespace disjoint from Song hash ids (hash(...) & 0xFFFFFFFF).
            return position + 0x7FFFFFFF00000000L;
        }
        try {
            final Song song = super.getItem(row.songIndex);
            if (song != null && song.getId() != null) {
                return ((long) song.getId().hashCode()) & 0xFFFFFFFFL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the song lookup throws, returns null, or yields a song without an id.
        return RecyclerView.NO_ID;
    }

    /**
     * Returns null for header rows, so callers must null-check. Song rows resolve through
     * songIndex, not through the adapter position.
     */
    @Override
    public Song getItem(int position) {
        final Row row = rows.get(position);
        if (row.header) {
            return null;
        }
        return super.getItem(row.songIndex);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // For headers, the listeners on the row, the two more buttons and overrideSong are
        // cleared. Holders are only reused within their view type, and header binding returns
        // before the base bind, so these stay cleared.
        final ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (viewType == TYPE_HEADER) {
            holder.songMainLayout.setOnClickListener(null);
            holder.songMainLayout.setOnLongClickListener(null);
            holder.moreButton.setOnClickListener(null);
            holder.moreButtonAlt.setOnClickListener(null);
            holder.overrideSong.setOnClickListener(null);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Row row = rows.get(position);
        if (row.header) {
            bindHeader(holder, row.title);
            return;
        }
        // Song rows are bound by the base with the adapter position, not with songIndex.
        super.onBindViewHolder(holder, position);
    }

    /**
     * Reuses the song row layout as a header: it hides the song-specific widgets, restyles
     * songText as bold capitals, and tints the rounded background. Any exception is only logged,
     * which can leave a header partly styled.
     */
    private void bindHeader(ViewHolder holder, String title) {
        try {
            holder.songAlbumArtContainer.setVisibility(View.GONE);
            holder.songArtist.setVisibility(View.GONE);
            holder.track_number.setVisibility(View.GONE);
            holder.songQueue.setVisibility(View.GONE);
            holder.songBaseHz.setVisibility(View.GONE);
            holder.moreContainer.setVisibility(View.GONE);
            holder.moreAltContainer.setVisibility(View.GONE);
            holder.overrideSong.setVisibility(View.GONE);
            hideVisualizer(holder);

            holder.songText.setVisibility(View.VISIBLE);
            holder.songText.setText(title);
            holder.songText.setTextSize(13);
            holder.songText.setTypeface(null, Typeface.BOLD);
            holder.songText.setAllCaps(true);
            holder.songText.setAlpha(0.9f);
            // A primaryColor of 0 is treated as unset.
            holder.songText.setTextColor(Constants.primaryColor != 0
                    ? Constants.primaryColor
                    : ContextCompat.getColor(getContext(), android.R.color.darker_gray));

            final Drawable base = ContextCompat.getDrawable(getContext(), R.drawable.trans_rounded);
            if (base != null) {
                // mutate() gives this row its own drawable state, so the tint does not reach other
                // users of the same resource.
                final Drawable wrapped = DrawableCompat.wrap(base.mutate());
                // The contrast colour is white when main_theme_color is 0, and black otherwise or
                // when the store is null. The tint is the primary colour (gray if unset) blended
                // 75% toward that contrast colour, at alpha 34 of 255.
                int textColor = MusicService.localDataBase != null
                        && MusicService.localDataBase.getInt("main_theme_color") == 0
                        ? Color.WHITE : Color.BLACK;
                final int base1 = Constants.primaryColor != 0 ? Constants.primaryColor : Color.GRAY;
                final int blended = ColorUtils.blendARGB(base1, textColor, 0.75f);
                DrawableCompat.setTint(wrapped, ColorUtils.setAlphaComponent(blended, 34));
                holder.songMainLayout.setBackground(wrapped);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first character of the song title. Headers, null or empty titles, and any
     * exception all give an empty string.
     */
    @Override
    public String getSectionText(int position) {
        try {
            final Row row = rows.get(position);
            if (row.header) {
                return "";
            }
            final Song song = super.getItem(row.songIndex);
            if (song != null && song.getTitle() != null && !song.getTitle().isEmpty()) {
                return song.getTitle().subSequence(0, 1).toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
