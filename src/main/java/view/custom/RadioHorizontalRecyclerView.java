/*
 * A collapsible horizontal rail of radio stations, with a header showing a title, a station count
 * and a fold toggle. Rails titled by country, language or codec also get a filter chip that opens
 * a picker sheet. setTitle decides the initial fold state and wires the toggle, and setFilters
 * restores or picks a filter. When the strip is visible, loadAfterFilterSelect builds a
 * station-search URL on a pool thread and hands it, with the stored callback, to StreamingHelper.
 * setRadioStations orders whatever playlist it is given and binds a new adapter on the UI thread.
 * setTitle must run before setFilters, because every filter decision is keyed on the title text.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import managers.UI.Design;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.DesignPalette;
import objects.RadioAccess;
import objects.RadioApiQuery;
import objects.RadioFilter;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.adapters.grid.RadioStationsAdapter;
import view.containers.RecyclerContainer;

/**
 * Inflates its own layout in init; each public method catches any exception and prints it, so a
 * failure leaves the rail in its previous state rather than crashing the host.
 */
public class RadioHorizontalRecyclerView extends RelativeLayout {

    /**
     * Used only as the log tag.
     */
    private static String TAG = RadioHorizontalRecyclerView.class.getName();

    private RecyclerContainer radioHorizontalRecyclerStations;
    private LinearLayout radioHorizontalRecyclerContainer;
    private TextView radioHorizontalRecyclerTitle;
    private TextView radioHorizontalRecyclerSubTitle;
    private TextView radioHorizontalRecyclerCount;
    private ImageView radioHorizontalRecyclerMinimize;
    private ImageView radioHorizontalRecyclerSubTitleImage;

    /**
     * Public so the host can show it while loading; it is hidden once stations or the empty state
     * are bound, and when a filter rail starts folded.
     */
    public ProgressBar progressBar;

    /**
     * Remembered so that each new adapter built in setRadioStations gets the same disabled state
     * as the one it replaces.
     */
    private boolean disabled;
    /**
     * The raw filter value, in the same form stored under the filter_by_* keys; read by the chip,
     * by the sheet and by the loader thread.
     */
    private String selectedFilter;
    /**
     * The last ordered playlist; refreshAdapter rebinds it.
     */
    private StreamingPlaylist streamingPlaylist;
    /**
     * The options list shown by the filter sheet; the chip listener reads this field at tap time,
     * so a later setFilters is picked up without re-registering.
     */
    private List<String> filters;
    /**
     * Captured only on the first fold(true) of a fold-for-now sequence, so later fold(true) calls
     * cannot overwrite it with the already-hidden state.
     */
    private boolean openBeforeFold;
    /**
     * True orders stations recent-first via newestFirst; false uses ArrayHelper's sort. It only
     * affects later setRadioStations calls.
     */
    private boolean keepOrder;
    /** Station tile size in px; 0 → the default button_onright_size tile. */
    private int tileSize;

    /**
     * Set when the user opens the strip with the toggle; it makes setTitle show the strip even for
     * filter rails that otherwise start folded. It is kept in memory only.
     */
    private boolean userMaximized;
    /**
     * Set when the user taps the toggle during a fold-for-now; while it is true, foldForNow(true)
     * is ignored. It is cleared only by foldForNow(false).
     */
    private boolean userOverrode;

    /**
     * All three constructors go through init, so inflated and code-created instances are wired the
     * same way.
     */
    public RadioHorizontalRecyclerView(Context context) {
        super(context);
        init();
    }

