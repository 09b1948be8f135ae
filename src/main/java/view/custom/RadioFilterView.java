/*
 * Hosts a horizontally scrolling, one-row grid of filter names with a search box, showing them
 * nine at a time. setFilterAdapter stores a full copy of the list in originalFilterList and shows
 * only the first page in filterList. Scrolling to the end of the loaded items appends the next
 * page. A search first restores the whole list and then removes the names that do not match. Every
 * change to the shown list goes through refreshFilterAdapter, which builds a new adapter and
 * re-applies the remembered selection, so the selection survives paging and searching.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import managers.callbacks.OnAdapterItemClickListener;

import view.adapters.grid.RadioFilterAdapter;
import view.containers.RecyclerContainer;

public class RadioFilterView extends RelativeLayout {

    public RadioFilterView(Context context) {
        super(context);
        init();
    }

    public RadioFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private static final String TAG = RadioFilterView.class.getName();
    /**
     * Number of filters added per page, both at the first load and on each scroll-triggered load.
     */
    private static final int PAGE_SIZE = 9;
    public RadioFilterAdapter filterGridAdapter;
    /**
     * The list the adapter shows. It grows with paging and shrinks with searches, so it is never
     * larger than originalFilterList.
     */
    private List<String> filterList;
    /**
     * Full copy of the caller's filters. It is the source for both paging and search restores and
     * is never filtered itself.
     */
    private List<String> originalFilterList;
    public RelativeLayout filterContainer;
    private RecyclerView filterGridRecycler;
    private OnAdapterItemClickListener onItemClickListener;
    public ProgressBar filterProgressBar;
    private SearchView searchFilters;
    private String selectedFilter;
    /**
     * Pages of originalFilterList already in filterList. It starts at 1 after setFilterAdapter and
     * is also the paging limit checked by the scroll listener.
     */
    private int currentPage = 1;
    private boolean isLoading = false;

    private void init() {
        inflate(getContext(), R.layout.view_radio_filter, this);
        filterContainer = findViewById(R.id.radio_filter_container);
        filterProgressBar = findViewById(R.id.radio_filter_progress);
        filterGridRecycler = findViewById(R.id.radio_filter_grid);
        searchFilters = findViewById(R.id.search_filter);
        // With the item animator removed, rebuilding or appending to the adapter redraws without
        // change animations.
        filterGridRecycler.setItemAnimator(null);
        // Span count 1 with HORIZONTAL orientation gives a single scrolling row. The scroll
        // listener casts back to this exact manager type.
        filterGridRecycler.setLayoutManager(new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
        filterGridRecycler.addOnScrollListener(recyclerViewOnScrollListener);
        searchFilters.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterFilters(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    // An empty query restores the full list, so clearing the search box shows
                    // every filter again.
                    filterFilters(newText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    private void filterFilters(String query) {
        if (originalFilterList != null && originalFilterList.size() > 0) {
            // A size mismatch means the shown list is a partial page set or an earlier search
            // result, so the full list is restored. The page count is then set to all pages, so
            // later scrolls load nothing more. Example: 20 filters gives (20+8)/9 = 3, and 3*9 =
            // 27 is not below 20.
            if (filterList.size() != originalFilterList.size()) {
                filterList = new ArrayList<>(originalFilterList);
                currentPage = (originalFilterList.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            }
            if (query.length() > 0) {
                String lowerQuery = query.toLowerCase(Locale.ROOT);
                // Walks backwards so that remove(i) does not shift the indexes still to be
                // checked. The match is a case-insensitive substring test.
                for (int i = filterList.size() - 1; i >= 0; i--) {
                    if (!filterList.get(i).toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                        filterList.remove(i);
                    }
                }
            }
            refreshFilterAdapter();
        }
    }

    public void setFilterAdapter(List<String> filterList, OnAdapterItemClickListener onItemClickListener) {
        try {
            filterProgressBar.setVisibility(VISIBLE);
            // The first page is copied, so later appends to filterList leave the caller's list
            // untouched; a list shorter than nine is shown whole.
            this.filterList = new ArrayList<>(filterList.subList(0, Math.min(PAGE_SIZE, filterList.size())));
            currentPage = 1;
            originalFilterList = new ArrayList<>(filterList);
            this.onItemClickListener = onItemClickListener;
            refreshFilterAdapter();
            searchFilters.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshFilterAdapter() {
        try {
            // An empty list with no adapter yet leaves the progress bar in place.
            if (filterList != null && (filterList.size() > 0 || filterGridAdapter != null)) {
                filterGridAdapter = new RadioFilterAdapter(getContext(), onItemClickListener, filterList);
                filterGridRecycler.setAdapter(filterGridAdapter);
                setSelectedFilter(selectedFilter);
                filterProgressBar.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSelectedFilter(String tag) {
        try {
            Log.d(TAG, "setSelectedFilter: " + tag);
            // A null tag keeps the previous selection. Each rebuild passes the stored value, which
            // is null until a tag is set.
            if (tag != null) {
                selectedFilter = tag;
            }
            // If the list was empty and no adapter could be built, the adapter stays null. The
            // next line then throws, and the catch below absorbs it.
            if (filterGridAdapter == null) {
                refreshFilterAdapter();
            }
            filterGridAdapter.setSelectedFilter(selectedFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSelectedFilter() {
        try {
            return selectedFilter;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the live shown list, not a copy, so it reflects the current page count and search.
     */
    public List<String> getFilterList() {
        return filterList;
    }

    private void loadMoreItems() {
        try {
            // Loads only while pages remain. Example with 20 filters: page 1 adds indexes 9–17,
            // page 2 adds 18–19 (the end is clamped from 27 to 20), and at page 3 the check 27 <
            // 20 fails.
            if (currentPage * PAGE_SIZE < originalFilterList.size()) {
                filterProgressBar.setVisibility(VISIBLE);
                // Loading runs synchronously on this thread, so the flag is raised and cleared
                // within the same call.
                isLoading = true;
                int startIndex = currentPage * PAGE_SIZE;
                int endIndex = startIndex + PAGE_SIZE;
                if (endIndex > originalFilterList.size()) {
                    endIndex = originalFilterList.size();
                }
                filterList.addAll(originalFilterList.subList(startIndex, endIndex));
                filterGridAdapter.notifyDataSetChanged();
                currentPage++;
                isLoading = false;
                filterProgressBar.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                try {
                    RecyclerContainer.WrapContentGridLayoutManager layoutManager = (RecyclerContainer.WrapContentGridLayoutManager) recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    // Adding 1 turns the last fully visible index into a count of items. Loading
                    // starts only when that count equals the number of loaded items, for example
                    // index 8 gives 9 with one page loaded, so the final loaded filter must be
                    // fully on screen once scrolling stops.
                    int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                    Log.d(TAG, "onScrolled visibleItemCount: " + visibleItemCount);
                    Log.d(TAG, "onScrolled totalItemCount: " + totalItemCount);
                    Log.d(TAG, "onScrolled firstVisibleItemPosition: " + firstVisibleItemPosition);
                    Log.d(TAG, "onScrolled lastVisibleItemPosition: " + lastVisibleItemPosition);
                    Log.d(TAG, "onScrolled PAGE_SIZE*currentPage: " + PAGE_SIZE * currentPage);
                    if (!isLoading && lastVisibleItemPosition == PAGE_SIZE * currentPage) {
                        Log.d(TAG, "onScrolled load more");
                        loadMoreItems();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Unwraps nested ContextWrapper layers until it reaches an Activity. It returns null when the
     * chain ends without one.
     */
    private Activity scanForActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
