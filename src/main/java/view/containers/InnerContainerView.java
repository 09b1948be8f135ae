/*
 * Shows one inner song list (an album, artist, genre or playlist, or the up-next queue) with a
 * header toolbar, an actions menu, a sort menu, inline search and a visualiser. The album, artist,
 * genre and playlist entry points restyle the view with initDesign, show a song id list through an
 * adapter in the RecyclerContainer, record tempWhichFragment, then run selectLists, setHeaderView
 * and autoPlay or selectSong. Sort choices live in MusicService.localDataBase: decideArrangeBy
 * shows them and commitSort rebuilds the list. Item clicks play songs or feed the playlist
 * creation view. hide and refresh clear the list so the next entry point builds anew.
 */
package view.containers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import managers.UI.AlertHelper;
import managers.UI.ImagesHelper;
import managers.UI.PlayerUiHelper;
import managers.UI.SortSheet;
import managers.audioFx.MediaActionHelper;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;
import managers.callbacks.OnTouchOutsideViewListener;
import managers.data.ArrayHelper;
import managers.data.ListSearchHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.PlaylistContextLogic;
import managers.data.QueueHold;
import managers.data.StorageHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Song;

import view.adapters.grid.AdvancedGridAdapter;
import view.adapters.grid.AlbumGridAdapter;
import view.adapters.list.AdvancedArrayAdapter;
import view.adapters.list.AlbumArtistArrayAdapter;
import view.adapters.list.GenreSongsListAdapter;
import view.adapters.list.NowPlayingSectionedAdapter;
import view.adapters.list.PlayListSongsListAdapter;
import view.adapters.list.SongListAdapter;
import view.custom.BassVisualizer;
import view.custom.InlineListSearchView;
import view.custom.PlaylistCreationView;
import view.custom.ProLabelView;

/**
 * Every adapter built here gets this view as its click listener, so taps and long presses on rows
 * come back through onItemClick and onItemLongClick below.
 */
public class InnerContainerView extends RelativeLayout implements OnAdapterItemClickListener, MusicCallback {
    /**
     * Used as the log tag, and also passed to MusicPlayingHelper and to
     * Main.selectCurrentSongInRelevantList as the caller's identity.
     */
    private static String TAG = InnerContainerView.class.getName();
    public LinearLayout toolbarHeader;
    private BassVisualizer visualiserBarsView;
    public RecyclerContainer recycler;
    /**
     * Scroll position that initSelectedPlaylistSongs jumps to once after building a playlist list;
     * it is reset to 0 after that jump and again in hide.
     */
    public int firstVisibleSongPosition;
    /**
     * Handed to recycler.restoreState in restoreState; nothing in this class writes it.
     */
    public Bundle bundleRecyclerViewState;
    /**
     * Full, unfiltered song ids of the list on screen. Inline search filters a copy and never
     * replaces this list, so clearing the query brings every song back. It is null after refresh,
     * and applyInListSearch does nothing while it is null.
     */
    public LinkedList<String> localSongsList;
    /**
     * Adapter now on screen. The set...Adapter methods reuse the existing adapter unless this is
     * null or the recycler has none, so commitSort and refresh set it to null to force a new one.
     */
    public RecyclerView.Adapter<?> songListAdapter;
    /**
     * TYPE_FRAGMENT value of the list this view holds, or -1 after refresh. The header, sort
     * labels, menu handlers and the adapter chosen for search results all branch on it.
     */
    public int tempWhichFragment;
    private boolean isQueueMode;
    public ImageView back;
    public ImageView sort;
    public ImageView searchInner;
    public InlineListSearchView listSearchView;
    private TextView title;
    private ImageView equalizer;
    public ProLabelView equalizerPro;
    private ImageView action;
    private ImageView playlistAction;

    private TextView sort1;
    private TextView sort2;
    private TextView sort3;
    private TextView sort4;
    /**
     * The four sort rows in fixed order. decideArrangeBy sets their labels and dims the active
     * one, and the click handlers in initMenuOnClicks map the same indices to stored sort keys, so
     * the order must match in both places.
     */
    private TextView[] sorts;
    
    /**
     * The header actions panel; while it is expanded, dispatchTouchEvent collapses it on a touch
     * outside its bounds.
     */
    private ExpandableLayout expandableLayout;
    /**
     * The panel that holds the sort rows; each sort row click collapses it after applying the
     * choice.
     */
    private ExpandableLayout expandableSortLayout;
    private LinearLayout menuContainer;
    public TextView playAll;
    public TextView shuffleAll;
    private TextView pitchEntireList;
    private TextView artistCoverArt;
    private TextView editEntireList;
    private LinearLayout arrangeContainer;
    private TextView arrangeBy;
    private TextView arrangedBy;
    public TextView rearrangePlaylist;
    public TextView addAllToPlaylist;
    public TextView addToPlaylist;
    public TextView deletePlaylist;
    /**
     * Set true by setNextListAdapter. While true, onItemClick plays the tapped song straight away
     * and skips the normal routing through the shown list.
     */
    private boolean upNextSheet;

    /**
     * Called by dispatchTouchEvent when a touch lands outside an expanded panel.
     */
    private OnTouchOutsideViewListener mOnTouchOutsideViewListener;

    public InnerContainerView(Context context) {
        super(context);
        init();
    }

