/*
 * Lists recent radio plays, showing song, artist, relative time and cover art for each
 * HistoryEntry. setHistory refills the adapter's own list with at most MAX_HISTORY_ITEMS entries
 * and triggers a full rebind. onBindViewHolder reads entries through the bounds-checked getItem
 * and loads covers with Glide using one shared options object. The context is held weakly, and
 * binding starts no image load once it has been collected.
 */
package view.adapters.grid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import managers.stream.RadioApiHelper;

import objects.RadioApiMetadata;

public class RadioHistoryAdapter extends RecyclerView.Adapter<RadioHistoryAdapter.ViewHolder> {

    private static String TAG = RadioHistoryAdapter.class.getName();

    private static final int MAX_HISTORY_ITEMS = 20;

    /**
     * Shared by every row: results are cached on disk and in memory, center-cropped, and the
     * default station thumbnail shows while loading and on failure.
     */
    private static final RequestOptions glideOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .placeholder(R.drawable.default_station_thumb)
            .error(R.drawable.default_station_thumb)
            .skipMemoryCache(false);

    /**
     * The adapter owns this list and copies entries into it, so later changes to the caller's list
     * do not reach the adapter.
     */
    private final List<RadioApiMetadata.HistoryEntry> historyEntries =
            new ArrayList<>();

    /**
     * A weak reference, so the adapter does not by itself keep the context alive.
     */
    private WeakReference<Context> contextRef;

    public RadioHistoryAdapter(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Update the history list with a new set of entries,
     * keeping at most MAX_HISTORY_ITEMS of them.
     */
    public void setHistory(List<RadioApiMetadata.HistoryEntry> newList) {
        try {
            historyEntries.clear();
            if (newList != null) {
                // Example: 35 incoming entries keep only the first 20, and a null list leaves the
                // history empty.
                for (int i = 0; i < newList.size() && i < MAX_HISTORY_ITEMS; i++) {
                    historyEntries.add(newList.get(i));
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_radio_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        try {
            RadioApiMetadata.HistoryEntry entry = getItem(position);
            // getItem returns null outside the range, so binding stops here and the row keeps its
            // previous content.
            if (entry == null) return;

            holder.songText.setText(entry.song != null ? entry.song : "");
            holder.artistText.setText(entry.artist != null ? entry.artist : "");
            holder.timeText.setText(RadioApiHelper.formatRelativeTime(entry));

            // Cover art
            String coverUrl = entry.artworkUrl;
            // A missing cover falls back to the stored default_image value when that value is
            // non-empty. If neither exists, Glide receives null or empty input and shows the
            // default station thumbnail.
            if (coverUrl == null || coverUrl.length() == 0) {
                if (MusicService.localDataBase.getString("default_image") != null
                        && MusicService.localDataBase.getString("default_image").length() > 0) {
                    coverUrl = MusicService.localDataBase.getString("default_image");
                }
            }
            Context ctx = getContext();
            // If the context has been collected, no load is started for this row.
            if (ctx != null) {
                Glide.with(ctx)
                        .load(coverUrl)
                        .apply(glideOptions)
                        .into(holder.artworkImage);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error binding history row " + position, e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return historyEntries.size();
    }

    public RadioApiMetadata.HistoryEntry getItem(int position) {
        // Positions outside 0 to size-1 return null instead of throwing.
        if (position >= 0 && position < historyEntries.size()) {
            return historyEntries.get(position);
        }
        return null;
    }

    public Context getContext() {
        // Returns null once the context has been collected, and callers must check for that.
        return contextRef != null ? contextRef.get() : null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView artworkImage;
        TextView songText;
        TextView artistText;
        TextView timeText;

        public ViewHolder(View v) {
            super(v);
            artworkImage = v.findViewById(R.id.radio_history_art);
            songText = v.findViewById(R.id.radio_history_song);
            artistText = v.findViewById(R.id.radio_history_artist);
            timeText = v.findViewById(R.id.radio_history_time);
        }
    }
}
