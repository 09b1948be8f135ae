/*
 * Lists every song in MusicService.songsList by id, with duplicates removed and the order taken
 * from the stored "sort_by" key. restartViews calls setListAdapter, which either builds the id
 * list from the service or re-sorts the list it already holds, then swaps in a new SongListAdapter
 * and restores the saved scroll state. A tap makes this list the current and playing queue and
 * starts the song, unless the playlist creation view is visible, in which case the song is added
 * to it. autoPlay starts the first song once when the folders flow has set Constants.autoPlay.
 */
package view.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.audioFx.MediaActionHelper;
import managers.data.ArrayHelper;
import managers.data.QueueHold;
import managers.data.TabsManager;

import objects.Constants;
import objects.Song;

import view.adapters.list.SongListAdapter;

public class MainPage extends BasePage {
    private final String mString = "Scanning Media";
    private String TAG = MainPage.class.getName();

    public LinkedList<String> localSongsList;
    public SongListAdapter songListAdapter;

    private boolean reload = false;

    public MainPage(Context context) {
        super(context);
    }

    public MainPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Main Fragment Visible");
        setListAdapter(false);
    }

    /**
     * First branch builds from the service list when forced or when no adapter exists yet; the
     * second re-sorts the held list and rebuilds the adapter on each later restart.
     */
    public void setListAdapter(boolean forceReload) {
        try {
            if (forceReload || (MusicService.songsList != null && songListAdapter == null)) {
                Log.d(TAG, "setListAdapter - " + MusicService.songsList.size());

                // Ids are kept rather than Song objects; ArrayHelper.getSongFromId turns one back
                // into a Song when it is played.
                localSongsList = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                // drop duplicate ids while keeping order
                LinkedHashSet<String> hashSet = new LinkedHashSet<>(localSongsList);
                localSongsList = new LinkedList<>(hashSet);

                localSongsList = ArrayHelper.sortList(localSongsList, MusicService.localDataBase.getString("sort_by"));
                // State is saved before the adapter is replaced so that restoreState below returns
                // to the same scroll position.
                if(recyclerContainer!=null)
                    bundleRecyclerViewState=recyclerContainer.saveState();
                songListAdapter = new SongListAdapter(getContext(), MainPage.this, R.layout.item_song, localSongsList);
                recyclerContainer.showRecycler(songListAdapter);
            } else if (localSongsList != null) {
                    Log.d(TAG, "localSongsList exists");
                    // This re-sort changes the local list, and the adapter is rebuilt with the new
                    // order here.
                    localSongsList = ArrayHelper.sortList(localSongsList, MusicService.localDataBase.getString("sort_by"));
                    if(recyclerContainer!=null)
                        bundleRecyclerViewState=recyclerContainer.saveState();
                    songListAdapter = new SongListAdapter(getContext(), MainPage.this, R.layout.item_song, localSongsList);
                    recyclerContainer.showRecycler(songListAdapter);
            }

            recyclerContainer.setRecentView(forceReload);
            recyclerContainer.restoreState(bundleRecyclerViewState);


            // selectSong only runs when autoPlay did not just start playback.
            if (!autoPlay()) {
                selectSong();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the inner container is hidden and the current tab's type is ALL_SONGS; in
     * that case the queue is shown from this page's list.
     */
    public boolean checkIfMainPageActive() {
        try {
            if (getInnerContainerView() != null && getInnerContainerView().getVisibility() == View.GONE
                    && (TabsManager.getTypeForPosition(MusicService.localDataBase, getFragmentViewPager().getCurrentItem()))
                    == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) {
                Log.d(TAG, "checkIfMainPageActive");
                QueueHold.showList(getContext(), localSongsList);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean autoPlay() {
        try {
            // Runs only while whichFragment is FOLDERS, the autoPlay flag is set, no song is
            // already chosen and the list is non-empty; a null localSongsList throws and is
            // caught, returning false.
            if (Constants.whichFragment == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
                if (Constants.autoPlay) {
                    if (MusicService.songsList != null && !localSongsList.isEmpty()) {
                        if (Constants.selectedSongToPlay == null) {
                            // The flag is cleared before playing so auto-play happens once per
                            // request.
                            Constants.autoPlay = false;
                            MusicService.currentSongsList = localSongsList;
                            // Both service fields point at the same list object, so a change to
                            // one shows in the other.
                            MusicService.playingSongsList = MusicService.currentSongsList;
                            // Shuffle is handled before the first song is chosen.
                            ArrayHelper.handleShuffleArray(getContext());
                            MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(localSongsList.get(0)), false);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            // The page type is set first so that each branch below stores ALL_SONGS as
            // "which_fragment" before playing.
            Constants.whichFragment = Constants.TYPE_FRAGMENT.ALL_SONGS.getValue();
            // A null adapter, position -1 or a missing object with a list present is treated as
            // "play all" and starts from the first id in the list.
            if (adapter == null || position == -1 || (object == null && localSongsList != null)) {
                MusicService.currentSongsList = localSongsList;
                MusicService.playingSongsList = MusicService.currentSongsList;
                Song song = ArrayHelper.getSongFromId(localSongsList.get(0));
                MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);
                MediaActionHelper.playSongFromUiClick(getContext(), song);
            } else if (getContext() != null && !(getPlaylistCreationView() != null && getPlaylistCreationView().getVisibility() == View.VISIBLE)) {
                MusicService.currentSongsList = localSongsList;
                MusicService.playingSongsList = MusicService.currentSongsList;
                MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);
                MediaActionHelper.playSongFromUiClick(getContext(), (Song) object);
            } else if (getPlaylistCreationView() != null && getPlaylistCreationView().getVisibility() == View.VISIBLE && getContext() != null) {
                getPlaylistCreationView().addSong(position, ((Song) object).getId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, final int position, Object object) {
        // A null object gets no menu, but the long press is still reported as consumed.
        if (object != null) {
            try {
                Song song = (Song) object;
                AlertHelper.showSongContextMenu(new WeakReference<Main>((Main) getContext()), song, songListAdapter, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
