/*
 * Hosts one temporary panel at a time inside extraLayout, such as metadata, search, timer,
 * playlist, folder, equalizer, cast, tabs or credits. Each init method first calls removeAll to
 * drop the previous panel, builds a new one that gets this container, and passes it to showView.
 * showView colours the panel for the theme, adds it as invisible and hands the source view and
 * panel to the OnExtraViewShowListener; this class never makes the panel visible itself. hideView
 * and hideCurrentView notify the same listener and then clear everything. showView reads
 * MusicService.localDataBase, so that database must exist before any panel is shown.
 */
package view.containers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.evritia.core.TimerConstants;

import java.util.List;

import managers.UI.AlertHelper;
import managers.callbacks.OnExtraViewShowListener;

import objects.PlayList;
import objects.Song;

import view.custom.CastSheetView;
import view.custom.CreditsView;
import view.custom.CustomCountDownView;
import view.custom.EqualizerControlsView;
import view.custom.FoldersSelectionScanView;
import view.custom.MetaDataView;
import view.custom.PlaylistCreationView;
import view.custom.SongSearchView;
import view.custom.TabsManagementView;
import view.pages.PlayListPage;

public class ExtraViewContainer extends RelativeLayout {
    private static String TAG = "view.containers.ExtraViewContainer";
    /**
     * Container for the current panel, taken from the inflated layout; removeAll empties it.
     */
    public RelativeLayout extraLayout;

    private MetaDataView metaDataView;
    private PlaylistCreationView playlistCreationView;
    private FoldersSelectionScanView foldersSelectionPlaylistView;
    private FoldersSelectionScanView foldersSelectionScanView;
    private CreditsView creditsView;
    private SongSearchView songSearchView;
    private CustomCountDownView countDownView;
    private EqualizerControlsView equalizerControlsView;
    private CastSheetView castSheetView;
    private OnExtraViewShowListener onExtraViewShow;
    /**
     * The last source view and panel passed to showView, kept so hideCurrentView can report them
     * to the listener.
     */
    private View localView, localFromView;
    private PlayListPage playListPage;

    public ExtraViewContainer(Context context) {
        super(context);
        Log.d(TAG, "ExtraViewContainer constructor 1-arg - initial visibility: " + this.getVisibility());
        init();
    }

