/*
 * Shows the artist browser page: either all artists as a grid or list, or, when
 * Constants.currentlySelectedArtist is non-empty, that artist's list opened at
 * Constants.currentlySelectedAlbumInArtist. setArtistGridAdapter builds the artist list on a pool
 * thread, then on the main thread swaps in an ArtistGridAdapter and a layout manager chosen from
 * stored preferences and orientation. A tap records the tapped artist in Constants before handing
 * the click to PlayerUiHelper, so a later restartViews reopens that artist. Long presses open an
 * artist or an album context menu, depending on which adapter raised them.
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
import view.adapters.grid.ArtistGridAdapter;
import view.containers.RecyclerContainer;

public class ArtistsPage extends BasePage {

    private String TAG = ArtistsPage.class.getName();
    /**
     * Each entry is an id that onItemClick passes to ArrayHelper.getSongFromId, in the same order
     * as the grid positions.
     */
    public LinkedList<String> localSongsGrid;
    public ArtistGridAdapter artistGridAdapter;


    public ArtistsPage(Context context) {
        super(context);
    }

    public ArtistsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArtistsPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Artist Fragment Visible");
        Log.d(TAG, "currentlySelectedArtist: " + Constants.currentlySelectedArtist);
        Log.d(TAG, "currentlySelectedAlbumInArtist: " + Constants.currentlySelectedAlbumInArtist);
        // Null and empty both mean no artist is open. This restore path always passes reverseAnim
        // false.
        if(Constants.currentlySelectedArtist != null && Constants.currentlySelectedArtist.length() > 0){
            setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist ,false);
        }else {
            setArtistGridAdapter(true);
        }
    }

    /**
     * Does nothing when updateUI is false; otherwise the work mirrors the album page, with a
     * pool-thread build followed by a main-thread swap.
     */
    public void setArtistGridAdapter(final boolean updateUI) {
        final ArtistsPage currentPage = this;
       

        try {

            if (updateUI) {
                Log.d(TAG, "setArtistGridAdapter");
                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Built on the pool thread, so the main thread only compares sizes and
                            // swaps.
                            final LinkedList tempLocalSongsGrid = ArrayHelper.createArtistGridList();

                            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable()
                            {

                                @Override
                                public void run()
                                {

                                    try {
                                        // Rebuild only when there is no adapter yet or the artist count changed
                                        if (localSongsGrid == null || artistGridAdapter == null 
                                            || localSongsGrid.size() != tempLocalSongsGrid.size()) {

                                            localSongsGrid = tempLocalSongsGrid;

                                            // If the context is gone, the new list is already
                                            // stored but the adapter and views stay as they were.
                                            if (getContext() == null) return;
                                            artistGridAdapter =
                                                    new ArtistGridAdapter(getContext(), currentPage, R.layout.item_song_tile, localSongsGrid);

                                            // artist_as_list uses the container's default layout
                                            // manager. Otherwise portrait gives 3 grid columns and
                                            // landscape uses GridSizing.landscapeSpan, or 3 or 5
                                            // vertical staggered columns when staggered_grid is
                                            // set. For example, portrait without staggered_grid
                                            // gives a 3-column grid.
                                            if (!MusicService.localDataBase.getBoolean("artist_as_list")) {
                                                if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {
                                                    if (!MusicService.localDataBase.getBoolean("staggered_grid")) {


                                                        recyclerContainer.showRecycler(artistGridAdapter,
                                                                new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 3));



                                                    } else {
                                                        recyclerContainer.showRecycler(artistGridAdapter,
                                                            new RecyclerContainer.WrapContentStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                                                    }

                                                } else {
                                                    if (!MusicService.localDataBase.getBoolean("staggered_grid")) {


                                                        recyclerContainer.showRecycler(artistGridAdapter,
                                                                new RecyclerContainer.WrapContentGridLayoutManager(getContext(), GridSizing.landscapeSpan(getContext())));



                                                    } else {
                                                        recyclerContainer.showRecycler(artistGridAdapter,
                                                        new RecyclerContainer.WrapContentStaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
                                                    }

                                                }

                                            }else{
                                                recyclerContainer.showRecycler(artistGridAdapter);                                                

                                            }



                                            // Runs only after a rebuild; when the count is
                                            // unchanged, both this restore and the grid-item
                                            // update are skipped.
                                            recyclerContainer.restoreState(bundleRecyclerViewState);

                                            // Passes MusicService.playingSongsList here, not
                                            // localSongsGrid.
                                            PlayerUiHelper
                                                    .updateGridItemIfNeeded(new WeakReference<>((Main) getContext()), MusicService.playingSongsList);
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
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the inner container with reverseAnim passed through; on any exception it falls
     * back to the artist grid.
     */
    public void setArtistListAdapter(String artistName, long albumId, boolean reverseAnim) {
        try {
            Log.d(TAG, "setArtistListAdapter - " + artistName);
            Log.d(TAG, "setArtistListAdapter - " + albumId);
            getInnerContainerView().setArtistListAdapter(artistName, albumId, reverseAnim);
        }catch (Exception e){
            e.printStackTrace();
            setArtistGridAdapter(true);
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            // The artist comes from the song whose id is the grid entry at this position. It is
            // stored before the click so restartViews reopens it. A null list or an out-of-range
            // position throws, is printed, and the click is skipped.
            Constants.currentlySelectedArtist = ArrayHelper
                    .getSongFromId(localSongsGrid.get(position))
                    .getArtist();

            PlayerUiHelper
                    .performGridViewClick(new WeakReference<>((Main) getContext()), position,
                            Constants.artistAlbumTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Artist adapters open the artist menu and album grid adapters the album menu, each with the
     * passed object cast to Song. Other adapters do nothing, and true is always returned, so the
     * press is consumed.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {

        if (adapter instanceof ArtistGridAdapter) {
            try {
                AlertHelper.showArtistContextMenu(getContext(), (Song) object, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(adapter instanceof AlbumGridAdapter){
            try {
                AlertHelper.showAlbumContextMenu(getContext(), (Song) object, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
