/*
 * Builds the radio page's suggestion rows and fills them with station cards: stations like the one
 * on air, picks drawn from listening taste, a pulse row of what other listeners also play, and two
 * rows tied to the last search. refresh() and onSearch() rebuild the rows only from data already
 * cached. Missing data (stations per tag, stations by UUID, the pulse JSON) is fetched in the
 * background, and each arrival calls refreshSoon(), which folds bursts into one refresh on the
 * main looper. The static caches are shared by every instance, and background results are written
 * into them from posts to the main looper. Each Station built during a pass is mapped back to its
 * playlist item, so ranked suggestions can be turned back into playable cards.
 */
package managers.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.text.BidiFormatter;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import managers.UI.StationSuggestionsPopup;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.data.MusicPlayingHelper;
import managers.pulse.PulseInsightsRepository;

import objects.Constants;
import objects.PulseAlsoPlay;
import objects.RadioApiQuery;
import objects.RadioSearchPills;
import objects.RadioSuggestSettings;
import objects.StationSuggest;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

import view.custom.RadioHorizontalRecyclerView;
import view.custom.RadioListeningStatsView;
import view.custom.RadioStationView;
import view.custom.RadioSuggestRow;
import view.pages.RadioPage;

public final class RadioSuggestions {
    private static final String TAG = "RadioSuggestions";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Count handed to RadioApiQuery.filterParams for every exact-tag station search.
     */
    private static final int PER_TAG = 60;
    /**
     * After a failed fetch, its key stays blocked for 600,000 ms (ten minutes).
     */
    private static final long RETRY_MS = 10 * 60 * 1000L;

    //shared across instances
    private static final Map<String, List<StreamingPlaylistItem>> BY_TAG = new HashMap<>();
    /**
     * Holds the tags whose request is in flight; a false from add() stops a second request for the
     * same tag.
     */
    private static final Set<String> TAG_LOADING = new HashSet<>();
    /**
     * Stations resolved by UUID, keyed by the item id lower-cased with Locale.ROOT.
     */
    private static final Map<String, StreamingPlaylistItem> BY_UUID = new HashMap<>();
    /**
     * UUIDs already requested. An id leaves this set only when its request fails, so it can be
     * asked again after the retry delay.
     */
    private static final Set<String> UUID_ASKED = new HashSet<>();
    /**
     * Retry deadlines for both kinds of fetch in one map: tag keys carry the prefix "t:" and UUID
     * keys carry "u:".
     */
    private static final Map<String, Long> RETRY_AT = new HashMap<>();

    public final RadioSuggestRow moreLike;
    public final RadioSuggestRow picked;
    public final RadioSuggestRow pulseRow;
    public final RadioSuggestRow searchForYou;
    public final RadioSuggestRow searchLike;

    private final RadioPage page;
    /**
     * Keyed by object identity, because Station objects are rebuilt on every pass. Two stations
     * that look equal but come from different items stay separate. The map is cleared at the start
     * of refresh() and onSearch().
     */
    private final Map<StationSuggest.Station, StreamingPlaylistItem> source = new IdentityHashMap<>();

    /**
     * Timestamp of the pulse data last loaded. It starts at -1, so the first load always counts as
     * fresh.
     */
    private long pulseAt = -1L;
    private boolean pulseLoading;
    private JSONObject pulse;
    /**
     * Zero means no station switch is being timed.
     */
    private long switchingSince;
    /**
     * True while a delayed refresh is pending, so only one is ever queued.
     */
    private boolean posted;
    /**
     * Kept with lastQuery so that later refresh() calls can rebuild the search rows as well.
     */
    private StreamingPlaylist lastResults;
    private String lastQuery;

    /**
     * Both card callbacks forward to the page's item click and long-click handlers, passing a null
     * view and position 0.
     */
    public RadioSuggestions(RadioPage page, Context c) {
        this.page = page;
        RadioSuggestRow.Listener cardListener = new RadioSuggestRow.Listener() {
            @Override public void onPlay(StreamingPlaylistItem item) {
                page.onItemClick(null, 0, item);
            }
            @Override public void onMenu(StreamingPlaylistItem item) {
                page.onItemLongClick(null, 0, item);
            }
        };

        moreLike = row(c, cardListener, false);
        picked = row(c, cardListener, false);
        // Only the pulse row is built with the pulse flag set.
        pulseRow = row(c, cardListener, true);
        searchForYou = row(c, cardListener, false);
        searchLike = row(c, cardListener, false);
    }

