/*
 * Redraws every placed instance of MusicManagerWidget from static playback state kept in
 * Constants, MusicService's local database and the radio helpers. A caller first takes the render
 * slot with claimRender, then runs updateWidget off the main thread, which keeps calling render
 * until no new request came in meanwhile. Quick redraws can call render(context, false) directly,
 * which reuses the cached cover. Each render reads one Face through readFace and then turns it
 * into one or two layouts per widget with build. The cover and its tint are cached under ART_LOCK,
 * and the exited flag set by noteScope selects the idle face after an exit.
 */
package managers.UI;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.palette.graphics.Palette;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.ads.AdApp;
import managers.data.MusicPlayingHelper;
import managers.stream.RadioApiHelper;

import objects.Constants;
import objects.RadioApiMetadata;
import objects.Song;
import objects.StreamingPlaylistItem;
import objects.WidgetColor;
import objects.WidgetMode;

import view.pages.RadioPage;

/**
 * Draws the home-screen widget (MusicManagerWidget) from the current playback state: the face
 * and lines from WidgetMode, the card and text colours from WidgetColor, the cover, and the
 * transport buttons, each a broadcast to MusicManagerWidget carrying its "music_service_action".
 *
 * Renders are claimed one at a time: a render asked for while one is queued or running is not
 * queued again, the running one draws once more instead.
 */
public class WidgetUiHelper {

    /**
     * Label handed to MusicPlayingHelper's checks in readFace.
     */
    private static String TAG = "managers.UI.WidgetUiHelper";

    /** A claim older than this is taken as lost (its job never ran) and granted anew. */
    private static final long RENDER_CLAIM_TIMEOUT_MS = 10_000L;
    /** Longest edge of the cover handed to the launcher; RemoteViews travel through a binder. */
    private static final int MAX_ART_PX = 320;

    /**
     * Guards renderClaimed, renderClaimedAt and renderAgain; claimRender, releaseRender and
     * updateWidget change them only while holding it.
     */
    private static final Object RENDER_LOCK = new Object();
    /**
     * Set by a granted claim and cleared when updateWidget ends its last pass or releaseRender
     * runs.
     */
    private static boolean renderClaimed = false;
    /**
     * elapsedRealtime of the granted claim. For example, a claim at 5,000 ms refuses others until
     * 15,000 ms, after which the next claimRender is granted even if the flag is still set.
     */
    private static long renderClaimedAt = 0L;
    /**
     * Set by a refused claim; updateWidget then draws one more pass instead of freeing the slot.
     */
    private static boolean renderAgain = false;

    /** True after playback was exited, until playback is driven again. */
    private static volatile boolean exited = false;

    /** The last cover drawn, with the song it belongs to and its palette tint. */
    private static final Object ART_LOCK = new Object();
    /**
     * Song id, path and art link joined with "|"; it is null until the first cover load, so the
     * first render with art always loads one.
     */
    private static String artKey = null;
    /**
     * May be null when the last load found no cover; renders without art reuse it only while the
     * key still matches.
     */
    private static Bitmap art = null;
    /**
     * 0 stands for no tint, which is also what readCover returns without a cover.
     */
    private static int artTint = 0;

