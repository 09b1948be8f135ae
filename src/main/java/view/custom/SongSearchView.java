/*
 * Provides a search overlay where one query filters the local music library into four sections
 * (artists, albums, genres and all songs). From three characters on, the same query also drives a
 * debounced online radio-station search. implementSearch wires up the query listener. Each query
 * change then calls initSearchList, which queues four background filters that post their results
 * to the main thread to rebuild adapters and title counts. It also calls scheduleRadioSearch,
 * which uses a generation counter so only the newest radio request can change the UI. Taps return
 * through onItemClick, which maps the position onto the list behind that section, navigates
 * through PlayerUiHelper and closes the overlay.
 */
package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.ExtraViewThemeHandler;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.TabsManager;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.Genre;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.adapters.grid.AlbumGridAdapter;
import view.adapters.grid.ArtistGridAdapter;
import view.adapters.grid.GenreGridAdapter;
import view.adapters.grid.RadioStationsAdapter;
import view.adapters.list.AdvancedArrayAdapter;
import view.adapters.list.GenericListAdapter;
import view.adapters.list.GenreSongsListAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

/**
 * The view is the item listener for every adapter it creates, including the radio adapter, so all
 * taps and long presses arrive in onItemClick and onItemLongClick.
 */
public class SongSearchView extends RelativeLayout implements OnAdapterItemClickListener, MusicCallback {

    /**
     * Log tag taken from the canonical class name.
     */
    private static String TAG = SongSearchView.class.getCanonicalName();

    /**
     * Stays null if the layout has no search bar, so every method that uses it checks first.
     */
    public InlineListSearchView searchView;
    private RecyclerContainer searchRecycler, artistsRecycler, albumsRecycler, genresRecycler, searchRadioRecycler;
    private TextView artistsTitle, albumsTitle, genresTitle, allTitle;
    /**
     * Section titles read from the layout in init. setSectionTitle appends counts to these, not to
     * the current text, so repeated updates never stack counts such as "Artists  (3)  (2)".
     */
    private String originalArtistsTitle, originalAlbumsTitle, originalGenresTitle, originalAllTitle;
    private ImageView close;

    /**
     * This initializer runs after the superclass constructor and before init() in every
     * constructor, restoring the query that initSearchList last saved under "local_search". It
     * falls back to an empty string when the database is absent.
     */
    private String searchQuery = MusicService.localDataBase != null
            ? MusicService.localDataBase.getString("local_search") : "";
    /**
     * Lists currently shown by each section. onItemClick indexes them by tapped position, so each
     * must be the same list, in the same order, that its adapter was built from.
     */
    private LinkedList<String> artistsList, albumsList, localSongsList;
    private LinkedList<Genre> genresList;
    /**
     * Sorted radio results currently shown, or null when the row shows a placeholder or is hidden.
     */
    private StreamingPlaylist streamingSearchedPlaylist;

    /**
     * Each runnable is created once in initSearchList and then reused, so removeTask can find and
     * drop the queued instance of that same Runnable when the next query arrives.
     */
    private Runnable artistsRunnable, albumsRunnable, genresRunnable, songsRunnable;

    public GenericListAdapter songsListAdapter;
    public ArtistGridAdapter artistListAdapter;
    public AlbumGridAdapter albumListAdapter;
    public GenreGridAdapter genresListAdapter;

    private ExtraViewContainer extraViewContainer;
    private CardView searchRadioContainer;

    // Debounced live radio-station search for queries of at least RADIO_MIN_CHARS characters,
    // shown in searchRadioContainer.
    private static final long RADIO_DEBOUNCE_MS = 450L;
    private static final long RADIO_GIVE_UP_MS = 45000L; // show "no results" if nothing arrived by then
    private static final int RADIO_MIN_CHARS = 3;
    /**
     * Kept in a final field so removeCallbacks gets the exact instance that postDelayed queued; a
     * new lambda on each call would not match and could not be cancelled.
     */
    private final Runnable radioSearchRunnable = this::startRadioSearch;
    /**
     * Trimmed query of the current radio request, or null when the radio row is hidden. It lets
     * scheduleRadioSearch skip a repeat of the same query.
     */
    private String radioQuery;
    /**
     * Incremented on every schedule, start, hide and detach. A result or give-up timer acts only
     * while its captured value still equals this, so anything from an older request is dropped.
     */
    private int radioGeneration;
    /**
     * True from scheduling until a result or the "none" placeholder is shown. The give-up timer
     * only acts while it is still true.
     */
    private boolean radioPending;

