package view.custom;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.ExtraViewThemeHandler;
import managers.UI.ImagesHelper;
import managers.UI.PlayerUiHelper;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.data.AlbumGroupHelper;
import managers.data.AppEdits;
import managers.data.ArrayHelper;
import managers.data.MetaLookup;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.TagWriter;
import managers.data.TimeUtilities;
import managers.other.IntentManager;

import objects.Constants;
import objects.DesignPalette;
import objects.MetaGuess;
import objects.PitchEntitlements;
import objects.PulseCommunity;
import objects.Song;
import objects.TagWritePlan;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;

import view.containers.ExtraViewContainer;

public class MetaDataView extends RelativeLayout {

	private final String TAG = MetaDataView.class.getName();
	private EditText titleMeta;
	private EditText artistMeta;
	private EditText albumMeta;
	private EditText genreMeta;
	private EditText trackNumberMeta;
	/** Base-Hz override for the song. */
	private EditText baseHzMeta;
	/** Shows the currently-selected base Hz and opens the picker dialog. */
	private View baseHzSelected;
	/** PRO indicator on the base-Hz row (kept hidden). */
	private ProLabelView baseHzPro;
	private EditText coverURL;
	private ImageView coverMeta;
	private AppCompatButton downloadAlbum;
	private AppCompatButton cancel;
	private AppCompatButton ok;
	private TextView songPath;
	private ExtraViewContainer extraViewContainer;
	private Tag mTag;
	private Song mSong;
	private AudioFile mAudioFile;
	private File tempAudioFile;

	protected Map<String, String> imageFileTypes;
	private ProgressBar progressBar;
	private String albumArtName = "";
	private boolean isSavingMeta = false;

	// Lyrics view and its layout adjustments.
	public LyricsView songLyricsView;
	private int mLyricsBaseHeightPx = 0;

	// Info chips populated by setExtraMetaDataInfo.
	private TextView duration, additional, size, format, year;

	private static final String PREF_WRITE = "tag_write_file";

	private static final String PREF_NO_COVER = "tag_write_no_cover";

	private static final String PREF_NO_LYRICS = "tag_write_no_lyrics";

	private static final String[] BASE_HZ_VALUES = {"440", "432", "436", "415", "438", "442", "444", "446"};

	private TagWritePlan.State writeState = TagWritePlan.State.UNSUPPORTED;

	private boolean coverPicked = false;

	/** Bumped whenever the form changes/closes so a late lookup callback for
	 * a previous query can't paint its suggestions onto another track. */
	private int autoFillToken = 0;

	/** The editor renders the artist cards, but the background fetch ({@link
	 * #fetchArtistExtrasOnSave}) is the single writer — it guards on the
	 * missing-flags, so this screen only arms it. */
	private boolean autoFillArtistArt = false, autoFillArtistBio = false;

	public MetaDataView(Context context)
	{
		super( context );
		init();
	}

	public MetaDataView(Context context, AttributeSet attrs)
	{
		super( context, attrs );
		init();
	}

	public MetaDataView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	public MetaDataView(Context context, ExtraViewContainer extraViewContainer)
	{
		super( context );
		this.extraViewContainer = extraViewContainer;
		init();
	}