    private static RadioSuggestRow row(Context c, RadioSuggestRow.Listener l, boolean pulse) {
        RadioSuggestRow r = new RadioSuggestRow(c);
        r.setListener(l);
        r.setPulse(pulse);
        return r;
    }

    private static RadioSuggestSettings.Store store() {
        return StationSuggestionsPopup.store();
    }

    /**
     * True only while the current time is before the stored deadline. A key that never failed
     * returns false, and an expired entry stays in the map but no longer blocks.
     */
    private static boolean waiting(String key) {
        Long at = RETRY_AT.get(key);
        return at != null && System.currentTimeMillis() < at;
    }

    /**
     * Calls made within the 250 ms window collapse into one refresh. posted is cleared before
     * refresh() runs, so that refresh can queue another.
     */
    public void refreshSoon() {
        if (posted) return;
        posted = true;
        MAIN.postDelayed(() -> {
            posted = false;
            refresh();
        }, 250);
    }

    /**
     * Uses the current item if it is on air, else the last item remembered as on air if that still
     * is, else null. A hit is remembered in lastOnAir, and any exception yields null.
     */
    public static StreamingPlaylistItem loaded() {
        try {
            StreamingPlaylistItem cur = RadioPage.currentStreamingPlaylistItem;
            if (!RadioStationView.isOnAir(cur)) cur = lastOnAir;
            if (!RadioStationView.isOnAir(cur)) return null;
            lastOnAir = cur;
            return cur;
        } catch (Exception ignored) {
            return null;
        }
    }
    private static StreamingPlaylistItem lastOnAir;

