/*
 * Displays, edits and stores lyrics for a local song or for the track now playing on a radio
 * stream. It switches between a plain TextView, a synced LyricView driven by the player position,
 * a text field and a Lines timing editor. Showing a song advances tokens, resets the views and
 * reads the tag and the Song's stored copy on a thread pool; each result is posted back to the
 * main thread and dropped if its load, lookup or radio token has moved on or the song path no
 * longer matches. Missing lyrics start an online search with an HTTP fallback, and saving writes
 * the text into the audio tag and the song metadata before redisplaying it. decideButtons lays out
 * the edit or view state from isInEdit, and a Handler loop pushes the playback position into the
 * synced view.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.background.LyricsScraper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnTouchOutsideViewListener;
import managers.cast.engine.CastEngine;
import managers.data.SongsMetaDataHelper;
import managers.data.TagWriter;
import managers.stream.RadioApiHelper;

import objects.Constants;
import objects.DesignPalette;
import objects.LookupText;
import objects.RadioApiMetadata;
import objects.Song;
import objects.TagWritePlan;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;

import view.containers.ExpandableLayout;

/**
 * Lyrics panel: shows plain or synced (LRC) lyrics for a song or a radio
 * stream, with in-place editing (plain text field or the Lines timing editor),
 * online lookup and loading lyrics from a file. This class owns persistence
 * and the synced-view reload.
 */
public class LyricsView extends RelativeLayout {

	/**
	 * Song whose lyrics are shown. It is null during a radio session, and late results are checked
	 * against it by path through samePath.
	 */
	private Song song;
	/**
	 * Last loaded or saved lyrics. checkIfLRC on this value picks the synced or plain view,
	 * cancelEdit restores the edit buffer from it, and hasLyrics reads it.
	 */
	public String lyricsText;
	private ProgressBar progress;
	private CardView lyricsCard;
	public NestedScrollView lyricsInnerContainer;
	public LyricView lyricsTextViewAdvanced;
	/**
	 * Transport strip from the line editor, created on the first Lines entry and reused; it sits
	 * 64dp above the bottom, on top of the edit bar.
	 */
	private View transportBar;
	private TextView lyricsTitle;
	private ImageView lyricsMenuButton;
	private ImageView lyricsClose;
	private LinearLayout lyricsMenuContainer;
	private ExpandableLayout expandableMenuLayout;
	private TextView lyricsEditButton;
	private TextView lyricsSaveButton;
	private TextView lyricsFindButton;
	private TextView lyricsLoadFileButton;
	private TextView lyricsTextView;
	private EditText lyricsEdit;
	private TextView lyricsEditHelper;
	/**
	 * Header text button whose click forwards to lyricsSaveButton.
	 */
	private TextView saveLyrics;

	private final String TAG = LyricsView.class.getName();

	/**
	 * True while the text field or Lines editor is up; loads and lookups that land in this state
	 * go into lyricsEdit instead of replacing the display.
	 */
	private boolean isInEdit = false;
	/**
	 * Advanced by showLyrics, showRadioLyrics and hideLyrics; loadLyrics captures it and drops its
	 * result if it changed. Example: showLyrics(A) makes it 1, showLyrics(B) makes it 2 before A's
	 * read ends, so A's post sees 1 != 2 and returns.
	 */
	private int loadToken;
	/**
	 * Captured by every online search and checked in lookupStillCurrent; advanced on a song
	 * change, entering edit, a picked file, radio mode and hide, so late search results are
	 * ignored.
	 */
	private int lookupToken;
	/**
	 * True between showRadioLyrics and the next showLyrics or hideLyrics. It hides the menu button
	 * and blocks song lookups.
	 */
	private boolean radioSession;
	/**
	 * Session counter for radio lookups; finishRadioLyrics drops any result whose captured value
	 * is older.
	 */
	private int radioSessionToken;

	/**
	 * Player position in ms, read when lyrics are shown to scroll the synced view, and set when a
	 * synced line is tapped.
	 */
	private long position;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the view, so the
	 * tick runs on that thread.
	 */
	private Handler handler = new Handler();
	private File temptLRCFile;
	private String autoFetchedPath;
	private Runnable lyricsRunnable;
	/**
	 * Self-reposting tick. While the window is hidden it rechecks once a second without touching
	 * the view. Otherwise it pushes the clamped position and the playing flag, then reposts after
	 * 100 ms when playing or 300 ms when paused. An exception is logged, and because the catch
	 * does not repost, the chain ends until lyricUpdateLoop starts it again.
	 */
	private Runnable updateLyrics = new Runnable() {
		@Override
		public void run() {
			try {
				if (getWindowVisibility() != View.VISIBLE) {
					handler.postDelayed(this, 1000);
					return;
				}
				if (MusicService.player != null && lyricsTextViewAdvanced != null) {
					long _position = Math.max(0, MusicService.player.getPositionMs());
					lyricsTextViewAdvanced.setCurrentTimeMillis(_position);
				}
				boolean playing = MusicService.player != null && !MusicService.player.isPlayerPaused();
				if (lyricsTextViewAdvanced != null)
					lyricsTextViewAdvanced.setPlaying(playing);
				handler.postDelayed(this, playing ? 100 : 300);
			} catch (Exception e) {
				android.util.Log.e("LyricsView", "updateLyrics tick error", e);
			}
		}
	};

	/**
	 * Notified at the end of finishUpdatingLyrics with whether lyricsText is non-blank and whether
	 * the shown text is LRC.
	 */
	private OnLyricsLoadedListener mOnLyricsLoadedListener;
	private OnTouchOutsideViewListener mOnTouchOutsideViewListener;
	/**
	 * When set, the close button stays gone in every state and autoFetchIfMissing does nothing.
	 */
	private boolean hideClosebutton;

	public interface OnLyricsLoadedListener {
		void onLyricsLoaded(boolean hasLyrics, boolean hasLRCLyrics);
	}

	public void setOnLyricsLoadedListener(OnLyricsLoadedListener listener) {
		this.mOnLyricsLoadedListener = listener;
	}

	/** True when this song has usable lyrics, regardless of plain vs LRC. */
	public boolean hasLyrics() {
		// Whitespace-only text counts as no lyrics.
		return lyricsText != null && lyricsText.trim().length() > 0;
	}

	public LyricsView(Context context) {
		super(context);
		init();
	}

	public LyricsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inflates the layout into this RelativeLayout before binding, because initLyricsViews looks
	 * its views up by id.
	 */
	private void init() {
		inflate(getContext(), R.layout.view_lyrics, this);
		initLyricsViews();
	}

	/**
	 * Created on the first switch into Lines mode and kept for later edits.
	 */
	private LrcLineEditor lineEditor;
	private boolean linesMode;
	/**
	 * Set while the line editor's change callback writes into lyricsEdit, so the TextWatcher does
	 * not load that same text back into the editor.
	 */
	private boolean pushingLines;
	private TextView modeLines;
	private TextView modeText;
	private TextView editCancel;
	private TextView editSave;
	private LinearLayout editBar;

