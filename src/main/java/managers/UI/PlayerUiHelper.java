/*
 * Static helpers that keep the main activity's screens in step with playback and navigation. They
 * style the tuning and base-Hz chips, show a custom toast, crossfade images, and turn grid taps
 * into list views. They also refresh list and grid adapters on the main looper after 200 ms, and
 * mark and scroll to the selected song. Navigation helpers jump to the artist, album, genre, radio
 * or all-songs tab. State is shared through static fields in objects.Constants (whichFragment,
 * selectedSongToPlay and the currentlySelected* values), through MusicService.localDataBase and
 * through two private selection fields. Navigation stores the selection first, switches the pager,
 * then builds the list 200 ms later, so that order matters.
 */
package managers.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.audioFx.MediaActionHelper;
import managers.background.AnalyticsHelper;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.QueueHold;
import managers.data.TabsManager;

import objects.DesignPalette;
import objects.PlayList;
import objects.ReviewAsk;
import objects.Song;
import objects.StreamingPlaylistItem;

import view.adapters.list.NowPlayingSectionedAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;
import view.containers.SlidingUpPanelLayout;
import view.pages.FoldersPage;

/**
 * All members are static and there is no instance state, so the two selection fields below are
 * shared by every caller in the process.
 */
public class PlayerUiHelper {
    private static String TAG = PlayerUiHelper.class.getCanonicalName();

    // Row and adapter last notified by handleSongSelected, so the next selection
    // change can refresh only the old and new rows of the same adapter; anything
    // else falls back to a full data-set refresh.
    private static int lastNotifiedSelectionPos = RecyclerView.NO_POSITION;

    /**
     * Holds System.identityHashCode of the adapter last notified. It stays 0 until
     * handleSongSelected records an adapter, and a null adapter also maps to 0 there.
     */
    private static int lastNotifiedAdapterIdentity = 0;

