/*
 * Lists MediaFolder rows in a RecyclerView. Each row shows the folder name and a count label, and
 * its icon is tinted when the folder holds the song chosen to play. Click handlers are attached
 * once per holder in onCreateViewHolder and look up the position when tapped. Row taps pass a
 * per-folder debounce, acceptRowClick, which uses the two lastRowClick fields, before onItemClick
 * runs. Long presses and the more button both go to onItemLongClick. Stable ids come from a hash
 * of the folder path. ViewHolder picks theme colors when it is built, and each bind then
 * overwrites the text colors with palette colors.
 */
package view.adapters.list;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.LinkedList;

import managers.UI.Design;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.StorageHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.DesignPalette;
import objects.MediaFolder;

import view.containers.MaterialRippleRelativeLayout;

public class FoldersListAdapter extends RecyclerView.Adapter<FoldersListAdapter.ViewHolder> {
  /**
   * Log tag for click tracing.
   */
  private static String TAG = "view.adapters.list.FoldersListAdapter";

  // Row clicks are debounced per folder (itemId = path hash): a fast second tap on the same
  // folder is ignored, while tapping a different folder passes immediately.
  private static final long ROW_CLICK_DEBOUNCE_MS = 350L;
  /**
   * Uptime of the last accepted row tap; it starts at 0 and is kept per adapter instance.
   */
  private long lastRowClickAtMs = 0L;
  /**
   * Id of the last accepted row; an id of 0 is never debounced.
   */
  private long lastRowClickItemId = 0L;

  @Override
  public long getItemId(int position) {
    // Any exception, such as an out-of-range position, falls through to NO_ID.
    try {
      MediaFolder folder = getItem(position);
      if (folder == null || folder.toFile() == null) return RecyclerView.NO_ID;
      // Paths with equal String hash codes get the same id; e.g. a hash of -1 becomes 4294967295.
      String path = folder.toFile().getAbsolutePath();
      if (path == null || path.isEmpty()) return RecyclerView.NO_ID;
      // Unsigned 32-bit hash of the path, always >= 0.
      return ((long) path.hashCode()) & 0xFFFFFFFFL;
    } catch (Exception ignored) {
    }
    return RecyclerView.NO_ID;
  }

  /**
   * True if this folder row was not just opened. Debounce is per-folder: the same folder within
   * the window is blocked (double-tap), any different folder passes instantly.
   */
  private boolean acceptRowClick(int position) {
    // Uptime is monotonic, so wall-clock changes cannot open or close the window.
    long now = SystemClock.uptimeMillis();
    long itemId = getItemId(position);
    // Example: folder A is accepted at 1000 ms, and a tap at 1200 is blocked (200 < 350). The
    // fields stay unchanged, so a tap at 1400 is measured from 1000 (400) and passes.
    if (itemId != 0L && itemId == lastRowClickItemId
        && now - lastRowClickAtMs < ROW_CLICK_DEBOUNCE_MS) return false;
    // Only accepted taps move the window, so blocked taps do not extend it.
    lastRowClickAtMs = now;
    lastRowClickItemId = itemId;
    return true;
  }

  /**
   * Used for string resources and drawables in binds and ViewHolder.
   */
  private Context context;
  /**
   * The caller's list is used directly, so changes made to it must be followed by a notify call.
   */
  private LinkedList<MediaFolder> directoryList;
  private OnAdapterItemClickListener listener;

  public FoldersListAdapter(
      Context context,
      OnAdapterItemClickListener listener,
      LinkedList<MediaFolder> directoryList) {
    this.context = context;
    this.directoryList = directoryList;
    this.listener = listener;
    // Needed for the getItemId override to take effect; it must be set before observers attach,
    // which the constructor ensures.
    setHasStableIds(true);
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_folder_list, parent, false);

    final ViewHolder holder =
        new ViewHolder(view);