    public SongSearchView(Context context) {
        super(context);
        init();
    }

    public SongSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SongSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only this constructor sets extraViewContainer, which the close button uses to hide the
     * overlay.
     */
    public SongSearchView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    private void init() {
        // Inflates with this view as the root and attaches it, so the findViewById calls below
        // search the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_search, this, true);
        searchView = (InlineListSearchView) findViewById(R.id.search_all);
        if (searchView != null) {
            searchView.setAlwaysOpen(true);
            searchView.setHint(getContext().getString(R.string.filter_list_hint));
        }
        searchRadioContainer = (CardView) findViewById(R.id.radio_stations_container);
        artistsRecycler = (RecyclerContainer) findViewById(R.id.search_artists_recycler);
        albumsRecycler = (RecyclerContainer) findViewById(R.id.search_albums_recycler);
        genresRecycler = (RecyclerContainer) findViewById(R.id.search_genres_recycler);
        searchRadioRecycler = (RecyclerContainer) findViewById(R.id.radio_stations);
        try {
            // Sizes the radio row to one tile: the button dimension plus RadioStationView's label
            // height, so the horizontal list fits the icon and its label. On any failure the
            // layout's own height is kept.
            ViewGroup.LayoutParams searchRadioRecyclerParams = searchRadioRecycler.getLayoutParams();
            searchRadioRecyclerParams.height = (int) getResources().getDimension(R.dimen.button_onright_size)
                    + RadioStationView.tileLabelHeight(getContext());
            searchRadioRecycler.setLayoutParams(searchRadioRecyclerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchRecycler = (RecyclerContainer) findViewById(R.id.search_recycler);

        close = (ImageView) findViewById(R.id.search_close);
        artistsTitle = findViewById(R.id.artists_title);
        albumsTitle = findViewById(R.id.albums_title);
        genresTitle = findViewById(R.id.genres_title);
        allTitle = findViewById(R.id.all_title);
        // Captured before any count is appended, so these hold the plain layout titles.
        if (artistsTitle != null)
            originalArtistsTitle = artistsTitle.getText().toString();
        if (albumsTitle != null)
            originalAlbumsTitle = albumsTitle.getText().toString();
        if (genresTitle != null)
            originalGenresTitle = genresTitle.getText().toString();
        if (allTitle != null)
            originalAllTitle = allTitle.getText().toString();

        // Hides the keyboard before asking the container to hide this view. The go* methods reuse
        // this same path through close.performClick().
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard();
                extraViewContainer.hideView(close, SongSearchView.this);
            }
        });

