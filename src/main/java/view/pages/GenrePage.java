/*
 * Shows the genre collection, or the songs of one genre when Constants.currentlySelectedGenre is
 * set. restartViews, called from onResume, picks between the two. The genre list is loaded on a
 * ThreadPoolManager task and handed back through post(), so views are only touched on the view's
 * own thread. The adapter is shown as a grid or a plain list according to the stored
 * "genre_as_grid" flag. Taps go to PlayerUiHelper with the genre tag, and long presses open a
 * genre context menu.
 */
package view.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.GridSizing;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.Genre;

import view.adapters.grid.GenreGridAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

public class GenrePage extends BasePage {
    private String TAG = GenrePage.class.getName();

    /**
     * Stays null until a background load returns a non-null list; together with genreGridAdapter
     * it marks the grid as already built.
     */
    public LinkedList<Genre> localSongsGrid;
    public GenreGridAdapter genreGridAdapter;

    public GenrePage(Context context) {
        super(context);
    }

    public GenrePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenrePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Genre Fragment Visible");
        Log.d(TAG, "currentlySelectedGenre: " + Constants.currentlySelectedGenre);

        if (Constants.currentlySelectedGenre != null) {
            // A selected genre is shown by the inner container instead of this page's grid.
            setGenresListAdapter(Constants.currentlySelectedGenre);
        } else {
            setGenresGridAdapter();
        }
    }

    public void setGenresGridAdapter() {
        try {
            Log.d(TAG, "try setGenresGridAdapter");
            // Builds only once; when both fields are already set, later calls leave the existing
            // adapter and its data as they are.
            if (localSongsGrid == null || genreGridAdapter == null) {
                Log.d(TAG, "setGenresGridAdapter");
                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    @Override
                    public void run() {
                        // The genre query runs on a pool thread, off the UI thread.
                        final LinkedList<Genre> tempLocalSongsGrid = ArrayHelper.getAllGenres(getContext(), true);
                        // Views may only be changed on the thread that owns them, so the result is
                        // queued back onto this view.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null result leaves both fields unset, so the next
                                    // restartViews tries the load again.
                                    if (tempLocalSongsGrid != null) {
                                        Log.d(TAG, "Genres: " + tempLocalSongsGrid.size());
                                        localSongsGrid = tempLocalSongsGrid;
                                        try {
                                            if (getContext() != null) {
                                                genreGridAdapter =
                                                        new GenreGridAdapter(getContext(), GenrePage.this, R.layout.item_song_tile, localSongsGrid);
                                                // Falls back to the plain list when the database is
                                                // null or the flag is false.
                                                if (MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("genre_as_grid")) {
                                                    // 3 columns in portrait, otherwise sized for landscape
                                                    int spanCount = 3;
                                                    if (MusicPlayingHelper.getScreenOrientation(new WeakReference<Main>((Main) getContext())) != 1)
                                                        spanCount = GridSizing.landscapeSpan(getContext());
                                                    recyclerContainer.showRecycler(genreGridAdapter, new RecyclerContainer.WrapContentGridLayoutManager(getContext(), spanCount));
                                                } else {
                                                    recyclerContainer.showRecycler(genreGridAdapter);
                                                }
                                            }
                                            // Runs even when the context check above failed,
                                            // restoring the state saved in onPause or null.
                                            recyclerContainer.restoreState(bundleRecyclerViewState);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setGenresListAdapter(String genre) {
        Log.d(TAG, "setGenresListAdapter");
        try {
            // Any failure, including a null inner container, drops back to the genre grid.
            getInnerContainerView().setGenresListAdapter(genre);
        } catch (Exception ex) {
            ex.printStackTrace();
            setGenresGridAdapter();
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            // Only the position is passed on; the adapter and the clicked object are not used.
            PlayerUiHelper.performGridViewClick(new WeakReference<Main>((Main) getContext()), position, Constants.genreTag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public ExtraViewContainer getExtraViewContainer() {
        try {
            return ((Main) getContext()).extraViewContainer;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        // Only genre grid items get a menu, but the long press is consumed in every case.
        if (adapter instanceof GenreGridAdapter) {
            try {
                Genre genre = (Genre) object;
                AlertHelper.showGenreContextMenu(getContext(), genre.getName(), position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
