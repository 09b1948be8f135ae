package com.pelvinix.music_pitcher;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.un4seen.bass.BASS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import managers.stream.StreamingHelper;
import objects.Constants;
import objects.RadioApiQuery;
import view.custom.RadioHorizontalRecyclerView;
import view.custom.RadioStationView;
import view.custom.RadioSuggestRow;
import view.pages.RadioPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The radio jobs from the start, as a user: the Radio tab lists the directory's stations, a search finds
 * one, a tapped station plays its stream and shows what it plays now (from RadioAPI where it knows the
 * station, else from the stream's own ICY titles). The answers compared against come from the stand-ins
 * (stubs/webstubs) at the time of the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class RadioTest {

    @Test
    public void radioPageListsSearchesAndPlaysStations() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();

        // The Radio tab: the Top 100 rail lists the directory's top stations (broken ones hidden).
        AppDriver.tapText(root, "Radio");
        RadioPage page = (RadioPage) AppDriver.find(root, v -> v instanceof RadioPage);
        // The page's subscription badges wear the subscription look (white on the primary colour).
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.search_pro_radio)).getCurrentTextColor());
        List<String> top = names(AppDriver.get(StreamingHelper.RADIO_URL + "stations/topvote/100?hidebroken=true"));
        RadioHorizontalRecyclerView topRail = page.findViewById(R.id.top_100_horizontal_recycler);
        AppDriver.waitUntil(root, 10000, "the Top 100 rail", () -> !tiles(topRail).isEmpty());
        assertEquals(String.valueOf(top.size()),
                ((TextView) topRail.findViewById(R.id.radio_horizontal_recycler_count)).getText().toString());
        for (String shown : tiles(topRail)) assertTrue(shown + " is in the directory", top.contains(shown));

        // Search: the results rail lists what the directory finds by name.
        AppDriver.tapText(main.findViewById(R.id.radio_bottom_nav), "Search");
        SearchView search = page.findViewById(R.id.stream_url);
        search.setQuery("calm", true);
        AppDriver.waitUntil(root, 10000, "search results", () -> !tiles(page.searchHorizontalRecyclerView).isEmpty());
        List<String> found = names(AppDriver.get(StreamingHelper.RADIO_URL + "stations/byname/calm"
                + RadioApiQuery.listParams(Constants.stationsMax, "votes")));
        assertEquals(String.valueOf(found.size()), ((TextView) page.searchHorizontalRecyclerView
                .findViewById(R.id.radio_horizontal_recycler_count)).getText().toString());
        assertEquals(found, tiles(page.searchHorizontalRecyclerView));

        // A station RadioAPI knows: its stream plays and the now-playing line is what the station plays.
        playAndCheck(tile(page.searchHorizontalRecyclerView, "432 Calm FM").findViewById(R.id.song_icon_container), page, root, "432 Calm FM", "/calm432");
        // A station RadioAPI doesn't know: the line comes from the stream's ICY titles.
        search.setQuery("Piano Rain", true);
        AppDriver.waitUntil(root, 10000, "search results", () -> tiles(page.searchHorizontalRecyclerView).contains("Piano Rain"));
        playAndCheck(tile(page.searchHorizontalRecyclerView, "Piano Rain").findViewById(R.id.song_icon_container), page, root, "Piano Rain", "/pianorain");

        // Suggestions: beside the results, a row offers what the search found that is like the station on
        // air (Piano Rain: classical, piano); a suggested station plays when tapped.
        search.setQuery("piano", true);
        AppDriver.waitUntil(root, 10000, "a suggestion row with Classic Nocturnes", () -> suggested(root, "Classic Nocturnes") != null);
        playAndCheck(AppDriver.clickable(suggested(root, "Classic Nocturnes")), page, root, "Classic Nocturnes", "/nocturnes");
        // Back on Discover the Top 100 rail is still open: the more-like row, which has no place on the page, folds nothing.
        AppDriver.tapText(main.findViewById(R.id.radio_bottom_nav), "Discover");
        AppDriver.waitUntil(root, 10000, "the Top 100 rail", () -> !tiles(topRail).isEmpty());
    }

    /** Taps the station (tap: its tile in the results rail, or a suggested card) and checks the stream plays with its current title shown. */
    private static void playAndCheck(View tap, RadioPage page, View root, String station, String mount) throws Exception {
        String before = onAir(mount);
        tap.performClick();
        View nowPlaying = page.findViewById(R.id.radio_station_container);
        AppDriver.waitUntil(root, 20000, station + " playing with its title", () ->
                BASS.BASS_ChannelIsActive(AudioPlayer432.getChannel()) == BASS.BASS_ACTIVE_PLAYING
                        && station.contentEquals(((TextView) nowPlaying.findViewById(R.id.song_title)).getText())
                        && ((TextView) nowPlaying.findViewById(R.id.song_now_playing)).getText().length() > 0
                        && BASS.BASS_ChannelGetTags(AudioPlayer432.getNetSourceChannel(), BASS.BASS_TAG_META) != null);
        String shown = ((TextView) nowPlaying.findViewById(R.id.song_now_playing)).getText().toString();
        String after = onAir(mount);
        assertTrue("shown \"" + shown + "\", on air \"" + before + "\" / \"" + after + "\"",
                shown.equals(before) || shown.equals(after));
        // The engine reads the station's own stream: its in-band title names the same programme.
        String icy = String.valueOf(BASS.BASS_ChannelGetTags(AudioPlayer432.getNetSourceChannel(), BASS.BASS_TAG_META));
        assertTrue(icy, icy.contains("StreamTitle='" + before + "'") || icy.contains("StreamTitle='" + after + "'"));
    }

    /** What the stream server says the station at mount plays now ("Artist - Title"). */
    private static String onAir(String mount) throws Exception {
        JSONArray sources = new JSONObject(AppDriver.get("https://icecast.radio432.example/status-json.xsl"))
                .getJSONObject("icestats").getJSONArray("source");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            if (source.getString("listenurl").endsWith(mount)) return source.getString("title");
        }
        throw new AssertionError("no source " + mount);
    }

    private static List<String> names(String json) throws Exception {
        JSONArray stations = new JSONArray(json);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) names.add(stations.getJSONObject(i).getString("name"));
        return names;
    }

    /** The station names the rail's tiles show, in order. */
    private static List<String> tiles(RadioHorizontalRecyclerView rail) {
        List<String> names = new ArrayList<>();
        if (rail == null || !rail.isShown()) return names;
        collect(rail, names);
        return names;
    }

    private static void collect(View v, List<String> names) {
        if (v instanceof RadioStationView) {
            names.add(((TextView) v.findViewById(R.id.song_title)).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), names);
        }
    }

    /** The shown station name in a suggestion row (RadioSuggestRow), or null. */
    private static TextView suggested(View root, String station) {
        View row = AppDriver.find(root, v -> v instanceof RadioSuggestRow && AppDriver.findText(v, station) != null);
        return row == null ? null : AppDriver.findText(row, station);
    }

    private static View tile(RadioHorizontalRecyclerView rail, String station) {
        View tile = AppDriver.find(rail, v -> v instanceof RadioStationView
                && station.contentEquals(((TextView) v.findViewById(R.id.song_title)).getText()));
        assertNotNull(station + " in the results", tile);
        return tile;
    }
}
