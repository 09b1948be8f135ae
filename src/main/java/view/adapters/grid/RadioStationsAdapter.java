/*
 * Shows radio stations as square tiles in a RecyclerView grid, loads each station's icon with
 * Glide, and passes taps and long presses to an OnAdapterItemClickListener. getItemViewType
 * returns the position, so every item is its own view type. That is why onCreateViewHolder
 * receives the position and does all per-station setup: sizing, locked-state styling, icon, click
 * handlers and the votes badge. onBindViewHolder then only refreshes the playing state, dimming
 * the icon and running the visualizer for the station whose URL matches
 * Constants.selectedSongToPlay. cleanup releases the context, listener and list entries, so
 * getContext returns null afterwards.
 */
package view.adapters.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.List;

import managers.UI.AlertHelper;
import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.RadioAccess;
import objects.StreamingPlaylistItem;

import view.custom.RadioStationView;

public class RadioStationsAdapter extends RecyclerView.Adapter<RadioStationsAdapter.ViewHolder> {

    private static String TAG = RadioStationsAdapter.class.getName();

    /**
     * One request setup shared by every tile: disk-cache all image variants, crop to fill, and
     * show default_station_thumb both while loading and when loading fails.
     */
    private static final RequestOptions glideOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .placeholder(R.drawable.default_station_thumb)
            .error(R.drawable.default_station_thumb)
            .skipMemoryCache(false);

    /**
     * Starts at the trial limit and is reassigned in onCreateViewHolder from
     * Constants.subscriptionActivated.
     */
    private int stationsNumber = Constants.trialStationsMax;
    /**
     * The station tap, long press and votes badge handlers all read this at click time, so
     * setDisabled affects tiles that already exist without rebinding them.
     */
    private boolean disabled;
    /**
     * Held weakly so the adapter does not keep the context alive; getContext returns null once the
     * context is collected or cleanup has run.
     */
    private WeakReference<Context> contextRef;
    /**
     * Stored by reference, not copied, so the caller's list, getItems and cleanup all work on the
     * same instance.
     */
    private List<StreamingPlaylistItem> radioStations;
    private int selectedPosition = -1;
    private OnAdapterItemClickListener listener;
    private boolean showVotes;
    /**
     * Zero means unset, and tilePx then falls back to the button_onright_size dimension.
     */
    private int tileSize;

    public RadioStationsAdapter(final Context context,
                                final OnAdapterItemClickListener listener,
                                final List<StreamingPlaylistItem> radioStations) {
        this.contextRef = new WeakReference<>(context);
        this.radioStations = radioStations;
        this.listener = listener;
    }

    public RadioStationsAdapter(final Context context,
                                final OnAdapterItemClickListener listener,
                                final List<StreamingPlaylistItem> radioStations,
                                final boolean showVotes) {
        this.contextRef = new WeakReference<>(context);
        this.radioStations = radioStations;
        this.listener = listener;
        this.showVotes = showVotes;
    }

    /**
     * Negative sizes clamp to 0, so -5 becomes 0, which tilePx treats as unset. Only holders
     * created after this call get the new size, because sizing happens in onCreateViewHolder.
     */
    public void setTileSize(final int tileSizePx) {
        tileSize = Math.max(0, tileSizePx);
    }

    private int tilePx() {
        return tileSize > 0 ? tileSize :
                (int) getContext().getResources().getDimension(R.dimen.button_onright_size);
    }

