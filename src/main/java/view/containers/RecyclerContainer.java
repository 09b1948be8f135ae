/*
 * A CoordinatorLayout built in code that hosts a list. It holds an AppBarLayout with an optional
 * list header and a lazily added recents strip, a RecyclerView and a centred placeholder both
 * placed below the app bar by BelowHeaderBehavior, and a hidden bottom slot. showRecycler and
 * showPlaceHolder switch which of the list and the placeholder is visible. saveState and
 * restoreState carry the current layout manager's scroll state through a Bundle. The nested layout
 * managers catch the IndexOutOfBoundsException that a layout pass can throw when the adapter's
 * data changes under it.
 */
package view.containers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.UI.Design;
import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

import view.adapters.list.AdvancedArrayAdapter;
import view.adapters.list.PlayListSongsListAdapter;
import view.custom.ListHeaderView;
import view.custom.ListeningStatsView;
import view.custom.RecentView;

/**
 * The list host of the pages and panels: a RecyclerView under an AppBarLayout that scrolls away
 * with the list, and a centred placeholder text shown instead of the list when it is empty or
 * loading. The app bar holds the list header (album / artist / genre / playlist / folder info,
 * hidden until a host sets it up), the recents strip of the all-songs page, and whatever a host
 * adds to it (the folders page's path strip). The list scroll position is saved to and restored
 * from a Bundle. The default layout manager is a vertical WrapContentLinearLayoutManager.
 */
public class RecyclerContainer extends CoordinatorLayout {
    private static final String TAG = RecyclerContainer.class.getName();

    /**
     * Public fields, so hosts reach the child views directly; all of them are created in init.
     */
    public RecyclerView recycler;
    public AppBarLayout appBarLayout;
    public ListHeaderView listHeaderView;
    public TextView placeHolder;
    /** Bottom slot for an "add items" control; hidden unless a host puts one there. */
    public FrameLayout addItems;

    /**
     * Created the first time setRecentView shows it; null until then.
     */
    private RecentView recentView;

    public RecyclerContainer(Context context) {
        super(context);
        init();
    }

    public RecyclerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // No background, no elevation and no state-list animator, so the app bar draws no surface
        // or shadow of its own.
        appBarLayout = new AppBarLayout(getContext());
        appBarLayout.setBackground(null);
        appBarLayout.setStateListAnimator(null);
        appBarLayout.setElevation(0f);
        appBarLayout.setOrientation(AppBarLayout.VERTICAL);
        addView(appBarLayout, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        try {
            // Hidden until setListHeaderView fills it; its scroll flag lets it scroll away with
            // the list.
            listHeaderView = new ListHeaderView(getContext());
            listHeaderView.setVisibility(View.GONE);
            AppBarLayout.LayoutParams headerParams = new AppBarLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            appBarLayout.addView(listHeaderView, headerParams);
        } catch (Exception e) {
            // Without its header the container still shows its list.
            listHeaderView = null;
            e.printStackTrace();
        }

        // Added after the app bar; its behaviour places it below the bar and passes its scrolls to
        // the bar.
        recycler = new RecyclerView(getContext());
        recycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        CoordinatorLayout.LayoutParams recyclerParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerParams.setBehavior(new BelowHeaderBehavior());
        addView(recycler, recyclerParams);

        placeHolder = new TextView(getContext());
        placeHolder.setGravity(Gravity.CENTER);
        placeHolder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = dp(24);
        placeHolder.setPadding(padding, padding, padding, padding);
        placeHolder.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams placeHolderParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        placeHolderParams.gravity = Gravity.CENTER;
        // The placeholder gets the same behaviour, so it sits below the header instead of under
        // it.
        placeHolderParams.setBehavior(new BelowHeaderBehavior());
        addView(placeHolder, placeHolderParams);

        addItems = new FrameLayout(getContext());
        addItems.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams addItemsParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addItemsParams.gravity = Gravity.BOTTOM;
        addView(addItems, addItemsParams);
    }

