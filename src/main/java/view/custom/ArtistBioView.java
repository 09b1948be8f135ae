/*
 * Builds the body of an artist dialog that shows the artist's picture, a biography and, for radio,
 * an extra line, loading the data off the UI thread. Every constructor ends in init, which
 * inflates the layout, applies the theme, wires close actions to the supplied dialog and starts
 * loadArtistInfo. That method gathers the image, bio and meta line on a pool thread, falling back
 * through several sources. It then posts the results back so applyArtistInfo can fill the widgets.
 * In the biography, links are rewritten to open through AlertHelper's custom-tab helper.
 */
package view.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.data.SongsMetaDataHelper;
import managers.stream.RadioApiHelper;

import objects.Constants;
import objects.RadioApiMetadata;
import objects.Song;

/**
 * Modal "About the artist" view.
 * Displays the artist's picture, a biography and (in a radio session) an
 * extra info line.
 */
public class ArtistBioView extends RelativeLayout {

    private static String TAG = "view.custom.ArtistBioView";

    private String artistName;
    private boolean radioSession;

    /**
     * Dismissed by the close actions. The constructors without a dialog leave it null, so closing
     * then does nothing.
     */
    private LovelyCustomDialog lovelyCustomDialog;

    private CardView bioCard;
    private RelativeLayout bioHeader;
    private TextView bioTitle;
    private ImageView bioImage;
    private TextView bioMeta;
    private TextView bioText;
    private ProgressBar bioProgress;
    private TextView bioEmpty;
    private TextView bioOk;

    public ArtistBioView(Context context, LovelyCustomDialog customDialog, String name, boolean fromRadio) {
        super(context);
        lovelyCustomDialog = customDialog;
        artistName = name;
        radioSession = fromRadio;
        // These fields must be set before init, because init reads artistName for the title and
        // loadArtistInfo reads both fields.
        init();
    }

    public ArtistBioView(Context context) {
        super(context);
        init();
    }

    public ArtistBioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArtistBioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View v = inflate(getContext(), R.layout.view_artist_bio, this);

        bioCard = v.findViewById(R.id.artist_bio_card);
        bioHeader = v.findViewById(R.id.artist_bio_header);
        bioTitle = v.findViewById(R.id.artist_bio_title);
        bioImage = v.findViewById(R.id.artist_bio_image);
        bioMeta = v.findViewById(R.id.artist_bio_meta);
        bioText = v.findViewById(R.id.artist_bio_text);
        bioProgress = v.findViewById(R.id.artist_bio_progress);
        bioEmpty = v.findViewById(R.id.artist_bio_empty);
        bioOk = v.findViewById(R.id.artist_bio_ok);

        applyTheme();

        // A null or empty name (as with the layout-inflation constructors) falls back to the
        // generic string resource.
        bioTitle.setText(artistName != null && artistName.length() > 0
                ? artistName : AlertHelper.getStringByVersion(getContext(), R.string.radio_about_artist));

        // Shared by the OK button and the optional close button. Exceptions from dismiss are
        // printed and swallowed.
        View.OnClickListener closeAction = new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (lovelyCustomDialog != null) {
                        lovelyCustomDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        bioOk.setOnClickListener(closeAction);
        // The close button is looked up but may be absent from the layout, so it is wired only if
        // found.
        View closeButton = v.findViewById(R.id.artist_bio_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(closeAction);
        }

        // Without a movement method, the ClickableSpans set by rewriteLinksToInAppBrowser would
        // not receive taps.
        bioText.setMovementMethod(LinkMovementMethod.getInstance());

        loadArtistInfo();
    }

