/*
 * Builds the appearance section: a tabs-management row, then seven switch rows. Each switch row is
 * inflated from menu_item_switch, bound to a boolean key in MusicService.localDataBase and added
 * to the section container in creation order. Five keys store the inverse of the switch (the
 * "hide_" and "_as_list" keys); "genre_as_grid" and "staggered_grid" store it directly. Each click
 * handler flips the stored key by negating the stored value, not by reading isChecked, and then
 * rebuilds the affected pages through the Main context. The staggered row is shown only while the
 * artists or albums grid switch is checked. updateState reloads the switches from storage and
 * recomputes that row and the tabs pro label.
 */
package view.custom.menu.sections;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.PlayerUiHelper;
import managers.data.TabsManager;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Design/Appearance menu section containing display and tab management controls
 */
public class DesignMenuSection extends BaseMenuSection {
    
    // Design menu switches
    private SwitchCompat recentSwitch;
    /**
     * Each switch field is assigned when its row is built. updateState null-checks them, so it is
     * harmless before createSectionContent.
     */
    private SwitchCompat bypassIndicatorSwitch;
    private SwitchCompat showSongArtSwitch;
    private SwitchCompat showArtistsGridSwitch;
    private SwitchCompat showAlbumsGridSwitch;
    private SwitchCompat showGenresGridSwitch;
    private SwitchCompat staggeredGridSwitch;
    /**
     * Root of the staggered row, kept so the whole row, tip included, can be shown or hidden.
     */
    private LinearLayout staggeredContainer;
    /**
     * Created in code rather than taken from the layout, and added next to the tabs title text.
     */
    private ProLabelView tabsProLabel;
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.DESIGN;
    }
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout sectionContainer) {
        // Manage tabs option - open tabs management page
        createManageTabsOption(inflater, sectionContainer);
        
        // Recent switch
        createRecentToggle(inflater, sectionContainer);
        
        // Bypass indicator switch
        createBypassIndicatorToggle(inflater, sectionContainer);
        
        // Show song art switch
        createSongArtToggle(inflater, sectionContainer);
        
        // Grid-related switches
        createArtistsGridToggle(inflater, sectionContainer);
        // The staggered toggle must stay last. Its builder calls updateStaggeredGridVisibility,
        // which does nothing unless both grid switches already exist. Built earlier, the row would
        // keep its layout visibility until the next updateState.
        createAlbumsGridToggle(inflater, sectionContainer);
        createGenresGridToggle(inflater, sectionContainer);
        createStaggeredGridToggle(inflater, sectionContainer);
    }
    
    /**
     * Recent activity toggle switch
     */
    private void createRecentToggle(LayoutInflater inflater, LinearLayout container) {
        View recentItem = inflater.inflate(R.layout.menu_item_switch, container, false);
        
        recentSwitch = recentItem.findViewById(R.id.menu_switch);
        recentSwitch.setText(getStringByVersion(R.string.listening_stats_title));
        
        TextView tipText = recentItem.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.recent_show_tip));
        // Only this row sets its tip to VISIBLE explicitly. The other rows keep the tip visibility
        // from the layout.
        tipText.setVisibility(View.VISIBLE);
        
        // Set initial state
        recentSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_recent"));
        
        // Set click behavior
        recentSwitch.setOnClickListener(view -> {
            try {
                // Reading and negating the stored value keeps the store authoritative. For
                // example, hide_recent false shows the switch checked; a click stores true while
                // the switch unchecks itself, so both stay in step as long as they started in
                // step. The main list adapter is then rebuilt with the new setting.
                MusicService.localDataBase.putBoolean("hide_recent", !MusicService.localDataBase.getBoolean("hide_recent"));
                ((Main) context).mainPage.setListAdapter(true);
            } catch (Exception ex) {
                // Any failure is printed and swallowed, for example a context that is not a Main.
                // Because putBoolean runs first, the stored value may already have flipped.
                ex.printStackTrace();
            }
        });
        
        container.addView(recentItem);
    }
    
    /**
     * Bypass indicator toggle switch
     */
    private void createBypassIndicatorToggle(LayoutInflater inflater, LinearLayout container) {
        View bypassItem = inflater.inflate(R.layout.menu_item_switch, container, false);
        
        bypassIndicatorSwitch = bypassItem.findViewById(R.id.menu_switch);
        bypassIndicatorSwitch.setText(getStringByVersion(R.string.bypass_show_title));
        
        TextView tipText = bypassItem.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.bypass_show_tip));
        
        // Set initial state
        bypassIndicatorSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_bypass"));
        
        // Set click behavior
        bypassIndicatorSwitch.setOnClickListener(view -> {
            try {
                MusicService.localDataBase.putBoolean("hide_bypass", !MusicService.localDataBase.getBoolean("hide_bypass"));
                // The Main context is passed wrapped in a WeakReference.
                PlayerUiHelper.notifyAllAdapters(new WeakReference<Main>(((Main) context)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        
        container.addView(bypassItem);
    }
    
    /**
     * Song art display toggle switch
     */
    private void createSongArtToggle(LayoutInflater inflater, LinearLayout container) {
        View songArtItem = inflater.inflate(R.layout.menu_item_switch, container, false);
        
        showSongArtSwitch = songArtItem.findViewById(R.id.menu_switch);
        showSongArtSwitch.setText(getStringByVersion(R.string.song_album_show));
        
        TextView tipText = songArtItem.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.song_album_show_tip));
        
        // Set initial state
        showSongArtSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_album_art"));
        
        // Set click behavior
        showSongArtSwitch.setOnClickListener(view -> {
            try {
                // Stored inverted: a checked switch means hide_album_art is false.
                MusicService.localDataBase.putBoolean("hide_album_art", !MusicService.localDataBase.getBoolean("hide_album_art"));
                PlayerUiHelper.notifyAllAdapters(new WeakReference<Main>(((Main) context)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        
        container.addView(songArtItem);
    }
    
    /**
     * Artists grid toggle switch
     */
    private void createArtistsGridToggle(LayoutInflater inflater, LinearLayout container) {
        View artistsGridItem = inflater.inflate(R.layout.menu_item_switch, container, false);
        
        showArtistsGridSwitch = artistsGridItem.findViewById(R.id.menu_switch);
        showArtistsGridSwitch.setText(getStringByVersion(R.string.artists_list_grid));
        
        TextView tipText = artistsGridItem.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.artists_list_grid_tip));
        
        // Set initial state
        showArtistsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("artist_as_list"));
        
        // Set click behavior
        showArtistsGridSwitch.setOnClickListener(view -> {
            try {
                // Stored inverted: artist_as_list true means list mode, so a checked switch means
                // grid. The page's cached grid is cleared before the adapter is rebuilt with true.
                MusicService.localDataBase.putBoolean("artist_as_list", !MusicService.localDataBase.getBoolean("artist_as_list"));
                ((Main) context).artistsPage.localSongsGrid = null;
                ((Main) context).artistsPage.setArtistGridAdapter(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs outside the try, so the staggered row follows the switch even if the page
            // rebuild throws. isChecked already holds the post-click state at this point.
            updateStaggeredGridVisibility();
        });
        
        container.addView(artistsGridItem);
    }
    
    /**
     * Albums grid toggle switch
     */
    private void createAlbumsGridToggle(LayoutInflater inflater, LinearLayout container) {
        View albumsGridItem = inflater.inflate(R.layout.menu_item_switch, container, false);
        
        showAlbumsGridSwitch = albumsGridItem.findViewById(R.id.menu_switch);
        showAlbumsGridSwitch.setText(getStringByVersion(R.string.albums_list_grid));
        
        TextView tipText = albumsGridItem.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.albums_list_grid_tip));
        
        // Set initial state
        showAlbumsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("album_as_list"));
        
        // Set click behavior
        showAlbumsGridSwitch.setOnClickListener(view -> {
            try {
                // Same pattern as the artists toggle: inverted key, cached grid cleared, then the
                // adapter rebuilt, with the staggered row rechecked afterwards.
                MusicService.localDataBase.putBoolean("album_as_list", !MusicService.localDataBase.getBoolean("album_as_list"));
                ((Main) context).albumsPage.localSongsGrid = null;
                ((Main) context).albumsPage.setAlbumGridAdapter(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            updateStaggeredGridVisibility();
        });
        
        container.addView(albumsGridItem);
    }
    
    /**
     * Genres grid toggle switch
     */
    private void createGenresGridToggle(LayoutInflater inflater, LinearLayout container) {
        View genresGridItem = inflater.inflate(R.layout.menu_item_switch, container, false);
        
        showGenresGridSwitch = genresGridItem.findViewById(R.id.menu_switch);
        showGenresGridSwitch.setText(getStringByVersion(R.string.genres_list_grid));
        
        TextView tipText = genresGridItem.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.genres_list_grid_tip));
        
        // Set initial state
        showGenresGridSwitch.setChecked(MusicService.localDataBase.getBoolean("genre_as_grid"));
        
        // Set click behavior
        showGenresGridSwitch.setOnClickListener(view -> {
            try {
                // Both the cached grid and the grid adapter are cleared before
                // setGenresGridAdapter is called with no argument. This toggle does not affect the
                // staggered row's visibility.
                MusicService.localDataBase.putBoolean("genre_as_grid", !MusicService.localDataBase.getBoolean("genre_as_grid"));
                ((Main) context).genrePage.localSongsGrid = null;
                ((Main) context).genrePage.genreGridAdapter = null;
                ((Main) context).genrePage.setGenresGridAdapter();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        
        container.addView(genresGridItem);
    }
    
    /**
     * Staggered grid toggle switch
     */
    private void createStaggeredGridToggle(LayoutInflater inflater, LinearLayout container) {
        View staggeredItem = inflater.inflate(R.layout.menu_item_switch, container, false);
        
        // The cast requires the root of menu_item_switch to be a LinearLayout.
        staggeredContainer = (LinearLayout) staggeredItem;
        staggeredGridSwitch = staggeredItem.findViewById(R.id.menu_switch);
        staggeredGridSwitch.setText(getStringByVersion(R.string.staggered_grid));
        
        TextView tipText = staggeredItem.findViewById(R.id.menu_tip);
        tipText.setText(getStringByVersion(R.string.staggered_grid_tip));
        
        // Set initial state
        staggeredGridSwitch.setChecked(MusicService.localDataBase.getBoolean("staggered_grid"));
        
        // Set click behavior
        staggeredGridSwitch.setOnClickListener(view -> {
            try {
                // The staggered layout applies to the artists and albums pages, so both caches are
                // cleared and both adapters rebuilt. The genre page is left as is.
                MusicService.localDataBase.putBoolean("staggered_grid", !MusicService.localDataBase.getBoolean("staggered_grid"));
                ((Main) context).albumsPage.localSongsGrid = null;
                ((Main) context).artistsPage.localSongsGrid = null;
                ((Main) context).artistsPage.setArtistGridAdapter(true);
                ((Main) context).albumsPage.setAlbumGridAdapter(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        
        container.addView(staggeredItem);
        
        // Set initial visibility based on grid switch states
        updateStaggeredGridVisibility();
        
        // Update pro label visibility
        updateProLabels();
    }
    
    @Override
    public void updateState() {
        // Update all switch states based on current preferences
        if (recentSwitch != null) {
            // These mappings mirror the builders: the inverted keys are negated, and
            // staggered_grid is read directly.
            recentSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_recent"));
        }
        
        if (bypassIndicatorSwitch != null) {
            bypassIndicatorSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_bypass"));
        }
        
        if (showSongArtSwitch != null) {
            showSongArtSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_album_art"));
        }
        
        if (showArtistsGridSwitch != null) {
            showArtistsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("artist_as_list"));
        }
        
        if (showAlbumsGridSwitch != null) {
            showAlbumsGridSwitch.setChecked(!MusicService.localDataBase.getBoolean("album_as_list"));
        }
        
        if (staggeredGridSwitch != null) {
            staggeredGridSwitch.setChecked(MusicService.localDataBase.getBoolean("staggered_grid"));
        }
        
        // Update staggered grid visibility
        updateStaggeredGridVisibility();
        
        // Update pro labels
        updateProLabels();
    }
    
    /**
     * Update staggered grid visibility based on grid switch states
     */
    private void updateStaggeredGridVisibility() {
        // Called from the grid handlers, the staggered builder and updateState. The guard keeps it
        // inactive until the staggered row and both grid switches exist.
        if (staggeredContainer != null && showArtistsGridSwitch != null && showAlbumsGridSwitch != null) {
            // For example, artist_as_list false (artists checked) and album_as_list true (albums
            // unchecked) gives VISIBLE. Both unchecked gives GONE. The genre switch is not part of
            // this test.
            if (showArtistsGridSwitch.isChecked() || showAlbumsGridSwitch.isChecked()) {
                staggeredContainer.setVisibility(View.VISIBLE);
            } else {
                staggeredContainer.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Manage tabs option
     * Opens the tabs management view
     */
    private void createManageTabsOption(LayoutInflater inflater, LinearLayout container) {
        View manageTabsItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        
        // Cast on the assumption that menu_item_clickable has a LinearLayout root.
        LinearLayout tabsContainer = (LinearLayout) manageTabsItem;
        TextView tabsText = manageTabsItem.findViewById(R.id.menu_text);
        TextView tipText = manageTabsItem.findViewById(R.id.menu_tip);
        
        // Add pro label for locked state
        tabsProLabel = new ProLabelView(context);
        // Assumes the title text sits directly inside a LinearLayout. The label is appended as
        // that layout's last child, so it appears after the title.
        LinearLayout tabsTextParentLayout = (LinearLayout) tabsText.getParent();
        // The width is the alert_height dimension truncated to whole pixels, and the height fills
        // the row.
        LinearLayout.LayoutParams tabsProLabelLayout = new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.alert_height), LinearLayout.LayoutParams.MATCH_PARENT);
        tabsProLabel.setGravity(Gravity.CENTER);
        tabsProLabel.setLayoutParams(tabsProLabelLayout);
        tabsTextParentLayout.addView(tabsProLabel);
        
        tabsText.setText(getStringByVersion(R.string.manage_tabs));
        tipText.setText(getStringByVersion(R.string.manage_tabs_tip));
        
        tabsContainer.setOnClickListener(view -> {
            try {
                // The menu is closed first, then the tabs management view opens with a null
                // argument. A failure in either step is printed and ignored.
                closeMenu();
                // Open unified tabs management view
                ((Main) context).extraViewContainer.initTabsManagementView(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        
        // Update pro label visibility
        updateProLabels();
        
        container.addView(manageTabsItem);
    }
    
    /**
     * Check if the tabs functionality is locked (requires Pro)
     * @return true if tabs are locked behind Pro
     */
    private boolean isTabsProLocked() {
        // Delegates to TabsManager, so the lock rule lives there and this section only reflects
        // it.
        return TabsManager.isTabsProLocked();
    }
    
    /**
     * Update pro label visibility based on subscription status
     */
    private void updateProLabels() {
        if (tabsProLabel != null) {
            // Called at build time and from updateState, so the label follows status changes when
            // the section is refreshed.
            tabsProLabel.setVisibility(isTabsProLocked() ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public int getTitleResId() {
        return R.string.design_menu_header;
    }
}
