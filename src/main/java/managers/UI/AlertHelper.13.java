package managers.UI;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ArrayAdapter;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import managers.audioFx.MediaActionHelper;
import managers.callbacks.MusicCallback;
import managers.data.AlbumInfoHelper;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;
import managers.data.QueueHold;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.TabsManager;
import managers.data.TagWriter;
import managers.stream.StreamingPlaylistsManager;
import objects.Constants;
import objects.Song;
import objects.StreamingPlaylistItem;

import view.adapters.list.AdvancedArrayAdapter;
import view.containers.SlidingUpPanelLayout;
import view.custom.AppEditsSheet;
import view.custom.BasePicker;

public class AlertHelper {
    private static String TAG = "managers.UI.AlertHelper";

    // Menu entries come from ContextMenuComposer; the selected position maps onto that order.
    public static void showRadioContextMenu(final Context context, final MusicCallback musicCallback, final StreamingPlaylistItem streamingPlaylistItem){

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);

        boolean contains = false;
        boolean containsRecent = false;
        Log.d(TAG, "showRadioContextMenu " + streamingPlaylistItem.getId());
        if(MusicService.localDataBase.getList("favourite_radio_stations") != null && !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()){
            LinkedList<String> favouriteStationPaths = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations") );
            Log.d(TAG, "showRadioContextMenu");
            Log.d(TAG, "favouriteStationPaths: " + favouriteStationPaths.size());
            for(int i=0;i<favouriteStationPaths.size();i++){
                Log.d(TAG, "favouriteStationPaths contains? " +  favouriteStationPaths.get(i));
            }
            // Membership is checked by the station's "stationuuid" from the item JSON, not by the
            // item id that is logged above.
            contains = favouriteStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"));
            Log.d(TAG, contains ? "favouriteStationPaths contains" : "favouriteStationPaths not contains");

        }
        if(MusicService.localDataBase.getList("recent_radio_stations") != null && !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()){
            LinkedList<String> recentStationPaths = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations") );
            Log.d(TAG, "showRadioContextMenu");
            Log.d(TAG, "recentStationPaths: " + recentStationPaths.size());
            for(int i=0;i<recentStationPaths.size();i++){
                Log.d(TAG, "recentStationPaths contains? " +  recentStationPaths.get(i));
            }
            containsRecent = recentStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"));
            if (containsRecent) {
                Log.d(TAG, "recentStationPaths contains");
            }
        }