    private void applyTheme() {
        try {
            // A stored value of 0 selects the dark palette, and any other value selects the light
            // one.
            boolean isDark = MusicService.localDataBase.getInt("main_theme_color") == 0;
            // An unset primary color (0) falls back to a fixed opaque gray.
            int primary = Constants.primaryColor != 0 ? Constants.primaryColor : 0xFF969494;

            // Soft primary-tinted surface + tinted header.
            int base = Color.parseColor(isDark ? "#1A1A1A" : "#F7F7F7");
            // The result keeps 92% of the base and adds 8% of the primary. For example, a dark red
            // channel of 26 with a primary of 150 gives 26*0.92 + 150*0.08 ≈ 36.
            int cardColor = androidx.core.graphics.ColorUtils.blendARGB(base, primary, 0.08f);
            bioCard.setCardBackgroundColor(cardColor);
            try {
                // This has its own try, so a failure on the header drawable does not skip the text
                // colors below. The tint is the primary darkened 25% toward black.
                android.graphics.drawable.Drawable hd = androidx.core.graphics.drawable.DrawableCompat
                        .wrap(androidx.core.content.ContextCompat.getDrawable(getContext(),
                                R.drawable.gray_rounded_top));
                androidx.core.graphics.drawable.DrawableCompat.setTint(hd,
                        androidx.core.graphics.ColorUtils.blendARGB(primary, 0xFF000000, 0.25f));
                bioHeader.setBackground(hd);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isDark) {
                bioText.setTextColor(Color.WHITE);
                bioMeta.setTextColor(Color.WHITE);
                bioEmpty.setTextColor(Color.WHITE);
            } else {
                bioText.setTextColor(Color.BLACK);
                bioMeta.setTextColor(Color.BLACK);
                bioEmpty.setTextColor(Color.BLACK);
            }
            bioText.setLinkTextColor(primary);
            bioOk.setTextColor(primary);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadArtistInfo() {
        try {
            // Resets to a loading state, hiding the empty label and showing the spinner until
            // applyArtistInfo runs.
            bioEmpty.setVisibility(GONE);
            bioText.setText("");
            bioProgress.setVisibility(VISIBLE);

            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    // Typed as Object because it holds either a URL string or whatever
                    // getAlbumArtForDisplay returns.
                    Object image = null;
                    String bio = null;
                    String metaLine = null;
                    try {
                        if (radioSession) {
                            // Live station: metadata + best-effort biography
                            RadioApiMetadata m = RadioApiHelper.getCurrentMetadata();
                            if (m != null) {
                                if (m.hasBio()) {
                                    bio = m.bio;
                                }
                                if (m.artworkUrl != null && m.artworkUrl.length() > 0) {
                                    image = m.artworkUrl.replace("http:", "https:");
                                }
                            }
                            // Only radio sessions gather a meta line. The library path leaves it
                            // null, so applyArtistInfo hides the meta view.
                            metaLine = RadioApiHelper.getNowPlayingExtraLine();
                            // A blank or missing station bio falls back to
                            // ArtistArtFetcher.getArtistBio for the same artist name.
                            if (bio == null || bio.trim().length() == 0) {
                                bio = ArtistArtFetcher.getArtistBio(getContext(), artistName);
                            }
                        } else {
                            // Library song: cached artist image + biography
                            String[] extras = ArtistArtFetcher.getCachedArtistExtras(getContext(), artistName);
                            // Index 0 is read as the image and index 1 as the biography.
                            if (extras != null) {
                                image = extras[0];
                                bio = extras[1];
                            }
                            if (bio == null || bio.trim().length() == 0) {
                                bio = ArtistArtFetcher.getArtistBio(getContext(), artistName);
                            }
                        }

                        // Picture: radio artwork / cached image first, then a downloaded
                        // artist image through SongsMetaDataHelper, then the song art
                        if (image == null || (image instanceof String && ((String) image).trim().length() == 0)) {
                            String[] imgExtras = SongsMetaDataHelper.getArtistImageExtras(artistName);
                            if (imgExtras != null && imgExtras[0] != null && imgExtras[0].length() > 0) {
                                image = imgExtras[0];
                            }
                        }
                        if (image == null || (image instanceof String && ((String) image).trim().length() == 0)) {
                            Song song = findLibrarySongByArtist(artistName);
                            if (song != null) {
                                Object art = song.getAlbumArtForDisplay(false);
                                // An Integer art value is not taken. That leaves image empty, so
                                // applyArtistInfo loads default_thumb.
                                if (art != null && !(art instanceof Integer)) {
                                    image = art;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends the fallback chain, but whatever was found so far is
                        // still posted.
                        e.printStackTrace();
                    }

                    final Object finalImage = image;
                    final String finalBio = bio;
                    final String finalMeta = metaLine;
                    // Posting moves applyArtistInfo onto the view's UI thread, since the widgets
                    // may only be touched there.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            applyArtistInfo(finalBio, finalImage, finalMeta);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Make in-bio links open inside the app (Custom Tabs) instead of
    // the default URLSpan handling.
    private CharSequence rewriteLinksToInAppBrowser(CharSequence text) {
        try {
            // Text that is not Spanned carries no URLSpans, so it is returned unchanged.
            if (!(text instanceof android.text.Spanned)) {
                return text;
            }
            // The text is copied into a builder because the incoming Spanned may not allow spans
            // to be removed or added.
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(text);
            int length = ssb.length();
            android.text.style.URLSpan[] urlSpans = ssb.getSpans(0, length, android.text.style.URLSpan.class);
            for (android.text.style.URLSpan urlSpan : urlSpans) {
                final String url = urlSpan.getURL();
                int start = ssb.getSpanStart(urlSpan);
                int end = ssb.getSpanEnd(urlSpan);
                int flags = ssb.getSpanFlags(urlSpan);
                // URLSpan is itself a ClickableSpan. Removing it before adding the replacement at
                // the same range and flags leaves only the custom-tab handler on that text.
                ssb.removeSpan(urlSpan);
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            AlertHelper.openUrlWithCustomTabs(getContext(), url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, start, end, flags);
            }
            return ssb;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the original text is returned, so its links keep their default handling.
            return text;
        }
    }

    /**
     * Returns the first song whose artist equals the name ignoring case, or null. It is called
     * from the worker thread in loadArtistInfo.
     */
    private Song findLibrarySongByArtist(String name) {
        try {
            if (name == null || MusicService.songsList == null) {
                return null;
            }
            // Iterate over a copy of songsList
            LinkedList<Song> snapshot = new LinkedList<>(MusicService.songsList);
            for (Song song : snapshot) {
                if (song != null && song.getArtist() != null
                        && song.getArtist().equalsIgnoreCase(name)) {
                    return song;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void applyArtistInfo(String bio, Object image, String metaLine) {
        try {
            bioProgress.setVisibility(GONE);

            // Picture (Glide falls back to the default thumb on error / no image)
            try {
                // A null image or a blank string both mean no image.
                boolean hasImage = image != null && !(image instanceof String && ((String) image).trim().length() == 0);
                bioImage.setVisibility(VISIBLE);
                if (hasImage) {
                    Object loadObj = image;
                    if (loadObj instanceof String) {
                        // Also upgrades strings that came from song art, which the radio branch
                        // did not upgrade earlier.
                        loadObj = ((String) loadObj).replace("http:", "https:");
                    }
                    Glide.with(getContext()).load(loadObj)
                            .error(R.drawable.default_thumb).centerCrop().into(bioImage);
                } else {
                    Glide.with(getContext()).load(R.drawable.default_thumb).centerCrop().into(bioImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If setting up Glide throws, the image view is hidden rather than left empty.
                bioImage.setVisibility(GONE);
            }

            // Extra metadata line
            if (metaLine != null && metaLine.length() > 0) {
                bioMeta.setText(metaLine);
                bioMeta.setVisibility(VISIBLE);
            } else {
                bioMeta.setVisibility(GONE);
            }

            // Biography (may contain HTML)
            if (bio != null && bio.trim().length() > 0) {
                try {
                    // fromHtml turns anchors into URLSpans, which are then rewritten. If parsing
                    // throws, the raw bio string is shown instead.
                    bioText.setText(rewriteLinksToInAppBrowser(android.text.Html.fromHtml(bio)));
                } catch (Exception e) {
                    bioText.setText(bio);
                }
                bioEmpty.setVisibility(GONE);
            } else {
                bioText.setText("");
                // A null or blank bio clears the text and shows the empty-state label.
                bioEmpty.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "applyArtistInfo error", e);
        }
    }

}
