/*
 * Binds file rows through AdvancedArrayAdapter and wires taps and long presses to the listener. It
 * looks up the row's position when the tap happens, not when the row is bound.
 */
package view.adapters.list;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

/*
Adapter for file lists; row clicks resolve the holder's current position before notifying the listener.
 */
public class FilesListAdapter extends AdvancedArrayAdapter {

  public FilesListAdapter(
      Context context,
      OnAdapterItemClickListener listener,
      int itemResourceId,
      LinkedList<String> data) {
    super(context, listener, itemResourceId, data);
  }

  @Override
  public void onBindViewHolder(final AdvancedArrayAdapter.ViewHolder holder, final int position) {
    try {
      super.onBindViewHolder(holder, position);

      holder.songMainLayout.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Reading the position at tap time keeps it correct after rows move without a
              // rebind.
              int p = itemPosition(holder);
              // NO_POSITION means the holder no longer maps to an item, so the tap is dropped.
              if (p == RecyclerView.NO_POSITION) return;
              // Rejected taps never reach the listener.
              if (!acceptRowClick(p)) return;

              if (listener != null) {
                listener.onItemClick(FilesListAdapter.this, p, getItem(p));
              }
            }
          });

      holder.songMainLayout.setOnLongClickListener(
          new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
              try {
                int p = itemPosition(holder);
                // Still returns true so an unresolved long press is consumed, not passed on as a
                // click.
                if (p == RecyclerView.NO_POSITION) return true;
                if (listener != null) {
                  listener.onItemLongClick(FilesListAdapter.this, p, getItem(p));
                }
              } catch (Exception e) {
                // Listener errors are caught here so the long press is still reported as handled.
                e.printStackTrace();
              }
              return true;
            }
          });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