    /**
     * Reports a switch in progress: the selected song is an active radio stream whose path differs
     * from the last on-air URL, and no item is on air yet. The clock starts on the first such
     * call. With a start at t=0, a call at t=5,000 returns true and a call at t=20,000 returns
     * false. When either condition stops holding, the clock resets.
     */
    private boolean switching() {
        try {
            if (RadioStationView.isOnAir(RadioPage.currentStreamingPlaylistItem)
                    || RadioStationView.isOnAir(lastOnAir)) {
                switchingSince = 0L;
                return false;
            }
            if (lastOnAir == null
                    || Constants.selectedSongToPlay == null
                    || Constants.selectedSongToPlay.getPath() == null
                    || Constants.selectedSongToPlay.getPath().equals(lastOnAir.getItemUrl())
                    || !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                switchingSince = 0L;
                return false;
            }
            long now = System.currentTimeMillis();
            if (switchingSince == 0L) switchingSince = now;
            return now - switchingSince < 20_000L;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The row must both hold cards and be attached to a parent.
     */
    public boolean moreLikeShowing() {
        return moreLike.hasCards() && moreLike.getParent() != null;
    }

    public void refresh() {
        try {
            source.clear();
            Context c = page.getContext();
            RadioSuggestSettings.Store store = store();
            StationSuggest.Taste taste = taste();
            StreamingPlaylistItem loaded = loaded();
            StationSuggest.Station seed = loaded != null ? station(loaded) : null;
            Set<String> seedIds = null;
            if(seed != null) {
                seedIds = StationSuggest.ids(seed);
            } else {
                seedIds = new HashSet<>();
            }
            // Excludes the seed's ids plus the taste's own ids. The picked row below uses seedIds
            // alone.
            Set<String> exclude = new HashSet<>(seedIds);
            exclude.addAll(taste.ownIds);

            //a new station is still coming on air: look again once it had time to start
            boolean quiet = switching() && seed == null;
            // wait is the time elapsed since the switch began. With wait at 5,000 the delay is
            // 15,100 ms, which lands just past the 20 s window, so switching() returns false by
            // then. The delay never drops below 250 ms.
            if (quiet) {
                long wait = System.currentTimeMillis() - switchingSince;
                MAIN.postDelayed(this::refreshSoon, Math.max(250, 20_100 - wait));
            } else if (seed != null && !seed.tags.isEmpty()
                    && RadioSuggestSettings.shows(store, RadioSuggestSettings.Kind.PLAYING, false)) {
                // Only the first two tags of the on-air station drive the "more like" row.
                List<String> tags = seed.tags.subList(0, Math.min(2, seed.tags.size()));
                ensureTags(tags);
                // ensureTags may only have started the fetches. On a first pass, candidates can
                // hold only the top-100 stations, and the tag results show up after their arrival
                // triggers refreshSoon().
                List<StationSuggest.Suggestion> more = StationSuggest.moreLike(seed, candidates(tags), exclude, 10);
                moreLike.setTitle(c.getString(R.string.suggest_more_like_title, bidi(seed.name)),
                        c.getString(R.string.suggest_more_like_sub));
                moreLike.setCards(cards(c, more));
            } else {
                moreLike.setCards(null);
            }

            if (taste.enough()
                    && RadioSuggestSettings.shows(store, RadioSuggestSettings.Kind.DISCOVER, false)) {
                // Uses the three strongest taste tags, fetched and pooled the same way as the seed
                // tags.
                List<String> top = taste.topTags(3);
                ensureTags(top);
                List<StationSuggest.Suggestion> picks = StationSuggest.picked(taste, candidates(top), seedIds, 10);
                picked.setTitle(c.getString(R.string.suggest_kind_discover),
                        c.getString(R.string.suggest_picked_sub));
                picked.setCards(cards(c, picks));
            } else {
                picked.setCards(null);
            }

            refreshPulse(c, store, taste, seed, exclude);
            refreshSearch(c, store, taste, seed, exclude);

            // While quiet, the page is not notified; the refresh scheduled above will notify it.
            if (!quiet) page.onSuggestionsChanged(moreLikeShowing());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the query and its results, then rebuilds only the two search rows. Later refresh()
     * calls keep reusing this state.
     */
    public void onSearch(String query, StreamingPlaylist results) {
        lastQuery = query;
        lastResults = results;
        try {
            source.clear();
            StationSuggest.Taste taste = taste();
            StreamingPlaylistItem loaded = loaded();
            StationSuggest.Station seed = loaded != null ? station(loaded) : null;
            Set<String> exclude = null;
            if(seed != null) {
                exclude = StationSuggest.ids(seed);
            } else {
                exclude = new HashSet<>();
            }
            exclude.addAll(taste.ownIds);
            refreshSearch(page.getContext(), store(), taste, seed, exclude);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void refreshSearch(Context c, RadioSuggestSettings.Store store,
                               StationSuggest.Taste taste, StationSuggest.Station seed,
                               Set<String> exclude) {
        // The live-query prefix is removed before use. A query made only of the prefix becomes
        // empty, and both search rows are cleared.
        String q = lastQuery != null ? lastQuery.replace(Constants.liveQueryPrefix, "").trim() : "";
        if (TextUtils.isEmpty(q) || lastResults == null || lastResults.getPlaylistItems() == null
                || !RadioSuggestSettings.shows(store, RadioSuggestSettings.Kind.SEARCH, false)) {
            searchForYou.setCards(null);
            searchLike.setCards(null);
            return;
        }

        // Candidates for both search rows come only from the search results, not from the tag
        // caches.
        List<StationSuggest.Station> pool = stations(lastResults.getPlaylistItems());

        // Without enough taste data, the "for you" row gets an empty list and so shows no cards.
        List<StationSuggest.Suggestion> rows = taste.enough()
                ? StationSuggest.forQuery(q, taste, pool, exclude, 10) : new ArrayList<>();
        searchForYou.setTitle(c.getString(R.string.suggest_search_for_you, bidi(q)),
                null);
        searchForYou.setCards(cards(c, rows));

        // The "like" row needs a station on air to compare against.
        if (seed != null) {
            List<StationSuggest.Suggestion> like = StationSuggest.moreLike(seed, pool, exclude, 10);
            searchLike.setTitle(c.getString(R.string.suggest_search_like, bidi(seed.name), bidi(q)),
                    null);
            searchLike.setCards(cards(c, like));
        } else {
            searchLike.setCards(null);
        }
    }

    /**
     * Tries pulse entries tied to the on-air station first, then falls back to a row for a tag and
     * a country. The row is shown only when the setting allows it and there is a seed or enough
     * taste data.
     */
    private void refreshPulse(Context c, RadioSuggestSettings.Store store,
                              StationSuggest.Taste taste, StationSuggest.Station seed,
                              Set<String> exclude) {
        // When the user has not chosen, the default is whatever inThePulse() returns.
        boolean want = RadioSuggestSettings.shows(store, RadioSuggestSettings.Kind.PULSE,
                StationSuggestionsPopup.inThePulse());
        if (!want || (seed == null && !taste.enough())) {
            pulseRow.setCards(null);
            return;
        }

        // ensurePulse may only start a load. Until its callback stores the JSON, pulse stays null
        // and the row is cleared.
        ensurePulse(c);
        if (pulse == null) {
            pulseRow.setCards(null);
            return;
        }

        List<PulseAlsoPlay.Entry> entries = new ArrayList<>();
        String sub = null;
        boolean tagOnly = false;

        if (seed != null) {
            entries = PulseAlsoPlay.forStation(pulse, seed.uuid, seed.name, exclude);
            if (!entries.isEmpty()) {
                sub = c.getString(R.string.suggest_pulse_station_sub, bidi(seed.name));
            }
        }
        // The fallback takes tags from the seed, or else the top three taste tags, and takes the
        // country from the seed, or else the heaviest taste country.
        if (entries.isEmpty()) {
            List<String> tags = seed != null && !seed.tags.isEmpty()
                    ? seed.tags : taste.topTags(3);
            String country = seed != null && seed.country != null ? seed.country : topCountry(taste);
            PulseAlsoPlay.TagRow by = PulseAlsoPlay.forTags(pulse, tags, country, exclude);
            if (by != null) {
                entries = by.entries;
                String name = label(by.tag);
                sub = by.country != null
                        ? c.getString(R.string.suggest_pulse_tag_country_sub, name, countryName(by.country))
                        : c.getString(R.string.suggest_pulse_tag_sub, name);
                // Marks the entries as tag-based, so each card below also gets a badge for its
                // first tag.
                tagOnly = true;
            }
        }

        if (entries.isEmpty()) {
            pulseRow.setCards(null);
            return;
        }

        //look up the stations that are not resolved yet
        ensureResolved(PulseAlsoPlay.uuids(entries));

        List<RadioSuggestRow.Card> cards = new ArrayList<>();
        for (PulseAlsoPlay.Entry e : entries) {
            StreamingPlaylistItem item = BY_UUID.get(e.uuid);
            if (item == null) continue;

            List<String> badges = new ArrayList<>();
            // The plural form is chosen by e.users, and e.users also fills the text.
            badges.add(c.getResources().getQuantityString(R.plurals.suggest_pulse_users,
                    e.users, e.users));
            if (tagOnly && !TextUtils.isEmpty(e.tagsCsv)) {
                List<String> tags = StationSuggest.tagsOf(e.tagsCsv);
                if (!tags.isEmpty()) badges.add(label(tags.get(0)));
            }
            cards.add(new RadioSuggestRow.Card(item, badges));
        }

        pulseRow.setTitle(c.getString(R.string.suggest_kind_pulse), sub);
        pulseRow.setCards(cards);
    }

    /**
     * Starts a load unless one was already started. A null result clears the flag, so a later
     * refresh can try again. A result with a new getTime replaces the JSON and schedules a
     * refresh; a result with the same getTime only replaces the JSON.
     */
    private void ensurePulse(Context c) {
        if (pulseLoading) return;
        pulseLoading = true;
        PulseInsightsRepository.loadStationAlsoPlay(c, (json, getTime) -> {
            if (json == null) {
                pulseLoading = false;
                return;
            }
            boolean fresh = getTime != pulseAt;
            pulse = json;
            pulseAt = getTime;
            if (fresh) refreshSoon();
        });
    }

    /**
     * Asks only for ids that are non-null, not cached, not waiting out a retry, and not already
     * asked. UUID_ASKED.add() both checks and marks the id. The callback is posted to the main
     * looper before it touches the caches.
     */
    private void ensureResolved(List<String> uuids) {
        List<String> ask = new ArrayList<>();
        for (String id : uuids) {
            if (id != null && !BY_UUID.containsKey(id) && !waiting("u:" + id) && UUID_ASKED.add(id))
                ask.add(id);
        }
        if (ask.isEmpty()) return;

        StreamingHelper.loadRadioStationsByUUIDsForResult(page.getContext(), ask,
                Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(), (type, data) -> MAIN.post(() -> {
                    try {
                        // A result that is not a playlist counts as a failure: its ids are
                        // unmarked and blocked for RETRY_MS.
                        if (!(data instanceof StreamingPlaylist)) {
                            UUID_ASKED.removeAll(ask);
                            for (String id : ask) RETRY_AT.put("u:" + id, System.currentTimeMillis() + RETRY_MS);
                        }
                        if (!(data instanceof StreamingPlaylist)
                                || ((StreamingPlaylist) data).getPlaylistItems() == null) return;
                        for (StreamingPlaylistItem item : ((StreamingPlaylist) data).getPlaylistItems()) {
                            // Keys are lower-cased with Locale.ROOT, so the result does not depend
                            // on the device locale.
                            if (item != null && item.getId() != null)
                                BY_UUID.put(item.getId().toLowerCase(Locale.ROOT), item);
                        }
                        // A successful response always schedules a refresh, even when it holds no
                        // items.
                        refreshSoon();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }));
    }

    /**
     * Skips tags that are null, cached, waiting out a retry, or already loading.
     */
    private void ensureTags(List<String> tags) {
        Context app = page.getContext().getApplicationContext();
        for (String tag : tags) {
            if (tag == null || BY_TAG.containsKey(tag) || waiting("t:" + tag) || !TAG_LOADING.add(tag)) continue;
            String url = StreamingHelper.RADIO_URL + "stations/search?tag=" + RadioApiQuery.encode(tag)
                    + "&tagExact=true" + RadioApiQuery.filterParams(PER_TAG);
            // Runs on the pool thread. Success means a response whose first element is not
            // "error". A parse failure after that still counts as success and keeps whatever was
            // added to out, possibly nothing.
            Runnable beegees = () -> {
                List<StreamingPlaylistItem> out = new ArrayList<>();
                boolean success = false;
                try {
                    String[] res = NetworkHelper.createGETRequest(app, url, null);
                    if (res != null && !"error".equalsIgnoreCase(res[0])) {
                        success = true;
                        StreamingPlaylist pl = new StreamingPlaylistsManager(app)
                                .parseJsonArray(tag, new JSONArray(res[1]));
                        if (pl != null && pl.getPlaylistItems() != null)
                            out.addAll(pl.getPlaylistItems());
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "tag " + tag + ": " + ex.getMessage());
                }

                // The lambda below needs an effectively final copy, because success is reassigned
                // above.
                boolean frienly = success;

                // On success the list is cached even when empty, so the tag is not fetched again.
                // A failure blocks the tag for RETRY_MS instead. Only a non-empty result schedules
                // a refresh.
                MAIN.post(() -> {
                    TAG_LOADING.remove(tag);
                    if (frienly) BY_TAG.put(tag, out);
                    else RETRY_AT.put("t:" + tag, System.currentTimeMillis() + RETRY_MS);
                    if(!out.isEmpty())
                        refreshSoon();
                });
            };
            try {
                // If submitting the task throws, the loading mark is removed so a later pass can
                // try again.
                ThreadPoolManager.getThreadPoolManager().runTask(beegees);
            } catch (Exception ex) {
                TAG_LOADING.remove(tag);
            }
        }
    }

    /**
     * Pools the cached stations for each tag with the page's top-100 row. Tags still loading add
     * nothing.
     */
    private List<StationSuggest.Station> candidates(List<String> tags) {
        List<StreamingPlaylistItem> items = new ArrayList<>();
        for (String tag : tags) {
            List<StreamingPlaylistItem> got = BY_TAG.get(tag);
            if (got != null) items.addAll(got);
        }
        StreamingPlaylist popular = page.top100HorizontalRecyclerView != null
                ? page.top100HorizontalRecyclerView.getRadioStations() : null;
        if (popular != null && popular.getPlaylistItems() != null) items.addAll(popular.getPlaylistItems());
        return stations(items);
    }

    /**
     * Combines favorite stations, recent stations and play counts from the ranked listening stats
     * into one taste model.
     */
    private StationSuggest.Taste taste() {
        List<StationSuggest.Station> favorites = stations(itemsOf(page.favoritesHorizontalRecyclerView));
        List<StationSuggest.Station> recents = stations(itemsOf(page.recentsHorizontalRecyclerView));

        //map ranked listening stats by name to the keys of favorite and recent stations
        Map<String, Integer> plays = new HashMap<>();
        try {
            Map<String, String> byName = new HashMap<>();
            // Maps a name-only key to the station key. Recents use putIfAbsent, so when names
            // collide the favorite's key wins.
            for (StationSuggest.Station s : favorites) byName.put(StationSuggest.keyOf(null, s.name, null), s.key);
            for (StationSuggest.Station s : recents) {
                byName.putIfAbsent(StationSuggest.keyOf(null, s.name, null), s.key);
            }

            // Each row is a name and a count. Short rows, unknown names and counts that are not
            // numbers are skipped. Rows that resolve to the same key are summed: counts of 3 and 4
            // give 7.
            for (String[] row : RadioListeningStatsView.rankedStations()) {
                if (row == null || row.length < 2) continue;
                String id = byName.get(StationSuggest.keyOf(null, row[0], null));
                if (id == null) continue;
                try {
                    plays.merge(id, Integer.parseInt(row[1].trim()), Integer::sum);
                } catch (NumberFormatException ignored) {}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return StationSuggest.taste(favorites, recents, plays);
    }

    /**
     * Returns a copy of the row's items, or an empty list when anything is missing or throws.
     */
    private static List<StreamingPlaylistItem> itemsOf(RadioHorizontalRecyclerView r) {
        try {
            if (r != null && r.getRadioStations() != null && r.getRadioStations().getPlaylistItems() != null) {
                return new ArrayList<>(r.getRadioStations().getPlaylistItems());
            }
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    /**
     * Picks the country with the largest weight, which must be strictly above 0. For {DE:2.0,
     * FR:3.5} it returns FR. An empty map, or one with no positive weight, returns null.
     */
    private static String topCountry(StationSuggest.Taste t) {
        String best = null;
        double bestW = 0;
        for (Map.Entry<String, Double> e : t.countries.entrySet()) {
            if (e.getValue() > bestW) {
                bestW = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * Null input gives an empty list, and items that fail to convert are dropped. Each Station is
     * registered in source through station().
     */
    private List<StationSuggest.Station> stations(Collection<StreamingPlaylistItem> items) {
        List<StationSuggest.Station> out = new ArrayList<>();
        if (items == null) return out;
        for (StreamingPlaylistItem i : items) {
            StationSuggest.Station s = station(i);
            if (s != null) out.add(s);
        }
        return out;
    }

    private StationSuggest.Station station(StreamingPlaylistItem i) {
        StationSuggest.Station s = toStation(i);
        if (s == null) return null;
        // Once the map holds more than 4000 entries, it is emptied before the next put.
        if (source.size() > 4000) source.clear();
        source.put(s, i);
        return s;
    }

    /**
     * Drops the items that share any id with the station on air. The input list is returned
     * unchanged if nothing would be removed, if everything would be, or on any exception.
     * Otherwise the result is a copy that keeps the list's name and params.
     */
    public static StreamingPlaylist withoutOnAir(StreamingPlaylist list) {
        try {
            StationSuggest.Station seed = toStation(loaded());
            if (seed == null || list == null || list.getPlaylistItems() == null) return list;
            Set<String> ids = StationSuggest.ids(seed);
            List<StreamingPlaylistItem> rest = new ArrayList<>();
            for (StreamingPlaylistItem i : list.getPlaylistItems()) {
                StationSuggest.Station s = toStation(i);
                boolean aired = false;
                if (s != null) for (String id : StationSuggest.ids(s)) if (ids.contains(id)) aired = true;
                if (!aired) rest.add(i);
            }
            if (rest.size() == list.getPlaylistItems().size() || rest.isEmpty()) return list;
            StreamingPlaylist copy = new StreamingPlaylist();
            copy.setPlaylistName(list.getPlaylistName());
            copy.setPlaylistParams(list.getPlaylistParams());
            copy.setPlaylistItems(rest);
            return copy;
        } catch (Exception ignored) {
            return list;
        }
    }

    /**
     * The country comes from "countrycode" in the item JSON and is null when absent. Votes are
     * parsed as a long and fall back to 0 when missing or not numeric.
     */
    private static StationSuggest.Station toStation(StreamingPlaylistItem i) {
        if (i == null) return null;
        String country = null;
        try {
            JSONObject j = i.getItemJson();
            if (j != null) country = j.optString("countrycode", null);
        } catch (Exception ignored) { }
        long votes = 0;
        try {
            if (i.getItemVotes() != null) votes = Long.parseLong(i.getItemVotes().trim());
        } catch (NumberFormatException ignored) { }
        return new StationSuggest.Station(
                i.getId(),
                i.getItemName(),
                i.getItemUrl(),
                i.getItemTags(),
                country,
                i.getItemBitRate(),
                votes);
    }

    /**
     * Suggestions whose station was not registered in this pass are skipped. Reason words are
     * added as badges without repeats.
     */
    private List<RadioSuggestRow.Card> cards(Context c, List<StationSuggest.Suggestion> rows) {
        List<RadioSuggestRow.Card> out = new ArrayList<>();
        for (StationSuggest.Suggestion r : rows) {
            StreamingPlaylistItem item = source.get(r.station);
            if (item == null) continue;
            List<String> badges = new ArrayList<>();
            for (StationSuggest.Reason why : r.reasons) {
                String word = words(c, why);
                if (word != null && !badges.contains(word)) badges.add(word);
            }
            out.add(new RadioSuggestRow.Card(item, badges));
        }
        return out;
    }

    /**
     * Turns a reason into localized text, passing its argument through bidi, label or countryName
     * as suits the kind. Any other kind returns null, and cards() drops it.
     */
    public static String words(Context c, StationSuggest.Reason why) {
        switch (why.why) {
            case LIKE_STATION:      return c.getString(R.string.suggest_why_like_station, bidi(why.arg));
            case YOUR_TAG:          return c.getString(R.string.suggest_why_your_tag, label(why.arg));
            case SHARED_TAG:        return c.getString(R.string.suggest_why_shared_tag, label(why.arg));
            case SAME_COUNTRY:      return c.getString(R.string.suggest_why_same_country, countryName(why.arg));
            case SAME_QUALITY:      return c.getString(R.string.suggest_why_same_quality);
            case LOVED:             return c.getString(R.string.suggest_why_loved);
            case MATCHES_SEARCH:    return c.getString(R.string.suggest_why_matches_search, bidi(why.arg));
            default:                return null;
        }
    }

    //wrap names so RTL runs don't reorder the sentence
    static String bidi(String s) {
        // Null becomes an empty string, so format arguments never print "null".
        return s == null ? "" : BidiFormatter.getInstance().unicodeWrap(s);
    }

    /**
     * Null or empty tags give an empty label; anything else is formatted by the search pills.
     */
    static String label(String tag) {
        if(tag == null || tag.isEmpty())
            return "";
        else
            return RadioSearchPills.label(tag);
    }

    /**
     * Builds a locale with an empty language and the code as its region, then reads the display
     * name in the default locale, so "DE" gives "Germany" in English. An empty name falls back to
     * the code itself.
     */
    public static String countryName(String code) {
        if (code == null) return "";
        String name = new java.util.Locale("", code).getDisplayCountry();
        return TextUtils.isEmpty(name) ? code : name;
    }
}
