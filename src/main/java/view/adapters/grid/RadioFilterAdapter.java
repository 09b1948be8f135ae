/*
 * Shows filter tiles from a list of strings and tracks which single tile is selected. Tapping a
 * tile first stores its position through setSelectedFilter, which rebinds every tile so only the
 * selected one is highlighted, and then reports the position and string to the
 * OnAdapterItemClickListener. Callers can also select by string or by position and read the
 * selection back.
 */
package view.adapters.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.List;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

public class RadioFilterAdapter extends RecyclerView.Adapter<RadioFilterAdapter.ViewHolder> {
    private static final String TAG = RadioFilterAdapter.class.getName();
    private OnAdapterItemClickListener listener;
    private List<String> filterList;
    private Context context;
    /**
     * Starts at 0, so the first filter shows as selected before any choice is made. -1 means no
     * filter is selected.
     */
    private int selected = 0;

    public RadioFilterAdapter(Context context, OnAdapterItemClickListener listener, List<String> objects) {
        this.context = context;
        this.filterList = objects;
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView radioFilterTitle;

        public ViewHolder(View v) {
            super(v);
            radioFilterTitle = v.findViewById(R.id.radio_filter_title);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_radio_filter_tile, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        try {
            // The string concatenation turns a null entry into the text "null" instead of failing.
            viewHolder.radioFilterTitle.setText("" + filterList.get(position));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Clicked on Filter");
                    // The selection is stored before the listener runs, so getSelectedFilter
                    // already returns the tapped filter inside the callback.
                    setSelectedFilter(position);
                    if (listener != null) {
                        listener.onItemClick(RadioFilterAdapter.this, position, filterList.get(position));
                    }
                }
            });

            if (selected == position) {
                Log.d(TAG, "selected: " + filterList.get(position));
                // Alpha 68 out of 255, about 27%, gives the selected tile a faint wash of the
                // primary color behind bold primary-colored text.
                viewHolder.radioFilterTitle.getBackground().setTint(ColorUtils.setAlphaComponent(Constants.primaryColor, 68));
                viewHolder.radioFilterTitle.setTextColor(Constants.primaryColor);
                viewHolder.radioFilterTitle.setTypeface(null, Typeface.BOLD);
            } else {
                // Unselected tiles go back to the darken_screen tint, light text and normal
                // weight, which undoes a highlight left on a recycled tile.
                viewHolder.radioFilterTitle.getBackground().setTint(ContextCompat.getColor(getContext(), R.color.darken_screen));
                viewHolder.radioFilterTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                viewHolder.radioFilterTitle.setTypeface(null, Typeface.NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    public Context getContext() {
        return context;
    }

    public void setSelectedFilter(String filter) {
        try {
            // indexOf returns the first match, so with duplicate strings the first one wins. An
            // unknown string gives -1, which clears the highlight.
            int position = filterList.indexOf(filter);
            setSelectedFilter(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSelectedFilter(int position) {
        selected = position;
        // A full rebind is used so that both the old and the new highlighted tile redraw.
        notifyDataSetChanged();
    }

    public String getSelectedFilter() {
        // With no selection (-1) this returns an empty string rather than indexing the list.
        if (selected < 0) {
            return "";
        }
        return filterList.get(selected);
    }

    public int getSelectedFilterPosition() {
        return selected;
    }
}