    /**
     * The second parameter is the view type, which equals the position because getItemViewType
     * returns it. That lets this method bind the station and capture the position in its click
     * handlers.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_radio_station, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.radioStationView.setTileSize(tileSize);
        // Replaces the button_onright_size that the ViewHolder constructor applied, using the
        // configured tile size when one is set.
        decideViewSize(viewHolder.radioStationView, tilePx());
        try {
            stationsNumber = Constants.subscriptionActivated ? Constants.stationsMax : Constants.trialStationsMax;
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.radioStationView.bigStation = false;
        // A station that RadioAccess does not allow to play is drawn at half opacity with its
        // sub-label shown.
        if (RadioAccess.canPlay(position)) {
            viewHolder.radioStationView.subLabelView.setVisibility(View.GONE);
            viewHolder.radioStationView.songLayout.setAlpha(1f);
        } else {
            viewHolder.radioStationView.subLabelView.setVisibility(View.VISIBLE);
            viewHolder.radioStationView.songLayout.setAlpha(0.5f);
        }
        // The grid shows the songPhotoSquare image, and songPhoto stays hidden.
        viewHolder.radioStationView.songPhoto.setVisibility(View.GONE);
        viewHolder.radioStationView.songPhotoSquare.setVisibility(View.VISIBLE);
        viewHolder.radioStationView.setStation(getItem(position));
        setOneTimeViewAlbumCover(viewHolder, position);

        wireVotesBadge(viewHolder, position);

        viewHolder.radioStationView.songLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked on Station");
                if (listener != null && !disabled) {
                    // position was fixed when the holder was created, but the item is read from
                    // the list again at click time.
                    listener.onItemClick(RadioStationsAdapter.this, position, getItem(position));
                }
            }
        });

        viewHolder.radioStationView.songLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "try context");
                if (listener != null && !disabled)
                    listener.onItemLongClick(RadioStationsAdapter.this, position, getItem(position));
                // Returns true even when disabled, so the long press is always consumed.
                return true;
            }
        });
        return viewHolder;
    }

    /**
     * Tapping the badge asks for vote confirmation through AlertHelper unless the adapter is
     * disabled. A posted step then enlarges the badge's touch area.
     */
    private void wireVotesBadge(final ViewHolder viewHolder, final int position) {
        try {
            final RadioStationView stationView = viewHolder.radioStationView;
            stationView.votesCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d(TAG, "Clicked on Station votes");
                    try {
                        if (disabled) {
                            return;
                        }

                        final StreamingPlaylistItem station = getItem(position);
                        AlertHelper.confirmVoteForStation(
                                getContext(),
                                null,
                                station);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Posted so it runs after layout, when the badge has measured bounds for getHitRect to
            // report.
            stationView.songLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isContextValid() || stationView.votesCardView.getVisibility() != View.VISIBLE) {
                            // Removes any earlier delegate, so a hidden badge or lost context
                            // leaves no enlarged touch area behind.
                            stationView.songLayout.setTouchDelegate(null);
                            return;
                        }

                        final Rect hitRect = new Rect();
                        stationView.votesCardView.getHitRect(hitRect);

                        // A negative inset grows the rectangle. If padding_small were 8px, a
                        // 100x40 badge would become a 116x56 touch target.
                        final int padding = -(int) getContext().getResources().getDimension(R.dimen.padding_small);
                        hitRect.inset(padding, padding);

                        stationView.songLayout.setTouchDelegate(
                                new TouchDelegate(hitRect, stationView.votesCardView));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only refreshes the playing indicator, since content and handlers were set in
     * onCreateViewHolder. A station counts as playing when its item URL equals the path of
     * Constants.selectedSongToPlay; a null on either side counts as not playing.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            boolean isPlay = Constants.selectedSongToPlay != null &&
                    getItem(position).getItemUrl() != null &&
                    getItem(position).getItemUrl().equals(Constants.selectedSongToPlay.getPath());
            holder.radioStationView.songPhotoSquare.setAlpha(isPlay ? 0.5f : 1.0f);
            if (isPlay) {
                showVisualizer(holder);
            } else {
                hideVisualizer(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return radioStations.size();
    }

    public StreamingPlaylistItem getItem(int position) {
        return radioStations.get(position);
    }

    public List<StreamingPlaylistItem> getItems() {
        return radioStations;
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    private boolean isContextValid() {
        return getContext() != null;
    }

    /**
     * Makes every position its own view type, so a holder is only reused for the same position it
     * was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Resizes a tile to button_onright_size; unSelectPosition resizes to button_onmiddle_size
     * instead.
     */
    public void setSelected(ViewHolder holder) {
        decideViewSize(holder.radioStationView, (int) getContext().getResources().getDimension(R.dimen.button_onright_size));
    }

    public void unSelectPosition(ViewHolder holder) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.radioStationView.songPhoto.getLayoutParams();
        decideViewSize(holder.radioStationView, (int) getContext().getResources().getDimension(R.dimen.button_onmiddle_size));
    }

    /**
     * Negative positions are ignored. notifyItemChanged reruns onBindViewHolder for that item,
     * which refreshes only its playing state.
     */
    public void setSelectedPosition(int pos) {
        if (pos < 0)
            return;
        selectedPosition = pos;
        notifyItemChanged(pos);
    }

    /**
     * Turns the tile into a size-by-size square with equal left and right margins from
     * margins_light_theme. The cast requires the tile's parent to use RelativeLayout params.
     */
    private void decideViewSize(RadioStationView radioStationView, int size) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) radioStationView.getLayoutParams();
        params.height = size;
        params.width = size;
        params.rightMargin = (int) getContext().getResources().getDimension(R.dimen.margins_light_theme);
        params.leftMargin = (int) getContext().getResources().getDimension(R.dimen.margins_light_theme);
        radioStationView.setLayoutParams(params);
    }

    /**
     * Does nothing once the context is gone. Exceptions thrown while starting the load are logged,
     * and Glide shows default_station_thumb if the image itself fails.
     */
    public void setOneTimeViewAlbumCover(final ViewHolder holder, final int position) {
        try {
            final Context context = getContext();
            if (!isContextValid() || holder == null || holder.radioStationView == null)
                return;

            final String imageUrl = getItem(position).getItemIcon();

            Glide.with(context)
                    .load(imageUrl)
                    .apply(glideOptions)
                    .into(holder.radioStationView.songPhotoSquare);

        } catch (Exception e) {
            Log.e(TAG, "Error loading album cover for position " + position, e);
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RadioStationView radioStationView;

        public ViewHolder(View itemView) {
            super(itemView);
            radioStationView = (RadioStationView) itemView.findViewById(R.id.radio_station_view);
            // Reads resources through getContext, so holders can only be built while the weakly
            // held context is still alive.
            decideViewSize(radioStationView, (int) getContext().getResources().getDimension(R.dimen.button_onright_size));
        }
    }

    public void showVisualizer(ViewHolder currentHolder) {
        try {
            final ViewHolder holder = currentHolder;
            // The visualizer runs only when the stored visualiser_select setting is 0, and any
            // other value hides it. setPlay runs 2000 ms later on the tile's view.
            if (MusicService.localDataBase.getInt("visualiser_select") == 0) {
                Log.d(TAG, "showVisualizer");

                holder.radioStationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            holder.radioStationView.setPlay();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);

            } else {
                hideVisualizer(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideVisualizer(ViewHolder currentHolder) {
        try {
            currentHolder.radioStationView.visualiserBarsView.setVisibility(View.GONE);
            currentHolder.radioStationView.visualiserBarsView.pause(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        Log.d(TAG, "setDisabled: " + disabled);
        this.disabled = disabled;
    }

    // Memory management methods
    public void cleanup() {
        try {
            Log.d(TAG, "Cleaning up RadioStationsAdapter");

            // Clear context reference
            if (contextRef != null) {
                contextRef.clear();
                // With the reference nulled, getContext returns null from now on, and every
                // context-dependent method follows its null path or its catch.
                contextRef = null;
            }

            // Clear data
            if (radioStations != null) {
                // This empties the same list the caller passed to the constructor.
                radioStations.clear();
            }

            // Clear listener reference
            listener = null;

        } catch (Exception e) {
            Log.e(TAG, "Error during adapter cleanup", e);
        }
    }

    /**
     * Clears Glide's in-memory cache for the whole app, not only this adapter's images, and leaves
     * the disk cache untouched.
     */
    public void clearImageCache() {
        try {
            Context context = getContext();
            if (context != null) {
                Glide.get(context).clearMemory();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing image cache", e);
        }
    }
}
