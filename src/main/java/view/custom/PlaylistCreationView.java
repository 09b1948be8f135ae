/*
 * A panel that either lets the user tick which library songs belong to a playlist or lets them
 * drag an existing playlist's songs into a new order. initPlayListView must run first: it sets the
 * mode, themes the header and loads the playlist's stored song ids on a worker thread, then hands
 * them to finishLoadExistingSongs(List) on the main thread, which builds localSongsList and a
 * fresh adapter. In picking mode every tap or select-all toggle is written to the playlist at
 * once, while selectedSongs and unSelectedSongs record the session so Cancel can put deselected
 * songs back. OK and Cancel both end in performFinish, which refreshes the owning screen, hides
 * the panel and, through setVisibility(GONE), drops all lists and clears the selected flags on the
 * songs.
 */
package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import managers.UI.Design;
import managers.UI.ExtraViewThemeHandler;
import managers.UI.PickerSelectAllLogic;
import managers.UI.PickerSortLogic;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;

import objects.PlayList;
import objects.Song;

import view.adapters.list.PlaylistCreationListAdapter;
import view.adapters.list.RearrangeableAdapter;
import view.containers.ExpandableLayout;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;
import view.dragDropHelper.OnStartDragListener;
import view.dragDropHelper.SimpleItemTouchHelperCallback;

import static com.pelvinix.music_pitcher.MusicService.localDataBase;
import static com.pelvinix.music_pitcher.MusicService.songsList;
import static objects.Constants.PLAYLIST_IDS;
import static objects.Constants.SWITCH_PITCH;
import static objects.Constants.currentlySelectedPlayList;
import static objects.Constants.primaryColor;
import static objects.Constants.whichPitch;

public class PlaylistCreationView extends RelativeLayout implements OnAdapterItemClickListener, OnStartDragListener {

    private static String TAG = PlaylistCreationView.class.getName();
    public TextView playListCancel;
    public SearchView searchView;
    public RecyclerView.Adapter playListAdapter;
    /**
     * Playlist being edited; set by initPlayListView and nulled by performFinish and
     * setVisibility(GONE), so the click handlers depend on it being loaded.
     */
    private PlayList playlist;
    /**
     * Chooses between picking mode (false) and reorder mode (true); it decides which adapter is
     * built, which controls are shown and what OK and Cancel do.
     */
    private boolean isRearrange;
    private RecyclerContainer playListRecycler;
    private LinearLayout playListHeader;
    private TextView playListHeaderCount, playListHeaderTitle, playListHeaderSubTitle;
    private ImageView pickerSearchIcon, pickerSortIcon;
    private ExpandableLayout pickerSortExpandable;
    private TextView[] pickerSortRows;
    private View pickerSelectAllRow;
    private AppCompatCheckBox pickerCheckAll;
    /**
     * Last search text, kept so that a sort change can reload the list with the same filter.
     */
    private String currentSearchQuery = "";
    private ItemTouchHelper itemTouchHelper;
    /**
     * localSongsList holds the ids currently shown; selectedSongs holds ids that are in the
     * playlist; unSelectedSongs holds ids removed during this session, used by Cancel to restore
     * them.
     */
    private LinkedList<String> localSongsList, selectedSongs, unSelectedSongs;
    private TextView playListOk, playListAll;
    private View searchContainer;
    /**
     * Set only by the constructor that takes it; performFinish calls hideView on it, and when it
     * is null that call throws and the exception is caught and printed.
     */
    private ExtraViewContainer extraViewContainer;

    public PlaylistCreationView(Context context) {
        super(context);
        init();
    }

