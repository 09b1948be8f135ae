/*
 * Builds the header shown above an inner song list (album, artist, genre, playlist or folder): it
 * inflates its layout, styles the play and shuffle pills and the hero title, and then fills the
 * title, song count, cover art and an info bar according to the kind passed to initViewData. Songs
 * and kind come from an optional HeaderSongsSource, otherwise from the Main activity's inner
 * container or the service's current list. The play buttons and album taps write shared static
 * state in Constants and MusicService (current and playing lists, selected artist and album) and
 * then start playback or reload the artist page. For the artist kind a horizontal row of the
 * artist's albums is built or reused, and artist info lines become clickable only after a
 * background cache check confirms extras exist. setSongsSource and setSortClickListener should be
 * called before initViewData, because initViewData reads both when it picks the count and decides
 * whether the sort icon is visible.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.ImageQualityHelper;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.AnalyticsHelper;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.AlbumInfoHelper;
import managers.data.ArrayHelper;
import managers.data.GenreArtHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlaylistArtHelper;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.Constants.SWITCH_PITCH;
import objects.DesignPalette;
import objects.HeroTitle;
import objects.Song;

import view.adapters.grid.AlbumGridAdapter;
import view.adapters.list.AdvancedArrayAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

import static com.pelvinix.music_pitcher.MusicService.currentSongsList;
import static com.pelvinix.music_pitcher.MusicService.localDataBase;
import static com.pelvinix.music_pitcher.MusicService.playingSongsList;
import static com.pelvinix.music_pitcher.MusicService.songsList;
import static com.pelvinix.music_pitcher.MusicService.songsShuffle;
import static objects.Constants.currentlySelectedAlbum;
import static objects.Constants.currentlySelectedAlbumInArtist;
import static objects.Constants.currentlySelectedArtist;
import static objects.Constants.currentlySelectedPlayList;
import static objects.Constants.isShuffle;
import static objects.Constants.primaryBottomColor;
import static objects.Constants.primaryColor;
import static objects.Constants.whichPitch;

/**
 * The header acts as the click listener of the album grid it creates, because
 * showExtraAlbumsRecycler passes itself to AlbumGridAdapter. Tile taps and long presses therefore
 * arrive in onItemClick and onItemLongClick below.
 */
public class ListHeaderView extends RelativeLayout implements OnAdapterItemClickListener {
    private final String TAG = ListHeaderView.class.getName();
    private TextView title;
    private TextView headerTitle;
    public ImageView headerImage;
    private TextView count;
    private TextView headerInfoArtist;
    public RecyclerView albumsRecycler;
    private CardView albumsContainer;
    private View allAlbumsContainer;
    private RoundedImageView allAlbumsImage;
    private AppCompatTextView allAlbums;
    private ExpandableTextView expandableTextView;
    public ExtraViewContainer extraViewContainer;
    private CustomButton playAllList;
    private CustomButton shuffleAllList;
    private TextView playlistTag;
    private ImageView sortHeader;
    /**
     * Stored rather than attached directly, so the sort icon's own listener reads it at tap time.
     * If it is still null when initViewData runs, the icon stays hidden, and a tap does nothing.
     */
    private View.OnClickListener sortClickListener;
    /**
     * When set, this replaces the Main inner-container fallback used by resolveSongs and
     * resolveKind, and the MusicService.currentSongsList fallback used by initViewData.
     */
    private HeaderSongsSource songsSource;
    private View allAlbumsPill;
    private TextView albumsTitle;
    /**
     * Name the info bar was last asked to show, artist or folder. Background lookups compare
     * against it and drop their result when the line has moved on. initViewData resets it to null.
     */
    private String lastInfoBarArtist;
    /**
     * Artist captured when an artist inner view is opened. initViewData clears it for every other
     * kind, and showExtraAlbumsRecycler derives the albums row from it.
     */
    private String viewedArtist;
    /**
     * Stays -1 until the first initViewData call. updateInfoBarForSelectedSong uses it to act only
     * for playlist and genre headers.
     */
    private int lastHeaderKind = -1;
    public AlbumGridAdapter albumListAdapter;
    /**
     * Song ids backing the albums row, one per tile; onItemClick reads the album id of the song at
     * the tapped position. hide() clears this list together with albumListAdapter, which forces a
     * rebuild.
     */
    public LinkedList<String> albumsList;


    /**
     * Lets a host fragment supply the header's songs and its fragment kind, instead of the header
     * reading them from the Main activity.
     */
    public interface HeaderSongsSource {
        LinkedList<String> getHeaderSongs();

        int getHeaderFragmentKind();
    }
    /**
     * Each of the three constructors calls init, so the layout is inflated and wired the same way
     * whether the view is built in code or from XML.
     */
    public ListHeaderView(Context context) {
        super(context);
        init();
    }

