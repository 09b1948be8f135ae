/*
 * Shows a folder picker for internal storage, an SD card or extra removable mounts, where the user
 * ticks folders either to limit which folders the library scan uses or to add the songs in those
 * folders to a playlist. initFoldersSelection picks the mode and prepares the storage buttons,
 * then clicks the internal or external button, which sets currentFolder and calls loadLists.
 * loadLists reads the subfolders on a pool thread, merges the ticks made so far through
 * addLastDirectoryList, then sorts the folders on the UI thread and builds a new adapter in
 * setDirectoryAdapter. Tapping a folder moves into it and back moves up to the parent until the
 * storage root. OK either saves the ticked paths under "folders_to_scan" or inserts the folders'
 * songs into the playlist, and performFinish then clears the selection state and hides the view.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import managers.UI.ExtraViewThemeHandler;
import managers.UI.PlayerUiHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.PlayListsManager;
import managers.data.RemovableVolumesHelper;
import managers.data.SongsQueryManager;

import objects.Constants;
import objects.MediaFolder;
import objects.PlayList;

import view.adapters.list.FoldersListSelectableAdapter;
import view.containers.ExtraViewContainer;
import view.containers.RecyclerContainer;

public class FoldersSelectionScanView extends RelativeLayout implements OnAdapterItemClickListener {
    private static String TAG = FoldersSelectionScanView.class.getCanonicalName();
    private ExtraViewContainer extraViewContainer;
    /**
     * currentFolder is the folder whose subfolders are listed; removableRoot is the root of the
     * active removable storage and limits back navigation while isInSD is true.
     */
    private File currentFolder, removableRoot;
    /**
     * isInSD picks which adapter, recycler and root apply; allChecked turns the select-all box
     * into a toggle and is reset to false by every loadLists.
     */
    private boolean isInSD, allChecked, triedOtherStorage;
    /**
     * nextDirectoryList is the listing loadLists will show, and null means loadLists must read it
     * from disk; selectedDirectoryList gathers ticked MediaFolder objects only in playlist mode.
     */
    private LinkedList<MediaFolder> localDirectoryList, selectedDirectoryList, nextDirectoryList;
    /**
     * Ticked folder paths kept across loads; in scan mode they start from the saved
     * "folders_to_scan" list and each new adapter receives this list.
     */
    private ArrayList<String> selectedDirectoryPaths;
    private PlayList playlistToAdd;
    private String playlistName;
    private LinearLayout back, folderHeader;
    private TextView pathIndicator, externalButton, internalButton, folderHeaderCount, folderHeaderTitle, folderSubTitle;
    /**
     * Filled by syncStorageRoots with one button per extra mount; starts empty so markStorageRoot
     * does nothing until then.
     */
    private List<TextView> usbButtons = new java.util.ArrayList<>();
    private RecyclerContainer externalFoldersRecycler, internalFoldersRecycler;
    private FoldersListSelectableAdapter externalDirectoriesAdapter, internalDirectoriesAdapter;
    private AppCompatButton folderAll, folderCancel, folderOk, folderClearAll;
    private LinearLayout folderFooter;
    private AppCompatCheckBox checkAll, filterPlaylists;
    private SwitchCompat foldersDirectory;

    /**
     * Only this constructor stores extraViewContainer; with the others it stays null, so hideView
     * in performFinish throws a NullPointerException that is caught and printed, and only
     * setVisibility(GONE) takes effect.
     */
    public FoldersSelectionScanView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        this.init();
    }

    public FoldersSelectionScanView(Context context) {
        super(context);
        this.init();
    }

    public FoldersSelectionScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public FoldersSelectionScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    /**
     * Inflates the layout, binds every view field and wires the listeners; all other methods rely
     * on these fields, so it runs from each constructor.
     */
    private void init() {
        inflate(this.getContext(), R.layout.view_folders_selection_scan, this);

        this.folderHeader = findViewById(R.id.folder_header);
        this.folderHeaderCount = findViewById(R.id.folder_header_count);
        this.folderHeaderTitle = findViewById(R.id.folder_header_title);

        this.folderSubTitle = findViewById(R.id.folder_sub_title);
        this.externalButton = findViewById(R.id.external_button);
        this.internalButton = findViewById(R.id.internal_button);
        this.pathIndicator = findViewById(R.id.folder_path);
        this.checkAll = findViewById(R.id.check_all);
        this.back = findViewById(R.id.back);
        this.internalFoldersRecycler = findViewById(R.id.internal_folders);
        this.externalFoldersRecycler = findViewById(R.id.external_folders);
        this.foldersDirectory = findViewById(R.id.directory_folders);
        this.filterPlaylists = findViewById(R.id.filter_playlists);
        this.folderFooter = findViewById(R.id.folder_footer);
        this.folderCancel = findViewById(R.id.folder_cancel);
        this.folderOk = findViewById(R.id.folder_ok);
        this.folderAll = findViewById(R.id.folder_all);
        this.folderClearAll = findViewById(R.id.folder_clear_all);

        // Works as a select-all or clear-all toggle on the adapter of the storage now shown,
        // driven by allChecked rather than by the box's own checked state.
        this.checkAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FoldersListSelectableAdapter adapter;

                    if (isInSD) {
                        adapter = externalDirectoriesAdapter;
                    } else {
                        adapter = internalDirectoriesAdapter;
                    }

                    if (allChecked) {
                        allChecked = false;
                        // The view's own paths drop the cleared folders too, so OK does not save
                        // them again.
                        if (selectedDirectoryPaths != null) selectedDirectoryPaths.removeAll(adapter.getSelectedDirectoriesPaths());
                        adapter.clearSelectedDirectories();
                    } else {
                        allChecked = true;
                        adapter.selectAllDirectories();
                    }

                    // The box is unticked again after each tap, so it acts as a button and never
                    // shows a ticked state.
                    checkAll.setChecked(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // This read is outside any try block, so MusicService.localDataBase must already exist
        // when the view is built.
        this.foldersDirectory.setChecked(MusicService.localDataBase.getBoolean("directory_folders"));
        this.foldersDirectory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (foldersDirectory.isChecked()) {
                        Log.d(TAG, "Folders Directory ON");
                    } else {
                        Log.d(TAG, "Folders Directory OFF");
                    }

                    MusicService.localDataBase.putBoolean("directory_folders", foldersDirectory.isChecked());
                    // Dropping the pending listing makes loadLists query the current folder again
                    // after the setting changes instead of showing the old listing.
                    nextDirectoryList = null;
                    loadLists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.filterPlaylists.setChecked(MusicService.localDataBase.getBoolean("filter_playlists"));
        this.filterPlaylists.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (filterPlaylists.isChecked()) {
                        Log.d(TAG, "Filter Playlists ON");
                    } else {
                        Log.d(TAG, "Filter Playlists OFF");
                    }

                    // This option is only stored; the listing is not reloaded.
                    MusicService.localDataBase.putBoolean("filter_playlists", filterPlaylists.isChecked());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout header = findViewById(R.id.folder_header);

        if (header != null) {
            header.setBackgroundColor(Constants.primaryColor);
        }

        try {
            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, header);
            ExtraViewThemeHandler.applyButtonGroupTheming(this.folderCancel, this.folderAll,
                    this.folderOk);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, this.folderClearAll,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.externalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SD card root wins over a removable root chosen earlier with a mount button,
                // so this button always returns to the SD card when one exists.
                if (Constants.sdCardRootOriginal != null) {
                    removableRoot = Constants.sdCardRootOriginal;
                }

                // With no removable root at all, the tap falls back to the internal storage
                // button.
                if (removableRoot == null) {
                    internalButton.performClick();
                } else {
                    isInSD = true;
                    // Cleared so loadLists reads the new root rather than showing the listing of
                    // the previous storage.
                    nextDirectoryList = null;
                    setExternalUI();
                    currentFolder = removableRoot;
                    Log.d(TAG, "External path for currentFolder");
                    loadLists();
                }
            }
        });

        this.internalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isInSD = false;
                nextDirectoryList = null;
                setInternalUI();
                // Internal storage always starts at mostParentPath, which is also the limit
                // canGoBack checks on this side.
                currentFolder = Constants.mostParentPath;
                Log.d(TAG, "Internal path for currentFolder");
                loadLists();
            }
        });

        this.folderCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performFinish();
            }
        });

        this.folderOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Merges the ticks of both adapters into the selection lists before either
                    // mode uses them.
                    addLastDirectoryList();

                    // A null playlist means scan-filter mode: the ticked paths become the saved
                    // scan filter and the song library is reloaded through the Main activity.
                    if (playlistToAdd == null) {
                        if (MusicService.localDataBase != null) {

                            // In this mode selectedDirectoryPaths was created by
                            // initFoldersSelection; an empty selection removes the key, which
                            // leaves no folder filter saved.
                            if (!selectedDirectoryPaths.isEmpty()) {
                                MusicService.localDataBase.putBoolean("hide_folder_filter", false);
                                MusicService.localDataBase.putList("folders_to_scan", selectedDirectoryPaths);
                            } else {
                                MusicService.localDataBase.remove("folders_to_scan");
                            }

                            ((Main) getContext()).reloadSongsDelay();
                        }

                        performFinish();
                    } else {
                        // Playlist mode: with no ticked folders nothing runs and the view stays
                        // open.
                        if (selectedDirectoryList != null && selectedDirectoryList.size() > 0) {
                            Log.d(TAG, "selectedDirectoryList " + selectedDirectoryList.size());

                            // The song query and playlist insert run on a pool thread; the view
                            // closes only after they complete.
                            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LinkedList songsFromFolders =
                                                SongsQueryManager.getAllSongsInSelectedFolders(getContext(), selectedDirectoryList);
                                        Log.d(TAG, "songsFromFolders " + songsFromFolders.size());
                                        // A LinkedHashSet drops duplicate songs by equals and
                                        // keeps their first-seen order, so songs a, b, a become a,
                                        // b when folders overlap.
                                        Set songInfoSet = new LinkedHashSet<>(songsFromFolders);
                                        songsFromFolders = new LinkedList<>(songInfoSet);
                                        PlayListsManager.insertSongsToPlayList(getContext(), playlistName, songsFromFolders, true, true);
                                        // performFinish changes views, so it is sent back to the
                                        // main thread executor.
                                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    performFinish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Resets the scan filter: removes the saved folder list in scan mode, empties both
        // selections, reloads songs and closes; setDirectoryAdapter shows this button only at the
        // storage root in scan mode.
        this.folderAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ((playlistToAdd == null) && MusicService.localDataBase != null) {
                        MusicService.localDataBase.remove("folders_to_scan");
                    }

                    selectedDirectoryPaths = new ArrayList<>();
                    selectedDirectoryList = new LinkedList<>();
                    PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(R.string.reseted_filter), Toast.LENGTH_SHORT);

                    if ((playlistToAdd == null) && MusicService.localDataBase != null) {
                        ((Main) getContext()).reloadSongsDelay();
                    }

                    performFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Entry point each time the picker opens; a null playlist selects scan-filter mode. Order
     * matters: the removable root and storage row are set up first, then the mode texts, and
     * finally a button click loads the first listing.
     */
    public void initFoldersSelection(PlayList activePlayList) {
        this.playlistToAdd = activePlayList;

        try {
            if (this.removableRoot == null) {
                // Falls back to mostParentSDPath when no SD card root is known; a root chosen
                // earlier is kept.
                this.removableRoot = Constants.sdCardRootOriginal != null ? Constants.sdCardRootOriginal : Constants.mostParentSDPath;
            }

            boolean hasMultipleMounts = this.syncStorageRoots();

            // The storage switch row appears if there is any extra mount button or any removable
            // root.
            if (hasMultipleMounts || (this.removableRoot != null)) {
                this.findViewById(R.id.path_storage_ll).setVisibility(VISIBLE);
            } else {
                this.findViewById(R.id.path_storage_ll).setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.playlistToAdd != null) {
            this.playlistName = activePlayList.getName();

            // The built-in favourites and recents playlists are named with their localized,
            // upper-cased titles in the header and in the later insert.
            if (activePlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()))) {
                this.playlistName = getContext().getString(R.string.favourites).toUpperCase();
            }

            if (activePlayList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()))) {
                this.playlistName = getContext().getString(R.string.recent_playlist).toUpperCase();
            }

            this.folderHeaderTitle.setText(getContext().getString(R.string.add_folder_to_playlist) + ": " + this.playlistName);
            this.folderOk.setText(getContext().getString(R.string.add_folder_to_playlist));
            this.filterPlaylists.setVisibility(GONE);
        } else {
            // performFinish nulls this list, so each new opening in scan mode starts again from
            // the saved "folders_to_scan" list.
            if (this.selectedDirectoryPaths == null) {
                this.selectedDirectoryPaths = new ArrayList<>();
                this.selectedDirectoryPaths.addAll(MusicService.localDataBase.getList("folders_to_scan"));
            }
        }

        // Reopens on the storage side used last, since performFinish keeps isInSD.
        if (this.isInSD) {
            this.externalButton.performClick();
        } else {
            this.internalButton.performClick();
        }
    }

    /** @return whether buttons for additional storage mounts (USB) were built. */
    private boolean syncStorageRoots() {
        // Returns true when at least one extra mount button was built; when the helper does not
        // apply, usbButtons keeps its earlier value and false is returned.
        try {
            if (!RemovableVolumesHelper.applies()) return false;

            this.usbButtons = StorageRootButtons.sync(
                    findViewById(R.id.path_storage_ll), this.internalButton,
                    RemovableVolumesHelper.getExtras(),
                    removable -> {
                        // A mount button switches to that mount the same way the external button
                        // switches to the SD card, using the mount as the new removable root.
                        this.isInSD = true;
                        this.removableRoot = removable;
                        this.nextDirectoryList = null;
                        this.setExternalUI();
                        this.currentFolder = removable;
                        this.loadLists();
                    });
            // The SD button is hidden only when there is no SD card and at least one mount button
            // exists; with an SD card it stays visible next to the mount buttons.
            this.externalButton.setVisibility(Constants.sdCardRootOriginal == null
                    && !this.usbButtons.isEmpty() ? GONE : VISIBLE);

            return !this.usbButtons.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Highlights whichever dynamic storage button is the active root and dims the SD button then. */
    private void markStorageRoot() {
        // Without mount buttons there is nothing to highlight and the SD button keeps the alpha
        // set by the caller.
        try {
            if (this.usbButtons == null || this.usbButtons.isEmpty()) return;

            TextView active = null;

            // A mount button is active only on the removable side with a root other than the SD
            // card; on internal storage or the SD card, active stays null.
            if (this.isInSD && this.removableRoot != null
                    && !this.removableRoot.equals(Constants.sdCardRootOriginal)) {
                active = StorageRootButtons.buttonFor(this.usbButtons,
                        this.removableRoot);
            }

            StorageRootButtons.markActive(this.usbButtons, active, 1.0f, 0.5f);

            // When a mount is active the SD button is dimmed, overriding the full alpha
            // setExternalUI just gave it.
            if (active != null) this.externalButton.setAlpha(0.5f);
        } catch (Exception ignored) {
            // Defensive: the picker keeps working without highlights.
        }
    }

    /**
     * Shows the SD recycler and hides the internal one; markStorageRoot must run last so its
     * dimming of the SD button is not undone.
     */
    private void setExternalUI() {
        this.externalFoldersRecycler.setVisibility(VISIBLE);
        this.internalFoldersRecycler.setVisibility(GONE);
        this.externalButton.setAlpha(1);
        this.internalButton.setAlpha(0.5f);
        this.markStorageRoot();
    }

    private void setInternalUI() {
        this.externalFoldersRecycler.setVisibility(GONE);
        this.internalFoldersRecycler.setVisibility(VISIBLE);
        this.externalButton.setAlpha(0.5f);
        this.internalButton.setAlpha(1);
        this.markStorageRoot();
    }

    /**
     * Shows the listing of currentFolder; callers that change folder or storage clear
     * nextDirectoryList first, while onItemClick fills it in advance so no second query runs.
     */
    public void loadLists() {
        Log.d(TAG, "loadLists");

        // With no folder the path text shows a placeholder, select-all is hidden and nothing is
        // loaded.
        if (currentFolder == null) {
            this.pathIndicator.setAlpha(0.5f);
            this.checkAll.setVisibility(GONE);
            this.pathIndicator.setText("Path:");
        } else {
            this.pathIndicator.setAlpha(1);
            this.checkAll.setVisibility(VISIBLE);
        }

        allChecked = false;

        if (currentFolder != null) {
            Log.d(TAG, "Load folder - " + currentFolder.getPath());

            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first element of the query result is taken as the subfolder list; a
                        // listing set in advance is reused, and the field is not cleared after
                        // showing it.
                        if (nextDirectoryList == null) {
                            nextDirectoryList = (LinkedList) SongsQueryManager.getAllSongsInSpecificFolder(getContext(),
                                    currentFolder, true, isInSD).get(0);
                        }

                        // Ticks from the adapters about to be replaced are merged first, so
                        // selections on the previous page survive the rebuild.
                        if ((nextDirectoryList != null) && (!nextDirectoryList.isEmpty())) {
                            addLastDirectoryList();
                        }

                        // Views may only change on the UI thread, so the rest is posted back to
                        // this view.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ((nextDirectoryList != null) && (!nextDirectoryList.isEmpty())) {
                                        Log.d(TAG, "finishDirectoryLoading - Directories - " +
                                                nextDirectoryList.size());

                                        if (currentFolder == null) {
                                            pathIndicator.setText("Path:");
                                        } else {
                                            pathIndicator.setText((isInSD ?
                                                    getContext().getString(R.string.sd)
                                                    : getContext().getString(R.string.internal)) + " :" + currentFolder.toString());
                                        }

                                        // The listing is sorted by name, and the adapter,
                                        // onItemClick and the header all index this sorted copy.
                                        localDirectoryList = ArrayHelper.sortFolderList(nextDirectoryList,
                                                "name");
                                        setDirectoryAdapter();
                                    } else {
                                        // An empty listing only shows a toast and keeps the old
                                        // adapter; a null listing shows nothing.
                                        if (nextDirectoryList != null) {
                                            Toast.makeText(getContext(), "No Inner Folders",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (Exception e) {
                                    try {
                                        e.printStackTrace();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds a fresh adapter for the shown storage side, passing the current folder path when it
     * was ticked and the shared selected paths so earlier ticks appear again.
     */
    private void setDirectoryAdapter() {
        try {
            if ((this.localDirectoryList != null) && (!this.localDirectoryList.isEmpty())) {
                String fixedFolderPath = this.autoCheckAllSubFolders();
                File currentPathToCheck;

                if (!this.isInSD) {
                    currentPathToCheck = Constants.mostParentPath;
                } else {
                    currentPathToCheck = this.removableRoot;
                }

                // At the storage root, the reset button appears in scan mode only; inside
                // subfolders it is always hidden.
                if (this.currentFolder.getPath().equals(currentPathToCheck.getPath())) {
                    if (this.playlistToAdd == null) {
                        this.folderAll.setVisibility(VISIBLE);
                    } else {
                        this.folderAll.setVisibility(GONE);
                    }
                } else {
                    this.folderAll.setVisibility(GONE);
                }

                if (this.isInSD) {
                    this.externalDirectoriesAdapter = new FoldersListSelectableAdapter(getContext(),
                            this, this.localDirectoryList, fixedFolderPath);
                    this.externalDirectoriesAdapter.setSelectedDirectories(this.selectedDirectoryPaths);
                    this.externalFoldersRecycler.showRecycler(this.externalDirectoriesAdapter);
                } else {
                    this.internalDirectoriesAdapter =
                            new FoldersListSelectableAdapter(getContext(),
                                    this, this.localDirectoryList, fixedFolderPath);
                    this.internalDirectoriesAdapter.setSelectedDirectories(this.selectedDirectoryPaths);
                    this.internalFoldersRecycler.showRecycler(this.internalDirectoriesAdapter);
                }

                // The header count comes only from the internal adapter and is left unchanged when
                // that adapter has no ticks.
                if (this.internalDirectoriesAdapter != null &&
                        !this.internalDirectoriesAdapter.getSelectedDirectories().isEmpty()) {
                    this.folderHeaderCount.setText("" +
                            this.internalDirectoriesAdapter.getSelectedDirectories().size());
                }
            }

            Log.d(TAG, "setDirectoryAdapter - " + currentFolder.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the ticks of both adapters into the view's own lists; in scan mode
     * selectedDirectoryPaths must already exist, since only playlist mode creates it here.
     */
    private void addLastDirectoryList() {
        if ((this.selectedDirectoryPaths == null) && (this.playlistToAdd != null)) {
            this.selectedDirectoryPaths = new ArrayList<>();
        }

        if ((this.selectedDirectoryList == null) && (this.playlistToAdd != null)) {
            this.selectedDirectoryList = new LinkedList<>();
        }

        if ((this.internalDirectoriesAdapter != null) && (this.internalDirectoriesAdapter.getSelectedDirectoriesPaths() != null)) {
            this.selectedDirectoryPaths.addAll(this.internalDirectoriesAdapter.getSelectedDirectoriesPaths());

            if (this.playlistToAdd != null) {
                this.selectedDirectoryList.addAll(this.internalDirectoriesAdapter.getSelectedDirectories());
            }
        }

        if ((this.externalDirectoriesAdapter != null) && (this.externalDirectoriesAdapter.getSelectedDirectoriesPaths() != null)) {
            this.selectedDirectoryPaths.addAll(this.externalDirectoriesAdapter.getSelectedDirectoriesPaths());

            if (this.playlistToAdd != null) {
                this.selectedDirectoryList.addAll(this.externalDirectoriesAdapter.getSelectedDirectories());
            }
        }

        // An untick takes the path out of selectedDirectoryPaths (the adapter holds that list), so
        // folders merged by an earlier load whose path is gone are dropped too.
        if (this.playlistToAdd != null) {
            // Worked case: /Music/Rock ticked on one page and later unticked has no path left in
            // selectedDirectoryPaths, so its MediaFolder is removed too.
            this.selectedDirectoryList.removeIf(folder -> !this.selectedDirectoryPaths.contains(folder.toFile().getPath()));
        }

        // Duplicates come from merging the same adapter more than once; a HashSet removes them
        // without keeping order, so [/a, /b, /a] becomes two paths in any order, stored in a new
        // list that the next adapter receives.
        if ((this.selectedDirectoryPaths != null) && (!this.selectedDirectoryPaths.isEmpty())) {
            Set<String> myset = new HashSet<>(this.selectedDirectoryPaths);
            this.selectedDirectoryPaths = new ArrayList<>(myset);
        }

        // Folders are deduplicated by equals with a LinkedHashSet, which keeps the order they were
        // first ticked.
        if ((this.selectedDirectoryList != null) && (!this.selectedDirectoryList.isEmpty())) {
            Set<MediaFolder> myset = new LinkedHashSet<>(this.selectedDirectoryList);
            this.selectedDirectoryList = new LinkedList<>(myset);
        }
    }

    /**
     * Returns the current folder path when it is below the storage root and every existing adapter
     * has it ticked, otherwise null; at the root it returns null, and before any adapter exists it
     * returns the path unchecked.
     */
    private String autoCheckAllSubFolders() {
        String returnPath = null;
        File currentPathToCheck;

        if (!this.isInSD) {
            currentPathToCheck = Constants.mostParentPath;
        } else {
            currentPathToCheck = this.removableRoot;
        }

        if (!this.currentFolder.getPath().equals(currentPathToCheck.getPath())) {
            returnPath = this.currentFolder.getPath();
        }

        // If both adapters exist, the path must be ticked in both, so one tick on the other
        // storage side is not enough.
        if (this.externalDirectoriesAdapter != null) {
            if (!this.externalDirectoriesAdapter.getSelectedDirectoriesPaths().contains(returnPath)) {
                return null;
            }
        }

        if (this.internalDirectoriesAdapter != null) {
            if (!this.internalDirectoriesAdapter.getSelectedDirectoriesPaths().contains(returnPath)) {
                return null;
            }
        }

        return returnPath;
    }

    /**
     * Clears selections, playlist and adapters so the next opening starts fresh; currentFolder,
     * isInSD and removableRoot are kept.
     */
    private void performFinish() {
        this.localDirectoryList = null;
        this.selectedDirectoryPaths = null;
        this.selectedDirectoryList = null;
        this.playlistToAdd = null;
        this.internalDirectoriesAdapter = null;
        this.externalDirectoriesAdapter = null;

        try {
            this.extraViewContainer.hideView(this.folderOk, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setVisibility(GONE);
    }

    /**
     * Returns true when it moved up one folder and false at the storage root, so the caller can
     * close the picker; a null currentFolder throws inside the try and also gives false.
     */
    public boolean onBackPressed() {
        try {
            Log.d(TAG, "currentFolder - " + this.currentFolder.getPath());
            Log.d(TAG, "mostParentPath - " + Constants.mostParentPath.getPath());
            // Moving up clears the pending listing so the parent folder is queried again.
            if (this.canGoBack()) {
                this.currentFolder = this.currentFolder.getParentFile();
                this.nextDirectoryList = null;
                this.loadLists();

                return true;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The storage root is found by comparing path strings; any failure, such as a null root,
     * counts as not able to go back.
     */
    private boolean canGoBack() {
        try {
            File currentPathToCheck;

            if (!this.isInSD) {
                currentPathToCheck = Constants.mostParentPath;
            } else {
                currentPathToCheck = this.removableRoot;
            }

            return !this.currentFolder.getPath().equals(currentPathToCheck.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Follows the ContextWrapper chain through base contexts until it reaches an Activity,
     * returning null if the chain ends without one.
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

    /**
     * Reads the tapped folder's subfolders on the calling thread before moving, so a folder with
     * no subfolders is not entered and currentFolder stays unchanged.
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object value) {
        try {
            LinkedList<MediaFolder> nextFolder = (LinkedList) SongsQueryManager.getAllSongsInSpecificFolder(getContext(), this.localDirectoryList.get(position).toFile(), true, this.isInSD).get(0);

            if ((nextFolder != null) && (!nextFolder.isEmpty())) {
                // The listing found here is stored in advance so loadLists shows it without
                // querying again.
                this.nextDirectoryList = nextFolder;
                this.currentFolder = this.localDirectoryList.get(position).toFile();
                Log.d(TAG, "Position Load From Click - " + position);
                Log.d(TAG, "Path to Load From Click - " + this.currentFolder.getPath());
                this.loadLists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null value refreshes the header count from the internal adapter; the method always returns
     * false.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object value) {
        if (value == null) {
            try {
                this.folderHeaderCount.setText("" + this.internalDirectoriesAdapter.getSelectedDirectories().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