    public ExtraViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "ExtraViewContainer constructor 2-arg - initial visibility: " + this.getVisibility());
        init();
    }

    public ExtraViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so extraLayout is set before any init method adds to it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_extra_container, this);
        extraLayout = findViewById(R.id.extra_layout);

        // Debug log to check initial visibility state
        Log.d(TAG, "ExtraViewContainer init() - visibility: " + this.getVisibility());
        Log.d(TAG, "ExtraViewContainer init() - background: " + this.getBackground());
    }

    /**
     * The panel is attached through showView before the song's existing metadata is loaded into
     * it.
     */
    public void initMetaDataView(View fromView, Song song) {
        Log.d(TAG, "initMetaDataView CALLED!");
        removeAll();
        metaDataView = new MetaDataView(getContext(), this);
        showView(fromView, metaDataView);
        metaDataView.setExistMetaData(song);
    }

    public void initSongSearchView(View fromView) {
        Log.d(TAG, "initSongSearchView");
        removeAll();
        songSearchView = new SongSearchView(getContext(), this);
        showView(fromView, songSearchView);
        songSearchView.implementSearch();
    }

    /**
     * The timer starts at 0 ms when TimerConstants says no timer is running; otherwise it resumes
     * from currentMillis and starts counting.
     */
    public void initCountDownView(View fromView) {
        Log.d(TAG, "initCountDownView CALLED!");

        // Debug: print stack trace to see what's calling this method
        Exception e = new Exception("Stack trace");
        // Logs the caller's stack without throwing anything.
        Log.d(TAG, "initCountDownView stack trace", e);
        
        removeAll();
        countDownView = new CustomCountDownView(getContext(), this);
        if (!TimerConstants.isTimerRunning)
            countDownView.setInitialTime(0L);
        else {
            countDownView.setInitialTime(TimerConstants.currentMillis);
            countDownView.start();
        }

        // The panel is wired to Main as its listener and shown only when the context is Main; in
        // any other case the previous panel has still been removed and nothing is shown.
        if (getContext() instanceof Main){
            countDownView.setListener((Main) getContext());
            showView(fromView, countDownView);
        }
    }

    /**
     * With shouldRearrange true the full creation panel opens in rearrange mode; with false an
     * AlertHelper dialog is shown and the container stays empty.
     */
    public void initPlaylistCreationDialog(View fromView, PlayList existPlayList, boolean shouldRearrange) {
        Log.d(TAG, "initPlaylistCreationDialog");
        removeAll();
        if (shouldRearrange)
            initPlaylistCreationView(fromView, existPlayList, true);
        else
            AlertHelper.showPlaylistCreationDialog(fromView, this, existPlayList);
    }

    public void initPlaylistCreationView(View fromView, PlayList existPlayList, boolean shouldRearrange) {
        Log.d(TAG, "initPlaylistCreationView");
        removeAll();
        playlistCreationView = new PlaylistCreationView(getContext(), this);
        showView(fromView, playlistCreationView);
        playlistCreationView.initPlayListView(existPlayList, shouldRearrange);
    }

    /**
     * Passes the existing playlist to the folder picker and keeps it in its own field, separate
     * from the scan variant, which passes null.
     */
    public void initFolderSelectionPlaylistView(View fromView, PlayList existPlayList) {
        Log.d(TAG, "initFolderSelectionPlaylistView");
        removeAll();
        foldersSelectionPlaylistView = new FoldersSelectionScanView(getContext(), this);
        showView(fromView, foldersSelectionPlaylistView);
        foldersSelectionPlaylistView.initFoldersSelection(existPlayList);
    }

    public void initFolderSelectionView(View fromView) {
        Log.d(TAG, "initFolderSelectionView");
        removeAll();
        foldersSelectionScanView = new FoldersSelectionScanView(getContext(), this);
        showView(fromView, foldersSelectionScanView);
        foldersSelectionScanView.initFoldersSelection(null);
    }

    public void initEqualizerControlsView(View fromView) {
        Log.d(TAG, "initEqualizerControlsView");
        removeAll();
        equalizerControlsView = new EqualizerControlsView(getContext(), this);
        showView(fromView, equalizerControlsView);
        equalizerControlsView.initEqualizer();
    }

    public void initCastSheetView(View fromView) {
        Log.d(TAG, "initCastSheetView");
        removeAll();
        castSheetView = new CastSheetView(getContext(), this);
        showView(fromView, castSheetView);
    }

    /**
     * The tabs panel is not kept in a field, so there is no getter for it; removeAll clears it
     * only by emptying the layout.
     */
    public void initTabsManagementView(View fromView) {
        Log.d(TAG, "initTabsManagementView");
        removeAll();
        TabsManagementView tabsManagementView = new TabsManagementView(getContext(), this);
        showView(fromView, tabsManagementView);
    }

    public void initCreditsView(View fromView) {
        Log.d(TAG, "initCreditsView");
        removeAll();
        creditsView = new CreditsView(getContext(), this);
        showView(fromView, creditsView);
    }

    /**
     * Unlike the other panels, the page loads its playlists and switches to add-songs mode before
     * it is attached.
     */
    public void initPlaylistsView(View fromView, final List<String> songPaths) {
        Log.d(TAG, "initPlaylistsView");
        removeAll();
        playListPage = new PlayListPage(getContext(), this);
        playListPage.initPlayLists();
        playListPage.showAsAddSongsDialog(songPaths);
        showView(fromView, playListPage);
    }

    public void initSubscriptionView() {
        initSubscriptionView(null);
    }

    /**
     * The subscription screen is not hosted in this container: the current panel stays in place
     * and AlertHelper shows the screen. A null reason is logged as "null".
     */
    public void initSubscriptionView(String reason) {
        Log.d(TAG, "initSubscriptionView - " + reason);
        AlertHelper.showSubscriptionView(getContext(), reason);
    }

    /**
     * Each getter returns null before its panel is first shown and after removeAll.
     */
    public MetaDataView getMetaDataView() {
        return metaDataView;
    }

    public SongSearchView getSongSearchView() {
        return songSearchView;
    }

    public CreditsView getCreditsView() {
        return creditsView;
    }

    public PlaylistCreationView getPlaylistCreationView() {
        return playlistCreationView;
    }

    public FoldersSelectionScanView getFoldersSelectionScanView() {
        return foldersSelectionScanView;
    }

    public FoldersSelectionScanView getFoldersSelectionPlaylistView() {
        return foldersSelectionPlaylistView;
    }

    public EqualizerControlsView getEqualizerControlsView() {
        return equalizerControlsView;
    }

    public CastSheetView getCastSheetView() {
        return castSheetView;
    }

    private void showView(View fromView, View toView) {
        // A stored theme value of 0 gives the platform dark background, and any other value gives
        // the light one.
        if (MusicService.localDataBase.getInt("main_theme_color") == 0)
            toView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
        else
            toView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

        toView.setVisibility(View.INVISIBLE);
        localFromView = fromView;
        localView = toView;
        // The panel is added before the listener is called, so the listener gets a view that is
        // already in the layout.
        extraLayout.addView(toView);
        if (onExtraViewShow != null)
            onExtraViewShow.showExtraView(fromView, toView);
    }

    public void hideView(View fromView, View toView) {
        // The listener is told before removeAll runs, while both views are still attached.
        if (onExtraViewShow != null)
            onExtraViewShow.hideExtraView(fromView, toView);
        removeAll();
    }

    public void hideCurrentView() {
        // Skips the listener when no panel has been shown yet.
        if (onExtraViewShow != null && localView != null)
            onExtraViewShow.hideExtraView(localFromView, localView);
        removeAll();
    }

    /**
     * Drops all panel references and children without notifying the listener, so callers that need
     * a hide callback use hideView or hideCurrentView.
     */
    public void removeAll() {
        creditsView = null;
        metaDataView = null;
        songSearchView = null;
        playlistCreationView = null;
        foldersSelectionPlaylistView = null;
        foldersSelectionScanView = null;
        countDownView = null;
        equalizerControlsView = null;
        castSheetView = null;
        extraLayout.removeAllViews();
    }

    public void setOnExtraViewShowListener(OnExtraViewShowListener listener) {
        this.onExtraViewShow = listener;
    }

    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }
}