	private void init()
	{
		inflate( getContext(), R.layout.view_metadata, this );
		imageFileTypes = new LinkedHashMap<>();
		// Image file types accepted for album art
		imageFileTypes.put( "jpg", "image/jpeg" );
		imageFileTypes.put( "jpeg", "image/jpeg" );
		imageFileTypes.put( "png", "image/png" );
		findViews();
		setOnClicksAndActions();
		// The close pill acts like cancel; the hero header mirrors the edited fields.
		try
		{
			// The close pill reuses cancel's handler so both close the sheet the same way.
			findViewById(R.id.meta_close).setOnClickListener(x -> cancel.performClick());
			bindHero();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The colors are applied after the first layout pass; setExistMetaData applies them again
		// for each song.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				applyAdaptiveColors();
			}
		});
	}

	private void findViews()
	{
		cancel = findViewById( R.id.cancel );
		ok = findViewById( R.id.ok );
		titleMeta = findViewById( R.id.title_meta );
		coverMeta = findViewById( R.id.cover_meta );
		downloadAlbum = findViewById( R.id.download_album );
		duration = findViewById(R.id.duration);
		additional = findViewById(R.id.additional);
		size = findViewById(R.id.size);
		format = findViewById(R.id.format);
		year = findViewById(R.id.year);
		songPath = findViewById( R.id.song_path );
		artistMeta = findViewById( R.id.artist_meta );
		albumMeta = findViewById( R.id.album_meta );
		genreMeta = findViewById( R.id.genre_meta );
		trackNumberMeta = findViewById( R.id.track_number_meta );
		baseHzMeta = findViewById(R.id.base_hz_meta);
		baseHzSelected = findViewById(R.id.base_hz_selected);
		baseHzPro = findViewById(R.id.base_hz_pro);
		coverURL = findViewById( R.id.coverURL );
		songLyricsView = findViewById(R.id.lyrics_view);

		// Grab focus
		titleMeta.requestFocus();
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(GONE);
		// Capture the base height at inflation time.
		if (songLyricsView != null && songLyricsView.getLayoutParams() != null) {
			mLyricsBaseHeightPx = songLyricsView.getLayoutParams().height;
		}

		// Register listener to adapt height after async lyrics load.
		if (songLyricsView != null) {
			songLyricsView.setOnLyricsLoadedListener(new LyricsView.OnLyricsLoadedListener() {
				@Override
				public void onLyricsLoaded(boolean hasLyrics, boolean isLrc) {
					adjustLyricsHeight(hasLyrics);
				}
			});
		}
	}

	private void adjustLyricsHeight(boolean hasLyrics) {
		try {
			if (songLyricsView == null) return;
			ViewGroup.LayoutParams lp = songLyricsView.getLayoutParams();
			if (lp == null) return;
			// When the layout gives no positive base height, such as wrap or match values, a
			// dimension resource is used as the base instead.
			if (mLyricsBaseHeightPx <= 0) {
				mLyricsBaseHeightPx = (int) getResources().getDimension(R.dimen.contact_picture_sticky_height);
			}
			// The lyrics box doubles when lyrics exist and returns to the base height otherwise.
			int targetHeight = hasLyrics ? mLyricsBaseHeightPx * 2 : mLyricsBaseHeightPx;
			// There is no animation when the height already matches, so repeated load callbacks
			// are cheap.
			if (lp.height == targetHeight) return;
			// The animation starts from the current layout height, or the measured height, or the
			// base height, so it never starts from a negative wrap or match constant.
			int start = lp.height > 0 ? lp.height : (songLyricsView.getMeasuredHeight() > 0 ? songLyricsView.getMeasuredHeight() : mLyricsBaseHeightPx);
			ValueAnimator anim = ValueAnimator.ofInt(start, targetHeight);
			anim.setDuration(220);
			anim.addUpdateListener(animation -> {
				// The same LayoutParams object is changed on each frame and set again, which
				// triggers a relayout.
				lp.height = (Integer) animation.getAnimatedValue();
				songLyricsView.setLayoutParams(lp);
			});
			anim.start();
		} catch (Exception e) {
			Log.e(TAG, "adjustLyricsHeight error", e);
		}
	}


	/** Wires the base-Hz picker chip for the open song: draws the chevron,
	 * shows the stored Hz (440 by default) and opens {@link BasePicker} on tap. */
	private void initBaseHzPicker()
	{
		try
		{
			// The picker needs a bound song, because the stored Hz is keyed per song id.
			if (baseHzSelected == null || mSong == null) return;

			try
			{
				Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_down);
				if (d != null)
				{
					// mutate() stops the bounds change from leaking into other users of the shared
					// drawable.
					d = d.mutate();
					int sz = (int) (10 * getResources().getDisplayMetrics().density);
					d.setBounds(0, 0, sz, sz);
					((TextView) baseHzSelected).setCompoundDrawablesRelative(null, null, d, null);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			String stored = MusicService.localDataBase.getString("base_hz_" + mSong.getId());
			// With no stored override, 440 Hz is shown.
			if (stored == null || stored.isEmpty()) stored = "440";
			if (baseHzMeta != null) baseHzMeta.setText(stored);
			updateBaseHzDisplay(stored);

			Constants.isProEntitled();
			// The row's PRO label stays hidden; the PRO mark is drawn inside the chip text by
			// updateBaseHzDisplay.
			if (baseHzPro != null) baseHzPro.setVisibility(View.GONE);

			baseHzSelected.setOnClickListener(v -> showBaseHzPickerDialog());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void updateBaseHzDisplay(String val)
	{
		String name = null;
		try
		{
			for (int i = 0; i < BasePicker.BASE_HZ_VALUES.length; i++)
			{
				// The name is added only when the value is one of BasePicker's presets; a custom
				// Hz shows the number alone.
				if (BasePicker.BASE_HZ_VALUES[i].equals(val)) name = getContext().getString(BasePicker.BASE_NAME_RES[i]);
			}
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(val).append(" Hz");
			// Bold and monospace cover only "<val> Hz", since they are applied before the name and
			// PRO mark are appended.
			sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(), 0);
			sb.setSpan(new TypefaceSpan("monospace"), 0, sb.length(), 0);
			if (name != null) sb.append("  ·  ").append(name);
			// Free users get a PRO mark after the value.
			boolean proUser = Constants.isProEntitled();
			if (!proUser)
			{
				int proStart = sb.length();
				sb.append("   ").append("PRO");
				sb.setSpan(new ForegroundColorSpan(0xFFE8B84A), proStart, sb.length(), 0);
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), proStart, sb.length(), 0);
				sb.setSpan(new RelativeSizeSpan(0.75f), proStart, sb.length(), 0);
			}
			sb.append("\n");
			int previewStart = sb.length();
			// Locale.ROOT keeps the target Hz preview with a dot decimal, for example "432.00", in
			// every locale.
			sb.append(getContext().getString(R.string.meta_base_line, val, String.format(Locale.ROOT, "%.2f", BasePicker.displayTargetHz())));
			sb.setSpan(new RelativeSizeSpan(0.82f), previewStart, sb.length(), 0);
			sb.setSpan(new ForegroundColorSpan(Design.palette().fg3), previewStart, sb.length(), 0);
			((TextView) baseHzSelected).setText(sb);
		}
		catch(Exception e)
		{
			((TextView) baseHzSelected).setText(val + " Hz");
		}
	}

	/** Opens the base-Hz chooser and reflects the pick in the form. */
	public void showBaseHzPickerDialog()
	{
		try
		{
			BasePicker.show(getContext(), mSong,
					hz -> {
						if (baseHzMeta != null) baseHzMeta.setText(hz);
						updateBaseHzDisplay(hz);
					});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setOnClicksAndActions() {
		coverMeta.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertHelper.changeArtImageQuestion(MetaDataView.this, mSong, mTag, mAudioFile);
			}
		});


		cancel.setOnClickListener( new OnClickListener()
								   {
									   @Override
									   public void onClick( View v )
									   {
										   extraViewContainer.hideView( cancel, MetaDataView.this );
									   }
								   } );


		ok.setOnClickListener( new OnClickListener()
							   {
								   @Override
								   public void onClick( View v )
								   {
									   // isSavingMeta drops repeated OK taps while a save is
									   // running; hideMeta clears it.
									   if( !isSavingMeta )
									   {
										   saveMetaData();
									   }
									   else
									   {
										   Log.e(TAG, "Meta already saving...");
									   }
								   }
							   } );

		downloadAlbum.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The song's stored values and the form fields must all have both artist and album
				// before a search runs.
				if (mSong.getArtist().length() > 0 && mSong.getAlbum().length() > 0
						&& artistMeta.getText() .toString().length() > 0 && albumMeta.getText().toString().length() > 0) {
					try {
						progressBar.setVisibility(VISIBLE);
						IntentManager.searchSingleAlbumArt(getContext(), new String[]{mSong.getId()});
					} catch (Exception e) {
						progressBar.setVisibility(GONE);
						e.printStackTrace();
					}
				} else {
					progressBar.setVisibility(GONE);
					try {
						Toast.makeText(getContext(), "Music Track Should Have Artist and Album To Search For Album Cover", Toast.LENGTH_LONG).show();
					}catch (Exception ignored){}
				}
			}
		});


		coverURL.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Save the image from this URL
				if( StorageHelper.isLegitImageFile(s.toString()) )
				{
					searchAlbumArtFromUserURL(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});


	}


	public void saveMetaData()
	{
		// Start updating meta
		Log.e(TAG, "Start updating meta");
		progressBar.setVisibility(VISIBLE);
		isSavingMeta = true;
		// The Song and tag are updated from the form before the database write and the file write,
		// both of which read them.
		updateMetaAfterChange();
		// Only adds a genre the library does not already carry.
		try {
			if (genreMeta.getText() != null && genreMeta.getText().toString().length() > 0) {
				String genre = genreMeta.getText().toString();
				ArrayList<String> existsGenres = new ArrayList<>(ArrayHelper.getAllSimpleGenres(getContext(), false));
				// A genre is added only if neither the library nor custom_genres has it, and never
				// the default placeholder value.
				if (!existsGenres.contains(genre)) {
					// Check that genre doesn't exist
					ArrayList<String> androidGenres = MusicService.localDataBase.getList( "custom_genres");
					if (!androidGenres.contains(genre) && !genre.equals(Constants.songAlbumDefaultValue)) {
						androidGenres.add(genre);
						MusicService.localDataBase.putList( "custom_genres", androidGenres);
						Log.e(TAG, "Added new genre to android: " + genre);
						((Main) getContext()).genrePage.genreGridAdapter = null;
					}
				}
			}
		}catch (Exception e){e.printStackTrace();}
		// Save the base-Hz override. Pro users store any value; free users only
		// store a changed value that PitchEntitlements allows, otherwise the
		// subscription view opens.
		try {
			if (baseHzMeta != null && mSong != null) {
				String raw = baseHzMeta.getText().toString().trim();
				boolean proUser = Constants.isProEntitled();
				String stored = MusicService.localDataBase.getString("base_hz_" + mSong.getId());
				// Changes are compared against the stored value, or 440 when none is stored.
				if (stored == null || stored.isEmpty()) stored = "440";
				// Pro users store any non-empty value, even one that is unchanged.
				if (proUser) {
					if (!raw.isEmpty()) {
						MusicService.localDataBase.putString("base_hz_" + mSong.getId(), raw);
						// If this song is the one playing, reapply the pitch params.
						if (Constants.selectedSongToPlay != null
								&& Constants.selectedSongToPlay.getId().equals(mSong.getId())
								&& MusicService.player != null) {
							MusicService.player.applyCurrentPitchParams();
						}
					}
				} else if (!raw.isEmpty() && !raw.equals(stored)) {
					boolean canEdit = false;
					// A value that is not a number leaves canEdit false and opens the subscription
					// view.
					try { canEdit = PitchEntitlements.isBaseFree(Double.parseDouble(raw)); }
					catch (NumberFormatException ignored) { }
					if (canEdit) {
						MusicService.localDataBase.putString("base_hz_" + mSong.getId(), raw);
						// Same live-reapply as the pro branch above.
						if (Constants.selectedSongToPlay != null
								&& Constants.selectedSongToPlay.getId().equals(mSong.getId())
								&& MusicService.player != null) {
							MusicService.player.applyCurrentPitchParams();
						}
					} else {
						try { ((Main) getContext()).extraViewContainer.initSubscriptionView("base_hz"); } catch (Exception e) { e.printStackTrace(); }
					}
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		// Save to Database
		try {
			SongsMetaDataHelper.updateSongMetaData( this, mSong, titleMeta.getText().toString(), artistMeta.getText().toString(),
					albumMeta.getText().toString(), genreMeta.getText().toString(), trackNumberMeta.getText().toString() );
		}catch (Exception e){e.printStackTrace();}
		// The artist extras are fetched after the database update, using the saved artist text.
		fetchArtistExtrasOnSave();
		// If the user opted in to write tags into the file, do not double-write via jaudiotagger.
		boolean wroteViaPlatform = saveIntoFile();
		// Save to Audio File (only attempted on API < 29)
		if (!wroteViaPlatform && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && mAudioFile != null && mTag != null)
		{
			try
			{
				// If file has no title meta, set default name
				if( mTag.getFirst(FieldKey.TITLE) == null || mTag.getFirst(FieldKey.TITLE).length() == 0)
				{
					mTag.setField(FieldKey.TITLE, mSong.getTitle());
				}
			}
			catch (Exception ignore){}
			try
			{
				mAudioFile.setTag(mTag);
				mAudioFile.commit();
				AudioFileIO.write(mAudioFile);
			}
			catch (Exception ignore){}
		}
		// hideMeta runs on every save path. It triggers the media scan and closes the sheet.
		hideMeta();
	}


	public void setExistMetaData(Song song)
	{
		songPath.setText("");
		titleMeta.setText("");
		artistMeta.setText("");
		albumMeta.setText("");
		genreMeta.setText("");
		trackNumberMeta.setText("");
		if (baseHzMeta != null) baseHzMeta.setText("");
		coverURL.setText("");
		// mSong, mAudioFile and mTag are cleared before reading, so a failed read never leaves the
		// previous track's tag attached to this one.
		mSong = null;
		mAudioFile = null;
		mTag = null;
		// Clearing here cancels lookups in flight for the previous song before the new song is
		// set.
		clearAutoFill();
		// coverPicked is reset so a cover picked for the previous song is not treated as picked
		// for this one.
		coverPicked = false;
		mSong = song;

		// Get Meta Data from File.
		// Reading via jaudiotagger may fail on Android 10+, where the form falls
		// back to the Song values instead.
		try {
			File file = new File(song.getPath());
			Log.e(TAG, "setExistMetaData - Get Mp3 From " + file.getPath());
			mAudioFile = AudioFileIO.read(file);
			Log.e(TAG, "setExistMetaData - mAudioFile " + mAudioFile.toString());
			mTag = SongsMetaDataHelper.getAudioTag(mAudioFile, song.getPath());
			// Check if Meta data read successfully or not
			if( mTag == null )
			{
				PlayerUiHelper.showSpecialToast(getContext(), "This media file might be corrupted or not supported..", Toast.LENGTH_SHORT);
				extraViewContainer.hideView( cancel, MetaDataView.this );
				return;
			}
			albumArtName = SongsMetaDataHelper.generateAlbumArtFileName(song, false);
		} catch (Exception e) {
			// On 29+, keep going with the Song values
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				albumArtName = SongsMetaDataHelper.generateAlbumArtFileName(song, false);
			} else {
				PlayerUiHelper.showSpecialToast(getContext(), "This media file might be corrupted or not supported..", Toast.LENGTH_SHORT);
				extraViewContainer.hideView(cancel, MetaDataView.this);
				return;
			}
		}
		try {
			songPath.setText( mSong.getPath() );
			// On API 29+ the form always comes from the Song, even when the tag was read.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Populate from in-memory Song values on Android 10+
				titleMeta.setText(mSong.getTitle());
				artistMeta.setText(mSong.getArtist());
				albumMeta.setText(mSong.getAlbum());
				genreMeta.setText(mSong.getGenre());
				trackNumberMeta.setText(mSong.getNumber() > 0 ? String.valueOf(mSong.getNumber()) : "");
			} else {
				// Legacy path using AudioFile Tag
				String songTitleMeta = mTag.getFirst(FieldKey.TITLE);
				if( songTitleMeta != null && songTitleMeta.length() > 0 )
				{
					titleMeta.setText( songTitleMeta );
				}
				else
				{
					try{ titleMeta.setText( mSong.getTitle() ); }catch(Exception e){e.printStackTrace();}
				}
				String songArtistMeta = mTag.getFirst(FieldKey.ARTIST);
				if( songArtistMeta != null && songArtistMeta.length() > 0 )
				{
					artistMeta.setText( songArtistMeta );
				}
				else
				{
					try{ artistMeta.setText( mSong.getArtist() ); }catch(Exception e){e.printStackTrace();}
				}
				String songAlbumMeta = mTag.getFirst(FieldKey.ALBUM);
				if( songAlbumMeta != null && songAlbumMeta.length() > 0 )
				{
					albumMeta.setText( songAlbumMeta );
				}
				else
				{
					try{ albumMeta.setText( mSong.getAlbum() ); }catch(Exception e){e.printStackTrace();}
				}
				String songGenreMeta = mTag.getFirst(FieldKey.GENRE);
				if( songGenreMeta != null && songGenreMeta.length() > 0 )
				{
					genreMeta.setText( songGenreMeta );
				}
				else
				{
					try{ genreMeta.setText( mSong.getGenre() ); }catch(Exception e){e.printStackTrace();}
				}
				String songTrackNumberMeta = mTag.getFirst(FieldKey.TRACK);
				if( songTrackNumberMeta != null && songTrackNumberMeta.length() > 0 )
				{
					trackNumberMeta.setText( songTrackNumberMeta );
				}
				else
				{
					try{ trackNumberMeta.setText( mSong.getNumber() > 0 ? String.valueOf(mSong.getNumber()) : "" ); }catch(Exception e){e.printStackTrace();}
				}
			}
			// Wire the base Hz picker with the persisted value from LocalDb.
			initBaseHzPicker();

			// Load Cover Image
			ImagesHelper.setOneTimeMetaAlbumCover(getContext(), song, coverMeta);
			// Load lyrics
			songLyricsView.showLyrics(song, true);
			// Set New Extra Meta Data Info
			setExtraMetaDataInfo();
			applyAdaptiveColors();
			progressBar.setVisibility(GONE);
			// The lookups and file-write UI are bound last, after the form text is set, because
			// both read the fields.
			bindAutoFill();
			bindFileWrite();
		} catch (Exception e) {
			e.printStackTrace();
			try
			{
				titleMeta.setText( mSong.getTitle() );
				artistMeta.setText( mSong.getArtist() );
				albumMeta.setText( mSong.getAlbum() );
				genreMeta.setText( mSong.getGenre() );
				trackNumberMeta.setText( mSong.getNumber() > 0 ? String.valueOf(mSong.getNumber()) : "" );
				// The fallback still binds auto-fill and file-write, so the sheet works on Song
				// values alone.
				bindAutoFill();
				bindFileWrite();
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
				PlayerUiHelper.showSpecialToast(getContext(), "This media file might be corrupted or not supported..", Toast.LENGTH_SHORT);
				extraViewContainer.hideView( cancel, MetaDataView.this );
			}
		}
	}

	public void setExtraMetaDataInfo() {
		try
		{
			// Track Duration
			String timeString;
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			// The retriever opens the path directly; any failure skips every chip through the
			// outer catch.
			mmr.setDataSource(mSong.getPath());
			// Duration as reported by the retriever
			timeString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			try
			{
				// Format the duration; the raw value stays if it isn't a number
				long timeInMillis = Long.parseLong(timeString);
				timeString = TimeUtilities.microSecondsToTimer(timeInMillis);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Track Size
			String sizeString = "";
			File songFile = new File(mSong.getPath());
			long sizeInBytes = songFile.length();
			// Sizes of 1 MiB and up show one decimal in MB; smaller ones show whole KB from
			// integer division. Example: 1,500,000 bytes gives "1.4 MB", and 900,000 bytes gives
			// "878 KB".
			if (sizeInBytes >= 1048576) {
				sizeString = String.format(Locale.getDefault(), "%.1f MB", sizeInBytes / 1048576.0f);
			} else {
				sizeString = NumberFormat.getInstance().format(sizeInBytes / 1024) + " KB";
			}

			// Track audio formart and extra info
			String trackFormat = mSong.getFormat();

			// Track Year of creation
			String trackCreationYear = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

			// Get file info (bit-rate, sample-rate, channels) via MediaExtractor
			// and fill chips - hiding empty ones.
			String bitRateText = "";
			String sampleRateText = "";
			String channelsText = "";
			MediaExtractor extractor = new MediaExtractor();
			try
			{
				extractor.setDataSource(mSong.getPath());
				// Only track 0 is read, so its format decides the rate and channel chips.
				MediaFormat format = extractor.getTrackFormat(0);

				// The bit rate is optional per container, so its own catch keeps sample rate and
				// channels working.
				try { bitRateText = format.getInteger(MediaFormat.KEY_BIT_RATE) / 1000 + " kbps"; } catch (Exception ignore) {}

				int sampleRateHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				// Whole kHz are shown bare and others with one decimal. Example: 48000 gives "48
				// kHz", and 44100 gives "44.1 kHz".
				sampleRateText = (sampleRateHz % 1000 == 0)
						? (sampleRateHz / 1000 + " kHz")
						: String.format(Locale.ROOT, "%.1f kHz", (float) sampleRateHz / 1000f);

				int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				channelsText = (channelCount > 1) ? "Stereo" : "Mono";
			} catch (Exception e) {
				e.printStackTrace();
				channelsText = "";
			} finally {
				extractor.release();
			}

			// Combine additional audio specs
			StringBuilder audioSpecs = new StringBuilder();
			// Empty parts are skipped so no stray separators appear. Example: "44.1 kHz · 320 kbps
			// · Stereo".
			for( String s : new String[] { sampleRateText, bitRateText, channelsText } )
			{
				if (s != null && !s.isEmpty())
				{
					if (audioSpecs.length() > 0) audioSpecs.append(" · ");
					audioSpecs.append(s);
				}
			}

			chip(duration, timeString);
			chip(additional, audioSpecs.toString());
			chip(size, sizeString);
			chip(format, trackFormat == null ? null : trackFormat.toUpperCase(Locale.ROOT));

			String yearStr = trackCreationYear != null ? trackCreationYear.trim() : "";
			// Only a four-digit year from 1800 to 2099 is taken from the raw field; with none
			// found, the chip hides.
			Matcher ym = Pattern.compile("(1[89]\\d\\d|20\\d\\d)").matcher(yearStr);
			chip(year, ym.find() ? ym.group(1) : null);
			refreshHero();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateMetaAfterChange()
	{
		// An empty field keeps the existing value rather than clearing it.
		if( titleMeta.getText().toString().length() > 0 )
		{
			try
			{
				Log.e(TAG, "Title Meta - " + titleMeta.getText().toString() );
				mSong.setTitle(titleMeta.getText().toString());
				// mTag is null on API 29+ fallbacks. The throw is caught after the Song has
				// already been updated.
				mTag.setField(FieldKey.TITLE, titleMeta.getText().toString() );
			}
			catch (Exception ignore){}
		}

		if( artistMeta.getText().toString().length() > 0 )
		{
			try
			{
				Log.e(TAG, "Artist Meta - " + artistMeta.getText().toString() );
				mSong.setArtist( artistMeta.getText().toString() );
				mTag.setField(FieldKey.ARTIST, artistMeta.getText().toString() );
			}
			catch (Exception ignore){}
		}

		if( albumMeta.getText().toString().length() > 0 )
		{
			try
			{
				Log.e(TAG, "Album Meta - " + albumMeta.getText().toString() );
				mSong.setAlbum( albumMeta.getText().toString() );
				mTag.setField(FieldKey.ALBUM, albumMeta.getText().toString() );
			}
			catch (Exception ignore){}
		}

		if( genreMeta.getText().toString().length() > 0 )
		{
			try
			{
				Log.e(TAG, "Genre Meta - " + genreMeta.getText().toString() );
				mSong.setGenre( genreMeta.getText().toString() );
				mTag.setField(FieldKey.GENRE, genreMeta.getText().toString() );
			}
			catch (Exception ignore){}
		}

		if( trackNumberMeta.getText().toString().length() > 0 )
		{
			try
			{
				Log.e(TAG, "Track Number Meta - " + trackNumberMeta.getText().toString() );
				// A track number that is not a number throws here, so neither the Song nor the tag
				// gets it.
				mSong.setNumber( Integer.parseInt( trackNumberMeta.getText().toString() ) );
				mTag.setField(FieldKey.TRACK, trackNumberMeta.getText().toString() );
			}
			catch(Exception ignore){}
		}
		// Bust the cached album grouping so the Albums tab reflects edited
		// Artist/Album next time it opens instead of showing the stale grouping.
		try { AlbumGroupHelper.invalidateCache(); } catch (Exception e) { e.printStackTrace(); }
	}


	public void saveAlbumArtFromGallery(final Uri dataUri)
	{
		if( dataUri != null )
		{
			try
			{
				newArtworkFromLocalOrNetwork( StorageHelper.saveLocalImageToStorage(getContext(), dataUri, albumArtName) );
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
	}


	private void searchAlbumArtFromUserURL( final String albumArtLink )
	{
		try
		{
			// Only jpg or jpeg endings get the non-PNG art name; every other URL gets the PNG
			// variant.
			if( albumArtLink.endsWith("jpeg") || albumArtLink.endsWith("jpg") )
			{
				albumArtName = SongsMetaDataHelper.generateAlbumArtFileName(mSong, false );
			}
			else
			{
				albumArtName = SongsMetaDataHelper.generateAlbumArtFileName(mSong, true );
			}
			progressBar.setVisibility(VISIBLE);
			IntentManager.saveSingleAlbumArt(getContext(), new String[] {mSong.getId(), albumArtLink, albumArtName });
		}
		catch( Exception e )
		{
			progressBar.setVisibility(GONE);
			Toast.makeText(getContext(), "No Art Was Found...", Toast.LENGTH_SHORT).show();
			return;
		}
	}


	public void newArtworkFromLocalOrNetwork(String albumArtDirectory)
	{
		try
		{
			if( albumArtDirectory != null )
			{
				if( albumArtDirectory.length() > 0 )
				{
					coverPicked = true;
					// The cover part chip appears once real art is picked, but only when the file
					// is writable.
					if (writeState == TagWritePlan.State.READY) findViewById(R.id.meta_write_cover).setVisibility(View.VISIBLE);
					// Save to File and In ram.
					SongsMetaDataHelper.saveAlbumArtToSong( getContext(), mSong, albumArtDirectory, mTag, mAudioFile );
				}
				else
				{
					coverPicked = false;
					SongsMetaDataHelper.removeAlbumArtFromSong( getContext(), mSong, mTag, mAudioFile );
				}

				// Set New Art To Song
				if(SongsMetaDataHelper.albumArtPerSong == null || !Constants.searchingAlbums )
				{
					SongsMetaDataHelper.albumArtPerSong = new HashMap<>();
				}
				SongsMetaDataHelper.albumArtPerSong.put(mSong.getId(), albumArtDirectory );
				SongsMetaDataHelper.songsAlbumArtSaveToDbTask(getContext(), albumArtDirectory, false );
				Log.e(TAG, "New Album Art Saved - " + albumArtDirectory);
				ImagesHelper.setOneTimeMetaAlbumCoverFromPath(getContext(), albumArtDirectory, coverMeta);
				// Finished editing Art
				progressBar.setVisibility(GONE);
				return;
			}
			else
			{
				//No Art Was Found
				Toast.makeText(getContext(), "No Art Was Found...", Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(GONE);
				return;
			}
		}catch (Exception e) {
			e.printStackTrace(); progressBar.setVisibility(GONE);return;}
	}

	public void hideMeta()
	{
		try
		{
			// Update file metadata to Android
			Log.e(TAG, "Meta is hiding: " + mSong.getPath() );
			SongsMetaDataHelper.notifyMediaScanner(getContext().getApplicationContext(), mSong.getPath(), false);
			PlayerUiHelper.notifyAllAdaptersAlbumRefresh(new WeakReference<>((Main) getContext()));
			// Reset Progress Bar
			progressBar.setVisibility(GONE);

			extraViewContainer.hideView( cancel, MetaDataView.this);
			isSavingMeta = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(TAG, "Hide meta");
	}

	// ----------------------  Auto-fill suggests, write-to-file opts in  ----------------------

	/**
	 * Tag writes are opt-in and happen only on SAVE. A switch sits above SAVE;
	 * when on, the saved metadata (+ cover / lyrics when their part chips are
	 * on) is written into the file together with the rest of the save. Other
	 * states: no supported tagger for the container, or a player owns the file.
	 */
	private void bindFileWrite()
	{
		try
		{
			final DesignPalette pal = Design.palette();
			final String filePath = mSong == null ? null : mSong.getPath();
			// writeState drives both this UI and saveIntoFile, and newArtworkFromLocalOrNetwork
			// also reads it. It must be refreshed on every bind.
			writeState = TagWritePlan.state(filePath, false);
			SwitchCompat sw = findViewById(R.id.meta_write_switch);
			TextView title = findViewById(R.id.meta_write_title);
			TextView subTxt = findViewById(R.id.meta_write_sub);
			title.setTextColor(pal.fg);
			subTxt.setTextColor(pal.fg3);
			tintSurface(findViewById(R.id.meta_write), pal.s2);
			// The listener is removed before setChecked below, so restoring the stored value does
			// not write PREF_WRITE back or toggle the parts row.
			sw.setOnCheckedChangeListener(null);
			// UNSUPPORTED: there is no tagger for this extension, so the switch and parts are
			// hidden and the hint names the extension, or "?" when there is none.
			if (writeState == TagWritePlan.State.UNSUPPORTED)
			{
				String ext = TagWritePlan.extension(mSong != null ? mSong.getPath() : null).toUpperCase(Locale.ROOT);
				subTxt.setText(getContext().getString(R.string.meta_write_unsupported, ext.isEmpty() ? "?" : ext));
				sw.setVisibility(View.GONE);
				findViewById(R.id.meta_write_parts).setVisibility(View.GONE);
				return;
			}
			sw.setVisibility(View.VISIBLE);
			// IN_PLAYER: the switch is shown but forced off and disabled, and PREF_WRITE is left
			// untouched.
			if (writeState == TagWritePlan.State.IN_PLAYER)
			{
				sw.setChecked(false);
				sw.setEnabled(false);
				subTxt.setText(R.string.meta_write_in_player);
				findViewById(R.id.meta_write_parts).setVisibility(View.GONE);
				return;
			}
			sw.setEnabled(true);
			sw.setChecked(MusicService.localDataBase.getBoolean(PREF_WRITE));
			subTxt.setText(R.string.meta_write_sub);
			// List the edits that so far live only in the app, read off the main thread.
			markAppOnly(subTxt, pal);
			TextView pD = findViewById(R.id.meta_write_details), pC = findViewById(R.id.meta_write_cover), pL = findViewById(R.id.meta_write_lyrics);
			// The cover chip shows only when coverFile() finds a cover worth writing. Picking art
			// later makes it visible.
			pC.setVisibility(coverFile() != null ? View.VISIBLE : View.GONE);
			part(pD, true, pal);
			part(pC, !MusicService.localDataBase.getBoolean(PREF_NO_COVER), pal);
			part(pL, !MusicService.localDataBase.getBoolean(PREF_NO_LYRICS), pal);
			// The prefs store "no cover" and "no lyrics", so a chip is on when its pref is false.
			// Toggling flips the pref and redraws with the old value, which is the new on-state.
			pC.setOnClickListener(x -> { boolean wasOff = MusicService.localDataBase.getBoolean(PREF_NO_COVER); MusicService.localDataBase.putBoolean(PREF_NO_COVER, !wasOff); part(pC, wasOff, pal); });
			pL.setOnClickListener(x -> { boolean wasOff = MusicService.localDataBase.getBoolean(PREF_NO_LYRICS); MusicService.localDataBase.putBoolean(PREF_NO_LYRICS, !wasOff); part(pL, wasOff, pal); });
			findViewById(R.id.meta_write_parts).setVisibility(sw.isChecked() ? View.VISIBLE : View.GONE);
			// The listener is set last, after the checked state and parts visibility are in place.
			sw.setOnCheckedChangeListener((b, on) -> {
				MusicService.localDataBase.putBoolean(PREF_WRITE, on);
				findViewById(R.id.meta_write_parts).setVisibility(on ? View.VISIBLE : View.GONE);
			});
		}
		catch (Exception e) { Log.e(TAG, "bindFileWrite", e); }
	}

	/**
	 * Puts the edits that currently live only in the app in front of the
	 * write-switch hint. Async because the pending set is read off the main
	 * thread.
	 */
	private void markAppOnly(final TextView sub, final DesignPalette pal)
	{
		// The song is captured so the main-thread callback can tell whether the sheet still shows
		// it.
		final Song song = mSong;
		final Context app = getContext().getApplicationContext();
		final Handler main = new Handler(Looper.getMainLooper());
		ThreadPoolManager.getThreadPoolManager().runTask(() -> {
			final TagWritePlan.Pending pending = AppEdits.forSong(app, song);
			main.post(() -> {
				// The sheet may have rebound to another track while we read.
				if (mSong != song || !pending.any()) return;
				List<String> names = new ArrayList<>();
				for (String field : pending.fields)
				{
					names.add(getContext().getString(
							"title".equals(field)  ? R.string.meta_label_title
							: "artist".equals(field) ? R.string.meta_label_artist
							: "album".equals(field)  ? R.string.meta_label_album
							: "genre".equals(field)  ? R.string.meta_label_genre
							:                          R.string.meta_label_track));
				}
				if (pending.cover)  names.add(getContext().getString(R.string.meta_write_part_cover));
				if (pending.lyrics) names.add(getContext().getString(R.string.meta_write_part_lyrics));
				CharSequence note = new SpannableStringBuilder(
						getContext().getString(R.string.meta_write_pending, TextUtils.join(", ", names)));
				// Emphasize the pending line in the accent color.
				((android.text.Spannable) note).setSpan(new ForegroundColorSpan(0xFF22D3EE), 0, note.length(), 0);
				sub.setText(TextUtils.concat(note, "\n", getContext().getString(R.string.meta_write_sub)));
			});
		});
	}

	/** Marks a write-part chip on or off: a tick and the accent color when on,
	 * the quiet color when off, plus selected and state description. */
	private static void part(TextView chip, boolean on, DesignPalette pal)
	{
		// The tick prefix is stripped first, so calling this repeatedly never stacks ticks.
		// Example: "✓ Cover" becomes "Cover" and then back to "✓ Cover" when on.
		String label = chip.getText().toString().replace("✓ ", "");
		chip.setText(on ? "✓ " + label : label);
		chip.setTextColor(on ? 0xFF22D3EE : pal.fg3);
		chip.setSelected(on);
		// The content description omits the tick; on or off is given through the state
		// description.
		chip.setContentDescription(label);
		ViewCompat.setStateDescription(chip, chip.getContext().getString(on ? R.string.meta_write_on : R.string.meta_write_off));
	}

	/** Local image path of the cover to write, or null when the file already
	 * carries its own cover and none was picked. */
	private String coverFile()
	{
		try
		{
			// An unreadable artwork field counts as having a cover.
			boolean hasCover = true;
			try { hasCover = mTag != null && mTag.getFirstArtwork() != null; } catch (Exception ignored) { }
			// When nothing was picked and the file already has art, or no tag could be read, there
			// is no cover to write.
			if (!coverPicked && hasCover && mTag != null) return null;
			if (!coverPicked && mTag == null) return null;
			String defaultArt = MusicService.localDataBase.getString("default_image");
			// Candidates are tried in order: display art, this song's per-session art, then the
			// stored art link. The first local absolute path that exists as a file wins.
			Object[] candidates = {
					mSong.getAlbumArtForDisplay(false),
					SongsMetaDataHelper.albumArtPerSong == null ? null : SongsMetaDataHelper.albumArtPerSong.get(mSong.getId()),
					mSong.getAlbumArtLink()
			};
			for (Object o : candidates)
			{
				if (o instanceof String)
				{
					String p = (String) o;
					// Only absolute paths to existing files qualify, so URLs and resource ids are
					// skipped.
					if (!p.startsWith("/") || !new File(p).isFile()) continue;
					// Never stamp the stock placeholder onto someone's file —
					// we attach real art or nothing.
					if (defaultArt != null && defaultArt.equals(p)) continue;
					return p;
				}
			}
		}
		catch (Exception ignored) { }
		return null;
	}

	/** Writes the form into the file when the user enabled file-write.
	 * No per-save dialog: the toggle is the opt-in.
	 * @return true when the write was started, so the caller knows NOT to
	 * also attempt the jaudiotagger path. */
	private boolean saveIntoFile()
	{
		try
		{
			SwitchCompat sw = findViewById(R.id.meta_write_switch);
			// Returns false, and so falls back to the caller's legacy path, unless the file is
			// writable (READY), the switch is on and the context is an Activity. TagWriter.save
			// needs an Activity.
			if (writeState != TagWritePlan.State.READY || !sw.isChecked()
					|| !(getContext() instanceof Activity)) return false;
			TagWriter.Edit ed = new TagWriter.Edit();
			// A title that only repeats the file name is left as null rather than written, so the
			// guessed name is not stamped into the tag.
			ed.title  = text(titleMeta).equalsIgnoreCase(MetaGuess.fileName(mSong.getPath())) ? null : text(titleMeta);
			// Junk artist, album or genre values become null, so placeholder text is not written
			// into the file.
			ed.artist = PulseCommunity.junkArtist(text(artistMeta)) ? null : text(artistMeta);
			ed.album  = PulseCommunity.junkArtist(text(albumMeta)) ? null : text(albumMeta);
			ed.genre  = PulseCommunity.junkGenre(text(genreMeta)) ? null : text(genreMeta);
			// The track number is passed through as typed, including an empty string.
			ed.track  = text(trackNumberMeta);
			// coverFile() returns the picked cover's source, or null when nothing
			// should be written.
			if (!MusicService.localDataBase.getBoolean(PREF_NO_COVER)) ed.coverPath = coverFile();
			if (!MusicService.localDataBase.getBoolean(PREF_NO_LYRICS))
			{
				String lyr = mSong.getLyrics(getContext());
				// Blank lyrics are not written.
				if (lyr != null && !lyr.trim().isEmpty()) ed.lyrics = lyr;
			}
			final Context appCtx = getContext().getApplicationContext();
			TagWriter.save((Activity) getContext(), mSong.getPath(), ed,
					ok -> PlayerUiHelper.showSpecialToast(appCtx,
							appCtx.getString(ok ? R.string.meta_write_done : R.string.meta_write_kept), 0));
			// True means the write was started, not that it succeeded; the result arrives later in
			// the callback.
			return true;
		}
		catch (Exception e) { Log.e(TAG, "saveIntoFile", e); return false; }
	}

	// ---------------------------------- Auto-fill -----------------------------

	private void clearAutoFill()
	{
		// Bumping the token turns every lookup callback already in flight into a no-op, since each
		// callback captured the old value.
		autoFillToken++;
		// The artist flags are cleared together with the slot, so a suggestion armed for one track
		// is never fetched when another track is saved.
		autoFillArtistArt = autoFillArtistBio = false;
		ViewGroup slot = findViewById(R.id.meta_autofill_slot);
		if (slot != null)
		{
			slot.removeAllViews();
			slot.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the track on the guessed "Artist - Title" and offers the
	 * differences as suggestions. The token makes stale callbacks no-ops.
	 */
	private void bindAutoFill()
	{
		clearAutoFill();
		if (mSong == null) return;
		final MetaGuess.Query query = MetaGuess.guess(text(titleMeta), text(artistMeta), mSong.getPath());
		if (query == null) return;
		final int token = autoFillToken;
		final Song song = mSong;
		final Context ctx = getContext().getApplicationContext();
		MetaLookup.track(getContext(), query.artist, query.title, rec -> {
			// The token and song checks drop a result that arrives after the form was cleared or
			// rebound to another track. Without them, suggestions for an earlier query could be
			// painted onto the song now open.
			if (rec == null || token != autoFillToken || mSong != song) return;
			/* Artist cards describe the artist the user SEES — theirs, or the
			 * parsed one when the box is junk ("Unknown Artist"). */
			final String artist = PulseCommunity.junkArtist(text(artistMeta)) ? query.artist : text(artistMeta);
			/* A card is only offered for an artist whose photo or bio isn't
			 * already on this phone. */
			ThreadPoolManager.getThreadPoolManager().runTask(() -> {
				final boolean[] missing = ArtistArtFetcher.missingArtistExtras(ctx, artist);
				post(() -> {
					// The check runs again after the background read, because the form may have
					// changed while the artist extras were being looked up.
					if (token != autoFillToken || mSong != song) return;
					showAutoFill(rec, artist, missing);
				});
			});
		});
	}

	private void showAutoFill(JSONObject rec, String artistForCards, boolean[] artistMissing)
	{
		try
		{
			ViewGroup slot = findViewById(R.id.meta_autofill_slot);
			List<MetaGuess.Suggestion> sug = MetaGuess.diff(
					new String[]{text(titleMeta), text(artistMeta), text(albumMeta), text(genreMeta)},
					new String[]{str(rec, "title"), str(rec, "artist"), str(rec, "album"), str(rec, "genre")});
			String coverUrl = str(rec, "art");
			// A cover is offered only for an https URL and only when the song shows no real art of
			// its own.
			boolean offerCover = coverUrl.startsWith("https://") && !hasCover();
			boolean wantArtistArt = artistMissing[0], wantArtistBio = artistMissing[1];
			// When there is nothing to suggest, no card is added and the slot stays hidden from
			// clearAutoFill.
			if (sug.isEmpty() && !offerCover && !wantArtistArt && !wantArtistBio) return;

			boolean pro = Constants.isProEntitled();
			final DesignPalette pal = Design.palette();
			View card = inflate(getContext(), R.layout.view_meta_autofill, null);
			GradientDrawable cardBg = new GradientDrawable();
			cardBg.setCornerRadius(dp(18));
			cardBg.setColor(pal.s2);
			cardBg.setStroke(dp(1), pro ? 0x6622D3EE : 0x80E8B84A);
			card.setBackground(cardBg);
			TextView sub = card.findViewById(R.id.af_sub);
			sub.setTextColor(pal.fg2);
			ViewGroup rows = card.findViewById(R.id.af_rows);
			TextView all = card.findViewById(R.id.af_all);
			all.setBackground(Design.confirm(getContext(), pal));
			all.setTextColor(pal.onConfirm);
			List<Runnable> appliers = new ArrayList<>();
			if (!pro)
			{
				// Free users see the match with a PRO chip; applying is gated.
				TextView pro1 = card.findViewById(R.id.af_pro);
				pro1.setVisibility(View.VISIBLE);
				GradientDrawable pb = new GradientDrawable();
				pb.setCornerRadius(999f);
				pb.setColor(0xFFE8B84A);
				pro1.setBackground(pb);
				((TextView) card.findViewById(R.id.af_title)).setTextColor(pal.dark ? 0xFFF5D78E : 0xFF9A6A0C);
				sub.setText(R.string.meta_autofill_free_sub);
			}
			else
			{
				sub.setText(R.string.meta_autofill_sub);
			}
			List<String> fields = Arrays.asList("title", "artist", "album", "genre");
			EditText[] targets = {titleMeta, artistMeta, albumMeta, genreMeta};
			for (MetaGuess.Suggestion s : sug)
			{
				// Suggestions index into targets by field name, so the order of fields must match
				// targets. A field outside these four would give index -1 and throw, which the
				// catch below absorbs.
				final EditText t = targets[fields.indexOf(s.field)];
				// Pro sees the diff (current struck → new); free users see the
				// same line with the new value masked.
				CharSequence newLine = pro
						? suggestionText(s.current, s.value, pal)
						: teaser(s.current, s.value, pal);
				Runnable applyRow = addAutoFillRow(rows, pal, pro, fieldLabel(s.field), newLine, null,
						() -> { t.setText(s.value); t.setSelection(t.getText().length()); });
				appliers.add(applyRow);
			}
			if (offerCover)
			{
				Runnable applyRow = addAutoFillRow(rows, pal, pro, getContext().getString(R.string.meta_autofill_cover),
						pro ? getContext().getString(R.string.meta_autofill_cover_note)
								: getContext().getString(R.string.meta_autofill_cover_locked), coverUrl,
						() -> applySuggestedCover(coverUrl));
				appliers.add(applyRow);
			}
			// Artist cards ride this slot behind the same pro-gate. Applying only
			// arms the flags; the fetch runs on save.
			if (wantArtistArt || wantArtistBio)
			{
				final boolean artMissing = wantArtistArt, bioMissing = wantArtistBio;
				String title1 = getContext().getString(artMissing && bioMissing
						? R.string.meta_autofill_artist
						: (artMissing ? R.string.meta_autofill_artist_photo : R.string.meta_autofill_artist_bio));
				CharSequence value1 = pro
						? getContext().getString(R.string.meta_autofill_artist_note, artistForCards)
						: teaser(null, null, pal);
				// Applying only arms the flags; nothing is downloaded until save.
				Runnable applyRow = addAutoFillRow(rows, pal, pro, title1, value1, null,
						() -> { autoFillArtistArt = artMissing; autoFillArtistBio = bioMissing; });
				appliers.add(applyRow);
			}
			if (pro)
			{
				all.setText(R.string.meta_autofill_apply_all);
				// "Apply all" shows only with two or more rows; a single row has its own apply
				// button.
				all.setVisibility(appliers.size() > 1 ? View.VISIBLE : View.GONE);
				all.setOnClickListener(x -> {
					// Each applier presses its row button only while that button is enabled, so
					// rows already applied are skipped.
					for (Runnable r : appliers) if (r != null) r.run();
					all.setEnabled(false);
					all.setAlpha(0.5f);
				});
			}
			else
			{
				// Free tier: the button opens the subscription view.
				all.setText(R.string.meta_autofill_unlock);
				GradientDrawable btnBg = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFE8B84A, 0xFFF5D78E});
				btnBg.setCornerRadius(dp(14));
				all.setBackground(new RippleDrawable(
						ColorStateList.valueOf(0x33000000), btnBg, null));
				all.setTextColor(0xFF2A1D05);
				all.setLetterSpacing(0f);
				all.setStateListAnimator(null);
				all.setOnClickListener(x -> {
					try { ((Main) getContext()).extraViewContainer.initSubscriptionView("meta_autofill"); } catch (Exception e) { e.printStackTrace(); }
				});
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = dp(14);
			slot.addView(card, lp);
			slot.setVisibility(View.VISIBLE);
		}
		catch (Exception e) { Log.e(TAG, "showAutoFill", e); }
	}

	/** One label/value row (+ per-field apply button when pro). Returns a
	 * runnable that presses the apply button, or null for the free tier. */
	private Runnable addAutoFillRow(ViewGroup rows, DesignPalette pal, boolean pro, String label, CharSequence value, String thumbUrl, final Runnable apply)
	{
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, dp(10), 0, 0);
		if (thumbUrl != null)
		{
			ImageView thumb = new ImageView(getContext());
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumb.setClipToOutline(true);
			GradientDrawable tbg = new GradientDrawable();
			tbg.setCornerRadius(dp(pro ? 8 : 12));
			tbg.setColor(pal.s3);
			thumb.setBackground(tbg);
			int tsz = dp(pro ? 40 : 64);
			// Free: the cover is blurred (or loaded tiny before Android 12)
			// under a lock badge.
			FrameLayout wrap = new FrameLayout(getContext());
			wrap.addView(thumb, new FrameLayout.LayoutParams(tsz, tsz));
			if (!pro)
			{
				// RenderEffect blur needs API 31. Older devices get a 10×10 load instead, which
				// scales up to a blurry thumbnail.
				if (Build.VERSION.SDK_INT >= 31) thumb.setRenderEffect(
						RenderEffect.createBlurEffect(dp(9), dp(9), Shader.TileMode.CLAMP));
				ImageView badge = new ImageView(getContext());
				badge.setImageResource(R.drawable.ms_lock);
				badge.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
				GradientDrawable bb = new GradientDrawable();
				bb.setShape(GradientDrawable.OVAL);
				bb.setColor(0x66000000);
				badge.setBackground(bb);
				int p = dp(6);
				badge.setPadding(p, p, p, p);
				wrap.addView(badge, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
			}
			LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(tsz, tsz);
			tlp.setMarginEnd(dp(12));
			row.addView(wrap, tlp);
			try
			{
				RequestBuilder<Drawable> rb = Glide.with(getContext()).load(thumbUrl);
				if (!pro && Build.VERSION.SDK_INT < 31) rb = rb.override(10, 10);
				rb.into(thumb);
			}
			catch (Exception ignored) { }
		}
		LinearLayout col = new LinearLayout(getContext());
		col.setOrientation(LinearLayout.VERTICAL);
		TextView l = new TextView(getContext());
		l.setText(label);
		l.setTextSize(11);
		l.setAllCaps(true);
		l.setLetterSpacing(0.06f);
		l.setTextColor(pal.fg3);
		TextView v = new TextView(getContext());
		v.setText(value);
		v.setTextSize(14);
		v.setTextColor(pal.fg);
		v.setMaxLines(pro ? 2 : 3);
		v.setEllipsize(TextUtils.TruncateAt.END);
		col.addView(l);
		col.addView(v);
		row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		rows.addView(row);
		// Free rows have no apply button and return null, so the caller's appliers list holds
		// nulls. The apply-all loop skips them.
		if (!pro) return null;
		TextView btn = new TextView(getContext());
		btn.setText(R.string.meta_autofill_apply);
		btn.setTextSize(13);
		btn.setTypeface(btn.getTypeface(), android.graphics.Typeface.BOLD);
		btn.setTextColor(0xFF22D3EE);
		btn.setGravity(Gravity.CENTER);
		btn.setMinWidth(dp(64));
		btn.setPadding(dp(12), dp(7), dp(12), dp(7));
		GradientDrawable b = new GradientDrawable();
		b.setCornerRadius(999f);
		b.setColor(pal.s3);
		btn.setBackground(b);
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		blp.setMarginStart(dp(10));
		row.addView(btn, blp);
		btn.setOnClickListener(x -> {
			// The button disables itself after one apply, so a second tap or apply-all does not
			// rerun the action.
			if (!btn.isEnabled()) return;
			apply.run();
			btn.setEnabled(false);
			btn.setText(R.string.meta_autofill_applied);
			btn.setTextColor(pal.fg3);
		});
		return () -> { if (btn.isEnabled()) btn.performClick(); };
	}

	/** Old → new diff, the old struck through, so the user sees what changes
	 * before applying. Pro-only (free copy is {@link #teaser}). */
	private static CharSequence suggestionText(String old, String now, DesignPalette pal)
	{
		SpannableStringBuilder b = new SpannableStringBuilder();
		if (old != null && !old.isEmpty())
		{
			b.append(old);
			b.setSpan(new StrikethroughSpan(), 0, b.length(), 0);
			b.setSpan(new ForegroundColorSpan(pal.fg3), 0, b.length(), 0);
			b.append("  →  ");
		}
		int s = b.length();
		b.append(now);
		b.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), s, b.length(), 0);
		return b;
	}

	/** The free version of the above: old value still struck through, the new
	 * value replaced by lock dots sized to its length. */
	private CharSequence teaser(String old, String now, DesignPalette pal)
	{
		SpannableStringBuilder b = new SpannableStringBuilder();
		if (old != null && !old.isEmpty())
		{
			b.append(old);
			b.setSpan(new StrikethroughSpan(), 0, b.length(), 0);
			b.setSpan(new ForegroundColorSpan(pal.fg3), 0, b.length(), 0);
			b.append("  →  ");
		}
		int s = b.length();
		// The number of lock dots follows the hidden value's length, clamped to 4–28, with 8 for
		// an empty value. Example: a 40-char title gives 28 dots, and "Abba" gives 4.
		int n = (now == null || now.isEmpty()) ? 8 : Math.max(4, Math.min(now.length(), 28));
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < n; i++) dots.append('•');
		b.append(dots);
		b.setSpan(new LockedSpan(
				pal.dark ? 0x40E8B84A : 0x33B07A12,
				pal.dark ? 0xFFF5D78E : 0xFF9A6A0C,
				dp(6)), s, b.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return b;
	}

	private static CharSequence masked(DesignPalette pal)
	{
		SpannableString string = new SpannableString("••••••••");
		string.setSpan(new ForegroundColorSpan(pal.fg3), 0, string.length(), 0);
		return string;
	}

	/** Rounded pill with a padlock glyph, drawn in place of the masked value. */
	private static final class LockedSpan extends ReplacementSpan
	{
		private final int fill, ink;
		private final float radius;
		LockedSpan(int fill, int ink, float radius)
		{
			this.fill = fill;
			this.ink = ink;
			this.radius = radius;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			// The dot-count width, clamped so a long value can't span the whole column.
			float w = paint.measureText(text, start, end);
			if (fm != null) paint.getFontMetricsInt(fm);
			// The pill width is the dots' measured width clamped to 3–14 text sizes. Example: at
			// 14 px text, the width is kept within 42–196 px.
			return Math.round(Math.max(paint.getTextSize() * 3f, Math.min(w, paint.getTextSize() * 14f)));
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
		{
			// The same getSize is used, so the drawn pill matches the space reserved for it.
			int w = getSize(paint, text, start, end, null);
			float h = paint.getTextSize() * 1.05f;
			// Centre the pill slightly above the baseline.
			float cy = y - paint.getTextSize() * 0.35f;
			// The shared Paint's color, stroke and style are saved and restored afterwards, so
			// text drawn after this span is not affected.
			int oldColor = paint.getColor();
			float oldStroke = paint.getStrokeWidth();
			Paint.Style oldStyle = paint.getStyle();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fill);
			canvas.drawRoundRect(new RectF(x, cy - h / 2f, x + w, cy + h / 2f), radius, radius, paint);
			paint.setColor(ink);
			float s = h * 0.42f, cx = x + h * 0.45f;
			RectF body = new RectF(cx, cy - s * 0.15f, cx + s, cy + s * 0.65f);
			canvas.drawRoundRect(body, s * 0.18f, s * 0.18f, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1.5f, s * 0.16f));
			// The upper half arc, from 180° sweeping 180°, forms the padlock shackle above the
			// body.
			canvas.drawArc(new RectF(cx + s * 0.18f, cy - s * 0.62f, cx + s * 0.82f, cy + s * 0.05f), 180f, 180f, false, paint);
			paint.setStyle(oldStyle);
			paint.setStrokeWidth(oldStroke);
			paint.setColor(oldColor);
		}
	}

	private String fieldLabel(String f)
	{
		int res = "title".equals(f) ? R.string.meta_label_title
				: "artist".equals(f) ? R.string.meta_label_artist
				: "album".equals(f) ? R.string.meta_label_album
				: R.string.meta_label_genre;
		return getContext().getString(res);
	}

	private boolean hasCover()
	{
		try
		{
			Object art = mSong.getAlbumArtForDisplay(false);
			// An Integer result is a drawable resource, not a file, so it counts as no cover.
			if (art == null || (art instanceof Integer)) return false;
			// getAlbumArtForDisplay returns the placeholder for a file with no art.
			String def = MusicService.localDataBase.getString("default_image");
			// Art equal to the stored default image is the placeholder, so it counts as no cover.
			// With no default stored, any art counts.
			return def == null || def.length() <= 0 || !def.equals(String.valueOf(art));
		}
		catch (Exception e) { return true; } // unknown → don't offer
	}

	/** Downloads the suggested cover (same op as the manual URL field) and
	 * applies it through the one artwork path. */
	private void applySuggestedCover(final String url)
	{
		final Song song = mSong;
		if (song == null) return;
		// A URL ending in jpg or jpeg gets the non-PNG file name; anything else passes true, the
		// same rule as searchAlbumArtFromUserURL.
		String name = SongsMetaDataHelper.generateAlbumArtFileName(song, !(url.endsWith("jpg") || url.endsWith("jpeg")));
		final Context ctx = getContext().getApplicationContext();
		final Handler main = new Handler(Looper.getMainLooper());
		progressBar.setVisibility(View.VISIBLE);
		ThreadPoolManager.getThreadPoolManager().runTask(() -> {
			final String path = StorageHelper.saveOnlineImageToStorage(ctx, url, name);
			main.post(() -> {
				// This path runs only when the sheet still shows the same song and is attached, so
				// the open form's cover and chips are updated.
				if (mSong == song && isAttachedToWindow())
				{
					newArtworkFromLocalOrNetwork(path);
					return;
				}
				// The sheet was closed or rebound before the download landed:
				// still persist the art to the track itself, skipping only the
				// open sheet's image.
				if (path == null || path.length() == 0) return;
				try
				{
					// Null tag and audio file: the closed sheet's jaudiotagger objects are not
					// used for a track it no longer shows.
					SongsMetaDataHelper.saveAlbumArtToSong(ctx, song, path, null, null);
					// The per-song art map is rebuilt unless an album search is running and the
					// map already exists. The same rule is used in newArtworkFromLocalOrNetwork.
					if (SongsMetaDataHelper.albumArtPerSong == null || !Constants.searchingAlbums)
						SongsMetaDataHelper.albumArtPerSong = new HashMap<>();
					SongsMetaDataHelper.albumArtPerSong.put(song.getId(), path);
					SongsMetaDataHelper.songsAlbumArtSaveToDbTask(ctx, path, false);
					// The adapter refresh is skipped when the context is not Main, since the cast
					// would fail.
					if (getContext() instanceof Main)
						PlayerUiHelper.notifyAllAdaptersAlbumRefresh(new WeakReference<>((Main) getContext()));
				}
				catch (Exception e) { e.printStackTrace(); }
			});
		});
	}

	/**
	 * The save is the single writer of the cached artist photo/bio — the cards
	 * only armed these flags. The fetch only runs for extras that are still
	 * missing.
	 */
	private void fetchArtistExtrasOnSave()
	{
		try
		{
			// The fetch runs only when an applied artist card armed at least one flag.
			if (!(autoFillArtistArt || autoFillArtistBio)) return;
			// Backstop: only entitled users fetch.
			if (!Constants.isProEntitled()) return;
			final String artist = text(artistMeta);
			// A junk value such as "Unknown Artist" is never used as a fetch key.
			if (PulseCommunity.junkArtist(artist)) return;
			final Context ctx = getContext().getApplicationContext();
			final boolean wantArt = autoFillArtistArt, wantBio = autoFillArtistBio;
			ThreadPoolManager.getThreadPoolManager().runTask(() -> {
				// Missing extras are re-checked on the worker thread at save time, so anything
				// cached since the card was shown is not fetched twice.
				final boolean[] missing = ArtistArtFetcher.missingArtistExtras(ctx, artist);
				if (wantBio && missing[1]) ArtistArtFetcher.getArtistBio(ctx, artist);
				if (wantArt && missing[0]) ArtistArtFetcher.fetchSingleArtistArtOnline(ctx, artist, null);
			});
		}
		catch (Exception e) { e.printStackTrace(); }
		finally
		{
			// One shot per suggestion: a later save must not re-download.
			autoFillArtistBio = autoFillArtistArt = false;
		}
	}

	private static String text(EditText e)
	{
		return e.getText() == null ? "" : e.getText().toString().trim();
	}

	private static String str(JSONObject o, String k)
	{
		// JSON null and missing keys become "", so the diff and the https check never see null.
		return o == null || o.isNull(k) ? "" : o.optString(k, "").trim();
	}

	private int dp(int v)
	{
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	/** Re-paints the view with the current design palette. */
	private void applyAdaptiveColors()
	{
		try
		{
			DesignPalette p = Design.palette();
			findViewById(R.id.extra_view_ll).setBackgroundColor(p.sheet);
			((TextView) findViewById(R.id.header_title)).setTextColor(p.fg);
			// Close pill: icon in the theme fg on a faint surface.
			ImageView closeBtn = findViewById(R.id.meta_close);
			closeBtn.setColorFilter(p.fg);
			tintSurface(closeBtn, p.dark ? 0x1AFFFFFF : 0x14000000);
			for (int id : new int[]{ R.id.meta_details, R.id.song_path, R.id.base_hz_selected })
				tintSurface(findViewById(id), p.s2);
			tintSurface((View) songLyricsView.getParent(), p.s2);
			tintSurface((View) downloadAlbum.getParent(), p.s2);
			tintSurface(downloadAlbum, p.s3);
			tintSurface(coverURL, p.dark ? 0x30000000 : 0x0F000000);
			downloadAlbum.setTextColor(p.fg);
			TextViewCompat.setCompoundDrawableTintList(downloadAlbum,
				ColorStateList.valueOf(p.fg));
			ExtraViewThemeHandler.applyButtonGroupTheming(cancel, null, ok);
			songPath.setTextColor(p.fg2);
			TextView hz = (TextView) baseHzSelected;
			hz.setTextColor(p.fg);
			TextViewCompat.setCompoundDrawableTintList(hz, ColorStateList.valueOf(p.fg3));
			styleTree(findViewById(R.id.meta_content), p);
			for (EditText e : new EditText[]{titleMeta, artistMeta, albumMeta, genreMeta, trackNumberMeta, coverURL})
			{
				e.setTextColor(p.fg);
				e.setHintTextColor(p.fg3);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "applyAdaptiveColors", e);
		}
	}

	private static void tintSurface(View v, int color)
	{
		if (v != null && v.getBackground() != null)
		{
			// mutate() keeps the tint from reaching other views that share the same background
			// drawable.
			v.setBackground(v.getBackground().mutate());
			v.getBackground().setTint(color);
		}
	}

	/** Walks the layout and colors plain labels (small ones quieter) and
	 * id-less dividers. The chip row, the auto-fill slot, edit fields, buttons
	 * and views with ids keep their own styling. */
	private void styleTree(View v, DesignPalette p)
	{
		if (v instanceof ViewGroup)
		{
			// Don't recurse into the chip row or the auto-fill slot.
			if (v.getId() == R.id.meta_chips || v.getId() == R.id.meta_autofill_slot) return;
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) styleTree(((ViewGroup) v).getChildAt(i), p);
			return;
		}
		if (v instanceof EditText) return;
		// Only id-less plain TextViews are recolored; buttons, edit fields and views with ids keep
		// their own style.
		if (v instanceof TextView && !(v instanceof Button) && v.getId() == View.NO_ID)
		{
			TextView tv = (TextView) v;
			// Text at or below 11.5 sp gets the quieter fg3.
			tv.setTextColor(tv.getTextSize() <= getResources().getDisplayMetrics().scaledDensity * 11.5f
					? p.fg3 : p.fg2);
		}
		else if (v.getId() == View.NO_ID && v.getClass() == View.class)
		{
			/* Plain id-less Views are decorative dividers. */
			v.setBackgroundColor(p.line);
		}
	}

	// ---------------------------------- Album-hero header -----------------------------
	//
	// Mirrors the edited TITLE / ARTIST / ALBUM fields so the header previews an
	// unsaved edit before SAVE persists it.

	/** Refreshes the hero text whenever one of the three meta fields changes. */
	private void bindHero()
	{
		TextWatcher w = new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
			@Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
			@Override public void afterTextChanged(Editable s) { refreshHero(); }
		};
		titleMeta.addTextChangedListener(w);
		artistMeta.addTextChangedListener(w);
		albumMeta.addTextChangedListener(w);
	}

	private void refreshHero()
	{
		try
		{
			String t = titleMeta.getText().toString().trim();
			String a = artistMeta.getText().toString().trim();
			String al = albumMeta.getText().toString().trim();
			TextView ht = findViewById(R.id.meta_hero_title);
			// An emptied title falls back to the song's title, so the header never goes blank.
			ht.setText(t.isEmpty() && mSong != null ? mSong.getTitle() : t);
			boolean artist = !PulseCommunity.junkArtist(a);
			boolean album = !al.isEmpty() && !PulseCommunity.junkArtist(al);
			TextView subView = findViewById(R.id.meta_hero_sub);
			// The sub-line shows artist and album, or just one of them, or nothing when both are
			// junk.
			subView.setText(artist && album ? a + " · " + al : (artist ? a : (album ? al : "")));
		}
		catch(Exception ignored) { }
	}

	/** Show the value only when present, so an empty tech member never paints a
	 * hollow box. */
	private static void chip(TextView chip, String value)
	{
		// The literal "null" counts as empty, because some metadata values arrive as that string.
		boolean has = value != null && !value.trim().isEmpty() && !"null".equals(value.trim());
		chip.setText(has ? value.trim() : "");
		chip.setVisibility(has ? VISIBLE : GONE);
	}
}
