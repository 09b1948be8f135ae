package view.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import managers.UI.AlertHelper;
import managers.UI.ExtraViewThemeHandler;
import managers.UI.PlayerUiHelper;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;

import objects.Constants;
import objects.PlayList;

import view.adapters.grid.PlayListsSimpleAdapter;
import view.containers.ExtraViewContainer;

/**
 * Page listing playlists; it runs as the full page when lovelyCustomDialog and extraViewContainer
 * are both null, and as the "add songs to playlist" picker when either is set.
 */
public class PlayListPage extends BasePage {

    private String TAG=PlayListPage.class.getName();
    private ImageView back;
    private List<String> tempSongsToAddToPlaylist;
    private PlayListsSimpleAdapter playListsSimpleAdapter;

    public PlayListPage(Context context) {
        super(context);
    }

    public PlayListPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayListPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Setting lovelyCustomDialog switches every click handler on this page into picker mode.
     */
    public PlayListPage(Context context,LovelyCustomDialog lovelyCustomDialog) {
        super(context);
        this.lovelyCustomDialog=lovelyCustomDialog;
    }

    /**
     * Setting extraViewContainer also switches this page into picker mode, the same as the dialog
     * constructor.
     */
    public PlayListPage(Context context, ExtraViewContainer  extraViewContainer) {
        super(context);
        this.extraViewContainer =extraViewContainer;
    }

    @Override
    public void onPause() {
        try {
            // The rearrange container is cleared before the base pause runs, so no rearrange view
            // is left attached after the page pauses.
            hidePlaylistRearrange();
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "restartViews");
        hidePlaylistRearrange();

        // When a playlist was selected before, it is reopened without animation instead of going
        // back to the grid.
        if(Constants.currentlySelectedPlayList!=null&&getContext()!=null)
            PlayListsManager.enterPlaylist(getContext(),Constants.currentlySelectedPlayList.getId(),false);
        else
            initPlayLists();
    }

