/*
 * Builds the Files section of the app menu. It adds rows in this order: an optional app-edits row,
 * an AI metadata row, sort order, a full song reload, folder selection, a small-file filter switch
 * and data backup. Settings are read from and written to MusicService.localDataBase, so
 * updateState re-reads them to refresh the sort tip, the AI tip and whichever switches exist. The
 * sort row ties SORT_LABELS to sortKeys by index; the chosen key is stored under "sort_by" and the
 * main list adapter is rebuilt. Several click handlers cast context to Main.
 */
package view.custom.menu.sections;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.Arrays;

import managers.UI.AlertHelper;
import managers.UI.ArtInfoPopup;
import managers.UI.PlayerUiHelper;
import managers.UI.SortSheet;
import managers.data.TagWriter;

import objects.Constants;

import view.custom.AppEditsSheet;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Files menu section - handles sorting and file services.
 */
public class FilesMenuSection extends BaseMenuSection {
    private static final String TAG = "FilesMenuSection";
    /**
     * Order must match sortKeys(), because one index picks both the label shown and the key
     * stored. For example, index 2 shows "Artist" and stores Constants.artistTag.
     */
    private static final String[] SORT_LABELS = {"Name", "Date Added", "Artist", "Album"};

    // UI elements
    private LinearLayout backupContainer;
    private TextView sortByText;
    private TextView sortedByText;
    private LinearLayout scanMusicContainer;
    private LinearLayout foldersContainer;
    private LinearLayout sortContainer;
    /**
     * Each switch field stays null until its row is built, which is why updateSwitchStates checks
     * each one before use.
     */
    private SwitchCompat watchMediaSwitch;
    private SwitchCompat filterSwitch;
    private SwitchCompat altPlaylistsSwitch;
    /** AI metadata row; its tip is updated in place via {@link #updateArtInfo()}. */
    private View artInfoRow;

    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.FILES;
    }

    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // The app-edits row is added only when TagWriter reports batch writing as available. The
        // other rows are added unconditionally, and this call order is their order in the menu.
        if (TagWriter.batchAvailable()) createSaveEditsIntoFiles(inflater, container);
        createArtInfo(container);
        createSortOption(inflater, container);
        createScanMusicOption(inflater, container);
        createFolderSelection(inflater, container);
        createFilterToggle(inflater, container);
        createBackupOption(inflater, container);
    }

    /** Rail row that opens the app edits sheet. */
    private void createSaveEditsIntoFiles(LayoutInflater inflater, LinearLayout parent) {
        featureRow(parent, BaseMenuSection.Feature.RAIL, 0,
                getStringByVersion(R.string.app_edits_title),
                getStringByVersion(R.string.app_edits_menu_tip_short), null,
                0xFF2DD4BF, v -> {
                    closeMenu();
                    if (context instanceof Activity) {
                        AppEditsSheet.show((Activity) context, null);
                    }
                });
    }

    /** AI metadata rail row (tip = current state, PRO badge when gated); opens the AI popup. */
    private void createArtInfo(LinearLayout parent) {
        // The returned row is kept in a field so updateArtInfo can change its tip later. The PRO
        // badge text is passed only while ArtInfoPopup reports the feature as gated.
        artInfoRow = featureRow(parent, BaseMenuSection.Feature.RAIL, 0,
                getStringByVersion(R.string.ai_title), ArtInfoPopup.tip(context),
                ArtInfoPopup.gated() ? "PRO" : null,
                0xFFF5B544, v -> {
                    closeMenu();
                    // updateArtInfo is handed to the popup as a callback, so the row's tip
                    // reflects what the popup changed without rebuilding the menu.
                    ArtInfoPopup.show(context, this::updateArtInfo);
                });
    }

    /** Swaps just the row's tip text without rebuilding the row. */
    private void updateArtInfo() {
        // Guards against calls made before createArtInfo has run, such as updateState on a section
        // whose content was never built.
        if (artInfoRow == null) return;
        TextView tip = artInfoRow.findViewById(R.id.menu_tip);
        if (tip != null) tip.setText(ArtInfoPopup.tip(context));
    }

    private void createBackupOption(LayoutInflater inflater, LinearLayout optionContainer) {
        View backupOption = inflater.inflate(R.layout.menu_item_clickable, optionContainer, false);
        backupContainer = (LinearLayout) backupOption;

        TextView backupText = backupOption.findViewById(R.id.menu_text);
        TextView backupTip = backupOption.findViewById(R.id.menu_tip);
        backupText.setText(getStringByVersion(R.string.backup_data));
        backupTip.setText(getStringByVersion(R.string.backup_data_tip));

        backupContainer.setOnClickListener(v -> {
            closeMenu();
            showBackupDialog();
        });

        optionContainer.addView(backupOption);
    }

    private void showBackupDialog() {
        AlertHelper.showBackupPopup(context);
    }

    private void createSortOption(LayoutInflater inflater, LinearLayout optionContainer) {
        View sortOption = inflater.inflate(R.layout.menu_item_clickable, optionContainer, false);
        sortContainer = (LinearLayout) sortOption;

        sortByText = sortOption.findViewById(R.id.menu_text);
        sortedByText = sortOption.findViewById(R.id.menu_tip);

        // Fills in the label and current sort tip as soon as the row is built, rather than waiting
        // for updateState.
        updateSortState();

        // Unlike most rows, this one leaves the menu open; the sheet opens on top of it.
        sortContainer.setOnClickListener(v -> showSortPopup());

        optionContainer.addView(sortOption);
    }

    private void createScanMusicOption(LayoutInflater inflater, LinearLayout optionContainer) {
        View scanMusicOption = inflater.inflate(R.layout.menu_item_clickable, optionContainer, false);
        scanMusicContainer = (LinearLayout) scanMusicOption;

        TextView scanMusicText = scanMusicOption.findViewById(R.id.menu_text);
        TextView scanMusicTip = scanMusicOption.findViewById(R.id.menu_tip);
        scanMusicText.setText(getStringByVersion(R.string.add_all));
        scanMusicTip.setText(getStringByVersion(R.string.add_all_tip));

        scanMusicContainer.setOnClickListener(v -> {
            // Clears the shared scanning flag before asking Main to reload songs; the cast fails
            // unless context is Main. The menu is not closed by this row.
            Constants.isScanning = false;
            ((Main) context).reloadSongs();
        });

        optionContainer.addView(scanMusicOption);
    }

    private void createFolderSelection(LayoutInflater inflater, LinearLayout optionContainer) {
        View foldersOption = inflater.inflate(R.layout.menu_item_clickable, optionContainer, false);
        foldersContainer = (LinearLayout) foldersOption;

        TextView foldersText = foldersOption.findViewById(R.id.menu_text);
        TextView foldersTipText = foldersOption.findViewById(R.id.menu_tip);
        foldersText.setText(getStringByVersion(R.string.select_songs));
        foldersTipText.setText(getStringByVersion(R.string.select_songs_tip));

        foldersContainer.setOnClickListener(v -> {
            closeMenu();
            // When extraViewContainer is null, the click only closes the menu.
            if (extraViewContainer != null) {
                extraViewContainer.initFolderSelectionView(null);
            }
        });

        optionContainer.addView(foldersOption);
    }

    private void createWatchMediaToggle(LayoutInflater inflater, LinearLayout optionContainer) {
        View watchMediaOption = inflater.inflate(R.layout.menu_item_switch, optionContainer, false);
        watchMediaSwitch = watchMediaOption.findViewById(R.id.menu_switch);
        watchMediaSwitch.setText(getStringByVersion(R.string.watch_media));

        TextView watchMediaTipText = watchMediaOption.findViewById(R.id.menu_tip);
        watchMediaTipText.setText(getStringByVersion(R.string.watch_media_tip));

        watchMediaSwitch.setChecked(MusicService.localDataBase.getBoolean("watch_media_files"));

        // The new value is found by reading the stored flag rather than the switch, so the saved
        // flag flips even if the switch and database disagree.
        watchMediaSwitch.setOnClickListener(v -> MusicService.localDataBase.putBoolean("watch_media_files",
                !MusicService.localDataBase.getBoolean("watch_media_files")));

        optionContainer.addView(watchMediaOption);
    }

    private void createFilterToggle(LayoutInflater inflater, LinearLayout optionContainer) {
        View filterOption = inflater.inflate(R.layout.menu_item_switch, optionContainer, false);
        filterSwitch = filterOption.findViewById(R.id.menu_switch);
        filterSwitch.setText(getStringByVersion(R.string.filter_small_files));

        TextView filterTipText = filterOption.findViewById(R.id.menu_tip);
        filterTipText.setText(getStringByVersion(R.string.filter_small_files_tip));

        filterSwitch.setChecked(MusicService.localDataBase.getBoolean("filter_small_files"));

        filterSwitch.setOnClickListener(v -> {
            MusicService.localDataBase.putBoolean("filter_small_files",
                    !MusicService.localDataBase.getBoolean("filter_small_files"));
            // The filter decides which files are listed, so songs are reloaded right after the new
            // value is saved.
            Constants.isScanning = false;
            ((Main) context).reloadSongs();
        });

        optionContainer.addView(filterOption);
    }

    private void createAltPlaylistsToggle(LayoutInflater inflater, LinearLayout optionContainer) {
        View altPlaylistsOption = inflater.inflate(R.layout.menu_item_switch, optionContainer, false);
        altPlaylistsSwitch = altPlaylistsOption.findViewById(R.id.menu_switch);
        altPlaylistsSwitch.setText(getStringByVersion(R.string.alt_playlists));

        TextView altPlaylistsTipText = altPlaylistsOption.findViewById(R.id.menu_tip);
        altPlaylistsTipText.setText(getStringByVersion(R.string.alt_playlists_tip));

        // get value and set the alt playlists switch
        Log.d(TAG, "Alt Playlists in menu: " + MusicService.localDataBase.getBoolean("alt_playlists"));
        altPlaylistsSwitch.setChecked(MusicService.localDataBase.getBoolean("alt_playlists"));

        altPlaylistsSwitch.setOnClickListener(v -> {
            // This handler saves the switch's own checked state, which the click has already
            // flipped. The selected playlist is cleared before the playlist UI is rebuilt from the
            // new setting.
            MusicService.localDataBase.putBoolean("alt_playlists", altPlaylistsSwitch.isChecked());
            Constants.currentlySelectedPlayList = null;
            PlayerUiHelper.setPlayLists(context);
        });

        optionContainer.addView(altPlaylistsOption);
    }

    @Override
    public void updateState() {
        updateSortState();
        updateArtInfo();
        updateSwitchStates();
    }

    private void updateSortState() {
        // Both fields are null until createSortOption runs, so calls made earlier do nothing.
        if (sortByText != null && sortedByText != null) {
            String sortBy = MusicService.localDataBase.getString("sort_by");
            sortByText.setText(getStringByVersion(R.string.sort_all_by));
            int idx = indexOfSort(sortBy);
            // A missing or unknown "sort_by" value gives -1, and the tip keeps its previous text.
            // For example, a stored "DATE" matches "date" ignoring case at index 1, so the tip
            // becomes the sorted_by text plus " Date Added".
            if (idx >= 0)
                sortedByText.setText(getStringByVersion(R.string.sorted_by) + " " + SORT_LABELS[idx]);
        }
    }

    private void updateSwitchStates() {
        if (watchMediaSwitch != null) {
            watchMediaSwitch.setChecked(MusicService.localDataBase.getBoolean("watch_media_files"));
        }
        if (filterSwitch != null) {
            filterSwitch.setChecked(MusicService.localDataBase.getBoolean("filter_small_files"));
        }
        if (altPlaylistsSwitch != null) {
            altPlaylistsSwitch.setChecked(MusicService.localDataBase.getBoolean("alt_playlists"));
        }
    }

    /** Sort keys, parallel to {@link #SORT_LABELS}. */
    private static String[] sortKeys() {
        // A new array is built on each call; positions 0 to 3 line up with SORT_LABELS.
        return new String[]{"name", "date", Constants.artistTag, Constants.albumTag};
    }

    private static int indexOfSort(String sortBy) {
        String[] keys = sortKeys();
        // The match ignores case and returns the first matching index.
        for (int i = 0; i < keys.length; i++) if (keys[i].equalsIgnoreCase(sortBy)) return i;
        return -1;
    }

    /** Shows the sort options in a sheet and applies the chosen one. */
    private void showSortPopup() {
        SortSheet.show(context, getStringByVersion(R.string.sort_all_by),
                Arrays.asList(SORT_LABELS),
                indexOfSort(MusicService.localDataBase.getString("sort_by")),
                index -> applySortOption(sortKeys()[index]));
    }

    private void applySortOption(String option) {
        MusicService.localDataBase.putString("sort_by", option);
        updateSortState();
        // The tip is refreshed before the list rebuild, so it shows the new choice even if the
        // cast to Main or setListAdapter throws. Such failures are only printed.
        try {
            ((Main) context).mainPage.setListAdapter(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.file_menu_header;
    }
}
