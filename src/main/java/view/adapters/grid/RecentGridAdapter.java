/*
 * Shows recently played songs as square album-art tiles in a RecyclerView grid. The adapter holds
 * song ID strings and resolves each one through ArrayHelper.getSongFromId whenever getItem is
 * called, so a tile's title and cover come from the current entry for that ID. Binding sets the
 * album name, loads the art with Glide, and passes taps and long presses to an
 * OnAdapterItemClickListener. onViewRecycled and the bind error path cancel pending Glide loads,
 * so a reused tile does not keep showing another song's cover.
 */
package view.adapters.grid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;

import objects.Constants;
import objects.Song;

import view.containers.MaterialRippleRelativeLayout;

public class RecentGridAdapter extends RecyclerView.Adapter<RecentGridAdapter.ViewHolder> {
    private static final String TAG = RecentGridAdapter.class.getName();

    /**
     * Held strongly for the adapter's lifetime and used for every Glide call and resource lookup.
     */
    private Context context;
    private OnAdapterItemClickListener listener;
    /**
     * Song IDs, not Song objects; this is the caller's list instance, not a copy.
     */
    private LinkedList<String> mSongs;

    public RecentGridAdapter(Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects) {
        this.context = context;
        mSongs = objects;
        this.listener = listener;
    }

    @Override
    public RecentGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_recent_tile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecentGridAdapter.ViewHolder holder, final int position) {
        try {
            holder.songText.setVisibility(View.VISIBLE);
            // getItem resolves the ID through ArrayHelper; an ID that no longer resolves makes
            // this throw, and the catch then resets the tile to a blank placeholder with no actions.
            holder.songText.setText(getItem(position).getAlbum());
            RecentGridAdapter.this.setOneTimeViewAlbumCover(holder, getItem(position));

            // The handlers capture position and call getItem again at click time, so they act on
            // whichever ID sits at that index then.
            holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Clicked on Recent");
                    if (listener != null)
                        listener.onItemClick(RecentGridAdapter.this, position, getItem(position));
                }
            });

            holder.songMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.d(TAG, "Clicked on Recent");
                    if (listener != null)
                        listener.onItemLongClick(RecentGridAdapter.this, position, getItem(position));
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            holder.songText.setText("");
            holder.songMainLayout.setOnClickListener(null);
            holder.songMainLayout.setOnLongClickListener(null);
            Glide.with(getContext()).clear(holder.songPhoto);
            holder.songPhoto.setImageResource(R.drawable.default_thumb);
        }
    }

    @Override
    public int getItemCount() {
        return mSongs.size();
    }

    /**
     * Resolves the ID on every call; no Song is cached.
     */
    public Song getItem(int position) {
        return ArrayHelper.getSongFromId(mSongs.get(position));
    }

    public Context getContext() {
        return context;
    }

    public void setOneTimeViewAlbumCover(final RecentGridAdapter.ViewHolder holder, Song song) {
        try {
            // Cancels any load still pending on this ImageView first, so an earlier, slower
            // request cannot overwrite the new cover.
            Glide.with(getContext()).clear(holder.songPhoto);

            // default_thumb shows while loading and when the art cannot be fetched.
            Glide
                    .with(getContext())
                    .load(song.getAlbumArtForDisplay(false))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(R.drawable.default_thumb)
                    .error(R.drawable.default_thumb)
                    .into(holder.songPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(RecentGridAdapter.ViewHolder holder) {
        try {
            if (holder != null && holder.songPhoto != null) {
                Glide.with(getContext()).clear(holder.songPhoto);
                holder.songPhoto.setImageDrawable(null);
                holder.songPhoto.setImageBitmap(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewRecycled(holder);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        MaterialRippleRelativeLayout songMainLayout;
        AppCompatTextView songText;
        ImageView songPhoto;

        public ViewHolder(View itemView) {
            super(itemView);
            songText = (AppCompatTextView) itemView.findViewById(R.id.songTitle);
            songPhoto = (ImageView) itemView.findViewById(R.id.song_icon);
            // The primary color fills the view behind the image.
            songPhoto.setBackgroundColor(Constants.primaryColor);
            songMainLayout = (MaterialRippleRelativeLayout) itemView.findViewById(R.id.song_rl);

            // Forces the cover into a square of player_half_height on each side. The cast requires
            // the parent to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) songPhoto.getLayoutParams();
            params.height = (int) getContext().getResources().getDimension(R.dimen.player_half_height);
            params.width = (int) getContext().getResources().getDimension(R.dimen.player_half_height);
            songPhoto.setLayoutParams(params);
        }
    }

}
