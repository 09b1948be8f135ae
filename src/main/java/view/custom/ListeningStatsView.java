/*
 * Shows listening statistics stored in MusicService.localDataBase and, through static methods,
 * collects them during playback. Position reports passed to recordPlaybackProgress become
 * believable listened milliseconds. These are buffered in static fields, and flushPendingListening
 * writes them to the total listen time, a per-day list and a per-artist list. refreshStats reads
 * the song count, total time and top artist back and fills both the detailed rows and the compact
 * line. The tracking fields are static, so every instance and caller shares one buffer, and most
 * static methods return without effect when localDataBase is null.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

import java.time.LocalDate;
import java.util.ArrayList;

import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.data.PlaybackPersistencePolicy;
import managers.data.RadioStatsLogic;
import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.DesignPalette;
import objects.ListenDays;
import objects.Song;

import view.custom.menu.MenuSectionType;

/**
 * Listening/radio stats card. Shows only locally persisted stats.
 */
public class ListeningStatsView extends RelativeLayout {

    private static final String KEY_SONGS_PLAYED = "stats_songs_played";
    /**
     * Whole-minute total, rewritten next to the millisecond total; getRecordedListenMillis falls
     * back to it only when the millisecond value is zero or absent.
     */
    private static final String KEY_LISTEN_MINUTES = "stats_listen_minutes";
    private static final String KEY_LISTEN_MILLIS = "stats_listen_millis";
    /**
     * Stored list whose entries each have the form "encoded artist, tab, milliseconds", as built
     * by buildArtistListenEntry.
     */
    private static final String KEY_ARTIST_LISTEN_MILLIS = "stats_artist_listen_millis";
    /**
     * Artist names pass through Uri.encode, which escapes tabs, so this separator can only appear
     * between the name and the number.
     */
    private static final String ARTIST_ENTRY_SEPARATOR = "\t";
    private static final String TAG = "view.custom.ListeningStatsView";

    public RelativeLayout statsContainer;
    public TextView dismissStatsText;
    public ImageView close;
    private TextView songsCountText;
    private TextView timeText;
    private TextView topArtistText;
    private TextView tuningText;
    /**
     * Credited milliseconds not yet written to the database; zeroed by flushPendingListening.
     */
    private static long pendingListenMs;
    /**
     * elapsedRealtime of the last throttled flush; starts at 0 and is updated only by the
     * throttled flush in recordPlaybackProgress.
     */
    private static long lastStatsFlushMs;
    /**
     * Together with the next field, -1 means no sample has been taken yet; both are reset to the
     * current sample whenever the song changes.
     */
    private static long lastTrackedAtMs = -1L;
    private static long lastTrackedPositionMs = -1L;
    private static String lastTrackedSongId;
    /**
     * The song most recently credited; on flush, all pending time is attributed to this song's
     * artist.
     */
    private static Song pendingListenSong;

    /**
     * All three constructors end in init, so the view is wired the same way whether built in code
     * or inflated from XML.
     */
    public ListeningStatsView(Context context) {
        super(context);
        init();
    }