    /**
     * Brings the in-memory widget colour back to the stored one while adaptive colours are off,
     * so a fresh process, or one where art colours were applied before, paints the user's colour.
     */
    public static void keepAppWidgetColorDefault() {
        try {
            // Without the database there is no stored colour, so the in-memory one stays as it is.
            if (MusicService.localDataBase == null) return;
            // With adaptive colours on, the art-derived value is left in place.
            if (!MusicService.localDataBase.getBoolean("adaptive_colors")) {
                Constants.primaryWidgetColor = MusicService.localDataBase.getInt("widget_primary_color");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grants the render slot for this scope, or refuses it when a render is already queued or
     * running; the refused scope is then drawn by that render.
     */
    public static boolean claimRender(int scope) {
        // The scope is noted before the lock and even when the claim is refused, so an exit or
        // track event still changes the face that the running render draws next.
        noteScope(scope);
        synchronized (RENDER_LOCK) {
            long now = SystemClock.elapsedRealtime();
            // For example, a slot claimed at 1,000 ms and asked for at 4,000 ms is refused and a
            // repeat is booked; asked for at 12,000 ms, the gap of 11,000 is at least the timeout,
            // so it is granted.
            if (renderClaimed && now - renderClaimedAt < RENDER_CLAIM_TIMEOUT_MS) {
                renderAgain = true;
                return false;
            }
            // From here the slot stays taken until updateWidget finishes or releaseRender runs.
            renderClaimed = true;
            renderClaimedAt = now;
            // A repeat booked under a lost claim is dropped rather than adding a pass to this one.
            renderAgain = false;
            return true;
        }
    }

    /**
     * Frees the slot without drawing and drops any pending repeat; updateWidget calls it when a
     * pass throws.
     */
    public static void releaseRender() {
        synchronized (RENDER_LOCK) {
            renderClaimed = false;
            renderAgain = false;
        }
    }

    /**
     * The full refresh, run by AsyncManager off the main thread: draws with the cover, again if a
     * render was asked for meanwhile, then frees the render slot.
     */
    public static void updateWidget(Context context, int scope) {
        try {
            // Noting the scope again lets a caller that skipped claimRender still set or clear
            // exited.
            noteScope(scope);
            // Requests made during a pass fold into one more pass; the slot is freed under the
            // same lock as the last check, so no request falls between them.
            while (true) {
                // Every pass loads the cover, so a track change that arrives during a pass gets
                // its own art in the next one.
                render(context, true);
                synchronized (RENDER_LOCK) {
                    if (!renderAgain) {
                        renderClaimed = false;
                        return;
                    }
                    // Cleared before the next pass, so requests made during that pass book it
                    // again.
                    renderAgain = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Freeing the slot here keeps later claims from being refused until the 10-second
            // timeout.
            releaseRender();
        }
    }

    private static void noteScope(int scope) {
        // Exit shows the idle face; any transport or track event brings the playing face back.
        if (scope == Constants.TYPE_CALLBACK.EXIT.getValue()) {
            exited = true;
        } else if (scope != Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue()) {
            exited = false;
        }
    }

    /**
     * Draws every placed widget now.
     *
     * @param withArt load the cover (and its tint) for the current song; false reuses the cover
     *                already drawn, which keeps this fast enough for the main thread
     */
    public static void render(Context context, boolean withArt) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager == null) return;
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, MusicManagerWidget.class));
            // With no widget placed, it returns before any state is read or any cover is decoded.
            if (ids == null || ids.length == 0) return;

            // The face is read once before the loop, so all widgets show the same state and the
            // cover loads only once.
            Face face = readFace(context, withArt);
            for (int id : ids) {
                Bundle options = manager.getAppWidgetOptions(id);
                // A null options bundle reads as all four sizes 0, which leads to the default
                // layout below.
                int minW = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) : 0;
                int minH = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) : 0;
                int maxW = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) : 0;
                int maxH = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) : 0;
                RemoteViews views;
                if (minW == 0 && minH == 0 && maxW == 0 && maxH == 0) {
                    // The host has not told the size yet: the provider's default, expanded, layout.
                    views = build(context, face, true);
                } else {
                    // As passed to RemoteViews(landscape, portrait), expanded[0] picks the
                    // landscape layout and expanded[1] the portrait one.
                    boolean[] expanded = WidgetMode.expandedByOrientation(minW, minH, maxW, maxH);
                    // When both orientations agree, a single layout is sent; otherwise the host
                    // switches between the two on rotation.
                    views = expanded[0] == expanded[1]
                            ? build(context, face, expanded[0])
                            : new RemoteViews(build(context, face, expanded[0]), build(context, face, expanded[1]));
                }
                // updateAppWidget replaces the widget's whole view set, so build sets every view
                // each time.
                manager.updateAppWidget(id, views);
            }
        } catch (Exception e) {
            // A failure is only logged and skips the remaining widgets of this pass.
            e.printStackTrace();
        }
    }

    /** Everything one render shows, read once for all widgets. */
    private static final class Face {
        /**
         * Chosen by WidgetMode.decide; it drives the lines, whether a cover is read, and which
         * buttons build shows.
         */
        WidgetMode mode;
        String line1;
        String line2;
        boolean playing;
        boolean shuffle;
        /**
         * Read in build as 1, 2 or anything else.
         */
        int repeat;
        /**
         * Label of the bypass button, read in readFace from the song override or the custom pitch.
         */
        String tuning;
        Bitmap cover;
        /**
         * Card background; text and secondaryText are derived from it so they stay readable on it.
         */
        int card;
        int text;
        int secondaryText;
    }

    private static Face readFace(Context context, boolean withArt) {
        Face face = new Face();
        Song song = Constants.selectedSongToPlay;
        // Without a selected song radioOn is false; radioTheme below can still be true through
        // AdApp.isRadio.
        boolean radioOn = song != null && MusicPlayingHelper.isRadioActive(song, TAG);
        face.playing = MusicPlayingHelper.isSomethingPlaying(song, TAG);
        boolean radioTheme = radioOn || AdApp.isRadio()
                || (song != null && MusicPlayingHelper.isLiveRadioPath(song.getPath()));
        // Something audible is never the exited face.
        face.mode = WidgetMode.decide(song != null, radioOn, exited && !face.playing, radioTheme);
        face.shuffle = Constants.isShuffle;
        face.repeat = Constants.isRepeat;

        // Read once; RADIO passes it to radioLines and IDLE_RADIO shows it as the title.
        String radioLabel = AlertHelper.getStringByVersion(context, R.string.header_radio);
        switch (face.mode) {
            case PLAYER:
                face.line1 = nonNull(song.getTitle());
                face.line2 = nonNull(song.getArtist());
                break;
            case RADIO:
                // radioLines receives the station, title, artist and radio label, and returns the
                // two lines shown.
                String[] lines = WidgetMode.radioLines(stationName(), song.getTitle(), song.getArtist(), radioLabel);
                face.line1 = lines[0];
                face.line2 = lines[1];
                break;
            case IDLE_RADIO:
                face.line1 = radioLabel;
                // An empty second line hides the subtitle in build.
                face.line2 = "";
                break;
            default:
                face.line1 = AlertHelper.getStringByVersion(context, R.string.app_name);
                face.line2 = "";
                break;
        }

        // The per-song override wins over a custom pitch.
        if (song != null && song.isOverride432()) {
            face.tuning = AlertHelper.getStringByVersion(context, R.string.bypass_440);
        } else if (Constants.useCustomPitch) {
            // A custom target shows rounded down, as the notification does.
            face.tuning = "Tuning to " + (int) Constants.customTargetHz + "Hz";
        } else {
            face.tuning = AlertHelper.getStringByVersion(context, R.string.bypass_432);
        }

        // Runs after the mode is set, because readCover checks showsTrack on it.
        int tint = readCover(context, face, song, withArt);
        boolean adaptive = false;
        int pref = 0;
        // Without the database, adaptive is false and pref is 0 when passed to resolve.
        if (MusicService.localDataBase != null) {
            adaptive = MusicService.localDataBase.getBoolean("adaptive_colors");
            pref = MusicService.localDataBase.getInt("widget_primary_color");
        }
        // resolve picks among the art tint, the stored colour and the app's primary colour
        // according to adaptive.
        face.card = WidgetColor.resolve(adaptive, tint, pref, Constants.primaryColor);
        face.text = WidgetColor.textOn(face.card);
        face.secondaryText = WidgetColor.secondaryTextOn(face.card);
        return face;
    }

    /** Fills the cover of the face and returns its palette tint (0 without a cover). */
    private static int readCover(Context context, Face face, Song song, boolean withArt) {
        // The idle faces show no track, so no cover either.
        if (song == null || !face.mode.showsTrack()) {
            face.cover = null;
            return 0;
        }
        // For example, song 7 at "/a.mp3" with no art link gives "7|/a.mp3|null", since
        // concatenation writes a null as "null".
        String key = song.getId() + "|" + song.getPath() + "|" + song.getAlbumArtLink();
        synchronized (ART_LOCK) {
            // A new song start asks for its cover to be read again even under the same key.
            boolean reload = Constants.forceUpdateWidget || !key.equals(artKey);
            // Without loading, the cached cover is used only for the same key; a different song
            // shows the default thumb and tint 0 until a render with art.
            if (!withArt || !reload) {
                face.cover = key.equals(artKey) ? art : null;
                return key.equals(artKey) ? artTint : 0;
            }
        }
        // The decode and palette run outside ART_LOCK, so a slow load does not hold up quick
        // renders reading the cache.
        Bitmap loaded = null;
        int tint = 0;
        try {
            loaded = fit(song.getThumbAlbumArtBitmap(context));
            if (loaded != null) {
                Palette palette = Palette.from(loaded).generate();
                // Both swatches default to 0 when the palette finds none; fromPalette combines the
                // two into one tint.
                tint = WidgetColor.fromPalette(palette.getDominantColor(0), palette.getVibrantColor(0));
            }
        } catch (Exception e) {
            // A failed load leaves the cover null and the tint 0, and that result is still cached
            // under the key.
            e.printStackTrace();
        }
        synchronized (ART_LOCK) {
            artKey = key;
            art = loaded;
            artTint = tint;
            // The force flag is cleared only after a real load, so a quick render does not use it
            // up.
            Constants.forceUpdateWidget = false;
        }
        face.cover = loaded;
        return tint;
    }

    private static Bitmap fit(Bitmap source) {
        if (source == null || source.isRecycled()) return null;
        int w = source.getWidth(), h = source.getHeight();
        int longest = Math.max(w, h);
        // For example, 1000x500 gets a scale of 0.32 and becomes 320x160; 300x200 is returned
        // unscaled.
        if (longest <= MAX_ART_PX) return source;
        float scale = MAX_ART_PX / (float) longest;
        // Math.max keeps a side from rounding to 0: 3200x4 scales to 320x0.4, which rounds to 0
        // and becomes 1.
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
    }

    private static RemoteViews build(Context context, Face face, boolean expanded) {
        // expanded selects the large layout and otherwise the small one; both carry the same view
        // ids set below.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                expanded ? R.layout.widget_layout : R.layout.widget_layout_small);

        views.setInt(R.id.widget_bg, "setBackgroundColor", face.card);
        views.setTextViewText(R.id.widget_title, face.line1);
        views.setTextColor(R.id.widget_title, face.text);
        views.setTextViewText(R.id.widget_subtitle, face.line2);
        views.setTextColor(R.id.widget_subtitle, face.secondaryText);
        views.setViewVisibility(R.id.widget_subtitle, face.line2.isEmpty() ? View.GONE : View.VISIBLE);

        if (face.cover != null) {
            views.setImageViewBitmap(R.id.widget_cover, face.cover);
        } else {
            views.setImageViewResource(R.id.widget_cover, R.drawable.default_thumb);
        }

        views.setImageViewResource(R.id.widget_play, face.playing ? R.drawable.btn_pause : R.drawable.btn_play);
        // The text colour tints the icon, so it follows the card just as the title does.
        views.setInt(R.id.widget_play, "setColorFilter", face.text);

        // Each mode decides whether stepping between tracks applies.
        int stepping = face.mode.showsPreviousNext() ? View.VISIBLE : View.GONE;
        views.setViewVisibility(R.id.widget_previous, stepping);
        views.setViewVisibility(R.id.widget_next, stepping);
        views.setInt(R.id.widget_previous, "setColorFilter", face.text);
        views.setInt(R.id.widget_next, "setColorFilter", face.text);

        // Shuffle, repeat and the tuning switch belong to songs; only the expanded card has room.
        int songControls = expanded && face.mode.showsSongControls() ? View.VISIBLE : View.GONE;
        views.setViewVisibility(R.id.widget_shuffle, songControls);
        views.setViewVisibility(R.id.widget_repeat, songControls);
        views.setViewVisibility(R.id.widget_bypass, songControls);
        views.setImageViewResource(R.id.widget_shuffle, face.shuffle ? R.drawable.btn_shuffle_focused : R.drawable.btn_shuffle);
        // 1 repeats the song once, 2 repeats all, anything else is off.
        views.setImageViewResource(R.id.widget_repeat, face.repeat == 1 ? R.drawable.img_btn_repeat_1
                : face.repeat == 2 ? R.drawable.btn_repeat_focused : R.drawable.btn_repeat);
        views.setInt(R.id.widget_shuffle, "setColorFilter", face.text);
        views.setInt(R.id.widget_repeat, "setColorFilter", face.text);
        views.setTextViewText(R.id.widget_bypass, face.tuning);
        views.setTextColor(R.id.widget_bypass, face.secondaryText);

        // Each button uses its action value as the request code, so the PendingIntents stay
        // distinct.
        views.setOnClickPendingIntent(R.id.widget_play, action(context, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()));
        views.setOnClickPendingIntent(R.id.widget_previous, action(context, Constants.TYPE_CALLBACK.PREV_ACTION.getValue()));
        views.setOnClickPendingIntent(R.id.widget_next, action(context, Constants.TYPE_CALLBACK.NEXT_ACTION.getValue()));
        views.setOnClickPendingIntent(R.id.widget_shuffle, action(context, Constants.TYPE_CALLBACK.SHUFFLE.getValue()));
        views.setOnClickPendingIntent(R.id.widget_repeat, action(context, Constants.TYPE_CALLBACK.REPEAT.getValue()));
        views.setOnClickPendingIntent(R.id.widget_bypass, action(context, Constants.TYPE_CALLBACK.BYPASS.getValue()));
        // The card and the cover open the app.
        PendingIntent open = action(context, Constants.TYPE_CALLBACK.MAIN_ACTION.getValue());
        views.setOnClickPendingIntent(R.id.widget_bg, open);
        views.setOnClickPendingIntent(R.id.widget_cover, open);
        return views;
    }

    /**
     * A broadcast to the widget provider with the action as "music_service_action". The action
     * value is the request code, so each button keeps its own PendingIntent.
     */
    private static PendingIntent action(Context context, int action) {
        // An explicit intent to the provider, built on the application context.
        Intent intent = new Intent(context.getApplicationContext(), MusicManagerWidget.class);
        intent.putExtra("music_service_action", action);
        // FLAG_UPDATE_CURRENT refreshes the extra of an existing intent with the same request
        // code; FLAG_IMMUTABLE keeps the host from changing it.
        return PendingIntent.getBroadcast(context, action, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The playing station's name: the station picked on the radio page, else RadioAPI's. */
    private static String stationName() {
        try {
            StreamingPlaylistItem item = RadioPage.currentStreamingPlaylistItem;
            // An empty page name falls through to the RadioAPI metadata.
            if (item != null && item.getItemName() != null && item.getItemName().length() > 0) {
                return item.getItemName();
            }
            RadioApiMetadata metadata = RadioApiHelper.getCurrentMetadata();
            if (metadata != null) return metadata.stationName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty when neither source gives a name or reading them throws.
        return "";
    }

    /**
     * Title and artist may be null, and build calls isEmpty on line2, so a null becomes the empty
     * string.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
