/*
 * A card that previews the upcoming track on the player screen. init inflates the layout, binds
 * the child views, picks text colors from a stored theme flag and wires the click handlers.
 * decideNextSong either starts an async load or hides the parent container. finishDecidingNextSong
 * receives the resolved song id, updates the big player's next line, and shows the parent only in
 * portrait when the song is found. One second later nextSongInit fills in the title, artist, queue
 * marker, tuning chip, track number and album art. Several paths cast the context to Main, so the
 * view has to be hosted by that activity; caught exceptions are printed.
 */
package view.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import managers.UI.PlayerUiHelper;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Song;

import view.containers.MaterialRippleRelativeLayout;

public class NextSongView extends CardView {
    private static String TAG = "view.custom.NextSongView";
    private TextView nextSongTitle;
    private ImageView nextSongArrow;
    public RelativeLayout songMainLayout;
    private View convertView;
    private TextView songText;
    private TextView songArtist;
    private TextView songQueue;
    private RelativeLayout songPhotoContainer;
    private ImageView songPhoto;
    private BassVisualizer visualizer;
    private TextView track_number;
    private LinearLayout nextSongInnerContainer;
    /**
     * Written by finishDecidingNextSong and read by the delayed runnable when it runs, so a second
     * call within the one-second delay changes which song gets drawn.
     */
    private Song songToBeNext;

    private LinearLayout moreContainer;
    private ImageView moreButton;
    private MaterialRippleRelativeLayout moreInnerContainer;
    private AppCompatTextView overrideSong;
    private MaterialRippleRelativeLayout moreAltContainer;
    private ImageView moreButtonAlt;

    public NextSongView(Context context) {
        super(context);
        init();
    }

