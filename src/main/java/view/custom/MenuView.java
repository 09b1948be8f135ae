/*
 * Builds a slide-out settings menu as a RelativeLayout that inflates R.layout.view_menu, finds its
 * rows, and ties each row either to a preference stored in MusicService.localDataBase or to an
 * action on the hosting Main, the music service or an AlertHelper dialog. Construction runs init,
 * which loads two thumbnails with Glide and then calls initColors, initMainHeaders, setOnClicks,
 * userDonated, configPro and initCast in that order inside one try block. Most toggles read the
 * stored value, flip it, write it back and then ask the dependent screen to refresh. Static fields
 * from Constants, such as proActivated, subscriptionActivated, whichPitch, isScanning and the
 * primary colours, are read and written here and shared with the rest of the app.
 * setExtraViewContainer has to be called before the timer, folder and subscription rows can open
 * their views.
 */
package view.custom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.lang.ref.WeakReference;

import managers.UI.AlertHelper;
import managers.UI.PlayerUiHelper;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;
import managers.other.ShareHelper;
import managers.pulse.AccountSignIn;
import managers.pulse.PulseIdentity;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.SignInPopupState;

import view.containers.ExtraViewContainer;

import static objects.Constants.currentlySelectedPlayList;
import static objects.Constants.isKeepScreen;
import static objects.Constants.isScanning;
import static objects.Constants.primaryBottomColor;
import static objects.Constants.primaryColor;
import static objects.Constants.primaryWidgetColor;
import static objects.Constants.proActivated;
import static objects.Constants.searchingAlbums;
import static objects.Constants.selectedSongToPlay;
import static objects.Constants.subscriptionActivated;
import static objects.Constants.whichPitch;

/**
 * Many handlers cast getContext() to Main to close the sliding menu layer or reach its pages. The
 * view therefore has to be inflated with a Main context, or those clicks throw ClassCastException.
 */
public class MenuView extends RelativeLayout {

    /**
     * Holds the fully qualified class name and is the tag for every Log call in this class.
     */
    private String TAG = MenuView.class.getName();

    /**
     * The outer card and its inner layout are public, so code outside this class can reach the
     * menu's root containers directly.
     */
    public CardView menuContainer;
    public LinearLayout menuInnerContainer;
    private ImageView powered, closeMenu;
    private TextView signIn, more, share, rate, pitchTextTip, designHeaderLabel,
            bypassIndicatorTextTip, themeHeaderLabel, filesHeaderLabel, playbackHeaderLabel, generalHeaderLabel, radioHeaderLabel, castHeaderLabel,
            themeText, adaptiveColors, albumsSearch, pitchText, donationText, sortedByText,
            sortByText, radioSortByText, radioSortedByText, visualiserText, adRemovalText;
    /**
     * Inner containers of the seven collapsible sections. initMainHeaders makes sure that at most
     * one of them is visible after any header click.
     */
    private LinearLayout designHeaderInnerContainer, themeHeaderInnerContainer, filesHeaderInnerContainer, playbackHeaderInnerContainer,
            generalHeaderInnerContainer, radioHeaderInnerContainer, castHeaderInnerContainer;
    /**
     * Most of these switches' handlers flip the stored preference instead of reading isChecked.
     * altPlaylistsSwitch is the one that stores its own checked state.
     */
    private SwitchCompat voteIndicatorSwitch, fadeInOutSwitch, artistArtSearchSwitch, stickySwitch, landscapeSwitch, earphonesSwitch,
                            staggeredGridSwitch, keepScreenSwitch, altPlaylistsSwitch, watchMediaSwitch, filterSwitch,
                            bypassIndicatorSwitch, lockScreenSwitch, lockScreenAltSwitch;
    /**
     * These public switches are synced and wired in setOnClicks and setSupportedDevice.
     */
    public SwitchCompat recentSwitch, supportedSwitch, supportedSampleRate, pureLoveSwitch;
    private LinearLayout backupContainer, timerContainer, scrollSongContainer, bufferContainer, pitchContainer, visualiserContainer, radioSortContainer,
                            staggeredContainer, scanMusicContainer, fadeContainer, supportedContainer,
                            themeContainer, colorContainer, radioBufferContainer, bottomColorContainer, widgetColorContainer, backImageContainer,
                            defaultImageContainer, castActivateContainer, removeAdContainer, sortContainer, foldersContainer, pureLoveContainer, privacyContainer,
                            exitContainer, castDevicesContainer;
    /**
     * Shown only to paying users who have not dismissed it; userDonated decides this.
     */
    private CardView donationContainer;
    private SwitchCompat scrollSongSwitch, showSongArtSwitch, showArtistsGridSwitch, showAlbumsGridSwitch;
    private TextView castingTipText;
    private ImageView themeImage, donationDismiss;
    /**
     * These badges mark locked features. configPro sets only their visibility and click listeners.
     */
    private ProLabelView castProText, pureLoveProText, radioProText;
    public SwitchCompat favouriteRadioSwitch, recentRadioSwitch;
    /**
     * Stays null until setExtraViewContainer is called. While it is null, the timer, folder and
     * badge clicks skip opening their views.
     */
    private ExtraViewContainer extraViewContainer;
    /**
     * Loaded in init with Glide. They are also handed to the AlertHelper dialogs that change the
     * background and default images.
     */
    public ImageView defaultImageThumb, backImageThumb;