    /**
     * Restyles a tuning chip only when its inputs change. A hash of the label, the on flag, the
     * palette's primary colour and dark mode is kept in a view tag, and a matching tag returns at
     * once without building new drawables. The bypass chip (id bypassSong) shows an outlined pill
     * when on and a filled s2 pill when off, with no icon. Any other chip shows a primary pill
     * with a check icon when on, or an s2 pill with a close icon when off. Exceptions are only
     * logged.
     */
    public static void applyTuningChip(android.widget.TextView chip, boolean isOn, String labelText) {
        if (chip == null) return;
        try {
            DesignPalette pal = Design.palette();
            // Multiplication binds tighter than XOR, so primary is multiplied by 31 before it is
            // mixed in. A null label adds 0, and turning the chip on only flips the lowest bit.
            int stateHash = ((labelText != null ? labelText.hashCode() : 0) ^ (isOn ? 1 : 0) ^ pal.primary * 31 ^ (pal.dark ? 0x5A5A : 0));
            Object tagged = chip.getTag(R.id.tag_tuning_chip_state);
            if (tagged instanceof Integer && ((Integer) tagged).intValue() == stateHash) {
                return;
            }
            // The tag is written before any styling, so the next call with the same four inputs
            // stops at the check above.
            chip.setTag(R.id.tag_tuning_chip_state, stateHash);
            Context themed = chip.getContext();
            if (chip.getId() == R.id.bypassSong) {
                chip.setText(labelText);
                // Clears any tint list so the palette-coloured background set next is drawn in its
                // own colours.
                chip.setBackgroundTintList(null);
                Drawable bg = isOn
                        ? Design.outlined(themed, Color.TRANSPARENT, pal.s3, 999f, 1f)
                        : Design.pill(themed, pal.s2);
                chip.setBackground(Design.pressable(bg, pal));
                chip.setTextColor(isOn ? pal.fg3 : pal.fg2);
                // Removes an icon that an earlier non-bypass styling might have left on this view.
                chip.setCompoundDrawablesRelative(null, null, null, null);
                return;
            }
            chip.setText(labelText);
            chip.setBackgroundTintList(null);
            Drawable bg = isOn
                    ? Design.pill(themed, pal.primary)
                    : Design.pill(themed, pal.s2);
            chip.setBackground(Design.pressable(bg, pal));
            int textColor = isOn ? pal.onPrimary : pal.fg2;
            chip.setTextColor(textColor);
            // The icon follows the on flag and is tinted with the same colour as the text, so icon
            // and label always match.
            int iconRes = isOn ? R.drawable.ms_check : R.drawable.ms_close;
            Drawable d = ContextCompat.getDrawable(themed, iconRes);
            if (d != null) {
                // mutate() gives this chip its own drawable state, so the tint does not spread to
                // other users of the same resource drawable.
                Drawable ic = DrawableCompat.wrap(d.mutate());
                DrawableCompat.setTint(ic, textColor);
                // The icon is 1.3 times the text size. For example, 40 px text gives a 52 px
                // square icon. A text size of 0 falls back to 17 dp.
                int sz = (int) (chip.getTextSize() * 1.3f);
                if (sz <= 0) sz = Design.dpi(themed, 17);
                ic.setBounds(0, 0, sz, sz);
                // Relative placement puts the icon on the start side, which is the right side in
                // right-to-left layouts.
                chip.setCompoundDrawablesRelative(ic, null, null, null);
                chip.setCompoundDrawablePadding(Design.dpi(themed, 4));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the label for the tuning in force. A custom pitch is printed from customTargetHz;
     * otherwise whichPitch picks the 528 label for LOVE and the 432 label for every other value,
     * NONE included. Any exception also yields the 432 label.
     */
    public static String getActiveTuningLabel(Context context) {
        try {
            if (objects.Constants.useCustomPitch) {
                float hz = objects.Constants.customTargetHz;
                // Values within 0.01 of a whole number drop their decimals. For example, 432.004
                // becomes "432Hz", while 432.5 stays "432.5Hz" through float-to-string.
                if (Math.abs(hz - Math.round(hz)) < 0.01f) {
                    return Math.round(hz) + "Hz";
                }
                return hz + "Hz";
            }
            int love = objects.Constants.SWITCH_PITCH.LOVE.getValue();
            int none = objects.Constants.SWITCH_PITCH.NONE.getValue();
            if (objects.Constants.whichPitch == love) {
                return context.getString(R.string.tuning_label_528);
            }
            // NONE and the final fallback return the same resource, so only LOVE changes the
            // result.
            if (objects.Constants.whichPitch == none) {
                return context.getString(R.string.tuning_label_432);
            }
            return context.getString(R.string.tuning_label_432);
        } catch (Exception e) {
            e.printStackTrace();
            return context.getString(R.string.tuning_label_432);
        }
    }

    /**
     * Label for bypassed playback, read from the tuning_label_440 string resource.
     */
    public static String getBypassedTuningLabel(Context context) {
        return context.getString(R.string.tuning_label_440);
    }

    /**
     * Shows the song's stored base frequency as a chip, or hides the chip and clears its text when
     * getSongBaseHzLabel returns null. The chip uses the bg_tuning_chip shape tinted with a darker
     * version of the primary colour, white text and no icons. Any exception hides the chip.
     */
    public static void applyBaseHzChip(android.widget.TextView chip, Song song) {
        if (chip == null) return;
        try {
            String bh = getSongBaseHzLabel(song);
            if (bh == null) {
                chip.setVisibility(View.GONE);
                chip.setText("");
                return;
            }
            chip.setVisibility(View.VISIBLE);
            chip.setText(bh);
            chip.setBackgroundResource(R.drawable.bg_tuning_chip);
            // The primary colour is moved 28% toward black, then given alpha 204 of 255, which is
            // 80% opacity.
            int chipBg = ColorUtils.blendARGB(objects.Constants.primaryColor, Color.BLACK, 0.28f);
            int alphaBg = ColorUtils.setAlphaComponent(chipBg, 204);
            chip.setBackgroundTintList(ColorStateList.valueOf(alphaBg));
            chip.setTextColor(ContextCompat.getColor(chip.getContext(), android.R.color.white));
            chip.setCompoundDrawables(null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            chip.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the "base_hz_<song id>" string from localDataBase. It returns null for a null song, id
     * or database; a blank or unparsable value; or a value within 0.5 Hz of the target. The target
     * is customBaseHz when positive, else 440. For example, a stored "432" against 440 differs by
     * 8 and gives "432Hz", while "439.7" differs by 0.3 and gives null.
     */
    private static String getSongBaseHzLabel(Song song) {
        if (song == null || song.getId() == null) return null;
        if (MusicService.localDataBase == null) return null;
        String baseHzStr = MusicService.localDataBase.getString("base_hz_" + song.getId());
        if (baseHzStr == null || baseHzStr.trim().isEmpty()) return null;
        float localBase;
        try { localBase = Float.parseFloat(baseHzStr.trim()); } catch (Exception ex) { return null; }
        float target = objects.Constants.customBaseHz > 0f ? objects.Constants.customBaseHz : 440f;
        if (Math.abs(localBase - target) < 0.5f) return null;
        // Near-whole values are rounded, so "432.004" becomes "432Hz".
        if (Math.abs(localBase - Math.round(localBase)) < 0.01f) {
            return Math.round(localBase) + "Hz";
        }
        // Other values keep the trimmed stored text rather than the float's formatting, so
        // "432.50" stays "432.50Hz".
        return baseHzStr.trim() + "Hz";
    }

    public static void changeAppIcon(Context context) {
    }

    /**
     * Marks scanning as finished and rebuilds the activity's fragment pager once a song list
     * exists.
     */
    public static void finishScanningMedia(final WeakReference<Main> activity) {
        Log.d(TAG, "finishScanningMedia");
        // The flag is cleared first, so it is reset even when the song list is missing or the
        // activity is gone and the method returns early.
        objects.Constants.isScanning = false;
        try {
            if (MusicService.songsList == null) return;
            if (activity.get() == null) return;
            activity.get().initFragmentPager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each counted play. It reads the songs_played counter and first lets InAppReview
     * decide on a review prompt. The upsell nudge is considered only when maybeAskAtMilestone
     * returns false, so both never start from the same call.
     */
    public static void countSongPlays(final WeakReference<Main> activity, final ExtraViewContainer extraViewContainer) {
        try {
            Log.e(TAG, "countSongPlays");
            int songsPlayed = MusicService.localDataBase.getInt("songs_played");
            int threshold = ReviewAsk.threshold(false, false);
            if (InAppReview.maybeAskAtMilestone(activity, songsPlayed, threshold)) return;
            maybeScheduleUpsellNudge(activity, songsPlayed, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks UpsellNudgeLogic.shouldShowNudge with the play count, pro status and the stored time
     * and count of earlier nudges. If it passes, a runnable is posted on the main looper 4000 ms
     * later. That runnable checks everything again before the nudge is shown, and any exception is
     * only logged.
     */
    private static void maybeScheduleUpsellNudge(final WeakReference<Main> activity, final int playedCount, final boolean isFromRadio) {
        try {
            boolean isProActivated = objects.Constants.proActivated || objects.Constants.subscriptionActivated;
            long lastSeenMillis = MusicService.localDataBase.getLong("last_upsell_nudge");
            int alreadySeenCount = (int) MusicService.localDataBase.getLong("upsell_nudge_count");
            // 1209600000 ms equals 14 days. This value and 50 are passed unchanged to
            // shouldShowNudge.
            if (!UpsellNudgeLogic.shouldShowNudge(playedCount, 50, isProActivated, true, lastSeenMillis, System.currentTimeMillis(), 1209600000L, alreadySeenCount)) {
                return;
            }
            // The main looper is used so the delayed work can touch views whatever thread called
            // this method.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Main main = activity != null ? activity.get() : null;
                        // The activity may have been collected or may be finishing during the 4 s
                        // wait.
                        if (main == null || main.isFinishing()) return;
                        if (!Main.isForegroundResumed) return;
                        // Any other prompt already shown this session cancels this nudge.
                        if (Main.newsletterShownThisSession
                                || Main.pulseIntroShownThisSession
                                || Main.reviewAskedThisSession
                                || InAppUpdate.askedThisSession) return;
                        if (AudioPlayer432.isLoading) return;
                        // Pro status is checked again because it may have changed during the
                        // delay. That is why the re-check below passes false for it.
                        if (objects.Constants.proActivated || objects.Constants.subscriptionActivated) return;
                        // Fresh stored values are read because another posted nudge may have run
                        // in the meantime.
                        long freshLastSeenMillis = MusicService.localDataBase.getLong("last_upsell_nudge");
                        int freshAlreadySeenCount = (int) MusicService.localDataBase.getLong("upsell_nudge_count");
                        if (!UpsellNudgeLogic.shouldShowNudge(playedCount, 50, false, true, freshLastSeenMillis, System.currentTimeMillis(), 1209600000L, freshAlreadySeenCount)) return;
                        // Time and count are saved before showing. A second pending runnable runs
                        // later on the same thread, reads these values and is stopped by the
                        // re-check.
                        MusicService.localDataBase.putLong("last_upsell_nudge", System.currentTimeMillis());
                        MusicService.localDataBase.putLong("upsell_nudge_count", freshAlreadySeenCount + 1);
                        AlertHelper.showUpsellNudge(main, isFromRadio);
                        Main.nudgeShownThisSession = true;
                        AnalyticsHelper.logUpsellNudgeShown(main, Main.isForegroundResumed, playedCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 4000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a custom-styled toast built from toast_layout with palette colours, 20 dp by 12 dp
     * padding and 14 sp medium text. The toast's own duration is always LENGTH_SHORT. A length
     * above 1 is treated as milliseconds after which the toast is cancelled. Toast.LENGTH_SHORT
     * (0) and LENGTH_LONG (1) both just give a short toast. Any failure falls back to a plain
     * short toast with the same text.
     */
    public static void showSpecialToast(Context context, String textToShow, int length) {
        if (context == null) return;
        Toast toast = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            LinearLayout rootLayout = layout.findViewById(R.id.toast_layout_root);
            DesignPalette pal = Design.palette();
            // In dark mode the fill is the sheet colour moved 10% toward white; in light mode it
            // is a fixed dark fill. The text colour below is light in both cases.
            int tFill = pal.dark
                    ? DesignPalette.blend(pal.sheet, 0xFFFFFFFF, 0.10f)
                    : 0xFF2B2A31;
            // The outline is the primary colour at 45% alpha.
            int tStroke = DesignPalette.alpha(pal.primary, 0.45f);
            rootLayout.setBackground(Design.outlined(context, tFill, tStroke, 22f, 1f));
            int px = Design.dpi(context, 20);
            int pyPx = Design.dpi(context, 12);
            rootLayout.setPadding(px, pyPx, px, pyPx);
            TextView text = layout.findViewById(com.parse.R.id.text);
            text.setText(textToShow);
            text.setTextColor(0xFFF5F3FA);
            text.setTypeface(Design.medium());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();

            // Values 0 and 1 match Toast's own duration constants, so only larger values schedule
            // an early cancel. For example, 800 cancels after 800 ms.
            if (length > 1) {
                final Toast finalToast = toast;
                // The no-argument Handler binds to the calling thread's Looper, so the cancel runs
                // on the thread that showed the toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (finalToast != null) {
                                finalToast.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, length);
            }
        } catch (Exception e) {
            // Any exception before or during show() lands here and shows a system toast with the
            // same text.
            Toast.makeText(context, textToShow, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Crossfades imageView from its current image to targetDrawable over animationDuration ms. The
     * image view must not be null. With no current drawable the target is set straight away, with
     * no animation.
     */
    public static void setImageDrawableWithAnimation(ImageView imageView, Drawable targetDrawable, int animationDuration) {
        final Drawable currentDrawable = imageView.getDrawable();

        if (currentDrawable == null) {
            imageView.setImageDrawable(targetDrawable);
            return;
        }

        // Each call starts from the last layer of an earlier transition, so repeated calls do
        // not nest transition drawables inside each other.
        final Drawable startDrawable = currentDrawable instanceof TransitionDrawable
                ? ((TransitionDrawable) currentDrawable).getDrawable(((TransitionDrawable) currentDrawable).getNumberOfLayers() - 1)
                : currentDrawable;
        // Layer 0 is shown first, and startTransition fades layer 1 in over the given time.
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{startDrawable, targetDrawable});
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(animationDuration);
    }

    /**
     * Routes a tap on a grid item. It closes the sliding menu layer if open, stores the chosen
     * artist, album or genre in Constants, then opens the matching song list through
     * initGridToListSongs. whichTag must not be null, because it is compared outside the try
     * blocks. An unknown tag does nothing beyond closing the menu.
     */
    public static void performGridViewClick(final WeakReference<Main> activity, int position, String whichTag) {
        if (activity.get() == null) return;

        if (activity.get().slidingMenuLayer != null && activity.get().slidingMenuLayer.isOpened()) {
            activity.get().slidingMenuLayer.closeLayer(true);
        }

        if (whichTag.equalsIgnoreCase(objects.Constants.artistTag)) {
            try {
                Log.d("Which Artist", "Position - " + position);
                // Artist and album grids hold song ids, so the artist or album comes from the song
                // at that position.
                String songId = activity.get().artistsPage.artistGridAdapter.getItems().get(position);
                Song song = ArrayHelper.getSongFromId(songId);
                objects.Constants.currentlySelectedArtist = song.getArtist();
                Log.d("Which Artist", "Artist - " + objects.Constants.currentlySelectedArtist);

                initGridToListSongs(activity.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (whichTag.equalsIgnoreCase(objects.Constants.artistAlbumTag)) {
            try {
                Log.d("Which Artist Album", "Position - " + position);
                // This branch uses currentlySelectedArtist and currentlySelectedAlbumInArtist as
                // already stored, and position is only logged.
                activity.get().artistsPage.setArtistListAdapter(objects.Constants.currentlySelectedArtist, objects.Constants.currentlySelectedAlbumInArtist, false);
                Log.d("Which Artist", "Artist Album - " + objects.Constants.currentlySelectedAlbumInArtist);

                initGridToListSongs(activity.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (whichTag.equalsIgnoreCase(objects.Constants.albumTag)) {
            try {
                Log.d("Which Album", "Position - " + position);
                String songId = activity.get().albumsPage.albumGridAdapter.getItems().get(position);
                Song song = ArrayHelper.getSongFromId(songId);
                objects.Constants.currentlySelectedAlbum = song.getAlbumId();
                Log.d("Which Album", "Album - " + objects.Constants.currentlySelectedAlbum);

                initGridToListSongs(activity.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (whichTag.equalsIgnoreCase(objects.Constants.genreTag)) {
            try {
                Log.d("Which Genre", "Position - " + position);
                // The genre grid provides the genre name directly through getSimpleItem.
                objects.Constants.currentlySelectedGenre = activity.get().genrePage.genreGridAdapter.getSimpleItem(position).getName();
                Log.d("Which Genre", "Genre - " + objects.Constants.currentlySelectedGenre);

                initGridToListSongs(activity.get(), whichTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only when visualiser_select is 0 and the song to play is not a live radio object, this
     * checks whether that song's album, artist and genre appear in all. Each match calls
     * notifyAdaptersSpecific, so up to three delayed refreshes can be posted. A null selected song
     * or any exception leads to no refresh.
     */
    public static void updateGridItemIfNeeded(final WeakReference<Main> activity, LinkedList<String> all) {
        boolean isVisualizer = false;

        try {
            if (MusicService.localDataBase.getInt("visualiser_select") == 0) {
                if (!MusicPlayingHelper.isLiveRadioObject(objects.Constants.selectedSongToPlay)) {
                    isVisualizer = true;
                }
            }

            if (isVisualizer) {
                Log.d(TAG, "update album grid adapter for visualizer");

                if (objects.Constants.selectedSongToPlay != null) {
                    int positionAlbum = ArrayHelper.indexOfAlbum(ArrayHelper.getSongsFromIds(all), objects.Constants.selectedSongToPlay.getAlbumId());
                    if (positionAlbum >= 0) {
                        Log.d(TAG, "show album grid visualizer");
                        notifyAdaptersSpecific(activity);
                    }

                    // Album and artist lookups first turn the id list into songs, while the genre
                    // lookup below is given the id list itself.
                    int positionArtist = ArrayHelper.indexOfArtist(ArrayHelper.getSongsFromIds(all), objects.Constants.selectedSongToPlay.getArtist());
                    if (positionArtist >= 0) {
                        Log.d(TAG, "show artist grid visualizer");
                        notifyAdaptersSpecific(activity);
                    }

                    int positionGenre = ArrayHelper.indexOfGenre(all, objects.Constants.selectedSongToPlay.getGenre());
                    if (positionGenre >= 0) {
                        Log.d(TAG, "show genre grid visualizer");
                        notifyAdaptersSpecific(activity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the song list for the current selection stored in Constants. context must be a Main,
     * and a failed cast or any other exception is only logged. The artist and artist-album tags
     * make the same setArtistListAdapter call. Unknown tags do nothing.
     */
    public static void initGridToListSongs(Context context, String whichTag) {
        try {
            if (whichTag.equalsIgnoreCase(objects.Constants.artistTag)) {
                Log.d(TAG, "initArtistAlbumListSongs (Artist) - " + objects.Constants.currentlySelectedArtist);
                ((Main) context).artistsPage.setArtistListAdapter(objects.Constants.currentlySelectedArtist, objects.Constants.currentlySelectedAlbumInArtist, false);
            } else if (whichTag.equalsIgnoreCase(objects.Constants.artistAlbumTag)) {
                Log.d(TAG, "initArtistListSongs (Artist) - " + objects.Constants.currentlySelectedArtist);
                Log.d(TAG, "initArtistListSongs (Album) - " + objects.Constants.currentlySelectedAlbumInArtist);
                ((Main) context).artistsPage.setArtistListAdapter(objects.Constants.currentlySelectedArtist, objects.Constants.currentlySelectedAlbumInArtist, false);
            } else if (whichTag.equalsIgnoreCase(objects.Constants.albumTag)) {
                Log.d(TAG, "initAlbumListSongs (Album) - " + objects.Constants.currentlySelectedAlbum);
                ((Main) context).albumsPage.setAlbumListAdapter(objects.Constants.currentlySelectedAlbum);
            } else if (whichTag.equalsIgnoreCase(objects.Constants.genreTag)) {
                Log.d(TAG, "initGenreListSongs (Genre) - " + objects.Constants.currentlySelectedGenre);
                ((Main) context).genrePage.setGenresListAdapter(objects.Constants.currentlySelectedGenre);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps whichFragment to the recycler container on screen. 0 gives the main page, 10, 20, 30
     * and 40 give the inner container, and 5 gives the folders files recycler. Any other value, or
     * an exception such as a cleared activity reference, returns null, and handleSongSelected
     * checks for that.
     */
    public static RecyclerContainer getSpecificRecyclerContainer(final WeakReference<Main> activity) {
        switch (objects.Constants.whichFragment) {
            case 0:
                try {
                    return activity.get().mainPage.recyclerContainer;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 10:
            case 20:
            case 30:
            case 40:
                try {
                    return activity.get().getInnerContainerView().recycler;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 5:
                try {
                    return activity.get().foldersPage.filesRecycler;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return null;
    }

    /**
     * Posts a targeted adapter refresh, then shows a toast. The toast names the active tuning
     * label when pitching was applied and says the pitch was cancelled when stopPlaying is true.
     */
    public static void handleSongListBypasses(final WeakReference<Main> activity, boolean stopPlaying) {
        try {
            notifyAdaptersSpecific(activity);

            if (!stopPlaying) {
                String label = getActiveTuningLabel(activity.get());
                showSpecialToast(activity.get(), "All Songs In List Are Pitched To " + label, Toast.LENGTH_SHORT);
            } else {
                showSpecialToast(activity.get(), "Pitch For All Songs Has Been Canceled", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does a heavy refresh after 200 ms on the main looper. It re-notifies the big player's list
     * when the panel is expanded and that list is visible. It then restarts the playlist, albums,
     * artists, genre and folders pages and resets the main page's list adapter. Each step has its
     * own try, so a page that fails does not stop the ones after it.
     */
    public static void notifyAllAdaptersAlbumRefresh(final WeakReference<Main> activity) {
        Log.i(TAG, "notifyAllAdaptersAlbumRefresh");

        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        if (activity.get().bigPlayerView.bigInnerContainerView.getVisibility() == View.VISIBLE) {
                            activity.get().bigPlayerView.bigInnerContainerView.songListAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    activity.get().playListPage.restartViews();
                } catch (Exception e) {
                }

                try {
                    // The grid list field is set to null before restartViews runs on the albums
                    // page, and the artists page below is handled the same way.
                    activity.get().albumsPage.localSongsGrid = null;
                    activity.get().albumsPage.restartViews();
                } catch (Exception e) {
                }

                try {
                    activity.get().artistsPage.localSongsGrid = null;
                    activity.get().artistsPage.restartViews();
                } catch (Exception e) {
                }

                try {
                    activity.get().genrePage.restartViews();
                } catch (Exception e) {
                }

                try {
                    activity.get().foldersPage.restartViews();
                } catch (Exception e) {
                }

                try {
                    activity.get().mainPage.setListAdapter(true);
                } catch (Exception e) {
                }
            }
        }, 200L);
    }

    /**
     * Does a lighter refresh than notifyAllAdaptersAlbumRefresh after 200 ms on the main looper.
     * It calls notifyDataSetChanged on existing adapters instead of restarting pages. Each adapter
     * is handled in its own try, so missing pages or adapters are skipped.
     */
    public static void notifyAllAdapters(final WeakReference<Main> activity) {
        Log.i(TAG, "notifyAllAdapters");

        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        if (activity.get().bigPlayerView.bigInnerContainerView.getVisibility() == View.VISIBLE) {
                            activity.get().bigPlayerView.bigInnerContainerView.songListAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (objects.Constants.whichFragment == objects.Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                        // For the Play Next playlist the inner adapter is set to null and rebuilt,
                        // while other inner lists are only notified. If currentlySelectedPlayList
                        // is null, the exception is swallowed and the inner list is not refreshed.
                        boolean isPlayNext = objects.Constants.currentlySelectedPlayList.getId().equals(String.valueOf(objects.Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()));
                        if (isPlayNext) {
                            activity.get().getInnerContainerView().songListAdapter = null;
                            activity.get().getInnerContainerView().setPlayListInnerListAdapter();
                        } else {
                            activity.get().getInnerContainerView().songListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        activity.get().getInnerContainerView().songListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }

                try {
                    activity.get().albumsPage.albumGridAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

                try {
                    activity.get().artistsPage.artistGridAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

                try {
                    activity.get().genrePage.genreGridAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

                try {
                    activity.get().foldersPage.mergeAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

                try {
                    activity.get().mainPage.songListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }, 200L);
    }

    /**
     * Refreshes only what the current screen shows, 200 ms later on the main looper. If the
     * expanded panel's big inner list is visible, only that list is refreshed and the method
     * returns. Otherwise whichFragment picks the action, and values not listed below do nothing.
     */
    public static void notifyAdaptersSpecific(final WeakReference<Main> activity) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "notifyAdaptersSpecific");

                try {
                    if (activity.get().slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        if (activity.get().bigPlayerView.bigInnerContainerView.getVisibility() == View.VISIBLE) {
                            activity.get().bigPlayerView.bigInnerContainerView.songListAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                } catch (Exception e) {
                }

                switch (objects.Constants.whichFragment) {
                    case 0:
                        try {
                            // notifyItemRangeChanged re-binds rows without a structural change.
                            // The range is sized from MusicService.currentSongsList, not from the
                            // adapter's own count.
                            activity.get().mainPage.songListAdapter.notifyItemRangeChanged(0, MusicService.currentSongsList.size());
                        } catch (Exception e) {
                        }
                        break;

                    case 1:
                        try {
                            activity.get().albumsPage.albumGridAdapter.notifyItemRangeChanged(0, activity.get().albumsPage.albumGridAdapter.getItemCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        try {
                            activity.get().artistsPage.artistGridAdapter.notifyItemRangeChanged(0, activity.get().artistsPage.artistGridAdapter.getItemCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 3:
                        try {
                            activity.get().genrePage.genreGridAdapter.notifyItemRangeChanged(0, activity.get().genrePage.genreGridAdapter.getItemCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 4:
                        // Playlists go through setPlayLists, which posts its own 200 ms delay on
                        // top of this one.
                        setPlayLists(activity.get());
                        break;

                    case 5:
                        try {
                            // The files adapter is rebuilt before the merge adapter is notified,
                            // so the merged list picks up the new files.
                            activity.get().foldersPage.setFilesAdapter();
                            activity.get().foldersPage.mergeAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 10:
                        // An inner album list is built only when it has no adapter yet; an
                        // existing adapter is left as it is. Genres below work the same way.
                        if (activity.get().getInnerContainerView().songListAdapter == null) {
                            activity.get().getInnerContainerView().setAlbumsListAdapter(objects.Constants.currentlySelectedAlbum);
                        }
                        break;

                    case 20:
                    case 200:
                        // Artist inner screens build the list when it is missing, and otherwise
                        // only ask the header to show the extra albums recycler.
                        if (activity.get().getInnerContainerView().songListAdapter == null) {
                            activity.get().getInnerContainerView().setArtistListAdapter(objects.Constants.currentlySelectedArtist, objects.Constants.currentlySelectedAlbumInArtist, false);
                        } else {
                            try {
                                Log.d(TAG, "Notify list and albums");
                                activity.get().getInnerContainerView().recycler.listHeaderView.showExtraAlbumsRecycler();
                            } catch (Exception e) {
                            }
                        }
                        break;

                    case 30:
                        if (activity.get().getInnerContainerView().songListAdapter == null) {
                            activity.get().getInnerContainerView().setGenresListAdapter(objects.Constants.currentlySelectedGenre);
                        }
                        break;

                    case 40:
                        try {
                            activity.get().getInnerContainerView().songListAdapter.notifyItemRangeChanged(0, MusicService.currentSongsList.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }, 200L);
    }

    /**
     * Marks the song to play in the visible list and optionally scrolls to it. It returns at once
     * when there is no container, recycler or adapter. A null selectedSongToPlay throws at the
     * index lookup and is caught at the end, so nothing is refreshed. Only the list fragments (0,
     * 10, 20, 30 and 40) and the folders fragment (5) act here.
     */
    public static void handleSongSelected(final WeakReference<Main> activity) {
        try {
            Log.d(TAG, "handleSongSelected: Try");
            Log.d(TAG, "handleSongSelected: " + objects.Constants.whichFragment);
            RecyclerContainer container = getSpecificRecyclerContainer(activity);
            if (container == null || container.recycler == null || container.recycler.getAdapter() == null) {
                return;
            }

            // The index in currentSongsList is the default row position. It is -1 when the list is
            // null or does not contain the song.
            int masterIndex = (MusicService.currentSongsList != null)
                    ? MusicService.currentSongsList.indexOf(objects.Constants.selectedSongToPlay.getId())
                    : -1;
            Log.d(TAG, "handleSongSelected: " + masterIndex);
            try {
                // The header's info bar is updated on its own, so a failure there does not stop
                // the row refresh.
                if (container.listHeaderView != null) {
                    container.listHeaderView.updateInfoBarForSelectedSong();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            switch (objects.Constants.whichFragment) {
                case 0:
                case 10:
                case 20:
                case 30:
                case 40:
                    try {
                        androidx.recyclerview.widget.RecyclerView.Adapter<?> a = container.recycler.getAdapter();
                        int newPos = masterIndex;
                        Main mainRef = activity.get();
                        // A visible inner container showing the now-playing list refreshes itself.
                        boolean maySelectedUpdateBeStale = a instanceof NowPlayingSectionedAdapter
                                && mainRef != null
                                && mainRef.innerContainerView != null
                                && mainRef.innerContainerView.getVisibility() == View.VISIBLE;
                        if (maySelectedUpdateBeStale) {
                            // The inner container handles its own now-playing refresh, so no
                            // adapter notify, stored position or scroll happens here.
                            mainRef.innerContainerView.refreshNowPlayingForCurrentSong();
                            return;
                        }
                        // An identity hash tells whether this is the same adapter object as the
                        // last call, even when its contents are equal to another.
                        int curIdent = a != null ? System.identityHashCode(a) : 0;
                        int oldPos = PlayerUiHelper.lastNotifiedSelectionPos;
                        // NowPlayingSectionedAdapter supplies its own adapter position for the
                        // song id, used instead of the index in currentSongsList.
                        if (a instanceof NowPlayingSectionedAdapter && objects.Constants.selectedSongToPlay != null) {
                            newPos = ((NowPlayingSectionedAdapter) a).getAdapterPositionForSongId(
                                    objects.Constants.selectedSongToPlay.getId());
                        }
                        // Only the same adapter with in-range old and new positions gets
                        // the two-row refresh; everything else takes the full data-set refresh.
                        boolean canTargetLastMarker = a != null
                                && a.hasStableIds()
                                && curIdent == lastNotifiedAdapterIdentity
                                && newPos >= 0 && newPos < a.getItemCount()
                                && oldPos >= 0 && oldPos < a.getItemCount()
                                && oldPos != newPos;
                        // For example, with the same stable-id adapter holding 20 items, old
                        // position 4 and new position 7, only rows 4 and 7 are re-bound. An
                        // adapter without stable ids, a changed adapter, a -1 position or an
                        // unchanged position all take the full refresh.
                        if (canTargetLastMarker) {
                            try {
                                a.notifyItemChanged(oldPos);
                                a.notifyItemChanged(newPos);
                                Log.d(TAG, "handleSongSelected targeted: " + oldPos + " -> " + newPos);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the targeted notifies throw, a full refresh still redraws the
                                // list.
                                a.notifyDataSetChanged();
                            }
                        } else {
                            a.notifyDataSetChanged();
                            Log.d(TAG, "handleSongSelected NDS fallback");
                        }
                        // Remember what was notified for the next selection change.
                        if (a != null) {
                            // Positions are stored after full refreshes too. A -1 here makes the
                            // next call use the full refresh.
                            PlayerUiHelper.lastNotifiedSelectionPos = newPos;
                            PlayerUiHelper.lastNotifiedAdapterIdentity = curIdent;
                        }

                        Log.d(TAG, "Which Fragment - " + objects.Constants.whichFragment);

                        // This first check only logs. The second one does the scroll.
                        if (MusicService.localDataBase.getBoolean("scroll_to_song")) {
                            Log.d(TAG, "try scroll to song");
                        }

                        if (MusicService.localDataBase.getBoolean("scroll_to_song")) {
                            if (newPos >= 0) {
                                if (!MediaActionHelper.shouldSuppressScrollToSong()) {
                                    RecyclerView.LayoutManager lm = container.recycler.getLayoutManager();
                                    if (lm instanceof LinearLayoutManager) {
                                        int height = container.recycler.getHeight();
                                        // The offset places the row a third of the way down the
                                        // recycler. For example, a 900 px recycler puts the row
                                        // 300 px from the top.
                                        int centerOffset = Math.max(0, height / 3);
                                        ((LinearLayoutManager) lm).scrollToPositionWithOffset(newPos, centerOffset);
                                    } else {
                                        container.recycler.scrollToPosition(newPos);
                                    }
                                    Log.d(TAG, "Scroll to - " + newPos);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 5:
                    FoldersPage folders = activity.get().foldersPage;
                    // Without a files adapter there is nothing to refresh or scroll to in the
                    // folders screen.
                    if (folders.filesAdapter == null) return;
                    folders.filesAdapter.notifyDataSetChanged();
                    if (folders.directoriesAdapter != null) {
                        folders.directoriesAdapter.notifyDataSetChanged();
                    }
                    folders.mergeAdapter.notifyDataSetChanged();
                    Log.d(TAG, "Which Fragment - " + objects.Constants.whichFragment);

                    if (MusicService.localDataBase.getBoolean("scroll_to_song")) {
                        if (objects.Constants.selectedSongToPlay != null && folders.mergeAdapter != null) {
                            if (!MediaActionHelper.shouldSuppressScrollToSong()) {
                                // Rows in front of the files are the merge adapter's count minus
                                // the files count. For example, 25 merged rows and 20 files give 5
                                // rows in front, and song index 3 scrolls to row 8.
                                int portionCount = folders.mergeAdapter.getItemCount() - folders.filesAdapter.getItemCount();
                                portionCount = Math.max(0, portionCount);
                                int folderIndex = -1;
                                if (folders.localSongsList != null) {
                                    folderIndex = folders.localSongsList.indexOf(objects.Constants.selectedSongToPlay.getId());
                                }
                                if (folderIndex >= 0) {
                                    int scrollTo = portionCount + folderIndex;
                                    RecyclerView.LayoutManager lm = container.recycler.getLayoutManager();
                                    if (lm instanceof LinearLayoutManager) {
                                        int height = container.recycler.getHeight();
                                        int centerOffset = Math.max(0, height / 3);
                                        ((LinearLayoutManager) lm).scrollToPositionWithOffset(scrollTo, centerOffset);
                                    } else {
                                        container.recycler.scrollToPosition(scrollTo);
                                    }
                                    Log.d(TAG, "Scroll to - " + scrollTo);
                                }
                            }
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception es) {
            }
        }
    }

    /**
     * With runGrid true, clears the selected album, hides the inner container, sets whichFragment
     * to ALBUMS and restarts the albums page. With runGrid false, the selected album's list opens
     * only when the album id is above 0. Any failure on that path falls back to the grid path.
     */
    public static void setAlbums(final Context context, boolean runGrid) {
        if (runGrid) {
            try {
                Log.w(TAG, "setAlbums - Loaded Album Grid");

                if (((Main) (context)).albumsPage != null) {
                    objects.Constants.currentlySelectedAlbum = -1;
                    ((Main) (context)).innerContainerView.hide();
                    objects.Constants.whichFragment = objects.Constants.TYPE_FRAGMENT.ALBUMS.getValue();
                    ((Main) (context)).albumsPage.restartViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (((Main) (context)).albumsPage != null && objects.Constants.currentlySelectedAlbum > 0) {
                    initGridToListSongs(context, objects.Constants.albumTag);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // The grid path catches its own exceptions, so this fallback cannot repeat itself.
                setAlbums(context, true);
            }
        }
    }

    /**
     * With which equal to ARTISTS, clears the selected artist and album, hides the inner
     * container, sets the fragment and restarts the artists page. With ARTISTS_INNER, the list
     * opens only for a non-empty artist name. Other values do nothing. Unlike setAlbums, a failure
     * here does not fall back to the grid.
     */
    public static void setArtists(final Context context, int which) {
        if (which == objects.Constants.TYPE_FRAGMENT.ARTISTS.getValue()) {
            try {
                Log.w(TAG, "setArtists - Loaded Artist Grid");

                if (((Main) (context)).artistsPage != null) {
                    objects.Constants.currentlySelectedArtist = null;
                    objects.Constants.currentlySelectedAlbumInArtist = -1;
                    ((Main) (context)).innerContainerView.hide();
                    objects.Constants.whichFragment = objects.Constants.TYPE_FRAGMENT.ARTISTS.getValue();
                    ((Main) (context)).artistsPage.restartViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (which == objects.Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
            try {
                if (((Main) (context)).artistsPage != null && objects.Constants.currentlySelectedArtist != null && objects.Constants.currentlySelectedArtist.length() > 0) {
                    initGridToListSongs(context, objects.Constants.artistTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like setAlbums for genres. The list path needs only a non-null genre, so an empty name
     * still opens a list. Failures fall back to the genre grid.
     */
    public static void setGenres(final Context context, boolean runGrid) {
        if (runGrid) {
            try {
                Log.w(TAG, "setGenres - Loaded Genre Grid");

                if (((Main) (context)).genrePage != null) {
                    objects.Constants.currentlySelectedGenre = null;
                    ((Main) (context)).innerContainerView.hide();
                    objects.Constants.whichFragment = objects.Constants.TYPE_FRAGMENT.GENRES.getValue();
                    ((Main) (context)).genrePage.restartViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (((Main) (context)).genrePage != null && objects.Constants.currentlySelectedGenre != null) {
                    initGridToListSongs(context, objects.Constants.genreTag);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                setGenres(context, true);
            }
        }
    }

    /**
     * View.postDelayed runs setInnerPlayList on the UI thread 200 ms later, with no id and no song
     * list. That call then reloads the playlist in Constants, or refreshes the playlist page when
     * none is selected.
     */
    public static void setPlayLists(final Context context) {
        try {
            Log.d(TAG, "setPlayLists");

            ((Main) context).playListPage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setInnerPlayList(context, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a playlist's songs into the inner container. Which path runs depends on the PlayList
     * resolved from id. A missing id or playlist, a REGULAR type, or the Favorites, Recents or
     * Play Next ids use currentlySelectedPlayList with initialSongList. Anything else is a
     * streaming playlist, loaded from its stored song paths. It returns true when loading started.
     * It returns false when no playlist is selected, after refreshing the playlist page, and also
     * on any exception.
     */
    public static boolean setInnerPlayList(final Context context, final String id, LinkedList<String> initialSongList) {
        try {
            Log.d(TAG, "setInnerPlayList");

            if (initialSongList != null) {
                Log.d(TAG, "songsAlreadyInPlaylist: " + initialSongList.size());
            }

            PlayList localPlayList = null;
            if (id != null) {
                localPlayList = PlayListsManager.getPlayListFromId(context, id);
            }

            if (localPlayList == null || localPlayList.getPlaylistType().equals("REGULAR") || localPlayList.getId().equals(String.valueOf(objects.Constants.PLAYLIST_IDS.FAVORITES.getValue())) || localPlayList.getId().equals(String.valueOf(objects.Constants.PLAYLIST_IDS.RECENTS.getValue())) || localPlayList.getId().equals(String.valueOf(objects.Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                // The Play Next branch and the next branch make the same load call, but only the
                // next one can show the no-songs toast.
                if (objects.Constants.currentlySelectedPlayList != null && objects.Constants.currentlySelectedPlayList.getId().equals(String.valueOf(objects.Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                    Log.d(TAG, "Play Next PlayList Loading - Start Loading Playlist Songs - " + objects.Constants.currentlySelectedPlayList.getName());
                    ((Main) context).getInnerContainerView().initSelectedPlaylistSongs(initialSongList);
                    return true;
                } else if (objects.Constants.currentlySelectedPlayList != null) {
                    // The toast appears only for an empty list passed in. A null list shows no
                    // toast and is passed along as null.
                    if (initialSongList != null && initialSongList.size() == 0) {
                        showSpecialToast(context, context.getString(R.string.no_songs_found_folders), Toast.LENGTH_SHORT);
                    }

                    Log.d(TAG, "Play List Loading - Start Loading Playlist Songs - " + objects.Constants.currentlySelectedPlayList.getName());
                    ((Main) context).getInnerContainerView().initSelectedPlaylistSongs(initialSongList);
                    return true;
                } else {
                    finishPlayListUpdateFromOutside(context);
                    return false;
                }
            } else {
                Log.d(TAG, "Streaming Playlist Inner Songs");
                ((Main) context).getInnerContainerView().initSelectedPlaylistSongs(PlayListsManager.getAllStreamingPlaylistSongsPaths(context, id));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reloads the playlist page's list. It then hides the selected playlist's songs only when the
     * tab under the pager's current position is PLAYLISTS.
     */
    public static void finishPlayListUpdateFromOutside(final Context context) {
        try {
            Log.d(TAG, "finishPlayListUpdateFromOutside");
            ((Main) (context)).playListPage.initPlayLists();

            int type = TabsManager.getTypeForPosition(MusicService.localDataBase, ((Main) (context)).viewPager.getCurrentItem());

            if (type == objects.Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                ((Main) (context)).playListPage.hideSelectedPlaylistSongs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when type is missing from the visible tabs stored in localDataBase. On any error it
     * returns false, so navigation goes ahead.
     */
    public static boolean tabHidden(int type) {
        try {
            return !TabsManager.getVisibleTabs(MusicService.localDataBase).contains(type);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the radio tab, first handing it item when item is not null. Nothing happens when the
     * radio tab is hidden. A visible inner container is hidden first, and the page change is done
     * without a smooth scroll.
     */
    public static void goSelectedRadioStation(final WeakReference<Main> activity, StreamingPlaylistItem item) {
        if (tabHidden(objects.Constants.TYPE_FRAGMENT.RADIO.getValue()))
            return;

        try {
            Log.d(TAG, "goSelectedRadioStation");

            if (item != null) {
                Log.d(TAG, "goSelectedRadioStation - " + item.getItemName());

                activity.get().radioPage.setStreamingSearchedPlaylist(item);
            }

            if (activity.get().innerContainerView != null) {
                if (activity.get().innerContainerView.getVisibility() == View.VISIBLE) {
                    activity.get().innerContainerView.hide();
                }
            }

            activity.get().viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, objects.Constants.TYPE_FRAGMENT.RADIO.getValue()), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates using the song's artist name. A null song throws inside the try and is only
     * logged.
     */
    public static void goSelectedSongArtist(final WeakReference<Main> activity, Song song, boolean showClosestResult) {
        try {
            Log.d(TAG, "goSelectedSongArtist - " + song.getArtist());
            goSelectedSongArtist(activity, song.getArtist(), showClosestResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps to an artist's song list. It rebuilds the artist grid adapter if it is missing and
     * finds the artist's index in the artist grid list. It returns without navigating when the
     * artist is not found. Otherwise it stores the artist, switches to the artists tab and builds
     * the list 200 ms later. Nothing happens when the artists tab is hidden.
     */
    public static void goSelectedSongArtist(final WeakReference<Main> activity, String artistName, boolean showClosestResult) {
        if (tabHidden(objects.Constants.TYPE_FRAGMENT.ARTISTS.getValue()))
            return;

        try {
            Log.d(TAG, "goSelectedSongArtist - " + artistName);

            if (activity.get().artistsPage == null || activity.get().artistsPage.artistGridAdapter == null) {
                Log.d(TAG, "artistGrid was null");
                if (activity.get().artistsPage != null) {
                    activity.get().artistsPage.setArtistGridAdapter(true);
                }
            }

            LinkedList<Song> artist = ArrayHelper.getSongsFromIds(ArrayHelper.createArtistGridList());
            Log.d(TAG, "Artist - " + artist.size());

            int position = ArrayHelper.indexOfArtist(artist, artistName);

            Log.d(TAG, "indexOfAlbum - " + position);

            if (position < 0) return;
            if (activity.get().innerContainerView != null && activity.get().innerContainerView.getVisibility() == View.VISIBLE) {
                activity.get().innerContainerView.refresh();
            }

            // The stored name is taken from the matched grid entry, not from the argument.
            objects.Constants.currentlySelectedArtist = artist.get(position).getArtist();
            activity.get().viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, objects.Constants.TYPE_FRAGMENT.ARTISTS.getValue()), false);
            if (activity.get().artistsPage == null) {
                Log.d(TAG, "artistsPage is null");
                return;
            }
            // The list is built and its songs handed to QueueHold only after the tab switch above,
            // on the UI thread 200 ms later.
            activity.get().artistsPage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.get().artistsPage.setArtistListAdapter(objects.Constants.currentlySelectedArtist, objects.Constants.currentlySelectedAlbumInArtist, false);

                        QueueHold.showList(activity.get(), activity.get().innerContainerView.localSongsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates using the song's album id. The album name is used only in the log.
     */
    public static void goSelectedSongAlbum(final WeakReference<Main> activity, Song song, boolean showClosestResult) {
        try {
            Log.d(TAG, "goSelectedSongAlbum - " + song.getAlbum());
            goSelectedSongAlbum(activity, song.getAlbumId(), showClosestResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps to an album's song list the same way as the artist version. However, the album grid
     * adapter is rebuilt only when showClosestResult is true, whether or not it already exists.
     * Album ids not found in the album grid list end the call before any navigation.
     */
    public static void goSelectedSongAlbum(final WeakReference<Main> activity, long id, boolean showClosestResult) {
        if (tabHidden(objects.Constants.TYPE_FRAGMENT.ALBUMS.getValue())) {
            return;
        }

        try {
            Log.d(TAG, "goSelectedSongAlbum - " + id);

            if (showClosestResult) {
                Log.d(TAG, "albumsGrid was null");
                if (activity.get().albumsPage != null) {
                    activity.get().albumsPage.setAlbumGridAdapter(true);
                }
            }

            LinkedList<Song> albums = ArrayHelper.getSongsFromIds(ArrayHelper.createAlbumGridList());
            Log.d(TAG, "Albums - " + albums.size());

            int position = ArrayHelper.indexOfAlbum(albums, id);

            Log.d(TAG, "indexOfAlbum - " + position);

            if (position < 0) return;
            if (activity.get().innerContainerView != null && activity.get().innerContainerView.getVisibility() == View.VISIBLE) {
                activity.get().innerContainerView.refresh();
            }

            // The stored id comes from the matched grid song, which has the same album id as the
            // one searched for.
            objects.Constants.currentlySelectedAlbum = albums.get(position).getAlbumId();
            activity.get().viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, objects.Constants.TYPE_FRAGMENT.ALBUMS.getValue()), false);
            activity.get().albumsPage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.get().albumsPage.setAlbumListAdapter(objects.Constants.currentlySelectedAlbum);

                        QueueHold.showList(activity.get(), activity.get().innerContainerView.localSongsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates using the song's genre name, and a null song is caught and logged.
     */
    public static void goSelectedSongGenre(final WeakReference<Main> activity, Song song, boolean showClosestResult) {
        try {
            Log.d(TAG, "goSelectedSongGenre - " + song.getGenre());
            goSelectedSongGenre(activity, song.getGenre(), showClosestResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps to a genre's song list. The genre grid adapter is built when missing, the genre is
     * looked up in the simple genre name list, and its list is built 200 ms after the tab switch.
     * Nothing happens when the genres tab is hidden or the genre is not found.
     */
    public static void goSelectedSongGenre(final WeakReference<Main> activity, String genreName, boolean showClosestResult) {
        if (tabHidden(objects.Constants.TYPE_FRAGMENT.GENRES.getValue()))
            return;

        try {
            Log.d(TAG, "goSelectedSongGenre - " + genreName);

            if (activity.get().genrePage.genreGridAdapter == null) {
                Log.d(TAG, "genreGrid was null");
                if (activity.get().genrePage != null) {
                    activity.get().genrePage.setGenresGridAdapter();
                }
            }

            LinkedList<String> genres = ArrayHelper.getAllSimpleGenres(activity.get(), true);
            Log.d(TAG, "Genre - " + genres.size());

            int position = ArrayHelper.indexOfGenre(genres, genreName);

            Log.d(TAG, "indexOfGenre - " + position);

            if (position < 0) return;
            if (activity.get().innerContainerView != null && activity.get().innerContainerView.getVisibility() == View.VISIBLE) {
                activity.get().innerContainerView.refresh();
            }

            // The stored genre is the name from the list, which is a string, so it is used
            // directly.
            objects.Constants.currentlySelectedGenre = genres.get(position);
            activity.get().viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, objects.Constants.TYPE_FRAGMENT.GENRES.getValue()), false);
            activity.get().genrePage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.get().genrePage.setGenresListAdapter(objects.Constants.currentlySelectedGenre);

                        QueueHold.showList(activity.get(), activity.get().innerContainerView.localSongsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the all-songs tab and plays song, but only when that tab is visible and the
     * song's id is in MusicService.songsList. A null song throws in the first block and returns
     * there. QueueHold is told which song was played before playback starts.
     */
    public static void goSelectedSongInAllSongs(final WeakReference<Main> activity, Song song) {
        if (tabHidden(objects.Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()))
            return;

        try {
            int indexOfTitle = ArrayHelper.indexOf(MusicService.songsList, song.getId());
            Log.d(TAG, "goSelectedSongInAllSongs indexOfTitle - " + indexOfTitle);

            if (indexOfTitle < 0) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            activity.get().viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, objects.Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()), false);

            if (song != null) {
                QueueHold.playedFromShown(activity.get(), song.getId());
                MediaActionHelper.playSong(activity.get(), song, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last completely visible row of the container's recycler. The layout manager must
     * be a WrapContentLinearLayoutManager; a failed cast or any other error returns 0. When no row
     * is completely visible, the layout manager's own result, RecyclerView.NO_POSITION (-1), is
     * passed through.
     */
    public static int getRecyclerLastVisiblePosition(RecyclerContainer container) {
        int lastVisible = 0;

        try {
            lastVisible = ((RecyclerContainer.WrapContentLinearLayoutManager) container.recycler.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastVisible;
    }

    /**
     * Checks whether view is shown and its vertical span overlaps the visible area. getDrawingRect
     * returns the visible area offset by scroll.
     */
    public static boolean isViewVisible(View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        float y = view.getY();
        float end = view.getY() + view.getHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, the view must be shown and its own drawing rect must overlap
            // its y span.
            return view.isShown() && rect.top < end && rect.bottom > y;
        } else {
            // On older APIs each ancestor must be VISIBLE, and the view's y is moved into that
            // ancestor's coordinates before the overlap test. For example, y 100 with height 50 in
            // a parent at y 0 whose drawing rect is 0 to 400 gives a span of 100 to 150, which
            // overlaps and passes.
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                View v = (View) parent;

                if (v.getVisibility() != View.VISIBLE) {
                    return false;
                }

                v.getDrawingRect(rect);
                y += v.getY();
                end = y + view.getHeight();

                // An ancestor whose visible area ends at or above the span, or starts at or below
                // its end, hides the view.
                if (rect.top >= end || rect.bottom <= y) {
                    return false;
                }
            }

            return true;
        }
    }

    public static void countStationPlays(final WeakReference<Main> activity, ExtraViewContainer extraViewContainer) {
    }
}