    public PlaylistCreationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaylistCreationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PlaylistCreationView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    /**
     * Inflates the layout, binds the views and wires the buttons; the listeners read playlist and
     * isRearrange when clicked, not when they are attached.
     */
    private void init() {
        inflate(getContext(), R.layout.view_playlist_creation, this);
        playListRecycler = findViewById(R.id.play_list_list_view);
        playListHeader = findViewById(R.id.play_list_header);
        playListHeaderCount = findViewById(R.id.play_list_header_count);
        playListHeaderTitle = findViewById(R.id.play_list_header_title);
        playListHeaderSubTitle = findViewById(R.id.play_list_sub_title);
        searchView = findViewById(R.id.search_songs);
        searchContainer = findViewById(R.id.search_title_container);
        pickerSearchIcon = findViewById(R.id.picker_search_icon);
        pickerSortIcon = findViewById(R.id.picker_sort);
        pickerSortExpandable = findViewById(R.id.picker_sort_expandable);
        // The order of these rows matters: index i matches labels[i] in implementSort and the row
        // index that PickerSortLogic maps to a saved option.
        pickerSortRows = new TextView[]{
                findViewById(R.id.picker_sort_1),
                findViewById(R.id.picker_sort_2),
                findViewById(R.id.picker_sort_3),
                findViewById(R.id.picker_sort_4)
        };
        pickerSelectAllRow = findViewById(R.id.picker_select_all_row);
        pickerCheckAll = findViewById(R.id.picker_check_all);
        playListCancel = findViewById(R.id.play_list_cancel);
        playListOk = findViewById(R.id.play_list_ok);
        playListAll = findViewById(R.id.play_list_all);

        playListHeader.setBackgroundColor(primaryColor);

        // In picking mode each selection was already written when it was tapped, so OK only calls
        // enterPlaylist and shows a toast. In reorder mode it stores the new order. Exceptions are
        // printed and performFinish still runs, so the panel always closes.
        playListOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isRearrange) {
                        PlayListsManager.enterPlaylist(getContext(), playlist.getId(), true);
                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.playlist_playing) + " " + playListHeaderTitle.getText().toString() + " Was Saved", Toast.LENGTH_SHORT);
                    } else {
                        // Playlist ids are strings, so the numeric PLAY_NEXT value is turned into
                        // a string before comparing.
                        if (currentlySelectedPlayList != null && (currentlySelectedPlayList.getId().equals(String.valueOf(PLAYLIST_IDS.PLAY_NEXT.getValue())))) {
                            MusicService.queueList.clear();
                            // The queue now refers to the same list object as localSongsList;
                            // setVisibility(GONE) later nulls only this view's field, so the queue
                            // keeps the list.
                            MusicService.queueList = localSongsList;
                        } else {
                            // The reordered ids are handed to removeSongsFromPlaylist together
                            // with the playlist name, and the inner sort key is set to "name"
                            // first.
                            localDataBase.putString("sort_inner_playlist_by", "name");
                            PlayListsManager.removeSongsFromPlaylist(getContext(), currentlySelectedPlayList.getName(), localSongsList, true);
                        }
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
                performFinish();
            }
        });

        // Deselections were removed from the playlist as they happened, so Cancel puts
        // unSelectedSongs back; songs added during the session are not taken out again.
        playListCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRearrange) {
                    try {
                        if (!unSelectedSongs.isEmpty())
                            PlayListsManager.insertSongsToPlayList(getContext(), playlist.getName(), unSelectedSongs, false, false);
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                    }
                }
                performFinish();
            }
        });

        playListAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }


    /**
     * A null playlist returns at once and leaves earlier state untouched. Favorites and Recents
     * get localized titles; every other playlist shows its own name.
     */
    public void initPlayListView(final PlayList playlist, boolean isRearrange) {
        Log.d(TAG, "initPlayListView: " + (playlist != null ? playlist.getName() : null));
        Log.d(TAG, "initPlayListView: " + (playlist != null ? playlist.getId() : null));
        Log.d(TAG, "initPlayListView isRearrange: " + isRearrange);
        if (playlist == null) {
            Log.w(TAG, "initPlayListView - playlist is null, skipping init");
            return;
        }
        this.playlist = playlist;
        this.isRearrange = isRearrange;
        final String name = playlist.getName();
        String headerTitle = name;
        if (playlist.getId().equals(String.valueOf(PLAYLIST_IDS.FAVORITES.getValue()))) {
            headerTitle = getContext().getString(R.string.favourites);
        }
        if (playlist.getId().equals(String.valueOf(PLAYLIST_IDS.RECENTS.getValue()))) {
            headerTitle = getContext().getString(R.string.recent_playlist);
        }

        playListHeaderTitle.setText("" + headerTitle);

        // Picking mode shows search, sort and select-all. implementSearch also triggers a first
        // load with an empty query before the stored ids arrive, so at first the library is listed
        // with no ticks.
        if (!isRearrange) {
            playListHeaderSubTitle.setVisibility(GONE);
            playListCancel.setVisibility(VISIBLE);
            playListOk.setText(getContext().getString(android.R.string.ok));
            if (searchContainer != null) searchContainer.setVisibility(VISIBLE);
            if (pickerSortExpandable != null) pickerSortExpandable.setVisibility(VISIBLE);
            if (pickerSelectAllRow != null) pickerSelectAllRow.setVisibility(VISIBLE);
            playListOk.setBackgroundResource(R.drawable.button_group_end);
            implementSearch();
            try {
                ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
                ExtraViewThemeHandler.applyCompleteTheming(this, playListHeader);
                ExtraViewThemeHandler.applyButtonGroupTheming(playListCancel, playListAll, playListOk);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        } else {
            playListHeaderSubTitle.setVisibility(VISIBLE);
            playListCancel.setVisibility(GONE);
            playListOk.setText(getStringByVersion(R.string.done));
            if (searchContainer != null) searchContainer.setVisibility(GONE);
            if (pickerSortExpandable != null) pickerSortExpandable.setVisibility(GONE);
            if (pickerSelectAllRow != null) pickerSelectAllRow.setVisibility(GONE);
            Design.styleConfirm(playListOk);
            if (playListOk.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams mlp = (MarginLayoutParams) playListOk.getLayoutParams();
                mlp.setMarginStart(0);
                playListOk.setLayoutParams(mlp);
            }

        }
        if (playlist != null) {
            Log.d(TAG, "initPlayListView playlist exists");
            final String finalHeaderTitle = playListHeaderTitle.getText().toString();
            try {
                // The stored ids are fetched on the thread pool, and the result is posted to the
                // main executor because finishLoadExistingSongs rebuilds views.
                if (finalHeaderTitle.length() > 0) {
                    if (playlist != null && playlist.getId() != null) {
                        Log.d(TAG, "initPlayListView enterPlaylist");
                        ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final List arrayList = PlayListsManager.getPlaylistCreationViewSongs(getContext(), playlist.getId());
                                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                finishLoadExistingSongs(arrayList);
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
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            selectedSongs = new LinkedList<>();
            unSelectedSongs = new LinkedList<>();
            localSongsList = ArrayHelper.getIdsFromSongs(songsList);
            LinkedHashSet<String> set = new LinkedHashSet<>(localSongsList);
            localSongsList = new LinkedList<>(set);
        }
    }

    /**
     * Themes the search pill and text, sets up sort and select-all, then makes every submit and
     * every keystroke reload the list with the query. Returning false leaves the SearchView's
     * default handling in place.
     */
    private void implementSearch() {
        applySearchPillTheming();
        applySearchTextTheming();
        implementSort();
        implementSelectAll();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                currentSearchQuery = query == null ? "" : query;
                finishLoadExistingSongs(currentSearchQuery);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                currentSearchQuery = newText == null ? "" : newText;
                finishLoadExistingSongs(currentSearchQuery);
                return false;
            }
        });
        // Starts with an empty query so the full library is listed, then closes any keyboard that
        // opened.
        currentSearchQuery = "";
        finishLoadExistingSongs(currentSearchQuery);
        hideKeyBoard();
    }

    /**
     * A stored main_theme_color of 0 is treated as the light theme. The search icon takes
     * primaryColor unless that is 0, and then uses the theme's default color like the sort icon.
     */
    private void applySearchPillTheming() {
        try {
            boolean isLightTheme = localDataBase.getInt("main_theme_color") == 0;
            CardView pill = findViewById(R.id.search_title_container);
            if (pill != null) {
                int pillColorRes = isLightTheme ? R.color.gray : R.color.lighten_screen_light;
                pill.setCardBackgroundColor(ContextCompat.getColor(getContext(), pillColorRes));
            }
            int iconDefaultColor = ContextCompat.getColor(getContext(), isLightTheme ? android.R.color.background_light : android.R.color.background_dark);
            if (pickerSearchIcon != null) {
                pickerSearchIcon.setColorFilter(primaryColor != 0 ? primaryColor : iconDefaultColor);
            }
            if (pickerSortIcon != null) {
                pickerSortIcon.setColorFilter(iconDefaultColor);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Each row's text is the sort_by string followed by the label of the same index. Tapping a row
     * saves PickerSortLogic.optionForRow(index) as sort_picker_by, restyles the rows, collapses
     * the panel and reloads with the current query.
     */
    private void implementSort() {
        try {
            // Any missing view skips sort setup entirely, so no row or icon gets a listener.
            if (pickerSortIcon == null || pickerSortExpandable == null || pickerSortRows == null) return;
            String[] labels = new String[]{" Name", " Date Added", " Artist", " Album"};
            for (int i = 0; i < pickerSortRows.length; i++) {
                if (pickerSortRows[i] != null) {
                    pickerSortRows[i].setText(getStringByVersion(R.string.sort_by) + labels[i]);
                }
            }
            decidePickerSortRows();

            pickerSortIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (pickerSortExpandable.isExpanded()) pickerSortExpandable.collapse();
                        else pickerSortExpandable.expand();
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });

            for (int i = 0; i < pickerSortRows.length; i++) {
                if (pickerSortRows[i] != null) {
                    final int idx = i;
                    pickerSortRows[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                localDataBase.putString("sort_picker_by", PickerSortLogic.optionForRow(idx));
                                decidePickerSortRows();
                                pickerSortExpandable.collapse();
                                finishLoadExistingSongs(currentSearchQuery);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The row whose index matches the saved option is dimmed to alpha 0.5 and the rest stay at
     * 1.0; for example, if activeIndex returns 2, the row reading sort_by plus " Artist" is
     * dimmed. An index outside 0 to 3 leaves every row at full alpha.
     */
    private void decidePickerSortRows() {
        try {
            String saved = localDataBase.getString("sort_picker_by");
            int active = PickerSortLogic.activeIndex(saved);
            boolean isLightTheme = localDataBase.getInt("main_theme_color") == 0;
            int textColor = ContextCompat.getColor(getContext(), isLightTheme ? android.R.color.background_light : android.R.color.background_dark);
            for (int i = 0; i < pickerSortRows.length; i++) {
                if (pickerSortRows[i] == null) continue;
                pickerSortRows[i].setTextColor(textColor);
                pickerSortRows[i].setAlpha(i == active ? 0.5f : 1.0f);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void implementSelectAll() {
        try {
            if (pickerCheckAll == null) return;
            boolean isLightTheme = localDataBase.getInt("main_theme_color") == 0;
            int textColor = ContextCompat.getColor(getContext(), isLightTheme ? android.R.color.background_light : android.R.color.background_dark);
            pickerCheckAll.setTextColor(textColor);
            pickerCheckAll.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onSelectAllToggled(pickerCheckAll.isChecked());
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Acts only in picking mode once a playlist is loaded. PickerSelectAllLogic is given
     * localSongsList, which holds only the ids that match the search, not the whole library.
     */
    private void onSelectAllToggled(boolean select) {
        try {
            if (playlist == null || localSongsList == null || isRearrange) return;
            // The lists are not built yet, so only the checkbox is brought back in line.
            if (selectedSongs == null || unSelectedSongs == null) { updateSelectAllChecked(); return; }
            if (select) {
                LinkedList<String> toAdd = PickerSelectAllLogic.idsToSelect(localSongsList, selectedSongs);
                if (!toAdd.isEmpty()) {
                    for (String id : toAdd) {
                        // Each id gets its song flagged, moves to selectedSongs and leaves
                        // unSelectedSongs; the playlist is then updated in one call with a copy of
                        // toAdd.
                        try { Song s = ArrayHelper.getSongFromId(id); if (s != null) s.setSelected(true); } catch (Exception ignore) {}
                        selectedSongs.add(id);
                        unSelectedSongs.remove(id);
                    }
                    PlayListsManager.insertSongsToPlayList(getContext(), playlist.getName(), new LinkedList<>(toAdd), false, false, false);
                }
            } else {
                LinkedList<String> toRemove = PickerSelectAllLogic.idsToDeselect(localSongsList, selectedSongs);
                if (!toRemove.isEmpty()) {
                    for (String id : toRemove) {
                        try { Song s = ArrayHelper.getSongFromId(id); if (s != null) s.setSelected(false); } catch (Exception ignore) {}
                        // The contains check keeps each id in unSelectedSongs once, so Cancel
                        // re-inserts it only once.
                        if (!unSelectedSongs.contains(id)) unSelectedSongs.add(id);
                    }
                    // selectedSongs is trimmed after the loop, and the removal is then written
                    // with a copy of toRemove.
                    selectedSongs.removeAll(toRemove);
                    PlayListsManager.removeSongsFromPlaylist(getContext(), playlist.getName(), new LinkedList<>(toRemove), false);
                }
            }
            // The header count, the rows and the checkbox are refreshed after either branch, even
            // when nothing changed.
            setPlaylistCount(selectedSongs.size());
            if (playListAdapter != null) playListAdapter.notifyDataSetChanged();
            updateSelectAllChecked();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void updateSelectAllChecked() {
        try {
            if (pickerCheckAll == null) return;
            pickerCheckAll.setChecked(PickerSelectAllLogic.isAllSelected(localSongsList, selectedSongs));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sorts only when PickerSortLogic.shouldSort allows it for the current mode, using the saved
     * key after sanitize; on any exception the ids come back unsorted.
     */
    private LinkedList<String> applyPickerSort(LinkedList<String> ids) {
        try {
            if (!PickerSortLogic.shouldSort(isRearrange)) return ids;
            return ArrayHelper.sortInnerList(ids, PickerSortLogic.sanitize(localDataBase.getString("sort_picker_by")));
        } catch (Exception e) { e.printStackTrace(); return ids; }
    }

    /**
     * Rebuilds localSongsList from the full library each time rather than narrowing the previous
     * result, so deleting characters from the query widens the list again. A new adapter is built
     * at the end.
     */
    private void finishLoadExistingSongs(final String textTyped) {

        try {
            localSongsList = new LinkedList<>();
            if (songsList != null && !songsList.isEmpty()) {
                localSongsList.addAll(ArrayHelper.getIdsFromSongs(songsList));
                // A song stays if its title, artist or album contains the query, ignoring case;
                // for example "love" keeps a track titled "Lovely". Songs that stay and are in
                // selectedSongs are marked selected.
                if (textTyped.length() > 0) {
                    try {
                        // The loop runs from the end so that removing index i never shifts entries
                        // not yet checked; removing index 5 leaves 0 to 4 where they were.
                        for (int i = localSongsList.size() - 1; i >= 0; i--) {
                            Song s = ArrayHelper.getSongFromId(localSongsList.get(i));
                            if (!(s.getTitle().toLowerCase().contains(textTyped.toLowerCase()) || s.getArtist().toLowerCase().contains(textTyped.toLowerCase()) || s.getAlbum().toLowerCase().contains(textTyped.toLowerCase())))
                                localSongsList.remove(i);
                            else if (selectedSongs.contains(s.getId()))
                                s.setSelected(true);
                        }
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                } else {
                    try {
                        for (int i = localSongsList.size() - 1; i >= 0; i--) {
                            // With no query nothing is removed; only the selected flags of
                            // playlist members are set again.
                            if ((selectedSongs != null && (selectedSongs.contains(localSongsList.get(i)))))
                                ArrayHelper.getSongFromId(localSongsList.get(i)).setSelected(true);
                        }
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
            // Picker sort applies only in selecting mode
            localSongsList = applyPickerSort(localSongsList);
            setPlaylistSongs();
            updateSelectAllChecked();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any exception thrown while building the adapter is printed here instead of reaching the
     * caller.
     */
    private void setPlaylistSongs() {
        try {
            configureAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives the playlist's stored ids, and both session lists are reset, so unSelectedSongs
     * only records changes made after this load. A String argument calls the search overload
     * instead.
     */
    public void finishLoadExistingSongs(final List<String> selectedSongs) {
        try {
            Log.d(TAG, "finishLoadExistingSongs: " + selectedSongs.size());
            this.selectedSongs = new LinkedList<>();
            this.unSelectedSongs = new LinkedList<>();
            LinkedList<String> idsList = new LinkedList<>(selectedSongs);

            // Picking mode lists the whole library without duplicates, keeping first-seen order
            // (ids a,b,a,c become a,b,c), ticks the stored ids, then applies the saved sort.
            if (!isRearrange) {
                localSongsList = ArrayHelper.getIdsFromSongs(songsList);
                LinkedHashSet<String> set = new LinkedHashSet<>(localSongsList);
                localSongsList = new LinkedList<>(set);
                selectSongs(idsList);
                // Apply default picker sort to initial selecting list
                localSongsList = applyPickerSort(localSongsList);
            } else {
                // Reorder mode lists only the playlist's own ids, without duplicates, and clears
                // their selected flags so no rows show ticks.
                localSongsList = new LinkedList<>(idsList);
                LinkedHashSet<String> set = new LinkedHashSet<>(localSongsList);
                localSongsList = new LinkedList<>(set);
                for (String id : localSongsList) {
                    try {
                        Song s = ArrayHelper.getSongFromId(id);
                        if (s != null) s.setSelected(false);
                    } catch (Exception ignored) {}
                }
            }
            setPlaylistSongs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picking mode uses a tick list and sets its count elsewhere from selectedSongs. Reorder mode
     * uses a draggable adapter, attaches an ItemTouchHelper to the inner recycler so onStartDrag
     * can work, and counts every listed song.
     */
    private void configureAdapter() {
        if (!isRearrange) {
            playListAdapter = new PlaylistCreationListAdapter(getContext()
                    , this
                    , R.layout.item_song
                    , localSongsList);
            playListRecycler.showRecycler((PlaylistCreationListAdapter) playListAdapter);
        } else {
            playListAdapter = new RearrangeableAdapter(getContext()
                    , this
                    , R.layout.item_song
                    , localSongsList);
            playListRecycler.showRecycler((RearrangeableAdapter) playListAdapter);

            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((RearrangeableAdapter) playListAdapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(playListRecycler.recycler);

            setPlaylistCount(localSongsList.size());
        }
    }

    private void setPlaylistCount(int count) {
        playListHeaderCount.setText("" + count);
    }

    /**
     * Only ids found in the shown list are ticked and counted; if a playlist stores 5 ids and 4
     * are in the library, the header shows 4.
     */
    private void selectSongs(LinkedList<String> alreadySelectedId) {
        if (alreadySelectedId != null) {
            try {
                // mark the songs already in the playlist as selected
                for (int i = 0; i < alreadySelectedId.size(); i++) {
                    Song song = ArrayHelper.getSongFromId(alreadySelectedId.get(i));
                    // The song is looked up by id and located by its own id, so a stored id with
                    // no matching song throws, and the catch stops marking the remaining ids.
                    int index = localSongsList.indexOf(song.getId());
                    if (index >= 0) {
                        ArrayHelper.getSongFromId(localSongsList.get(index)).setSelected(true);
                        selectedSongs.add(localSongsList.get(index));
                    }
                }
                if (playListAdapter != null)
                    playListAdapter.notifyDataSetChanged();
                setPlaylistCount(selectedSongs.size());
                updateSelectAllChecked();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Toggles a song: an unselected song is added to the playlist at once, and a selected one goes
     * through removeSong. Taking the id out of unSelectedSongs stops Cancel from inserting it a
     * second time.
     */
    public void addSong(int position, final String clickedSongId) {
        try {
            Song song = ArrayHelper.getSongFromId(clickedSongId);
            if (!selectedSongs.contains(clickedSongId)) {
                Log.d(TAG, "Add Song");
                song.setSelected(true);
                selectedSongs.add(clickedSongId);
                unSelectedSongs.remove(clickedSongId);
                PlayListsManager.insertSongToPlayList(getContext(), playlist.getName(), song.getId());
            } else
                removeSong(position, clickedSongId);
            setPlaylistCount(selectedSongs.size());
            updateSelectAllChecked();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the id is selected. It records the id in unSelectedSongs so Cancel can
     * restore it, and removes it from the playlist at once.
     */
    private void removeSong(int position, String clickedSongId) {
        try {
            Song song = ArrayHelper.getSongFromId(clickedSongId);
            if (selectedSongs.contains(clickedSongId)) {
                Log.d(TAG, "Remove Song");
                song.setSelected(false);
                selectedSongs.remove(clickedSongId);
                unSelectedSongs.add(clickedSongId);
                PlayListsManager.removeSongFromPlaylist(getContext(), playlist.getName(), song.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the header, then refreshes whichever screen opened the panel. This requires the
     * context to be Main, because the cast is caught only as a general exception, which also skips
     * hideView.
     */
    private void performFinish() {
        playlist = null;
        playListHeaderTitle.setText("");
        playListHeaderCount.setText("" + 0);

        try {
            if (!isRearrange) {
                ((Main) getContext()).playListPage.initPlayLists();
            } else {
                // Reorder mode reloads the current playlist's ids on the pool, then on the main
                // thread hides the inner container and rebuilds it from the new list.
                if (currentlySelectedPlayList != null) {
                    ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final LinkedList arrayList = PlayListsManager.getPlaylistCreationViewSongs(getContext(), currentlySelectedPlayList.getId());
                                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ((Main) getContext()).getInnerContainerView().hide();
                                            PlayerUiHelper.setInnerPlayList(getContext(), currentlySelectedPlayList.getId(), arrayList);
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
            }

            extraViewContainer.hideView(playListOk, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Calling the override here also clears the search, the lists and the songs' selected
        // flags.
        setVisibility(GONE);
    }

    /**
     * Uses the search view's window token, so it can hide the keyboard only while the view is
     * attached.
     */
    private void hideKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySearchTextTheming() {
        try {
            boolean isLightTheme = localDataBase.getInt("main_theme_color") == 0;
            // Reaches the SearchView's inner EditText through the search_src_text id; if it is not
            // found, theming is skipped without error.
            EditText searchEditText = searchView.findViewById(com.bumptech.glide.R.id.search_src_text);
            if (searchEditText != null) {
                int hintColor = isLightTheme ? R.color.lighten_screen_light : R.color.darken_screen_light;
                int textColor = isLightTheme ? android.R.color.background_light : android.R.color.background_dark;

                searchEditText.setHintTextColor(ContextCompat.getColor(getContext(), hintColor));
                searchEditText.setTextColor(ContextCompat.getColor(getContext(), textColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lists are created here if the user taps before the stored ids have loaded. data must be
     * a Song, and only the tapped row is redrawn.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object data) {
        if (selectedSongs == null)
            selectedSongs = new LinkedList<>();
        if (unSelectedSongs == null)
            unSelectedSongs = new LinkedList<>();
        addSong(position, ((Song) data).getId());
        playListAdapter.notifyItemChanged(position);

    }

    /**
     * On GONE the query is cleared without submitting it, the keyboard is closed, and the selected
     * flag is cleared on every song in selectedSongs. The flags sit on the Song objects returned
     * by ArrayHelper, so without this the next opening would show stale ticks.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.GONE) {
            try {
                if (searchView != null) {
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    hideKeyBoard();
                }
                localSongsList = null;
                playlist = null;
                if (selectedSongs != null) {
                    for (int i = 0; i < selectedSongs.size(); i++) {
                        ArrayHelper.getSongFromId(selectedSongs.get(i)).setSelected(false);
                    }
                }
                selectedSongs = null;
                unSelectedSongs = null;
                playListAdapter = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * itemTouchHelper exists only after a reorder-mode adapter has been built.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Returning true consumes long presses, which are otherwise ignored.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object data) {
        return true;
    }

    /**
     * Loads a string and, only when whichPitch is LOVE, replaces every "432" in it with "528";
     * NONE and all other values return the text unchanged.
     */
    private String getStringByVersion(int stringRes) {
        String res = getContext().getString(stringRes);
        if (whichPitch != SWITCH_PITCH.NONE.getValue())
            if (whichPitch == SWITCH_PITCH.LOVE.getValue())
                res = res.replaceAll("432", "528");

        return res;
    }

}
