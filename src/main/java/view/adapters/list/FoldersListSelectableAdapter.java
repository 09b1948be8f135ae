/*
 * Checkbox list of MediaFolders where each folder's own selected flag holds the selection. The
 * getters rebuild selected folders or paths from those flags. setSelectedDirectories loads saved
 * paths, marks matching folders and keeps that path list, which unchecking then edits in place.
 * getItemViewType returns the position, so onCreateViewHolder's view-type argument is the item
 * index its click handlers use. A row tap either toggles the checkbox or is forwarded as
 * onItemClick, depending on the "directory_folders" preference. Checkbox changes are reported as
 * onItemLongClick with a null item.
 */
package view.adapters.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.MediaFolder;

import view.containers.MaterialRippleRelativeLayout;

public class FoldersListSelectableAdapter
    extends RecyclerView.Adapter<FoldersListSelectableAdapter.ViewHolder> {
  /**
   * Log tag for selection tracing.
   */
  private static String TAG = "view.adapters.list.FoldersListSelectableAdapter";

  private Context context;
  private LinkedList<MediaFolder> directoryList;
  /**
   * Path list from setSelectedDirectories, shared with the caller; it must be set, or reset by
   * clearSelectedDirectories, before a box is unchecked.
   */
  private ArrayList<String> selectedDirectories;
  private OnAdapterItemClickListener listener;
  /**
   * When non-null, every folder starts selected; the first uncheck removes this path from the list
   * and clears it.
   */
  private String parentPathSelected;

  public FoldersListSelectableAdapter(
      Context context,
      OnAdapterItemClickListener listener,
      LinkedList<MediaFolder> directoryList) {
    this.context = context;
    this.directoryList = directoryList;
    this.listener = listener;
  }

  public FoldersListSelectableAdapter(
      Context context,
      OnAdapterItemClickListener listener,
      LinkedList<MediaFolder> directoryList,
      String parentPathSelected) {
    this.context = context;
    this.directoryList = directoryList;
    this.listener = listener;
    this.parentPathSelected = parentPathSelected;

    if (parentPathSelected != null) selectAllDirectories();
  }

  /**
   * The parameter named position is the view type, which equals the item index because
   * getItemViewType returns the position.
   */
  @Override
  public FoldersListSelectableAdapter.ViewHolder onCreateViewHolder(
      ViewGroup parent,
      final int position) {

    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_folder_list_selectable, parent, false);

    final ViewHolder holder =
        new ViewHolder(view);

    holder.mainLayout.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.d(TAG, "Clicked on - " + getItem(position).toFile().getPath());

            // Preference off: performClick flips the checkbox and runs its click listener.
            // Preference on: the tap goes to the listener and nothing is toggled.
            if (!MusicService.localDataBase.getBoolean("directory_folders")) {
              holder.selected.performClick();
            } else if (listener != null) {
              listener.onItemClick(
                  FoldersListSelectableAdapter.this, position, getItem(position));
            }
          }
        });

    holder.selected.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The folder's flag follows the checkbox's new state.
            getItem(position).setSelected(holder.selected.isChecked());

            // Only unchecking edits the path list; checking adds nothing, since
            // getSelectedDirectoriesPaths rebuilds paths from the flags.
            if (!holder.selected.isChecked()) {
              selectedDirectories.remove(getItem(position).toFile().getPath());

              if (parentPathSelected != null) {
                // The parent path is removed and forgotten, so later unchecks do not repeat this.
                selectedDirectories.remove(parentPathSelected);

                parentPathSelected = null;
              }
            }

            // A null item signals a selection change; listener must be non-null here.
            listener.onItemLongClick(FoldersListSelectableAdapter.this, position, null);
          }
        });

    return holder;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    try {
      holder.txtTitle.setText(directoryList.get(position).toFile().getName());
      // Label uses a fixed "Files: " prefix, not a resource string.
      holder.fileCount.setText(
          "Files: " + directoryList.get(position).getCount());

      if (getItem(position).isSelected())
        Log.d(TAG, "Selected - " + getItem(position).toFile().getPath());

      // The checkbox is restored from the folder's flag on every bind.
      holder.selected.setChecked(getItem(position).isSelected());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getItemCount() {
    return directoryList.size();
  }

  @Override
  public int getItemViewType(int position) {
    // One view type per position means a holder is only reused for that same row.
    return position;
  }

  public MediaFolder getItem(int position) {
    return directoryList.get(position);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    MaterialRippleRelativeLayout mainLayout;
    AppCompatCheckBox selected;
    AppCompatTextView txtTitle;
    AppCompatTextView fileCount;

    public ViewHolder(View view) {
      super(view);

      mainLayout = view.findViewById(R.id.song_rl);
      selected = view.findViewById(R.id.selected);
      txtTitle = view.findViewById(R.id.folder_name);
      fileCount = view.findViewById(R.id.fileCount);

      // Checkbox tint follows the theme: light for theme 0, dark otherwise.
      if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
        CompoundButtonCompat.setButtonTintList(
            selected,
            ContextCompat.getColorStateList(getContext(), android.R.color.background_light));
      } else
        CompoundButtonCompat.setButtonTintList(
            selected,
            ContextCompat.getColorStateList(getContext(), android.R.color.background_dark));
    }
  }

  public Context getContext() {
    return context;
  }

  /**
   * Builds a new list from the flags; null entries are skipped.
   */
  public ArrayList<MediaFolder> getSelectedDirectories() {
    ArrayList<MediaFolder> selectedDirectories = new ArrayList<>();
    for (MediaFolder directory : directoryList) {
      if (directory != null) if (directory.isSelected()) selectedDirectories.add(directory);
    }
    Log.d(TAG, "Selected Folders To Filter: " + selectedDirectories.size());

    return selectedDirectories;
  }

  public void setSelectedDirectories(ArrayList<String> selectedDirectories) {
    // A null argument leaves both the flags and the stored list untouched.
    if (selectedDirectories == null) return;
    this.selectedDirectories = selectedDirectories;

    LinkedList<MediaFolder> selectedDirectoriesToList = new LinkedList<>();

    // For each folder, each path either selects it or deselects it unless it matched earlier in
    // this pass. E.g. paths [A, B]: folder A matches A, and B then leaves it selected; folder B is
    // cleared on A, then set on B. An empty list clears every folder.
    for (MediaFolder directory : directoryList) {
      if (selectedDirectories != null && !selectedDirectories.isEmpty()) {
        for (String path : selectedDirectories) {
          Log.d(TAG, "Selected Folder To Filter From Load: " + path);

          if (directory != null && path.equals(directory.toFile().getPath())) {
            directory.setSelected(true);
            selectedDirectoriesToList.add(directory);
            Log.d(TAG, "Folder To Filter: " + directory.toFile().getPath());
          } else if (!selectedDirectoriesToList.contains(directory)) directory.setSelected(false);
        }
      } else directory.setSelected(false);
    }

    // Refreshes all checkboxes from the new flags.
    notifyDataSetChanged();

    Log.d(TAG, "Selected Folders To Filter From Load: " + selectedDirectories.size());
  }

  /**
   * Paths are rebuilt from the flags, not from the stored path list.
   */
  public ArrayList<String> getSelectedDirectoriesPaths() {
    ArrayList<String> selectedDirectories = new ArrayList<>();
    for (MediaFolder directory : directoryList) {
      if (directory != null)
        if (directory.isSelected()) selectedDirectories.add(directory.toFile().getPath());
    }
    Log.d(TAG, "Selected Folders To Filter: " + selectedDirectories.size());

    return selectedDirectories;
  }

  /**
   * Marks every folder; the stored path list is not changed.
   */
  public void selectAllDirectories() {
    for (MediaFolder directory : directoryList) {
      directory.setSelected(true);
    }

    notifyDataSetChanged();
  }

  public void clearSelectedDirectories() {
    // Replaces the list with a new empty one, so the caller's list is no longer shared.
    selectedDirectories = new ArrayList<>();
    for (MediaFolder directory : directoryList) {
      directory.setSelected(false);
    }

    notifyDataSetChanged();
  }
}
