package managers.UI;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.ColorUtils;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import java.lang.ref.WeakReference;
import managers.background.LyricsScraper;
import managers.background.ThreadPoolManager;
import managers.data.ArrayHelper;
import managers.data.GenreArtHelper;
import managers.stream.RadioApiHelper;
import objects.Constants;
import objects.DesignPalette;
import objects.RadioApiMetadata;
import objects.Song;
import view.custom.ArtistBioView;

public class AlertHelper {

    private static String TAG = "managers.UI.AlertHelper";

    public interface EmailSignInResult {
        void done(boolean signedIn, boolean newAccount, int errorCode);
    }

    /**
     * Where the email field is being surfaced.
     */
    public enum EmailCaptureMode {
        NEWSLETTER,
        PRO_LINK,
        POST_PURCHASE,
        SIGN_IN,
        PURCHASE_ABANDONED
    }

    /**
     * Long-press context menu on a genre tile, built for the genre of the given song.
     */
    public static void showGenreContextMenu(final Context context, final Song song, final int positionInGrid) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (Integer s : ContextMenuComposer.genreMenuItems()) {
            adapter.add(getStringByVersion(context, s));
        }

        // Menu entries come from ContextMenuComposer.genreMenuItems(); the switch below matches by
        // position, so its case order must follow that list's order.
        LovelyChoiceDialog menu = ((LovelyChoiceDialog) new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true))
                .setItems(adapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        switch (position) {
                            case 0 -> {
                                // Play the genre
                                try {
                                    // The flag is set before the grid click so the selection
                                    // handler starts playback instead of only opening the genre.
                                    Constants.playAfterGenreSelect = true;
                                    // The cast to Main assumes this menu is opened from the Main
                                    // activity; any other context throws a ClassCastException in
                                    // the handler.
                                    PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                            positionInGrid, Constants.genreTag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Shuffle is toggled through the player button so its UI state stays
                            // in sync, and only when off, since a click would otherwise turn it
                            // off.
                            case 1 -> {
                                // Shuffle the genre: turn shuffle on first, then play
                                if (!Constants.isShuffle) {
                                    ((Main) context).playerView.btnShuffle.performClick();
                                }
                                Constants.playAfterGenreSelect = true;
                                PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                        positionInGrid, Constants.genreTag);
                            }
                            // Playlist insertion and queueing both build a fresh song list for the
                            // genre each time they are chosen.
                            case 2 -> AlertHelper.showInsertSongsToPlayList(context,
                                    ArrayHelper.createTempInnerGenreList(context, song.getGenre()));
                            case 3 -> ArrayHelper.addSongsToQueue(
                                    ArrayHelper.createTempInnerGenreList(context, song.getGenre()));
                            case 4 -> AlertHelper.changeGenreImageQuestion(context, song.getGenre());
                        }
                    }
                });

        // The genre name is passed both as title and as the second label; the header art is null
        // when the genre has no custom image.
        applyContextHeader(
                menu,
                context,
                decodeGenreHeaderArt(context, song.getGenre()),
                song.getGenre(),
                song.getGenre(),
                null);

        menu.show();
    }

    /**
     * Long-press context menu on a genre tile, built for the genre name.
     */
    public static void showGenreContextMenu(final Context context, final String genre, final int positionInGrid) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (Integer s : ContextMenuComposer.genreMenuItems()) {
            adapter.add(getStringByVersion(context, s));
        }

        LovelyChoiceDialog menu = ((LovelyChoiceDialog) new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true))
                .setItems(adapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        switch (position) {
                            case 0 -> {
                                // Play the genre
                                try {
                                    Constants.playAfterGenreSelect = true;
                                    PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                            positionInGrid, Constants.genreTag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            case 1 -> {
                                // Shuffle the genre: turn shuffle on first, then play
                                if (!Constants.isShuffle) {
                                    ((Main) context).playerView.btnShuffle.performClick();
                                }
                                Constants.playAfterGenreSelect = true;
                                PlayerUiHelper.performGridViewClick(new WeakReference<>((Main) context),
                                        positionInGrid, Constants.genreTag);
                            }
                            case 2 -> AlertHelper.showInsertSongsToPlayList(context,
                                    ArrayHelper.createTempInnerGenreList(context, genre));
                            case 3 -> ArrayHelper.addSongsToQueue(
                                    ArrayHelper.createTempInnerGenreList(context, genre));
                            case 4 -> AlertHelper.changeGenreImageQuestion(context, genre);
                        }
                    }
                });

        applyContextHeader(menu, context, decodeGenreHeaderArt(context, genre), genre, genre, null);

        menu.show();
    }

    /** Decode the genre's custom art for the menu header, or null when it has none. */
    private static Bitmap decodeGenreHeaderArt(Context context, String genre) {
        try {
            String path = GenreArtHelper.getArtPath(context, genre);
            if (path != null) {
                return BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Buy-the-app message; the action opens the pro URL.
     */
    public static void showBuyAppMessage(final Context context) {
        showStyledPopup(context,
                R.drawable.donation_icon, null,
                getStringByVersion(context, R.string.buy_full_app_title),
                getStringByVersion(context, R.string.buy_full_app_message),
                getStringByVersion(context, R.string.buy_full_app),
                getStringByVersion(context, R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        // The same pro URL is opened by both buy messages; a device with no
                        // browser just logs the ActivityNotFoundException.
                        Uri url = Uri.parse(context.getString(R.string.share_pro_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                },
                null);
    }

    public static void showAdsMessage(final Context context) {
        // The flag is written before the popup is shown, so the message appears at most once even
        // if the dialog is dismissed or fails.
        if (!MusicService.localDataBase.getBoolean("ad_message_shown")) {
            MusicService.localDataBase.putBoolean("ad_message_shown", true);

            showStyledPopup(context,
                    R.drawable.donation_icon, null,
                    getStringByVersion(context, R.string.buy_full_app_title_long),
                    getStringByVersion(context, R.string.buy_full_app_message_long),
                    getStringByVersion(context, R.string.buy_full_app),
                    getStringByVersion(context, R.string.ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            Uri url = Uri.parse(context.getString(R.string.share_pro_url));
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    null);
        }
    }

    /** One-time "you have the full app now" message. */
    public static void showProMessage(final Context context) {
        // Same one-shot pattern as the ads message: the flag is set before showing, so the popup
        // never reappears.
        if (!MusicService.localDataBase.getBoolean("pro_message_shown")) {
            MusicService.localDataBase.putBoolean("pro_message_shown", true);

            showStyledPopup(context,
                    R.drawable.donation_icon, null,
                    getStringByVersion(context, R.string.full_app_title_long),
                    getStringByVersion(context, R.string.full_app_message_long),
                    getStringByVersion(context, R.string.ok),
                    null, null, null);
        }
    }

    /* ──────────────────────── Internet radio ──────────────────────── */

    /** Show lyrics for the current radio song — looks them up by artist + title. */
    public static void showRadioLyrics(final Context context) {
        try {
            final RadioApiMetadata meta = RadioApiHelper.getCurrentMetadata();
            // The metadata lookup runs before the null-context check; both bail out silently
            // without a toast.
            if (context == null || meta == null) return;
            final String trackLabel = (meta.artist + " - " + meta.song).trim();

            // Lyrics already carried in the stream metadata are shown directly and skip the
            // network search.
            if (meta.hasLyrics()) {
                showRadioLyricsDialog(context, trackLabel, meta.lyrics);
                return;
            }
            // Without both artist and title there is nothing to search for, so the user gets the
            // not-found toast instead.
            if (!meta.hasTrack()) {
                PlayerUiHelper.showSpecialToast(context,
                        getStringByVersion(context, R.string.radio_lyrics_not_found),
                        Toast.LENGTH_SHORT);
                return;
            }

            PlayerUiHelper.showSpecialToast(context,
                    getStringByVersion(context, R.string.radio_lyrics_searching),
                    Toast.LENGTH_SHORT);
            new LyricsScraper().searchLyrics(meta.artist, meta.song, new LyricsScraper.LyricsCallback() {
                @Override
                public void onLyricsFound(final String lyrics) {
                    // The scraper callback may arrive off the UI thread; dialogs and toasts are
                    // posted to the main executor before touching views.
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An empty result is treated like no result and shows the
                                // not-found toast.
                                if (lyrics != null && lyrics.length() > 0) {
                                    showRadioLyricsDialog(context, trackLabel, lyrics);
                                } else {
                                    PlayerUiHelper.showSpecialToast(context,
                                            getStringByVersion(context, R.string.radio_lyrics_not_found),
                                            Toast.LENGTH_SHORT);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception error) {
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PlayerUiHelper.showSpecialToast(context,
                                        getStringByVersion(context, R.string.radio_lyrics_not_found),
                                        Toast.LENGTH_SHORT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showRadioLyricsDialog(final Context context, final String trackLabel, final String lyrics) {
        try {
            // Het scherm ziet alleen de gezongen woorden — strip de LRC-tijdcodes.
            String display = LyricsScraper.stripLrcTimestamps(lyrics);
            // If stripping the timestamps leaves nothing, the raw lyrics are shown so the dialog
            // is never blank.
            if (display == null || display.length() == 0) display = lyrics;

            LovelyStandardDialog dialog = new LovelyStandardDialog(context, getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            // An empty or null track label falls back to the generic lyrics title.
            dialog.setTitle((trackLabel == null || trackLabel.length() <= 0)
                    ? getStringByVersion(context, R.string.lyrics) : trackLabel);
            dialog.setMessage(display);
            dialog.setCancelable(true);
            // The empty listener only lets the OK button dismiss the dialog.
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the artist bio for the given artist in an {@link ArtistBioView}.
     *
     * @param isRadio true during radio playback; passed on to the bio view and logged.
     */
    public static void showArtistBioPopup(final Context context, final String artistName, final boolean isRadio) {
        try {
            // Blank or whitespace-only artist names are ignored; the trimmed name is what the bio
            // view receives.
            if (context == null || artistName == null || artistName.trim().length() == 0) return;
            Log.d(TAG, "showArtistBioPopup: " + artistName + ", radio: " + isRadio);

            LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            dialog.setView(new ArtistBioView(context, dialog, artistName.trim(), isRadio));
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the artist bio during internet radio. Metadata parsed from the stream
     * takes priority — fallback via the loaded Song only when the stream didn't
     * give us an artist.
     */
    public static void showRadioArtistBio(final Context context) {
        try {
            final RadioApiMetadata meta = RadioApiHelper.getCurrentMetadata();
            String artistName = (meta != null) ? meta.artist : null;
            // The loaded song's artist is used only when the stream gave no non-blank artist.
            if ((artistName == null || artistName.trim().length() == 0) && Constants.selectedSongToPlay != null) {
                artistName = Constants.selectedSongToPlay.getArtist();
            }
            // A missing artist from both sources shows a toast rather than opening an empty bio.
            if (artistName == null || artistName.trim().length() == 0) {
                PlayerUiHelper.showSpecialToast(context,
                        getStringByVersion(context, R.string.radio_bio_not_found),
                        Toast.LENGTH_SHORT);
                return;
            }
            showArtistBioPopup(context, artistName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStringByVersion(Context context, int stringId) {
        String s = context.getString(stringId);
        // Every user-facing string goes through VersionedStrings with the player name, radio
        // header and the current pitch mode, so text varies with Constants.whichPitch.
        return VersionedStrings.apply(
                s,
                false,
                context.getString(R.string.player_name),
                context.getString(R.string.header_radio),
                false,
                Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue(),
                Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue());
    }

    /**
     * Append the monthly price to a subscribe CTA when the billing manager knows it.
     */
    public static String subscribeCtaWithPrice(Context context, String ctaWord) {
        try {
            Main m = findMain(context);
            if (m == null || m.billingManager == null) return ctaWord;
            String monthly = m.billingManager.getMonthlyPrice();
            if (monthly == null || monthly.trim().isEmpty()) return ctaWord;
            // Two spaces separate the CTA word from the price string; an unknown or blank price
            // leaves the CTA unchanged.
            return ctaWord + "  " + context.getString(R.string.plan_price_per_month, monthly);
        } catch (Exception ignored) {
            return ctaWord;
        }
    }

    /**
     * Make a card tappable: ripple touch feedback and a labelled accessibility click action.
     */
    private static void openFrom(View card, String actionLabel, Runnable action) {
        if (card == null) return;
        card.setClickable(true);
        card.setFocusable(true);
        TypedValue tv = new TypedValue();
        // The ripple is set only when the theme resolves selectableItemBackground; otherwise the
        // card stays clickable without a foreground.
        if (card.getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, tv, true)) {
            card.setForeground(androidx.core.content.ContextCompat.getDrawable(
                    card.getContext(), tv.resourceId));
        }
        // Replacing ACTION_CLICK with a label makes screen readers announce the action text; the
        // null command keeps the default click handling.
        androidx.core.view.ViewCompat.replaceAccessibilityAction(card,
                androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                actionLabel, null);
        // Exceptions from the action are caught and printed here, so a failing action never
        // propagates out of the click handler.
        card.setOnClickListener(v -> { try { action.run(); } catch (Exception e) { e.printStackTrace(); } });
    }

    /**
     * Pull a {@link Main} reference out of the context chain. Returns null
     * if the chain doesn't contain Main.
     */
    private static Main findMain(Context ctx) {
        Context probe = ctx;
        // The walk stops at the first context that is not a ContextWrapper, so a bare base context
        // ends the search and yields null.
        while (probe instanceof ContextWrapper) {
            // The Main check comes before unwrapping, so a context that is itself Main is returned
            // without looking at its base.
            if (probe instanceof Main) return (Main) probe;
            probe = ((ContextWrapper) probe).getBaseContext();
        }
        return null;
    }

    public static int getDialogTheme() {
        // A stored theme colour of 0 selects the dark dialog style; any other value selects the
        // light one.
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            return R.style.customLovelyDialog;
        } else {
            return R.style.customLovelyDialogLight;
        }
    }

    /**
     * Repaint a stock AlertDialog with the design palette: rounded sheet via an inset
     * window background, medium typeface and sentence case on the buttons, palette
     * colours on title, message and buttons.
     */
    public static void applyPlayerColorToDialog(AlertDialog dialog) {
        if (dialog == null) return;
        try {
            Context ctx = dialog.getContext();
            // blend result is not used
            int base = Constants.primaryColor != 0 ? Constants.primaryColor
                    : androidx.core.content.ContextCompat.getColor(ctx, R.color.att_color);
            int blend = (MusicService.localDataBase != null
                    && MusicService.localDataBase.getInt("main_theme_color") != 0)
                    ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
            // The blended colour is discarded; only the base/blend choice above runs, so removing
            // these three statements changes no output.
            ColorUtils.blendARGB(base, blend, 0.5f);

            DesignPalette p = Design.palette();

            // Rounded sheet window background, inset 22 dp at the sides and 32 dp top/bottom.
            if (dialog.getWindow() != null) {
                // The insets are converted from dp, so the margin around the rounded sheet scales
                // with screen density; the sheet corner radius is 28.
                int insetHorizontal = Design.dpi(ctx, 22);
                int insetVertical = Design.dpi(ctx, 32);
                dialog.getWindow().setBackgroundDrawable(new InsetDrawable(
                        Design.rounded(ctx, p.sheet, 28f),
                        insetHorizontal, insetVertical, insetHorizontal, insetVertical));
            }

            int titleColor = p.primaryText;
            int bodyColor = p.fg2;

            // buttons: medium type, no all-caps, primary / secondary colour roles
            Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neu = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // The positive button takes the primary-text colour while negative and neutral use the
            // secondary fg2 role.
            if (pos != null) pos.setTextColor(titleColor);
            if (neg != null) neg.setTextColor(bodyColor);
            if (neu != null) neu.setTextColor(bodyColor);
            for (Button b : new Button[]{pos, neg, neu}) {
                if (b == null) continue;
                b.setAllCaps(false);
                b.setTypeface(Design.medium());
            }

            // recolor title via the framework's alertTitle id
            int titleId = ctx.getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId != 0) {
                View t = dialog.findViewById(titleId);
                if (t instanceof TextView) ((TextView) t).setTextColor(p.fg);
            }

            if (dialog.getWindow() != null) {
                // The defaults pass runs over the whole decor view first, so the explicit message
                // colour set afterward wins over it.
                DialogStyler.recolorDefaults(dialog.getWindow().getDecorView(), p);
            }
            // override the message colour to fg2
            View msg = dialog.findViewById(android.R.id.message);
            if (msg instanceof TextView) {
                ((TextView) msg).setTextColor(p.fg2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