	/**
	 * Binds each view only on the first call, so it can run again from showLyrics, showRadioLyrics
	 * and finishLookingForLyricsOnline to reset the panel. Each call collapses the menu, picks the
	 * synced or plain view from lyricsText, hides the edit field, recolours for the theme,
	 * reapplies now-playing styling and replaces the click listeners. The TextWatcher is added
	 * once.
	 */
	public void initLyricsViews() {
		if (lyricsCard == null)
			lyricsCard = (CardView) findViewById(R.id.lyrics_card);
		if (lyricsInnerContainer == null)
			lyricsInnerContainer = (NestedScrollView) findViewById(R.id.lyrics_inner_container);
		if (expandableMenuLayout == null)
			expandableMenuLayout = (ExpandableLayout) findViewById(R.id.expandable_menu_layout);
		if (lyricsMenuContainer == null)
			lyricsMenuContainer = (LinearLayout) findViewById(R.id.lyrics_menu_container);
		if (lyricsMenuButton == null)
			lyricsMenuButton = (ImageView) findViewById(R.id.lyrics_menu);
		if (lyricsClose == null)
			lyricsClose = (ImageView) findViewById(R.id.lyrics_close);
		if (saveLyrics == null)
			saveLyrics = (TextView) findViewById(R.id.save_lyrics);
		if (lyricsTitle == null)
			lyricsTitle = (TextView) findViewById(R.id.lyrics_title);
		if (lyricsEditButton == null)
			lyricsEditButton = (TextView) findViewById(R.id.lyrics_edit);
		if (lyricsFindButton == null)
			lyricsFindButton = (TextView) findViewById(R.id.lyrics_find);
		if (lyricsSaveButton == null)
			lyricsSaveButton = (TextView) findViewById(R.id.lyrics_save);
		if (lyricsLoadFileButton == null)
			lyricsLoadFileButton = (TextView) findViewById(R.id.lyrics_load);
		if (lyricsEditHelper == null)
			lyricsEditHelper = (TextView) findViewById(R.id.lyrics_edit_helper);
		if (lyricsTextView == null)
			lyricsTextView = (TextView) findViewById(R.id.lyrics_text);
		if (lyricsTextViewAdvanced == null)
			lyricsTextViewAdvanced = (LyricView) findViewById(R.id.lyrics_text_advanced);
		if (lyricsEdit == null)
			lyricsEdit = (EditText) findViewById(R.id.lyrics_edit_text);
		if (progress == null)
			progress = (ProgressBar) findViewById(R.id.progress);

		// The synced view fills the scroller's height once it is laid out.
		syncAdvancedLyricsHeight();

		// No menu actions apply to a radio session.
		lyricsMenuButton.setVisibility(radioSession ? GONE : VISIBLE);

		// The method runs many times, so the flag keeps a single watcher. The field's typeface is
		// captured before updateEditFormatIndicator changes it.
		if (!editWatcherAttached && lyricsEdit != null) {
			editWatcherAttached = true;
			defaultEditTypeface = lyricsEdit.getTypeface();
			lyricsEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					updateEditFormatIndicator();
					// Text set from outside the Lines editor while in Lines mode is pushed into
					// the editor, such as a found lookup or a picked file. The equality check
					// skips reloading text the editor already holds.
					if (linesMode && !pushingLines && lineEditor != null && isInEdit
							&& !s.toString().equals(lineEditor.text()))
						lineEditor.load(s.toString());
				}
			});
		}
		expandableMenuLayout.setExpanded(false);
		if (LyricsScraper.checkIfLRC(lyricsText)) {
			lyricsTextView.setVisibility(GONE);
			lyricsTextViewAdvanced.setVisibility(VISIBLE);
		} else {
			lyricsTextView.setVisibility(VISIBLE);
			lyricsTextViewAdvanced.setVisibility(GONE);
		}
		lyricsEdit.setVisibility(INVISIBLE);
		lyricsEditHelper.setVisibility(GONE);
		saveLyrics.setVisibility(INVISIBLE);
		if (hideClosebutton) {
			lyricsClose.setVisibility(GONE);
		} else {
			lyricsClose.setVisibility(VISIBLE);
		}
		progress.setVisibility(GONE);
		decideButtons();
		// A stored main_theme_color of 0 selects the dark base #1A1A1A with white text; any other
		// value selects the light base #F7F7F7 with black text.
		boolean canvasTheme = (MusicService.localDataBase.getInt("main_theme_color") == 0);
		// Falls back to a grey tint when no primary colour is set (0).
		int tintColor = Constants.primaryColor != 0 ? Constants.primaryColor : 0xFF969494;
		int baseColor = canvasTheme ? Color.parseColor("#1A1A1A") : Color.parseColor("#F7F7F7");
		// The card blends the base 8% toward the tint and sets alpha to 234 of 255, about 92%
		// opaque.
		int themedCard = ColorUtils.setAlphaComponent(
				ColorUtils.blendARGB(baseColor, tintColor, 0.08F), 234);
		if (canvasTheme) {
			lyricsTextView.setTextColor(Color.WHITE);
			lyricsEdit.setTextColor(Color.WHITE);
			lyricsEdit.setHintTextColor(0x80FFFFFF);
			lyricsEditHelper.setTextColor(Color.WHITE);

		} else {
			lyricsTextView.setTextColor(Color.BLACK);
			lyricsEdit.setTextColor(Color.BLACK);
			lyricsEdit.setHintTextColor(0x80000000);
			lyricsEditHelper.setTextColor(Color.BLACK);
		}
		lyricsCard.setCardBackgroundColor(themedCard);

		// Title, close icon and header save button take the primary colour when one is set,
		// otherwise the theme's text colour.
		int panelText = Constants.primaryColor != 0 ? Constants.primaryColor : (canvasTheme ? Color.WHITE : Color.BLACK);
		int buttonText = canvasTheme ? Color.WHITE : Color.BLACK;
		if (lyricsTitle != null)
			lyricsTitle.setTextColor(panelText);
		if (lyricsClose != null)
			lyricsClose.setColorFilter(panelText);
		if (saveLyrics != null)
			saveLyrics.setTextColor(panelText);
		if (lyricsEditButton != null)
			lyricsEditButton.setTextColor(buttonText);
		if (lyricsSaveButton != null)
			lyricsSaveButton.setTextColor(buttonText);
		if (lyricsFindButton != null)
			lyricsFindButton.setTextColor(buttonText);
		if (lyricsLoadFileButton != null)
			lyricsLoadFileButton.setTextColor(buttonText);

		GradientDrawable menuBackground = new GradientDrawable();
		menuBackground.setShape(GradientDrawable.RECTANGLE);
		menuBackground.setCornerRadius(getResources().getDimension(R.dimen.padding_medium));
		// Menu backdrop uses the tint at alpha 51 (20%) with a 1px border at alpha 34.
		menuBackground.setColor(ColorUtils.setAlphaComponent(tintColor, 51));
		menuBackground.setStroke(1, ColorUtils.setAlphaComponent(canvasTheme ? Color.WHITE : Color.BLACK, 34));
		lyricsMenuContainer.setBackground(menuBackground);

		if (lyricsTextViewAdvanced != null) {
			lyricsTextViewAdvanced.setHighlightColor(tintColor);
			// idle lines are translucent text in both themes
			lyricsTextViewAdvanced.setNormalTextColor(canvasTheme
					? ColorUtils.setAlphaComponent(Color.WHITE, 204)
					: ColorUtils.setAlphaComponent(Color.BLACK, 204));
		}

		// Runs after the theme colours so that, inside the now-playing card, its colours win.
		applyNowPlayingDesign();

		// The title row's ⋮ button opens the actions popup.
		lyricsMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(lyricsEdit.getWindowToken(), 0);
				expandableMenuLayout.setExpanded(false);
				showActionsPopup();
			}
		});
		// Entering edit advances lookupToken, so a search already in flight cannot later overwrite
		// the buffer the user is editing; decideButtons then chooses Lines or text mode.
		lyricsEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isInEdit = true;
				lookupToken++;
				progress.setVisibility(GONE);
				decideButtons();
				menuOpen();
				expandableMenuLayout.setExpanded(false);
			}
		});

		lyricsFindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lookForLyricsOnline(song, true);
				menuOpen();
				expandableMenuLayout.setExpanded(false);
			}
		});

		lyricsLoadFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLrcFilePick();
				menuOpen();
				expandableMenuLayout.setExpanded(false);
			}
		});

		// Saves the edit buffer through startUpdatingLyrics, which writes the tag and stored copy
		// and leaves edit mode; decideButtons then redraws the view state.
		lyricsSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(lyricsEdit.getWindowToken(), 0);
				startUpdatingLyrics(lyricsEdit.getText().toString());
				decideButtons();
				menuOpen();
				expandableMenuLayout.setExpanded(false);
			}
		});

		lyricsClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing hands the host Activity's back handling the job of dismissing the panel.
				scanForActivity(getContext()).onBackPressed();
			}
		});

		saveLyrics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lyricsSaveButton.performClick();
			}
		});
		// Its only action is to toggle the menu through the menu button when the expandable menu
		// is expanded.
		mOnTouchOutsideViewListener = new OnTouchOutsideViewListener() {
			@Override
			public void onTouchOutside(View view, MotionEvent event) {
				try {
					if (expandableMenuLayout != null && expandableMenuLayout.isExpanded())
						lyricsMenuButton.performClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Tapping a synced line seeks the player to that line's time; the value is also kept in
		// position.
		lyricsTextViewAdvanced.setOnPlayerClickListener(new LyricView.OnPlayerClickListener() {
			@Override
			public void onPlayerClicked(long progress, String content) {
				try {
					position = progress;
					if (MusicService.player != null)
						MusicService.player.seekTo(position, true);
				} catch (Exception e) {
					android.util.Log.e(TAG, "seek from lyric tap failed", e);
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(updateLyrics);
	}

	/** Stretch the synced-lyrics view to fill the inner scroller once laid out. */
	private void syncAdvancedLyricsHeight() {
		if (lyricsInnerContainer == null || lyricsTextViewAdvanced == null)
			return;
		lyricsInnerContainer.setFillViewport(true);
		lyricsInnerContainer.post(new Runnable() {
			@Override
			public void run() {
				int available = lyricsInnerContainer.getHeight()
						- lyricsInnerContainer.getPaddingTop()
						- lyricsInnerContainer.getPaddingBottom();
				if (available <= 0)
					return;
				View pageContainer = lyricsInnerContainer.getChildAt(0);
				if (pageContainer != null && pageContainer.getMinimumHeight() != available)
					pageContainer.setMinimumHeight(available);
				ViewGroup.LayoutParams params = lyricsTextViewAdvanced.getLayoutParams();
				if (params != null && params.height != available) {
					params.height = available;
					lyricsTextViewAdvanced.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * Primary colour when set, else white for the dark theme and black otherwise; any failure
	 * reading the setting gives white.
	 */
	private int getAccentColor() {
		try {
			if (Constants.primaryColor != 0)
				return Constants.primaryColor;
			return MusicService.localDataBase.getInt("main_theme_color") == 0 ? Color.WHITE : Color.BLACK;
		} catch (Exception e) {
			return Color.WHITE;
		}
	}

	/**
	 * ⋮ popup built from the visible action TextViews: they are the source of
	 * truth for labels and visibility, and the popup clicks route straight to
	 * them. "Save to file" is added as a popup-only entry when this song's
	 * format takes lyrics and there is something to write.
	 */
	private void showActionsPopup() {
		try {
			java.util.List<TextView> views = new java.util.ArrayList<>();
			java.util.List<String> labels = new java.util.ArrayList<>();
			for (TextView candidate : new TextView[]{lyricsEditButton, lyricsSaveButton,
					lyricsFindButton, lyricsLoadFileButton}) {
				if (candidate == null || candidate.getVisibility() != View.VISIBLE
						|| candidate.getText().length() == 0)
					continue;
				views.add(candidate);
				labels.add(candidate.getText().toString());
			}
			TagWritePlan.State writeState = null;
			// The write state is only queried when a song is set and lyrics exist. The save entry
			// also needs an Activity context, because TagWriter.save takes an Activity.
			if (song != null && hasLyrics())
				writeState = TagWritePlan.state(song.getPath(), false);
			boolean showSaveFile = writeState != null
					&& writeState != TagWritePlan.State.UNSUPPORTED
					&& getContext() instanceof Activity;
			if (showSaveFile)
				labels.add(getContext().getString(R.string.lyrics_save_file));
			if (labels.isEmpty())
				return;
			final boolean finalShowSaveFile = showSaveFile;
			final TagWritePlan.State finalWriteState = writeState;
			AlertHelper.showListActionsMenu(getContext(), getContext().getString(R.string.lyrics),
					null, labels, (which, label) -> {
						if (which >= 0 && which < views.size())
							views.get(which).performClick();
						else if (finalShowSaveFile && which == views.size())
							saveLyricsIntoFile(finalWriteState);
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current lyrics into the song file's own tags. Plain text and
	 * LRC go into the same LYRICS field.
	 */
	private void saveLyricsIntoFile(TagWritePlan.State state) {
		final Context appContext = getContext().getApplicationContext();
		TagWriter.Edit edit = new TagWriter.Edit();
		edit.lyrics = lyricsText;
		TagWriter.save((Activity) getContext(), song.getPath(), edit, written ->
				PlayerUiHelper.showSpecialToast(appContext, appContext.getString(
						written ? R.string.meta_write_done : R.string.meta_write_kept),
						Toast.LENGTH_SHORT));
	}

	/**
	 * Sets the menu button to the more-vert icon, tinted white in now-playing style and the accent
	 * colour otherwise; several state resets call it to restore that icon.
	 */
	private void menuOpen() {
		Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ms_more_vert));
		DrawableCompat.setTint(d, nowPlayingStyle ? Color.WHITE : getAccentColor());
		lyricsMenuButton.setImageDrawable(d);
	}

	/**
	 * Sets the menu button to a close icon tinted with the accent colour.
	 */
	private void menuClose() {
		Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.mipmap.ic_close));
		DrawableCompat.setTint(d, getAccentColor());
		lyricsMenuButton.setImageDrawable(d);
	}

	/**
	 * True only when this view shows the song selected for local playback:
	 * never in a radio session or while a Cast session is active.
	 */
	private boolean editingPlayingSong() {
		try {
			if (radioSession)
				return false;
			// while a Cast session is active nothing plays locally
			CastEngine cast = CastEngine.peekInstance();
			if (cast != null && cast.isSessionActive())
				return false;
			Song playing = Constants.selectedSongToPlay;
			return song != null && playing != null
					&& song.getPath() != null && song.getPath().equals(playing.getPath());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Switches the edit surface between the Lines timing editor and the plain
	 * text field. One source of truth keeps the two in sync: entering Lines
	 * loads lyricsEdit's buffer, and every Lines edit writes back into
	 * lyricsEdit, so flipping between modes (or pressing Done from either)
	 * always sees the latest state.
	 */
	private void setLinesMode(boolean on) {
		try {
			Context context = getContext();
			String current = lyricsEdit.getText() != null ? lyricsEdit.getText().toString() : "";
			linesMode = on;
			buildModeSwitch();
			ViewGroup linesContainer = (ViewGroup) findViewById(R.id.lyrics_lines);
			if (on) {
				if (lineEditor == null) {
					lineEditor = new LrcLineEditor(context);
					lineEditor.setOnChange(lrcText -> {
						// Cleared in finally so a failing setText cannot leave the guard stuck on
						// and silence the TextWatcher's sync.
						pushingLines = true;
						try {
							lyricsEdit.setText(lrcText);
						} finally {
							pushingLines = false;
						}
					});
					linesContainer.addView(lineEditor, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				// In now-playing style the editor gets a palette built from the current Constants
				// colours; otherwise it gets the shared Design palette.
				lineEditor.setPalette(nowPlayingStyle
						? new DesignPalette(Constants.primaryColor,
								Constants.primaryBottomColor, Constants.primaryWidgetColor, true)
						: Design.palette());
				lineEditor.load(current);
				lineEditor.setLiveCheck(this::editingPlayingSong);
				if (transportBar == null) {
					// edit bar is 64dp; the strip slots just above it
					RelativeLayout parent = (RelativeLayout)
							findViewById(R.id.lyrics_inner_container).getParent();
					transportBar = lineEditor.buildTransport();
					LayoutParams lp = new LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, Design.dpi(context, 52));
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// A 52dp strip raised by the 64dp edit bar height, so the two stack at the
					// card's bottom.
					lp.bottomMargin = Design.dpi(context, 64);
					parent.addView(transportBar, lp);
				}
				// the user came to edit Lines; the keyboard has no business appearing
				InputMethodManager imm = (InputMethodManager)
						context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(lyricsEdit.getWindowToken(), 0);
				linesContainer.setVisibility(VISIBLE);
				lyricsEdit.setVisibility(GONE);
			} else {
				linesContainer.setVisibility(GONE);
				lyricsEdit.setVisibility(VISIBLE);
				lyricsEdit.requestFocus();
				if (lineEditor != null)
					lineEditor.stop();
			}
			// Runs after linesMode is set, so the helper shows the Lines tip or the format line to
			// match the new mode.
			updateEditFormatIndicator();
			showEditBar(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Tears the Lines-only chrome back down when leaving edit for another state. */
	private void hideLinesEditor() {
		linesMode = false;
		View switchView = findViewById(R.id.lyrics_mode_switch);
		if (switchView != null)
			switchView.setVisibility(GONE);
		View linesContainer = findViewById(R.id.lyrics_lines);
		if (linesContainer != null)
			linesContainer.setVisibility(GONE);
		if (transportBar != null)
			transportBar.setVisibility(GONE);
		if (lineEditor != null)
			lineEditor.stop();
	}

	/**
	 * The Lines/Text segmented control, built once and restyled per mode: the
	 * active segment carries the confirm fill with its on-colour, the
	 * inactive one stays on the neutral container pill.
	 */
	private void buildModeSwitch() {
		Context context = getContext();
		DesignPalette palette = Design.palette();
		LinearLayout ctrl = (LinearLayout) findViewById(R.id.lyrics_mode_switch);
		if (ctrl == null)
			return;
		if (modeLines == null) {
			int padding = Design.dpi(context, 3);
			ctrl.setPadding(padding, padding, padding, padding);
			modeLines = editPill(context, context.getString(R.string.lyrics_mode_lines), 0, palette.fg);
			modeText = editPill(context, context.getString(R.string.lyrics_mode_text), 0, palette.fg);
			modeLines.setOnClickListener(v -> {
				if (!linesMode)
					setLinesMode(true);
			});
			modeText.setOnClickListener(v -> {
				if (linesMode)
					setLinesMode(false);
			});
			int width = Design.dpi(context, 96);
			ctrl.addView(modeLines, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
			ctrl.addView(modeText, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		ctrl.setBackground(Design.pill(context, nowPlayingStyle ? 0x1FFFFFFF : palette.s2));
		for (TextView segment : new TextView[]{modeLines, modeText}) {
			// A segment is active when it is the Lines one and Lines mode is on, or the Text one
			// and it is off.
			boolean active = (segment == modeLines) == linesMode;
			segment.setBackground(active ? Design.pill(context, palette.confirmStart) : null);
			segment.setTextColor(active ? palette.onConfirm
					: nowPlayingStyle ? 0xB3FFFFFF : palette.fg2);
			segment.setTypeface(active ? Design.bold() : Design.medium());
		}
		ctrl.setVisibility(VISIBLE);
	}

	// The Cancel/Done bar pinned to the card's bottom edge in edit mode.
	private void showEditBar(boolean show) {
		// Adds the bar once to the inner container's RelativeLayout parent, aligned to the bottom,
		// then restyles it on every call. It also sets the container's bottom margin. Example:
		// editing in Lines with a transport strip gives 64 + 52 = 116dp; viewing gives 0. Returns
		// early if the container's parent is not a RelativeLayout.
		try {
			View inner = findViewById(R.id.lyrics_inner_container);
			if (inner == null || !(inner.getParent() instanceof RelativeLayout))
				return;
			RelativeLayout parent = (RelativeLayout) inner.getParent();
			Context context = getContext();
			DesignPalette palette = Design.palette();
			int barPx = Design.dpi(context, 64); // 44dp buttons plus padding
			if (editBar == null) {
				editBar = new LinearLayout(context);
				editBar.setOrientation(LinearLayout.HORIZONTAL);
				editBar.setGravity(Gravity.CENTER_VERTICAL);
				int pad = Design.dpi(context, 12);
				editBar.setPadding(pad, Design.dpi(context, 8), pad, Design.dpi(context, 12));
				int neutralBg = nowPlayingStyle ? 0x26FFFFFF : palette.s2;
				int neutralFg = nowPlayingStyle ? Color.WHITE : palette.fg;
				TextView cancel = editPill(context, getContext().getString(R.string.cancel), neutralBg, neutralFg);
				cancel.setOnClickListener(v -> cancelEdit());
				// The Done pill reuses lyricsSaveButton's label, or the done string when that
				// label is empty.
				TextView save = editPill(context, lyricsSaveButton != null && lyricsSaveButton.getText().length() > 0
						? lyricsSaveButton.getText().toString()
						: getContext().getString(R.string.done), palette.primary, palette.onPrimary);
				editCancel = cancel;
				editSave = save;
				// Done forwards to lyricsSaveButton so both paths save the same way.
				save.setOnClickListener(v -> {
					if (lyricsSaveButton != null)
						lyricsSaveButton.performClick();
				});
				// Cancel and Done share the width equally, with a 10dp gap after Cancel.
				LinearLayout.LayoutParams cutParams = new LinearLayout.LayoutParams(0,
						Design.dpi(context, 44), 1.0F);
				cutParams.setMarginEnd(Design.dpi(context, 10));
				editBar.addView(cancel, cutParams);
				editBar.addView(save, new LinearLayout.LayoutParams(0, Design.dpi(context, 44), 1.0F));
				LayoutParams barParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barPx);
				barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				parent.addView(editBar, barParams);
			}
			// a cached bar is restyled too, so a theme flip never strands the
			// buttons in last mode's chrome
			if (editCancel != null) {
				editCancel.setBackground(Design.pressable(Design.rounded(context,
						nowPlayingStyle ? 0x26FFFFFF : palette.s3, 14), palette));
				editCancel.setTypeface(Design.bold());
			}
			if (editSave != null) {
				Design.styleConfirm(editSave);
				editSave.setTypeface(Design.bold());
			}
			editBar.setVisibility(show ? VISIBLE : GONE);
			if (transportBar != null)
				transportBar.setVisibility(show && linesMode ? VISIBLE : GONE);
			// the inner container makes room for the bar (and the Lines transport)
			// only while editing
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) inner.getLayoutParams();
			int wantedMargin = 0;
			if (show) {
				wantedMargin = barPx;
				if (linesMode && transportBar != null)
					wantedMargin += Design.dpi(context, 52);
			}
			// Layout params are reassigned only when the margin changes, which avoids a relayout
			// on every call.
			if (lp.bottomMargin != wantedMargin) {
				lp.bottomMargin = wantedMargin;
				inner.setLayoutParams(lp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a single-line, centred 15sp label on a pill of colour bg with the palette's press
	 * feedback.
	 */
	private static TextView editPill(Context context, String label, int bg, int fg) {
		TextView b = new TextView(context);
		b.setText(label);
		b.setGravity(Gravity.CENTER);
		b.setSingleLine(true);
		b.setTextColor(fg);
		b.setTypeface(Design.medium());
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		b.setBackground(Design.pressable(Design.pill(context, bg), Design.palette()));
		return b;
	}

	/**
	 * isInEdit is cleared before setText, so the TextWatcher does not reload the Lines editor with
	 * the discarded buffer. The buffer returns to lyricsText, or to empty when it is null.
	 */
	private void cancelEdit() {
		try {
			InputMethodManager imm =
					(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(lyricsEdit.getWindowToken(), 0);
			isInEdit = false;
			// Back to the loaded lyrics, whatever this mode last touched
			lyricsEdit.setText(lyricsText == null ? "" : lyricsText);
			decideButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the chrome for the edit or view state. Entering edit opens Lines
	 * mode when the edit buffer holds LRC lyrics, the text field otherwise.
	 */
	private void decideButtons() {
		showEditBar(isInEdit);
		if (isInEdit) {
			saveLyrics.setVisibility(INVISIBLE);
			lyricsClose.setVisibility(GONE);
			lyricsSaveButton.setVisibility(VISIBLE);
			lyricsEditButton.setVisibility(GONE);
			lyricsTextView.setVisibility(GONE);
			lyricsTextViewAdvanced.setVisibility(GONE);
			lyricsEditHelper.setVisibility(VISIBLE);
			updateEditFormatIndicator();
			String current = lyricsEdit.getText() != null ? lyricsEdit.getText().toString() : "";
			setLinesMode(current.trim().length() > 0 && LyricsScraper.checkIfLRC(current));
		} else {
			saveLyrics.setVisibility(INVISIBLE);
			lyricsClose.setVisibility(VISIBLE);
			lyricsSaveButton.setVisibility(GONE);
			lyricsEditButton.setVisibility(VISIBLE);
			if (LyricsScraper.checkIfLRC(lyricsText)) {
				lyricsTextView.setVisibility(GONE);
				lyricsTextViewAdvanced.setVisibility(VISIBLE);
			} else {
				lyricsTextView.setVisibility(VISIBLE);
				lyricsTextViewAdvanced.setVisibility(GONE);
			}
			lyricsEditHelper.setVisibility(GONE);
			lyricsEdit.setVisibility(INVISIBLE);
			hideLinesEditor();
		}
		if (hideClosebutton) {
			lyricsClose.setVisibility(GONE);
		}
	}

	/**
	 * Only stores the song; loading is up to showLyrics or loadLyrics.
	 */
	public void setSong(Song song) {
		this.song = song;
	}

	// Plain text and LRC differ: LRC gets muted timestamps and left alignment,
	// plain text stays a clean centered edit.
	private boolean restyleLrc;
	private boolean editWatcherAttached;
	private Typeface defaultEditTypeface;
	/**
	 * Does nothing outside edit. The helper gets a detected-format line only for non-blank text,
	 * and Lines mode replaces the helper with its tip. Removing then reposting restyle means only
	 * the last change within 250 ms gets styled.
	 */
	private void updateEditFormatIndicator() {
		try {
			if (!isInEdit || lyricsEditHelper == null || lyricsEdit == null)
				return;
			String text = lyricsEdit.getText() != null ? lyricsEdit.getText().toString() : "";
			boolean lrc = text.trim().length() > 0 && LyricsScraper.checkIfLRC(text);
			String helper = getContext().getString(R.string.lyrics_edit_helper);
			String detected = lrc
					? getContext().getString(R.string.lyrics_format_lrc)
					: getContext().getString(R.string.lyrics_format_plain);
			if (text.trim().length() > 0)
				helper = helper + "\n" + detected;
			// Lines mode shows its own tip in the helper slot
			lyricsEditHelper.setText(linesMode ? getContext().getString(
					R.string.lyrics_lines_tip) : helper);
			// Plain lyrics read centered, LRC left-aligned
			lyricsEdit.setTypeface(defaultEditTypeface != null ? defaultEditTypeface : Typeface.DEFAULT);
			lyricsEdit.setGravity(lrc ? (Gravity.TOP | Gravity.START) : (Gravity.TOP | Gravity.CENTER_HORIZONTAL));
			// Debounced: stripping/restyling the spans is O(n), so running it only
			// after ~250ms of idle keeps fast typing smooth on long files.
			lyricsEdit.removeCallbacks(restyle);
			restyleLrc = lrc;
			lyricsEdit.postDelayed(restyle, 250);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Strip the prior timestamp styling, then mute and shrink the [mm:ss.xx]
	// groups so the lyric words carry the page. The text itself is untouched.
	private static final Pattern STAMP = Pattern.compile("\\[\\d{1,3}:\\d{2}(?:[.:]\\d{1,3})?]");
	private final Runnable restyle = () -> {
		try { if (lyricsEdit != null) styleTimestamps(lyricsEdit.getText(), restyleLrc); } catch (Exception e) { e.printStackTrace(); }
	};

	// Span types used for the timestamp styling.
	private static final class StampColor extends ForegroundColorSpan {
		StampColor(int color) { super(color); }
	}

	private static final class StampSize extends RelativeSizeSpan {
		StampSize() { super(0.78f); }
	}

	/**
	 * Removes every foreground-colour and relative-size span first, so plain text loses any
	 * earlier stamp styling. For LRC, each stamp gets the primary colour blended 35% toward white
	 * at alpha 179 (about 70%), scaled to 0.78. Exclusive spans keep text typed at a stamp's edges
	 * unstyled.
	 */
	private static void styleTimestamps(Editable text, boolean lrc) {
		if (text == null) return;
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			text.removeSpan(span);
		}
		for (RelativeSizeSpan span : text.getSpans(0, text.length(), RelativeSizeSpan.class)) {
			text.removeSpan(span);
		}
		if (!lrc)
			return;
		int stamp = ColorUtils.setAlphaComponent(
				ColorUtils.blendARGB(Constants.primaryColor, Color.WHITE, 0.35F), 179);
		Matcher matcher = STAMP.matcher(text);
		while (matcher.find()) {
			text.setSpan(new StampColor(stamp), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new StampSize(), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Reading stops once the buffer passes 1,048,576 characters.
	 */
	private static final int MAX_LRC_FILE_CHARS = 1024 * 1024;
	/**
	 * Static because the picked file comes back through the static handlePickedLyricsFile; the
	 * weak reference remembers the requesting view without keeping it alive.
	 */
	private static WeakReference<LyricsView> filePickRequester;

	/** Opens the system document picker for a lyrics file. */
	private void startLrcFilePick() {
		try {
			Activity activity = scanForActivity(getContext());
			if (activity == null) {
				android.util.Log.d(TAG, "startLrcFilePick: no activity");
				return;
			}
			filePickRequester = new WeakReference<>(this);
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "application/octet-stream"});
			activity.startActivityForResult(intent, Constants.LRC_FILE_PICK_REQUEST_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The requester is consumed before the checks, so a second result for the same pick does
	 * nothing. The file is read as UTF-8 on the pool, one line at a time, each followed by \n. On
	 * the main thread the view enters edit mode with the text, and decideButtons picks Lines for
	 * LRC content. Failures, empty files and oversized files show the load-error toast.
	 */
	public static void handlePickedLyricsFile(Context context, Intent data) {
		try {
			LyricsView view = null;
			if (filePickRequester != null)
				view = filePickRequester.get();
			filePickRequester = null;
			if (view == null || context == null || data == null || data.getData() == null) {
				android.util.Log.d("LyricsView", "handlePickedLyricsFile: nothing to handle");
				return;
			}
			final LyricsView lyricsView = view;
			final Uri fileUri = data.getData();
			ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
				@Override
				public void run() {
					String loaded = null;
					try {
						java.io.InputStream in = context.getContentResolver().openInputStream(fileUri);
						java.io.BufferedReader reader = new java.io.BufferedReader(
								new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
						StringBuilder sb = new StringBuilder();
						String line;
						boolean aborted = false;
						while ((line = reader.readLine()) != null) {
							sb.append(line).append("\n");
							// Checked after each append. The line that pushes the total past the
							// limit aborts the read, and loaded stays null.
							if (sb.length() > MAX_LRC_FILE_CHARS) {
								aborted = true;
								android.util.Log.d("LyricsView", "handlePickedLyricsFile: file too large, aborting");
								break;
							}
						}
						reader.close();
						if (!aborted) {
							loaded = sb.toString().trim();
							// A leading byte-order mark survives the first trim, so it is stripped
							// and the rest trimmed again.
							if (loaded.startsWith("\uFEFF"))
								loaded = loaded.substring(1).trim();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					final String loadedText = loaded;
					lyricsView.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (loadedText == null || loadedText.length() == 0) {
									PlayerUiHelper.showSpecialToast(lyricsView.getContext(),
											lyricsView.getContext().getString(R.string.lyrics_load_error),
											Toast.LENGTH_SHORT);
									return;
								}
								lyricsView.isInEdit = true;
								// Same steps as the Edit button: the new lookup token stops an
								// in-flight search from replacing the picked text.
								lyricsView.lookupToken++;
								lyricsView.progress.setVisibility(GONE);
								lyricsView.lyricsEdit.setText(loadedText);
								lyricsView.decideButtons();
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

	/**
	 * Advances the load and radio tokens on every call. The lookup token and edit state reset only
	 * for a different path, so reopening the same song keeps its buffer and any pending search.
	 * loadLyrics runs after the try, which the catch's return skips when setup fails.
	 */
	public void showLyrics(Song song, boolean hideClosebutton) {
		if (song == null) return;
		try {
			radioSession = false;
			radioSessionToken++;
			loadToken++;
			if (!samePath(this.song, song)) {
				lookupToken++;
				// A new song leaves edit mode, so the previous song's buffer is not saved into it.
				isInEdit = false;
			}
			this.hideClosebutton = hideClosebutton;
			menuOpen();
			setSong(song);
			setVisibility(VISIBLE);
			initLyricsViews();
			lyricsTextView.setText("");
			lyricsTextViewAdvanced.setText("");
			lyricsTextViewAdvanced.reset();
			// Player gestures stay off while the panel is open; hideLyrics and onVisibilityChanged
			// turn them back on.
			Constants.disableGestures = true;
		} catch (Exception exception) {
			exception.printStackTrace();
			PlayerUiHelper.showSpecialToast(getContext(),
					"This media file might be corrupted or not supported..",
					Toast.LENGTH_SHORT);
			hideLyrics();
			Constants.disableGestures = false;
			return;
		}
		loadLyrics();
	}

	/**
	 * Switches the panel into radio mode and loads lyrics for the track
	 * currently on the stream.
	 */
	public void showRadioLyrics(boolean hideClosebutton) {
		try {
			radioSession = true;
			int token = ++radioSessionToken;
			lookupToken++;
			loadToken++;
			this.hideClosebutton = hideClosebutton;
			song = null;
			lyricsText = null;
			isInEdit = false;
			menuOpen();
			setVisibility(VISIBLE);
			initLyricsViews();
			lyricsTextView.setText("");
			lyricsTextViewAdvanced.setText("");
			lyricsTextViewAdvanced.reset();
			Constants.disableGestures = true;
			progress.setVisibility(VISIBLE);
			loadRadioLyrics(token);
		} catch (Exception exception) {
			exception.printStackTrace();
			hideLyrics();
			Constants.disableGestures = false;
		}
	}

	/**
	 * Uses the stream metadata's lyrics first. With no metadata or no track it reports not found;
	 * otherwise it searches by artist and title and posts each callback to the main thread.
	 */
	private void loadRadioLyrics(final int myToken) {
		try {
			RadioApiMetadata meta = RadioApiHelper.getCurrentMetadata();
			if (meta != null && meta.hasLyrics()) {
				finishRadioLyrics(myToken, meta.lyrics);
				return;
			}
			if (meta == null || !meta.hasTrack()) {
				finishRadioLyrics(myToken, null);
				return;
			}
			LyricsScraper scraper = new LyricsScraper();
			scraper.searchLyrics(meta.artist, meta.song,
					new LyricsScraper.LyricsCallback() {
						@Override
						public void onLyricsFound(final String lyrics) {
							post(new Runnable() {
								@Override
								public void run() {
									finishRadioLyrics(myToken, lyrics);
								}
							});
						}

						@Override
						public void onError(Exception exception) {
							post(new Runnable() {
								@Override
								public void run() {
									finishRadioLyrics(myToken, null);
								}
							});
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			finishRadioLyrics(myToken, null);
		}
	}

	/**
	 * Drops results once radio mode has ended or a newer radio session has started. Found lyrics
	 * have their timestamps removed; otherwise the not-found message appears in the plain view.
	 */
	private void finishRadioLyrics(int myToken, String lyrics) {
		try {
			if (!radioSession || myToken != radioSessionToken)
				return;
			if (lyrics != null && lyrics.trim().length() > 0) {
				// Radio lyrics are shown as plain text, without timestamps.
				finishUpdatingLyrics(LyricsScraper.stripLrcTimestamps(lyrics));
			} else {
				progress.setVisibility(GONE);
				lyricsTextView.setText(getContext().getString(R.string.radio_lyrics_not_found));
				lyricsTextView.setVisibility(VISIBLE);
				lyricsTextViewAdvanced.setVisibility(GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures the song and loadToken, then reads the LYRICS tag on the pool; any read error
	 * leaves the result null. In edit mode the result fills the buffer only if it is empty, and it
	 * becomes lyricsText so Cancel restores it. Otherwise it is displayed, and autoFetchIfMissing
	 * may start a lookup.
	 */
	public void loadLyrics() {
		final Song target = song;
		final int tok = loadToken;
		ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
			@Override
			public void run() {
				String result = null;
				// Read on the pool, off the main thread.
				try {
					AudioFile f = AudioFileIO.read(new File(target.getPath()));
					result = SongsMetaDataHelper.getAudioTag(f, target.getPath()).getFirst(FieldKey.LYRICS);
				} catch (Exception ignored) {
				}
				// A non-empty copy kept by the Song takes precedence over the tag.
				try {
					String cached = target.getLyrics(getContext());
					if (cached != null && cached.trim().length() > 0)
						result = cached;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String lyrics = result;
				// showLyrics can switch tracks mid-read: a stale read must not
				// resurrect the previous song's lyrics or leak its text into the
				// live editor of the current one.
				post(new Runnable() {
					@Override
					public void run() {
						if (tok != loadToken || !samePath(target, song))
							return;
						if (isInEdit) {
							if (lyrics != null && lyricsEdit.getText().length() == 0)
								lyricsEdit.setText(lyrics);
							lyricsText = lyrics;
						} else {
							lyricsText = lyrics;
							finishUpdatingLyrics(lyrics);
							autoFetchIfMissing();
						}
					}
				});
			}
		});
	}

	/**
	 * False when either song or the first path is null, so two songs with null paths never match.
	 */
	private static boolean samePath(Song a, Song b) {
		return a != null && b != null && a.getPath() != null && a.getPath().equals(b.getPath());
	}

	/**
	 * Shared by all instances for the process lifetime; add returns false for a path already
	 * present, so each file gets one upgrade attempt.
	 */
	private static final java.util.Set<String> lrcUpgradeTried =
			java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

	// Opening lyrics triggers one online lookup for a song that has none (once
	// per file), and one synced-lyrics upgrade attempt per file for songs that
	// only have plain text. Network- and viability-gated.
	private void autoFetchIfMissing() {
		try {
			if (radioSession || isInEdit || hideClosebutton || !isShown()
					|| song == null || song.getPath() == null)
				return;
			boolean hasPlain = lyricsText != null && lyricsText.trim().length() > 0;
			boolean hasSynced = hasPlain && LyricsScraper.checkIfLRC(lyricsText);
			if (hasSynced)
				return;
			if (!hasPlain && song.getPath().equals(autoFetchedPath))
				return;
			if (!LyricsScraper.isLookupViable(song.getArtist(), song.getTitle()))
				return;
			if (NetworkHelper.isNetworkOffline(getContext()))
				return;
			if (hasPlain) {
				// one synced upgrade attempt per file
				if (lrcUpgradeTried.add(song.getPath()))
					upgradeToSyncedLyrics(song, lookupToken, lyricsText);
				return;
			}
			// Recorded before the search, so a failed lookup is not retried on the next open of
			// the same song.
			autoFetchedPath = song.getPath();
			lookForLyricsOnline(song, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The upgrade lookup is best-effort and silent: it only replaces the plain
	// text still showing for the same song outside edit mode
	private void upgradeToSyncedLyrics(final Song target, final int tok, final String plainShowing) {
		try {
			new LyricsScraper().searchLyrics(target.getArtist(), target.getTitle(),
					new LyricsScraper.LyricsCallback() {
				@Override
				public void onLyricsFound(final String lyrics) {
					if (lyrics == null || !LyricsScraper.checkIfLRC(lyrics))
						return;
					post(new Runnable() {
						@Override
						public void run() {
							if (lookupStillCurrent(target, tok) && !isInEdit
									&& lyricsText != null && lyricsText.equals(plainShowing)) {
								lyricsText = lyrics;
								finishLookingForLyricsOnline();
							}
						}
					});
				}

				@Override
				public void onError(Exception exception) {
					// stays quiet by design
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches online for the song's lyrics. With verbose set, tells the user
	 * when the tags lack an artist or a title.
	 */
	public void lookForLyricsOnline(Song song, boolean verbose) {
		if (song == null)
			return;
		try {
			this.song = song;
			if (song.getArtist() != null && song.getArtist().length() != 0
					&& song.getTitle() != null && song.getTitle().length() != 0) {
				if (!NetworkHelper.isNetworkOffline(getContext())) {
					progress.setVisibility(VISIBLE);
					lyricsSearchTask(song, lookupToken, verbose);
				}
			} else if (verbose) {
				Toast.makeText(getContext(),
						"Music Track Should Have Artist and Album To Search For Album Cover",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (verbose)
				Toast.makeText(getContext(),
						"Music Track Should Have Artist and Album To Search For Album Cover",
						Toast.LENGTH_LONG).show();
		}
	}

	// A lookup result applies only to the same song and token, outside radio.
	private boolean lookupStillCurrent(Song target, int tok) {
		return tok == lookupToken && samePath(target, song) && !radioSession;
	}

	/**
	 * Posted to the main thread. In edit the result only replaces the buffer, and the TextWatcher
	 * passes it to the Lines editor. Otherwise it becomes lyricsText and is saved and shown
	 * through finishLookingForLyricsOnline.
	 */
	private void deliverFound(final Song target, final int tok, final String lyrics) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!lookupStillCurrent(target, tok))
					return;
				if (isInEdit) {
					progress.setVisibility(GONE);
					lyricsEdit.setText(lyrics);
				} else {
					lyricsText = lyrics;
					finishLookingForLyricsOnline();
				}
			}
		});
	}

	/**
	 * Hides the progress bar for a still-current lookup, and shows a toast only when verbose.
	 */
	private void deliverNotFound(final Song target, final int tok, final boolean verbose) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!lookupStillCurrent(target, tok))
					return;
				if (progress != null)
					progress.setVisibility(GONE);
				if (verbose)
					PlayerUiHelper.showSpecialToast(getContext(),
							getContext().getString(R.string.radio_lyrics_not_found), Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * An empty result or an error from the first search falls through to altLyricsSearch with the
	 * same token.
	 */
	private void lyricsSearchTask(final Song target, final int tok, final boolean verbose) {
		String artist = target.getArtist();
		String title = target.getTitle();
		LyricsScraper scraper = new LyricsScraper();
		scraper.searchLyrics(artist, title, new LyricsScraper.LyricsCallback() {
			@Override
			public void onLyricsFound(String lyricsString) {
				if (lyricsString != null && !lyricsString.isEmpty()) {
					android.util.Log.d("scraper lyricsSearchTask", "lyrics: " + lyricsString);
					deliverFound(target, tok, lyricsString);
				} else
					altLyricsSearch(target, tok, verbose);
			}

			@Override
			public void onError(Exception exception) {
				altLyricsSearch(target, tok, verbose);
			}
		});
	}

	// Fallback lookup through the chartlyrics API
	private void altLyricsSearch(final Song target, final int myToken, final boolean verbose) {
		// Runs on the pool. It cleans the artist and title, URL-encodes both as UTF-8 and sends a
		// GET. A response whose first element is "error", or one whose parsed answer is blank,
		// falls through to deliverNotFound, as does any exception; only a found answer returns
		// early.
		android.util.Log.d("checkForMissingLyricsTask", "altLyricsSearch");
		ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
			@Override
			public void run() {
				try {
					String formattedArtist = LookupText.cleanArtist(target.getArtist());
					String formattedSong = LookupText.cleanLibraryTitle(target.getTitle(), target.getArtist());
					String url = "http://api.chartlyrics.com/apiv1.asmx/SearchLyricDirect?artist="
							+ URLEncoder.encode(formattedArtist, "UTF-8") + "&song=" + URLEncoder.encode(formattedSong, "UTF-8");
					android.util.Log.d("checkForMissingLyricsTask", "URL - " + url);
					String[] response = NetworkHelper.createGETRequest(getContext(), url, null);
					if (response != null && !response[0].equalsIgnoreCase("error")) {
						try {
							android.util.Log.d("Response From Server On Existing Detilas", response[1]);
							String lyricsString = SongsMetaDataHelper.parseLyricsAnswer(response[1]);
							if (lyricsString != null && lyricsString.trim().length() > 0) {
								deliverFound(target, myToken, lyricsString);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				deliverNotFound(target, myToken, verbose);
			}
		});
	}

	/**
	 * Non-empty lyricsText is saved and displayed; otherwise the panel resets to its view state.
	 */
	public void finishLookingForLyricsOnline() {
		if (lyricsText != null && lyricsText.length() > 0)
			startUpdatingLyrics(lyricsText);
		else
			initLyricsViews();
	}

	/**
	 * Needs song to be set. The tag write ignores errors, so files that reject tags still go on to
	 * the metadata update. The Song's own copy changes only for non-empty text. Edit mode then
	 * ends, the text is shown and a toast names the song.
	 */
	public void startUpdatingLyrics(final String lyricsString) {
		try {
			android.util.Log.d(TAG, "startUpdatingLyrics: " + lyricsString);
			progress.setVisibility(VISIBLE);
			try {
				AudioFile f = AudioFileIO.read(new File(song.getPath()));
				android.util.Log.d(TAG, lyricsString);
				SongsMetaDataHelper.getAudioTag(f, song.getPath()).setField(FieldKey.LYRICS, lyricsString);
				f.commit();
				AudioFileIO.write(f);
			} catch (Exception ignored) {
			}
			try {
				SongsMetaDataHelper.updateSongLyrics(getContext(), song, lyricsString);
				if (lyricsString != null && lyricsString.length() > 0)
					song.setLyrics(lyricsString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isInEdit = false;
			finishUpdatingLyrics(lyricsString);
			decideButtons();
			PlayerUiHelper.showSpecialToast(getContext(), song.getTitle() + " has been updated", Toast.LENGTH_SHORT);
		} catch (Exception e) {
			PlayerUiHelper.showSpecialToast(getContext(), "This media file might be corrupted or not supported..",
					Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	/**
	 * Stops any earlier lyricsRunnable callback and takes the played duration as the position. LRC
	 * text is loaded into the synced view, scrolled to that position and followed by the tick
	 * loop; plain text goes to the TextView. Null clears both views. The listener call sits after
	 * the first try, so a display failure returns before it.
	 */
	public void finishUpdatingLyrics(final String lyricsString) {
		try {
			android.util.Log.d(TAG, "finishUpdatingLyrics: " + lyricsString);
			try {
				if (MusicService.player != null)
					position = MusicService.player.getPlayedDuration();
			}
			catch (Exception exception)
			{
				position = 0L;
			}
			if (lyricsRunnable != null)
				lyricsTextViewAdvanced.removeCallbacks(lyricsRunnable);
			progress.setVisibility(GONE);
			if (lyricsString != null) {
				lyricsTextView.setText(lyricsString);
				lyricsEdit.setText(lyricsString);
				try {
					lyricsText = lyricsString;
					if (LyricsScraper.checkIfLRC(lyricsString)) {
						lyricsTextViewAdvanced.reset();
						lyricsTextViewAdvanced.loadLyrics(lyricsString);
						lyricsTextViewAdvanced.scrollFromTopToTime(position);
						lyricsTextView.setVisibility(GONE);
						lyricsTextViewAdvanced.setVisibility(VISIBLE);
						lyricUpdateLoop();
					} else {
						lyricsTextView.setVisibility(VISIBLE);
						lyricsTextViewAdvanced.setVisibility(GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				lyricsTextView.setText("");
				lyricsEdit.setText("");
			}
			lyricsEditHelper.setVisibility(GONE);
			lyricsEdit.setVisibility(INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			if (mOnLyricsLoadedListener != null) {
				boolean has = hasLyrics();
				boolean synced = has && LyricsScraper.checkIfLRC(lyricsString);
				mOnLyricsLoadedListener.onLyricsLoaded(has, synced);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Removes any pending tick before posting, so only one chain runs at a time.
	 */
	public void lyricUpdateLoop() {
		handler.removeCallbacks(updateLyrics);
		handler.post(updateLyrics);
	}

	/**
	 * Stops this view's tick, marks the synced view not playing at once, then pauses its own loop.
	 */
	public void lyricPauseLoop() {
		handler.removeCallbacks(updateLyrics);
		if (lyricsTextViewAdvanced != null) {
			// flip the playing flag immediately, then pause the view's own loop
			lyricsTextViewAdvanced.setPlaying(false);
			lyricsTextViewAdvanced.pauseLyricLoop();
		}
	}

	/**
	 * Stops both this view's tick and the synced view's loop.
	 */
	public void stopLyricLoop() {
		handler.removeCallbacks(updateLyrics);
		if (lyricsTextViewAdvanced != null)
			lyricsTextViewAdvanced.stopLyricLoop();
	}

	// Now-playing styling, applied when this view is hosted in the now-playing
	// screen's lyrics card.
	private boolean nowPlayingStyle;

	/**
	 * Applies only when the parent has id lyrics_card and the root holds np_shade. The card
	 * becomes a dark colour blended 10% toward the primary colour. On the first styling an
	 * existing edit bar is removed and rebuilt so its pills pick up the new colours.
	 */
	private void applyNowPlayingDesign() {
		try {
			ViewParent parent = getParent();
			if (!(parent instanceof View) || ((View) parent).getId() != R.id.lyrics_card
					|| getRootView().findViewById(R.id.np_shade) == null)
				return;
			DesignPalette palette = Design.palette();
			// One-way: once styled, the instance stays in the now-playing style.
			boolean alreadyStyled = nowPlayingStyle;
			nowPlayingStyle = true;

			int card = ColorUtils.blendARGB(0xFF15141C, palette.primary, 0.10f);
			lyricsCard.setCardBackgroundColor(card);
			if (!alreadyStyled && editBar != null && editBar.getParent() instanceof ViewGroup) {
				// rebuild the edit bar in the now-playing colours
				((ViewGroup) editBar.getParent()).removeView(editBar);
				editBar = null;
				showEditBar(isInEdit);
			}
			lyricsCard.setCardElevation(0f);
			lyricsTextView.setTextColor(0xE6FFFFFF);
			lyricsEdit.setTextColor(Color.WHITE);
			lyricsEdit.setHintTextColor(0x80FFFFFF);
			lyricsEditHelper.setTextColor(Color.WHITE);
			if (lyricsTitle != null)
				lyricsTitle.setTextColor(0xB8FFFFFF);
			if (lyricsClose != null)
				lyricsClose.setColorFilter(Color.WHITE);
			menuOpen();
			if (saveLyrics != null)
				saveLyrics.setTextColor(palette.media);

			TextView[] pills = new TextView[]{lyricsEditButton, lyricsSaveButton,
					lyricsFindButton, lyricsLoadFileButton};
			for (TextView pill : pills) {
				if (pill != null)
					pill.setTextColor(Color.WHITE);
			}

			lyricsMenuContainer.setBackground(
					Design.outlined(getContext(), 0x1FFFFFFF, 0x1AFFFFFF, 14f, 1f));

			if (lyricsTextViewAdvanced != null) {
				// the accent steps lighter, then to white, where it lacks
				// contrast against the card
				int candidate = palette.media;
				// Contrast steps: use the media colour; below 4.5 against the card, blend it 60%
				// toward white; if still below 4.5, use white.
				if (DesignPalette.contrast(candidate, card) < 4.5)
					candidate = DesignPalette.blend(palette.media, Color.WHITE, 0.6f);
				int highlight = DesignPalette.contrast(candidate, card) < 4.5
						? Color.WHITE : candidate;
				lyricsTextViewAdvanced.setHighlightColor(highlight);
				lyricsTextViewAdvanced.setNormalTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 140));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances the load, lookup and radio tokens so pending results are dropped. It also stops the
	 * loops and line editor, resets the views, clears edit state and gestures, and hides the panel
	 * with INVISIBLE, or GONE if a step throws.
	 */
	public void hideLyrics() {
		if (lineEditor != null)
			lineEditor.stop();
		lookupToken++;
		loadToken++;
		stopLyricLoop();
		try {
			radioSession = false;
			radioSessionToken++;
			if (lyricsMenuButton != null)
				lyricsMenuButton.setVisibility(VISIBLE);
			menuOpen();
			lyricsTextView.setText("");
			lyricsTextViewAdvanced.reset();
			lyricsEdit.setText("");
			progress.setVisibility(GONE);
			lyricsEditHelper.setVisibility(GONE);
			lyricsEdit.setVisibility(INVISIBLE);
			if (LyricsScraper.checkIfLRC(lyricsText)) {
				lyricsTextView.setVisibility(GONE);
				lyricsTextViewAdvanced.setVisibility(VISIBLE);
			} else {
				lyricsTextView.setVisibility(VISIBLE);
				lyricsTextViewAdvanced.setVisibility(GONE);
			}
			if (lyricsRunnable != null)
				lyricsTextViewAdvanced.removeCallbacks(lyricsRunnable);
			if (temptLRCFile != null && temptLRCFile.exists())
				temptLRCFile.delete();
			isInEdit = false;
			Constants.disableGestures = false;
			this.setVisibility(INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			this.setVisibility(GONE);
		}
	}

	/**
	 * Restarts the tick only when the loaded lyrics are LRC.
	 */
	public void resumeLyrics() {
		if (LyricsScraper.checkIfLRC(lyricsText))
			lyricUpdateLoop();
	}

	public void pauseLyrics() {}

	/**
	 * Resets the synced view only when the loaded lyrics are LRC.
	 */
	public void resetLyrics() {
		if (LyricsScraper.checkIfLRC(lyricsText))
			lyricsTextViewAdvanced.reset();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		try {
			if (!isInEditMode())
				Constants.disableGestures = visibility == View.VISIBLE;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the ContextWrapper chain through base contexts until an Activity is found; returns
	 * null if the chain has none.
	 */
	private Activity scanForActivity(Context cont) {
		if (cont == null)
			return null;
		else if (cont instanceof Activity)
			return (Activity) cont;
		else if (cont instanceof ContextWrapper)
			return scanForActivity(((ContextWrapper) cont).getBaseContext());
		return null;
	}
}