    public InnerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InnerContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view, binds every child it uses, wires the fixed listeners and
     * starts with both panels collapsed. Each lookup keeps a reference that is already set and
     * only searches the tree when the field is still null.
     */
    private void init() {
        inflate(getContext(), R.layout.view_inner_container, this);

        //Apply view related settings
        if (toolbarHeader == null) {
            toolbarHeader = findViewById(R.id.inner_recycler_header);
        }
        if (visualiserBarsView == null) {
            visualiserBarsView = findViewById(R.id.play_visualiser);
        }
        if (recycler == null) {
            recycler = findViewById(R.id.inner_recycler_container);
        }
        if (back == null) {
            back = findViewById(R.id.back);
        }
        if (sort == null) {
            sort = findViewById(R.id.sort_list);
        }
        if (searchInner == null) {
            searchInner = findViewById(R.id.search_inner);
        }
        if (listSearchView == null) {
            listSearchView = findViewById(R.id.inner_list_search);
        }
        if (title == null) {
            title = findViewById(R.id.title);
        }
        if (equalizer == null) {
            equalizer = findViewById(R.id.equalizer_inner);
        }
        if (equalizerPro == null) {
            equalizerPro = findViewById(R.id.equalizer_pro);
        }
        if (action == null) {
            action = findViewById(R.id.action);
        }
        if (playlistAction == null) {
            playlistAction = findViewById(R.id.playlist_action);
        }

        if (sort1 == null) {
            sort1 = findViewById(R.id.sort_1);
        }
        if (sort2 == null) {
            sort2 = findViewById(R.id.sort_2);
        }
        if (sort3 == null) {
            sort3 = findViewById(R.id.sort_3);
        }
        if (sort4 == null) {
            sort4 = findViewById(R.id.sort_4);
        }
        // Built only after the four lookups above, so the array holds the bound views and not
        // nulls.
        sorts = new TextView[]{sort1, sort2, sort3, sort4};
        expandableLayout = findViewById(R.id.list_header_expandable_layout);
        expandableSortLayout = findViewById(R.id.list_sort_expandable_layout);
        menuContainer = findViewById(R.id.header_menu);
        playAll = findViewById(R.id.play_all);
        shuffleAll = findViewById(R.id.shuffle_all);
        pitchEntireList = findViewById(R.id.pitch_entire_list);
        artistCoverArt = findViewById(R.id.artist_cover);
        editEntireList = findViewById(R.id.edit_list);
        arrangeContainer = findViewById(R.id.arrange_by_container);
        arrangeBy = findViewById(R.id.arrange_by);
        arrangedBy = findViewById(R.id.arranged_by);
        rearrangePlaylist = findViewById(R.id.rearrange_playlist);
        addAllToPlaylist = findViewById(R.id.add_all_to_playlist);
        addToPlaylist = findViewById(R.id.add_to_playlist);
        deletePlaylist = findViewById(R.id.delete_playlist);

        // The pro label is only needed when neither the one-off purchase flag nor the subscription
        // flag is set.
        if (Constants.proActivated || Constants.subscriptionActivated) {
            equalizerPro.setVisibility(View.GONE);
        }

        // Initialize the touch listener
        mOnTouchOutsideViewListener =
                new OnTouchOutsideViewListener() {
                    // Any touch outside an open panel closes both panels and resets the action
                    // icon.
                    @Override
                    public void onTouchOutside(View view, MotionEvent event) {
                        collapseAll();
                    }
                };

        // Tapping the title acts exactly like the back arrow.
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                back.performClick();
            }
        });
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The action button does not expand the header panel; it builds a popup list from whatever
        // header menu items are visible at that moment.
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    collapseAll();
                    showActionsPopup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The same binding runs again in setHeaderView, because the play-next playlist replaces
        // this listener and setNextListAdapter removes it.
        bindDefaultSortListener();
        searchInner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    collapseAll();
                    if (listSearchView != null) {
                        listSearchView.toggle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The search field filters the list as the query changes, and restores the full list when
        // it is hidden.
        if (listSearchView != null) {
            listSearchView.setOnQueryChangedListener(new InlineListSearchView.OnQueryChangedListener() {
                @Override
                public void onQueryChanged(String query) {
                    applyInListSearch(query);
                }
            });
            listSearchView.setOnVisibilityChangedListener(new InlineListSearchView.OnVisibilityChangedListener() {
                @Override
                public void onVisibilityChanged(final boolean visible) {
                    try {
                        if (!visible) {
                            // Hiding: restore the full list right away.
                            applyInListSearch("");
                            return;
                        }
                        // Opening: apply the current query and relayout on the next
                        // pass of the message queue.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The query is read again inside the posted task, so text
                                    // typed between opening and this run is included.
                                    String query = listSearchView != null
                                            ? listSearchView.getQuery() : "";
                                    applyInListSearch(query != null ? query : "");
                                    if (recycler != null) {
                                        recycler.requestLayout();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // getExtraViewContainer returns null when the host activity can't be found; the catch then
        // swallows the resulting exception and the click does nothing.
        equalizer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getExtraViewContainer().initEqualizerControlsView(equalizer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The back arrow starts in the app's primary colour; setHeaderView tints it again unless
        // adaptive colours are on.
        back.setColorFilter(Constants.primaryColor);
        collapseAll();

    }

    /**
     * Default sort button: closes the panels and opens the sort sheet. setHeaderView calls this
     * first so a play-next override never carries over to another list.
     */
    private void bindDefaultSortListener() {
        sort.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseAll();
                showSortPopup();
            }
        });
    }

    /**
     * Turns the header menu into a popup list. It walks the children of header_menu in order and
     * keeps each visible one that has a non-blank label. The popup shows the list's title and
     * cover. A pick clicks the matching child, so the popup and the panel run the same handlers.
     * Example: with play all, shuffle all and add to playlist visible and no sort options, the
     * popup lists those three, and choosing the second clicks shuffleAll.
     */
    private void showActionsPopup() {
        ViewGroup menu = findViewById(R.id.header_menu);
        if (menu == null) {
            return;
        }
        List<View> visibleItems = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            String label;
            // The arrange row shows the next sort and not a plain label, so it is listed under the
            // fixed sort-by text. It is left out entirely when no sort option is visible with
            // text.
            if (child == arrangeContainer) {
                if (sortChoices().isEmpty()) {
                    continue;
                }
                label = getStringByVersion(R.string.sort_by);
            } else if (child instanceof TextView) {
                label = ((TextView) child).getText().toString();
            } else {
                continue;
            }
            // Children with blank text would give empty rows, so they are skipped.
            if (!label.trim().isEmpty()) {
                visibleItems.add(child);
                labels.add(label);
            }
        }
        // With nothing to offer, no popup is shown at all.
        if (visibleItems.isEmpty()) {
            return;
        }
        String listTitle = null;
        Bitmap listArt = null;
        // Title and cover come from the list header when available. A failure here only leaves
        // them null, and the menu still opens.
        try {
            if (recycler != null && recycler.listHeaderView != null) {
                CharSequence raw = recycler.listHeaderView.getListTitle();
                if (raw != null) {
                    listTitle = raw.toString();
                }
                Drawable titleArt = null;
                if (recycler.listHeaderView.headerImage != null) {
                    titleArt = recycler.listHeaderView.headerImage.getDrawable();
                }
                // Only a bitmap-backed drawable yields artwork; any other drawable leaves listArt
                // null.
                if (titleArt instanceof BitmapDrawable) {
                    listArt = ((BitmapDrawable) titleArt).getBitmap();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the toolbar title when the list header gives no usable title.
        if (listTitle == null || listTitle.trim().isEmpty()) {
            listTitle = title != null ? title.getText().toString() : null;
        }
        AlertHelper.showListActionsMenu(getContext(), listTitle, listArt, labels,
                (position, label) -> {
                    // Ignores positions outside the captured list, which guards against a stale or
                    // negative callback index.
                    if (position < 0 || position >= visibleItems.size()) {
                        return;
                    }
                    View chosen = visibleItems.get(position);
                    // Clicking the arrange row would cycle to the next sort, so choosing it here
                    // opens the sort sheet instead.
                    if (chosen == arrangeContainer) {
                        showSortPopup();
                    } else {
                        chosen.performClick();
                    }
                });
    }

    /**
     * Returns the sort rows that are visible and have text, in sorts order. It is used both to
     * decide whether the sort entry appears in the actions popup and to fill the sort sheet.
     */
    private List<TextView> sortChoices() {
        List<TextView> shown = new ArrayList<>();
        if (sorts == null) {
            return shown;
        }
        for (TextView option : sorts) {
            if (option != null && option.getVisibility() == View.VISIBLE
                    && option.getText().length() > 0) {
                shown.add(option);
            }
        }
        return shown;
    }

    /**
     * Opens a sheet with one entry per usable sort row. Labels are shown without the sort-by
     * prefix that decideArrangeBy adds. The active entry is found by alpha, because
     * decideArrangeBy dims the chosen row to 0.5. Example: an album sorted by track has sorts[1]
     * at 0.5 and sorts[3] hidden, so the sheet shows Name, Track, Date Added with index 1 marked.
     * If no row is dimmed, current stays -1.
     */
    private void showSortPopup() {
        try {
            List<TextView> choices = sortChoices();
            if (choices.isEmpty()) {
                return;
            }
            // Built through getStringByVersion, the same way decideArrangeBy builds the row text,
            // so the prefix matches and can be cut off.
            String prefix = getStringByVersion(R.string.sort_by) + " ";
            List<String> labels = new ArrayList<>();
            int current = -1;
            for (int i = 0; i < choices.size(); i++) {
                String label = choices.get(i).getText().toString();
                if (label.startsWith(prefix)) {
                    label = label.substring(prefix.length());
                }
                labels.add(label);
                if (choices.get(i).getAlpha() < 0.9f) {
                    current = i;
                }
            }
            // A pick clicks the matching row, so the sheet stores the sort key exactly as a direct
            // tap on that row would.
            SortSheet.show(getContext(), getStringByVersion(R.string.sort_by), labels, current,
                    index -> choices.get(index).performClick());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the up-next sheet: the current song, the queue and the playback order in one sectioned
     * list. upNextSheet is set before anything else so row taps take the direct-play path in
     * onItemClick. An empty result or any exception hides the view.
     */
    public void setNextListAdapter() {
        upNextSheet = true;
        try {
            Log.d(TAG, "setNextListAdapter");
            initDesign();
            setVisibility(View.VISIBLE);
            collapseAll();
            // Hiding first and then showing restarts the visualiser. showVisualizer only brings it
            // back when it is enabled and a song is playing.
            hideVisualizer();
            showVisualizer();
            // The back arrow becomes a larger, unrotated close icon with a matching description;
            // initDesign restores the arrow for the other lists.
            back.setImageResource(R.drawable.ms_close);
            back.setRotation(0);
            back.setScaleX(1.3f);
            back.setScaleY(1.3f);
            back.setContentDescription(getContext().getString(R.string.close));
            ((View) action.getParent()).setVisibility(View.GONE);
            // The actions menu is hidden here; the playlist button instead inserts every listed
            // song into a playlist.
            playlistAction.setImageResource(R.drawable.ic_playlist_conbine);
            ((View) playlistAction.getParent()).setVisibility(View.VISIBLE);
            artistCoverArt.setVisibility(View.GONE);
            editEntireList.setVisibility(View.GONE);
            if (Constants.proActivated || Constants.subscriptionActivated) {
                equalizerPro.setVisibility(View.GONE);
            }

            // localSongsList here holds the flattened ids of the sectioned adapter, so the whole
            // sheet is offered for insertion.
            playlistAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertHelper.showInsertSongsToPlayList(getContext(), localSongsList);
                }
            });

            // The list header with cover and title is not used on this sheet.
            recycler.listHeaderView.setVisibility(View.GONE);

            title.setText(getContext().getString(R.string.whats_next));

            isQueueMode = false;
            // Rebuilding sets both localSongsList and songListAdapter, which the emptiness check
            // below depends on.
            rebuildNowPlayingAdapter(getCurrentPlayingSongId());
            Log.d(TAG, "setNextListAdapter - " + localSongsList.size());
            if (!localSongsList.isEmpty()) {
                recycler.showRecycler(songListAdapter);
                if (localSongsList.isEmpty()) {
                    recycler.showPlaceHolder(getStringByVersion(R.string.no_songs_found_folders));
                }
                Log.d(TAG, "setNextListAdapter - list created");
                // Sorting does not apply to the playback order, so the button is hidden and its
                // listener removed.
                sort.setVisibility(View.GONE);
                sort.setOnClickListener(null);
            } else {
                Log.d(TAG, "hide from inside");
                hide();
                return;
            }
            // autoPlay consumes its one-shot flag and starts playback; when it doesn't, the
            // current song is highlighted instead.
            if (!autoPlay()) {
                selectSong();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "hide from inside");
            hide();
        }
    }

    /**
     * Returns the id of Constants.selectedSongToPlay, or null when no song is selected or reading
     * the id throws.
     */
    private String getCurrentPlayingSongId() {
        try {
            if (Constants.selectedSongToPlay != null) {
                return Constants.selectedSongToPlay.getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the order the sheet lists songs in. The shuffle order from ArrayHelper comes first
     * when it exists, then the playing list if it is non-empty, then the current list, which may
     * itself be null.
     */
    private LinkedList<String> getNowPlayingPlaybackOrder() {
        LinkedList<String> shuffled = ArrayHelper.shuffleOrder();
        if (shuffled != null) {
            return shuffled;
        }
        if (MusicService.playingSongsList != null && !MusicService.playingSongsList.isEmpty()) {
            return MusicService.playingSongsList;
        }
        return MusicService.currentSongsList;
    }

    /**
     * Creates a new sectioned adapter from the current song id, the queue list and the playback
     * order, then puts it on screen. When no id is passed, the selected song's id is looked up
     * again. localSongsList is replaced with the adapter's flat id list so the playlist button,
     * search and selection all see what is shown. On an exception the previous adapter stays.
     */
    private void rebuildNowPlayingAdapter(String currentSongId) {
        try {
            NowPlayingSectionedAdapter adapter = new NowPlayingSectionedAdapter(
                    getContext(),
                    this,
                    R.layout.item_song,
                    currentSongId != null ? currentSongId : getCurrentPlayingSongId(),
                    MusicService.queueList,
                    getNowPlayingPlaybackOrder()
            );
            localSongsList = adapter.getFlatSongIds();
            songListAdapter = adapter;
            recycler.showRecycler(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-renders the up-next sheet after the playing song changes. It does nothing unless this
     * view is visible and is showing a sectioned now-playing adapter, so other lists are never
     * swapped out by it.
     */
    public void refreshNowPlayingForCurrentSong() {
        try {
            if (getVisibility() != View.VISIBLE) {
                return;
            }
            if (!(songListAdapter instanceof NowPlayingSectionedAdapter)) {
                return;
            }
            rebuildNowPlayingAdapter(getCurrentPlayingSongId());
            stabilizeNowPlayingVisualizerRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules two extra full refreshes, at 160 ms and 420 ms. Each one only runs if the same
     * adapter is still on screen, so a later rebuild or a search result adapter is never refreshed
     * by a stale task.
     */
    private void stabilizeNowPlayingVisualizerRefresh() {
        try {
            final RecyclerView.Adapter<?> adapter = songListAdapter;
            postDelayed(() -> {
                try {
                    if (songListAdapter == adapter && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 160);
            postDelayed(() -> {
                try {
                    if (songListAdapter == adapter && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 420);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the songs of one album. tempWhichFragment is set before the list is built because the
     * header, sort labels and menu handlers read it. An album id of -1 or a missing library skips
     * the build and keeps the current list. An empty album clears the play-after flag and returns
     * to the albums page, as does any exception.
     */
    public void setAlbumsListAdapter(long AlbumId) {
        try {
            Log.d(TAG, "setAlbumsListAdapter");
            initDesign();
            setVisibility(View.VISIBLE);
            title.setText(getStringByVersion(R.string.header_album));
            sort.setVisibility(View.VISIBLE);
            artistCoverArt.setVisibility(View.GONE);
            editEntireList.setText(getStringByVersion(R.string.album_cover_art));
            editEntireList.setVisibility(View.VISIBLE);
            back.setRotation(0);
            tempWhichFragment = Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue();
            if (MusicService.songsList != null && AlbumId > -1) {
                Log.d(TAG, "setAlbumListAdapter - " + AlbumId);
                localSongsList = ArrayHelper.createAlbumList(AlbumId);
                // Opening an album directly clears the artist and genre selections, so sort and
                // edit actions don't act on an earlier artist or genre.
                Constants.currentlySelectedAlbumInArtist = -1;
                Constants.currentlySelectedArtist = null;
                Constants.currentlySelectedGenre = null;
                if (localSongsList != null && !localSongsList.isEmpty()) {
                    // An existing adapter is kept unless songListAdapter is null, which commitSort
                    // forces before calling back in here.
                    if (recycler.getAdapter() == null || songListAdapter == null) {
                        Log.d(TAG, "reload");
                        songListAdapter = new AlbumArtistArrayAdapter(getContext(), this, R.layout.item_song, localSongsList, Constants.albumTag);
                        recycler.showRecycler(songListAdapter);
                        if (localSongsList.isEmpty()) {
                            recycler.showPlaceHolder(getStringByVersion(R.string.no_songs_found_folders));
                        }
                        // The app bar is opened fully, without animation, so the header shows at
                        // once for the new list.
                        recycler.appBarLayout.setExpanded(true, false);
                    }
                } else {
                    Log.d(TAG, "hide from inside");
                    Constants.playAfterAlbumSelect = false;
                    PlayerUiHelper.setAlbums(getContext(), true);
                    return;
                }
                Log.d(TAG, "setAlbumListAdapter - list created");
            }
            // Recorded globally only after the list exists, and selectLists persists it, so a
            // restart returns to this page.
            Constants.whichFragment = Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue();
            selectLists();
            setHeaderView();
            // The cast assumes the adapter on screen is the album adapter built above; if it
            // isn't, the exception lands in the catch, which returns to the albums page.
            recycler.setListHeaderView(Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue(), this, (AlbumArtistArrayAdapter) songListAdapter, getExtraViewContainer());

            // A pending play request started from the albums grid plays the first track. Otherwise
            // autoPlay runs, and the current song is highlighted if autoPlay didn't start
            // anything.
            if (Constants.playAfterAlbumSelect) {
                playAfterListCreated();
            } else if (!autoPlay()) {
                selectSong();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "hide from inside");
            PlayerUiHelper.setAlbums(getContext(), true);
        }
    }

    /**
     * Shows an artist's songs, or the songs of one album of that artist when albumId is set.
     * freshCreated forces both the list and a new adapter even if the library list or the name is
     * null. An empty result clears the play-after flag and returns to the artists page.
     */
    public void setArtistListAdapter(String artistName, long albumId, boolean freshCreated) {
        try {
            Log.d(TAG, "try setArtistListAdapter");
            initDesign();
            setVisibility(View.VISIBLE);
            sort.setVisibility(View.VISIBLE);
            artistCoverArt.setVisibility(View.VISIBLE);
            editEntireList.setVisibility(View.GONE);
            back.setRotation(0);
            tempWhichFragment = Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue();

            if (freshCreated || (MusicService.songsList != null && artistName != null)) {

                Log.d(TAG, "setArtistListAdapter - " + artistName);
                Log.d(TAG, "setArtistListAdapter - " + albumId);
                localSongsList = ArrayHelper.createArtistList(artistName, albumId);
                // An artist list drops any album or genre selection made before.
                Constants.currentlySelectedAlbum = -1;
                Constants.currentlySelectedGenre = null;
                Log.d(TAG, "localSongsList - " + localSongsList.size());
                if (localSongsList != null && !localSongsList.isEmpty()) {
                    if (artistName != null) {
                        // The title is the artist_title text followed by the name, and only the
                        // prefix is coloured. Example: with prefix "Artist: " (8 characters) and
                        // name "Nova", characters 0 to 7 get the primary colour.
                        Spannable wordtoSpan = new SpannableString(getContext().getString(R.string.artist_title) + artistName);
                        wordtoSpan.setSpan(new ForegroundColorSpan(Constants.primaryColor), 0,
                                getContext().getString(R.string.artist_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(wordtoSpan);
                    }
                    // Unlike the album and genre paths, a fresh open always gets a new adapter
                    // here even when one already exists.
                    if (freshCreated || recycler.getAdapter() == null || songListAdapter == null) {
                        Log.d(TAG, "reload");
                        songListAdapter = new AlbumArtistArrayAdapter(getContext(), this, R.layout.item_song, localSongsList, Constants.artistTag);
                        recycler.showRecycler(songListAdapter);
                        if (localSongsList.isEmpty()) {
                            recycler.showPlaceHolder(getStringByVersion(R.string.no_songs_found_folders));
                        }
                        recycler.appBarLayout.setExpanded(true, false);
                    }
                } else {
                    Log.d(TAG, "hide from inside");
                    Constants.playAfterArtistSelect = false;
                    PlayerUiHelper.setArtists(getContext(), Constants.TYPE_FRAGMENT.ARTISTS.getValue());
                    return;
                }
            }
            Constants.whichFragment = Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue();
            selectLists();
            setHeaderView();
            recycler.setListHeaderView(Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue(), this, (AdvancedArrayAdapter) songListAdapter, getExtraViewContainer());

            if (Constants.playAfterArtistSelect) {
                playAfterListCreated();
            } else if (!autoPlay()) {
                selectSong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the songs of one genre. Unlike albums and artists, an empty genre still gets an
     * adapter with a placeholder; only a null list or an exception returns to the genres page.
     */
    public void setGenresListAdapter(String GenreName) {
        try {
            Log.d(TAG, "setGenresListAdapter");
            initDesign();
            setVisibility(View.VISIBLE);
            title.setText(getStringByVersion(R.string.header_genre));
            sort.setVisibility(View.VISIBLE);
            artistCoverArt.setVisibility(View.GONE);
            editEntireList.setText(getStringByVersion(R.string.genre_cover_art));
            editEntireList.setVisibility(View.VISIBLE);
            back.setRotation(0);
            tempWhichFragment = Constants.TYPE_FRAGMENT.GENRES_INNER.getValue();
            if (MusicService.songsList != null && GenreName != null) {
                Log.d(TAG, "setGenresListAdapter - " + GenreName);
                localSongsList = ArrayHelper.createInnerGenreList(getContext(), GenreName);
                // A genre list drops any album, artist-album or artist selection made before.
                Constants.currentlySelectedAlbum = -1;
                Constants.currentlySelectedAlbumInArtist = -1;
                Constants.currentlySelectedArtist = null;
                if (localSongsList != null) {
                    if (recycler.getAdapter() == null || songListAdapter == null) {
                        Log.d(TAG, "reload");
                        songListAdapter = new GenreSongsListAdapter(getContext(), this, R.layout.item_song, localSongsList);
                        recycler.showRecycler(songListAdapter);
                        if (localSongsList.isEmpty()) {
                            recycler.showPlaceHolder(getStringByVersion(R.string.no_songs_found_folders));
                        }
                        recycler.appBarLayout.setExpanded(true, false);
                    }
                } else {
                    Log.d(TAG, "hide from inside");
                    PlayerUiHelper.setGenres(getContext(), true);
                    return;
                }
                Log.d(TAG, "setGenresListAdapter - list created");
            }
            Constants.whichFragment = Constants.TYPE_FRAGMENT.GENRES_INNER.getValue();
            selectLists();
            setHeaderView();
            recycler.setListHeaderView(Constants.TYPE_FRAGMENT.GENRES_INNER.getValue(), this, (GenreSongsListAdapter) songListAdapter, getExtraViewContainer());

            if (Constants.playAfterGenreSelect) {
                playAfterListCreated();
            } else if (!autoPlay()) {
                selectSong();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "hide from inside");
            PlayerUiHelper.setGenres(getContext(), true);
        }
    }

    /**
     * Shows a playlist. The play-next playlist reads MusicService.queueList and creates an empty
     * queue when none exists. Any other playlist expects localSongsList to be filled beforehand,
     * as initSelectedPlaylistSongs does. The header is built 200 ms later. The playlist button
     * forwards to the add-to-playlist row.
     */
    public void setPlayListInnerListAdapter() {
        Log.d(TAG, "setPlayListInnerListAdapter");
        Log.d(TAG, "setPlayListInnerListAdapter (type): " + Constants.currentlySelectedPlayList.getPlaylistType());
        initDesign();
        setVisibility(View.VISIBLE);
        artistCoverArt.setVisibility(View.GONE);
        editEntireList.setText(getStringByVersion(R.string.playlist_cover));
        editEntireList.setVisibility(View.VISIBLE);
        title.setText("");
        back.setRotation(0);
        tempWhichFragment = Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue();
        // Playlists are told apart by comparing their string id with the fixed id values in
        // PLAYLIST_IDS.
        if (Constants.currentlySelectedPlayList != null
                && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
            // INVISIBLE and not GONE, so the toolbar layout keeps its spacing.
            sort.setVisibility(View.INVISIBLE);
            if (MusicService.queueList == null) {
                MusicService.queueList = new LinkedList<>();
            }
            try {
                if (recycler.getAdapter() == null || songListAdapter == null) {
                    Log.d(TAG, "reload");
                    songListAdapter = new PlayListSongsListAdapter(getContext(), this, R.layout.item_song, MusicService.queueList);
                    recycler.showRecycler(songListAdapter);
                    if (MusicService.queueList.isEmpty()) {
                        recycler.showPlaceHolder(getStringByVersion(R.string.no_songs));
                    }
                    recycler.appBarLayout.setExpanded(true, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localSongsList != null && Constants.currentlySelectedPlayList != null) {
            Log.d(TAG, "setListAdapter - " + localSongsList.size());
            sort.setVisibility(View.VISIBLE);
            try {
                if (recycler.getAdapter() == null || songListAdapter == null) {
                    Log.d(TAG, "reload");
                    songListAdapter = new PlayListSongsListAdapter(getContext(), this, R.layout.item_song, localSongsList);
                    recycler.showRecycler(songListAdapter);
                    if (localSongsList.isEmpty()) {
                        recycler.showPlaceHolder(getStringByVersion(R.string.no_songs_found_folders));
                    }
                    recycler.appBarLayout.setExpanded(true, false);
                }
                // Playlist-specific header setup runs here. The generic header call further down
                // runs for every playlist branch, including play-next.
                recycler.setPlayListHeaderView(Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue(), this, (PlayListSongsListAdapter) songListAdapter, getExtraViewContainer());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        Constants.whichFragment = Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue();
        selectLists();
        // setHeaderView runs after 200 ms, so the visibility and labels it sets come after the
        // header views set up above.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setHeaderView();
            }
        }, 200);
        recycler.setListHeaderView(Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue(), this, (PlayListSongsListAdapter) songListAdapter, getExtraViewContainer());
        // In a playlist, the top playlist button behaves like the add-to-this-playlist menu row.
        playlistAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addToPlaylist.performClick();
                collapseAll();
            }
        });

        // The same one-shot autoplay or highlight step that ends the other entry points.
        if (!autoPlay()) {
            selectSong();
        }
    }

    /**
     * Clears all three play-after flags so only one play request is served. It then makes the
     * shown list the queue through QueueHold.pickList and plays its first song without the
     * UI-click path. An empty list throws on get(0), which the catch swallows.
     */
    private void playAfterListCreated() {
        try {
            Constants.playAfterArtistSelect = false;
            Constants.playAfterAlbumSelect = false;
            Constants.playAfterGenreSelect = false;
            QueueHold.pickList(getContext(), localSongsList);
            MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(localSongsList.get(0)), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectLists() {
        selectLists(false);
    }

    /**
     * Only runs when a list and its adapter are on screen. It persists which_fragment and the UI
     * state. picked=true makes the shown list the current and playing list and rebuilds the
     * shuffle array; picked=false only hands it to QueueHold.showList. Any open search is
     * reapplied even when the guard fails.
     */
    private void selectLists(boolean picked) {
        if (recycler.getAdapter() != null && songListAdapter != null && localSongsList != null) {
            MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);
            StorageHelper.saveLastUIState();
            if (picked) {
                // Both statics point at the same list object after this, so a later change to one
                // is seen through the other.
                MusicService.currentSongsList = localSongsList;
                MusicService.playingSongsList = MusicService.currentSongsList;
                ArrayHelper.handleShuffleArray(getContext());
            } else {
                QueueHold.showList(getContext(), localSongsList);
            }
        }
        reapplyListSearchIfOpen();
    }

    /**
     * Resets the back arrow from the up-next close icon and applies the theme to the background
     * and the toolbar icons. main_theme_color 0 means the dark theme here: dark background and
     * white icons, and black icons for any other value.
     */
    private void initDesign() {
        try {
            back.setImageResource(R.drawable.arrow_back_auto);
            back.setContentDescription(null);
            back.setScaleX(1);
            back.setScaleY(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            boolean isDarkTheme = MusicService.localDataBase.getInt("main_theme_color") == 0;
            setBackgroundColor(ContextCompat.getColor(getContext(), isDarkTheme ? android.R.color.background_dark : android.R.color.background_light));
            recycler.setBackgroundResource(R.drawable.gradient);
            // The gradient is multiplied by the primary colour at half alpha, which tints the list
            // background with the theme colour.
            recycler.getBackground().setColorFilter(ImagesHelper.adjustAlpha(0.5f, Constants.primaryColor), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            equalizer.setColorFilter(Color.WHITE);
            action.setColorFilter(Color.WHITE);
            playlistAction.setColorFilter(Color.WHITE);
            sort.setColorFilter(Color.WHITE);
            if (searchInner != null) searchInner.setColorFilter(Color.WHITE);
        } else {
            equalizer.setColorFilter(Color.BLACK);
            action.setColorFilter(Color.BLACK);
            playlistAction.setColorFilter(Color.BLACK);
            sort.setColorFilter(Color.BLACK);
            if (searchInner != null) searchInner.setColorFilter(Color.BLACK);
        }
        if (listSearchView != null) {
            listSearchView.applyTheme();
        }
    }

    /**
     * Delegates back navigation to the hosting activity found by unwrapping the context. If none
     * is found, the null result throws and the catch swallows it.
     */
    public void onBackPressed() {
        Log.d(TAG, "Back Pressed");
        try {
            Activity activity = scanForActivity(getContext());
            activity.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only while this view is shown and holds a playlist, even though the global
     * Constants.whichFragment may differ.
     */
    public boolean isShowingPlaylistInner() {
        return getVisibility() == VISIBLE && tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue();
    }

    /**
     * Delegates to the recycler container. The null check lets it be called before inflation has
     * finished binding.
     */
    public void saveState() {
        try {
            if (recycler != null) {
                recycler.saveState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreState() {
        try {
            if (recycler != null) {
                recycler.restoreState(bundleRecyclerViewState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the view. Search is closed first, the list state is cleared, the header is hidden and
     * the saved scroll is reset. Only after the view is gone is Main's main page asked to check
     * whether it is active, and only when this instance is the inner container Main holds.
     */
    public void hide() {
        try {
            closeListSearch();
            refresh();
            recycler.listHeaderView.hide();
            firstVisibleSongPosition = 0;
            Log.d(TAG, "hide");
            setVisibility(GONE);
            Main mainActivity = ((Main) scanForActivity(getContext()));
            if(mainActivity != null && mainActivity.innerContainerView == this){
                mainActivity.mainPage.checkIfMainPageActive();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the list and adapter so the next entry point builds fresh. Search is closed before
     * localSongsList is cleared, because applyInListSearch does nothing once the list is null.
     */
    public void refresh() {
        try {
            Log.d(TAG, "refresh");
            closeListSearch();
            Log.d(TAG, "firstVisibleSongPosition before refresh: " + firstVisibleSongPosition);
            tempWhichFragment = -1;
            localSongsList = null;
            songListAdapter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Main to highlight the playing song in the shown list. It does nothing when no song is
     * selected or no list is loaded.
     */
    public void selectSong() {
        try {
            if (Constants.selectedSongToPlay != null && localSongsList != null) {
                Log.d(TAG, "selectSong");
                ((Main) scanForActivity(getContext())).selectCurrentSongInRelevantList(TAG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a playlist's songs and shows them. The ids are copied and then de-duplicated through a
     * LinkedHashSet, which keeps the first place of each id: [a, b, a, c] becomes [a, b, c]. Any
     * sort other than "name" (shown as Default) reorders through ArrayHelper. A saved scroll
     * position is then applied once.
     */
    public void initSelectedPlaylistSongs(LinkedList<String> songsAlreadyInPlaylist) {
        try {
            Log.d(TAG, "initPlaylistSongs");
            if (songsAlreadyInPlaylist != null) {
                Log.d(TAG, "Songs in Playlist - " + songsAlreadyInPlaylist.size());
                localSongsList = new LinkedList<>(songsAlreadyInPlaylist);
                LinkedHashSet<String> listSet = new LinkedHashSet<>(localSongsList);
                localSongsList = new LinkedList<>(listSet);
                if (!MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("name")) {
                    localSongsList = ArrayHelper.sortPlayListSongs(localSongsList);
                }
                setPlayListInnerListAdapter();
                // Refreshes even when setPlayListInnerListAdapter reused the existing adapter, so
                // rows reflect the new list content.
                songListAdapter.notifyDataSetChanged();
                if (firstVisibleSongPosition > 0) {
                    Log.d(TAG, "initSelectedPlaylistSongs firstVisibleSongPosition: " + firstVisibleSongPosition);
                    RecyclerView recyclerView = recycler.getRecycler();
                    recyclerView.scrollToPosition(firstVisibleSongPosition);
                    firstVisibleSongPosition = 0;
                }
            } else {
                Log.d(TAG, "Empty Playlist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the one-shot Constants.autoPlay flag. If a non-empty list is loaded, it queues the
     * list through QueueHold.pickList, plays its first song and returns true so callers skip
     * selectSong. Otherwise it returns false and leaves the flag as is.
     */
    public boolean autoPlay() {
        if (Constants.autoPlay && localSongsList != null && !localSongsList.isEmpty()) {
            Log.d(TAG, "autoPlay");
            Constants.autoPlay = false;
            QueueHold.pickList(getContext(), localSongsList);
            MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(localSongsList.get(0)), false);
            return true;
        }
        return false;
    }

    /**
     * Returns Main's extra view container, or null when the context chain holds no activity or the
     * cast fails.
     */
    public ExtraViewContainer getExtraViewContainer() {
        try {
            ExtraViewContainer extraView = ((Main) scanForActivity(getContext())).extraViewContainer;
            return extraView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws when getExtraViewContainer returns null; callers in onItemClick run inside a catch.
     */
    public PlaylistCreationView getPlaylistCreationView() {
        return getExtraViewContainer().getPlaylistCreationView();
    }

    public void setViewAlbumCoverFromBitmap(byte[] img) {
        recycler.listHeaderView.setViewAlbumCoverFromBitmap(img);
    }

    /**
     * Shows and resumes the bars only when visualiser_select is 1 and a song is actually playing.
     * With the setting at any other value the bars are hidden. With the setting on but nothing
     * playing, the current state is left as it is.
     */
    public void showVisualizer() {
        try {
            if (MusicService.localDataBase.getInt("visualiser_select") == 1) {
                if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG) && MusicService.player.isPlayerPlaying()) {
                    Log.d(TAG, "showVisualizer");
                    visualiserBarsView.setVisibility(View.VISIBLE);
                    visualiserBarsView.resume(true);
                }
            } else {
                hideVisualizer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses before hiding, so the bars stop their work rather than just disappearing.
     */
    public void hideVisualizer() {
        try {
            visualiserBarsView.pause(true);
            visualiserBarsView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the header menu for the current list type. Playlists are split by type and id into
     * regular, recents, play-next, favourites and the rest, and each gets its own set of rows. All
     * other lists get add-folder-to-playlist only. Theme colours come next, then the sort labels
     * from decideArrangeBy and the row handlers from initMenuOnClicks, which both read
     * tempWhichFragment.
     */
    public void setHeaderView() {
        Log.d(TAG, "setListHeaderView");
        try {
            final int whichFragment = tempWhichFragment;
            bindDefaultSortListener();
            // Unknown or missing playlist types go through fromTypeValue. The result only decides
            // whether the play-next sort button opens the rearrange screen.
            PlaylistContextLogic.PlaylistType currentPlaylistType = PlaylistContextLogic.fromTypeValue(
                    Constants.currentlySelectedPlayList != null ? Constants.currentlySelectedPlayList.getPlaylistType() : null);
            if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                addToPlaylist.setText(getStringByVersion(R.string.add_to_this_playlist));
                // Regular playlists are matched by their type string, before the id checks below.
                if (Constants.currentlySelectedPlayList.getPlaylistType().equals("REGULAR")) {
                    playlistAction.setImageResource(R.drawable.baseline_add_white_48);
                    ((View) playlistAction.getParent()).setVisibility(View.VISIBLE);
                    arrangeContainer.setVisibility(View.VISIBLE);
                    addAllToPlaylist.setVisibility(View.VISIBLE);
                    addToPlaylist.setVisibility(View.VISIBLE);
                    rearrangePlaylist.setVisibility(View.VISIBLE);
                    deletePlaylist.setVisibility(View.VISIBLE);
                } else if (Constants.currentlySelectedPlayList != null
                        && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                    ((View) playlistAction.getParent()).setVisibility(View.GONE);
                    arrangeContainer.setVisibility(View.VISIBLE);
                    addAllToPlaylist.setVisibility(View.VISIBLE);
                    addToPlaylist.setVisibility(View.GONE);
                    rearrangePlaylist.setVisibility(View.GONE);
                    deletePlaylist.setVisibility(View.GONE);
                    ((View) action.getParent()).setVisibility(View.GONE);
                } else if (Constants.currentlySelectedPlayList != null
                        && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                    playlistAction.setImageResource(R.drawable.baseline_add_white_48);
                    ((View) playlistAction.getParent()).setVisibility(View.VISIBLE);
                    arrangeContainer.setVisibility(View.GONE);
                    addAllToPlaylist.setVisibility(View.VISIBLE);
                    addToPlaylist.setVisibility(View.VISIBLE);
                    rearrangePlaylist.setVisibility(View.VISIBLE);
                    deletePlaylist.setVisibility(View.GONE);
                    sort.setImageResource(R.drawable.sort);
                    sort.setVisibility(View.VISIBLE);
                    // Only reorderable playlists get the rearrange shortcut on the sort button;
                    // otherwise it keeps the default sort listener bound at the top.
                    if (PlaylistContextLogic.isReorderable(currentPlaylistType)) {
                        sort.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ((Main) getContext()).playListPage.showPlaylistRearrange();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else if (Constants.currentlySelectedPlayList != null
                        && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                    playlistAction.setImageResource(R.drawable.baseline_add_white_48);
                    ((View) playlistAction.getParent()).setVisibility(View.VISIBLE);
                    arrangeContainer.setVisibility(View.VISIBLE);
                    addAllToPlaylist.setVisibility(View.VISIBLE);
                    addToPlaylist.setVisibility(View.VISIBLE);
                    rearrangePlaylist.setVisibility(View.VISIBLE);
                    deletePlaylist.setVisibility(View.GONE);
                } else {
                    ((View) playlistAction.getParent()).setVisibility(View.INVISIBLE);
                }
            } else {
                // Album, artist and genre lists offer adding the whole list to a playlist and hide
                // the playlist-only rows.
                addToPlaylist.setText(getStringByVersion(R.string.add_folder_to_playlist));
                ((View) action.getParent()).setVisibility(View.VISIBLE);
                ((View) playlistAction.getParent()).setVisibility(View.GONE);
                addAllToPlaylist.setVisibility(View.GONE);
                addToPlaylist.setVisibility(View.VISIBLE);
                rearrangePlaylist.setVisibility(View.GONE);
                deletePlaylist.setVisibility(View.GONE);
            }
            // These settings run after the branches above, so the action button and the arrange
            // row end up visible even where a playlist branch hid them.
            recycler.listHeaderView.setVisibility(View.VISIBLE);
            collapseAll();
            ((View) action.getParent()).setVisibility(View.VISIBLE);
            arrangeContainer.setVisibility(View.VISIBLE);
            // Dark theme (value 0) gives a dark menu background with light icons and text; any
            // other value gives the reverse.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                menuContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                action.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                playlistAction.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                sort.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                equalizer.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                if (searchInner != null) searchInner.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                addAllToPlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                menuContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                action.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                playlistAction.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                sort.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                equalizer.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                if (searchInner != null) searchInner.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                addAllToPlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                playAll.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                shuffleAll.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                pitchEntireList.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                artistCoverArt.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                editEntireList.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                rearrangePlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                addToPlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                deletePlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                arrangeBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                arrangedBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

                sort1.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                sort2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                sort3.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                sort4.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                playAll.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                shuffleAll.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                pitchEntireList.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                artistCoverArt.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                editEntireList.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                rearrangePlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                addToPlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                deletePlaylist.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                arrangeBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                arrangedBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));

                sort1.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                sort2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                sort3.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                sort4.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));

            }
            // With adaptive colours on, the back arrow keeps whatever tint it has and is not reset
            // to the primary colour.
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                back.setColorFilter(Constants.primaryColor);
            }
            // Must run last, because both read the state chosen above and the handlers capture
            // tempWhichFragment as it is now.
            decideArrangeBy();
            initMenuOnClicks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the header cover after an album's art changes. It only acts when this view shows
     * an album list and the first song's album name matches the given name, trimmed and ignoring
     * case: " Blue " matches "blue". Every other case returns without a change.
     */
    public void refreshAlbumHeaderIfShowing(String albumName) {
        try {
            if (getVisibility() != View.VISIBLE || albumName == null) {
                return;
            }
            if (tempWhichFragment != Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()
                    && tempWhichFragment != Constants.TYPE_FRAGMENT.ARTISTS_ALBUMS_INNER.getValue()) {
                return;
            }
            if (localSongsList == null || localSongsList.isEmpty()) {
                return;
            }
            Song firstSong = ArrayHelper.getSongFromId(localSongsList.get(0));
            if (firstSong == null || firstSong.getAlbum() == null) {
                return;
            }
            if (!albumName.trim().equalsIgnoreCase(firstSong.getAlbum().trim())) {
                return;
            }
            if (recycler != null && recycler.listHeaderView != null) {
                recycler.listHeaderView.setViewAlbumCover(firstSong);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the sort rows and the arrange labels for the current list type. arrangedBy names the
     * active sort, and the active row is dimmed to 0.5. In each branch arrangeBy names the value
     * that the next tap on the arrange row will store. Example: album sorted by name shows "Date
     * Added", and the arrange handler moves name to date. A stored value that matches no branch
     * leaves the labels unchanged.
     */
    public void decideArrangeBy() {
        try {
            recycler.listHeaderView.setVisibility(View.VISIBLE);
            collapseAll();
            ((View) action.getParent()).setVisibility(View.VISIBLE);
            if (tempWhichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                // Albums offer three sorts, so the fourth row is hidden and sortChoices leaves it
                // out.
                sorts[3].setVisibility(View.GONE);
                sorts[0].setText(getStringByVersion(R.string.sort_by) + " Name");
                sorts[1].setText(getStringByVersion(R.string.sort_by) + " Track");
                sorts[2].setText(getStringByVersion(R.string.sort_by) + " Date Added");
                if (MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("name")) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Name");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Date Added");
                    sorts[0].setAlpha(0.5f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("number")) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Track");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Name");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(0.5f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("date")) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Date Added");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Track");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(0.5f);
                    sorts[3].setAlpha(1f);
                }
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                // Inside an artist, a selected album uses its own key and the three album sorts.
                // The whole artist list adds a fourth sort by album.
                if (Constants.currentlySelectedAlbumInArtist > -1) {
                    sorts[3].setVisibility(View.GONE);
                    sorts[0].setText(getStringByVersion(R.string.sort_by) + " Name");
                    sorts[1].setText(getStringByVersion(R.string.sort_by) + " Track");
                    sorts[2].setText(getStringByVersion(R.string.sort_by) + " Date Added");
                    if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("name")) {
                        arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Name");
                        arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Date Added");
                        sorts[0].setAlpha(0.5f);
                        sorts[1].setAlpha(1f);
                        sorts[2].setAlpha(1f);
                        sorts[3].setAlpha(1f);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("number")) {
                        arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Track");
                        arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Name");
                        sorts[0].setAlpha(1f);
                        sorts[1].setAlpha(0.5f);
                        sorts[2].setAlpha(1f);
                        sorts[3].setAlpha(1f);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("date")) {
                        arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Date Added");
                        arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Track");
                        sorts[0].setAlpha(1f);
                        sorts[1].setAlpha(1f);
                        sorts[2].setAlpha(0.5f);
                        sorts[3].setAlpha(1f);
                    }
                } else {
                    sorts[3].setVisibility(View.VISIBLE);
                    sorts[0].setText(getStringByVersion(R.string.sort_by) + " Name");
                    sorts[1].setText(getStringByVersion(R.string.sort_by) + " Track");
                    sorts[2].setText(getStringByVersion(R.string.sort_by) + " Date Added");
                    sorts[3].setText(getStringByVersion(R.string.sort_by) + " Album");
                    if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("name")) {
                        arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Name");
                        arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Date Added");
                        sorts[0].setAlpha(0.5f);
                        sorts[1].setAlpha(1f);
                        sorts[2].setAlpha(1f);
                        sorts[3].setAlpha(1f);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("number")) {
                        arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Track");
                        arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Album");
                        sorts[0].setAlpha(1f);
                        sorts[1].setAlpha(0.5f);
                        sorts[2].setAlpha(1f);
                        sorts[3].setAlpha(1f);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("date")) {
                        arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Date Added");
                        arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Track");
                        sorts[0].setAlpha(1f);
                        sorts[1].setAlpha(1f);
                        sorts[2].setAlpha(0.5f);
                        sorts[3].setAlpha(1f);
                    } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase(Constants.albumTag)) {
                        arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Album");
                        arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Name");
                        sorts[0].setAlpha(1f);
                        sorts[1].setAlpha(1f);
                        sorts[2].setAlpha(1f);
                        sorts[3].setAlpha(0.5f);
                    }
                }
                // Only the artist and playlist branches recolour arrangeBy; the others keep the
                // colour set in setHeaderView.
                if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                    arrangeBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                } else {
                    arrangeBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                }
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                // Genres use a different mapping: row 1 is date and row 2 is artist, unlike albums
                // where row 1 is track.
                sorts[3].setVisibility(View.VISIBLE);
                sorts[0].setText(getStringByVersion(R.string.sort_by) + " Name");
                sorts[1].setText(getStringByVersion(R.string.sort_by) + " Date Added");
                sorts[2].setText(getStringByVersion(R.string.sort_by) + " Artist");
                sorts[3].setText(getStringByVersion(R.string.sort_by) + " Album");
                if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("name")) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Name");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Date Added");
                    sorts[0].setAlpha(0.5f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("date")) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Date Added");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Artist");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(0.5f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.artistTag)) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Artist");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Album");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(0.5f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.albumTag)) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Album");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Name");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(0.5f);
                }
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                // For playlists the stored value "name" is shown as Default, the playlist's own
                // order, which initSelectedPlaylistSongs leaves unsorted.
                sorts[3].setVisibility(View.VISIBLE);
                sorts[0].setText(getStringByVersion(R.string.sort_by) + " Default");
                sorts[1].setText(getStringByVersion(R.string.sort_by) + " Date Added");
                sorts[2].setText(getStringByVersion(R.string.sort_by) + " Artist");
                sorts[3].setText(getStringByVersion(R.string.sort_by) + " Album");
                if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("name")) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Default");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Date Added");
                    sorts[0].setAlpha(0.5f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("date")) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Date Added");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Artist");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(0.5f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.artistTag)) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Artist");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Album");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(0.5f);
                    sorts[3].setAlpha(1f);
                } else if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.albumTag)) {
                    arrangedBy.setText(getStringByVersion(R.string.sorted_by) + " Album");
                    arrangeBy.setText(getStringByVersion(R.string.sort_by) + " Default");
                    sorts[0].setAlpha(1f);
                    sorts[1].setAlpha(1f);
                    sorts[2].setAlpha(1f);
                    sorts[3].setAlpha(0.5f);
                }
                if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                    arrangeBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                } else {
                    arrangeBy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the handlers of every header row. whichFragment is captured once, so most handlers act
     * on the list type from the last setHeaderView call. editEntireList instead reads
     * tempWhichFragment when tapped. Playlist branches make the playlist button forward to the
     * add-to-playlist row; for other lists the button keeps its earlier listener.
     */
    private void initMenuOnClicks() {
        final int whichFragment = tempWhichFragment;
        if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()
                && Constants.currentlySelectedPlayList != null
                && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
            playlistAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToPlaylist.performClick();
                    collapseAll();
                }
            });
        } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()
                && Constants.currentlySelectedPlayList != null
                && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
            playlistAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToPlaylist.performClick();
                    collapseAll();
                }
            });
        } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
            playlistAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToPlaylist.performClick();
                    collapseAll();
                }
            });
        }

        // With shuffle on, play all starts a shuffled run; otherwise it plays the first song of
        // the shown list through playSong.
        playAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    collapseAll();
                    if (Constants.isShuffle) {
                        playShuffledSong();
                    } else {
                        playSong(ArrayHelper.getSongFromId(localSongsList.get(0)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        shuffleAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    collapseAll();
                    playShuffledSong();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Advances the stored sort one step through a fixed cycle, then rebuilds and relabels.
        // Albums cycle name, date, number and back to name. Full artist, genre and playlist lists
        // cycle through four values. A stored value outside the cycle is left unchanged, and the
        // list is still rebuilt.
        arrangeContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (whichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                        if (MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("name")) {
                            MusicService.localDataBase.putString("sort_inner_album_by", "date");
                        } else if (MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("number")) {
                            MusicService.localDataBase.putString("sort_inner_album_by", "name");
                        } else if (MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("date")) {
                            MusicService.localDataBase.putString("sort_inner_album_by", "number");
                        }

                    } else if (whichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {

                        if (Constants.currentlySelectedAlbumInArtist > -1) {
                            if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("name")) {
                                MusicService.localDataBase.putString("sort_inner_artist_album_by", "date");
                            } else if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("number")) {
                                MusicService.localDataBase.putString("sort_inner_artist_album_by", "name");
                            } else if (MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("date")) {
                                MusicService.localDataBase.putString("sort_inner_artist_album_by", "number");
                            }
                        } else {
                            if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("name")) {
                                MusicService.localDataBase.putString("sort_inner_artist_by", "date");
                            } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("number")) {
                                MusicService.localDataBase.putString("sort_inner_artist_by", Constants.albumTag);
                            } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("date")) {
                                MusicService.localDataBase.putString("sort_inner_artist_by", "number");
                            } else if (MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase(Constants.albumTag)) {
                                MusicService.localDataBase.putString("sort_inner_artist_by", "name");
                            }
                        }

                    } else if (whichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                        if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("name")) {
                            MusicService.localDataBase.putString("sort_inner_genre_by", "date");
                        } else if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("date")) {
                            MusicService.localDataBase.putString("sort_inner_genre_by", Constants.artistTag);
                        } else if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.artistTag)) {
                            MusicService.localDataBase.putString("sort_inner_genre_by", Constants.albumTag);
                        } else if (MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.albumTag)) {
                            MusicService.localDataBase.putString("sort_inner_genre_by", "name");
                        }

                    } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                        if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("name")) {
                            MusicService.localDataBase.putString("sort_inner_playlist_by", "date");
                        } else if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("date")) {
                            MusicService.localDataBase.putString("sort_inner_playlist_by", Constants.artistTag);
                        } else if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.artistTag)) {
                            MusicService.localDataBase.putString("sort_inner_playlist_by", Constants.albumTag);
                        } else if (MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.albumTag)) {
                            MusicService.localDataBase.putString("sort_inner_playlist_by", "name");
                        }
                    }
                    commitSort();
                    decideArrangeBy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // For an artist, both the whole-artist key and the artist-album key are written, so the
        // choice holds whether or not an album is selected.
        sorts[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (whichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_album_by", "name");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_artist_by", "name");
                        MusicService.localDataBase.putString("sort_inner_artist_album_by", "name");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_genre_by", "name");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_playlist_by", "name");
                    }
                    commitSort();
                    decideArrangeBy();
                    expandableSortLayout.collapse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The second row means "number" (track) for albums and artists but "date" for genres and
        // playlists, matching the labels decideArrangeBy puts on it.
        sorts[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (whichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_album_by", "number");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_artist_by", "number");
                        MusicService.localDataBase.putString("sort_inner_artist_album_by", "number");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_genre_by", "date");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_playlist_by", "date");
                    }
                    commitSort();
                    decideArrangeBy();
                    expandableSortLayout.collapse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The third row stores date for albums and artists, and the artist tag for genres and
        // playlists.
        sorts[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (whichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_album_by", "date");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_artist_by", "date");
                        MusicService.localDataBase.putString("sort_inner_artist_album_by", "date");
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_genre_by", Constants.artistTag);
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_playlist_by", Constants.artistTag);
                    }
                    commitSort();
                    decideArrangeBy();
                    expandableSortLayout.collapse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // No album branch, because albums hide the fourth row.
        sorts[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (whichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_artist_by", Constants.albumTag);
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_genre_by", Constants.albumTag);
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                        MusicService.localDataBase.putString("sort_inner_playlist_by", Constants.albumTag);
                    }
                    commitSort();
                    decideArrangeBy();
                    expandableSortLayout.collapse();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Toggles the pitch setting for the whole list. The row's own text tells the current
        // state: showing the bypass_432_all label means the next tap starts the list pitch job
        // with true and switches the label. Both labels go through getStringByVersion, so the
        // comparison uses the same text that was set.
        pitchEntireList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (pitchEntireList.getText().toString().equalsIgnoreCase(getStringByVersion(R.string.bypass_432_all))) {
                        pitchEntireList.setText(getStringByVersion(R.string.bypass_440_all));
                        IntentManager.startAsyncManager(getContext(), Constants.ASYNC_TYPE.SONG_LIST_PITCH.getValue(), null, new boolean[]{true});
                        ((Main) getContext()).bigPlayerView.handleSmallPlayerSongBypassUi(true, true);
                    } else {
                        pitchEntireList.setText(getStringByVersion(R.string.bypass_432_all));
                        IntentManager.startAsyncManager(getContext(), Constants.ASYNC_TYPE.SONG_LIST_PITCH.getValue(), null, new boolean[]{false});
                        ((Main) getContext()).bigPlayerView.handleSmallPlayerSongBypassUi(true, false);
                    }
                    collapseAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        artistCoverArt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertHelper.changeArtistImageQuestion(getContext());
                    collapseAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the cover editor that fits the list type read at tap time. Albums edit through
        // their first song, and nothing opens when the list is empty. Genres and playlists change
        // their own image, and anything else falls back to the artist image dialog.
        editEntireList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tempWhichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue() || tempWhichFragment == Constants.TYPE_FRAGMENT.ARTISTS_ALBUMS_INNER.getValue()) {
                        Song song = null;
                        if (localSongsList != null && !localSongsList.isEmpty()) {
                            song = ArrayHelper.getSongFromId(localSongsList.get(0));
                        }
                        if (song != null) {
                            AlertHelper.showAlbumEditPopup(getContext(), song);
                        }
                    } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                        AlertHelper.changeGenreImageQuestion(getContext(), Constants.currentlySelectedGenre);
                    } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue() && Constants.currentlySelectedPlayList != null) {
                        AlertHelper.changePlaylistImageQuestion(getContext(), Constants.currentlySelectedPlayList);
                    } else {
                        AlertHelper.changeArtistImageQuestion(getContext());
                    }
                    collapseAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the playlist rearrange screen on Main's playlist page, which needs this view's
        // context to be Main.
        rearrangePlaylist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d(TAG, "rearrangePlaylist");
                    ((Main) getContext()).playListPage.showPlaylistRearrange();
                    collapseAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // For album, artist and genre lists this inserts every shown song into a chosen playlist,
        // and nothing happens for an empty list. For playlists it opens the creation dialog for
        // the current playlist instead.
        addToPlaylist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (whichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue() || whichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue() || whichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                        if (localSongsList != null && !localSongsList.isEmpty()) {
                            AlertHelper.showInsertSongsToPlayList(getContext(), localSongsList);
                        }
                    } else {
                        getExtraViewContainer().initPlaylistCreationDialog(addToPlaylist, Constants.currentlySelectedPlayList, false);
                    }
                    collapseAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Collects the ids to copy into another playlist: the shown songs for a normal playlist,
        // and the queue for play-next. Other list types collect nothing, so no dialog opens.
        addAllToPlaylist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<String> songIds = new ArrayList<>();
                    if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue() && !Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                        songIds.addAll(localSongsList);
                    } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue() && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                        songIds.addAll(MusicService.queueList);
                    }
                    if (!songIds.isEmpty()) {
                        AlertHelper.showInsertSongsToPlayList(getContext(), songIds);
                    }
                    collapseAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Passes the current playlist's name and id to the delete dialog; with no playlist
        // selected only the panels collapse.
        deletePlaylist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Constants.currentlySelectedPlayList != null) {
                        AlertHelper.deletePlayList(getContext(), Constants.currentlySelectedPlayList.getName(), Constants.currentlySelectedPlayList.getId(), true);
                    }
                    collapseAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Rebuilds the shown list after a sort key changes. Albums, artists and genres clear
     * songListAdapter and call their entry point again with the stored selection. Playlists
     * re-enter through PlayListsManager.enterPlaylist. Nothing is rebuilt when the matching
     * selection is missing, and an album id of 0 or less counts as missing here.
     */
    public void commitSort() {
        try {
            Log.d(TAG, "commitSort - tempWhichFragment: " + tempWhichFragment);
            if (tempWhichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                MusicService.localDataBase.getString("sort_inner_album_by");
                Log.d(TAG, "commitSort - albums: " + MusicService.localDataBase.getString("sort_inner_album_by"));
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                Log.d(TAG, "commitSort - artists: " + MusicService.localDataBase.getString("sort_inner_artist_by"));
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                Log.d(TAG, "commitSort - genres: " + MusicService.localDataBase.getString("sort_inner_genre_by"));
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                Log.d(TAG, "commitSort - playlist: " + MusicService.localDataBase.getString("sort_inner_playlist_by"));
            }
            if (tempWhichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue() && Constants.currentlySelectedAlbum > 0) {
                songListAdapter = null;
                setAlbumsListAdapter(Constants.currentlySelectedAlbum);
                Log.d(TAG, "commitSort - create album adapter again");
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue() && Constants.currentlySelectedArtist != null && Constants.currentlySelectedArtist.length() > 0) {
                songListAdapter = null;
                // Called with freshCreated false, so the artist list is only rebuilt when the
                // library is loaded and the name is set.
                setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, false);
                Log.d(TAG, "commitSort - create artist adapter again");
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue() && Constants.currentlySelectedGenre != null) {
                songListAdapter = null;
                setGenresListAdapter(Constants.currentlySelectedGenre);
                Log.d(TAG, "commitSort - create genre adapter again");
            } else if (tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue() && Constants.currentlySelectedPlayList != null) {
                PlayListsManager.enterPlaylist(getContext(), Constants.currentlySelectedPlayList.getId(), true);
                Log.d(TAG, "commitSort - create playlist adapter again");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes both panels and puts back the "more" icon on the action button.
     */
    private void collapseAll() {
        try {
            expandableLayout.collapse();
            expandableSortLayout.collapse();
            action.setImageResource(R.drawable.ic_more);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a song chosen from this list. whichFragment is set and the list becomes the current
     * and playing list before playback. selectedSongToPlay is cleared so the UI-click path treats
     * the song as a new choice.
     */
    private void playSong(Song song) {
        try {
            Log.d(TAG, "playSong");
            Constants.whichFragment = tempWhichFragment;
            selectLists(true);
            Constants.selectedSongToPlay = null;
            MediaActionHelper.playSongFromUiClick(getContext(), song);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the shown list the playing list, forces the shuffle flag off and raises a shuffle
     * event with true, then plays the song at the middle of the shuffle list. Example: 7 shuffled
     * songs start at index 3, and one song starts at index 0. An empty shuffle list throws, which
     * the catch swallows.
     */
    private void playShuffledSong() {
        try {
            Log.d(TAG, "playShuffledSong");
            Constants.selectedSongToPlay = null;
            Constants.whichFragment = tempWhichFragment;
            selectLists(true);
            Constants.isShuffle = false;
            MusicEventsManager.shuffleEvent(getContext(), true);
            Constants.selectedSongToPlay = null;
            MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(MusicService.songsShuffle.get(MusicService.songsShuffle.size() / 2)), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a rebuilt list filtered when search is open with a non-blank query; a blank query
     * leaves the full list as built.
     */
    private void reapplyListSearchIfOpen() {
        try {
            if (listSearchView != null && listSearchView.isOpen()) {
                String query = listSearchView.getQuery();
                if (query != null && !query.trim().isEmpty()) {
                    applyInListSearch(query);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the search view when it is open, so calling it on a closed view changes nothing.
     */
    public void closeListSearch() {
        try {
            if (listSearchView != null && listSearchView.isOpen()) {
                listSearchView.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters the full list by the trimmed query and shows the result in a new adapter. A blank
     * query shows a copy of the whole list and passes -1, -1 as the count. Example: 40 songs with
     * 3 matches shows 3 rows and reports (3, 40). Does nothing while no list is loaded.
     */
    public void applyInListSearch(String query) {
        try {
            if (localSongsList == null) {
                return;
            }
            String trimmed = query == null ? "" : query.trim();
            LinkedList<String> filtered = trimmed.isEmpty()
                    ? new LinkedList<>(localSongsList)
                    : ListSearchHelper.filterSongIds(localSongsList, trimmed);
            rebuildListAdapterForCurrent(filtered, trimmed.isEmpty());
            if (listSearchView != null) {
                if (trimmed.isEmpty()) {
                    listSearchView.setResultCount(-1, -1);
                } else {
                    listSearchView.setResultCount(filtered.size(), localSongsList.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an adapter for the given ids, with its class chosen by tempWhichFragment; any list
     * type not matched uses the plain song adapter. It replaces songListAdapter, which also stops
     * any pending refresh scheduled for the old one. An empty result shows "no songs" when
     * restoring the full list and "no matches" for a search.
     */
    private void rebuildListAdapterForCurrent(LinkedList<String> displayList, boolean isRestoringFull) {
        try {
            final int whichFragment = tempWhichFragment;
            AdvancedArrayAdapter adapter;
            if (whichFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                adapter = new AlbumArtistArrayAdapter(getContext(), this, R.layout.item_song, displayList, Constants.albumTag);
            } else if (whichFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                adapter = new AlbumArtistArrayAdapter(getContext(), this, R.layout.item_song, displayList, Constants.artistTag);
            } else if (whichFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                adapter = new GenreSongsListAdapter(getContext(), this, R.layout.item_song, displayList);
            } else if (whichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                adapter = new PlayListSongsListAdapter(getContext(), this, R.layout.item_song, displayList);
            } else {
                adapter = new SongListAdapter(getContext(), this, R.layout.item_song, displayList);
            }
            songListAdapter = adapter;
            recycler.showRecycler(adapter);
            if (displayList.isEmpty()) {
                if (isRestoringFull) {
                    recycler.showPlaceHolder(getStringByVersion(R.string.no_songs_found_folders));
                } else {
                    recycler.showPlaceHolder(getContext().getString(R.string.search_no_matches));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, and returns null when the chain
     * ends without one.
     */
    private Activity scanForActivity(final Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Main)
            return (Main) cont;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    /**
     * While this view is visible the sliding menu is locked, and it is unlocked on any other
     * visibility. The cast means this view must be created with Main as its direct context.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            ((Main) getContext()).slidingMenuLayer.setSlidingEnabled(false);
        } else {
            ((Main) getContext()).slidingMenuLayer.setSlidingEnabled(true);
        }
    }

    @Override
    public void continueLoad(int whichLoad, Object extraInfo) {

    }

    /**
     * With the up-next sheet open, a tap on a song plays it directly and rebuilds the sheet.
     * Otherwise the list type is persisted and, unless a grid or the playlist creation view is in
     * use, the shown list becomes the current and playing list. A missing adapter, position or
     * object plays the first song. A row tap either adds the song to the playlist being created or
     * plays it, and a grid tap opens the tapped album.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int adapterPosition, Object object) {
        try {
            if (upNextSheet) {
                if (object instanceof Song && getContext() != null) {
                    // Falls back to the current list so playback has a list to move through from
                    // the tapped song.
                    if (MusicService.playingSongsList == null || MusicService.playingSongsList.isEmpty()) {
                        MusicService.playingSongsList = MusicService.currentSongsList;
                    }
                    Constants.selectedSongToPlay = null;
                    MediaActionHelper.playSongFromUiClick(getContext(), (Song) object);
                    refreshNowPlayingForCurrentSong();
                }
                return;
            }
            Constants.whichFragment = tempWhichFragment;
            MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);
            StorageHelper.saveLastUIState();
            // Grid taps open albums, and taps while building a playlist add songs, so neither
            // should replace the playing list.
            if (!(adapter instanceof AdvancedGridAdapter) && !(adapter instanceof AdvancedArrayAdapter && getPlaylistCreationView() != null && getPlaylistCreationView().getVisibility() == View.VISIBLE)) {
                MusicService.currentSongsList = localSongsList;
                MusicService.playingSongsList = MusicService.currentSongsList;
            }
            // A position of -1 or a null object means no specific row, so playback starts from the
            // top of the list.
            if (adapter == null || adapterPosition == -1 || (object == null && localSongsList != null)) {
                playSong(ArrayHelper.getSongFromId(localSongsList.get(0)));
                return;
            }
            if (adapter instanceof AdvancedArrayAdapter) {
                if (getPlaylistCreationView() != null && getPlaylistCreationView().getVisibility() == View.VISIBLE) {
                    getPlaylistCreationView().addSong(adapterPosition, ((Song) object).getId());
                } else if (getContext() != null) {
                    playSong((Song) object);
                    if (adapter instanceof NowPlayingSectionedAdapter) {
                        refreshNowPlayingForCurrentSong();
                    }
                }
            } else if (adapter instanceof AdvancedGridAdapter) {
                PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) getContext()), adapterPosition, Constants.artistAlbumTag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A genre adapter is also an AdvancedArrayAdapter, since rebuildListAdapterForCurrent assigns
     * one to that type, and both branches open the same song menu. That menu gets the adapter on
     * screen, not the one passed in, plus whether a playlist is shown. Album grids open the album
     * menu. The press is always consumed.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        if (adapter instanceof GenreSongsListAdapter) {
            try {
                final Song song = (Song) object;
                AlertHelper.showSongContextMenu(new WeakReference<>((Main) getContext()), song, (AdvancedArrayAdapter) songListAdapter, tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (adapter instanceof AdvancedArrayAdapter) {
            try {
                final Song song = (Song) object;
                AlertHelper.showSongContextMenu(new WeakReference<>((Main) getContext()), song, (AdvancedArrayAdapter) songListAdapter, tempWhichFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (adapter instanceof AlbumGridAdapter) {
            try {
                final Song song = (Song) object;
                AlertHelper.showAlbumContextMenu(getContext(), song, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * On a press while a panel is open, a touch outside that panel collapses both panels and
     * consumes the event, so it doesn't reach the views underneath. Screen coordinates are used
     * because the panel bounds are global. When both panels are open only the header panel is
     * checked. Touches inside pass through as usual.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mOnTouchOutsideViewListener != null && expandableLayout != null && expandableLayout.isExpanded()) {
                Rect viewRect = new Rect();
                expandableLayout.getGlobalVisibleRect(viewRect);
                if (!viewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    mOnTouchOutsideViewListener.onTouchOutside(expandableLayout, ev); // callback
                    return true;
                }
            } else if (mOnTouchOutsideViewListener != null && expandableSortLayout != null && expandableSortLayout.isExpanded()) {
                Rect viewRect = new Rect();
                expandableSortLayout.getGlobalVisibleRect(viewRect);
                if (!viewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    mOnTouchOutsideViewListener.onTouchOutside(expandableSortLayout, ev); // callback
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fires for this view and for changes of its ancestors. GONE stops the bars, and VISIBLE
     * restarts them only when something plays and the visualiser is enabled; INVISIBLE leaves them
     * untouched.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        try {
            if (visibility == View.GONE) {
                hideVisualizer();
            } else if (visibility == View.VISIBLE) {
                if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG) && MusicService.localDataBase.getInt("visualiser_select") == 1) {
                    showVisualizer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a string resource and, when whichPitch is LOVE, replaces every "432" in it with "528".
     * Any other pitch value returns the text unchanged. The digits contain no regex symbols, so
     * replaceAll matches them literally.
     */
    private String getStringByVersion(int resId) {
        String originalString = getContext().getString(resId);
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                originalString = originalString.replaceAll("432","528");
            }
        }
        return originalString;
    }

}
