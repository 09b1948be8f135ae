/*
 * Shows a card of radio listening statistics: distinct stations, total listened time, the most
 * played station and the active tuning label. A compact summary row expands into a detail panel.
 * The static methods record station plays and listening time under two keys in
 * MusicService.localDataBase. refreshStats reads those keys back through RadioStatsLogic and tells
 * the caller whether the card has anything to show. The close button flips a "hide_recent" flag,
 * then asks the Main activity to refresh its radio stats card and the radio menu section.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.data.RadioStatsLogic;
import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.DesignPalette;

import view.custom.menu.MenuSectionType;

public class RadioListeningStatsView extends RelativeLayout {


    public RelativeLayout statsContainer;
    public ImageView close;
    private TextView stationsCountText;
    private TextView timeText;
    private TextView topStationText;
    private TextView tuningText;

    /**
     * Shared by the static recorders and refreshStats, so renaming either key cuts the card off
     * from already stored data.
     */
    private static final String KEY_STATION_PLAYS = "stats_radio_station_plays";
    private static final String KEY_RADIO_LISTEN_MILLIS = "stats_radio_listen_millis";
    private static final String TAG = RadioListeningStatsView.class.getName();

    public RadioListeningStatsView(Context context) {
        super(context);
        init();
    }

    public RadioListeningStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioListeningStatsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Collapses the detail panel, if open, and turns the chevron back.
     */
    public void collapse() {
        try {
            View detail = findViewById(R.id.stats_detail);
            // Returns early when the panel is missing or already hidden, so the chevron only turns
            // back when the panel actually closes. Rotation 0 matches the closed state set by the
            // compact row's click handler.
            if (detail == null || detail.getVisibility() != VISIBLE) return;
            detail.setVisibility(GONE);
            findViewById(R.id.stats_compact_chevron).animate().rotation(0f).setDuration(150).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Views are looked up before applyDesign, because applyDesign sets the background on
        // statsContainer.
        inflate(getContext(), R.layout.view_radio_listening_stats, this);
        statsContainer = findViewById(R.id.radio_stats_container);
        close = findViewById(R.id.dismiss_radio_stats);
        stationsCountText = findViewById(R.id.stat_stations_count);
        timeText = findViewById(R.id.stat_radio_time);
        topStationText = findViewById(R.id.stat_top_station);
        tuningText = findViewById(R.id.stat_radio_tuning);
        applyDesign();
        View compact = findViewById(R.id.stats_compact);
        if (compact != null) {
            compact.setOnClickListener(v -> {
                View detail = findViewById(R.id.stats_detail);
                // The new state is the opposite of the current visibility. The chevron turns to
                // 180 degrees when the panel opens and back to 0 when it closes.
                boolean open = detail.getVisibility() != VISIBLE;
                detail.setVisibility(open ? VISIBLE : GONE);
                findViewById(R.id.stats_compact_chevron).animate()
                        .rotation(open ? 180f : 0f).setDuration(150).start();
            });
        }
        close.setOnClickListener(v -> {
            //Toggle the hidden flag and refresh the radio page card
            try {
                // The flag is flipped rather than set, so a second press reverses the first.
                MusicService.localDataBase.putBoolean("hide_recent", !MusicService.localDataBase.getBoolean("hide_recent"));
                if (getContext() instanceof Main && ((Main) getContext()).radioPage != null)
                    ((Main) getContext()).radioPage.updateRadioStatsCard();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kept in its own try, so a failure while refreshing the card does not stop the menu
            // section from updating. A context that is not Main throws on the cast and is caught
            // here.
            try {
                //Radio menu section
                ((Main) getContext()).menuView.updateSection(MenuSectionType.RADIO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void applyDesign() {
        try {
            DesignPalette p = Design.palette();
            // Rounded background with a radius of 16 in the palette's s1 colour. refreshStats
            // calls this again, so it replaces any background set by setPlainBackColor.
            statsContainer.setBackground(Design.rounded(getContext(), p.s1, 16));
            // Compact row: icon in the primary text colour, chevron and text muted.
            ((ImageView) findViewById(R.id.stats_compact_icon)).setColorFilter(p.primaryText);
            ((ImageView) findViewById(R.id.stats_compact_chevron)).setColorFilter(p.fg3);
            ((TextView) findViewById(R.id.stats_compact_text)).setTextColor(p.fg2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Summary line (stations · listened time · top station) for the collapsed row. */
    private void updateCompactLine(int stations, String time, String top) {
        try {
            DesignPalette p = Design.palette();
            android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
            String s = getContext().getString(R.string.ds_stats_stations, stations);
            sb.append(s);
            // The colour and bold spans cover only the station-count segment, so the rest of the
            // line keeps the muted text colour from applyDesign.
            sb.setSpan(new android.text.style.ForegroundColorSpan(p.fg), 0, s.length(), 0);
            sb.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            sb.append("  ·  ").append(getContext().getString(R.string.ds_stats_listened, time));
            // The top-station part is left out when the raw value is null, empty or the "-"
            // placeholder that refreshStats shows in the detail panel.
            if (top != null && !top.isEmpty() && !"-".equals(top)) {
                sb.append("  ·  ").append(getContext().getString(R.string.ds_stats_top, top));
            }
            ((TextView) findViewById(R.id.stats_compact_text)).setText(sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPlainBackColor(int color) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());
        // The tinted rounded drawable replaces the palette background until the next applyDesign
        // call.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more_less_padding));
        DrawableCompat.setTint(drawable, color);
        ((RelativeLayout) this.findViewById(R.id.radio_stats_container)).setBackground(drawable);
    }

    /**
     * Reads saved statistics and refreshes the view.
     *
     * @return true when there is something to show (history exists), false when the card should stay hidden.
     */
    public boolean refreshStats() {
        // Starts as true, so an exception before hasHistory runs leaves the card shown rather than
        // hidden.
        boolean shouldShow = true;
        try {
            ArrayList<String> plays = MusicService.localDataBase.getList(KEY_STATION_PLAYS);
            // The remembered recent stations are a second source: the distinct
            // count is never less than their number.
            int recentRemembered = 0;
            // A failure reading the recent-stations list only leaves recentRemembered at 0. The
            // rest of the statistics still load.
            try {
                ArrayList<String> recent = MusicService.localDataBase.getList("recent_radio_stations");
                if (recent != null) recentRemembered = recent.size();
            } catch (Exception recentError) {
                recentError.printStackTrace();
            }
            // Takes the larger of the two counts. Example: plays naming 3 distinct stations and 5
            // remembered recent stations show 5.
            int distinct = Math.max(RadioStatsLogic.distinctStationCount(plays), recentRemembered);
            stationsCountText.setText(String.valueOf(distinct));

            long listenedMillis = MusicService.localDataBase.getLong(KEY_RADIO_LISTEN_MILLIS);
            shouldShow = RadioStatsLogic.hasHistory(distinct, listenedMillis);
            timeText.setText(RadioStatsLogic.formatListenTime(listenedMillis));
            String top = RadioStatsLogic.topStation(plays);
            topStationText.setText(top == null || top.isEmpty() ? "-" : top);
            // Passes the formatted time exactly as displayed, and the raw top value so that the
            // compact line can drop a missing top station.
            updateCompactLine(distinct, timeText.getText().toString(), top);
            applyDesign();
            String activeTuning = PlayerUiHelper.getActiveTuningLabel(getContext());
            tuningText.setText(activeTuning);
            // The tuning label and close icon use the app's current primary colour, which is read
            // on each refresh.
            tuningText.setBackgroundTintList(ColorStateList.valueOf(Constants.primaryColor));
            close.setColorFilter(Constants.primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shouldShow;
    }

    /**
     * Records one station tune.
     */
    public static void recordStationPlayed(String stationName) {
        try {
            if (MusicService.localDataBase == null) return;
            ArrayList<String> plays = MusicService.localDataBase.getList(KEY_STATION_PLAYS);
            // Read-modify-write of the whole plays list. Nothing is recorded while the shared
            // database is null.
            MusicService.localDataBase.putList(KEY_STATION_PLAYS, RadioStatsLogic.bumpStationPlay(plays, stationName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stations ranked by recorded plays; empty when nothing is recorded.
     */
    public static List<String[]> rankedStations() {
        try {
            if (MusicService.localDataBase == null) return new ArrayList<>();
            return RadioStatsLogic.rankedStations(MusicService.localDataBase.getList(KEY_STATION_PLAYS));
        } catch (Exception e) {
            // Any failure while reading or ranking returns an empty list, just as when nothing has
            // been recorded.
            return new ArrayList<>();
        }
    }

    /**
     * Adds listening time accumulated while the radio was the active player.
     */
    public static void addRadioListenMillis(long millis) {
        try {
            // Zero or negative durations are ignored, so the stored total can only grow.
            if (MusicService.localDataBase == null || millis <= 0) return;
            long total = MusicService.localDataBase.getLong(KEY_RADIO_LISTEN_MILLIS) + millis;
            MusicService.localDataBase.putLong(KEY_RADIO_LISTEN_MILLIS, total);
            // The same time is also recorded per day.
            ListeningStatsView.recordListenDay(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