    /**
     * Shows the list with the adapter, laid out by a vertical WrapContentLinearLayoutManager.
     */
    public void showRecycler(RecyclerView.Adapter adapter) {
        RecyclerView.LayoutManager current = recycler.getLayoutManager();
        // Reuses the current manager only when its class is exactly
        // WrapContentLinearLayoutManager, vertical and not reversed, so its scroll state survives.
        // A grid manager or a horizontal or reversed one is replaced by a fresh vertical manager.
        if (current != null && current.getClass() == WrapContentLinearLayoutManager.class
                && ((LinearLayoutManager) current).getOrientation() == RecyclerView.VERTICAL
                && !((LinearLayoutManager) current).getReverseLayout()) {
            showRecycler(adapter, current);
        } else {
            showRecycler(adapter, new WrapContentLinearLayoutManager(getContext()));
        }
    }

    public void showRecycler(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        try {
            // Only a different manager is set, because setting one resets the list's layout; a
            // null manager keeps the current one.
            if (layoutManager != null && recycler.getLayoutManager() != layoutManager) {
                recycler.setLayoutManager(layoutManager);
            }
            recycler.setAdapter(adapter);
            // Hiding the placeholder is the counterpart of showPlaceHolder; the two always leave
            // exactly one of the two views visible.
            placeHolder.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the text in place of the list (empty list, no results, loading).
     */
    public void showPlaceHolder(String text) {
        try {
            placeHolder.setText(text);
            try {
                // A palette failure only loses the text colour; the placeholder is still shown.
                placeHolder.setTextColor(Design.palette().fg2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            recycler.setVisibility(View.GONE);
            placeHolder.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return recycler.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recycler.setAdapter(adapter);
    }

    public RecyclerView getRecycler() {
        return recycler;
    }

    /**
     * The list's scroll state, for restoreState.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        try {
            RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
            if (layoutManager != null) {
                // Saves the state of whichever manager is current. restoreState hands it to
                // whatever manager is current then, so the same kind of manager should be set
                // before restoring.
                Parcelable listState = layoutManager.onSaveInstanceState();
                bundle.putParcelable(Constants.KEY_RECYCLER_STATE, listState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Returns the list to a state from saveState; a null bundle leaves the list as it is.
     */
    public void restoreState(Bundle bundle) {
        try {
            if (bundle == null) {
                return;
            }
            Parcelable listState = bundle.getParcelable(Constants.KEY_RECYCLER_STATE);
            RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
            // A bundle without the key, or a list without a manager, is left as it is.
            if (listState != null && layoutManager != null) {
                layoutManager.onRestoreInstanceState(listState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the recents strip above the list, unless the "hide_recent" setting hides it, and
     * (re)loads its songs.
     *
     * @param force reload the recent songs even if they are already loaded
     */
    public void setRecentView(boolean force) {
        try {
            // A missing database counts as hidden, as does the setting; the strip is hidden, not
            // removed.
            boolean hide = MusicService.localDataBase == null || MusicService.localDataBase.getBoolean("hide_recent");
            if (hide) {
                if (recentView != null) {
                    recentView.setVisibility(View.GONE);
                }
                return;
            }
            if (recentView == null) {
                recentView = new RecentView(getContext());
                AppBarLayout.LayoutParams recentParams = new AppBarLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recentParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                // Inserting at the header's index puts the recents strip above the header. If the
                // header failed to build, -1 appends it at the end of the app bar.
                int index = listHeaderView != null ? appBarLayout.indexOfChild(listHeaderView) : -1;
                appBarLayout.addView(recentView, index, recentParams);
            }
            recentView.setVisibility(View.VISIBLE);
            recentView.setRecentGridAdapter(force);
            // The stats view lives inside the recents layout; refreshStats returns whether there
            // is anything to show.
            ListeningStatsView stats = recentView.findViewById(R.id.listening_stats);
            stats.setVisibility(stats.refreshStats() ? View.VISIBLE : View.GONE);
            // Nothing recent to show: the strip stays out of the way.
            if (recentView.recentGridAdapter == null || recentView.recentGridAdapter.getItemCount() == 0) {
                recentView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the list header above the list, filled for the kind of list (Constants.TYPE_FRAGMENT)
     * and its adapter.
     *
     * @param kind                the list's TYPE_FRAGMENT value
     * @param owner               the view that owns the list and handles its clicks
     * @param adapter             the adapter of the list
     * @param extraViewContainer  where the header opens its panels
     */
    public void setListHeaderView(int kind, OnAdapterItemClickListener owner, AdvancedArrayAdapter adapter, ExtraViewContainer extraViewContainer) {
        try {
            // The header failed to build in init, so there is nothing to show or fill.
            if (listHeaderView == null) {
                return;
            }
            Log.d(TAG, "setListHeaderView: " + kind);
            // The panel container is given before initViewData fills the header.
            listHeaderView.setExtraViewContainer(extraViewContainer);
            listHeaderView.setVisibility(View.VISIBLE);
            listHeaderView.initViewData(kind, adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list header of a playlist's songs.
     */
    public void setPlayListHeaderView(int kind, OnAdapterItemClickListener owner, PlayListSongsListAdapter adapter, ExtraViewContainer extraViewContainer) {
        // Playlist headers take the same path as the others; the narrower adapter type is the only
        // difference.
        setListHeaderView(kind, owner, adapter, extraViewContainer);
    }

    private int dp(float value) {
        // 24 dp on a screen of density 2 gives round(48.0) = 48 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * Lays the list (and the placeholder) out below the app bar and scrolls the app bar with the
     * list. In a container whose height is not fixed (wrap_content, or inside a scrolling parent)
     * they are measured to their content instead, as there is no height to fill.
     */
    private static class BelowHeaderBehavior extends AppBarLayout.ScrollingViewBehavior {
        @Override
        public boolean onMeasureChild(@NonNull CoordinatorLayout parent, @NonNull View child,
                                      int parentWidthMeasureSpec, int widthUsed,
                                      int parentHeightMeasureSpec, int heightUsed) {
            // Returning false lets CoordinatorLayout measure the child normally, to its own
            // content. Under wrap_content the parent height isn't EXACTLY, so there is no space
            // below the app bar for the scrolling behaviour to fill.
            if (View.MeasureSpec.getMode(parentHeightMeasureSpec) != View.MeasureSpec.EXACTLY) {
                return false;
            }
            return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed,
                    parentHeightMeasureSpec, heightUsed);
        }
    }

    /**
     * LinearLayoutManager that survives the adapter's data changing under a running layout
     * ("Inconsistency detected" IndexOutOfBoundsException): the layout pass is dropped and the
     * next one shows the new data.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // A swallowed exception leaves this layout pass unfinished; RecyclerView's next pass
            // lays out the current data.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "WrapContentLinearLayoutManager: " + e.getMessage());
            }
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Without predictive item animations no pre-layout pass runs, which leaves fewer
            // passes where the positions and the adapter can disagree.
            return false;
        }
    }

    /**
     * GridLayoutManager with the same protection as WrapContentLinearLayoutManager.
     */
    public static class WrapContentGridLayoutManager extends GridLayoutManager {

        public WrapContentGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                // Same handling as the linear manager: the broken pass is logged and dropped.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "WrapContentGridLayoutManager: " + e.getMessage());
            }
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Turned off for the same reason as in the linear manager.
            return false;
        }
    }

    /**
     * StaggeredGridLayoutManager with the same protection as WrapContentLinearLayoutManager.
     */
    public static class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

        public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
            super(spanCount, orientation);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                // Same handling as the linear manager, for staggered grids.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "WrapContentStaggeredGridLayoutManager: " + e.getMessage());
            }
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            // Turned off for the same reason as in the linear manager.
            return false;
        }
    }
}
