/*
 * Lists items of any type as text, highlights the one equal to the selected item, and reports each
 * click to a listener with the item and its adapter position. Filtering reads a separate full list
 * and writes the matches into the displayed list in place, then refreshes every row.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import objects.Constants;

public class SearchableListAdapter<T> extends RecyclerView.Adapter<SearchableListAdapter.ViewHolder> {
    private static String TAG = SearchableListAdapter.class.getName();

    public interface SearchableItemListener<T> {
        void onSearchableItemClicked(T item, int selectedPosition);
    }

    /**
     * Displayed list; filtering clears and refills it, so it must be mutable.
     */
    private List<T> itemList;
    private SearchableItemListener<T> listener;
    /**
     * May be null, and then no row is highlighted.
     */
    private T selectedItem;
    private String title;
    private Context context;

    public SearchableListAdapter(Context context, List<T> itemList, SearchableItemListener<T> listener) {
        this.context = context;
        this.itemList = itemList;
        this.listener = listener;
    }

    public SearchableListAdapter(Context context, List<T> itemList, T selectedItem, SearchableItemListener<T> listener) {
        this.context = context;
        this.itemList = itemList;
        this.selectedItem = selectedItem;
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces the list reference rather than copying it, and refreshes every row.
     */
    public void updateData(List<T> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public SearchableListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_searchable_spinner, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SearchableListAdapter.ViewHolder holder, int position) {
        holder.bind(itemList.get(position));
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public T getSelected() {
        return selectedItem;
    }

    private Context getContext() {
        return context;
    }

    /**
     * fullItemList must be a different list object from the displayed one. publishResults clears
     * the displayed list before adding the matches, so a shared list would be emptied first.
     */
    public Filter getFilter(List<T> fullItemList) {
        Log.d(TAG, "performFiltering fullItemList: " + fullItemList.size());
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                try {
                    List<T> filteredList = new ArrayList<>();
                    Log.d(TAG, "performFiltering constraint: " + constraint);
                    // A null or empty constraint restores every item.
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(fullItemList);
                    } else {
                        // Matching is a case-insensitive substring search on the trimmed
                        // constraint, so " Ab " matches "CAB". Items are cast to String; a
                        // non-String item throws, and the catch then returns an empty
                        // FilterResults.
                        String filterPattern = constraint.toString().toLowerCase().trim();
                        for (T data : fullItemList) {
                            if (((String) data).toLowerCase().contains(filterPattern)) {
                                filteredList.add(data);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    Log.d(TAG, "performFiltering: " + filteredList.size());
                    return results;
                } catch (Exception e) {
                    e.printStackTrace();
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    itemList.clear();
                    itemList.addAll((List) results.values);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
        }

        public void bind(T item) {
            // Text comes from the item's toString. Items must be non-null, since equals is called
            // on each one.
            titleTextView.setText(item + "");
            if (item.equals(selectedItem)) {
                Drawable unwrappedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more_less_padding);
                Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                DrawableCompat.setTint(wrappedDrawable, Constants.primaryColor);
                titleTextView.setBackground(wrappedDrawable);
            } else {
                titleTextView.setBackground(null);
            }

        }

        @Override
        public void onClick(View view) {
            try {
                int position = getAdapterPosition();
                // Clicks that arrive while the row has no current adapter position are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    T clickedItem = itemList.get(position);
                    Log.d(TAG, "clickedItem: " + clickedItem);
                    listener.onSearchableItemClicked(clickedItem, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
