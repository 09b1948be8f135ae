/*
 * Shows one radio station as a tile or a banner row, with its title, tags, now-playing line,
 * bitrate, 432hz badge, vote badge, image and a visualiser. The layout is chosen from an XML
 * attribute that is read before inflation. Callers pass a station to setStation for a compact tile
 * or to setBigStation for the larger display, and both fill text through setTexts and colour the
 * vote badge. setPlay and setNotPlay then show or hide the visualiser, based on the shared
 * playback state in Constants.selectedSongToPlay and the settings in MusicService.localDataBase.
 * Clicks on the badges and a long press open dialogs, menus or a browser.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.callbacks.MusicCallback;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.DesignPalette;
import objects.StreamingPlaylistItem;

import view.containers.MaterialRippleRelativeLayout;

public class RadioStationView extends RelativeLayout {

    private static String TAG = "view.custom.RadioStationView";

    public RelativeLayout songLayout;
    public MaterialRippleRelativeLayout songMainLayout;
    public TextView songText;
    public TextView badge432;
    private TextView songTags;
    private TextView songNowPlaying;
    public ImageView artistInfoButton;
    public TextView bitrate;
    public TextView votes;
    public CardView votesCardView, addStationCardView;
    public ImageView votesImage;
    public BassVisualizer visualiserBarsView;
    public SubLabelView subLabelView;
    public ImageView songPhoto;
    public ImageView songPhotoSquare;
    /**
     * Null until setStation or setBigStation runs, so the click handlers set in init can pass null
     * if tapped before then.
     */
    private StreamingPlaylistItem streamingPlaylistItem;
    /**
     * Set to true only by setBigStation and never reset here, so setPlay and setNowPlayingExtra
     * keep treating the view as big once it has been set.
     */
    public boolean bigStation;
    /**
     * Zero or less means no override, and tileSize then falls back to the dimension resource.
     */
    private int tileSizeOverride;
    private boolean clickable;
    private boolean bannerMode;
    /**
     * Assigned only by setBigStation, so a view filled through setStation alone opens its
     * long-press menu with a null callback.
     */
    private MusicCallback musicCallback;

    public RadioStationView(Context context) {
        super(context);
        // This constructor has no attributes, so bannerMode stays false and the standard layout is
        // inflated.
        init();
    }

    public RadioStationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before init, because init picks the layout to inflate from bannerMode.
        readBannerMode(attrs);
        init();
    }

    public RadioStationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readBannerMode(attrs);
        init();
    }

    private void readBannerMode(AttributeSet attrs) {
        try {
            // Reads index 0 of the styleable array and defaults to false. Any failure is caught,
            // which also leaves the standard layout.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RadioStationView);
            bannerMode = a.getBoolean(0, false);
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        int layoutId = bannerMode ? R.layout.view_radio_station_banner : R.layout.view_radio_station;
        inflate(getContext(), layoutId, this);
        songText = (TextView) findViewById(R.id.song_title);
        songTags = (TextView) findViewById(R.id.song_tags);
        songNowPlaying = (TextView) findViewById(R.id.song_now_playing);
        artistInfoButton = (ImageView) findViewById(R.id.station_artist_info);
        // Guarded because the button may be absent from the inflated layout. The badges, bitrate
        // and visualiser below are used without checks, so both layouts must define those ids.
        if (artistInfoButton != null) artistInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertHelper.showRadioArtistBio(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        songLayout = (RelativeLayout) findViewById(R.id.song_icon_container);
        songPhoto = (ImageView) findViewById(R.id.song_icon);
        songPhotoSquare = (ImageView) findViewById(R.id.song_icon_square);
        votesCardView = (CardView) findViewById(R.id.votes_container);
        addStationCardView = (CardView) findViewById(R.id.add_station_container);
        votes = (TextView) findViewById(R.id.votes);
        votesImage = (ImageView) findViewById(R.id.votes_image);

        badge432 = (TextView) findViewById(R.id.badge_432);
        bitrate = (TextView) findViewById(R.id.bitrate);
        subLabelView = (SubLabelView) findViewById(R.id.sub_label_radio_station);

        visualiserBarsView = (BassVisualizer) findViewById(R.id.radio_visualiser);
        // The badges start hidden and are revealed by setStation, setBigStation or setTexts once
        // station data is known.
        badge432.setVisibility(GONE);
        votesCardView.setVisibility(GONE);
        addStationCardView.setVisibility(GONE);
        bitrate.setVisibility(GONE);

        votesCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertHelper.confirmVoteForStation(getContext(), null, streamingPlaylistItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addStationCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("https://www.radio-browser.info/add");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Returning true consumes the long press, so no ordinary click follows it.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "try context");
                try {
                    AlertHelper.showRadioContextMenu(getContext(), musicCallback, streamingPlaylistItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    public void setStation(StreamingPlaylistItem streamingPlaylistItem) {
        // A null station is ignored, and the view keeps showing whatever station it had before.
        if (streamingPlaylistItem == null) return;
        this.streamingPlaylistItem = streamingPlaylistItem;
        setTexts();
        applyVoteBadgeColor();
        if (!MusicService.localDataBase.getBoolean("hide_vote")) {
            votesCardView.setVisibility(VISIBLE);
            // The count is written in both branches, so the text is current even while the badge
            // is hidden by the hide_vote setting.
            votes.setText(streamingPlaylistItem.getItemVotes() + "");
        } else {
            votesCardView.setVisibility(GONE);
            votes.setText(streamingPlaylistItem.getItemVotes() + "");
        }
        if (!bannerMode) {
            // Runs after applyVoteBadgeColor, so in tile mode the fixed tile badge colour replaces
            // the primary-colour fill.
            applyTileDesign();
        }
    }

    /**
     * Sets up the larger featured display. Unlike setStation, it shows the vote badge whatever the
     * hide_vote setting says, shows the tags line, and loads the station icon.
     */
    public void setBigStation(MusicCallback musicCallback, StreamingPlaylistItem streamingPlaylistItem) {
        if(streamingPlaylistItem == null) return;
        this.musicCallback = musicCallback;
        bigStation = true;
        this.streamingPlaylistItem = streamingPlaylistItem;
        setTexts();
        Log.d(TAG, "name: " + streamingPlaylistItem.getItemName());
        Log.d(TAG, "url: " + streamingPlaylistItem.getItemUrl());
        Log.d(TAG, "favicon: " + streamingPlaylistItem.getItemIcon());
        Log.d(TAG, "bitrate: " + streamingPlaylistItem.getItemBitRate());

        songPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (!bannerMode) {
            // Text sizes come from dimension resources in pixels, so they scale with the density
            // buckets and not with the user's font scale.
            badge432.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_text_size));
            bitrate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_text_size));
            votes.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sub_text_size));
            songText.setMaxLines(2);
            songText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.indicator_text));
        }
        subLabelView.setVisibility(GONE);
        votesCardView.setVisibility(VISIBLE);
        addStationCardView.setVisibility(GONE);
        votesImage.setVisibility(VISIBLE);
        votes.setText(streamingPlaylistItem.getItemVotes() + "");
        applyVoteBadgeColor();
        try {
            songPhoto.setBackgroundColor(Constants.primaryColor);
            songPhotoSquare.setBackgroundColor(Constants.primaryColor);
            if (artistInfoButton != null) artistInfoButton.setBackgroundTintList(ColorStateList.valueOf(Constants.primaryColor));
            setImage(streamingPlaylistItem.getItemIcon());
            songTags.setVisibility(VISIBLE);
            // Null tags become an empty string, which keeps the line visible but blank.
            songTags.setText(streamingPlaylistItem.getItemTags() != null ? streamingPlaylistItem.getItemTags() : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int tileLabelHeight(Context c) {
        // Label strip height below a tile: 36 dp converted to pixels, used both for the row height
        // and for the title height.
        return Design.dpi(c, 36);
    }

    public void setTileSize(int px) {
        // Negative input is clamped to 0, which means "use the default". For example,
        // setTileSize(-5) stores 0 and tileSize then returns the button_onright_size dimension.
        // The new size takes effect only the next time applyTileDesign runs through setStation.
        tileSizeOverride = Math.max(0, px);
    }

    public int tileSize() {
        return tileSizeOverride > 0 ? tileSizeOverride : (int) getResources().getDimension(R.dimen.button_onright_size);
    }

    private void applyTileDesign() {
        try {
            DesignPalette p = Design.palette();
            int size = tileSize();
            // Chosen before the loop resizes anything: the square image if it is present and
            // visible, otherwise the round one. The title is anchored below this view.
            ImageView square = songPhotoSquare != null && songPhotoSquare.getVisibility() == VISIBLE ? songPhotoSquare : songPhoto;
            ImageView[] views = new ImageView[]{songPhoto, songPhotoSquare};
            for (ImageView iv : views) {
                if (iv == null) continue;
                LayoutParams pp = (LayoutParams) iv.getLayoutParams();
                // Both images get the same square size, so switching which one is visible does not
                // change the row height.
                pp.width = size;
                pp.height = size;
                iv.setLayoutParams(pp);
                if (iv instanceof RoundedImageView) {
                    RoundedImageView rv = (RoundedImageView) iv;
                    rv.setCornerRadius(Design.dp(getContext(), 14));
                    rv.setBorderWidth(Design.dp(getContext(), 1));
                    rv.setBorderColor(Design.isDark() ? 0x26FFFFFF : 0x1F000000);
                }
            }
            if (songLayout != null) {
                songLayout.setMinimumHeight(0);
            }
            // Row height is the tile plus its label. For example, a 200 px tile at density 2 gives
            // 200 + 72 = 272 px, applied to the icon container, this view and its parent.
            int rowHeight = size + tileLabelHeight(getContext());
            View parent = getParent() instanceof View ? (View) getParent() : null;
            for (View v : new View[]{songLayout, this, parent}) {
                // Views without layout params yet, for example a parent before attachment, are
                // skipped rather than given new params.
                if (v == null || v.getLayoutParams() == null) continue;
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = rowHeight;
                v.setLayoutParams(lp);
            }
            // Place the title below the tile image instead of overlaying it
            View title = findViewById(R.id.song_title_container);
            if (title != null && square != null) {
                // Cast to this RelativeLayout's params, so the title container is assumed to be a
                // direct child here. A mismatch throws and is caught below, leaving the rest of
                // the tile styling unapplied.
                LayoutParams tp = (LayoutParams) title.getLayoutParams();
                // Both bottom-alignment rules must be removed, or BELOW would conflict with them
                // and the title would still overlap the image.
                tp.removeRule(ALIGN_BOTTOM);
                tp.removeRule(ALIGN_PARENT_BOTTOM);
                tp.addRule(BELOW, square.getId());
                tp.height = tileLabelHeight(getContext());
                title.setLayoutParams(tp);
                if (title instanceof CardView) ((CardView) title).setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            songText.setTextColor(p.fg);
            songText.setTypeface(Design.bold());
            songText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            songText.setMaxLines(2);
            songText.setLineSpacing(0, .95f);
            songText.setPadding(Design.dpi(getContext(), 2), Design.dpi(getContext(), 4), Design.dpi(getContext(), 2), 0);
            // The tags line is hidden in tile mode, so only the title fits under the image.
            songTags.setVisibility(GONE);
            if (votesCardView instanceof CardView) votesCardView.setCardBackgroundColor(0xE615121A);
            if (votesImage != null) votesImage.setImageTintList(ColorStateList.valueOf(0xFFF2C14E));
            if (votes != null) votes.setTextColor(0xFFF6F3F9);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setArtistInfoVisible(boolean visible) {
        try {
            if (artistInfoButton != null) artistInfoButton.setVisibility(visible ? VISIBLE : GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyVoteBadgeColor() {
        try {
            // Primary colour with a semi-transparent fill.
            int badgeColor = ColorUtils.setAlphaComponent(Constants.primaryColor, 204);
            votesCardView.setCardBackgroundColor(badgeColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImage(String url) {
        try {
            // Clearing first cancels a pending load into this ImageView, so an image requested for
            // an earlier station cannot arrive after the new one.
            Glide.with(getContext()).clear(songPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((RequestBuilder) ((RequestBuilder) Glide.with(getContext()).load(url)
                    .error(R.drawable.default_station_thumb)).centerCrop()).into(songPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects streamingPlaylistItem to be set; both callers store it before calling.
     */
    private void setTexts() {
        songText.setText(streamingPlaylistItem.getItemName());
        try {
            String playingTitle;
            // The badge follows the globally selected song's title when one exists, not this
            // station's name, so every visible station shows the same badge state while something
            // is selected.
            if (Constants.selectedSongToPlay != null) {
                playingTitle = Constants.selectedSongToPlay.getTitle();
            } else {
                playingTitle = streamingPlaylistItem.getItemName();
            }
            // Case-insensitive match. A null title throws here, and the catch below hides the
            // badge.
            if (playingTitle.toLowerCase().contains("432hz")) {
                Log.d(TAG, "Playlist Title: " + playingTitle);
                badge432.setText("432hz");
                badge432.setVisibility(View.VISIBLE);
            } else {
                badge432.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            badge432.setVisibility(View.GONE);
        }
        if (streamingPlaylistItem.getItemBitRate() > 0) {
            bitrate.setVisibility(VISIBLE);
            // For example, a bitrate of 128 shows "128Kbps"; zero or negative hides the label.
            bitrate.setText(streamingPlaylistItem.getItemBitRate() + "Kbps");
        } else {
            bitrate.setVisibility(GONE);
        }
        songText.setVisibility(View.VISIBLE);
        updateNowPlayingLine();
    }

    private void updateNowPlayingLine() {
        try {
            if (songNowPlaying == null || streamingPlaylistItem == null) return;
            String line = null;
            if (Constants.selectedSongToPlay != null && MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                String nowPlaying = Constants.selectedSongToPlay.getTitle();
                String artist = Constants.selectedSongToPlay.getArtist();
                // The line shows only while radio is active and the stream title is non-blank and
                // differs from the station name, so a stream that reports just its own name shows
                // no line.
                if (nowPlaying != null && nowPlaying.trim().length() > 0 && !nowPlaying.equals(streamingPlaylistItem.getItemName())) {
                    line = nowPlaying;
                    // Adds the artist as a prefix unless the title already contains it. For
                    // example, title "Song" with artist "Band" gives "Band - Song", while title
                    // "Band - Song" stays as it is.
                    if (artist != null && artist.trim().length() > 0 && !line.contains(artist)) line = artist + " - " + line;
                }
            }
            if (line != null && line.trim().length() > 0) {
                songNowPlaying.setText(line);
                songNowPlaying.setVisibility(VISIBLE);
            } else {
                songNowPlaying.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNowPlayingExtra(String extra) {
        try {
            // Applies only to the big display, where the tags line is shown.
            if (!bigStation || streamingPlaylistItem == null) return;
            String base = streamingPlaylistItem.getItemTags() != null ? streamingPlaylistItem.getItemTags() : "";
            // An empty extra restores the plain tags and leaves the visibility as it was. With no
            // tags, the extra is shown alone. In banner mode the extra replaces the tags.
            // Otherwise it is added on a new line, so tags "jazz" with extra "Live" become
            // "jazz\nLive".
            if (extra == null || extra.length() == 0) {
                songTags.setText(base);
            } else if (base.length() == 0) {
                songTags.setText(extra);
                songTags.setVisibility(VISIBLE);
            } else if (bannerMode) {
                songTags.setText(extra);
                songTags.setVisibility(VISIBLE);
            } else {
                songTags.setText(base + "\n" + extra);
            }
            updateNowPlayingLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the count from the stored item, so a change made to that object's votes appears
     * without a full setStation.
     */
    public void reVote() {
        if(streamingPlaylistItem != null) {
            Log.d(TAG, "vote: " + streamingPlaylistItem.getItemVotes());
            votes.setText(streamingPlaylistItem.getItemVotes() + "");
        }
    }

    /**
     * Whether this station's URL is the selected stream and that radio is active and not paused.
     */
    public static boolean isOnAir(StreamingPlaylistItem item) {
        try {
            if (item == null || item.getItemUrl() == null) return false;
            if (Constants.selectedSongToPlay == null) return false;
            if (!item.getItemUrl().equals(Constants.selectedSongToPlay.getPath())) return false;
            // All three checks must pass: a matching URL, radio active, and transport not paused.
            // Any exception counts as not on air.
            return MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                    !MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay);
        } catch (Exception e) {
            return false;
        }
    }

    public void setPlay() {
        Log.d(TAG, "setPlay (bigStation): " + bigStation);
        try {
            // The big display needs visualiser_select 1 and any active radio. Small tiles need
            // visualiser_select 0 and their own station on air, so only one kind of view animates
            // at a time.
            if (bigStation && MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicService.localDataBase.getInt("visualiser_select") == 1) {
                Log.d(TAG, "setPlay on big");
                visualiserBarsView.setVisibility(VISIBLE);
                visualiserBarsView.resume(true);

            } else if (!bigStation && MusicService.localDataBase.getInt("visualiser_select") == 0) {
                if (isOnAir(streamingPlaylistItem)) {
                    visualiserBarsView.setVisibility(VISIBLE);
                    visualiserBarsView.resume(true);
                } else {
                    setNotPlay();
                }
            } else{
                // Any other combination, including a mismatched visualiser setting, hides and
                // pauses the bars.
                setNotPlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNotPlay() {
        Log.d(TAG, "setNotPlay (bigStation): " + bigStation);
        // Assumes the visualiser exists in the inflated layout, since it is used without a null
        // check.
        visualiserBarsView.setVisibility(GONE);
        visualiserBarsView.pause(true);
    }

    public StreamingPlaylistItem getStreamingPlaylistItem() {
        return streamingPlaylistItem;
    }

    private Activity scanForActivity(Context cont) {
        if (cont == null) return null;
        else if (cont instanceof Activity) return (Activity) cont;
        else if (cont instanceof ContextWrapper) return scanForActivity(((ContextWrapper) cont).getBaseContext());
        return null;
    }

    /**
     * On a double tap, opens the same vote confirmation as the vote badge and consumes the
     * gesture. Single taps return false, so they are not handled here.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "try vote double");
            AlertHelper.confirmVoteForStation(getContext(), null, streamingPlaylistItem);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }
}