    public ListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this RelativeLayout, looks up the child views, styles them and
     * attaches listeners. The lookups must come first, because the styling and the listeners
     * dereference these fields.
     */
    private void init() {
        inflate(getContext(), R.layout.view_list_header, this);
        expandableTextView = findViewById(R.id.expand_text_view);
        title = findViewById(com.parse.R.id.title);
        headerTitle = findViewById(R.id.header_title);
        count = findViewById(R.id.count);
        playAllList = findViewById(R.id.play_all_list);
        shuffleAllList = findViewById(R.id.shuffle_all_list);
        sortHeader = findViewById(R.id.sort_header);
        headerImage = findViewById(R.id.header_image);
        playlistTag = findViewById(R.id.list_tag);
        albumsContainer = findViewById(R.id.albums_container);
        allAlbumsContainer = findViewById(R.id.all_albums_container);
        allAlbumsImage = findViewById(R.id.all_albums_icon);
        allAlbums = findViewById(R.id.all_albums);
        albumsTitle = findViewById(R.id.albums_title);
        allAlbumsPill = findViewById(R.id.all_albums_inner_container);
        headerInfoArtist = findViewById(R.id.header_info_artist);
        albumsRecycler = findViewById(R.id.albums_recycler);

        // Styles the pills and the hero title once at creation. initViewData styles them again on
        // every call, so palette changes are picked up.
        decideAllAlbumsLayout();


        View.OnClickListener albumsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no single album is chosen, so the artist page is reloaded listing all
                // of the artist's albums. The cast assumes the context is the Main activity.
                Constants.currentlySelectedAlbumInArtist = -1;
                ((Main) getContext()).artistsPage.setArtistListAdapter(Constants.currentlySelectedArtist, Constants.currentlySelectedAlbumInArtist, true);
            }
        };
        allAlbums.setOnClickListener(albumsClickListener);
        // allAlbumsContainer is null-checked here while allAlbums is not, so the layout may omit
        // the container.
        if (allAlbumsContainer != null) {
            allAlbumsContainer.setOnClickListener(albumsClickListener);
        }

        playAllList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flow: resolve the songs and stop on null or empty, publish them as the current
                // and playing list, record the fragment kind, persist folder details, clear any
                // selected song, log analytics, then play. Persistence and analytics have their
                // own try blocks, so a failure there does not stop playback.
                try {
                    LinkedList<String> headerSongs = resolveSongs();
                    if (headerSongs == null || headerSongs.isEmpty())
                        return;
                    currentSongsList = headerSongs;

                    Constants.whichFragment = resolveKind();
                    try {
                        // Only folder lists persist their kind and folder path, under
                        // "which_fragment" and "playing_folder_path" in localDataBase.
                        if (Constants.whichFragment == (Constants.TYPE_FRAGMENT.FOLDERS.getValue())) {
                            localDataBase.putInt("which_fragment", Constants.whichFragment);
                            if (Constants.currentFolder != null) {
                                localDataBase.putString("playing_folder_path", Constants.currentFolder.getPath());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // playingSongsList and currentSongsList now refer to the same LinkedList
                    // object as headerSongs. Playback starts from index 0 of that list.
                    playingSongsList = currentSongsList;
                    Constants.selectedSongToPlay = null;
                    try {
                        AnalyticsHelper.logPlayAll(getContext(), resolveKind(), false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // shuffleEvent runs only when shuffle mode is already on, and it runs before
                    // the first song is chosen.
                    if (isShuffle) {
                        MusicEventsManager.shuffleEvent(getContext(), true);
                    }
                    MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(playingSongsList.get(0)), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        shuffleAllList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    LinkedList<String> headerSongs = resolveSongs();
                    if (headerSongs == null || headerSongs.isEmpty())
                        return;

                    currentSongsList = headerSongs;

                    Constants.whichFragment = resolveKind();
                    try {
                        if (Constants.whichFragment == (Constants.TYPE_FRAGMENT.FOLDERS.getValue())) {
                            localDataBase.putInt("which_fragment", Constants.whichFragment);
                            if (Constants.currentFolder != null) {
                                localDataBase.putString("playing_folder_path", Constants.currentFolder.getPath());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    playingSongsList = currentSongsList;
                    Constants.selectedSongToPlay = null;
                    try {
                        AnalyticsHelper.logPlayAll(getContext(), resolveKind(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike play-all, this clears isShuffle and then calls shuffleEvent(true) on
                    // every tap, before a song is chosen from songsShuffle.
                    isShuffle = false;
                    MusicEventsManager.shuffleEvent(getContext(), true);
                    // Starts at the middle index of songsShuffle, computed by integer division.
                    // Nine ids give index 4 and ten ids give index 5. An empty list makes get
                    // throw, and the outer catch swallows the exception, so nothing plays.
                    MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(songsShuffle.get(songsShuffle.size() / 2)), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A tap on the bio opens the artist bio popup when a non-blank artist is selected.
        // Otherwise it clicks the toggle view. The toggle is also used as the fallback when the
        // popup throws.
        expandableTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected artist the text just toggles.
                try {
                    String artistName = Constants.currentlySelectedArtist;
                    if (artistName != null && artistName.trim().length() > 0) {
                        AlertHelper.showArtistBioPopup(getContext(), artistName, false);
                    } else {
                        expandableTextView.getToggleView().performClick();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        expandableTextView.getToggleView().performClick();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        // The wrapper reads sortClickListener at tap time, so the listener can be replaced later
        // without touching the icon.
        if (sortHeader != null) {
            sortHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortClickListener != null) {
                        sortClickListener.onClick(v);
                    }
                }
            });
        }
    }

    public void setSongsSource(HeaderSongsSource source) {
        this.songsSource = source;
    }

    public void setSortClickListener(OnClickListener listener) {
        this.sortClickListener = listener;
    }

    /**
     * The fallback casts the context to Main. A different context throws ClassCastException, and
     * the click handlers catch it. initViewData falls back to MusicService.currentSongsList
     * instead of this list.
     */
    private LinkedList<String> resolveSongs() {
        if (songsSource != null) {
            return songsSource.getHeaderSongs();
        }
        return ((Main) getContext()).innerContainerView.localSongsList;
    }

    private int resolveKind() {
        if (songsSource != null) {
            return songsSource.getHeaderFragmentKind();
        }
        return ((Main) getContext()).innerContainerView.tempWhichFragment;
    }

    /**
     * Main entry for filling the header. The kind chooses one of five branches. Shared steps run
     * first: styling, count, visibility resets, sort icon and a default cover. The title mirror
     * runs last. The outer try means a failure partway, such as a null song list, leaves the rest
     * of the header as it was.
     */
    public void initViewData(int kind, final AdvancedArrayAdapter adapter) {
        try {
            Log.d(TAG, "initViewData: " + kind);
            lastHeaderKind = kind;
            decideAllAlbumsDesign();
            decideSubTitleDesign();

            // Header data reads from the songs source when one is set,
            // otherwise from the service's current songs list.
            LinkedList<String> headerSongs = songsSource != null ? songsSource.getHeaderSongs() : MusicService.currentSongsList;
            // The count reads " (N)", so twelve songs show " (12)". A null headerSongs throws
            // here, and everything below is skipped.
            count.setText(" (" + headerSongs.size() + ")");
            try {
                // A second count view is looked up by id. A missing view makes setText throw, and
                // this inner catch contains that.
                TextView dummy = findViewById(R.id.dummy_count);
                dummy.setText(" (" + headerSongs.size() + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // For the five inner kinds the count becomes INVISIBLE, which keeps its layout
                // space; any other kind shows it.
                boolean clickable = kind == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue() || kind == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()
                        || kind == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue() || kind == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()
                        || kind == Constants.TYPE_FRAGMENT.FOLDERS.getValue();
                count.setVisibility(clickable ? INVISIBLE : VISIBLE);
                // Every call starts with the artist line hidden and lastInfoBarArtist cleared.
                // Late results from a previous header's lookups then fail their name check.
                headerInfoArtist.setVisibility(GONE);
                lastInfoBarArtist = null;
                if (kind != Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                    viewedArtist = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (sortHeader != null) {
                    // The sort icon appears only for folders that have a listener. It is tinted
                    // white when "main_theme_color" is 0 and black otherwise.
                    boolean showSort = kind == Constants.TYPE_FRAGMENT.FOLDERS.getValue() && sortClickListener != null;
                    sortHeader.setVisibility(showSort ? VISIBLE : GONE);
                    if (showSort) {
                        sortHeader.setColorFilter(localDataBase.getInt("main_theme_color") == 0 ? Color.WHITE : Color.BLACK);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Blends primaryColor 75% toward white. A pure black primary gives 191 in each
            // channel, which is 0xFFBFBFBF, used for title prefixes.
            int titleColor = ColorUtils.blendARGB(primaryColor, Color.WHITE, 0.75f);

            try {
                ((View) expandableTextView.getParent()).setVisibility(GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The first song's cover is the default for every kind except artist, which loads its
            // own art later. The genre and playlist branches then replace it.
            if (!headerSongs.isEmpty() && kind != Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                setViewAlbumCover(ArrayHelper.getSongFromId(headerSongs.get(0)));
            }

            // Genre art is keyed by the file's lastModified time, so a file replaced at the same
            // path does not come back from Glide's cache. The clear call cancels any earlier
            // request on the view before the new load.
            if (kind == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                try {
                    String genrePath = GenreArtHelper.getArtPath(getContext(), Constants.currentlySelectedGenre);
                    if (genrePath != null) {
                        Glide.with(getContext()).clear(headerImage);
                        Glide.with(getContext())
                                .load(genrePath)
                                .signature(new ObjectKey(new File(genrePath).lastModified()))
                                .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, genrePath))
                                .dontAnimate()
                                .centerCrop()
                                .error(R.drawable.img_2)
                                .into(headerImage);
                        headerImage.clearColorFilter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (kind == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                try {
                    // The album info bar shows the first item's artist and skips the album count.
                    // If this fails, for example because the adapter is empty, the whole albums
                    // container is hidden.
                    showSongsInfoBar(adapter.getItem(0).getArtist(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    albumsContainer.setVisibility(GONE);
                }
                try {
                    SpannableString spannableString = new SpannableString(getStringByVersion(R.string.album_title) + " " + AlbumInfoHelper.getDisplayName(getContext(), adapter.getItem(0).getAlbum()));
                    // Only the prefix is coloured. For a six-character prefix the span covers
                    // indices 0 to 6, and the album name keeps the view's text colour.
                    spannableString.setSpan(new ForegroundColorSpan(titleColor), 0, getStringByVersion(R.string.album_title).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (kind == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                // An album chosen inside the artist (id above -1) shows that album's title;
                // otherwise the "play all albums" text is shown entirely in white.
                if (Constants.currentlySelectedAlbumInArtist > -1) {
                    try {
                        SpannableString spannableString = new SpannableString(getStringByVersion(R.string.album_title) + " " + AlbumInfoHelper.getDisplayName(getContext(), adapter.getItem(0).getAlbum()));
                        spannableString.setSpan(new ForegroundColorSpan(titleColor), 0, getStringByVersion(R.string.album_title).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        SpannableString spannableString = new SpannableString(getStringByVersion(R.string.play_all_albums));
                        spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, getStringByVersion(R.string.play_all_albums).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(spannableString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Remember the artist viewed at open time, falling back to
                    // the first song's artist when none is selected.
                    viewedArtist = Constants.currentlySelectedArtist;
                    if ((viewedArtist == null || viewedArtist.length() == 0) && adapter != null && adapter.getItem(0) != null) {
                        viewedArtist = ListHeaderLogic.resolveViewedArtist(viewedArtist, adapter.getItem(0).getArtist());
                    }
                    // The resolved artist is written back to the global selection. The cover
                    // lookup and the all-albums click that follow then use the same artist.
                    if (viewedArtist != null && viewedArtist.length() > 0) {
                        Constants.currentlySelectedArtist = viewedArtist;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The artist view shows the albums row and the all-albums pill. The
                    // song-centric info bars below hide both again.
                    albumsRecycler.setVisibility(VISIBLE);
                    if (allAlbumsPill != null) {
                        allAlbumsPill.setVisibility(VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Must run after viewedArtist is resolved, because the albums row and the artist
                // line are both derived from it.
                showExtraAlbumsRecycler();
                decideInfoBarArtist(viewedArtist);
                try {
                    setViewAlbumCoverFromArtist();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (kind == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                try {
                    // Genres and playlists count distinct albums. They use the selected song's
                    // artist when that song is in the list, otherwise the first song's artist.
                    showSongsInfoBar(resolveSelectedSongArtistName(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    albumsContainer.setVisibility(View.GONE);
                }
                try {
                    SpannableString spannableString = new SpannableString(getStringByVersion(R.string.genre_title) + " " + adapter.getItem(0).getGenre());
                    spannableString.setSpan(new ForegroundColorSpan(titleColor), 0, getStringByVersion(R.string.genre_title).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(spannableString);
                } catch (Exception e) {
                    try {
                        // Falls back to the globally selected genre name when the adapter has no
                        // first item.
                        SpannableString spannableString = new SpannableString(getStringByVersion(R.string.genre_title) + " " + Constants.currentlySelectedGenre);
                        spannableString.setSpan(new ForegroundColorSpan(titleColor), 0, getStringByVersion(R.string.genre_title).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(spannableString);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            } else if (kind == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                try {
                    showSongsInfoBar(resolveSelectedSongArtistName(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    albumsContainer.setVisibility(GONE);
                }
                try {
                    String title_tree = currentlySelectedPlayList.getName();
                    SpannableString spannableString;
                    // title_length decides how much is coloured. For the favourites, recents and
                    // play-next ids the whole upper-cased name is coloured. For other playlists
                    // only the prefix is coloured, so with a nine-character prefix the span is 0
                    // to 9 of "prefix name".
                    int title_length = title_tree.length();
                    if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                        title_tree = getContext().getString(R.string.favourites).toUpperCase();
                        spannableString = new SpannableString(title_tree);
                        title_length = title_tree.length();

                    } else if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                        title_tree = getContext().getString(R.string.recent_playlist).toUpperCase();
                        spannableString = new SpannableString(title_tree);
                        title_length = title_tree.length();

                    } else if (Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                        title_tree = getContext().getString(R.string.play_next_playlist).toUpperCase();
                        spannableString = new SpannableString(title_tree);
                        title_length = title_tree.length();
                    } else {
                        title_tree = getStringByVersion(R.string.playlist_title) + " " + title_tree;
                        spannableString = new SpannableString(title_tree);
                        title_length = getStringByVersion(R.string.playlist_title).length();
                    }
                    spannableString.setSpan(new ForegroundColorSpan(titleColor), 0, title_length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                    title.setText(currentlySelectedPlayList.getName());
                }
                try {
                    // Passing null makes the cover come from custom playlist art, a built-in
                    // playlist icon, or the default image.
                    setViewAlbumCoverFromBitmap(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The type tag appears only for playlists whose type is not "REGULAR" and
                    // whose id is not one of the three built-in ids; it shows the raw type string.
                    if (!currentlySelectedPlayList.getPlaylistType().equals("REGULAR")
                            && !currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())) &&
                            !currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())) &&
                            !currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                        playlistTag.setVisibility(VISIBLE);
                        playlistTag.setText(currentlySelectedPlayList.getPlaylistType());
                        playlistTag.setVisibility(VISIBLE);
                    } else {
                        playlistTag.setVisibility(GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (kind == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
                try {
                    playlistTag.setVisibility(GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no current folder the title is empty, and the info bar then receives an
                // empty name, which hides the artist line.
                String folderName = "";
                try {
                    if (Constants.currentFolder != null) {
                        folderName = Constants.currentFolder.getName();
                    }
                    SpannableString spannableString = new SpannableString(folderName);
                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, folderName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    showFolderInfoBar(folderName, headerSongs.size());
                } catch (Exception e) {
                    e.printStackTrace();
                    albumsContainer.setVisibility(GONE);
                }
            }

            try {
                // Runs after every branch, because the mirror copies whatever text the branch put
                // in title.
                mirrorTitleToHeader();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text of the list title, or null when the title view is missing.
     */
    public CharSequence getListTitle() {
        return title != null ? title.getText() : null;
    }

    /** Locale used to split the title prefixes: the system locale for the
     *  listed languages, ROOT otherwise.
     */
    private Locale stringsLocale() {
        try {
            Locale sys = getResources().getConfiguration().getLocales().get(0);
            // Hebrew is listed under both "iw" and "he" because Java has reported it with the
            // legacy "iw" code.
            switch (sys.getLanguage()) {
                case "iw": case "he": case "fa": case "ru": case "bg":
                case "fr": case "de": case "it": case "es": case "pl":
                    return sys;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Locale.ROOT;
    }

    /** Mirror the list title to headerTitle in portrait: the prefix, if any,
     *  as a small muted eyebrow, then the name. Hidden otherwise.
     */
    private void mirrorTitleToHeader() {
        // Portrait only. The code takes parts[0] from HeroTitle.split as the matched prefix (empty
        // when none matched) and parts[1] as the remaining name. It also runs from
        // onConfigurationChanged, because rotation does not re-run initViewData.
        try {
            if (headerTitle == null) return;
            boolean portrait = MusicPlayingHelper.getScreenOrientation(
                    new WeakReference<>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT;
            CharSequence repeatingTitle =
                    title != null ? title.getText() : null;
            if (portrait
                    && repeatingTitle != null && repeatingTitle.length() > 0) {
                String[] parts = HeroTitle.split(repeatingTitle.toString(),
                        new String[]{
                                getStringByVersion(R.string.playlist_title),
                                getStringByVersion(R.string.album_title),
                                getStringByVersion(R.string.artist_title),
                                getStringByVersion(R.string.genre_title)},
                        stringsLocale());
                // The spans are set before the name is appended, and they are exclusive at both
                // ends, so text appended later does not inherit the smaller, muted and widened
                // style.
                SpannableStringBuilder merged = new SpannableStringBuilder();
                if (!parts[0].isEmpty()) {
                    merged.append(parts[0]);
                    // smaller, muted and slightly widened prefix
                    merged.setSpan(new RelativeSizeSpan(0.62f),
                            0, merged.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // 0xD9FFFFFF is white at alpha 217 of 255, about 85% opaque.
                    merged.setSpan(new ForegroundColorSpan(0xD9FFFFFF),
                            0, merged.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    merged.setSpan(new ScaleXSpan(1.08f),
                            0, merged.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    merged.append("  ");
                }
                merged.append(parts[1]);
                headerTitle.setText(merged);
                headerTitle.setVisibility(VISIBLE);
            } else {
                // Landscape or an empty title hides the mirror instead of leaving stale text.
                headerTitle.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Rotation happens without re-running initViewData; re-evaluate the mirror. */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mirrorTitleToHeader();
    }

    public void decideSubTitleDesign() {
        // A primaryColor of 0 leaves the title background untouched. Otherwise a rounded stroked
        // drawable is tinted with primaryBottomColor blended 65% toward black.
        if (primaryColor != 0) {
            Drawable drawable = DrawableCompat.wrap(
                    ContextCompat.getDrawable(getContext(), R.drawable.gray_rounded_stroked));
            int color = ColorUtils.blendARGB(primaryBottomColor, Color.BLACK, 0.65f);
            DrawableCompat.setTint(drawable, color);
            title.setBackground(drawable);
        }
    }

    /**
     * Wrapper that swallows any styling exception. It is called from init and at the start of
     * every initViewData.
     */
    public void decideAllAlbumsDesign() {
        try {
            applyHeaderDesign();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles the play and shuffle pills, the hero title and the scrim over
     * the header artwork.
     */
    private void applyHeaderDesign() {
        // Play gets the palette's media colour with its matching label colour and no start margin.
        // Shuffle gets a translucent black pill (alpha 0x8C) with white text, 8dp away from it.
        DesignPalette p = Design.palette();
        stylePill(playAllList,
                Design.pill(getContext(), p.media),
                p.onMedia, R.drawable.ms_play_arrow_fill, 0);
        stylePill(shuffleAllList, Design.pill(
                getContext(), 0x8C000000), 0xFFFFFFFF,
                R.drawable.ms_shuffle, 8);
        if (headerTitle != null) {
            headerTitle.setBackgroundTintList(null);
            headerTitle.setBackground(null);
            headerTitle.setTypeface(Design.bold());
            headerTitle.setTextSize(18);
            headerTitle.setTextColor(0xFFFFFFFF);
            headerTitle.setMaxLines(1);
            headerTitle.setLetterSpacing(0.01f);
            // drop shadow keeps the title legible over any artwork
            float d = getResources().getDisplayMetrics().density;
            headerTitle.setShadowLayer(6f * d, 0f, 1.5f * d, 0xCC000000);
            headerTitle.setPadding((int) (10 * d), (int) (4 * d),
                    (int) (10 * d), (int) (8 * d));
        }
        if (headerImage != null) {
            // top-to-bottom dark scrim with rounded top corners
            float artRadius = getResources().getDimension(R.dimen.padding_large);
            // Colour stops run from dark at the top, through lighter, to fully clear at two
            // thirds, then slightly dark at the bottom. The radii array holds x,y pairs for
            // top-left, top-right, bottom-right and bottom-left, so only the top corners are
            // rounded.
            GradientDrawable ombre = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xA6000000, 0x33000000, 0, 0x40000000});
            ombre.setCornerRadii(new float[]{
                    artRadius, artRadius, artRadius, artRadius,
                    0f, 0f, 0f, 0f});
            headerImage.setForeground(ombre);
        }
    }

    /**
     * Pill button: given background and label colour, tinted leading icon,
     * 40dp min height, medium 14sp label and a start margin in dp.
     */
    private void stylePill(CustomButton b, Drawable bg, int fg, int icon, int startMarginDp) {
        // A null button is skipped. The tint list is cleared before the background is set, so a
        // theme tint cannot recolour the supplied pill. Both the TextView and View minimum heights
        // are set to the same value.
        if (b == null) return;
        b.setBackgroundTintList(null);
        b.setBackground(bg);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(b, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
        b.setAllCaps(false);
        b.setLetterSpacing(0f);
        b.setTextSize(14);
        b.setTypeface(Design.medium());
        b.setTextColor(fg);
        b.setMinHeight(Design.dpi(getContext(), 40));
        b.setMinimumHeight(Design.dpi(getContext(), 40));
        int padEnd = Design.dpi(getContext(), 18);
        b.setPaddingRelative(Design.dpi(getContext(), 14), 0, padEnd, 0);
        b.setCompoundDrawablePadding(Design.dpi(getContext(), 6));
        Drawable d = ContextCompat.getDrawable(getContext(), icon);
        if (d != null) {
            // mutate gives this button its own drawable state, so tinting does not recolour other
            // users of the same resource.
            d = d.mutate();
            d.setTint(fg);
            // setBounds is needed because setCompoundDrawablesRelative uses the drawable's
            // existing bounds. The icon is a square one unit larger than the end padding: if
            // Design.dpi returns 36 for 18, the icon is 38 by 38.
            int ic = padEnd + 2;
            d.setBounds(0, 0, ic, ic);
        }
        b.setCompoundDrawablesRelative(d, null, null, null);
        ViewGroup.LayoutParams lp = b.getLayoutParams();
        // The start margin is applied only when the parent gives margin layout params. Setting the
        // params back makes the change take effect.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMarginStart(
                    Design.dpi(getContext(), startMarginDp));
            b.setLayoutParams(lp);
        }
    }

    /**
     * Same guarded styling as decideAllAlbumsDesign, called once from init.
     */
    private void decideAllAlbumsLayout() {
        try {
            decideAllAlbumsDesign();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null song loads the default image and tints it with primaryColor. Otherwise a local
     * album-art file wins over the song's own art model and is cache-keyed by its modification
     * time. clearColorFilter then removes any tint left from the default state.
     */
    public void setViewAlbumCover(final Song selectedItem) {
        Log.d(TAG, "setViewAlbumCover");
        headerImage.setVisibility(VISIBLE);
        if (selectedItem == null) {
            int defaultRes = R.drawable.img_2;
            try {
                Glide.with(getContext())
                        .load(defaultRes)
                        .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, defaultRes))
                        .centerCrop()
                        .into(headerImage);

                headerImage.setColorFilter(primaryColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Object model = selectedItem.getAlbumArtForDisplay(true);
                String localArt = AlbumInfoHelper.getArtPath(getContext(), selectedItem.getAlbum());
                if (localArt != null) {
                    model = localArt;
                }
                // Clearing first cancels any pending request on the view, so an older load cannot
                // land after this one.
                Glide.with(getContext()).clear(headerImage);
                if (localArt != null) {
                    Glide.with(getContext())
                            .load(model)
                            .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, model))
                            .signature(new ObjectKey(new File(localArt).lastModified()))
                            .centerCrop()
                            .error(R.drawable.img_2)
                            .into(headerImage);
                } else {
                    Glide.with(getContext())
                            .load(model)
                            .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, model))
                            .centerCrop()
                            .error(R.drawable.img_2)
                            .into(headerImage);
                }
                headerImage.clearColorFilter();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * extras holds an image model at [0] and bio text at [1], as the log lines use them. The
     * extras path is taken only when no album is selected within the artist. Otherwise, or when
     * extras are null, both images come from the first song of currentSongsList.
     */
    public void setViewAlbumCoverFromArtist() {

        try {
            Log.d(TAG, "setViewAlbumCoverFromArtist: " + currentlySelectedArtist);
            headerImage.setVisibility(VISIBLE);
            if (allAlbumsImage != null) {
                allAlbumsImage.setVisibility(VISIBLE);
            }
            String[] extras = new String[2];
            boolean extrasExists = false;
            try {
                extras = SongsMetaDataHelper.getArtistImageExtras(currentlySelectedArtist);
                if (extras != null) {
                    extrasExists = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "setViewAlbumCoverFromArtist extrasExists: " + extrasExists);
            if (extrasExists && extras != null
                    && Constants.currentlySelectedAlbumInArtist == -1) {
                Log.d(TAG, "setViewAlbumCoverFromArtist: " + extras[0]);
                Log.d(TAG, "setViewAlbumCoverFromArtist bio: " + extras[1]);

                if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>(((Main) getContext()))) == Configuration.ORIENTATION_PORTRAIT) {
                    // An artist with no bio (blank or "No Bio") gets no empty bio box.
                    boolean hasBio = extras[1] != null && extras[1].trim().length() > 0 && !extras[1].equalsIgnoreCase("No Bio");
                    ((View) expandableTextView.getParent()).setVisibility(hasBio ? VISIBLE : GONE);
                    try {
                        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_bottom_rounded));
                        // The bio box tint blends primaryColor halfway toward black when
                        // "main_theme_color" is 0, and toward white otherwise.
                        int color = ColorUtils.blendARGB(primaryColor, localDataBase.getInt("main_theme_color") == 0 ? Color.BLACK : Color.WHITE, 0.5f);
                        DrawableCompat.setTint(drawable, color);
                        ((View) expandableTextView.getParent()).setBackground(drawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    expandableTextView.setText(Html.fromHtml(extras[1]));
                    // If the text is not collapsed, the toggle is clicked once, 200 ms later
                    // through this view's handler, so the new bio is not left expanded.
                    if (!expandableTextView.isCollapsed()) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    expandableTextView.getToggleView().performClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200);
                    }
                }
                try {
                    // The extras image goes into both the hero and the small all-albums icon, each
                    // with its own Glide option set.
                    if (extras[0] != null && extras[0].length() > 0) {
                        Log.d(TAG, "setViewAlbumCoverFromArtist from extra: " + extras[0]);
                        Glide.with(getContext()).clear(headerImage);
                        Glide.with(getContext())
                                .load(extras[0])
                                .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, extras[0]))
                                .centerCrop()
                                .into(headerImage);
                        Glide.with(getContext()).clear(allAlbumsImage);
                        Glide.with(getContext())
                                .load(extras[0])
                                .apply(ImageQualityHelper.tinyCoverOptions(getContext(), allAlbumsImage, extras[0]))
                                .centerCrop()
                                .into(allAlbumsImage);
                        headerImage.clearColorFilter();
                    } else {
                        // The extras exist but have no image, so the first current song's art is
                        // used. The hero falls back to img_2 and the icon to default_thumb on
                        // error.
                        Object model = ArrayHelper.getSongFromId(currentSongsList.get(0)).getAlbumArtForDisplay(true);
                        Log.d(TAG, "setViewAlbumCoverFromArtist" + model);
                        Glide.with(getContext()).clear(headerImage);
                        Glide.with(getContext())
                                .load(model)
                                .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, model))
                                .centerCrop()
                                .error(R.drawable.img_2)
                                .into(headerImage);

                        Glide.with(getContext()).clear(allAlbumsImage);
                        Glide.with(getContext())
                                .load(model)
                                .apply(ImageQualityHelper.tinyCoverOptions(getContext(), allAlbumsImage, model))
                                .centerCrop()
                                .error(R.drawable.default_thumb)
                                .into(allAlbumsImage);
                        headerImage.clearColorFilter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                try {
                    // This path's hero error image is radio_banner, unlike the img_2 used
                    // elsewhere.
                    Object model = ArrayHelper.getSongFromId(currentSongsList.get(0)).getAlbumArtForDisplay(true);
                    Log.d(TAG, "setViewAlbumCoverFromArtist: " + model);
                    Glide.with(getContext()).clear(headerImage);
                    Glide.with(getContext())
                            .load(model)
                            .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, model))
                            .centerCrop()
                            .error(R.drawable.radio_banner)
                            .into(headerImage);

                    Glide.with(getContext()).clear(allAlbumsImage);
                    Glide.with(getContext())
                            .load(model)
                            .apply(ImageQualityHelper.tinyCoverOptions(getContext(), allAlbumsImage, model))
                            .centerCrop()
                            .error(R.drawable.default_thumb)
                            .into(allAlbumsImage);
                    headerImage.clearColorFilter();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Bytes are loaded directly when given. With null the order is: a saved playlist art file,
     * then the play-next icon and then the favourites icon (both tinted with primaryColor), then
     * the untinted default image.
     */
    public void setViewAlbumCoverFromBitmap(byte[] data) {
        Log.d(TAG, "try setViewAlbumCoverFromBitmap");
        try {
            if (data != null) {
                Log.d(TAG, "setViewAlbumCoverFromBitmap - " + data.length);
                headerImage.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.transparent));
                Glide.with(getContext()).clear(headerImage);
                Glide.with(getContext())
                        .load(data)
                        .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, data))
                        .dontAnimate()
                        .centerCrop()
                        .error(R.drawable.img_2)
                        .into(headerImage);
                headerImage.clearColorFilter();
            } else {
                String playlistArt = null;
                // The art lookup has its own try, so a failure there falls through to the icon or
                // default branches.
                try {
                    if (Constants.currentlySelectedPlayList != null) {
                        playlistArt = PlaylistArtHelper.getArtPath(getContext(),
                                Constants.currentlySelectedPlayList.getId(),
                                Constants.currentlySelectedPlayList.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (playlistArt != null) {
                    Log.d(TAG, "setViewAlbumCoverFromBitmap playlist cover " + playlistArt);
                    Glide.with(getContext()).clear(headerImage);
                    Glide.with(getContext())
                            .load(playlistArt)
                            .signature(new ObjectKey(new File(playlistArt).lastModified()))
                            .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, playlistArt))
                            .dontAnimate()
                            .centerCrop()
                            .error(R.drawable.img_2)
                            .into(headerImage);
                    headerImage.clearColorFilter();
                } else if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                    Log.d(TAG, "setViewAlbumCoverFromBitmap play next");
                    Glide.with(getContext()).clear(headerImage);
                    Glide.with(getContext())
                            .load(R.drawable.ic_queue_multiple)
                            .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, R.drawable.ic_queue_multiple))
                            .dontAnimate()
                            .centerCrop()
                            .into(headerImage);
                    headerImage.setColorFilter(primaryColor);
                } else if (Constants.currentlySelectedPlayList != null && Constants.currentlySelectedPlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                    Log.d(TAG, "setViewAlbumCoverFromBitmap favorites");
                    Glide.with(getContext()).clear(headerImage);
                    Glide.with(getContext())
                            .load(R.drawable.ic_favorites_big)
                            .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, R.drawable.ic_favorites_big))
                            .dontAnimate()
                            .centerCrop()
                            .into(headerImage);
                    headerImage.setColorFilter(primaryColor);
                } else {
                    Log.d(TAG, "setViewAlbumCoverFromBitmap default");
                    Glide.with(getContext()).clear(headerImage);
                    Glide.with(getContext())
                            .load(R.drawable.img_2)
                            .apply(ImageQualityHelper.headerCoverOptions(getContext(), headerImage, R.drawable.img_2))
                            .dontAnimate()
                            .centerCrop()
                            .into(headerImage);
                    headerImage.clearColorFilter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void setExtraViewContainer(ExtraViewContainer container) {
        this.extraViewContainer = container;
    }

    /**
     * Builds or refreshes the horizontal albums row for the viewed artist. A blank key hides the
     * row. A matching cached list is refreshed in place, and a full rebuild follows only if that
     * refresh cannot scroll to the selected album.
     */
    public void showExtraAlbumsRecycler() {
        try {
            String artistKey = ListHeaderLogic.chipArtistKey(viewedArtist,
                    currentlySelectedArtist);
            if (ListHeaderLogic.shouldHideChips(artistKey)) {
                // No artist to derive the albums row from: hide it.
                Log.d(TAG, "showExtraAlbumsRecycler: no viewed artist, hiding chips");
                albumsContainer.setVisibility(GONE);
                return;
            }

            LinkedList<String> newList = null;
            try {
                if (songsList != null) {
                    //calculate albums list
                    newList = ArrayHelper.createArtistAlbumGridList(artistKey);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The fast path needs the stored list to be non-empty, to begin with a song by this
            // artist, and to equal the freshly computed list. After hide() albumsList is null, so
            // a rebuild is forced.
            if (albumsList != null && !albumsList.isEmpty() && ArrayHelper.getSongFromId(albumsList.get(0)).getArtist().equals(artistKey) && albumsList.equals(newList)) {
                Log.d(TAG, "same artist - " + artistKey);
                albumsContainer.setVisibility(VISIBLE);
                updateAlbumsSectionTitle(albumsList.size());
                ((Main) getContext()).getInnerContainerView().songListAdapter.notifyDataSetChanged();
                albumListAdapter.notifyDataSetChanged();
                // When no selected album is found in the row, scrollToAlbum returns false, and
                // execution falls through to rebuild the adapter.
                if (scrollToAlbum()) {
                    return;
                }
            }

            if (songsList != null) {
                albumsContainer.setVisibility(VISIBLE);
                Log.d(TAG, "setArtistAlbumGridAdapter - " + Constants.currentlySelectedAlbumInArtist);

                // The list is recomputed if the first attempt threw or was skipped.
                if (newList == null) {
                    newList = ArrayHelper.createArtistAlbumGridList(artistKey);
                }
                albumsList = newList;
                // An artist with no albums sends the UI back to the artists list instead of
                // showing an empty row.
                if (albumsList.isEmpty()) {
                    Log.d(TAG, "hide from inside");
                    //no albums: go back to the artists list
                    PlayerUiHelper.setArtists(getContext(), Constants.TYPE_FRAGMENT.ARTISTS.getValue());
                    return;
                }
                updateAlbumsSectionTitle(albumsList.size());
                albumListAdapter = new AlbumGridAdapter(getContext(), this, R.layout.item_song_tile, albumsList, true);

                // A null item animator means the notifyItemChanged call in scrollToAlbum redraws
                // the tile without a change animation.
                albumsRecycler.setItemAnimator(null);
                albumsRecycler.setLayoutManager(new RecyclerContainer.WrapContentLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                albumsRecycler.setAdapter(albumListAdapter);
                scrollToAlbum();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Section label above the albums row: "ALBUMS · 3", followed by
     * " · SONGS · 9" when the current songs list is not empty.
     * Hidden when there are no albums.
     */
    private void updateAlbumsSectionTitle(int albumCount) {
        // The song count comes from MusicService.currentSongsList, not from the header's songs
        // source. With three albums and nine songs the label has the form "ALBUMS · 3 · SONGS ·
        // 9". A count of zero or less hides the title.
        try {
            if (albumsTitle == null) return;
            if (albumCount <= 0) {
                albumsTitle.setVisibility(GONE);
                return;
            }
            String label = getContext().getString(R.string.header_album).toUpperCase() + " · " + albumCount;
            try {
                if (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty()) {
                    label += " · " + getContext().getString(R.string.songs).toUpperCase() + " · " + MusicService.currentSongsList.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            albumsTitle.setText(label);
            albumsTitle.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Info bar for the song-centric inner views: album and song counts, with
     * the artist name on its own line below. The album count is only taken
     * when asked for.
     */
    private void showSongsInfoBar(String artist, boolean showAlbumCount) {
        // Reuses the albums container as a text bar, with the row and the pill hidden. The song
        // count comes from MusicService.currentSongsList, and the album count stays 0 unless
        // requested.
        try {
            albumsContainer.setVisibility(VISIBLE);
            albumsRecycler.setVisibility(GONE);
            if (allAlbumsPill != null) {
                allAlbumsPill.setVisibility(GONE);
            }
            int songCount = 0;
            try {
                if (MusicService.currentSongsList != null) {
                    songCount = MusicService.currentSongsList.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int albumCount = 0;
            try {
                albumCount = showAlbumCount ? countDistinctAlbums() : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            albumsTitle.setText(ListHeaderLogic.infoBarCountsLabel(
                    getContext().getString(R.string.header_album), albumCount,
                    getContext().getString(R.string.songs), songCount));
            albumsTitle.setVisibility(VISIBLE);
            decideInfoBarArtist(artist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Info bar for the folders inner view: song count, with the folder name
     * on its own line below.
     */
    private void showFolderInfoBar(final String folderName, int songCount) {
        // The folder name goes on the artist line with no cache lookup, so it is never made
        // clickable. Setting lastInfoBarArtist makes any artist lookup still in flight fail its
        // name check.
        try {
            albumsContainer.setVisibility(VISIBLE);
            albumsRecycler.setVisibility(GONE);
            if (allAlbumsPill != null) {
                allAlbumsPill.setVisibility(GONE);
            }
            albumsTitle.setText(ListHeaderLogic.infoBarCountsLabel(
                    getContext().getString(R.string.header_album), 0,
                    getContext().getString(R.string.songs), songCount));
            albumsTitle.setVisibility(VISIBLE);
            // pending artist lookups no longer match this line
            lastInfoBarArtist = folderName;
            post(new Runnable() {
                @Override
                public void run() {
                    setInfoBarArtist(folderName, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Number of distinct albums in the current songs list; ids that fail to
     *  resolve are skipped. */
    private int countDistinctAlbums() {
        // Ids that throw during resolution are left out, and ListHeaderLogic decides distinctness.
        // For example, five ids where one fails and the rest span two albums should give 2.
        try {
            if (MusicService.currentSongsList == null || MusicService.currentSongsList.isEmpty()) {
                return 0;
            }
            List<Song> songs = new ArrayList<>();
            for (String id : MusicService.currentSongsList) {
                try {
                    songs.add(ArrayHelper.getSongFromId(id));
                } catch (Exception ignored) {
                }
            }
            return ListHeaderLogic.countDistinctAlbums(songs);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Shows the artist line as plain text right away, then makes it
     * clickable once cached artist extras are found for it. The cache is
     * checked off the main thread and only applied if the line still shows
     * the same artist.
     */
    private void decideInfoBarArtist(final String artistName) {
        // Three steps: record the name, post the plain-text line, then check the cache on a pool
        // thread and post a clickable version. The posted result applies only if lastInfoBarArtist
        // still equals this name. If artist A's lookup finishes after B was requested, A's result
        // is dropped.
        try {
            lastInfoBarArtist = artistName;
            post(new Runnable() {
                @Override
                public void run() {
                    setInfoBarArtist(artistName, false);
                }
            });
            // A blank name still gets the posted call, which hides the line, but it skips the
            // background lookup.
            if (artistName == null || artistName.trim().length() == 0) {
                return;
            }
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    boolean hasExtras;
                    try {
                        hasExtras = ArtistArtFetcher.getCachedArtistExtras(getContext(), artistName) != null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (!hasExtras) {
                        return;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (artistName.equals(lastInfoBarArtist)) {
                                setInfoBarArtist(artistName, true);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clickable lines are tinted primaryColor blended 60% toward white, or plain white when
     * primaryColor is 0, and open the bio popup. Plain lines use the light background colour.
     */
    private void setInfoBarArtist(final String artistName, boolean clickable) {
        try {
            if (headerInfoArtist == null) {
                return;
            }
            if (artistName == null || artistName.trim().length() == 0) {
                headerInfoArtist.setVisibility(GONE);
                return;
            }
            headerInfoArtist.setText(artistName.toUpperCase());
            headerInfoArtist.setVisibility(VISIBLE);
            if (clickable) {
                int musicFilesColor = primaryColor != 0
                        ? ColorUtils.blendARGB(primaryColor, Color.WHITE, 0.6f) : Color.WHITE;
                headerInfoArtist.setTextColor(musicFilesColor);
                headerInfoArtist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlertHelper.showArtistBioPopup(getContext(), artistName, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                headerInfoArtist.setTextColor(ContextCompat.getColor(
                        getContext(), android.R.color.background_light));
                // setOnClickListener, even with null, marks the view clickable, so
                // setClickable(false) must follow to stop it taking taps.
                headerInfoArtist.setOnClickListener(null);
                headerInfoArtist.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Artist of the selected song when it is in the current list, otherwise
     *  of the list's first song. */
    private String resolveSelectedSongArtistName() {
        try {
            if (Constants.selectedSongToPlay != null && MusicService.currentSongsList != null
                    && MusicService.currentSongsList.contains(Constants.selectedSongToPlay.getId())) {
                return Constants.selectedSongToPlay.getArtist();
            }
            if (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty()) {
                return ArrayHelper.getSongFromId(MusicService.currentSongsList.get(0)).getArtist();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refreshes the artist line to the selected song's artist. Only done for
     * the playlist and genre inner views while the header is visible.
     */
    public void updateInfoBarForSelectedSong() {
        // A name equal to the one already shown is skipped, which avoids a repeated lookup. A null
        // artist still proceeds and hides the line.
        try {
            if (lastHeaderKind != Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()
                    && lastHeaderKind != Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                return;
            }
            if (getVisibility() != VISIBLE) return;
            String artist = resolveSelectedSongArtistName();
            if (artist != null && artist.equals(lastInfoBarArtist)) return;
            decideInfoBarArtist(artist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Anchor view to selected album
    public boolean scrollToAlbum() {
        // Looks up the index whose album id equals currentlySelectedAlbumInArtist, rebinds that
        // tile and scrolls to it. It returns false when the id is not found, or when albumsList or
        // the adapter is null, which throws and is caught.
        try {

            Log.d(TAG, "albums in artist: " + Constants.currentlySelectedAlbumInArtist);
            int index = ArrayHelper.indexOfAlbum(ArrayHelper.getSongsFromIds(albumsList), Constants.currentlySelectedAlbumInArtist);
            Log.d(TAG, "Scroll albums to: " + index);
            if (index >= 0) {
                albumListAdapter.notifyItemChanged(index);
                albumsRecycler.scrollToPosition(index);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Dropping both lets the next showExtraAlbumsRecycler skip the fast path and build a new
     * adapter.
     */
    public void hide() {
        albumsList = null;
        albumListAdapter = null;
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object item) {

        try {
            // The tapped tile's song supplies the album id for the artist selection. The plain
            // album selection is cleared, and the artist page reloads filtered to that album.
            currentlySelectedAlbum = -1;
            currentlySelectedAlbumInArtist = ArrayHelper.getSongFromId(albumsList.get(position)).getAlbumId();
            ((Main) getContext()).artistsPage.setArtistListAdapter(currentlySelectedArtist, currentlySelectedAlbumInArtist, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object item) {
        try {
            // The long-press item is cast to Song for the context menu. The press is reported as
            // consumed even when the cast or the menu fails.
            Song selectedItem = (Song) item;
            AlertHelper.showAlbumContextMenu(getContext(), selectedItem, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Unwraps ContextWrapper base contexts recursively until an Activity is found. It returns null
     * at a null context or at a non-wrapper that is not an Activity.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        return null;
    }

    private String getStringByVersion(int resource) {
        String output = getContext().getString(resource);
        // Under the LOVE pitch setting, every "432" in the string is replaced with "528", so "X
        // 432" becomes "X 528". Every other setting returns the resource text unchanged.
        if (whichPitch != SWITCH_PITCH.NONE.getValue()) {
            if (whichPitch == SWITCH_PITCH.LOVE.getValue()) {
                output = output.replaceAll("432", "528");
            }
        }
        return output;
    }

    /**
     * Sets the hero image height. Portrait uses list_header_hero_height;
     * landscape uses the inner action row's measured height plus padding on
     * both sides, but never less than alert_button_height.
     */
    public void fitHeroForOrientation(boolean landscape) {
        // In landscape the height is the larger of alert_button_height and the action row's
        // measured height plus padding_small above and below. With 48px, a 60px row and 8px
        // padding the result is max(48, 76) = 76. Before layout, when getWidth is 0, the screen
        // width is used for measuring. The cast assumes RelativeLayout params, and a different
        // type is caught.
        try {
            if (headerImage == null) {
                return;
            }
            RelativeLayout.LayoutParams hlp =
                    (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
            int px;
            if (landscape) {
                px = (int) getResources().getDimension(R.dimen.alert_button_height);
                View actionRow = findViewById(R.id.inner_actions);
                if (actionRow != null) {
                    // measure the row at the view width (or the screen width before layout)
                    actionRow.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                    getWidth() > 0 ? getWidth()
                                            : getResources().getDisplayMetrics().widthPixels,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int margin = (int) getResources()
                            .getDimension(R.dimen.padding_small);
                    px = Math.max(px, actionRow.getMeasuredHeight() + 2 * margin);
                }
            } else {
                px = (int) getResources().getDimension(R.dimen.list_header_hero_height);
            }
            hlp.height = px;
            headerImage.setLayoutParams(hlp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