    public void initPlayLists()
    {
        try {

            // The global playlists are refreshed before continueLoadPlaylists reads
            // MusicService.playLists.
            PlayListsManager.getAllPlayLists(getContext());
            continueLoadPlaylists();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void continueLoadPlaylists()
    {
        try {

            /* Plug the global playlists into the adapter and display them:
             * When no external picker dialog is owning this page, the pinned rows
             * (create/recents/favorites/play-next) are prepended and the fragment header is hidden.
             * When the page is embedded in the "add to playlist" picker, the recents row is
             * left out and the fragment header is shown instead. */
            boolean isPickerMode = (lovelyCustomDialog != null || extraViewContainer != null);
            // The pinned rows come first, so pinned positions stay fixed and real playlists start
            // after them: index 4 on the page and index 3 in the picker.
            LinkedList<PlayList> combinedList = buildCombinedPlaylistList(isPickerMode);

            if(!isPickerMode)
            {
                playListsSimpleAdapter=new PlayListsSimpleAdapter(getContext(), this, combinedList);
                fragmentHeaderCard.setVisibility(View.GONE);
            }
            else
            {
                playListsSimpleAdapter=new PlayListsSimpleAdapter(getContext(), this, combinedList, true);
                fragmentHeaderCard.setVisibility(View.VISIBLE);
                fragmentHeader.setVisibility(View.VISIBLE);
                ExtraViewThemeHandler.applyHeaderTheming(fragmentHeader);
                fragmentHeaderTitle.setText(getStringByVersion(R.string.add_folder_to_playlist));

                // The picker fills a dialog, so the container gets uniform padding; the full page
                // keeps its layout padding.
                int padding= (int) getResources().getDimension(R.dimen.padding_medium);
                ///find the background contained view within the dialog (in order to set padding)
                findViewById(R.id.base_fragment_container).setPadding(padding,padding,padding,padding);
            }

            recyclerContainer.showRecycler(playListsSimpleAdapter);

            if(!isPickerMode)
            {
                // Scroll state is restored only on the full page; the picker always opens at the
                // top.
                recyclerContainer.restoreState(bundleRecyclerViewState);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the combined list that feeds the grid:
     * [create][recents (only on real page)][favorites][play_next][...real playlists].
     *
     * {@code pickerMode == true} is used by the "add to playlist" dialog flow, which
     * excludes the RECENTS pinned row.
     */
    private LinkedList<PlayList> buildCombinedPlaylistList(boolean pickerMode)
    {
        LinkedList<PlayList> combined=new LinkedList<>();
        // The create row's count holds the number of real playlists, 0 when none are loaded.
        int globalPlaylistCount=MusicService.playLists!=null?MusicService.playLists.size():0;
        PlayList playList=new PlayList(getContext().getString(R.string.create_playlist),globalPlaylistCount,
                String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()),null);
        playList.setType(PlayList.TYPE_PLAYLIST.CREATE.getValue());
        combined.add(playList);

        if(!pickerMode)
        {
            int recentlyListenedCount=MusicService.recentSongsList!=null?MusicService.recentSongsList.size():0;
            playList=new PlayList(getContext().getString(R.string.recent_playlist),
                    recentlyListenedCount,
                    String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()),null);
            playList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
            combined.add(playList);
        }

        // Favorites are looked up by the fixed name "PITCHER_FAVORITES_PLAYLIST", the same name
        // used when inserting into favorites below.
        int favoriteListCount=PlayListsManager
                .getPlayListCount(getContext(),"PITCHER_FAVORITES_PLAYLIST",null);
        playList=new PlayList(getContext().getString(R.string.favourites),favoriteListCount,
                String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()),null);
        playList.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
        combined.add(playList);

        int playNextCount=MusicService.queueList!=null?MusicService.queueList.size():0;
        playList=new PlayList(getContext().getString(R.string.play_next_playlist),
                playNextCount,String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()),null);
        playList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
        combined.add(playList);

        // A null global list adds nothing, so only the pinned rows are shown.
        if(MusicService.playLists!=null)
            combined.addAll(MusicService.playLists);

        return combined;
    }

    /**
     * Handles a click on one of the four pinned rows (create/favorites/recents/play-next).
     *
     * In folder mode, opening the playlist drills into its songs or opens the
     * create dialog depending on the pinned kind.
     *
     * In dialog mode (add songs to playlist), the same rows insert the
     * current song(s) directly into the playlist representing the pinned row
     * and then close the picker.
     */
    private void handlePinnedRowClick(int playListId)
    {
        try {
            // Each pinned row is matched by its numeric id; an id that matches none of these does
            // nothing and only closes the picker.
            if(playListId==Constants.PLAYLIST_IDS.CREATE.getValue())
            {
                //here the user clicked on the row with the option to create a new playlist
                if((lovelyCustomDialog == null&&extraViewContainer == null))
                {
                    AlertHelper.createEmptyPlayList(getContext(), getExtraViewContainer(),false);
                }
                else
                {
                    //dialog mode: prompt for name and insert tempSongsToAddToPlaylist
                    AlertHelper.createPlayList(getContext(),tempSongsToAddToPlaylist);
                }
            }
            else if(playListId== Constants.PLAYLIST_IDS.FAVORITES.getValue())
            {
                if(lovelyCustomDialog == null&&extraViewContainer == null)
                {
                    hideSelectedPlaylistSongs();
                    Constants.currentlySelectedPlayList=new PlayList("PITCHER_FAVORITES_PLAYLIST",
                            PlayListsManager.getPlayListCount(getContext(),"PITCHER_FAVORITES_PLAYLIST",null),
                            String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()),null);
                    Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.FAVORITES.getValue());
                    PlayListsManager.enterPlaylist(getContext(),Constants.currentlySelectedPlayList.getId(),true);
                }
                else
                {
                    ///insert tempSongsToAddToPlaylist to the favorite playlist and close this dialog
                    PlayListsManager.insertSongsToPlayList(getContext(),"PITCHER_FAVORITES_PLAYLIST",
                            new LinkedList<>(tempSongsToAddToPlaylist),true,false);
                    PlayerUiHelper.showSpecialToast(getContext(),"Songs were "
                            +getStringByVersion(R.string.added_folder_to_playlist) +" "+
                            getStringByVersion(R.string.favourites),Toast.LENGTH_SHORT);
                }
            }
            else if(playListId==Constants.PLAYLIST_IDS.RECENTS.getValue())
            {
                //recents is not offered in dialog mode; this branch only runs on the real page
                if(lovelyCustomDialog == null&&extraViewContainer == null)
                {
                    hideSelectedPlaylistSongs();
                    // The count is given as 0 here; the songs are loaded when the playlist is
                    // entered.
                    Constants.currentlySelectedPlayList=new PlayList("PITCHER_RECENTLY_PLAYLIST",0,
                            String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()),null);
                    Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.RECENTS.getValue());
                    PlayListsManager.enterPlaylist(getContext(),Constants.currentlySelectedPlayList.getId(),true);
                }
            }
            else if(playListId==Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())
            {
                if(lovelyCustomDialog == null&&extraViewContainer== null)
                {
                    hideSelectedPlaylistSongs();
                    Constants.currentlySelectedPlayList=new PlayList(getStringByVersion(R.string.play_next_playlist).toUpperCase(),0,
                            String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()),null);
                    Constants.currentlySelectedPlayList.setType(PlayList.TYPE_PLAYLIST.PLAY_NEXT.getValue());
                    PlayListsManager.enterPlaylist(getContext(),Constants.currentlySelectedPlayList.getId(),true);
                }
                else
                {
                    // In picker mode, play-next adds the songs straight to the playback queue
                    // rather than to a stored playlist.
                    ArrayHelper.addSongsToQueue(tempSongsToAddToPlaylist);
                    PlayerUiHelper.showSpecialToast(getContext(),"Songs were "
                            +getStringByVersion(R.string.added_folder_to_playlist) +" "+
                            getStringByVersion(R.string.play_next_playlist),Toast.LENGTH_SHORT);
                }
            }

            ///remove the dialog when adding tempSongsToAddToPlaylist to any playlist
            if(lovelyCustomDialog!= null)
                lovelyCustomDialog.dismiss();
            if(extraViewContainer != null)
                extraViewContainer.hideView(null,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are swallowed, so calling this when the inner container was never set up is
     * harmless.
     */
    public void hideSelectedPlaylistSongs()
    {
        try {
            getInnerContainerView().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hidePlaylistRearrange()
    {
        try {
            ///init frame if not already initialized
            if(playlistRearrangeContainer == null)
                playlistRearrangeContainer = (FrameLayout) findViewById(R.id.playlist_rearrange_container);

            ///remove any view that may have been added
            playlistRearrangeContainer.removeAllViews();
            playlistRearrangeContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPlaylistRearrange()
    {
        try {

            // Rearranging is offered only on the full page, never in the picker.
            if( lovelyCustomDialog == null&&extraViewContainer== null)
            getExtraViewContainer().initPlaylistCreationView(null, Constants.currentlySelectedPlayList,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setViewAlbumCoverFromBitmap(byte[] albumCover)
    {
        getInnerContainerView().setViewAlbumCoverFromBitmap(albumCover);
    }

    /**
     * Prepares the playlist page to be shown as a picker when adding
     * songs to an existing or new playlist.
     *
     * @param songsToAdd the songs which will be inserted into the playlist
     *                     chosen by the user
     */
    public void showAsAddSongsDialog(final List<String> songsToAdd)
    {
        try {
            Log.d(TAG,"showAsAddSongsDialog: "+songsToAdd.size());
            // A copy of the list is kept, so later changes by the caller do not affect what gets
            // inserted. A null songsToAdd throws in the log line and is swallowed, leaving the
            // previous songs in place.
            tempSongsToAddToPlaylist = new ArrayList<>(songsToAdd);
            ///dialog mode shouldn't include the add items functionality
            recyclerContainer.addItems.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        try {
            if(adapter instanceof PlayListsSimpleAdapter)
            {
                PlayList playList = (PlayList) object;
                if (playList == null) return;
                // Pinned rows are told apart by ids that are the string form of their PLAYLIST_IDS
                // values; real playlists are expected to have ids that differ from these.
                String playListName=playList.getId();
                ///special row handlers:
                ///whether we're creating, viewing a pinned set, or adding songs
                if( playListName.equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue()))
                        ||playListName.equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))
                        ||playListName.equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))
                        || playListName.equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())))
                {
                    int playListId=Integer.parseInt(playListName);
                    handlePinnedRowClick(playListId);
                    return;
                }

                ///custom playlists
                hideSelectedPlaylistSongs();
                if( lovelyCustomDialog == null&&extraViewContainer == null)
                {
                    //std: show songs within playlist
                    Constants.currentlySelectedPlayList=playList;
                    PlayListsManager.enterPlaylist(getContext(),playList.getId(),true);
                }
                else
                {
                    //insert selected songs into the playlist & hide dialog
                    String name=playList.getName();
                    // Real playlists are inserted into by name, while entering one uses its id.
                    PlayListsManager.insertSongsToPlayList(getContext(),
                            name,new LinkedList<>(tempSongsToAddToPlaylist),true,false);
                    PlayerUiHelper.showSpecialToast(getContext(),"Songs were "
                            +getStringByVersion(R.string.added_folder_to_playlist) +" "+
                            name,Toast.LENGTH_SHORT);

                    if (lovelyCustomDialog != null) lovelyCustomDialog.dismiss();
                    if (extraViewContainer != null) extraViewContainer.hideView(null, this);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void continueLoad(int position, Object payload) {
        super.continueLoad(position,payload);
        // The position argument carries a callback type here, not a list position.
        if(position== Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue())
        {
            ///update callback: prompt for a new empty playlist
            AlertHelper.createEmptyPlayList(getContext(), getExtraViewContainer(),false);
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, final int position, Object object) {

        if(adapter instanceof PlayListsSimpleAdapter)
        {
            Log.d(TAG,"onItemLongClick - "+position);

            if(lovelyCustomDialog== null &&extraViewContainer == null)
            {
                try
                {
                    PlayList playList = (PlayList) object;
                    // The return is always true, so the long click is consumed even when nothing
                    // is shown.
                    if (playList == null) return true;

                    String playListName= playList.getId();

                    // The create row has no context menu.
                    if(playListName.equals(String.valueOf(Constants.PLAYLIST_IDS.CREATE.getValue())))
                        return true;
                    AlertHelper.showPlayListContextMenu(getContext(),getExtraViewContainer(),playList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


        return true;
    }
}
