/*
 * Browses device storage folder by folder, listing the subfolders and songs of the current folder
 * and playing or queueing them. init inflates the layout and wires the storage, sort and mode
 * controls. On each resume, restartViews finds the removable roots and picks a start folder from
 * saved preferences. loadLists then queries that folder on a pool thread and posts the result back
 * to the UI thread, where finishDirectoryLoading and setAdapters build the list. Navigation state
 * lives in static Constants fields (currentFolder, isInSD, mostParentPath, mostParentSDPath) and
 * MusicService.localDataBase keys, so every click handler first updates them and then calls
 * loadLists.
 */
package view.pages;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.google.android.material.appbar.AppBarLayout;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.SortSheet;
import managers.audioFx.MediaActionHelper;
import managers.background.ThreadPoolManager;
import managers.data.ArrayHelper;
import managers.data.FoldersHeaderLogic;
import managers.data.RemovableVolumesHelper;
import managers.data.SongsQueryManager;
import managers.data.StorageHelper;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

import objects.Constants;
import objects.DesignPalette;
import objects.MediaFolder;
import objects.Song;
import objects.StorageRootsLogic;

import view.adapters.list.FilesListAdapter;
import view.adapters.list.FoldersListAdapter;
import view.containers.ExpandableLayout;
import view.containers.RecyclerContainer;
import view.custom.ListHeaderView;
import view.custom.StorageRootButtons;
import view.custom.menu.BaseMenuSection;

/**
 * Folder browser page; as the list header's songs source it hands the header the live
 * localSongsList and reports the FOLDERS fragment kind.
 */
public class FoldersPage extends BasePage implements ListHeaderView.HeaderSongsSource {
    private static final String TAG = FoldersPage.class.getName();
    /**
     * Static so the saved scroll position outlives this page instance; saveState replaces it on
     * every pause and restoreState reads it on every setAdapters.
     */
    public static Bundle backupBundleRecyclerViewState;
    /**
     * Recreated by setFilesAdapter on each setAdapters; null when there are no songs, and passed
     * to dialogs that delete songs.
     */
    public FilesListAdapter filesAdapter;
    /**
     * Null when the current folder has no subfolders, so the merge adapter then carries songs
     * only.
     */
    public FoldersListAdapter directoriesAdapter;
    public RecyclerViewMergeAdapter mergeAdapter;
    public LinearLayout directoryBack;
    /**
     * Song ids of the current folder, sorted by the saved folder sort key; autoPlay and
     * onItemClick resolve them through ArrayHelper.getSongFromId.
     */
    public LinkedList<String> localSongsList;
    /**
     * Subfolders of the current folder, always sorted by name; onItemClick indexes it directly by
     * the clicked position.
     */
    public LinkedList<MediaFolder> localDirectoryList;
    public RecyclerContainer filesRecycler;
    private View backButton;
    private TextView pathIndicator;
    private TextView externalButton;
    private TextView internalButton;
    private SwitchCompat foldersDirectory;
    private ImageView foldersSort;
    private ExpandableLayout foldersSortExpandable;
    /**
     * Four rows whose array index is the sort choice: 0 to 3 map through
     * FoldersHeaderLogic.folderSortForChoice and match the label order in decideFolderSortRows.
     */
    private TextView[] folderSortRows;
    /**
     * One-shot flag: when it is true and a load yields songs, setAdapters clears it and opens the
     * add-to-playlist dialog for those songs.
     */
    private boolean addFolderToPlaylist = false;
    /**
     * Set by canGoBack to the path of the folder being left; after the parent loads, setAdapters
     * scrolls to the subfolder whose path ends with it.
     */
    private String lastDirectory = "";
    /**
     * Starts empty so markStorageRoot does nothing until syncStorageRoots has built the USB
     * buttons.
     */
    private List<TextView> usbButtons = new ArrayList<>();

    public FoldersPage(Context context) {
        super(context);
    }

    public FoldersPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoldersPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Recolors the path bar, its controls and the folders switch with the current palette. */
    private void applyHeaderDesign() {
        // Any failure only prints the stack trace and leaves the views with their layout colors.
        try {
            DesignPalette p = Design.palette();

            // The path bar gets a rounded background in the palette's s1 color with an 18f radius.
            View path = findViewById(R.id.folders_path_ll);
            if (path != null)
                path.setBackground(Design.rounded(getContext(), p.s1, 18f));
            // Clear the inner row backgrounds so the rounded bar shows through.
            for (int wid : new int[]{R.id.directory_back, R.id.directory_or_folders_layout}) {
                View w = findViewById(wid);
                if (w != null) w.setBackgroundColor(Color.TRANSPARENT);
            }
            // Only texts inside the path bar are recolored, and only those that are currently pure
            // white.
            if (path != null) recolorWhite(path, p);
            ImageView back = findViewById(R.id.back_button);
            if (back != null) back.setImageTintList(ColorStateList.valueOf(p.fg));
            ImageView sort = findViewById(R.id.folders_sort);
            if (sort != null) sort.setImageTintList(ColorStateList.valueOf(p.fg2));
            View sw = findViewById(R.id.directory_folders);
            if (sw instanceof SwitchCompat) BaseMenuSection.styleSwitch((SwitchCompat) sw, p);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Repaints pure-white text under the given view with the palette foreground color. */
    private static void recolorWhite(View v, DesignPalette p) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Recurses depth-first through every child, so nested TextViews at any depth are
            // reached.
            for (int i = 0; i < g.getChildCount(); i++) recolorWhite(g.getChildAt(i), p);
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Masking with 0xFFFFFF drops the alpha byte, so translucent white also matches:
            // 0x80FFFFFF & 0xFFFFFF == 0xFFFFFF, while 0xFFFFFFFE does not.
            if ((tv.getCurrentTextColor() & 0xFFFFFF) == 0xFFFFFF) tv.setTextColor(p.fg);
        }
    }