        // The two flags only decide which labels ContextMenuComposer returns, such as add versus
        // remove. They must not change how many entries there are or their order, because the
        // positions are fixed.
        for (int itemRes : ContextMenuComposer.radioMenuItems(contains, containsRecent)) {
            arrayAdapter.add(getStringByVersion(context, itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true,(position, radioItem) -> {
                    switch (position) {
                        case 0:{
                            // A failure in the callback is logged and swallowed, so the dialog
                            // closes without any further action.
                            try{
                                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(), streamingPlaylistItem);
                            }catch (Exception e ){
                                e.printStackTrace();
                            }

                            break;
                        }

                        case 1:{
                            Log.d(TAG, "voteForRadioStation");

                            confirmVoteForStation(context, musicCallback, streamingPlaylistItem);
                            break;
                        }
                        case 2:{
                            // The favourites list is read again at selection time rather than
                            // reusing the earlier flag. The toggle therefore acts on the stored
                            // state as it is when the user taps.
                            if(MusicService.localDataBase.getList("favourite_radio_stations") != null && !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()){
                                LinkedList<String> favouriteStationPaths = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations") );
                                Log.d(TAG, "showRadioContextMenu");
                                Log.d(TAG, "favouriteStationPaths: " + favouriteStationPaths.size());
                                if (favouriteStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))){
                                    Log.d(TAG, "favouriteStationPaths contains");

                                    StorageHelper.removeFavouriteRadioStation(context, streamingPlaylistItem, musicCallback);
                                }else{
                                    Log.d(TAG, "favouriteStationPaths not contains");

                                    StorageHelper.putFavouriteRadioStation(context,  streamingPlaylistItem, musicCallback);
                                }
                            }else{
                                StorageHelper.putFavouriteRadioStation(context,  streamingPlaylistItem, musicCallback);
                            }
                            break;
                        }
                        case 3:{
                            // Unlike favourites, an empty or missing recent list leads to no
                            // action here, so a station cannot be put into an empty recent list
                            // from this menu.
                            if(MusicService.localDataBase.getList("recent_radio_stations") != null && !MusicService.localDataBase.getList("recent_radio_stations").isEmpty()){
                                LinkedList<String> recentStationPaths = new LinkedList<>(MusicService.localDataBase.getList("recent_radio_stations") );
                                Log.d(TAG, "showRadioContextMenu");
                                Log.d(TAG, "recentStationPaths: " + recentStationPaths.size());
                                if (recentStationPaths.contains(streamingPlaylistItem.getItemJson().optString("stationuuid"))){
                                    Log.d(TAG, "recentStationPaths contains");

                                    StorageHelper.removeRecentRadioStation(context, streamingPlaylistItem, musicCallback);
                                }else{
                                    StorageHelper.putRecentRadioStation(context, streamingPlaylistItem, musicCallback);
                                }
                            }
                            break;
                        }

                        default:{
                            break;
                        }
                    }

                });

        // The station name is passed both as the key and as the display text. The icon is loaded
        // after show() because the header views exist only once the dialog is shown.
        applyContextHeader(mandatoryChoice, context, null,
                streamingPlaylistItem.getItemName(), streamingPlaylistItem.getItemName(),
                buildRadioSubtitle(streamingPlaylistItem));
	    Dialog show = mandatoryChoice.show();
	    loadContextHeaderArt(mandatoryChoice, show, context,
	            contextHeaderText(streamingPlaylistItem.getItemIcon()));

    }

    /**
     * Same as the full overload with no play override, so play uses the default queue-and-play
     * path.
     */
    public static void showSongContextMenu(final WeakReference<Main> context, final Song song, final AdvancedArrayAdapter adapter, final boolean playlistsGoLastFlag){
        showSongContextMenu(context, song, adapter, playlistsGoLastFlag, null);
    }

    public static void showSongContextMenu(final WeakReference<Main> context, final Song song,
                                           final AdvancedArrayAdapter adapter,
                                           final boolean playlistsGoLastFlag, final Runnable playOverride){

        // The Main is held weakly. Every context.get() below assumes the activity is still alive
        // when the menu is built and when an item is picked.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context.get(), R.layout.item_simple_text);
        boolean isAudio = StreamingPlaylistsManager.checkIfAudio(song.getPath());
        // Only audio items are looked up in the play-next queue. For other paths the flag stays
        // false without touching the queue.
        boolean songAlreadyOnNextPlay = isAudio && ArrayHelper.containsSongByIdInIds(MusicService.queueList, song.getId());

        // Playlist ids are strings, so the RECENTS enum value is turned into a string before
        // comparing.
        boolean recentsTab = Constants.currentlySelectedPlayList != null
                        &&  Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()));

        boolean songHasArtist = song.getArtist() != null && song.getArtist().trim().length() > 0;
        // Both tabs count as shown unless the tab lookup succeeds. A failure there still leaves
        // the album and artist entries available.
        boolean albumsTabShown = true;
        boolean artistsTabShown = true;
        try{
            ArrayList<Integer> visibleTabs = TabsManager.getVisibleTabs(MusicService.localDataBase);
            albumsTabShown = visibleTabs.contains(Constants.TYPE_FRAGMENT.ALBUMS.getValue());
            artistsTabShown = visibleTabs.contains(Constants.TYPE_FRAGMENT.ARTISTS.getValue());
        }catch (Exception e){
            e.printStackTrace();
        }
        // The item set varies with all of these flags. For that reason the listener below matches
        // the chosen label text, not its position.
        for (int itemRes : ContextMenuComposer.songMenuItems(isAudio, songAlreadyOnNextPlay, recentsTab,
                playlistsGoLastFlag, songHasArtist, adapter != null, albumsTabShown, artistsTabShown)) {
            arrayAdapter.add(getStringByVersion(context.get(), itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context.get(), getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true,(position, response) -> {
                    // A null response means no item label was delivered, and it is ignored.
                    if (response==null) {
                        return;
                    }
                    try{
                        boolean isAudio1 = StreamingPlaylistsManager.checkIfAudio(song.getPath());
                        // For non-audio items, picking any entry plays the item. The label is not
                        // checked.
                        if(!isAudio1){
                            try {
                                if (playOverride != null) playOverride.run();
                                else {
                                    QueueHold.playedFromShown(context.get(), song.getId());
                                    MediaActionHelper.playSong(context.get(), song, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                        // Each label is resolved again through getStringByVersion so it matches
                        // exactly the strings that were added to the adapter above.
                        if(response.equals(getStringByVersion(context.get(), R.string.play_song))){
                            try {
                                if (playOverride != null) playOverride.run();
                                else {
                                    QueueHold.playedFromShown(context.get(), song.getId());
                                    MediaActionHelper.playSong(context.get(), song, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else if(response.equals(getStringByVersion(context.get(), R.string.add_to_play_next)) || response.equals(getStringByVersion(context.get(), R.string.remove_from_play_next))){
                            context.get().continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.add_folder_to_playlist))){
                            LinkedList<String> singletonList = new LinkedList<>();
                            singletonList.add(song.getId());

                            showInsertSongsToPlayList(context.get(), singletonList);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.remove_folder_to_playlist))){
                            // In the play-next playlist, "remove" goes through the queue toggle
                            // instead of PlayListsManager, since that list is the queue. With no
                            // selected playlist nothing happens.
                            if(Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))){
                                context.get().continueLoad(Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue(), song);
                            }else if(Constants.currentlySelectedPlayList != null){
                                PlayListsManager.removeSongFromPlaylist(context.get(),  Constants.currentlySelectedPlayList.getName(), song.getId());
                            }
                        }else if(response.equals(getStringByVersion(context.get(), R.string.base_hz_menu))){
                            BasePicker.show(context.get() , song, null);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.meta_edit))){
                            context.get().continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(), song);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.song_album))){
                            // The player panel is collapsed first so that the album or artist view
                            // it opens is visible.
                            context.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            PlayerUiHelper.goSelectedSongAlbum(context, song, true);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.song_artist))){
                            context.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            PlayerUiHelper.goSelectedSongArtist(context, song, true);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.artist_info))){
                            showArtistBioPopup(context.get(), song.getArtist(), false);
                        }else if(response.equals(getStringByVersion(context.get(), R.string.song_ringtone))){
                            StorageHelper.requestSettingsPermissionCode(song, context.get());
                        }else if(response.equals(getStringByVersion(context.get(), R.string.delete_song))){
                            // Deleting needs the list adapter to update the shown rows. Without
                            // one the entry is ignored.
                            if (adapter != null) deleteSongConfirm(context, position, song, adapter);
                        }
                    }catch (Exception e ){
                        e.printStackTrace();
                    }
                });

        applyContextHeader(mandatoryChoice, context.get(), null,
                song.getTitle(), song.getTitle(), contextHeaderText(song.getArtist()));
	    Dialog show = mandatoryChoice.show();
	    loadContextHeaderArt(mandatoryChoice, show, context.get(), contextSongArtModel(song));
    }

    /**
     * Shows a choice dialog with the given labels, headed by the title (and art) when a
     * non-blank title is given; selections go to the listener.
     */
    public static void showListActionsMenu(final Context context, String title, Bitmap artImage,
                                           final List<String> labels,
                                           final LovelyChoiceDialog.OnItemSelectedListener<String> listener){
        try{
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
            adapter.addAll(labels);
            LovelyChoiceDialog choiceDialog = new LovelyChoiceDialog(context, getDialogTheme())
                    .setTopColor(Constants.primaryColor)
                    .setCancelable(true)
                    .setItems(adapter, true, listener);
            // A null or blank title gives a dialog with no header at all. Surrounding spaces are
            // trimmed from a shown title.
            String name = title != null && title.trim().length() > 0 ? title.trim() : null;
            if (name != null) {
                applyContextHeader(choiceDialog, context, artImage, name, name, null);
            }
            choiceDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showAlbumContextMenu(final Context context, final Song song, final int position){
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        // Positions 0 to 5 below follow ContextMenuComposer.albumMenuItems in order: play,
        // shuffle, add to playlist, add to queue, edit, and the batch edit sheet.
        for (int itemRes : ContextMenuComposer.albumMenuItems(TagWriter.batchAvailable())) {
            arrayAdapter.add(getStringByVersion(context, itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true, (position1, response) -> {
                    switch (position1) {
                        case 0:{
                            try{
                                // The flag is set before the simulated grid click so that opening
                                // the album also starts playback.
                                Constants.playAfterAlbumSelect = true;
                                // Casting to Main means this menu must be opened from a Main
                                // context, or the cast throws (caught here).
                                PlayerUiHelper.performGridViewClick(new WeakReference<>((Main)context), position, Constants.albumTag);
                            }catch (Exception e ){
                                e.printStackTrace();
                            }

                            break;
                        }
                        case 1:{
                            // The shuffle button toggles, so it is clicked only when shuffle is
                            // off. Clicking it when already on would turn shuffle off.
                            if(!Constants.isShuffle){
                                ((Main)context).playerView.btnShuffle.performClick();
                            }
                            Constants.playAfterAlbumSelect = true;
                            PlayerUiHelper.performGridViewClick(new WeakReference<>((Main)context), position, Constants.albumTag);

                            break;
                        }
                        case 2:{
                            // The album's songs are collected from its album id at tap time.
                            showInsertSongsToPlayList(context, ArrayHelper.createTempAlbumList(song.getAlbumId()));

                            break;
                        }
                        case 3:{
                            ArrayHelper.addSongsToQueue(ArrayHelper.createTempAlbumList(song.getAlbumId()));

                            break;
                        }
                        case 4:{
                            showAlbumEditPopup(context, song);

                            break;
                        }
                        case 5:{
                            // The edit sheet needs an Activity. With any other context this entry
                            // does nothing.
                            if (context instanceof Activity) {
                                AppEditsSheet.show((Activity) context,
                                        ArrayHelper.createTempAlbumList(song.getAlbumId()));
                            }
                            break;
                        }
                        default:{
                            break;
                        }
                    }

                });
        // Header art comes from the album's art file when one is found; otherwise it is loaded after showing.
        String albumDisplay = AlbumInfoHelper.getDisplayName(context, song.getAlbum());
        // Art is decoded before showing so the header can be built with it at once. A missing path
        // or a decode failure leaves it null.
        Bitmap albumArt = null;
        try {
            String art = AlbumInfoHelper.getArtPath(context, song.getAlbum());
            if (art != null) albumArt = BitmapFactory.decodeFile(art);
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyContextHeader(mandatoryChoice, context, albumArt,
                song.getAlbum(), albumDisplay, contextHeaderText(song.getArtist()));
	    Dialog show = mandatoryChoice.show();
	    // Only when no art file was decoded does the header fall back to loading art after the
	    // dialog is shown.
	    if (albumArt == null) {
	        loadContextHeaderArt(mandatoryChoice, show, context, contextSongArtModel(song));
	    }
    }

    public static void showArtistContextMenu(final Context context, final Song song, final int position){
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        // Positions below follow ContextMenuComposer.artistMenuItems in order, in the same pattern
        // as the album menu with image change at 4.
        for (int itemRes : ContextMenuComposer.artistMenuItems(TagWriter.batchAvailable())) {
            arrayAdapter.add(getStringByVersion(context, itemRes));
        }

        LovelyChoiceDialog mandatoryChoice = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true)
                .setItems(arrayAdapter, true, (position1, response) -> {
                    switch (position1) {
                        case 0:{
                            try{
                                // The flag must be set before selectWholeArtist triggers the grid
                                // click that opens the artist.
                                Constants.playAfterArtistSelect = true;
                                selectWholeArtist(context, song, position);
                            }catch (Exception e ){
                                e.printStackTrace();
                            }

                            break;
                        }
                        case 1:{
                            if(!Constants.isShuffle){
                                ((Main)context).playerView.btnShuffle.performClick();
                            }
                            Constants.playAfterArtistSelect = true;
                            selectWholeArtist(context, song, position);

                            break;
                        }
                        case 2:{
                            // -1L is the value passed to createArtistList and stored as the
                            // selected album, so the whole artist's songs are used.
                            Constants.currentlySelectedAlbumInArtist = -1L;
                            showInsertSongsToPlayList(context, ArrayHelper.createArtistList(song.getArtist(), -1L));

                            break;
                        }
                        case 3:{
                            Constants.currentlySelectedAlbumInArtist = -1L;
                            ArrayHelper.addSongsToQueue(ArrayHelper.createArtistList(song.getArtist(), -1L));

                            break;
                        }
                        case 4:{
                            // The artist is stored globally because changeArtistImageQuestion
                            // takes only the context.
                            Constants.currentlySelectedArtist = song.getArtist();
                            changeArtistImageQuestion(context);
                            break;
                        }
                        case 5:{
                            Constants.currentlySelectedAlbumInArtist = -1L;
                            if (context instanceof Activity) {
                                AppEditsSheet.show((Activity) context,
                                        ArrayHelper.createArtistList(song.getArtist(), -1L));
                            }
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                });
        applyContextHeader(mandatoryChoice, context, null,
                song.getArtist(), song.getArtist(), null);
	    Dialog show = mandatoryChoice.show();
	    // Artist art is resolved after show(), like the other menus, since the header exists only
	    // then.
	    loadContextHeaderArt(mandatoryChoice, show, context, contextArtistArtModel(song));
    }

    /**
     * Header art for the artist menu: the artist's stored image when there is one,
     * else the song's art model.
     */
    private static Object contextArtistArtModel(final Song song) {
        // A null song gives no art model, so the header keeps no image.
        if (song == null) return null;
        try {
            String[] extras = SongsMetaDataHelper.getArtistImageExtras(song.getArtist());
            // The first extra is used only when it is a non-empty string. Otherwise, or if the
            // lookup throws, the song's own art model is used.
            if (extras != null && extras[0] != null && extras[0].length() > 0) {
                return extras[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contextSongArtModel(song);
    }

    private static void selectWholeArtist(Context context, Song song, int position) {
        try{
            // The artist and the -1L album are set before the click, so the opened view shows the
            // whole artist rather than a single album.
            Constants.currentlySelectedArtist = song.getArtist();
            Constants.currentlySelectedAlbumInArtist = -1L;
            PlayerUiHelper.performGridViewClick(new WeakReference<>((Main)context), position, Constants.artistAlbumTag);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
