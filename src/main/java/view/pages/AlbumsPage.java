/*
 * Shows the album browser page: either all albums as a grid or list, or one album's track list
 * when Constants.currentlySelectedAlbum holds an id above zero. restartViews chooses between the
 * two. setAlbumGridAdapter builds the album list on a pool thread, then on the main thread creates
 * an AlbumGridAdapter, passing it this page, and picks a layout manager from stored preferences
 * and screen orientation. Taps go to PlayerUiHelper with the album tag, and long presses open an
 * album context menu. If opening one album's list throws, the page falls back to the grid.
 */
package view.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import objects.Song;

import view.adapters.grid.AlbumGridAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

public class AlbumsPage extends BasePage {

    private String TAG = AlbumsPage.class.getName();

    /**
     * Holds the album grid entries from ArrayHelper.createAlbumGridList. It is replaced together
     * with albumGridAdapter, and its size is compared with a fresh list to decide whether to
     * rebuild.
     */
    public LinkedList<String> localSongsGrid;
    public AlbumGridAdapter albumGridAdapter;

    public AlbumsPage(Context context) {
        super(context);
    }

    public AlbumsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumsPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Albums Fragment Visible");
        Log.d(TAG, "currentlySelectedAlbum: " + Constants.currentlySelectedAlbum);
        // Zero or a negative id means no album is open, so the full grid is shown instead.
        if(Constants.currentlySelectedAlbum > 0){
            setAlbumListAdapter(Constants.currentlySelectedAlbum);
        }else {
            setAlbumGridAdapter(true);
        }
    }

    /**
     * With updateUI false the method does nothing. The list is built off the main thread, and
     * views and fields change only in the task posted back to the main thread.
     */
    public void setAlbumGridAdapter(final boolean updateUI) {
        // Captured for the anonymous Runnables, where this would refer to the Runnable rather than
        // the page.
        final AlbumsPage currentPage = this;


        try {
            Log.d(TAG, "try setAlbumGridAdapter");
            if (updateUI) {
                Log.d(TAG, "setAlbumGridAdapter");

                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    @Override
                    public void run() {
                                    
                        try {
                            // Built on the pool thread, then handed to the main-thread task as a
                            // final local.
                            final LinkedList tempLocalSongsGrid = ArrayHelper.createAlbumGridList();

                            // Views must be changed on the main thread, so the comparison and the
                            // swap are posted to the main-thread executor.
                            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable()
                            {

                                @Override
                                public void run()
                                {

                            try {
                                // Rebuild only when there is no adapter yet or the album count changed
                                if (localSongsGrid == null || albumGridAdapter == null || localSongsGrid.size() != tempLocalSongsGrid.size()) {

                                            localSongsGrid = tempLocalSongsGrid;

                                        try {

                                            // Without a context no adapter is made, but
                                            // restoreState and the grid-item update below still
                                            // run.
                                            if (getContext() != null) {
                                            albumGridAdapter = new AlbumGridAdapter(getContext(), currentPage, R.layout.item_song_tile, localSongsGrid);
                                            // album_as_list uses the container's default layout
                                            // manager. Otherwise portrait gives 3 grid columns and
                                            // landscape uses GridSizing.landscapeSpan, or, when
                                            // staggered_grid is set, a vertical staggered grid
                                            // with 3 or 5 columns. For example, landscape with
                                            // staggered_grid true gives 5 staggered columns.
                                            if (!MusicService.localDataBase.getBoolean("album_as_list")) {
                                                if (MusicPlayingHelper.getScreenOrientation(new WeakReference<Main>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {
                                                    if (!MusicService.localDataBase.getBoolean("staggered_grid")) {
                                                        recyclerContainer.showRecycler(albumGridAdapter,
                                                                new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 3));



                                                    } else {
                                                        recyclerContainer.showRecycler(albumGridAdapter,
                                                            new RecyclerContainer.WrapContentStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                                                    }

                                                } else {
                                                    if (!MusicService.localDataBase.getBoolean("staggered_grid")) {


                                                        recyclerContainer.showRecycler(albumGridAdapter,
                                                                new RecyclerContainer.WrapContentGridLayoutManager(getContext(), GridSizing.landscapeSpan(getContext())));



                                                    } else {
                                                        recyclerContainer.showRecycler(albumGridAdapter,
                                                        new RecyclerContainer.WrapContentStaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
                                                    }

                                                }


                                            } else {
                                                recyclerContainer.showRecycler(albumGridAdapter);
                                            }
                                            }



                                            // Applies the saved recycler state
                                            // (bundleRecyclerViewState from the base page) after
                                            // the new adapter is in place.
                                            recyclerContainer.restoreState(bundleRecyclerViewState);

                                            // Called after showRecycler and given the fresh album
                                            // list, so it works on what is now displayed.
                                            PlayerUiHelper
                                                    .updateGridItemIfNeeded(new WeakReference<>((Main) getContext()), localSongsGrid);


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }






                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                    }
                    });
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });






            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens one album's track list through the inner container; any exception drops back to
     * rebuilding the grid.
     */
    public void setAlbumListAdapter(long albumId) {
        Log.d(TAG, "setAlbumListAdapter");
        try {
            getInnerContainerView().setAlbumsListAdapter(albumId);

        }catch (Exception e){
            e.printStackTrace();
            setAlbumGridAdapter(true);
        }


    }

    /**
     * PlayerUiHelper.performGridViewClick handles the tap using only the position and
     * Constants.albumTag, with the hosting Main as context; failures are printed.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object passedObject) {
        try {
            PlayerUiHelper
                    .performGridViewClick(new WeakReference<>((Main) getContext()), position,
                            Constants.albumTag);
        }catch (Exception e1){
            e1.printStackTrace();
        }
    }

    /**
     * Returns Main's extra view container, or null when the context is not Main or the access
     * throws.
     */
    @Override
    public ExtraViewContainer getExtraViewContainer() {
        try {
            return ((Main)getContext()).extraViewContainer;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The album menu opens only for an AlbumGridAdapter, with the passed object cast to Song. True
     * is returned in every case, so the long press is always consumed.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object passedObject) {

        if (adapter instanceof AlbumGridAdapter) {
            Song songInfo = null;
            try {

                songInfo = (Song) passedObject;
                AlertHelper.showAlbumContextMenu(getContext(), songInfo, position);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return true;
    }
}