    @Override
    public void init() {
        // The layout must be inflated into this view before any findViewById below can return the
        // children.
        BasePage.inflate(getContext(), R.layout.fragment_file_selection, this);

        applyHeaderDesign();
        // An already assigned recycler container is kept, so calling init again does not replace
        // it.
        if (filesRecycler == null)
            filesRecycler = findViewById(R.id.directories);
        pathIndicator = findViewById(R.id.folder_path);
        backButton = findViewById(R.id.back_button);
        directoryBack = findViewById(R.id.directory_back);
        externalButton = findViewById(R.id.external_button);
        internalButton = findViewById(R.id.internal_button);
        foldersDirectory = findViewById(R.id.directory_folders);
        foldersSort = findViewById(R.id.folders_sort);
        foldersSortExpandable = findViewById(R.id.folders_sort_expandable);
        folderSortRows = new TextView[]{
                findViewById(R.id.folders_sort_1), findViewById(R.id.folders_sort_2),
                findViewById(R.id.folders_sort_3), findViewById(R.id.folders_sort_4)
        };
        // Each sort row applies its own sort choice.
        for (int i = 0; i < folderSortRows.length; i++) {
            if (folderSortRows[i] != null) {
                // A final copy of the loop index is captured, so each listener passes its own
                // choice and not the loop's final value.
                final int choice = i;
                folderSortRows[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) { onFolderSortChosen(choice); }
                });
            }
        }
        if (foldersSort != null)
            foldersSort.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { toggleSortDropdown(); }
            });

        // Move the path strip into the list's app bar.
        attachNavStripToHeaderBar();

        // Called on every init; the method body is empty.
        setFoldersOrDirectoriesColor();

        directoryBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        externalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the SD root to the original card root, which undoes a USB volume chosen
                // through the syncStorageRoots callback.
                if (Constants.sdCardRootOriginal != null)
                    Constants.mostParentSDPath = Constants.sdCardRootOriginal;

                // With no external root known, the click is redirected to the internal button,
                // which switches to internal storage instead.
                if (Constants.mostParentSDPath != null) {
                    Constants.isInSD = true;
                    // persist the SD selection
                    MusicService.localDataBase.putBoolean("is_in_sd", true);
                    setExternalUI();
                    // Browsing restarts at the top of the external root, not at the folder last
                    // viewed there.
                    Constants.currentFolder = Constants.mostParentSDPath;
                    loadLists();
                } else {
                    internalButton.performClick();
                }
            }
        });

        internalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisted as false so that restartViews, after the app is reopened, does not try
                // to restore external storage.
                Constants.isInSD = false;
                // persist the internal selection
                MusicService.localDataBase.putBoolean("is_in_sd", false);
                setInternalUI();
                // Jumps to the internal root; loadLists then queries that folder and stores it as
                // last_folder_path.
                Constants.currentFolder = Constants.mostParentPath;
                loadLists();
            }
        });

        // Restores the browse mode: when checked, subfolders and songs are shown together in one
        // list; when unchecked, songs replace folders whenever a folder holds any.
        foldersDirectory.setChecked(MusicService.localDataBase.getBoolean("directory_folders"));

        foldersDirectory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (foldersDirectory.isChecked())
                        Log.d(TAG, "Folders Directory ON");
                    else Log.d(TAG, "Folders Directory OFF");
                    // The mode is saved before reloading because setAdapters and onBackPressed
                    // read it from the preference, not from the switch.
                    MusicService.localDataBase.putBoolean("directory_folders", foldersDirectory.isChecked());
                    loadLists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Moves the path strip (back arrow, storage buttons, path indicator) to the top of the
     * list's AppBarLayout, scrolling away with the list and re-entering on scroll up.
     */
    private void attachNavStripToHeaderBar() {
        try {
            View navStrip = findViewById(R.id.folders_path_ll);
            // Without the strip, the recycler or its app bar, the strip stays where the XML layout
            // placed it.
            if (navStrip == null || filesRecycler == null || filesRecycler.appBarLayout == null) {
                return;
            }
            // Already moved.
            if (navStrip.getParent() == filesRecycler.appBarLayout) return;

            ViewGroup xmlParent = (ViewGroup) navStrip.getParent();
            // An Android view must be detached from its current parent before addView, otherwise
            // addView throws IllegalStateException.
            xmlParent.removeView(navStrip);

            AppBarLayout.LayoutParams lp = new AppBarLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // SCROLL lets the strip scroll away with the list; ENTER_ALWAYS brings it back on any
            // upward scroll, not just at the top of the list.
            lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            // Index 0 places the strip above any other children of the app bar.
            filesRecycler.appBarLayout.addView(navStrip, 0, lp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            // Failures only print the stack trace, so resuming never throws out of the page.
            restartViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Captures the list scroll position into the static bundle so the next setAdapters can
        // restore it.
        saveState();
    }

    @Override
    public void restartViews() {
        Log.d(TAG, "Folders Fragment Visible");
        try {
            // discover removable roots and refresh their buttons
            boolean usbPresent = syncStorageRoots();
            if (Constants.mostParentSDPath != null || usbPresent)
                findViewById(R.id.path_storage_ll).setVisibility(View.VISIBLE);
            else findViewById(R.id.path_storage_ll).setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // A start folder is chosen only when no folder is set or it has been deleted;
            // otherwise the current folder is kept.
            if (Constants.currentFolder == null || (!Constants.currentFolder.exists())) {
                String songPath = MusicService.localDataBase.getString("playing_folder_path");

                boolean hasFoundSong = false;

                // The playing folder is tried only when the last persisted fragment was the
                // folders page, as written by persistFoldersFragment.
                if (MusicService.localDataBase.getInt("which_fragment") == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
                    if (songPath != null && songPath.length() > 0 && (new File(songPath).exists())) {
                        // The playing folder counts only if it lies under the internal root or
                        // under the SD root; a path outside both is ignored.
                        boolean inOriginalRoot = Constants.mostParentPath != null && StorageRootsLogic.isUnder(songPath, Constants.mostParentPath.getPath());
                        boolean inSdCardOriginalRoot = Constants.mostParentSDPath != null && StorageRootsLogic.isUnder(songPath, Constants.mostParentSDPath.getPath());
                        if (inOriginalRoot || inSdCardOriginalRoot)
                            hasFoundSong = true;
                    }
                }

                if (!hasFoundSong) {
                    // Otherwise falls back to the last browsed folder, which loadLists saves on
                    // each successful load.
                    songPath = MusicService.localDataBase.getString("last_folder_path");
                }

                if (songPath != null && songPath.length() > 0 && (new File(songPath).exists())) {
                    Log.i(TAG, "song found in folder - " + songPath);
                    Constants.currentFolder = new File(songPath);
                    // isInSD is recomputed only for the playing folder; a folder taken from
                    // last_folder_path keeps the persisted flag, which the check below reconciles.
                    if (hasFoundSong) {
                        if (Constants.mostParentSDPath != null && StorageRootsLogic.isUnder(songPath, Constants.mostParentSDPath.getPath()))
                            Constants.isInSD = true;
                        else Constants.isInSD = false;
                        // persist the SD determination
                        MusicService.localDataBase.putBoolean("is_in_sd", Constants.isInSD);
                    }
                } else {
                    // Neither saved path exists on disk, so browsing starts at the internal root.
                    Constants.currentFolder = Constants.mostParentPath;
                }

                // The persisted is_in_sd may not match the current folder — reconcile.
                if (Constants.isInSD && (Constants.mostParentSDPath == null
                        || !StorageRootsLogic.isUnder(Constants.currentFolder.getPath(), Constants.mostParentSDPath.getPath()))) {
                    // For example, with isInSD saved as true but the SD card removed (SD root
                    // null), the flag drops to false, and a folder outside the internal root is
                    // replaced by that root.
                    Constants.isInSD = false;
                    // not on external storage — fall back into the internal root
                    if (Constants.mostParentPath != null && !StorageRootsLogic.isUnder(Constants.currentFolder.getPath(), Constants.mostParentPath.getPath()))
                        Constants.currentFolder = Constants.mostParentPath;
                }

                // Button alphas follow the final isInSD value, so the highlighted root matches the
                // folder about to load.
                if (Constants.isInSD)
                    setExternalUI();
                else
                    setInternalUI();

                loadLists();
            } else {
                // With a valid folder, the list is reloaded only when there is no container or
                // adapter yet, or the empty placeholder is showing, so an existing list and its
                // scroll position are kept.
                if (recyclerContainer == null || recyclerContainer.getAdapter() == null || recyclerContainer.placeHolder.getVisibility() == View.VISIBLE)
                    loadLists();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setExternalUI() {
        Log.d(TAG, "setExternal");
        // Alpha 0.5 marks the selected root button; the path text is shown at full alpha in
        // external mode and dimmed in internal mode.
        externalButton.setAlpha(0.5f);
        internalButton.setAlpha(1.0f);
        pathIndicator.setAlpha(1.0f);
        // A USB root can also be active in external mode, so the USB buttons are re-marked as
        // well.
        markStorageRoot();
    }

    /**
     * Keeps the path bar's storage root buttons in sync with the removable volumes; a USB
     * button's click selects its own volume. Returns whether any extra removable storage
     * roots exist — this decides whether the whole path bar is shown.
     */
    public boolean syncStorageRoots() {
        try {
            // When the helper does not apply, no USB buttons are built and the storage row depends
            // only on the SD root.
            if (!RemovableVolumesHelper.applies())
                return false;

            // The callback lets a USB volume reuse the SD fields: its root becomes
            // mostParentSDPath and isInSD turns true, so back navigation and canGoBack treat it
            // like an SD card.
            usbButtons = StorageRootButtons.sync((LinearLayout) findViewById(R.id.path_storage_ll),
                    internalButton, RemovableVolumesHelper.getExtras(), root -> {
                        Constants.mostParentSDPath = root;
                        Constants.isInSD = true;
                        // persist the USB selection
                        MusicService.localDataBase.putBoolean("is_in_sd", true);
                        setExternalUI();
                        Constants.currentFolder = root;
                        loadLists();
                    });

            // no SD card but USB buttons present → hide the SD button
            externalButton.setVisibility(Constants.sdCardRootOriginal == null && !usbButtons.isEmpty() ? View.GONE : View.VISIBLE);
            // the SD root is labelled as a USB drive → show that label
            String aliasLabel = RemovableVolumesHelper.labelForSdRoot();
            // The label is replaced only while the SD root is still the original card root, not
            // while a USB volume is selected.
            if (aliasLabel != null && aliasLabel.toLowerCase(Locale.ROOT).contains("usb")
                    && Constants.mostParentSDPath != null && Constants.mostParentSDPath.equals(Constants.sdCardRootOriginal))
                externalButton.setText(aliasLabel);

            // external root no longer exists → fall back to internal storage
            if (Constants.isInSD && Constants.mostParentSDPath != null && !Constants.mostParentSDPath.exists()) {
                // The vanished root is replaced by the original card root; the internal click then
                // switches to internal storage and reloads.
                Constants.mostParentSDPath = Constants.sdCardRootOriginal;
                internalButton.performClick();
            }

            // highlight the button of the current root
            markStorageRoot();
            // Only USB buttons count here; an SD card alone gives false.
            return !usbButtons.isEmpty();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /** The USB button matching the current SD root, or null if that root is not a USB volume. */
    private TextView activeUsbButton() {
        // Returns null outside external mode or on the original card root, so only a USB volume
        // root maps to a button.
        if (!Constants.isInSD || Constants.mostParentSDPath == null
                || Constants.mostParentSDPath.equals(Constants.sdCardRootOriginal))
            return null;
        return StorageRootButtons.buttonFor(usbButtons, Constants.mostParentSDPath);
    }

    /**
     * Highlights the button of the currently selected storage root. Safe to call
     * whenever {@link #usbButtons} may have changed — no-op when none exist yet.
     */
    private void markStorageRoot() {
        try {
            // Does nothing until syncStorageRoots has created buttons.
            if (usbButtons == null || usbButtons.isEmpty()) return;
            TextView active = activeUsbButton();
            // active is null when no USB root is selected.
            StorageRootButtons.markActive(usbButtons, active);
            // a USB root is active → the SD button is not the selection
            if (active != null) externalButton.setAlpha(1.0f);
        } catch (Exception ignored) {}
    }

    private void setInternalUI() {
        Log.d(TAG, "setInternal");
        // Mirror of setExternalUI: the internal button and the path text are dimmed to 0.5 to mark
        // internal storage.
        externalButton.setAlpha(1.0f);
        internalButton.setAlpha(0.5f);
        pathIndicator.setAlpha(0.5f);
        markStorageRoot();
    }

    /**
     * Two-phase load: the folder query runs on a pool thread and the list is built on the UI
     * thread; with no current folder it only logs.
     */
    public void loadLists() {
        Log.d(TAG, "loadLists");
        try {
            if (Constants.currentFolder != null) {
                Log.d(TAG,"Load folder - " + Constants.currentFolder.getPath());

                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The query returns a two-item list: index 0 holds the subfolders,
                            // index 1 the song ids.
                            LinkedList<Object> objects = SongsQueryManager.getAllSongsInSpecificFolder(getContext(), Constants.currentFolder, false, Constants.isInSD);
                            LinkedList<MediaFolder> folders = (LinkedList<MediaFolder>) objects.get(0);
                            LinkedList<String> songs = (LinkedList<String>) objects.get(1);

                            // View.post runs the block on the UI thread, where the adapters and
                            // views may be changed.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Saved on every successful load so restartViews can
                                        // reopen this folder later.
                                        MusicService.localDataBase.putString("last_folder_path", Constants.currentFolder.getPath());
                                        finishDirectoryLoading(folders, songs);
                                        directoryBack.setVisibility(View.VISIBLE);
                                        // canGoBack also sets lastDirectory, so this check
                                        // prepares the scroll target for the next back step.
                                        if (backButton != null)
                                            backButton.setVisibility(canGoBack() ? View.VISIBLE : View.GONE);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                Log.d(TAG, "Constants.currentFolder null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Variant fed by an Intent: the subfolders come from the "inner_async_callback_second_array"
     * extra and the song ids from "inner_async_callback_array".
     */
    public void finishDirectoryLoading(Intent intent) {
        try {
            Log.d(TAG, "Path to Load - " + Constants.currentFolder.getPath());
            // The path text is the SD or internal label, then " :" and the full folder path.
            pathIndicator.setText((Constants.isInSD ? getStringByVersion(R.string.sd) :  getStringByVersion(R.string.internal)) + " :" + Constants.currentFolder.toString());
            LinkedList<MediaFolder> directories  = ((LinkedList<MediaFolder>) intent.getSerializableExtra("inner_async_callback_second_array"));
            LinkedList<String> files = new LinkedList<>(intent.getStringArrayListExtra("inner_async_callback_array"));
            finishDirectoryLoading(directories, files);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void finishDirectoryLoading(LinkedList<MediaFolder> directories, LinkedList<String> files) {
        try {
            pathIndicator.setText((Constants.isInSD ? getStringByVersion(R.string.sd) : getStringByVersion(R.string.internal)) + " :" + Constants.currentFolder.toString());

            // Copies are taken so that later sorting and reassignment never change the lists the
            // caller passed in.
            LinkedList<String> files2Load = new LinkedList<>(files);
            LinkedList<MediaFolder> directories2Load = new LinkedList<>(directories);

            Log.d(TAG, "finishDirectoryLoading - Files - " + files2Load.size());
            Log.d(TAG, "finishDirectoryLoading - Directories - " + directories2Load.size());

            localSongsList = new LinkedList<>(files2Load);
            localDirectoryList = new LinkedList<>(directories2Load);
            // Folders are always sorted by name; songs are sorted later in setFilesAdapter by the
            // saved sort key.
            localDirectoryList = ArrayHelper.sortFolderList(localDirectoryList, "name");

            if (localSongsList != null || localDirectoryList != null)
                setAdapters();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setAdapters() {
        try {
            Log.d(TAG, "setAdapters");

            // An empty folder is never shown: the header is hidden and back navigation moves up
            // one level, or to the root in flat mode.
            if (localDirectoryList != null && localDirectoryList.size() == 0 &&
                    localSongsList != null && localSongsList.size() == 0) {
                updateFolderHeader(true);
                onBackPressed();
                return;
            }

            // Tree mode: subfolders come first and then songs in one merged adapter, so a folder's
            // position is its index in localDirectoryList.
            if (MusicService.localDataBase.getBoolean("directory_folders")) {
                if (localDirectoryList != null || localSongsList != null) {
                    setDirectoryAdapter();
                    setFilesAdapter();
                    mergeAdapter = new RecyclerViewMergeAdapter();
                    if (directoriesAdapter != null)
                        mergeAdapter.addAdapter(directoriesAdapter);
                    if (filesAdapter != null) {
                        mergeAdapter.addAdapter(filesAdapter);
                        // The files adapter is told which merge adapter holds it.
                        filesAdapter.setMergedInto(mergeAdapter);
                    }
                    filesRecycler.showRecycler(mergeAdapter);
                    updateFolderHeader(false);
                    if (localSongsList != null  && !localSongsList.isEmpty() && addFolderToPlaylist) {
                        addFolderToPlaylist = false;
                        AlertHelper.showInsertSongsToPlayList(getContext(), localSongsList);
                    }
                }
            } else {
                // Flat mode: a folder that holds songs shows only its songs, and its subfolders
                // are hidden.
                if (localSongsList != null && !localSongsList.isEmpty()) {
                    Log.d(TAG, "setAdapters localSongsList");
                    setFilesAdapter();
                    mergeAdapter = new RecyclerViewMergeAdapter();
                    if (filesAdapter != null) {
                        mergeAdapter.addAdapter(filesAdapter);
                        filesAdapter.setMergedInto(mergeAdapter);
                    }
                    filesRecycler.showRecycler(mergeAdapter);
                    updateFolderHeader(false);
                    if (localSongsList != null  && !localSongsList.isEmpty() && addFolderToPlaylist) {
                        addFolderToPlaylist = false;
                        AlertHelper.showInsertSongsToPlayList(getContext(), localSongsList);
                    }
                } else if (localDirectoryList != null){
                    Log.d(TAG, "setAdapters localDirectoryList");
                    setDirectoryAdapter();
                    mergeAdapter = new RecyclerViewMergeAdapter();
                    if (directoriesAdapter != null)
                        mergeAdapter.addAdapter(directoriesAdapter);
                    filesRecycler.showRecycler(mergeAdapter);
                    updateFolderHeader(true);
                    if (localSongsList != null  && !localSongsList.isEmpty() && addFolderToPlaylist) {
                        addFolderToPlaylist = false;
                        AlertHelper.showInsertSongsToPlayList(getContext(), localSongsList);
                    }
                }
            }

            // The saved scroll position is applied after the new adapter is in place; the
            // lastDirectory scroll below can then override it.
            restoreState();

            try {
                // For example, after going back from /storage/emulated/0/Music/Rock, lastDirectory
                // holds that path; if Rock is entry 3 of the Music listing, the list scrolls to
                // position 3.
                if (localDirectoryList != null && lastDirectory != null && lastDirectory.length() > 0) {
                    for (int i = 0; i < localDirectoryList.size(); i++) {
                        MediaFolder f = localDirectoryList.get(i);
                        if (f.toFile().getPath().endsWith(lastDirectory)) {
                            filesRecycler.recycler.scrollToPosition(i);
                            Log.d(TAG, "setAdapters indexOfLast: " + i);
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // autoPlay comes first; selectSong runs only when no pending auto-play started a song.
            if (!autoPlay())
               selectSong();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setDirectoryAdapter() {
        // Cleared first so an empty folder list leaves no stale adapter from the previous folder.
        directoriesAdapter = null;
        if (localDirectoryList != null && !localDirectoryList.isEmpty())
            directoriesAdapter = new FoldersListAdapter(getContext(), this, localDirectoryList);
    }

    public void setFilesAdapter() {
        filesAdapter = null;

        if (localSongsList != null) {
            Log.d(TAG, "Files To Load - " + localSongsList.size());
            // The sort key is read from "sort_folders_by" and sanitized on each call, so a new
            // sort choice applies on the next setAdapters.
            localSongsList = ArrayHelper.sortList(localSongsList, FoldersHeaderLogic.sanitizeFolderSortKey(MusicService.localDataBase.getString("sort_folders_by")));
            // Folders page on screen → this list is the current list.
            if (((Main) getContext()).isInFoldersPage())
                MusicService.currentSongsList = localSongsList;

            filesAdapter = new FilesListAdapter(getContext(), this, R.layout.item_song, localSongsList);
        } else {
            // A null list becomes an empty one, so later checks only need isEmpty.
            localSongsList = new LinkedList<>();
            if (((Main) getContext()).isInFoldersPage())
                MusicService.currentSongsList = localSongsList;
        }
    }

    @Override
    public LinkedList<String> getHeaderSongs() {
        // Returns the live list, so the header sees each re-sort and reload.
        return localSongsList;
    }

    @Override
    public int getHeaderFragmentKind() {
        return Constants.TYPE_FRAGMENT.FOLDERS.getValue();
    }

    /**
     * Wires the list header to the current songs list so its buttons act on the folder
     * content, or hides it when the header shouldn't show at this level.
     */
    private void updateFolderHeader(boolean isInDirectoryLevel) {
        try {
            // FoldersHeaderLogic decides from whether songs exist and whether this is a directory
            // level; the header also needs a files adapter to bind to.
            boolean showHeader = FoldersHeaderLogic.shouldShowFolderHeader(localSongsList != null && !localSongsList.isEmpty(), isInDirectoryLevel)
                    && filesAdapter != null;
            if (showHeader) {
                filesRecycler.listHeaderView.setSongsSource(this);
                // The header's own sort control gets no listener; sorting on this page goes
                // through foldersSort.
                filesRecycler.listHeaderView.setSortClickListener(null);
                filesRecycler.setListHeaderView(Constants.TYPE_FRAGMENT.FOLDERS.getValue(), this, filesAdapter, getExtraViewContainer());
            } else {
                filesRecycler.listHeaderView.setVisibility(View.GONE);
            }
            // The Folders sort button is visible only when the header itself shows.
            if (foldersSort != null)
                foldersSort.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            // The dropdown is collapsed on every header update, so it never stays open over a new
            // folder.
            collapseSortDropdown();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Opens the sort sheet listing the visible sort rows (text = label, reduced alpha =
     *  selected); picking an entry clicks the matching row. */
    private void toggleSortDropdown() {
        try {
            // Returns when the expandable container is missing, even though the choices open in a
            // sheet.
            if (foldersSortExpandable == null) return;

            // Rows are relabelled first so their alpha reflects the current saved sort before the
            // selection is read.
            decideFolderSortRows();

            String prefix = getStringByVersion(R.string.sort_by) + " ";
            List<TextView> rows = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            int selectedIndex = -1;
            for (TextView row : folderSortRows) {
                if (row == null || row.getVisibility() != View.VISIBLE) continue;
                String text = row.getText().toString();
                // The shared prefix is stripped: a row reading the sort_by text plus " Name" is
                // listed as "Name".
                if (text.startsWith(prefix)) text = text.substring(prefix.length());
                labels.add(text);
                // selected markers are rows with reduced alpha (see decideFolderSortRows)
                if (row.getAlpha() < 0.9f) selectedIndex = rows.size();
                rows.add(row);
            }
            if (rows.isEmpty()) return;
            SortSheet.show(getContext(), getStringByVersion(R.string.sort_by),
                    labels, selectedIndex, index -> rows.get(index).performClick());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void collapseSortDropdown() {
        try {
            if (foldersSortExpandable != null && foldersSortExpandable.isExpanded())
                foldersSortExpandable.collapse();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Labels the sort rows and marks the active one with reduced alpha. */
    private void decideFolderSortRows() {
        try {
            if (folderSortRows == null) return;
            // Each name starts with a space that separates it from the sort_by text; the order
            // must match folderSortForChoice.
            String[] names = new String[]{" Name", " Date Added", " Artist", " Album"};
            String current = FoldersHeaderLogic.sanitizeFolderSortKey(MusicService.localDataBase != null
                    ? MusicService.localDataBase.getString("sort_folders_by") : null);
            for (int i = 0; i < folderSortRows.length; i++) {
                if (folderSortRows[i] == null) continue;
                folderSortRows[i].setText(getStringByVersion(R.string.sort_by) + names[i]);
                // The active choice is dimmed to 0.5; the comparison ignores case.
                folderSortRows[i].setAlpha(FoldersHeaderLogic.folderSortForChoice(i).equalsIgnoreCase(current) ? 0.5f : 1f);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Persists the chosen folder sort, collapses the dropdown and rebuilds the lists. */
    private void onFolderSortChosen(int which) {
        try {
            // setAdapters re-sorts the songs from the current lists without querying the folder
            // again.
            MusicService.localDataBase.putString("sort_folders_by", FoldersHeaderLogic.folderSortForChoice(which));
            collapseSortDropdown();
            setAdapters();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public boolean autoPlay() {
        // The flag is consumed only on the folders fragment, and at most once; the folder dialog's
        // play-folder entry sets it before loading.
        if (Constants.whichFragment == Constants.TYPE_FRAGMENT.FOLDERS.getValue() && Constants.autoPlay) {
            Constants.autoPlay = false;
            // The flag is already cleared, so an empty folder cancels the pending auto-play.
            if (localSongsList == null || localSongsList.isEmpty())
                return false;
            persistFoldersFragment();
            MusicService.currentSongsList = localSongsList;
            MusicService.playingSongsList = MusicService.currentSongsList;
            // The shuffle helper runs after playingSongsList is replaced, so it works on this
            // folder's songs.
            ArrayHelper.handleShuffleArray(getContext());
            // The first song is played unless it is already the selected song, so that song does
            // not restart; with no selected song it always plays.
            if (Constants.selectedSongToPlay != null && !localSongsList.get(0).equals(Constants.selectedSongToPlay.getId()))
                MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(localSongsList.get(0)), false);
            else if (Constants.selectedSongToPlay == null)
                MediaActionHelper.playSong(getContext(), ArrayHelper.getSongFromId(localSongsList.get(0)), false);
            return true;
        }
        return false;
    }

    public void createSpecialDialog(final Song song, final File file, final int position) {
        ArrayAdapter<String> settingsArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_simple_text);
        // A file gets five entries and a folder three, so each index in the switch below means
        // different things for the two kinds.
        if (!file.isDirectory()){
            settingsArrayAdapter.add(getStringByVersion(R.string.play_song));
            settingsArrayAdapter.add(getStringByVersion(R.string.meta_edit));
            settingsArrayAdapter.add(getStringByVersion(R.string.add_folder_to_playlist));
            settingsArrayAdapter.add(getStringByVersion(R.string.song_ringtone));
            settingsArrayAdapter.add(getStringByVersion(R.string.delete_song));
        } else {
            settingsArrayAdapter.add(getStringByVersion(R.string.open_foler));
            settingsArrayAdapter.add(getStringByVersion(R.string.play_folder));
            settingsArrayAdapter.add(getStringByVersion(R.string.add_folder_to_playlist));
        }

        final LovelyChoiceDialog lovelyChoiceDialog = new LovelyChoiceDialog(getContext(), AlertHelper.getDialogTheme());
        lovelyChoiceDialog.setTopColor(Constants.primaryColor);
        lovelyChoiceDialog.setTopTitle(file.getName() + ":");
        lovelyChoiceDialog.setCancelable(true);
        lovelyChoiceDialog.setItems(settingsArrayAdapter, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int i, String s) {
                try {
                    // Index meanings: for a file 0 plays, 1 edits tags, 2 adds the song, 3 sets
                    // the ringtone and 4 deletes; for a folder 0 opens, 1 plays all and 2 adds all
                    // songs.
                    switch (i) {
                        case 0:
                            if (file.isDirectory()) {
                                Constants.currentFolder = file;
                                loadLists();
                            } else {
                                // The folder list becomes the playing list before playback, so
                                // next and previous follow this folder.
                                MusicService.currentSongsList = localSongsList;
                                MusicService.playingSongsList = MusicService.currentSongsList;
                                Constants.whichFragment = Constants.TYPE_FRAGMENT.FOLDERS.getValue();
                                persistFoldersFragment();
                                MediaActionHelper.playSongFromUiClick(getContext(), song);
                            }
                            break;
                        case 1:
                            if (!file.isDirectory() && getContext() != null) {
                                ((Main) getContext()).continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(), song);
                            } else {
                                // The flag is set before loading; when the folder loads,
                                // setAdapters calls autoPlay, which plays its first song.
                                Constants.autoPlay = true;
                                Constants.currentFolder = file;
                                loadLists();
                            }
                            break;
                        case 2:
                            if (!file.isDirectory()) {
                                LinkedList<String> arrayList = new LinkedList<>();
                                arrayList.add(song.getId());
                                AlertHelper.showInsertSongsToPlayList(getContext(), arrayList);
                            } else {
                                // The folder is queried off the UI thread and only its songs
                                // (index 1) go to the playlist dialog, which is shown on the UI
                                // thread.
                                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LinkedList<Object> objects = SongsQueryManager.getAllSongsInSpecificFolder(getContext(), file, false, Constants.isInSD);
                                            final LinkedList<String> songs = (LinkedList<String>) objects.get(1);

                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        AlertHelper.showInsertSongsToPlayList(getContext(), songs);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        case 3:
                            try {
                                // scanForActivity finds the activity behind the context, which the
                                // permission request needs.
                                StorageHelper.requestSettingsPermissionCode(song, scanForActivity(getContext()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 4:
                            try {
                                AlertHelper.deleteSongConfirm(new WeakReference<Main>((Main) getContext()), i, song, filesAdapter);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        lovelyChoiceDialog.show();
    }

    public boolean onBackPressed() {
        try {
            if (Constants.currentFolder != null)
                Log.d(TAG, "currentFolder - " + Constants.currentFolder.getPath());
            if (Constants.mostParentPath != null)
                Log.d(TAG, "parent - " + Constants.mostParentPath.getPath());
            if (canGoBack()) {
                // Tree mode moves up one level and reloads the parent.
                if (MusicService.localDataBase.getBoolean("directory_folders")) {
                    Log.d(TAG, "can go back in directory browser");
                    Constants.currentFolder = Constants.currentFolder.getParentFile();
                    loadLists();
                } else {
                    Log.d(TAG, "can go back to directories");
                    // Flat mode returns straight to the active root; the songs list is dropped
                    // first.
                    localSongsList = null;
                    // Return to the active root: its USB button, else the SD root, else internal.
                    TextView usb = activeUsbButton();
                    if (usb != null)
                        usb.performClick();
                    else if (Constants.isInSD && Constants.mostParentSDPath != null)
                        externalButton.performClick();
                    else
                        internalButton.performClick();
                }
                // true tells the caller that the press was handled here.
                return true;
            } else {
                Log.d(TAG, "cant go back");
                // At a root the back arrow is hidden and false is returned, so the caller can
                // handle the press.
                if (backButton != null)
                    backButton.setVisibility(View.GONE);
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean canGoBack() {
        try {
            // A missing folder or a filesystem root has no parent to go back to.
            if (Constants.currentFolder == null || Constants.currentFolder.getParentFile() == null) {
                return false;
            } else {
                String currentFolder = Constants.currentFolder.getPath();
                // Going back stops at the internal root and at the SD or USB root; isAtOrAboveRoot
                // also blocks folders above them.
                if (Constants.mostParentPath != null && FoldersHeaderLogic.isAtOrAboveRoot(currentFolder, Constants.mostParentPath.getPath()))
                    return false;
                if (Constants.mostParentSDPath != null && FoldersHeaderLogic.isAtOrAboveRoot(currentFolder, Constants.mostParentSDPath.getPath()))
                    return false;
                // Neither storage root resolved → nothing to navigate back to.
                if (Constants.mostParentPath == null && Constants.mostParentSDPath == null)
                    return false;
                // For an absolute path the first "/" is at index 0, so the whole path is kept:
                // "/storage/emulated/0/Music" stays unchanged.
                lastDirectory = currentFolder.substring(currentFolder.indexOf("/"));
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public Parcelable saveState() {
        try {
            Log.d(TAG, "saveState");
            // A new bundle replaces the old one on each save, so only the latest scroll position
            // is kept.
            FoldersPage.backupBundleRecyclerViewState = new Bundle();
            // Throws when the recycler or its layout manager is not ready; the catch then returns
            // null.
            Parcelable listState = filesRecycler.recycler.getLayoutManager().onSaveInstanceState();
            backupBundleRecyclerViewState.putParcelable(Constants.KEY_RECYCLER_STATE, listState);
            return listState;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void restoreState() {
        try {
            // Nothing is restored until saveState has run at least once.
            if (FoldersPage.backupBundleRecyclerViewState != null) {
                Log.d(TAG, "restoreState");
                Parcelable listState = FoldersPage.backupBundleRecyclerViewState.getParcelable(Constants.KEY_RECYCLER_STATE);
                filesRecycler.recycler.getLayoutManager().onRestoreInstanceState(listState);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void persistFoldersFragment() {
        try {
            // Records the folders page and this folder as the playback source; restartViews uses
            // them to reopen the folder of the playing song.
            MusicService.localDataBase.putInt("which_fragment", Constants.TYPE_FRAGMENT.FOLDERS.getValue());
            if (Constants.currentFolder != null)
                MusicService.localDataBase.putString("playing_folder_path", Constants.currentFolder.getPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> owner, final int position, final Object item) {
        // The previous folder is remembered so that a failed navigation can be undone in the catch
        // below.
        Constants.whichFragment = Constants.TYPE_FRAGMENT.FOLDERS.getValue();
        File previousFolder = Constants.currentFolder;
        try {
            if (item instanceof MediaFolder) {
                // The click position indexes localDirectoryList; the folder is then queried and
                // shown.
                Constants.currentFolder = localDirectoryList.get(position).toFile();
                Log.d(TAG, "Position Load From Click - " + position);
                Log.d(TAG, "Path to Load From Click - " + Constants.currentFolder.getPath());
                loadLists();
            } else {
                // A null owner, position -1, or a null item while songs exist means play-all,
                // which starts with the first song of the folder.
                if (owner == null || position == -1 || (item == null && localSongsList != null)) {
                    MusicService.currentSongsList = localSongsList;
                    MusicService.playingSongsList = MusicService.currentSongsList;
                    persistFoldersFragment();
                    MediaActionHelper.playSongFromUiClick(getContext(), ArrayHelper.getSongFromId(localSongsList.get(0)));
                } else {
                    MusicService.currentSongsList = localSongsList;
                    MusicService.playingSongsList = MusicService.currentSongsList;
                    persistFoldersFragment();
                    MediaActionHelper.playSongFromUiClick(getContext(), (Song) item);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the old folder is restored and reloaded, so the list never stays on a
            // half-opened folder.
            Constants.currentFolder = previousFolder;
            loadLists();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> owner, final int position, final Object item) {
        try {
            if (item instanceof MediaFolder) {
                MediaFolder folder = (MediaFolder) item;
                File file = new File(folder.toFile().getPath());
                Song song = null;
                // Folders have no song; the folder entries of createSpecialDialog do not use it.
                createSpecialDialog(song, file, position);
            } else {
                final Song song = (Song) item;
                // The Runnable is the context menu's play action; it makes this folder the playing
                // list before playback.
                AlertHelper.showSongContextMenu(new WeakReference<Main>((Main) getContext()), song, filesAdapter, false,
                        new Runnable() {
                            @Override
                            public void run() {
                                MusicService.currentSongsList = localSongsList;
                                MusicService.playingSongsList = MusicService.currentSongsList;
                                Constants.whichFragment = Constants.TYPE_FRAGMENT.FOLDERS.getValue();
                                persistFoldersFragment();
                                MediaActionHelper.playSongFromUiClick(getContext(), song);
                            }
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void continueLoad(int callbackType, Object object) {
        // Only a LOADED_FILES callback with a File changes the folder; the list is rebuilt from
        // localSongsList and localDirectoryList as they stand, without a new query.
        if (callbackType == Constants.TYPE_CALLBACK.LOADED_FILES.getValue() && object != null) {
            Constants.currentFolder = (File) object;
            Log.d(TAG, "Path to Load - " + Constants.currentFolder.getPath());
            pathIndicator.setText((Constants.isInSD ? getStringByVersion(R.string.sd) :  getStringByVersion(R.string.internal)) + " :" + Constants.currentFolder.toString());
            setAdapters();
        }
    }

    public void setFoldersOrDirectoriesColor() {}
}
