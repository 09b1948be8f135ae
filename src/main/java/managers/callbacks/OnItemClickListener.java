/*
 * Callback for taps and long presses on a RecyclerView item, given its adapter, position and item.
 */
package managers.callbacks;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener
{
	 void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object item);
	 boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object item);
}