        // A theming failure is only printed; the view stays usable without it.
        try {
            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, findViewById(R.id.search_title_container));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Search only becomes live once this is called, because init sets no query listener. The
     * method themes the view, attaches the listener, restores the saved query into the bar and
     * runs both searches once for it.
     */
    public void implementSearch() {
        try {
            ExtraViewThemeHandler.applyCompleteTheming(this, findViewById(R.id.search_title_container));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (searchView == null) {
            return;
        }

        // Re-apply the theme so the search bar picks up the current palette.
        searchView.applyTheme();

        searchView.setOnQueryChangedListener(new InlineListSearchView.OnQueryChangedListener() {
            public void onQueryChanged(String queryText) {
                // A null query is normalized to an empty string, which makes every filter return
                // the whole library and hides the radio row.
                searchQuery = queryText != null ? queryText : "";
                initSearchList();
                // Drive the live radio-station search off the same query change.
                scheduleRadioSearch();
            }
        });

        // Restores the saved query into the bar. The explicit calls below run both searches for it
        // whether or not the bar reports this as a change.
        searchView.setQueryText(searchQuery);
        initSearchList();
        // If there's already a query when the overlay opens, start a radio search for it too.
        scheduleRadioSearch();
    }

    /** Updates a section title to include the number of matching results, for example
     * "Artists  (3)". Falls back to the plain title when there's no active query or
     * when the count is negative. */
    private void setSectionTitle(TextView titleView, String baseTitle, int count) {
        // Missing views or titles are ignored, so a layout without a title still works.
        if (titleView == null || baseTitle == null)
            return;
        try {
            // With an empty query the count is dropped, so an unfiltered section shows only its
            // plain name. With a query, a count of 0 still shows, for example "Albums  (0)".
            if (searchQuery == null || searchQuery.isEmpty() || count < 0) {
                titleView.setText(baseTitle);
            } else {
                titleView.setText(baseTitle + "  (" + count + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the query, then queues four independent background jobs. Each job reads searchQuery
     * when it runs, not when it was queued, so a job that starts late filters by the latest query.
     * Results are applied on the main thread, where adapters and views may be touched.
     */
    private void initSearchList() {
        try {
            Log.d(TAG, "initSearchList searchQuery: " + searchQuery);
            // Saved so the next SongSearchView restores it in its field initializer.
            if (searchQuery != null)
                MusicService.localDataBase.putString("local_search", searchQuery);

            if (artistsRunnable == null) {
                artistsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The filtering runs on a pool thread. Only the adapter and visibility
                        // changes are posted to the main thread.
                        final LinkedList<String> foundArtists = getArtistsList();
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    artistsList = foundArtists;
                                    // A null list (no library loaded) and an empty list take the
                                    // same branch: the section is hidden with a placeholder and a
                                    // count of 0.
                                    if (artistsList != null && artistsList.size() > 0) {
                                        // The sorted list is stored back in the field before the
                                        // adapter is built, so tap positions in onItemClick index
                                        // the same order the grid shows.
                                        artistsList = ArrayHelper.sortList( artistsList, Constants.artistTag );
                                        Log.d(TAG, "getArtistsList update ui");
                                        artistListAdapter = new ArtistGridAdapter(getContext(), SongSearchView.this, R.layout.item_song_tile, artistsList, true);
                                        artistsRecycler.showRecycler(artistListAdapter, new RecyclerContainer.WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                                        artistsRecycler.setVisibility(VISIBLE);
                                        setSectionTitle(artistsTitle, originalArtistsTitle, artistsList.size());
                                    } else {
                                        artistsRecycler.setVisibility(GONE);
                                        artistsRecycler.showPlaceHolder(getContext().getString(R.string.no_artists));
                                        setSectionTitle(artistsTitle, originalArtistsTitle, 0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
            }
            // Removing the queued task first keeps rapid query changes from piling up runs. A run
            // already in progress still finishes, and its main-thread update sets the shared
            // field to its own result, so the last update wins.
            ThreadPoolManager.getThreadPoolManager().removeTask(artistsRunnable);
            ThreadPoolManager.getThreadPoolManager().runTask(artistsRunnable);

            if (albumsRunnable == null) {
                albumsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Same pattern as the artists job, applied to album entries.
                        final LinkedList<String> foundAlbums = getAlbumsList();
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "getAlbumsList update ui");
                                try {
                                    albumsList = foundAlbums;
                                    if (albumsList != null && albumsList.size() > 0) {
                                        albumsList = ArrayHelper.sortList( albumsList, Constants.albumTag );
                                        albumListAdapter = new AlbumGridAdapter(getContext(), SongSearchView.this, R.layout.item_song_tile, albumsList, true);
                                        albumsRecycler.showRecycler(albumListAdapter, new RecyclerContainer.WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                                        albumsRecycler.setVisibility(VISIBLE);
                                        setSectionTitle(albumsTitle, originalAlbumsTitle, albumsList.size());
                                    } else {
                                        albumsRecycler.showPlaceHolder(getContext().getString(R.string.no_albums));
                                        albumsRecycler.setVisibility(GONE);
                                        setSectionTitle(albumsTitle, originalAlbumsTitle, 0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
            }
            // The remove-then-run pattern keeps at most one queued albums job, as described for
            // artists.
            ThreadPoolManager.getThreadPoolManager().removeTask(albumsRunnable);
            ThreadPoolManager.getThreadPoolManager().runTask(albumsRunnable);


            if (genresRunnable == null) {
                genresRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final LinkedList<Genre> foundGenres = getGenresList();
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "getGenresList update ui");
                                try {
                                    genresList = foundGenres;
                                    if (genresList != null && genresList.size() > 0) {
                                        // Genres are shown in the order getGenresList returns,
                                        // without the extra sort applied to artists and albums.
                                        genresListAdapter = new GenreGridAdapter(getContext(), SongSearchView.this, R.layout.item_song_tile, genresList, true);
                                        genresRecycler.showRecycler(genresListAdapter, new RecyclerContainer.WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                                        genresRecycler.setVisibility(VISIBLE);
                                        setSectionTitle(genresTitle, originalGenresTitle, genresList.size());
                                    } else {
                                        genresRecycler.showPlaceHolder(getContext().getString(R.string.no_genres));
                                        genresRecycler.setVisibility(GONE);
                                        setSectionTitle(genresTitle, originalGenresTitle, 0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
            }
            // Again only the newest queued genres job survives.
            ThreadPoolManager.getThreadPoolManager().removeTask(genresRunnable);
            ThreadPoolManager.getThreadPoolManager().runTask(genresRunnable);

            // The whole job sits in a try block, so a failure before the post leaves the previous
            // song list on screen.
            if (songsRunnable == null) {
                songsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "songsRunnable run");
                            LinkedList<String> tempSongsList = new LinkedList<>();
                            // Copies the library's song ids, so filtering works on this snapshot
                            // rather than on MusicService.songsList.
                            tempSongsList.addAll(ArrayHelper.getIdsFromSongs(MusicService.songsList));
                            Log.d(TAG, "tempSongsList " + tempSongsList.size());
                            LinkedList<String> filteredSongsList = new LinkedList<>();
                            // The match is a case-insensitive substring test on title, artist,
                            // album or genre. For example, the query "LOVE" matches a title
                            // "lovely day", because both sides are lowercased.
                            if (searchQuery.length() > 0) {
                                try {
                                    for (int i = 0; i < tempSongsList.size(); i++) {
                                        Song song = ArrayHelper.getSongFromId(tempSongsList.get(i));
                                        // A song with a null field throws here. The catch ends the
                                        // whole filter, so filteredSongsList keeps only the matches
                                        // found before that song.
                                        if (song.getTitle().toLowerCase().contains(searchQuery.toLowerCase())
                                                || song.getArtist().toLowerCase().contains(searchQuery.toLowerCase())
                                                || song.getAlbum().toLowerCase().contains(searchQuery.toLowerCase())
                                                || song.getGenre().toLowerCase().contains(searchQuery.toLowerCase())) {
                                            Log.d(TAG, "localSongsList add " + song.getTitle());
                                            filteredSongsList.add(song.getId());
                                        }
                                    }

                                    Log.d(TAG, "localSongsList " + filteredSongsList.size());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // An empty query keeps every song.
                                filteredSongsList.addAll(tempSongsList);
                            }
                            // Sorted by the user's "sort_by" preference before duplicates are
                            // removed.
                            filteredSongsList = ArrayHelper.sortList( filteredSongsList, MusicService.localDataBase.getString("sort_by") );
                            // A LinkedHashSet keeps the first occurrence of each id in its sorted
                            // position, so ids [a, b, a] become [a, b].
                            LinkedHashSet<String> uniqueElements = new LinkedHashSet<>( filteredSongsList );
                            final LinkedList<String> uniqueSongsList = new LinkedList<>( uniqueElements );
                            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The adapter is built from this same list object, so
                                        // onItemClick can resolve a tapped position through
                                        // localSongsList.
                                        localSongsList = uniqueSongsList;
                                        if (localSongsList != null && localSongsList.size() > 0) {
                                            Log.d(TAG, "songsList update ui: " + localSongsList.size());
                                            songsListAdapter = new GenericListAdapter(getContext(), SongSearchView.this, R.layout.item_song, localSongsList, Constants.TYPE_FRAGMENT.ALL_SONGS.getValue());
                                            searchRecycler.showRecycler(songsListAdapter);
                                            searchRecycler.setVisibility(VISIBLE);
                                            Log.d(TAG, "songsList searchRecycler: " + searchRecycler.getAdapter().getItemCount());
                                            setSectionTitle(allTitle, originalAllTitle, localSongsList.size());
                                        } else {
                                            searchRecycler.showPlaceHolder(getContext().getString(R.string.no_songs));
                                            searchRecycler.setVisibility(GONE);
                                            setSectionTitle(allTitle, originalAllTitle, 0);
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
                };
            }
            // Only the newest queued songs job survives.
            ThreadPoolManager.getThreadPoolManager().removeTask(songsRunnable);
            ThreadPoolManager.getThreadPoolManager().runTask(songsRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires the context to be Main. If the cast fails, the catch ends the call with no
     * navigation and the overlay stays open.
     */
    public void goRadio(StreamingPlaylistItem item) {
        try {
            Log.d(TAG, "StreamingPlaylistItem - " + item.getItemName());
            PlayerUiHelper.goSelectedRadioStation(new WeakReference<Main>((Main) getContext()), item );
            // Closes through the close button so the keyboard is hidden and the container removes
            // the overlay.
            close.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the song in the all-songs list, then closes the overlay the same way as goRadio.
     */
    public void goSong(Song song, int position) {
        try {
            Log.d(TAG, "Songs - " + song.getTitle());
            PlayerUiHelper.goSelectedSongInAllSongs(new WeakReference<Main>((Main) getContext()), song);
            close.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the album of the given song, then closes the overlay.
     */
    public void goAlbum(Song song, int position) {
        try {
            Log.d(TAG, "Album - " + song.getAlbum());
            PlayerUiHelper.goSelectedSongAlbum(new WeakReference<Main>((Main) getContext()), song, true);
            close.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the artist of the given song, then closes the overlay.
     */
    public void goArtist(Song song, int position) {
        try {
            Log.d(TAG, "Artist - " + song.getArtist());
            PlayerUiHelper.goSelectedSongArtist(new WeakReference<Main>((Main) getContext()), song, true);
            close.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goGenre(Song song, int position) {
        try {
            Log.d(TAG, "Genre - " + song.getGenre());
            PlayerUiHelper.goSelectedSongGenre(new WeakReference<Main>((Main) getContext()), song, true);
            close.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant taking a genre name, used by genre tiles, which hold Genre objects rather than
     * songs.
     */
    public void goGenre(String genre, int position) {
        try {
            Log.d(TAG, "Genre - " + genre);
            PlayerUiHelper.goSelectedSongGenre(new WeakReference<Main>((Main) getContext()), genre, true);
            close.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Radio row is only shown when the radio tab is visible; defaults to shown on errors.
    private boolean radioRowAllowed() {
        try {
            // The radio row is tied to the radio tab being among the visible tabs stored in the
            // local database.
            return TabsManager.getVisibleTabs( MusicService.localDataBase )
                    .contains( Constants.TYPE_FRAGMENT.RADIO.getValue() );
        } catch (Exception e) {
            return true;
        }
    }

    // Call whenever the query changes. Cancels the pending (debounced) request and
    // schedules a new one; the actual search happens in startRadioSearch.
    private void scheduleRadioSearch() {
        try {
            // Trimmed before the length test, so "  jaz " counts as "jaz", which has three
            // characters and qualifies.
            String query = searchQuery == null ? "" : searchQuery.trim();

            // The same query was already searched; don't start another request for it.
            if (query.length() >= RADIO_MIN_CHARS && query.equalsIgnoreCase(radioQuery)) {
                return;
            }

            // Cancels the pending debounce, so rapid typing such as "jaz", "jazz" within 450 ms
            // starts only the last request.
            removeCallbacks(radioSearchRunnable);

            // A short query or a hidden radio tab clears all radio state. The increment also makes
            // any in-flight result or give-up timer from the earlier request be ignored.
            if (query.length() < RADIO_MIN_CHARS || !radioRowAllowed()) {
                radioGeneration++;
                radioQuery = null;
                radioPending = false;
                streamingSearchedPlaylist = null;
                searchRadioContainer.setVisibility(GONE);
                return;
            }

            // A new query gets a new generation straight away, so a result still arriving for the
            // old query is dropped.
            radioGeneration++;
            radioQuery = query;
            radioPending = true;
            searchRadioContainer.setVisibility(VISIBLE);
            // The searching placeholder appears at once, while the request itself waits for 450 ms
            // without further changes.
            searchRadioRecycler.showPlaceHolder(getContext().getString(R.string.search_radio_searching));
            postDelayed(radioSearchRunnable, RADIO_DEBOUNCE_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread through postDelayed, after the debounce delay has passed.
     */
    private void startRadioSearch() {
        final String query = radioQuery;
        // The query may have been cleared, or the view detached, after the debounce was posted;
        // both cases stop here.
        if (query == null || !isAttachedToWindow()) {
            return;
        }
        // Each start takes a fresh generation. Example: scheduling "jaz" sets 1 and starting it
        // sets 2; typing "jazz" before the reply sets 3, so the reply tagged 2 is ignored, and the
        // new start uses 4.
        final int gen = ++radioGeneration;
        final Context context = getContext();

        // Don't let a stalled request leave the row on "Searching…" forever.
        postDelayed(() -> {
            if (gen == radioGeneration && radioPending) {
                showRadioResult(gen, null);
            }
        }, RADIO_GIVE_UP_MS);

        // Callbacks of other types are ignored. The result is posted to the main thread because
        // the thread the callback arrives on is not assumed here.
        StreamingHelper.searchRadioStations(context, (type, result) -> {
            if (type != Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue()) {
                return;
            }
            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(() ->
                    showRadioResult(gen, result));
        }, null, query);
    }

    /**
     * Also called by the give-up timer with a null result, which leads to the "none" placeholder.
     */
    private void showRadioResult(int gen, Object result) {
        try {
            if (gen != radioGeneration || !isAttachedToWindow()) {
                return; // a newer query (or view teardown) superseded this request
            }
            radioPending = false;
            // Anything that is not a StreamingPlaylist, or a playlist with no items, counts as no
            // results.
            StreamingPlaylist playlist = result instanceof StreamingPlaylist ? (StreamingPlaylist) result : null;
            if (playlist == null || playlist.getPlaylistItems() == null || playlist.getPlaylistItems().isEmpty()) {
                streamingSearchedPlaylist = null;
                searchRadioRecycler.showPlaceHolder(getContext().getString(R.string.search_radio_none));
            } else {
                // The adapter is built from the sorted playlist's items, and its taps return to
                // onItemClick as StreamingPlaylistItem objects.
                streamingSearchedPlaylist = ArrayHelper.sortStreamingPlayListStations(playlist);
                RadioStationsAdapter adapter = new RadioStationsAdapter(getContext(), this, streamingSearchedPlaylist.getPlaylistItems(), true);
                searchRadioRecycler.showRecycler(adapter, new RecyclerContainer.WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            }
            // The row stays visible for both results and the "none" placeholder; only
            // scheduleRadioSearch hides it.
            searchRadioContainer.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drop any in-flight/queued radio search so it can't update a detached view.
        radioGeneration++;
        radioPending = false;
        // Drops the debounced start. Timers and results already posted are neutralized by the
        // generation increment above.
        removeCallbacks(radioSearchRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Returns null when the library is missing or empty, which the artists job turns into the
     * placeholder. Entries are song ids, since each one is resolved through getSongFromId to read
     * its artist.
     */
    private LinkedList<String> getArtistsList() {
        Log.d(TAG, "getArtistsList searchQuery: " + searchQuery);
        LinkedList<String> tempList = null;
        if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
            tempList = ArrayHelper.createArtistGridList();
            try {
                if (searchQuery.length() > 0) {
                    // Walking backwards means removing index i never shifts the entries still to
                    // be checked.
                    for (int i = tempList.size() - 1; i >= 0; i--) {
                        // If a lookup throws, the catch keeps the list as it stands, and entries
                        // below the failing index stay unfiltered.
                        if (!ArrayHelper.getSongFromId(tempList.get(i)).getArtist().toLowerCase().contains(searchQuery.toLowerCase())) {
                            tempList.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getArtistsList: " + tempList.size());
        }
        return tempList;
    }

    /**
     * Same contract as getArtistsList, filtering album entries by the album of each resolved song.
     */
    private LinkedList<String> getAlbumsList() {
        Log.d(TAG, "getAlbumsList searchQuery: " + searchQuery);
        LinkedList<String> tempList = null;
        if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
            tempList = ArrayHelper.createAlbumGridList();
            try {
                if (searchQuery.length() > 0) {
                    for (int i = tempList.size() - 1; i >= 0; i--) {
                        if (!ArrayHelper.getSongFromId(tempList.get(i)).getAlbum().toLowerCase().contains(searchQuery.toLowerCase())) {
                            tempList.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getAlbumsList: " + tempList.size());
        }
        return tempList;
    }

    /**
     * Same contract, but entries are Genre objects filtered directly by name, with no song lookup.
     */
    private LinkedList<Genre> getGenresList() {
        Log.d(TAG, "getGenresList searchQuery: " + searchQuery);
        LinkedList<Genre> tempList = null;
        if (MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
            tempList = ArrayHelper.getAllGenres( getContext(), true );
            try {
                if (searchQuery.length() > 0) {
                    for (int i = tempList.size() - 1; i >= 0; i--) {
                        if (!tempList.get(i).getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                            tempList.remove(i);
                        }
                    }
                }
                Log.d(TAG, "getGenresList: " + tempList.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tempList;
    }

    /**
     * Hides the keyboard before closing the bar, while the bar's window token is still available.
     */
    public void hideSearchViewObject() {
        try {
            hideKeyBoard();
            if (searchView != null) {
                searchView.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token is null when the bar is not attached to a window; then there is no
            // keyboard to hide and the call is skipped.
            if (searchView != null && searchView.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void continueLoad(int type, Object object) {

    }

    /**
     * Radio items are handled before any library list is touched, so radio taps work even while
     * those lists are null.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object o) {
        if (o instanceof StreamingPlaylistItem) {
            goRadio((StreamingPlaylistItem) o);
        } else {
            try {
                Log.d(TAG, "position - " + position);
                Log.d(TAG, "tag - " + o);
                // Both lists must be non-null here. If either has not loaded yet, the size calls
                // throw and the catch ends the click with no navigation.
                int artistsSize = artistsList.size();
                Log.d(TAG, "artistsSize - " + artistsSize);
                int artistsAndAlbumsSize = artistsList.size() + albumsList.size();
                Log.d(TAG, "artistsAndAlbumsSize - " + artistsAndAlbumsSize);

                if (o instanceof StreamingPlaylistItem) {
                    goRadio((StreamingPlaylistItem) o);
                } else if (adapter instanceof AlbumGridAdapter) { //Albums
                    goAlbum(ArrayHelper.getSongFromId(albumsList.get(position)), position);
                } else if (adapter instanceof ArtistGridAdapter) { //Artists
                    goArtist(ArrayHelper.getSongFromId(artistsList.get(position)), position);
                } else if (adapter instanceof GenreGridAdapter) { //Genres
                    goGenre(genresList.get(position).getName(), position);
                } else if ((Integer) o == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) { //Albums inner section
                    goAlbum(ArrayHelper.getSongFromId(albumsList.get(position)), position);
                } else if ((Integer) o == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) { //Artists inner section
                    goArtist(ArrayHelper.getSongFromId(artistsList.get(position)), position);
                } else if ((Integer) o == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) { //Genres inner section
                    goGenre(genresList.get(position).getName(), position);
                } else if ((Integer) o == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) { //Songs inner section
                    // The position indexes localSongsList, the same list the songs adapter was
                    // built from.
                    goSong(ArrayHelper.getSongFromId(localSongsList.get(position)), position);
                } else {
                    Log.d(TAG, "Nothing");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        if (adapter instanceof GenreSongsListAdapter) {
            try {
                // For genre song lists, the object is a song id string. A wrong type is caught and
                // no menu is shown.
                String idSong = (String) object;
                AlertHelper.showGenreContextMenu( getContext(), idSong, position );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (adapter instanceof AdvancedArrayAdapter) {
            try {
                Song song = (Song) object;
                // Passes songsListAdapter so the song menu can act on the list currently shown.
                AlertHelper.showSongContextMenu(new WeakReference<Main>((Main) getContext()), song, songsListAdapter,false );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (adapter instanceof AlbumGridAdapter) {
            try {
                Song song = (Song) object;
                AlertHelper.showAlbumContextMenu( getContext(), song, position );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private String getStringByVersion( int id ) {
        String string = getContext().getString( id );
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue())
                string = string.replaceAll( "432", "528" );
        }
        return string;
    }

}
