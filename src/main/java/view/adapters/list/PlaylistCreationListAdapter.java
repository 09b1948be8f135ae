/*
 * Lists songs to pick from while creating a playlist, inflating the selectable row layout for
 * every view type. setSongSelected first syncs the row's checkbox with the song's selected flag.
 * Selected rows then get the shared picker highlight and their album art, while unselected rows
 * get theme-based text colours, more-button icons and a transparent background. The visualizer is
 * hidden in both cases.
 */
package view.adapters.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Song;

public class PlaylistCreationListAdapter extends AdvancedArrayAdapter {
    private final String TAG = PlaylistCreationListAdapter.class.getName();

    public PlaylistCreationListAdapter(Context context, OnAdapterItemClickListener onAdapterItemClickListener, int layoutResourceId, LinkedList<String> objects) {
        super(context, onAdapterItemClickListener, layoutResourceId, objects, false);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,  final int viewType) {
        // Inflate the row view here and pass it to the ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_selectable, parent, false);
        return new ViewHolder(view);
    }

    // Hiding stuff for playlist creation list adapter only

    @Override
    public void setSongSelected(ViewHolder holder, Song song) {
        /*
         * Handle cases related to the color of all UI elements upon selection
         * of a song. These will be reverted upon deselection of a song.
         */
        if(holder.songCheck != null){
            // songCheck can be null on the holder, so the call is guarded. When present, the
            // checkbox is set on every call, so a reused holder shows the current song's state.
            holder.songCheck.setChecked(song.isSelected());
        }
        if (song.isSelected()) {
            Log.d(TAG, "setSongSelected: "+song.getTitle());
            PickerSelectionStyle.applySelected(getContext(), holder.songMainLayout);
            // Album art is set only on the selected branch.
            setOneTimeViewAlbumCover(holder.songAlbumArt, song);
        } else {
            // A main_theme_color of 0 selects light text and the non-black icon drawables; any
            // other value selects dark text and the black icons. This branch also clears the
            // background that the selected branch tinted.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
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
            holder.songMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        // Runs for both selected and unselected rows.
        hideVisualizer(holder);
    }
}