    public ListeningStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListeningStatsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout into this view, binds the child views, then styles them; applyDesign
     * needs statsContainer bound first.
     */
    private void init() {
        inflate(getContext(), R.layout.view_listening_stats, this);
        statsContainer = findViewById(R.id.stats_container);
        dismissStatsText = findViewById(R.id.stats_header);
        close = findViewById(R.id.dismiss_stats);
        songsCountText = findViewById(R.id.stat_songs_count);
        timeText = findViewById(R.id.stat_time);
        topArtistText = findViewById(R.id.stat_top_artist);
        tuningText = findViewById(R.id.stat_tuning);
        applyDesign();

        View compact = findViewById(R.id.stats_compact);
        // Tapping the compact row toggles the detail section and turns the chevron 180 degrees
        // when opening, back to 0 when closing.
        if (compact != null) compact.setOnClickListener(v -> {
            View detail = findViewById(R.id.stats_detail);
            boolean open = detail.getVisibility() != VISIBLE;
            detail.setVisibility(open ? VISIBLE : GONE);
            findViewById(R.id.stats_compact_chevron).animate().rotation(open ? 180f : 0f).setDuration(150).start();
        });

        // Flips the stored "hide_recent" flag and rebuilds the main page list; the context must be
        // a Main activity for these casts to succeed.
        close.setOnClickListener(v -> {
            try {
                boolean visibility = MusicService.localDataBase.getBoolean("hide_recent");
                MusicService.localDataBase.putBoolean("hide_recent", !visibility);
                ((Main) getContext()).mainPage.setListAdapter(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((Main) getContext()).menuView.updateSection(MenuSectionType.DESIGN);
        });
    }

    public void applyDesign() {
        try {
            DesignPalette p = Design.palette();
            statsContainer.setBackground(Design.rounded(getContext(), p.s1, 16));
            ((ImageView) findViewById(R.id.stats_compact_icon)).setColorFilter(p.primaryText);
            ((ImageView) findViewById(R.id.stats_compact_chevron)).setColorFilter(p.fg3);
            ((TextView) findViewById(R.id.stats_compact_text)).setTextColor(p.fg2);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Compact "123 parça · 2h · Favori Sanatçı" bold lead numbers. */
    private void updateCompactLine(int songs, String time, String artist) {
        try {
            DesignPalette p = Design.palette();
            SpannableStringBuilder s = new SpannableStringBuilder();
            String a = getContext().getString(R.string.ds_stats_songs, songs);
            // The bold style and foreground colour cover only the song-count text, from index 0 to
            // its length, so only the leading number part stands out.
            s.append(a); s.setSpan(new ForegroundColorSpan(p.fg), 0, a.length(), 0); s.setSpan(new StyleSpan(Typeface.BOLD), 0, a.length(), 0);
            s.append("  ·  ").append(getContext().getString(R.string.ds_stats_listened, time));
            // The artist segment is left out when there is no artist or it is the "-" placeholder.
            if (artist != null && !artist.isEmpty() && !"-".equals(artist)) s.append("  ·  ").append(getContext().getString(R.string.ds_stats_top, artist));
            ((TextView) findViewById(R.id.stats_compact_text)).setText(s);
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Creates the database if it is missing, then tints the wrapped rounded drawable and uses it
     * as the card background.
     */
    public void setPlainBackColor(int color) {
        if (MusicService.localDataBase == null){
            MusicService.localDataBase = new LocalDataBase(getContext());
        }

        Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more_less_padding));
        DrawableCompat.setTint(wrappedDrawable, color);
        statsContainer.setBackground(wrappedDrawable);
    }

    public boolean refreshStats() {
        // Starts true, so if reading throws before hasHistory runs, the method still reports that
        // stats exist.
        boolean hasRecordedStats = true;
        try {
            int songsPlayed = MusicService.localDataBase.getInt(KEY_SONGS_PLAYED);
            songsCountText.setText(String.valueOf(songsPlayed));

            long listenTimeMillis = getRecordedListenMillis();
            // Whether any history exists is decided by RadioStatsLogic from the song count and
            // total time.
            hasRecordedStats = RadioStatsLogic.hasHistory(songsPlayed, listenTimeMillis);
            timeText.setText(formatListenTime(listenTimeMillis));

            String topArtist = findTopArtist();
            topArtistText.setText(topArtist != null && !topArtist.isEmpty() ? topArtist : "-");
            updateCompactLine(songsPlayed, formatListenTime(listenTimeMillis), topArtist);
            // Re-applied after updateCompactLine so the compact row picks up the current palette.
            applyDesign();

            String activeTuningLabel = PlayerUiHelper.getActiveTuningLabel(getContext());
            tuningText.setText(activeTuningLabel);
            tuningText.setBackgroundTintList(ColorStateList.valueOf(Constants.primaryColor));
            close.setColorFilter(Constants.primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasRecordedStats;
    }

    /**
     * Each call with a non-null song adds one to the stored play count.
     */
    public static void recordSongPlayed(Context context, @androidx.annotation.Nullable Song song) {
        try {
            if (song == null || MusicService.localDataBase == null) {
                return;
            }
            int songsPlayed = MusicService.localDataBase.getInt(KEY_SONGS_PLAYED);
            MusicService.localDataBase.putInt(KEY_SONGS_PLAYED, songsPlayed + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Credits listening time by comparing how far the position moved with how much real time
     * passed between calls.
     */
    public static void recordPlaybackProgress(Context context, @androidx.annotation.Nullable Song song, long currentPositionMs) {
        try {
            if (song == null || MusicService.localDataBase == null || currentPositionMs < 0) {
                return;
            }

            String songId = getSongTrackingId(song);
            long now = SystemClock.elapsedRealtime();
            // A new song, or one with no usable id, flushes the previous song's pending time and
            // only sets a new baseline. A song whose id is always null is therefore never
            // credited.
            if (songId == null || !songId.equals(lastTrackedSongId)) {
                flushPendingListening();
                lastTrackedSongId = songId;
                lastTrackedPositionMs = currentPositionMs;
                lastTrackedAtMs = now;
                return;
            }

            long playedMs = currentPositionMs - lastTrackedPositionMs;
            long elapsedMs = now - lastTrackedAtMs;
            // The baseline moves before the check, so a backward seek (playedMs <= 0) just
            // restarts measuring from the new position.
            lastTrackedPositionMs = currentPositionMs;
            lastTrackedAtMs = now;
            if (playedMs <= 0 || elapsedMs <= 0) {
                return;
            }

            // Caps credit at real elapsed time plus 1.5 s. From position 10000 to 15000 over 5000
            // ms credits 5000; a seek from 10000 to 60000 over the same 5000 ms credits only 6500.
            long credibleMs = Math.min(playedMs, elapsedMs + 1500L);
            if (credibleMs <= 0) {
                return;
            }
            pendingListenMs += credibleMs;
            pendingListenSong = song;
            // PlaybackPersistencePolicy decides from the last flush time whether enough time has
            // passed; otherwise time keeps building up in memory.
            if (PlaybackPersistencePolicy.shouldFlushStats(lastStatsFlushMs, now)) {
                flushPendingListening();
                lastStatsFlushMs = now;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Biriken listen süresini disk'e flush eder. */
    public static void flushPendingListening() {
        try {
            // Zero or negative pending time is cleared; when the database is missing, pending time
            // is discarded rather than kept.
            if (pendingListenMs <= 0 || MusicService.localDataBase == null) {
                pendingListenMs = 0;
                return;
            }
            long ms = pendingListenMs;
            Song flushSong = pendingListenSong;
            // Zeroed before the writes, so a failure in one of them does not leave the same time
            // to be written again.
            pendingListenMs = 0;
            addListenMillis(ms);
            recordListenDay(ms);
            // pendingListenSong is not cleared here, so it still names the last credited song
            // after the flush.
            if (flushSong != null) {
                addArtistListenMillis(flushSong, ms);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts whole minutes to milliseconds and adds them to the total only; the day list and
     * artist list are not touched.
     */
    public static void recordListenTime(Context context, int minutes) {
        try {
            if (MusicService.localDataBase == null || minutes <= 0) {
                return;
            }
            addListenMillis(minutes * 60_000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds the given listen time to today's entry in the locally persisted listen-day list. */
    public static void recordListenDay(long millis) {
        try {
            if (MusicService.localDataBase == null || millis <= 0) return;
            // The class lock serialises the read-modify-write of the day list among callers of
            // this method; LocalDate.now uses the device's default time zone.
            synchronized (ListeningStatsView.class) {
                String raw = MusicService.localDataBase.getString("pulse_listen_days");
                MusicService.localDataBase.putString("pulse_listen_days",
                    ListenDays.add(raw, LocalDate.now(), millis));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Writes the new millisecond total and its floored minutes. A total of 125000 ms stores 2
     * minutes. The database must be non-null.
     */
    private static void addListenMillis(long millis) {
        long accumulatedMillis = getRecordedListenMillis() + millis;
        MusicService.localDataBase.putLong(KEY_LISTEN_MILLIS, accumulatedMillis);
        MusicService.localDataBase.putInt(KEY_LISTEN_MINUTES, (int) (accumulatedMillis / 60_000L));
    }

    /**
     * Prefers the millisecond total; if that is zero, stored minutes are scaled, so 3 minutes
     * returns 180000.
     */
    private static long getRecordedListenMillis() {
        if (MusicService.localDataBase == null) {
            return 0;
        }
        long listenMillis = MusicService.localDataBase.getLong(KEY_LISTEN_MILLIS);
        if (listenMillis > 0) {
            return listenMillis;
        }
        int listenMinutes = MusicService.localDataBase.getInt(KEY_LISTEN_MINUTES);
        return listenMinutes > 0 ? listenMinutes * 60_000L : 0L;
    }

    /**
     * Seconds are clamped at 0 so negative input gives "0s". 59999 ms gives "59s", 3600000 gives
     * "1h", and 3725000 gives 62 minutes, shown as "1h 2m".
     */
    private static String formatListenTime(long millis) {
        long seconds = Math.max(0, millis / 1000L);
        if (seconds < 60) {
            return seconds + "s";
        }
        long totalMinutes = seconds / 60L;
        if (totalMinutes < 60) {
            return totalMinutes + "m";
        }
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        return minutes > 0 ? hours + "h " + minutes + "m" : hours + "h";
    }

    /**
     * Uses the id, then the path, then the title, skipping empty values. A getter that throws
     * moves on to the next source. A null title yields null.
     */
    @androidx.annotation.Nullable
    private static String getSongTrackingId(Song song) {
        try {
            if (song.getId() != null && !song.getId().isEmpty()) {
                return song.getId();
            }
        } catch (Exception ignored) {}
        try {
            if (song.getPath() != null && !song.getPath().isEmpty()) {
                return song.getPath();
            }
        } catch (Exception ignored) {}
        try {
            return song.getTitle();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Scans for the first parsable entry with the same artist and replaces it with the summed
     * time; otherwise appends a new entry. Unparsable entries are kept unchanged, and the whole
     * list is written back.
     */
    private static void addArtistListenMillis(Song song, long millis) {
        try {
            String artist = getTrackableArtist(song);
            if (artist == null || millis <= 0) {
                return;
            }

            ArrayList<String> artistListenList = MusicService.localDataBase.getList(KEY_ARTIST_LISTEN_MILLIS);
            if (artistListenList == null) {
                artistListenList = new ArrayList<>();
            }

            boolean updated = false;
            for (int i = 0; i < artistListenList.size(); i++) {
                ArtistListenEntry entry = parseArtistListenEntry(artistListenList.get(i));
                if (entry != null && artist.equals(entry.artist)) {
                    artistListenList.set(i, buildArtistListenEntry(artist, entry.listenMillis + millis));
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                artistListenList.add(buildArtistListenEntry(artist, millis));
            }
            MusicService.localDataBase.putList(KEY_ARTIST_LISTEN_MILLIS, artistListenList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the trimmed name, so " A " and "A" share one entry. Empty names and
     * Constants.songArtistDefaultValue are not tracked.
     */
    @androidx.annotation.Nullable
    private static String getTrackableArtist(Song song) {
        try {
            String artist = song.getArtist();
            if (artist == null) {
                return null;
            }
            artist = artist.trim();
            if (artist.isEmpty() || artist.equals(Constants.songArtistDefaultValue)) {
                return null;
            }
            return artist;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * "AC/DC" with 120000 ms becomes "AC%2FDC", a tab, then "120000".
     */
    private static String buildArtistListenEntry(String artist, long listenMillis) {
        return Uri.encode(artist) + ARTIST_ENTRY_SEPARATOR + listenMillis;
    }

    /**
     * Splits on the first tab only. Entries with no tab, a non-numeric or non-positive count, or
     * an empty decoded name return null instead of throwing.
     */
    @androidx.annotation.Nullable
    private static ArtistListenEntry parseArtistListenEntry(String value) {
        try {
            if (value == null || value.isEmpty()) {
                return null;
            }
            String[] parts = value.split(ARTIST_ENTRY_SEPARATOR, 2);
            if (parts.length != 2) {
                return null;
            }
            String artist = Uri.decode(parts[0]);
            long listenMillis = Long.parseLong(parts[1]);
            if (artist == null || artist.isEmpty() || listenMillis <= 0) {
                return null;
            }
            return new ArtistListenEntry(artist, listenMillis);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps the entry with the strictly greatest time, so on a tie the earlier list entry wins.
     * Returns null for an empty list, no valid entries, or a read failure.
     */
    @androidx.annotation.Nullable
    private String findTopArtist() {
        try {
            ArrayList<String> artistListenList = MusicService.localDataBase.getList(KEY_ARTIST_LISTEN_MILLIS);
            if (artistListenList == null || artistListenList.isEmpty()) {
                return null;
            }

            String topArtist = null;
            long topListenMillis = 0;
            for (String value : artistListenList) {
                ArtistListenEntry entry = parseArtistListenEntry(value);
                if (entry != null && entry.listenMillis > topListenMillis) {
                    topListenMillis = entry.listenMillis;
                    topArtist = entry.artist;
                }
            }
            return topArtist;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Immutable pair of a decoded artist name and its accumulated milliseconds, produced only by
     * parseArtistListenEntry.
     */
    private static class ArtistListenEntry {
        final String artist;
        final long listenMillis;

        ArtistListenEntry(String artist, long listenMillis) {
            this.artist = artist;
            this.listenMillis = listenMillis;
        }
    }
}