    // Attached once per holder; getAdapterPosition gives the row's current index at tap time.
    holder.mainLayout.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final int p = holder.getAdapterPosition();
            // NO_POSITION when the item was removed or an update is pending.
            if (p == RecyclerView.NO_POSITION) return;
            // The debounce runs before logging and before the listener.
            if (!acceptRowClick(p)) return;
            Log.d(TAG, "Clicked on - " + getItem(p).toFile().getPath());
            if (listener != null) {
              listener.onItemClick(FoldersListAdapter.this, p, getItem(p));
            }
          }
        });

    holder.mainLayout.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            final int p = holder.getAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return true;
            if (listener != null) {
              listener.onItemLongClick(FoldersListAdapter.this, p, getItem(p));
            }
            return true;
          }
        });
    // The more button acts like a long press and skips the debounce.
    holder.moreButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final int p = holder.getAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;
            if (listener != null) {
              listener.onItemLongClick(FoldersListAdapter.this, p, getItem(p));
            }
          }
        });
    return holder;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    try {
      // Title is the folder's file name; the count is followed by a localized label.
      holder.txtTitle.setText(directoryList.get(position).toFile().getName());
      holder.fileCount.setText(
          directoryList.get(position).getCount()
              + " "
              + getContext()
              .getString(R.string.file_menu_header));

      DesignPalette p = Design.palette();
      // A substring test on the folder name only, e.g. name "Rock" matches "/music/Rock/a.mp3".
      boolean active = Constants.selectedSongToPlay != null
          && Constants.selectedSongToPlay.getPath()
              .contains(directoryList.get(position).toFile().getName());
      // Active == the folder of the song selected to play; it gets a soft primary tint.
      holder.folderIcon.setBackground(Design.rounded(getContext(),
          active ? DesignPalette.alpha(p.primary, .22f) : p.s2, 12));
      holder.folderIcon.setColorFilter(active ? p.primaryText : p.fg2);
      holder.txtTitle.setTextColor(active ? p.primaryText : p.fg);
      holder.fileCount.setTextColor(p.fg3);
      holder.moreButton.setColorFilter(p.fg2);
    } catch (Exception e) {
      // A failure leaves the row partly styled instead of crashing the list.
      e.printStackTrace();
    }
  }

  @Override
  public int getItemCount() {
    return directoryList.size();
  }

  public MediaFolder getItem(int position) {
    return directoryList.get(position);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    MaterialRippleRelativeLayout mainLayout;
    AppCompatTextView txtTitle;
    AppCompatTextView fileCount;
    ImageView folderIcon;
    ImageView moreButton;

    public ViewHolder(View view) {
      super(view);

      // View ids come from item_folder_list.
      mainLayout = view.findViewById(R.id.song_rl);
      txtTitle = view.findViewById(R.id.folder_name);
      folderIcon = view.findViewById(R.id.folder_icon);
      fileCount = view.findViewById(R.id.fileCount);
      moreButton = view.findViewById(R.id.more_alt);

      // Theme 0 picks light text and the ic_more icon, others dark. Bind later overwrites both
      // text colors and the button tint from the palette, so these hold only if a bind fails
      // first.
      if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
        moreButton.setImageResource(R.drawable.ic_more);
        // getContext() here is the adapter's, reached through the inner class.
        txtTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
        fileCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
      } else {
        moreButton.setImageResource(R.drawable.ic_more_black);
        txtTitle.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
        fileCount.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
      }
    }
  }

  /**
   * Splits getCount into subfolders and audio files, e.g. count 10 with 4 audio files gives "6
   * directories, 4 files" with localized words; a missing path shows zeros.
   */
  private void setFolderCountText(ViewHolder holder, int position) {
    File directory = getItem(position).toFile();
    if (directory.exists() && directory.isDirectory()) {
      int folderCount = getItem(position).getCount();
      int fileCount = 0;
      // listFiles returns null when the directory cannot be read, leaving the file count at 0.
      File[] files = directory.listFiles();
      if (files != null) {
        for (File file : files) {
          // Only regular files whose extension passes checkIfAudio are counted as files.
          if (file.isFile()
              && StreamingPlaylistsManager.checkIfAudio(StorageHelper.getExtension(file.getName())))
            fileCount++;
        }
      }

      String folderCountText =
          (folderCount - fileCount)
              + " "
              + getContext().getString(R.string.directories)
              + ", "
              + fileCount
              + " "
              + getContext().getString(R.string.files);

      holder.fileCount.setText(folderCountText);
    } else {
      String folderCountText =
          "0 "
              + getContext().getString(R.string.directories)
              + ", 0 "
              + getContext().getString(R.string.files);
      holder.fileCount.setText(folderCountText);
    }
  }

  /**
   * Returns the constructor's context; ViewHolder uses it for colors.
   */
  public Context getContext() {
    return context;
  }
}