    public NextSongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NextSongView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors run this. The layout is inflated with this card as its root, so the
     * children found below belong to it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_next_song, this);
        songMainLayout = findViewById(R.id.next_song_main_layout);
        convertView = findViewById(R.id.song_layout);

        nextSongTitle = findViewById(R.id.next_song_title);
        nextSongArrow = findViewById(R.id.next_song_arrow);
        nextSongInnerContainer = findViewById(R.id.next_song_inner);

        // These lookups are scoped to convertView, so the ids of the embedded song row resolve
        // inside that row.
        songText = convertView.findViewById(R.id.songTitle);
        songArtist = convertView.findViewById(R.id.songArtist);
        songPhotoContainer = convertView.findViewById(R.id.song_icon_container);
        songPhoto = convertView.findViewById(R.id.song_icon);
        songPhoto.setBackgroundColor(Constants.primaryColor);
        visualizer = convertView.findViewById(R.id.song_visualiser);
        visualizer.pause(false);
        // The visualizer and the track number start hidden in this preview row.
        visualizer.setVisibility(GONE);
        songQueue = convertView.findViewById(R.id.songQueue);
        track_number = convertView.findViewById(R.id.track_number);
        track_number.setVisibility(GONE);
        overrideSong = convertView.findViewById(R.id.bypassSong);
        moreContainer = convertView.findViewById(R.id.more_container);
        moreAltContainer = convertView.findViewById(R.id.more_alt_container);
        moreButtonAlt = convertView.findViewById(R.id.more_alt);

        //set main theme color
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            // A stored value of 0 selects the light text colors. Any other value, including a
            // different stored number, takes the dark branch below.
            songText.setTextColor(ContextCompat.getColor(getContext(),
                    android.R.color.background_light));
            track_number.setTextColor(ContextCompat.getColor(getContext(),
                    android.R.color.background_light));
            songArtist.setTextColor(ContextCompat.getColor(getContext(),
                    android.R.color.background_light));
            songQueue.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.lighten_screen_light));
        } else {
            songText.setTextColor(ContextCompat.getColor(getContext(),
                    android.R.color.background_dark));
            track_number.setTextColor(ContextCompat.getColor(getContext(),
                    android.R.color.background_dark));
            songArtist.setTextColor(ContextCompat.getColor(getContext(),
                    android.R.color.background_dark));
            songQueue.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.darken_screen_light));
        }

        // When the inner container is collapsed, a click shows it and sets the arrow to 0 degrees.
        // Otherwise the click hides it, turns the arrow to 180 degrees and also hides the big
        // player's inner container. A failed cast to Main is caught here.
        nextSongTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (nextSongInnerContainer.getVisibility() == GONE) {
                        nextSongInnerContainer.setVisibility(VISIBLE);
                        nextSongArrow.setRotation(0);
                    } else {
                        nextSongInnerContainer.setVisibility(GONE);
                        nextSongArrow.setRotation(180);
                        ((Main) getContext()).bigPlayerView.bigInnerContainerView.setVisibility(GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The row, its photo and the inner container all open the same next-list panel.
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNextList();

            }

        });
        songPhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNextList();
            }
        });
        nextSongInnerContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextList();
            }
        });
    }

    /**
     * The adapter is set before the panel is made visible, so the panel appears with the list
     * already bound.
     */
    private void showNextList() {
        try {
            ((Main) getContext()).bigPlayerView.bigInnerContainerView.setNextListAdapter();
            ((Main) getContext()).bigPlayerView.bigInnerContainerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this view, so concurrent calls do not interleave. With a selected song, the
     * work is handed to the async manager as a LOAD_NEXT_SONG job with null extras, and nothing is
     * drawn here. Without one, the parent is hidden and the big player's next line is cleared.
     */
    public synchronized void decideNextSong() {
        Log.d(TAG, "decideNextSong");
        try {
            if (Constants.selectedSongToPlay != null) {
                IntentManager.startAsyncManager(getContext(), Constants.ASYNC_TYPE.LOAD_NEXT_SONG.getValue(), null, null);
            } else {
                Log.d(TAG, "decideNextSong Constants.selectedSongToPlay null");
                ((View) getParent()).setVisibility(GONE);
                ((Main) getContext()).bigPlayerView.setNextLine(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the song for songId, which can yield null, and decides visibility from that result
     * and the screen orientation.
     */
    public void finishDecidingNextSong(final WeakReference<Main> weakReference, final String songId) {
        try {
            Log.d(TAG, "finishDecidingNextSong - " + songId);
            songToBeNext = ArrayHelper.getSongFromId(songId);

            // True only in portrait; in landscape the big player receives null and the card is
            // hidden even when a song is found.
            boolean displayNextSong = MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT;
            // This has its own try, so a failure to update the big player still lets the
            // visibility change below run.
            try {
                ((Main) getContext()).bigPlayerView.setNextLine(displayNextSong ? songToBeNext : null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // In portrait with a found song, the parent becomes visible and the row is filled 1000
            // ms later. If the song is missing or the screen is in landscape, the parent is set to
            // GONE.
            if (songToBeNext == null || !displayNextSong) {
                ((View) getParent()).setVisibility(
                        GONE);
            } else {
                ((View) getParent()).setVisibility(VISIBLE);
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            nextSongInit(weakReference, songToBeNext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            // Any other failure leaves the card hidden rather than half-filled.
            e.printStackTrace();
            ((View) getParent()).setVisibility(
                    GONE);
        }

    }

    public void nextSongInit(final WeakReference<Main> weakReference, final Song song) {
        try {
            // A non-empty queue shows the marker "1" next to the song; an empty or null queue
            // hides the marker.
            if (MusicService.queueList != null && !MusicService.queueList.isEmpty()) {
                songQueue.setVisibility(View.VISIBLE);
                songQueue.setText("1");
            } else {
                songQueue.setVisibility(View.GONE);
            }

            songText.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            // A song flagged override432 shows the bypassed label with the chip flag false; any
            // other song shows the active label with the flag true.
            if (song.isOverride432()) {
                PlayerUiHelper.applyTuningChip(overrideSong, false,
                        PlayerUiHelper.getBypassedTuningLabel(getContext()));
            } else {
                PlayerUiHelper.applyTuningChip(overrideSong, true,
                        PlayerUiHelper.getActiveTuningLabel(getContext()));
            }
            // Numbers -1 and 0 are skipped, so the text left from the previous song stays.
            if (song.getNumber() != -1 && song.getNumber() != 0) {
                track_number.setText(String.valueOf(song.getNumber()));
            }
            // Image loading has its own try, so a failure here does not undo the text already set.
            try {
                Log.d(TAG, "Set Next Song Image - " + song.getAlbumId());
                List<Song> sourceAll = new LinkedList<>();
                sourceAll.add(song);
                // A pending request on the photo is cleared first, so an earlier load cannot land
                // over the new one. The request loads a half-size thumbnail first and falls back
                // to default_thumb on error.
                Glide.with(getContext())
                        .clear(songPhoto);
                Glide.with(weakReference.get())
                        .load(song.getAlbumArtForDisplay(false))
                        .thumbnail(0.5f)
                        .error(R.drawable.default_thumb)
                        .into(songPhoto);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the header is hidden; the inner container keeps its current visibility.
     */
    public void hideNextSongTitle() {
        nextSongTitle.setVisibility(GONE);
    }

    /**
     * Loads the string resource. When whichPitch equals LOVE, every "432" in it becomes "528", so
     * "Tune to 432 Hz" becomes "Tune to 528 Hz". With NONE or any other value, the text is
     * returned unchanged. replaceAll reads "432" as a regex, and digits match literally.
     */
    private String getStringByVersion(int id) {
        String result = getContext().getString(id);
        //if is not origin switcher
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                result = result.replaceAll("432", "528");
            }
        }
        return result;
    }
}