    /**
     * All three constructors pass their arguments to RelativeLayout and then run init, so the menu
     * behaves the same whether it is built from XML or in code.
     */
    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MenuView(Context context) {
        super(context);
        init();
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The order matters. Every child must be found before the Glide loads and before any setup
     * step touches it, because later steps dereference these fields without null checks.
     */
    private void init() {
        // Inflating with this as the parent attaches the layout's views as children of this view,
        // which lets the findViewById calls below resolve them.
        inflate(getContext(), R.layout.view_menu, this);
        menuContainer = (CardView) findViewById(R.id.menu_container);
        menuInnerContainer = (LinearLayout) findViewById(R.id.menu_inner_container);
        powered = (ImageView) findViewById(R.id.powered_by);
        closeMenu = (ImageView) findViewById(R.id.close_menu);
        signIn = (TextView) findViewById(R.id.sign_in);
        share = (TextView) findViewById(R.id.share);
        rate = (TextView)findViewById(R.id.rate);
        more = (TextView) findViewById(R.id.more);
        designHeaderLabel = (TextView) findViewById(R.id.design_header_label);
        designHeaderInnerContainer = (LinearLayout) findViewById(R.id.design_header_inner_container);
        themeHeaderLabel = (TextView) findViewById(R.id.theme_header_label);
        themeHeaderInnerContainer = (LinearLayout) findViewById(R.id.theme_header_inner_container);
        filesHeaderLabel = (TextView) findViewById(R.id.files_header_label);
        filesHeaderInnerContainer =(LinearLayout) findViewById(R.id.files_header_inner_container);
        playbackHeaderLabel = (TextView) findViewById(R.id.playback_header_label);
        playbackHeaderInnerContainer = (LinearLayout) findViewById(R.id.playback_header_inner_container);
        generalHeaderLabel = (TextView) findViewById(R.id.general_header_label);
        generalHeaderInnerContainer = (LinearLayout) findViewById(R.id.general_header_inner_container);
        radioHeaderLabel = (TextView) findViewById(R.id.radio_header_label);
        radioHeaderInnerContainer = (LinearLayout) findViewById(R.id.radio_header_inner_container);
        castHeaderLabel = (TextView) findViewById(R.id.cast_header_label);
        castHeaderInnerContainer = (LinearLayout) findViewById(R.id.cast_header_inner_container);
        bypassIndicatorSwitch = (SwitchCompat) findViewById(R.id.bypass_indicator_text);
        bypassIndicatorTextTip = (TextView) findViewById(R.id.bypass_indicator_tip);
        voteIndicatorSwitch = (SwitchCompat) findViewById(R.id.vote_indicator_text);
        recentSwitch = (SwitchCompat) findViewById(R.id.recent_text);
        favouriteRadioSwitch = (SwitchCompat) findViewById(R.id.radio_favourites_text);
        recentRadioSwitch = (SwitchCompat) findViewById(R.id.radio_recent_text);
        showSongArtSwitch = (SwitchCompat) findViewById(R.id.show_song_album_text);
        showArtistsGridSwitch = (SwitchCompat) findViewById(R.id.artists_list_grid_text);
        showAlbumsGridSwitch = (SwitchCompat) findViewById(R.id.albums_list_grid_text);
        staggeredContainer = (LinearLayout) findViewById(R.id.staggered_ll);
        staggeredGridSwitch = (SwitchCompat) findViewById(R.id.staggered_text);
        scrollSongContainer = (LinearLayout) findViewById(R.id.scroll_song_playlist);
        scrollSongSwitch = (SwitchCompat) findViewById(R.id.scroll_song_text);
        visualiserContainer = (LinearLayout) findViewById(R.id.visualizer_ll);
        visualiserText = (TextView) findViewById(R.id.visualizer_text);
        themeContainer = (LinearLayout) findViewById(R.id.theme_ll);
        themeImage = (ImageView) findViewById(R.id.themeImage);
        themeText = (TextView)findViewById(R.id.themeText);
        adaptiveColors = (TextView) findViewById(R.id.adaptive_color_text);
        colorContainer = (LinearLayout) findViewById(R.id.color_ll);
        bottomColorContainer = (LinearLayout) findViewById(R.id.bottom_color_ll);
        widgetColorContainer = (LinearLayout) findViewById(R.id.widget_color_ll);
        backImageContainer = (LinearLayout) findViewById(R.id.back_image_ll);
        defaultImageContainer = (LinearLayout) findViewById(R.id.default_image_ll);
        backImageThumb = (ImageView) findViewById(R.id.back_image_thumb);
        defaultImageThumb = (ImageView) findViewById(R.id.default_image_thumb);
        sortContainer = (LinearLayout) findViewById(R.id.sort_ll);
        altPlaylistsSwitch = (SwitchCompat) findViewById(R.id.alt_playlists);
        artistArtSearchSwitch = (SwitchCompat) findViewById(R.id.artist_art_search_text);
        filterSwitch = (SwitchCompat) findViewById(R.id.filter_text);
        watchMediaSwitch = (SwitchCompat) findViewById(R.id.watch_music);
        foldersContainer = (LinearLayout) findViewById(R.id.folders_ll);
        scanMusicContainer = (LinearLayout) findViewById(R.id.scan_music_ll);
        stickySwitch = (SwitchCompat) findViewById(R.id.sticky);
        keepScreenSwitch = (SwitchCompat) findViewById(R.id.keep_screen);
        backupContainer = (LinearLayout) findViewById(R.id.backup_ll);
        timerContainer = (LinearLayout) findViewById(R.id.timer_ll);
        bufferContainer = (LinearLayout) findViewById(R.id.buffer_ll);
        pitchContainer = (LinearLayout) findViewById(R.id.pitch_ll);
        fadeContainer = (LinearLayout) findViewById(R.id.fade_ll);
        pitchText = (TextView) findViewById(R.id.pitch_text);
        pitchTextTip = (TextView) findViewById(R.id.pitch_text_tip);
        fadeInOutSwitch = (SwitchCompat) findViewById(R.id.fade);
        supportedContainer = (LinearLayout) findViewById(R.id.supported_ll);
        supportedSwitch = (SwitchCompat) findViewById(R.id.supported_switch);
        supportedSampleRate = (SwitchCompat) findViewById(R.id.sample_rate_switch);
        landscapeSwitch = (SwitchCompat) findViewById(R.id.landscape_text);
        lockScreenSwitch = (SwitchCompat) findViewById(R.id.lockscreen_text);
        lockScreenAltSwitch = (SwitchCompat) findViewById(R.id.lockscreen_alt_text);
        earphonesSwitch = (SwitchCompat) findViewById(R.id.earphones);
        albumsSearch = (TextView) findViewById(R.id.album_search);
        donationText = (TextView) findViewById(R.id.donation_title);
        donationContainer = (CardView) findViewById(R.id.donation_ll);
        radioSortContainer = (LinearLayout) findViewById(R.id.radio_sort_ll);
        radioBufferContainer = (LinearLayout) findViewById(R.id.radio_buffer_ll);
        castActivateContainer = (LinearLayout) findViewById(R.id.cast_activate_ll);
        castDevicesContainer = (LinearLayout) findViewById(R.id.cast_devices_ll);
        sortByText = (TextView) findViewById(R.id.sort_by);
        sortedByText = (TextView) findViewById(R.id.sorted_by);
        radioSortByText = (TextView) findViewById(R.id.radio_sort_by);
        radioSortedByText = (TextView) findViewById(R.id.radio_sorted_by);
        castingTipText = (TextView) findViewById(R.id.casting_tip);
        adRemovalText = (TextView) findViewById(R.id.remove_ad_button);
        donationDismiss = (ImageView) findViewById(R.id.donation_dismiss);
        removeAdContainer = (LinearLayout) findViewById(R.id.remove_ad_ll);
        privacyContainer = (LinearLayout) findViewById(R.id.privacy_ll);
        exitContainer = (LinearLayout) findViewById(R.id.exit_ll);
        pureLoveContainer = (LinearLayout) findViewById(R.id.switch_tune_ll);
        pureLoveSwitch = (SwitchCompat) findViewById(R.id.switch_tune);
        pureLoveProText = (ProLabelView) findViewById(R.id.switch_pro);
        radioProText = (ProLabelView) findViewById(R.id.radio_pro);
        castProText = (ProLabelView) findViewById(R.id.cast_pro);

        // Each image load has its own try block. A failure reading the store or loading one image
        // therefore does not stop the other load or the rest of init.
        try {
            // Only a non-null, non-empty stored path is loaded. Otherwise the thumbnail keeps
            // whatever image the layout gives it.
            if (MusicService.localDataBase.getString("background_image") != null &&
                    MusicService.localDataBase.getString("background_image").length() > 0) {
                // A signature built from the current time gives Glide a new cache key on every
                // load. A replaced image at the same path is therefore fetched again rather than
                // served from cache. A failed load shows the platform gallery icon.
                Glide.with(getContext()).load(MusicService.localDataBase.getString("background_image")).
                        error(android.R.drawable.ic_menu_gallery).signature(new ObjectKey(System.currentTimeMillis())).into(backImageThumb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (MusicService.localDataBase.getString("default_image") != null &&
                    MusicService.localDataBase.getString("default_image").length() > 0) {
                // Follows the same pattern as the background thumbnail, with a fresh cache key on
                // each load. The fallback on error is R.drawable.default_thumb.
                Glide.with(getContext())
                        .load(MusicService.localDataBase.getString("default_image"))
                        .error(R.drawable.default_thumb)
                        .signature(new ObjectKey(System.currentTimeMillis()))
                        .into(defaultImageThumb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One try block covers all remaining setup, so an exception in one step skips every step
        // after it. For example, if setOnClicks throws halfway, later listeners stay unattached
        // and userDonated, configPro and initCast never run.
        try {
            // On Android 10 (Q) and newer, the backup and restore row is removed from the menu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                backupContainer.setVisibility(GONE);
            }

            // The design and files headers are forced visible here, whatever visibility the layout
            // gives them.
            designHeaderLabel.setVisibility(VISIBLE);
            filesHeaderLabel.setVisibility(VISIBLE);

            // initColors catches its own exceptions, so a problem tinting the swatches cannot stop
            // the steps that follow.
            initColors();
            initMainHeaders();
            setOnClicks();
            userDonated();
            configPro();
            initCast();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the seven section headers behave as an accordion: each header toggles its own section
     * and collapses the rest.
     */
    private void initMainHeaders() {
        // Clicking a header whose section is open closes it. Otherwise the click opens that
        // section and hides the other six, so at most one section is open afterwards. The six
        // listeners below follow the same rule.
        designHeaderLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (designHeaderInnerContainer.getVisibility()== View.VISIBLE) {
                    designHeaderInnerContainer.setVisibility(View.GONE);
                } else {
                    designHeaderInnerContainer.setVisibility(View.VISIBLE);
                    themeHeaderInnerContainer.setVisibility(View.GONE);
                    filesHeaderInnerContainer.setVisibility(View.GONE);
                    playbackHeaderInnerContainer.setVisibility(View.GONE);
                    generalHeaderInnerContainer.setVisibility(View.GONE);
                    radioHeaderInnerContainer.setVisibility(View.GONE);
                    castHeaderInnerContainer.setVisibility(View.GONE);
                }
            }
        });

        themeHeaderLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (themeHeaderInnerContainer.getVisibility()== View.VISIBLE) {
                    themeHeaderInnerContainer.setVisibility(View.GONE);
                } else {
                    themeHeaderInnerContainer.setVisibility(View.VISIBLE);
                    designHeaderInnerContainer.setVisibility(View.GONE);
                    filesHeaderInnerContainer.setVisibility(View.GONE);
                    playbackHeaderInnerContainer.setVisibility(View.GONE);
                    generalHeaderInnerContainer.setVisibility(View.GONE);
                    radioHeaderInnerContainer.setVisibility(View.GONE);
                    castHeaderInnerContainer.setVisibility(View.GONE);
                }
            }
        });

        filesHeaderLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filesHeaderInnerContainer.getVisibility()== View.VISIBLE) {
                    filesHeaderInnerContainer.setVisibility(View.GONE);
                } else {
                    filesHeaderInnerContainer.setVisibility(View.VISIBLE);
                    designHeaderInnerContainer.setVisibility(View.GONE);
                    themeHeaderInnerContainer.setVisibility(View.GONE);
                    playbackHeaderInnerContainer.setVisibility(View.GONE);
                    generalHeaderInnerContainer.setVisibility(View.GONE);
                    radioHeaderInnerContainer.setVisibility(View.GONE);
                    castHeaderInnerContainer.setVisibility(View.GONE);
                }
            }
        });

        playbackHeaderLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackHeaderInnerContainer.getVisibility()== View.VISIBLE) {
                    playbackHeaderInnerContainer.setVisibility(View.GONE);
                } else {
                    playbackHeaderInnerContainer.setVisibility(View.VISIBLE);
                    designHeaderInnerContainer.setVisibility(View.GONE);
                    themeHeaderInnerContainer.setVisibility(View.GONE);
                    filesHeaderInnerContainer.setVisibility(View.GONE);
                    generalHeaderInnerContainer.setVisibility(View.GONE);
                    radioHeaderInnerContainer.setVisibility(View.GONE);
                    castHeaderInnerContainer.setVisibility(View.GONE);
                }
            }
        });

        generalHeaderLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (generalHeaderInnerContainer.getVisibility()== View.VISIBLE) {
                    generalHeaderInnerContainer.setVisibility(View.GONE);
                } else {
                    generalHeaderInnerContainer.setVisibility(View.VISIBLE);
                    designHeaderInnerContainer.setVisibility(View.GONE);
                    themeHeaderInnerContainer.setVisibility(View.GONE);
                    filesHeaderInnerContainer.setVisibility(View.GONE);
                    playbackHeaderInnerContainer.setVisibility(View.GONE);
                    radioHeaderInnerContainer.setVisibility(View.GONE);
                    castHeaderInnerContainer.setVisibility(View.GONE);
                }
            }
        });

        radioHeaderLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioHeaderInnerContainer.getVisibility()== View.VISIBLE) {
                    radioHeaderInnerContainer.setVisibility(View.GONE);
                } else {
                    radioHeaderInnerContainer.setVisibility(View.VISIBLE);
                    designHeaderInnerContainer.setVisibility(View.GONE);
                    themeHeaderInnerContainer.setVisibility(View.GONE);
                    filesHeaderInnerContainer.setVisibility(View.GONE);
                    playbackHeaderInnerContainer.setVisibility(View.GONE);
                    generalHeaderInnerContainer.setVisibility(View.GONE);
                    castHeaderInnerContainer.setVisibility(View.GONE);
                }
            }
        });

        // The cast header hides the other six before showing its own section. Each call only sets
        // visibility, so the end state matches the other headers.
        castHeaderLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (castHeaderInnerContainer.getVisibility()== View.VISIBLE) {
                    castHeaderInnerContainer.setVisibility(View.GONE);
                } else {
                    radioHeaderInnerContainer.setVisibility(View.GONE);
                    designHeaderInnerContainer.setVisibility(View.GONE);
                    themeHeaderInnerContainer.setVisibility(View.GONE);
                    filesHeaderInnerContainer.setVisibility(View.GONE);
                    playbackHeaderInnerContainer.setVisibility(View.GONE);
                    generalHeaderInnerContainer.setVisibility(View.GONE);
                    castHeaderInnerContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // configure onClicks for layout
    private void setOnClicks() {

        Log.d(TAG, "setOnClicks");

        // Opens a web page with a VIEW intent. Any failure to launch is printed and ignored, and
        // the menu layer closes either way.
        powered.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://studio.example/"));
                    getContext().startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((Main) getContext()).slidingMenuLayer.closeLayer(true);
            }
        });

        closeMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main) getContext()).slidingMenuLayer.closeLayer(true);
            }
        });

        // The label is refreshed before the listener is attached, so the menu starts out showing
        // the current sign-in state.
        refreshSignInLabel();
        // Closes the menu first. The newsletter popup in SIGN_IN mode is shown only when the
        // context is an Activity. Errors from the popup are printed.
        signIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main)getContext()).slidingMenuLayer.closeLayer(true);
                try {
                    if (getContext() instanceof Activity) {
                        AlertHelper.showNewsletterPopup((Activity) getContext(),
                                AlertHelper.EmailCaptureMode.SIGN_IN);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the "more" dialog. Errors are printed so that a failing dialog does not crash the
        // click.
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlertHelper.showMoreDialog(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Builds the share subject and body from resource strings passed through
        // getStringByVersion. Example: with share_subject "Get", share_body "Try", app_name "App"
        // and share_url "U", the subject is "Get - App" and the body is "Try App : U".
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareUrl = getStringByVersion(R.string.share_url);

                // The app name comes from the R class of the com.art.colorparser package, not from
                // this app's R. The app_analytics_id string is passed along as well.
                ShareHelper.share(getContext(), (Main)getContext(), getStringByVersion(com.art.colorparser.R.string.app_name), getStringByVersion(R.string.app_analytics_id),
                        getStringByVersion(R.string.share_subject) + " - " + getStringByVersion(com.art.colorparser.R.string.app_name), getStringByVersion(R.string.share_body)
                                + " " + getStringByVersion(com.art.colorparser.R.string.app_name)
                                + " : " + shareUrl);
            }
        });

        rate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // scanForActivity unwraps the view's context to find the Activity the rate dialog
                // needs. It returns null if it finds none.
                AlertHelper.rateApp(scanForActivity(getContext()));
            }
        });

        // The dismissal is stored as hide_donation. userDonated reads that value when it runs, so
        // the card stays hidden across later menu builds.
        donationDismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.localDataBase.putBoolean("hide_donation", true);
                donationContainer.setVisibility(GONE);
            }
        });

        // Closes the menu and then asks whether to back up or restore. The cast to Main needs
        // scanForActivity to resolve to a Main.
        backupContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main)getContext()).slidingMenuLayer.closeLayer(true);
                AlertHelper.backupRestoreQuestion((Main)scanForActivity(getContext()));
            }
        });

        // The menu always closes. The countdown view opens only when an ExtraViewContainer has
        // been set.
        timerContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main)getContext()).slidingMenuLayer.closeLayer(true);
                if (extraViewContainer != null) {
                    extraViewContainer.initCountDownView(null);
                }
            }
        });

        // Syncs the switch with the stored value before the listener is attached. The handler
        // flips the stored value, so the two stay in step only if nothing else writes
        // scroll_to_song while the menu exists.
        if (MusicService.localDataBase.getBoolean("scroll_to_song") == true) {
            scrollSongSwitch.setChecked(true);
        } else {
            scrollSongSwitch.setChecked(false);
        }

        scrollSongSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("scroll_to_song") == true) {
                    MusicService.localDataBase.putBoolean("scroll_to_song", false);
                } else {
                    MusicService.localDataBase.putBoolean("scroll_to_song", true);
                }
            }
        });

        // visualiser_select 0 shows the small visualiser label, 1 the big one, and any other value
        // shows off. The pitch label gets a 15-pixel glow for 0 or 1 and no glow for off.
        if (MusicService.localDataBase.getInt("visualiser_select") == 0) {
            visualiserText.setText(getStringByVersion(R.string.selected_visualiser_small));
            pitchText.setShadowLayer(15, 0, 0, ContextCompat.getColor(getContext(), android.R.color.background_light));
        } else if (MusicService.localDataBase.getInt("visualiser_select") == 1) {
            visualiserText.setText(getStringByVersion(R.string.selected_visualiser_big));
            pitchText.setShadowLayer(15, 0, 0, ContextCompat.getColor(getContext(), android.R.color.background_light));
        } else {
            visualiserText.setText(getStringByVersion(R.string.selected_visualiser_off));
            pitchText.setShadowLayer(0, 0, 0, ContextCompat.getColor(getContext(), android.R.color.background_light));
        }

        // Each click cycles the mode from 0 to 1 to 2 and back to 0, updating the label and the
        // pitch label's shadow. A stored value outside 0 to 2 displays as off, and the next click
        // sets it to 0.
        visualiserContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MusicService.localDataBase.getInt("visualiser_select") == 0) {
                        MusicService.localDataBase.putInt("visualiser_select", 1);
                        visualiserText.setText(getStringByVersion(R.string.selected_visualiser_big));
                        pitchText.setShadowLayer(15, 0, 0, ContextCompat.getColor(getContext(), android.R.color.background_light));
                    } else if (MusicService.localDataBase.getInt("visualiser_select") == 1) {
                        MusicService.localDataBase.putInt("visualiser_select", 2);
                        visualiserText.setText(getStringByVersion(R.string.selected_visualiser_off));
                        pitchText.setShadowLayer(0, 0, 0, ContextCompat.getColor(getContext(), android.R.color.background_light));
                    } else {
                        MusicService.localDataBase.putInt("visualiser_select", 0);
                        visualiserText.setText(getStringByVersion(R.string.selected_visualiser_small));
                        pitchText.setShadowLayer(15, 0, 0, ContextCompat.getColor(getContext(), android.R.color.background_light));
                    }

                    // Main reloads the visualiser only when radio is active for the selected song
                    // or the service player is playing. Otherwise the new mode is just stored for
                    // later.
                    if (MusicPlayingHelper.isRadioActive(selectedSongToPlay, TAG) ||
                            (MusicService.player != null && MusicService.player.isPlayerPlaying()))  {
                        ((Main)getContext()).continueLoad(Constants.TYPE_CALLBACK.CHANGE_VISUALISER.getValue(), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // below method for supported device
        setSupportedDevice();

        // Songs and radio have separate buffer dialogs. These two rows only open them and store
        // nothing themselves.
        bufferContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHelper.showBufferDialog(getContext());
            }
        });

        radioBufferContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHelper.showRadioBufferDialog(getContext());
            }
        });

        // The title and tip go through getStringByVersion, so they follow the LOVE text
        // substitution like the other labels.
        bypassIndicatorSwitch.setText(getStringByVersion(R.string.bypass_show_title));
        bypassIndicatorTextTip.setText(getStringByVersion(R.string.bypass_show_tip));

        // The hide_bypass key is inverted: the switch is checked when the indicator is shown, that
        // is when hide_bypass is false. hide_vote, hide_recent, hide_radio_favourites,
        // hide_radio_recent and hide_album_art below use the same inversion.
        if (MusicService.localDataBase.getBoolean("hide_bypass") == false) {
            bypassIndicatorSwitch.setChecked(true);
        } else {
            bypassIndicatorSwitch.setChecked(false);
        }

        bypassIndicatorSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MusicService.localDataBase.getBoolean("hide_bypass") == false) {
                        MusicService.localDataBase.putBoolean("hide_bypass", true);
                    } else {
                        MusicService.localDataBase.putBoolean("hide_bypass", false);
                    }

                    // After the flip, all adapters are notified through a WeakReference to Main,
                    // so the lists redraw with the new setting.
                    PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("hide_vote") == false) {
            voteIndicatorSwitch.setChecked(true);
        } else {
            voteIndicatorSwitch.setChecked(false);
        }

        voteIndicatorSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MusicService.localDataBase.getBoolean("hide_vote") == false) {
                        MusicService.localDataBase.putBoolean("hide_vote", true);
                    } else {
                        MusicService.localDataBase.putBoolean("hide_vote", false);
                    }

                    PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("hide_recent") == false) {
            recentSwitch.setChecked(true);
        } else {
            recentSwitch.setChecked(false);
        }

        // After hide_recent is flipped, Main's list adapter is rebuilt so the recent section
        // appears or disappears.
        recentSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MusicService.localDataBase.getBoolean("hide_recent") == false) {
                        MusicService.localDataBase.putBoolean("hide_recent", true);
                    } else {
                        MusicService.localDataBase.putBoolean("hide_recent", false);
                    }

                    ((Main) getContext()).mainPage.setListAdapter(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("hide_radio_favourites") == false) {
            favouriteRadioSwitch.setChecked(true);
        } else {
            favouriteRadioSwitch.setChecked(false);
        }

        favouriteRadioSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MusicService.localDataBase.getBoolean("hide_radio_favourites") == false) {
                        MusicService.localDataBase.putBoolean("hide_radio_favourites", true);
                    } else {
                        MusicService.localDataBase.putBoolean("hide_radio_favourites", false);
                    }

                    // Gives StreamingHelper the radio page's favourites recycler and the page
                    // itself, so that it can show or remove the favourites row to match the new
                    // flag.
                    StreamingHelper.initFavouritesIfNeeded(((Main) getContext()).radioPage.favoritesHorizontalRecyclerView, ((Main) getContext()).radioPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("hide_radio_recent") == false) {
            recentRadioSwitch.setChecked(true);
        } else {
            recentRadioSwitch.setChecked(false);
        }

        recentRadioSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MusicService.localDataBase.getBoolean("hide_radio_recent") == false) {
                        MusicService.localDataBase.putBoolean("hide_radio_recent", true);
                    } else {
                        MusicService.localDataBase.putBoolean("hide_radio_recent", false);
                    }

                    // Works the same way as the favourites toggle, using the recents recycler and
                    // hide_radio_recent.
                    StreamingHelper.initRecentsIfNeeded(((Main) getContext()).radioPage.recentsHorizontalRecyclerView, ((Main) getContext()).radioPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // tempo_change false shows the pitch_semi label and true shows pitch_tempo. The click
        // handler below swaps both the stored flag and the label together.
        if (MusicService.localDataBase.getBoolean("tempo_change") == false) {
            pitchText.setText(getStringByVersion(R.string.pitch_semi));
        } else {
            pitchText.setText(getStringByVersion(R.string.pitch_tempo));
        }

        pitchTextTip.setText(getStringByVersion(R.string.pitch_music_tip));
        // This runs after the visualiser block. At construction the pitch label therefore gets a
        // 15-pixel shadow whatever the visualiser mode; only later visualiser clicks can set it to
        // 0.
        pitchText.setShadowLayer(15, 0, 0, ContextCompat.getColor(getContext(), android.R.color.background_light));

        pitchContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("tempo_change") == false) {
                    MusicService.localDataBase.putBoolean("tempo_change", true);
                    pitchText.setText(getStringByVersion(R.string.pitch_tempo));
                } else {
                    MusicService.localDataBase.putBoolean("tempo_change", false);
                    pitchText.setText(getStringByVersion(R.string.pitch_semi));
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("hide_album_art") == false) {
            showSongArtSwitch.setChecked(true);
        } else {
            showSongArtSwitch.setChecked(false);
        }

        showSongArtSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (MusicService.localDataBase.getBoolean("hide_album_art") == false) {
                        MusicService.localDataBase.putBoolean("hide_album_art", true);
                    } else {
                        MusicService.localDataBase.putBoolean("hide_album_art", false);
                    }

                    PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // artist_as_list false means the artists are shown as a grid, which displays as checked.
        if (MusicService.localDataBase.getBoolean("artist_as_list") == false) {
            showArtistsGridSwitch.setChecked(true);
        } else {
            showArtistsGridSwitch.setChecked(false);
        }
        // After the flip, the artists page's cached grid is set to null before
        // setArtistGridAdapter(true) rebuilds the adapter in the new layout.
        showArtistsGridSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("artist_as_list") == false) {
                    MusicService.localDataBase.putBoolean("artist_as_list", true);
                } else {
                    MusicService.localDataBase.putBoolean("artist_as_list", false);
                }

                ((Main) getContext()).artistsPage.localSongsGrid = null;
                ((Main) getContext()).artistsPage.setArtistGridAdapter(true);
                // isChecked already reflects this click. The staggered row is therefore shown when
                // either artists or albums uses a grid. Example: artists as list and albums as
                // grid still shows the row.
                if (showArtistsGridSwitch.isChecked() == true || showAlbumsGridSwitch.isChecked() == true) {
                    staggeredContainer.setVisibility(View.VISIBLE);
                } else {
                    staggeredContainer.setVisibility(View.GONE);
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("album_as_list") == false) {
            showAlbumsGridSwitch.setChecked(true);
        } else {
            showAlbumsGridSwitch.setChecked(false);
        }

        // Mirrors the artists toggle for albums, using album_as_list, the albums page's cached
        // grid and setAlbumGridAdapter.
        showAlbumsGridSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("album_as_list") == false) {
                    MusicService.localDataBase.putBoolean("album_as_list", true);
                } else {
                    MusicService.localDataBase.putBoolean("album_as_list", false);
                }

                ((Main) getContext()).albumsPage.localSongsGrid = null;
                ((Main) getContext()).albumsPage.setAlbumGridAdapter(true);
                if (showAlbumsGridSwitch.isChecked() == true || showArtistsGridSwitch.isChecked() == true) {
                    staggeredContainer.setVisibility(View.VISIBLE);
                } else {
                    staggeredContainer.setVisibility(View.GONE);
                }
            }
        });
        // Applies the same visibility rule once at construction, so the staggered option is hidden
        // when both pages use lists.
        if (showArtistsGridSwitch.isChecked() == true || showAlbumsGridSwitch.isChecked() == true) {
            staggeredContainer.setVisibility(View.VISIBLE);
        } else {
            staggeredContainer.setVisibility(GONE);
        }

        if (MusicService.localDataBase.getBoolean("staggered_grid") == true) {
            staggeredGridSwitch.setChecked(true);
        } else {
            staggeredGridSwitch.setChecked(false);
        }
        // The staggered setting affects both pages. Both cached grids are cleared and both the
        // artist and album adapters are rebuilt after the flag flips.
        staggeredGridSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (MusicService.localDataBase.getBoolean("staggered_grid") == false) {
                    MusicService.localDataBase.putBoolean("staggered_grid", true);
                } else {
                    MusicService.localDataBase.putBoolean("staggered_grid", false);
                }

                ((Main) getContext()).albumsPage.localSongsGrid = null;
                ((Main) getContext()).artistsPage.localSongsGrid = null;
                ((Main) getContext()).artistsPage.setArtistGridAdapter(true);
                ((Main) getContext()).albumsPage.setAlbumGridAdapter(true);
            }
        });

        Log.d(TAG, "Alt Playlists in menu: " + MusicService.localDataBase.getBoolean("alt_playlists"));
        if (MusicService.localDataBase.getBoolean("alt_playlists") == true) {
            altPlaylistsSwitch.setChecked(true);
        } else {
            altPlaylistsSwitch.setChecked(false);
        }

        altPlaylistsSwitch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike most handlers here, this one stores the switch's checked state, which the
                // click has already toggled, instead of flipping the stored flag.
                if (altPlaylistsSwitch.isChecked()) {
                    MusicService.localDataBase.putBoolean("alt_playlists", true);
                } else {
                    MusicService.localDataBase.putBoolean("alt_playlists", false);
                }
                // The shared selected playlist is cleared before PlayerUiHelper rebuilds the
                // playlists with the new setting.
                currentlySelectedPlayList = null;

                PlayerUiHelper.setPlayLists(getContext());
            }
        });

        if (MusicService.localDataBase.getBoolean("artist_art_search") == true) {
            artistArtSearchSwitch.setChecked(true);
        } else {
            artistArtSearchSwitch.setChecked(false);
        }

        artistArtSearchSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without pro or a subscription, the click only opens the subscription view tagged
                // "artist_art" and leaves artist_art_search unchanged.
                if (!proActivated && !subscriptionActivated) {
                    extraViewContainer.initSubscriptionView("artist_art");
                } else {
                    // The fetcher starts only when the setting goes from off to on. That is
                    // checked before the flip below, so turning the search off does not start it.
                    if (MusicService.localDataBase.getBoolean("artist_art_search") == false) {
                        IntentManager.startArtistArtFetcher(getContext());
                    }

                    if (MusicService.localDataBase.getBoolean("artist_art_search") == false) {
                        MusicService.localDataBase.putBoolean("artist_art_search", true);
                    } else {
                        MusicService.localDataBase.putBoolean("artist_art_search", false);
                    }
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("watch_media_files") == true) {
            watchMediaSwitch.setChecked(true);
        } else {
            watchMediaSwitch.setChecked(false);
        }

        // Only flips watch_media_files. Nothing in this view reacts to the change.
        watchMediaSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("watch_media_files") == false) {
                    MusicService.localDataBase.putBoolean("watch_media_files", true);
                } else {
                    MusicService.localDataBase.putBoolean("watch_media_files", false);
                }
            }
        });

        if (MusicService.localDataBase.getBoolean("filter_small_files") == true) {
            filterSwitch.setChecked(true);
        } else {
            filterSwitch.setChecked(false);
        }

        // After flipping filter_small_files, the shared isScanning flag is cleared and Main
        // reloads the songs, the same two steps the scan row uses.
        filterSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("filter_small_files") == false) {
                    MusicService.localDataBase.putBoolean("filter_small_files", true);
                } else {
                    MusicService.localDataBase.putBoolean("filter_small_files", false);
                }
                isScanning = false;
                ((Main) getContext()).reloadSongs();
            }
        });

        // Works like the timer row: the menu always closes, and folder selection opens only when
        // an ExtraViewContainer is set.
        foldersContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main)getContext()).slidingMenuLayer.closeLayer(true);
                if (extraViewContainer != null) {
                    extraViewContainer.initFolderSelectionView(null);
                }
            }
        });

        // main_theme_color 0 offers a switch to the light theme with a light swatch. Any other
        // value offers the dark theme with a dark swatch.
        if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
            themeText.setText(getStringByVersion(R.string.switch_to_light_theme));
            themeImage.setImageResource(android.R.color.background_light);
        } else {
            themeText.setText(getStringByVersion(R.string.switch_to_dark_theme));
            themeImage.setImageResource(android.R.color.background_dark);
        }

        themeContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // changeThemeQuestion receives a WeakReference to Main and the theme label, so the
                // dialog can update the label after a change.
                AlertHelper.changeThemeQuestion(new WeakReference<>((Main) getContext()), themeText);
            }
        });

        // While adaptive colours are on, the main and bottom colour rows are dimmed to half alpha,
        // and their click handlers below do nothing. The widget row is not dimmed but is blocked
        // in the same way.
        if (MusicService.localDataBase.getBoolean("adaptive_colors") == true) {
            adaptiveColors.setText(getStringByVersion(R.string.adaptive_color_on));
            colorContainer.setAlpha((float) 0.5);
            bottomColorContainer.setAlpha((float) 0.5);
        } else {
            adaptiveColors.setText(getStringByVersion(R.string.adaptive_color_off));
            colorContainer.setAlpha((float) 1.0);
            bottomColorContainer.setAlpha((float) 1.0);
        }

        adaptiveColors.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adaptive colours are locked without pro or a subscription. The click then only
                // opens the subscription view tagged "adaptive_colors".
                if (!proActivated && !subscriptionActivated) {
                    extraViewContainer.initSubscriptionView("adaptive_colors");
                } else {
                    try {
                        if (MusicService.localDataBase.getBoolean("adaptive_colors") == false) {
                            MusicService.localDataBase.putBoolean("adaptive_colors", true);
                        } else {
                            MusicService.localDataBase.putBoolean("adaptive_colors", false);
                        }

                        // The stored value is read again after the flip to choose the branch.
                        // Turning it on lets Main derive the layout colours from the current song.
                        if (MusicService.localDataBase.getBoolean("adaptive_colors") == true) {
                            adaptiveColors.setText(getStringByVersion(R.string.adaptive_color_on));
                            colorContainer.setAlpha((float) 0.5);
                            bottomColorContainer.setAlpha((float) 0.5);
                            ((Main) getContext()).decideLayoutColorsAccordingToSong();
                        } else {
                            adaptiveColors.setText(getStringByVersion(R.string.adaptive_color_off));
                            colorContainer.setAlpha((float) 1.0);
                            bottomColorContainer.setAlpha((float) 1.0);
                            // Turning it off reloads the shared colours from the store. If reading
                            // the bottom or widget colour throws, that colour becomes 0, which
                            // initColors treats as unset. Main.setColors then applies the result.
                            primaryColor = MusicService.localDataBase.getInt("primary_color");

                            try {
                                Log.d(TAG, "Default Bottom Color: " + MusicService.localDataBase.getInt("bottom_primary_color"));
                                primaryBottomColor = MusicService.localDataBase.getInt("bottom_primary_color");
                            } catch (Exception e) {
                                e.printStackTrace();
                                primaryBottomColor = 0;
                            }

                            try {
                                Log.d(TAG, "Default Widget Color: " + MusicService.localDataBase.getInt("widget_primary_color"));
                                primaryWidgetColor = MusicService.localDataBase.getInt("widget_primary_color");
                            } catch (Exception e) {
                                e.printStackTrace();
                                primaryWidgetColor = 0;
                            }

                            ((Main) getContext()).setColors();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        colorContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("adaptive_colors") == false) {
                    AlertHelper.showColorPicker(getContext());
                }
            }
        });

        bottomColorContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("adaptive_colors") == false) {
                    // The bottom colour swatch is looked up at click time and passed with the
                    // context to the picker.
                    ImageView image = (ImageView) findViewById(R.id.bottom_colorImage);
                    AlertHelper.showBottomColorPicker(getContext(), image);
                }
            }
        });

        widgetColorContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getBoolean("adaptive_colors") == false) {
                    ImageView image = (ImageView) findViewById(R.id.widget_colorImage);
                    AlertHelper.showWidgetColorPicker(getContext(), image);
                }
            }
        });

        // The background image dialog gets backImageThumb, so it can show the new choice in the
        // menu.
        backImageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHelper.changeBackgroundImageQuestion(getContext(), backImageThumb);
            }
        });

        defaultImageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The default image dialog gets a WeakReference to Main and the default thumbnail.
                AlertHelper.changeDefaultImageQuestion(new WeakReference<>((Main)getContext()), defaultImageThumb);
            }
        });

        // Clears the shared isScanning flag and then asks Main to reload the songs.
        scanMusicContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isScanning = false;
                ((Main) getContext()).reloadSongs();
            }
        });

        // isKeepScreen is a shared static. It is loaded from keep_screen_on here, before the
        // listener that flips it is attached.
        isKeepScreen = MusicService.localDataBase.getBoolean("keep_screen_on");
        keepScreenSwitch.setChecked(MusicService.localDataBase.getBoolean("keep_screen_on"));

        keepScreenSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Flips the static flag, persists it, and then adds or clears
                    // FLAG_KEEP_SCREEN_ON on Main's window, so the change takes effect without
                    // restarting the activity.
                    isKeepScreen = !isKeepScreen;
                    MusicService.localDataBase.putBoolean("keep_screen_on", isKeepScreen);

                    if (isKeepScreen) {
                        ((Main) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        ((Main) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    Log.w(TAG, "keepScreen: " + isKeepScreen);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // When supported_device is set, fading is forced off: the row is hidden, the switch
        // unchecked and fade_on stored as false. setSupportedDevice ran earlier in setOnClicks,
        // and this block sets the row's visibility again.
        if (MusicService.localDataBase.getBoolean("supported_device")) {
            fadeContainer.setVisibility(GONE);
            fadeInOutSwitch.setChecked(false);
            MusicService.localDataBase.putBoolean("fade_on", false);
        } else {
            fadeContainer.setVisibility(VISIBLE);
            fadeInOutSwitch.setChecked(MusicService.localDataBase.getBoolean("fade_on"));
        }

        fadeInOutSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Toggles fade_on by negating the stored value, then logs the result read back
                    // from the store.
                    MusicService.localDataBase.putBoolean("fade_on", !MusicService.localDataBase.getBoolean("fade_on"));
                    Log.d(TAG, "Fade On " + MusicService.localDataBase.getBoolean("fade_on"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        stickySwitch.setChecked(MusicService.localDataBase.getBoolean("sticky_on"));

        // After sticky_on flips, the music service receives RESTART_AUDIO_MANAGER so that it
        // reapplies the setting.
        stickySwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.localDataBase.putBoolean("sticky_on", !MusicService.localDataBase.getBoolean("sticky_on"));

                IntentManager.startMusicServiceWithExtra(getContext(), Constants.TYPE_CALLBACK.RESTART_AUDIO_MANAGER.getValue());
            }
        });

        // The switch is checked when landscape is allowed, that is when landscape_off is false. A
        // click flips landscape_off, and Main.initConfig reapplies the configuration.
        landscapeSwitch.setChecked(!MusicService.localDataBase.getBoolean("landscape_off"));

        landscapeSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.localDataBase.putBoolean("landscape_off", !MusicService.localDataBase.getBoolean("landscape_off"));
                ((Main) getContext()).initConfig();
            }
        });

        // A stored true is reset to false before the switch is synced, so the lock-screen switch
        // always starts checked when the menu is built.
        if (MusicService.localDataBase.getBoolean("lockscreen_off")) {
            MusicService.localDataBase.putBoolean("lockscreen_off",false);
        }
        lockScreenSwitch.setChecked(!MusicService.localDataBase.getBoolean("lockscreen_off"));

        lockScreenSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the stored flag flips, the switch's own checked state picks the command.
                // Unchecked sends LOCKSCREEN_HIDE. Checked sends LOCKSCREEN_SHOW only when
                // Constants.mediaSessionCompat exists.
                MusicService.localDataBase.putBoolean("lockscreen_off", !MusicService.localDataBase.getBoolean("lockscreen_off"));

                if (!lockScreenSwitch.isChecked()) {
                    IntentManager.startMusicServiceWithExtra(getContext(), Constants.TYPE_CALLBACK.LOCKSCREEN_HIDE.getValue());
                } else if (Constants.mediaSessionCompat != null){
                    IntentManager.startMusicServiceWithExtra(getContext(), Constants.TYPE_CALLBACK.LOCKSCREEN_SHOW.getValue());
                }
            }
        });

        // lockscreen_alt is reset to false every time the menu is built.
        if (MusicService.localDataBase.getBoolean("lockscreen_alt")) {
            MusicService.localDataBase.putBoolean("lockscreen_alt",false);
        }

        earphonesSwitch.setChecked(MusicService.localDataBase.getBoolean("listen_earphones"));

        // Flips listen_earphones without any other action.
        earphonesSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.localDataBase.putBoolean("listen_earphones", !MusicService.localDataBase.getBoolean("listen_earphones"));
            }
        });

        // sort_by cycles from name to date to the artist tag to the album tag and back to name,
        // compared case-insensitively. sortedByText shows the current order and sortByText the one
        // the next click picks. Example: a stored "date" shows "Date Added" and "Artist". A value
        // that matches none of the four sets neither label.
        if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("name")) {
            sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Name");
            sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Date Added");
        } else if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("date")) {
            sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Date Added");
            sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Artist");
        } else if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.artistTag)) {
            sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Artist");
            sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Album");
        } else if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.albumTag)) {
            sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Album");
            sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Name");
        }

        sortContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch stores the next order and updates both labels, and then the main
                // list adapter is rebuilt. With an unrecognised value no branch runs, but the list
                // is still rebuilt.
                if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("name")) {
                    MusicService.localDataBase.putString("sort_by", "date");
                    sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Date Added");
                    sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Artist");
                } else if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("date")) {
                    MusicService.localDataBase.putString("sort_by", Constants.artistTag);
                    sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Artist");
                    sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Album");
                } else if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.artistTag)) {
                    MusicService.localDataBase.putString("sort_by", Constants.albumTag);
                    sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Album");
                    sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Name");
                } else if (MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.albumTag)) {
                    MusicService.localDataBase.putString("sort_by", "name");
                    sortedByText.setText(getStringByVersion(R.string.sorted_by) + " Name");
                    sortByText.setText(getStringByVersion(R.string.sort_all_by) + " Date Added");
                }

                ((Main) getContext()).mainPage.setListAdapter(true);
            }
        });

        // Radio sorting only alternates between "name" and "vote". Any other stored value leaves
        // the labels as the layout sets them, and a click then only refreshes the radio adapters.
        if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("name")) {
            radioSortByText.setText(getStringByVersion(R.string.sort_by) + " Votes");
            radioSortedByText.setText(getStringByVersion(R.string.sorted_by) + " Name");
        } else if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
            radioSortByText.setText(getStringByVersion(R.string.sort_by) + " Name");
            radioSortedByText.setText(getStringByVersion(R.string.sorted_by) + " Votes");
        }

        radioSortContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("vote")) {
                    MusicService.localDataBase.putString("radio_sort_by", "name");
                    radioSortedByText.setText(getStringByVersion(R.string.sorted_by) + " Name");
                    radioSortByText.setText(getStringByVersion(R.string.sort_by) + " Votes");
                } else if (MusicService.localDataBase.getString("radio_sort_by").equalsIgnoreCase("name")) {
                    MusicService.localDataBase.putString("radio_sort_by", "vote");
                    radioSortedByText.setText(getStringByVersion(R.string.sorted_by) + " Votes");
                    radioSortByText.setText(getStringByVersion(R.string.sort_by) + " Name");
                }

                ((Main) getContext()).radioPage.refreshAllAdapters();
            }
        });

        // Shows an album-art search already in progress, taken from the shared searchingAlbums
        // flag: the row is dimmed and tinted with the primary colour, and Main's toolbar shows the
        // loading indicator. Exceptions here are swallowed without logging.
        try {
            if (getContext() != null && searchingAlbums == true) {

                albumsSearch.setAlpha((float) 0.5);
                albumsSearch.setTextColor(primaryColor);

                ((Main) getContext()).toolbarHeaderView.showLoadingIndicatorContainer(getStringByVersion(R.string.albums_art_automatically));
            } else if (getContext() != null) {

                albumsSearch.setAlpha((float) 1.0);
                albumsSearch.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            }
        } catch (Exception e) {

        }

        albumsSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting a search sets the shared flag, launches the album art fetcher and shows
                // the loading look. Clicking again only clears the flag and restores the row's
                // look. The menu closes either way.
                if (searchingAlbums == false) {
                    searchingAlbums = true;

                    IntentManager.startAlbumArtFetcher(getContext());

                    albumsSearch.setAlpha((float) 0.5);
                    albumsSearch.setTextColor(primaryColor);

                    ((Main) getContext()).toolbarHeaderView.showLoadingIndicatorContainer(getStringByVersion(R.string.albums_art_automatically));
                } else {
                    searchingAlbums = false;

                    albumsSearch.setAlpha((float) 1.0);
                    albumsSearch.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
                }

                ((Main)getContext()).slidingMenuLayer.closeLayer(true);
            }
        });

        // Opens a web page through a VIEW intent. If no activity can handle it, the
        // ActivityNotFoundException is caught and the click does nothing.
        donationContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri uriUrl = Uri.parse("https://www.tuneapp.example/");
                Intent launchBrowser = new Intent("android.intent.action.VIEW", uriUrl);

                try {
                    getContext().startActivity(launchBrowser);
                } catch (ActivityNotFoundException e) {

                }
            }
        });

        // Same pattern as the donation card, for the privacy policy page.
        privacyContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri uriUrl = Uri.parse("https://www.tuneapp.example/privacy-policy");
                Intent launchBrowser = new Intent("android.intent.action.VIEW", uriUrl);

                try {
                    getContext().startActivity(launchBrowser);
                } catch (ActivityNotFoundException e) {

                }
            }
        });

        // Exiting is left to the music service through the EXIT extra. This handler does not close
        // the menu itself.
        exitContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentManager.startMusicServiceWithExtra(getContext(), Constants.TYPE_CALLBACK.EXIT.getValue());
            }
        });
    }

    /**
     * A shared colour of 0 counts as unset. The main swatch is tinted only when primaryColor is
     * non-zero. The bottom swatch falls back to primaryColor, and the widget swatch to the
     * platform's dark background colour.
     */
    public void initColors() {
        try {
            ImageView image = (ImageView) findViewById(R.id.colorImage);
            if (primaryColor != 0) {
                image.setColorFilter(primaryColor);
            }

            image = (ImageView) findViewById(R.id.bottom_colorImage);
            if (primaryBottomColor != 0) {
                image.setColorFilter(primaryBottomColor);
            } else {
                image.setColorFilter(primaryColor);
            }

            image = (ImageView) findViewById(R.id.widget_colorImage);
            if (primaryWidgetColor != 0) {
                image.setColorFilter(primaryWidgetColor);
            } else {
                image.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if signIn has not been assigned. SignInPopupState.menuShowsSignedIn uses the
     * known identity email and the signed-in email to choose between header_signed_in and
     * header_sign_in.
     */
    public void refreshSignInLabel() {
        try {
            if (signIn == null) return;

            String signedIn = AccountSignIn.signedInEmail();
            boolean showSignedIn = SignInPopupState.menuShowsSignedIn(
                    PulseIdentity.knownEmail(), signedIn);
            // Uses getContext().getString directly instead of getStringByVersion, so this label
            // never gets the LOVE substitution.
            signIn.setText(getContext().getString(showSignedIn
                    ? R.string.header_signed_in : R.string.header_sign_in));
            // The tooltip shows the signed-in email only when the signed-in label is used;
            // otherwise it is cleared with null.
            signIn.setTooltipText(showSignedIn ? signedIn : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initCast() {
    }

    /**
     * Called from setOnClicks before the fade block. The label adds " AudioTrack" when
     * supported_device is true and " OpenSL" when false, so a space follows the colon twice. The
     * fade row is only made visible here, never hidden.
     */
    public void setSupportedDevice() {
        try {
            Log.d(TAG, "supported_device setSupportedDevice: " + MusicService.localDataBase.getBoolean("supported_device"));
            supportedSwitch.setChecked(MusicService.localDataBase.getBoolean("supported_device"));
            supportedSwitch.setText(getStringByVersion(R.string.supported_device) + ": " + (MusicService.localDataBase.getBoolean("supported_device") ? " AudioTrack" : " OpenSL"));
            if (MusicService.localDataBase.getBoolean("supported_device") == false) {
                fadeContainer.setVisibility(VISIBLE);
            }
            supportedSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Turning supported_device on also turns fading off (switch unchecked, row
                        // hidden, fade_on false), matching the rule in setOnClicks. Turning it off
                        // shows the fade row but leaves fade_on as it is.
                        if (MusicService.localDataBase.getBoolean("supported_device")) {
                            MusicService.localDataBase.putBoolean("supported_device", false);
                            fadeContainer.setVisibility(VISIBLE);
                        } else {
                            MusicService.localDataBase.putBoolean("supported_device", true);
                            fadeInOutSwitch.setChecked(false);
                            fadeContainer.setVisibility(GONE);
                            MusicService.localDataBase.putBoolean("fade_on", false);
                        }

                        // After the label is updated, AudioPlayer432.restartBASS restarts playback
                        // so the new output choice takes effect.
                        supportedSwitch.setText(getStringByVersion(R.string.supported_device) + ": " + (MusicService.localDataBase.getBoolean("supported_device") ? " AudioTrack" : " OpenSL"));
                        AudioPlayer432.restartBASS(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            supportedSampleRate.setChecked(MusicService.localDataBase.getBoolean("hq_sample_rate"));
            // Flips hq_sample_rate and restarts through restartBASS, so the new sample-rate
            // setting is picked up.
            supportedSampleRate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MusicService.localDataBase.getBoolean("hq_sample_rate")) {
                        MusicService.localDataBase.putBoolean("hq_sample_rate", false);
                    } else {
                        MusicService.localDataBase.putBoolean("hq_sample_rate", true);
                    }
                    AudioPlayer432.restartBASS(getContext());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 200 ms later through postDelayed, so it reads proActivated and subscriptionActivated as
     * they are at that point rather than at construction. It is public and can be called again to
     * refresh the rows.
     */
    public void userDonated() {
        try {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Paying users, with either pro or a subscription, see the donation card
                        // unless hide_donation is set, and the remove-ads row is hidden. Everyone
                        // else gets the remove-ads row and no donation card.
                        if (proActivated || subscriptionActivated) {
                            if (MusicService.localDataBase.getBoolean("hide_donation") == false) {
                                donationContainer.setVisibility(VISIBLE);
                            } else {
                                donationContainer.setVisibility(GONE);
                            }
                            removeAdContainer.setVisibility(GONE);
                        } else {
                            removeAdContainer.setVisibility(VISIBLE);
                            donationContainer.setVisibility(GONE);

                            // The remove-ads label comes from AlertHelper.subscribeCtaWithPrice,
                            // built on the buy_full_app text. Clicking it opens the subscription
                            // view tagged "menu".
                            adRemovalText.setText(AlertHelper.subscribeCtaWithPrice(getContext(),
                                    getStringByVersion(R.string.buy_full_app)));

                            removeAdContainer.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AlertHelper.showSubscriptionView(getContext(), "menu");
                                }
                            });
                        }

                        // The donation title is set in both branches, even when the card stays
                        // hidden.
                        donationText.setText(getStringByVersion(R.string.donation_complete));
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
     * Also runs 200 ms later, and locks or unlocks the pro-only controls according to the shared
     * purchase flags. The frequency switch follows whichPitch: LOVE shows it checked, while NONE
     * or PURE show it unchecked. Any other value leaves the switch as it was.
     */
    public void configPro() {
        try {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The frequency row is hidden first, before either branch below attaches
                        // its listeners.
                        pureLoveContainer.setVisibility(GONE);
                        if (whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) {
                            pureLoveSwitch.setChecked(false);
                        } else if (whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                            pureLoveSwitch.setChecked(true);
                        } else if (whichPitch == Constants.SWITCH_PITCH.PURE.getValue()) {
                            pureLoveSwitch.setChecked(false);
                        }

                        // Without pro or a subscription, the adaptive colour, artist art, cast and
                        // frequency badges are shown, and the cast badge opens the subscription
                        // view tagged "cast".
                        if (!proActivated && !subscriptionActivated) {
                            Log.d(TAG, "ADS or No Purchase");

                            findViewById(R.id.adaptive_pro).setVisibility(VISIBLE);
                            findViewById(R.id.artist_art_pro).setVisibility(VISIBLE);

                            castProText.setVisibility(VISIBLE);
                            castProText.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (extraViewContainer != null) {
                                        ((Main) getContext()).slidingMenuLayer.closeLayer(true);
                                        extraViewContainer.initSubscriptionView("cast");
                                    }
                                }
                            });

                            pureLoveProText.setVisibility(VISIBLE);

                            // The switch is disabled and made unclickable, so only a container
                            // click reacts; that click closes the menu and opens the subscription
                            // view tagged "frequency_switch".
                            pureLoveSwitch.setFocusable(false);
                            pureLoveSwitch.setFocusableInTouchMode(false);
                            pureLoveSwitch.setClickable(false);
                            pureLoveSwitch.setEnabled(false);

                            pureLoveContainer.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Main) getContext()).slidingMenuLayer.closeLayer(true);
                                    if (extraViewContainer != null) {
                                        extraViewContainer.initSubscriptionView("frequency_switch");
                                    }
                                }
                            });

                            // Only focusability is removed from the landscape switch here; its
                            // click listener from setOnClicks stays attached.
                            landscapeSwitch.setFocusable(false);
                            landscapeSwitch.setFocusableInTouchMode(false);
                        } else {
                            Log.d(TAG, "Pro or Purchase");

                            findViewById(R.id.adaptive_pro).setVisibility(GONE);
                            findViewById(R.id.artist_art_pro).setVisibility(GONE);

                            castProText.setVisibility(GONE);

                            pureLoveProText.setVisibility(GONE);
                            // The listener is attached after the setChecked calls above, so the
                            // initial state does not trigger it. A later change stores which_pitch
                            // as LOVE when checked or PURE when unchecked, updates whichPitch and
                            // turns off custom pitch.
                            pureLoveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    Log.d(TAG, "pureLoveSwitch: " + pureLoveSwitch.isChecked());

                                    if (isChecked == true) {
                                        MusicService.localDataBase.putInt("which_pitch", Constants.SWITCH_PITCH.LOVE.getValue());
                                        whichPitch = Constants.SWITCH_PITCH.LOVE.getValue();
                                    } else {
                                        MusicService.localDataBase.putInt("which_pitch", Constants.SWITCH_PITCH.PURE.getValue());
                                        whichPitch = Constants.SWITCH_PITCH.PURE.getValue();
                                    }

                                    Constants.useCustomPitch = false;
                                    MusicService.localDataBase.putBoolean("use_custom_pitch", Constants.useCustomPitch);

                                    // If a player exists, it reapplies its pitch parameters right
                                    // away. Main is then recreated in either case.
                                    if (MusicService.player != null) {
                                        MusicService.player.applyCurrentPitchParams();
                                    }

                                    ((Main) getContext()).recreate();
                                }
                            });

                            // The container forwards its click to the switch. performClick toggles
                            // the switch, which fires the checked-change listener above.
                            pureLoveContainer.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.d(TAG, "Pro or Purchase");

                                    pureLoveSwitch.performClick();
                                }
                            });
                        }

                        // The radio badge depends only on subscriptionActivated, so pro alone does
                        // not hide it. Its click opens the subscription view tagged "radio" when a
                        // container is set.
                        if (!subscriptionActivated) {
                            Log.d(TAG, "No Subscription");
                            radioProText.setVisibility(VISIBLE);
                            radioProText.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (extraViewContainer != null) {
                                        ((Main) getContext()).slidingMenuLayer.closeLayer(true);
                                        extraViewContainer.initSubscriptionView("radio");
                                    }
                                }
                            });
                        } else {
                            Log.d(TAG, "Has Subscription");
                            radioProText.setVisibility(GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "proActivated - " + proActivated);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the container that the timer, folder and subscription clicks use. Until it is called,
     * the null-checked clicks skip opening those views.
     */
    public void setExtraViewContainer(ExtraViewContainer extraViewContainer) {
        this.extraViewContainer = extraViewContainer;
    }

    /**
     * Returns the resource text unchanged for NONE and PURE. When whichPitch equals LOVE,
     * replaceAll swaps every "432" in the text for "528"; the pattern is plain digits, so it
     * matches literally. Example: "Mode 432" becomes "Mode 528".
     */
    private String getStringByVersion(int stringId) {
        String newString = getContext().getString(stringId);

        if (whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                newString = newString.replaceAll("432", "528");
            }
        }

        return newString;
    }

    /**
     * Walks the context chain recursively. It returns a Main as is, casts any other Activity to
     * AppCompatActivity, and unwraps a ContextWrapper through getBaseContext.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Main)
            return (Main) cont;
        else if (cont instanceof Activity)
            return (AppCompatActivity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        // Reached when the context is neither an Activity nor a ContextWrapper, so no Activity can
        // be found.
        return null;
    }
}