    public RadioHorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioHorizontalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The layout is inflated before any findViewById, because every view field comes from it. The
     * recycler shows a loading placeholder until setRadioStations or setEmptyRadioStations
     * replaces it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_radio_horizontal_recycler, this);
        radioHorizontalRecyclerContainer = findViewById(R.id.radio_horizontal_recycler_container);
        radioHorizontalRecyclerTitle = findViewById(R.id.radio_horizontal_recycler_title);
        radioHorizontalRecyclerSubTitle = findViewById(R.id.radio_horizontal_recycler_sub_title);
        radioHorizontalRecyclerSubTitleImage = findViewById(R.id.radio_horizontal_recycler_sub_title_cart);
        radioHorizontalRecyclerCount = findViewById(R.id.radio_horizontal_recycler_count);
        progressBar = findViewById(R.id.radio_progress);
        radioHorizontalRecyclerMinimize = findViewById(R.id.radio_horizontal_recycler_minimize);
        radioHorizontalRecyclerStations = findViewById(R.id.radio_horizontal_recycler_radio_stations);

        // Initial tint only: applyRailDesign recolours the image with the palette right after, and
        // showFilterChip overrides the text colour once a chip is shown.
        radioHorizontalRecyclerSubTitle.setTextColor(Constants.primaryColor);
        radioHorizontalRecyclerSubTitleImage.setColorFilter(Constants.primaryColor);

        radioHorizontalRecyclerStations.showPlaceHolder(getContext().getString(R.string.loading));
        applyRailDesign();
    }

    /** Restyle the rail to the active palette. The station strip height
     *  is the tile box plus the shared RadioStationView.tileLabelHeight
     *  region. */
    private void applyRailDesign() {
        try {
            DesignPalette d = Design.palette();
            // The strip height is the tile size plus the shared label band. For example, with
            // tileSize 96 px and a 24 px label band the strip becomes 120 px; with tileSize 0 the
            // button_onright_size dimension is used instead.
            ViewGroup.LayoutParams lp = radioHorizontalRecyclerStations.getLayoutParams();
            int tile = tileSize > 0 ? tileSize : (int) getResources().getDimension(R.dimen.button_onright_size);
            lp.height = tile + RadioStationView.tileLabelHeight(getContext());
            radioHorizontalRecyclerStations.setLayoutParams(lp);
            radioHorizontalRecyclerTitle.setTextColor(d.fg);
            radioHorizontalRecyclerTitle.setTypeface(Design.bold());
            radioHorizontalRecyclerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            radioHorizontalRecyclerCount.setTextColor(d.fg3);
            radioHorizontalRecyclerMinimize.setImageTintList(ColorStateList.valueOf(d.fg2));
            radioHorizontalRecyclerSubTitleImage.setColorFilter(d.primaryText);
            // live-restyle an already shown filter chip
            if (radioHorizontalRecyclerSubTitle.getVisibility() == VISIBLE) showFilterChip();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Let the hosting row size the rail to its station tiles. */
    public void setTileSize(int sizePx) {
        // Negative input clamps to 0, which selects the default tile. The value is also handed to
        // each new adapter in setRadioStations, so stations already shown keep their old tile size
        // until they are rebound.
        tileSize = Math.max(0, sizePx);
        applyRailDesign();
    }


    /**
     * A temporary fold driven by the host, which restores the earlier state afterwards. Trace with
     * the strip open: fold(true) sets openBeforeFold=true and foldedForNow=true and hides it; a
     * second fold(true) leaves openBeforeFold alone; fold(false) reopens it. If the user taps the
     * toggle in between, foldedForNow becomes false and userOverrode true, so fold(false) only
     * clears the override and leaves the user's choice on screen.
     */
    public void foldForNow(boolean fold) {
        try {
            if (fold) {
                // The user's own toggle wins over host folding until the next fold(false).
                if (userOverrode) return;

                if (!foldedForNow) {
                    openBeforeFold = radioHorizontalRecyclerStations.getVisibility() == VISIBLE;
                    foldedForNow = true;
                }
                if (radioHorizontalRecyclerStations.getVisibility() == VISIBLE) {
                    radioHorizontalRecyclerStations.setVisibility(GONE);
                    radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);
                }
            } else {
                // Cleared on every unfold, even when no fold-for-now was active.
                userOverrode = false;

                if (!foldedForNow)
                    return;

                foldedForNow = false;
                // The strip reopens only if it was open before the fold; a rail that was already
                // folded stays folded.
                if (openBeforeFold && radioHorizontalRecyclerStations.getVisibility() != VISIBLE) {
                    radioHorizontalRecyclerStations.setVisibility(VISIBLE);
                    radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_minus_white);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True between a fold(true) and either the matching fold(false) or a user tap on the toggle.
     */
    private boolean foldedForNow;

    /**
     * All behaviour keys on the displayed title matching one of the localized by_country,
     * by_language or by_codec strings. A stored non-empty filter for that kind is restored and
     * shown as a chip. Fold state is then chosen in this order: user maximized, then filter rails
     * folded by default, then the persisted minimize_<title> flag, otherwise open.
     */
    public void setTitle(@NonNull String title) {
        try {
            Log.d(TAG, "setTitle: " + title);
            radioHorizontalRecyclerTitle.setText(title);

            // An empty or missing stored filter leaves selectedFilter unchanged and shows no chip.
            if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                if (MusicService.localDataBase.getString("filter_by_country") != null && MusicService.localDataBase.getString("filter_by_country").length() > 0) {
                    selectedFilter = MusicService.localDataBase.getString("filter_by_country");
                    showFilterChip();
                }
            } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                if (MusicService.localDataBase.getString("filter_by_language") != null && MusicService.localDataBase.getString("filter_by_language").length() > 0) {
                    selectedFilter = MusicService.localDataBase.getString("filter_by_language");
                    showFilterChip();
                }
            } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                if (MusicService.localDataBase.getString("filter_by_codec") != null && MusicService.localDataBase.getString("filter_by_codec").length() > 0) {
                    selectedFilter = MusicService.localDataBase.getString("filter_by_codec");
                    showFilterChip();
                }
            }

            // userMaximized lives only in this instance, so it applies when setTitle is called
            // again on the same view.
            if (userMaximized) {
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " maximized by user");

                radioHorizontalRecyclerStations.setVisibility(VISIBLE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_minus_white);
            } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                // Filter rails start folded unless maximized in this instance. Their minimize_
                // flag is written by the toggle but never read for the initial state.
                progressBar.setVisibility(GONE);
                radioHorizontalRecyclerStations.setVisibility(GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);

                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by default");
            } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                progressBar.setVisibility(GONE);
                radioHorizontalRecyclerStations.setVisibility(GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);

                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by default");
            } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                progressBar.setVisibility(GONE);
                radioHorizontalRecyclerStations.setVisibility(GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);

                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by default");
            } else if (MusicService.localDataBase.getBoolean("minimize_" + title)) {
                progressBar.setVisibility(GONE);
                radioHorizontalRecyclerStations.setVisibility(GONE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);

                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " minimized by user");
            } else {
                Log.d(TAG, radioHorizontalRecyclerTitle.getText().toString() + " maximized by default");

                radioHorizontalRecyclerStations.setVisibility(VISIBLE);
                radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_minus_white);
            }

            // The listener is re-registered on every setTitle call and replaces the earlier one,
            // along with its captured title.
            radioHorizontalRecyclerMinimize.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Log.d(TAG, "radioHorizontalRecyclerMinimize onClick");
                        // A tap during a fold-for-now marks an override, so the host's next
                        // fold(true) is ignored.
                        if (foldedForNow)
                            userOverrode = true;

                        foldedForNow = false;

                        if (radioHorizontalRecyclerStations.getVisibility() == VISIBLE) {
                            // Closing clears userMaximized, so a later setTitle folds a filter
                            // rail again.
                            userMaximized = false;

                            radioHorizontalRecyclerStations.setVisibility(GONE);
                            radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_arrow_down);
                            MusicService.localDataBase.putBoolean("minimize_" + title, true);
                        } else {
                            userMaximized = true;

                            radioHorizontalRecyclerStations.setVisibility(VISIBLE);
                            radioHorizontalRecyclerMinimize.setImageResource(R.drawable.ic_minus_white);
                            MusicService.localDataBase.putBoolean("minimize_" + title, false);

                            // Filter rails do not load while folded, because setSelectedFilter
                            // loads only when the strip is visible. Opening one therefore triggers
                            // the load, posted 300 ms later on the view's handler.
                            if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))
                                    || radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))
                                    || radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Uses whichever callback was stored last by setFilters,
                                        // setSelectedFilter or an earlier load.
                                        loadAfterFilterSelect(radioFilterSelectedCallback);
                                    }
                                }, 300);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // Toggle the rail when its label is tapped too. Routes
            // through the icon's own click handler so the fold logic
            // (user-override, maximize, filter reload) stays in one place.
            radioHorizontalRecyclerTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "radioHorizontalRecyclerTitle onClick");
                    // Delegates to the icon's click handler, so override, persistence and reload
                    // happen exactly as for a direct tap.
                    radioHorizontalRecyclerMinimize.performClick();
                }
            });
            // The rail's header, if present, is the same toggle target.
            View header = findViewById(R.id.radio_horizontal_recycler_header);
            if (header != null) {
                header.setOnClickListener(v -> radioHorizontalRecyclerMinimize.performClick());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ordering runs on the caller's thread and binding is posted to the UI thread. With keepOrder,
     * newestFirst replaces the item list of the passed playlist itself. If streaming is not
     * possible for the new playlist, the empty state is shown instead.
     */
    public void setRadioStations(final StreamingPlaylist newStreamingPlaylist, final OnAdapterItemClickListener onItemClickListener) {
        try {
            streamingPlaylist = keepOrder ? newestFirst(newStreamingPlaylist) : ArrayHelper.sortStreamingPlayListStations(newStreamingPlaylist);

            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), newStreamingPlaylist)) {
                            Log.d(TAG, "setRadioStations " + radioHorizontalRecyclerTitle.getText().toString());

                            // The adapter is built from the streamingPlaylist field as it is when
                            // the runnable runs, not from the argument.
                            RadioStationsAdapter radioStationsAdapter = new RadioStationsAdapter(radioHorizontalRecyclerStations.getContext(), onItemClickListener, streamingPlaylist.getPlaylistItems(), true);
                            // The tile size must reach the adapter as well as the strip height, or
                            // tiles and strip would disagree.
                            radioStationsAdapter.setTileSize(tileSize);
                            LinearLayoutManager linearLayoutManager = new RecyclerContainer.WrapContentLinearLayoutManager (radioHorizontalRecyclerStations.getContext(), LinearLayoutManager.HORIZONTAL, false);
                            radioHorizontalRecyclerStations.showRecycler(radioStationsAdapter, linearLayoutManager);
                            ((RadioStationsAdapter)radioHorizontalRecyclerStations.getAdapter()).setDisabled(disabled);

                            // The count is the number of items bound, shown as plain text.
                            radioHorizontalRecyclerCount.setText("" + streamingPlaylist.getPlaylistItems().size());
                            radioHorizontalRecyclerCount.setVisibility(VISIBLE);

                            progressBar.setVisibility(GONE);
                        } else if (radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getContext() != null) {
                            setEmptyRadioStations();
                        }
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds an empty adapter with no click listener, which replaces the loading placeholder, and
     * hides the count and progress bar.
     */
    public void setEmptyRadioStations() {
        try {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getContext() != null) {
                            Log.d(TAG, "setEmptyRadioStations " + radioHorizontalRecyclerTitle.getText().toString());

                            RadioStationsAdapter radioStationsAdapter = new RadioStationsAdapter(radioHorizontalRecyclerStations.getContext(), null, new ArrayList<StreamingPlaylistItem>(), true);
                            LinearLayoutManager linearLayoutManager = new RecyclerContainer.WrapContentLinearLayoutManager (radioHorizontalRecyclerStations.getContext(), LinearLayoutManager.HORIZONTAL, false);
                            radioHorizontalRecyclerStations.showRecycler(radioStationsAdapter, linearLayoutManager);

                            radioHorizontalRecyclerCount.setVisibility(GONE);
                            progressBar.setVisibility(GONE);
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

    /**
     * Re-orders the current playlist using the current keepOrder mode and rebinds it with the
     * given listener. Before any setRadioStations call, null is passed on.
     */
    public void refreshAdapter(final OnAdapterItemClickListener onItemClickListener) {
        try {
            Log.d(TAG, "refreshAdapter after sort: " + MusicService.localDataBase.getString("radio_sort_by"));

            // The logged radio_sort_by value is only diagnostic here; ordering itself happens
            // inside setRadioStations.
            setRadioStations(streamingPlaylist, onItemClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RecyclerContainer getRadioStationsRecycler() {
        return radioHorizontalRecyclerStations;
    }

    /** Move (in-memory, display only) the stations present in the
     *  on-device recent backlog to the front, matched by station uuid. */
    private static StreamingPlaylist newestFirst(StreamingPlaylist source) {
        try {
            List<String> recent = MusicService.localDataBase.getList("recent_radio_stations");
            if (source == null || source.getPlaylistItems() == null || recent == null || recent.isEmpty())
                return source;
            // A fresh ArrayList copy is passed, so orderLike does not work on the playlist's own
            // list; 11 is passed through as is.
            List<StreamingPlaylistItem> ordered = RadioAccess.orderLike(recent,
                    new ArrayList<>(source.getPlaylistItems()),
                    it -> it.getItemJson() != null ? it.getItemJson().optString("stationuuid") : it.getId(),
                    11);
            if (!ordered.isEmpty())
                source.setPlaylistItems(new java.util.LinkedList<>(ordered));
        } catch (Exception e) { e.printStackTrace(); }
        return source;
    }

    /**
     * Must be set before setRadioStations or refreshAdapter to affect ordering.
     */
    public void setKeepOrder(boolean keepOrder) {
        this.keepOrder = keepOrder;
    }

    public StreamingPlaylist getRadioStations() {
        return streamingPlaylist;
    }

    /**
     * The callback that receives loaded filter results; sheet picks and toggle reloads use it.
     */
    private MusicCallback radioFilterSelectedCallback;

    /**
     * Stores the callback and options, then chooses the initial filter, which may start a load if
     * the strip is visible.
     */
    public void setFilters(@NonNull final List<String> filters, MusicCallback callback) {
        try {
            radioFilterSelectedCallback = callback;
            this.filters = filters;

            Log.d(TAG, "setFilters: " + filters.size());

            refreshFiltersAdapter(filters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the chip's tap handler and selects an initial filter. It uses the stored value if
     * non-empty, mapping a country to a listed name; otherwise it falls back to a locale-based
     * default country, "english" or "MP3". For other titles only the handler is set, and it does
     * nothing because filterKind returns null.
     */
    private void refreshFiltersAdapter(final List<String> filters) {
        try {
            Log.d(TAG, "refreshFiltersAdapter: " + filters.size());

            // Open the filter sheet on tap.
            radioHorizontalRecyclerSubTitle.setOnClickListener(v -> {
                RadioFilter.Kind kind = filterKind();
                if (kind == null) return;
                // The sheet gets the current options and selection; the lambda runs on a pick.
                RadioFilterSheet.show(getContext(), kind, this.filters, selectedFilter, chosen -> {
                    try {
                        selectedFilter = chosen;
                        Log.d(TAG, "picked filter: " + selectedFilter);
                        showFilterChip();

                        // One load happens either way: directly if the strip is open, or through
                        // the toggle, which opens it and reloads after 300 ms.
                        if (radioHorizontalRecyclerStations.getVisibility() == VISIBLE)
                            loadAfterFilterSelect(radioFilterSelectedCallback);
                        else
                            radioHorizontalRecyclerMinimize.performClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });

            if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                if (MusicService.localDataBase.getString("filter_by_country") != null && MusicService.localDataBase.getString("filter_by_country").length() > 0) {
                    setSelectedFilter(listedCountry(MusicService.localDataBase.getString("filter_by_country"), filters), radioFilterSelectedCallback);
                } else {
                    // The default country is chosen from the listed filters, the remembered
                    // country options and the device locale's country code.
                    String pick = RadioFilter.defaultCountry(filters,
                            RadioFilter.remembered(RadioFilter.Kind.COUNTRY),
                            Locale.getDefault().getCountry());
                    setSelectedFilter(pick, radioFilterSelectedCallback);
                }
            } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                if (MusicService.localDataBase.getString("filter_by_language") != null && MusicService.localDataBase.getString("filter_by_language").length() > 0) {
                    setSelectedFilter(MusicService.localDataBase.getString("filter_by_language"), radioFilterSelectedCallback);
                } else {
                    setSelectedFilter("english", radioFilterSelectedCallback);
                }
            } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                if (MusicService.localDataBase.getString("filter_by_codec") != null && MusicService.localDataBase.getString("filter_by_codec").length() > 0) {
                    setSelectedFilter(MusicService.localDataBase.getString("filter_by_codec"), radioFilterSelectedCallback);
                } else {
                    setSelectedFilter("MP3", radioFilterSelectedCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Only a stored country not in the listed set is re-mapped, by ISO
     *  code, to the listed entry. */
    private String listedCountry(String stored, List<String> filters) {
        try {
            if (filters == null || filters.contains(stored)) return stored;
            // The raw resource is read once; the "\\A" delimiter makes next() return the whole
            // stream, and the cache is shared with the loader thread.
            if (countriesString == null) {
                java.io.InputStream inputStream =
                        getContext().getResources().openRawResource(R.raw.countries);
                countriesString = new java.util.Scanner(inputStream)
                        .useDelimiter("\\A").next();
            }
            java.util.List<RadioFilter.Option> remembered =
                    RadioFilter.remembered(RadioFilter.Kind.COUNTRY);
            String code = RadioFilter.countryCode(stored, remembered,
                    RadioFilter.bundled(countriesString));
            if (code != null) {
                for (RadioFilter.Option o : remembered) {
                    if (code.equalsIgnoreCase(o.code) && filters.contains(o.name)) return o.name;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return stored;
    }

    /** Map this rail's title to the filter dimension it lists. */
    private RadioFilter.Kind filterKind() {
        String t = radioHorizontalRecyclerTitle.getText().toString();
        if (t.equals(getContext().getString(R.string.by_country))) return RadioFilter.Kind.COUNTRY;
        if (t.equals(getContext().getString(R.string.by_language))) return RadioFilter.Kind.LANGUAGE;
        if (t.equals(getContext().getString(R.string.by_codec))) return RadioFilter.Kind.CODEC;
        return null;
    }

    /** Themed chip showing the active filter: flag + display name and a
     *  trailing tune glyph. */
    private void showFilterChip() {
        try {
            RadioFilter.Kind kind = filterKind();
            if (kind == null || selectedFilter == null || selectedFilter.isEmpty()) return;

            DesignPalette d = Design.palette();
            int dp = Design.dpi(getContext(), 1);

            String flag = "";
            if (kind == RadioFilter.Kind.COUNTRY) {
                String code = RadioFilter.countryCode(selectedFilter,
                        RadioFilter.remembered(RadioFilter.Kind.COUNTRY), null);
                flag = RadioFilter.flag(code);
            }
            String name = RadioFilter.display(kind, selectedFilter);

            // Flag and name are separated by two spaces; with no flag, the name stands alone.
            radioHorizontalRecyclerSubTitle.setText(flag.isEmpty() ? name : flag + "  " + name);
            radioHorizontalRecyclerSubTitle.setVisibility(VISIBLE);
            // glyph is a compound drawable (with padding), not the image view
            radioHorizontalRecyclerSubTitleImage.setVisibility(GONE);
            radioHorizontalRecyclerSubTitle.setTextColor(d.fg);
            radioHorizontalRecyclerSubTitle.setTypeface(Design.medium());
            radioHorizontalRecyclerSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);

            android.graphics.drawable.GradientDrawable cap =
                    Design.rounded(getContext(), d.s2, 999f);
            cap.setStroke(dp, d.line);
            radioHorizontalRecyclerSubTitle.setBackground(Design.pressable(cap, d));
            radioHorizontalRecyclerSubTitle.setPaddingRelative(dp * 12, 0, dp * 8, 0);

            android.graphics.drawable.Drawable tune = ContextCompat.getDrawable(getContext(), R.drawable.ms_tune);
            if (tune != null) {
                // mutate gives this drawable its own state, so tinting it does not recolour other
                // uses of the same resource.
                tune = tune.mutate();
                tune.setTint(d.fg2);
                // Explicit bounds are required because setCompoundDrawablesRelative uses the
                // drawable's existing bounds.
                tune.setBounds(0, 0, dp * 18, dp * 18);
                radioHorizontalRecyclerSubTitle.setCompoundDrawablesRelative(null, null, tune, null);
                radioHorizontalRecyclerSubTitle.setCompoundDrawablePadding(dp * 4);
            }

            // 36dp chip, centred in the row
            android.view.ViewGroup.MarginLayoutParams lp =
                    (android.view.ViewGroup.MarginLayoutParams) radioHorizontalRecyclerSubTitle.getLayoutParams();
            lp.height = dp * 36;
            lp.setMarginStart(dp * 6);
            lp.setMarginEnd(dp * 6);
            // Vertical centring is added only when the parent supplies RelativeLayout params;
            // other params keep just height and margins.
            if (lp instanceof android.widget.RelativeLayout.LayoutParams)
                ((android.widget.RelativeLayout.LayoutParams) lp).addRule(
                        android.widget.RelativeLayout.CENTER_VERTICAL);
            radioHorizontalRecyclerSubTitle.setLayoutParams(lp);

            // Screen readers announce the chip as a button; its description combines the filter
            // noun with the display name.
            androidx.core.view.ViewCompat.setAccessibilityDelegate(radioHorizontalRecyclerSubTitle,
                    new androidx.core.view.AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host,
                                androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setClassName(android.widget.Button.class.getName());
                        }
                    });
            String noun = getContext().getString(kind == RadioFilter.Kind.COUNTRY ? R.string.rf_country
                    : kind == RadioFilter.Kind.LANGUAGE ? R.string.rf_language : R.string.rf_codec);
            radioHorizontalRecyclerSubTitle.setContentDescription(
                    getContext().getString(R.string.rf_change_cd, noun, name));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The chip refresh is posted to the view's queue. Stations load now only if the strip is
     * visible; a folded filter rail loads when it is opened.
     */
    public void setSelectedFilter(String filter, MusicCallback callback) {
        try {
            Log.d(TAG, "setSelectedFilter: " + filter);
            radioFilterSelectedCallback = callback;

            selectedFilter = filter;

            post(this::showFilterChip);

            if (radioHorizontalRecyclerStations.getVisibility() == VISIBLE)
                loadAfterFilterSelect(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Cached content of the bundled countries raw resource. */
    private String countriesString;

    /**
     * Runs on the pool thread and reads the title and selectedFilter there, so a pick made before
     * the task starts is the one used. The filter is persisted under its filter_by_* key at load
     * time. The URL is RADIO_URL plus "stations/search", a selector and the common filter
     * parameters. Titles other than the three filter titles return without a request.
     */
    private void loadAfterFilterSelect(MusicCallback callback) {
        try {
            radioFilterSelectedCallback = callback;
            Log.d(TAG, "loadAfterFilterSelect: " + selectedFilter);
            Log.d(TAG, "loadAfterFilterSelect title " + radioHorizontalRecyclerTitle.getText().toString());

            ThreadPoolManager . getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = StreamingHelper . RADIO_URL;
                        int type = 0;

                        if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_country))) {
                            MusicService.localDataBase.putString("filter_by_country", selectedFilter);

                            // send the country code when it resolves, else the exact name
                            if (countriesString == null) {
                                java.io.InputStream inputStream = getContext().getResources().openRawResource(R.raw.countries);

                                java.util.Scanner scanner = new java.util.Scanner(inputStream);
                                countriesString = scanner.useDelimiter("\\A").next();
                            }
                            String code = RadioFilter.countryCode(selectedFilter,
                                    RadioFilter.remembered(RadioFilter.Kind.COUNTRY),
                                    RadioFilter.bundled(countriesString));
                            // For example, a resolved code "DE" gives "?countrycode=DE"; an
                            // unresolved name falls back to an exact country-name match.
                            String selector = (code != null)
                                    ? "?countrycode=" + RadioApiQuery.encode(code)
                                    : "?country=" + RadioApiQuery.encode(selectedFilter)
                                            + "&countryExact=true";
                            url += "stations/search" + selector
                                    + RadioApiQuery.filterParams(Constants.stationsMax);

                            // The type tells the callback which filter kind these results belong
                            // to.
                            type = Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_COUNTRY.getValue();
                        } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_language))) {
                            MusicService.localDataBase.putString("filter_by_language", selectedFilter);

                            url += "stations/search?language=" + RadioApiQuery.encode(selectedFilter) + RadioApiQuery.filterParams(Constants.stationsMax);
                            type = Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_LANGUAGE.getValue();
                        } else if (radioHorizontalRecyclerTitle.getText().toString().equals(getContext().getString(R.string.by_codec))) {
                            MusicService.localDataBase.putString("filter_by_codec", selectedFilter);

                            url += "stations/search?codec=" + RadioApiQuery.encode(selectedFilter) + RadioApiQuery.filterParams(Constants.stationsMax);
                            type = Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_CODEC.getValue();
                        } else
                            return;

                        StreamingHelper.loadRadioStationsByUrl(getContext(), url, type, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * positionOffset is ignored; the call only clears the background.
     */
    public void setContainerColor(float positionOffset) {
        try {
            setBackground(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dims the whole rail to half opacity and forwards the flag to the current adapter. The stored
     * flag also reaches adapters created later in setRadioStations.
     */
    public void disable(boolean disable) {
        try {
            disabled = disable;
            Log.d(TAG, "disable: " + disable);

            setAlpha(disable ? 0.5f : 1.0f);

            if (radioHorizontalRecyclerStations != null && radioHorizontalRecyclerStations.getAdapter() != null) {
                ((RadioStationsAdapter)radioHorizontalRecyclerStations.getAdapter()).setDisabled(disable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found; it returns null for a
     * null context or a chain with no Activity.
     */
    private Activity scanForActivity(Context cont) {
        if (cont ==  null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity)cont;
        } else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper)cont).getBaseContext());
        }

        return null;
    }
}
